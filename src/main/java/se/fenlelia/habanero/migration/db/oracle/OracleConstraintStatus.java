package se.fenlelia.habanero.migration.db.oracle;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.ConstraintStatus;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.Token;

/**
 * The enable or disable status of an Oracle constraint. OracleConstraint.checkForStatus moves it
 * out of the constraint's source, the constraint writes it in its own source and each dump reads
 * it with the constraint.
 */
public class OracleConstraintStatus extends ConstraintStatus {

    public OracleConstraintStatus(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    /**
     * A constraint (or not null) is added disabled, so a new or changed one (added again) that is
     * to be enabled is enabled afterwards; an existing one gets its changed status.
     */
    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> constr = item.getFather();
        final DbItemParse<? extends DbItem> tab = item.find(Table.class);
        // && binds tighter than ||, so this reads tab dropped || (constraint dropped &&
        // !constr.isAlterDiff(4)).
        if (tab.isAlterDiff(1) || constr.isAlterDiff(1) && !constr.isAlterDiff(4))
            return;
        final boolean disable = item.getTokenSource().get(0).getToken() == OracleTokenizer.TOK_DISABLE;
        // a table that is copied gets its constraints added again (flag 16), as OracleNull does
        if (constr.isAlterDiff(6) || tab.isAlterDiff(16) ? !disable : item.isAlterDiff(6)) {
            gen.write(item, 16, null, "alter table " + tab.getName() + (disable ? " disable" : " enable") + " constraint " + constr.getName() + "\n"
                    + gen.getRunDelimiter(), null, 0);
        }
    }

    /**
     * Written also where it is generated: the constraint is added disabled, and the status that
     * enables it has to come through an xml schema too.
     */
    @Override
    public void genDiffXml(final GenXml gen, final DbItemParse<? extends DbItem> item) {
        gen.writeXml(item, getGenXmlSort(item, 5), item.getSource());
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Sorted with its constraint, which writes the status inside its own source.
        return item.getFather().getDbItem().getGenSrcOrder(item.getFather());
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        // the id is the constraint's name, as set when the status was moved out of it; a status
        // read from xml gets it here
        ip.setId(ip.getFather().getName());
    }

    @Override
    public int getSort() {
        return 1;
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        // Returns -2 for every input, so the tokens never decide a match here.
        return -2;
    }
}
