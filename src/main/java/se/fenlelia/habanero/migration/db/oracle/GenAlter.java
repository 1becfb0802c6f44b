/*
 * Subclasses the generic alter generator for Oracle and only logs its creation at fine level.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.util.logging.Logger;

public class GenAlter extends se.fenlelia.habanero.migration.gen.GenAlter {
    private static Logger log = Logger.getLogger(GenAlter.class.getName());

    public GenAlter() {
        log.fine("create");
    }
}
