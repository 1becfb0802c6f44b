/*
 * Handles the client-side DELIMITER command in a MySQL script. The command is matched by its text,
 * and parseSave records the new delimiter on the database. rephrase marks the item processed so it
 * yields no object of its own. No source tokens are stored, and getGenSrcOrder throws if it is
 * called.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;

public class MySqlDelimiter extends DbItem {

    public MySqlDelimiter(final Database theDb) {
        super(theDb, "DELIMITER", null);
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
        throw new RuntimeException("Should not happen " + getClass());
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        ip.setIsProcessed();
        return false;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> tok, final boolean generateItems) {
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        i++;
        // Skips the keyword and takes the next token's original text as the delimiter; for
        // delimiter $$ at index 3, the delimiter becomes $$ and -5 is returned.
        dip.getDatabase().setDelimiter(p.getToken(i).getOrgValue());
        i++;
        return -i;
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        // Matched on the normalized text rather than on a token id, in any case, and only when it
        // is the sole token seen.
        if (p.size() == 1 && "delimiter".equalsIgnoreCase(p.get(0).getNormalizedValue()))
            return 0;
        return -2;
    }

}
