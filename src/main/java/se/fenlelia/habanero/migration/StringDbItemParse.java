/*
 * Pairs a parsed database item with its full sort string and answers equality checks against that
 * string or against the item's type and name. toString yields the sort string.
 */
package se.fenlelia.habanero.migration;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

public class StringDbItemParse {

    private final DbItemParse<? extends DbItem> itsDbItem;

    private final String itsFullSort;

    public StringDbItemParse(DbItemParse<? extends DbItem> dbItem, String fullSort) {
        itsDbItem = dbItem;
        itsFullSort = fullSort;
    }

    public DbItemParse<? extends DbItem> getDbItemParse() {
        return itsDbItem;
    }

    public String getFullSort() {
        return itsFullSort;
    }

    /**
     * A null argument throws NullPointerException, because equals is called on the argument.
     */
    public boolean isSameSort(String fullSort) {
        return fullSort.equals(itsFullSort);
    }

    public boolean isSameDbType(String dbType) {
        return itsDbItem.getDbType().equals(dbType);
    }

    public boolean isSameName(String dbName) {
        return itsDbItem.getName().equals(dbName);
    }

    @Override
    public String toString() {
        return itsFullSort;
    }
}
