/*
 * Handles per-user settings written as alter user name set key = value. parseSave collects the
 * statement tokens, rephrase drops alter and names the item after the user, and normalize hangs
 * the item under a USER item and reduces its tokens to the value. genDiffSrc rebuilds the
 * statement from the parent's id, the item name and the remaining value tokens; dump reads
 * nothing.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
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
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.db.UserParam;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlUserParam extends UserParam {
  
  public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item) {
  }

  public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
    // Same order value as PostgresqlUser.
    return 1 << 28 | 51;
  }

  public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
    // Relies on normalize: the parent is the USER item whose id is the user name, the name is the
    // setting key and the source holds only the value tokens, so user bob with search_path and
    // value s1 gives alter user bob set search_path = s1.
    gen.write(item, getGenSrcOrder(item), null, "alter user " + item.getFather().getId() + " set " + item.getName() + " = " + item.getSource(), "1", 0);
    gen.write(item, getGenSrcOrder(item), null, ";", "9", 0);
  }

  public PostgresqlUserParam(final Database theDb) {
    super(theDb);
  }

  @Override
  public String getSqlSource() {
    return "#needed\n" + "alter user dzo_user set search_path = dzo_schema;\n";
  }

  @Override
  public void dump(final DatabaseParse database, final DatabaseConnection conn, final String[] object, final List<String> res) throws SQLException {
  }

  private static Matcher itsMatcher = new Matcher();
  static {
    itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_ALTER, Tokenizer.TOK_USER,
        Tokenizer.TOKEN_VAR });
  }

  @Override
  public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
    final List<Token> tok = ip.getTokenSource();
    final int t = tok.get(0).getToken();
    if (t == Tokenizer.TOK_ALTER) {
      tok.remove(0);
      // Token 1 is the user name once alter is removed; without a leading alter the name is left
      // as it was.
      ip.setName(tok, 1, 2);
    }
    return true;
  }

  @Override
  public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
    final List<Token> tok = ip.getTokenSource();

    // at database level: hang the parameter under a user node
    if (ip.getFather() instanceof DatabaseParse){
      // A setting parsed at database level gets a new USER item under the same father, with its id
      // taken from the user name token, and is moved beneath it.
      @SuppressWarnings("unchecked")
      DbItemParse<Table> tab = (DbItemParse<Table>) Database.Factory.createDbItemParse(ip
          .getDatabase().getDbItem().getDbItemClass("USER"), ip.getFather());
      tab.setIsProcessed();
      tab.setId(tok.get(1).getNormalizedValue());
      ip.moveTo(tab);
    }
    // A list that does not start with the user token was already reduced to its value, so the key
    // comes from the existing name; otherwise the key is at index 3 and the value, one token or a
    // list such as "a, b", runs from index 5 on.
    final boolean reduced = tok.get(0).getToken() != Tokenizer.TOK_USER;
    final String key = reduced ? ip.getName() : tok.get(3).getOrgValue();
    final List<Token> value = new ArrayList<Token>(tok.subList(reduced ? 0 : 5, tok.size()));
    // The token list is reduced to the value alone, so repeated normalization takes the
    // reduced branch above.
    tok.clear();
    ip.setId(key);
    ip.setName(key);
    tok.addAll(value);
    // Only for search_path are the value tokens, from index 0 on, marked as schema references.
    if ("search_path".equalsIgnoreCase(key)){
      Token.mark(Tokenizer.MARK_SCHEMA, tok, 0);
    }
    ip.setOutputFormat(520);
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
    i += len;
    dip.addSource(parser.toList(i - len, i));
    Token t = parser.getToken(i);
    // Copies every token up to the statement end and returns -(i + 1) for the end position i.
    while (!dip.getDatabaseItem().isExecute(parser, i, null)) {
      dip.addSource(t);
      i++;
      t = parser.getToken(i);
    }
    return -(i + 1);
  }

}
