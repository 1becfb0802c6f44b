/*
 * Abstract base for user attribute items; it passes "USER_ATTR" and "UserAttributes" to DbItem and
 * reports sort value 1.
 */
package se.fenlelia.habanero.migration.db;

public abstract class UserAttrib extends DbItem
{
    public UserAttrib(Database theDb)
    {
        super(theDb, "USER_ATTR", "UserAttributes");
    }

    public int getSort()
    {
        return 1;
    }

}
