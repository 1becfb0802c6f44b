/*
 * Handles #condition directives in parsed source. parseMatchStart accepts one only in column one.
 * parseSave keeps "begin" with an expression, a bare "end", or an expression whose row is parsed
 * as children. rephrase then reshapes the tree: end rows take the begin rows beside them out, and
 * other conditions are moved into a child subtree. evaluate runs the expression through
 * CondExpression, whose $ variables come from the destination database. Sort order, source
 * generation and allowed children are taken from the father item.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.Expression;
import se.fenlelia.habanero.migration.util.ExpressionException;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * DbItem for conditional building of objects depending on
 * parameters and reference data.
 */
public class Condition extends DbItem
{
    /**
     * Per-instance matcher that recognises the #condition token at position 0; the constructor
     * registers that token.
     */
    private final Matcher itsMatcher = new Matcher();

    public Condition( Database theDb)
    {
        super( theDb, "CONDITION", "Condition");
        itsMatcher.addTokens(0,new int[]{Tokenizer.TOK_HASHCONDITION});
    }

    /**
     * Left empty, so a dump adds nothing for conditions.
     */
    @Override
    public void dump( DatabaseParse database, DatabaseConnection c, String[] object, List<String> res)
    throws SQLException
    {
    }


    /**
     * The <code>#condition</code> token is removed. A <code>#condition begin</code>
     * row is kept, a <code>#condition end</code> row removes itself and the
     * matching begin rows. Any other condition is moved below the first
     * following item that has a non-negative sort.
     * 
     * @param ip
     *                the condition item to check.
     * @return false when the condition was moved or an end row was handled,
     *         otherwise true.
     */
    @Override
    public boolean rephrase( DbItemParse<? extends DbItem> ip) 
    throws ParseException
    {
        List<Token> tok = ip.getTokenSource();
        // Only a leading #condition token is dropped, so the first token that remains is "begin",
        // "end" or the expression.
        if (tok.size()>0 && tok.get(0).getToken()==Tokenizer.TOK_HASHCONDITION) {
            tok.remove(0);
        }
        DbItemParse<? extends DbItem> father = ip.getFather();
        if (tok.size()>0 && "begin".equalsIgnoreCase(tok.get(0).getValue())) {
            // findDown on the father returns the Condition items below it; finding more than one
            // while a begin row is open is treated as nesting and rejected.
            DbItemParse<? extends DbItem>[] dipa = father.findDown(Condition.class,1);
            if (dipa.length>1) {
                throw new ParseException("Nested #condition over more than one row is not permitted",ip);
            }
            /* Mark the begin row as processed and to be cleaned */
            ip.setIsProcessed();
            ip.setDoClean();
            return true;
        } else if (tok.size()>0 && "end".equalsIgnoreCase(tok.get(0).getValue())) {
            ip.setIsProcessed();
            // The end row leaves the tree before the search, so every Condition still found under
            // the father is a begin row; with none left the end has no partner.
            ip.remove();
            DbItemParse<? extends DbItem>[] dipa = father.findDown(Condition.class,1);
            if (dipa.length<1) throw new ParseException("#condition end without a begin",ip);
            /* Remove the matching #condition begin rows */
            for (DbItemParse<? extends DbItem> dip : dipa) {
                dip.remove();
            }
            return false;
        } else {
            // dipa[0] is the condition itself and dipa[1] its first child; with no child the
            // condition stays where it is and true is returned.
            DbItemParse<? extends DbItem>[] dipa = ip.findDown(DbItem.class,1);
            if (dipa.length>1) {
                DbItemParse<? extends DbItem> org = dipa[1];
                // Descends through first children with a negative sort. Example: if the first
                // child is a Constraint (sort -1) whose first child has sort 2, the loop steps
                // into the Constraint. The Constraint is lifted to the father, and the condition
                // moves under the sort-2 item.
                while (dipa.length >1 && dipa[1].getSort()<0 ) {
                    dipa = dipa[1].findDown(DbItem.class,1);
                }
                if (dipa.length < 2) {
                    throw new ParseException("No object to place #condition",ip);
                }
                org.moveTo( father);
                ip.moveTo( dipa[1]);
                return false;
            }
        }
        return true;
    }

    @Override
    public void normalize( DbItemParse<? extends DbItem> ip, boolean generateItems)
    {
        List<Token> tok = ip.getTokenSource();
        // rephrase has already removed #condition, so '(' here marks an expression row; it stays
        // unprocessed, while begin, end and other rows are marked processed.
        if (tok.size()>0 && tok.get(0).getToken()==Tokenizer.TOK_LPAREN) {
            /* Condition expression: make the sort positive and clear the id */
            ip.setSort( Math.abs(ip.getSort()));
            ip.setId("");
            return;
        }
        ip.setIsProcessed();
    }

