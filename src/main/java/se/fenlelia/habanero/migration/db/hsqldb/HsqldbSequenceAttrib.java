package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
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

public class HsqldbSequenceAttrib extends DbItem {
    /**
     * Maps a data-type token to its default minimum and maximum strings: the 32-bit signed range
     * for 16777217 and the 64-bit signed range for 16777226.
     */
    private final static Map<Integer, String[]> MIN_MAX = new HashMap<Integer, String[]>();
    private final static Matcher itsMatcher;

    static {
        MIN_MAX.put(16777217, new String[] { "-2147483648", "2147483647" });
        MIN_MAX.put(16777226, new String[] { "-9223372036854775808", "9223372036854775807" });
        itsMatcher = new Matcher();
        // Each attribute has two patterns, one for a plain number and one with a minus before the
        // number; patterns 10 and 11 have no number.
        itsMatcher.addTokens(0, new int[] { 16777220, Tokenizer.TOK_WITH, Tokenizer.TOKEN_NUMBER });
        itsMatcher.addTokens(1, new int[] { 16777220, Tokenizer.TOK_WITH, Tokenizer.TOK_MINUS, Tokenizer.TOKEN_NUMBER });
        itsMatcher.addTokens(2, new int[] { 16777221, Tokenizer.TOK_BY, Tokenizer.TOKEN_NUMBER });
        itsMatcher.addTokens(3, new int[] { 16777221, Tokenizer.TOK_BY, Tokenizer.TOK_MINUS, Tokenizer.TOKEN_NUMBER });
        itsMatcher.addTokens(4, new int[] { Tokenizer.TOK_AS, 16777217 });
        itsMatcher.addTokens(5, new int[] { Tokenizer.TOK_AS, 16777226 });
        itsMatcher.addTokens(6, new int[] { 16777222, Tokenizer.TOKEN_NUMBER });
        itsMatcher.addTokens(7, new int[] { 16777222, Tokenizer.TOK_MINUS, Tokenizer.TOKEN_NUMBER });
        itsMatcher.addTokens(8, new int[] { 16777223, Tokenizer.TOKEN_NUMBER });
        itsMatcher.addTokens(9, new int[] { 16777223, Tokenizer.TOK_MINUS, Tokenizer.TOKEN_NUMBER });
        itsMatcher.addTokens(10, new int[] { 16777225 });
        itsMatcher.addTokens(11, new int[] { 16777224, 16777225 });
    }

    /**
     * These are indexes into itsMatcher; createGens reads pattern tokens through them.
     */
    private static final int ATTR_AS = 4;
    private static final int ATTR_START = 0;
    private static final int ATTR_INCREMENT = 2;
    private static final int ATTR_MINVALUE = 6;
    private static final int ATTR_MAXVALUE = 8;
    private static final int ATTR_CYCLE = 11;

    public HsqldbSequenceAttrib(final Database theDb) {
        super(theDb, "SEQATTR", "SequenceAttribute");
    }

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
        int id = 0;
        // Skipping a leading 16777224 makes pattern 11 build its id from 16777225, which is the
        // same token that forms pattern 10.
        if (tok.get(0).getToken() == 16777224)
            id++;
        ip.setId(tok, id, id + 1);
    }

    protected static void createGens(final DbItemParse<? extends DbItem> father) {
        // Only direct children at depth 1 are searched, and the first AS attribute found decides
        // the type.
        final DbItemParse<? extends DbItem>[] attrs = father.findDown(HsqldbSequenceAttrib.class, 1);
        DbItemParse<? extends DbItem> attrId = null;
        for (final DbItemParse<? extends DbItem> attr : attrs)
            if (attr.getTokenSource().get(0).getToken() == Tokenizer.TOK_AS) {
                attrId = attr;
                break;
            }
        int datatype;
        if (attrId != null)
            datatype = attrId.getTokenSource().get(1).getToken();
        else
            datatype = 16777217;
        final String[] minMax = MIN_MAX.get(Integer.valueOf(datatype));
        // The start and increment defaults take the first two pattern tokens plus "1"; min and max
        // take only the leading token plus the bound from MIN_MAX.
        createGen(father, itsMatcher.get(ATTR_START), 0, 2, "1");
        createGen(father, itsMatcher.get(ATTR_INCREMENT), 0, 2, "1");
        createGen(father, itsMatcher.get(ATTR_MINVALUE), 0, 1, minMax[0]);
        createGen(father, itsMatcher.get(ATTR_MAXVALUE), 0, 1, minMax[1]);
        // Cycle and AS pass sz 0, so their whole pattern is copied and no value is added.
        createGen(father, itsMatcher.get(ATTR_CYCLE), 0, 0, null);
        createGen(father, itsMatcher.get(ATTR_AS), 0, 0, null);
    }

    /**
     * Builds one SEQATTR child marked generated with '9'. It copies tokens[start..start+sz) as
     * keyword tokens and then appends value as a token; for example pattern 0 with sz 2 and "1"
     * gives three tokens: 16777220, WITH, "1".
     */
    private static void createGen(final DbItemParse<? extends DbItem> father, final int[] tokens, final int start, final int sz, final String value) {
        final DbItemParse<? extends DbItem> ip = Database.createItem(father.getDatabase(), "SEQATTR", father);
        ip.setGenerated('9');
        final List<Token> tok = ip.getTokenSource();
        final Tokenizer tk = father.getTokenizer();
        final int maxsz;
        if (sz > 0)
            maxsz = sz;
        else
            maxsz = tokens.length;
        for (int i = 0; i < maxsz; i++) {
            final int ind = start + i;
            final Token t = tk.setTokenFromKeyword(tokens[ind]);
            tok.add(t);
        }
        if (value != null)
            tok.add(tk.setToken(value));
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i0, final int matchedId, final PrintWriter error) throws IOException, ParseException {
        int i = i0;
        // Consumes exactly as many tokens as the matched pattern has and stores them as this
        // item's source.
        i += itsMatcher.get(matchedId).length;
        dip.addSource(p.toList(i0, i));
        return -i;
    }

    @Override
    public int getSort() {
        return 2;
    }

    /**
     * Returns each non-generated attribute source with a space before it, or "" when there are
     * none, so the caller can append it straight after the sequence head.
     */
    public static String getAttrib(final DbItemParse<? extends DbItem> dip) {
        final DbItemParse<? extends DbItem>[] attr = dip.findDown(HsqldbSequenceAttrib.class, 1);
        StringBuilder attrib = null;
        for (final DbItemParse<? extends DbItem> attrItem : attr)
            if (!attrItem.isGenerated()) {
                if (attrib == null)
                    attrib = new StringBuilder();
                attrib.append(' ');
                attrib.append(attrItem.getSource());
            }
        if (attrib == null)
            return "";
        return attrib.toString();
    }

}
