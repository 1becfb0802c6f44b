/*
 * Handles SQL Server column default constraints: it names unnamed defaults, writes source and
 * alter statements, dumps existing defaults from the system catalog, and keeps an MD5 of each
 * default's text in the zdzo table. Every method relies on a default's father being its column and
 * the column's father being its table. normalizeFinal stores the hash of the item's source in a
 * child MD5 item and, when a zdzo table exists, in a zdzo row. genDiffAlter consults
 * MD5.diffMd5Sum before rebuilding a default. postAlter returns an update that stores the hash of
 * the default's expression as the server reports it after the alter.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Default;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerDefault extends Default {

	private static Logger log = Logger.getLogger(SqlServerDefault.class.getName());

	public SqlServerDefault(final se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
		log.fine("create");
	}

	@Override
	public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
		// A table-level change with flag 16 counts as a change of this default, since the table is
		// the father of the column.
		if (item.getFather().getFather().isAlterDiff(16)) {
			return true;
		}
		return super.dependingObjectChanged(item);
	}

	@Override
	public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
		// A diff with flag 2 counts as a change only if MD5.diffMd5Sum also reports a different
		// hash for this table and column.
		boolean changed = item.isAlterDiff(2);
		final DbItemParse<? extends DbItem> column = item.getFather();
		final DbItemParse<? extends DbItem> table = column.getFather();
		if (changed) {
			changed = MD5.diffMd5Sum(item, "DEFAULT", table.getName(), column.getName());
		}
		if (changed || item.isAlterDiff(4)) {
			final Tokenizer tk = item.getTokenizer();
			final List<Token> tok = item.getTokenSource();
			final String sort = item.getDbItem().getGenAlterSort(item, 9);
			// For example, table T, column C, default T__Dxxxxx with expression 0 gives "alter
			// table T add constraint T__Dxxxxx default 0 for C".
			gen.write(item, 9, sort,
					"alter table " + table.getName() + " add constraint " + item.getName() + " default "
							+ tk.toStringAll(tok, 259) + " for " + column.getName(),
					"2", 0, 28);
			gen.write(item, 9, sort, gen.getRunDelimiter(), "8", 0);
		}
		// The old constraint, under the diff item's name, is dropped unless both the column and
		// the table carry diff flag 1.
		if (((changed || item.isAlterDiff(1))
				&& (!column.isAlterDiff(1) || !table.isAlterDiff(1)))) {
			gen.write(item, 536870921, null,
					"alter table " + table.getName() + " drop constraint " + item.getDiffItem().getName() + "\n" + gen.getRunDelimiter(),
					null, 0);
		}
	}

	/**
	 * updates default run md5sum to db.
	 */
	@Override
	public String postAlter(final DatabaseConnection c, final se.fenlelia.habanero.migration.db.DatabaseParse theDb,
			final String[] item, final PrintWriter error) throws SQLException {
		// The item path ends with the column and then the table.
		final String tableName = item[item.length - 1];
		final String columnName = item[item.length - 2];
		final Database db = (Database) getDatabase();
		final DbItem aDefault = db.getDbItemClass("DEFAULT");
		final List<String> res = new ArrayList<>();
		((SqlServerDefault) aDefault).dump(theDb, c, new String[] { tableName }, columnName, res);
		if (res.size() <= 0) {
			return null;
		}
		final Tokenizer tk = theDb.getTokenizer();
		final List<Token> tok = Parser.parse(tk, res.get(0));
		// Only the text after token TOK_DEFAULT (the default expression) is hashed, so it has to match the
		// hash made from the parsed source.
		final int idef = Token.find(tok, 0, Tokenizer.TOK_DEFAULT);
		if (idef < 0) {
			return null;
		}
		final String defx = tk.toStringAll(tok, idef + 1, tok.size(), 256);
		final String md5sum = MD5Sum.getMD5Sum(defx);
		String sql = null;
		sql = "update zdzo set extrainfo = '" + md5sum + "'"
				+ " where type = 'DEFAULT' and baseobject = '" + quote(tableName) + "' and subobject = '" + quote(columnName) + '\'';
		theDb.clear(true);
		return sql;
	}

	/** Doubles single quotes for use inside an SQL string literal. */
	private static String quote(final String s) {
		return s == null ? null : s.replace("'", "''");
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		return 4;
	}

	@Override
	public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
		return Column.getSrcSort(item, order);
	}

	@Override
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
		gen.write(item, getGenSrcOrder(item), null,
				"default " + item.getSource(), null, 2);
	}

	@Override
	public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c,
			final String[] object, final List<String> res) throws SQLException {
		// A null column name dumps the defaults of every column in the listed tables.
		dump(database, c, object, null, res);
	}

	public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c,
			final String[] object, final String columnName, final List<String> res) throws SQLException {
		ResultSet rs = null;
		try {
			String dbName = database.getDatabaseName();
			String schemaName = database.getSchemaName();
			final StringBuilder sql = new StringBuilder();
			sql.append("select a.name, b.name, c.column_id, a.definition");
			sql.append(" from ");
			sql.append(dbName).append(".sys.default_constraints a");
			sql.append("  join ").append(dbName).append(".sys.tables b on a.parent_object_id = b.object_id");
			sql.append("  join ").append(dbName).append(".sys.columns c on a.parent_object_id = c.object_id and a.parent_column_id = c.column_id");
			// The schema name is parameter 1, the object list starts at 2, and setArg returns the
			// next free index, which the optional column name uses.
			sql.append("  join ").append(dbName).append(".sys.schemas d on ? = d.name and a.schema_id = d.schema_id");
			sql.append(" where 1 = 1");
			sql.append("  and ").append(DbItem.getSqlDumpObjects("b.name", object));
			if (columnName != null) {
				sql.append(" and c.name = ?");
			}
			c.prepareStatement(sql.toString());
			c.setString(1, schemaName);
			int i = DbItem.setArg(c, object, 2);
			if (columnName != null) {
				c.setString(i, columnName);
			}
			rs = c.execute();
			while (rs.next()) {
				final String defaultName = rs.getString(1);
				final String tableName = rs.getString(2);
				final int columnId = rs.getInt(3);
				final String text = rs.getString(4);
				// The key is built from the table and the column id; for example, table T with
				// column id 3 gives "5/T/01010037:". Adding 1000 keeps ids 1 to 8999 at four
				// digits, so the keys sort correctly as text.
				res.add("5/" + tableName + "/010" + Integer.toString(1000 + columnId) + "7:\tconstraint "
						+ defaultName + " default " + text);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		final List<Token> tok = ip.getTokenSource();
		// Drops a leading default keyword so the tokens begin with the expression.
		if (tok.get(0).getToken() == Tokenizer.TOK_DEFAULT) {
			tok.remove(0);
		}
		String name = ip.getName();
		if (name == null) {
			final DbItemParse<? extends DbItem> father = ip.getFather();
			// An unnamed default is named after its table, then "__D", then a short sum of the
			// column name.
			name = father.getFather().getName() + "__D" + MD5Sum.getShortSum(father.getName(), true, 5);
			ip.setName(name);
		}
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
		final List<Token> tok = ip.getTokenSource();
		ip.setId(tok, 0, 0);
	}

	/**
	 * <ul>
	 * <li>Change md5Item.
	 * <li>Update zdzo.
	 * </ul>
	 */
	@Override
	public void normalizeFinal(final DbItemParse<? extends DbItem> ip) {
		final DbItemParse<? extends DbItem>[] md5a = ip.findDown(MD5.class, 1);
		DbItemParse<? extends DbItem> md5;
		// A single MD5 child one level down is reused; with none or several, a new one is created
		// and marked generated '9'.
		if (md5a.length == 1) {
			md5 = md5a[0];
		} else {
			md5 = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(
					ip.getDatabase().getDbItem().getDbItemClass("MD5SUM"), ip);
			md5.setGenerated('9');
		}
		final String md5txt = MD5Sum.getMD5Sum(ip.getSource());
		md5.addSource(ip.getTokenizer().setTokenFromString(md5txt));
		// The zdzo row is added only when the database holds a table with the TABLE_ZDZO id.
		final DbItemParse<? extends DbItem> zdzoTab = ip.getDatabase().findDownId(Table.class, getDatabase().TABLE_ZDZO, 1);
		if (zdzoTab != null) {
			final DbItemParse<? extends DbItem> column = ip.getFather();
			final DbItemParse<? extends DbItem> table = column.getFather();
			final DbItemParse<? extends DbItem> defaultMd = ReferenceMetadata.insertIntoZdzo(ip, "DEFAULT", null, table.getName(),
					column.getName(), md5txt, false);
			defaultMd.setGenerated('9');
		}
	}

}
