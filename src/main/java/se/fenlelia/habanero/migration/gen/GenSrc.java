/*
 * Generates SQL source that can be parsed again. The integer constants are ordering codes: each
 * group owns one high bit, and codes inside a group add a small offset. diff skips generated items
 * and objects whose base object is named db.TABLE_ZDZO or db.TABLE_ZDZO_HISTORY. It then moves
 * annotations onto the object and lets the DbItem write its source. beutify can split output into
 * one file per base object through a %O placeholder in the file name.
 */
package se.fenlelia.habanero.migration.gen;

import java.io.IOException;
import java.io.PrintWriter;

import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.ReferenceColumn;
import se.fenlelia.habanero.migration.db.ReferenceData;

public class GenSrc extends Gen {

    /**
     * Group bits 25 to 30 are disjoint, and every offset below stays far under 1 << 25, so group
     * and offset never overlap.
     */
    public static final int SRC_BIT_HEAD = 1 << 30;
    public static final int SRC_BIT_JDBC = 1 << 29;
    public static final int SRC_BIT_COMMON = 1 << 28;
    public static final int SRC_BIT_BASEOBJECT = 1 << 27;
    public static final int SRC_BIT_ZDZOOBJECT = 1 << 26;
    public final static int SRC_BIT_FINAL = 1 << 25;
    /**
     * Mask of all six group bits: code & SRC_AND_ATTRIB keeps only the group, so SRC_COLUMN gives
     * SRC_BIT_BASEOBJECT.
     */
    public final static int SRC_AND_ATTRIB = SRC_BIT_HEAD | SRC_BIT_COMMON | SRC_BIT_BASEOBJECT | SRC_BIT_ZDZOOBJECT | SRC_BIT_FINAL | SRC_BIT_JDBC;

    public static final int SRC_HEAD = SRC_BIT_HEAD + 1;
    public static final int SRC_JDBC_INFO = SRC_BIT_JDBC + 10;
    public static final int SRC_JDBC_USER = SRC_BIT_JDBC + 11;

    public static final int SRC_REVISION = SRC_BIT_COMMON + 20;
    public static final int SRC_ERROR = SRC_BIT_COMMON + 25;
    public static final int SRC_DATABASE = SRC_BIT_COMMON + 31;
    public static final int SRC_DATABASE_END = SRC_BIT_COMMON + 39;
    public static final int SRC_SCHEMA = SRC_BIT_COMMON + 41;
    public static final int SRC_SCHEMA_CHARSET = SRC_BIT_COMMON + 45;
    public static final int SRC_SCHEMA_END = SRC_BIT_COMMON + 49;
    public static final int SRC_USER = SRC_BIT_COMMON + 51;
    public static final int SRC_USER_PASSWORD = SRC_BIT_COMMON + 52;
    public static final int SRC_SCHEMA_GRANT = SRC_BIT_COMMON + 61;
    public static final int SRC_CONTEXT = SRC_BIT_COMMON + 62;

    public static final int SRC_OBJECT_PRE = SRC_BIT_BASEOBJECT + 110;
    public static final int SRC_OBJECT_START = SRC_BIT_BASEOBJECT + 120;
    public static final int SRC_OBJECT_PRE_ATTRIB = SRC_BIT_BASEOBJECT + 130;

    public static final int SRC_COLUMN_START = SRC_BIT_BASEOBJECT + 140;

    public static final int SRC_COLUMN = SRC_BIT_BASEOBJECT + 151;
    public static final int SRC_PRIMARY_KEY = SRC_BIT_BASEOBJECT + 161;
    public static final int SRC_FOREIGN_KEY = SRC_BIT_BASEOBJECT + 162;
    public static final int SRC_UNIQUE = SRC_BIT_BASEOBJECT + 163;
    public static final int SRC_CHECK = SRC_BIT_BASEOBJECT + 164;

    public static final int SRC_COLUMN_END = SRC_BIT_BASEOBJECT + 170;

    public static final int SRC_OBJECT_CHARSET = SRC_BIT_BASEOBJECT + 181;
    public static final int SRC_OBJECT_POST_ATTRIB = SRC_BIT_BASEOBJECT + 185;
    public static final int SRC_OBJECT_COMMENT = SRC_BIT_BASEOBJECT + 186;

    public static final int SRC_OBJECT_END = SRC_BIT_BASEOBJECT + 190;

