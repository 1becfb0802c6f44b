/*
 * Abstract constraint-status item with sort 2 that is never matched from tokens itself;
 * parseMatchStart throws if called.
 */
package se.fenlelia.habanero.migration.db;

import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.util.Token;

public abstract class ConstraintStatus extends DbItem
{
    public ConstraintStatus( Database theDb)
    {
        super( theDb, "CONSTR_STATUS", "ConstraintStatus");
    }
    @Override
    public int getSort()
    {
        return 2;
    }

    @Override
    public int parseMatchStart( List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
    {
        throw new RuntimeException("Should not be called");
    }

}
