/*
 * Models PostgreSQL users. parseMatchStart recognises create user statements and parseSave
 * collects their tokens. rephrase and normalize turn them into an item named after the user, and
 * genDiffSrc writes that item back as a create statement. dump reads roles, their settings and,
 * where readable, passwords from the system catalogs into keyed text lines.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.User;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlUser extends User {
  /**
   * Writes nothing, so a changed user gives no alter output from this class.
   */
  public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item) {
  }

  public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
    return 1 << 28 | 51;
  }

  public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
    // rephrase strips create from the token source, so it is prepended here; the body and the
    // closing semicolon are written separately with the same order value.
    gen.write(item, getGenSrcOrder(item), null, "create " + item.getSource(), "1", 0);
    gen.write(item, getGenSrcOrder(item), null, ";", "9", 0);
  }

  /**
   * Filled in the constructor with the USER_ATTR item class and returned by parseItems as the
   * items that may follow a create user header.
   */
  private final List<DbItem> itsItems = new ArrayList<DbItem>();

  public PostgresqlUser(final Database theDb) {
    super(theDb);
    addParseDbItem(itsItems, "USER_ATTR");
  }

  @Override
  public String getSqlSource() {
    return "#needed\n" + "create user dzo_user;\n";
  }

  @Override
  public void dump(final DatabaseParse database, final DatabaseConnection conn, final String[] object, final List<String> res) throws SQLException {
    ResultSet rs = null;
    try {
      conn.prepareStatement("select a.rolname,a.rolconfig from pg_roles a where 1 = 1");
      rs = conn.execute();
      while (rs.next()) {
        final String aUser = rs.getString(1);
        final String config = rs.getString(2);
        // Each line is keyed by role name and a number after &: 10 for the create line, 13 for a
        // password, 19 for the closing semicolon, and 2 followed by a scan position for each
        // setting.
        res.add(aUser + "&10:create user " + aUser);
        if (config != null) {
          dumpWriteConfig(res, aUser, config);
        }
        res.add(aUser + "&19:;");
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
    }
    // A failure reading pg_shadow ends the method normally, so the role lines already added are
    // kept.
    try {
      conn.prepareStatement("select a.usename,a.password from pg_shadow a where 1 = 1");
      rs = conn.execute();
      while (rs.next()) {
        final String aUser = rs.getString(1);
        final String password = rs.getString(2);
        if (password != null) {
          res.add(aUser + "&13:  password '" + password + "'");
        }
      }
    } catch (final SQLException e) {
      // passwords are left out of the dump
      return;
    } finally {
      if (rs != null) {
        rs.close();
      }
    }
  }

  private void dumpWriteConfig(final List<String> res, final String user, final String config) {
    // Starting at 1 and stopping before the last character skips the braces of the rolconfig array
    // literal.
    for (int i = 1; i < config.length() - 1; i++) {
      final String aConfig;
      // A quoted element runs to the next quote; i is left on the comma after it, which the loop
      // increment then skips.
      if (config.charAt(i) == '"') {
        final int j = config.indexOf('"', i + 1);
        aConfig = config.substring(i + 1, j);
        i = j + 1;
      } else {
        // For {search_path=x,work_mem=4MB}: from i=1 the comma is at 14, giving search_path=x and
        // key &214; from i=15 there is no comma, so j is the closing brace at 27, giving
        // work_mem=4MB and key &227.
        int j = config.indexOf(',', i + 1);
        if (j < 0) {
          j = config.length() - 1;
        }
        aConfig = config.substring(i, j);
        i = j;
      }
      res.add(user + "&2" + Integer.toString(i) + ":alter user " + user + " set " + aConfig + ";");
    }
  }

  private static Matcher itsMatcher = new Matcher();
  static {
    itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_USER, Tokenizer.TOKEN_VAR });
  }

  @Override
  public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
    final List<Token> tok = ip.getTokenSource();
    final int t = tok.get(0).getToken();
    if (t == Tokenizer.TOK_CREATE) {
      tok.remove(0);
    }
    // Once an optional create is dropped, token 1 is the user name, which becomes the item name.
    tok.get(1).setIsIdentifier(true);
    ip.setName(tok, 1, 2);
    return true;
  }

  @Override
  public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
    final List<Token> tok = ip.getTokenSource();
    final Token t = tok.get(1);
    // The name token is marked as a user reference, and its normalized value becomes both name and
    // id.
    Token.mark(Tokenizer.MARK_USER, tok, 1);
    t.setIsIdentifier(true);
    ip.setName(t.getNormalizedValue());
    ip.setId(ip.getName());
    ip.setOutputFormat(520);
  }

  @Override
  public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
    return itsItems;
  }

  @Override
  public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
      final Map<Integer, Object> theExpected) {
    return itsMatcher.match(p, theExpected);
  }

  @Override
  public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser parser, int i,
      final int matchedId, final PrintWriter error) throws IOException, ParseException {
    final int len = itsMatcher.get(matchedId).length;
    final int startTok = parser.getToken(i).getToken();
    i += len;
    dip.addSource(parser.toList(i - len, i));
    Token t = parser.getToken(i);
    if (startTok == Tokenizer.TOK_CREATE) {
      // With create, a header followed directly by a statement end has nothing nested; otherwise
      // parser.parse reads the nested attributes into dip.
      if (dip.getDatabaseItem().isExecute(parser, i, null)) {
      } else {
        i = parser.parse(i, dip, error);
      }
    } else {
      // Without create, every token up to the statement end is copied into the source.
      while (!dip.getDatabaseItem().isExecute(parser, i, null)) {
        dip.addSource(t);
        i++;
        t = parser.getToken(i);
      }
    }
    // The end position is returned negated and offset by one: an end token at 12 gives -13.
    return -(i + 1);
  }

}
