/*
 * Reads a persistence XML with SAX and collects property name and value pairs grouped by
 * persistence unit. parseXml chooses the SAX reader the same way ParseXml does, turns off external
 * entities, runs Handler and returns its map. Handler looks only at persistence-unit and property
 * start tags and their attributes; text content and end tags are ignored.
 */
package se.fenlelia.habanero.migration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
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

public class PersistenceXml {
  private static Logger log = Logger.getLogger(PersistenceXml.class.getName());

  public PersistenceXml() {
    super();
  }

  public Map<String, Map<String, String>> parseXml(BufferedReader file, String persistenceName) throws IOException, SAXException {
    Reader fin = file;
    XMLReader rdr = null;
    Handler handler = new Handler();
    try {
      if (DzoProperties.XML_PARSER.getValue() == null) {
        SAXParserFactory fact = SAXParserFactory.newInstance();
        SAXParser pars = fact.newSAXParser();
        rdr = pars.getXMLReader();
      } else {
        rdr = XMLReaderFactory.createXMLReader(DzoProperties.XML_PARSER.getValue());
      }
      disableExternalEntities(rdr);
      InputSource src = new InputSource(fin);
      rdr.setContentHandler(handler);
      log.fine("Starta parse:");
      rdr.parse(src);
      log.fine("Klar parse:");
    } catch (SAXException e) {
      throw e;
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
    return handler.getResult();
  }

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
     * Keyed by unit name; each inner map keys a property as "unit:name", e.g. unit "pu" with
     * property name "url" and value "v" stores "pu:url" mapped to "v", and a missing value
     * attribute stores null.
     */
    private final Map<String, Map<String, String>> itsAttributes;
    private String itsUnitName    = null;

    public Handler() {
      itsAttributes = new HashMap<String, Map<String, String>>();
    }

    public Map<String, Map<String, String>> getResult() {
      return itsAttributes;
    }

    @Override
    public void startDocument() throws SAXException {
      log.fine("Start parse document\n");
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceUri, String localName, String Qname, Attributes atts) throws SAXException {
      if ("property".equals(Qname)) {
        Map<String, String> m = itsAttributes.get(itsUnitName);
        m.put(itsUnitName + ':' + atts.getValue("name"), atts.getValue("value"));
      } else if ("persistence-unit".equals(Qname)) {
        // A unit without a name attribute is stored under the null key, and a repeated unit name
        // replaces the earlier unit's map.
        itsUnitName = atts.getValue("name");
        itsAttributes.put(itsUnitName, new HashMap<String, String>());
      }
      return;
    }

    @Override
    public void endElement(String namespaceUri, String localName, String Qname) throws SAXException {
      return;
    }

    @Override
    public void characters(char[] ch, int start, int len) throws SAXException {
      return;
    }
  }

}
