/*
 * Dumps the lower_case_table_names server variable as an engine info line in the result list. It
 * queries or stores nothing else.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.EngineInfo;

public class MySqlEngineInfo extends EngineInfo {

    private final static Logger log = Logger.getLogger(MySqlEngineInfo.class.getName());

    public static final String LC_TABLE_NAMES = "lower_case_table_names";

    public MySqlEngineInfo(final Database theDb) {
        super(theDb);
        log.fine("create");
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            c.prepareStatement("show variables where variable_name in ('" + LC_TABLE_NAMES + "')");
            rs = c.execute();
            while (rs.next()) {
                final String var = rs.getString(1);
                final String val = rs.getString(2);
                res.add("03:#engineInfo " + var + " '" + val + '\'');
            }
        } finally {
            if (rs != null)
                rs.close();
        }
    }
}
