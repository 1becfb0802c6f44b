/*
 * Generates the statements that change one schema into another, and can run them. An int order
 * carries a step number in its low bits and flags in its high bits (reverse, drop, as DBA,
 * continue, save result). putInside rewrites each sort key as "order;schemaNbr;name;rest" or uses
 * a fixed dba or user part. For statements that end with the run delimiter, it counts changes per
 * user and adds location and save-result comment lines before passing the statement to Gen's
 * putInside. splitFromFile reads those keyed lines back, and executeChanges runs statements in
 * groups that share an order, one group after another.
 */
package se.fenlelia.habanero.migration.gen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.db.DbFile;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Final;
import se.fenlelia.habanero.migration.db.JdbcInfo;
import se.fenlelia.habanero.migration.process.AlterFile;
import se.fenlelia.habanero.migration.process.AlterStatement;

public abstract class GenAlter extends Gen {
	private static Logger log = Logger.getLogger(GenAlter.class.getName());

	public static final String POST_EXECUTE = "#postExecute";

	public static final int GEN_OFFSET = 60;

	/**
	 * Flag bits: reverse is 2^30, drop 2^29, as DBA 2^28, continue 2^27 and save exec result 2^26.
	 */
	public static final int ALTER_BIT_REVERSE = 1073741824;

	public static final int ALTER_BIT_DROP = 536870912;

	public static final int ALTER_BIT_AS_DBA = 268435456;

	public static final int ALTER_BIT_CONTINUE = 134217728;

	public static final int ALTER_BIT_SAVE_EXEC_RESULT = 67108864;

	/**
	 * Equals 2^30 + (2^22 - 1), so masking with it keeps the reverse bit and the low 22 bits and
	 * clears the other flags.
	 */
	public static final int ALTER_AND_ORDER = 1077936127;
	public static final int ALTER_DBINFO = 0;
	public static final int ALTER_ERROR = 1;
	public static final int ALTER_PUBLIC_SYNONYM = 2;
	public static final int ALTER_CONTEXT = 2;
	public static final int ALTER_TYPE = 2;
	public static final int ALTER_TABLE = 3;
	public static final int ALTER_SEQUENCE = 3;
	public static final int ALTER_SYNONYM = 3;
	public static final int ALTER_FUNC_FORWARD = 3;
	public static final int ALTER_PROC_FORWARD = 3;
	public static final int ALTER_VIEW_FORWARD = 3;
	public static final int ALTER_COL = 4;
	public static final int ALTER_INDEX_RECREATE = 4;

	public static final int ALTER_REFDATA_DELETE = 5;

	public static final int ALTER_REFDATA_FORWARD = 6;
	public static final int ALTER_CONVERT = 6;

	public static final int ALTER_REFDATA_UPDATE = 7;
	public static final int ALTER_DROPTABLE = 7;
	public static final int ALTER_TABLE_DROPCOL = 7;

	public static final int ALTER_TABLE_COPY = 8;

	public static final int ALTER_TABLE_COL_NULL = 9;
	public static final int ALTER_TABLE_COL_DEFAULT = 9;

	public static final int ALTER_TABLE_GRANT = 10;
	public static final int ALTER_INDEX = 10;
	public static final int ALTER_CONSTR_PK = 11;
	public static final int ALTER_CONSTR_UNIQUE = 11;
	public static final int ALTER_RLS = 11;
	public static final int ALTER_TABLE_COL_ATTRIB = 12;
	public static final int ALTER_VIEW = 12;
	public static final int ALTER_CONSTR_CHECK = 12;
	public static final int ALTER_TABLE_RENAME_CONSTRAINT = 12;
	public static final int ALTER_CONSTR_REF = 13;
	public static final int ALTER_TABLE_COMMENT = 13;
	public static final int ALTER_FUNCTION = 13;
	public static final int ALTER_PROC = 13;
	public static final int ALTER_PACK = 13;
	public static final int ALTER_COLUMN_COMMENT = 13;

	public static final int ALTER_TRIGGER = 14;
	public static final int ALTER_PACK_BODY = 14;
	public static final int ALTER_TYPE_BODY = 14;
	public static final int ALTER_STATUS_CHECK = 14;

