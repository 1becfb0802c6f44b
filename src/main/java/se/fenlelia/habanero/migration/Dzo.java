/*
 * Command-line entry point for a schema migration tool. main reads the global options at the front
 * of the argument sequence. It then calls parseSchema repeatedly, and each call turns optional
 * schema options plus one schema description into a MigrationTarget. A target at source stage is
 * paired with the next description into a ProcessDiff. DbType splits a ';'-separated description
 * and decides whether the target gets a file reader or a database connection setting. Once all
 * pairs are built, each destination receives the output generator, generator options and
 * command-line values, and one Process runs every pair up to the stop stage.
 */
package se.fenlelia.habanero.migration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

import se.fenlelia.habanero.migration.gen.Generator;
import se.fenlelia.habanero.migration.process.MigrationTarget;
import se.fenlelia.habanero.migration.process.ProcessDiff;
import se.fenlelia.habanero.migration.process.ProcessStage;
import se.fenlelia.habanero.migration.util.ArgumentException;
import se.fenlelia.habanero.migration.util.DzoFile;
import se.fenlelia.habanero.migration.util.Getopt;
import se.fenlelia.habanero.migration.util.ParseException;

/**
 * dzo [globalOpts] [schemaOpts] toDB
 * dzo [globalOpts] compareDB
 * dzo [globalOpts] compareDB compareDB ...
 *  compareDB is:
 *   [schemaOpts] fromSchema [schemaOpts] toSchema
 *  globalOpts is:
 *   -f output filename
 *   -d dont drop missing objects
 *   -g outputType
 *   -G outputTypeOpt
 *   -G outputTypeOpt=value
 *   -h stop at stage
 *   -l show licence information and exits
 *   -o objectname, can be repeated
 *   -t maxNumberOfThreads
 *   -V valueName=value, sets a value, can be repeated
 *   -v show revision and exits
 *  schemaOpts is:
 *   -I includepath
 *   -J includepath for class-files when #jpainclude
 *   -N jpaNaming (OneTwo, ONETWO, ...)
 *   -V valueName=value, sets a value, can be repeated, must only be used on
 *   toSchema
 *   -R Use referencedata from source
 * fromSchema, toSchema is one of:
 *   src[;dbtype];filename
 *   xml;filename
 *   dzo[;stage];filename
 *   db[;dbtype][;driver];url;dbuser
 *   dbpu;persistence.xml-unit-name
 * outputType is one of src, xml (if only -p is used) or alter (if -d is used)
 * output filename - for stdout
 * filename - for stdin, prefixed with "-cp:" uses classpath
 * dbtype is one of (currently supported) mysql or oracle (more to come)
 * driver is classname for jdbc-driver to use
 * url is connect-url to database (schema)
 * dbuser is username and password delimited by /
 * objectname limits the objects which is processed
 */
public class Dzo {

    private static final Logger log = Logger.getLogger(Dzo.class.getName());

