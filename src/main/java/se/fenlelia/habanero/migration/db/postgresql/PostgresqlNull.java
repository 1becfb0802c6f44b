/*
 * Handles NOT NULL items that sit under a column, which in turn sits under a table. The alter
 * generator writes "alter column ... set not null" or "drop not null" from the item's and table's
 * diff flags. The source generator writes the item's text sorted with its column. Unnamed items
 * get a name built from the table name and a short sum of the column name. Items with fewer than
 * two tokens are removed during normalization.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Null;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;

public class PostgresqlNull extends Null {
    private static Logger log = Logger.getLogger(PostgresqlNull.class.getName());

    public PostgresqlNull(final Database theDb) {
        super(theDb);
        // Logged at the fine level each time an instance is built.
        log.fine("created");
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem> col = item.getFather();
        // No change is written when the column or table has alter diff 1, but for a rebuilt table
        // (flag 16).
        if (col.isAlterDiff(1)) {
            return;
        }
        DbItemParse<? extends DbItem> tab = col.getFather();
        if (tab.isAlterDiff(1) && !tab.isAlterDiff(16))
            return;
        // The statements refer to the column by its name and to the table, which is the column's
        // father, by its name.
        String tabName = tab.getName();
        // Alter diff 4 adds the constraint, as a rebuilt table (flag 16) needs too; alter diff 1
        // writes the drop at order 536870921.
        if (item.isAlterDiff(4) || tab.isAlterDiff(16))
            gen.write(item, 9, null, "alter table " + tabName + " alter column " + col.getName()
                    + " set not null\n" + gen.getRunDelimiter(), null, 0);

        if (item.isAlterDiff(1)) {
            gen.write(item, (536870921), null, "alter table " + tabName + " alter column " + col.getName()
                    + " drop not null\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Order 2, used with Column.getSrcSort, keeps the not null text in its column's sort
        // position.
        return 2;
    }

    @Override
    public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
        //sorted together with its column
        return Column.getSrcSort(item, order);
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // The column does not write its not null: this item does.
        if (item.isGenerated())
            return;
        // Writes the item's source at order 2 with no terminator added.
        gen.write(item, getGenSrcOrder(item), null, item.getSource(), null, 2);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String object[], final List<String> res) throws SQLException {

    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        // An item without a name gets one. For table "tab" and column "c1" the name is "tab__n"
        // plus the short sum of "c1" with length argument 5. Items that already have a name keep
        // it.
        String name = ip.getName();
        if (name == null)
            name = ip.getFather().getFather().getName()
                    + "__n" + MD5Sum.getShortSum(ip.getFather().getName(), false, 5);
        ip.setName(name);
        return true; //return true on success
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        // A source of fewer than two tokens cannot hold "not null", so the item is removed.
        // Otherwise its id is set from the token range 0 to 0.
        if (tok.size() < 2) {
            ip.remove();
            return;
        }
        ip.setId(tok, 0, 0);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId,
            final PrintWriter error) //example: 4/7/9/varchar(2)/CONSTRAINT_0/not_null:1:c1~tab
            throws IOException, ParseException {
        // Parsing is left entirely to the base class.
        int j = super.parseSave(dip, p, i, matchedId, error);
        //note: no sort/move of not nulls here
        return j;
    }
}
