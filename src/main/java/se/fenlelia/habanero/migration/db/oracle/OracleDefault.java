package se.fenlelia.habanero.migration.db.oracle;

import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Default;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * The default value of an Oracle column, "default expr". OracleColumn dumps it with the column.
 */
public class OracleDefault extends Default {

    public OracleDefault(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> column = item.getFather();
        final DbItemParse<? extends DbItem> table = column.getFather();
        // a rebuilt table (flag 16) gets its defaults again, as OracleNull does
        if (column.isAlterDiff(1) || table.isAlterDiff(1) && !table.isAlterDiff(16))
            return;
        if (item.isAlterDiff(6) || table.isAlterDiff(16)) {
            // Order 9. A removal uses 536870921, which is 0x20000000 + 9.
            gen.write(item, 9, null, "alter table " + table.getName() + " modify (" + column.getName() + " default " + item.getSource() + ")\n"
                    + gen.getRunDelimiter(), null, 0);
        } else if (item.isAlterDiff(1)) {
            // A dropped default is cleared with "default null", since Oracle's modify clause has
            // no drop-default form.
            gen.write(item, 536870921, null, "alter table " + table.getName() + " modify (" + column.getName() + " default null)\n"
                    + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 4;
    }

    @Override
    public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
        // Sorted by its column, so the clause ends up in that column's definition.
        return Column.getSrcSort(item, order);
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // The source holds only the expression, so "default " is added back here.
        gen.write(item, getGenSrcOrder(item), null, "default " + item.getSource(), null, 2);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        // the source keeps the expression only
        final List<Token> tok = ip.getTokenSource();
        // A source without a leading DEFAULT keyword is kept as it is.
        if (tok.get(0).getToken() == Tokenizer.TOK_DEFAULT)
            tok.remove(0);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        ip.setId(ip.getTokenSource(), 0, 0);
    }
}
