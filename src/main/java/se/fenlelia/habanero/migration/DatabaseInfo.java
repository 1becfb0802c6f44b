package se.fenlelia.habanero.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.JdbcInfo;
import se.fenlelia.habanero.migration.util.ConnectionPool;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

abstract public class DatabaseInfo {

	private static Map<String, DatabaseInfo> dbInfos = new HashMap<String, DatabaseInfo>();

	public abstract Connection getConnection() throws SQLException;
	
	public abstract void setJdbcInfo(DatabaseParse db, DbItemParse<JdbcInfo> jdbc, String user);

    @Override
    public abstract int hashCode();
    
    @Override
    public abstract boolean equals(Object o);
    
	/**
	 * Instances are cached by url and user joined with '&', so a different password or driver for
	 * the same pair reuses the first instance. The lookup is repeated inside the lock so only one
	 * instance is stored per key.
	 */
	public static DatabaseInfo createUrlUser(String driver, String url, String username, String password) {
		String key = new StringBuilder (url).append('&').append(username).toString();
		DatabaseInfo dbi = dbInfos.get(key);
		if (dbi == null) {
			synchronized (dbInfos) {
				dbi = dbInfos.get(key);
				if (dbi == null) {
					dbi = new DBInfoUrlUser(driver, url, username, password);
					dbInfos.put(key, dbi);
				}
			}
		}
		return dbi;
	}

	/**
	 * Unlike createFromDataSource, this always builds a new instance and replaces any cached one
	 * for the key.
	 */
	public static DatabaseInfo registerDataSource(String appl, String datasource) {
		String key = appl + '&' + datasource;
		DatabaseInfo dbi = dbInfos.get(key);
		synchronized (dbInfos) {
			dbi = new DBJndiDataSource(datasource);
			dbInfos.put(key, dbi);
		}
		return dbi;
	}

	public static DatabaseInfo createFromDataSource(String appl, String datasource) {
		String key = appl + '&' + datasource;
		DatabaseInfo dbi = dbInfos.get(key);
		if (dbi == null) {
			synchronized (dbInfos) {
				dbi = dbInfos.get(key);
				if (dbi == null) {
					dbi = new DBJndiDataSource(datasource);
					dbInfos.put(key, dbi);
				}
			}
		}
		return dbi;
	}
	
	public static DatabaseInfo create(DataSource dataSource)
	{
		return new DataSourceInfo(dataSource);
	}

	private static class DBJndiDataSource extends DatabaseInfo {

		private final String itsJndiName;
		private DataSource itsDataSource;

		/**
		 * A failed JNDI lookup here is ignored; getConnection retries it and reports failure as an
		 * SQLException.
		 */
		public DBJndiDataSource(final String datasource) {
			itsJndiName = datasource;
			try {
				fetchDataSource();
			} catch (final NamingException e) {
			}
		}

		@Override
		public Connection getConnection() throws SQLException {
			Connection c = null;
			if (itsDataSource == null) {
				try {
					fetchDataSource();
				} catch (final NamingException e) {
					throw new SQLException("Cannot lookup jndiname " + itsJndiName);
				}
			}
			c = itsDataSource.getConnection();
			return c;
		}

		@Override
		public void setJdbcInfo(DatabaseParse db, DbItemParse<JdbcInfo> jdbc, String user) {
			// The token list is replaced with the JNDI name alone.
			List<Token> tok = jdbc.getTokenSource();
			tok.clear();
			Tokenizer tk = db.getTokenizer();
			tok.add(tk.setTokenFromString(itsJndiName));
		}

		private void fetchDataSource() throws NamingException {
			final Context ctx = new InitialContext();
			itsDataSource = (DataSource) ctx.lookup(itsJndiName);
		}
		
        @Override
        public int hashCode() {
            int sum = 15;
            sum += itsJndiName.hashCode();
            return sum;
        }

