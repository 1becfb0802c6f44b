/*
 * Handles HSQLDB check constraints across parsing, source output, alter output and reading from a
 * live database. rephrase strips a leading CHECK token, lifts a check declared inside a column up
 * to its table, and names an unnamed check from a short sum. normalizeFinal then attaches an MD5
 * child over the source and, when a zdzo table exists, a zdzo row holding that sum. genDiffAlter
 * uses MD5.diffMd5Sum to confirm a change before adding or dropping the constraint. postAlter
 * reads the check back after an alter and builds an update of its sum in zdzo.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Check;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class HsqldbCheck extends Check {

    private static Logger log = Logger.getLogger(HsqldbCheck.class.getName());

    public HsqldbCheck(se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        log.fine("create");
    }

    @Override
    public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
        // A check flagged 2 counts as changed only if MD5.diffMd5Sum also reports a difference for
        // this table and constraint name.
        boolean changed = item.isAlterDiff(2);
        DbItemParse<? extends DbItem> table = item.getFather();
        if (changed) {
            changed = MD5.diffMd5Sum(item, "CHECK", table.getName(), item.getName());
        }
        // a rebuilt table (flag 16) gets it again, as HsqldbDefault does
        if (changed || item.isAlterDiff(4) || table.isAlterDiff(16)) {
            Tokenizer tk = item.getTokenizer();
            List<Token> tok = item.getTokenSource();
            String sort = item.getDbItem().getGenAlterSort(item, 12);
            // The add statement and its delimiter share order 12 and the same sort, so they are
            // written together.
            gen.write(item, 12, sort,
                    "alter table " + table.getName() + " add constraint " + item.getName() +
                            " check " + tk.toStringAll(tok, 259), "2", 0, 28);
            gen.write(item, 12, sort,
                    gen.getRunDelimiter(), "8", 0);
        }
        // The old constraint is dropped under its name from the other side of the diff. This is
        // skipped when the table itself is flagged 1.
        if ((changed || item.isAlterDiff(1)) && !table.isAlterDiff(1)) {
            gen.write(item, 0x20000000 | 12, null,
                    "alter table " + table.getName() + " drop constraint " + item.getDiffItem().getName() +
                            "\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public String postAlter(DatabaseConnection c, se.fenlelia.habanero.migration.db.DatabaseParse theDb, String[] item,
                            PrintWriter error) throws SQLException {
        // item must end with the constraint name followed by the table name. An array with fewer
        // than two entries throws ArrayIndexOutOfBoundsException.
        final String tableName = item[item.length - 1];
        final String constrName = item[item.length - 2];
        final Database db = (Database) getDatabase();
        // The read goes through the item registered as CONSTR_CHECK and is limited to this one
        // table and constraint name.
        final DbItem aCheck = db.getDbItemClass("CONSTR_CHECK");
        final List<String> res = new ArrayList<>();
        ((HsqldbCheck) aCheck).dump(theDb, c, new String[]{tableName}, constrName, res);
        // If no row comes back there is nothing to update, so null is returned and no statement
        // runs.
        if (res.size() <= 0) {
            return null;
        }
        // only the first dumped row is used
        final Tokenizer tk = theDb.getTokenizer();
        final List<Token> tok = Parser.parse(tk, res.get(0));
        // The MD5 is taken over the text after token TOK_CHECK, so it covers the same text that rephrase
        // keeps after removing a leading 264.
        int ichk = Token.find(tok, 0, Tokenizer.TOK_CHECK);
        if (ichk < 0) {
            return null;
        }
        // Format flag 512 is used here, so the hashed text follows this rendering and not the 259
        // used for alter output.
        final String defx = tk.toStringAll(tok, ichk + 1, tok.size(), 512);
        final String md5sum = MD5Sum.getMD5Sum(defx);

        String sql = null;
        // Single quotes in the table and constraint names are doubled so that each name stays
        // inside its SQL string literal.
        sql = "update zdzo set extrainfo = '" + md5sum + "'" +
                " where type = 'CHECK' and baseobject = '" +
                tableName.replace("'", "''") + "' and subobject = '" + constrName.replace("'", "''") + "'";

        theDb.clear(true);
        return sql;
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
        // One fixed order constant for every check; the sort is taken from Column.getSrcSort.
        return 134217892;
    }

    @Override
    public String getGenSrcSort(DbItemParse<? extends DbItem> item, final int order) {
        return Column.getSrcSort(item, order);
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
        // A table's check is a table element of its own, led by a comma and its name.
        if (item.getFather().getDbItem() instanceof Table)
            gen.write(item, getGenSrcOrder(item), null,
                    ",constraint " + item.getName() + " check " + item.getSource(), null, 1);
        else
            gen.write(item, getGenSrcOrder(item), null,
                    "check " + item.getSource(), null, 2);
    }

    @Override
    public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c,
                     String[] object, List<String> res) throws SQLException {
        // Reads every check of the listed tables, without filtering by constraint name.
        dump(database, c, object, null, res);
    }

    public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c,
                     String[] object, String constraintName, List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            final String schemaName = database.getSchemaName();
            StringBuilder sql = new StringBuilder();
            sql.append("select b.table_name, a.constraint_name, a.check_clause");
            sql.append(" from information_schema.check_constraints a");
            sql.append(" join information_schema.constraint_table_usage b on a.constraint_catalog = b.constraint_catalog and a.constraint_schema = b.constraint_schema and a.constraint_name = b.constraint_name");
            // "1 = 1" lets each condition that follows start with "and".
            sql.append(" where 1 = 1");
            sql.append(" and a.constraint_schema = ?");
            sql.append(" and ").append(DbItem.getSqlDumpObjects("b.table_name", object));

            if (constraintName != null)
                sql.append(" and a.constraint_name = ?");

            // Parameters are bound in SQL order: the schema at 1, the table names from 2 through
            // DbItem.setArg, and then the constraint name at the index setArg returns.
            c.prepareStatement(sql.toString());
            c.setString(1, schemaName);
            int i = DbItem.setArg(c, object, 2);
            if (constraintName != null)
                c.setString(i, constraintName);
            rs = c.execute();
            while (rs.next()) {
                final String checkName = rs.getString(2);
                final String tableName = rs.getString(1);
                String text = rs.getString(3);
                // Clauses ending in " IS NOT NULL" are skipped and never reported as checks.
                if (text.endsWith(" IS NOT NULL"))
                    continue;
                // For example, table T, name C1 and clause X>0 give "5/T/080:" followed by a tab
                // and ",constraint C1 check (X>0)".
                res.add("5/" + tableName + "/080" + ":\t" +
                        ",constraint " + checkName + " check (" + text + ')');
            }
        } finally {
            // The result set is closed even if reading a row throws.
            if (rs != null)
                rs.close();
        }
    }

    @Override
    public boolean rephrase(DbItemParse<? extends DbItem> ip) {
        List<Token> tok = ip.getTokenSource();
        // A leading token TOK_CHECK is removed so only the condition remains in the source.
        if (tok.get(0).getToken() == Tokenizer.TOK_CHECK) {
            tok.remove(0);
        }

        DbItemParse<? extends DbItem> father = ip.getFather();
        // A check written inside a column definition is moved under that column's table, and
        // father is read again so the generated name below uses the table name.
        if (father.getDbItem() instanceof Column) {
            ip.moveTo(father.getFather());
            father = ip.getFather();
        }

        String name = ip.getName();
        // An unnamed check is named "<table>__C" plus MD5Sum.getShortSum over the table name and
        // the check source. The same check text on the same table therefore gets the same name
        // every time.
        if (name == null) {
            name = father.getName() + "__C" + MD5Sum.getShortSum(father.getName() + ip.getSource(), true, 5);
            ip.setName(name);
        }
        return true;
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
        // The id is the constraint name, as found or generated in rephrase.
        ip.setId(ip.getName());
    }

    @Override
    public void normalizeFinal(DbItemParse<? extends DbItem> ip) {
        DbItemParse<? extends DbItem> md5;
        {
            // A single existing MD5 child is reused. With none or with several, a new MD5SUM item
            // is created under this check and marked generated with '9'.
            DbItemParse<? extends DbItem>[] md5a = ip.findDown(MD5.class, 1);
            if (md5a.length == 1) {
                md5 = md5a[0];
            } else {
                md5 = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(
                        ip.getDatabase().getDbItem().getDbItemClass("MD5SUM"), ip);
                md5.setGenerated('9');
            }
        }
        String md5txt = MD5Sum.getMD5Sum(ip.getSource());
        md5.addSource(ip.getTokenizer().setTokenFromString(md5txt));

        DbItemParse<? extends DbItem> zdzoTab = ip.getDatabase().findDownId(Table.class, getDatabase().TABLE_ZDZO, 1);
        // The zdzo row is added only when the database holds the zdzo table. It records type
        // CHECK, the table name, the check name and the sum, and is also marked generated with
        // '9'.
        if (zdzoTab != null) {
            DbItemParse<? extends DbItem> table = ip.getFather();
            DbItemParse<? extends DbItem> checkMd = ReferenceMetadata.insertIntoZdzo(ip, "CHECK", null, table.getName(), ip.getName(), md5txt, false);
            checkMd.setGenerated('9');
        }
    }
}
