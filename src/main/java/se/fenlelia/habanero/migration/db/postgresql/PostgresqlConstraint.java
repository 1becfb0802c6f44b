/*
 * Gives PostgreSQL constraints a part in parsing only: the constructor looks up five constraint
 * item kinds from the database, and parseItems returns them for every item. dump reads nothing,
 * and asking for a source order throws.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Constraint;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

public class PostgresqlConstraint extends Constraint {

    public PostgresqlConstraint(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        itsTableItems.add(theDb.getDbItemClass("CONSTR_NULL"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_FK"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_CHECK"));
        itsTableItems.add(theDb.getDbItemClass("UNIQUE"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_PK"));
        log.fine("create");
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    /**
     * Throws whenever it is called, so source generation must not ask a constraint for its order.
     */
    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        throw new RuntimeException("Should not happen");
    }
    private final List<DbItem> itsTableItems = new ArrayList<DbItem>();

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsTableItems;
    }

    /**
     * A name beginning with the table name and two underscores gives an empty string; any other
     * name gives a constraint clause with a trailing space. For table t, name t__pk gives "" and
     * name pk_t gives "constraint pk_t ".
     */
    public static String hideGeneratedConstraint(final String table, final String name) {
        if (name.startsWith(table + "__")) {
            return "";
        } else {
            return "constraint " + name + " ";
        }
    }

    private static Logger log = Logger.getLogger(PostgresqlConstraint.class.getName());
}
