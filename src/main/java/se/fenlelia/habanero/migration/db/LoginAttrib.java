/*
 * Base for login attribute items: dump writes nothing, and the source sort key comes from the
 * father item's kind applied to the father, so an attribute sorts together with its parent.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;

public abstract class LoginAttrib extends DbItem {

	public LoginAttrib(final Database theDb) {
		super(theDb, "LOGINATTR", "LoginAttribute", 1);
	}

	@Override
	public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
	}

	@Override
	public int getSort() {
		return 2;
	}

	@Override
	public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
		return item.getFather().getDbItem().getGenSrcSort(item.getFather(), order);
	}

}
