/*
 * Recognises a CONSTRAINT keyword inside a MySQL statement and lets one of four item kinds follow
 * it: foreign key, check, primary key or index. The constraint item itself only opens the clause.
 * The list returned by parseItems tells the parser which kinds may come next.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Constraint;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlConstraint extends Constraint {

    /**
     * Looked up by name from the database once, in the constructor; every parseItems call returns
     * this same list.
     */
    private final List<DbItem> itsTableItems;

    public MySqlConstraint(final Database theDb) {
        super(theDb);
        itsTableItems = new ArrayList<DbItem>();
        itsTableItems.add(theDb.getDbItemClass("CONSTR_FK"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_CHECK"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_PK"));
        itsTableItems.add(theDb.getDbItemClass("INDEX"));
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Throws on any call, so generation code must never ask this item for an order.
        throw new RuntimeException("Should not happen " + getClass());
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsTableItems;
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        // Matches only when exactly one token has been seen and it is token TOK_CONSTRAINT; -2 means no
        // match.
        if (p.size() == 1 && p.get(0).getToken() == Tokenizer.TOK_CONSTRAINT)
            return 0;
        return -2;
    }

}
