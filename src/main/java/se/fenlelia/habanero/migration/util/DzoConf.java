/*
 * Loads an XML configuration into a DOM tree, merges a second XML document into it, and reads
 * elements back as lists of maps. parseXml replaces the tree. mergeXml runs the SAX Handler over
 * another document, adding elements only where the nearest acceptChange attribute permits, then
 * keeps only the application it merged. getTag flattens elements into maps of attributes, trimmed
 * text and, for databases, child values and bean arrays. Mailer, ConfLogger and WriteFile read the
 * email, log4j and source entries to send, log or write reports, and main runs a parse, merge and
 * dump.
 */
package se.fenlelia.habanero.migration.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import se.fenlelia.habanero.migration.DzoProperties;
import se.fenlelia.habanero.migration.Revision;

public class DzoConf
{
   /**
    * Attribute looked up on an element and its ancestors during merging; the nearest one decides
    * whether new children may be added there.
    */
   private static final String ATTR_acceptChange = "acceptChange";
   public  static final String ATTR_name = "name";
   public  static final String ATTR_rename = "rename";
   /**
    * Database type attribute, read back through the database map under this key.
    */
   public  static final String ATTR_type = "dbType";
   public  static final String ATTR_file = "file";
   public  static final String ATTR_level = "level";
   public  static final String ATTR_level_full  = "full";
   public  static final String ATTR_level_small = "small";
   public  static final String ATTR_mailhost = "mailhost";
   public  static final String ATTR_password = "password";
 
   private static final String TAG_dzo = "dzo";

   public  static final String TAG_application  = "application";
   public  static final String TAG_database = "database";
   public  static final String TAG_login = "login";

   public  static final String TAG_bean = "bean";
   public  static final String TAG_datasource = "datasource";
   public  static final String TAG_datasourceDba = "datasourceDba";
   public  static final String TAG_driver = "jdbcDriver";
   public  static final String TAG_url = "jdbcUrl";
   public  static final String TAG_user = "user";

   private static final String TAG_inform = "inform";
   public  static final String ATTR_format = "format";
   public  static final String TAG_email = "email";
   public  static final String TAG_log4j = "log4j";
   /**
    * Element named source: under inform its file attribute names an output file, and under a
    * database its text becomes the entry read as the filename.
    */
   public  static final String TAG_file = "source";

   public  static final String ATTR_deploy = "deploy";

   /**
    * Map key under which getTag stores an element's trimmed text; attribute names can never be
    * empty, so it cannot clash with them.
    */
   public  static final String TAG_VALUE = "";

   /**
    * Tree shared by parseXml, mergeXml, getTag and printDoc; null until a parse or merge has run.
    */
   private Document itsDocument = null;
   /**
    * Application name found by the last merge, used to prune the other application elements.
    */
   private String itsAppl = null;

   /**
    * The reader is closed by try-with-resources whether the parse succeeds or throws.
    */
   public void parseXml(File file)
      throws IOException, SAXException
   {
      try (Reader rdr = new FileReader(file))
      {
         parseXml(rdr);
      }
   }

   public void parseXml(Reader file)
      throws IOException, SAXException
   {
      Reader fin = file;
      try
      {
         // External general and parameter entities are switched off before the builder is created,
         // so they are not loaded into the tree.
         DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
         fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
         fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         DocumentBuilder pars = fact.newDocumentBuilder();
         // A null reader leaves any earlier document in place; otherwise the parsed tree replaces
         // it entirely.
         if (file != null)
         {
            InputSource src = new InputSource(file);
            itsDocument = pars.parse(src);
         }

         InputSource src2 = new InputSource(fin);
      }
      catch (SAXException e)
      {
         throw e;
      }
      catch (ParserConfigurationException e)
      {
         // Builder setup failures are wrapped, so callers deal with SAXException and IOException
         // only.
         throw new SAXException(e);
      }
   }

   /**
    * Builds a tree holding only a dzo root marked acceptChange=true, so a merge into it may add
    * every element.
    */
   private void createEmptyDoc()
      throws ParserConfigurationException
   {
      itsDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = itsDocument.createElement(TAG_dzo);
      itsDocument.appendChild(root);
      root.setAttribute(ATTR_acceptChange, "true");
   }

