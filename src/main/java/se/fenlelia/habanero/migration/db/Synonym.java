/*
 * Abstract base for synonym items; it passes "SYN" and "Synonym" to DbItem and reports sort value
 * 4.
 */
package se.fenlelia.habanero.migration.db;

public abstract class Synonym extends DbItem
{
    public Synonym(Database theDb)
    {
        super(theDb, "SYN", "Synonym");
    }

    public int getSort()
    {
        return 4;
    }
}
