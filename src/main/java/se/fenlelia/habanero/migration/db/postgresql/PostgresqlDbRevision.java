/*
 * Reads the server version with show server_version during a dump. When a version comes back, it
 * is stored on the parsed database and Schema writes the reference revision lines into the result.
 * A failed or empty query is ignored, so such a dump adds no lines.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.DbRevision;
import se.fenlelia.habanero.migration.db.Schema;

public class PostgresqlDbRevision extends DbRevision {

    public PostgresqlDbRevision(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object,
            final List<String> res) throws SQLException {
        final String sql = "show server_version";
        String version = null;
        ResultSet rs = null;
        try {
            c.prepareStatement(sql);
            rs = c.execute();
            if (rs.next()) {
                version = rs.getString(1);
            }
        } catch (final SQLException e) {
            // ignore
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        // Null here means the query failed or returned no row.
        if (version != null) {
            database.setDatabaseVersion(version);
            Schema.writeReferenceDatabaseRevision(database, version, res);
        }
    }

}
