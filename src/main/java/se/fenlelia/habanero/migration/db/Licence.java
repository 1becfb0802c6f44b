/*
 * Supplies a fixed licence text and presents it as the source line #revision 'licence' '<text>'.
 * dump and normalize do nothing and parseMatchStart always returns -2, so this item is never read
 * from parsed source.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.util.Token;

public class Licence extends DbItem {

    public Licence(final Database theDb) {
        // Passes null as the tag name, as Needed does too.
        super(theDb, "LICENSE", null);
    }

    public String getLicence() {
        return "Licenced to:Open source, number:na, count:unlimited, expires:never, E-mail:na";
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public int getSort() {
        return 0;
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 0;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return -2;
    }

    @Override
    public String getSqlSource() {
        final String lic = getLicence();
        // The licence text is placed between single quotes as it stands, so it must not itself
        // contain a quote.
        return "#revision 'licence' '" + lic + "'";
    }
}
