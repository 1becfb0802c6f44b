/*
 * Writes a "use <database>" statement, followed by the run delimiter, ahead of items whose order
 * carries bit 0x10000000.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.util.logging.Logger;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

public class GenAlter extends se.fenlelia.habanero.migration.gen.GenAlter {

	private static Logger log = Logger.getLogger(GenAlter.class.getName());

	public GenAlter() {
		log.fine("create");
	}

	public void writeUse(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item, int order,
			String sort) {
		if ((order & 0x10000000) != 0) {
			se.fenlelia.habanero.migration.db.DatabaseParse db = item.getDatabase();
			// For a destination database the name comes from its diff item.
			if (db.isDestination())
				db = (se.fenlelia.habanero.migration.db.DatabaseParse) db.getDiffItem();
			final String dbName = db.getDatabaseName();
			// The statement is written with bit 0x8000000 also set in its order.
			gen.write(item, order | 0x8000000, null, "use " + dbName + '\n' + gen.getRunDelimiter(),
					sort, 0);
		}
	}
}
