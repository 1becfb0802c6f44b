/*
 * Keeps SQL Server parse state for a database: column ids kept in a map keyed by "table.column",
 * and dump object names qualified as database.schema.object.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.util.HashMap;
import java.util.Map;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

public class DatabaseParse extends se.fenlelia.habanero.migration.db.DatabaseParse {

    private Map<String, Long> itsColumnIds = null;

    public DatabaseParse(final se.fenlelia.habanero.migration.db.Database item,
            final DbItemParse<? extends DbItem> theFather) {
        super(item, theFather);
    }

    public void setColumnId(final String table, final String colName, final long colId) {
        // The map is created on the first call; a repeated table and column pair replaces the
        // earlier id.
        if (itsColumnIds == null)
            itsColumnIds = new HashMap<String, Long>();
        itsColumnIds.put(table + '.' + colName, colId);
    }

    /**
     * Precondition: the pair must have been stored by setColumnId, since the stored Long is
     * unboxed to the long result.
     */
    public long getColumnId(final String table, final String colName) {
        return itsColumnIds.get(table + '.' + colName);
    }

    @Override
    public String getDumpObject(final String obj) {
        // For database "shop", schema "app" and obj "orders" this gives "shop.app.orders".
        final String schema = getDatabaseName() + '.' + getSchemaName() + '.' + obj;
        return schema;
    }
}
