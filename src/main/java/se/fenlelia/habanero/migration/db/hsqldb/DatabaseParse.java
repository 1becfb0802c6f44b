package se.fenlelia.habanero.migration.db.hsqldb;

import java.util.HashMap;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseInfo;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

/**
 * HSQLDB parse tree root that also keeps a map of column ids.
 */
public class DatabaseParse extends se.fenlelia.habanero.migration.db.DatabaseParse {

    // key = <table>.<column>
    private Map<String, Long> itsColumnIds = null;

    /**
     * The map of column ids is created only when the first id is stored.
     */
    public DatabaseParse(se.fenlelia.habanero.migration.db.Database item, DbItemParse<? extends DbItem> theFather) {
        super(item, theFather);
    }

    /**
     * Return the database which is used when dumping database.
     *
     * @return the database which is used when dumping database.
     */
    @Override
    public DatabaseInfo getDumpDatabaseInfo() {
        // The dump uses this database's own info.
        return getDatabaseInfo();
    }

    /**
     * Store the column id of a table column.
     *
     * @param table   table name
     * @param colName column name
     * @param colId   column id
     */
    public void setColumnId(String table, String colName, long colId) {
        // Created lazily, so the map stays null until a column id is stored.
        if (itsColumnIds == null) {
            itsColumnIds = new HashMap<>();
        }
        // The key is "<table>.<column>", so the same pair stored twice keeps only the last id.
        itsColumnIds.put(table + '.' + colName, colId);
    }
}