        @Override
        public boolean equals(Object theDbInfo) {
            if (this == theDbInfo) {
                return true;
            }
            if (!(theDbInfo instanceof DatabaseInfo.DBJndiDataSource)) {
                return false;
            }
            DatabaseInfo.DBJndiDataSource aDbInfo = (DatabaseInfo.DBJndiDataSource) theDbInfo;
            if (itsJndiName.equals(aDbInfo.itsJndiName)) {
                return true;
            }
            return false;
        }

        public String toString() {
            return "Datasource " + itsJndiName;
        }
	}

	private static class DBInfoUrlUser extends DatabaseInfo {

		private String itsDriver;
		private final String itsUrl;
		private final String itsUsername;
		private final String itsPassword;

		public DBInfoUrlUser(String driver, String url, String username, String password) {
			itsDriver = driver;
			itsUrl = url;
			itsUsername = username;
			itsPassword = password;
		}

		public Connection getConnection() throws SQLException {
			try {
				Class.forName(itsDriver);
			} catch (final ClassNotFoundException e) {
				throw new SQLException(e);
			}

			return ConnectionPool.getConnection(itsUrl, itsUsername, itsPassword);
		}

		@Override
		public void setJdbcInfo(DatabaseParse db, DbItemParse<JdbcInfo> jdbc, String user) {
			// A missing driver is filled from the parsed item's default and kept, so later
			// connections use it too.
			List<Token> tok = jdbc.getTokenSource();
			tok.clear();
			Tokenizer tk = db.getTokenizer();
			if (itsDriver == null) {
				itsDriver = db.getDbItem().getDefaultDriver();
			}
			tok.add(tk.setTokenFromString(itsDriver));
			tok.add(tk.setTokenFromString(itsUrl));
			tok.add(tk.setTokenFromString(itsUsername));
			tok.add(tk.setTokenFromString(itsPassword));
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder (itsDriver);
			sb.append(' ').append(itsUrl).append(' ').append(itsUsername);
			return sb.toString();
		}

        /**
         * Driver and password are left out, matching equals, which compares only url and username.
         */
        @Override
        public int hashCode() {
            int sum = 15;
            sum += itsUrl.hashCode() + itsUsername.hashCode();
            return sum;
        }

        @Override
        public boolean equals(Object theDbInfo) {
            if (this == theDbInfo) {
                return true;
            }
            if (!(theDbInfo instanceof DatabaseInfo.DBInfoUrlUser)) {
                return false;
            }
            DatabaseInfo.DBInfoUrlUser aDbInfo = (DatabaseInfo.DBInfoUrlUser) theDbInfo;
            if (itsUrl.equals(aDbInfo.itsUrl)
                    && itsUsername.equals(aDbInfo.itsUsername)) {
                return true;
            }
            return false;
        }
	}

	private static class DataSourceInfo extends DatabaseInfo {

		private final DataSource dataSource;
		
		public DataSourceInfo(DataSource dataSource)
		{
			this.dataSource = dataSource;
		}

		@Override
		public Connection getConnection() throws SQLException
		{
			return dataSource.getConnection();
		}

		@Override
		public void setJdbcInfo(DatabaseParse db, DbItemParse<JdbcInfo> jdbc, String user)
		{
			List<Token> tok = jdbc.getTokenSource();
			tok.clear();
			Tokenizer tk = db.getTokenizer();
			// A fixed name is emitted no matter which DataSource is wrapped.
			tok.add(tk.setTokenFromString("jdbc/appDb"));
			
		}
		
		@Override
		public int hashCode() {
			// Identity follows the wrapped DataSource's own equals and hashCode; create builds a
			// new wrapper each time and does not use the cache.
			return dataSource.hashCode();
		}
	    
	    @Override
	    public boolean equals(Object o) {
	    	return o instanceof DataSourceInfo && dataSource.equals(((DataSourceInfo) o).dataSource);
	    }
		
	}
}