    @Override
    public int getSort()
    {
        // The negative sort makes the descent in rephrase skip conditions when it looks for a
        // place to put one.
        return -1;
    }

    @Override
    public int getGenSrcOrder( DbItemParse<? extends DbItem> item)
    {
        /* Uses the order of the father item */
        return item.getFather().getDbItem().getGenSrcOrder( item.getFather());
    }

    /**
     * The #condition token was stripped in rephrase, so it is written back in front of the stored
     * source.
     */
    @Override
    public void genDiffSrc( GenSrc gen, DbItemParse<? extends DbItem> item)
    {
        /* Written as part of the father item */
        gen.write( item.getFather(), getGenSrcOrder(item), null, "#condition "+item.getSource(), "0", 0);
    }

    @Override
    public List<DbItem> parseItems( DbItemParse<? extends DbItem> ip)
    {
        // A condition accepts the same child items as its father, so a conditional row can hold
        // whatever the father could.
        return ip.getFather().getDbItem().parseItems(ip.getFather());
    }

    @Override
    public int parseMatchStart( List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
    {
        /* #condition must start in the first column */
        if (p.get(0).getColumn()!=1) return -2;
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave( DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
    throws IOException, ParseException
    {
        /* Read parameters */
        int starti = i;
        // The token after #condition decides the form. "begin" is skipped, and an expression must
        // then follow. "end" stores just the two tokens and stops.
        Token t = p.getToken(++i);
        if (t!=null) {
            if (t.getToken()==Tokenizer.TOK_BEGIN) {
                t=p.getToken(++i);
            } else if (t.getToken()==Tokenizer.TOK_END) {
                dip.addSource(p.toList(starti, ++i));
                return -i;
            }
        }
        if (t==null || t.getToken() != Tokenizer.TOK_LPAREN) {
            throw new ParseException( "Missing '(' in #condition", (t==null ? p.getToken(i-1) : t));
        }
        // Walks forward while tokens stay at or above the paren level of the opening '(', which
        // stops at the first token after the expression.
        int parlev = t.getParLevel();
        while (t!=null && t.getParLevel() >= parlev) {
            t = p.getToken(++i);
        }
        /* token[i] is the first token after the condition expression */
        dip.addSource(p.toList(starti, i));
        // After a begin row the following rows stay siblings until the end row. An expression
        // directly followed by a comma has no body either. Otherwise the rest of the row is parsed
        // as children of the condition.
        if (p.getToken(starti+1).getToken()!=Tokenizer.TOK_BEGIN &&
            p.getToken(i).getToken()!=Tokenizer.TOK_COMMA) {
            i = p.parse(i, dip, error);
        }
        return -i;
    }

    public boolean evaluate( DbItemParse<? extends DbItem>dip,PrintWriter err)
    {
        // Only a Boolean result decides the condition; a null result, another type or an
        // ExpressionException writes a message to err and yields false.
        Expression expr = new CondExpression(dip);
        try {
            Object result = expr.expression();
            if (result instanceof Boolean) {
                return ((Boolean)result).booleanValue();
            }
            if (result==null) {
                err.print("No result type in condition");
            } else {
                err.print("Wrong result type in condition "+result.getClass().getSimpleName()
                          +" value "+result);
            }
        } catch (ExpressionException e) {
            err.print("Error in condition "+e.getMessage());
        } 
        return false;
    }

    private static class CondExpression extends Expression
    {
        /**
         * Database whose values feed $ variables; set once in the constructor.
         */
        private final DatabaseParse itsDb;

        public CondExpression( DbItemParse<? extends DbItem> dip)
        {
            super( dip.getTokenSource(), 0);
            DatabaseParse database = dip.getDatabase();
            // On a non-destination parse the values come from its diff item, which is cast to
            // DatabaseParse.
            itsDb = database.isDestination() ? database : (DatabaseParse)database.getDiffItem();
        }

        @Override
        public Object unknownToken(boolean eval)
        throws ExpressionException
        {
            Token t = getCurrent();
            String ut = t.getValue();
            // A variable is either one token such as "$env", giving the name "env", or a lone "$"
            // followed by a token whose normalized value is the name; both forms consume their
            // tokens.
            if ('$'==ut.charAt(0)) {
                String var = null;
                if (ut.length()>1) {
                    var = ut.substring(1);
                } else {
                    consumeToken();
                    var = getCurrent().getNormalizedValue();
                }
                consumeToken();
                String val = itsDb.getValue( var);
                /* val is null if var does not hit */
                return val;
            }
            // Tokens that do not start with '$' are left to the base Expression.
            return super.unknownToken(eval);
        }
    }
}
