package se.fenlelia.habanero.migration.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DzoProperties;
import se.fenlelia.habanero.migration.JpaNaming;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Condition;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Table;

/**
 * Parser (literally) consumes the inputstream until there is no further rules to follow.
 * However, if the parser encounters an include statement the parser is temporary paused
 * while the include file is parsed. Note: @annots are collected and then added to the
 * next token. Returns when there is no possibility to parse more.
 */
public class Parser {
  /**
   * Receives the per-line parse traces, logged at fine level.
   */
  private static Logger log = Logger.getLogger(Parser.class.getName());

  /**
   * Start string of ordinary annotations.
   */
  private static final String annotationStart = "@Annotate:";
  /**
   * Prefix of persistent annotations, which are collected apart from the ordinary ones and
   * attached with setPersistAnnots.
   */
  private static final String annotationStart2 = "@@Annotate:";

  /**
   * Used for the jpa include step and for looking up item classes by name.
   */
  private final Database itsDb;

  /**
   * Tokenize the input.
   */
  private final Tokenizer itsTokenizer;
  /**
   * Current include-path for #include.
   */
  private String itsIncludepath;
  /**
   * Current include-path for jpa includes.
   */
  private String itsJpaIncludepath;
  /**
   * Naming policy for jpa-tables.
   */
  private JpaNaming itsJpaTableNaming;
  /**
   * Naming policy for jpa-columns.
   */
  private JpaNaming itsJpaColumnNaming;
  /**
   * Filename of current file.
   */
  private File itsFilename;
  /**
   * Current sql-file, {@link BufferedReader}.
   */
  private BufferedReader itsInput;
  /**
   * Put all collected {@link Token} here.
   */
  private final List<Token> itsTokens;
  /**
   * Collected WS.
   */
  private final List<Token> itsTempWS;
  /**
   * Collected annotations.
   */
  private final List<String> itsAnnots;
  /**
   * Collected persistant annotations.
   */
  private final List<String> itsPersistAnnots;
  /**
   * Pre-read next line.
   */
  private String itsNextLine;
  /**
   * Number of the line about to be parsed. It restarts at 1 for each stream or include and is
   * saved and restored with the include stack.
   */
  private int itsLineNumber;
  /**
   * Parenthesis depth carried over from earlier lines, so a '(' on one line and its ')' on a later
   * line get the same level. Include directives are only recognized when it is 0.
   */
  private int itsParLevel = 0;
  /**
   * Filled by candidate items while matching and cleared before each top-level item; its keys are
   * handed to an ERROR item as what was expected.
   */
  private final Map<Integer, Object> itsExpected;
  /**
   * Holds only the CONDITION item class, tried when no ordinary item matches.
   */
  private final List<DbItem> itsConditionList;

  /**
   * Stack to keep track of included files.
   */
  private Stack<Object[]> itsIncludeStack = null;

  /**
   * Creates a {@link Parser}.
   *
   * @param theDb   {@link Database}
   */
  public Parser(final Database theDb) {
    itsDb = theDb;
    // The tokenizer is shared with the database, so token codes and keywords are the same ones its
    // items use.
    itsTokenizer = theDb.getTokenizer();
    itsTokens = new ArrayList<Token>();
    itsTempWS = new ArrayList<Token>();
    itsAnnots = new ArrayList<String>();
    itsPersistAnnots = new ArrayList<String>();
    itsExpected = new HashMap<Integer, Object>();
    itsConditionList = new ArrayList<DbItem>();
    itsConditionList.add(theDb.getDbItemClass("CONDITION"));
  }

  /**
   * Set a new input {@link BufferedReader}.
   *
   * @param theInput  {@link BufferedReader}
   * @throws IOException
   */
  public void setStream(final BufferedReader theInput, final File theFilename) throws IOException {
    // No include paths and no jpa naming are given in this form.
    setStream(theInput, theFilename, null, null, null, null);
  }

