/*
 * Handles MySQL stored procedures. It recognises them by the PROCEDURE keyword, lets
 * MySqlCodeAttrib collect the attributes, comment and code body, names each procedure by the token
 * after PROCEDURE, and reads existing procedures through a connection. Source output wraps the
 * create statement in a "delimiter defineCode" block. Alter output drops and recreates the
 * procedure with an empty body, then calls MySqlCode.diffCode.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Procedure;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlProcedure extends Procedure {
  /**
   * Unlike the static matchers in MySqlIndex, each instance builds its own matcher and item lists.
   */
  private final Matcher  itsMatcher = new Matcher();
  private final List<DbItem> itsSubItems;
  private final List<DbItem> itsCodeItems;

  public MySqlProcedure(se.fenlelia.habanero.migration.db.Database theDb) {
    super(theDb);
    // A procedure starts on the TOK_PROCEDURE token.
    itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_PROCEDURE });

    // itsSubItems holds the CODEATTRIB and COMMENT item types and itsCodeItems holds CODE; both
    // lists are only passed to MySqlCodeAttrib.parseSaveBaseItem.
    itsSubItems = new ArrayList<>();
    addParseDbItem(itsSubItems, "CODEATTRIB");
    addParseDbItem(itsSubItems, "COMMENT");
    itsCodeItems = new ArrayList<>();
    addParseDbItem(itsCodeItems, "CODE");
  }

  @Override
  public boolean subObjectChanged(DbItemParse<? extends DbItem> item) {
    return MySqlCode.codeObjectChanged(item);
  }

  @Override
  public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
    if (item.isAlterDiff(6)) {
      if (!item.isAlterDiff(4)) // in the case of new procedure, do not drop it before creation.
        gen.write(item, 3, null, "drop procedure " + item.getName() + "\n" + gen.getRunDelimiter(), "0", 0);
      // Both statements use order slot 3; the drop carries "0" and the create carries "1", and the
      // create has an empty begin/end body.
      gen.write(
          item,
          3,
          null,
          "create " + item.getSource() + "\n" +
              "begin\nend;\n" +
              gen.getRunDelimiter(), "1", 0);
    }

   
    // This runs whether or not a create was written above.
    MySqlCode.diffCode(gen, item, 13, "procedure");

  }

  @Override
  public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
    return 134217848;
  }

  @Override
  public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
        // The opening delimiter line and the create share one order value, while the closing
        // "defineCode" and "delimiter ;" line uses the larger value 134217918.
        gen.write(item, 134217848, null, "delimiter defineCode", "1",0);
        gen.write(item, 134217848, null, "create " + item.getSource(), "2",0);
        gen.write(item, 134217918, null, "defineCode\ndelimiter ;\n", "9",0);
  }

  /**
   * When no names are given, the names come from column 2 of "show procedure status". Each output
   * line is "name/key:text", where the key is 10000 plus a counter that starts at 10.
   */
  @Override
  public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
    Object[] objs = null;
    ResultSet rs = null;
    try {
      if (object == null || object.length == 0) {
        List<String> v = new ArrayList<>();
        c.prepareStatement("show procedure status");
        rs = c.execute();
        while (rs.next()) {
          v.add(rs.getString(2));
        }
        objs = v.toArray();
      } else {
        objs = object;
      }
    } finally {
      if (rs != null)
        rs.close();
    }
    try {
      for (int i = 0; i < objs.length; i++) {
        try {
          long ii = 10;
          c.prepareStatement("show create procedure " + objs[i]);
          rs = c.execute();
          while (rs.next()) {
            String s = rs.getString(3);
            // A null create text is recorded as a single #error line in place of the body.
            if (s == null) {
              res.add(objs[i] + "/" + (ii++ + 10000L) + ":#error Not enough permissions to read mysql.proc;");
            } else {
              String[] s2 = s.split("\n");
              for (int j = 0; j < s2.length; j++)
                res.add(objs[i] + "/" + (ii++ + 10000L) + ":" + s2[j]);
            }
          }
          // The header lines get keys 10000 and 10001, below the first body key of 10010, and the
          // closing lines continue the counter. For a three-line body the keys are 10010 to 10012,
          // then 10013 and 10014.
          res.add(objs[i] + "/" + 10000L + ":" + "-- Procedure " + objs[i]);
          res.add(objs[i] + "/" + 10001L + ":" + "delimiter defineCode");
          res.add(objs[i] + "/" + (ii++ + 10000L) + ":" + "defineCode");
          res.add(objs[i] + "/" + (ii++ + 10000L) + ":" + "delimiter ;");
        } catch (SQLException e) {
          // Error code 1305 skips just this procedure, and any other SQLException is rethrown.
          if (e.getErrorCode() != 1305)
            throw e;
        }
      }
    } finally {
      if (rs != null)
        rs.close();
    }
  }

  /**
   * A null token list leaves the item without a name or id. Otherwise token 1 is the name, its
   * identifier flag is cleared, and the id equals the name.
   */
  @Override
  public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
    List<Token> tok = ip.getTokenSource();
    if(tok==null)
      return;
    tok.get(1).setIsIdentifier(false);
    ip.setName(tok.get(1).getNormalizedValue());
    ip.setId(ip.getName());
  }

  @Override
  public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
    return itsMatcher.match(p, theExpected);
  }

  @Override
  public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException,
     ParseException {
    return MySqlCodeAttrib.parseSaveBaseItem(dip, p, i, matchedId, itsCodeItems, itsSubItems, error);
  }
}