    /**
     * These column codes carry no group bit and run from 1 to 6.
     */
    public static final int SRC_COLUMN_CHARSET = 1;
    public static final int SRC_COLUMN_NULL = 2;
    public static final int SRC_COLUMN_AUTOINCR = 3;
    public static final int SRC_COLUMN_DEFAULT = 4;
    public static final int SRC_COLUMN_IDENTITY = 5;
    public static final int SRC_COLUMN_COMMENT = 6;

    public static final int SRC_COMMENT = SRC_BIT_BASEOBJECT + 20;
    /**
     * Package and type bodies reuse the comment code, so all three share one value.
     */
    public static final int SRC_PACKAGE_BODY = SRC_COMMENT;
    public static final int SRC_TYPE_BODY = SRC_COMMENT;
    public static final int SRC_INDEX = SRC_BIT_BASEOBJECT + 30;
    public static final int SRC_TRIGGER = SRC_BIT_BASEOBJECT + 40;
    public static final int SRC_REFDATA_DEF = SRC_BIT_BASEOBJECT + 71;
    public static final int SRC_REFDATA = SRC_BIT_BASEOBJECT + 72;
    public static final int SRC_CONVERT = SRC_BIT_BASEOBJECT + 75;
    public static final int SRC_RLS = SRC_BIT_BASEOBJECT + 76;

    /**
     * Plain 1 with no group bit, the same value as SRC_COLUMN_CHARSET.
     */
    public static final int SRC_REFCOLUMN = 1;
    public static final int SRC_GRANT = SRC_BIT_BASEOBJECT + 8;
    /**
     * The final group bit itself, with offset zero.
     */
    public static final int SRC_FINAL = SRC_BIT_FINAL;

    public GenSrc() {
    }

    public String getSort(final DbItemParse<? extends DbItem> item, final int order) {
        return item.getDbItem().getGenSrcSort(item, order);
    }

    public void diff(final DbItemParse<? extends DbItem> item) {
        if (item.isGenerated()) {
            return;
        }
        final DbItem dbi = item.getDbItem();
        // Reference data and reference columns bypass the table-name check, so they are still
        // written for the two excluded tables.
        if (!(dbi instanceof ReferenceData) && !(dbi instanceof ReferenceColumn)) {
            final DbItemParse<? extends DbItem> baseObject = item.getBaseObject();
            final Database db = baseObject.getDatabaseItem();
            // Any other item whose base object has one of these two names produces no source.
            if (db.TABLE_ZDZO.equals(baseObject.getName()) || db.TABLE_ZDZO_HISTORY.equals(baseObject.getName())) { return; }
        }
        moveAnnotationsToObject(item);
        item.getDbItem().genDiffSrc(this, item);
    }

    /**
     * Generates one item directly, without the generated, table-name and annotation steps of diff.
     */
    protected void genDiff(final DbItemParse<? extends DbItem> ann) {
        ann.getDbItem().genDiffSrc(this, ann);
    }

    @Override
    public void beutify(final String[] out, String outFilename) throws IOException {
        int chg = -1;
        if (outFilename != null) {
            chg = outFilename.indexOf("%O");
        }
        if (chg >= 0) {
            String curr = getBaseObject(out[1]);
            if (out[0] == null || !curr.equals(getBaseObject(out[0]))) {
                if (curr.length() == 0) {
                    curr = "COMMON-";
                }
                for (; (chg = outFilename.indexOf("%O")) >= 0;) {
                    outFilename = outFilename.substring(0, chg) + curr + outFilename.substring(chg + 2);
                }
                setOut(null);
            }
        }
        super.beutify(out, outFilename);
    }

    /**
     * Reads the base object from the part before the first ':'. The first two '/' must both come
     * before that ':', otherwise the result is "", and a ';' in that span ends the name early.
     * "a/Orders/b:x" and "a/Orders;1/b:x" both give "Orders", while "a:b/c/d" gives "".
     */
    private static String getBaseObject(final String l) {
        final int h = l.indexOf(':');
        final int s = l.indexOf('/');
        final int e = l.indexOf('/', s + 1);
        if (e < s || s > h || e > h) { return ""; }
        final int sc = l.indexOf(';', s + 1);
        if (sc >= 0 && sc < h) { return l.substring(s + 1, sc); }
        return l.substring(s + 1, e);
    }

    public static void doc(final PrintWriter wr) throws IOException {
        doc(wr, "src", //
                "<para>Src is the default output type when only one schema is used.\n</para>\n" + //
                        "<para>Generates sql source code. The generated sourcecode can be reparsed by dzo.\n" + //
                        "It can be used to get a starting point for a database schema when no sql source code exists.\n" + //
                        "</para>", //
                false, null);
    }

}