	public static final int ALTER_GRANT = 15;
	public static final int ALTER_STATUS_PRIMARY_KEY = 15;
	public static final int ALTER_STATUS_UNIQUE = 15;

	public static final int ALTER_STATUS_FOREIGN_KEY = 16;

	// these orders have ALTER_BIT_REVERSE set

	public static final int ALTER_CHARSET = 1073741845;
	public static final int ALTER_ALTER_USER = 1073741846;
	public static final int ALTER_SCHEMA = 1073741847;
	public static final int ALTER_GRANTSYS = 1073741848;
	public static final int ALTER_USER = 1073741849;
	public static final int ALTER_LOGIN = 1073741850;
	public static final int ALTER_DATABASE = 1073741851;
	public static final int ALTER_POST_EXEC = 28;

	public static final int ALTER_HEAD = 0;

	public static final int ALTER_JDBC_INFO = 1;

	public static final int ALTER_JDBC_COUNT = 2;

	/**
	 * Maps a user name to a one-element int array, so the count can be incremented in place
	 * without putting it back into the map.
	 */
	private final Map<String, int[]> itsChangesCount = new HashMap<>();

	/**
	 * putInside treats the delimiter as marking a statement to run only when it stands on a line
	 * by itself.
	 */
	private String itsRunDelimiter = "runTheSql";

	protected GenAlter() {
		log.fine("create");
	}

	public void setRunDelimiter(String run) {
		itsRunDelimiter = run;
	}

	public String getRunDelimiter() {
		return itsRunDelimiter;
	}

	@Override
	public boolean isEvaluate() {
		return true;
	}

	/**
	 * When postExecuteOrder is not zero, a separate "#postExecute" entry that ends with the run
	 * delimiter is first written at that order. The main statement then gets the save-result bit,
	 * so its result is kept for that entry.
	 */
	public final void write(DbItemParse<? extends DbItem> item, int order, String sort, String source, String subSort, int indent,
			int postExecuteOrder) {
		if (postExecuteOrder != 0) {
			String post = item.getDbItem().createPost(item);
			write(item, postExecuteOrder, null, GenAlter.POST_EXECUTE + " " + post + '\n' + getRunDelimiter(), null, 0);
			order = order | ALTER_BIT_SAVE_EXEC_RESULT;
		}
		write(item, order, sort, source, subSort, indent);
	}

	@Override
	public void putInside(DbItemParse<? extends DbItem> item, int order, String sc, String source, String subSort, int indent) {
		// The first two characters of sc are the order. Since they are compared as strings, only
		// "00" to "09" take the schema-number branch.
		String orderStr = sc.substring(0, 2);
		String schema;

		if (orderStr.compareTo("10") < 0) {
			String schemaNbr = "0";
			DbItemParse<? extends DbItem> idItem = item;
			// Any other item must have a JdbcInfo ancestor; its id becomes the schema number.
			if (idItem.getDbItem() instanceof DbFile || idItem.getDbItem() instanceof Final) {
				// schema number stays 0
			} else {
				while (idItem != null && !(idItem.getDbItem() instanceof JdbcInfo)) {
					idItem = idItem.getFather();
				}
				schemaNbr = idItem.getId();
			}
			schema = schemaNbr + ";" + item.getName();
		} else if ((order & ALTER_BIT_AS_DBA) > 0) {
			schema = "1;dba";

		} else {
			schema = "0;user";
		}
		// For example, with sc "13/x" and no DBA bit, the key becomes "13;0;user;/x".
		sc = orderStr + ";" + schema + ";" + sc.substring(2);
		int runIndex = source.indexOf(itsRunDelimiter);
		if (runIndex >= 0 && (runIndex == 0 || source.charAt(runIndex - 1) == '\n') && (runIndex + itsRunDelimiter.length() >= source.length()
				|| source.charAt(runIndex + itsRunDelimiter.length()) == '\n') && sc.charAt(0) != '0') {
			// The user name starts at index 5, which holds when the order has two digits and the
			// schema number has one. For example, "13;0;user;/x" gives "user".
			int endUser = sc.indexOf(';', 5);
			if (endUser < 0) {
				throw new RuntimeException("Cannot find user in line " + sc);
			}
			String user = sc.substring(5, endUser);
			int[] count = itsChangesCount.get(user);
			if (count == null) {
				count = new int[1];
				itsChangesCount.put(user, count);
			}
			count[0]++;
			if (item.getFilename() != null && item.getFilename().length() > 0) {
				// The location comment uses subSort "0", so it sorts before the statement, whose
				// subSort defaults to "5".
				super.putInside(item, order, sc,
						"--" + (item.getFilename() == null ? "" : " File:" + item.getFilename()) + " line:" + item.getLine() + " column:"
								+ item.getColumn(),
						"0", 0);
			}
		}
		// The "--SaveResult" line also uses subSort "0", so it sorts before the statement it
		// refers to.
		if ((order & ALTER_BIT_SAVE_EXEC_RESULT) != 0) {
			String sorted = item.getSorted();
			super.putInside(item, order, sc, "--SaveResult " + sorted, "0", 0);
		}
		char sortSuffix = 0;
		// The '#' suffix goes after the key, so continue-flagged lines sort apart from the same
		// key without the suffix.
		if ((order & ALTER_BIT_CONTINUE) != 0) {
			sortSuffix = '#';
		}
		super.putInside(item, order, sc, source, subSort == null ? "5" : subSort, sortSuffix, indent);
	}

