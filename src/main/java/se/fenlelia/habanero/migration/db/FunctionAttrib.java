/*
 * Base for function attributes; it registers FUNCATTR with the extra constructor argument 1, and
 * dump produces nothing.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;

public abstract class FunctionAttrib extends DbItem {

	public FunctionAttrib(Database theDb) {
		super(theDb, "FUNCATTR", "FunctionAttribute", 1);
	}

	@Override
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
	}

	@Override
	public int getSort() {
		return 2;
	}

	@Override
	public String getGenSrcSort(DbItemParse<? extends DbItem> item, int order) {
		// Uses the father's source sort key, so an attribute sorts together with its owner.
		return item.getFather().getDbItem().getGenSrcSort(item.getFather(), order);
	}
}
