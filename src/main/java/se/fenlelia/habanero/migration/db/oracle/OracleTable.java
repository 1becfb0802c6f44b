/*
 * Describes Oracle tables: it recognizes create table, create global temporary table and alter
 * table statements. It lets the base Table parser read the body with column, constraint and
 * table-attribute item types, reads table headers and storage attributes from the dictionary, and
 * writes create, rebuild and drop scripts. rephrase removes the leading keyword, marks alter
 * statements as generated '9' and adds the schema's default tablespace as a generated attribute;
 * normalize then takes the last token as name and id. compareFinal raises flag 16 when a column
 * has flag 8, and genDiffAlter responds to that flag by building a _dzo copy of the table.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Sql;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleTable extends Table {

    private final Matcher        itsMatcher;
    /**
     * Child item types handed to the parser through parseItems, looked up by name in the
     * database's registry.
     */
    private final List<DbItem> itsTableItems  = new ArrayList<DbItem>();
    /**
     * Table attribute types passed to the base parseSave; rephrase also creates generated
     * TABATTRIB children.
     */
    private final List<DbItem> itsTableAttrib = new ArrayList<DbItem>();

    public OracleTable(final Database theDb) {
        super(theDb, 2);
        itsTableItems.add(theDb.getDbItemClass("CONSTR_NAME"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_FK"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_CHECK"));
        itsTableItems.add(theDb.getDbItemClass("UNIQUE"));
        itsTableItems.add(theDb.getDbItemClass("CONDITION"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_PK"));
        itsTableItems.add(theDb.getDbItemClass("COL"));
        itsTableAttrib.add(theDb.getDbItemClass("TABATTRIB"));
        itsMatcher = new Matcher();
        // Patterns 0 and 1 create a table; pattern 2 starts an alter table, which rephrase later
        // marks as generated.
        itsMatcher.addTokens(0, new int[] {Tokenizer.TOK_CREATE, Tokenizer.TOK_TABLE});
        itsMatcher.addTokens(1, new int[] {Tokenizer.TOK_CREATE, Tokenizer.TOK_GLOBAL, OracleTokenizer.TOK_TEMPORARY, Tokenizer.TOK_TABLE});
        itsMatcher.addTokens(2, new int[] {Tokenizer.TOK_ALTER, Tokenizer.TOK_TABLE});
    }

    @SuppressWarnings("unchecked")
    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {

        // Items marked '9', such as alter table statements after rephrase, produce no script here,
        // not even the drop below.
        if (item.getGenerated() == '9') {
            return;
        }
        final boolean isIndexOrg = isIndexOrganized(item);
        if (isIndexOrg) {
            // In this method an index-organized table is only written whole, as a create with its
            // columns inline; apart from the drop below, other changes emit nothing for it.
            if (item.isAlterDiff(4)) {
                // The string arguments label the fragments: '1' for the header with its opening
                // parenthesis, '5' for the closing parenthesis, '99' for the delimiter, and 2000
                // plus its position for each column.
                gen.write(item, 3, null, "create " + item.getSource() + "\n" + "(\n", "1", 0);
                gen.write(item, 3, null, ")\n", "5", 0);
                gen.write(item, 3, null, gen.getRunDelimiter(), "99", 0);
                final DbItemParse<Column>[] cols = (DbItemParse[]) item.findDown(OracleColumn.class, 1);
                for (final DbItemParse<Column> col : cols) {
                    final int pos = col.getDbItem().getPosition(col);
                    // Columns at positions 1 and 2 get labels '2001' without a comma and '2002'
                    // with a leading comma.
                    gen.write(item, 3, null, (pos > 1 ? "," : "") + col.getName() + " " + col.getSource(), Integer.toString(2000 + pos),
                            1);
                }

            }
        } else {
            if (item.isAlterDiff(20)) {
                // With flag 16 the new table gets the _dzo suffix, so table EMP is built as
                // EMP_dzo beside the existing one; otherwise it is created under its own name.
                final String tabName = item.getName() + (item.isAlterDiff(16) ? "_dzo" : "");
                final List<Token> tok = item.getTokenSource();
                final String cre = item.getTokenizer().toString(tok, 0, tok.size() - 1);
                // the table is created with a placeholder column that is dropped once the real columns are added
                gen.write(item, 3, null, "create " + cre + ' ' + tabName + "\n(\n\tdummydummy int\n)\n", "1", 0);
                gen.write(item, 3, null, gen.getRunDelimiter(), "9", 0);
                // The placeholder drop is written at order 7, separate from the create at order 3.
                gen.write(item, 7, null, "alter table " + tabName + " drop column dummydummy\n" + gen.getRunDelimiter(), null, 0);
                if (item.isAlterDiff(16)) {
                    // rebuild: copy into the new table, swap names and drop the old one
                    gen.write(item, 8, null, "#copyTable " + item.getName() + ' ' + item.getName() + "_dzo\n" + gen.getRunDelimiter(), "111",
                            0);
                    // For EMP the statements are, by label: 111 copy EMP into EMP_dzo, 12 rename
                    // EMP to EMP_dzoo, 13 rename EMP_dzo to EMP, 61 drop EMP_dzoo and 71 drop
                    // table EMP_dzo; all use order 8.
                    gen.write(item, 8, null, "alter table " + item.getName() + " rename to " + item.getName() + "_dzoo\n"
                            + gen.getRunDelimiter(), "12", 0);
                    gen.write(item, 8, null, "alter table " + tabName + " rename to " + item.getName() + "\n" + gen.getRunDelimiter(),
                            "13", 0);
                    gen.write(item, 8, null, "drop table " + item.getName() + "_dzoo\n" + gen.getRunDelimiter(), "61", 0);
                    gen.write(item, 8, null, "drop table " + tabName + "\n" + gen.getRunDelimiter(), "71", 0);
                    // Sql.genAlter adds further statements for this item under labels 10, 60, 70
                    // and 90, each with its own numeric selector.
                    Sql.genAlter(gen, item, 8, "10", 1073741952);
                    Sql.genAlter(gen, item, 8, "60", 536870912);
                    Sql.genAlter(gen, item, 8, "70", 268435456);
                    Sql.genAlter(gen, item, 8, "90", 33554432);
                }
            }

        }
        // Runs in both branches, so an index-organized or heap table with flag 1 gets drop table
        // at order 7.
        if (item.isAlterDiff(1)) {
            gen.write(item, 7, null, "drop table " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
        }

    }

    public boolean isIndexOrganized(final DbItemParse<? extends DbItem> item) {
        // Checks each attribute item found under the table, including a tablespace attribute
        // generated by rephrase.
        final DbItemParse<? extends DbItem>[] attr = item.findDown(OracleTableAttrib.class, 1);
        for (final DbItemParse<? extends DbItem> a : attr) {
            final List<Token> tok = a.getTokenSource();
            // Index-organized means a table attribute starting with tokens TOK_ORGANIZATION then TOK_INDEX.
            if (tok.get(0).getToken() == OracleTokenizer.TOK_ORGANIZATION && tok.get(1).getToken() == Tokenizer.TOK_INDEX) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res)
            throws SQLException {
        ResultSet rs = null;
        try {
            // Filters by owner and by the names in object; their bind values start at parameter 2
            // because parameter 1 is the owner.
            c.prepareStatement("select table_name, tablespace_name, temporary, cache, logging, compression, iot_type from all_tables a where a.owner = ? and "
                    + DbItem.getSqlDumpObjects("a.table_name", object));
            c.setString(1, database.getSchemaName());
            DbItem.setArg(c, object, 2);
            rs = c.execute();
            while (rs.next()) {
                final String tab = rs.getString(1);
                final String tablespace = rs.getString(2);
                final String tmp = rs.getString(3);
                // Lines are keyed 5/table/suffix: 000 opens the create with a parenthesis, 090
                // closes it, 091 holds attributes and 099 the terminating semicolon. A TEMPORARY
                // value of Y adds global temporary.
                res.add("5/" + tab + "/000:create " + (tmp != null && tmp.equals("Y") ? "global temporary " : "") + "table " + tab + "(");
                res.add("5/" + tab + "/090:)");
                if (tablespace != null && tablespace.length() > 0) {
                    res.add("5/" + tab + "/091:tablespace " + tablespace);
                }
                res.add("5/" + tab + "/099:;");
                // The cache, logging, compression and iot_type lines are added after the 099 line
                // but share the 091 suffix with tablespace.
                final String cacheValue = rs.getString(4);
                final String cache = cacheValue == null ? "" : cacheValue.trim();
                // wasNull reports on the column just read, so each test follows its own getString;
                // cache is trimmed first, so a padded N still gives nocache.
                if (!rs.wasNull() && cache.length() > 0) {
                    res.add("5/" + tab + "/091:" + (cache.charAt(0) == 'N' ? "nocache" : "cache"));
                }
                final String log = rs.getString(5);
                if (!rs.wasNull() && log.length() > 0) {
                    res.add("5/" + tab + "/091:" + (log.charAt(0) == 'N' ? "nologging" : "logging"));
                }
                final String compression = rs.getString(6);
                if (!rs.wasNull() && compression.length() > 0) {
                    // Any non-empty compression value starting with D gives nocompress; every
                    // other value gives compress.
                    res.add("5/" + tab + "/091:" + (compression.charAt(0) == 'D' ? "nocompress" : "compress"));
                }
                final String organization = rs.getString(7);
                if (!rs.wasNull() && organization.length() > 0) {
                    // An iot_type of IOT gives organization index; any other non-empty value gives
                    // heap.
                    res.add("5/" + tab + "/091: organization " + (organization.equals("IOT") ? "index" : "heap"));
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }

    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        if (tok == null || tok.size() == 0) {
            return true;
        }
        // Alter statements are stripped like creates but marked '9', which makes genDiffAlter skip
        // them.
        switch (tok.get(0).getToken()) {
        case Tokenizer.TOK_CREATE:
            tok.remove(0);
            break;
        case Tokenizer.TOK_ALTER:
            tok.remove(0);
            ip.setGenerated('9');
            break;
        }
        // Runs for alter statements too; without schema attributes nothing is inherited.
        final DatabaseParse db = ip.getDatabase();
        final DbItemParse<? extends DbItem>[] schemaAttribs = OracleSchema.getSchemaAttrib(db);
        if (schemaAttribs == null) {
            return true;
        }
        // inherit the schema's default tablespace as a generated table attribute
        for (final DbItemParse<? extends DbItem> schemaAttrib : schemaAttribs) {
            final List<Token> tok2 = schemaAttrib.getTokenSource();
            // Only a schema attribute of at least three tokens starting TOK_DEFAULT, TOK_TABLESPACE counts; its
            // last two tokens become the table attribute.
            if (tok2.size() >= 3 && tok2.get(0).getToken() == Tokenizer.TOK_DEFAULT && tok2.get(1).getToken() == OracleTokenizer.TOK_TABLESPACE) {
                // Example: the schema attribute default tablespace USERS yields a TABATTRIB child
                // of ip with tokens tablespace USERS, itself marked '9'. Only the first matching
                // attribute is used.
                final DbItemParse<? extends DbItem> tabTs = Database.Factory.createDbItemParse(db.getDbItem().getDbItemClass("TABATTRIB"), ip);
                tabTs.setGenerated('9');
                tabTs.addSource(tok2.get(1));
                tabTs.addSource(tok2.get(2));
                return true;
            }
        }
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        if (tok.size() == 0) {
            return;
        }
        // After rephrase the name is the last token; an empty token list leaves the item unnamed.
        tok.get(tok.size() - 1).setIsIdentifier(true);
        ip.setName(tok.get(tok.size() - 1).getNormalizedValue());
        ip.setId(ip.getName());
    }

    @Override
    public int parseMatchStart(final List<Token> tokens, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(tokens, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser parser, final int pos, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        // The base parser reads the statement; itsTableAttrib supplies the attribute item types it
        // may match.
        return super.parseSave(dip, parser, pos, matchedId, itsTableAttrib, error);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        // Returns the field itself rather than a copy.
        return itsTableItems;
    }

    @SuppressWarnings("unchecked")
    @Override
    public DbItemParse<Column>[] getRealColumns(final DbItemParse<? extends DbItem> toTab) {
        final List<DbItemParse<Column>> res = new ArrayList<DbItemParse<Column>>();
        // Unlike the other lookups here, findDown is called without a second argument. Virtual
        // columns are then skipped, so a table with only virtual columns gives an empty array.
        final DbItemParse<OracleColumn>[] cols = (DbItemParse[]) toTab.findDown(Column.class);
        for (final DbItemParse<OracleColumn> col : cols) {
            if (col.getDbItem().isVirtualColumn(col)) {
                continue;
            }
            // The raw cast only changes the generic type; the same parse item is added.
            final DbItemParse<Column> ncol = (DbItemParse<Column>) (DbItemParse) col;
            res.add(ncol);
        }
        return res.toArray(new DbItemParse[0]);
    }

    @Override
    public void compareFinal(final DbItemParse<? extends DbItem> item) {
        // Base comparison first; then any column with flag 8 sets flag 16 on the table, the flag
        // genDiffAlter tests to choose the _dzo rebuild. One such column is enough, hence the
        // break.
        super.compareFinal(item);
        final DbItemParse<? extends DbItem>[] cols = item.findDown(Column.class, 1);
        for (final DbItemParse<? extends DbItem> col : cols) {
            if (col.isAlterDiff(8)) {
                item.setDiff(16);
                break;
            }
        }

    }

}
