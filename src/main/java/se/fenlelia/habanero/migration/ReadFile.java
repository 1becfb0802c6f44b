/*
 * Reads a sorted, colon-separated text dump of a schema one StringDbItemParse at a time and
 * rebuilds a DatabaseParse tree from it. Input comes through ReadAndMerge, so other readers can
 * join via addFile or swapSwap. The constructor takes the database type from a leading DBFILE line
 * when no database is given, and moves a block of "11/" lines into a separate swap reader.
 * fillObject advances one item, fillBase attaches each item sharing the current base name to its
 * parent through itsMap and normalizes the tree. decorateItem expects the root under the empty key
 * in itsMap, which clear puts there.
 */
package se.fenlelia.habanero.migration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.CollectionReader;
import se.fenlelia.habanero.migration.util.ParseException;

public class ReadFile {
  private static Logger log = Logger.getLogger(ReadFile.class.getName());
  private final ReadAndMerge itsInputDiff;
  /**
   * Holds the "11/" lines with the prefix removed until writeSwap or swapSwap passes them on.
   */
  private BufferedReader itsSwap      = null;

  private DatabaseParse itsDatabase   = null;
  /**
   * itsNextLine is one line of lookahead, itsNextDbItem the item parsed from it, and itsNextSource
   * the buffer fromString fills with source text.
   */
  private String itsNextLine;
  private StringDbItemParse itsNextDbItem = null;
  private StringBuilder itsNextSource = new StringBuilder();
  private StringDbItemParse itsCurrDbItem = null;
  /**
   * Maps a sort path, the full sort minus its last segment, to the item already placed there.
   */
  private Map<String, DbItemParse<? extends DbItem>> itsMap = new HashMap<String, DbItemParse<? extends DbItem>>();

  public ReadFile(Reader in, DatabaseParse db, Comparator<String> cmp) throws IOException {
    log.fine("create");
    itsInputDiff = new ReadAndMerge();
    BufferedReader rdr;
    // A BufferedReader is used as it is and any other reader is wrapped; a null reader is cast to
    // null and ignored by addFile, leaving an empty input.
    if ((in instanceof Reader) && !(in instanceof BufferedReader))
      rdr = new BufferedReader(in);
    else
      rdr = (BufferedReader) in;
    itsInputDiff.addFile(rdr, cmp);
    itsDatabase = db;
    itsNextLine = diffRead();
    if (itsNextLine != null) {
      // With no database given, the first line must have type DBFILE in field 2 or a
      // RuntimeException is thrown; field 8 like "x'T'" then names type "T", and without an
      // apostrophe the database stays null.
      String[] arr = DbItem.splitString(itsNextLine, 9, ':');
      if (itsDatabase == null) {
        if (!(arr[2].equals("DBFILE")))
          throw (new RuntimeException("Fel typ " + arr[2]));
        String[] dbFileInfo = arr[8].split("'");
        if (dbFileInfo.length > 1)
          itsDatabase = Database.Factory.createDatabase(dbFileInfo[1]);
      }
      itsNextDbItem = DbItemParse.fromString(itsNextLine, itsDatabase, null, itsNextSource);
      // Skips lines sorting before "11/"; a stream that ends here leaves itsNextLine null.
      while ((itsNextLine != null) && (itsNextLine.compareTo("11/") < 0)) {
        itsNextLine = diffRead();
      }
      if ((itsNextLine != null) && itsNextLine.startsWith("11/")) {
        List<String> swap = new ArrayList<String>();
        // Only a contiguous run of "11/" lines is collected, each with the prefix removed, so
        // "11/abc" becomes "abc".
        while ((itsNextLine != null) && itsNextLine.startsWith("11/")) {
          swap.add(itsNextLine.substring("11/".length()));
          itsNextLine = diffRead();
        }
        itsSwap = new BufferedReader(new CollectionReader(swap.iterator()));
      }
    }
  }

  /**
   * Writes each swap line back with its "11/" prefix and then drops the swap reader, so a second
   * call writes nothing.
   */
  public void writeSwap(PrintWriter wr) throws IOException {
    if (itsSwap != null) {
      String s = itsSwap.readLine();
      while (s != null) {
        wr.println("11/" + s);
        s = itsSwap.readLine();
      }
      itsSwap = null;
    }
  }

  public StringDbItemParse getDbItem() {
    return itsCurrDbItem;
  }

  public void addFile(BufferedReader rdr, Comparator<String> cmp) throws IOException {
    itsInputDiff.addFile(rdr, cmp);
  }

  /**
   * Each side's pending swap lines are merged into the other side's input and then cleared on the
   * side that gave them up; one comparator is used for both.
   */
  public void swapSwap(ReadFile f, Comparator<String> cmp) throws IOException {
    if (f.itsSwap != null) {
      itsInputDiff.addFile(f.itsSwap, cmp);
      f.itsSwap = null;
    }
    if (itsSwap != null) {
      f.itsInputDiff.addFile(itsSwap, cmp);
      itsSwap = null;
    }
  }

  private String diffRead() throws IOException {
    if (itsInputDiff != null) {
      String l = itsInputDiff.read();
      return l;
    } else {
      return null;
    }
  }

  /**
   * The database itself is cleared only when all is true, while itsMap is always reset to hold
   * just the root under the empty key.
   */
  public void clear(boolean all) {
    DatabaseParse db = getDatabase();
    if (all)
      db.clear(all);
    itsMap.clear();
    itsMap.put("", db);
  }

