package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.DatabaseInfo;
import se.fenlelia.habanero.migration.IParse;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenJava;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.CollectionWriter;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * ItemParse Class is used for object which can be parse in to a tree structure.
 *
 */
public abstract class DbItem implements IParse, Comparable<DbItem>
{
  /**
   * Diagnostic trace only; the constructor logs each item class it creates at FINE level.
   */
  private static final Logger     log                  = Logger.getLogger(DbItem.class.getName());

  /**
   * Field indexes into a split sort key; FIELD_MAX and FIELD_SOURCE share index 8, so the source
   * field is the one past the fixed fields.
   */
  public static final int         FIELD_SORT           = 0;
  public static final int         FIELD_GENERATED      = 1;
  public static final int         FIELD_TYPE           = 2;
  public static final int         FIELD_SUBSORT        = 3;
  public static final int         FIELD_NAME           = 4;
  public static final int         FIELD_FILENAME       = 5;
  public static final int         FIELD_LINE           = 6;
  public static final int         FIELD_COLUMN         = 7;
  public static final int         FIELD_MAX            = 8;
  public static final int         FIELD_SOURCE         = 8;

  /**
   * Format flags are single bits and can be OR-ed together; the type bits sit above bit 8 so they
   * never overlap them.
   */
  public static final int         FORMAT_SPACE               = 1;
  public static final int         FORMAT_COMMENT             = 1 << 1;
  public static final int         FORMAT_SKIP_INITIAL_SPACE  = 1 << 2;
  public static final int         FORMAT_MARKER              = 1 << 3;

  /**
   * Mask over bits 8 to 11 that selects the format type, such as FORMAT_TYPE_ORIGINAL or
   * FORMAT_TYPE_NORMALIZED.
   */
  public static final int         FORMAT_TYPE_BITS           = 15 << 8;
  public static final int         FORMAT_TYPE_ORIGINAL       =  1 << 8;
  public static final int         FORMAT_TYPE_NORMALIZED     =  2 << 8;

  /**
   * The generated markers are compared as characters, so ' ' sorts before '9', which sorts before
   * 'A' and 'B'.
   */
  public static final char        GENERATED_SRC        = ' ';
  public static final char        GENERATED_GEN        = '9'; 
  public static final char        GENERATED_NEEDED     = 'A'; 
  public static final char        GENERATED_SWAP       = 'B';  

  /** Sort order when creating the Jdbc connection to the database. */
  public static final int         SORT_JDBC            = 21;
  /** Sort order for the ZDZO table. */
  public static final int         SORT_ZDZO            = 22;

  /** Sort order for the engine specific information. */
  public static final int         SORT_ENGINE_INFO     = 20;

  /** Sort order when a database itself is handled. */
  public static final int         SORT_DATABASE        = 32;
  /** Sort order when a schema itself is handled. */
  public static final int         SORT_SCHEMA          = 33;
  
  /** Sort order for database objects. */
  public static final int         SORT_DBOBJECT        = 8;

  /**
   * This is the same prefix toLines writes in front of the sort of swapped objects.
   */
  public static final String      SORTPREFIX_SWAP      = "11/";


  private final Database          itsDb;
  private final String            itsDbType;
  private final String            itsXmlTag;
  private final int               itsDumpSort;
  protected boolean               itsLowerCaseId;

  /**
   * @param theDb     The database we belongs to.
   * @param dbType    The name of the object. 
   * @param xmlTag    The header name when generating the item in the Xml file.
   */
  protected DbItem(Database theDb, String dbType, String xmlTag)
  {
    // Items built without an explicit dump sort get 5, which places them between database objects
    // and the engine and connection sorts.
    this(theDb, dbType, xmlTag, 5);
  }
  
  /**
   * The dump sort is the only key compareTo uses.
   */
  protected DbItem(Database theDb, String dbType, String xmlTag, int theDumpSort)
  {
    // A null database means this item is the database itself, so it must then be a Database or the
    // cast fails.
    if (theDb == null) {
       itsDb = (Database) this;
    } else {
       itsDb = theDb;
    }
    itsDbType = dbType;
    itsXmlTag = xmlTag;
    itsDumpSort = theDumpSort;
    itsLowerCaseId = true;
    log.fine("Skapa en "+getClass().getName());
  }
  
