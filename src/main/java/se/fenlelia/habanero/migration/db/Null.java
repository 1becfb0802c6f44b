/*
 * Base for NOT NULL constraints. parseSave stores either NOT plus the next token or a lone NULL
 * token; normalize removes items with fewer than two tokens, so a lone NULL leaves no constraint.
 * rephrase gives an unnamed constraint a name built from its grandfather's and father's names.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public abstract class Null extends DbItem {

    public static final String TagName = "ConstraintNotNull";

    public Null(final Database theDb) {
        super(theDb, "CONSTR_NULL", TagName);
    }

    @Override
    public int getSort() {
        return 3;
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        final Tokenizer tk = ip.getTokenizer();
        String name = ip.getName();
        if (name == null)
            name = ip.getFather().getFather().getName() + "__n" + MD5Sum.getShortSum(ip.getFather().getName(), false, 5);
        // The name is pushed in as a temporary first token so setName can read it from token range
        // 0 to 1, and then removed so the source tokens stay as they were.
        tok.add(0, tk.setTokenFromVar(name));
        ip.setName(tok, 0, 1);
        tok.remove(0);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        if (tok.size() < 2) {
            ip.remove();
            return;
        }
        ip.setId(tok, 0, 0);
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        // Starts only on a single TOK_NOT or TOK_NULL token.
        if (p.size() == 1 && (p.get(0).getToken() == Tokenizer.TOK_NOT || p.get(0).getToken() == Tokenizer.TOK_NULL))
            return 0;
        return -2;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error) throws IOException,
            ParseException {
        final int starti = i;
        Token t = p.getToken(i);
        // Token TOK_NOT is followed by one more token, consumed here; TOK_NULL alone is one token.
        if (t.getToken() == Tokenizer.TOK_NOT)
            i++;
        i++;
        dip.addSource(p.toList(starti, i));
        // The index after the consumed tokens is returned negated, as in the other parseSave
        // methods here.
        return -i;
    }

}