    /**
     * Passed to Getopt together with the option table. It duplicates the class Javadoc, so a
     * change to the argument syntax has to be made in both places.
     */
    private final static String newOpt = "dzo [globalOpts] [schemaOpts] toDB\n"
            + "dzo [globalOpts] compareDB\n"
            + "dzo [globalOpts] compareDB compareDB ...\n"
            + " compareDB is:\n" + "  [schemaOpts] fromSchema [schemaOpts] toSchema\n"
            + " globalOpts is:\n" + "  -f output filename\n" + "  -d dont drop missing objects\n"
            + "  -g outputType\n" + "  -G outputTypeOpt\n" + "  -G outputTypeOpt=value\n" + "  -h stop at stage\n"
            + "  -l show licence information and exits\n" + "  -o objectname, can be repeated\n" + "  -t maxNumberOfThreads\n"
            + "  -V valueName=value, sets a value, can be repeated\n" + "  -v show revision and exits\n"
            + " schemaOpts is:\n" + "  -I includepath\n" + "  -J includepath for class-files when #jpainclude\n"
            + "  -N jpaNaming (OneTwo, ONETWO, ...)\n" + "  -V valueName=value, sets a value, can be repeated, must only be used on toSchema\n"
            + "  -R Use referencedata from source\n" + "fromSchema, toSchema is one of:\n" + "  src[;dbtype];filename\n" + "  xml;filename\n"
            + "  dzo[;stage];filename\n" + "  db[;dbtype][;driver];url;dbuser\n" + "  dbpu;persistence.xml-unit-name\n"
            + "outputType is one of src, xml (if only -p is used) or alter (if -d is used)\n" + "output filename - for stdout\n"
            + "filename - for stdin, prefixed with \"-cp:\" uses classpath\n" + "dbtype is one of (currently supported) mysql or oracle (more to come)\n"
            + "driver is classname for jdbc-driver to use\n" + "url is connect-url to database (schema)\n"
            + "dbuser is username and password delimited by /\n" + "objectname limits the objects which is processed";
    /**
     * Holds the parsed arguments as an indexed sequence; main and parseSchema walk it by position,
     * and main passes the position on between them.
     */
    private final Getopt itsOpt;

    /**
     * The arguments are parsed inside the Getopt constructor; an ArgumentException raised there
     * reaches main, which prints only its message.
     */
    public Dzo(String[] args, Getopt.Option[] opts) throws ArgumentException {
        itsOpt = new Getopt(opts, args, newOpt);
    }

