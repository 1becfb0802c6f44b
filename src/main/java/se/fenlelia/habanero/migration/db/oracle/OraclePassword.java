/*
 * Handles the password part of a user definition, matched as identified by <var> or identified by
 * values <string>. parseSave copies exactly the tokens of the matched pattern and stops parsing.
 * normalize gives every password an empty id and marks its last token. When items are generated,
 * normalize also adds a child MD5SUM item holding the MD5 of that token's value.
 * normalizeAfterSubstitute later stores that checksum as PASSWORD metadata through
 * ReferenceMetadata; no alter, source or dump output is produced.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.db.UserPassword;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OraclePassword extends UserPassword {
    /**
     * Shared by all instances; pattern numbers 0 and 1 are the matchedId values that parseSave
     * looks up again.
     */
    private static final Matcher itsMatcher = new Matcher();

    static {
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_IDENTIFIED, Tokenizer.TOK_BY, Tokenizer.TOKEN_VAR });
        itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_IDENTIFIED, Tokenizer.TOK_BY, Tokenizer.TOK_VALUES, Tokenizer.TOKEN_STRING });
    }

    public OraclePassword(se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    @Override
    public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
    }

    @Override
    public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
        return 268435508;
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
        List<Token> tok = ip.getTokenSource();

        // An empty id means the password item is not told apart from another user's password by
        // its id.
        ip.setId("");
        ip.setOutputFormat(520);
        // The password is the last token in both patterns, whether a variable or a string after
        // values.
        Token t = tok.get(tok.size() - 1);
        t.setAttr(1073741824); // the  password itself
        Token.mark(0x4000004, tok, tok.size() - 1);
        if (generateItems && tok.size() > 0) {
            // generated MD5 item holding the checksum of the password
            MD5Sum md5sum = new MD5Sum();
            // The checksum is taken over the raw token value, not a normalized form.
            md5sum.append(tok.get(tok.size() - 1).getValue());
            DbItemParse<? extends DbItem> md5 = getDatabase()
                    .getDbItemClass("MD5SUM").createDbItemParse(ip);
            md5.setGenerated('9');
            String md5txt = md5sum.getMD5();
            // The checksum text becomes the child's only source token; normalizeAfterSubstitute
            // reads it back as the first token's value.
            md5.addSource(ip.getTokenizer().setTokenFromString(md5txt));
        }
    }

    @Override
    public void normalizeAfterSubstitute(DbItemParse<? extends DbItem> ip) {
        // Finds the MD5 child added in normalize; none exists when normalize ran with
        // generateItems false, and then no metadata is recorded.
        DbItemParse<? extends DbItem>[] md5 = ip.findDown(MD5.class, 1);
        if (md5.length > 0) {
            // record the MD5 of the password in the metadata
            DbItemParse<? extends DbItem> passwordMd = ReferenceMetadata.insertIntoZdzo(ip, "PASSWORD", null, "SCHEMA",
                    null, md5[0].getTokenSource().get(0).getValue(), false);
            // The metadata item is marked generated as well.
            passwordMd.setGenerated('9');
        }
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
        // E.g. pattern 1 has four tokens, so identified by values 'x' is copied whole and i
        // advances by 4.
        int sz = itsMatcher.get(matchedId).length; // get # tokens
        dip.addSource(p.toList(i, i + sz));
        i += sz;
        return -i; // end parsing
    }

}