   public void mergeXml(Reader file)
      throws IOException, SAXException
   {
      Reader fin = file;
      XMLReader rdr = null;
      // Merging with nothing parsed yet starts from the empty root, which accepts all changes.
      if (itsDocument == null)
      {
         try
         {
            createEmptyDoc();
         }
         catch (ParserConfigurationException e)
         {
            throw new SAXException("Cannot create empty document ", e);
         }
      }
      // The handler starts at the document node and edits the existing tree in place.
      Handler handler = new Handler(itsDocument);
      try
      {
         // With no parser class configured the JAXP default SAX parser is used; otherwise the
         // named class is loaded through XMLReaderFactory.
         if (DzoProperties.XML_PARSER.getValue() == null)
         {
            SAXParserFactory fact = SAXParserFactory.newInstance();
            SAXParser pars = fact.newSAXParser();
            rdr = pars.getXMLReader();
         }
         else
         {
            rdr = XMLReaderFactory.createXMLReader(DzoProperties.XML_PARSER.getValue());
         }
         rdr.setFeature("http://xml.org/sax/features/external-general-entities", false);
         rdr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         InputSource src = new InputSource(fin);
         rdr.setContentHandler(handler);
         rdr.parse(src);
         // This check runs after the parse, so the tree has already been changed when input
         // without an application element is rejected.
         itsAppl = handler.getAppl();
         if (itsAppl == null)
         {
            throw new SAXException("Merged xml-document must have application-name");
         }

         // Removes every application element whose name differs from the merged one. The NodeList
         // is live, so after each removal the scan restarts instead of continuing with shifted
         // indexes. Example: with voff and voff2 present and voff merged, the second pass removes
         // voff2 and the third finds nothing.
         boolean removed = true;
         while (removed)
         {
            removed = false;
            NodeList nl = itsDocument.getDocumentElement().getElementsByTagName(TAG_application);
            for (int i = 0 ; i < nl.getLength() ; i++)
            {
               Element n = (Element)nl.item(i);
               if (!itsAppl.equals(n.getAttribute(ATTR_name)))
               {
                  itsDocument.getDocumentElement().removeChild(n);
                  removed = true;
                  break;
               }
            }
         }
      }
      catch (SAXException e)
      {
         throw e;
      }
      catch (ParserConfigurationException e)
      {
         throw new SAXException(e);
      }
   }

   /**
    * Returns one map per matching element, or an empty array when no document is loaded. user is
    * looked up inside login, database inside the application, and email, log4j and source inside
    * the application's inform element. application returns that element itself, as does any other
    * tag.
    */
   public Map<String, Object>[] getTag(String tag)
   {
      List<Map<String, Object>> matched = new ArrayList<Map<String, Object>>();
      if (itsDocument != null && itsDocument.getDocumentElement() != null)
      {
         NodeList nl = null;
         if (TAG_user.equals(tag))
         {
            nl = itsDocument.getDocumentElement().getElementsByTagName(TAG_login);
         }
         else
         {
            nl = itsDocument.getDocumentElement().getElementsByTagName(TAG_application);
         }
         // More than one login or application container throws; after a merge, the pruning in
         // mergeXml leaves a single application.
         if (nl.getLength() > 1)   throw new IllegalStateException("Only one " + TAG_application  + "/" + TAG_login  + " is allowed, not merged?");
         if (nl.getLength() > 0)
         {
            if (TAG_database.equals(tag) || TAG_user.equals(tag))
            {
               nl = ((Element)(nl.item(0))).getElementsByTagName(tag);
            }
            else if (TAG_application.equals(tag))
            {
               // the application element itself is returned
            }
            else
            if (TAG_email.equals(tag) || TAG_log4j.equals(tag) || TAG_file.equals(tag))
            {
               nl = ((Element)(nl.item(0))).getElementsByTagName(TAG_inform);
               // With no inform element the empty list falls through to an empty result; with one,
               // its children of the requested tag are used.
               switch (nl.getLength())
               {
               case 0:
                  break;

               case 1:
                  nl = ((Element)(nl.item(0))).getElementsByTagName(tag);
                  break;

               default:
                  throw new IllegalStateException("Only one " + TAG_inform  + "-tag is allowed in " + TAG_dzo  + ".xml");
               }
            }

            for (int i = 0 ; i < nl.getLength() ; i++)
            {
               Map<String, Object> map = new HashMap<String, Object>();
               matched.add(map);
               Element el = (Element)nl.item(i);
               // An element without text, or whose first text node is only whitespace, gets no
               // TAG_VALUE entry.
               String  value = getNodeContent(el);
               if (value != null)
               {
                  map.put(TAG_VALUE, value);
               }
               NamedNodeMap attr = el.getAttributes();
               for (int j = 0 ; j < attr.getLength() ; j++)
               {
                  Node    node = attr.item(j);
                  map.put(node.getNodeName(), node.getNodeValue());
               }
               // Database maps also receive their child element values here; email and log4j
               // receive a default level.
               setDefaultValues(tag, map, el);
            }
         }
      }
      Map<String, Object>[] r = (Map<String, Object>[])matched.toArray(new Map[0]);
      return r;
   }

