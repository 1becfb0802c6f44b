/*
 * Handles tables as parse items. The matcher accepts create table and alter table. rephrase strips
 * the leading verb and marks alter statements generated '9', and normalize takes the name from the
 * token after TOK_TABLE as id and name, optionally adding a child TABATTRIB_OID item. Body
 * children are parsed through the kinds registered in the constructor. compareFinal sets
 * difference bit 16 when a column has alter difference 8; genDiffAlter then rebuilds the table
 * through a copy and renames, otherwise creating it with a placeholder column. dump reads names
 * from pg_catalog.pg_tables and grants from information_schema.table_privileges.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Sql;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlTable extends Table {

	private static final Matcher itsMatcher = new Matcher();

	static {
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_TABLE });
		itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_ALTER, Tokenizer.TOK_TABLE });
	}

	/**
	 * Child kinds tried while parsing a table body; parseItems returns this list.
	 */
	private final List<DbItem> itsTableItems = new ArrayList<DbItem>();
	/**
	 * Attribute kinds passed to the inherited parseSave; it holds only the TABATTRIB_OID kind.
	 */
	private final List<DbItem> itsTableAttrib = new ArrayList<DbItem>();

	public PostgresqlTable(final se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb, 2);
		addParseDbItem(itsTableItems, "CONSTR_NAME");
		addParseDbItem(itsTableItems, "CONSTR_FK");
		addParseDbItem(itsTableItems, "CONSTR_PK");
		addParseDbItem(itsTableItems, "CONDITION");
		addParseDbItem(itsTableItems, "UNIQUE");
		addParseDbItem(itsTableItems, "CONSTR_CHECK");
		addParseDbItem(itsTableItems, "COL");
		itsTableAttrib.add(theDb.getDbItemClass("TABATTRIB_OID"));
	}

	@Override
	public boolean dependingObjectChanged(
			final DbItemParse<? extends DbItem> item) {
		// Returns true when the table has alter difference bit 16, or its oid child has alter
		// difference 2 and starts with TOK_WITH, or any column has difference 8; otherwise it
		// returns false.
		if (item.isAlterDiff(16))
			return true;
		final DbItemParse<? extends DbItem> oids = item.findDown(
				PostgresqlTableAttribOid.class, "", 1);
		if (oids != null && oids.isAlterDiff(2)) {
			final List<Token> tok = oids.getTokenSource();
			if (tok.get(0).getToken() == Tokenizer.TOK_WITH)
				return true;
		}
		final DbItemParse<? extends DbItem>[] cols = item.findDown(
				Column.class, 1);
		for (final DbItemParse<? extends DbItem> col : cols)
			if (col.isDiff(8))
				return true;
		return false;
	}

	@Override
	public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen,
			final DbItemParse<? extends DbItem> item) {
		// Items parsed from alter table statements are marked '9' by rephrase and generate nothing
		// here.
		if (item.getGenerated() == '9')
			return;
		// Difference bit 536870912 is promoted to 16 so the item takes the rebuild path below.
		if (item.isDiff(536870912))
			item.setDiff(16);
		String attrib = "";
		final DbItemParse<? extends DbItem>[] oid = item.findDown(
				PostgresqlTableAttribOid.class, 1);
		// The oid clause is appended to the create statement only when that child has alter
		// difference 6; otherwise attrib stays empty.
		if (oid.length > 0 && oid[0].isAlterDiff(6))
			attrib = oid[0].getSource();
		if (item.isAlterDiff(20)) {
			// For a rebuild the table is created under the name plus _dzo, e.g. orders becomes
			// orders_dzo. Token 1 is replaced so that getSource yields that name.
			final String tabName = item.getName()
					+ (item.isAlterDiff(16) ? "_dzo" : "");
			item.getTokenSource().set(1,
					item.getTokenizer().setTokenFromVar(tabName));
			// The table is created with only a placeholder column, dummydummy int, which the order
			// 7 write below drops again.
			gen.write(item, 3, null,
					"create " + item.getSource() + "\n(\n\t" + "dummydummy"
							+ " int\n)" + attrib + '\n',
					"1",
					0);
			gen.write(item, 3, null, gen.getRunDelimiter(),
					"9",
					0);
			gen.write(
					item,
					7,
					null,
					"alter table " + tabName + " drop column " + "dummydummy" + '\n'
							+ gen.getRunDelimiter(),
					null,
					0);
			// Rebuild steps at order 8, tagged 111, 12, 13, 61 and 71: a #copyTable directive from
			// the old name to the _dzo name, rename old to _dzoo, rename _dzo to the real name,
			// drop _dzoo, and drop the _dzo name. The Sql.genAlter calls add further writes under
			// tags 10, 60, 70 and 90, each with its own bit mask.
			if (item.isAlterDiff(16)) {
				gen.write(item, 8, null,
						"#copyTable " + item.getName() + ' ' + item.getName()
								+ "_dzo" + '\n' + gen.getRunDelimiter(),
						"111", 0);
				final String dzoo = item.getName() + "_dzoo";
				gen.write(item, 8, null,
						"alter table " + item.getName() + " rename to " + dzoo
								+ '\n' + gen.getRunDelimiter(),
						"12", 0);
				gen.write(item, 8, null,
						"alter table " + tabName + " rename to " + item.getName()
								+ '\n' + gen.getRunDelimiter(),
						"13", 0);
				gen.write(item, 8, null,
						"drop table " + dzoo + '\n' + gen.getRunDelimiter(),
						"61", 0);
				gen.write(item, 8, null,
						"drop table " + tabName + '\n' + gen.getRunDelimiter(),
						"71", 0);
				Sql.genAlter(gen, item, 8, "10",
						1073741952);
				Sql.genAlter(gen, item, 8, "60",
						536870912);
				Sql.genAlter(gen, item, 8, "70",
						268435456);
				Sql.genAlter(gen, item, 8, "90",
						33554432);
			}
		}
		// Alter difference 1 writes drop table at order 7, except when bit 16 is also set; in that
		// case the rebuild steps above write their own drops.
		if (item.isAlterDiff(1)) {
			if (!item.isAlterDiff(16))
				gen.write(
						item,
						7,
						null,
						"drop table " + item.getName() + '\n' + gen.getRunDelimiter(),
						null, 0);
		}
	}

	@Override
	public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database,
			final DatabaseConnection c, final String[] object,
			final List<String> res) throws SQLException {
		// c runs the table query, and c2, a second connection opened from the same database info,
		// runs each table's grant query while rs is still open. rs and c2 are closed in finally; c
		// is not closed here.
		ResultSet rs = null;
		DatabaseConnection c2 = null;
		try {
			c2 = new DatabaseConnection(database.getDatabaseInfo());
			final String schemaName = database.getSchemaName();
			final StringBuilder sql = new StringBuilder();
			sql.append("select a.tablename, a.tableowner");
			sql.append(" from ").append("pg_catalog.pg_tables a");
			// "where 1 = 1" lets each following condition start with "and".
			sql.append(" where 1 = 1");
			sql.append(" and a.schemaname = ?");
			sql.append(" and " + DbItem.getSqlDumpObjects("a.tablename",
					object));
			c.prepareStatement(sql.toString());
			c.setString(1, schemaName);
			// The object filter's arguments bind from parameter 2 on, after the schema name.
			DbItem.setArg(c, object, 2);
			rs = c.execute();
			while (rs.next()) {
				final String tab = rs.getString(1);
				final String tabowner = rs.getString(2);
				// Each table yields three rows, e.g. for orders: "5/orders/000:create table
				// orders(", "5/orders/090:)" and "5/orders/099:;".
				res.add("5/" + tab + "/000:create table " + tab + '(');
				res.add("5/" + tab + "/090:)");
				res.add("5/" + tab + "/099:;");
				dumpGrants(c2, res, schemaName, tab, tabowner);
			}
		} finally {
			if (rs != null)
				rs.close();
			if (c2 != null)
				c2.close();
		}
	}

	/**
	 * Adds one row per privilege on the table granted to anyone other than the owner. For example:
	 * "6/orders:grant SELECT on orders to app with grant option;", where the option is added when
	 * is_grantable starts with Y. Only its own result set is closed; the caller owns c2.
	 */
	public static void dumpGrants(final DatabaseConnection c2,
			final List<String> res, final String schemaName,
			final String tab, final String tabowner) throws SQLException {
		ResultSet rs2 = null;
		try {
			c2.prepareStatement("select a.grantee, a.privilege_type, "
					+ "is_grantable from information_schema.table_privileges a "
					+ "where a.table_schema = ? " + " and a.table_name = ? "
					+ " and not a.grantee = ?");
			c2.setString(1, schemaName);
			c2.setString(2, tab);
			c2.setString(3, tabowner);
			rs2 = c2.execute();
			while (rs2.next()) {
				final String grantee = rs2.getString(1);
				final String privilege = rs2.getString(2);
				final String grantable = rs2.getString(3);
				res.add("6/" + tab + ':' + "grant " + privilege + " on " + tab
						+ " to " + grantee
						+ (grantable.charAt(0) == 'Y' ? " with grant option"
								: "") + ';');
			}
		} finally {
			if (rs2 != null)
				rs2.close();
		}
	}

	/**
	 * Strips a leading TOK_CREATE or TOK_ALTER so the list starts at TOK_TABLE, which normalize
	 * relies on when reading the name at index 1. Alter statements are also marked '9' so that
	 * genDiffAlter skips them. Returns true in every case, including a null or empty list.
	 */
	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		final List<Token> tok = ip.getTokenSource();
		if (tok == null || tok.size() == 0)
			return true;
		switch (tok.get(0).getToken()) {
		case Tokenizer.TOK_CREATE:
			tok.remove(0);
			break;
		case Tokenizer.TOK_ALTER:
			tok.remove(0);
			ip.setGenerated('9');
			break;
		}
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip,
			final boolean generateItems) {
		final List<Token> tok = ip.getTokenSource();
		if (tok.size() == 0)
			return;
		// Marking the name token as an identifier makes a keyword used as a table name keep its
		// original text through PostgresqlToken. That value becomes both id and name.
		tok.get(1).setIsIdentifier(
				true);
		ip.setId(tok.get(1).getNormalizedValue());
		ip.setName(ip.getId());
		// With generateItems, a child TABATTRIB_OID item marked '9' with empty id and name
		// receives keyword tokens 16777227 and 16777229, the matcher's second shape for that kind.
		if (generateItems) {
			final DbItemParse<? extends DbItem> attr = getDatabase()
					.createItem("TABATTRIB_OID", ip);
			attr.setGenerated('9');
			attr.setId("");
			attr.setName("");
			final Tokenizer tk = ip.getTokenizer();
			attr.addSource(tk.setTokenFromKeyword(16777227));
			attr.addSource(tk.setTokenFromKeyword(16777229));
		}
	}

	@Override
	public int parseMatchStart(final List<Token> p,
			final DbItemParse<? extends DbItem> father,
			final Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip,
			final Parser p, final int i, final int matchedId,
			final PrintWriter error) throws IOException, ParseException {
		return super.parseSave(dip, p, i, matchedId, itsTableAttrib, error);
	}

	@Override
	public List<DbItem> parseItems(
			final DbItemParse<? extends DbItem> ip) {
		return itsTableItems;
	}

	@Override
	public void compareFinal(
			final DbItemParse<? extends DbItem> item) {
		// After the inherited comparison, the table gets difference 16 as soon as one column has
		// alter difference 8, which sends genDiffAlter into the rebuild path.
		super.compareFinal(item);
		final DbItemParse<? extends DbItem>[] cols = item.findDown(
				Column.class, 1);
		for (final DbItemParse<? extends DbItem> col : cols)
			if (col.isAlterDiff(8)) {
				item.setDiff(16);
				break;
			}
	}
}
