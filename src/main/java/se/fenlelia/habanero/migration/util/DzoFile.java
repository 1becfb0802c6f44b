/*
 * Opens text readers and writers from a name. "-" means standard input or output, a "-cp:" prefix
 * reads a resource from the classpath, and any other name is a file path. Names pass through
 * normalizeFilename first, which leaves them unchanged except under Cygwin on Windows, where a
 * slash path is converted by running cygpath.
 */
package se.fenlelia.habanero.migration.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;

import se.fenlelia.habanero.migration.Dzo;

public class DzoFile {
    /**
     * Prefix that selects a classpath resource instead of a file; it is stripped before lookup.
     */
    private static final String USE_CLASSPATH = "-cp:";

    public static BufferedReader openInputFile(String filename) throws FileNotFoundException {
        Reader file = null;
        if (filename.equals("-")) {
            file = new InputStreamReader(System.in);

        } else if (filename.startsWith(USE_CLASSPATH)) {
            String fn = normalizeFilename(filename.substring(USE_CLASSPATH.length()));
            InputStream is = null;
            // A leading slash makes getResourceAsStream resolve from the classpath root rather
            // than from the package of Dzo, so "-cp:sql/a.sql" and "-cp:/sql/a.sql" both look up
            // "/sql/a.sql".
            if (fn.startsWith("/"))
                is = Dzo.class.getResourceAsStream(fn);
            else
                is = Dzo.class.getResourceAsStream("/" + fn);
            // getResourceAsStream reports a missing resource as null, which is turned into the
            // same checked exception a missing file gives.
            if (is == null) {
                throw new FileNotFoundException("File " + fn + " not found in classpath");
            } else
                file = new InputStreamReader(is);
        } else {
            file = new InputStreamReader(new FileInputStream(normalizeFilename(filename)));
        }
        return new BufferedReader(file);
    }

    public static PrintWriter openOutputFile(String fileName) throws IOException {
        PrintWriter file = null;
        if (fileName.equals("-")) {
            // No autoflush is set, so the caller must flush, and closing this writer also closes
            // System.out.
            file = new PrintWriter(System.out);
        } else {
            try {
                fileName = normalizeFilename(fileName);
                File dir = new File(fileName).getParentFile();
                // Missing parent directories are created first, because FileWriter does not create
                // them.
                if (dir != null && !dir.exists())
                    dir.mkdirs();
                file = new PrintWriter(new FileWriter(fileName));
            } catch (FileNotFoundException e) {
                // Only FileNotFoundException becomes unchecked; other IOExceptions propagate as
                // declared.
                throw new RuntimeException("Cant open file " + fileName);
            }
        }
        return file;
    }

    public static String normalizeFilename(String filename) {
        String envOS = System.getProperty("os.name");
        if (envOS != null) {
            envOS = envOS.toLowerCase();
            // An OS name without "win" returns the name untouched; if os.name is unset, the check
            // falls through to OSTYPE.
            if (!envOS.contains("win")) {
                return filename;
            }
        }

        String envOSType = System.getenv("OSTYPE");
        // Conversion also needs OSTYPE equal to cygwin and a forward slash in the name.
        if (!"cygwin".equalsIgnoreCase(envOSType)) {
            return filename;
        }
        if (!filename.contains("/")) {
            return filename;
        }
        String[] args = new String[] { "cygpath", "--windows", filename };
        Process pr = null;
        BufferedInputStream bis = null;
        String newFilename = filename;
        try {
            pr = Runtime.getRuntime().exec(args);
            int rc = pr.waitFor();
            // The first output line replaces the name only on exit code 0; a failed run, an
            // IOException or an interrupt leaves newFilename equal to the input.
            if (rc == 0) {
                InputStream is = pr.getInputStream();
                BufferedReader rdr = new BufferedReader(new InputStreamReader(is));
                newFilename = rdr.readLine();
            }
        } catch (IOException e) {
            // ignore
        } catch (InterruptedException e) {
            // ignore
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        return newFilename;
    }
}