  /**
   * Set a new input {@link BufferedReader}.
   *
   * @param theInput        {@link BufferedReader}
   * @param theFilename     {@link File}
   * @param theIncludepath
   * @param theJpaIncludepath
   * @param theTableNaming
   * @param theColumnNaming
   * @throws IOException
   */
  public void setStream(final BufferedReader theInput, final File theFilename, final String theIncludepath, final String theJpaIncludepath, final JpaNaming theTableNaming,
      final JpaNaming theColumnNaming) throws IOException {
      itsJpaIncludepath = theJpaIncludepath;
      itsJpaTableNaming = theTableNaming;
      itsJpaColumnNaming = theColumnNaming;
      itsIncludepath = theIncludepath;
      itsFilename = theFilename;
      itsLineNumber = 1;
      itsInput = theInput;
      // Pre-reads the first line, so getToken can start parsing right away.
      readLine();
  }

  /**
   * Opens an included file in place of the current input. An absolute name is opened as it is. A
   * relative name is tried in each directory of the include path, split on File.pathSeparator, and
   * the first one that opens wins.
   */
  public void pushInclude(final File theFilename, final String theIncludepath) throws IOException {
    pushOnStack();
    String[] dirs = null;
    if (theFilename.isAbsolute()) {
      // A single null entry makes the loop try the absolute path itself instead of joining it to
      // an include directory.
      dirs = new String[] { null };
    }
    else {
      dirs = theIncludepath.split(File.pathSeparator);
    }
    for (String dir : dirs) {
      try {
        // Relative names are joined by their last path part only, so any directory part of the
        // include name is dropped.
        final File tryFile = new File(dir == null ? theFilename.getPath() : dir + File.separatorChar + theFilename.getName());
        log.fine("Try file " + tryFile.toString());
        itsInput = new BufferedReader(new FileReader(tryFile));
        // The name as written in the include is kept, not the joined path, so token positions
        // refer to that name.
        itsFilename = theFilename;
        itsLineNumber = 1;
        log.fine("Yepp, opened");
        break;
      }
      catch (FileNotFoundException e) {
        // No such file
      }
    }
    // No candidate could be opened, so the saved outer input is put back and the include is
    // ignored.
    if (itsInput == null) {
      popInclude();
    }
  }

  /**
   * push and parse input stream from {@link FindClasses}.
   *
   * @param theClassname
   *            package or class to stream
   * @param theIncludepath
   *            base directories
   * @param tableNaming
   * @param columnNaming
   * @param db
   * @throws IOException
   */
  public void pushJpaInclude(final String theClassname, final String theIncludepath, final JpaNaming tableNaming, final JpaNaming columnNaming,
        final Database db) throws IOException {
    // Streams text made from annotated classes as an include. Every directory in the path is
    // searched, and the lines from all of them are merged, sorted and made unique before parsing.
    pushOnStack();
    String[] dirs = null;
    dirs = theIncludepath.split(File.pathSeparator);
    final List<String> res = new ArrayList<String>();
    // The TAB item class turns each entity class into lines collected in res.
    final Table tab = (Table) db.getDbItemClass("TAB");
    for (String dir : dirs) {
      try {
        FindClasses fc = new FindClasses(new File(dir), theClassname);
        final List<Class<?>> cls = fc.findAnnotedClasses();
        final Map<Class<?>, List<Field>> oneToMany = new HashMap<Class<?>, List<Field>>();
        // First pass fills oneToMany only; the second pass needs every one-to-many relation known
        // before it writes any output.
        for(Class<?> cl : cls) {
          tab.dumpEntityClass(db, tableNaming, columnNaming, cl, null, null, oneToMany);
        }
        int i = 0;
        final Map<Class<?>,Object> enums = new HashMap<Class<?>, Object>();
        for(Class<?> cl : cls) {
          tab.dumpEntityClass(db, tableNaming, columnNaming, cl, res, enums, oneToMany);
        }
        // Dumping an enum can register further enums, so passes repeat until a pass finds none
        // still marked null.
        do {
          i = 0;
          for(Class<?> cl : new ArrayList<Class<?>>(enums.keySet())) {
            if (enums.get(cl) == null) {
              tab.dumpEntityClass(db, tableNaming, columnNaming, cl, res, enums, oneToMany);
              // Marks the enum as dumped; any non-null value ends its processing.
              enums.put(cl, Class.class);
              i++;
            }
          }
        } while (i > 0);
      }
      catch (FileNotFoundException e) {
      // No such file
      }
    }
    if (res.size() > 0) {
      // The class or package name stands in as the file name for token positions.
      itsFilename = new File(theClassname);
      itsLineNumber = 1;
      // Sorting brings identical lines together so the loop below can drop duplicates by comparing
      // each with the previous one.
      Collections.sort(res, String.CASE_INSENSITIVE_ORDER);
      final List<String> input = new ArrayList<String>();
      String prev = "";
      for(String s : res) {
        if (!prev.equals(s)) {
          // The text up to the first ':' serves only as a sort key; just the rest becomes parser
          // input.
          int i = s.indexOf(':');
          input.add(s.substring(i + 1));
          prev = s;
        }
      }
      // The prepared lines are read one by one like an included file.
      itsInput = new BufferedReader(new CollectionReader(input.iterator()));
    }
    // Nothing was produced, for example when no directory held matching classes, so the outer
    // input is restored.
    if (itsInput == null) {
      popInclude();
    }
  }

