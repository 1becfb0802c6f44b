/*
 * Recognises one MySQL routine characteristic, such as LANGUAGE SQL, DETERMINISTIC or SQL SECURITY
 * INVOKER, from the nine token sequences held in itsMatcher. parseMatchStart returns the id of the
 * matching sequence, parseSave then consumes exactly that many tokens as the item's source, and
 * genDiffSrc writes that source one order after the parent. The static parseSaveBaseItem splits a
 * routine's header from its attributes and body, and docTable prints the sequence table as a
 * grammar rule.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlCodeAttrib extends DbItem {

    /**
     * The ids 0 to 8 given to addTokens are the matchedId values parseSave uses to look up a
     * sequence's length, and docTable walks them in that order.
     */
    private final Matcher itsMatcher;

    public MySqlCodeAttrib(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb, "CODEATTRIB", "CreateCodeAttribute");
        itsMatcher = new Matcher();

        itsMatcher.addTokens(0, new int[] { MySqlTokenizer.TOK_LANGUAGE, MySqlTokenizer.TOK_SQL });
        itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_NOT, MySqlTokenizer.TOK_DETERMINISTIC });
        itsMatcher.addTokens(2, new int[] { MySqlTokenizer.TOK_DETERMINISTIC });
        itsMatcher.addTokens(3, new int[] { MySqlTokenizer.TOK_NO, MySqlTokenizer.TOK_SQL });
        itsMatcher.addTokens(4, new int[] { MySqlTokenizer.TOK_CONTAINS, MySqlTokenizer.TOK_SQL });
        itsMatcher.addTokens(5, new int[] { MySqlTokenizer.TOK_READS, MySqlTokenizer.TOK_SQL, MySqlTokenizer.TOK_DATA });
        itsMatcher.addTokens(6, new int[] { MySqlTokenizer.TOK_MODIFIES, MySqlTokenizer.TOK_SQL, MySqlTokenizer.TOK_DATA });
        itsMatcher.addTokens(7, new int[] { MySqlTokenizer.TOK_SQL, MySqlTokenizer.TOK_SECURITY, MySqlTokenizer.TOK_DEFINER });
        itsMatcher.addTokens(8, new int[] { MySqlTokenizer.TOK_SQL, MySqlTokenizer.TOK_SECURITY, MySqlTokenizer.TOK_INVOKER });

    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c,
            final String[] dbTable, final List<String> res) throws SQLException {
    }

    /**
     * The order is the parent's order plus one, so with a parent at 13 the attribute text is
     * written at 14.
     */
    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        return father.getDbItem().getGenSrcOrder(father) + 1;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final int order = getGenSrcOrder(item);
        gen.write(item, order, null, item.getSource(), null, 1);
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        ip.setId(ip.getTokenSource(), 0, 1);
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
            final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    /**
     * Advances i by the length of the matched sequence and saves those tokens as source; matching
     * READS SQL DATA (id 5) at position 10 saves tokens from 10 up to 13 and returns -13, the same
     * negated-position form parseSaveBaseItem returns.
     */
    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId,
            final PrintWriter error) throws IOException, ParseException {
        final int starti = i;
        i += itsMatcher.get(matchedId).length;
        dip.addSource(p.toList(starti, i));
        return -i;
    }

    @Override
    public int getSort() {
        return 2;
    }

    /**
     * Parses a code object's header: the parameter list, then the optional TOK_RETURNS clause, then any
     * attributes, then the body.
     */
    static public int parseSaveBaseItem(final DbItemParse<? extends DbItem> dip, final Parser p, int i,
            final int matchedId, final List<DbItem> itsCodeItems, final List<DbItem> itsSubItems,
            final PrintWriter error) throws IOException, ParseException {

        final DbItem obj = dip.getDbItem();

        // Paren level of the item's start token, passed to the parent's parseMatchInside; a result
        // of 2 ends each scan below.
        final int parLev = dip.getParseStartToken().getParLevel();

        Token t = p.getToken(i);

        final int starti = i;
        int antPar = 0;

        // ( (parameter)*)
        t = p.getToken(i);
        // Tokens with a nonzero paren level are counted in antPar, so the first level-0 token
        // after a parameter list stops the scan; without a list the scan runs on to TOK_RETURNS or
        // until parseMatchInside returns 2.
        while (t != null && dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, i, obj) != 2) {
            if (t.getParLevel() == 0) {
                // At paren level 0, stop either at token TOK_RETURNS or once a parenthesised list has
                // already been passed.
                if (t.getToken() == Tokenizer.TOK_RETURNS || antPar > 0) {
                    break;
                }

            } else {
                ++antPar;
            }
            ++i;
            t = p.getToken(i);
        }

        // For a header ending in "RETURNS varchar(20) CHARSET utf8", this passes RETURNS and
        // varchar, walks to the level-1 closing parenthesis and past it, then passes CHARSET and
        // its name.
        if (t != null && t.getToken() == Tokenizer.TOK_RETURNS) {

            // Skip TOK_RETURNS and the token after it, then any parenthesised part with its closing
            // parenthesis.
            ++i;
            t = p.getToken(i);
            if (t != null) {
                ++i;
                t = p.getToken(i);
            }

            if (t != null && t.getToken() == Tokenizer.TOK_LPAREN) {
                while (t != null && dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, i, obj) != 2
                        && (t.getParLevel() != 1 || t.getToken() != Tokenizer.TOK_RPAREN)) {
                    ++i;
                    t = p.getToken(i);
                }

                if (t != null) {
                    ++i;
                    t = p.getToken(i);
                }
            }

            if (t != null && t.getToken() == MySqlTokenizer.TOK_CHARSET) {
                ++i;
                t = p.getToken(i);
                if (t != null) {
                    ++i;
                    t = p.getToken(i);
                }
            }
        }

        // prefix
        dip.addSource(p.toList(starti, i));

        // Each pass asks the parser which of itsSubItems starts at i and parses it as a child of
        // dip; the loop stops at the first token no sub item matches, which begins the body.
        Parser.MatchInfo m = null;
        while (t != null && dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, i, obj) != 2) {
            m = p.parseMatchStart(i, dip, itsSubItems, null);
            if (m.itsClass == null) {
                break;
            }
            i = p.parse(i, dip, itsSubItems, error);
            t = p.getToken(i);
        }

        // body
        if (t != null) {
            i = p.parse(i, dip, itsCodeItems, error);
        }

        return -i;
    }

    /**
     * Writes the matcher table as one grammar rule inside section and screen elements: the first
     * line starts "mysql-code-attrib = ", later lines are indented by eight spaces, each sequence
     * is quoted with its keywords' normalized text joined by spaces, and every line but the last
     * ends with " |".
     */
    static public void docTable(final PrintWriter wr) {
        wr.println("<section>");
        wr.println("<screen><![CDATA[");

        final Database db = new Database();
        final MySqlCodeAttrib ta = new MySqlCodeAttrib(db);
        final Tokenizer tk = db.getTokenizer();

        final int max = ta.itsMatcher.size();
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < max; ++i) {
            sb.setLength(0);
            final int[] toka = ta.itsMatcher.get(i);

            if (i == 0) {
                sb.append("mysql-code-attrib = ");
            } else {
                sb.append("        ");
            }

            sb.append('"');
            for (int ii = 0; ii < toka.length; ++ii) {
                if (ii > 0) {
                    sb.append(' ');
                }

                final Token tok = tk.setTokenFromKeyword(toka[ii]);
                sb.append(tok.getNormalizedValue());
            }
            sb.append('"');

            if (i + 1 < max) {
                sb.append(" |");
            }

            wr.println(sb.toString());
        }

        wr.println("]]>");
        wr.println("</screen>");
        wr.println("</section>");
    }
}
