/*
 * Abstract item for the database name, created with type "DB", constructor argument -5 and sort
 * 32; its dump adds nothing.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;

public abstract class DB extends DbItem
{
    public DB( Database theDb)
    {
        super( theDb, "DB", "DatabaseName", -5);
    }

    @Override
    public void dump( DatabaseParse database, DatabaseConnection c, String[] object, List<String> res)
    throws SQLException
    {
    }

    @Override
    public int getSort() 
    { 
        return 32; 
    }
}
