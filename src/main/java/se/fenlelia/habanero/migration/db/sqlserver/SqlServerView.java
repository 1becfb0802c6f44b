/*
 * Handles SQL Server views. Parsing captures everything from create to the end of the statement,
 * rephrase splits it into a header item and a CODE child holding the body, and the generators
 * recreate the view. The matcher is per instance, with the single pattern create view, and
 * parseItems offers only the CODE class. normalize reads the view name at token 1, which relies on
 * rephrase having removed create and any schema prefix. genDiffAlter writes a view selecting one
 * null per column, then passes body changes to SqlServerCode.diffCode.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerView extends View {
    private final Matcher itsMatcher;
    private final List<DbItem> itsViewItems = new ArrayList<>();

    public SqlServerView(final Database theDb) {
        super(theDb);
        itsViewItems.add(theDb.getDbItemClass("CODE"));
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[]{Tokenizer.TOK_CREATE, Tokenizer.TOK_VIEW});
    }


    /*
     * Some checks for column usage.
     * CREATE  OR  ALTER VIEW <dbview> <column_name1,...> AS
     */
    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        if (item.isAlterDiff(6)) {
            // The first parenthesised group is the column list. splitComma gives one entry per
            // column and the loop emits one null for each, e.g. three columns give select
            // null,null,null.
            final int[] colsPos = Token.findParent(item.getTokenSource(), 0);
            final List<Long> cols = Token.splitComma(colsPos[0], colsPos[1], item.getTokenSource());
            final StringBuilder sb = new StringBuilder("select ");
            for (int i = 0; i < cols.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append("null");
            }
            // A flag-4 change yields create, any other flag-6 change yields alter, followed by the
            // stored source and the null select.
            gen.write(item, 3,
                      null, (item.isAlterDiff(4) ? "create " : "alter ") +
                      item.getSource() + '\n' + sb.toString() + '\n' +
                      gen.getRunDelimiter(), "1", 0);
        }
        // Runs whether or not flag 6 is set, passing order 12 and the word view.
        SqlServerCode.diffCode(gen, item, 12, "view");
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217848;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final int order = getGenSrcOrder(item);
        final String sort = getGenSrcSort(item, order);
        // The create text under tag "1" and go under tag "9" share the order and sort key.
        gen.write(item, order, sort, "create " + item.getSource(), "1", 0);
        gen.write(item, order, sort, "go", "9", 0);
    }


    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object,
                     final List<String> res)throws SQLException {
    }

    /*
     * Make one code section.
     */
    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        if (tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
            tok.remove(0);
        }
        // Token TOK_POINT at index 2 means that tokens 1 and 2 are removed in pairs until the view
        // name is left at index 1.
        while (tok.size() > 2 && tok.get(2).getToken() == Tokenizer.TOK_POINT) {
            // Example: tokens view dbo . v lose dbo and the point, leaving view v.
            tok.remove(1);
            tok.remove(1);
        }
        final DbItemParse<? extends DbItem> code = ip.getDatabase().getDbItem().getDbItemClass("CODE").
                                                   createDbItemParse(ip);
        // fixView reads tok before the CODE child takes the tokens and tok is cleared and refilled
        // with its result.
        final List<Token> createTok = this.fixView(ip, tok);
        code.addSource(tok);
        tok.clear();
        tok.addAll(createTok);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // The name is read in identifier form, and the id equals the name.
        tok.get(1).setIsIdentifier(true);
        ip.setName(tok.get(1).getNormalizedValue());
        ip.setId(ip.getName());
    }


    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
                               final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsViewItems;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i,
                         final int matchedId,
                         final PrintWriter error) throws IOException, ParseException {
        int theIdx = i;
        // The start token's parenthesis level is passed to parseMatchInside, so only a stop found
        // at that level ends the view.
        final int parLev = dip.getParseStartToken().getParLevel();
        Token t = p.getToken(theIdx);
        dip.addSource(t);
        // Skips forward to token TOK_VIEW; only the first token is added as source here.
        while (t != null && t.getToken() != Tokenizer.TOK_VIEW) {
            theIdx++;
            t = p.getToken(theIdx);
        }
        //all code in one item
        int starti = theIdx;
        // The loop has no body; it advances until parseMatchInside returns 2 or the tokens run
        // out.
        for (t = p.getToken(theIdx); t != null && parseMatchInside(parLev, dip, p, theIdx, this) !=
                                                  2; theIdx++, t = p.getToken(theIdx)) {
        }

        // Tokens from view up to the stopping index are saved; the stop token is skipped, and the
        // negated next index is returned.
        dip.addSource(p.toList(starti, theIdx));
        theIdx++;
        return -(theIdx);
    }


    /**
     * Writes view documentation through View.doc under the SQL Server database name, with null as
     * the last argument.
     */
    public static void doc(final PrintWriter wr) {
        View.doc(wr, Databases.SQLSERVER.getName(), null);
    }
}
