/*
 * Maps known JDBC driver classes to code that finds the schema or database name inside a
 * connection URL, then reads or replaces that name. Each static method strips an optional
 * "jdbc:dzo:" prefix and asks DriverManager which registered driver accepts the URL. It then
 * matches that driver's class name against each constant and calls the constant's index method.
 * Index methods pack the name's start offset into the upper bits and its end offset into the lower
 * 16 bits of a long, or return -1 when the URL has no such part.
 */
package se.fenlelia.habanero.migration.util;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import se.fenlelia.habanero.migration.Databases;

public enum JdbcDriver {
	Mysql(Databases.MYSQL.getDefaultDriver()) {

		@Override
		public long getSchemaIndex(String url) {
			// structure:
			// jdbc:protocol://host:port/database
			// jdbc:mysql://localhost:3306/mysql
			int start = url.indexOf('/');
			if (start < 0)
				return -1L;
			start = url.indexOf('/', start + 2);
			if (start < 0)
				return -1L;
			++start;
			int end;
			// The name ends at the first '?', ':' or '/' after its start, or at the end of the
			// URL.
			for (end = start; end < url.length() && endChars.indexOf(url.charAt(end)) < 0; end++)
				;
			return (long) (start << 16) + end;
		}

		@Override
		public long getDatabaseIndex(String url) {
			return -1L;
		}
	},
	Postgresql(Databases.POSTGRESQL.getDefaultDriver()) {

		@Override
		public long getSchemaIndex(String url) {
			return -1L;
		}

		@Override
		public long getDatabaseIndex(String url) {
			// structure:
			// jdbc:protocol://host:port/database?jdbc_params
			int start = url.indexOf('/');
			if (start < 0)
				return -1L;
			start = url.indexOf('/', start + 2);
			if (start < 0)
				return -1L;
			++start;
			int end;
			for (end = start; end < url.length() && endChars.indexOf(url.charAt(end)) < 0; end++)
				;
			return (long) (start << 16) + end;
		}

	},
	SqlServer(Databases.SQLSERVER.getDefaultDriver()) {
		@Override
		public long getSchemaIndex(String url) {
			return -1L;
		}

		@Override
		public long getDatabaseIndex(String url) {
			// SQL Server gives the database in a ";databaseName=" property, which ends at the next
			// ';' or at the end of the URL.
			String propName = ";databaseName=";
			int start = url.indexOf(propName);
			if (start < 0)
				return -1L;
			start += propName.length();
			int end = url.indexOf(';', start);
			if (end < 0)
				end = url.length();

			return (long) (start << 16) + end;
		}

	};

	private static final String endChars = "?:/";
	String itsClassname;

	JdbcDriver(String jdbcClass) {
		itsClassname = jdbcClass;
	}

	public String getDriver() {
		return itsClassname;
	}

	public abstract long getSchemaIndex(String url);

	public abstract long getDatabaseIndex(String url);

	public static String changeDzoSchema(String url, String newDb) throws SQLException {
		Driver driver = DriverManager.getDriver(fixUrl(url));
		String cl = driver.getClass().getName();
		for (JdbcDriver drv : values()) {
			if (drv.itsClassname.equals(cl)) {
				long l = drv.getSchemaIndex(url);
				// A constant without this part returns the URL unchanged; a driver that matches no
				// constant gives null.
				if (l < 0)
					return url;
				// The high bits of l hold the start and the low 16 bits the end, so newDb replaces
				// the text between them.
				return url.substring(0, (int) (l >> 16)) + newDb + url.substring((int) (l & 0xFFFFL));
			}
		}
		return null;
	}

	public static String getDzoSchema(String url) throws SQLException {
		Driver driver = DriverManager.getDriver(fixUrl(url));
		String cl = driver.getClass().getName();
		for (JdbcDriver drv : values()) {
			if (drv.itsClassname.equals(cl)) {
				long l = drv.getSchemaIndex(url);
				// A URL without a schema part reads as "unknown".
				if (l < 0)
					return "unknown";
				return url.substring((int) (l >> 16), (int) (l & 0xFFFFL));
			}
		}
		return null;
	}

	public static String changeDzoDatabase(String url, String newDb) throws SQLException {
		Driver driver = DriverManager.getDriver(fixUrl(url));
		String cl = driver.getClass().getName();
		for (JdbcDriver drv : values()) {
			if (drv.itsClassname.equals(cl)) {
				long l = drv.getDatabaseIndex(url);
				if (l < 0)
					return url;
				return url.substring(0, (int) (l >> 16)) + newDb + url.substring((int) (l & 0xFFFFL));
			}
		}
		return null;
	}

	public static String getDzoDatabase(String url) throws SQLException {
		Driver driver = DriverManager.getDriver(fixUrl(url));
		String cl = driver.getClass().getName();
		for (JdbcDriver drv : values()) {
			if (drv.itsClassname.equals(cl)) {
				long l = drv.getDatabaseIndex(url);
				if (l < 0)
					return "unknown";
				return url.substring((int) (l >> 16), (int) (l & 0xFFFFL));
			}
		}
		return null;
	}

	public static String fixUrl(String url) {
		// Strips the jdbc:dzo: prefix, loading the optional driver class given as
		// jdbc:dzo:(driver class)<normal jdbc url>
		String nurl = url;
		if (url.startsWith("jdbc:dzo:")) {
			int fix = "jdbc:dzo:".length();
			if (url.charAt(fix) == '(') {
				fix = url.indexOf(')');
				String cl = url.substring("jdbc:dzo:(".length(), fix);
				try {
					Class.forName(cl);
				} catch (ClassNotFoundException e) {
					// do nothing if no such class
				}
				++fix;
			}
			nurl = url.substring(fix);
		}
		return nurl;

	}

	/**
	 * Prints the result of changing the schema to "tjoff" for three sample URLs.
	 */
	public static void main(String[] arg) {
		prova("jdbc:voff://hejsan/svejsan");
		prova("jdbc:mysql://localhost/svejsan");
		prova("jdbc:mysql://localhost/svejsan?hej=voff");
	}

	public static void prova(String url) {
		try {
			Class.forName(Mysql.getDriver());
			System.err.println("blev:" + JdbcDriver.changeDzoSchema(url, "tjoff"));
		} catch (Exception e) {
			// Any exception is printed, including the SQLException DriverManager throws when no
			// driver accepts the URL.
			e.printStackTrace(System.err);
		}
	}

}
