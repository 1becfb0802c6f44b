package se.fenlelia.habanero.migration.db.postgresql;

import java.util.logging.Logger;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

public class GenAlter extends se.fenlelia.habanero.migration.gen.GenAlter
{
    private static Logger log = Logger.getLogger(GenAlter.class.getName());

    public GenAlter()
    {
        log.fine("create");
    }

    /**
     * Writes a "use" statement for the database when the order flag asks for it.
     *
     * @param gen {@link GenAlter}
     * @param item {@link DbItemParse} for add "use"
     * @param order integer for write order
     * @param sort sort for write
     */
    public void writeUse(final se.fenlelia.habanero.migration.gen.GenAlter gen,
                         final DbItemParse<? extends DbItem> item, final int order, final String sort)
    {
        // Bit 0x10000000 asks for the use statement; the write itself adds bit 0x8000000 to the
        // order.
        if ((order & 0x10000000) != 0)
        {
            // For the destination database use its diff item
            se.fenlelia.habanero.migration.db.DatabaseParse db = item.getDatabase();
            if (db.isDestination())
            {
                // A destination database takes its name from the item it is diffed against.
                db = (se.fenlelia.habanero.migration.db.DatabaseParse)db.getDiffItem();
            }
            String dbName = db.getDatabaseName();
            gen.write(item, order|0x8000000, null, "use " + dbName + '\n' + gen.getRunDelimiter(), sort, 0);
        }
    }
}
