/*
 * Abstract base for user items; it passes "USER" and "User" to DbItem, reports sort value 6 and
 * always uses order 3 for its XML sort key.
 */
package se.fenlelia.habanero.migration.db;

public abstract class User extends DbItem
{
    public User(Database theDb)
    {
        super(theDb, "USER", "User");
    }

    public int getSort()
    {
        return 6;
    }

    public String getGenXmlSort(DbItemParse<? extends DbItem> item, int order)
    {
        return super.getGenXmlSort(item, 3);
    }
}
