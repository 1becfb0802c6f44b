/*
 * Writes the schema as XML. diff moves annotations onto the object and lets the DbItem produce its
 * XML through this generator. writeXml files an opening line, carrying the escaped name, location
 * attributes and escaped source, under suffix "1" of a sort key, and the closing tag under "9" of
 * the same key. beutify then folds an element whose next line closes it onto a single line.
 */
package se.fenlelia.habanero.migration.gen;

import java.io.IOException;
import java.io.PrintWriter;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

public class GenXml extends Gen {

    /**
     * Indentation is sliced from this string, so its length caps how deep writeXml can indent.
     */
    private static final String indentSpace = "                                ";
    /**
     * Shared buffer for escaping names; protectForXml clears it on each call and returns a new
     * String.
     */
    private final StringBuilder itsTempSb = new StringBuilder();
    private static final String endTag = "</";

    public static String protectForXml(final String s) {
        final StringBuilder tempSb = new StringBuilder();
        return protectForXml(s, tempSb);
    }

    /**
     * Escapes only double quote, ampersand and angle brackets; for example, a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    protected static String protectForXml(final String s, final StringBuilder sb) {
        sb.setLength(0);
        for (int i = 0; i < s.length(); i++) {
            String rep = null;
            final char ch = s.charAt(i);
            switch (ch) {
            case '"':
                rep = "&quot;";
                break;
            case '&':
                rep = "&amp;";
                break;
            case '<':
                rep = "&lt;";
                break;
            case '>':
                rep = "&gt;";
                break;
            }
            if (rep != null) {
                sb.append(rep);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public String getSort(final DbItemParse<? extends DbItem> item, final int order) {
        return item.getDbItem().getGenXmlSort(item, order);
    }

    @Override
    public void beutify(final String[] out, final String outFilename) throws IOException {
        // out[1] is the current line and out[2] the next, compared after their first ':'. If the
        // current line opens a tag and the next starts with a closing tag, the closing tag is
        // appended and the next line dropped, so <table name="T"> followed by </table> become one
        // line.
        int p = out[1].indexOf(':');
        final String s1 = out[1].substring(p + 1);
        final int tag1 = s1.indexOf('<');
        if (out[2] != null && tag1 >= 0 && !s1.startsWith(endTag, tag1)) {
            p = out[2].indexOf(':');
            final String s2 = out[2].substring(p + 1);
            final int tag2 = s2.indexOf('<');
            if (tag2 >= 0 && s2.startsWith(endTag, tag2)) {
                out[1] = out[1] + s2.substring(tag2);
                out[2] = null;
            }
        }
        super.beutify(out, outFilename);
    }

    public void writeXml(final DbItemParse<? extends DbItem> item, final String sc, final String source) {
        int indent = 0;
        // Indent is two spaces per '/' in the sort key, so "a/b/c" gives four.
        for (int i = sc.length() - 1; i >= 0; i--) {
            if (sc.charAt(i) == '/') {
                indent++;
            }
        }
        indent *= 2;
        final String tag = item.getDbItem().getGenXmlTag();
        final String name = item.getName();
        String fileinfo = "";
        // Location attributes appear only for a positive line number, and file only when a
        // filename is known.
        if (item.getLine() > 0) {
            fileinfo = (item.getFilename() == null ? "" : " file=\"" + item.getFilename() + "\"") + " line=\"" + item.getLine() + "\"" + " column=\"" + item.getColumn() + "\"";
        }
        putInside(item, 0, sc, indentSpace.substring(0, indent) + "<" + tag + (name != null && name.length() > 0 ? " name=\"" + protectForXml(name, itsTempSb) + "\"" : "") + fileinfo + ">" + protectForXml(source), "1");
        putInside(item, 0, sc, indentSpace.substring(0, indent) + "</" + tag + ">", "9");
    }

    /**
     * Unlike the src generator, generated items are not skipped here.
     */
    public void diff(final DbItemParse<? extends DbItem> item) {
        moveAnnotationsToObject(item);
        item.getDbItem().genDiffXml(this, item);
    }

    protected void genDiff(final DbItemParse<? extends DbItem> ann) {
        ann.getDbItem().genDiffXml(this, ann);
    }

    public static void doc(final PrintWriter wr) throws IOException {
        doc(wr, "xml", //
                "<para>Can only be used when one schema is used. Generates a xml document for the schema.\n" + //
                        "The xml document is practical to use when distributing all information about a database schema with a application.\n" + //
                        "</para>", //
                false, null);
    }
}