    /**
     * Runs in three phases: global options, then schema descriptions, then processing. The index i
     * carries over from one phase to the next, so the order of these blocks must be kept.
     */
    public static void main(String[] arg) {
        try {
            log.fine("Start");

            Dzo dzo = new Dzo(arg, Option.values());
            String[] args = dzo.itsOpt.getArg();

            // Declared outside the loop because, once the global loop ends, i points at the first
            // entry that is not a global option.
            int i = 0;
            List<String> objects = new ArrayList<String>();
            String outFile = null;
            Generator outType = null;
            String stopStage = null;
            Integer maxThread = null;
            boolean exit = false;
            boolean dropMissingObject = true;
            List<String> typeOpt = new ArrayList<String>();
            List<String> values = new ArrayList<String>();
            for (i = 0; i < dzo.itsOpt.seqArgCount(); ++i) {
                boolean isOpt = false;
                if (dzo.itsOpt.seqIsOption(i)) {
                    isOpt = true;
                    // An entry marked as an option but without an Option object ends the global
                    // section, just like a plain argument.
                    if (dzo.itsOpt.seqGetOption(i) != null)
                        switch ((Option) dzo.itsOpt.seqGetOption(i)) {
                        case SHOW_VERSION:
                            System.out.println(Revision.getTag());
                            exit = true;
                            break;
                        case SHOW_LICENCE:
                            System.out.println("Dzo is licenced under Gnu LGPL, see http://fsf.org");
                            exit = true;
                            break;
                        case OUTFILE:
                            outFile = (String) dzo.itsOpt.seqGetValue(i);
                            break;
                        case DONT_DROP_MISSING_OBJECTS:
                            dropMissingObject = false;
                            break;
                        case OUTTYPE:
                            outType = Generator.findGen((String) dzo.itsOpt.seqGetValue(i));
                            break;
                        case OUTTYPE_OPT:
                            typeOpt.add((String) dzo.itsOpt.seqGetValue(i));
                            break;
                        case STOPSTAGE:
                            stopStage = (String) dzo.itsOpt.seqGetValue(i);
                            break;
                        case MAXTHREAD:
                            maxThread = (Integer) dzo.itsOpt.seqGetValue(i);
                            break;
                        case OBJECTS:
                            objects.add((String) dzo.itsOpt.seqGetValue(i));
                            break;
                        case VALUE:
                            values.add((String) dzo.itsOpt.seqGetValue(i));
                            break;
                        // Schema-only options (USEREFDATA, EXTRADB, INCLUDEPATH, JPAINCLUDEPATH,
                        // JPANAMING) land here and end the global section. For example, "-I path"
                        // is left in place for parseSchema to read.
                        default:
                            isOpt = false;
                        }
                    else
                        isOpt = false;
                }
                // Stops at the first entry that is not a global option, leaving i on it.
                if (isOpt == false)
                    break; // inline args
            }

            // -v or -l skips all processing, even when schema descriptions follow.
            if (exit == false) {
                // "-" is the usage text's name for standard output.
                if (outFile == null)
                    outFile = "-";
                if (stopStage == null)
                    stopStage = "diff";

                // When -t is absent, 0 is passed on; Process decides what that means.
                if (maxThread == null)
                    maxThread = 0;

                List<ProcessDiff> itsSchemas = new ArrayList<ProcessDiff>();

                // One auto-flushing writer on standard error, shared by every target created
                // below.
                PrintWriter prwr = new PrintWriter(System.err, true);
                // Each pass consumes one description, or two when they form a source/destination
                // pair.
                while (i < dzo.itsOpt.seqArgCount()) {
                    MigrationTarget infoFrom = null;
                    // The first description parsed is stored as the destination until its stage
                    // shows it is a source.
                    MigrationTarget infoTo = new MigrationTarget(prwr);

                    i = parseSchema(dzo.itsOpt, i, infoTo);

                    // The same sorted array goes to both targets of a pair. It stays null when no
                    // -o was given.
                    String[] objs = null;
                    if (objects.size() > 0) {
                        objs = objects.toArray(new String[1]);
                        Arrays.sort(objs);
                    }
                    infoTo.setObjects(objs);

                    // A first description at SOURCE merge level becomes the source, and the next
                    // description becomes the destination. Otherwise the single target is the
                    // destination and the source is null, which is the toDB form. When the
                    // source-stage description is the last argument, it also stays a lone
                    // destination.
                    if (infoTo.getCurrentStage().getMergeLevel() == ProcessStage.SOURCE.getMergeLevel() && i < dzo.itsOpt.seqArgCount()) {
                        infoFrom = infoTo;
                        infoTo = new MigrationTarget(prwr);

                        i = parseSchema(dzo.itsOpt, i, infoTo);
                        // Only the destination of a pair gets the -d setting; a lone target keeps
                        // whatever MigrationTarget starts with.
                        infoTo.setDropMissingObject(dropMissingObject);
                        infoTo.setObjects(objs);
                        // -R given before the source schema is copied onto the destination.
                        infoTo.setUseRefData(infoFrom.getUseRefData());

                        // The destination of a pair must not merge past FILE level; a description
                        // whose stage merges beyond that is rejected.
                        if (infoTo.getCurrentStage().getMergeLevel() > ProcessStage.FILE.getMergeLevel())
                            throw new ArgumentException("Wrong type of infile " + args[i]);
                    }

                    ProcessDiff pd = new ProcessDiff(infoFrom, infoTo);
                    itsSchemas.add(pd);
                }

                // The default generator is SOURCE for a single target without a source, otherwise
                // ALTER. For example, "dzo src;a.sql" yields SOURCE, while two pairs yield ALTER.
                if (outType == null)
                    if (itsSchemas.size() == 1 && itsSchemas.get(0).getSrc() == null)
                        outType = Generator.SOURCE;
                    else
                        outType = Generator.ALTER;

                // Parsed once and shared by every diff in the run.
                ProcessStage ps = ProcessStage.parseFromString(stopStage);
                se.fenlelia.habanero.migration.process.Process p = new se.fenlelia.habanero.migration.process.Process(ps, outFile, maxThread, null);
                for (ProcessDiff pd : itsSchemas) {
                    MigrationTarget dest = pd.getDest();
                    // The generator, its options and the values are applied only to destinations.
                    dest.setGenType(outType);
                    dest.addGenArg(typeOpt);
                    // A global -V is only a fallback. If a schema-level -V already set the same
                    // name on the destination, that value is kept: "-V a=1" globally and "-V a=2"
                    // before the destination leaves a=2.
                    for (String var : values) {
                        int eq = var.indexOf('=');
                        String val = dest.getValue(var.substring(0, eq));
                        if (val == null) // use commandline
                            dest.addValue(var.substring(0, eq), var.substring(eq + 1));
                    }

                    p.addDiff(pd);
                }
                // All diffs run through a single Process.
                p.process();
            }

        } catch (ArgumentException e) {
            // Argument and parse errors print only their message. Any other exception is rethrown
            // as RuntimeException.
            System.err.println(e.getMessage());
        } catch (ParseException e) {
            System.err.println(e.getMessage());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Consumes schema options starting at i, then one description, and returns the index just
     * after it. A global option met here falls into the default branch and is skipped. If the
     * options run to the end of the sequence, no description is read and info keeps no file or
     * database.
     */
    private static int parseSchema(Getopt opt, int i, MigrationTarget info) throws ArgumentException, SQLException, IOException, SAXException {
        for (; i < opt.seqArgCount() && opt.seqIsOption(i); ++i) {
            switch ((Option) opt.seqGetOption(i)) {
            case VALUE:
                String var = opt.seqGetArg(i);
                int eq = var.indexOf('=');
                // Splits at the first '=', so "a=b=c" sets name "a" to "b=c".
                info.addValue(var.substring(0, eq), var.substring(eq + 1));
                break;
            case USEREFDATA:
                info.setUseRefData(true);
                break;
            case EXTRADB:
                // The -D file is opened right away and its reader is handed to the target.
                BufferedReader r = DzoFile.openInputFile(opt.seqGetArg(i));
                info.setExtraFile(r);
                break;
            case INCLUDEPATH:
                info.setIncludepath(opt.seqGetArg(i));
                break;
            case JPAINCLUDEPATH:
                info.setJpaIncludepath(opt.seqGetArg(i));
                break;
            case JPANAMING:
                // Validated before conversion, so an unknown naming raises an error instead of
                // being mapped.
                JpaNaming.validate(opt.seqGetArg(i));
                info.setJpaTableNaming(JpaNaming.getJpaNaming(opt.seqGetArg(i)));
                break;
            default:
                break;
            }
        }

        // The description is the first non-option entry after the schema options.
        if (i < opt.seqArgCount()) {
            DbType.setData(opt.seqGetArg(i), info);
            ++i;
        }
        return i;
    }

    /**
     * Each constant pairs a description prefix with a required part count (-1 means any count),
     * the index of the filename part (-1 means none) and a fixed stage (null when the stage comes
     * from the description). setData takes the first constant, in declaration order, whose prefix
     * and count match. SRC3 is therefore tried before SRC2, and DB, which accepts any count, must
     * remain the last "db" entry.
     */
    private enum DbType {

        /**
         * "src;mysql;a.sql" has three parts: the file is part 2, and part 1 is passed to setFile
         * alongside it.
         */
        SRC3("src", 3, 2, ProcessStage.SOURCE) {

            public void setInfo(String[] arg, MigrationTarget info, BufferedReader rdr, File file) {
                info.setFile(getStage(), arg[1], rdr, file);
            }
        },
        /**
         * Two-part form "src;a.sql"; the inherited setInfo passes null where SRC3 passes the type.
         */
        SRC2("src", 2, 1, ProcessStage.SOURCE),
        XML("xml", 2, 1, ProcessStage.XML),
        /**
         * The stage is read from the second part, so "dzo;diff;f" opens f at the stage named
         * "diff".
         */
        DZO3("dzo", 3, 2, null) {

            public void setInfo(String[] arg, MigrationTarget info, BufferedReader rdr, File file) throws ArgumentException {
                ProcessStage stage = ProcessStage.parseFromString(arg[1]);
                info.setFile(stage, null, rdr, file);
            }
        },
        /**
         * Without an explicit stage, a dzo file is read at FILE_UNSORTED.
         */
        DZO2("dzo", 2, 1, ProcessStage.FILE_UNSORTED),
        /**
         * No file is opened; the unit name is the only value passed to setDb.
         */
        DB_PERISTENCE_UNIT("dbpu", 2, -1, ProcessStage.DB) {

            public void setInfo(String[] arg, MigrationTarget info, BufferedReader rdr, File file) throws SQLException, IOException, SAXException,
                    ArgumentException {
                info.setDb(null, null, null, null, arg[1]);
            }
        },
        /**
         * Accepts any part count because the URL itself may contain ';' and be split into several
         * parts.
         */
        DB("db", -1, -1, ProcessStage.DB) {

            public void setInfo(String[] arg, MigrationTarget info, BufferedReader rdr, File file) throws SQLException, IOException, SAXException,
                    ArgumentException {
                // db[;dbtype][;driver];url;dbuser

                String dbDriver = null;
                String dbType = null;
                Databases edb = null;
                int iUrl;
                // Finds the first part starting with "jdbc:"; any parts between the prefix and it
                // are type or driver.
                for (iUrl = 1; iUrl < arg.length; ++iUrl)
                    if (arg[iUrl].startsWith("jdbc:"))
                        break;
                if (iUrl >= arg.length)
                    throw new ArgumentException("No jdbc url found");

                // With the URL at index 1, the type is looked up from the URL. At index 2, a part
                // containing '.' is taken as the driver class and otherwise as the type. At index
                // 3, both are given. At a higher index, neither is set.
                switch (iUrl) {
                case 1:
                    edb = Databases.fromUrl(arg[iUrl]);
                    if (edb == null)
                        throw new ArgumentException("Cannot match url against any known database " + arg[iUrl]);
                    dbType = edb.getShortName();
                    break;
                case 2:
                    if (arg[1].indexOf('.') < 0)
                        dbType = arg[1];
                    else
                        dbDriver = arg[1];
                    break;
                case 3:
                    dbType = arg[1];
                    dbDriver = arg[2];
                    break;
                }
                String url;
                // Rejoins the URL parts split on ';', up to but not including the last part, which
                // is always the user. For example, "db;jdbc:x:h;a=1;u/p" gives iUrl 1, URL
                // "jdbc:x:h;a=1" and user "u/p".
                if (iUrl + 2 < arg.length) {
                    StringBuilder sb = new StringBuilder(arg[iUrl]);
                    for (int i = iUrl + 1; i < arg.length - 1; ++i) {
                        sb.append(';');
                        sb.append(arg[i]);
                    }

                    url = sb.toString();
                } else
                    url = arg[iUrl];
                info.setDb(dbType, dbDriver, url, arg[arg.length - 1], null);
            }

        };

        private String itsName;
        private int itsArgCount;
        private int itsFilename;
        private ProcessStage itsStage;

        DbType(String theName, int argCount, int theFilename, ProcessStage stage) {
            itsName = theName;
            itsArgCount = argCount;
            itsFilename = theFilename;
            itsStage = stage;
        }

        /**
         * Used by SRC2, XML and DZO2, which have a fixed stage and a filename. The asserts are
         * only checked when the JVM runs with assertions enabled.
         */
        public void setInfo(String[] arg, MigrationTarget info, BufferedReader rdr, File file) throws ArgumentException, SQLException, IOException,
                SAXException {
            // Default for plain file descriptions with a fixed stage
            assert itsStage != null;
            assert itsFilename >= 0;
            info.setFile(itsStage, null, rdr, file);
        }

        public final ProcessStage getStage() {
            return itsStage;
        }

        /**
         * Picks the matching constant, opens its input when it has a filename part, and lets that
         * constant configure info.
         */
        public static void setData(String arg, MigrationTarget info) throws ArgumentException, SQLException, IOException, SAXException {
            // String.split drops trailing empty strings, so "src;a.sql;" still counts as two parts
            // and matches SRC2.
            String[] parts = arg.split(";");

            DbType found = null;
            // find the description
            for (DbType t : DbType.values())
                if ((t.itsArgCount == -1 || t.itsArgCount == parts.length) && t.itsName.equals(parts[0])) {
                    found = t;
                    break;
                }

            if (found == null)
                throw new ArgumentException("Wrong databasedescription " + arg);

            if (found.itsFilename >= 0) {
                File f = null;
                BufferedReader r = null;
                try {
                    String filename = parts[found.itsFilename];

                    // Names starting with "-1" or "-2" are read from the system property named by
                    // their first two characters. The File is built from the text after the third
                    // character, so "-1:x.sql" reads property "-1" and names file "x.sql".
                    if (filename.startsWith("-1") || filename.startsWith("-2")) {
                        f = new File(filename.substring(3));
                        String s = System.getProperties().getProperty(filename.substring(0, 2));
                        r = new BufferedReader(new StringReader(s));
                    } else {
                        log.fine("Open file " + parts[found.itsFilename]);
                        f = new File(filename);
                        r = DzoFile.openInputFile(filename);
                    }
                } catch (FileNotFoundException e) {
                    throw new ArgumentException(e.getMessage());
                }

                // setInfo receives all parts, so overrides can read extra fields such as the type
                // in SRC3 or the stage in DZO3.
                found.setInfo(parts, info, r, f);
            } else
                found.setInfo(parts, info, null, null);

        }
    }

    /**
     * Options with globalOpt() false (VALUE, USEREFDATA, EXTRADB, INCLUDEPATH, JPAINCLUDEPATH,
     * JPANAMING) are documented as schema options and are read by parseSchema. VALUE is also
     * accepted in the global section by main.
     */
    public enum Option implements Getopt.Option {

        SHOW_VERSION('v', "revision", "Show revision and exits"), SHOW_LICENCE('l', "licence", "Show licence and exits"),
        DONT_DROP_MISSING_OBJECTS('d', "nodrop", "Dont drop missing objects"), OBJECTS('o', "object", String.class, "object",
                "Which objects to process"),
        OUTFILE('f', "result", String.class, "file", "Output file"), OUTTYPE('g', "type", String.class, "type", "Output type"), OUTTYPE_OPT('G',
                "typeOpt", String.class, "typeOption[=value]", "Output type option"), STOPSTAGE('h', "stopstage", String.class, "stage",
                "Stop stage, for the differens stages see appendix \"Process stages\"."),

        MAXTHREAD('t', "maxthreads", Integer.class, "threads", "Max number of threads"),

        VALUE('V', "value", String.class, "name=value", "sets a variable") {

            public boolean globalOpt() {
                return false;
            }
        },
        USEREFDATA('R', "refdataFromSrc", "Referencedata is taken from source") {

            public boolean globalOpt() {
                return false;
            }
        },
        EXTRADB('D', "dbfile", String.class, "file", "Extra directives (#referencedata) when extracting metadata from database") {

            public boolean globalOpt() {
                return false;
            }
        },
        INCLUDEPATH('I', "includepath", String.class, "includepath", "Include path for #include") {

            public boolean globalOpt() {
                return false;
            }
        },
        JPAINCLUDEPATH('J', "jpaincludepath", String.class, "includepath", "Include path for class-files when #jpainclude") {

            public boolean globalOpt() {
                return false;
            }
        },
        JPANAMING('N', "jpaNaming", String.class, "jpaNaming", "Naming of #jpainclude tables, " + JpaNaming.doc()) {

            public boolean globalOpt() {
                return false;
            }
        };

        private final char itsShortArg;
        private final String itsLongArg;
        private final Class<?> itsDatatype;
        private final String itsArgname;
        private final String itsDescription;

        /**
         * A flag option: the Boolean datatype and the null argument name are what doc uses to
         * group it as a short-letter flag.
         */
        private Option(char shortArg, String longArg, String desc) {
            this(shortArg, longArg, Boolean.class, null, desc);
        }

        private Option(char shortArg, String longArg, Class<?> datatype, String argName, String desc) {
            itsShortArg = shortArg;
            itsLongArg = longArg;
            itsDatatype = datatype;
            itsArgname = argName;
            itsDescription = desc;
        }

        public char getShortArgument() {
            return itsShortArg;
        }

        public String getLongArgument() {
            return itsLongArg;
        }

        public Class<?> getDatatype() {
            return itsDatatype;
        }

        public String getDescription() {
            return itsDescription;
        }

        /**
         * Constants that override this to return false are grouped as schema options.
         */
        public boolean globalOpt() {
            return true;
        }

        /**
         * Writes an XML section with a synopsis line and an option table for each group. The first
         * pass joins Boolean short letters into one cluster, such as "-dlv". The second pass
         * appends " -x argname" for each option that takes a value, so the global line reads like
         * "-dlv -f file -g type ...", in the order given by Getopt.SORT.
         */
        public static void doc(PrintWriter wr) {
            Option[] opts = Option.values();
            Arrays.sort(opts, Getopt.SORT);

            StringBuilder globalOpts = new StringBuilder();
            StringBuilder schemaOpts = new StringBuilder();
            for (Option opt : opts) {
                Character optx = null;
                if (opt.getDatatype() == Boolean.class)
                    optx = opt.getShortArgument();
                if (optx != null)
                    (opt.globalOpt() ? globalOpts : schemaOpts).append(optx);
            }
            // The '-' is added only when a group has a flag; a group without flags starts directly
            // with " -x name".
            if (globalOpts.length() > 0)
                globalOpts.insert(0, '-');
            if (schemaOpts.length() > 0)
                schemaOpts.insert(0, '-');

            for (Option opt : opts) {
                String optx = null;
                if (opt.getDatatype() != Boolean.class)
                    optx = " -" + opt.getShortArgument() + " " + opt.itsArgname;

                if (optx != null)
                    (opt.globalOpt() ? globalOpts : schemaOpts).append(optx);
            }

            wr.println("<section>");
            wr.println("  <para>globalOpts:<filename>" + globalOpts.toString() + "</filename>");
            wr.println("  </para>");
            wr.println("  <para>schemaOpts:<filename>" + schemaOpts.toString() + "</filename>");
            wr.println("  </para>");
            docTableBegin(wr, "Global options");
            for (Option opt : opts)
                if (opt.globalOpt())
                    docTableEntry(wr, opt);
            DocConst.docTableEnd(wr);
            docTableBegin(wr, "Schema options");
            for (Option opt : opts)
                if (!opt.globalOpt())
                    docTableEntry(wr, opt);
            DocConst.docTableEnd(wr);
            wr.println("</section>");
        }

        private static void docTableBegin(PrintWriter wr, String title) {
            DocConst.docTableBegin(wr, title, new String[] { "Option", "Type", "Description" });
        }

        /**
         * Each row shows both spellings and the datatype's simple name, such as "Integer" for -t
         * and "Boolean" for flags.
         */
        private static void docTableEntry(PrintWriter wr, Option o) {
            DocConst.docTableRow(wr, new String[] { "<filename>-" + o.getShortArgument() + "</filename> or <filename>--" + o.getLongArgument() + "</filename>",
                    o.getDatatype().getSimpleName(), o.getDescription() });
        }

    }

}
