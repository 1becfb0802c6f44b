package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Null;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;

/**
 * A null constraint item, never altered, generated or dumped on its own.
 */
public class SqlServerNull extends Null {

    private static Logger log = Logger.getLogger(SqlServerNull.class.getName());

    public SqlServerNull(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        log.fine("created");
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        // no alter
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 2;
    }

    @Override
    public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
        // Uses the column sort key, so the constraint is ordered together with its column.
        return Column.getSrcSort(item, order);
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // The column does not write its not null: this item does.
        if (item.isGenerated())
            return;
        gen.write(item, getGenSrcOrder(item), null, item.getSource(), null, 2);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res)
            throws SQLException {
        // no dump
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        String name = ip.getName();
        if (name == null) {
            // An unnamed constraint gets a name from the table name plus a 5-character sum of the
            // column name, so the name stays the same from one parse to the next.
            name = ip.getFather().getFather().getName() + "__N" + MD5Sum.getShortSum(ip.getFather().getName(), true, 5);
        }
        ip.setName(name);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // A token list shorter than two tokens means there is no constraint, and the item is
        // removed.
        if (tok.size() < 2) { // REMOVE
            ip.remove();
            return;
        }
        ip.setId(tok, 0, 0);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId,
            final PrintWriter error) throws IOException, ParseException {
        final int j = super.parseSave(dip, p, i, matchedId, error);
        return j;
    }
}
