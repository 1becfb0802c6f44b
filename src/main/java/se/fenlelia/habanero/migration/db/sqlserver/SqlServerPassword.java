package se.fenlelia.habanero.migration.db.sqlserver;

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
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.db.UserPassword;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Item for a password entry; only normalize, the after-substitute step and parsing do anything,
 * while the alter, source and dump hooks stay empty.
 */
public class SqlServerPassword extends UserPassword {
    private static final Matcher itsMatcher;

    static {
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] { 16777226, Tokenizer.TOK_EQUALS, Tokenizer.TOKEN_STRING });
        itsMatcher.addTokens(1, new int[] { 16777226, Tokenizer.TOK_EQUALS, Tokenizer.TOKEN_NUMBER, Tokenizer.TOKEN_VAR, 16777230 });
        itsMatcher.addTokens(2, new int[] { 16777226, Tokenizer.TOK_EQUALS, Tokenizer.TOKEN_VAR, 16777230 });
    }

    public SqlServerPassword(final Database theDb) {
        super(theDb);
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object,
            final List<String> res) throws SQLException {
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 268435508;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final java.util.List<Token> tok = ip.getTokenSource();
        String pass = null;

        // A trailing token of this kind means the value came in the longer shape; a five-token
        // source has its value split over two tokens.
        if (tok.get(tok.size() - 1).getToken() == 16777230) {
            if (tok.size() == 5) {
                // merge the two value tokens into one
                tok.remove(2);
                // After removing index 2 the old index 3 slides down to 2, so this rebuilds one
                // value token from the second half with a "0" in front.
                tok.set(2, ip.getTokenizer().setTokenFromVar("0" + tok.get(2).getValue()));
            }
            // The first two characters are dropped and the rest upper-cased, so the checksum does
            // not depend on the case of the value.
            pass = tok.get(2).getValue().substring(2).toUpperCase();
        } else {
            pass = tok.get(2).getValue();
        }

        // The id is empty, so every password item in a father shares one id.
        ip.setId("");
        ip.setOutputFormat(512 + 8);

        Token t = tok.get(2);
        t.setAttr(1073741824);
        Token.mark(Tokenizer.MARK_PASSWORD, tok, 2);

        // The checksum child is built only when items are generated; it holds the MD5 of the
        // normalized value, never the value itself.
        if (generateItems && tok.size() > 0) {
            final MD5Sum md5sum = new MD5Sum();
            md5sum.append(pass);
            final DbItemParse<? extends DbItem> md5 = getDatabase().getDbItemClass("MD5SUM").createDbItemParse(ip);
            md5.setGenerated('9');
            final String md5txt = md5sum.getMD5();
            md5.addSource(ip.getTokenizer().setTokenFromString(md5txt));
        }
    }

    @Override
    public void normalizeAfterSubstitute(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        if (tok.size() > 0) {
            // search for MD5SUM
            final DbItemParse<? extends DbItem> md5s[] = ip.findDown(MD5.class, 1);
            final DbItemParse<? extends DbItem> zdzoTab = ip.getDatabase().findDownId(Table.class,
                    getDatabase().TABLE_ZDZO, 1);

            // Both a checksum child and the ZDZO table must be present; when either is missing
            // nothing is recorded.
            if (md5s.length > 0 && zdzoTab != null) {
                // record the password checksum in ZDZO
                final DbItemParse<? extends DbItem> passwordMd = ReferenceMetadata.insertIntoZdzo(ip, "PASSWORD",
                        null, ip.getFather().getName(), null,
                        md5s[0].getTokenSource().get(0).getValue(), false);
                passwordMd.setGenerated('9');
            }
        }
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
            final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId,
            final PrintWriter error) throws IOException, ParseException {
        int i2 = i;
        // Saves exactly as many tokens as the matched pattern holds; for example, pattern 1 takes
        // five tokens from index i.
        final int sz = itsMatcher.get(matchedId).length;
        dip.addSource(p.toList(i2, i2 + sz));
        i2 += sz;
        // The negative value returns the next index; the same convention holds in the other
        // parseSave methods here.
        return -i2;
    }
}
