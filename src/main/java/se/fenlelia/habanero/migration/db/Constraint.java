/*
 * Abstract base for named constraints. parseMatchStart accepts a CONSTRAINT token, and parseSave
 * stores it with the following name token before parsing the rest as children. In rephrase the
 * single child is lifted to the father, named from that token and left in place of the wrapper.
 * While parsing, parseMatchInside ends the constraint at its own paren level when another item
 * starts or the father ends.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Generic abstract db item handler of constraints.
 */
public abstract class Constraint extends DbItem
{
    private static Logger log = Logger.getLogger( Constraint.class.getName());

    public Constraint( Database theDb)
    {
        super( theDb, "CONSTR_NAME", null);log.fine("create");
    }

    @Override
    public boolean rephrase( DbItemParse<? extends DbItem> ip) 
    throws ParseException
    {
        List<Token> tok = ip.getTokenSource();
        // c[0] is this item and c[1] its child, so more than two entries means more than one
        // constraint.
        DbItemParse<? extends DbItem>[] c = ip.findDown(DbItem.class, 1);
        if (c.length>2) throw new ParseException("More than one constraint under "+this+c[0]+","+c[1],tok.get(0),ip);
        DbItemParse<? extends DbItem> father = ip.getFather();
        c[1].moveTo(father);
        ip.remove();
        // Token 1 is the name saved by parseSave after CONSTRAINT, and it becomes the lifted
        // child's name.
        c[1].setName( tok, 1, 2);
        ip.remove();
        return true;
    }


    @Override
    public int getSort()
    {
        return -1;
    }

    @Override
    public void normalize( DbItemParse<? extends DbItem> dip, boolean generateItems)
    {
    }

    /**
     * At the start parenthesis level the constraint ends when another item
     * starts or when the father item says that it ends.
     */
    @Override
    public int parseMatchInside( int startParLevel, DbItemParse<? extends DbItem> dip, Parser p, int i, DbItem matchedItem)
    throws IOException, ParseException
    {
        Token startToken = dip.getParseStartToken();
        Token t = p.getToken( i);
        Parser.MatchInfo m = null;
        // Tokens at a deeper paren level belong to the constraint's own content, so only its
        // starting level is checked for an end.
        if (startToken.getParLevel() == t.getParLevel()) {
            m = p.parseMatchStart( i, dip, null, null);
            /* Another item starts here */
            if (m.itsClass!=null && m.itsClass != dip.getDbItem()) return 2;
            /* Ask the father whether the item ends here */
            if (dip.getFather().getDbItem().parseMatchInside(startToken.getParLevel(),dip.getFather(),p,i,this)!=0) return 2;
            t = p.getToken(i);
        }
        return 0;
    }

    @Override
    public int parseMatchStart( List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
    {
        if (p.get(0).getToken()==Tokenizer.TOK_CONSTRAINT) return 0;
        return -2;
    }

    @Override
    public int parseSave( DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
    throws IOException, ParseException
    {
        /* CONSTRAINT token and the constraint name */
        dip.addSource(p.toList(i, i+2));
        // Parsing resumes after the CONSTRAINT token and the name.
        i = p.parse(i+2,dip,error);
        return -i;
    }
}
