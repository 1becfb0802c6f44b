/*
 * Abstract base for type items; it passes "TYPE" and "Type" to DbItem, logs each construction at
 * FINE level and reports sort value 81.
 */
package se.fenlelia.habanero.migration.db;

import java.util.logging.Logger;

public abstract class Type extends DbItem
{
    private static Logger log = Logger.getLogger(Type.class.getName());
    public Type(Database theDb)
    {
        super(theDb, "TYPE", "Type");
        log.fine("create");
    }

    public int getSort()
    {
        return 81;
    }
}