  /**
   * Makes the lookahead item current, then passes the following lines to fromString with that item
   * until it returns a different object; the line that started the next item has already been
   * parsed, so it is skipped before returning.
   */
  public StringDbItemParse fillObject() throws IOException {
    itsCurrDbItem = itsNextDbItem;
    while (itsCurrDbItem != null) {
      itsNextDbItem = DbItemParse.fromString(itsNextLine, itsDatabase, itsCurrDbItem, itsNextSource);
      if (itsCurrDbItem != itsNextDbItem)
        break;
      itsNextLine = diffRead();
    }
    if (itsNextLine != null)
      itsNextLine = diffRead();
    return (itsCurrDbItem);
  }

  /**
   * Stripping the last segment of the full sort gives this item's key s, and two more give its
   * parent's key s2; e.g. "a/1/b/2" gives s "a/1/b" and s2 "a".
   */
  private boolean decorateItem(StringDbItemParse dbItem) {
    String fullSort = dbItem.getFullSort();
    String s = stripSort(fullSort);
    String s2 = stripSort(stripSort(s));
    DbItemParse<? extends DbItem> dest = itsMap.get(s2);
    // For a missing parent such as "a", a generated TAB with sort "a/0" is decorated first; its
    // own parent key works out to "", the root, after which "a" is in the map.
    if (dest == null) {
      // create a generated placeholder parent so the item has somewhere to go
      DbItemParse<? extends DbItem> tmpItem = dbItem.getDbItemParse().getDbItem().getDatabase().createItem("TAB");
      tmpItem.setGenerated('9');
      tmpItem.setId(DbItemParse.getBaseName(s2));
      StringDbItemParse tmpStringItem = new StringDbItemParse(tmpItem, s2 + "/0");
      decorateItem(tmpStringItem);
      dest = itsMap.get(s2);
    }
    DbItemParse<? extends DbItem> newItem = dbItem.getDbItemParse();
    // A generated item whose key is already taken is left where it is and false is returned; only
    // a DatabaseParse is stored under the empty key.
    boolean alreadyDecorated = newItem.isGenerated() && itsMap.containsKey(s);
    if (!(alreadyDecorated)) {
      if ((s.length() > 0) || ((s.length() <= 0) && (newItem instanceof DatabaseParse)))
        itsMap.put(s, newItem);
      newItem.moveTo(dest);
      return (true);
    }
    return (false);
  }

  /**
   * Places every item whose base name, with any condition removed, matches the first item's,
   * caching "TAB:" plus the name for tables and "TAB:" plus table and column name, e.g. "TAB:T.C",
   * for a column's source. It returns the first item with another base, or null, for the next
   * call, and normalizes every item of the database even when nothing was placed.
   */
  public StringDbItemParse fillBase(StringDbItemParse theNext) throws IOException {
    StringDbItemParse dbItem = theNext;
    if (haveObject()) {
      String oldBase = DbItemParse.getBaseName(DbItemParse.removeCondition(dbItem.getFullSort()));
      while (dbItem != null) {
        if (oldBase.equals(DbItemParse.getBaseName(DbItemParse.removeCondition(dbItem.getFullSort())))) {
          if (decorateItem(dbItem)) {
            DbItemParse<? extends DbItem> dip = dbItem.getDbItemParse();
            if ("TAB".equals(dip.getDbType())) {
              dip.getDatabase().putCacheValue("TAB:" + dip.getName(), "");
            } else if ("COL".equals(dip.getDbType())) {
              dip.getDatabase().putCacheValue("TAB:" + dip.getFather().getName() + "." + dip.getName(), dip.getSource());
            }
          }
        } else {
          break;
        }
        dbItem = fillObject();
      }
    }
    List<DbItemParse<? extends DbItem>> l = new ArrayList<DbItemParse<? extends DbItem>>();
    getDatabase().addAll(l, false, null);
    try {
      for (DbItemParse<? extends DbItem> dpi : l) {
        dpi.getDbItem().normalize(dpi, false);
      }
    } catch (ParseException e) {
      throw (new RuntimeException(e));
    }
    return (dbItem);
  }

  public boolean haveObject() {
    return itsCurrDbItem != null;
  }

  public DatabaseParse getDatabase() {
    return itsDatabase;
  }

  /**
   * Null items sort last; a key counts as having a condition when removeCondition returns a
   * different String instance, and when both keys have one the full keys are compared, so only
   * base names decide the order.
   */
  public static int compareTo(StringDbItemParse c1, StringDbItemParse c2, Comparator<String> c) {
    if (c1 == null)
      return 1;
    if (c2 == null)
      return -1;
    String c1FS = c1.getFullSort();
    String c1NC = DbItemParse.removeCondition(c1FS);
    String c2FS = c2.getFullSort();
    String c2NC = DbItemParse.removeCondition(c2FS);
    if ((c1FS != c1NC) && (c2FS != c2NC)) {
      c1NC = c1FS;
      c2NC = c2FS;
    }
    int cmp = c.compare(DbItemParse.getBaseName(c1NC), DbItemParse.getBaseName(c2NC));
    return cmp;
  }

  /**
   * Returns everything before the last slash, so "a/b/c" gives "a/b", and a string with no slash
   * gives "".
   */
  public static String stripSort(String s) {
    int l = s.lastIndexOf('/');
    if (l < 0)
      return ("");
    return s.substring(0, l);
  }

}
