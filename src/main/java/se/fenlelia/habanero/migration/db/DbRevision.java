/*
 * Describes a database revision item that does nothing: it dumps nothing, normalizes nothing,
 * never starts a parse, and any call to getGenSrcOrder throws.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.util.Token;

public class DbRevision  extends DbItem
{
   public DbRevision(Database theDb)
   {
      // It has no Xml tag and a dump sort of -1, so compareTo places it before items that keep the
      // default dump sort of 5.
      super(theDb, "DBREVISION", null, -1);
   }

   @Override
   public void dump(DatabaseParse database, DatabaseConnection c,
         String[] object, List<String> res) throws SQLException
   { }

   @Override
   public void normalize(DbItemParse<? extends DbItem> ip, boolean comps)
   { }

   @Override
   public int getSort()
   {
      return 1;
   }

   @Override
   public int getGenSrcOrder(DbItemParse<? extends DbItem> item)
   {
      throw new RuntimeException("Should not happen "+ getClass());
   }

   @Override
   public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
   {
      // Always -2, so no token list ever starts a revision.
      return -2;
   }

}
