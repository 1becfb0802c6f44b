package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Code;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Function;
import se.fenlelia.habanero.migration.db.Trigger;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Function, trigger and view bodies for PostgreSQL: parsing the body after "as", wrapping it in
 * "$$" quotes on output, and the create and drop statements of the owning object.
 */
public class PostgresqlCode extends Code {

    public PostgresqlCode(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    /**
     * Nothing is read back here; this class never dumps code bodies.
     */
    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();

        if (father.getDbItem() instanceof View) {
            return;
        }
        int order;

        // Function bodies use order 13 and trigger bodies use 14; diffCode writes the matching
        // create statement under the same order.
        if (father.getDbItem() instanceof Function) {
            order = 13;
        } else if (father.getDbItem() instanceof Trigger) {
            order = 14;
        } else {
            throw new RuntimeException("Code is connected to item which is not supported " + father.getClass());
        }

        // usePrefix is never read; the prefix is written inline below.
        String usePrefix = "as $$";
        final String useSuffix = "$$";

        // The sort comes from the father, so the body lands beside the father's create statement.
        // Tag "5" lies between the "1" of that statement and the "9" of its delimiter, both
        // written in diffCode.
        final String sort = father.getDbItem().getGenAlterSort(father, order);

        // Alter output is made only when the father has flag 2 or 536870912 set, or the code item
        // itself has any bit of 6 set.
        if (father.isAlterDiff(2) || item.isAlterDiff(6) || father.isAlterDiff(536870912)) {
            final List<Token> tok = item.getTokenSource();

            // A source that starts with token 16777248 is written as it is; any other source gets
            // wrapped in "as $$ ... $$", so the two forms never get mixed.
            if (tok.size() > 0 && tok.get(0).getToken() == 16777248) {
                gen.write(item, order, sort, item.getSource(), "5", 0);
            } else {
                gen.write(item, order, sort, "as $$" + item.getTokenizer().toStringAll(item.getTokenSource(), 263) + useSuffix, "5", 0);
            }
        }
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final int order = getGenSrcOrder(item);
        final List<Token> tok = item.getTokenSource();
        final String sort = item.getFather().getDbItem().getGenSrcSort(item.getFather(), order);

        // The same wrapping rule as in genDiffAlter, except that format 259 is used here in place
        // of 263; a view's query is written as it is.
        if (tok.size() > 0 && tok.get(0).getToken() == 16777248 || item.getFather().getDbItem() instanceof View) {
            gen.putInside(item, order, sort, item.getTokenizer().toStringAll(item.getTokenSource(), 259), "5", 0);
        } else {
            gen.putInside(item, order, sort, "as $$" + item.getTokenizer().toStringAll(item.getTokenSource(), 259) + "$$", "5", 0);
        }
    }

