package se.fenlelia.habanero.migration.db.hsqldb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Constraint;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

public class HsqldbConstraint extends Constraint {

	/**
	 * Constraints are parsed only as FK, PK, unique and check items, tried in this order.
	 */
	private static Logger log = Logger.getLogger(HsqldbConstraint.class.getName());

	private final List<DbItem> itsTableItems = new ArrayList<DbItem>();

	public HsqldbConstraint(final Database theDb) {
		super(theDb);
		log.fine("create");
		addParseDbItem(itsTableItems, "CONSTR_FK");
		addParseDbItem(itsTableItems, "CONSTR_PK");
		addParseDbItem(itsTableItems, "UNIQUE");
		addParseDbItem(itsTableItems, "CONSTR_CHECK");
	}

	@Override
	public void dump(DatabaseParse database, final DatabaseConnection c,
			final String[] object, final List<String> res)
			throws SQLException {
		// Nothing to dump here
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		// Constraints are written through their concrete subclasses, so this order is never asked
		// for here.
		throw new RuntimeException("Should not happen");
	}

	@Override
	public List<DbItem> parseItems(
			final DbItemParse<? extends DbItem> ip) {
		return itsTableItems;
	}

	/**
	 * Constraint to be hiden when equal to standard constraint name <br>
	 * <br>
	 * CREATE TABLE stat_ts2 (
	 * <ul>
	 * <li>col_a VARCHAR ( 255 ) NOT NULL,
	 * <li>constraint PRIMARY KEY ( col_a ) ) ;
	 * </ul>
	 * 
	 * @param table
	 * @param name
	 * @return name to write out
	 */
	public static String hideGeneratedConstraint(final String table,
			final String name) {
		// A name that starts with the table name and a double underscore is treated as generated
		// and left out of the output.
		if (name.startsWith(table + "__")) {
			return "";
		}
		return "constraint " + name + " ";
	}
}