   /**
    * For a database, child elements are copied into the map by tag name; email gets level "small"
    * and log4j gets "WARNING" when no level attribute is set.
    */
   private void setDefaultValues(String tag, Map<String, Object> map, Element el)
   {
      if (TAG_database.equals(tag))
      {
         // Only the listed child tags are copied, each as its first trimmed text; a repeated tag
         // such as two jdbcUrl elements leaves the later value in the map.
         NodeList nl = el.getChildNodes();
         for (int i = 0 ; i < nl.getLength() ; i++)
         {
            Node node = nl.item(i);
            String name = node.getNodeName();
            Object value = null;
            if (TAG_driver.equals(name)      ||
                TAG_url.equals(name)         ||
                TAG_user.equals(name)        ||
                TAG_datasource.equals(name)  ||
                TAG_datasourceDba.equals(name)||
                TAG_file.equals(name))
            {
               value = getNodeContent(node);
            }
            else if (TAG_bean.equals(name))
            {
               // The bean's form decides its value. A nested bean child gives a String. Other
               // element children fill a two-slot array, with dzoBean content at index 0 and
               // content from any other tag at index 1. A text-only bean gives its String.
               // Example: dzoBean Dzo/remote plus source filnamn gives {Dzo/remote, filnamn}, and
               // beanName Person/remote alone gives {null, Person/remote}.
               NodeList subNodes = node.getChildNodes();      
               Object beanValue = null;
               for (int j = 0 ; j < subNodes.getLength() ; j++)
               {
                  Node beanNode = subNodes.item(j);
                  // Whitespace text between children is ignored, so only element children decide
                  // the form.
                  if (beanNode.getNodeType() != Node.TEXT_NODE)
                  {
                     String beanName = beanNode.getNodeName();
                     if  (beanName.equals(TAG_bean))        beanValue = getNodeContent(beanNode);
                     else
                     {
                        if (beanValue == null)  beanValue = new Object[2];
                        if (beanName.equals("dzoBean"))
                        {
                           ((Object[])beanValue)[0] = getNodeContent(beanNode);
                        }
                        else
                        {
                           ((Object[])beanValue)[1] = getNodeContent(beanNode);
                        }
                     }
                  }
               }
               if (beanValue == null)  beanValue = getNodeContent(node);
               if (beanValue != null)
               {
                  // Beans collect in one Object[] under the bean key, copied into an array one
                  // slot longer per bean; three bean elements give length three in document order.
                  value = map.get(name);      
                  if (value == null)
                  {   
                     value = new Object[1];
                  }
                  else
                  {
                     Object[] o = (Object[])value;
                     value = new Object[o.length + 1];
                     System.arraycopy(o, 0 , (Object[])value, 0,  o.length);
                  }
                  ((Object[])value)[((Object[])value).length - 1] = beanValue;
               }
            }
            if (value != null)
            {
               map.put(name, value);
            }
         }
      }
      else if (TAG_email.equals(tag))
      {
         // An email without a level attribute gets small; an explicit level is kept as written.
         if (map.get(ATTR_level) == null)
         {
            map.put(ATTR_level, ATTR_level_small);
         }
      }
      else if (TAG_log4j.equals(tag))
      {
         if (map.get(ATTR_level) == null)
         {
            // WARNING is a name that Level.parse accepts when ConfLogger logs this entry.
            map.put(ATTR_level, "WARNING");
         }
      }
   }

   /**
    * Returns the first text child trimmed, or null when there is none. An element whose first text
    * node is only whitespace also yields null, even if later text exists.
    */
   private String getNodeContent(Node el)
   {
      NodeList values = el.getChildNodes();
      String value = null;
      for (int j = 0 ; j < values.getLength() ; j++)
      {
         if (values.item(j).getNodeType() == Node.TEXT_NODE)
         {
            value = values.item(j).getNodeValue().trim();
            if (value.length() <= 0)  return null;
            return value;
         }
      }
      return null;
   }

