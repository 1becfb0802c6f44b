/*
 * Sets up the PostgreSQL dialect. The constructor registers the dialect's item classes by class
 * name and the keywords that the parser recognises, and the overrides adjust connection setup,
 * statement ends and error reporting. setDb splits a login of the form "user(schema)", loads the
 * JDBC driver, records the database and schema names on the parse tree, and creates the "user" and
 * "dba" connections. During parsing, a bare "go" token or a semicolon closes a statement, and
 * parseSave returns a negative index when it finds an executable end. createDbItemParse hands out
 * this package's DatabaseParse, so every parse tree built here uses its column-id and schema
 * handling.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.JdbcDriver;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Postgresql database.
 */
public class Database extends se.fenlelia.habanero.migration.db.Database
{
    /**
     * Package prefix used in the constructor to build the fully qualified names of the item
     * classes it registers.
     */
    public final static String pack = Database.class.getPackage().getName();
    public final static String DBITEM_TABLE_ATTRIB_OID  = "TABATTRIB_OID";
    /**
     * Statement separator that isExecute checks against the raw token value, in addition to the
     * base class rules.
     */
    private final String itsDelimiter = "go";
    /**
     * Filled once in the constructor through addParseDbItem and returned as the same list instance
     * by parseItems, whatever parse item asks.
     */
    private final List<DbItem> itsDatabaseItems = new ArrayList<>();

    public Database()
    {
        // Passes the dialect tokenizer and the POSTGRESQL database constant to the base class
        // before any item is registered, because the registrations below rely on the base being
        // set up.
        super(new PostgresqlTokenizer(), Databases.POSTGRESQL, 63);
        addDbItem(pack + ".Database");
        addDbItem(pack + ".PostgresqlDbRevision");
        addDbItem(pack + ".PostgresqlNull");
        addDbItem(pack + ".PostgresqlPrimaryKey");
        addDbItem(pack + ".PostgresqlForeignKey");
        addDbItem(pack + ".PostgresqlCheck");
        addDbItem(pack + ".PostgresqlDefault");
        addDbItem(pack + ".PostgresqlUnique");
        addDbItem(pack + ".PostgresqlConstraint");
        addDbItem(pack + ".PostgresqlColumn");
        addDbItem(pack + ".PostgresqlTableAttribOid");
        addDbItem(pack + ".PostgresqlTable");
        addDbItem(pack + ".PostgresqlDB");
        addDbItem(pack + ".PostgresqlSchema");
        addDbItem(pack + ".PostgresqlIndex");
        addDbItem(pack + ".PostgresqlGrant");
        addDbItem(pack + ".PostgresqlCode");
        addDbItem(pack + ".PostgresqlFunctionAttrib");
        addDbItem(pack + ".PostgresqlFunction");
        addDbItem(pack + ".PostgresqlTrigger");
        addDbItem(pack + ".PostgresqlView");
        addDbItem(pack + ".PostgresqlSequenceAttrib");
        addDbItem(pack + ".PostgresqlSequence");
        addDbItem(pack + ".PostgresqlUser");
        addDbItem(pack + ".PostgresqlUserParam");
        addParseDbItem(itsDatabaseItems, "DB");
        addParseDbItem(itsDatabaseItems, "SCHEMA");
        addParseDbItem(itsDatabaseItems, "TAB");
        addParseDbItem(itsDatabaseItems, "INDEX");
        addParseDbItem(itsDatabaseItems, "VIEW");
        addParseDbItem(itsDatabaseItems, "FUNC");
        addParseDbItem(itsDatabaseItems, "TRIGGER");
        addParseDbItem(itsDatabaseItems, "SEQ");
        addParseDbItem(itsDatabaseItems, "GRANT");
        addParseDbItem(itsDatabaseItems, "USER");
        addParseDbItem(itsDatabaseItems, "USER_PARAM");
        addParseDbItem(itsDatabaseItems, "REVISION");
        addParseDbItem(itsDatabaseItems, "REFMETA");
        addParseDbItem(itsDatabaseItems, "REFDATA");
        addParseDbItem(itsDatabaseItems, "SQL");
        addParseDbItem(itsDatabaseItems, "CONVERT");
        addParseDbItem(itsDatabaseItems, "GENERATED");
        addParseDbItem(itsDatabaseItems, "NEEDED");
        addParseDbItem(itsDatabaseItems, "CONDITION");
        addParseDbItem(itsDatabaseItems, "SWAP");
        addParseDbItem(itsDatabaseItems, "DEFINE");
        addParseDbItem(itsDatabaseItems, "PROTECT");
    }

    @Override
    public Connection getConnection(final String theUrl, final String theUser, final String thePassword) throws SQLException
    {
        final Connection c = super.getConnection(theUrl, theUser, thePassword);
        return c;
    }