  /**
   * Must be paired with exactly one popInclude, either right away when nothing opens or at end of
   * the included input.
   */
  private void pushOnStack() {
    if (itsIncludeStack == null) {
      itsIncludeStack = new Stack<Object[]>();
    }
    // Saves the current file, reader and line number so popInclude can resume the outer input
    // where it stopped.
    itsIncludeStack.push(new Object[] { itsFilename, itsInput, itsLineNumber });
    // Nulled so the caller can tell afterwards whether any candidate file was opened.
    itsInput = null;
  }

  /**
   * @throws IOException
   */
  public void popInclude() throws IOException {
    // Requires an outstanding push; on an empty stack Stack.pop throws EmptyStackException.
    final Object[] pop = itsIncludeStack.pop();
    itsFilename = (File) pop[0];
    itsInput = (BufferedReader) pop[1];
    itsLineNumber = (Integer) pop[2];
  }

  /**
   * Clear the left-tokens from the buffer.
   *
   * @param theNumberToRemove
   *            of tokens left to remove.
   */
  public void clear(final int theNumberToRemove) {
    // Asking to remove more tokens than are buffered just empties the buffer.
    if (theNumberToRemove >= itsTokens.size()) {
      itsTokens.clear();
    }
    else {
      // Tokens are removed from the front, so the indexes of all remaining tokens shift down by
      // the count removed.
      for(int i = 0; i < theNumberToRemove; i++) {
        itsTokens.remove(0);
      }
    }
  }

  /*
   * This is for use in parse().
   */
  public List<Token> toList(final int theStart, final int theEnd) throws ParseException {
    // Collects tokens [theStart, theEnd). An index past the end of input adds a null entry,
    // because getToken returns null there.
    final List<Token> l = new ArrayList<Token>();
    try {
      for(int i = theStart; i < theEnd; i++) {
        l.add(getToken(i));
      }
    }
    catch (IOException e) {
      // Return the tokens collected so far
    }

    return l;
  }

  public void readLine() throws IOException {
    // itsNextLine becomes null at end of input; parse() takes that as the signal to pop an
    // include.
    itsNextLine = itsInput.readLine();
    if (itsNextLine != null) {
      /*
       * Add \n to every itsLine. Allows tokens to know if the token is at EOL.
       */
      itsNextLine += "\n";
    }
  }

