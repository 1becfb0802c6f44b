/*
 * Handles CHECK constraints for PostgreSQL: it reads them from pg_constraint, normalises their
 * parsed source, writes alter and create statements, and keeps an MD5 of each check's text in the
 * zdzo table for later comparisons. rephrase removes the leading check keyword, lifts column-level
 * checks up to their table and names unnamed ones. normalizeFinal then hashes the remaining text
 * into an MD5 child item and a zdzo row. After an alter, postAlter dumps the live constraint
 * again, hashes the text after its check keyword and returns an update for the stored hash.
 * genDiffAlter combines alter-diff flags with that hash comparison to decide whether to drop and
 * add the constraint.
 */
package se.fenlelia.habanero.migration.db.postgresql;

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

public class PostgresqlCheck extends Check
{
    private static Logger log = Logger.getLogger(PostgresqlCheck.class.getName());

    public PostgresqlCheck(final se.fenlelia.habanero.migration.db.Database theDb)
    {
        super(theDb);
        log.fine("create");
    }

    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item)
    {
        // return true if father statement is to drop or recreate object.
        if (item.getFather().isAlterDiff(16))
        {
            return true;
        }
        return false;
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item)
    {
        // With flag 2 set, the constraint is treated as changed only when the MD5 comparison for
        // this table and constraint also reports a difference.
        boolean changed = item.isAlterDiff(2);
        final DbItemParse<? extends DbItem> table = item.getFather();
        if (changed)
        {
            changed = MD5.diffMd5Sum(item, "CHECK", table.getName(), item.getName());
        }
        if (changed || item.isAlterDiff(4))
        {
            final Tokenizer tk = item.getTokenizer();
            final List<Token> tok = item.getTokenSource();
            final String sort = item.getDbItem().getGenAlterSort(item, 12);
            // Adds the constraint with its source text rendered from the parsed tokens.
            gen.write(item, 12, sort, "alter table " + table.getName()
                                      + " add constraint " + item.getName() + " check "
                                      + tk.toStringAll(tok, 259), "2", 0,
                                      28);
            // Same order and sort key as the statement, with sort "8" after the statement's "2",
            // so the run delimiter follows the add.
            gen.write(item, 12, sort, gen.getRunDelimiter(), "8", 0);
        }
        // When drop: drop check constraint before table but skip when drop relation to table
        if ((changed || item.isAlterDiff(1)) && !table.isAlterDiff(1))
        {
            // A changed check is dropped and then added again. The drop uses the diff item's name,
            // so it removes the constraint under its old name.
            gen.write(item, 536870924, null, "alter table " + table.getName()
                                             + " drop constraint " + item.getDiffItem().getName() + '\n'
                                             + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public String postAlter(final DatabaseConnection c, final se.fenlelia.habanero.migration.db.DatabaseParse theDb, final String[] item, final PrintWriter error) throws SQLException
    {
        // The last two entries of item must be the constraint name and then the table name, so the
        // array needs at least two elements.
        final String tableName = item[item.length - 1];
        final String constrName = item[item.length - 2];
        // src from contraint
        final Database db = (Database) getDatabase();
        final DbItem aCheck = db.getDbItemClass("CONSTR_CHECK");
        final List<String> res = new ArrayList<>();
        ((PostgresqlCheck) aCheck).dump(theDb, c, new String[] { tableName }, constrName, res);
        if (res.size() <= 0)
        {
            return null;
        }
        final Tokenizer tk = theDb.getTokenizer();
        // Only the first dumped row is parsed, so a result with several rows uses just the first.
        final List<Token> tok = Parser.parse(tk, res.get(0));
        // The MD5 sum covers only the text after the check keyword (token TOK_CHECK), matching what
        // normalizeFinal hashes after rephrase removes that keyword.
        final int ichk = Token.find(tok, 0, Tokenizer.TOK_CHECK);
        if (ichk < 0)
        {
            return null;
        }
        // Renders the tokens after the check keyword, leaving the keyword out of the hashed text.
        final String defx = tk.toStringAll(tok, ichk + 1, tok.size(), 512);
        final String md5sum = MD5Sum.getMD5Sum(defx);
        String sql = null;
        // Single quotes in the table and constraint names are doubled so that they stay inside the
        // SQL string literals.
        sql = "update zdzo set extrainfo = '" + md5sum + "'" +
              " where type = 'CHECK' and baseobject = '" + tableName.replace("'", "''")
              + "' and subobject = '" + constrName.replace("'", "''") + '\'';
        theDb.clear(true);
        return sql;
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item)
    {
        return 134217892;
    }

    @Override
    public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order)
    {
        // Sorting is shared with columns, which keeps a check next to the column entries it
        // belongs with.
        return Column.getSrcSort(item, order);
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item)
    {
        // A table's check is a table element of its own, led by a comma and its name.
        if (item.getFather().getDbItem() instanceof Table)
            gen.write(item, getGenSrcOrder(item), null, ",constraint " + item.getName() + " check " + item.getSource(), null, 1);
        else
            gen.write(item, getGenSrcOrder(item), null, "check " + item.getSource(), null, 2);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException
    {
        // Passing a null constraint name dumps every check on the listed tables.
        dump(database, c, object, null, res);
    }

    /**
     * Get constraint source for table and optional constraint name.
     *
     * @param database database parse
     * @param c database connection
     * @param object object to dump (table name)
     * @param constraintName constraint name or null
     * @param res result list
     * @throws SQLException exception
     */
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database,
                     final DatabaseConnection c,
                     final String[] object,
                     final String constraintName,
                     final List<String> res) throws SQLException
    {
        ResultSet rs = null;
        try
        {
            final String schemaName = database.getSchemaName();
            final StringBuilder sql = new StringBuilder();
            sql.append("select a.conname, b.relname, a.consrc");
            sql.append(" from ").append("pg_constraint a");
            sql.append(" join ").append("pg_class b on a.conrelid = b.oid");
            sql.append(" join ").append("pg_namespace c on a.connamespace = c.oid");
            sql.append(" where 1 = 1");
            sql.append("  and a.consrc is not null");
            sql.append("  and c.nspname = ?");
            // The table filter comes after the schema parameter, so its placeholders start at
            // index 2.
            sql.append("  and ").append(DbItem.getSqlDumpObjects("b.relname", object));
            if (constraintName != null)
            {
                sql.append(" and a.conname = ?");
            }
            c.prepareStatement(sql.toString());
            c.setString(1, schemaName);
            // setArg returns the next free parameter index, which becomes the slot for the
            // optional constraint name.
            int i = DbItem.setArg(c, object, 2);
            if (constraintName != null)
            {
                c.setString(i, constraintName);
            }
            rs = c.execute();
            while (rs.next())
            {
                final String checkName = rs.getString(1);
                final String tab = rs.getString(2);
                final String text = rs.getString(3);
                // The constraint text follows "check" with no space. For example, table orders,
                // constraint orders__cxyz and text "(amount > 0)" give "5/orders/081:,constraint
                // orders__cxyz check(amount > 0)".
                res.add("5/" + tab + "/081:," + "constraint " + checkName + " check" + text);
            }
        }
        finally
        {
            // The finally block closes the result set even when the query or a read throws.
            if (rs != null)
            {
                rs.close();
            }
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip)
    {
        // The token source must not be empty, because the first token is read without a size
        // check.
        final List<Token> tok = ip.getTokenSource();
        // drop a leading check token
        if (tok.get(0).getToken() == Tokenizer.TOK_CHECK)
        {
            tok.remove(0);
        }
        DbItemParse<? extends DbItem> father = ip.getFather();
        // A check written on a column is moved to the table, so every later step sees the table as
        // its father.
        if (father.getDbItem() instanceof Column)
        {
            ip.moveTo(father.getFather());
            father = ip.getFather();
        }
        String name = ip.getName();
        if (name == null)
        {
            // An unnamed check gets a name built from the table name, "__c" and a short sum of the
            // table name plus the source, so the same text on the same table always gives the same
            // name.
            name = father.getName()
                   + "__c"
                   + MD5Sum.getShortSum(father.getName() + ip.getSource(), false, 5);
            ip.setName(name);
        }
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems)
    {
        // The id is the constraint name, so checks are matched between source and destination by
        // name.
        ip.setId(ip.getName());
    }

    @Override
    public void normalizeFinal(final DbItemParse<? extends DbItem> ip)
    {
        // Add internal zdzo md5sum or replace
        DbItemParse<? extends DbItem> md5;
        final DbItemParse<? extends DbItem>[] md5a = ip.findDown(MD5.class, 1);
        // An existing MD5 child is reused only when exactly one is found one level down; in any
        // other case a new one is created and marked generated.
        if (md5a.length == 1)
        {
            md5 = md5a[0];
        }
        else
        {
            md5 = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(ip.getDatabase().getDbItem()
                    .getDbItemClass("MD5SUM"), ip);
            md5.setGenerated('9');
        }
        // Hashes the source after rephrase has removed the leading check keyword, which is the
        // same text postAlter hashes from the live database.
        final String md5txt = MD5Sum.getMD5Sum(ip.getSource());
        md5.addSource(ip.getTokenizer().setTokenFromString(md5txt));

        final DbItemParse<? extends DbItem> zdzoTab = ip.getDatabase().findDownId(Table.class, getDatabase().TABLE_ZDZO, 1);
        // The zdzo row is added only when the database being parsed contains the zdzo table.
        if (zdzoTab != null)
        {
            final DbItemParse<? extends DbItem> table = ip.getFather();
            final DbItemParse<? extends DbItem> checkMd = ReferenceMetadata.insertIntoZdzo(ip, "CHECK", null, table.getName(), ip
                    .getName(), md5txt, false);
            checkMd.setGenerated('9');
        }
    }
}