   /**
    * Requires a loaded document; prints from the root element down, two more spaces of indent per
    * level.
    */
   public void printDoc(PrintStream s)
   {
      print(s, itsDocument.getDocumentElement(), "");
   }

   public void print(PrintStream s, Node nod, String indent)
   {
      String value = null;
      if (nod.getNodeType() == Node.TEXT_NODE)
      {
         String str = nod.getTextContent();
         int i;
         // Skips leading characters at or below a space; a text node made only of those prints
         // nothing.
         for (i = 0 ; i < str.length() && str.charAt(i) <= ' ' ; i++)
         {
         }

         if (i >= str.length())   return;
         value = str.substring(i);
      }
      if (value == null)
      {
         // Elements get an opening tag with their attributes and a closing tag after their
         // children; text prints unindented, without tags.
         s.print(indent + "<" + nod.getNodeName());
         if (nod instanceof Element)
         {
            Element e = (Element)nod;
            NamedNodeMap attr = e.getAttributes();
            for (int i = 0 ; i < attr.getLength() ; i++)
            {
               s.print(" " + attr.item(i).getNodeName() + "=\"" + attr.item(i).getNodeValue() + "\"");
            }
         }
         s.println(">");
      }
      if (value != null)
      {
         s.println(value);
      }
      NodeList nl = nod.getChildNodes();
      for (int i = 0 ; i < nl.getLength() ; i++)
      {
         print(s, nl.item(i), indent + "  ");
      }
      if (value == null)
      {
         s.println(indent + "</" + nod.getNodeName() + ">");
      }
   }

   /**
    * SAX handler that merges incoming elements into an existing DOM tree, descending into matching
    * elements and creating missing ones. itsDocElement moves down in startElement and back up in
    * endElement, so the tree position follows the parser's nesting.
    */
   public static class Handler extends DefaultHandler
   {
  private Document itsDoc;
  /**
   * Node under which incoming elements are matched or added; starts at the Document node.
   */
  private Node     itsDocElement;
  /**
   * Depth inside a subtree being ignored; while above zero, start and end events only change this
   * count.
   */
  private int      itsSkipLevel;
  private List<Object[]>   itsTagHier;
  /**
   * Text collected for the current element; cleared whenever an element starts or ends.
   */
  private StringBuilder  itsValue;
  /**
   * Set on start and cleared on end, so text following a child's end tag is not added to the
   * parent's buffer.
   */
  boolean          itsAddValue;
  /**
   * Name of the single application element allowed in the merged input.
   */
  private String   itsAppl;

  public Handler(Document doc)
  {
    itsDoc = doc;
    itsDocElement = doc;
    itsTagHier = new ArrayList<Object[]>();
    itsValue = new StringBuilder();
    itsSkipLevel = 0;
  }

  public String getAppl()
  {
    return itsAppl;
  }

  /**
   * Walks from the node up through its ancestors. The nearest acceptChange attribute decides, and
   * only the exact value true allows changes; with none found, changes are allowed. The Document
   * node has no attributes and no parent, so the walk ends there.
   */
  private boolean acceptChange(Node element)
  {
     for (Node el = element ; el != null ; el = el.getParentNode())
     {
        NamedNodeMap attributes = el.getAttributes();
        if (attributes != null)
        {
           Node att = attributes.getNamedItem(ATTR_acceptChange);
           if (att != null)
           {
              return "true".equals(att.getNodeValue());
           }
        }
     }
     return true;
  }

