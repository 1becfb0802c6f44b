/*
 * Handles a #needed directive that must start in column 1. parseSave skips the directive token and
 * lets the parser read the following items into this item; rephrase then moves each direct child
 * up to the father and marks this item processed. While parsing, the child kinds offered are the
 * database's top-level kinds. Nothing is dumped and getGenSrcOrder throws.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class Needed extends DbItem {

    /**
     * Shared by all instances and filled once when the class loads, with pattern 0 for the
     * TOK_HASHNEEDED token.
     */
    private static final Matcher itsMatcher = new Matcher();
    static {
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_HASHNEEDED });
    }

    public Needed(final Database theDb) {
        super(theDb, "NEEDED", null);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final DbItemParse<? extends DbItem> father = ip.getFather();
        ip.setIsProcessed();
        // Only items one level down are found and moved.
        final DbItemParse<? extends DbItem>[] dipa = ip.findDown(DbItem.class, 1);
        for (final DbItemParse<? extends DbItem> dip : dipa) {
            dip.moveTo(father);
        }
        // Returns false, unlike Null and Protect, whose rephrase returns true.
        return false;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
    }

    @Override
    public int getSort() {
        return 1;
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        throw new RuntimeException("Should not happen " + getClass());
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return ip.getDatabaseItem().parseItems(ip.getDatabase());
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        if (p.get(0).getColumn() != 1) {
            return -2;
        }
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error) throws IOException,
            ParseException {
        i++;
        // The parser resumes after the directive token and returns the index where it stopped;
        // that index is returned negated, as in every parseSave here.
        i = p.parse(i, dip, error);
        return -i;
    }

}
