/*
 * Handles the MySQL "create database" statement as a schema item. It reads the schema name and
 * definition from a live server, parses and normalizes the statement into a named item, and writes
 * it back out for source and alter output. dump first learns the schema name on a separate
 * connection and stores it on the parsed database, then uses the caller's connection to fetch the
 * create statement and the server's character sets. rephrase strips the leading create token,
 * normalize takes the name and records it as the database's schema name, and both generators put
 * "create " back in front when writing.
 */
package se.fenlelia.habanero.migration.db.mysql;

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
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Schema;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlSchema extends Schema {

    private final static Logger log = Logger.getLogger(MySqlSchema.class.getName());
    /**
     * Item kinds allowed as children while parsing a schema statement; it holds only the charset
     * kind, and parseItems hands out this same list on every call.
     */
    private final List<DbItem> itsItems = new ArrayList<DbItem>();
    /**
     * Recognises a schema statement by the database keyword followed by a variable token,
     * registered under match id 0.
     */
    private final Matcher itsMatcher;

    public MySqlSchema(se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        log.fine("create");
        itsItems.add(theDb.getDbItemClass("CHARSET"));
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] {
                    Tokenizer.TOK_DATABASE, Tokenizer.TOKEN_VAR
                });
    }

    @Override
    public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
        super.genDiffAlter(gen, item);
        // A schema flagged with alter difference 4 gets its create statement and a run delimiter
        // as two separate entries that share one order value and are tagged "1" and "9".
        if (item.isAlterDiff(4)) {
            gen.write(item, 1342177303, null,
                    "create " + item.getSource(), "1", 0);
            gen.write(item, 1342177303, null, gen.getRunDelimiter(), "9", 0);
        }
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
        // Returns one fixed order for every schema item, whatever the argument.
        return 268435497;
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
        // The statement is rebuilt from all source tokens, and "create " is prepended because
        // rephrase removed it; the closing ";" goes out as its own entry with a different order
        // value.
        gen.write(item, getGenSrcOrder(item), null, "create " +
                item.getTokenizer().toStringAll(item.getTokenSource(), 263), "1", 0);
        gen.write(item, 268435505, null, ";", "9", 0);
    }

    @Override
    public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object,
            List<String> res) throws SQLException {
        String aSchemaName = null;
        ResultSet rs = null;
        {
            // The name is probed on a second connection built from the database info, so the
            // caller's connection c is left untouched by these lookups.
            DatabaseConnection c2 = null;
            try {
                c2 = new DatabaseConnection(database.getDatabaseInfo());
                // first try select schema()
                try {
                    c2.prepareStatement("select schema()");
                    rs = c2.execute();
                    // The loop keeps the last row's value; an SQL NULL, as when no default schema
                    // is selected, leaves aSchemaName null so the status fallback runs.
                    while (rs.next()) {
                        aSchemaName = rs.getString(1);
                    }
                } catch (SQLException ex) {
                    // try status below
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
                // Fallback: status is run through executeDzo and the second column of its first
                // row is taken; a null statement from executeDzo skips the lookup.
                if (aSchemaName == null) {
                    PreparedStatement ps = null;
                    try {
                        ps = c2.executeDzo("status");
                        if (ps != null) {
                            ps.execute();
                            rs = ps.getResultSet();
                            if (rs.next()) {
                                aSchemaName = rs.getString(2);
                            }
                        }
                    } catch (SQLException ex) {
                        // ignore
                    } finally {
                        if (rs != null) {
                            rs.close();
                        }
                        if (ps != null) {
                            ps.close();
                        }
                    }
                }
            } catch (SQLException ex) {
                // ignore
            } finally {
                // Errors from opening, querying or closing c2 are all swallowed, so dump continues
                // with whatever schema name the database already holds.
                if (c2 != null) {
                    try {
                        c2.close();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            }
        }
        // Only a name actually found overwrites the stored one; otherwise a name set earlier, for
        // example by normalize, stays in effect.
        if (aSchemaName != null) {
            database.setSchemaName(aSchemaName);
        }
        if (database.getSchemaName() != null) {
            try {
                // The name goes into the statement unquoted. For schema "shop" this runs "show
                // create database shop", takes the statement text from column 2, unwraps its
                // version comments and adds it as "0:" plus the text plus ";".
                c.prepareStatement("show create database " + database.getSchemaName());
                rs = c.execute();
                while (rs.next()) {
                    StringBuilder rw = new StringBuilder(rs.getString(2));
                    removeComment(rw);
                    res.add("0:" + rw.toString() + ";");
                }
            } catch (SQLException ex) {
                // ignore if it does not exist
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        }
        try {
            // Each character set the server reports is registered on the parsed database together
            // with its default collation from column 3; an SQLException here ends dump quietly.
            c.prepareStatement("show character set");
            rs = c.execute();
            while (rs.next()) {
                String charSet = rs.getString(1);
                String defaultCollate = rs.getString(3);
                ((DatabaseParse) database).setCharSet(charSet, defaultCollate);
            }
        } catch (SQLException ex) {
            // ignore if it does not exist
            return;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    @Override
    public boolean rephrase(DbItemParse<? extends DbItem> ip) {
        // remove leading create in source create database db;
        List<Token> tok = ip.getTokenSource();
        // Only a first token that is create is removed, so "create database db" becomes "database
        // db"; the method accepts every item.
        if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
            tok.remove(0);
        }
        return true;
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        // After rephrase, token 1 is the name following the database keyword; it becomes the item
        // name and is marked as the schema token.
        ip.setName(tok, 1, 2);
        ip.setId(tok, 0, 0);
        // The name is also stored as the database's schema name, which dump later keeps when it
        // cannot read one from the server.
        ip.getDatabase().setSchemaName(ip.getName());
        Token.mark(Tokenizer.MARK_SCHEMA, tok, 1);
        ip.setOutputFormat(520);
    }

    @Override
    public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip) {
        return itsItems;
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father,
            Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId,
            PrintWriter error) throws IOException, ParseException {
        // The parenthesis level of the start token is passed to the physical father so it can tell
        // where this statement ends.
        int parLev = dip.getParseStartToken().getParLevel();
        final int starti = i;
        // The two matched tokens, the database keyword and the name, are saved as source before
        // the rest is read.
        i += 2;
        dip.addSource(p.toList(starti, i));
        Token t = p.getToken(i);
        while (t != null) {
            // The physical father decides whether the next tokens belong to it; a result of 2 ends
            // this statement, and otherwise Parser.parse consumes the next piece into dip and
            // returns the new index.
            if (dip.getPhysicalFather().getDbItem().parseMatchInside(parLev, dip, p, i, this) == 2) {
                break;
            }
            i = p.parse(i, dip, error);
            t = p.getToken(i);
        }
        // Returns the index after the statement, negated, as the other parseSave methods in this
        // package do.
        return -i;
    }

    @Override
    public String getSqlSource() {
        // A "#needed" line followed by a sample create database statement.
        return "#needed\n" + "create database db;\n";
    }

    // strips the markers of version comments like /*!40100 ... */ and keeps their content
    private static void removeComment(StringBuilder text) {
        int i;
        while ((i = text.indexOf("/*!")) >= 0) {
            int ii = i + 3;
            char ch;
            while ((ch = text.charAt(ii)) >= '0' && ch <= '9') {
                ii++;
            }
            text.delete(i, ii);
            int j = text.indexOf("*/");
            if (j >= 0) {
                text.delete(j, j + 2);
            }
        }
    }

}
