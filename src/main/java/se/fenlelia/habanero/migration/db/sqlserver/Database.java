/*
 * Registers the SQL Server item classes and parse keywords, and adapts the shared database logic
 * to SQL Server conventions. setDb splits a "user(schema)" login, loads the JDBC driver and
 * registers two connections: "user" on the given URL and "dba" on the same URL switched to the
 * master database. While parsing, a "go" token ends a statement; parseSave consumes it and returns
 * a negated index. createDbItemParse supplies the SQL Server DatabaseParse, which keys column ids
 * and dump objects by database and schema.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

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
import se.fenlelia.habanero.migration.util.Tokenizer;

public class Database extends se.fenlelia.habanero.migration.db.Database {

    /**
     * Package name plus a dot, prefixed to each simple class name passed to addDbItem.
     */
    public static final String pack = Database.class.getPackage().getName() + '.';

    public static final String DBITEM_IDENTITY = "IDENTITY";

    private final String itsDelimiter = "go";

    private final List<DbItem> itsDatabaseItems = new ArrayList<DbItem>();

    /**
     * Each addDbItem call names an item class by its full name; each addParseDbItem call adds a
     * keyword to itsDatabaseItems, the list parseItems returns.
     */
    public Database() {
        super(new SqlServerTokenizer(), Databases.SQLSERVER, 128);
        addDbItem(pack + "Database");
        addDbItem(pack + "SqlServerDbRevision");
        addDbItem(pack + "SqlServerIdentity");
        addDbItem(pack + "SqlServerNull");
        addDbItem(pack + "SqlServerPrimaryKey");
        addDbItem(pack + "SqlServerForeignKey");
        addDbItem(pack + "SqlServerCheck");
        addDbItem(pack + "SqlServerDefault");
        addDbItem(pack + "SqlServerUnique");
        addDbItem(pack + "SqlServerConstraint");
        addDbItem(pack + "SqlServerConstraintStatus");
        addDbItem(pack + "SqlServerColumn");
        addDbItem(pack + "SqlServerTable");
        addDbItem(pack + "SqlServerDB");
        addDbItem(pack + "SqlServerSchema");
        addDbItem(pack + "SqlServerIndex");
        addDbItem(pack + "SqlServerGrant");
        addDbItem(pack + "SqlServerCode");
        addDbItem(pack + "SqlServerFunction");
        addDbItem(pack + "SqlServerProcedure");
        addDbItem(pack + "SqlServerTrigger");
        addDbItem(pack + "SqlServerView");
        addDbItem(pack + "SqlServerSynonym");
        addDbItem(pack + "SqlServerUserAttrib");
        addDbItem(pack + "SqlServerUser");
        addDbItem(pack + "SqlServerPassword");
        addDbItem(pack + "SqlServerLogin");
        addParseDbItem(itsDatabaseItems, "METADATA");
        addParseDbItem(itsDatabaseItems, "DB");
        addParseDbItem(itsDatabaseItems, "SCHEMA");
        addParseDbItem(itsDatabaseItems, "TAB");
        addParseDbItem(itsDatabaseItems, "INDEX");
        addParseDbItem(itsDatabaseItems, "VIEW");
        addParseDbItem(itsDatabaseItems, "FUNC");
        addParseDbItem(itsDatabaseItems, "PROC");
        addParseDbItem(itsDatabaseItems, "TRIGGER");
        addParseDbItem(itsDatabaseItems, "SYN");
        addParseDbItem(itsDatabaseItems, "GRANT");
        addParseDbItem(itsDatabaseItems, "USER");
        addParseDbItem(itsDatabaseItems, "LOGIN");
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
    public Connection getConnection(final String theUrl, final String theUser, final String thePassword)
            throws SQLException {
        final Connection c = super.getConnection(theUrl, theUser, thePassword);
        return c;
    }

    @Override
    public void setDb(final se.fenlelia.habanero.migration.db.DatabaseParse database, final String driver,
            final String url, final String theUser) throws SQLException {
        // A login such as "bob(sales)" yields user "bob" and schema "sales"; the last character is
        // dropped as the closing parenthesis.
        final int iSchema = theUser.indexOf('(');
        String schema = null;
        String user;
        if (iSchema >= 0) {
            schema = theUser.substring(iSchema + 1, theUser.length() - 1);
            user = theUser.substring(0, iSchema);
            database.setSchemaName(schema);
        } else
            user = theUser;
        // A driver class that cannot be loaded is ignored, and connection setup continues without
        // it.
        try {
            if (driver != null)
                Class.forName(driver);
            else
                Class.forName(getDefaultDriver());
        } catch (final ClassNotFoundException e) {
            // ignore
        }
        final String dbName = JdbcDriver.getDzoDatabase(url);
        database.setDatabaseName(dbName);
        // Called again here, so without parentheses the schema name is set to null.
        database.setSchemaName(schema);
        // The "dba" connection always uses the URL rewritten to the "master" database, whatever
        // schema was given.
        final String sqlServerDb = JdbcDriver.changeDzoDatabase(url, "master");
        if (schema == null) {
            createAndSetJdbc("user", database, driver, url, user);
            createAndSetJdbc("dba", database, driver, sqlServerDb, user);
        } else {
            // With a schema, the "user" connection logs in as dzodbaUser(dbName, schema) instead
            // of the given user; the given user is kept for "dba".
            createAndSetJdbc("user", database, driver, url, dzodbaUser(dbName, schema));
            createAndSetJdbc("dba", database, driver, sqlServerDb, user);
        }
    }

    @Override
    public boolean isExecute(final Parser p, final int i, final DbItem item) throws IOException, ParseException {
        // The match is case-sensitive: "go" ends a statement here, while any other spelling falls
        // through to the base rule.
        if (itsDelimiter != null && itsDelimiter.equals(p.getToken(i).getValue()))
            return true;
        return super.isExecute(p, i, item);
    }

    @Override
    public String getSchema(final String url, final String user, final String schemaName) throws SQLException {
        final String dbName = JdbcDriver.getDzoDatabase(url);
        return dbName + '.' + schemaName;
    }

    /**
     * Adds nothing to res.
     */
    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c,
            final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public void setSubstituteKeyword(final se.fenlelia.habanero.migration.db.DatabaseParse database,
            final Map<String, String> keyword) {
        super.setSubstituteKeyword(database, keyword);
        // For DATABASE "shop" and SCHEMA "app" both keys get "dzodba_shop_app"; a missing key
        // reads as null from the map and appears as "null" in the name.
        final String loginUser = "dzodba_" + keyword.get("DATABASE") + '_' + keyword.get("SCHEMA");
        keyword.put("LOGIN_dzo_login", loginUser);
        keyword.put("USER_dzo_user", loginUser);
    }

    /**
     * The same list is returned for every ip, so a caller that changes it changes it for all later
     * calls.
     */
    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsDatabaseItems;
    }

    @Override
    public int parseMatchInside(final int startParLevel, final DbItemParse<? extends DbItem> dip, final Parser p,
            final int i, final DbItem matchedItem) throws IOException, ParseException {
        // Returns 2 for a semicolon only when the matched item uses the default end; a token with
        // code 16777221 returns 2 regardless; any other token returns 0.
        if (matchedItem.parseUseDefaultEnd() && p.getToken(i).getToken() == Tokenizer.TOK_SEMICOLON)
            return 2;
        if (p.getToken(i).getToken() == 16777221)
            return 2;
        return 0;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId,
            final PrintWriter error) throws IOException, ParseException {
        // If parsing stops at index 40 and token 40 is an execute token such as "go", the result
        // is -41: it is skipped and the index negated; otherwise 40 is returned unchanged.
        int ii = p.parse(i, dip, error);
        if (p.getToken(ii) != null)
            if (dip.getDatabase().isExecute(p.getToken(ii))) {
                ii++;
                return -ii;
            }
        return ii;
    }

    @Override
    public DbItemParse<? extends DbItem> createDbItemParse(final DbItemParse<? extends DbItem> theFather) {
        // Returns the SQL Server DatabaseParse, so getDumpObject and the column-id map below apply
        // to every parse made here.
        final DbItemParse<? extends DbItem> di = new DatabaseParse(this, theFather);
        return di;
    }

    /**
     * Schema names are not qualified with the user name.
     */
    @Override
    public boolean isQualifySchemaWithUser() {
        return false;
    }
}