  /**
   * Index i counts from the front of the buffer, so a clear() before this call shifts which token
   * it refers to. Tokens are produced lazily, one line at a time.
   */
  public Token getToken(final int i) throws IOException, ParseException {
    // Keeps parsing whole lines until token i exists; a pending include stack counts as more
    // input, so an exhausted include is popped inside parse() and reading goes on in the outer
    // file.
    while ((itsNextLine != null || (itsIncludeStack != null && itsIncludeStack.size() > 0)) && itsTokens.size() <= i) {
      log.fine("Parse rad " + itsNextLine);
      // The Parser is passed in, so the new tokens are appended to itsTokens rather than returned.
      parse(itsTokenizer, itsNextLine, this, itsIncludepath, itsJpaIncludepath, itsJpaTableNaming, itsJpaColumnNaming, itsDb);
      readLine();
    }

    if (i < itsTokens.size()) {
      return itsTokens.get(i);
    }

    // Null means every line and every include is used up before index i was reached.
    return null;
  }

  public List<Token> getTokens() {
    // Returns the live buffer, not a copy; changes show up in later getToken calls.
    return itsTokens;
  }

  public Map<Integer, Object> getExpected() {
    return itsExpected;
  }

  /**
   * Use only for single line, no #include.
   *
   * @param theTokenizer
   * @param theLine
   * @return List of {@link Token}
   */
  public static List<Token> parse(final Tokenizer theTokenizer, final String theLine) {
    try {
      // No Parser means a fresh token list, no include handling and no way to read more lines.
      return parse(theTokenizer, theLine, null, null, null, null, null, null);
    }
    catch (IOException e) {
      // Reached when a token does not end on the given line, because single-line mode throws
      // IOException then.
      throw new RuntimeException("Should not happen, IOException when parsing string", e);
    }
    catch (ParseException e) {
      throw new RuntimeException("Should not happen, ParseException when parsing string", e);
    }
  }

