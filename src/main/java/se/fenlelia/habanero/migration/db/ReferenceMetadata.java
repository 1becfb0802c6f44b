/*
 * Handles #referencedata directives, which declare a table's reference data, and stores each
 * declaration as a row of the metadata table. Parsing starts at TOK_HASHREFERENCEDATA and takes
 * the rest of that source line. rephrase strips the directive tokens and wraps the item in a new
 * table item named by the first token. normalize makes sure a table father exists, turns the
 * declaration into an insert built by insertIntoZdzo, and removes itself. dump reads a declaration
 * back from the metadata table, and the genRefdata methods rebuild the directive for source or XML
 * output. Static helpers build metadata inserts and the metadata table's DDL.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.IReferenceData;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class ReferenceMetadata extends DbItem implements IReferenceData {
   private static Logger log = Logger.getLogger(ReferenceMetadata.class.getName());
   /**
    * The literal index 4, used in genRefdataSrc and genRefdataXml to read the object element of a
    * reference-data source, has the same value as TOKIND_OBJECT.
    */
   public static final int TOKIND_TYPE = 0;
   public static final int TOKIND_SUBTYPE = 2;
   public static final int TOKIND_OBJECT = 4;
   public static final int TOKIND_SUBOBJECT = 6;
   public static final int TOKIND_SEQNO = 8;

   public static final String TYPE_ENUM = "ENUM";
   public static final String TYPE_BASECLASS = "BASECLASS";

   /**
    * One matcher is shared by all instances and filled once in the static block below.
    */
   private static final Matcher itsMatcher = new Matcher();

   static {
      // An item starts with token TOK_HASHREFERENCEDATA; see parseMatchStart.
      itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_HASHREFERENCEDATA });
   }

   public ReferenceMetadata(final Database theDb) {
      super(theDb, "REFMETA", "ReferenceMetadata", 2);
      log.fine("create");
   }

   @Override
   public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
      // Dump metadata table
      final String tabName = getDatabase().TABLE_ZDZO;
      List<Token> tok = null;
      ResultSet rs = null;
      try {
         final StringBuilder sb = new StringBuilder();
         sb.append("select info from ");
         sb.append(database.getDumpObject(tabName));
         sb.append(" where type = ?");
         sb.append(" and baseobject = ?");
         c.prepareStatement(sb.toString());
         c.setString(1, getDbType());
         c.setString(2, tabName);
         rs = c.execute();
         while (rs.next()) {
            final String info = rs.getString(1);
            tok = Parser.parse(database.getTokenizer(), info);
         }
      } catch (final SQLException e) {
        // No info
      } finally {
         if (rs != null) {
            rs.close();
         }
      }
      if (tok != null) {
         ReferenceData.dumpReferenceData(database, c, tok, res, false);
      }
   }

   @Override
   public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
      final List<Token> tok = ip.getTokenSource();
      // Every leading directive token is removed. At least one token must remain, because index 0
      // is read next.
      while (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_HASHREFERENCEDATA) {
         tok.remove(0);
      }
      // A quoted body is parsed again so the table name and options become separate tokens.
      if (tok.get(0).getToken() == Tokenizer.TOKEN_STRING) {
         // Recompile string
         final Tokenizer tk = ip.getTokenizer();
         final String s = tok.get(0).getValue();
         tok.clear();
         tok.addAll(Parser.parse(tk, s));
      }
      final DatabaseParse db = ip.getDatabase();
      // Table name is always first element in tok
      DbItemParse<? extends DbItem> tab = Database.Factory.createDbItemParse(db.getDbItem().getDbItemClass("TAB"), ip.getFather());
      tok.get(0).setIsIdentifier(true);
      tab.setName(tok.get(0).getNormalizedValue());
      tab.setId(tab.getName());
      tab.setIsProcessed();
      ip.moveTo(tab);
      // Hoist up all defines
      Define.moveDefine(ip, tab);
      return true;
   }

   @Override
   public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
      final List<Token> tok = ip.getTokenSource();
      final DatabaseParse db = ip.getDatabase();
      final Tokenizer tk = db.getTokenizer();
      DbItemParse<? extends DbItem> father = ip.getFather();
      // Reparses a quoted body, as rephrase does, for items that reach normalize with their tokens
      // still in one string.
      if (tok.get(0).getToken() == Tokenizer.TOKEN_STRING) {
         // Recompile string
         final String s = tok.get(0).getValue();
         tok.clear();
         tok.addAll(Parser.parse(tk, s));
      }
      tok.get(0).setIsIdentifier(true);
      // When the father is not a table, defines move to the old father first. A generated table
      // item ('A') is then created under it, named by the first token, with source tokens TABLE
      // and the metadata table variable, and ip moves beneath it.
      if (!(father.getDbItem() instanceof Table)) {
         // Create missing table
         Define.moveDefine(ip, father);
         father = Database.Factory.createDbItemParse(db.getDbItem().getDbItemClass("TAB"), father);
         father.setName(tok.get(0).getNormalizedValue());
         father.setId(father.getName());
         father.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_TABLE));
         father.addSource(tk.setTokenFromVar(getDatabase().TABLE_ZDZO));
         father.setGenerated('A'); // Tag as generated
         ip.moveTo(father);
      }
      // Rephrase to itself
      final String info = tk.toStringAll(tok, 512);
      insertIntoZdzo(father, getDbType(), null, father.getName(), null, info, true);
      ip.remove();
   }

   @Override
   public int getSort() {
      return 8;
   }

   @Override
   public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
      // Throws every time: a source order is never expected to be asked for this kind.
      throw new RuntimeException("Should not happen " + getClass());
   }

   @Override
   public void genRefdataSrc(final GenSrc gen, final DbItemParse<? extends DbItem> refData, final DbItemParse<? extends DbItem> info) {
      // Copy item id and name
      final DbItemParse<? extends DbItem> cpItem = refData.copyObject();
      // Build two levels of fathers
      final DatabaseParse db = refData.getDatabase();
      final DbItemParse<? extends DbItem> tab = Database.Factory.createDbItemParse(db.getDatabaseItem().getDbItemClass("TAB"), db);
      // Table name is the object element of the reference data source
      tab.setName(refData.getTokenSource().get(4).getValue());
      tab.setId(tab.getName());
      cpItem.moveTo(tab);
      // Add directive for generation
      gen.write(tab, 134217799, null, "#referencedata " + info.getTokenSource().get(0).getNormalizedValue(), "0",
            0);
      // Remove extra connection to father item
      tab.remove();
   }

   @Override
   public String getGenXmlSort(final DbItemParse<? extends DbItem> item, final int order) {
      // The requested order is ignored and 82 is always used.
      return super.getGenXmlSort(item, 82);
   }

   @Override
   public void genRefdataXml(final GenXml gen, final DbItemParse<? extends DbItem> refData, final DbItemParse<? extends DbItem> info) {
      // Build two levels of fathers
      final DatabaseParse db = refData.getDatabase();
      // Change to work on a ReferenceMetadata item
      final DbItemParse<? extends DbItem> cpItem = Database.Factory.createDbItemParse(this, db);
      // Make a reference metadata with the information needed
      cpItem.setId("");
      cpItem.setName("");
      cpItem.getTokenSource().clear();
      cpItem.addSource(info.getTokenSource());
      // Add extra levels of fathers
      final DbItemParse<? extends DbItem> tab = Database.Factory.createDbItemParse(db.getDatabaseItem().getDbItemClass("TAB"), db);
      // Table name is the object element of the reference data source
      tab.setName(refData.getTokenSource().get(4).getValue());
      tab.setId(tab.getName());
      cpItem.moveTo(tab);
      // Build the real data file
      cpItem.getDbItem().genDiffXml(gen, cpItem);
      tab.remove();
   }

   @Override
   public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer , Object> theExpected) {
      return itsMatcher.match(p, theExpected);
   }

   @Override
   public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error)
         throws IOException, ParseException {
      // Adds every token from index i that is on the same line as token i, which must not be null.
      // Example: i = 10 with three tokens on that line adds 10, 11 and 12 and returns -13. The
      // negative value is the index of the first token on the next line.
      int ii = i;
      // Read the whole line
      Token t = p.getToken(ii);
      final int line = t.getLine();
      while (t != null && t.getLine() == line) {
         dip.addSource(t);
         t = p.getToken(++ii);
      }
      // Abort on this line
      return -ii;
   }

   /**
    * Shortest form: passes null extra info to the next overload.
    */
   public static DbItemParse<? extends DbItem> insertIntoZdzo(final DbItemParse<? extends DbItem> item, final String theType, final String theSubtype,
         final String theBaseobject,
         final String theSubobject, final String theInfo, final boolean history) {
      return insertIntoZdzo(item, theType, theSubtype, theBaseobject, theSubobject, theInfo, null, history);
   }

   /**
    * Passes seqno -1, which the full form writes as NULL.
    */
   public static DbItemParse<? extends DbItem> insertIntoZdzo(final DbItemParse<? extends DbItem> item, final String theType, final String theSubtype,
         final String theBaseobject,
         final String theSubobject, final String theInfo, final String theExtrainfo, final boolean history) {
      return insertIntoZdzo(item, theType, theSubtype, theBaseobject, theSubobject, -1, theInfo, null, history);
   }

   /**
    * Uses the item's own database item, so item must not be null in this form.
    */
   public static DbItemParse<? extends DbItem> insertIntoZdzo(final DbItemParse<? extends DbItem> item, final String theType, final String theSubtype,
         final String theBaseobject,
         final String theSubobject, final int seqno, final String theInfo, final String theExtrainfo, final boolean history) {
      return insertIntoZdzo(item, item.getDatabaseItem(), theType, theSubtype, theBaseobject, theSubobject, seqno, theInfo, null, history);
   }

   /**
    * Builds an insert into the metadata table over the columns refdata, type, subtype, baseobject,
    * subobject, seqno, info, an optional extrainfo, and history_stampvalue. item may be null; when
    * given, its directives and defines move onto the insert. The item is returned to the caller.
    */
   public static DbItemParse<? extends DbItem> insertIntoZdzo(final DbItemParse<? extends DbItem> item, final Database db, final String theType, final String theSubtype,
         final String theBaseobject,
         final String theSubobject, final int seqno, final String theInfo, final String theExtrainfo, final boolean history) {
      // The reference to the item is optional
      DatabaseParse root = null;
      if (item != null) {
         root = item.getDatabase();
      }
      // Create a new reference data item to insert
      final Tokenizer tk = db.getTokenizer();
      final DbItemParse<? extends DbItem> insert = Database.Factory.createDbItemParse(db.getDbItemClass("REFDATA"), root);
      if (item != null) {
         item.moveDirective(insert);
         Define.moveDefine(item, insert);
      }
      // Add table and columns
      final List<Token> t = insert.getTokenSource();
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_INSERT));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_INTO));
      t.add(tk.setTokenFromVar(db.TABLE_ZDZO));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
      t.add(tk.setTokenFromVar(db.COLUMN_REFDATA));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      t.add(tk.setTokenFromVar(db.COLUMN_TYPE));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      t.add(tk.setTokenFromVar(db.COLUMN_SUBTYPE));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      t.add(tk.setTokenFromVar(db.COLUMN_BASEOBJECT));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      t.add(tk.setTokenFromVar(db.COLUMN_SUBOBJECT));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      t.add(tk.setTokenFromVar(db.COLUMN_SEQNO));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      t.add(tk.setTokenFromVar(db.COLUMN_INFO));
      // The extrainfo column and its value are added under the same null check, so the column list
      // and the value list always have the same length.
      if (theExtrainfo != null) {
         // Only add if set
         t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
         t.add(tk.setTokenFromVar(db.COLUMN_EXTRAINFO));
      }
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      t.add(tk.setTokenFromVar("history_stampvalue"));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
      // Add values
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_VALUES));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
      // Add refdata
      t.add(tk.setTokenFromString("1"));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      // Add type, subtype, baseobject, subobject
      t.add(tk.setTokenFromString(theType));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      // A null subtype, null subobject or negative seqno each becomes keyword TOK_NULL instead of a
      // string.
      if (theSubtype == null) {
         t.add(tk.setTokenFromKeyword(Tokenizer.TOK_NULL));
      } else {
         t.add(tk.setTokenFromString(theSubtype));
      }
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      t.add(tk.setTokenFromString(theBaseobject));
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      if (theSubobject == null) {
         t.add(tk.setTokenFromKeyword(Tokenizer.TOK_NULL));
      } else {
         t.add(tk.setTokenFromString(theSubobject));
      }
      // Add seqno and info
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      if (seqno < 0) {
         t.add(tk.setTokenFromKeyword(Tokenizer.TOK_NULL));
      } else {
         // A non-negative seqno is written as a bare number token rather than as a string.
         t.add(tk.setToken(Integer.toString(seqno)));
      }
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      t.add(tk.setTokenFromString(theInfo));
      if (theExtrainfo != null) {
         // Only add if set
         t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
         t.add(tk.setTokenFromString(theExtrainfo));
      }
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
      // Add default history value
      if (history) {
         final Column col = (Column) db.getDbItemClass("COL");
         t.add(tk.setTokenFromString(col.getTimestampValue()));
      } else {
         t.add(tk.setTokenFromKeyword(Tokenizer.TOK_NULL));
      }
      t.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
      return insert;
   }

   /**
    * The id is used, or the name when the id is null. It is compared with the metadata table name
    * ignoring case.
    */
   public static final boolean isMetadataTable(final DbItemParse<? extends DbItem> item) {
      final Database dbi = item.getDbItem().getDatabase();
      final String tabName = dbi.TABLE_ZDZO;
      return tabName.equalsIgnoreCase(item.getId() == null ? item.getName() : item.getId());
   }

   /**
    * Builds the metadata table's DDL. The annotation comments mark type, subtype, refdata,
    * baseobject, subobject and seqno as key columns, and seqno takes the SQL type mapped from
    * Short. extraCols is appended just before the closing parenthesis, so it must begin with a
    * comma.
    */
   protected String getSqlSource(final String tableName, final String extraCols) {
      final Database db = getDatabase();
      final Column col = (Column) db.getDbItemClass("COL");
      StringBuilder sb = new StringBuilder();
      sb.append("create table ");
      sb.append(tableName);
      sb.append("(");
      sb.append("  /*@Annotate: jpa:@Id*/ type\tvarchar(10) not null");
      sb.append("  /*@Annotate: jpa:@Id*/,subtype\tvarchar(25)");
      sb.append("  /*@Annotate: jpa:@Id*/,refdata\tchar(1) not null");
      sb.append("  /*@Annotate: jpa:@Id*/,baseobject\tvarchar(135) not null");
      sb.append("  /*@Annotate: jpa:@Id*/,subobject\tvarchar(135)");
      sb.append("  /*@Annotate: jpa:@Id*/,seqno ");
      sb.append(col.javaToSqlDatatype(Short.class));
      sb.append("  ,info\tvarchar(1000)");
      sb.append("  ,extrainfo\tvarchar(255)");
      sb.append("  ,history_stampvalue\tvarchar(255)");
      if (extraCols != null) {
         sb.append(extraCols);
      }
      sb.append(");\n");
      return sb.toString();
   }

   /**
    * Emits, in order: the table DDL; a unique index named "<table>_i1" on type, subtype,
    * baseobject, subobject and seqno; a "#protect <table>_history" line unless this class name
    * ends in "_Prof"; a view of type and baseobject for rows with refdata '1' and type 'PASSWORD';
    * and a select grant on that view to public.
    */
   public String getSqlSources() {
      final Database dbi = getDatabase();
      final String tableName = dbi.TABLE_ZDZO;
      final String viewName = dbi.VIEW_ZDZO;
      final Table table = (Table) dbi.getDbItemClass("TAB");
      final StringBuilder sb = new StringBuilder().append(getSqlSource(tableName, null));
      sb.append("create unique index ");
      sb.append(dbi.TABLE_ZDZO);
      sb.append("_i1 on ");
      sb.append(dbi.TABLE_ZDZO);
      sb.append("(type, subtype, baseobject, subobject,seqno);\n");
      sb.append(getClass().getName().endsWith("_Prof") ? "" : "#protect " + dbi.TABLE_ZDZO + "_history\n");
      sb.append("create view ");
      sb.append(viewName);
      sb.append("(type,baseobject) as select type, baseobject from ");
      sb.append(tableName);
      sb.append(" where refdata = '1' and type = 'PASSWORD';\n");
      sb.append(table.grantToPublic("select", viewName));
      sb.append("\n");
      return sb.toString();
   }

   /**
    * The key columns in this directive are the same five as in the unique index, and the
    * discriminate condition matches the refdata value written by insertIntoZdzo.
    */
   public static String getSqlSourceReferenceMetadata() {
      return "#referencedata zdzo key=(type,subtype,baseobject,subobject,seqno) discriminate=(refdata = '1') history=(history_stampvalue, zdzo_history, state, changed)\n";
   }
}
