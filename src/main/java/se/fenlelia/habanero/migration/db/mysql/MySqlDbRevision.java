/*
 * Reads the server version string with select @@version, stores it on the parsed database and
 * writes a reference revision line for it into the result list. The given connection is tried
 * first. If that fails or returns no row, the query is repeated on a separate connection opened
 * from the dba database info, and that connection is closed afterwards.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbRevision;
import se.fenlelia.habanero.migration.db.Schema;

public class MySqlDbRevision extends DbRevision {

    public MySqlDbRevision(final Database theDb) {
        super(theDb);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
        final String sql = "select @@version";
        ResultSet rs = null;
        try {
            c.prepareStatement(sql);
            rs = c.execute();
            // Each returned row overwrites the stored version and adds its own revision line.
            while (rs.next()) {
                final String version = rs.getString(1);
                database.setDatabaseVersion(version);
                Schema.writeReferenceDatabaseRevision(database, version, res);
            }
        } catch (final SQLException e) {
            // falls back to the dba connection below
        } finally {
            if (rs != null)
                rs.close();
        }
        // A null version after the first attempt, whether caused by an error or by no row,
        // triggers the retry; an SQLException from the retry is passed to the caller.
        if (database.getDatabaseVersion() == null) {
            DatabaseConnection c2 = null;
            try {
                c2 = new DatabaseConnection(database.getDbaDatabaseInfo());
                c2.prepareStatement(sql);
                rs = c2.execute();
                while (rs.next()) {
                    final String version = rs.getString(1);
                    database.setDatabaseVersion(version);
                    Schema.writeReferenceDatabaseRevision(database, version, res);
                }
            } finally {
                if (rs != null)
                    rs.close();
                if (c2 != null)
                    c2.close();
            }
        }
    }

}
