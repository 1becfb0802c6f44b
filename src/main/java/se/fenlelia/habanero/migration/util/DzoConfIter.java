/*
 * Walks each database entry from the configuration and calls hook methods in a fixed order for it:
 * databaseBegin with its connection settings, addFilename, addBean once per bean pair, then
 * databaseEnd. Subclasses override only the hooks they need, since each does nothing by default.
 * The error writer is only stored and handed out.
 */
package se.fenlelia.habanero.migration.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;

import org.xml.sax.SAXException;

public abstract class DzoConfIter
{
   private final DzoConf     itsConf;  
   private final PrintWriter itsErrors;

   protected DzoConfIter(DzoConf conf, PrintWriter errors)
   {
      itsConf = conf;
      itsErrors = errors;
   }

   public PrintWriter getErrorPrintWriter()
   {
      return itsErrors;
   }

   public void iterate()
      throws SQLException, NamingException, IOException, SAXException, ArgumentException
   {
      // Each map comes from getTag, so values are the child texts and attributes collected there,
      // and missing entries arrive as null.
      Map<String, Object>[] dbs = itsConf.getTag(DzoConf.TAG_database);
      for (Map<String, Object> db: dbs)
      {
         String dbname = (String)db.get(DzoConf.ATTR_name);
         String filename = (String)db.get(DzoConf.TAG_file);
         String dbType = (String)db.get(DzoConf.ATTR_type);
         String dbDS    = (String)db.get(DzoConf.TAG_datasource);
         String dbDbaDS = (String)db.get(DzoConf.TAG_datasourceDba);

         databaseBegin(
            dbname, 
            dbType, 
            (String)db.get(DzoConf.TAG_driver),
            (String)db.get(DzoConf.TAG_url),
            (String)db.get(DzoConf.TAG_user),
            dbDS, dbDbaDS);
         addFilename(filename);
         // Each bean must be a two-slot array, dzoBean content first and other child content
         // second; a bean written as plain text yields a String and stops the iteration with a
         // RuntimeException.
         Object beans = db.get(DzoConf.TAG_bean);
         if (beans != null)
         {
            for (Object bean : ((Object[])beans))
            {
               if (!(bean instanceof Object[]))
               {
                  throw new RuntimeException("Wrong structure in dzo.xml (" + DzoConf.TAG_bean  + ")");
               }
               String beanJndi = (String)((Object[])bean)[0];
               String beanFile = (String)((Object[])bean)[1];
               addBean(beanJndi, beanFile);
            }
         }
         databaseEnd();
      }
   }

   public void databaseBegin(
      String databaseName, 
      String type, 
      String driver, 
      String url, 
      String user,
      String dbDS,
      String dbDbaDS)
   throws SQLException, IOException, SAXException, NamingException, ArgumentException
   {
   }

   public void databaseEnd()
   {
   }

   public void addFilename(String filename)
   {
   }

   public void addBean(String beanName, String filename)
      throws NamingException
   {
   }
}
