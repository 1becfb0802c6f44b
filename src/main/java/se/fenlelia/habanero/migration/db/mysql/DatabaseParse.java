/*
 * Holds parse-time state for a MySQL database. On top of the base class it keeps a map from
 * character set name to default collate, which setCharSet fills and getCollate reads when
 * MySqlCharacterSet.createCollate adds a missing collate. Dump info is simply the parsed database
 * info.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.util.HashMap;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseInfo;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

public class DatabaseParse extends se.fenlelia.habanero.migration.db.DatabaseParse {
    /**
     * One collate per character set name; calling setCharSet again with the same name replaces the
     * earlier collate.
     */
    private final Map<String, String> itsCharSet = new HashMap<String, String>();

    public DatabaseParse(final se.fenlelia.habanero.migration.db.Database item, final DbItemParse<? extends DbItem> theFather) {
        super(item, theFather);
    }

    @Override
    public DatabaseInfo getDumpDatabaseInfo() {
        return getDatabaseInfo();
    }

    public void setCharSet(String charSet, String defaultCollate) {
        itsCharSet.put(charSet, defaultCollate);
    }

    public String getCollate(String charSet) {
        // Returns null for an unknown character set, and createCollate then adds no collate.
        return itsCharSet.get(charSet);
    }
}
