package se.fenlelia.habanero.migration.db.oracle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbRevision;
import se.fenlelia.habanero.migration.db.Schema;

/**
 * Records the Oracle server's version, from product_component_version, as the reference database
 * revision; the column dump reads the version.
 */
public class OracleDbRevision extends DbRevision {

    public OracleDbRevision(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            // Only the first matching row is used. With no row, neither the version nor the
            // revision is set. LIKE 'Oracle%' is case-sensitive.
            c.prepareStatement("select a.version from product_component_version a where a.product like 'Oracle%'");
            rs = c.execute();
            if (rs.next()) {
                final String version = rs.getString(1);
                // The version is set on the database before the reference revision is written.
                database.setDatabaseVersion(version);
                Schema.writeReferenceDatabaseRevision(database, version, res);
            }
        } finally {
            if (rs != null)
                rs.close();
        }
    }
}
