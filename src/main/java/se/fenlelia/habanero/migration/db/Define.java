/*
 * Handles #define lines. A TOK_HASHDEFINE token in the first column starts one. parseSave then
 * lets the parser read the items that follow as its children. Later, rephrase lifts those children
 * up to the define's own father and hangs the define under one of them. moveDefine can then carry
 * a define from one item to another.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class Define extends DbItem
{
   private final Matcher itsMatcher = new Matcher();

   public Define(Database theDb)
   {
      super(theDb, "DEFINE", null);
      // This is the only pattern, at token position 0, that parseMatchStart tests.
      itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_HASHDEFINE });
   }

   @Override
   public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res)
      throws SQLException
   { }

   /**
    * Move the items below the #define up to its father and put the #define
    * below the first of them.
    */
   public boolean rephrase(DbItemParse<? extends DbItem> ip)
   {
      DbItemParse<? extends DbItem> father = ip.getFather();
      ip.setIsProcessed();
      DbItemParse<? extends DbItem> dipa[] = ip.findDown(DbItem.class, 1);
      // With one item or none found there is nothing to lift, and the tree is left unchanged.
      if (dipa.length > 1) {
         for (DbItemParse<? extends DbItem> dip : dipa) {
             // The check skips the define itself, in case findDown includes it in its result.
             if (dip != ip) {
                dip.moveTo(father);
             }
         }
         ip.moveTo(dipa[1]);
      }
      // Returns false, where the base default returns true.
      return false;
   }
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
   public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip)
   {
     // Items inside a define are parsed with the same item kinds that the database item gives for
     // the whole database.
     return ip.getDatabaseItem().parseItems(ip.getDatabase());
   }

   @Override
   public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father,
                              Map<Integer, Object> theExpected)
   {
      // A #define is recognised only in column 1. Anywhere else the result is -2, as for no match.
      if (p.get(0).getColumn() != 1)
         return -2;
      return itsMatcher.match(p, theExpected);
   }

   @Override
   public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
         throws IOException, ParseException
   {
      // Steps past the #define token, so parsing of child items starts right after it.
      i++;
      i = p.parse(i, dip, error);
      // The end index is returned negated, as Default.parseSave also does.
      return -i;
   }
   
   
   /** Move the first #define below orgItem to newItem. */
   public static void moveDefine(DbItemParse<? extends DbItem> orgItem, DbItemParse<? extends DbItem> newItem)
   {
      DbItemParse<? extends DbItem>[] define = orgItem.findDown(Define.class, 1);
      // When orgItem has no define below it, nothing is moved.
      if (define.length > 0) {
         define[0].moveTo(newItem);
      }
   }
   

}
