/*
 * Generates Java source, one class per table. Options arrive through setArg, and checkParams
 * insists on a package. beutify passes this generator to the JavaEntity chosen by each output line
 * and builds a path dir/package/Class.java from what it returns. It creates directories and starts
 * a new file whenever the line's base object changes. The static helpers compute a
 * serialVersionUID declaration and extract argument names from a tokenized signature, and main is
 * a console check of the latter.
 */
package se.fenlelia.habanero.migration.gen;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.ArgumentException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class GenJava extends Gen {

    private String itsPackage;
    private String itsAnnotedPackage;
    private String itsTempDir;
    private String itsDir;
    private boolean itsRelationCode = false;

    @Override
    public void setArg(final String arg, final String value) {
        if ("package".equals(arg)) {
            itsPackage = value;
        } else if ("annotedPackage".equals(arg)) {
            itsAnnotedPackage = value;
        } else if ("tempDir".equals(arg)) {
            itsTempDir = value;
        } else if ("dir".equals(arg)) {
            itsDir = value;
        } else if ("relationCode".equals(arg)) {
            // Only "true", in any case, switches the flag on; any other value leaves it as it was
            // rather than clearing it.
            if ("true".equalsIgnoreCase(value)) {
                itsRelationCode = true;
            }
        } else {
            super.setArg(arg, value);
        }
    }

    public String getDir() {
        return itsDir;
    }

    public String getTempDir() {
        return itsTempDir;
    }

    public String getPackage() {
        return itsPackage;
    }

    public String getAnnotedPackage() {
        // Defaults to the package plus ".annoted", for example "test.package" gives
        // "test.package.annoted".
        if (itsAnnotedPackage == null) { return getPackage() + ".annoted"; }
        return itsAnnotedPackage;
    }

    public boolean getRelationCode() {
        return itsRelationCode;
    }

    @Override
    public void checkParams() throws ArgumentException {
        // Only the package is mandatory; dir, tempDir and the annotated package may stay null.
        if (itsPackage == null) {
            throw new ArgumentException("java needs package to be defined");
        }
    }

    /**
     * Hashes package then name as uid = uid*527 + char, starting from 21 and letting long overflow
     * wrap. With no package and name "A": 21*527+65 = 11132, giving "long serialVersionUID =
     * 11132L;". A null package is skipped, but name must be non-null.
     */
    public String serialVersionUID(final String name, final String pack) {
        long uid = 21;
        for (int i = 0; pack != null && i < pack.length(); i++) {
            uid *= 527;
            uid += pack.charAt(i);
        }
        for (int i = 0; i < name.length(); i++) {
            uid *= 527;
            uid += name.charAt(i);
        }

        return "long serialVersionUID = " + Long.toString(uid) + "L;";
    }

    public void writeImport(final DbItemParse<? extends DbItem> item, final int order, final String col) {
        // The sort key is "11/" plus the imported name, for example "11/java.util.List".
        final String sort = "11/" + col;
        write(item, order, null, "import " + col + ";", sort, 0);

    }

    public String getSort(final DbItemParse<? extends DbItem> item, final int order) {
        return item.getDbItem().getGenJavaSort(item, order);
    }

    public void diff(final DbItemParse<? extends DbItem> item) {
        if (item.isGenerated()) {
            return;
        }
        // The item's DbItem writes its own Java output back through this generator.
        item.getDbItem().genDiffJava(this, item);
    }

    protected void genDiff(final DbItemParse<? extends DbItem> ann) {
    }

    @Override
    public void beutify(final String[] out, String outFilename) throws IOException {
        // The first character of out[1] selects the JavaEntity; entities that report no directory
        // leave the line to the plain handling in super.beutify with the original file name.
        JavaEntity file = JavaEntity.findFile(out[1].charAt(0));
        if (file.getDir(this) != null) {
            String curr = getBaseObject(out[1]);
            final StringBuilder newFilename = new StringBuilder();
            String aPackage = null;
            newFilename.append(file.getDir(this));
            aPackage = file.getPackage(this);
            // Each package segment becomes a directory: package "a.b" under dir "src" gives
            // "src/a/b", joined with the platform separator.
            for (final String p : aPackage.split("\\.")) {
                newFilename.append(File.separatorChar).append(p);
            }
            File f = new File(newFilename.toString());
            if (!f.exists()) {
                f.mkdirs();
            }
            newFilename.append(File.separatorChar);
            String filename = JavaEntity.toJavaName(curr);
            newFilename.append(file.getClassname(filename)).append(".java");
            // A new target file starts when out[0] is null or names another base object;
            // outFilename switches to the new path and the current writer is cleared.
            if (out[0] == null || !curr.equals(getBaseObject(out[0]))) {
                outFilename = newFilename.toString();
                setOut(null);
            }
            if (getOut() == null) {
                f = new File(newFilename.toString());
                // An existing utility class is never overwritten
                if (file == JavaEntity.UTIL && f.exists()) {
                    // Returning here skips super.beutify, so the line is dropped rather than
                    // written.
                    return;
                }
            }
        }
        super.beutify(out, outFilename);
    }

    /**
     * Returns the text between the first and second '/', for example "J/Orders/3" gives "Orders";
     * a line without two '/' makes substring throw.
     */
    private static String getBaseObject(final String l) {
        final int s = l.indexOf('/');
        final int e = l.indexOf('/', s + 1);
        return l.substring(s + 1, e);
    }

    /**
     * Returns the comma-joined argument names within the token range Token.findParent reports, or
     * "" when it reports none. Arguments split only on commas outside <...>. In each argument, the
     * first token and everything inside generics or brackets are skipped, and every other token is
     * appended. Tokens int < x , y > a give "a", and int b [ ] gives "b".
     */
    public static String extractArgumentListFromFunction(final List<Token> tok) {
        final int[] paren = Token.findParent(tok, 0);
        if (paren == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = paren[0]; i < paren[1]; i++) {
            int genLevel = 0;
            final int startArg = i;
            for (; i < paren[1]; i++) {
                // argument separator outside of generic parameters
                if (genLevel <= 0 && tok.get(i).getToken() == Tokenizer.TOK_COMMA) {
                    break;
                }
                final Token t = tok.get(i);
                if ("<".equals(t.getValue())) {
                    genLevel++;
                } else if (">".equals(t.getValue())) {
                    genLevel--;
                } else if (!"[".equals(t.getValue()) && !"]".equals(t.getValue())) {
                    if (genLevel > 0 || i <= startArg) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(t.getValue());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Prints the extracted list for two sample signatures to standard error.
     */
    public static void main(final String[] arg) {
        testArg("public viud viff(int a, int b[])");
        testArg("public viud viff(int<hejsan,svhejsa> a, int b[])");
    }

    private static void testArg(final String s) {
        // A MySQL Database is built only for its tokenizer.
        final Database db = new se.fenlelia.habanero.migration.db.mysql.Database();
        final List<Token> tok = Parser.parse(db.getTokenizer(), s);
        System.err.println(s + " blev " + extractArgumentListFromFunction(tok));

    }

    public static void doc(final PrintWriter wr) throws IOException {
        doc(wr, "java", //
                "<para>Can only be used when one schema is used.\n" + //
                        "Generates jpa annotated java classes for every table.</para>", //
                false, new String[] { "-Gpackage=test.package" });
    }

}
