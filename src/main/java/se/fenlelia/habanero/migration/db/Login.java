/*
 * Base for login items: sorts at rank 5 and always passes the fixed order 3 to the superclass XML
 * sort key, ignoring the order it is given.
 */
package se.fenlelia.habanero.migration.db;

public abstract class Login extends DbItem {

	public Login(final Database theDb) {
		super(theDb, "LOGIN", "Login");
	}

	@Override
	public int getSort() {
		return 5;
	}

	@Override
	public String getGenXmlSort(final DbItemParse<? extends DbItem> item, final int order) {
		return super.getGenXmlSort(item, 3);
	}

}
