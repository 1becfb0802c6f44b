/*
 * Extends alter generation for MySQL with column attribute change codes and writeUse, which emits
 * a "use <schema>" statement ahead of statements for a given order.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.util.logging.Logger;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

public class GenAlter extends se.fenlelia.habanero.migration.gen.GenAlter {
    private static Logger log = Logger.getLogger(GenAlter.class.getName());

    /**
     * Attribute codes passed to isAlterDiff; MySqlCharacterSet checks
     * ALTER_TABLE_COL_ATTRIB_PRIMARY_KEY on a table.
     */
    public final static int ALTER_TABLE_COL_ATTRIB_CHARACTER_SET = 2;
    public final static int ALTER_TABLE_COL_ATTRIB_NULL = 3;
    public final static int ALTER_TABLE_COL_ATTRIB_AUTOINCR = 4;
    public final static int ALTER_TABLE_COL_ATTRIB_PRIMARY_KEY = 5;
    public final static int ALTER_TABLE_COL_ATTRIB_DEFAULT = 6;
    public final static int ALTER_TABLE_COL_ATTRIB_COMMENT = 7;
    public final static int ALTER_TABLE_COL_MOVE = 8;

    public GenAlter() {
        log.fine("create");
    }

    public void writeUse(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item, final int order, final String sort) {
        // Writes only when bit 0x10000000 is set in order; otherwise nothing is emitted.
        if ((order & 0x10000000) != 0) {
            se.fenlelia.habanero.migration.db.DatabaseParse db = item.getDatabase();
            // For a destination item, the schema name comes from its diff counterpart.
            if (db.isDestination()) {
                db = (se.fenlelia.habanero.migration.db.DatabaseParse) db.getDiffItem();
            }
            final String schema = db.getSchemaName();
            // Bit 0x8000000 is added to the order. For schema "shop" the text is "use shop", a
            // newline, then the run delimiter.
            gen.write(item, order | 0x8000000, null, "use " + schema + "\n" + gen.getRunDelimiter(), sort, 0);
        }
    }
}