    /**
     * Writes the create and drop statements for item and, for a view, its code bodies. Order 14 is
     * handled as a trigger; type is the object keyword written after "drop".
     */
    public static void diffCode(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item, final int order, final String type) {
        final DbItemParse<? extends DbItem>[] code = item.findDown(Code.class, 1);
        final String sort = item.getDbItem().getGenAlterSort(item, order);

        // && binds tighter than ||, so this means item flag 6, or a first code child with flag 2.
        // Only code[0] is checked for a change.
        if (item.isAlterDiff(6) || code.length > 0 && code[0].isAlterDiff(2)) {
            // Triggers (order 14) are given a plain "create", while every other type gets "create
            // or replace". Only a view has a postExecute (PostgresqlView.postAlter).
            gen.write(item, order, sort, (order == 14 ? "create " : "create or replace ") + item.getSource(), "1", 0,
                    item.getDbItem() instanceof View ? 28 : 0);

            gen.write(item, order, sort, gen.getRunDelimiter(), "9", 0);

            if (item.getDbItem() instanceof View) {
                // Each code body of a view gets its own sort key starting at 5000, so the bodies
                // keep their order after the create statement.
                for (int i = 0; i < code.length; i++) {
                    gen.write(item, order, sort, item.getTokenizer().toStringAll(code[i].getTokenSource(), 263), Integer.toString(5000 + i), 0);
                }
            }
        }

        // A trigger has no "create or replace": a changed one is dropped first, as MySqlCode does.
        if (item.isAlterDiff(1) || order == 14 && (item.isAlterDiff(2) || code.length > 0 && code[0].isAlterDiff(2))) {
            // OR-ing in 0x20000000 places the drop in a separate ordering band from the create;
            // the drop for a trigger also names the table it sits on.
            gen.write(item, order | 0x20000000, null, "drop " + type + " " + item.getName() + (order == 14 ? " on " + item.getFather().getName() : "") + "\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    /**
     * A trigger's "execute procedure" is the older spelling of "execute function", which the
     * database writes since version 11: the new code takes the old one's spelling.
     */
    @Override
    public boolean sameSource(final DbItemParse<? extends DbItem> theOld, final DbItemParse<? extends DbItem> theNew) {
        // theOld may be null, but theNew may not. The new token list is changed in place, so the
        // new item keeps the old spelling from here on, in its output as well.
        if (theOld != null && isExecuteRoutine(theOld.getTokenSource()) && isExecuteRoutine(theNew.getTokenSource())) {
            theNew.getTokenSource().set(1, theOld.getTokenSource().get(1));
        }
        return super.sameSource(theOld, theNew);
    }

    /**
     * At least two tokens are needed, so a lone execute token never matches.
     */
    private static boolean isExecuteRoutine(final List<Token> tok) {
        return tok.size() > 1 && tok.get(0).getToken() == PostgresqlTokenizer.TOK_EXECUTE
                && (tok.get(1).getToken() == PostgresqlTokenizer.TOK_PROCEDURE || tok.get(1).getToken() == PostgresqlTokenizer.TOK_FUNCTION);
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();

        // A token list that is null or empty is left untouched, and true is returned in every
        // case.
        if (tok != null && tok.size() != 0) {
            if (tok.get(0).getToken() == Tokenizer.TOK_AS) {
                tok.remove(0);
            }
            // A single TOKEN_STRING token holds the body as one value, so its text is parsed again
            // into real tokens and those replace the list.
            if (tok.get(0).getToken() == Tokenizer.TOKEN_STRING) {
                // For example, a body given as the quoted string 'begin ... end' is split into its
                // own tokens here.
                final List<Token> tokp = Parser.parse(ip.getTokenizer(), tok.get(0).getValue());
                tok.clear();
                tok.addAll(tokp);
            }

            return true;
        }
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        super.normalize(ip, generateItems);
        final List<Token> tok = ip.getTokenSource();

        if (tok.size() > 0 && tok.get(0).getToken() == 16777248) {
            // Do not break source
            ip.setOutputFormat(519);
        }
    }

    /**
     * p must hold at least one token.
     */
    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        // Only a start token of TOK_AS or 16777248 matches; -2 rejects everything else.
        if (p.get(0).getToken() == Tokenizer.TOK_AS) {
            return 0;
        } else if (p.get(0).getToken() == 16777248) {
            return 0;
        } else {
            return -2;
        }
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int iIn, final int matchedId, final PrintWriter error) throws IOException, ParseException {
        int i = iIn;
        // starti and stopi both start at iIn, and the string path below keeps starti there.
        int starti = i;
        int stopi = i;
        Token t = p.getToken(i);

        if (t.getToken() == 16777248) {
            // A null token here means the input ended before a TOK_SEMICOLON token, and the loop then
            // stops at the end index.
            while ((t != null) && t.getToken() != Tokenizer.TOK_SEMICOLON) {
                i++;
                t = p.getToken(i);
            }
            // Here i is the index of the TOK_SEMICOLON token itself, so the negated value returned
            // leaves the semicolon unconsumed.
            stopi = i;
        } else {
            // This steps past the start token, which on this path is always TOK_AS, since
            // parseMatchStart accepts only TOK_AS and 16777248.
            i++;

            t = p.getToken(i);

            // The token after the start token must exist; a bare start token with no body is
            // rejected.
            if (t == null) {
                throw new ParseException("Missing function body", t);
            }
            // A single TOKEN_STRING token is taken as the whole body, so only that token is saved.
            if (t.getToken() == Tokenizer.TOKEN_STRING) {
                // starti still points at TOK_AS, so the saved list is TOK_AS followed by the
                // string. rephrase then removes the first and parses the second again.
                i++;
                stopi = i;
            } else if ("$".equals(t.getValue())) {
                // Two increments skip the opening "$" and the token after it, assumed to be the
                // second "$", so the body starts right after "$$".
                i++;
                i++;
                starti = i;
                // Nothing ends this loop except a "$" followed directly by "$"; a body without its
                // closing "$$" runs until getToken returns null, and then t.getValue() throws.
                while (true) {
                    t = p.getToken(i);

                    if ("$".equals(t.getValue())) {
                        i++;
                        t = p.getToken(i);

                        if ("$".equals(t.getValue())) {
                            // Example: tokens as, $, $, begin, end, $, $ from index 0 give starti
                            // 3, stopi 5 and i 7. begin and end are saved, and -7 is returned.
                            stopi = i - 1;
                            i++;
                            break;
                        }
                    } else {
                        i++;
                    }
                }
            }
        }
        // Both parse paths fall through here: for a token 16777248 source, starti is the first
        // token and stopi is the terminating TOK_SEMICOLON token; for a dollar-quoted body, starti is
        // the first body token and stopi is the first of the closing "$" pair, so the quotes are
        // not saved.
        dip.addSource(p.toList(starti, stopi)); // Save all between starti and stopi

        // The negated index is returned, which callers appear to read as "consumed up to i" rather
        // than a match id; i points past the whole body, including the closing "$$".
        return -i;
    }
}
