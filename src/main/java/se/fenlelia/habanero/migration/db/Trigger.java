/*
 * Abstract base for trigger items; it passes "TRIGGER" and "Trigger" to DbItem, logs each
 * construction at FINE level and reports sort value 5.
 */
package se.fenlelia.habanero.migration.db;

import java.util.logging.Logger;

public abstract class Trigger extends DbItem
{
    private static Logger log = Logger.getLogger(Trigger.class.getName());
    public Trigger(Database theDb)
    {
        super(theDb, "TRIGGER", "Trigger");
        log.fine("create");
    }

    public int getSort()
    {
        return 5;
    }
}
