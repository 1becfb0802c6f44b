/*
 * Base for function items; it registers the FUNC kind and logs each creation at fine level.
 */
package se.fenlelia.habanero.migration.db;

import java.util.logging.Logger;

public abstract class Function extends DbItem {
	private static Logger log = Logger.getLogger(Function.class.getName());

	public Function(Database theDb) {
		super(theDb, "FUNC", "Function");
		log.fine("create");
	}

	@Override
	public int getSort() {
		return 8;
	}
}
