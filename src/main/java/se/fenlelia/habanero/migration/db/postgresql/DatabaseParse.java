/*
 * Postgresql parse node for a database that keeps, for each table, a two-way map between column
 * names and numeric ids, and that prefixes dump object names with the schema name.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.util.HashMap;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseInfo;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

public class DatabaseParse extends se.fenlelia.habanero.migration.db.DatabaseParse
{
    /**
     * Created on the first setColumnId, so the getters need at least one prior put.
     */
    private Map<String, Object> itsColumnIds = null;

    public DatabaseParse(final se.fenlelia.habanero.migration.db.Database item, final DbItemParse<? extends DbItem> theFather)
    {
        super(item, theFather);
    }

    @Override
    public DatabaseInfo getDumpDatabaseInfo()
    {
        return getDatabaseInfo();
    }

    public void setColumnId(final String table, final String colName, final long colId)
    {
        if (itsColumnIds == null)
        {
            itsColumnIds = new HashMap<>();
        }
        // Storing both directions lets lookups go either way: ("orders", "amount", 42) stores
        // "orders.amount" → 42 and "orders:ID:42" → "amount".
        itsColumnIds.put(table + '.' + colName, colId);
        itsColumnIds.put(table + ":ID:" + colId, colName);
    }

    public long getColumnId(final String table, final String colName)
    {
        // Unboxes the stored Long, so a name with no entry throws NullPointerException.
        return (Long) itsColumnIds.get(table + '.' + colName);
    }

    public String getColumnFromId(final String table, final String colId)
    {
        // Takes the id as text, which matches the decimal form that string concatenation wrote in
        // setColumnId, such as "42".
        return (String) itsColumnIds.get(table + ":ID:" + colId);
    }

    @Override
    public String getDumpObject(final String obj)
    {
        // For schema "sales" and object "orders" this gives "sales.orders".
        final String schema = getSchemaName() + '.' + obj;
        return schema;
    }
}
