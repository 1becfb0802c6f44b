/*
 * Launcher that parses options and then either prints the version or help and exits, or, when a
 * form name is given, opens a Swing window with one tab per generator that has a form name. form
 * returns false only when that name matches no generator or several, and main turns false into
 * exit status 1. Form sorts the generators by form name, uses the text after ':' as the tab title,
 * and can first replace every default UI font.
 */
package se.fenlelia.habanero.migration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import se.fenlelia.habanero.migration.util.ArgumentException;
import se.fenlelia.habanero.migration.util.GENERATE;
import se.fenlelia.habanero.migration.util.Getopt;

public class DzoInstall {

    final private static String newOpt = "dzo opts\n";

    /**
     * Parsed arguments, read by form through their sequence index.
     */
    private Getopt itsOpt;

    public DzoInstall(String[] args, Getopt.Option[] opts) throws ArgumentException {
        itsOpt = new Getopt(opts, args, newOpt);
    }

    public static void main(String[] arg) {
        if (!form(arg))
            System.exit(1);
    }

    public static boolean form(String[] arg) {
        try {
            DzoInstall dzo = new DzoInstall(arg, Option.values());

            GENERATE[] gens = GENERATE.getGenerators();

            Integer fontsize = null;
            int i = 0;
            String form = null;
            // Options are read up to the first non-option entry, which is lowercased and used as
            // the form name.
            for (i = 0; i < dzo.itsOpt.seqArgCount(); ++i) {
                if (!dzo.itsOpt.seqIsOption(i)) {
                    form = dzo.itsOpt.seqGetArg(i).toLowerCase();
                    break;
                }
                switch ((Option) dzo.itsOpt.seqGetOption(i)) {
                case SHOWVERSION:
                    System.out.println(Revision.getTag());
                    // System.exit ends the JVM here, so nothing after it runs.
                    System.exit(0);
                    break;
                case HELP:
                    usage(gens);
                    System.exit(0);
                    break;
                case FONTSIZE:
                    fontsize = (Integer) dzo.itsOpt.seqGetValue(i);
                    break;
                }
            }

            // With no form name, nothing is shown and true is returned.
            if (form != null) {
                int matched = 0;
                List<GENERATE> agen = new ArrayList<GENERATE>();
                // The first two characters of each form name are dropped before a case-insensitive
                // prefix match, so input "exp" matches form name "a:Export". Matches are moved to
                // the front of the list and the rest keep their order behind them.
                for (GENERATE gen : gens)
                    if (gen.getFormName() != null && gen.getFormName().substring(2).toLowerCase().startsWith(form)) {
                        ++matched;
                        agen.add(0, gen);
                    } else
                        agen.add(gen);

                // Exactly one match is required; zero or an ambiguous prefix makes main exit with
                // status 1.
                if (matched != 1)
                    return false;

                try {
                    Form frm = new Form();
                    frm.exec(agen.toArray(new GENERATE[0]), fontsize);
                    return true;
                } catch (InternalError e) {
                    usage(gens);
                    return true;
                }
            }

            return true;
        } catch (ArgumentException e) {
            System.err.println(e.getMessage());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Reached only after an ArgumentException has been printed.
        return true;

    }

    private static void usage(GENERATE[] gens) {
        System.err.println("java -jar dzo.jar -vh -t filetype ... -d destdir\n"
                + "Generate files from jar-file. If no filetypes is given a simple swing-application\n" + "starts.\n");
    }

    public static class Form {
        private JFrame itsFrame;

        public void exec(GENERATE[] gens, Integer fontsize) {
            if (fontsize != null)
                changeFont(fontsize);

            itsFrame = new JFrame();
            JTabbedPane tab = new JTabbedPane();
            itsFrame.add(tab);

            // Sort places null form names last, so the loop can stop at the first null.
            Arrays.sort(gens, new Sort());
            for (GENERATE gen : gens) {
                if (gen.getFormName() == null)
                    break;

                JPanel panel = new JPanel();
                String s = gen.getFormName();
                // The text before the first ':' only affects sort order; the text after it becomes
                // the tab title.
                int i = s.indexOf(':');
                if (i < 0)
                    throw new RuntimeException("Missing sort delimited by : in " + gen.getClass());
                tab.addTab(s.substring(i + 1), panel);

                // Both form overloads are called on the same panel, the one with the full
                // generator array first.
                gen.form(panel, gens);

                gen.form(panel);
            }

            // pack() resizes the frame to its contents, replacing the 200x200 size set here.
            itsFrame.setSize(200, 200);
            itsFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            itsFrame.pack();
            itsFrame.setVisible(true);
        }

        /**
         * Replaces every FontUIResource default with one shared bold Serif font of the given size.
         * It must run before any component is created, which is why exec calls it before building
         * the frame. The font is only created once the first font default is found.
         */
        public void changeFont(int fs) {
            FontUIResource f2 = null;

            Enumeration<?> k = UIManager.getDefaults().keys();

            while (k.hasMoreElements()) {
                Object rs = k.nextElement();
                Object val = UIManager.get(rs);
                if (val instanceof FontUIResource) {
                    if (f2 == null)
                        f2 = new FontUIResource("Serif", java.awt.Font.BOLD, fs);
                    UIManager.put(rs, f2);
                }
            }
        }

        /**
         * Orders by full form name, with null names sorted after all named ones.
         */
        public static class Sort implements Comparator<GENERATE> {
            public int compare(GENERATE o1, GENERATE o2) {
                String s1 = o1.getFormName();
                String s2 = o2.getFormName();
                if (s1 == null)
                    return 1;
                if (s2 == null)
                    return -1;
                return s1.compareTo(s2);
            }
        }

    }

    private enum Option implements Getopt.Option {
        SHOWVERSION('v', "revision", Boolean.class, "Show revision and exits"), HELP('h', "help", Boolean.class, "Show help and exits"),
        FONTSIZE('f', "fontsize", Integer.class, "Fontsize to use");

        final char itsShortArg;
        final String itsLongArg;
        final Class<?> itsDatatype;
        final String itsDescription;

        private Option(char shortArg, String longArg, Class<?> datatype, String desc) {
            itsShortArg = shortArg;
            itsLongArg = longArg;
            itsDatatype = datatype;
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
    }
}
