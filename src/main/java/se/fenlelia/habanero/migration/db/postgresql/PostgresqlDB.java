/*
 * Handles the create database statement for PostgreSQL. A Matcher recognizes the tokens create,
 * database and a name, parseSave copies them into the item and keeps parsing until the father
 * reports the end of its inside, and rephrase and normalize then pull out the name and record it
 * as the database name. dump reads the name back from pg_catalog.pg_database and emits keyed
 * source lines. genDiffSrc writes the create statement into generated source, and genDiffAlter
 * writes it into alter scripts. The schema-item list returned by parseItems belongs to the
 * instance and starts empty.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DB;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlDB extends DB {

    private final Logger log = Logger.getLogger(PostgresqlDB.class.getName());

    /**
     * Holds one pattern, id 0, for create database followed by a variable token; parseMatchStart
     * matches against it and parseSave uses the length of the matched pattern to know how many
     * tokens to copy.
     */
    private final Matcher itsMatcher;
    private final List<DbItem> itsSchemaItems = new ArrayList<DbItem>();

    public PostgresqlDB(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        log.fine("create");
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_DATABASE, Tokenizer.TOKEN_VAR });
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        super.genDiffAlter(gen, item);
        // The create statement goes into the alter script only when alter-diff flag 4 is set,
        // followed by the generator's run delimiter on a new line.
        if (item.isAlterDiff(4)) {
            gen.write(item, 1342177307, null, "create " + item.getSource() + "\n" + gen.getRunDelimiter(), "1", 0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 268435487;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // Nothing is written when flag 1 is set; otherwise the statement and its closing semicolon
        // are two entries, the semicolon with a higher order value and sort key 9 against 0.
        if (!item.isAlterDiff(1)) {
            gen.write(item, 268435487, null, "create " + item.getSource(), "0", 0);
            gen.write(item, 268435495, null, ";", "9", 0);
        }
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object,
            final List<String> res) throws SQLException {
        ResultSet rs = null;
        String dbName = database.getDatabaseName();
        if (dbName == null) {
            // no configured name: ask the status query of a separate connection
            DatabaseConnection infoConn = null;
            PreparedStatement ps = null;
            try {
                infoConn = new DatabaseConnection(database.getDatabaseInfo());
                ps = infoConn.executeDzo("status");
                if (ps != null) {
                    ps.execute();
                    rs = ps.getResultSet();
                    // Only the first column of the first row is used; if the status query returns
                    // no row, dbName stays null for the lookup below.
                    if (rs.next()) {
                        dbName = rs.getString(1);
                    }
                }
            } catch (final SQLException e) {
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (infoConn != null) {
                    infoConn.close();
                }
            }
        }
        try {
            // Confirms that the name exists on the server; on a match the statement and its
            // semicolon are added as two lines tagged 1010 and 1019.
            final String sql = "select a.datname from pg_catalog.pg_database a where 1 = 1 and a.datname = ?";
            c.prepareStatement(sql);
            c.setString(1, dbName);
            rs = c.execute();
            if (rs.next()) {
                dbName = rs.getString(1);
                res.add("1010:create database " + dbName);
                res.add("1019:;");
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        // The name is stored even when no row matched, so the parse side keeps the value the
        // lookup used.
        database.setDatabaseName(dbName);
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        // Drops a leading token TOK_CREATE so the name sits at index 1 for setName; an empty token list
        // is left as it is.
        if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
            tok.remove(0);
        }
        ip.setName(tok, 1, 2);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // Expects the name at index 1 after rephrase; that token is marked as a database token,
        // stored on the parsed database and used as the item's id.
        final Token t = tok.get(1);
        Token.mark(Tokenizer.MARK_DATABASE, tok, 1);
        ip.getDatabase().setDatabaseName(t.getValue());
        ip.setId(tok, 1, 1);
        ip.setOutputFormat(520);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsSchemaItems;
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        // The tokens of the matched pattern are copied first; with a pattern of 3 tokens and i =
        // 10, tokens 10 to 12 go into the source and parsing resumes at 13.
        final int parLev = dip.getParseStartToken().getParLevel();
        final DbItemParse<? extends DbItem> father = dip.getFather();
        final int sz = itsMatcher.get(matchedId).length;
        dip.addSource(p.toList(i, i + sz));
        i += sz;
        // Keeps parsing into this item until the father's parseMatchInside, checked at the start
        // token's parenthesis level, returns 2; the final position is returned negated.
        while (father.getDbItem().parseMatchInside(parLev, father, p, i, this) != 2) {
            i = p.parse(i, dip, error);
        }
        return -i;
    }

    @Override
    public String getSqlSource() {
        // Returns a fixed sample source text for this item type, a single create database
        // statement.
        return "#needed\ncreate database db;\n";
    }
}
