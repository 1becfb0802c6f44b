/*
 * Sets up the HSQLDB variant of the migration database. The constructor passes an HsqldbTokenizer,
 * Databases.HSQLDB and 128 to the base class. It then registers this package's item classes by
 * their full names and fills the list of keywords that start parsing work, and parseItems returns
 * that list. setDb splits the login string into a user part and a dba part and creates one JDBC
 * link for each. parseMatchInside and parseSave end a statement at an execute token. dump writes
 * nothing for this database.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;

public class Database extends se.fenlelia.habanero.migration.db.Database {

    private static final Logger log = Logger.getLogger(Database.class.getName());

    /**
     * Package name with a trailing dot, so that pack plus a simple class name gives the fully
     * qualified name that addDbItem expects.
     */
    public static final String pack = Database.class.getPackage().getName() + ".";

    /**
     * Holds the keywords added by addParseDbItem in the constructor. parseItems returns this same
     * list instance, whatever parse item it is given.
     */
    private final List<DbItem> itsDatabaseItems = new ArrayList<>();

    public Database() {
        super(new HsqldbTokenizer(), Databases.HSQLDB, 128);
        log.fine("create");

        /*
         *   Add allowed objects in database
         */
        addDbItem(pack + "Database");
        addDbItem(pack + "HsqldbDbRevision");

        addDbItem(pack + "HsqldbCode");
        addDbItem(pack + "HsqldbFunctionAttrib");
        addDbItem(pack + "HsqldbSequenceAttrib");

        addDbItem(pack + "HsqldbSequence");

        addDbItem(pack + "HsqldbForeignKey");
        addDbItem(pack + "HsqldbCheck");
        addDbItem(pack + "HsqldbNull");
        addDbItem(pack + "HsqldbUnique");
        addDbItem(pack + "HsqldbPrimaryKey");
        addDbItem(pack + "HsqldbDefault");
        addDbItem(pack + "HsqldbIndex");

        addDbItem(pack + "HsqldbConstraint");
        addDbItem(pack + "HsqldbColumn");

        addDbItem(pack + "HsqldbFunction");
        addDbItem(pack + "HsqldbProcedure");
        addDbItem(pack + "HsqldbView");

        addDbItem(pack + "HsqldbTable");

        addDbItem(pack + "HsqldbSchema");

        /*
         *  List of item who initiate work
         */

        addParseDbItem(itsDatabaseItems, "METADATA");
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
        addParseDbItem(itsDatabaseItems, "TAB");
        addParseDbItem(itsDatabaseItems, "INDEX");
        addParseDbItem(itsDatabaseItems, "VIEW");
        addParseDbItem(itsDatabaseItems, "SEQ");
        addParseDbItem(itsDatabaseItems, "FUNC");
        addParseDbItem(itsDatabaseItems, "PROC");
        addParseDbItem(itsDatabaseItems, "SCHEMA");
    }

    /**
     * Create an item of this class which is used to
     * parse a file an create an internal structure. this item will be used to
     * hold the complete metadata tree for one database
     *
     * @return an item of this class which is used to
     * parse a file an create an internal structure.
     */
    @Override
    public DbItemParse<? extends DbItem> createDbItemParse(DbItemParse<? extends DbItem> theFather) {
        DbItemParse<? extends DbItem> di = new DatabaseParse(this, theFather);
        return di;
    }

    // dump is not implemented for Hsqldb
    @Override
    public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c,
                     String[] object, List<String> res) throws SQLException {
    }

    /**
     * @param url        connection string used
     * @param user       first part is user name followed by optional password
     * @param schemaName not used
     * @return the user name part in upper case
     * @throws SQLException
     */
    @Override
    public String getSchema(String url, String user, String schemaName) throws SQLException {
        // Text before the first '/' is the user name. For example, "app/pw" gives "APP", and "app"
        // with no slash gives "APP".
        int i = user.indexOf('/');
        if (i >= 0) {
            return user.substring(0, i).toUpperCase();
        }
        return user.toUpperCase();
    }

    @Override
    public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip) {
        return itsDatabaseItems;
    }

    /**
     * The database is set
     *
     * @param theUser <user> | <user>/<password> | <user>(<dba user>) | <user>/<password>(<dba user>)
     */
    @Override
    public void setDb(se.fenlelia.habanero.migration.db.DatabaseParse database, String driver, String url,
                      String theUser) throws SQLException {
        // The dba part runs from after the first '(' up to, but not including, the last character,
        // so the string is expected to end with ')'. For example, "app/pw(sys)" gives user
        // "app/pw" and dba "sys".
        int iDba = theUser.indexOf('(');
        String user, dba = null;
        if (iDba >= 0) {
            dba = theUser.substring(iDba + 1, theUser.length() - 1);
            user = theUser.substring(0, iDba);
        } else {
            // With no dba part, the whole string is used as the login for both connections.
            user = dba = theUser;
        }
        int iPass = user.indexOf('/');
        // The schema name is set only when at least one character comes before the '/'. So "app"
        // or "/pw" leaves the schema name as it was.
        if (iPass > 0) {
            database.setSchemaName(user.substring(0, iPass).toUpperCase());
        }

        // Both connections use the same driver and url; only the login string differs. The user
        // string is passed on with its password part.
        createAndSetJdbc("user", database, driver, url, user);
        createAndSetJdbc("dba", database, driver, url, dba);
    }

    @Override
    public int parseMatchInside(int startParLevel, DbItemParse<? extends DbItem> dip, Parser p, int i, DbItem matchedItem)
            throws IOException, ParseException {
        // Returning 2 on an execute token is what HsqldbCode.parseSave waits for to end a code
        // body that has no BEGIN. Any other token gives 0.
        if (dip.getDatabase().isExecute(p.getToken(i))) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
            throws IOException, ParseException {
        // If the token after the parsed part is missing or is not an execute token, its index is
        // returned unchanged. Otherwise the execute token is consumed and the index after it is
        // returned negated. For example, an execute token at 7 gives -8.
        int ii = p.parse(i, dip, error);
        if (p.getToken(ii) == null || !dip.getDatabase().isExecute(p.getToken(ii))) {
            return ii;
        }
        ii++;
        return -ii;
    }

    @Override
    public boolean isQualifySchemaWithUser() {
        return true;
    }
}
