/*
 * Produces the short diff listing. For each parsed item that was not generated, it formats one
 * line and hands it to the inherited putInside under the item's diff sort key. The line holds a
 * change marker, the item's XML tag padded to a fixed column, level-based indentation and the
 * item's name. doc writes the help text that explains the markers.
 */
package se.fenlelia.habanero.migration.gen;

import java.io.IOException;
import java.io.PrintWriter;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

public class GenDiff extends Gen {

    /**
     * Width of the left-justified type column in the format built in diff; longer tags are not cut
     * and push the name right.
     */
    public static final int SIZE_DBTYPE = 20;

    public boolean isEvaluate() {
        return true;
    }

    /**
     * Returns the item's src sort key, while diff files its own lines under getGenDiffSort.
     */
    public String getSort(final DbItemParse<? extends DbItem> item, final int order) {
        return item.getDbItem().getGenSrcSort(item, order);
    }

    public void diff(final DbItemParse<? extends DbItem> item) {
        if (item.isGenerated()) {
            return;
        }
        final String sort = item.getDbItem().getGenDiffSort(item, item.getDbItem().getGenDiffOrder(item));
        final StringBuilder sb = new StringBuilder();
        char diff = ' ';
        // The flags are tested in this order and the first hit wins, so an item flagged with both
        // 8 and 4 shows 'm', not '+'; with none set the marker stays a space.
        if (item.isAlterDiff(8)) {
            diff = 'm';
        } else if (item.isAlterDiff(536870912)) {
            diff = 'o';
        } else if (item.isAlterDiff(4)) {
            diff = '+';
        } else if (item.isAlterDiff(1)) {
            diff = '-';
        } else if (item.isAlterDiff(2)) {
            diff = 'M';
        }
        sb.append(diff).append(' ').append(item.getDbType()).append(' ');
        // The label falls back from name to id to XML tag, and an empty string counts as missing.
        String name = item.getName();
        if (name == null || name.length() == 0) {
            name = item.getId();
        }
        if (name == null || name.length() == 0) {
            name = item.getDbItem().getGenXmlTag();
        }
        sb.append(name);
        sb.setLength(0);
        final String type = item.getDbItem().getGenXmlTag();
        // The empty third argument becomes level*3-5 characters of indentation. Level 3 gives "%c
        // %-20s%4s%s%s", four spaces; level 1 gives "%-2s", where the minus is read as
        // left-justify, so it still yields two spaces.
        final String fmt = String.format("%%c %%-%ds%%%ds%%s%%s", SIZE_DBTYPE, item.getLevel() * 3 - 5);
        sb.append(String.format(fmt, diff, type == null ? "?" + item.getDbItem().getClass().getName() : type, "", "", name));
        putInside(item, 0, sort, sb.toString(), "0");
    }

    protected void genDiff(final DbItemParse<? extends DbItem> ann) {
    }

    /**
     * Returns the text from the first '/' up to the next ';', or "Schema" when a digit follows the
     * '/'; for example, "x/Orders;2" gives "Orders". A ';' must follow, otherwise substring
     * throws.
     */
    public static String getBaseObject(final String s) {
        final int st = s.indexOf('/');
        final int end = s.indexOf(';', st);
        if (s.charAt(st + 1) >= '0' && s.charAt(st + 1) <= '9') {
            return "Schema";
        }
        return s.substring(st + 1, end);
    }

    public static void doc(final PrintWriter wr) throws IOException {
        doc(wr, "diff", //
                "<para>Generates a short diff without all details.\n" + //
                        "Creates one line for every object and prefixes differences with:\n" + //
                        "  <itemizedlist>\n" + //
                        "    <listitem>- when a object is removed\n" + //
                        "    </listitem>\n" + //
                        "    <listitem>+ when a object is created\n" + //
                        "    </listitem>\n" + //
                        "    <listitem>M when a object is modified\n" + //
                        "    </listitem>\n" + //
                        "    <listitem>m when a object is moved\n" + //
                        "    </listitem>\n" + //
                        "    <listitem>o when a object needs to be recreated because another object is changed\n" + //
                        "    </listitem>\n" + //
                        "    <listitem>Nothing when the object is identical.\n" + //
                        "    </listitem>\n" + //
                        "  </itemizedlist>\n" + //
                        "</para>", //
                true, null);
    }

}
