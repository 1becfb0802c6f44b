/*
 * Defines the MySQL dialect. The constructor registers item handler classes by their fully
 * qualified names and collects parse directive names into itsDatabaseItems, which parseItems hands
 * back for every request. getConnection turns one specific server error into a null connection.
 * setDb opens two JDBC links: one to the URL as given and one to the same URL pointed at the
 * "mysql" schema. It also takes the schema name from the URL. parseMatchInside and parseSave both
 * test whether a token is an execute token, which marks where a statement ends.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.JdbcDriver;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;

public class Database extends se.fenlelia.habanero.migration.db.Database {
    private static final Logger log = Logger.getLogger(Database.class.getName());
    /**
     * Package name with a trailing dot, so pack + "MySqlTable" yields the fully qualified name of
     * a class in this package.
     */
    public static final String pack = Database.class.getPackage().getName() + ".";
    /**
     * Keys for looking up item classes; MySqlAutoincrement passes DBITEM_TABLE_ATTRIB to
     * getDbItemClass to create a table attribute item.
     */
    public final static String DBITEM_AUTO_INCREMENT = "AUTOINC";
    public final static String DBITEM_CREATE_ATTRIB = "CREATTRIB";
    public final static String DBITEM_TABLE_ATTRIB = "TABATTRIB";
    public final static String DBITEM_DELIMITER = "DELIMITER";
    public final static String DBITEM_CREATE = "CREATE";
    public final static String DBITEM_CODE_ATTRIB = "CODEATTRIB";
    /**
     * Filled once by the constructor. The same list instance goes to every parseItems caller, so
     * those callers share it.
     */
    private final List<DbItem> itsDatabaseItems = new ArrayList<DbItem>();

    public Database() {
        super(new MySqlTokenizer(), Databases.MYSQL, 64);
        log.fine("create");
        // Each name is built from pack, so every registered handler class has to live in this
        // package.
        addDbItem(pack + "Database");
        addDbItem(pack + "MySqlEngineInfo");
        addDbItem(pack + "MySqlUserPassword");
        addDbItem(pack + "MySqlUser");
        addDbItem(pack + "MySqlDbRevision");
        addDbItem(pack + "MySqlCodeAttrib");
        addDbItem(pack + "MySqlCode");
        addDbItem(pack + "MySqlCharacterSet");
        addDbItem(pack + "MySqlComment");
        addDbItem(pack + "MySqlDelimiter");
        addDbItem(pack + "MySqlTableAttrib");
        addDbItem(pack + "MySqlCreateAttrib");
        addDbItem(pack + "MySqlGrant");
        addDbItem(pack + "MySqlForeignKey");
        addDbItem(pack + "MySqlCheck");
        addDbItem(pack + "MySqlNull");
        addDbItem(pack + "MySqlPrimaryKey");
        addDbItem(pack + "MySqlAutoincrement");
        addDbItem(pack + "MySqlDefault");
        addDbItem(pack + "MySqlIndex");
        addDbItem(pack + "MySqlConstraint");
        addDbItem(pack + "MySqlColumn");
        addDbItem(pack + "MySqlFunction");
        addDbItem(pack + "MySqlProcedure");
        addDbItem(pack + "MySqlView");
        addDbItem(pack + "MySqlTrigger");
        addDbItem(pack + "MySqlTable");
        addDbItem(pack + "MySqlSchema");
        addDbItem(pack + "MySqlCreate");
        // These directive names go only into itsDatabaseItems, which is the list parseItems
        // returns.
        addParseDbItem(itsDatabaseItems, "METADATA");
        addParseDbItem(itsDatabaseItems, "DELIMITER");
        addParseDbItem(itsDatabaseItems, "GRANT");
        addParseDbItem(itsDatabaseItems, "REVISION");
        addParseDbItem(itsDatabaseItems, "REFMETA");
        addParseDbItem(itsDatabaseItems, "REFDATA");
        addParseDbItem(itsDatabaseItems, "NEEDED");
        addParseDbItem(itsDatabaseItems, "GENERATED");
        addParseDbItem(itsDatabaseItems, "SWAP");
        addParseDbItem(itsDatabaseItems, "DEFINE");
        addParseDbItem(itsDatabaseItems, "CONDITION");
        addParseDbItem(itsDatabaseItems, "PROTECT");
        addParseDbItem(itsDatabaseItems, "SQL");
        addParseDbItem(itsDatabaseItems, "CONVERT");
        addParseDbItem(itsDatabaseItems, "ENGINE");
        addParseDbItem(itsDatabaseItems, "CREATE");
        addParseDbItem(itsDatabaseItems, "USER");
    }

    @Override
    public boolean isQualifySchemaWithUser() {
        // MySQL schema names are never qualified with the user name.
        return false;
    }

    @Override
    public Connection getConnection(final String theUrl, final String theUser, final String thePassword) throws SQLException {
        try {
            Connection c = super.getConnection(theUrl, theUser, thePassword);
            return c;
        } catch (SQLException e) {
            // unknown database: no connection instead of an error
            if (e.getErrorCode() == 1049 && e.getSQLState().equals("42000")) {
                return null;
            } else {
                throw e;
            }
        }
    }

    @Override
    public void setDb(final se.fenlelia.habanero.migration.db.DatabaseParse database, final String driver, final String url, final String theUser) throws SQLException {
        // The "user" link uses the URL exactly as supplied.
        createAndSetJdbc("user", database, driver, url, theUser);
        String mysqldb;
        // The URL is rewritten so its schema part is "mysql"; the "dba" link connects there with
        // the same user.
        mysqldb = JdbcDriver.changeDzoSchema(url, "mysql");
        createAndSetJdbc("dba", database, driver, mysqldb, theUser);
        // The schema name is changed only when the URL carries one; otherwise the DatabaseParse
        // keeps whatever schema name it had.
        String schema = JdbcDriver.getDzoSchema(url);
        if (schema != null) {
            database.setSchemaName(schema);
        }
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        // The argument is ignored; every item receives the same directive list.
        return itsDatabaseItems;
    }

    @Override
    public int parseMatchInside(final int startParLevel, final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final DbItem matchedItem) throws IOException, ParseException {
        // Returns 2 when the token at i is an execute token and 0 otherwise.
        if (dip.getDatabase().isExecute(p.getToken(i))) {
            return 2;
        }
        return 0;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
        int ii;
        // ii is the index just after the parsed part. If an execute token sits there, it is
        // consumed and the index past it is returned negated. For example, if parsing stops at 7
        // and token 7 is an execute token, the result is -8; otherwise the result is 7.
        ii = p.parse(i, dip, error);
        if (p.getToken(ii) != null && dip.getDatabase().isExecute(p.getToken(ii))) {
            ii++;
            return -ii;
        }
        return ii;
    }

    @Override
    public se.fenlelia.habanero.migration.db.DbItemParse<? extends DbItem> createDbItemParse(final DbItemParse<? extends DbItem> theFather) {
        // Uses this package's DatabaseParse, which adds the character set to collate map that
        // MySqlCharacterSet relies on.
        se.fenlelia.habanero.migration.db.DbItemParse<? extends DbItem> di = new DatabaseParse(this, theFather);
        return di;
    }
}
