/*
 * A "#swap" directive item that reorders the parse tree. parseMatchStart accepts a TOK_HASHSWAP
 * token at column 1. parseSave skips that token and lets the parser read what follows as children
 * of this item, using the database item's full list of kinds from parseItems. rephrase then moves
 * those children out and places this item beneath one of them. dump and normalize do nothing.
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

public class Swap extends DbItem
{
    /**
     * A per-instance matcher holding the single token TOK_HASHSWAP, filled in the constructor.
     */
    private final Matcher itsMatcher = new Matcher();

    public Swap(Database theDb)
    {
        super(theDb, "SWAP", null);
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_HASHSWAP });
    }

    public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException
    {
    }

    public boolean rephrase(DbItemParse<? extends DbItem> ip)
    {
        DbItemParse<? extends DbItem> father = ip.getFather();
        DbItemParse<? extends DbItem>[] dipa;
        ip.setIsProcessed();

        // The loop below skips ip, so the result may include ip itself; with one or no results the
        // tree is left as it is.
        dipa = ip.findDown(DbItem.class, 1);
        if (dipa.length > 1) {
            for (DbItemParse<? extends DbItem> dip : dipa) {
                if (dip != ip) {
                    dip.moveTo(father);
                }
            }
            // E.g. for results [ip, A, B], A and B are moved under ip's father and ip is then
            // moved under A.
            ip.moveTo(dipa[1]);
        }

        return false;
    }

    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems)
    {
    }

    public int getSort()
    {
        return 1;
    }

    public int getGenSrcOrder(DbItemParse<? extends DbItem> item)
    {
        throw new RuntimeException("Should not happen " + this.getClass());
    }

    public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip)
    {
        // Children are parsed with the database item's own list of kinds.
        return ip.getDatabaseItem().parseItems(ip.getDatabase());
    }

    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
    {
        if (p.get(0).getColumn() != 1) return -2;

        return itsMatcher.match(p, theExpected);
    }

    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException
    {
        i++; // skip the directive token
        // p.parse returns the index where it stopped, and its negation is the result.
        i = p.parse(i, dip, error);

        return -i;
    }
}
