/*
 * Handles Oracle type bodies in the same way as type specifications, but as a DbItem kind of its
 * own named "TYPEBODY". Its two start patterns are CREATE TYPE BODY under id 0 and CREATE OR
 * REPLACE TYPE BODY under id 1. parseSave stores the header through AS or IS and parses the rest
 * with the CODE class as the only child kind. normalize reads the name one token further right
 * than for a type, because BODY sits between TYPE and the name.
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
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleTypeBody extends DbItem {

    private final Matcher itsMatcher;
    /**
     * Holds only the CODE item class; parseItems hands out this one list instance on every call.
     */
    private final List<DbItem> itsPackBodyItems = new ArrayList<>();

    public OracleTypeBody(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb, "TYPEBODY", "TypeBody");
        itsPackBodyItems.add(theDb.getDbItemClass("CODE"));
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_TYPE, OracleTokenizer.TOK_BODY });
        itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_OR, OracleTokenizer.TOK_REPLACE, Tokenizer.TOK_TYPE, OracleTokenizer.TOK_BODY });
    }

    @Override
    public int getSort() {
        // Fixed sort rank for every type body, independent of the item.
        return 8;
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        // Passes 14 and "type body" to the shared code diff, where a type specification passes 2
        // and "type".
        OracleCode.diffCode(gen, item, 14, "type body");
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217748;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        int order = getGenSrcOrder(item);
        String sort = getGenSrcSort(item, order);
        gen.write(item, order, sort, "create " + item.getSource(), "1", 0);
        // Unlike OracleType, the slash terminator reuses the create text's order and sort, so both
        // lines stay grouped under one key, tagged "1" and "9".
        gen.write(item, order, sort, "/", "9", 0);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        // With no token source, name and id are left unset.
        if (tok == null) {
            return;
        }
        Database.eatOrReplace(tok, 1);
        if (tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
            tok.remove(0);
        }
        // Example: "CREATE TYPE BODY foo AS" becomes "TYPE BODY foo AS" once CREATE is dropped, so
        // index 2 holds foo.
        tok.get(2).setIsIdentifier(true);
        ip.setName(tok.get(2).getNormalizedValue());
        ip.setId(ip.getName());
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsPackBodyItems;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
        int starti = i;
        Token t = p.getToken(i);
        // Scans to the first AS or IS token, or to the end of input when neither appears.
        while (t != null && t.getToken() != Tokenizer.TOK_AS && t.getToken() != Tokenizer.TOK_IS) {
            i++;
            t = p.getToken(i);
        }
        // Includes the AS or IS token in the saved header before the body is parsed as children.
        i++;
        dip.addSource(p.toList(starti, i));
        i = p.parse(i, dip, error);
        // Returns the position where p.parse stopped, negated, like the other parseSave methods
        // here.
        return -i;
    }

    @Override
    public boolean parseUseDefaultEnd() {
        return false;
    }
}
