/*
 * Describes MySQL tables. It reads create statements from the server, parses them into named items
 * with columns, constraints, indexes and table options as children, and writes alter statements
 * for renames, creation, drops and column reordering. dump either lists every table or takes the
 * given names, and emits each create statement line by line under keys built from the table name
 * and a counter. normalize takes the name from the second token, and onSetId lower-cases the id.
 * sameSource compares the table name case-insensitively only when the server's
 * lower_case_table_names setting is "1"; otherwise it falls back to the base comparison.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlTable extends Table {

    /**
     * Recognises the start of a table definition by the table keyword alone.
     */
    private final Matcher itsMatcher;
    private final Matcher itsCommaMatcher;
    /**
     * Item kinds parsed as children of a table, returned by parseItems.
     */
    private final List<DbItem> itsTableItems = new ArrayList<DbItem>();
    /**
     * Table option kinds (attributes, charset, comment), handed to the base parseSave for the part
     * after the column list.
     */
    private final List<DbItem> itsTableAttrib = new ArrayList<DbItem>();

    public MySqlTable(se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        itsTableItems.add(theDb.getDbItemClass("CONSTR_FK"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_CHECK"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_PK"));
        itsTableItems.add(theDb.getDbItemClass("INDEX"));
        itsTableItems.add(theDb.getDbItemClass("CONDITION"));
        itsTableItems.add(theDb.getDbItemClass("COL"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_NAME"));
        itsTableAttrib.add(theDb.getDbItemClass("TABATTRIB"));
        itsTableAttrib.add(theDb.getDbItemClass("CHARSET"));
        itsTableAttrib.add(theDb.getDbItemClass("COMMENT"));

        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] {
                    Tokenizer.TOK_TABLE
                });

        itsCommaMatcher = new Matcher();
        itsCommaMatcher.addTokens(0, new int[] {
                    Tokenizer.TOK_COMMA
                });
    }

    @Override
    public String getGenAlterSort(DbItemParse<? extends DbItem> item, int order) {
        // The sort key nests under the father's key. A father key "S" and table "orders" give
        // "S/orders", so a table's entries group with its parent's.
        return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/" + item.getName();
    }

    @Override
    public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
        // Tables whose generated mark is '9' produce no alter output; MySqlTableAttrib applies the
        // same rule to their options.
        if (item.getGenerated() == '9') {
            return;
        }
        if (item.isAlterDiff(2)) {
            // Alter difference 2 gives a rename from the compared item's name to the current name.
            gen.write(item, 3, null,
                    "rename table " +
                    item.getDiffItem().getName() + " to " + item.getName() + "\n" +
                    gen.getRunDelimiter(), "1", 0);
        }
        if (item.isAlterDiff(4)) {
            // MySQL's create table needs at least one column, so a placeholder column dummydummy
            // is created here and dropped again by an entry written with order 7. The create and
            // its delimiter share one sort key so they stay together.
            String sort = getGenAlterSort(item, 3);
            gen.write(item, 3, sort,
                    "create " + item.getSource() + "\n(\n\tdummydummy int\n)", "1", 0);
            gen.write(item, 3, sort, gen.getRunDelimiter(), "9", 0);
            gen.write(item, 7, null,
                    "alter table " + item.getName() + " drop column dummydummy\n" +
                    gen.getRunDelimiter(), null, 0);
        }
        if (item.isAlterDiff(1)) {
            // Alter difference 1 drops the table.
            gen.write(item, 7, null,
                    "drop table " + item.getName() + "\n" + gen.getRunDelimiter(),
                    null, 0);
        }
        if (item.getDiffItem() != null) {
            // compareColumnOrder returns a flat array read in steps of three: element i is the
            // column to move and element i+1 is the column it must follow, where null means it
            // moves to first. The third element of each triple is not read here.
            DbItemParse<? extends DbItem>[] moveCol = compareColumnOrder(item.getDiffItem(), item);
            for (int i = 0; i < moveCol.length; i += 3) {
                DbItemParse<? extends DbItem> dbItem = moveCol[i];
                String how;
                // Example: the triple (c, null, x) writes "first" for c, and (c, b, x) writes
                // "after b"; the text is written on the column item itself at order 12.
                if (moveCol[i + 1] == null) {
                    how = "first";
                } else {
                    how = "after " + moveCol[i + 1].getName();
                }
                gen.write(dbItem, 12, null,
                        how, Integer.toString(8), 1);
            }
        }
    }

    @Override
    public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object,
            List<String> res) throws SQLException {
        Object[] objs = null;
        ResultSet rs = null;
        try {
            // A null or empty name array means all tables from "show tables"; otherwise only the
            // names passed in are dumped.
            if (object == null || object.length == 0) {
                List<String> v = new ArrayList<String>();
                c.prepareStatement("show tables");
                rs = c.execute();
                while (rs.next()) {
                    v.add(rs.getString(1));
                }
                objs = v.toArray();
            } else {
                objs = object;
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        try {
            for (int i = 0; i < objs.length; i++) {
                // Each table's keys count from 10000, e.g. "orders/10000:-- Table/View orders",
                // then "orders/10001:" plus the first line of the create statement. The counter
                // stays at five digits for 90000 lines, so the keys sort in line order as text
                // too.
                long ii = 0;
                try {
                    // Table names go in unquoted. Because execute runs before the header line is
                    // added, a missing table adds no lines.
                    c.prepareStatement("show create table " + objs[i]);
                    rs = c.execute();
                    res.add(objs[i] + "/" + (10000L + ii++) + ":" + "-- Table/View " + objs[i]);
                    while (rs.next()) {
                        String createSql = rs.getString(2);
                        String[] lines = createSql.split("\n");
                        for (int j = 0; j < lines.length; j++) {
                            res.add(objs[i] + "/" + (10000L + ii++) + ":" + lines[j]);
                        }
                    }
                    res.add(objs[i] + "/" + (10000L + ii++) + ":" + ";");
                } catch (SQLException ex) {
                    // Any other error code is rethrown and ends the whole dump.
                    if (ex.getErrorCode() != 1146) {
                        throw ex; // 1146 = table does not exist
                    }
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    @Override
    public boolean rephrase(DbItemParse<? extends DbItem> ip) {
        List<Token> tok = ip.getTokenSource();
        // Items are accepted unchanged whatever their tokens.
        if (tok == null || tok.size() <= 1) {
            return true;
        }
        return true;
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        // With fewer than two tokens no name or id is set.
        if (tok == null || tok.size() <= 1) {
            return;
        }
        // Marking the second token as an identifier before reading it makes MySqlToken's
        // identifier rules apply to the name.
        tok.get(1).setIsIdentifier(true);
        ip.setName(tok.get(1).getNormalizedValue());
        ip.setId(ip.getName());
    }

    @Override
    public void onSetId(DbItemParse<? extends DbItem> ip) {
        super.onSetId(ip);
        // The base handler runs first, then the id is lower-cased: a table named "Orders" gets the
        // id "orders" while its name keeps its case.
        ip.setId(ip.getId().toLowerCase());
    }

    @Override
    public boolean sameSource(DbItemParse<? extends DbItem> theOld, DbItemParse<? extends DbItem> theNew) {
        // The last token's index is the only position compared case-insensitively; for tokens
        // [table, Orders] that is index 1.
        int tabName = theNew.getTokenSource().size() - 1;
        Boolean r = compareSourceTableNameCaseInsensitive(theOld, theNew, new int[] {
                    tabName
                });
        // A null result means no decision was made, so the base comparison decides.
        if (r == null) {
            return super.sameSource(theOld, theNew);
        } else {
            return r.booleanValue();
        }
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father,
            Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip) {
        return itsTableItems;
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId,
            PrintWriter error) throws IOException, ParseException {
        // Uses the base table parser, passing this dialect's option kinds.
        return super.parseSave(dip, p, i, matchedId, itsTableAttrib, error);
    }

    /**
     * Adds a default table type unless a type or engine attribute is given.
     */
    @Override
    public void jpaTableAttributes(List<String> attrib, Annotation[] annots) {
        boolean haveType = false;
        for (String s : attrib) {
            String su = s.toLowerCase();
            // This is a plain substring test on the lower-cased text, so "ENGINE=MyISAM" counts,
            // as does any option containing "type".
            if (su.indexOf("type") >= 0 || su.indexOf("engine") >= 0) {
                haveType = true;
                break;
            }
        }
        if (!haveType) {
            attrib.add("type=innoDb");
        }
    }

    @Override
    public String grantToPublic(String privs, String tableName) {
        // The empty user at host '%' is MySQL's anonymous account on any host. privs "select" and
        // table "t" give "grant select on t to ''@'%';".
        return "grant " + privs + " on " + tableName + " to ''@'%';";
    }

    /**
     * Returns a three-valued result: null when either item is missing, the setting is not "1", or
     * the token counts differ; otherwise TRUE or FALSE. tableNameIndex must be in ascending order,
     * because iTab advances only when a listed position is reached.
     */
    public static Boolean compareSourceTableNameCaseInsensitive(DbItemParse<? extends DbItem> theOld,
            DbItemParse<? extends DbItem> theNew, int[] tableNameIndex) {
        if (theOld == null || theNew == null) {
            return null;
        }
        String lowerCaseTableNames = theOld.getDatabase().getEngineValue("lower_case_table_names");
        if (!"1".equals(lowerCaseTableNames)) {
            return null;
        }
        List<Token> tokOld = theOld.getTokenSource();
        List<Token> tokNew = theNew.getTokenSource();
        if (tokOld.size() != tokNew.size()) {
            return null;
        }
        int iTab = 0;
        for (int i = 0; i < tokOld.size(); i++) {
            Token tOld = tokOld.get(i);
            Token tNew = tokNew.get(i);
            String oldS = tOld.getNormalizedValue();
            String newS = tNew.getNormalizedValue();
            // Example: with positions {1}, [table, Orders] and [table, orders] are equal, but a
            // mismatch at position 0 is still compared exactly and gives FALSE.
            if (iTab < tableNameIndex.length && i == tableNameIndex[iTab]) {
                if (!oldS.equalsIgnoreCase(newS)) {
                    return Boolean.FALSE;
                }
                iTab++;
            } else {
                if (!oldS.equals(newS)) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }
}
