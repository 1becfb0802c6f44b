/*
 * Models a SQL Server table for the migration tool. Parsing matches a "create table" or "alter
 * table" token run, rephrase drops the leading verb (and marks ALTER sources as generated '9'),
 * and normalize takes the table name from the second remaining token. compareFinal raises diff
 * flag 16 on the table when any column carries flag 8. genDiffAlter turns these flags into script
 * steps: a create with one dummy column that is dropped again, and for flag 16 a copy into a
 * "_dzo" table followed by renames and drops. dump reads existing tables from the sys catalog as
 * keyed script fragments.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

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

public class SqlServerTable extends Table {
    /**
     * Matcher id 0 is CREATE TABLE and id 1 is ALTER TABLE; parseMatchStart returns its result
     * directly.
     */
    private final Matcher itsMatcher;

    /**
     * Child item kinds for the table body, registered in the constructor and returned unchanged by
     * parseItems.
     */
    private final List<DbItem> itsTableItems = new ArrayList<DbItem>();
    /**
     * Nothing in this class adds to this list; it is passed to the base parseSave as the attribute
     * item list.
     */
    private final List<DbItem> itsTableAttrib = new ArrayList<DbItem>();

    public SqlServerTable(Database theDb) {
        super(theDb, 2);

        addParseDbItem(itsTableItems, "CONSTR_STATUS");
        addParseDbItem(itsTableItems, "CONSTR_NAME");
        addParseDbItem(itsTableItems, "CONSTR_FK");
        addParseDbItem(itsTableItems, "CONSTR_PK");
        addParseDbItem(itsTableItems, "CONDITION");
        addParseDbItem(itsTableItems, "UNIQUE");
        addParseDbItem(itsTableItems, "DEFAULT");
        addParseDbItem(itsTableItems, "CONSTR_CHECK");
        addParseDbItem(itsTableItems, "COL");

        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_TABLE });
        itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_ALTER, Tokenizer.TOK_TABLE });
    }

    @Override
    public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item) {
        // Items rephrased from an ALTER TABLE source, and table fathers made by
        // SqlServerTrigger.rephrase, carry '9', so they describe an existing table and write no
        // script.
        if (item.getGenerated() == '9') {
            return;
        }
        if (item.isAlterDiff(20)) {
            // Example: table "orders" with flag 16 becomes "orders_dzo"; without it the name stays
            // "orders".
            String tabName = item.getName() + (item.isAlterDiff(16) ? "_dzo" : "");
            // After rephrase and normalize, token 1 is the table name, so replacing it makes
            // getSource() render the chosen name; the change stays in the item's token list.
            item.getTokenSource().set(1, item.getTokenizer().setTokenFromVar(tabName));
            // SQL Server will not create a table without columns, so a single dummydummy column is
            // declared and then dropped by the step-7 write below.
            gen.write(item, 3, null, "create " + item.getSource() + "\n(\n\tdummydummy int\n)\n", "1", 0);
            gen.write(item, 3, null, gen.getRunDelimiter(), "9", 0);
            gen.write(item, 7, null, "alter table " + tabName + " drop column dummydummy\n" + gen.getRunDelimiter(), null, 0);
            if (item.isAlterDiff(16)) {
                // Rebuild the table: copy into the _dzo table and swap names
                DbItemParse<? extends DbItem>[] ident = item.findDown(SqlServerIdentity.class, 2);
                // Example for table t with an identity column that is not being dropped:
                // "#copyTable -p \"set identity_insert t_dzo on\" t t_dzo", which lets the copied
                // rows keep their identity values.
                gen.write(item, 8, null, "#copyTable " + (ident.length > 0 && !ident[0].isAlterDiff(1) ? "-p \"set identity_insert " + item.getName() + "_dzo on\" " : "") + item.getName() + ' ' + item.getName() + "_dzo" + "\n" + gen.getRunDelimiter(), "111", 0);
                // The old table is renamed to t_dzoo, then t_dzo takes the name t, and t_dzoo is
                // dropped.
                gen.write(item, 8, null, "sp_rename '" + item.getName() + "','" + item.getName() + "_dzoo','OBJECT'\n" + gen.getRunDelimiter(), "12", 0);
                gen.write(item, 8, null, "sp_rename '" + item.getName() + "_dzo','" + item.getName() + "','OBJECT'\n" + gen.getRunDelimiter(), "13", 0);
                gen.write(item, 8, null, "drop table " + item.getName() + "_dzoo\n" + gen.getRunDelimiter(), "61", 0);
                gen.write(item, 8, null, "drop table " + item.getName() + "_dzo\n" + gen.getRunDelimiter(), "71", 0);
                // Sql.genAlter adds more step-8 statements for this item under the keys "10",
                // "60", "70" and "90", each with its own mask.
                Sql.genAlter(gen, item, 8, "10", 1073741952);
                Sql.genAlter(gen, item, 8, "60", 536870912);
                Sql.genAlter(gen, item, 8, "70", 268435456);
                Sql.genAlter(gen, item, 8, "90", 33554432);
            }
        }
        // Checked after the create branch, so one item can get both create and drop statements.
        if (item.isAlterDiff(1)) {
            gen.write(item, 7, null, "drop table " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            String dbName = database.getDatabaseName();
            String schemaName = database.getSchemaName();
            final StringBuilder sql = new StringBuilder();
            sql.append("select a.name, a.uses_ansi_nulls");
            sql.append(" from ").append(dbName).append(".sys.tables a");
            sql.append(" join ").append(dbName).append(".sys.schemas b on ? = b.name");
            // "1 = 1" lets every later condition begin with "and".
            sql.append(" where 1 = 1");
            sql.append(" and a.schema_id = b.schema_id");
            // The placeholders from getSqlDumpObjects must start at index 2 to match setArg(c,
            // object, 2).
            sql.append(" and " + DbItem.getSqlDumpObjects("a.name", object));

            c.prepareStatement(sql.toString());
            c.setString(1, schemaName);
            DbItem.setArg(c, object, 2);
            rs = c.execute();
            while (rs.next()) {
                String tab = rs.getString(1);
                int uses_ansi_nulls = rs.getInt(2);
                res.add("5/" + tab + "/000:create table " + tab + "(");
                res.add("5/" + tab + "/090:)");
                if(uses_ansi_nulls > 0) {
                    res.add("5/" + tab + "/091:-- uses ansi nulls");
                }
                res.add("5/" + tab + "/099:;");
            }
        } finally {
            // The result set is closed even when the query or a read throws.
            if (rs != null) {
                rs.close();
            }
        }
    }

    @Override
    public boolean rephrase(DbItemParse<? extends DbItem> ip) {
        List<Token> tok = ip.getTokenSource();
        if (tok == null || tok.size() == 0) {
            return true;
        }
        switch (tok.get(0).getToken()) {
            case Tokenizer.TOK_CREATE: {
                tok.remove(0);
                break;
            }
            case Tokenizer.TOK_ALTER: {
                tok.remove(0);
                ip.setGenerated('9');
                break;
            }
        }
        return true;
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        // A non-empty list is expected to hold at least the TABLE token and the name. Marking the
        // name as an identifier keeps the original text of a keyword used as a name, and the name
        // also serves as the id.
        if (tok.size() == 0) {
            return;
        }
        tok.get(1).setIsIdentifier(true);
        ip.setName(tok.get(1).getNormalizedValue());
        ip.setId(ip.getName());
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
        return super.parseSave(dip, p, i, matchedId, itsTableAttrib, error);
    }

    @Override
    public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip) {
        return itsTableItems;
    }

    @Override
    public void compareFinal(DbItemParse<? extends DbItem> item) {
        super.compareFinal(item);
        DbItemParse<? extends DbItem>[] cols = item.findDown(Column.class, 1);
        for (DbItemParse<? extends DbItem> col : cols) {
            if (col.isAlterDiff(8)) {
                item.setDiff(16);
                break;
            }
        }
    }
}