	@Override
	public String getSort(DbItemParse<? extends DbItem> item, int order) {
		return item.getDbItem().getGenAlterSort(item, order);
	}

	@Override
	public void diff(DbItemParse<? extends DbItem> item) {
		item.getDbItem().genDiffAlter(this, item);
	}

	@Override
	protected void genDiff(DbItemParse<? extends DbItem> ann) {
	}

	/**
	 * Returns the live map, so counts seen by a caller keep growing as more lines are written.
	 */
	public Map<String, int[]> getChangesCount() {
		return itsChangesCount;
	}

	public static String[] read(BufferedReader r) throws IOException {
		String buf = r.readLine();
		return splitFromFile(buf);
	}

	/**
	 * Splits a keyed line at ':' into key and text, then splits the key into four ';' fields,
	 * giving [order, schema number, name, rest, text]. A null line, such as end of input, gives
	 * null.
	 */
	public static String[] splitFromFile(String buf) throws IOException {
		String[] parts = null;
		String[] result = null;
		if (buf != null) {
			parts = DbItem.splitString(buf, 2, ':');
			String[] fields = DbItem.splitString(parts[0], 4, ';');
			result = new String[5];
			result[0] = fields[0];
			result[1] = fields[1];
			result[2] = fields[2];
			result[3] = fields[3];
			result[4] = parts[1];
		}
		return result;
	}

	/**
	 * Statements that follow one another with the same order form a group. Each group is run on a
	 * pool of 10 threads before the next group is read, and afterwards each statement with a
	 * non-empty result is printed with its result.
	 */
	public static void executeChanges(BufferedReader r, PrintWriter out) throws IOException, SQLException {
		AlterFile af = new AlterFile(r);
		ExecutorService es = Executors.newFixedThreadPool(10);
		try {

			AlterStatement stmt = af.getStatement();
			List<AlterStatement> stmts = new ArrayList<>();
			while (stmt != null) {
				stmts.clear();
				String oldOrder = stmt.getOrder();
				// If the first statement's order is null, the group takes all remaining
				// statements.
				while (stmt != null && (oldOrder == null || oldOrder.equals(stmt.getOrder()))) {
					stmts.add(stmt);
					stmt = af.getStatement();
				}
				af.executeStatements(es, stmts);
				for (AlterStatement finished : stmts) {
					if (finished.getResult() != null && finished.getResult().length() > 0) {
						out.println(finished.getStatement());
						out.println(finished.getResult());
					}
				}
			}
		} finally {
			// The pool is shut down even when running a group throws.
			es.shutdown();
		}
	}

