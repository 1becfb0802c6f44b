package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.LoginAttrib;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * A login attribute written as a clause of "alter user"; it has no catalog dump.
 */
public class SqlServerLoginAttrib extends LoginAttrib {

    private static Matcher itsMatcher = new Matcher();

    static {
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_DEFAULT, Tokenizer.TOK_DATABASE, Tokenizer.TOK_EQUALS, Tokenizer.TOKEN_VAR });
    }

    public SqlServerLoginAttrib(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
        // The sort key nests under the father's key, so attributes follow their login in alter
        // output.
        return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/" + item.getName();
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> schema = item.getFather();
        if (item.isAlterDiff(6)) {
            gen.write(item, 1342177303, null, "alter user " + schema.getName() + " " + item.getSource() + "\n"
                    + gen.getRunDelimiter(), "2", 0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Sorts two places after its father in the source output.
        return item.getFather().getDbItem().getGenSrcOrder(item) + 2;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        gen.write(item, getGenSrcOrder(item), null, item.getSource(), null, 1);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res)
            throws SQLException {
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // Id and name are both the first token, so one attribute per keyword is compared.
        ip.setDoClean();
        ip.setName(tok, 0, 1);
        ip.setId(tok, 0, 1);
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
            final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId,
            final PrintWriter error) throws IOException, ParseException {
        final int sz = itsMatcher.get(matchedId).length;
        dip.addSource(p.toList(i, i + sz));
        i += sz;
        return -i;
    }
}
