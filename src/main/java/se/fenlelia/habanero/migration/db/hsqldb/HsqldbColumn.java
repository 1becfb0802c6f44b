/*
 * Models an HSQLDB table column for the migration tool. Parsing tries a fixed sequence of sub-item
 * kinds for each column. Alter and source generation place each column under its table's sort key,
 * ordered by the column's position. The dump reads existing columns from information_schema into
 * lines keyed the same way. Datatypes are mapped between SQL and Java, and both sides of a
 * comparison are normalized before the parent compares them.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.JpaTraverse;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class HsqldbColumn extends Column {

	/**
	 * Only the keys matter; every value is null. The dump appends "(size[,digits])" only to types
	 * found here, and the match is case-sensitive against the upper-case names that system_columns
	 * returns.
	 */
	private final static Map<String, Object> DatatypesWithSize;

	static {
		DatatypesWithSize = new HashMap<String, Object>();
		DatatypesWithSize.put("VARCHAR", null);
		DatatypesWithSize.put("CHAR", null);
		DatatypesWithSize.put("CHARACTER", null);
		DatatypesWithSize.put("DECIMAL", null);
		DatatypesWithSize.put("NUMERIC", null);
	}

	/**
	 * One list is built per instance and returned as-is by parseItems for every column this
	 * instance parses.
	 */
	private final List<DbItem> itsColumnItems = new ArrayList<DbItem>();

	public HsqldbColumn(final Database theDb) {
		super(theDb);
		// Søkesekvens ved parset
		itsColumnItems.add(theDb.getDbItemClass("CONDITION"));
		itsColumnItems.add(theDb.getDbItemClass("CONSTR_CHECK"));
		itsColumnItems.add(theDb.getDbItemClass("CONSTR_PK"));
		itsColumnItems.add(theDb.getDbItemClass("UNIQUE"));
		itsColumnItems.add(theDb.getDbItemClass("CONSTR_FK"));
		itsColumnItems.add(theDb.getDbItemClass("DEFAULT"));
		itsColumnItems.add(theDb.getDbItemClass("CONSTR_NULL"));
		itsColumnItems.add(theDb.getDbItemClass("CONSTR_NAME"));
	}

	@Override
	public String getGenAlterSort(final DbItemParse<? extends DbItem> item, int order) { // Table/order
		String sort;
		// Orders 4 and 12 sort by position: 1000 + position, minus its first character, gives
		// three zero-padded digits (position 7 gives "1007" and then "007"), so string order
		// matches numeric order up to 999.
		switch (order) {
		case 4:
		case 12:
			// Column position
			sort = Integer.toString(1000 + getPosition(item)).substring(1);
			break;
		default:
			sort = item.getName();
		}
		// Prefixing the father's key groups the columns under their table, for example "<table
		// key>/007".
		return item.getFather().getDbItem().getGenAlterSort(item.getFather(),
				order)
				+ "/" + sort;
	}

	@Override
	public void genDiffAlter(final GenAlter gen,
			final DbItemParse<? extends DbItem> item) {

		DbItemParse<? extends DbItem> father = item.getFather();

		// Columns of views get no alter statements.
		if (father.getDbItem() instanceof View) {
			return;
		}
		// && binds tighter than ||, so a column is added when it has diff 4, or when it lacks diff
		// 1 and its table has flag 16.
		if (item.isAlterDiff(4)
				|| !item.isAlterDiff(1)
				&& father.isAlterDiff(16)) {
			String tabName = father.getName();
			// When the table has flag 16, the column is added to the table name with "_dzo"
			// appended instead of the table itself.
			if (father.isAlterDiff(16)) {
				tabName += "_dzo";
			}
			gen.write(item, 4, null, "alter table "
					+ tabName + " add column " + item.getName() + " "
					+ item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
		} else if (item.isAlterDiff(2)) {

			// Alter table etable set data type CHAR(5)
			gen.write(item, 4, null, "alter table "
					+ father.getName() + " alter column " + item.getName()
					+ " set data type " + item.getSource() + "\n"
					+ gen.getRunDelimiter(), null, 0);
		}

		// A column with diff 1 is dropped at order 7, but only when its table does not itself
		// carry diff 1.
		if (item.isAlterDiff(1)
				&& !item.getFather().isAlterDiff(1)) {
			gen.write(item, 7, null, "alter table "
					+ father.getName() + " drop column " + item.getName()
					+ "\n" + gen.getRunDelimiter(), null, 0);
		}
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		// 134217879 is 0x8000000 | 151, the same 151 that getGenSrcSort scales by 1000.
		return 134217879;
	}

	@Override
	public String getGenSrcSort(final DbItemParse<? extends DbItem> item,
			final int order) {
		// + binds before |, and 151000 + position stays below 0x8000000, so the OR just sets bit
		// 27 (position 3 gives 0x8000000 + 151003).
		return item.getFather().getDbItem().getGenSrcSort(item.getFather(),
				0x8000000 | 151000 + getPosition(item));
	}

	@Override
	public void genDiffSrc(final GenSrc gen,
			final DbItemParse<? extends DbItem> item) {

		if (item.getFather().getDbItem() instanceof View) {
			return;
		}
		// Every column but the first gets a leading comma, so the written lines join into one
		// column list.
		gen.write(item, 0, null, (isFirst(item) ? "" : ",") + item.getName()
				+ " " + item.getSource(), null, 1);
	}

	@Override
	public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c,
			final String[] object, final List<String> res) throws SQLException {

		ResultSet rs = null;

		try {
			StringBuilder sb = new StringBuilder();
			// Only base tables in the parse's schema and the requested objects are read; parameter
			// 1 is the schema, and setArg fills the object names from index 2.
			c.prepareStatement("select b.table_name, b.column_name, b.type_name, b.column_size, b.ordinal_position, b.decimal_digits, b.is_nullable, b.column_def from information_schema.system_tables a join information_schema.system_columns b on a.table_cat = b.table_cat and a.table_schem = b.table_schem and a.table_name = b.table_name where a.table_type = 'TABLE' and b.table_schem = ? and "
					+ DbItem.getSqlDumpObjects("a.table_name", object));
			c.setString(1, database.getSchemaName());
			DbItem.setArg(c, object, 2);
			rs = c.execute();
			while (rs.next()) {
				String tab = rs.getString(1);
				String col = rs.getString(2);
				String type = rs.getString(3);
				long ord = rs.getInt(5);

				// getInt returns 0 for SQL NULL, so for types without digits the digits value
				// comes back as 0.
				Integer colSize = rs.getInt(4);
				Integer precision = rs.getInt(6);
				String isNullable = rs.getString(7);
				String colDefault = rs.getString(8);
				sb.setLength(0);
				((DatabaseParse) database).setColumnId(tab, col, ord);
				// The key is "5/<table>/<three-digit ordinal>:\t", so ordinal 2 of table T becomes
				// "5/T/002:\t,NAME ...".
				sb.append("5/").append(tab)
						.append('/')
						.append(Long.valueOf(1000 + ord).toString().substring(1));
				sb.append(":\t");
				// The comma rule matches genDiffSrc: a comma precedes every column after ordinal
				// 1.
				if (ord > 1) {
					sb.append(',');
				}
				sb.append(col).append(' ').append(type);
				// DECIMAL with size 10 and 2 digits gives "DECIMAL(10,2)"; VARCHAR with size 20
				// gives "VARCHAR(20)" because its digits are 0.
				if (DatatypesWithSize.containsKey(type)) {
					if (colSize != null) {
						sb.append('(');
						sb.append(colSize);
						if (precision > 0) {
							sb.append(',');
							sb.append(precision);
						}
						sb.append(')');
					}
				}
				// An is_nullable value starting with 'N' (as in "NO") adds " not null".
				if (isNullable != null && isNullable.length() > 0
						&& isNullable.charAt(0) == 'N') {
					sb.append(" not null");
				}
				// The stored default text is appended verbatim.
				if (colDefault != null) {
					sb.append(" default ");
					sb.append(colDefault);
				}
				res.add(sb.toString());
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	@Override
	public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
		return itsColumnItems;
	}

	@Override
	public String referenceDataDate(String date) {

		// date er på formatet "yyyyMMddHHmmss[SSS]"
		StringBuilder sb = new StringBuilder(date);

		// Inserts run from the right so earlier indexes stay valid; "yyyyMMddHHmmssSSS" becomes
		// 'yyyy-MM-dd HH:mm:ss.SSS', and "yyyyMMdd" becomes 'yyyy-MM-dd'.
		int l = date.length();
		if (l > 14) {
			sb.insert(14, '.');
		}
		if (l > 12) {
			sb.insert(12, ':');
		}
		if (l > 10) {
			sb.insert(10, ':');
		}
		if (l > 8) {
			sb.insert(8, ' ');
		}
		// These two inserts always run, so the input needs at least 6 characters.
		sb.insert(6, '-');
		sb.insert(4, '-');

		sb.insert(0, '\'');
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * Convert database datatype to java datatype
	 * 
	 * @return java datatype
	 */
	@Override
	public String toJavaDatatype(final DbItemParse<? extends DbItem> column) {

		// The parent mapping wins whenever it yields a type; the checks below only handle what it
		// leaves null.
		String javaDatatype = super.toJavaDatatype(column);
		if (javaDatatype != null) {
			return javaDatatype;
		}

		List<Token> datatype = column.getTokenSource();
		// Only the first token's original text decides the type, compared ignoring case; unlisted
		// types return null.
		String sqlDatatype = datatype.get(0).getOrgValue();
		if ("tinyint".equalsIgnoreCase(sqlDatatype)
				|| "mediumint".equalsIgnoreCase(sqlDatatype)
				|| "smallint".equalsIgnoreCase(sqlDatatype)
				|| "int".equalsIgnoreCase(sqlDatatype)
				|| "bit".equalsIgnoreCase(sqlDatatype)
				|| "bool".equalsIgnoreCase(sqlDatatype)
				|| "boolean".equalsIgnoreCase(sqlDatatype)
				|| "year".equalsIgnoreCase(sqlDatatype)) {

			javaDatatype = "Integer";
		} else if ("bigint".equalsIgnoreCase(sqlDatatype)) {
			javaDatatype = "java.math.BigInteger";
		} else if ("double".equalsIgnoreCase(sqlDatatype)
				|| "float".equalsIgnoreCase(sqlDatatype)
				|| "real".equalsIgnoreCase(sqlDatatype)) {

			javaDatatype = "Double";
		} else if ("date".equalsIgnoreCase(sqlDatatype)) {
			javaDatatype = "java.sql.Date";
		} else if ("datetime".equalsIgnoreCase(sqlDatatype)
				|| "time".equalsIgnoreCase(sqlDatatype)) {

			javaDatatype = "java.sql.Timestamp";
		} else if ("bigint".equalsIgnoreCase(sqlDatatype)) {
			javaDatatype = "java.math.BigInteger";
		} else if ("decimal".equalsIgnoreCase(sqlDatatype)) {
			List<Token> tok = column.getTokenSource();
			// DECIMAL becomes Double only when a numeric token after a comma gives a scale above
			// 0, so decimal(10,2) maps to Double while decimal(10) and decimal(10,0) map to Long.
			int comma = Token.find(tok, 1, Tokenizer.TOK_COMMA);
			if (comma > 0
					&& (comma + 1) < tok.size()
					&& tok.get(comma + 1).getToken() == Tokenizer.TOKEN_NUMBER) {
				int dec = Integer.parseInt(tok.get(comma + 1).getValue());
				if (dec > 0) {
					javaDatatype = "Double";
				}
			}

			if (javaDatatype == null) {
				javaDatatype = "Long";
			}
		}
		return javaDatatype;
	}

	@Override
	public String getTimestampValue() {
		return "current_timestamp";
	}

	@Override
	public String javaToSqlDatatype(final JpaTraverse.ColumnInfo column, final Class<?> cl) {

		String dt = null;

		// Only whole-number Java types without an explicit column definition map to INT or BIGINT here;
		// anything else falls back to the parent mapping.
		if ((column == null || column.getDefinition() == null || column
				.getDefinition().length() <= 0)
				&& (cl.isAssignableFrom(Long.class)
						|| cl.isAssignableFrom(Long.TYPE)
						|| cl.isAssignableFrom(Integer.class) || cl
							.isAssignableFrom(Integer.TYPE))) {
			dt = "INT";
			// Long and long become BIGINT; Integer and int stay INT.
			if (cl.isAssignableFrom(Long.class) || cl.isAssignableFrom(Long.TYPE)) {
				dt = "BIGINT";
			}
			if (column != null) {
				// A scale above 0 returns null straight away, without consulting the parent
				// mapping.
				if (column.getScale() > 0) { // Ikke som heltall
					return null;
				}
				// A precision of 10 gives, for example, "INT(10)".
				if (column.getPrecision() > 0) {
					StringBuilder sb = new StringBuilder(dt);
					sb.append('(');
					sb.append(column.getPrecision());
					sb.append(')');
					dt = sb.toString();
				}
			}
		}
		if (dt == null) {
			dt = super.javaToSqlDatatype(column, cl);
		}
		return dt;
	}

	@Override
	public boolean sameSource(final DbItemParse<? extends DbItem> theOld,
			final DbItemParse<? extends DbItem> theNew) {
		// Each item is rephrased with the version of the other item's database before it is
		// normalized, then the parent compares the two.
		String version = theNew.getDatabase().getDatabaseVersion();

		if (version != null) { // Set SQL datatype according to version
			rephraseDatatype(version, theOld);
		}
		normalizeSqlDatatype(theOld.getTokenSource());
		version = theOld.getDatabase().getDatabaseVersion();

		if (version != null) { // Set SQL datatype according to version
			rephraseDatatype(version, theNew);
		}
		normalizeSqlDatatype(theNew.getTokenSource());

		return super.sameSource(theOld, theNew);
	}

	public static void normalizeDatatype(final Tokenizer tk,
			final List<Token> tok, int i) {
	}

	public void rephraseDatatype(String theVersion,
			final DbItemParse<? extends DbItem> theItem) {
		List<Token> tok = theItem.getTokenSource();
		if (tok.size() > 1 && tok.get(1).getToken() == Tokenizer.TOK_LPAREN) {
			return;
		}
	}

	public static void doc(final PrintWriter wr) {
		Column.doc(wr, Databases.HSQLDB);
	}
}