	/**
	 * Returns the column value as SQL literal text. SQL NULL and the large-object and binary types
	 * give "null", and any type not listed, such as REAL or FLOAT, throws.
	 */
	public static String getColumnAsInsertValue(ResultSet rs, int colNum) throws SQLException {
		String res = "null";
		ResultSetMetaData md = rs.getMetaData();
		int type = md.getColumnType(colNum);
		// NUMERIC is handled as decimal or integer depending on its scale
		if (type == java.sql.Types.NUMERIC) {
			if (md.getScale(colNum) > 0) {
				type = java.sql.Types.DECIMAL;
			} else {
				type = java.sql.Types.INTEGER;
			}
		}

		switch (type) {
		case Types.LONGNVARCHAR:
		case Types.LONGVARBINARY:
		case Types.BINARY:
		case Types.LONGVARCHAR:
		case Types.NULL:
		case Types.BLOB:
		case Types.CLOB:
			// written as null
			break;
		case Types.BIGINT:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case java.sql.Types.BIT:
			// Integer values are read as a long, so BIGINT values are kept exactly.
			long intValue = rs.getLong(colNum);
			if (rs.wasNull() == false) {
				res = Long.toString(intValue);
			}
			break;
		case Types.DECIMAL:
		case Types.DOUBLE:
			// Double.toString output ending in ".0" loses it, so 5.0 gives "5" while 2.5 stays
			// "2.5".
			double doubleValue = rs.getDouble(colNum);
			if (rs.wasNull() == false) {
				res = Double.toString(doubleValue);
				// drop a trailing .0
				if (res.endsWith(".0")) {
					res = res.substring(0, res.length() - 2);
				}
			}
			break;
		case Types.VARCHAR:
		case Types.CHAR:
			String text = rs.getString(colNum);
			if (rs.wasNull() == false) {
				StringBuilder quoted = new StringBuilder(text);

				// The step of i + 2 skips both the original quote and the one just inserted, so
				// "it's" becomes "it''s" and then "'it''s'".
				for (int i = quoted.indexOf("'"); i >= 0; i = quoted.indexOf("'", i + 2)) {
					quoted.insert(i, '\'');
				}
				quoted.insert(0, '\'');
				quoted.append('\'');
				res = quoted.toString();
			}
			break;
		case Types.DATE:
		case Types.TIMESTAMP:
			java.sql.Timestamp date = rs.getTimestamp(colNum);
			if (rs.wasNull() == false) {
				StringBuilder sb = new StringBuilder();
				// The fields come from a Calendar in the default time zone, so the literal shows
				// local wall-clock time.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(date.getTime());
				sb.append(String.format("dzo_date('%04d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
						cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
				// fraction of second
				int millis = cal.get(Calendar.MILLISECOND);
				int nanos = 0;
				if (md.getColumnType(colNum) == java.sql.Types.TIMESTAMP) {
					nanos = date.getNanos();
					int millisFromNanos = nanos / 1000000;
					if (millisFromNanos != 0 && millis == 0) {
						millis = millisFromNanos;
					}
					// For example, nanos 123456789 gives millis 123 and a remainder of 456789, so
					// ".123456789" is appended. A remainder of 0 prints only the three millisecond
					// digits.
					nanos = nanos % 1000000;
				}
				if (millis != 0 || nanos != 0) {
					sb.append('.');
					sb.append(Integer.toString(1000 + millis).substring(1));
				}
				if (nanos != 0) {
					sb.append(Integer.toString(1000000 + nanos).substring(1));
				}
				sb.append("')");
				res = sb.toString();
			}
			break;
		default:
			throw new RuntimeException("Dont handle type " + md.getColumnType(colNum));
		}
		return res;
	}

	/**
	 * Writes the alter example section, comparing both sample files.
	 */
	public static void doc(PrintWriter wr) throws IOException {
		Gen.doc(wr, "alter", //
				"<para>Alter is the default output type when comparing 2 or more schemas. This is the only output type that can be used with process stage chgdb.</para>"
						+ "<para>Generates the sql code needed for changing fromSchema to toSchema. If it is combined with process stage chgdb the changes will be executed to the database.</para>",
				true, null);

	}

}
