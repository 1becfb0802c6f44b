/*
 * Base class for sequence items, registered under the kind SEQ with sort 8.
 */
package se.fenlelia.habanero.migration.db;

public abstract class Sequence extends DbItem {
	public Sequence(final Database theDb) {
		super(theDb, "SEQ", "Sequence");
	}

	@Override
	public int getSort() {
		return 8;
	}
}
