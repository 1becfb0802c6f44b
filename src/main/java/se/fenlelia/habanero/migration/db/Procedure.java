/*
 * Base for procedure items: sorts at rank 8, as grants do, and logs each creation at fine level.
 */
package se.fenlelia.habanero.migration.db;

import java.util.logging.Logger;

public abstract class Procedure extends DbItem {

	private static Logger log = Logger.getLogger(Procedure.class.getName());

	public Procedure(final Database theDb) {
		super(theDb, "PROC", "Procedure");
		log.fine("create");
	}

	@Override
	public int getSort() {
		return 8;
	}

}
