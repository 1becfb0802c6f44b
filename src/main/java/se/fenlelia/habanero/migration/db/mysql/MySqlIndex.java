/*
 * Handles MySQL index definitions: it recognises an index in a database, table or column context,
 * turns each form into an "INDEX name ON table (columns)" token list, derives the name and id, and
 * writes create and drop output. parseMatchStart picks the matcher from the father item, and
 * parseSave then collects the tokens up to where the father's parseMatchInside stops returning 0.
 * rephrase rewrites the tokens for table and column forms so they contain an ON token, which
 * normalize, genDiffSrc and genDiffAlter require. When the index is declared at database level,
 * rephrase instead creates a table item and moves the index under it. sameSource compares index,
 * table and column names case-insensitively through MySqlTable.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Constraint;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Index;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.StartEnd;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlIndex extends Index {
  /**
   * The logger is named after Parser rather than after this class.
   */
  private static Logger     log               = Logger.getLogger(Parser.class.getName());
  /**
   * There is one static matcher per parse context; the static block fills each one once, and after
   * that they are only read.
   */
  private static final Matcher itsMatcherDatabase = new Matcher();
  private static final Matcher itsMatcherTable = new Matcher();
  private static final Matcher itsMatcherColumn = new Matcher();

  static {
    // At database level the statement must carry a name: match ids 0 to 3 are KEY, INDEX, UNIQUE
    // KEY and UNIQUE INDEX, each followed by a variable token.
    itsMatcherDatabase.addTokens(0, new int[] { Tokenizer.TOK_KEY, Tokenizer.TOKEN_VAR });
    itsMatcherDatabase.addTokens(1, new int[] { Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR });
    itsMatcherDatabase.addTokens(2, new int[] { Tokenizer.TOK_UNIQUE, Tokenizer.TOK_KEY, Tokenizer.TOKEN_VAR });
    itsMatcherDatabase.addTokens(3, new int[] { Tokenizer.TOK_UNIQUE, Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR });
    // Inside a table or a column only the leading keyword is matched, because the name is optional
    // there and rephrase generates one if it is absent.
    itsMatcherTable.addTokens(0, new int[] { Tokenizer.TOK_INDEX });
    itsMatcherTable.addTokens(1, new int[] { Tokenizer.TOK_KEY });
    itsMatcherTable.addTokens(2, new int[] { Tokenizer.TOK_UNIQUE });
    itsMatcherColumn.addTokens(0, new int[] { Tokenizer.TOK_INDEX });
    itsMatcherColumn.addTokens(1, new int[] { Tokenizer.TOK_KEY });
    itsMatcherColumn.addTokens(2, new int[] { Tokenizer.TOK_UNIQUE });
  }

  public MySqlIndex(se.fenlelia.habanero.migration.db.Database theDb) {
    super(theDb);
    log.fine("create");
  }

  /**
   * Generated items are skipped. For alter difference 6, the token after ON is replaced by the
   * father table's current name and "create" plus the source is written. For difference 3, a drop
   * is written using the diff item's name, or this item's own name when there is no diff item.
   */
  @Override
  public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
    if (item.isGenerated())
      return;
    DbItemParse<? extends DbItem> tab = item.getFather();
    if (item.isAlterDiff(6)) {
      List<Token> tok = item.getTokenSource();
      int onInd = Token.find(tok, 0, Tokenizer.TOK_ON);
      if (onInd < 0)
        throw new RuntimeException("Missing \"on\" in index " + item.getName());
      tok.remove(onInd + 1);
      Tokenizer tk = item.getTokenizer();
      tok.add(onInd + 1, tk.setTokenFromVar(tab.getName()));

      gen.write(item, 10, null, "create " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
    }
    if (item.isAlterDiff(3)) {
      DbItemParse<? extends DbItem> oldItem = item.getDiffItem();
      if (oldItem == null)
        oldItem = item;
      gen.write(item, 536870922, null, "drop index " + oldItem.getName() + " on " + tab.getName() + "\n" + gen.getRunDelimiter(), null, 0);
    }
  }

  /**
   * The same fixed order value is used for every index, and genDiffSrc passes it to the writer.
   */
  @Override
  public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
    return 134217758;
  }

  /**
   * Marks the table token after ON as an identifier and writes "create <source>;". It throws a
   * RuntimeException when there is no ON token.
   */
  @Override
  public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
    if (item.isGenerated())
      return;
    List<Token> tok = item.getTokenSource();
    int onInd = Token.find(tok, 0, Tokenizer.TOK_ON);
    if (onInd < 0)
      throw new RuntimeException("Missing \"on\" in index " + item.getName());
    tok.get(onInd + 1).setIsIdentifier(true);
    gen.write(item, getGenSrcOrder(item), null, "create " + item.getSource() + ";", null, 0);
  }

  @Override
  public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {

  }

  /**
   * Rewrites the tokens by the kind of father: a column, a table, or a database or create
   * statement. Any other father raises a ParseException.
   */
  @Override
  public boolean rephrase(DbItemParse<? extends DbItem> ip) throws ParseException {
    List<Token> tok = ip.getTokenSource();
    Tokenizer tk = ip.getTokenizer();
    DbItemParse<? extends DbItem> father = ip.getFather();
    String name = ip.getName();

    // Column form: a UNIQUE on column col of table t becomes "UNIQUE INDEX name ON t ( col )", and
    // the item moves from the column to the table.
    if (father.getDbItem() instanceof Column) {
      List<Token> t = new ArrayList<>();
      // Only a leading TOK_UNIQUE token is kept; every other original token is dropped when the token
      // list is replaced.
      if (tok.get(0).getToken() == Tokenizer.TOK_UNIQUE)
        t.add(tok.get(0));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_INDEX));
      // Without an explicit name, the name is the table name plus "__I" plus a short sum of the
      // column name, so a column email in table users gives users__I followed by that sum.
      t.add(tk.setTokenFromVar(name == null ? father.getFather().getName() + "__I" + MD5Sum.getShortSum(father.getName(), false, 5)
          : name));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
      t.add(tk.setTokenFromVar(father.getFather().getName()));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
      t.add(tk.setTokenFromVar(father.getName()));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
      // moveTo runs before the token list is replaced, while father still refers to the column,
      // whose getFather is the table.
      ip.moveTo(father.getFather());
      tok.clear();
      tok.addAll(t);
    } else if (father.getDbItem() instanceof Table) {
      // Finds the keyword position: INDEX first, otherwise KEY, otherwise UNIQUE with an INDEX
      // inserted after it. If none of these is present, indIndex stays -1.
      int indIndex = Token.find(tok, 0, Tokenizer.TOK_INDEX);
      List<Token> t = new ArrayList<>();
      if (indIndex < 0) {
        indIndex = Token.find(tok, 0, Tokenizer.TOK_KEY);
        if (indIndex < 0) {
          indIndex = Token.find(tok, 0, Tokenizer.TOK_UNIQUE);
          if (indIndex >= 0) {
            indIndex++;
            tok.add(indIndex, tk.setTokenFromKeyword(Tokenizer.TOK_INDEX));
            // reParent is called on the changed list before findParent reads it.
            Token.reParent(tok);
          }
        }
      }
      int[] par = Token.findParent(tok, 0);
      int indIndxType = Token.find(tok, 0, MySqlTokenizer.TOK_USING);
      // par[0] is moved back to just before the opening parenthesis; tokens are copied up to
      // there, or up to the TOK_USING token if that comes first.
      par[0]--;
      int to = par[0];
      if (indIndxType > 0 && indIndxType < par[0])
        to = indIndxType;

      int ii;
      // Each KEY token is emitted as INDEX, so "KEY k (a)" and "INDEX k (a)" end up with the same
      // keywords.
      for (ii = 0; ii < to; ii++) {
        if (tok.get(ii).getToken() == Tokenizer.TOK_KEY) {
          t.add(tk.setTokenFromKeyword(Tokenizer.TOK_INDEX));
        } else {
          t.add(tok.get(ii));
        }
      }
      // A name is generated only when nothing stands between the keyword and the parenthesis or
      // USING. Trace for "UNIQUE KEY (a)": indIndex is 1 and to is 2, so after UNIQUE INDEX the
      // name is added as the table name plus "__I" plus a sum of the column-list text.
      if (indIndex + 1 == to)
        t.add(tk.setTokenFromVar(name == null ? father.getName() + "__I"
            + MD5Sum.getShortSum(tk.toString(tok, par[0], par[1]), false, 5) : name));
      // Any tokens from USING up to the parenthesis follow the name.
      for (; ii < par[0]; ii++)
        t.add(tok.get(ii));
      // Table tokens "TOK_ON table" are inserted before the column list, then the rest of the
      // original tokens follow unchanged.
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
      t.add(tk.setTokenFromVar(father.getName()));
      for (; ii < tok.size(); ii++)
        t.add(tok.get(ii));
      tok.clear();
      tok.addAll(t);
    }

    else if (father.getDbItem() instanceof MySqlCreate || father.getDbItem() instanceof se.fenlelia.habanero.migration.db.Database) {
      // Database form, "create index i on t (a)": a table item is created under the father and
      // marked processed, its id is taken from the token after ON, and the index is moved below
      // it.
      DbItemParse<Table> tab = (DbItemParse<Table>) se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(ip.getDatabase().getDbItem().getDbItemClass("TAB"),
          father);
      tab.setIsProcessed();
      int onInd = Token.find(tok, 0, Tokenizer.TOK_ON);
      if (onInd < 0)
        throw new ParseException("Missing \"on\" in index", tok.get(0), ip);
      tok.get(onInd + 1).setIsIdentifier(true);
      tab.setId(tok.get(onInd + 1).getNormalizedValue());

      ip.moveTo(tab);
    } else {
      throw new ParseException("Wrong type on father", tok.get(0), ip);
    }
    return true;
  }

  @Override
  public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
    List<Token> tok = ip.getTokenSource();
    // Every TOK_ASC token is removed before naming, so it never takes part in the name or the id.
    int i = Token.find(tok, 0, Tokenizer.TOK_ASC);
    while (i >= 0) {
      tok.remove(i);
      i = Token.find(tok, 0, Tokenizer.TOK_ASC);
    }
    int onInd = Token.find(tok, 0, Tokenizer.TOK_ON);
    if (onInd < 0)
      throw new RuntimeException("Missing \"on\" i index" + ip.getTokenizer().toString(tok));
    tok.get(onInd - 1).setIsIdentifier(true);
    ip.setName(tok, onInd - 1, onInd);

    int[] paren = Token.findParent(tok, 0);
    Tokenizer tk = ip.getTokenizer();
    ip.setId(tk.toString(tok, paren[0] - 1, paren[1] + 1) + ";" + ip.getName());
  }

  @Override
  public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
    if (father.getDbItem() instanceof Constraint || father.getDbItem() instanceof MySqlCreate)
      father = father.getFather();
    if (father.getDbItem() instanceof se.fenlelia.habanero.migration.db.Database)
      return itsMatcherDatabase.match(p, theExpected);
    if (father.getDbItem() instanceof Table)
      return itsMatcherTable.match(p, theExpected);
    if (father.getDbItem() instanceof Column)
      return itsMatcherColumn.match(p, theExpected);
    return -2;
  }

  /**
   * Advances from the token after the start for as long as the father's parseMatchInside returns 0
   * at the start token's parenthesis level, and stops at the first other result or at the end of
   * the tokens. It stores the tokens from the start index to the stop index as the source and
   * returns the negated stop index.
   */
  @Override
  public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException,
      ParseException {
    int starti = i;
    int parLev = dip.getParseStartToken().getParLevel();
    i++;

    for (Token t = p.getToken(i);
        t != null && dip.getFather().getDbItem().parseMatchInside(parLev, dip.getFather(), p, i, this) == 0;
        i++, t = p.getToken(i)) {
    }
    dip.addSource(p.toList(starti, i));
    return -i;
  }

  /**
   * Builds the token positions to compare: entry 0 is the name after INDEX, entry 1 is the table
   * two before par0[0], and each further entry is the start of one comma-separated column. For
   * "INDEX i ON t (a, b)" the array holds 4 entries. Without a parenthesis or an INDEX token, or
   * when MySqlTable returns null, the base comparison is used.
   */
  @Override
  public boolean sameSource(DbItemParse<? extends DbItem> theOld, DbItemParse<? extends DbItem> theNew) {
    List<Token> tok = theNew.getTokenSource();
    int par0[] = Token.findParent(tok, 0);
    int iIndex = Token.find(tok, 0, Tokenizer.TOK_INDEX);
    if (par0 != null && iIndex >= 0) {
      List<Long> l1 = Token.splitComma(par0[0], par0[1], tok);
      int[] tabInd = new int[l1.size() + 2];
      tabInd[0] = iIndex + 1; //index name
      tabInd[1] = par0[0] - 2; // table name
      for (int i = 0; i < l1.size(); i++) {
        tabInd[2 + i] = StartEnd.getStart(l1.get(i));
      }
      Boolean r = MySqlTable.compareSourceTableNameCaseInsensitive(theOld, theNew, tabInd);
      if (r == null)
        return super.sameSource(theOld, theNew);
      return r;
    }
    return super.sameSource(theOld, theNew);
  }
}
