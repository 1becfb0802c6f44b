/*
 * Handles HSQLDB stored procedures. A shared matcher spots CREATE PROCEDURE. parseSave copies
 * tokens up to the closing parenthesis of the parameters, then parses the body until a semicolon
 * with the CODE and FUNCATTR item classes. Alter output creates the procedure with a SIGNAL body
 * and then hands the code change to HsqldbCode.diffCode. Source output writes the create text and
 * later a closing ";".
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Procedure;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

// CHECKSTYLE:OFF
public class HsqldbProcedure extends Procedure {

    /**
     * Static, so every instance shares the same start pattern.
     */
    private static final Matcher itsMatcher = new Matcher();
    static {
        // A procedure statement is recognised by the two start tokens TOK_CREATE and TOK_PROCEDURE.
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_PROCEDURE });
    }

    /**
     * Filled in the constructor from the database's CODE and FUNCATTR item classes. parseItems
     * returns it as the items allowed inside the body.
     */
    private final List<DbItem> itsFuncItems = new ArrayList<DbItem>();

    public HsqldbProcedure(final Database theDb) {
        super(theDb);
        itsFuncItems.add(theDb.getDbItemClass("CODE"));
        itsFuncItems.add(theDb.getDbItemClass("FUNCATTR"));
    }

    @Override
    public int getSort() {
        return 81;
    }

    @Override
    public boolean subObjectChanged(final DbItemParse<? extends DbItem> item) {
        // Delegates to HsqldbCode.codeDependingObjectChanged.
        return HsqldbCode.codeDependingObjectChanged(item);
    }

    @Override
    public void genDiffAlter(final GenAlter gen,
            final DbItemParse<? extends DbItem> item) {
        // With flag 6 a create statement whose body is SIGNAL SQLSTATE '45000' goes out at order 3
        // with marker "1", and the run delimiter goes at the same order with marker "9". The code
        // diff then follows at order 13 either way.
        if (item.isAlterDiff(6)) {
            gen.write(item, 3, null,
                    "create " + item.getSource() + ' ' + "SIGNAL SQLSTATE '45000'", "1", 0);
            gen.write(item, 3, null, gen.getRunDelimiter(),
                    "9", 0);
        }
        HsqldbCode.diffCode(gen, item, 13, "procedure");
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217848;
    }

    @Override
    public void genDiffSrc(final GenSrc gen,
            final DbItemParse<? extends DbItem> item) {
        final int order = getGenSrcOrder(item);
        final String sort = getGenSrcSort(item, order);
        gen.write(item, order, sort, "create " + item.getSource(), "1", 0);
        // after the code, which HsqldbCode writes at its own order
        gen.write(item, 134217918, null, ";", "9", 0);
    }

    @Override
    public void dump(final DatabaseParse database,
            final DatabaseConnection c, final String[] object,
            final List<String> res) throws SQLException {
    }

    @Override
    public int parseMatchStart(final List<Token> p,
            final DbItemParse<? extends DbItem> father,
            final Map<Integer, Object> theExpected) {

        return itsMatcher.match(p, theExpected);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsFuncItems;
    }

    @Override
    public int parseMatchInside(final int startParLevel,
            final DbItemParse<? extends DbItem> dip, final Parser p,
            final int i, final DbItem matchedItem) throws IOException,
            ParseException {
        // The body ends at token TOK_SEMICOLON, but only when the matched item uses the default end.
        if (matchedItem.parseUseDefaultEnd()
                && p.getToken(i).getToken() == Tokenizer.TOK_SEMICOLON)
            return 2;
        // 0 tells parseSave to keep parsing; only 2 stops it.
        return 0;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip,
            final Parser p, final int i, final int matchedId,
            final PrintWriter error) throws IOException, ParseException {
        int starti = i;
        final int parLev = dip.getParseStartToken().getParLevel();
        // find parameter endparenthesis
        Token t = p.getToken(starti);
        // Advances to the first TOK_RPAREN at parenthesis level 1 or lower, skipping any right
        // parenthesis at a deeper level inside the parameter list.
        while (t != null && (t.getToken() != Tokenizer.TOK_RPAREN
                || t.getParLevel() > 1)) {
            starti++;
            t = p.getToken(starti);
        }
        // Running out of tokens before that parenthesis is a parse error.
        if (t == null)
            throw new ParseException("Missing procedure parenthesis");
        starti++;
        // After the increment starti is one past the parenthesis, so the source holds the header
        // through the parameter list.
        dip.addSource(p.toList(i, starti));
        // parse the body after the parameters
        int j = starti;
        // The body is parsed token by token, with this class as the matched item, until
        // parseMatchInside returns 2 at a semicolon. The negative position is returned.
        while (parseMatchInside(parLev, dip, p, j, this) != 2)
            j = p.parse(j, dip, error);
        return -j;
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        if (tok.get(0).getToken() == Tokenizer.TOK_CREATE)
            tok.remove(0);
        // drop the two tokens after the name token
        if (tok.size() > 2 && tok.get(2).getToken() == Tokenizer.TOK_POINT) {
            tok.remove(1);
            tok.remove(1);
        }
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip,
            final boolean generateItems) {
        // Shares HsqldbFunction.normalizeRoutine, passing false for its last argument.
        HsqldbFunction.normalizeRoutine(ip, generateItems, false);
    }
}
// CHECKSTYLE:ON
