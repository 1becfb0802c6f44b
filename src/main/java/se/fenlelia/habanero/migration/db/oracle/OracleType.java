/*
 * Handles Oracle object type specifications through parsing, normalization and script generation.
 * The constructor registers two start patterns, CREATE TYPE under id 0 and CREATE OR REPLACE TYPE
 * under id 1, which parseMatchStart tests against a statement's leading tokens. parseSave then
 * keeps the header through AS or IS as the item's source and hands the remaining tokens to the
 * parser. parseItems offers the CODE item class as the only child kind. normalize later drops OR
 * REPLACE and CREATE so the type name can serve as both name and id.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Type;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleType extends Type {

    private final Matcher itsMatcher;
    /**
     * Filled once in the constructor with the CODE item class; parseItems returns this same list
     * instance on every call.
     */
    private final List<DbItem> itsProcItems = new ArrayList<>();

    public OracleType(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        itsProcItems.add(theDb.getDbItemClass("CODE"));
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_TYPE });
        itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_OR, OracleTokenizer.TOK_REPLACE, Tokenizer.TOK_TYPE });
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        // Passes 2 and "type" as the kind-specific arguments to the shared OracleCode.diffCode;
        // type bodies pass 14 and "type body".
        OracleCode.diffCode(gen, item, 2, "type");
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217848;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        int order = getGenSrcOrder(item);
        String sort = getGenSrcSort(item, order);
        gen.write(item, order, sort, "create " + item.getSource(), "1", 0);
        // The terminating slash gets its own fixed order and no sort key, unlike the create text,
        // which uses the computed order and sort.
        gen.write(item, 134217918, null, "/", "9", 0);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        // OR REPLACE handling starts at index 1, right after CREATE, before the CREATE token
        // itself is checked.
        Database.eatOrReplace(tok, 1);
        // Once a leading TOK_CREATE token is dropped, index 1 holds the type name.
        if (tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
            tok.remove(0);
        }
        // Example: "CREATE TYPE foo AS ..." becomes "TYPE foo AS ...", so index 1 is foo; marking
        // it as an identifier before reading its normalized value fixes both name and id.
        tok.get(1).setIsIdentifier(true);
        ip.setName(tok.get(1).getNormalizedValue());
        ip.setId(ip.getName());
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsProcItems;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
        // Collects tokens up to and including the first TOK_AS or TOK_IS; if neither occurs, the scan
        // stops at the end of input.
        int starti = i;
        Token t = p.getToken(i);
        while (t != null && t.getToken() != Tokenizer.TOK_AS && t.getToken() != Tokenizer.TOK_IS) {
            i++;
            t = p.getToken(i);
        }
        // Steps past the AS or IS token so it is part of the saved header; if the scan hit end of
        // input, i is one past the last token.
        i++;
        dip.addSource(p.toList(starti, i));
        // Tokens after the header are parsed into dip's children, and the position the parser
        // stops at is returned negated.
        i = p.parse(i, dip, error);
        return -i;
    }

    @Override
    public boolean parseUseDefaultEnd() {
        return false;
    }
}
