/*
 * Handles the DEFAULT clause of an HSQLDB column. Parsing matches the lone DEFAULT keyword, and
 * normalize discards "default null". Alter generation sets or resets the column default through
 * the column and its table. Source output writes the clause under its column. The dump adds
 * nothing because the column dump already includes defaults.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Default;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class HsqldbDefault extends Default {

	public HsqldbDefault(final Database theDb) {
		super(theDb);
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		return 4;
	}

	@Override
	public void genDiffAlter(final GenAlter gen,
			final DbItemParse<? extends DbItem> item) {

		// The default hangs under its column, which hangs under its table; both names are needed
		// for the statement.
		final DbItemParse<? extends DbItem> col = item.getFather();
		final DbItemParse<? extends DbItem> tab = col.getFather();

		// Diff 6 sets the new default, as a rebuilt table (flag 16) needs too; diff 1 resets it to
		// null, at a later order value so the reset comes after other changes.
		if (item.isAlterDiff(6) || tab.isAlterDiff(16)) { // Set default
			// Alter table TEST_CONSTR_DEFAULT alter column COL set default '88'
			gen.write(item, 9, null, "alter table "
					+ tab.getName() + " alter column " + col.getName()
					+ " set " + item.getSource() + "\n" + gen.getRunDelimiter(),
					null, 0);
		}
		if (item.isAlterDiff(1)) { // Drop
			// Alter table TEST_CONSTR_DEFAULT alter column COL set default null
			gen.write(item, 536870921, null,
					"alter table " + tab.getName() + " alter column "
							+ col.getName() + " set default null\n"
							+ gen.getRunDelimiter(), null, 0);
		}
	}

	@Override
	public boolean sameSource(final DbItemParse<? extends DbItem> theOld, final DbItemParse<? extends DbItem> theNew) {
		// Both items pass through scaleNumber before the parent compares them.
		scaleNumber(theOld);
		scaleNumber(theNew);
		return super.sameSource(theOld, theNew);
	}

	@Override
	public String getGenSrcSort(final DbItemParse<? extends DbItem> item,
			final int order) {
		return Column.getSrcSort(item, order);
	}

	@Override
	public void genDiffSrc(final GenSrc gen,
			final DbItemParse<? extends DbItem> item) {
		gen.write(item, getGenSrcOrder(item), null, item.getSource(), null,
				2);
	}

	@Override
	public void dump(DatabaseParse database, final DatabaseConnection c,
			final String[] object, final List<String> res)
			throws SQLException {
		// Defaults are dumped with the column
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip,
			boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		// A NULL token after DEFAULT means the same as no default, so the item is removed; this
		// reads index 1, so at least two tokens are required.
		if (tok.get(1).getToken() == Tokenizer.TOK_NULL) {
			ip.remove();
			return;
		}
		ip.setId(tok, 0, 0);
		ip.setName(tok, 0, 0);
	}

	@Override
	public int parseMatchStart(List<Token> p,
			DbItemParse<? extends DbItem> father,
			Map<Integer, Object> theExpected) {
		// Matches only when the pending tokens are exactly one DEFAULT keyword, returning 0; every
		// other case returns -2.
		if (p.size() == 1 && p.get(0).getToken() == Tokenizer.TOK_DEFAULT) {
			return 0;
		}
		return -2;
	}
}
