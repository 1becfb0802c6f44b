package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Login;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.UserPassword;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * SQL Server login item; its password is held in a child UserPassword item.
 */
public class SqlServerLogin extends Login {

    private final List<DbItem> itsLoginItems = new ArrayList<>();
    private static Matcher itsMatcher = new Matcher();

    static {
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, 16777224, Tokenizer.TOKEN_VAR });
    }

    public SqlServerLogin(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        itsLoginItems.add(theDb.getDbItemClass("USER_PASS"));
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem>[] pass = item.findDown(UserPassword.class, 1);
        // A new login is created in one statement, with the password clause appended when one was
        // parsed.
        if (item.isAlterDiff(4)) { // Create
            gen.write(item, 1342177306, null, "create " + item.getSource(), "10", 0, 268435484);
            if (pass.length > 0) {
                gen.write(item, 1342177306, null, " with " + pass[0].getSource(), "11", 1);
            }
            gen.write(item, 1342177306, null, gen.getRunDelimiter(), "90", 0);
            return;
        }
        if (pass.length > 0) {
            // A password change is detected by comparing the stored MD5 sum, not by the source
            // text.
            if (!pass[0].isAlterDiff(1)) { // password
                final boolean passChange = MD5.diffMd5Sum(pass[0], "PASSWORD", item.getName(), null);
                if (passChange) {
                    gen.write(item, 1342177306, null, "alter login " + item.getName()
                            + " with " + pass[0].getSource(), "10", 0, 268435484);
                    gen.write(item, 1342177306, null, gen.getRunDelimiter(), "90", 0);
                }
            }
        }
    }

    @Override
    public String postAlter(final DatabaseConnection c, final se.fenlelia.habanero.migration.db.DatabaseParse theDb, final String[] item, final PrintWriter error)
            throws SQLException {
        // The login name is the last element of the item path.
        final String userName = item[item.length - 1];
        final List<String> res = new ArrayList<>();
        dumpLogin(theDb, c, userName, res);
        String password = null;
        if (res.size() > 0) {
            final String id = res.get(0);
            final int i = id.lastIndexOf(' ');
            if (i >= 0) {
                // A dump line ends in "password = 0x<hex> hashed;"; the two last spaces enclose
                // "0x<hex>", and +3 skips the space and "0x", leaving the bare hex.
                final int ii = id.lastIndexOf(' ', i - 1);
                if (ii >= 0) {
                    password = id.substring(ii + 3, i);
                }
            }
        }
        String sql = null;
        if (password != null) {
            final String schema = theDb.getDatabaseName() + '.' + theDb.getSchemaName();
            final MD5Sum md5 = new MD5Sum();
            // The sum is taken over the upper-cased hex so that later MD5 comparisons match
            // regardless of the letter case of the digits.
            md5.append(password.toUpperCase());
            sql = new StringBuilder().append("update ").append(schema).append(".zdzo set extrainfo = '").append(md5.getMD5())
                    .append('\'').append(" where type = 'PASSWORD' and baseobject = '")
                    .append(userName == null ? null : userName.replace("'", "''")).append("' and subobject is null")
                    .toString();
        } else {
            // With no password found null is returned, and no update is run.
            error.println("no password found for " + userName);
        }
        return sql;
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 268435507;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem>[] pass = item.findDown(UserPassword.class, 1);
        gen.write(item, getGenSrcOrder(item), null, "create " + item.getSource()
                + (pass.length > 0 ? " with " + pass[0].getSource() : "") + ";", null, 0);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res)
            throws SQLException {
        dumpLogin(database, c, null, res);
    }

    public void dumpLogin(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String userName, final List<String> res)
            throws SQLException {
        ResultSet rs = null;
        try {
            final String dbName = database.getDatabaseName();
            c.prepareStatement(new StringBuilder().append("select a.name, a.password from ").append(dbName).append(".sys.syslogins a")
                    .append(" where 1 = 1").append("  and password is not null").append(userName == null ? "" : " and a.name = ?")
                    .toString());
            if (userName != null) {
                c.setString(1, userName);
            }
            final StringBuilder sb = new StringBuilder();
            rs = c.execute();
            while (rs.next()) {
                final String aUser = rs.getString(1);
                final byte[] aPassword = rs.getBytes(2);
                sb.setLength(0);
                for (final byte b : aPassword) {
                    // OR-ing 0x100 forces three hex digits and substring(1) keeps the last two, so
                    // each byte gives exactly two digits, e.g. 0x0A gives "0a".
                    sb.append(Integer.toHexString(0x100 | b & 0x1ff).substring(1));
                }
                res.add(aUser + ":create login " + aUser + " with password = 0x" + sb.toString() + " hashed;");
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        // A leading "create" is removed only when present, so rephrase can be repeated safely.
        if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
            tok.remove(0);
        }
        ip.setName(tok, 1, 2);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        final Token t = tok.get(1);
        t.setIsIdentifier(true);
        ip.setName(t.getNormalizedValue());
        ip.setId(ip.getName());
        Token.mark(68157441, tok, 1);
        ip.setOutputFormat(520);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsLoginItems;
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
            final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId,
            final PrintWriter error) throws IOException, ParseException {
        // A "with" clause (token TOK_WITH) is parsed until the father reports the end of the item
        // (result 2).
        final int parLev = dip.getParseStartToken().getParLevel();
        final int l = itsMatcher.get(matchedId).length;
        final DbItemParse<? extends DbItem> father = dip.getFather();
        dip.addSource(p.toList(i, i + l));
        i += l;
        if (p.getToken(i).getToken() == Tokenizer.TOK_WITH) {
            ++i;
            while (father.getDbItem().parseMatchInside(parLev, father, p, i, this) != 2) {
                i = p.parse(i, dip, error);
            }
        }
        return -i;
    }

    @Override
    public String getSqlSource() {
        return "#needed\ncreate login dzo_login with password = 'secret';\n";
    }
}