  /**
   * Tokenize the String in line.
   *
   * @param theTokenizer
   *          {@link Tokenizer} used to split the line
   * @param theLine
   *          is the string.
   * @param theParse
   *          {@link Parser}
   * @param theIncludepath
   *          Searchpath for includefiles
   * @param theJpaIncludepath
   *          Predefined paths
   * @param theTableNaming
   *          Jpa table naming
   * @param theColumnNaming
   *          Jpa column naming
   * @param theDb
   *          {@link Database}
   * @return List of {@link Token}.
   * @throws IOException
   * @throws ParseException
   */
  private static List<Token> parse(final Tokenizer theTokenizer, final String theLine, final Parser theParse, final String theIncludepath, final String theJpaIncludepath,
      final JpaNaming theTableNaming, final JpaNaming theColumnNaming, final Database theDb) throws IOException, ParseException {
    final Tokenizer tk = theTokenizer;
    // Accumulates a token's full original text, across lines when it spans several.
    final StringBuilder org = new StringBuilder();
    File filename = null;
    // Starts at 1 and moves forward by the characters each token consumed.
    int column = 1;
    int parLevel;
    List<Token> tempWS;
    List<Token> tokens;
    List<String> annots;
    List<String> persistAnnots;
    int lineNumber;
    int startLineIndex;
    final StringBuilder s = new StringBuilder();
    if (theLine != null) {
      s.append(theLine);
    }
    if (theParse == null) {
      parLevel = 0;
      tempWS = new ArrayList<Token>();
      tokens = new ArrayList<Token>();
      annots = new ArrayList<String>();
      persistAnnots = new ArrayList<String>();
      // Line numbers start at 0 in single-line mode, where no line counting takes place.
      lineNumber = 0;
      startLineIndex = 0;
    }
    else {
      // An empty line means the current reader hit end of input, so the enclosing include level is
      // resumed before tokenizing.
      if (s.length() <= 0) {
        theParse.popInclude();
      }
      filename = theParse.itsFilename;
      parLevel = theParse.itsParLevel;
      tempWS = theParse.itsTempWS;
      tokens = theParse.itsTokens;
      annots = theParse.itsAnnots;
      persistAnnots = theParse.itsPersistAnnots;
      lineNumber = theParse.itsLineNumber;
      // Index where this line's tokens begin in the shared buffer; the include matcher and token
      // removal work from here.
      startLineIndex = tokens.size();
    }

    while (s.length() > 0) {
      boolean isDirective = false;
      // A leading '#' is stripped and remembered so the word after it can be looked up as a
      // directive keyword.
      if (s.charAt(0) == '#') {
        isDirective = true;
        s.delete(0, 1);
      }
      /*
       * Collect until end of {@link Token}.
       */
      org.setLength(0);
      log.fine("Split token:" + s + ":");
      Token t = tk.createToken(s);
      t.setLineCol(filename, lineNumber, column);
      // Returns the length of the token within s, or 0 when the token has not ended on this line.
      int slut = tk.continueToken(t, s);
      // A return of 0 from continueToken means the token runs past the line end, so further lines
      // are pulled in until it closes; end of input inside it is an error.
      while (slut == 0) {
        org.append(s);
        lineNumber++;
        if (theParse != null) {
          theParse.readLine();
          s.setLength(0);
          s.append(theParse.itsNextLine == null ? "" : theParse.itsNextLine);
          if (s.length() <= 0) {
            throw new ParseException("No end found for token " + org.toString());
          }
        }
        else {
          // Single-line parsing has no reader to supply more lines, so an unterminated token fails
          // here.
          throw new IOException("Cannot read " + theLine);
        }
        slut = tk.continueToken(t, s);
      }
      if (slut == 0) {
        org.append(s);
      }
      else {
        org.append(s.substring(0, slut));
      }
      String sorg = org.toString();
      // Looks the text up as a keyword; this can change the token code that the test below reads.
      tk.setKeyword(sorg, t);
      // Bit 0x8000000 in a token code separates two token families; annotations below go only to
      // tokens without it. A directive not known under the "=" prefix is turned into a plain '#'
      // token and slut is set to 0, so nothing is removed from the line and the same text is
      // tokenized again.
      if (isDirective && (t.getToken() & 0x8000000) == 0) {
        // A directive is looked up again with "=" in front, the key under which directive keywords
        // are registered.
        tk.setKeyword("=" + sorg, t);
        if (!t.isKeyword()) {
          tk.setTokenFromKeyword(t, Tokenizer.TOK_HASH);
          sorg = "#";
          slut = 0;
        }
      }

      /*
       * Calculate the new parLevel.
       */
      switch (t.getToken()) {
        // Opening and closing tokens get the same level, so a matching pair can be found by level.
        case Tokenizer.TOK_LPAREN:
          parLevel++;
          t.setParLevel(parLevel);
          break;
        case Tokenizer.TOK_RPAREN:
          t.setParLevel(parLevel);
          parLevel--;
          break;
        default:
          t.setParLevel(parLevel);
          break;
      }
      t.setOrgValue(sorg);
      tk.setToken(t, sorg);
      // The normalized value defaults to the original text when setToken sets none.
      if (t.getNormalizedValue() == null) {
        t.setNormalizedValue(sorg);
      }
      switch (t.getToken()) {
        // Whitespace and other ignored tokens are held back and attached to the next real token as
        // its leading space.
        case Tokenizer.TOKEN_WHITESPACE:
          tempWS.add(t);
          break;
        case Tokenizer.TOKEN_COMMENT:
          // Checked before annotationStart2, which can never match that prefix because it begins
          // with "@@".
          if (t.getValue().startsWith(annotationStart)) {
            annots.add(t.getValue().substring(annotationStart.length()));
          }
          else if (t.getValue().startsWith(annotationStart2)) {
            persistAnnots.add(t.getValue().substring(annotationStart2.length()));
          }
          else {
            tempWS.add(t);
          }
          break;
        default:
          tokens.add(t);
          // All whitespace and comments gathered since the last real token become this token's
          // leading space, then the pool starts empty again.
          if (tempWS.size() > 0) {
            t.setSpace(tempWS.toArray(new Token[tempWS.size()]));
            tempWS.clear();
          }
          if ((t.getToken() & 0x8000000) == 0) {
            if (annots.size() > 0) {
              t.setAnnots(annots.toArray(new String[annots.size()]));
              annots.clear();
            }
            if (persistAnnots.size() > 0) {
              t.setPersistAnnots(persistAnnots.toArray(new String[persistAnnots.size()]));
              persistAnnots.clear();
            }
          }
          break;
      }
      // Consumed characters are dropped from the line, and the column moves past them.
      s.delete(0, slut);
      column += slut;
    }

    /*
     * Check includes.
     */
    if (theParse != null) {
      log.fine("Parse line:" + tk.toString(tokens));
      // Counted after the line is tokenized, so the saved number belongs to the next line.
      lineNumber++;
      theParse.itsLineNumber = lineNumber;
      // Include and line-info directives are only recognized at column 1 outside any parentheses.
      if (parLevel == 0 && tokens.size() > 0 && tokens.get(0).getColumn() == 1) {
        // Matches from this line's first token, so earlier lines in the buffer are never taken as
        // a directive.
        final int inci = includeMatcher.match(tokens, startLineIndex, true, null);
        switch (inci) {
          // The given number applies to the next line, and lineNumber is not increased again after
          // this.
          case PP_FILELINEINFO:
            /*
             * Change line number so the number is correct for the next line.
             */
            lineNumber = Integer.parseInt(tokens.get(startLineIndex + 1).getOrgValue());
            filename = new File(tokens.get(startLineIndex + 2).getValue());
            theParse.itsFilename = filename;
            theParse.itsLineNumber = lineNumber;
            break;
          case PP_HINCLUDE:
            // If no candidate opens, pushInclude restores the outer input; the directive tokens
            // below are still removed.
            theParse.pushInclude(new File(tokens.get(startLineIndex + 1).getValue()), theIncludepath);
            // Removed twice at the same index to take out both the directive token and its
            // argument, so neither reaches the token stream.
            tokens.remove(startLineIndex);
            tokens.remove(startLineIndex);
            break;
          case PP_HJPA_INCLUDE:
            theParse.pushJpaInclude(tokens.get(startLineIndex + 1).getValue(), theJpaIncludepath, theTableNaming, theColumnNaming, theDb);
            tokens.remove(startLineIndex);
            tokens.remove(startLineIndex);
            break;
        }
      }

      // Take back the new informations
      theParse.itsParLevel = parLevel;
      // In stream mode tokens are added to the parser's own buffer, so nothing is returned.
      return null;
    }

    return tokens;
  }

