/*
 * Handles HSQLDB foreign keys. rephrase turns a column-level reference into a table-level "FOREIGN
 * KEY (col)" item. normalize builds the id from the two column lists, gives a hashed name when
 * none exists, and can generate a matching index. Alter generation adds or drops the constraint,
 * and dependingObjectChanged decides when changes elsewhere require recreating it. The dump reads
 * existing keys from information_schema and builds one line per constraint.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.ForeignKey;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class HsqldbForeignKey extends ForeignKey {

	public HsqldbForeignKey(final Database theDb) {
		super(theDb);
	}

	@Override
	public boolean dependingObjectChanged(
			final DbItemParse<? extends DbItem> item) {

		// An item with diff 5 never counts as changed by its dependencies.
		if (item.isAlterDiff(5)) {
			return false;
		}
		if (item.getFather().isAlterDiff(16)) { // Father will be dropped in any case
			return true;
		}

		// Index 0 selects the first parenthesised group, which is the local column list.
		List<DbItemParse<? extends Column>> cols = DbItem
				.getColumnsFromParenthes(item, 0);
		if (Column.anyColumnChanged(cols)) {
			return true;
		}

		return super.dependingObjectChanged(item);
	}

	@Override
	public void genDiffAlter(final GenAlter gen,
			final DbItemParse<? extends DbItem> item) {

		DbItemParse<? extends DbItem> tab = item.getFather();

		// Order 13 adds the constraint.
		if (item.isAlterDiff(6)) { // Add constraint
			// Alter table TEST_CONSTR_FOREIGN add constraint
			// TEST_CONSTR_FOREIGN__J foreign key (fk) references
			// TEST_CONSTR_PRIMARY(pk);
			gen.write(item, 13, null,
					"alter table " + tab.getName() + " add constraint "
							+ item.getName() + " " + item.getSource() + "\n"
							+ gen.getRunDelimiter(), null, 0);
		}
		// 536870925 is 0x20000000 | 13, the add step with bit 29 set, matching how drops are
		// ordered for defaults.
		if (item.isAlterDiff(3)) { // Drop constraint
			// Alter table TEST_CONSTR_FOREIGN drop constraint
			// TEST_CONSTR_FOREIGN__J
			gen.write(item, 536870925, null,
					"alter table " + tab.getName() + " drop constraint "
							+ item.getName() + "\n" + gen.getRunDelimiter(),
					null, 0);
		}
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		// 134217890 is 0x8000000 | 162, above the 0x8000000 | 151 that columns use.
		return 134217890;
	}

	@Override
	public void genDiffSrc(final GenSrc gen,
			final DbItemParse<? extends DbItem> item) {
		// The leading ",constraint" lets this line follow the column list inside the table
		// definition.
		gen.write(item, getGenSrcOrder(item), null, ",constraint "
				+ item.getName() + " " + item.getSource(), "",
				1);
	}

	@Override
	public String getGenXmlSort(final DbItemParse<? extends DbItem> item,
			final int order) {
		// The XML sort always uses 69, whatever order is passed in.
		return super.getGenXmlSort(item, 69);
	}

	@Override
	public void dump(DatabaseParse database, final DatabaseConnection c,
			final String[] object, final List<String> res)
			throws SQLException {
		ResultSet rs = null;
		try {
			// Table b holds the referencing columns and c the referenced ones, paired by
			// position_in_unique_constraint = ordinal_position; sorting by constraint name keeps
			// each key's rows together.
			c.prepareStatement("select b.table_name, a.constraint_name, b.column_name, c.column_name, c.table_name from information_schema.referential_constraints a "
					+ " join information_schema.key_column_usage b on a.constraint_catalog = b.constraint_catalog and a.constraint_schema = b.constraint_schema and a.constraint_name = b.constraint_name "
					+ " join information_schema.key_column_usage c on a.constraint_catalog = c.constraint_catalog and a.constraint_schema = c.constraint_schema and a.unique_constraint_name = c.constraint_name and b.position_in_unique_constraint = c.ordinal_position "
					+ "where a.constraint_schema = ?  and "
					+ DbItem.getSqlDumpObjects("b.table_name", object)
					+ " order by a.constraint_name, b.ordinal_position");
			c.setString(1, database.getSchemaName());
			DbItem.setArg(c, object, 2);
			rs = c.execute();
			// exists holds a one-row look-ahead: the inner loop consumes rows while the constraint
			// name matches, so the outer loop starts on the next constraint's first row.
			boolean exists = rs.next();
			StringBuilder sb1 = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
			while (exists) {
				sb1.setLength(0);
				sb2.setLength(0);
				String constrName = rs.getString(2);
				String tab = rs.getString(1);
				String reftab = rs.getString(5);

				for (; exists && constrName.equals(rs.getString(2)); exists = rs
						.next()) {
					if (sb1.length() > 0) {
						sb1.append(',');
						sb2.append(',');
					}
					sb1.append(rs.getString(3));
					sb2.append(rs.getString(4));
				}
				// Key FK1 on T(A,B) referencing R(X,Y) gives "5/T/020:,constraint FK1 foreign key
				// (A,B) references R(X,Y)"; every key uses the fixed position "020".
				res.add("5/"
						+ tab
						+ "/020:,constraint " + constrName + " foreign key " + '('
						+ sb1.toString() + ") references " + reftab + '('
						+ sb2.toString() + ')' );
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}
	
	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		DbItemParse<? extends DbItem> father = ip.getFather();
		Tokenizer tk = ip.getTokenizer();
		// A key parsed under a column gets "FOREIGN KEY ( <column> )" prepended and moves to the
		// table, so normalize sees the table-level form; the method always returns true.
		if (father.getDbItem() instanceof Column) {

			tok.add(0, tk.setTokenFromKeyword(Tokenizer.TOK_FOREIGN));
			tok.add(1, tk.setTokenFromKeyword(Tokenizer.TOK_KEY));
			tok.add(2, tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
			tok.add(3, tk.setTokenFromVar(ip.getFather().getName()));
			tok.add(4, tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
			ip.moveTo(father.getFather());
		}
		return true;
	}
	
	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, boolean generateItems) throws ParseException {

		List<Token> tok = ip.getTokenSource();
		String name = ip.getName();
		Tokenizer tk = ip.getTokenizer();

		// [x] [foreign key](id_primary) references table(id)
		int[] fkSrc = Token.findParent(tok, 0);
		// The first and second parenthesised groups are the local and referenced column lists.
		int[] fkTo = Token.findParent(tok, 1);

		List<Token> t2 = new ArrayList<Token>();
		int start1 = fkSrc[0] - 1;
		int end1 = fkSrc[1] + 1;
		int start2 = fkTo[0] - 2;
		int end2 = fkTo[1] + 1;

		t2.addAll(tok.subList(start1, end1));
		t2.addAll(tok.subList(start2, end2));
		// The id comes only from the two slices, so keys with the same columns and target share an
		// id whatever their names.
		ip.setId(t2, 0, t2.size());

		if (name == null) {
			// Without a name, one is built from the table name, "_f" and a 5-character MD5 short
			// sum of the id.
			name = ip.getFather().getName() + "_f"
					+ MD5Sum.getShortSum(ip.getId(), false, 5);
		}
		// The generated index takes the key's name and covers the local column slice, and it is
		// marked as generated with '9'.
		if (generateItems) { // New INDEX from column list
			DbItemParse<? extends DbItem> indx = ip.getDatabase().getDbItem().getDbItemClass("INDEX").createDbItemParse(ip.getDatabase());
			List<Token> itok = new ArrayList<Token>();
			indx.setGenerated('9');
			itok.add(tk.setTokenFromKeyword(Tokenizer.TOK_INDEX));
			itok.add(tk.setTokenFromVar(name));
			itok.add(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
			itok.add(tk.setTokenFromVar(ip.getFather().getName()));
			itok.addAll(tok.subList(start1, end1));
			indx.addSource(itok);
			indx.setLineCol(ip);
		}
		// The name token is inserted so setName can read it from range 0 to 1, then removed to
		// restore the token list.
		tok.add(0, tk.setTokenFromVar(name));
		ip.setName(tok, 0, 1);
		tok.remove(0);

		super.normalize(ip, generateItems);
	}
}
