/*
 * Reads an XML schema dump with SAX and builds a DatabaseParse tree from it, writing the tree to a
 * PrintWriter as parsing goes. parseXml uses the JAXP default parser unless
 * DzoProperties.XML_PARSER names a reader class, turns off external entities and feeds the input
 * to Handler. Handler buffers each element's text; when the next element starts, or the document
 * ends, it tokenizes that text into the previous item and creates the item for the new tag under
 * the current father. The first text collected names the database type. Each time a new child of
 * the database starts, the tree completed so far is written and the database partly cleared.
 */
package se.fenlelia.habanero.migration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;

public class ParseXml {
  private static Logger log = Logger.getLogger(ParseXml.class.getName());

  public ParseXml() {
    super();
  }

  /**
   * Returns the database the handler built, after the whole document has been written out by
   * endDocument.
   */
  public DatabaseParse parseXml(BufferedReader file, PrintWriter theOut) throws IOException, SAXException {
    Reader fin = file;
    XMLReader rdr = null;
    Handler handler = new Handler();
    try {
      // A null property selects the JAXP default factory; otherwise its value is passed to
      // XMLReaderFactory as a reader class name.
      if (DzoProperties.XML_PARSER.getValue() == null) {
        SAXParserFactory fact = SAXParserFactory.newInstance();
        SAXParser pars = fact.newSAXParser();
        rdr = pars.getXMLReader();
      } else {
        rdr = XMLReaderFactory.createXMLReader(DzoProperties.XML_PARSER.getValue());
      }
      disableExternalEntities(rdr);
      InputSource src = new InputSource(fin);
      handler.setOutput(theOut);
      rdr.setContentHandler(handler);
      log.fine("Starta parse:");
      rdr.parse(src);
      log.fine("Klar parse:");
    } catch (SAXException e) {
      throw e;
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
    return handler.getDatabase();
  }

  /**
   * Features the reader does not know are ignored, and parsing then proceeds with that reader's
   * defaults.
   */
  private static void disableExternalEntities(XMLReader rdr) {
    try {
      rdr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      rdr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
      // the configured parser does not support these features
    }
  }

  public static class Handler extends DefaultHandler {
    /**
     * itsValue holds text of the current element, itsLatestFather is the item new elements are
     * attached under, and itsLatestItem is the item that receives the next buffered text.
     */
    private StringBuilder itsValue     = new StringBuilder();
    private String itsLatestTag;
    private Attributes itsLatestAttributes;
    /**
     * Text is collected only between a start tag and the next end tag; text between a closing tag
     * and the next opening tag is ignored.
     */
    private boolean itsAddValue;
    private PrintWriter itsOutput;

    private DatabaseParse itsDatabase   = null;
    private DbItemParse<? extends DbItem> itsLatestFather = null;
    private DbItemParse<? extends DbItem> itsLatestItem   = null;

    @Override
    public void startDocument() throws SAXException {
      log.fine("Start parse document\n");
      itsValue = new StringBuilder();
    }

    @Override
    public void endDocument() throws SAXException {
      // Flushes the text of the last item, writes the whole database and then clears it fully; the
      // attributes passed are unused because newTag is null.
      trimValue();
      createDbItem(null, itsLatestAttributes);
      try {
        writeItems(itsDatabase);
      } catch (IOException e) {
        throw new SAXException(e);
      } catch (ParseException e) {
        throw new SAXException(e);
      }
      itsDatabase.clear(true);
      log.fine("End parse document\n");
    }

    @Override
    public void startElement(String namespaceUri, String localName, String Qname, Attributes atts) throws SAXException {
      log.fine("Start parse element\n");
      // The first start tag creates nothing; from the second on, the text buffered for the
      // previous element is stored before the item for this tag is made, so the text and the
      // attributes belong to different elements.
      if (itsLatestTag != null) {
        trimValue();
        createDbItem(Qname, atts);
      }
      itsValue.setLength(0);
      itsLatestTag = Qname;
      itsLatestAttributes = atts;
      itsAddValue = true;
    }

    @Override
    public void endElement(String namespaceUri, String localName, String Qname) throws SAXException {
      // Covers a first element that closes before any child starts: the database is created from
      // its text here.
      if (itsDatabase == null) {
        trimValue();
        createDbItem(null, null);
      }
      // Each end tag moves the father one level up, so after a child of the database closes the
      // father is the database again and the next start tag triggers a write.
      if (itsLatestFather != null)
        itsLatestFather = itsLatestFather.getFather();
      itsAddValue = false;
    }

    /**
     * Order matters: create the database if needed, store the pending text in the latest item,
     * write if the father is the root, and only then create the new item.
     */
    private void createDbItem(String newTag, Attributes newAttr) throws SAXException {
      log.fine("create dbItem value:" + itsValue);
      if (itsDatabase == null) {
        // The database type is the text between the first pair of apostrophes, e.g. "x'T'" splits
        // to ["x", "T"] and gives "T"; text without an apostrophe fails with
        // ArrayIndexOutOfBoundsException.
        String[] dbInfo = itsValue.toString().split("'");
        itsDatabase = Database.Factory.createDatabase(dbInfo[1]);
        itsLatestFather = itsDatabase;
        itsLatestItem = itsDatabase;
      }
      if (itsLatestItem != null) {
        // The buffered text is tokenized with the latest item's own tokenizer and appended to its
        // token source.
        List<Token> tok = Parser.parse(itsLatestItem.getTokenizer(), itsValue.toString());
        itsLatestItem.getTokenSource().addAll(tok);
      }
      try {
        // A father equal to the database means the previous top-level item is complete, so the
        // tree is written and the database partly cleared before the next one starts.
        if (itsLatestFather == itsDatabase) {
          writeItems(itsLatestFather);
          itsDatabase.clear(false);
        }
      } catch (IOException e) {
        throw new SAXException(e);
      } catch (ParseException e) {
        throw new SAXException(e);
      }
      if (newTag != null) {
        // The database's item class for the tag name decides which kind of DbItemParse is created
        // under the current father.
        DbItem cl = itsDatabase.getDbItem().getXmlTagClass(newTag);
        itsLatestItem = cl.createDbItemParse(itsLatestFather);
        // The name, file, line and column come from the new element's attributes.
        String name = newAttr.getValue("name");
        if (name != null)
          itsLatestItem.setName(name);
        String filename = newAttr.getValue("file");
        // Integer.valueOf throws NumberFormatException for a null attribute too; if line parses
        // but column does not, the parsed line is kept with column 0.
        int line = -1;
        int column = 0;
        try {
          line = Integer.valueOf(newAttr.getValue("line"));
          column = Integer.valueOf(newAttr.getValue("column"));
        } catch (NumberFormatException e) {
          // missing or invalid position keeps the defaults
        }
        itsLatestItem.setLineCol(filename, line, column);
        // The new item becomes the father, so elements that follow nest under it until its end tag
        // moves the father back up.
        itsLatestFather = itsLatestItem;
      }
    }

    /**
     * The test is on itsLatestItem, not on item: only while the latest item is still the database
     * itself, before any child element has been created, is a REFMETA item built from
     * ReferenceMetadata's SQL added and the tree written a second time.
     */
    private void writeItems(DbItemParse<? extends DbItem> item) throws IOException, ParseException {
      DatabaseParse db;
      if (itsLatestItem instanceof DatabaseParse)
        db = (DatabaseParse) item;
      else
        db = item.getDatabase();
      db.writeTree(itsOutput, true, true, null, null, null, true, true);
      if (itsLatestItem instanceof DatabaseParse) {
        ReferenceMetadata metadata = (ReferenceMetadata) db.getDbItem().getDbItemClass("REFMETA");
        DbItemParse<? extends DbItem> refMeta = Database.Factory.createDbItemParse(metadata, item);
        List<Token> tok = Parser.parse(item.getTokenizer(), ReferenceMetadata.getSqlSourceReferenceMetadata());
        refMeta.addSource(tok);
        db.writeTree(itsOutput, true, false, null, null, null, true, true);
      }
    }

    @Override
    public void characters(char[] ch, int start, int len) throws SAXException {
      if (itsAddValue) {
        itsValue.append(ch, start, len);
      }
    }

    /**
     * Cuts the buffer at its last newline, dropping that newline and everything after it; "abc\n
     * " becomes "abc", "a\nb" becomes "a", and text with no newline is kept whole.
     */
    private void trimValue() {
      int i = itsValue.lastIndexOf("\n");
      if (i >= 0)
        itsValue.setLength(i);
    }

    public void setOutput(PrintWriter out) {
      itsOutput = out;
    }

    public DatabaseParse getDatabase() {
      return itsDatabase;
    }
  }

}