  /**
   * Result of matching the start of an item: the matched item class, or null, and the id that item
   * returned.
   */
  public static class MatchInfo {
    public DbItem itsClass;
    public int itsMatchedId;

    MatchInfo(final DbItem theClass, final int theMatchedId) {
      itsClass = theClass;
      itsMatchedId = theMatchedId;
    }
  }

  /**
   * Narrows the candidate items one token at a time until none is left. A candidate that matches
   * with a longer prefix replaces an earlier shorter match, so the longest match wins. Returns a
   * null class when nothing matched or there are no candidates.
   */
  public MatchInfo parseMatchStart(final int theStartTokenPos, final DbItemParse<? extends DbItem> theParent, final List<DbItem> theItems, final Map<Integer, Object> theExpected)
      throws IOException, ParseException {
    List<DbItem> tmatch;
    if (theItems == null) {
      // Without an explicit list, the parent's item supplies its own candidates.
      tmatch = theParent.getDbItem().parseItems(theParent);
    }
    else {
      tmatch = theItems;
    }
    if (tmatch == null) {
      return new MatchInfo(null, 0);
    }

    // Copied because matching items are removed from the list while candidates are being narrowed
    // down.
    tmatch = new ArrayList<DbItem>(tmatch);
    DbItem matched = null;
    int matchedId = 0;
    final List<Token> toks = new ArrayList<Token>();
    int j, jj;
    int matchedSize = 0;
    j = 0;
    // One more token is looked at per round; -2 drops a candidate, -1 keeps it for a longer
    // prefix, and any other value is its match id.
    while (tmatch.size() > 0) {
      toks.add(getToken(theStartTokenPos + j));

      for(jj = 0; jj < tmatch.size(); jj++) {
        DbItem tnod = tmatch.get(jj);
        if (tnod != null) {
          int m = tnod.parseMatchStart(toks, theParent, theExpected);
          switch (m) {
            case -2:
              tmatch.remove(jj);
              jj--;
              break;
            case -1:
              break;
            default:
              // A second match at the same prefix length is ambiguous and is rejected.
              if (matched != null && matchedSize == j) {
                throw new ParseException("2 or more classes matches " + tmatch.get(j).getClass(), getToken(theStartTokenPos + j));
              }

              matched = tmatch.get(jj);
              matchedId = m;
              // Remembers the prefix length of the current match, for the ambiguity check.
              matchedSize = j;
              tmatch.remove(jj);
              jj--;
          }
        }
        else {
          // Null candidates are not allowed in an item list.
          throw new RuntimeException("Parser, index " + jj + " is null, from class " + theParent.getDbItem().getClass().getName());
        }
      }
      j++;
    }
    return new MatchInfo(matched, matchedId);
  }

