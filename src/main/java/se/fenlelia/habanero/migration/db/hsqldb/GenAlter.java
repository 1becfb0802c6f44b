/*
 * Writes HSQLDB alter output. writeUse emits "use <schema>" followed by the run delimiter only
 * when order has bit 0x10000000 set. When the item belongs to the destination database, the schema
 * is taken from that database's diff counterpart.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.util.logging.Logger;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

/**
 * Generate commands to create, delete or alter a Db item according to a DbItem
 */
public class GenAlter extends se.fenlelia.habanero.migration.gen.GenAlter {

    private static Logger log = Logger.getLogger(GenAlter.class.getName());

    public GenAlter() {
        log.fine("create");
    }

    public void writeUse(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item, int order, String sort) {
        if ((order & 0x10000000) != 0) {
            se.fenlelia.habanero.migration.db.DatabaseParse db = item.getDatabase();
            if (db.isDestination()) {
                db = (se.fenlelia.habanero.migration.db.DatabaseParse) db.getDiffItem();
            }
            String schema = db.getSchemaName();
            // The written order keeps the caller's bits and adds bit 0x8000000.
            gen.write(item, order | 0x8000000, null,
                    "use " + schema + "\n" + gen.getRunDelimiter(), sort, 0);
        }
    }
}
