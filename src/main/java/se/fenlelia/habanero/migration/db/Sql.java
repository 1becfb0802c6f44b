/*
 * Handles "#sql" blocks, meaning source lines from a "#sql <group>" directive up to "#sql end",
 * and also items that reduce to a single string token. parseMatchStart accepts a directive at
 * column 1, and parseSave collects tokens up to "#sql end" or just past a "runTheSql" token.
 * rephrase names the item after its file and trims leading tokens. normalize then stores the
 * content as numbered reference-data lines and removes the item from the tree. getSqlGroupBits
 * packs a directive's group word and attributes into one int, and getSqlGroup and genAlter turn
 * such an int back into directive text.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Struktur för att hantera sql-satser.
 * #sql ...
 *    ...
 * #sql end
 * Det finns flera varianter begin/finally/success/fail
 */
public class Sql extends DbItem
{
    /**
     * Mask of the six group bits, 0x40000000 down to 0x02000000, of which getSqlGroupBits sets at
     * most one; the onError flags and SQL_FROM_DB below lie outside it.
     */
    public static final int SQL_GROUP_AND           = 0x7e000000;
    public static final int SQL_GROUP_BEGIN         = 0x40000000;
    public static final int SQL_GROUP_SUCCESS       = 0x20000000;
    public static final int SQL_GROUP_FAIL          = 0x10000000;
    public static final int SQL_GROUP_FINALLY       = 0x08000000;
    public static final int SQL_GROUP_ABORTED       = 0x04000000;
    public static final int SQL_GROUP_END           = 0x02000000;
    /**
     * Set by values of a sqlFromDatabase attribute and rendered as " sqlFromDatabase" by
     * getSqlGroup.
     */
    public static final int SQL_FROM_DB             = 0x00800000;
    /**
     * onError flags, set by the values break, abort and fail; getSqlGroup joins them in that
     * order, e.g. break and fail give "onError=(break,fail)".
     */
    public static final int SQL_BREAK               = 0x00000080;
    public static final int SQL_ABORT               = 0x00000040;
    public static final int SQL_FAIL                = 0x00000020;
    public static final int SQL_ERROR               = 0x00000010;
    /**
     * One matcher shared by all instances, holding the single token TOK_HASHSQL under id 0.
     */
    private static final Matcher itsMatcher = new Matcher();
    /**
     * First line number for each group, keyed by masked group bits; key 0 is for lines after a
     * directive whose bits mask to 0. writeReferenceData counts up in a copy, so after the static
     * block this map is only read.
     */
    private static final Map<Integer, Integer> itsGroupNumber;
    static {
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_HASHSQL });

        itsGroupNumber = new HashMap<Integer, Integer>();
        itsGroupNumber.put(SQL_GROUP_BEGIN,     11001);
        itsGroupNumber.put(SQL_GROUP_SUCCESS,   12001);
        itsGroupNumber.put(SQL_GROUP_FAIL,      13001);
        itsGroupNumber.put(SQL_GROUP_FINALLY,   14001);
        itsGroupNumber.put(SQL_GROUP_ABORTED,   15001);
        itsGroupNumber.put(SQL_GROUP_END,       19001);
        itsGroupNumber.put(0,                   18001);
    }

    public Sql(Database theDb)
    {
        super(theDb, "SQL", "Sql");
    }

    /**
     * Nothing is read back for this kind, so res is left as passed.
     */
    public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException
    {
    }

    /**
     * Names the item after its source file, or "-" if there is none. Unless it is a block that
     * starts with a "#sql" group directive, it then drops leading tokens up to the first token of
     * kind TOKEN_STRING, which becomes the one normalize reads.
     */
    public boolean rephrase(DbItemParse<? extends DbItem> ip)
    {
        List<Token> tok = ip.getTokenSource();
        ip.setLineCol();

        ip.setName(ip.getFilename() == null ? "-" : ip.getFilename());

        // A "#sql" token stops the trimming only when getSqlGroupBits finds a bit in it, e.g.
        // "#sql begin"; with an unknown word and no attributes it yields 0 and the token is
        // dropped. If no token qualifies the list ends up empty.
        while (tok.size() > 0 && tok.get(0).getToken() != Tokenizer.TOKEN_STRING && (tok.get(0).getToken() != Tokenizer.TOK_HASHSQL || getSqlGroupBits(tok) == 0)) {
            tok.remove(0);
        }
        return true;
    }

    /**
     * Stores the first remaining token's value as reference data under the item name, or, for a
     * "#sql" block, its lines, then removes the item from the parse tree.
     */
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems)
    {
        List<Token> tok = ip.getTokenSource();
        ip.setId(ip.getName());
        // A block is rendered to text and stored line by line; otherwise only the first token's
        // value is stored, as one entry.
        if (tok.get(0).getToken() == Tokenizer.TOK_HASHSQL)
            writeReferenceData(ip, null, this.getDbType(), ip.getName(), null);
        else
            ReferenceMetadata.insertIntoZdzo(ip, this.getDbType(), null, ip.getName(), null, tok.get(0).getValue(), false);

        ip.remove();
    }

    public int getSort()
    {
        return 1;
    }

    public int getGenSrcOrder(DbItemParse<? extends DbItem> item)
    {
        throw new RuntimeException("Should not happen " + this.getClass());
    }

    public String getGenXmlSort(DbItemParse<? extends DbItem> item, int order)
    {
        // The key is the father's key, computed with the same order, then '#' and this item's
        // name, e.g. father key "K" and name "a.sql" give "K#a.sql".
        return item.getFather().getDbItem().getGenXmlSort(item.getFather(), order) + '#' + item.getName();
    }

    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
    {
        // Only a token at column 1 can start this item; any other column gives -2 without
        // consulting the matcher.
        if (p.get(0).getColumn() != 1) return -2;

        return itsMatcher.match(p, theExpected);
    }

    /**
     * If the item starts at a directive, tokens are consumed through a directive followed by token
     * TOK_END. Otherwise they are consumed through a token whose value is "runTheSql". The negative
     * return is the index just past the consumed tokens.
     */
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException
    {
        int starti = i;
        Token startt = p.getToken(i);
        Token t = startt;

        while (t != null) {
            // The start kind is tested on every pass, so a block opened by a directive ends only
            // at "#sql end", even if "runTheSql" occurs inside it.
            if (startt.getToken() == Tokenizer.TOK_HASHSQL) {
                if (t.getToken() == Tokenizer.TOK_HASHSQL) {
                    // On a directive the next token is examined, and if it is TOK_END both are
                    // consumed. Otherwise the step at the bottom of the loop moves past that token
                    // as well, so it is never tested itself.
                    i++;
                    t = p.getToken(i);
                    if (t.getToken() == Tokenizer.TOK_END) {
                        i++;
                        break;
                    }
                }
            } else {
                // A block not opened by a directive ends just after the first token whose value is
                // exactly "runTheSql", compared case-sensitively.
                if (t.getValue().equals("runTheSql")) {
                    i++;
                    break;
                }
            }
            i++;
            // When p.getToken returns null the loop ends, and everything from starti on is kept.
            t = p.getToken(i);
        }

        dip.addSource(p.toList(starti, i));

        return -i;
    }

    /**
     * Splits sql at '\n' and stores each line as one entry with a running number for its group.
     * Lines start in the begin group, and a directive line switches the group for itself and the
     * lines after it. E.g. "a\n#sql success\nb\n#sql end" stores a as 11001, the directive as
     * 12001, b as 12002 and "#sql end" as 19001.
     */
    public void writeReferenceData(DbItemParse<? extends DbItem> dip, String sql, String type, String object, String subObject)
    {
        int sqlType = SQL_GROUP_BEGIN;
        Map<Integer, Integer> nbr = new HashMap<Integer, Integer>();
        nbr.putAll(itsGroupNumber);

        if (sql == null) {
            // With no text given, the item's own token source is rendered first, as normalize
            // relies on for blocks.
            sql = dip.getTokenizer().toStringAll(dip.getTokenSource(), 263);
        }

        int ln;
        int st = 0;
        while (st >= 0) {
            String wr;
            ln = sql.indexOf('\n', st);
            // The final piece has no '\n' after it and sets st to -1, ending the loop; text ending
            // in '\n' therefore also stores an empty last line.
            if (ln < 0) {
                wr = sql.substring(st);
                st = ln;
            } else {
                wr = sql.substring(st, ln);
                st = ln + 1;
            }
            if (isSqlDirective(wr)) {
                List<Token> tok = Parser.parse(dip.getTokenizer(), wr);
                // Only group bits are kept, so onError flags do not affect numbering; an
                // unrecognised group word gives 0.
                sqlType = getSqlGroupBits(tok) & SQL_GROUP_AND;
            }
            if (nbr.get(sqlType) == null) {
                throw new RuntimeException("No number in type " + Integer.toHexString(sqlType));
            }
            int starti = nbr.get(sqlType);
            if (sqlType == 0) {
                // Lines in group 0 are stored with a leading "-- ".
                wr = "-- " + wr;
            }
            ReferenceMetadata.insertIntoZdzo(dip, type, null, object, subObject, starti, wr, null, false);
            ++starti;
            // Each group's counter advances separately, so its lines are numbered consecutively
            // from its own start.
            nbr.put(sqlType, starti);
        }

        if (nbr.get(0) != itsGroupNumber.get(0)) {
            // lines outside any known group were written
            int starti = itsGroupNumber.get(0) - 1;
            // The marker is stored once, numbered one below the group-0 start, i.e. 18000.
            ReferenceMetadata.insertIntoZdzo(dip, type, null, object, subObject, starti, "-- Statements with wrong syntax", null, false);
        }
    }

    /**
     * The END bit takes precedence and gives "#sql end"; otherwise getSqlGroup builds the text,
     * and it returns null when no other group bit is set.
     */
    public static void genAlter(GenAlter gen, DbItemParse<? extends DbItem> item, int order, String theSort, int theSqlGroup)
    {
        String sql;
        if ((theSqlGroup & SQL_GROUP_END) != 0)
            sql = getSqlGroupEnd();
        else
            sql = getSqlGroup(theSqlGroup);
        gen.write(item, order, null, sql, theSort, 0);
    }

    /**
     * The onError part is built first, then the group word and "#sql " are put in front. E.g.
     * SQL_GROUP_FAIL|SQL_BREAK|SQL_FAIL goes "break,fail", then " onError=(break,fail)", then
     * "fail onError=(break,fail)", then "#sql fail onError=(break,fail)".
     */
    public static String getSqlGroup(int theSqlGroup)
    {
        if ((theSqlGroup & SQL_GROUP_AND & ~SQL_GROUP_END) == 0) return null;
        StringBuilder sb = new StringBuilder();
        if ((theSqlGroup & SQL_BREAK) != 0) {
            sb.append("break");
        }
        if ((theSqlGroup & SQL_ABORT) != 0) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append("abort");
        }
        if ((theSqlGroup & SQL_FAIL) != 0) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append("fail");
        }
        if (sb.length() > 0) {
            sb.insert(0, "onError=(");
            sb.append(')');
            // The leading space separates the attribute from the group word inserted next.
            sb.insert(0, ' ');
        }
        switch (theSqlGroup & SQL_GROUP_AND & ~SQL_GROUP_END) {
            case SQL_GROUP_BEGIN:   sb.insert(0, "begin"); break;
            case SQL_GROUP_SUCCESS: sb.insert(0, "success"); break;
            case SQL_GROUP_FAIL:    sb.insert(0, "fail"); break;
            case SQL_GROUP_FINALLY: sb.insert(0, "finally"); break;
            case SQL_GROUP_ABORTED: sb.insert(0, "aborted"); break;
        }
        // This is appended after the onError part, e.g. SQL_GROUP_BEGIN|SQL_FROM_DB gives "#sql
        // begin sqlFromDatabase".
        if ((theSqlGroup & SQL_FROM_DB) != 0) {
            sb.append(" sqlFromDatabase");
        }
        sb.insert(0, "#sql ");
        return sb.toString();
    }

    /**
     * "#sql" must be followed by at least one space or control character: "#sql begin" and
     * "#sql\tend" qualify, while "#sql" and "#sqlend" do not.
     */
    public static boolean isSqlDirective(String line)
    {
        return line.startsWith("#sql") && line.length() > 4 && line.charAt(4) <= ' ';
    }

    public static String getSqlGroupEnd()
    {
        return "#sql end";
    }

    /**
     * The word at index 1 selects at most one group bit, compared case-insensitively, and from
     * index 2 on "name = ( value, ... )" groups are scanned. E.g. "#sql begin onError=(break,
     * abort)" gives 0x40000000|0x80|0x40 = 0x400000C0. Index 1 is read without a size check, so
     * the list needs at least two tokens.
     */
    public static int getSqlGroupBits(List<Token> tok)
    {
        int sqlGroup = 0;
        assert tok.get(0).getToken() == Tokenizer.TOK_HASHSQL;
        String s = tok.get(1).getValue();
        if ("begin".equalsIgnoreCase(s)) {
            sqlGroup |= SQL_GROUP_BEGIN;
        } else if ("success".equalsIgnoreCase(s)) {
            sqlGroup |= SQL_GROUP_SUCCESS;
        } else if ("fail".equalsIgnoreCase(s)) {
            sqlGroup |= SQL_GROUP_FAIL;
        } else if ("finally".equalsIgnoreCase(s)) {
            sqlGroup |= SQL_GROUP_FINALLY;
        } else if ("aborted".equalsIgnoreCase(s)) {
            sqlGroup |= SQL_GROUP_ABORTED;
        } else if ("end".equalsIgnoreCase(s)) {
            sqlGroup |= SQL_GROUP_END;
        }
        int i = 2;
        while (i < tok.size()) {
            String attr = tok.get(i).getValue();
            // If the token after a name is not '=', or the next one is not '(', scanning restarts
            // with that token taken as the next name.
            if (++i < tok.size() && tok.get(i).getToken() != Tokenizer.TOK_EQUALS) continue;
            if (++i < tok.size() && tok.get(i).getToken() != Tokenizer.TOK_LPAREN) continue;
            // Values are read up to ')' or the end of the list, and commas between them are
            // skipped.
            for (++i; i < tok.size() && tok.get(i).getToken() != Tokenizer.TOK_RPAREN; ++i) {
                if (tok.get(i).getToken() == Tokenizer.TOK_COMMA)
                    continue;
                String val = tok.get(i).getValue();
                if ("onError".equalsIgnoreCase(attr)) {
                    // "continue" is accepted and sets no bit, and any other unknown onError value
                    // is ignored.
                    if ("continue".equalsIgnoreCase(val)) {
                        continue;
                    }
                    if ("break".equalsIgnoreCase(val)) {
                        sqlGroup |= SQL_BREAK;
                        continue;
                    }
                    if ("abort".equalsIgnoreCase(val)) {
                        sqlGroup |= SQL_ABORT;
                        continue;
                    }
                    if ("fail".equalsIgnoreCase(val)) {
                        sqlGroup |= SQL_FAIL;
                        continue;
                    }
                    //Error
                    continue;
                }
                // Each value token inside sqlFromDatabase=(...) sets SQL_FROM_DB; the name alone,
                // or empty parentheses, sets nothing, and values of other names are ignored.
                if ("sqlFromDatabase".equalsIgnoreCase(attr)) {
                    sqlGroup |= SQL_FROM_DB;
                }
            }
        }
        return sqlGroup;
    }
}
