/*
 * Reads the SQL Server product version and records it on the parsed database and, through
 * Schema.writeReferenceDatabaseRevision, in the dump output. The query runs first on the given
 * connection; if that fails or returns no row, it is retried on a new connection built from the
 * DBA connection info.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.DbRevision;
import se.fenlelia.habanero.migration.db.Schema;

public class SqlServerDbRevision extends DbRevision {

	public SqlServerDbRevision(final se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
	}

	@Override
	public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c,
			final String[] object, final List<String> res) throws SQLException {
		final String sql = "SELECT convert(varchar(100), SERVERPROPERTY('ProductVersion'))";
		String version = null;
		ResultSet rs = null;
		try {
			c.prepareStatement(sql);
			rs = c.execute();
			if (rs.next()) {
				version = rs.getString(1);
			}
		} catch (final SQLException e) {
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		if (version == null) {
			// Unlike the first attempt, errors on this connection reach the caller.
			final DatabaseConnection c2 = new DatabaseConnection(database.getDbaDatabaseInfo());
			try {
				c2.prepareStatement(sql);
				rs = c2.execute();
				if (rs.next()) {
					version = rs.getString(1);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (c2 != null) {
					c2.close();
				}
			}
		}
		// When neither attempt yields a row, nothing is recorded or written.
		if (version != null) {
			database.setDatabaseVersion(version);
			Schema.writeReferenceDatabaseRevision(database, version, res);
		}
	}

}
