/*
 * Abstract base for user parameter items; it passes "USER_PARAM" and "UserParameter" to DbItem,
 * reports sort value 6 and replaces any given order with 3 in its XML sort key.
 */
package se.fenlelia.habanero.migration.db;

/**
 * Parametrar for en User
 */
public abstract class UserParam extends DbItem
{
    public UserParam(Database theDb)
    {
        super(theDb, "USER_PARAM", "UserParameter");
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