  /**
   * The unchecked cast is needed because the generic type of this item cannot be expressed here.
   */
  @SuppressWarnings("unchecked")
  public DbItemParse<? extends DbItem> createDbItemParse(DbItemParse<? extends DbItem> theFather)
  {
    // The DbItemParse constructor adds the new item to theFather's children, so the tree already
    // holds it when this returns.
    DbItemParse<DbItem> di = new DbItemParse<DbItem>(this, theFather);
    return di;
  }


  public final String getDbType()
  {
    return itsDbType;
  }

  public final String getGenXmlTag()
  {
    return itsXmlTag;
  }

  /** The order when collecting objects from the database. */
  public final int getDumpSort()
  {
    return itsDumpSort;
  }
  
  public String getSqlSource()
  {
    return null;
  }

  public boolean haveLowerCaseId()
  {
    return itsLowerCaseId;
  }

  protected void addParseDbItem(List<DbItem> items, String dbItem)
  {
    // Names not known to the database yield null and are silently skipped.
    DbItem item = itsDb.getDbItemClass(dbItem);
    if (item != null) {
       items.add(item);
    }
  }

  /** Used when the same item occurs again in the database to se when a old defintion
   * shall be aged out.
   */
  public boolean parseUseDefaultEnd()
  {
    return true;
  }

  
  public Database getDatabase()
  {
    return itsDb;
  }


  public abstract void dump(DatabaseParse database, DatabaseConnection c, String[] dumpObjects,
                            List<String> res)
    throws SQLException;
  
  public void fetchFromDatabase(DbItemParse<? extends DbItem> item, DatabaseParse fromDatabase, List<String> res, DatabaseInfo dbInfo)
    throws SQLException
  { }

  public final String createPost(DbItemParse<? extends DbItem> ip)
  {
    StringBuilder sb = new StringBuilder();
    // Walks up from the item towards the database root, quoting each name so the innermost name
    // comes first. Every father chain must end in a DatabaseParse.
    for (DbItemParse<? extends DbItem> p = ip; !(p instanceof DatabaseParse); p = p.getFather()) {
        if (sb.length() > 0) {
           sb.append(' ');
        }
        sb.append('\'');
        sb.append(p.getName());
        sb.append('\'');
    }
    // The inserts run in reverse order, producing 'sorted' TYPE 'name' 'father' ...
    sb.insert( 0, ' ');
    sb.insert( 0, ip.getDbType());
    sb.insert( 0, ' ');
    sb.insert( 0, '\'');
    sb.insert( 0, ip.getSorted());
    sb.insert( 0, '\'');
    return sb.toString();

  }

  /** Called for a #postExecute line after its real sql statement.
   * Returns the sql to execute, or null. Errors are written to error.
   */
  public String postAlter(DatabaseConnection c, DatabaseParse theDb, String[] item, PrintWriter error)
     throws SQLException
  {
     return null;
  }
  
