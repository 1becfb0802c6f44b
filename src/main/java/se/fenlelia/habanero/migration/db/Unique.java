/*
 * Base for unique-constraint items, whose father is treated as their table. parseMatchStart
 * accepts a lookahead of one TOK_UNIQUE token. parseSave collects tokens until the father's item
 * finds the start of another item, or until the parenthesis level falls below the starting one.
 * dependingObjectChanged reports a change when the table's reference data inserts rows or updates
 * any of the constraint's columns.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Contraints unique
 *
 */
public abstract class Unique extends DbItem
{
    public Unique(Database theDb)
    {
        super(theDb, "UNIQUE", "ConstraintUnique");
    }

    public int getSort()
    {
        return 3;
    }

    public String getGenXmlSort(DbItemParse<? extends DbItem> item, int order)
    {
        // The given order is ignored, and 65 is always passed to DbItem's key.
        return super.getGenXmlSort(item, 65);
    }

    public boolean dependingObjectChanged(DbItemParse<? extends DbItem> item)
    {
        // Returns true as soon as the table has reference inserts or any column listed in the
        // item's tokens is reference-updated; otherwise it returns false, including for an empty
        // column list.
        DatabaseParse db = item.getDatabase();
        DbItemParse<? extends DbItem> table = item.getFather();
        String tableName = table.getName();
        if (db.isReferenceInsert(tableName)) {
            return true;
        }
        List<String> cols = Token.getColumns(item, 0);
        for (String col : cols) {
            if (db.isReferenceUpdateColumn(tableName, col)) {
                return true;
            }
        }
        return false;
    }

    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
    {
        // Matches only when the lookahead is exactly one token of kind TOK_UNIQUE.
        if (p.size() == 1 && p.get(0).getToken() == Tokenizer.TOK_UNIQUE) return 0;
        return -2;
    }

    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
                  throws IOException, ParseException
    {
        int starti = i;
        // A token at a lower level than the start token ends the scan, so a closing ')' of an
        // enclosing list stops it.
        int parLev = dip.getParseStartToken().getParLevel();
        i++;
        Token t = p.getToken(i);
        int match = 0;

        while (t != null && parLev <= t.getParLevel()) {
            if (i > starti) {
                // At each token the father's parseMatchInside is asked whether another item begins
                // there; a nonzero answer stops the scan before that token.
                match = dip.getFather().getDbItem().parseMatchInside(parLev, dip.getFather(), p, i, this);
                if (match != 0) {
                    break;
                }
            }
            i++;
            t = p.getToken(i);
        }

        dip.addSource(p.toList(starti, i));

        return -i;
    }
}
