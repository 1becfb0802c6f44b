/*
 * Handles the source text of functions, procedures, packages, types and triggers. dump reads
 * all_source line by line and emits a header record, one record per line and a closing "/" record
 * for each object. genDiffAlter chooses a generation order from the parent's kind and writes the
 * code when it or its parent changed; genDiffSrc places the code inside the parent's source.
 * diffCode is a static helper that writes "create or replace" and "drop" statements for the items
 * that own the code.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Code;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Function;
import se.fenlelia.habanero.migration.db.Procedure;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenSrc;

public class OracleCode extends Code {
    public OracleCode(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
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
            // The outer join to all_triggers lets triggers be filtered by their table name and
            // every other kind by its own name; decode gives an owner only for triggers, so other
            // rows join to nothing.
            c.prepareStatement("select a.name, a.line, a.type, a.text from all_source a, all_triggers b where 1 = 1 and a.name = b.trigger_name(+) and decode(a.type, 'TRIGGER', a.owner) = b.owner(+) and a.owner = ? and (       (a.type in ('TRIGGER') and "
                    + DbItem.getSqlDumpObjects("b.table_name", object) + ")"
                    + "       or (a.type in ('FUNCTION','PROCEDURE','PACKAGE','PACKAGE BODY','TYPE','TYPE BODY') and "
                    + DbItem.getSqlDumpObjects("a.name", object) + ")" + "     )"
                    + " order by a.type, a.name, a.line");
            int ipar = 1;

            c.setString(ipar++, database.getSchemaName());
            ipar = DbItem.setArg(c, object, ipar);
            // The filter appears twice in the statement, once for triggers and once for the other
            // kinds, so its values are bound twice in that order.
            ipar = DbItem.setArg(c, object, ipar);

            rs = c.execute();
            boolean exists = rs.next();
            // The inner loop consumes the rows of one name and type pair; exists carries over, so
            // the row that ends one group starts the next.
            while (exists) {
                final String oldName = rs.getString(1);
                final String oldType = rs.getString(3);
                res.add(oldName + ";" + oldType + "/0:create");
                int lineno = 1;
                while (exists && rs.getString(1).equals(oldName) && rs.getString(3).equals(oldType)) {
                    final String text = rs.getString(4);
                    res.add(oldName + ";" + oldType + "/" + Integer.toString(10000 + lineno) + ":" + text);
                    lineno++;
                    exists = rs.next();
                }
                res.add(oldName + ";" + oldType + "/9:/");
            }
        }
        finally {
            if (rs != null) rs.close();
        }
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        // Views return before any order is chosen, so nothing is written for their code.
        if (father.getDbItem() instanceof View) return; // Ignore code of views
        int order;
        // Functions, procedures and package specs get order 13, bodies and triggers get 14, and
        // types get 2; any other parent throws.
        if (father.getDbItem() instanceof Function) {
            order = 13;
        } else if (father.getDbItem() instanceof Procedure) {
            order = 13;
        }
        else if (father.getDbItem() instanceof OraclePackage) {
            order = 13;
        }
        else if (father.getDbItem() instanceof OraclePackageBody) {
            order = 14;
        }
        else if (father.getDbItem() instanceof OracleType) {
            order = 2;
        }
        else if (father.getDbItem() instanceof OracleTypeBody) {
            order = 14;
        }
        else if (father.getDbItem() instanceof OracleTrigger) {
            order = 14;
        }
        else throw new RuntimeException("Code is connected to item which is not supported " + father.getClass());
        // The sort key comes from the parent's item, so the code is grouped with its owner.
        final String sort = father.getDbItem().getGenAlterSort(father, order);
        // The code is regenerated when its parent or the code itself has any of flags 2 or 4 (mask
        // 6), as diffCode writes the parent's header: a trigger of a rebuilt table is added again.
        if (father.isAlterDiff(6) || item.isAlterDiff(6)) {
            gen.write(item, order, sort, item.getTokenizer().toStringAll(item.getTokenSource(), 263), "5", 0);
        }
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem>item) {
        int order = getGenSrcOrder(item);
        final String sort = item.getFather().getDbItem().getGenSrcSort(item.getFather(), order);
        // The code goes into the parent's source under the parent's sort, with part key "5".
        gen.putInside(item, order, sort, item.getTokenizer().toStringAll(item.getTokenSource(), 259), "5", 0);
    }

    /**
     * Diff code procedure like items. <br>
     * Writes create or replace for changed items and drop for removed ones.
     * <p>
     *
     * @param gen
     * @param item
     * @param order
     * @param type
     *            &quot;procedure&quot;, &quot;function&quot;
     */
    public static void diffCode(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item, final int order, final String type) {
        // Looks for Code children one level down; only the first one found is checked.
        final DbItemParse<? extends DbItem>[] code = item.findDown(Code.class, 1);
        String sort = null;
        // The header is written when the item has flag 2 or 4, or its first code child has flag 2.
        // It uses part "1" and the delimiter uses part "9", under the same sort that genDiffAlter
        // uses for the body with part "5".
        if (item.isAlterDiff(6) || (code.length > 0 && code[0].isAlterDiff(2))) {
            sort = item.getDbItem().getGenAlterSort(item, order);
            gen.write(item, order, sort, "create or replace " + item.getSource(), "1", 0);
            gen.write(item, order, sort, gen.getRunDelimiter(), "9", 0);
        }
        if (item.isAlterDiff(1)) {
            // The drop keeps the order with bit 0x20000000 set: order 13 becomes 536870925, and
            // type "procedure" writes "drop procedure NAME".
            gen.write(item, order | 0x20000000,
                    null, "drop " + type + " " + item.getName() + "\n" + gen.getRunDelimiter(),
                    null, 0);
        }
    }

}
