/*
 * Supports PostgreSQL views. parseSave and rephrase split a create view statement into a view
 * header and a CODE child holding the statement tokens. normalizeFinal attaches an MD5 sum of that
 * code and, when the zdzo table is present, a matching zdzo row. dump reads definitions from
 * pg_views and grants through PostgresqlTable as keyed lines. genDiffAlter uses alter-diff flags
 * and the MD5 sums to decide whether to rewrite or drop a view, and postAlter re-dumps an altered
 * view to build an update storing its new sum.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Code;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.process.Process;
import se.fenlelia.habanero.migration.util.CollectionReader;
import se.fenlelia.habanero.migration.util.CollectionWriter;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlView extends View {
  
  public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item) {
    // Under flag 2 a view counts as changed when there is no diff item, or else when
    // MD5.diffMd5Sum returns true for its name; flag 4 forces the code diff regardless.
    boolean changed = item.isAlterDiff(2);
    if (changed) {
      if (item.getDiffItem() == null) {
        changed = true;
      } else {
        changed = MD5.diffMd5Sum(item, "VIEW", item.getName(), null);
      }
    }
    if (changed || item.isAlterDiff(4)) {
      PostgresqlCode.diffCode(gen, item, 0x0c, "view");
    }
    if (item.isAlterDiff(1)) {
      // Flag 1 emits a drop view followed by the generator's run delimiter.
      gen.write(item, 2 << 28 | 12, null, "drop view " + item.getName() + "\n"
          + gen.getRunDelimiter(), null, 0);
    }
  }

  public String postAlter(final DatabaseConnection conn, final DatabaseParse theDb,
      final String[] item, final PrintWriter error) throws SQLException {
    // Only the view named by the last element of item is dumped, stripped through Process.strip
    // and parsed back into theDb.
    final String viewName = item[item.length - 1];
    final Database db = getDatabase();
    final Parser p = new Parser(db);
    final DbItem tab = db.getDbItemClass("VIEW");
    final List<String> res = new ArrayList<String>();
    tab.dump(theDb, conn, new String[] { viewName }, res);
    CollectionReader rdr = new CollectionReader(res.iterator());
    try {
      final List<String> stripped = new ArrayList<String>();
      final PrintWriter pr = new PrintWriter(new CollectionWriter(stripped));
      Process.strip(new BufferedReader(rdr), pr, 1, false, null);
      pr.flush();
      rdr = new CollectionReader(stripped.iterator());
      p.setStream(new BufferedReader(rdr), null);
      db.parseStatement(theDb, p, null, false, null, error, false);
    } catch (final IOException e) {
    } catch (final ParseException e) {
      throw new RuntimeException(e);
    }

    final DbItemParse<? extends DbItem> view = theDb.findDownId(View.class, viewName, 1);
    String sql = null;
    if (view != null) {
      final DbItemParse<? extends DbItem>[] md5 = view.findDown(MD5.class, 1);
      if (md5.length > 0) {
        // The sum is the first token of the view's MD5 child; single quotes in the name are
        // doubled for the SQL literal.
        sql = "update zdzo set extrainfo = " + md5[0].getTokenSource().get(0).getOrgValue()
            + " where type = 'VIEW' and baseobject = '" + viewName.replace("'", "''")
            + "' and subobject is null";
      } else {
        error.println("no md5 " + viewName);
      }
    } else {
      error.println("no view created for " + viewName);
    }
    // theDb is cleared only after the sum has been read from the parsed view; the result is null
    // when the view or its MD5 child is missing.
    theDb.clear(true);

    return sql;
  }

  public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
    return 0x08000000 | 120;
  }

  public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
    final int order = getGenSrcOrder(item);
    final String sort = getGenSrcSort(item, order);
    // rephrase removed create, so it is prepended here.
    gen.write(item, order, sort, "create " + item.getSource(), "1", 0);
    gen.write(item, order, sort, ";", "9", 0);
  }

  private final Matcher itsMatcher;
  /**
   * Holds only the CODE item class, which parseItems returns.
   */
  private final List<DbItem> itsViewItems = new ArrayList<DbItem>();

  public PostgresqlView(final Database theDb) {
    super(theDb);
    itsViewItems.add(theDb.getDbItemClass("CODE"));
    itsMatcher = new Matcher();
    itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_VIEW });
  }

  @Override
  public void dump(final DatabaseParse database, final DatabaseConnection conn, final String[] object, final List<String> res) throws SQLException {
    ResultSet rs = null;
    DatabaseConnection c2 = null;
    try {
      // A second connection serves dumpGrants while rs is still being read from conn.
      c2 = new DatabaseConnection(database.getDatabaseInfo());
      final String schemaName = database.getSchemaName();
      final StringBuilder sql = new StringBuilder();
      sql.append("select a.viewname, a.viewowner, a.definition");
      sql.append(" from ").append("pg_catalog.pg_views a");
      sql.append(" where 1 = 1");
      sql.append(" and a.schemaname = ?");
      sql.append(" and ").append(DbItem.getSqlDumpObjects("a.viewname", object));
      conn.prepareStatement(sql.toString());
      conn.setString(1, schemaName);
      // Parameter 1 is the schema name; the names in object are bound from 2 on.
      int i = 2;
      i = DbItem.setArg(conn, object, i);
      rs = conn.execute();
      boolean exists = rs.next();
      while (exists) {
        
        final String oldName = rs.getString(1);
        final String viewOwner = rs.getString(2);
        final String text = rs.getString(3);
        int lineno = 1;
        int is = 0;
        // Lines are keyed view/number: 1 for the header, 20000 plus the line number for each
        // definition line, and 9 for the semicolon; a definition select 1\nfrom t gives keys 20001
        // and 20002.
        res.add(oldName + "/1:create view " + oldName + " as");
        for (;;) {
          int inl = text.indexOf('\n', is);
          res.add(oldName + "/" + Integer.toString(20000 + lineno) + ":"
              + text.substring(is, inl > 0 ? inl : text.length()));
          lineno++;
          // Stops at the last line or when a newline ends the text, so a trailing newline adds no
          // empty line.
          if (inl < 0 || inl + 1 >= text.length()) {
            break;
          }
          is = inl + 1;
        }
        PostgresqlTable.dumpGrants(c2, res, schemaName, oldName, viewOwner);
        exists = rs.next();
        res.add(oldName + "/9:;");
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (c2 != null) {
        c2.close();
      }
    }
  }

  @Override
  public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
    final List<Token> tok = ip.getTokenSource();
    if (tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
      tok.remove(0);
    }
    // Drops schema qualifiers: view s.v as ... becomes view v as ..., repeating for each name-dot
    // pair.
    while (tok.size() > 2 && tok.get(2).getToken() == Tokenizer.TOK_POINT) {
      // remove owner
      tok.remove(1);
      tok.remove(1);
    }
    final DbItemParse<? extends DbItem> code = ip.getDatabase().getDbItem().getDbItemClass("CODE")
        .createDbItemParse(ip);
    // fixView sees the full token list; the CODE child receives those full tokens, and the view
    // then keeps only the tokens fixView returned.
    final List<Token> createTok = fixView(ip, tok);
    code.addSource(tok);
    tok.clear();
    tok.addAll(createTok);
    return true;
  }

  @Override
  public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
    final List<Token> tok = ip.getTokenSource();
    tok.get(1).setIsIdentifier(true);
    ip.setName(tok.get(1).getNormalizedValue());
    ip.setId(ip.getName());
  }

  @SuppressWarnings("unchecked")
  @Override
  public void normalizeFinal(final DbItemParse<? extends DbItem> ip) {
    DbItemParse<? extends DbItem> md5;
    final DbItemParse<? extends DbItem>[] md5a = ip.findDown(MD5.class, 1);
    // A single existing MD5 child is reused; otherwise a generated one is created.
    if (md5a.length == 1) {
      md5 = md5a[0];
    } else {
      md5 = getDatabase().getDbItemClass("MD5SUM").createDbItemParse(ip);
      md5.setGenerated('9');
    }
    final MD5Sum md5sum = new MD5Sum();
    final DbItemParse<? extends DbItem>[] code = ip.findDown(Code.class, 1);
    if (code.length > 0) {
      // Only the first CODE child's source feeds the sum; without one, nothing is appended.
      md5sum.append(code[0].getSource());
    }
    final String md5txt = md5sum.getMD5();
    md5.addSource(ip.getTokenizer().setTokenFromString(md5txt));
    final DbItemParse<? extends DbItem> zdzoTab = ip.getDatabase().findDownId(Table.class,
        getDatabase().TABLE_ZDZO, 1);
    // The zdzo row carrying the sum is added only when that table is found; postAlter later
    // updates its extrainfo.
    if (zdzoTab != null) {
      final DbItemParse<? extends DbItem> viewMd = ReferenceMetadata.insertIntoZdzo(ip, "VIEW",
          null, ip.getName(), null, md5txt, false);
      viewMd.setGenerated('9');
    }
  }

  // match kolla om detta är ett view
  @Override
  public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
      final Map<Integer, Object> theExpected) {
    return itsMatcher.match(p, theExpected);
  }

  @Override
  public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
    return itsViewItems;
  }
  
  @Override
  public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser parser, int i,
    final int matchedId, final PrintWriter error) throws IOException, ParseException {
    final int parLev = dip.getParseStartToken().getParLevel();
    Token t = parser.getToken(i);
    dip.addSource(t);
    // Only the first token is added before skipping ahead to view; any tokens between them are not
    // kept in the source.
    for (; t != null; t = parser.getToken(i)) {
      if (t.getToken() == Tokenizer.TOK_VIEW) {
        break;
      }
      i++;
    }
    int starti = i;
    t = parser.getToken(i);
    for (; t != null; i++, t = parser.getToken(i)) {
      // parseMatchInside gets the start token's paren level; a result of 2 ends the statement.
      if (parseMatchInside(parLev, dip, parser, i, this) == 2) {
        break;
      }
    }
    // Tokens from view up to, but not including, the end token are added; the result is minus the
    // position after the end token.
    dip.addSource(parser.toList(starti, i));
    i++;
    return -i;
  }

  public static void doc(final PrintWriter wr) {
    // Delegates to View.doc with the PostgreSQL database name.
    View.doc(wr, Databases.POSTGRESQL.getName(), null);
  }
}
