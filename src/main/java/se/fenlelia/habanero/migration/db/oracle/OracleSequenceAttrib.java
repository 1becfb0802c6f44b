/*
 * Handles one attribute clause of an Oracle sequence as a child item of the sequence. The
 * constructor registers fifteen keyword patterns, and parseSave copies exactly the matched
 * pattern's tokens into the item's source. normalize rewrites start values and drops nocycle
 * clauses before assigning an id. The static getAttrib joins the children's sources back into the
 * text that OracleSequence writes after the sequence name.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * One sequence attribute; its matcher patterns use numeric token codes, each attribute appearing
 * with and without a code TOK_MINUS token before the value.
 */
public class OracleSequenceAttrib extends DbItem {

    /**
     * Pattern ids 0 to 14; parseSave uses the matched id to decide how many tokens to take.
     */
    private final Matcher itsMatcher;

    public OracleSequenceAttrib(final Database theDb) {
        super(theDb, "SEQATTR", "SequenceAttribute");
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] {OracleTokenizer.TOK_START, Tokenizer.TOK_WITH, Tokenizer.TOKEN_NUMBER});
        itsMatcher.addTokens(1, new int[] {OracleTokenizer.TOK_START, Tokenizer.TOK_WITH, Tokenizer.TOK_MINUS, Tokenizer.TOKEN_NUMBER});
        itsMatcher.addTokens(2, new int[] {OracleTokenizer.TOK_INCREMENT, Tokenizer.TOK_BY, Tokenizer.TOKEN_NUMBER});
        itsMatcher.addTokens(3, new int[] {OracleTokenizer.TOK_INCREMENT, Tokenizer.TOK_BY, Tokenizer.TOK_MINUS, Tokenizer.TOKEN_NUMBER});
        itsMatcher.addTokens(4, new int[] {OracleTokenizer.TOK_CACHE, Tokenizer.TOKEN_NUMBER});
        itsMatcher.addTokens(5, new int[] {OracleTokenizer.TOK_CACHE, Tokenizer.TOK_MINUS, Tokenizer.TOKEN_NUMBER});
        itsMatcher.addTokens(6, new int[] {OracleTokenizer.TOK_MINVALUE, Tokenizer.TOKEN_NUMBER});
        itsMatcher.addTokens(7, new int[] {OracleTokenizer.TOK_MINVALUE, Tokenizer.TOK_MINUS, Tokenizer.TOKEN_NUMBER});
        itsMatcher.addTokens(8, new int[] {OracleTokenizer.TOK_MAXVALUE, Tokenizer.TOKEN_NUMBER});
        itsMatcher.addTokens(9, new int[] {OracleTokenizer.TOK_MAXVALUE, Tokenizer.TOK_MINUS, Tokenizer.TOKEN_NUMBER});
        itsMatcher.addTokens(10, new int[] {OracleTokenizer.TOK_NOCACHE});
        itsMatcher.addTokens(11, new int[] {OracleTokenizer.TOK_CYCLE});
        itsMatcher.addTokens(12, new int[] {OracleTokenizer.TOK_NOCYCLE});
        itsMatcher.addTokens(13, new int[] {Tokenizer.TOK_ORDER});
        itsMatcher.addTokens(14, new int[] {OracleTokenizer.TOK_NOORDER});
    }

    /**
     * Produces no rows; OracleSequence.dump already writes the attribute clauses inside each
     * create sequence line.
     */
    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217858;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // Dispatches on the attribute's keyword; any keyword other than the two cases goes
        // straight to setId unchanged.
        switch (tok.get(0).getToken()) {
        // Example: start with 500 becomes start with 1, and start with - 5 keeps its minus token
        // and becomes start with - 1.
        case OracleTokenizer.TOK_START:
            // For token TOK_START the value, the last token, is replaced by "1", in patterns 0 and 1
            // alike.
            tok.set(tok.size() - 1, ip.getTokenizer().setTokenFromVar("1"));
            break;
        case OracleTokenizer.TOK_NOCYCLE:
            // Attributes starting with token TOK_NOCYCLE are removed and get no id.
            ip.remove();
            // Returning here skips setId for the removed item.
            return;
        }
        // Reached for start clauses after the rewrite and for every other kept keyword.
        ip.setId(tok, 0, 1);
    }

    @Override
    public int parseMatchStart(final List<Token> tokens, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(tokens, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser parser, final int pos, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        final int starti = pos;
        // Takes exactly the matched pattern's length with no lookahead: cache - 20 matches pattern
        // 5 of three tokens, so pos2 is pos + 3.
        final int pos2 = pos + itsMatcher.get(matchedId).length;
        dip.addSource(parser.toList(starti, pos2));
        return -pos2;
    }

    @Override
    public int getSort() {
        return 2;
    }

    /**
     * Builds the attribute text appended after a sequence name: each selected child contributes a
     * space and its source, so children cache 20 and cycle give ' cache 20 cycle'. With
     * onlyChanges true, only children with flag 6 are used. If none are selected, the builder is
     * never created and the result is an empty string, so callers can concatenate without checks.
     */
    public static String getAttrib(final DbItemParse<? extends DbItem> dip, final boolean onlyChanges) {
        final DbItemParse<? extends DbItem>[] attr = dip.findDown(OracleSequenceAttrib.class, 1);
        StringBuilder attrib = null;
        for (final DbItemParse<? extends DbItem> attribItem : attr) {
            if (!onlyChanges || attribItem.isAlterDiff(6)) {
                if (attrib == null) {
                    attrib = new StringBuilder();
                }
                attrib.append(' ');
                attrib.append(attribItem.getSource());
            }
        }
        if (attrib == null) {
            return "";
        }
        return attrib.toString();
    }

}
