/*
 * Describes an Oracle synonym: it recognizes create synonym statements and stores the name, the
 * target and an optional owner prefix as the item's source. It also reads existing synonyms of the
 * schema and writes create or drop statements. rephrase drops the create keyword so normalize
 * finds the synonym name at index 1. Both generators put create back in front of the stored
 * source.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Synonym;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleSynonym extends Synonym {

    /**
     * Static and built once in the class initializer, so every instance shares the single create
     * synonym pattern.
     */
    private static Matcher itsMatcher;

    static {
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] {Tokenizer.TOK_CREATE, OracleTokenizer.TOK_SYNONYM});
    }

    public OracleSynonym(final Database theDb) {
        super(theDb);
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        // The create and drop checks are independent: an item with both flags gets a create at
        // order 3 and a drop at order 536870915.
        if (item.isAlterDiff(6)) {
            gen.write(item, 3, null, "create " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
        }
        if (item.isAlterDiff(3)) {
            gen.write(item, 536870915, null, "drop synonym " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217848;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        gen.write(item, getGenSrcOrder(item), null, "create " + item.getSource() + ";", null, 0);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res)
            throws SQLException {
        ResultSet rs = null;
        try {
            final String dumpUser = database.getSchemaName();
            c.prepareStatement("select synonym_name, table_owner, table_name from all_synonyms a where a.owner = ?");
            c.setString(1, dumpUser);
            rs = c.execute();
            while (rs.next()) {
                final String aSyn = rs.getString(1);
                String tabOwner = rs.getString(2);
                // A target in the dumped schema loses its owner prefix. In schema APP, S for APP.T
                // gives 'S:create synonym S for T;', while S for OTHER.T gives 'S:create synonym S
                // for OTHER.T;'.
                if (dumpUser.equals(tabOwner)) {
                    tabOwner = null;
                }
                res.add(aSyn + ":create synonym " + aSyn + " for " + (tabOwner == null ? "" : tabOwner + ".") + rs.getString(3) + ";");
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        // Strips the leading token TOK_CREATE so index 1 holds the synonym name in normalize.
        if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
            tok.remove(0);
        }
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        tok.get(1).setIsIdentifier(true);
        ip.setName(tok.get(1).getNormalizedValue());
        ip.setId(ip.getName());
    }

    @Override
    public int parseMatchStart(final List<Token> tokens, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(tokens, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser parser, final int pos, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        // Pattern length 2 plus three tokens for the name, for and the target's first part; create
        // synonym s for t spans five tokens.
        int size = itsMatcher.get(matchedId).length + 3;
        // The token just past those five decides the length: in create synonym s for other . t it
        // is the point, so size grows to 7 and covers . t.
        Token token = parser.getToken(pos + size);
        // qualified target name takes two more tokens
        if (token.getToken() == Tokenizer.TOK_POINT) {
            size += 2;
        }
        dip.addSource(parser.toList(pos, pos + size));
        // Returns the end negated, like the other parseSave methods.
        return -(pos + size);
    }

}