  public static String post(Map<String, Exception> errors, DatabaseConnection c, String s, DatabaseParse db)
    throws SQLException
  {
    String sql = null;
    // Skips the first two characters of the line before tokenizing; token 1 is the sort of the
    // real statement and token 2 is the item type.
    if (s != null && s.startsWith("#postExecute")) {
       List<Token> tok = Parser.parse(db.getTokenizer(), s.substring(2));
       DbItem dbi = db.getDbItem().getDbItemClass(tok.get(2).getOrgValue());
       String[] arr = new String[tok.size() - 1];
       String sort = tok.get(1).getValue();
       // The real statement must already have run (its sort is a key) and must have succeeded (its
       // error value is null).
       if (!errors.containsKey(sort)) {
          throw new SQLException("PostExecute is only executed together with a real sql statement");
       } else if (errors.get(sort) != null) {
          throw new SQLException("Error in the real sql for post execute");
       }
       // Index 0 of arr is left null; index i holds token i+1, so the type ends up at arr[1].
       for (int i = 1; i < arr.length; i++) {
           arr[i] = tok.get(i + 1).getValue();
       }
       List<String> errl = new ArrayList<String>();
       // The writer is flushed before errl is checked, so any pending output reaches the list.
       PrintWriter wr = new PrintWriter(new CollectionWriter(errl));
       sql = dbi.postAlter(c, db, arr, wr);
       wr.flush();
       // Every line written to the error writer is joined with newlines into a single
       // SQLException.
       if (errl.size() > 0) {
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < errl.size(); i++) {
              if (sb.length() > 0) {
                 sb.append('\n');
              }
              sb.append(errl.get(i));
          }
          throw new SQLException(sb.toString());
       }
       return sql;
    }
    return null;
  }


  public boolean rephrase(DbItemParse<? extends DbItem> ip)
      throws ParseException
  {
    return true;
  }

  /**
   * Normalize the source so it can be compared to other versions.
   * @throws ParseException
   */
  public abstract void normalize(DbItemParse<? extends DbItem> ip, boolean comps)
     throws ParseException;

  /**
   * Normalize the source so it can be compared to other versions.
   * @param ip
   */
  public void normalizeFinal(DbItemParse<? extends DbItem> ip)
  { }

  /**
   * Normalize the source so it can be compared to other versions.
   * @param ip
   */
  public void normalizeAfterSubstitute(DbItemParse<? extends DbItem> ip)
  { }
  
  public abstract int getSort();

  public boolean subObjectChanged(DbItemParse<? extends DbItem> item)
  { return false; }

  public boolean dependingObjectChanged(DbItemParse<? extends DbItem> item)
  { return false; }


  /** The sort assigned for when doing the database alter statements. It
   * uses the name (or the id when the name is empty) below the father's sort.
   * The sort order indicates if the original or new shall be used. If function
   * is overwritten it needs to call this function at base level.
   */
   public String getGenAlterSort(DbItemParse<? extends DbItem> item, int order)
   {
     // A null prefix adds nothing to the top-level name.
     return getGenAlterSort(item, order, null);
   }
   
   @SuppressWarnings("unchecked")
 public String getGenAlterSort(DbItemParse<? extends DbItem> item, int order, String namePrefix)
   {
     // Recursion builds a path of names from the root, separated by '/'.
     StringBuilder sb = new StringBuilder();
     DbItemParse<? extends DbItem> gItem = item;
     // Bit 0x20000000 asks for the diff counterpart when processing the destination database; if
     // no counterpart exists, the item itself is used.
     if ((order & 0x20000000) != 0) {
         DatabaseParse db = item.getDatabase();
         if (db.isDestination()) {
            gItem = item.getDiffItem();
            if (gItem == null) { 
               gItem = item;
            }
         }
     }
     DbItemParse<? extends DbItem> father = gItem.getFather();
     // Each father puts its own alter sort first, so the key reads from the root down. The same
     // order and prefix go up to every father.
     sb.append(father.getDbItem().getGenAlterSort(father, order, namePrefix));
     sb.append('/');
     // If it is a top object we include the prefix. Then the new objects are created with prefix AND the
     // old are dropped. For other objects it is enough to create.
     if (namePrefix != null && father instanceof DatabaseParse) {
        sb.append(namePrefix);
     }
     String lastSort = gItem.getName();
     // An empty name falls back to the id, but a null name is appended as "null".
     if (lastSort != null && lastSort.length() <= 0) {
        lastSort = gItem.getId();
     }
     sb.append(lastSort);
     return sb.toString();
   }

  public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item)
  { }

  /**
   * By default the diff order is the source order.
   */
  public int getGenDiffOrder(DbItemParse<? extends DbItem> item) {
      return getGenSrcOrder(item);
  }

  public abstract int getGenSrcOrder(DbItemParse<? extends DbItem> item);
   
  public void compareFinal(DbItemParse<? extends DbItem> item)
  { }
  
  
  /** Sort used to compare two database objects. */
  public String getGenDiffSort(DbItemParse<? extends DbItem> item, int order)
  {
    // By default the diff sort is the source sort.
    return getGenSrcSort(item, order);
  }
  
  /** Used during compare of source files. */
  public String getGenSrcSort(DbItemParse<? extends DbItem> item, int order)
  {
    // The key is built as ";"-separated parts; a condition child adds an MD5 of its source so that
    // otherwise equal items stay distinct.
    StringBuilder sort = new StringBuilder();
    DbItemParse<? extends DbItem> father = item.getFather();
    
    String name = item.getName();
    // Unlike getGenAlterSort, a null name also falls back to the id, and to "" after that, so
    // "null" never appears in this key.
    if (name == null || name.length() <= 0)
       name = item.getId();
    if (name == null) {
       name = "";
    }
    String condApp = null;
    DbItemParse<? extends DbItem>[] cond = item.findDown(Condition.class, 1);
    if (cond.length > 0) {
         condApp = "%" + MD5Sum.getMD5Sum(cond[0].getSource());
    }
    // Bit 0x10000000 prefixes ';', which makes these keys sort before keys that start with a name.
    if ((order & 0x10000000) != 0) {
       sort.append(';');
    }
    sort.append(name);
    if (condApp != null) {
       sort.append(';');
       sort.append(condApp);
    }
    sort.append(';');
    // Only the masked order bits go into the key; for example, order 0x10000005 gives "5".
    sort.append(Integer.toString(order & 0x81ffffff));
    // When bit 0x10000000 is the only flag set among bits 25 to 30, the name is repeated after the
    // order.
    if ((order & 0x7e000000) == 0x10000000) {
        sort.append(';');
        sort.append(name);
        if (condApp != null) {
           sort.append(';');
           sort.append(condApp);
        }
    }

    sort.insert(0, "/");

    // For the ZDZO top-level table, the order passed to the fathers sets bit 0x4000000 and clears
    // bit 0x8000000.
    if (father instanceof DatabaseParse && getDatabase().TABLE_ZDZO.equals(item.getName())) {
        order |= 0x4000000;
        order &= 0xf7ffffff;
    }
    // Every father's source sort goes in front, so a child's key always has its father's key as a
    // prefix.
    sort.insert(0, father.getDbItem().getGenSrcSort(father, order));
    return sort.toString();
  }


  public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item)
  { }
  

  /** Returns a sort used for the specified sort order for the java generation. */
  public String getGenJavaSort(DbItemParse<? extends DbItem> item, int order)
  {
    // The root contributes an empty prefix so that no leading '/' appears.
    if (item instanceof DatabaseParse)
       return "";
     DbItemParse<? extends DbItem> father = item.getFather();
     String fsort = item.getFather().getDbItem().getGenJavaSort(father, order);
     // The order is written as a single character, so it should fit in the char range.
     return (fsort.length() == 0 ? fsort : fsort + "/") + (char)(order) + "/" + item.getName();
  }
       
  public void genDiffJava(GenJava gen, DbItemParse<? extends DbItem> item)
  { }
    

  public String getGenXmlSort(DbItemParse<? extends DbItem> item, int order)
  {
    StringBuilder sb = new StringBuilder();
    // Fathers always use order 5, whatever order the child is given.
    sb.append(item.getFather().getDbItem().getGenXmlSort(item.getFather(), 5));
    sb.append('/');
    // Zero-pad the order to a fixed width.
    int add = 10;
    // For orders 0 to 999 the digits of the order come out unchanged, e.g. 7 gives "7", 42 gives
    // "42" and 305 gives "305".
    if (order >= 10) {
        if (order >= 100)
           add = 1000;
        else
           add = 100;
    }
    sb.append(Integer.toString(add + order).substring(1));
    sb.append('/');
    
    String sort3 = item.getName();
    if (sort3 != null && sort3.length() <= 0) {
       sort3 = item.getId();
    }
    sb.append(sort3);
    
    DbItemParse<? extends DbItem> cond[] = item.findDown(Condition.class, 1);
    if (cond.length > 0) {
         sb.append('%');
         sb.append(MD5Sum.getMD5Sum(cond[0].getSource()));
    }
    // Items nested below top-level objects also encode their position; line 12, column 3 gives
    // 10012003.
    if (!(item instanceof DatabaseParse) && !(item.getFather() instanceof DatabaseParse)) {
       sb.append(';');
       sb.append(Integer.toString((10000 + item.getLine())*1000
                                    + item.getColumn()));
    }
    
    sb.append(';');
    // The item's own sort number ends every XML key.
    sb.append(item.getSort());
    return sb.toString();
  }
  
  public void genDiffXml(GenXml gen, DbItemParse<? extends DbItem> item)
  { 
    // Generated items are left out of the XML output.
    if (item.isGenerated())
      return;
    String sort = getGenXmlSort(item, 5);
    gen.writeXml(item, sort, item.getSource());
  }
  

  /**
   * Nested items are matched through the id of their top object below the database, not their own
   * id.
   */
  public boolean matchObject(DbItemParse<? extends DbItem> item, String[] objects)
  {
      DbItemParse<? extends DbItem> base = item.getBaseObject();
      String id = base.getId();
      // Binary search requires that objects is sorted in natural String order.
      if (id != null && Arrays.binarySearch(objects, id) >= 0) {
         return true;
      }
      return false;
  }


  public static String[] splitString(String s, int fields, char delimiter)
  {
    String[] ret = new String[fields];
    splitString(ret, s, fields, delimiter);
    return ret;
  }
  
  public static void splitString(String[] ret, String s, int fields, char delimiter)
  {
    // The last field takes the rest of the string, so extra delimiters stay inside it; too few
    // delimiters throw. The fields argument only sizes the array.
    int iStart = -1;
    for (int i = 0; i < ret.length; i++) {
        int iNext;
        if ((i + 1) < ret.length) {
           iNext = s.indexOf(delimiter, iStart + 1);
        } else {
           iNext = s.length();
        }
        if (iNext < 0) {
           throw new RuntimeException("Too few fields " + s + " index " + i);
        }
        // The last field keeps any later delimiters: three fields over "a:b:c:d" give "a", "b" and
        // "c:d".
        ret[i] = s.substring(iStart + 1, iNext);
        iStart = iNext;
    }
  }
  /**
   * @param colName  the column matched against the dump objects.
   */
  public static String getSqlDumpObjects(String colName, String[] dumpObjects)
  {
    // With no filter the clause matches every row; otherwise it needs one LIKE parameter per
    // object, which setArg binds.
    if (dumpObjects == null || dumpObjects.length == 0)
      return "1 = 1";
    StringBuilder sb = new StringBuilder();
    // The false first term lets every LIKE clause start with " or "; two objects give "(1 = 0 or
    // col like ? or col like ?)".
    sb.append("(1 = 0");
    for (int i = 0; i < dumpObjects.length; i++) {
        sb.append(" or " + colName + " like ?");
    }
    sb.append(")");
    return sb.toString();
  }

  public static int setArg(DatabaseConnection c, String[] dumpObjects, int startArg)
    throws SQLException
  {
    if (dumpObjects == null || dumpObjects.length == 0)
       return startArg;
     
     int i;
     // Returns the next free parameter index, so later binds continue from there.
     for (i = 0; i < dumpObjects.length; i++) {
         c.setString(startArg + i, dumpObjects[i]);
     }
     // For example, startArg 3 with two objects binds parameters 3 and 4 and returns 5.
     return i + startArg;
  }
  
  public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip)
  {
    return null;
  }
  
  /**
   * This find the start of the parse, which is the first matching token or -2 for
   * generating a default ending.
   */
 public abstract int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected);


 /**
  * Start at i, and find the end of this object. The last token will not be saved.
  */
  public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
     throws IOException, ParseException
  {
    // Any item class that can be parsed from source must override this.
    throw new RuntimeException("parseSave not implemented in class " + getClass().getName());
  }
  
  /** i starts till the object, not perhaps just the first token
   * of the object. */
  public int parseMatchInside(int startParLevel, DbItemParse<? extends DbItem> dip, Parser p, int i, DbItem matchedItem)
    throws IOException, ParseException
  {
    // Any match from the father ends this object, and the result is reported as 2.
    if (dip.getFather().getDbItem().parseMatchInside(startParLevel, dip.getFather(), p, i, this) != 0) {
       return 2;
    }
    return 0;
  }


  public int compareTo(DbItem o)
  {
    // Subtraction is acceptable here because dump sorts are small ints.
    return getDumpSort() - o.getDumpSort();
  }

  public boolean sameSource(DbItemParse<? extends DbItem> theOld, DbItemParse<? extends DbItem> theNew)
  {
    boolean r;
    // An item already marked as a diff, or with no old version, never counts as the same.
    if (theNew.isDiff(5) ||  theOld == null) {
       r = false;
    } else {
       // Identical and comments are both false here, so only normalized values are compared and
       // spacing is ignored.
       r = compareToken(theOld.getTokenSource(), theNew.getTokenSource(), false, false);
    }
    return r;
  }
  
  private final static boolean compareToken(List<Token> oldTok, List<Token> newTok, boolean identical, boolean comments)
  {
    boolean r = true;
    if (oldTok == null || newTok == null) {
       // When either side is null, the two are equal only if both are null.
       r = oldTok == newTok;
    } else {
       if (oldTok.size() != newTok.size()) {
          r = false;
       } else {
          for (int i = 0; i < oldTok.size(); i++) {
              Token t1 = oldTok.get(i);
              Token t2 = newTok.get(i);
              // The spacing comparison runs only when both comments and identical are true.
              if (comments && identical && comments) {
                 Token sp1[] = t1.getSpace();
                 Token sp2[] = t2.getSpace();
                 
                 // Differs when only one side has spacing tokens.
                 if ((sp1 == null || sp2 == null) && sp1 != sp2) 
                    return false;
                 if (sp1 != null && sp2 != null) {
                    if (sp1.length != sp2.length)
                       return false;
                    for (int ii = 0; ii < sp1.length; ii++) {
                        if (!sp1[ii].getOrgValue().equals(sp2[ii].getOrgValue())) {
                           return false;
                        }
                    }
                 }
              }
              String st1;
              String st2;
              // Identical mode compares the original text; otherwise the normalized values are
              // compared.
              if (identical) {
                  st1 = t1.getOrgValue();
                  st2 = t2.getOrgValue();
              } else {
                 st1 = t1.getValue();
                 st2 = t2.getValue();
              }
              if (!st1.equals(st2)) {
                 r = false;
                 break;
              }
          }
       }
    }
    log.fine("Result:"+r);
    return r;
  }


  public static final List<DbItemParse<? extends Column>> getColumnsFromParenthes(DbItemParse<? extends DbItem> item,
                                                                               int parenthesNo)
  {
    DbItemParse<? extends DbItem> tab = item.getFather();
    return getColumnsFromParenthes(tab, item, parenthesNo);
  }
  
  /** Returns the table columns named inside the given parenthesis of the item source. */
  public static final List<DbItemParse<? extends Column>> getColumnsFromParenthes(DbItemParse<? extends DbItem> table,
                                                                                  DbItemParse<? extends DbItem> item,
                                                                                  int parenthesNo)
  {
    List<Token> tok = item.getTokenSource();
    int paren[] = Token.findParent(tok, parenthesNo);
    // Only direct Column children of the table are checked. The result follows the table's column
    // order, not the order inside the parenthesis. A column named twice in the parenthesis is
    // added twice.
    DbItemParse<? extends DbItem> cols[] = table.findDown(Column.class, 1);
    List<DbItemParse<? extends Column>> res = new ArrayList<DbItemParse<? extends Column>>();
    
    for (DbItemParse<? extends DbItem> tcol : cols) {
        @SuppressWarnings("unchecked")
        DbItemParse<? extends Column> col = (DbItemParse<? extends Column>) tcol ;
        // Only the first token after each separator is tested as a column name; the inner loop
        // skips ahead to the next token TOK_COMMA. The outer i++ then steps past it.
        for (int i = paren[0]; i < paren[1]; i++) {
            // The normalized token value must equal the column name exactly.
            if (tok.get(i).getNormalizedValue().equals(col.getName())) {
               res.add(col);
            }
            while (++i < paren[1] && tok.get(i).getToken() != Tokenizer.TOK_COMMA)
               ;
        }
    }
    return res;
  }
  

  /** Set the ID to store in the table, which is different than the name
   * and id of the object itself. The id can be changed by pefices. */
  public void setId(String id)
  { }


  /** Each object can call this when its id has been fixed and every other has been done. */
  public void onSetId(DbItemParse<? extends DbItem> ip)
  { }


  public void compared(DbItemParse<? extends DbItem> ip)
  { }
}
