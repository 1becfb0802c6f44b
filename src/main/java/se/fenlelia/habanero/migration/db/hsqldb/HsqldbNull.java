/*
 * Handles the not null constraint of an HSQLDB column as an item whose father is the column and
 * whose grandfather is the table. genDiffAlter turns alter flags on the item, column and table
 * into "alter column ... set not null" or "set null" statements. genDiffSrc writes the item's own
 * source unless it was generated. rephrase gives an unnamed item a name built from the table and a
 * short sum of the column name. normalize drops items with fewer than two tokens and sets the id
 * from the first token of the rest.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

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

// CHECKSTYLE:OFF
public class HsqldbNull extends Null {

    private static Logger log = Logger.getLogger(HsqldbNull.class.getName());

    public HsqldbNull(final Database theDb) {
        super(theDb);
        log.fine("created");
    }

    @Override
    public void genDiffAlter(final GenAlter gen,
            final DbItemParse<? extends DbItem> item) {
        // When the column or the table carries alter flag 1, the item writes nothing at all.
        final DbItemParse<? extends DbItem> col = item.getFather();
        if (col.isAlterDiff(1))
            return;
        final DbItemParse<? extends DbItem> tab = col.getFather();
        if (tab.isAlterDiff(1))
            return;
        final String tabName = tab.getName();
        // Both checks run independently, so an item flagged for both writes a "set not null" and a
        // "set null" statement. A rebuilt table (flag 16) gets its not null again.
        if (item.isAlterDiff(4) || tab.isAlterDiff(16))
            gen.write(item, 9, null,
                    "alter table " + tabName + " alter column " + col.getName()
                            + " set not null\n" + gen.getRunDelimiter(), null,
                    0);
        // The set null order 536870921 is the set not null order 9 plus 536870912, so the two
        // statements differ only in that high bit.
        if (item.isAlterDiff(1))
            gen.write(item, 536870921, null,
                    "alter table " + tabName + " alter column " + col.getName()
                            + " set null\n" + gen.getRunDelimiter(), null, 0);
    }

    @Override
    public void genDiffSrc(final GenSrc gen,
            final DbItemParse<? extends DbItem> item) {
        // The column does not write its not null: this item does.
        if (item.isGenerated())
            return;
        // Writes at the fixed order 2, with 2 as the last argument where other items pass 0 or 1.
        gen.write(item, getGenSrcOrder(item), null, item.getSource(), null, 2);
    }

    @Override
    public void dump(final DatabaseParse database,
            final DatabaseConnection c, final String[] object,
            final List<String> res) throws SQLException {
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 2;
    }

    @Override
    public String getGenSrcSort(final DbItemParse<? extends DbItem> item,
            final int order) {
        // Sorts by the column's rule, so the item's source sorts by the same key as columns.
        return Column.getSrcSort(item, order);
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        String name = ip.getName();
        // An unnamed item gets the table name, then "__n", then MD5Sum.getShortSum of the column
        // name with arguments false and 5; for table T the name starts "T__n".
        if (name == null)
            name = ip.getFather().getFather().getName()
                    + "__n" + MD5Sum.getShortSum(ip.getFather().getName(),
                            false, 5);
        // The name is set even when it was already present, and the method always returns true.
        ip.setName(name);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip,
            final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // With fewer than two tokens the item is removed from the tree and gets no id.
        if (tok.size() < 2) {
            ip.remove();
            return;
        }
        ip.setId(tok, 0, 0);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip,
            final Parser p, final int i, final int matchedId,
            final PrintWriter error) throws IOException, ParseException {
        final int j = super.parseSave(dip, p, i, matchedId, error);
        return j;
    }
}
// CHECKSTYLE:ON
