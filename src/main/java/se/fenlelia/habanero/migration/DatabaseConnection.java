package se.fenlelia.habanero.migration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class DatabaseConnection {

	private final DatabaseInfo itsDatabaseInfo;
	private Connection itsConnection;
	private Statement itsStatement;
	private static final Map<DatabaseInfo, Boolean> dzoDrivers = new HashMap<DatabaseInfo, Boolean>();

	public DatabaseConnection(final DatabaseInfo theDatabaseInfo) throws SQLException {
		itsDatabaseInfo = theDatabaseInfo;
		// The driver probe runs once per DatabaseInfo key and opens a connection to ask for
		// "dzo:status"; a null answer marks a plain driver. The check is outside the lock, so two
		// threads may both probe and the later put wins.
		if (!dzoDrivers.containsKey(itsDatabaseInfo)) {
			Boolean isDzoDriver = isLockedIntern() == null ? Boolean.FALSE : Boolean.TRUE;
			synchronized (dzoDrivers) {
				dzoDrivers.put(itsDatabaseInfo, isDzoDriver);
			}
		}
	}

	private final Connection getConnection() throws SQLException {
		if (itsConnection == null) {
			itsConnection = itsDatabaseInfo.getConnection();
		}
		return itsConnection;
	}

	public String getDbVersion() throws SQLException {
		DatabaseMetaData dbm = getConnection().getMetaData();
		return dbm.getDatabaseProductVersion();
	}

	public PreparedStatement executeDzo(final String cmd) throws SQLException {
		return executeDzo(getConnection(), cmd);
	}

	/**
	 * Any SQLException is swallowed and yields null, so null means "command failed or not
	 * understood" rather than an error.
	 */
	public static PreparedStatement executeDzo(final Connection c, final String cmd) {
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement("dzo:" + cmd);
			ps.execute();
		} catch (final SQLException e) {
			ps = null;
		}
		return ps;
	}

	public Boolean executeDzoIsLocked() throws SQLException {
		return executeDzoIsLocked(getConnection());
	}

	public static Boolean executeDzoIsLocked(final Connection c) {
		ResultSet rs = null;
		final PreparedStatement ps = executeDzo(c, "status");
		Boolean isLocked = null;
		try {
			if (ps != null) {
				rs = ps.getResultSet();
				// Only the first row is read; its third column starts with 'Y' when locked. An
				// empty string leaves the result null, as does a failed command.
				while (rs.next()) {
					final String locked = rs.getString(3);
					if (locked.length() > 0) {
						isLocked = Boolean.valueOf(locked.charAt(0) == 'Y');
					}
					break;
				}
			}
		} catch (final SQLException e) {
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (final SQLException e) {
					e.printStackTrace(System.err);
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (final SQLException e) {
					e.printStackTrace(System.err);
				}
			}
		}
		return isLocked;
	}
	
	public void executeDzoLock(final boolean lock) throws SQLException {
		executeDzoLock(getConnection(), lock);
	}

	/**
	 * Failures are silent: a null statement from executeDzo means the lock request was not
	 * accepted.
	 */
	public static void executeDzoLock(final Connection c, final boolean lock) {
		final PreparedStatement ps = executeDzo(c, lock ? "lock" : "unlock");
		if (ps != null) {
			try {
				ps.close();
			} catch (final SQLException e) {
				e.printStackTrace(System.err);
			}
		}
	}

	private Boolean isLockedIntern() throws SQLException {
		return executeDzoIsLocked(getConnection());
	}

	boolean isLocked() throws SQLException {
		// Assumes the constructor has already recorded this DatabaseInfo; equal DatabaseInfo
		// objects share one entry through their equals and hashCode.
		if (dzoDrivers.get(itsDatabaseInfo).booleanValue()) {
			return isLockedIntern();
		} else {
			return false;
		}
	}

	private String prefixSql(final String sql) {
		// Only drivers that answered the status probe get the "dzo:" prefix; SQL for any other
		// driver passes through unchanged.
		if (dzoDrivers.get(itsDatabaseInfo).booleanValue()) {
			return "dzo:" + sql;
		}
		return sql;
	}

	public boolean getAutoCommit() throws SQLException {
		return getConnection().getAutoCommit();
	}

	public void setAutoCommit(final boolean ac) throws SQLException {
		getConnection().setAutoCommit(ac);
	}

	public void commit() throws SQLException {
		getConnection().commit();
	}

	public void rollback() throws SQLException {
		getConnection().rollback();
	}

	public PreparedStatement createPrepareStatement(String sql) throws SQLException {
		return getConnection().prepareStatement(prefixSql(sql));
	}

	public void prepareStatement(final String sql) throws SQLException {
		itsStatement = getConnection().prepareStatement(prefixSql(sql));
	}

	public void setObject(final int col, final Object arg) throws SQLException {
		((PreparedStatement) itsStatement).setObject(col, arg);
	}

	public void setString(final int col, final String arg) throws SQLException {
		((PreparedStatement) itsStatement).setString(col, arg);
	}

	public void setInt(final int col, final int arg) throws SQLException {
		((PreparedStatement) itsStatement).setInt(col, arg);
	}

	/**
	 * The first call creates a plain Statement; if prepareStatement was called before, the batch
	 * is added to that prepared statement instead.
	 */
	public void addBatch(final String sql) throws SQLException {
		if (itsStatement ==  null) {
			itsStatement = getConnection().createStatement();
		}
		itsStatement.addBatch(prefixSql(sql));
	}

	/**
	 * A prepared statement runs once; a plain statement runs its batch, after which getResultSet
	 * normally gives null.
	 */
	public ResultSet execute() throws SQLException {
		if (itsStatement instanceof PreparedStatement) {
			((PreparedStatement) itsStatement).execute();
		} else {
			itsStatement.executeBatch();
		}
		ResultSet rs = itsStatement.getResultSet();
		return rs;
	}

	/**
	 * Statement is closed before the connection, and both fields are reset so getConnection can
	 * reopen later.
	 */
	public void close() throws SQLException {
		if (itsStatement != null) {
			itsStatement.close();
			itsStatement = null;
		}
		if (itsConnection != null) {
			itsConnection.close();
			itsConnection = null;
		}
	}
}
