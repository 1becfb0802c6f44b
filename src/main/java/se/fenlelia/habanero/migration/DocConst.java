/*
 * Holds shared string identifiers and helpers that write DocBook XML to a PrintWriter: file
 * contents as a titled screen block, and tables built by calling docTableBegin once, docTableRow
 * for each body row and docTableEnd last. docArg checks by reflection that an interface's getters
 * and the constants of its nested DocArg enum name the same set of attributes.
 */
package se.fenlelia.habanero.migration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class DocConst {

    /**
     * The dotted identifiers pair a prefix (bnf, db, user) with a database name, such as bnf.mysql
     * or user.oracle.
     */
    public final static String ANNOTATIONS = "annotation";
    public final static String ANT = "ant";
    public final static String MAVEN = "maven";
    public final static String MAVEN_SAMPLE = "SampleMaven";
    public final static String PROPERTIES = "properties";
    public final static String DIRECTIVES = "directives";
    public final static String DB_ABOUT = "dbAbout";
    public final static String MYSQL_SQL = "mysql.sql";
    public final static String ORACLE_SQL = "oracle.sql";
    public final static String POSTGRESQL_SQL = "postgresql.sql";
    public final static String SQLSERVER_SQL = "sqlserver.sql";

    public final static String BNF = "bnf";
    public final static String BNF_hsqldb = "bnf.hsqldb";
    public final static String BNF_mysql = "bnf.mysql";
    public final static String BNF_oracle = "bnf.oracle";
    public final static String BNF_postgresql = "bnf.postgresql";
    public final static String BNF_sqlserver = "bnf.sqlserver";

    public final static String DATABASES = "databases";
    public final static String DATABASE_hsqldb = "db.hsqldb";
    public final static String DATABASE_mysql = "db.mysql";
    public final static String DATABASE_postgresql = "db.postgresql";
    public final static String DATABASE_oracle = "db.oracle";

    public final static String SUBSTITUTE = "substitute";
    public final static String SUBSTITUTE_GEN = "substituteGen";

    public final static String DATABASE_sqlserver = "db.sqlserver";

    public final static String USER_hsqldb = "user.hsqldb";
    public final static String USER_mysql = "user.mysql";
    public final static String USER_oracle = "user.oracle";
    public final static String USER_postgresql = "user.postgresql";
    public final static String USER_sqlserver = "user.sqlserver";

    public final static String DZO_JDBC_DRIVER = "jdbc";
    public final static String DZO_OPT = "dzoOpt";
    public final static String PROCESS_STAGE = "stage";

    public final static String GENERATORS = "generators";

    /**
     * Reads the file line by line, so every line ending becomes '\n' and the last line always gets
     * one. A null showFilename falls back to the file's own name.
     */
    public static final void writeFile(final PrintWriter wr, File file, String showFilename) throws IOException {
        if (showFilename == null) {
            showFilename = file.getName();
        }
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            writeFile(wr, sb.toString(), showFilename);
        } finally {
            // The reader may still be null if opening the file failed, so it is closed quietly in
            // finally.
            IOUtils.closeQuietly(r);
        }
    }

    /**
     * Writes the caption as a para and the contents unescaped inside CDATA, so markup characters
     * in the text are shown as they are.
     */
    public static final void writeFile(final PrintWriter wr, final String file, final String showFilename) {
        wr.println("<para>" + showFilename + "</para>");
        wr.print("<screen><![CDATA[");
        wr.print(file);
        wr.println("]]></screen>");
    }

    /**
     * cols must hold at least one entry whose first string is not empty. If that first entry
     * starts with a double quote, every entry must be quoted. For example, "\"name\"" writes
     * colspec colname="name" and header text name. Unquoted entries become header cells directly.
     * The tbody left open here is closed by docTableEnd.
     */
    static public void docTableBegin(final PrintWriter wr, final String title, final String[] cols) {
        wr.println("<table>\n <title>"+title+"</title>\n <tgroup cols=\""+cols.length+"\">");

        boolean colspec = cols[0].charAt(0)=='"';
        if (!colspec) {
            wr.println("<thead><row>");
        }
        String[] names = new String[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (colspec) {
                // The closing quote is searched for from index 1, so the name is the text between
                // the two quotes.
                int ii = cols[i].indexOf('"', 1);
                names[i] = cols[i].substring(1, ii);
                wr.println("  <colspec colnum=\""+(i+1)+"\" colname="+cols[i]+" />");
            } else {
                wr.println("  <entry>"+cols[i]+"</entry>");
            }
        }
        // DocBook needs colspec elements before thead, so in this mode the header row is opened
        // only after all colspecs are written.
        if (colspec) {
        wr.println("<thead><row>");
        for (String s : names) {
            wr.println("  <entry>"+s+"</entry>");
        }
        }
        wr.println("</row></thead>");
        wr.println("  <tbody>");
    }

    static public void docTableRow(final PrintWriter wr, final String[] cols) {
        wr.println("  <row>");
        for (int i = 0; i < cols.length; i++) {
            wr.println("   <entry>"+cols[i]+"</entry>");
        }
        wr.println("  </row>");
    }

    /**
     * Closes tbody, tgroup and table in the reverse order that docTableBegin opened them.
     */
    static public void docTableEnd(final PrintWriter wr) {
        wr.println("  </tbody>");
        wr.println(" </tgroup>");
        wr.println("</table>");
    }

    static public interface DocArg {
        public boolean isMandatory();
        public String description();
        public String name();
    }

    // Checks that every getter of iface is documented in its nested DocArg enum and vice versa
    static public void docArg(final Class<?> iface) {
        try {
            Map<String, Class<?>> attrs = new HashMap<String, Class<?>>();
            for (Method im : iface.getMethods()) {
                String mn = im.getName();
                if (im.getParameterTypes().length<=0 && mn.startsWith("get")) {
                    // A getter named getUserName becomes the key UserName, which must equal a
                    // DocArg constant's name exactly.
                    attrs.put(Character.toUpperCase(mn.charAt(3))+mn.substring(4), im.getReturnType());
                }
            }
            // Loads the nested class by its binary name, Outer$DocArg. Its static values() method
            // returns the enum constants, and the cast requires that enum to implement DocArg.
            Class<?> docNum = Class.forName(iface.getName()+"$DocArg");
            Method  m = docNum.getMethod("values", (Class[])null);
            DocArg[] vals=(DocArg[])m.invoke(null, (Object[])null);
            for (DocArg a : vals) {
                Class<?>rt= attrs.get(a.name());
                if (rt==null) {
                    throw new RuntimeException("Missing method get"+a.name()+"() in interface "+iface.getName());
                } else {
                    // Setting the value to null marks the attribute as documented. The loop below
                    // then throws for any getter still holding a return type.
                    attrs.put(a.name(), null);
                    System.err.println(a.name()+" "+rt.getSimpleName());
                }
            }
            for(String s : attrs.keySet()) {
                if (attrs.get(s)!=null) {
                    throw new RuntimeException("No documentation for "+s+" in interface "+iface.getName());
                }
            }
        }
        catch (SecurityException e) { } catch (NoSuchMethodException e) { } catch (IllegalArgumentException e) { } catch (IllegalAccessException e) { } catch (InvocationTargetException e) { } catch (ClassNotFoundException e) { }
    }
}
