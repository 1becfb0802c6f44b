/*
 * Handles SQL Server database users: parsing recognises create user statements, rephrase strips
 * create and attaches a default-schema child item, normalize names and marks the tokens, and the
 * generators write create user text. The static matcher is built once in the static block and
 * shared by all instances; parseMatchStart and parseSave both depend on its pattern ids. dump
 * reads users, logins and default schemas from the named database's catalog views and adds one
 * line per user to res, keyed by user name. getSqlSource returns sample statements, each preceded
 * by #needed.
 */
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
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.User;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerUser extends User {
    /**
     * Shared by all instances; the length of the matched pattern decides how many tokens parseSave
     * copies.
     */
    private static Matcher itsMatcher;
    /**
     * The child item classes parsed inside a user, filled once in the constructor with USER_ATTR.
     */
    private final List<DbItem> itsItems = new ArrayList<>();

    public SqlServerUser(final Database theDb) {
        super(theDb);
        addParseDbItem(itsItems, "USER_ATTR");
    }

    static {
        itsMatcher = new Matcher();
        // Two start patterns are accepted; pattern 0 is the one with token TOK_FOR before 16777224.
        itsMatcher.addTokens(0, new int[]{Tokenizer.TOK_CREATE,
                                          Tokenizer.TOK_USER,
                                          Tokenizer.TOKEN_VAR,
                                          Tokenizer.TOK_FOR, 16777224, Tokenizer.TOKEN_VAR
                                         });
        // Pattern 0 has six elements and pattern 1 has five; parseSave uses the matched pattern's
        // length as its token count.
        itsMatcher.addTokens(1, new int[]{Tokenizer.TOK_CREATE,
                                          Tokenizer.TOK_USER,
                                          Tokenizer.TOKEN_VAR,
                                          16777225, 16777224
                                         });
    }


    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        // Only a flag-4 change produces output: a use statement tagged "0" and then the create
        // statement tagged "1", both at order 1342177305.
        if (item.isAlterDiff(4)) {
            ((GenAlter) gen).writeUse(gen, item, 1342177305, "0");
            gen.write(item, 1342177305, null,
                      "create " + item.getSource() + '\n' + gen.getRunDelimiter(), "1", 0);
        }
    }


    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 268435507;
    }


    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // The create text under tag "1" and the terminating semicolon under tag "9" share one
        // order value.
        gen.write(item, getGenSrcOrder(item), null, "create " + item.getSource(), "1", 0);
        gen.write(item, getGenSrcOrder(item), null, ";", "9", 0);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object,
                     final List<String> res) throws SQLException {
        ResultSet rs = null;

        try {
            final String dbName = database.getDatabaseName();
            // The database name is prefixed to each catalog view, e.g. mydb.sys.sysusers; the
            // where 1 = 1 clause filters nothing.
            c.prepareStatement("select a.name,c.name,b.default_schema_name from " + dbName + ".sys.sysusers a" + "" +
                               "  join " + dbName + ".sys.database_principals b on a.uid = b.principal_id" +
                               "  left outer join " + dbName + ".sys.server_principals c on b.sid = c.sid" +
                               " where 1 = 1");
            rs = c.execute();

            while (rs.next()) {
                final String aUser = rs.getString(1);
                final String login = rs.getString(2);
                final String defaultSchema = rs.getString(3);
                // Each entry is name:statement. For example, user app with login applogin and
                // schema dbo gives app:create user app for login applogin with  default_schema =
                // dbo;. A null login from the outer join gives without login instead.
                res.add(aUser + ':' + "create user " + aUser +
                        ((login == null) ? " without login" :
                         " for login " + login) + ((defaultSchema == null) ? "" :
                                                   " with  default_schema = " + defaultSchema) +
                        ';');
            }
        } finally {
            // The result set is closed in finally, so it is released even when reading fails.
            if (rs != null) {
                rs.close();
            }
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        // A leading token TOK_CREATE is dropped so the user name sits at index 1, as normalize expects.
        if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
            tok.remove(0);
        }
        // After create is removed, USER sits at 0, so range 1 to 2 starts at the user name.
        ip.setName(tok, 1, 2);
        // Every user gets a USER_ATTR child whose tokens read with 16777227 = sch, the pattern
        // SqlServerUserAttrib matches; the schema value is the literal sch.
        final DbItemParse<? extends DbItem> attrib = ip.getDatabaseItem().createItem("USER_ATTR",
                                                                                     ip);
        final Tokenizer tk = ip.getTokenizer();
        final List<Token> atok = attrib.getTokenSource();
        atok.add(tk.setTokenFromKeyword(Tokenizer.TOK_WITH));
        atok.add(tk.setTokenFromKeyword(16777227));
        atok.add(tk.setTokenFromKeyword(Tokenizer.TOK_EQUALS));
        atok.add(tk.setTokenFromVar("sch"));
        return true;
    }

    //create user <x> [[ with <y> ...
    //
    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        final Token t = tok.get(1); //USER VALUE
        // Flagging the token as an identifier before reading its normalized value gives the name
        // and id in identifier form.
        t.setIsIdentifier(true);
        ip.setName(t.getNormalizedValue());
        ip.setId(ip.getName());
        Token.mark(Tokenizer.MARK_USER, tok, 1);
        // The token at index 4 is marked only when tokens 2 and 3 are TOK_FOR and 16777224 and the
        // list has more than four tokens.
        if (tok.size() > 4 && tok.get(2).getToken() ==
            Tokenizer.TOK_FOR &&
            tok.get(3).getToken() ==
            16777224) {
            Token.mark(68157441, tok, 4);
        }
        // Uses output format 520, the same value the attribute class sets.
        ip.setOutputFormat(520);

    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<?extends DbItem> ip) {
        // Every item gets the same list, built in the constructor.
        return itsItems;
    }


    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
                               final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }


    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i,
                         final int matchedId,
                         final PrintWriter error) throws IOException, ParseException {
        // Copies the matched tokens. With pattern 0 and i = 10, len is 6, so tokens 10 up to 16
        // are saved and the next step starts at 16.
        final int len = itsMatcher.get(matchedId).length;
        int theIdx = i + len;
        dip.addSource(p.toList(theIdx - len, theIdx));
        // When isExecute reports true at that index, the remaining tokens are not parsed into this
        // user.
        if (dip.getDatabaseItem().isExecute(p, theIdx, null)) {
            //do no more parse
        } else {
            theIdx = p.parse(theIdx, dip, error);
        }
        // The result is negated and offset by one; an index of 16 returns -17.
        return -(theIdx + 1);
    }


    /**
     * Returns fixed sample text: one create user statement and two grant statements.
     */
    @Override
    public String getSqlSource() {
        // #needed marks the one statement after it
        return "#needed\n" +
        "create user dzo_user for login dzo_login with default_schema = sch;\n" +
        "#needed\n" +
        "grant connect on database::db to dzo_user;\n" +
        "#needed\n" +
        "grant alter,control on database::db to dzo_user;\n";


    }

}
