/*
 * Parses MySQL creation attributes such as definer, algorithm and sql security, which sit between
 * CREATE and the object, and stores each as its own item. parseSave keeps the matched keywords
 * plus any value glued to an equals sign. It then resumes parsing under the physical parent, so
 * the next attribute or the object becomes a sibling. MySqlCreate.rephrase later moves these
 * siblings under the created object.
 */
package se.fenlelia.habanero.migration.db.mysql;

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

public class MySqlCreateAttrib extends DbItem {

    private final Matcher itsMatcher;

    public MySqlCreateAttrib(final Database theDb) {
        super(theDb, "CREATTRIB", "CreateAttribute");
        itsMatcher = new Matcher();
        // token ids as produced by the tokenizer
        itsMatcher.addTokens(0, new int[] { MySqlTokenizer.TOK_DEFINER, Tokenizer.TOK_EQUALS });
        itsMatcher.addTokens(1, new int[] { MySqlTokenizer.TOK_ALGORITHM, Tokenizer.TOK_EQUALS });
        itsMatcher.addTokens(2, new int[] { MySqlTokenizer.TOK_SQL, MySqlTokenizer.TOK_SECURITY, MySqlTokenizer.TOK_DEFINER });
        itsMatcher.addTokens(3, new int[] { MySqlTokenizer.TOK_SQL, MySqlTokenizer.TOK_SECURITY, MySqlTokenizer.TOK_INVOKER });
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Orders the attribute directly after its parent.
        return item.getFather().getDbItem().getGenSrcOrder(item.getFather()) + 1;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        // Id from token range 0..1: the first two tokens, such as definer and the equals sign, or
        // sql and security.
        ip.setId(ip.getTokenSource(), 0, 1);
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        int starti = i;
        // Index just past the matched pattern; for definer= it is i + 2.
        int i2 = i + itsMatcher.get(matchedId).length;
        // Patterns ending in token TOK_EQUALS also take the value glued to them; glued tokens are
        // added until a token with leading whitespace or the end of input is reached.
        if (p.getToken(i2 - 1).getToken() == Tokenizer.TOK_EQUALS) {
            // consume the following tokens until one is preceded by whitespace
            Token t = p.getToken(i2);
            while (t != null && (t.getSpace() == null || t.getSpace().length == 0)) {
                t = p.getToken(i2);
                i2++;
            }
            // The loop leaves i2 one past the last glued token, so it is stepped back when
            // anything was glued. For definer=a@b, where a, @ and b follow with no space and the
            // next token has space, i2 runs from i+2 to i+6 and ends at i+5, so tokens i to i+4
            // are stored.
            if (i2 > i + itsMatcher.get(matchedId).length) {
                i2--;
            }
        }
        dip.addSource(p.toList(starti, i2));
        // Parsing resumes at i2 with the physical parent as parent, so what follows becomes this
        // item's sibling, not its child.
        i2 = p.parse(i2, dip.getPhysicalFather(), error);
        return -i2;
    }

    @Override
    public int getSort() {
        return 2;
    }

}
