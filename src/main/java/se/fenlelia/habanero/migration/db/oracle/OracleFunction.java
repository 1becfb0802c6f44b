package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Function;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Oracle function: "create [or replace] function name(args) return type is|as" and its body,
 * ended by "/". Its code is dumped from all_source by OracleCode, as the procedures' is.
 */
public class OracleFunction extends Function {

    private final Matcher itsMatcher = new Matcher();
    private final List<DbItem> itsFuncItems = new ArrayList<DbItem>();

    public OracleFunction(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        // CODE is the only item class parsed inside a function, so the body is read as its code.
        itsFuncItems.add(theDb.getDbItemClass("CODE"));
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_FUNCTION });
        // Id 0 matches "create function" and id 1 matches "create or replace function"; normalize
        // accepts both.
        itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_OR, OracleTokenizer.TOK_REPLACE, Tokenizer.TOK_FUNCTION });
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        if (item.isAlterDiff(6)) {
            // a body that returns null, so that others can refer to the function before its code
            gen.write(item, 3, null, "create or replace " + item.getSource() + "\nbegin\n\treturn null;\nend;\n" + gen.getRunDelimiter(), "1", 0);
        }
        // OracleCode writes the real code at order 13, while the stub above uses order 3.
        OracleCode.diffCode(gen, item, 13, "function");
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217848;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final int order = getGenSrcOrder(item);
        gen.write(item, order, getGenSrcSort(item, order), "create " + item.getSource(), "1", 0);
        // The closing "/" is a separate part with its own order, tagged "9" after the create part
        // tagged "1".
        gen.write(item, 134217918, null, "/", "9", 0);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // Once "or replace" and "create" are removed, the list starts at "function", so index 1 is
        // the name. For example, "create or replace function F(a number)" leaves "function F(a
        // number)" with the name F.
        Database.eatOrReplace(tok, 1);
        if (tok.get(0).getToken() == Tokenizer.TOK_CREATE)
            tok.remove(0);
        tok.get(1).setIsIdentifier(true);
        ip.setName(tok.get(1).getNormalizedValue());
        // The id is only the name, so a changed argument list or return type still matches the
        // same function.
        ip.setId(ip.getName());
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> father) {
        return itsFuncItems;
    }

    /**
     * The header runs to "is" or "as"; the body is parsed as its code.
     */
    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        final int starti = i;
        Token t = p.getToken(i);
        // The header ends at the first "is" or "as". When neither comes, t ends as null and i is
        // past the last token.
        while (t != null && t.getToken() != Tokenizer.TOK_AS && t.getToken() != Tokenizer.TOK_IS)
            t = p.getToken(++i);
        // Stepping past "is" or "as" keeps that keyword in the header source.
        i++;
        dip.addSource(p.toList(starti, i));
        // The body after the header is parsed under this item, and the position is negated for the
        // caller.
        return -p.parse(i, dip, error);
    }

    @Override
    public boolean parseUseDefaultEnd() {
        return false;
    }
}
