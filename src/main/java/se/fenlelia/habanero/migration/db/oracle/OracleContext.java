package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Oracle application context: "create [or replace] context name using [schema.]package".
 */
public class OracleContext extends DbItem {

    /**
     * The matcher is static, so it is shared by all instances and filled once in the static block.
     */
    private static final Matcher itsMatcher = new Matcher();
    static {
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, OracleTokenizer.TOK_CONTEXT });
        // Pattern 1 is the "create or replace context" form, two tokens longer than pattern 0.
        itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_OR, OracleTokenizer.TOK_REPLACE, OracleTokenizer.TOK_CONTEXT });
    }

    public OracleContext(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb, Database.DBITEM_CONTEXT, "Context");
    }

    @Override
    public int getSort() {
        return 4;
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        if (item.isAlterDiff(6)) {
            // A changed context is recreated with "or replace". The source has had "create"
            // removed, so it starts with "context".
            gen.write(item, 3, null, "create or replace " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
        } else if (item.isAlterDiff(1)) {
            // 536870915 is 0x20000000 + 3: the removal bit over the create order 3.
            gen.write(item, 536870915, null, "drop context " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217848;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // "create" is written back here because normalize removed it from the source.
        gen.write(item, getGenSrcOrder(item), null, "create " + item.getSource() + ";", null, 0);
    }

    /**
     * Reads the contexts whose package is in the schema from dba_context.
     */
    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            // The schema column filters by the package's owner. The package name is dumped without
            // its schema, which matches normalize.
            c.prepareStatement("select a.namespace, a.package from dba_context a where a.schema = ?");
            c.setString(1, database.getSchemaName());
            rs = c.execute();
            while (rs.next()) {
                // The namespace is the key before ':'.
                res.add(rs.getString(1) + ":create context " + rs.getString(1) + " using " + rs.getString(2) + ";");
            }
        } finally {
            if (rs != null)
                rs.close();
        }
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // "or replace" is removed first, so "create" is then at index 0.
        Database.eatOrReplace(tok, 1);
        if (tok.get(0).getToken() == Tokenizer.TOK_CREATE)
            tok.remove(0);
        // a package in the schema itself is named without it
        if (tok.size() > 5 && tok.get(4).getToken() == Tokenizer.TOK_POINT
                && tok.get(3).getNormalizedValue().equalsIgnoreCase(ip.getDatabase().getSchemaName())) {
            tok.remove(3);
            tok.remove(3);
        }
        tok.get(1).setIsIdentifier(true);
        ip.setName(tok.get(1).getNormalizedValue());
        ip.setId(ip.getName());
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    /**
     * The matched words, the name, "using" and the package, with its schema when it has one.
     */
    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        // This is the pattern length plus name, "using" and package. "create context c using s .
        // p" gives 2 + 3 = 5, and the point at i + 5 makes it 7.
        int size = itsMatcher.get(matchedId).length + 3;
        final Token t = p.getToken(i + size);
        if (t != null && t.getToken() == Tokenizer.TOK_POINT)
            size += 2;
        dip.addSource(p.toList(i, i + size));
        return -(i + size);
    }
}
