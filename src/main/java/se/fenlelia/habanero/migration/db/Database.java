/*
 * Defines the abstract root item of a parsed database model. It builds fixed table and column
 * names through its tokenizer, registers item kinds by reflection, and parses a statement stream
 * into a DatabaseParse tree that is written out one statement at a time. The constructor fills two
 * sorted registries, one keyed by db type and one by xml tag, and createItem and the lookup
 * methods read them afterwards, so a type must be registered before items of it are created. The
 * nested Factory picks a concrete subclass from a class name, a short name or a persistence unit,
 * and connection details are stored as DatabaseInfo objects on the parse root.
 */
package se.fenlelia.habanero.migration.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.xml.sax.SAXException;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.DatabaseInfo;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.DzoProperties;
import se.fenlelia.habanero.migration.PersistenceXml;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.ArgumentException;
import se.fenlelia.habanero.migration.util.ConnectionPool;
import se.fenlelia.habanero.migration.util.JdbcDriver;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public abstract class Database extends DbItem {

    private static Logger log = Logger.getLogger(Database.class.getName());

    // Keyed by database type and by xml tag
    private final Map<String, DbItem> itsDbItems;
    private final Map<String, DbItem> itsTagDbItems;

    private final Databases itsDB;
    private final Tokenizer itsTokenizer;

    /**
     * Db-type keys for getDbItemClass and createItem; parseStatement, for example, looks up
     * DBITEM_ERROR this way and compares DBITEM_REFERENCEMETADATA with the first source token of a
     * reference item.
     */
    public static final String DBITEM_ANNOTATION = "ANNOT";
    public static final String DBITEM_ANNOTATION_PERSISTED = "ANNOTP";
    public static final String DBITEM_CHARACTER_SET = "CHARSET";
    public static final String DBITEM_CHECK = "CONSTR_CHECK";
    public static final String DBITEM_CODE = "CODE";
    public static final String DBITEM_COLUMN = "COL";
    public static final String DBITEM_COMMENT = "COMMENT";
    public static final String DBITEM_CONDITION = "CONDITION";
    public static final String DBITEM_CONSTRAINT_NAME = "CONSTR_NAME";
    public static final String DBITEM_CONSTRAINT_STATUS = "CONSTR_STATUS";
    public static final String DBITEM_CONVERT = "CONVERT";
    public static final String DBITEM_DATABASE = "DATABASE";
    public static final String DBITEM_DATABASEFILE = "DBFILE";
    public static final String DBITEM_DB = "DB";
    public static final String DBITEM_DBREVISION = "DBREVISION";
    public static final String DBITEM_DEFAULT = "DEFAULT";
    public static final String DBITEM_DEFINE = "DEFINE";
    public static final String DBITEM_ERROR = "ERROR";
    public static final String DBITEM_ENGINE_INFO = "ENGINE";
    public static final String DBITEM_FILEREVISION = "REVISION";
    public static final String DBITEM_FINAL = "FINAL";
    public static final String DBITEM_FOREIGN_KEY = "CONSTR_FK";
    public static final String DBITEM_FUNCTION = "FUNC";
    public static final String DBITEM_FUNCTION_ATTRIBUTE = "FUNCATTR";
    public static final String DBITEM_GENERATED = "GENERATED";
    public static final String DBITEM_GRANT = "GRANT";
    public static final String DBITEM_INDEX = "INDEX";
    public static final String DBITEM_JDBC = "JDBC_INFO";
    public static final String DBITEM_LICENSE = "LICENSE";
    public static final String DBITEM_LOGIN = "LOGIN";
    public static final String DBITEM_LOGIN_ATTRIBUTE = "LOGINATTR";
    public static final String DBITEM_METADATA = "METADATA";
    public static final String DBITEM_MD5 = "MD5SUM";
    public static final String DBITEM_NEEDED = "NEEDED";
    public static final String DBITEM_NULL = "CONSTR_NULL";
    public static final String DBITEM_PRIMARY_KEY = "CONSTR_PK";
    public static final String DBITEM_PROCEDURE = "PROC";
    public static final String DBITEM_PROTECT = "PROTECT";
    public static final String DBITEM_REFERENCECOLUMN = "REFCOL";
    public static final String DBITEM_REFERENCEDATA = "REFDATA";
    public static final String DBITEM_REFERENCEMETADATA = "REFMETA";
    public static final String DBITEM_RLS = "RLS";
    public static final String DBITEM_SCHEMA = "SCHEMA";
    public static final String DBITEM_SCHEMA_ATTRIBUTE = "SCHEMAATTR";
    public static final String DBITEM_SEQUENCE = "SEQ";
    public static final String DBITEM_SEQUENCE_ATTRIB = "SEQATTR";
    public static final String DBITEM_SQL = "SQL";
    public static final String DBITEM_SWAP = "SWAP";
    public static final String DBITEM_SYNONYM = "SYN";
    public static final String DBITEM_TABLE = "TAB";
    public static final String DBITEM_TRIGGER = "TRIGGER";
    public static final String DBITEM_TYPE = "TYPE";
    public static final String DBITEM_UNIQUE = "UNIQUE";
    public static final String DBITEM_USER = "USER";
    public static final String DBITEM_USER_ATTRIBUTES = "USER_ATTR";
    public static final String DBITEM_USER_PARAM = "USER_PARAM";
    public static final String DBITEM_USER_PASSWORD = "USER_PASS";
    public static final String DBITEM_VIEW = "VIEW";
    public static final String DBITEM_XREF_FOREIGN_KEY = "XREF_FK";

    /**
     * These names are passed through the tokenizer's normalization in the constructor, so their
     * spelling follows the tokenizer's rules rather than the literals used there.
     */
    public final String VIEW_ZDZO;
    public final String TABLE_ZDZO;
    public final String TABLE_ZDZO_HISTORY;

    public final String COLUMN_REFDATA;

    public final String COLUMN_TYPE;
    public final String COLUMN_SUBTYPE;
    public final String COLUMN_BASEOBJECT;
    public final String COLUMN_SUBOBJECT;
    public final String COLUMN_SEQNO;

    public final String COLUMN_INFO;
    public final String COLUMN_EXTRAINFO;

    /**
     * Upper bound used by identifier(); names at or below this length are returned unchanged.
     */
    private final int itsMaxLengthIdentifier;

    /**
     * The tokenizer must be set before the name fields are computed, and the view and history
     * names build on the normalized TABLE_ZDZO. Both registry maps must exist before the addDbItem
     * calls that follow.
     */
    protected Database(Tokenizer theTokenizer, Databases theDB, int maxLengthIdentifier) {
        super(null, DBITEM_DATABASE, null, 2);
        log.fine("create");

        itsDB = theDB;
        itsMaxLengthIdentifier = maxLengthIdentifier;
        itsTokenizer = theTokenizer;

        TABLE_ZDZO = itsTokenizer.setTokenFromVar("zdzo").getNormalizedValue();
        VIEW_ZDZO = itsTokenizer.setTokenFromVar(TABLE_ZDZO + "_view").getNormalizedValue();
        TABLE_ZDZO_HISTORY = itsTokenizer.setTokenFromVar(TABLE_ZDZO + "_history").getNormalizedValue();

        COLUMN_REFDATA = itsTokenizer.setTokenFromVar("refdata").getNormalizedValue();

        COLUMN_TYPE = itsTokenizer.setTokenFromVar("type").getNormalizedValue();
        COLUMN_SUBTYPE = itsTokenizer.setTokenFromVar("subtype").getNormalizedValue();
        COLUMN_BASEOBJECT = itsTokenizer.setTokenFromVar("baseobject").getNormalizedValue();
        COLUMN_SUBOBJECT = itsTokenizer.setTokenFromVar("subobject").getNormalizedValue();
        COLUMN_SEQNO = itsTokenizer.setTokenFromVar("seqno").getNormalizedValue();

        COLUMN_INFO = itsTokenizer.setTokenFromVar("info").getNormalizedValue();
        COLUMN_EXTRAINFO = itsTokenizer.setTokenFromVar("extrainfo").getNormalizedValue();

        itsDbItems = new TreeMap<>();
        itsTagDbItems = new TreeMap<>();

        // All built-in items are looked up in the package of DbFile. A name with no matching class
        // on the classpath is skipped silently by addDbItem(String).
        String pack = DbFile.class.getPackage().getName();

        addDbItem(pack + ".Metadata");
        addDbItem(pack + ".DbFile");
        addDbItem(pack + ".MD5");
        addDbItem(pack + ".JdbcInfo");
        addDbItem(pack + ".JdbcUser");
        addDbItem(pack + ".FileRevision");

        addDbItem(pack + ".Error");
        addDbItem(pack + ".Final");

        addDbItem(pack + ".Annotation");
        addDbItem(pack + ".AnnotationPersisted");
        addDbItem(pack + ".ReferenceMetadata");
        addDbItem(pack + ".ReferenceData");
        addDbItem(pack + ".ReferenceColumn");

        addDbItem(pack + ".Generated");
        addDbItem(pack + ".Needed");
        addDbItem(pack + ".Swap");
        addDbItem(pack + ".Condition");

        addDbItem(pack + ".Define");

        addDbItem(pack + ".Sql");
        addDbItem(pack + ".Convert");

        addDbItem(pack + ".Protect");
        addDbItem(pack + ".Licence");

        addDbItem(pack + ".XrefForeignKey");
    }

    /**
     * The value is a constant, the same for every item. If it is masked by getGenSrcSort, it falls
     * in the 0x10000000 case and sorts as "2".
     */
    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
        // Overrides all direct subitems of database
        return 0x10000029;
    }

    public String getDefaultDriver() {
        return itsDB.getDefaultDriver();
    }

    /**
     * When the NOT_PROFESSIONAL property has no value, a class named className plus "_Prof" is
     * tried first and, if it loads and registers, replaces the base class. Otherwise, or when that
     * class is missing or lacks a constructor taking Database, the base class is registered.
     * Failures to load or construct are swallowed in both steps.
     */
    public void addDbItem(String className) {
        boolean added = false;
        if (DzoProperties.NOT_PROFESSIONAL.getValue() == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends DbItem> cl = (Class<? extends DbItem>) Class.forName(className + "_Prof");
                addDbItem(cl);
                added = true;
            } catch (ClassNotFoundException e) {
                // Not a professional part of DZO
            } catch (NoSuchMethodException e) {
                // Not a professional part of DZO
            }
        }
        if (!added) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends DbItem> cl = (Class<? extends DbItem>) Class.forName(className);
                addDbItem(cl);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            }
        }
    }

    /**
     * A class that this database is itself an instance of registers this object, so no second
     * instance is built. Every other class needs a public constructor taking a Database.
     * Reflection failures other than a missing constructor are rethrown unchecked.
     */
    public void addDbItem(Class<? extends DbItem> dbItemClass) throws NoSuchMethodException {
        DbItem dbi = null;
        try {
            if (dbItemClass.isInstance(this)) {
                dbi = this;
            } else {
                Constructor<? extends DbItem> ct = dbItemClass.getConstructor(new Class[] { Database.class });
                dbi = ct.newInstance(new Object[] { this });
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException(e);
        } catch (java.lang.IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // A later item with the same db type replaces the earlier one in this map. A repeated xml
        // tag instead throws, but only after the db-type entry has already been stored.
        itsDbItems.put(dbi.getDbType(), dbi);
        String xmlTag = dbi.getGenXmlTag();
        if (xmlTag != null) {
            if (itsTagDbItems.containsKey(xmlTag)) {
                throw new RuntimeException("xml-tag (" + xmlTag + ") in 2 different DbItems");
            }
            itsTagDbItems.put(xmlTag, dbi);
        }
    }

    /**
     * Both maps are TreeMaps, so the items come back sorted by db-type string, not in registration
     * order.
     */
    public Collection<DbItem> getDbItems() {
        return itsDbItems.values();
    }

    public DbItem getDbItemClass(String s) {
        DbItem c = itsDbItems.get(s);
        return c;
    }

    /**
     * Only the url is used: user and schemaName play no part in the result.
     */
    public String getSchema(String url, String user, String schemaName) throws SQLException {
        return JdbcDriver.getDzoSchema(url);
    }

    /**
     * Bit 0x20000000 flips the sign, and bit 0x40000000 flips it again and is cleared. The low 22
     * bits are then added to or subtracted from 0xa0 (160), and the first digit is dropped.
     * Example: order 5 gives 165, so "65"; order 0x20000005 gives 160 - 5 = 155, so "55".
     */
    @Override
    public final String getGenAlterSort(DbItemParse<? extends DbItem> item, int order, String namePrefix) {
        int mul = 1;
        if ((order & 0x20000000) > 0) {
            mul = -mul;
        }
        if ((order & 0x40000000) > 0) {
            order &= 0xbfffffff;
            mul = -mul;
        }

        return Integer.toString(0x000000a0 + mul * (order & 0x403fffff)).substring(1);
    }

    @Override
    public String getGenSrcSort(DbItemParse<? extends DbItem> item, int order) {
        // Exactly one of the bits 0x02000000 to 0x40000000 must be set to get a digit. No bit, or
        // several bits, gives "?".
        switch (order & 0x7e000000) {
        case 0x02000000:
            return "9";
        case 0x04000000:
            return "4";
        case 0x08000000:
            return "5";
        case 0x10000000:
            return "2";
        case 0x20000000:
            return "1";
        case 0x40000000:
            return "0";
        default:
            return "?";
        }
    }

    public DbItem getXmlTagClass(String s) {
        DbItem c = itsTagDbItems.get(s);
        return c;

    }

    @Override
    public String getGenXmlSort(DbItemParse<? extends DbItem> item, int order) {
        return "5";
    }

    @Override
    public void genDiffXml(GenXml gen, DbItemParse<? extends DbItem> item) {
    }

    /**
     * The static forms resolve the Database item from the parse root first. In every form dbType
     * must already be registered, because getDbItemClass returns null for an unknown key.
     */
    public static DbItemParse<? extends DbItem> createItem(DatabaseParse db, String dbType) {
        return db.getDatabaseItem().createItem(dbType, null);
    }

    public DbItemParse<? extends DbItem> createItem(String dbType) {
        return createItem(dbType, null);
    }

    public static DbItemParse<? extends DbItem> createItem(DatabaseParse db, String dbType, DbItemParse<? extends DbItem> father) {
        return db.getDatabaseItem().getDbItemClass(dbType).createDbItemParse(father);
    }

    public DbItemParse<? extends DbItem> createItem(String dbType, DbItemParse<? extends DbItem> father) {
        return getDbItemClass(dbType).createDbItemParse(father);
    }

    public void setDb(DatabaseParse database, String driver, String url, String theUser) throws SQLException {
        createAndSetJdbc(null, database, driver, url, theUser);
    }

    /**
     * One DatabaseInfo serves as both the dba and the normal connection info.
     */
    public void setDb(DatabaseParse database, DataSource dataSource) {
        DatabaseInfo dbInfo = DatabaseInfo.create(dataSource);
        database.setDbaDatabaseInfo(dbInfo);
        database.setDatabaseInfo(dbInfo);
    }

    /**
     * The derived login of a schema, dzodba_ plus database name, '_' and schema, with its password
     * from DZODBA_PASSWORD, "secret" when that is unset.
     */
    public static String dzodbaUser(String dbName, String schema) {
        // The result uses the same user/password form, joined by '/', that createAndSetJdbc
        // splits.
        return "dzodba_" + dbName + '_' + schema + '/' + System.getenv().getOrDefault("DZODBA_PASSWORD", "secret");
    }

    /**
     * Without an explicit driver, the database's default driver is used, and the class is loaded
     * by name before the info is built. theUser is "name/password" split on '/'. For "app/pw", the
     * user is "app" and the password "pw"; for "app" alone, the password is "". Only the user
     * value "dba" fills the dba slot; any other value, null included, fills the normal slot.
     */
    public static void createAndSetJdbc(String user, DatabaseParse database, String driver, String url, String theUser) throws SQLException {
        String drv = driver;
        if (drv == null) {
            drv = database.getDatabaseItem().getDefaultDriver();
        }
        if (drv != null) {
            try {
                Class.forName(drv);
            } catch (ClassNotFoundException e) {
                throw new SQLException(e);
            }
        }
        String[] userInfo = theUser.split("/");
        DatabaseInfo dbInfo = DatabaseInfo.createUrlUser(drv, url, userInfo[0], userInfo.length > 1 ? userInfo[1] : "");
        if ("dba".equals(user)) {
            database.setDbaDatabaseInfo(dbInfo);
        } else {
            database.setDatabaseInfo(dbInfo);
        }
    }

    @Override
    public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
        // Database does not dump itself
    }

    public Connection getConnection(String theUrl, String theUser, String thePassword) throws SQLException {
        Connection c = ConnectionPool.getConnection(theUrl, theUser, thePassword);
        return c;
    }

    /**
     * Clearing the token list in place drops any source tokens collected for the database item.
     */
    @Override
    public final void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        // Database keeps no source tokens
        tok.clear();
    }

    @Override
    public int getSort() {
        return 0;
    }

    public Tokenizer getTokenizer() {
        return itsTokenizer;
    }

    /**
     * Keys are set only for non-null names, so a null schema or database name leaves any existing
     * entry in the map untouched.
     */
    public void setSubstituteKeyword(DatabaseParse database, Map<String, String> keyword) {
        String schemaName = database.getSchemaName();
        String dbName = database.getDatabaseName();
        // Don't write implied substitute
        if (schemaName != null) {
            keyword.put(DBITEM_SCHEMA, schemaName);
        }
        if (dbName != null) {
            keyword.put(DBITEM_DATABASE, dbName);
        }
    }

    public static class Factory {
        /**
         * dbName is first tried as a fully qualified class name, then as a short name mapped to
         * "<this package>.<dbName>.Database". For example, "xyz" becomes
         * se.fenlelia.habanero.migration.db.xyz.Database. Only the second failure throws.
         */
        public static DatabaseParse createDatabase(String dbName) {
            Class<?> c = null;
            if (c == null) {
                try {
                    // Try dbname as a full classname
                    c = Class.forName(dbName);
                } catch (ClassNotFoundException e) {
                    // No problem
                }
            }
            if (c == null) {
                try {
                    // Try classname to a shortname
                    c = Class.forName(Database.class.getPackage().getName() + "." + dbName + ".Database");
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("Can't find database-class " + dbName);
                }
            }

            @SuppressWarnings("unchecked")
            Class<Database> cl = (Class<Database>) c;
            return createDatabase(cl);
        }

        /**
         * The class needs a public no-argument constructor. The returned tree is the database's
         * own parse item, created with no father and cast to DatabaseParse. Each reflection
         * failure becomes a RuntimeException naming the class.
         */
        public static DatabaseParse createDatabase(Class<Database> c) {
            Constructor<? extends DbItem> ctor = null;
            try {
                ctor = c.getConstructor();
                Database db = (Database) ctor.newInstance();
                return (DatabaseParse)db.createDbItemParse(null);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Can't find constructor for " + c.getName(), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Can't construct " + c.getName(), e);
            } catch (InstantiationException e) {
                throw new RuntimeException("Can't instantiate " + c.getName(), e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Can't invoke constructor " + c.getName(), e);
            }
        }

        /**
         * Reads /META-INF/persistence.xml through res's class loader and takes the properties of
         * the unit named name. Property keys are matched by substring, and the checks run in
         * order, so a key counts as the url only when "url" appears after its first character. The
         * database type comes from the url through Databases, and the credentials are joined with
         * '/' for setDb to split again. A null driver falls back to the database's default driver.
         */
        public static DatabaseParse createDatabaseFromPersistenceXml(Class<?> res, String name) throws IOException, SAXException, SQLException, ArgumentException {
            InputStream s = res.getResourceAsStream("/META-INF/persistence.xml");
            BufferedReader rdr = new BufferedReader(new InputStreamReader(s));
            PersistenceXml persistence = new PersistenceXml();
            
            Map<String, Map<String, String>> pus = persistence.parseXml(rdr, name);
            if (pus != null && pus.containsKey(name)) {
                String driver = null;
                String url = null;
                String user = null;
                String pass = null;
                Map<String, String> attrs = pus.get(name);
                for (String attr : attrs.keySet()) {
                    if (attr.indexOf("url") > 0)
                        url = attrs.get(attr);
                    else if (attr.indexOf("driver") >= 0)
                        driver = attrs.get(attr);
                    else if (attr.indexOf("username") >= 0)
                        user = attrs.get(attr);
                    else if (attr.indexOf("password") >= 0)
                        pass = attrs.get(attr);
                    else if (attr.indexOf("jta-data-source") >= 0) {
                    }
                }
                // A url plus both username and password are required; a missing driver is allowed.
                if (url == null) {
                    throw new ArgumentException("No jdbc url found in persistence unit " + name);
                }
                if (user == null || pass == null) {
                    throw new ArgumentException("No username or password found in persistence unit " + name);
                }

                Databases edb = Databases.fromUrl(url);
                DatabaseParse db = Factory.createDatabase(edb.getShortName());
                db.getDbItem().setDb(db, driver, url, user + "/" + pass);
                return db;
            }
            else {
                throw new ArgumentException("Cannot find persistence unit with name "+ name);
            }
        
        }

        public static DbItemParse<? extends DbItem> createDbItemParse(DbItem dbItem, DbItemParse<? extends DbItem> theFather) {
            DbItemParse<? extends DbItem> nip = dbItem.createDbItemParse(theFather);
            return nip;
        }
    }

    /**
     * True only when a token exists at position i and its code equals 0x08000005; p and item are
     * otherwise unused.
     */
    public boolean isExecute(Parser p, int i, DbItem item) throws IOException, ParseException {
        return p.getToken(i) != null && p.getToken(i).getToken() == 0x08000005;
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
        // Database is only allowed as root element in databaseItem
        return -2;
    }

    protected abstract boolean isQualifySchemaWithUser();

    /**
     * Keeps parsing statements until the parser has no token at position 0. Progress depends on
     * parseStatement clearing the tokens it consumed.
     */
    public void parse(DatabaseParse db, Parser parse, String[] objects, boolean saveRefdata, PrintWriter out, PrintWriter error) throws IOException, ParseException {
        Token t = parse.getToken(0);
        while (t != null) {
            parseStatement(db, parse, objects, saveRefdata, out, error, true);
            t = parse.getToken(0);
        }
    }

    /**
     * parseSave returns the index past the statement, and a negative value is made positive before
     * it is used as the count of tokens to clear. Only direct children of the root are checked for
     * Needed, Generated and Define items. Needed selects 'A', otherwise Generated selects '9',
     * otherwise null.
     */
    public void parseStatement(DatabaseParse db, Parser parse, String[] objects, boolean saveRefdata, PrintWriter out, PrintWriter error, boolean clearDb) throws IOException, ParseException {
        Tokenizer tk = db.getTokenizer();
        int i = 0;
        Token t = parse.getToken(i);
        if (t != null) {
            log.fine("parseSave:" + parse.getToken(i).getOrgValue());

            i = db.getDbItem().parseSave(db, parse, i, 0, error);

            if (i < 0) {
                i = -i;
            }

            DbItemParse<? extends DbItem>[] needed = db.findDown(Needed.class, 1);
            DbItemParse<? extends DbItem>[] generated = db.findDown(Generated.class, 1);
            DbItemParse<? extends DbItem>[] define = db.findDown(Define.class, 1);
            Character gen = null;
            if (needed.length > 0) {
                gen = 'A';
            } else {
                if (generated.length > 0) {
                    gen = '9';
                }
            }

            // Reference tables are recorded from each ReferenceData item whose first token is the
            // REFMETA keyword. The table name is taken from token 4, and the fixed zdzo table is
            // excluded.
            if (saveRefdata) {
                DbItemParse<? extends DbItem>[] refdatas = db.findDown(ReferenceData.class);
                for (DbItemParse<? extends DbItem> refdata : refdatas) {
                    List<Token> tok = refdata.getTokenSource();
                    if (tok.size() > 1) {
                        String tableName = tok.get(4).getValue();// Identifier
                        if (DBITEM_REFERENCEMETADATA.equals(tok.get(0).getValue())) {
                            if (!db.getDbItem().TABLE_ZDZO.equals(tableName)) {
                                db.addReferenceTable(tableName, tok);
                            }
                        }
                    }
                }
            }

            // When a Define item is present, the tree is written with no output writer.
            try {
                db.writeTree(define.length > 0 ? null : out, true, false, gen, objects, error, clearDb, true);
            } catch (ParseException e) {
                // On a write failure, an Error item is added under the root holding the message
                // and the failing item's tokens. The failing item is removed and the tree is
                // written again to out, with gen null, even when a Define was present.
                DbItemParse<? extends DbItem> err = Factory.createDbItemParse(db.getDbItem().getDbItemClass(DBITEM_ERROR), db);
                err.addSource(tk.setTokenFromString(e.getMessage()));
                err.addSource(e.getDbItemParse().getTokenSource());
                e.getDbItemParse().remove();
                db.writeTree(out, true, false, null, objects, error, clearDb, true);
            }

            // The consumed tokens are removed so that the next call in parse() starts at the
            // following statement.
            parse.clear(i);
        }
    }

    /**
     * Over-long names keep a head of max/2 + max/10 characters and a tail of max - head - 7
     * characters, and the middle is replaced by a 7-character short MD5 of the removed text.
     * Example: max 30, 40 characters gives head 18 and tail 5; characters 18 to 34 are hashed, and
     * the result is 18 + 7 + 5 = 30 characters.
     */
    public String identifier(String s) {
        int len = s.length();
        if (len <= itsMaxLengthIdentifier) {
            return s;
        } else {
            //An identifier over limit
            StringBuilder sb = new StringBuilder(s);
            MD5Sum md5sum = new MD5Sum();
            int startRemove = itsMaxLengthIdentifier / 2 + itsMaxLengthIdentifier / 10;
            int endKeep = itsMaxLengthIdentifier - startRemove - 7;
            md5sum.append(s.substring(startRemove, len - endKeep));
            sb.replace(startRemove, len - endKeep, md5sum.getShortSum(7));
            return sb.toString();
        }
    }
    
    /**
     * Returns the exception as given; the method is overridable.
     */
    public Exception getRealException(Exception e) {
        return e;
    }

    
    /**
     * Returns null when no JdbcInfo item exists for user. Otherwise source tokens 1, 2 and 3 give
     * the url, login and password, and the connection comes from ConnectionPool through
     * getConnection.
     */
    public Connection getJdbcConnection(DatabaseParse db, String user) throws SQLException {
        DbItemParse<? extends DbItem> usr = db.findDown(JdbcInfo.class, user);
        if (usr == null) {
            return null;
        }
        List<Token> tok = usr.getTokenSource();
        String dbUrl = tok.get(1).getValue();
        String dbUser = tok.get(2).getValue();
        String dbPass = tok.get(3).getValue();
        Connection c = getConnection(dbUrl, dbUser, dbPass);
        return c;
    }


}
