/*
 * Reads the HSQLDB server version, stores it on the parse and writes it as a reference revision
 * line. The given connection is tried first, and an SQLException there is swallowed. If no version
 * has been set after that, including when the call returned null, a separate connection is opened
 * from the DBA database info and closed in finally. Exceptions from that second attempt propagate.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbRevision;
import se.fenlelia.habanero.migration.db.Schema;

public class HsqldbDbRevision extends DbRevision {

	public HsqldbDbRevision(final Database theDb) {
		super(theDb);
	}

	@Override
	public void dump(DatabaseParse database, final DatabaseConnection c,
			final String[] object, final List<String> res)
			throws SQLException {

		try {
			String version = c.getDbVersion();
			database.setDatabaseVersion(version);
			Schema.writeReferenceDatabaseRevision(database, version, res);
		} catch (SQLException e) {
			// Fall back to the DBA connection below
		}

		if (database.getDatabaseVersion() == null) {
			DatabaseConnection c2 = null;
			try {
				c2 = new DatabaseConnection(database.getDbaDatabaseInfo());
				String version = c2.getDbVersion();
				database.setDatabaseVersion(version);
				Schema.writeReferenceDatabaseRevision(database, version, res);
			} finally {
				if (c2 != null) {
					c2.close();
				}
			}
		}
	}
}