    @Override
    public void setDb(se.fenlelia.habanero.migration.db.DatabaseParse database, final String driver, final String url, final String theUser) throws SQLException
    {
        // A user given as "admin(sales)" carries its schema in parentheses: iSchema is 5, so
        // schema becomes substring(6, 11), which is "sales", and user becomes "admin". The closing
        // parenthesis is taken to be the last character.
        final int iSchema = theUser.indexOf('(');
        String schema = null;
        String user;
        if (iSchema >= 0)
        {
            schema = theUser.substring(iSchema + 1, theUser.length() - 1);
            user = theUser.substring(0, iSchema);

            database.setSchemaName(schema);
        }
        else
        {
            user = theUser;
        }
        // Load driver
        try
        {
            // Loads the given driver class, or the dialect default when none is given. A
            // ClassNotFoundException is swallowed, so setup continues and any failure shows up
            // later when a connection is made.
            if (driver != null)
            {
                Class.forName(driver);
            }
            else
            {
                Class.forName(getDefaultDriver());
            }
        }
        catch (final ClassNotFoundException e)
        {
            /* ignore */
        }

        final String dbName = JdbcDriver.getDzoDatabase(url);
        database.setDatabaseName(dbName);
        // Runs on both branches, so a login without parentheses leaves the schema name set to
        // null.
        database.setSchemaName(schema);

        // Without a schema, both connections log in as the given user. With a schema, the "user"
        // connection gets the login built by dzodbaUser from the database and schema names, while
        // "dba" keeps the given user.
        if (schema == null)
        {
            createAndSetJdbc("user", database, driver, url, user);
            createAndSetJdbc("dba", database, driver, url, user);
        }
        else
        {
            createAndSetJdbc("user", database, driver, url, dzodbaUser(dbName, schema));
            createAndSetJdbc("dba", database, driver, url, user);
        }
    }

    @Override
    public boolean isExecute(final Parser p, final int i, final DbItem item) throws IOException, ParseException
    {
        // Matches on the token's text, so a statement ends at "go" whatever token code the
        // tokenizer gives that word.
        if (itsDelimiter != null && itsDelimiter.equals(p.getToken(i).getValue()))
        {
            return true;
        }
        else
        {
            return super.isExecute(p, i, item);
        }
    }

    @Override
    public String getSchema(final String url, final String user, final String schemaName) throws SQLException
    {
        // The schema is qualified with the database name taken from the URL; for example, database
        // "shop" and schema "sales" give "shop.sales".
        final String dbName = JdbcDriver.getDzoDatabase(url);
        return dbName + '.' + schemaName;
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException
    {
    }

    @Override
    public void setSubstituteKeyword(final se.fenlelia.habanero.migration.db.DatabaseParse database, final Map<String, String> keyword)
    {
        super.setSubstituteKeyword(database, keyword);
        // Runs after the base class has filled the map. For SCHEMA "sales", USER_dzo_user becomes
        // "dzodba_sales"; with no SCHEMA entry, string concatenation gives "dzodba_null".
        String loginUser = "dzodba_" + keyword.get("SCHEMA");
        keyword.put("USER_dzo_user", loginUser);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip)
    {
        return itsDatabaseItems;
    }

    /**
     * Looks only at the token at i, and only for items that use the default statement end. A
     * semicolon gives 2, and every other case gives 0.
     */
    @Override
    public int parseMatchInside(final int startParLevel, final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final DbItem matchedItem) throws IOException, ParseException
    {
        if (matchedItem.parseUseDefaultEnd())
        {
            // end token of the statement
            if (p.getToken(i).getToken() == Tokenizer.TOK_SEMICOLON)
            {
                return 2;
            }
        }
        return 0;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error) throws IOException, ParseException
    {
        // ii is the token index where the parse stopped.
        final int ii = p.parse(i, dip, error);
        if (p.getToken(ii) != null && dip.getDatabase().isExecute(p.getToken(ii)))
        {
            // Marks an executable end by returning a negative value, with index 0 mapped to -1 so
            // it stays apart from the non-negative normal result; for ii = 7 it returns -8, and
            // the caller recovers ii as -result - 1.
            return -(ii + 1);
        }
        return ii;
    }

    /**
     * Removes the token at start and the token following it when both
     * match the expected token codes.
     *
     * @param tok the list of tokens
     * @param start start pos 0 for first element in list, 1 for second etc...
     */
    public static void eatOrReplace(final List<Token> tok, int start)
    {
        // start must be 0 or more. Nothing is removed unless the token at start is TOK_OR and the
        // next token has the expected second code.
        if (tok.size() <= start || tok.get(start).getToken() != Tokenizer.TOK_OR)
        {
            return;
        }
        ++start;
        if (tok.size() <= start || tok.get(start).getToken() != 16777231)
        {
            return;
        }
        // Removes the higher index first so that start - 1 still points at the TOK_OR token. For
        // start 2 the list loses elements 3 and 2, and the later tokens shift down by two.
        tok.remove(start);
        tok.remove(start - 1);
    }

    @Override
    public DbItemParse<? extends DbItem> createDbItemParse(final DbItemParse<? extends DbItem> theFather)
    {
        // Every parse node made by this dialect is the package's DatabaseParse, which holds the
        // column-id map and the schema-qualified dump names.
        final DbItemParse<? extends DbItem> di = new DatabaseParse(this, theFather);
        return di;
    }

    @Override
    public boolean isQualifySchemaWithUser()
    {
        return false;
    }

    /**
     * Not possible to dump the real error message so try to find it in SQLException.
     * @param e SQLException
     * @return detailed exception
     */
    @Override
    public Exception getRealException(final Exception e)
    {
        // PostgreSQL can chain the detailed cause as the next SQLException. The first link in that
        // chain is returned when present; otherwise the exception is returned unchanged.
        if (e instanceof SQLException)
        {
            final Exception re = ((SQLException)e).getNextException();
            if (re != null)
            {
                return re;
            }
        }
        return e;
    }
}