  /**
   * Parse and save the database-item{@link DbItem}. It is fully parsed from start to end.
   *
   * @param theStartTokenPos
   *          from where original token.
   * @param theParent
   *          is the {link Database} + more.
   * @param theError
   *          that should handle errors.
   * @return index after the last parsed token.
   * @throws IOException
   * @throws ParseException
   */
  public int parse(int theStartTokenPos, final DbItemParse<? extends DbItem> theParent, final PrintWriter theError) throws IOException, ParseException {
    // Same as the four-argument form with the parent's own candidates.
    return parse(theStartTokenPos, theParent, null, theError);
  }

  /**
   * Parse and save the dbnode. It is fully parsed from start to end.
   *
   * @param theStartTokenPos
   *          from where original token.
   * @param theParent
   *          is the {link Database} + more.
   * @param theItems
   *          {@link DbItem}
   * @param theError
   *          that should handle errors.
   * @return index after the last parsed token.
   * @throws IOException
   * @throws ParseException
   */
  public int parse(int theStartTokenPos, final DbItemParse<? extends DbItem> theParent, final List<DbItem> theItems, final PrintWriter theError) throws IOException, ParseException {
    // Parses items one after another until input ends or an item asks to stop. Returns the index
    // after the last token consumed.
    Token t = getToken(theStartTokenPos);
    DbItemParse<? extends DbItem> cond = null;
    // Only at database level is the first condition one level down looked up, to wrap later
    // top-level items.
    if (theParent.getDbItem() instanceof Database) {
      /*
       * Find conditions on first.
       */
      @SuppressWarnings("unchecked")
      final DbItemParse<? extends DbItem>[] conds = theParent.findDown(Condition.class, 1);
      if (conds.length > 0) {
        cond = conds[0];
      }
    }
    while (t != null) {
      /*
       * loop to find the different sql-classes. Ex. triggers, tables.
       */
      final int starti = theStartTokenPos;
      // Starts each item with an empty expected set, so an ERROR item only lists what was expected
      // at its own position.
      itsExpected.clear();
      DbItemParse<? extends DbItem> newDb = null;
      try {
        // return matchclass,id
        MatchInfo matched = parseMatchStart(theStartTokenPos, theParent, theItems, itsExpected);
        if (matched.itsClass == null) {
          // When no ordinary item fits, a condition is tried before falling back to the ERROR
          // item.
          matched = parseMatchStart(theStartTokenPos, theParent, itsConditionList, null);
        }
        if (matched.itsClass == null) {
          matched.itsClass = theParent.getDatabase().getDbItem().getDbItemClass("ERROR");
        }
        newDb = Database.Factory.createDbItemParse(matched.itsClass, theParent);
        if (newDb.getDbItem() instanceof se.fenlelia.habanero.migration.db.Error) {
          /*
           * Special: Set expected to be used in Error class.
           */
          ((se.fenlelia.habanero.migration.db.Error) newDb.getDbItem()).setExpected(itsExpected.keySet());
        }
        else if (cond != null && !(newDb.getDbItem() instanceof Condition)) {
          /*
           * Attache the conditions to the first level.
           */
          final DbItemParse<? extends DbItem> newCond = cond.copyObject();
          // The copied condition's first token is removed before the new item is moved into it, so
          // each top-level item comes wrapped in the condition found first.
          newCond.getTokenSource().remove(0);
          newDb.moveTo(newCond);
        }
        // eat source from this token
        newDb.setParseStartToken(t);
        // Returns the position after the item, negated when parsing should stop after it.
        theStartTokenPos = newDb.getDbItem().parseSave(newDb, this, theStartTokenPos, matched.itsMatchedId, theError);
        // A negative return from parseSave means stop after this item; either sign must move past
        // the start or the loop would never end.
        if (Math.abs(theStartTokenPos) == starti) {
          throw new ParseException("Class " + newDb.getDbItem().getClass() + " did not consume token", getToken(starti));
        }
      }
      catch (Throwable e) {
        // With FULL_STACKTRACE set, errors propagate unchanged or wrapped, and no ERROR item is
        // made.
        if (DzoProperties.FULL_STACKTRACE.getValue() != null) {
          if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
          }
          else{
            throw new RuntimeException(e);
          }
        }
        else {
          // Recovery: at least one token is skipped, the failed tokens go into an ERROR item, and
          // the sign is flipped so the loop ends after the report.
          theStartTokenPos = Math.abs(theStartTokenPos);
          if (starti == theStartTokenPos) {
            theStartTokenPos++;
          }
          newDb = Database.Factory.createDbItemParse(theParent.getDatabase().getDbItem().getDbItemClass("ERROR"), theParent);
          // The ERROR item holds the exception text first, then the tokens that failed.
          newDb.addSource(theParent.getTokenizer().setTokenFromString(ParseException.formatAnotherException(e)));
          newDb.addSource(toList(starti, theStartTokenPos));
          theStartTokenPos = -theStartTokenPos;
        }
      }

      if (newDb.getDbItem() instanceof se.fenlelia.habanero.migration.db.Error && theError != null) {
        final List<Token> tok = newDb.getTokenSource();
        newDb.setLineCol();
        // Reports as "(file,line,column) text", with "-" when the item has no file name.
        theError.println("(" + (newDb.getFilename() == null ? "-" : newDb.getFilename()) + "," + newDb.getLine() + "," + newDb.getColumn() + ") "
            + newDb.getTokenizer().toStringAll(tok, 256));
      }
      // A negative position means "stop here"; the caller gets it as a positive index.
      if (theStartTokenPos < 0) {
        return -theStartTokenPos;
      }
      // A null token means end of input and ends the loop.
      t = getToken(theStartTokenPos);
    }
    return theStartTokenPos;
  }

  /**
   * Constants for the matcher.
   */
  private static final int PP_HINCLUDE = 0;
  private static final int PP_FILELINEINFO = 1;
  private static final int PP_HJPA_INCLUDE = 2;

  /**
   * Matches a list of list of tokens, eg file-include.
   */
  private final static Matcher includeMatcher = new Matcher();
  static {
    // Each pattern is a token-code sequence for one directive: include, line info, jpa include.
    includeMatcher.addTokens(PP_HINCLUDE, new int[] { Tokenizer.TOK_HASHINCLUDE, Tokenizer.TOKEN_STRING });
    includeMatcher.addTokens(PP_FILELINEINFO, new int[] { Tokenizer.TOK_HASH, Tokenizer.TOKEN_NUMBER, Tokenizer.TOKEN_STRING });
    includeMatcher.addTokens(PP_HJPA_INCLUDE, new int[] { Tokenizer.TOK_HASHJPA_INCLUDE, Tokenizer.TOKEN_STRING});
  }
}