  @Override
  public void startElement(String namespaceUri, String localName, String qName, Attributes atts) throws SAXException
  {
     if (itsSkipLevel > 0)
     {
        itsSkipLevel++;
        return;
     }
     String name = atts.getValue(ATTR_name);

     Map<String, String> attribMap = new HashMap<String, String>();
     for (int i = 0 ; i < atts.getLength() ; i++)
     {
        attribMap.put(atts.getQName(i), atts.getValue(i));
     }
     itsTagHier.add(new Object[] {qName, attribMap});

     // Only one application may be present in the merged document
     if (TAG_application.equals(qName))
     {  
        // A second application element in the same input aborts the merge.
        if (itsAppl != null)
        {
           throw new SAXException("Only one application is allowed when merging " + TAG_dzo  + ".xml, found " + name);
        }
        itsAppl = name;
     }  

     //
     //   Look for a matching element among the children of the current element
     //
     Element same = null;
     // A child matches when its tag equals qName and its name attribute is empty or equal to the
     // incoming name; getAttribute gives an empty string when the attribute is absent. A later
     // match replaces an earlier one, and text nodes fail the tag test before the cast. Example:
     // incoming DB2 matches an unnamed database but not DB1.
     NodeList childs = itsDocElement.getChildNodes();
     for (int i = 0 ; i < childs.getLength() ; i++)
     {
        Node child = childs.item(i);
        if (child.getNodeName().equals(qName) &&
           (((Element)child).getAttribute(ATTR_name) == null || ((Element)child).getAttribute(ATTR_name).length() == 0 ||
             ((Element)child).getAttribute(ATTR_name).equals(name)))
        {
           same = (Element)child;
        }
     }

     // Permission comes from the current parent, so an element's own acceptChange setting governs
     // only what is added beneath it.
     boolean acceptChange = acceptChange(itsDocElement);

     //
     //   Create a new element with the given attributes, unless changes are
     //   not accepted here, in which case the whole subtree is skipped
     //
     if (same == null)
     {
        // With no match and changes refused, the element and everything inside it are ignored. An
        // existing match is descended into even when refused, and its attributes are never
        // updated.
        if (!acceptChange)
        {
           itsSkipLevel++;
           return;
        }
        same = itsDoc.createElement(qName);
        for (int i = 0 ; i < atts.getLength() ; i++)
        {
           same.setAttribute(atts.getQName(i), atts.getValue(i));
        }
        itsDocElement.appendChild(same);
     }
     itsDocElement = same;
     itsValue.setLength(0);
     itsAddValue = true;
  }

  @Override
  public void endElement(String namespaceUri, String localName, String qName)
     throws SAXException
  {
     if (itsSkipLevel > 0)
     {
        itsSkipLevel--;
        return;
     }
     // When the element accepts changes, its first text node is set to the collected text, or a
     // new text node is added. For an element that had child elements the buffer was cleared when
     // the last child ended, so its text becomes empty.
     if (acceptChange(itsDocElement))
     {
        NodeList nl = itsDocElement.getChildNodes();
        Node textNode = null;
        for (int i = 0 ; i < nl.getLength() ; i++)
        {
           if (nl.item(i).getNodeType() == Node.TEXT_NODE)
           {
              textNode = nl.item(i);
              break;
           }
        }
        if (textNode == null)
        {
           textNode = itsDoc.createTextNode(itsValue.toString());
           itsDocElement.appendChild(textNode);
        }
        else
        {
           textNode.setNodeValue(itsValue.toString());
        }
     }

     itsValue.setLength(0);
     // Moves back to the parent so the next sibling is matched at the right level.
     itsDocElement = itsDocElement.getParentNode();
     itsTagHier.remove(itsTagHier.size() - 1);
     itsAddValue = false;
  }


  @Override
  public void characters(char[] ch, int start, int len)
     throws SAXException
  {
     if (itsAddValue)
     {
        itsValue.append(ch, start, len);
     }
  }
  }

  /**
   * Sends one mail per email entry: a fixed header of build information, then content from
   * writeMail. Requires an application element, since the mail host is read from the first one's
   * mailhost attribute.
   */
  public static abstract class Mailer
  {
     private final String itsMailHost;
     private final String itsSubject;
     private final Map<String, Object>[] itsRecipients;

     public Mailer(DzoConf dzoConf, String subject)
     {
        Map<String, Object>[] application = dzoConf.getTag(TAG_application);
        itsMailHost = (String)application[0].get(ATTR_mailhost);
        itsRecipients = dzoConf.getTag(TAG_email);
        itsSubject = subject;
     }

     public abstract void writeMail(SendMail mail, Map<String, Object> recipient) throws IOException;

     public final void mail() throws IOException
     {
        for (Map<String, Object> recipient: itsRecipients)
        {
           // The recipient address is the email element's text.
           String user = (String)recipient.get(TAG_VALUE);
           SendMail sm = new SendMail(itsMailHost,"dzo@mail.example",user,null,null,itsSubject);
           sm.appendContent("Information about " + TAG_dzo + "\n");
           sm.appendContent("Tag: " + Revision.getTag() + "\n");
           sm.appendContent("Revision: " + Revision.getRevision() + "\n");
           sm.appendContent("Buildtime: " + Revision.getBuildtime() + "\n");
           sm.appendContent("\n");
           // writeMail receives the whole recipient map, including its level; the mail is closed
           // afterwards.
           writeMail(sm, recipient);
           sm.close();
        }
     }
  }

