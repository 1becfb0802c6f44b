/*
 * A concrete DbItem registered with "XREF_FK" and "XrefForeignKey" that never starts from source
 * text, because parseMatchStart always returns -2, the value other items here return when they
 * decline. dump and normalize do nothing, getGenSrcOrder gives 0 and getSort gives 3.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Token;

public class XrefForeignKey extends DbItem
{
    public XrefForeignKey(Database theDb)
    {
        super(theDb, "XREF_FK", "XrefForeignKey");
    }

    public int getSort()
    {
        return 3;
    }

    public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException
    {
    }

    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) throws ParseException
    {
    }

    public int getGenSrcOrder(DbItemParse<? extends DbItem> item)
    {
        return 0;
    }

    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
    {
        return -2;
    }
}
