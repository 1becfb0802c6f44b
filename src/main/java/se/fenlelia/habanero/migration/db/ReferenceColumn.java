/*
 * Handles one column value inside a reference-data row. rephrase splits the column name off the
 * value tokens. normalize drops empty or NULL values, rewrites whole-number decimals and dzo_date
 * strings, and sets the id to the lower-cased name. For XML and source generation, ordering is
 * taken from the father row, and sameSource records any changed column as a reference update.
 * fetchFromDatabase acts only for the info column of a REFMETA father: it emits a #define and
 * #referencedata header, then dumps the referenced table's data over a connection of its own.
 */
package se.fenlelia.habanero.migration.db;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.DatabaseInfo;
import se.fenlelia.habanero.migration.Revision;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class ReferenceColumn extends DbItem {
  public static final String COLUMN_DZOCOMPARE = "dzoCompare";

  /**
   * Registers the item kind REFCOL with itsLowerCaseId cleared; the id is still set to the
   * lower-cased name at the end of normalize.
   */
  public ReferenceColumn(final Database theDb) {
    super(theDb, "REFCOL", "ReferenceColumn");
    itsLowerCaseId = false;
  }

  /**
   * A column has no identity of its own for object filters, so it matches exactly when its father
   * row matches.
   */
  @Override
  public boolean matchObject(final DbItemParse<? extends DbItem> item, final String[] objects) {
    final DbItemParse<? extends DbItem> father = item.getFather();
    return father.getDbItem().matchObject(father, objects);
  }

  @Override
  public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
  }

  /**
   * Skipped entirely when the source is set to dump reference data, for any column except
   * COLUMN_INFO, and under any father whose first token is not REFMETA.
   */
  @Override
  public void fetchFromDatabase(final DbItemParse<? extends DbItem> item, final DatabaseParse fromDatabase, final List<String> res, final DatabaseInfo dbInfo) throws SQLException {
    if (fromDatabase.getDumpReferenceData()) {
      return;
    }
    final Database db = fromDatabase.getDatabaseItem();
    if (!db.COLUMN_INFO.equals(item.getName())) {
      return;
    }
    final DbItemParse<? extends DbItem> refData = item.getFather();
    if (!"REFMETA".equals(refData.getTokenSource().get(0).getValue())) {
      return;
    }
    List<Token> infoTok = item.getTokenSource();
    // An info value kept as one token is a quoted directive body, so it is parsed into tokens; the
    // first resulting token names the table.
    if (infoTok.size() == 1) {
      infoTok = Parser.parse(fromDatabase.getTokenizer(), infoTok.get(0).getValue());
    }
    final String tab = infoTok.get(0).getNormalizedValue();
    // Lines for the metadata table get key prefix 001 and every other table 002, so when res is
    // ordered by these keys the metadata table's block comes first. Within a block, key 000 holds
    // #define and key 001 holds #referencedata.
    final String sort = db.TABLE_ZDZO.equals(tab) ? "001" : "002";
    res.add(sort + tab + "000:" + "#define");
    res.add(sort + tab + "001:" + "#referencedata " + item.getSource());
    // The connection is opened for this call only and is closed in the finally block, even when
    // the dump throws.
    DatabaseConnection conn = null;
    try {
      conn = new DatabaseConnection(dbInfo);
      ReferenceData.dumpReferenceData(fromDatabase, conn, infoTok, res, !fromDatabase.isDestination());
    } finally {
      if (conn != null) {
        conn.close();
      }
    }
  }

  @Override
  public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
    // With two or more tokens, the first becomes the name and is removed. A single token stays as
    // the value and the name is left as it was. The method always returns true.
    final List<Token> tok = ip.getTokenSource();
    if (tok.size() > 1) {
      ip.setName(tok, 0, 1);
      tok.remove(0);
    }
    return true;
  }

  @Override
  public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) throws ParseException {
    final List<Token> tok = ip.getTokenSource();
    final DbItemParse<? extends DbItem> father = ip.getFather();
    // An empty column, or one whose first token is TOK_NULL, is dropped, as is a column with no father.
    if (tok.size() == 0 || (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_NULL) || father == null) {
      ip.remove();
      return;
    }
    if (!father.getDoClean()) {
      ip.setDoClean();
    }
    // A generated ('9') info column under the dzoCompare revision row has its value replaced by
    // the current revision tag as a string token.
    if (getDatabase().COLUMN_INFO.equals(ip.getName()) && ip.getGenerated() == '9' && father.getId().startsWith("REVISION,null,dzoCompare,null,null")) {
      tok.clear();
      tok.add(father.getTokenizer().setTokenFromString(Revision.getTag()));
    }
    final Token oldTok = tok.get(0);
    // Decimal literals that hold whole numbers are shortened: "12.00" parses to 12.0, whose text
    // ends in ".0", so the token becomes "12". "1.5" stays "1.5". "12345678.0" prints as
    // "1.2345678E7", which does not end in ".0", so it stays unchanged. Unparsable text is left as
    // it is.
    if (oldTok.getToken() == Tokenizer.TOKEN_NUMBER && oldTok.getOrgValue().indexOf('.') >= 0) {
      try {
        final Double d = Double.parseDouble(oldTok.getOrgValue());
        String s = d.toString();
        if (s.endsWith(".0")) {
          s = s.substring(0, s.length() - 2);
          final Token t = ip.getTokenizer().setToken(s);
          // The position is first copied from the old token and then, when the old token has a
          // file, set explicitly to that file, line and column.
          t.setLineCol(oldTok, ip);
          final File filename = oldTok.getFilename();
          if (filename != null) {
            final int line = oldTok.getLine();
            final int col = oldTok.getColumn();
            t.setLineCol(filename, line, col);
          }
          tok.clear();
          tok.add(t);
        }
      } catch (final NumberFormatException e) {
        // ignore
      }
    }
    // Token TOK_DZO_DATE must be followed by exactly three tokens with a string in position 2; that string
    // is rewritten into the normal time form.
    if (tok.get(0).getToken() == Tokenizer.TOK_DZO_DATE) {
      if (tok.size() != 4) {
        throw new ParseException("Wrong dzo_date", tok.get(0), ip);
      }
      if (tok.get(2).getToken() != Tokenizer.TOKEN_STRING) {
        throw new ParseException("dzo_date must have a string", tok.get(0), ip);
      }
      final String normTime = ReferenceData.dzoTime(tok.get(2).getValue());
      final Token t = ip.getTokenizer().setTokenFromString(normTime);
      tok.set(2, t);
    }
    // The id is the lower-cased name, so ids compare without regard to case.
    ip.setId(ip.getName().toLowerCase());
  }

  @Override
  public int getSort() {
    return 5;
  }

  @Override
  public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
    return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order);
  }

  @Override
  public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
    return 1;
  }

  /**
   * The father row's sort key is always computed with the fixed order 134217800, and this column's
   * order is appended after a slash: order 3 gives "<row key>/3". As text, "/10" sorts before
   * "/2".
   */
  @Override
  public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
    return item.getFather().getDbItem().getGenSrcSort(item.getFather(), 134217800) + '/'
        + Integer.toString(order);
  }

  @Override
  public void genDiffXml(final GenXml gen, final DbItemParse<? extends DbItem> item) {
    // For rows of the metadata table, no diff XML is written when haveRealItem finds a real item
    // for the row.
    if (ReferenceMetadata.isMetadataTable(item.getFather().getFather())) {
      final DbItemParse<? extends DbItem> father = item.getFather();
      if (((ReferenceData) father.getDbItem()).haveRealItem(father) != null) {
        // Skip reference data that already has a real item
        return;
      }
    }
    super.genDiffXml(gen, item);
  }

  @Override
  public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer , Object> theExpected) {
    // Never matches a header
    return -2;
  }

  @Override
  public boolean sameSource(final DbItemParse<? extends DbItem> theOld, final DbItemParse<? extends DbItem> theNew) {
    boolean ret;
    final List<Token> oldTok = theOld.getTokenSource();
    // Two dzo_date values are compared after padding by fixColumn, so values differing only in
    // trailing fractional zeros count as the same. Every other case uses the base comparison.
    if (oldTok.get(0).getToken() != Tokenizer.TOK_DZO_DATE) {
      ret = super.sameSource(theOld, theNew);
    } else {
      final List<Token> newTok = theNew.getTokenSource();
      if (newTok.get(0).getToken() != Tokenizer.TOK_DZO_DATE) {
        ret = super.sameSource(theOld, theNew);
      } else {
        final String oldS = fixColumn(oldTok);
        final String newS = fixColumn(newTok);
        ret = oldS.equals(newS);
      }
    }
    // On a mismatch, the grandfather's name (the table) and the column name are recorded on the
    // new database for a reference update.
    if (!ret) {
      final DatabaseParse db = theNew.getDatabase();
      db.addReferenceUpdateColumn(theOld.getFather().getFather().getName(), theOld.getName());
    }
    return ret;
  }

  /**
   * Pads the string at token index 2 to 23 characters. "12:30:45" has no dot, so it becomes
   * "12:30:45." followed by zeros and is cut to 23 characters. "1.5" only gets zeros. A value of
   * 23 characters or more is returned whole.
   */
  private String fixColumn(final List<Token> tok) {
    final String s = tok.get(2).getValue();
    if (s.length() >= 23) {
      return s;
    }
    final String base = s.indexOf('.') >= 0 ? s : s + ".";
    final String s2 = base + "000000000000000000000";
    return s2.substring(0, 23);
  }
}