  /**
   * Sends messages to the java.util.logging loggers named by the log4j entries, each at its
   * entry's level.
   */
  public static class ConfLogger
  {
     private final Map<String, Object>[] itsMapLoggers;
     private final Logger[] itsLoggers;

     public ConfLogger(DzoConf dzoConf)
     {
        itsMapLoggers = dzoConf.getTag(TAG_log4j);
        itsLoggers = new Logger[itsMapLoggers.length];
        for (int i = 0 ; i < itsLoggers.length ; i++)
        {
           String cl = (String)itsMapLoggers[i].get(ATTR_name);
           // An entry without a name leaves a null logger slot, which log skips.
           if (cl != null)
           {
              itsLoggers[i] = Logger.getLogger(cl);
           }
        }
     }

     public final void log(String s)
     {
        for (int i = 0 ; i < itsLoggers.length ; i++)
        {
           String level = (String)itsMapLoggers[i].get(ATTR_level);
           if (itsLoggers[i] != null)
              log(s, itsLoggers[i], level);
        }
     }

     /**
      * Parses the level name with Level.parse, splits the message on newlines and logs each line
      * at that level; after the last line the whole message is logged as well.
      */
     public final static void log(String s, Logger log, String level)
     {
        Level lvl = Level.parse(level);
        if (lvl != null)
        {
           int from = 0;
           while (true)
           {
              int to = s.indexOf('\n', from);
              if (to < 0)
              {
                 log.log(lvl, s.substring(from));
                 log.log(lvl, s);
                 return;
              }
              log.log(lvl, s.substring(from, to));
              from = to + 1;
           }
        }
     }
  }

  /**
   * On construction, opens one output file per source entry under inform, using its file attribute
   * as the path. write() then stamps each file with the current time and lets the subclass add
   * content for that entry's level.
   */
  public static abstract class WriteFile
  {
     private final Map<String, Object>[] itsMapFiles;
     private final PrintStream[] itsStream;

     public WriteFile(DzoConf dzoConf)
     {
        itsMapFiles = dzoConf.getTag(TAG_file);
        itsStream = new PrintStream[itsMapFiles.length];
        for (int i = 0 ; i < itsStream.length ; i++)
        {
           try
           {
              String file = (String)itsMapFiles[i].get(ATTR_file);
              // A file that cannot be opened leaves a null stream, which write() skips.
              itsStream[i] = new PrintStream(new FileOutputStream(file));
           }
           catch (IOException e)
           {
           }
        }
     }

     public abstract void write(PrintStream s, String level) throws IOException;

     public final void write()  throws IOException
     {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Year, month and day, then time, all zero-padded; Calendar months count from zero, so
        // January's 0 plus one prints 01.
        String s = String.format("%04d%02d%02d %02d:%02d:%02d",
                                  now.get(Calendar.YEAR),
                                  now.get(Calendar.MONTH)+1,
                                  now.get(Calendar.DAY_OF_MONTH),
                                  now.get(Calendar.HOUR_OF_DAY),
                                  now.get(Calendar.MINUTE),
                                  now.get(Calendar.SECOND));
        for (int i = 0 ; i < itsStream.length ; i++)
        {
           if (itsStream[i] != null)
           {
              String level = (String)itsMapFiles[i].get(ATTR_level);
              itsStream[i].println("At:" + s);
              write(itsStream[i], level);
              // Flushed after each entry so its output reaches the file without waiting for the
              // stream to close.
              itsStream[i].flush();
           }
        }
     }
  }

