/*
 * Records the application, database and schema names as a METADATA item with exactly three tokens
 * in that order, which JdbcInfo.genDiffAlter reads back by position. dump adds no item when no
 * schema name is set. normalize gives every item the id " " and marks it for cleaning, and
 * genDiffAlter writes nothing.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class Metadata extends DbItem {

    private static Logger log = Logger.getLogger(Metadata.class.getName());

    public Metadata(final Database theDb) {
        super(theDb, "METADATA", "Metadata", -1);
        log.fine("Create");
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
        final String schemaName = database.getSchemaName();
        if (schemaName != null) {
            final String dbName = database.getDatabaseName();
            final String applName = database.getApplicationName();
            final DbItemParse<? extends DbItem> md = database.getDatabaseItem().createItem("METADATA", database);
            final Tokenizer tk = database.getTokenizer();
            // The new item's tokens are cleared first so the three names land at positions 0, 1
            // and 2.
            md.getTokenSource().clear();
            // A missing application or database name becomes an empty string so that its position
            // still holds a token.
            md.addSource(tk.setTokenFromString(applName == null ? "" : applName));
            md.addSource(tk.setTokenFromString(dbName == null ? "" : dbName));
            md.addSource(tk.setTokenFromString(schemaName));
        }
    }

    @Override
    public int getSort() {
        return 21;
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 0;
    }

    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
        // Same two-digit key as JdbcInfo: order 3 gives "103" and then "03".
        return Integer.toString(100 + order).substring(1);
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        ip.setId(" ");
        ip.setDoClean();
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return -2;
    }

}
