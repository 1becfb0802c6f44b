/*
 * Abstract check-constraint item. It starts only on a lone TOK_CHECK token, and parseSave then
 * claims the tokens that follow as its source.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public abstract class Check extends DbItem {

    public Check(Database theDb, int dumpOrder) {
        super(theDb, "CONSTR_CHECK", "ConstraintCheck", dumpOrder);
    }

    public Check(Database theDb) {
        super(theDb, "CONSTR_CHECK", "ConstraintCheck");
    }

    @Override
    public int getSort() {
        return 6;
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
        // Matches only when the single token has code TOK_CHECK.
        if (p.size() == 1 && p.get(0).getToken() == Tokenizer.TOK_CHECK) {
            return 0;
        } else {
            return -2;
        }
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
        int starti = i;
        // Tokens are taken while their parenthesis level is at least that of the start token, so a
        // token at a shallower level, or the end of input (a null token), ends the scan.
        int parLev = dip.getParseStartToken().getParLevel();

        Token t = p.getToken(i);
        int match = 0;
        while (t != null && parLev <= t.getParLevel()) {
            // From the second token on, the father is asked whether another item starts here, and
            // any non-zero answer ends this constraint before that token.
            if (i > starti) {
                match = dip.getFather().getDbItem().parseMatchInside(parLev, dip.getFather(), p, i, this);
                if (match != 0) {
                    break;
                }
            }
            i++;
            t = p.getToken(i);
        }
        dip.addSource(p.toList(starti, i));
        // Returns the stop index negated.
        return -i;
    }
}
