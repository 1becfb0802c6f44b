/*
 * Handles SQL Server foreign key constraints: it turns column-level references into table-level
 * keys, derives identities and default names, writes source and alter statements, and dumps
 * existing keys from the catalog. rephrase has to run before normalize. It rewrites a column-level
 * key into "foreign key (column)" form and moves it under the table, so getId can find the local
 * column list in the first parenthesized group and the referenced list in the second. The identity
 * set in rephrase from all tokens is used for the generated name. normalize then replaces it with
 * the narrower one from getId before the base class runs.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.ForeignKey;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerForeignKey extends ForeignKey {

	public SqlServerForeignKey(final se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
	}

	@Override
	public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
		// A table change with flag 16, or a change to any column in the key's first parenthesized
		// group, counts as a change of the key.
		if (item.getFather().isAlterDiff(16)) {
			return true;
		}
		final List<DbItemParse<? extends Column>> cols = DbItem.getColumnsFromParenthes(item, 0);
		if (Column.anyColumnChanged(cols)) {
			return true;
		}
		return super.dependingObjectChanged(item);
	}

	@Override
	public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
		final DbItemParse<? extends DbItem> tab = item.getFather();
		// Flag 6 adds the key "with nocheck", so SQL Server does not check existing rows; flag 3
		// drops it under the same name.
		if (item.isAlterDiff(6)) {
			gen.write(item, 13, null, "alter table " + tab.getName() + " with nocheck add constraint " + item.getName()
					+ " " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
		}
		if (item.isAlterDiff(3)) {
			gen.write(item, 536870925, null,
					"alter table " + tab.getName() + " drop constraint " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
		}
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		return 134217890;
	}

	@Override
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
		final DbItemParse<? extends DbItem> tab = item.getFather();
		// Written on the table item rather than the key, as a comma-led clause inside the table's
		// source.
		gen.write(tab, getGenSrcOrder(item), null, "," + SqlServerConstraint.hideGeneratedConstraint(tab.getName(), item.getName()) + item.getSource()
				+ SqlServerConstraint.status(item), "", 1);
	}

	@Override
	@SuppressWarnings("resource")
	public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c,
			final String[] object, final List<String> res) throws SQLException {
		ResultSet rs = null;
		try {
			String dbName = database.getDatabaseName();
			String schemaName = database.getSchemaName();
			final StringBuilder sql = new StringBuilder();
			final StringBuilder myCol = new StringBuilder();
			final StringBuilder refCol = new StringBuilder();
			// Columns: 1 owning table, 2 key name, 3 is_disabled, 4 local column, 5 referenced
			// column, 6 referenced table.
			sql.append("select c.name, a.name, a.is_disabled, d.name, f.name, e.name");
			sql.append(" from ").append(dbName).append(".sys.foreign_keys a");
			sql.append("  inner join ").append(dbName).append(".sys.foreign_key_columns b on (a.object_id = b.constraint_object_id)");
			sql.append("  inner join ").append(dbName).append(".sys.tables c on (a.parent_object_id = c.object_id)");
			sql.append("  inner join ").append(dbName).append(".sys.columns d on (a.parent_object_id = d.object_id and b.parent_column_id = d.column_id)");
			sql.append("  inner join ").append(dbName).append(".sys.tables e on (a.referenced_object_id = e.object_id)");
			sql.append("  inner join ").append(dbName).append(".sys.columns f on (a.referenced_object_id = f.object_id and b.referenced_column_id = f.column_id)");
			sql.append("  inner join ").append(dbName).append(".sys.schemas g on (? = g.name and c.schema_id = g.schema_id)");
			sql.append(" where 1 = 1");
			sql.append("  and ").append(DbItem.getSqlDumpObjects("c.name", object));
			// Rows of one key stay together in column order, which the grouping loop below depends
			// on.
			sql.append(" order by a.name, b.constraint_column_id");
			c.prepareStatement(sql.toString());
			c.setString(1, schemaName);
			DbItem.setArg(c, object, 2);
			rs = c.execute();
			boolean exists = rs.next();
			while (exists) {
				myCol.setLength(0);
				refCol.setLength(0);
				final String constrName = rs.getString(2);
				final String tab = rs.getString(1);
				final String toTab = rs.getString(6);
				final int status = rs.getInt(3);
				// Gathers consecutive rows with the same key name; for example, rows (FK1, a, x)
				// and (FK1, b, y) give "foreign key(a,b) references T2(x,y)".
				while (exists && constrName.equals(rs.getString(2))) {
					if (myCol.length() > 0) {
						myCol.append(',');
						refCol.append(',');
					}
					myCol.append(rs.getString(4));
					refCol.append(rs.getString(5));
					exists = rs.next();
				}
				// A disabled key (is_disabled > 0) is dumped with "with nocheck".
				res.add("5/" + tab + "/030:," +
						(status > 0 ? "with nocheck " : "") + "constraint " + constrName
						+ " foreign key(" + myCol.toString() + ")" + " references " + toTab
						+ "(" + refCol.toString() + ")");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) throws ParseException {
		final List<Token> tok = ip.getTokenSource();
		final Tokenizer tk = ip.getTokenizer();
		final DbItemParse<? extends DbItem> father = ip.getFather();
		// The status is taken from the tokens as parsed, before any keywords are inserted.
		final DbItemParse<? extends DbItem> dbStatus = SqlServerConstraint.checkForStatus(ip, tok);
		// For example, "references T2(id)" on column c becomes "foreign key ( c ) references
		// T2(id)", and the item moves to the column's table.
		if (father.getDbItem() instanceof Column) {
			tok.add(0, tk.setTokenFromKeyword(Tokenizer.TOK_FOREIGN));
			tok.add(1, tk.setTokenFromKeyword(Tokenizer.TOK_KEY));
			tok.add(2, tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
			tok.add(3, tk.setTokenFromVar(ip.getFather().getName()));
			tok.add(4, tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
			Token.reParent(tok);
			ip.moveTo(father.getFather());

		}
		ip.setId(tok, 0, tok.size());
		String name = ip.getName();
		if (name == null) {
			// After a possible move the father is the table, so an unnamed key becomes table name,
			// "__F", then a short sum of the identity.
			name = ip.getFather().getName() + "__F" + MD5Sum.getShortSum(ip.getId(), true, 5);
			ip.setName(name);
		}
		dbStatus.setId(name);
		return true;
	}

	private List<Token> getId(final DbItemParse<? extends DbItem> ip) throws ParseException {
		final List<Token> tok = ip.getTokenSource();
		final int[] fkSrc = Token.findParent(tok, 0);
		final int[] fkTo = Token.findParent(tok, 1);
		if (fkSrc != null && fkTo != null) {
			final List<Token> t2 = new ArrayList<>();
			// Each group spans its parentheses; one token before the first and two before the
			// second are also taken.
			int start1 = (fkSrc[0] - 1);
			int end1 = fkSrc[1] + 1;
			int start2 = (fkTo[0] - 2);
			int end2 = fkTo[1] + 1;
			t2.addAll(tok.subList(start1, end1));
			t2.addAll(tok.subList(start2, end2));
			return t2;
		} else {
			final Tokenizer tk = ip.getTokenizer();
			// Fewer than two parenthesized groups cannot form a key.
			throw new ParseException("to few parenthesis " + tk.toString(tok), tok.get(0), ip);
		}
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) throws ParseException {
		final List<Token> t2 = getId(ip);
		ip.setId(t2, 0, t2.size());
		super.normalize(ip, generateItems);
	}

	@Override
	public int parseSave(final se.fenlelia.habanero.migration.db.DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
		// Delegates unchanged to the base parse.
		final int j = super.parseSave(dip, p, i, matchedId, error);
		return j;
	}

}
