/*
 * Abstract character-set item with type CHARSET and sort 5, logging each construction at FINE
 * level.
 */
package se.fenlelia.habanero.migration.db;

import java.util.logging.Logger;

public abstract class CharacterSet extends DbItem {

    private static Logger log = Logger.getLogger(CharacterSet.class.getName());

    public CharacterSet(Database theDb) {
        super(theDb, "CHARSET", "CharacterSet");
        log.fine("create");
    }

    @Override
    public int getSort() {
        return 5;
    }
}
