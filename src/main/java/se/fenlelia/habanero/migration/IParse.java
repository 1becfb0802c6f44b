package se.fenlelia.habanero.migration;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;

public interface IParse
{
    // parseMatchStart
    int         PARSE_TRUE       = 0x00;
    /**
     * The parseMatchStart results; the values are plain codes, not bit flags.
     */
    int         PARSE_FALSE      = 0x01;
    int         PARSE_MAYBE      = 0x02;

    /**
     * Shares no meaning with the match levels below, so callers must not mix the two sets.
     */
    int         PARSE_TEMP       = 0x03;
    // parseMatchInside
    int         MATCH_DOWN       = 1;
    /**
     * MATCH_DOWN and MATCH_UP are the 'level' values passed to parseMatchInside.
     */
    int         MATCH_UP         = 2;

    /**
     * Match tokens to see if the object can parse them.
     */
    int parseMatchStart(List<Token> text,
            DbItemParse<? extends DbItem> dbItem, Map<Integer, Object> expected);

    /**
     * Return a list of sql items to be executed by habanero.
     */
    List<DbItem> parseItems(DbItemParse<? extends DbItem> dbItem);

    /**
     * Save the rest of the parser data to the 'pw' PrintWriter.
     */
    int parseSave(DbItemParse<? extends DbItem> dbItem, Parser text,
            int start, int end, PrintWriter pw) throws IOException,
            ParseException;

    /**
     * Match lines inside the parser. The 'level' values shows which way the
     * parser is matching. See MATCH_DOWN and MATCH_UP.
     */
    int parseMatchInside(int level, DbItemParse<? extends DbItem> dbItem,
            Parser text, int end, DbItem item) throws IOException,
            ParseException;
}
