/*
 * Handles Oracle check constraints. dump reads each check's table, name, condition and status from
 * all_constraints as text records, and parseSave also consumes a trailing status after the check.
 * rephrase lifts a check from a column up to its table, turns a "col is not null" check into a
 * null constraint on that column, and names unnamed checks from their source. The generate methods
 * emit "alter table" add and drop statements, or a clause inside the parent table's source.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Check;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleCheck extends Check {

    public OracleCheck(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb, 6);
    }

    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        // A check counts as changed whenever its parent's alter diff has bit 16 set, even if the
        // check itself is unchanged.
        if (item.getFather().isAlterDiff(16)) return true;
        return false;
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem> tab = item.getFather();
        // Flag 4 (new) or 2 (changed) adds the constraint as disabled. Flag 1 (dropped) or 2 drops
        // it, and is written with order 536870924, which is 12 with bit 0x20000000 set.
        if (item.isAlterDiff(6)) {
            gen.write(item,
                    12, null,
                    "alter table " + tab.getName() + " add constraint " + item.getName() + " " + item.getSource() + " disable\n" + gen.getRunDelimiter(),
                    null, 0);
        }
        if (item.isAlterDiff(3)) {
            gen.write(item,
                    536870924, null,
                    "alter table " + tab.getName() + " drop constraint " + item.getName() + "\n" + gen.getRunDelimiter(),
                    null, 0);
        }
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
        // One fixed order for every check; genDiffSrc uses it as well.
        return 134217892;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        // Written under the parent table with a leading comma, so the clause follows the earlier
        // entries of the create table statement, then the check source and its status.
        gen.write(father, getGenSrcOrder(item), null,
                "," + OracleConstraint.hideGeneratedConstraint(father.getName(), item.getName()) + item.getSource() + OracleConstraint.status(item),
                "", 1);
    }

    // **************************************************************

    /**
     * @param c
     *          Database connection.
     * @param res
     *          List of prepared item (strings).
     */

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res)
    throws SQLException {
        ResultSet rs = null;
        try {
            // Only type 'C' (check) constraints are read, and names starting with BIN$ are
            // excluded.
            c.prepareStatement("select a.table_name, a.constraint_name, a.status, a.search_condition from all_constraints a where a.constraint_type = 'C' and a.owner = ? and "
                    + "a.constraint_name not like 'BIN$%' and " + DbItem.getSqlDumpObjects("a.table_name", object));
            int ipar = 1;

            c.setString(ipar++, database.getSchemaName());
            ipar = DbItem.setArg(c, object, ipar);

            rs = c.execute();
            while (rs.next()) {
                final String tab = rs.getString(1);
                final String constrName = rs.getString(2);
                final String status = rs.getString(3);
                final String check = rs.getString(4);
                // Table EMP, constraint CK1, condition "sal > 0" and status ENABLED give
                // "5/EMP/020:,constraint CK1 check(sal > 0)enable"; any status other than DISABLED
                // yields "enable".
                res.add("5/" + tab + "/020:,constraint " + constrName + " check(" + check + ")"
                        + ("DISABLED".equals(status) ? "disable" : "enable"));
            }
        }
        finally {
            if (rs != null) rs.close();
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        String name = ip.getName();
        DbItemParse<? extends DbItem> father = ip.getFather();
        // A check written inside a column definition is moved under the table, and father is
        // switched to the table so that the column lookup below searches the table's columns.
        if (father.getDbItem() instanceof Column) {
            ip.moveTo(father.getFather());
            father = father.getFather();
        }
        // d is the item returned for the check's status; it is moved under the new null
        // constraint, or gets the check's name as its id.
        DbItemParse<? extends DbItem> d = OracleConstraint.checkForStatus(ip, tok);
        // a check of the form "(col is not null)" becomes a not null constraint on the column
        if (tok.size() == 7 && tok.get(3).getToken() == Tokenizer.TOK_IS && tok.get(4).getToken() == Tokenizer.TOK_NOT && tok.get(5).getToken() == Tokenizer.TOK_NULL
                && tok.get(6).getToken() == Tokenizer.TOK_RPAREN) {
            // Index 2 holds the column name, normalized before it is looked up among the table's
            // direct children.
            final String col = tok.get(2).getNormalizedValue();
            DbItemParse<? extends DbItem> column = father.findDownId(Column.class, col, 1);
            if (column != null) {
                // The NOT and NULL tokens and the check's name go to a new CONSTR_NULL item under
                // the column, and the check is removed. If the column is not found, the check is
                // kept and named as usual.
                final DbItemParse<? extends DbItem> aNull = ip.getDatabaseItem().getDbItemClass("CONSTR_NULL").createDbItemParse(column);
                aNull.addSource(tok.get(4));
                aNull.addSource(tok.get(5));
                aNull.setName(ip.getName());
                d.moveTo(aNull);
                ip.remove();
                return true;
            }
        }
        // An unnamed check on table EMP becomes "EMP__C" followed by five characters derived from
        // its source, so identical source text gets the same name.
        if (name == null) name = ip.getFather().getName() + "__C" + MD5Sum.getShortSum(ip.getSource(), true, 5);
        ip.setName(name);
        d.setId(name);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        // The id is the name, so checks are matched by name when compared.
        ip.setId(ip.getName());
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        int j = super.parseSave(dip, p, i, matchedId, error);
        // After the base parse, any status that follows the check is consumed, and the returned
        // index moves past it.
        j = OracleConstraint.parseCheckForStatus(dip, p, j);
        return j;
    }

}