  /**
   * The first sample has a root with acceptChange=false, so merging the voff sample adds nothing
   * new. The deployer email, log4j, source and DB2 are skipped, DB1's texts stay unchanged because
   * DB1 refuses changes, and voff2 is pruned. The tree, the database maps and the first database's
   * beans are then printed.
   */
  public static void main(String[] arg)
  {
     String s = 
"<" + TAG_dzo + " " + ATTR_acceptChange + "=\"false\">\n" +
"<" + TAG_login + ">\n" +
"<" + TAG_user + " " + ATTR_name + "=\"tester\" " + ATTR_password  + "=\"tester\">\n" + 
"</" + TAG_user + ">\n" +
"</" + TAG_login + ">\n" + 
"<application " + ATTR_name + "=\"voff\" " + ATTR_deploy + "=\"auto\">\n" +
"<inform>\n" + 
"<" + TAG_email + " " + ATTR_name + "=\"recipient\">recipient@mail.example</" + TAG_email + "></" + TAG_inform + ">\n" +
"<" + TAG_database + " " + ATTR_name + "=\"DB1\" " + ATTR_acceptChange + "=\"false\" " + ATTR_type + "=\"mysql\">\n" + 
"<" + TAG_bean + ">PPerson/remote</" + TAG_bean + ">" + 
"<" + TAG_bean + "><beanName>Person/remote</beanName></" + TAG_bean + ">" + 
"<" + TAG_bean + "><dzoBean>Dzo/remote</dzoBean></" + TAG_bean + ">" + 
"<" + TAG_bean + "><dzoBean>Dzo/remote</dzoBean><" + TAG_file + ">filnamn</" + TAG_file + "></" + TAG_bean + ">" + 
"<" + TAG_url + ">jdbc:mysql://localhost/voff</" + TAG_url + ">" +
"<" + TAG_user + ">dzodba/dzodba</user>" +
"</" + TAG_database + ">\n" +
"</" + TAG_application + ">\n" +
"<application " + ATTR_name + "=\"voff2\" " + ATTR_deploy + "=\"auto\">\n" +
"<" + TAG_database + " " + ATTR_name + "=\"DB1\" " + ATTR_type + "=\"mysql\">\n" +
"<jdbcUrl>jdbc:mysql://localhost/voff</jdbcUrl>" +
"<user>dzodba/dzodba</user>" +
"</" + TAG_database + ">\n" +
"</application>\n" +
"</dzo>\n"
     ;
     String s2 = 
"<" + TAG_dzo + ">\n" +
"<" + TAG_application + " " + ATTR_name + "=\"voff\" " + ATTR_deploy + "=\"auto\">\n" +
"<inform>\n" + 
"<" + TAG_email + " " + ATTR_name + "=\"deployer\" " + ATTR_level + "=\"full\">deployer@mail.example</" + TAG_email + ">" +
"<" + TAG_log4j + " " + ATTR_name + "=\"se.fenlelia.habanero.migration\" " + ATTR_level + "=\"WARN\" />\n" +
"<" + TAG_file + " " + ATTR_name + "=\"tt\" " + ATTR_file + "=\"entestfil.log\" " + ATTR_level + "=\"full\" /></" + TAG_inform + ">\n" +
"<" + TAG_database + " " + ATTR_name + "=\"DB1\" " + ATTR_type + "=\"mysql\">\n" +
"<jdbcUrl>jdbc:mysql://localhost/vuff6666</jdbcUrl>" +
"<user>hejsan/svejsan</user>" +
"</" + TAG_database + ">\n" +
"<" + TAG_database + " " + ATTR_name + "=\"DB2\" " + ATTR_type + "=\"mysql\">\n" +
"<jdbcUrl>jdbc:mysql://localhost/vuff</jdbcUrl> " +
"<" + TAG_bean + "><beanName>Person/remote</beanName></" + TAG_bean + "> " + 
"<" + TAG_bean + "><dzoBean>Dzo/remote</dzoBean></" + TAG_bean + "> " + 
"<" + TAG_bean + "><dzoBean>Dzo/remote</dzoBean><" + TAG_file + ">filnamn</" + TAG_file + "></" + TAG_bean + ">" + 
"</" + TAG_database + ">\n" +
"</application>\n" +
"</dzo>\n";

     DzoConf d = new DzoConf();
     Reader r = new StringReader(s);
     Reader r2 = new StringReader(s2);
     try
     {
        d.parseXml(r);
        d.mergeXml(r2);
        d.printDoc(System.err);
        Map<String, Object>[] dbs = d.getTag(TAG_database);
        for (Map<String, Object> m: dbs)
        {
           for (String k : m.keySet())
           {
              System.err.print(k + "=" + m.get(k) + " ");
           }
           System.err.println();
        }
        Object beans = dbs[0].get(TAG_bean);
        System.err.println("bean0:" + beans);
        if (beans instanceof Object[])
        {
           for (Object o : (Object[])beans)
              System.err.println(o);

        }
     }
     catch (Exception e)
     {
        e.printStackTrace(System.err);
     }
  }
}
