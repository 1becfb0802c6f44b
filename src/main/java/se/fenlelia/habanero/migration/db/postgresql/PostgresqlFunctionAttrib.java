/*
 * Models one attribute inside a PostgreSQL function header, such as its language, matched as one
 * fixed token followed by a value. It writes no dump or alter output of its own;
 * PostgresqlFunction handles both. For source output it takes its order and sort key from the
 * father function and puts its text inside the function's statement.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.FunctionAttrib;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlFunctionAttrib extends FunctionAttrib {
   /**
    * A single pattern, id 0, of two tokens: a fixed keyword and any value. parseSave reads its
    * length and doc reads its tokens.
    */
   private static final Matcher itsMatcher = new Matcher();
   static {
      itsMatcher.addTokens(0, new int[] {
            16777232, Tokenizer.TOKEN_VAR
      });
   }

   public PostgresqlFunctionAttrib(se.fenlelia.habanero.migration.db.Database theDb) {
      super(theDb);
   }

   public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
      // Handled in function
   }

   @Override
   public String getGenAlterSort(DbItemParse<? extends DbItem> item, int order) {
      // The father function's sort key followed by "/" and this attribute's id, so the attributes
      // sort together with their function.
      return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/" + item.getId();
   }

   public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
      // Handled in function
   }

   public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
      return item.getFather().getDbItem().getGenSrcOrder(item.getFather());
   }

   public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
      int order = getGenSrcOrder(item);
      String sort = item.getFather().getDbItem().getGenSrcSort(item.getFather(), order);
      // The text goes inside the father's statement under key "5"; the function writes its own
      // parts under "1" and "9".
      gen.putInside(item, order, sort, item.getSource(), "5", 0);
   }

   public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
      List<Token> tok = ip.getTokenSource();
      // Id and name are token 0 alone, the keyword; PostgresqlFunction looks up the language
      // attribute by the id "language".
      ip.setId(tok, 0, 1);
      ip.setName(tok, 0, 1);
   }

   @Override
   public int getSort() {
      return 1;
   }

   public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
      return itsMatcher.match(p, theExpected);
   }

   @Override
   public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
         throws IOException, ParseException {
      int starti = i;
      // Takes exactly as many tokens as the matched pattern has, two for id 0, as the source, and
      // returns the next index negated, as PostgresqlFunction.parseSave does.
      int sz = itsMatcher.get(matchedId).length;
      i += sz;
      dip.addSource(p.toList(starti, i));
      return -i;
   }

   /**
    * Writes the attribute grammar as a DocBook screen, with one quoted alternative per pattern
    * separated by "|". Token TOKEN_VAR is shown as "postgresql-value".
    */
   public static void doc(PrintWriter wr) {
      wr.println("<section>");
      wr.println("<screen><![CDATA[");
      // A fresh Database supplies a tokenizer that turns token ids back into keyword text.
      Database db = new Database();
      Tokenizer tk = db.getTokenizer();
      int max = itsMatcher.size();
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < max; i++) {
         sb.setLength(0);
         int[] toka = itsMatcher.get(i);
         // Only the first alternative carries the rule name; the later ones are indented instead.
         if (i == 0) {
            sb.append("postgresql-function-attrib = ");
         } else {
            sb.append("        ");
         }
         sb.append('"');
         for (int ii = 0; ii < toka.length; ii++) {
            if (ii > 0) {
               sb.append(' ');
            }
            if (toka[ii] == Tokenizer.TOKEN_VAR) {
               sb.append("postgresql-value");
            } else {
               Token tok = tk.setTokenFromKeyword(toka[ii]);
               sb.append(tok.getNormalizedValue());
            }
         }
         sb.append('"');
         // Every alternative except the last ends with "|".
         if (i + 1 < max) {
            sb.append(" |");
         }
         wr.println(sb.toString());
      }
      wr.println("]]>");
      wr.println("</screen>");
      wr.println("</section>");
   }
}
