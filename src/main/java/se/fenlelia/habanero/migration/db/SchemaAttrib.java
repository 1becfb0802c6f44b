/*
 * Base class for schema attributes, registered under the kind SCHEMAATTR. It has no dump, and its
 * source ordering follows its father.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;

public abstract class SchemaAttrib extends DbItem {
	public SchemaAttrib(final Database theDb) {
		super(theDb, "SCHEMAATTR", "SchemaAttrib", 1);
	}

	@Override
	public void dump(final DatabaseParse database, final DatabaseConnection c,
			final String[] object, final List<String> res) throws SQLException {
	}

	@Override
	public int getSort() {
		return 2;
	}

	@Override
	public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
		// Uses the father's source sort with the same order, so attributes sort together with
		// their schema.
		return item.getFather().getDbItem().getGenSrcSort(item.getFather(), order);
	}
}
