/*
 * Builds two JDBC_INFO items named user and dba from the user and DBA database info. normalize
 * numbers items by their position, and genDiffAlter writes each as a comment line tagged with the
 * application, database and schema names taken from the first Metadata item. Items never start
 * from parsed source, since parseMatchStart always returns -2, the value Null and PrimaryKey give
 * when tokens don't match.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.DatabaseInfo;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class JdbcInfo extends DbItem {

    private static Logger log = Logger.getLogger(JdbcInfo.class.getName());

    public JdbcInfo(final Database theDb) {

        super(theDb, "JDBC_INFO", "JdbcInfo", -1);
        log.fine("Create");
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
        createJdbcInfo(database, database.getDatabaseInfo(), "user");
        createJdbcInfo(database, database.getDbaDatabaseInfo(), "dba");
    }

    private void createJdbcInfo(final DatabaseParse database, final DatabaseInfo dbInfo, final String user) {
        final DbItemParse<JdbcInfo> jdbc = (DbItemParse<JdbcInfo>) database.getDatabaseItem().createItem("JDBC_INFO", database);
        // The info object fills the new item before it receives its name, user or dba.
        dbInfo.setJdbcInfo(database, jdbc, user);
        jdbc.setName(user);
    }

    @Override
    public int getSort() {
        return 21;
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 536870922;
    }

    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
        // Pads order to two digits: order 7 gives "107" and then "07"; order 12 gives "112" and
        // then "12".
        return Integer.toString(100 + order).substring(1);
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> useItem = item.getDiffItem();
        if (useItem == null) {
            return;
        }
        // Names default to the string "null" and are replaced only when the first Metadata item
        // found one level down carries at least the three tokens Metadata.dump adds: application,
        // database and schema.
        DbItemParse<? extends DbItem> md[] = useItem.getDatabase().findDown(Metadata.class, 1);
        String applName = "null";
        String dbName = applName;
        String schName = dbName;
        if (md.length > 0 && md[0].getTokenSource().size() >= 3) {
            applName = md[0].getTokenSource().get(0).getOrgValue();
            dbName = md[0].getTokenSource().get(1).getOrgValue();
            schName = md[0].getTokenSource().get(2).getOrgValue();
        }
        final List<Token> tok = useItem.getTokenSource();
        final Tokenizer tk = useItem.getTokenizer();

        // The line reads --JdbcInfo:<id>:<application> <database> <schema> '<run delimiter>'
        // '<item class name>' followed by the item's tokens as text.
        gen.write(useItem, 1, null, "--JdbcInfo:" + useItem.getId() + ":" + applName + ' ' + dbName + ' ' + schName + " '" + gen.getRunDelimiter()
                + '\'' + " '" + useItem.getDatabase().getDbItem().getClass().getName() + "' " + tk.toString(tok), "0", 0);
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final DatabaseParse db = ip.getDatabase();
        final DbItemParse<? extends DbItem>[] is = db.findDown(JdbcInfo.class, 1);
        // An id already set is kept; otherwise the id becomes the item's index among the JdbcInfo
        // items found one level down, for example "1" for the second.
        if (ip.getId() == null || ip.getId().length() == 0) {
            for (int i = 0; i < is.length; i++) {
                if (is[i] == ip) {
                    ip.setId(Integer.toString(i));
                    return;
                }
            }
        } else {
            return;
        }
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return -2;
    }
}
