/*
 * Handles the DEFAULT clauses of MySQL columns. Parsing starts on the DEFAULT keyword, normalize
 * drops DEFAULT NULL and names the rest, and generate adds the defaults that MySQL gives timestamp
 * columns implicitly. sameSource rewrites both sides to one spelling before comparing. Source
 * output is indented twice and sorted with the owning column. normalize, haveDefault and
 * rephraseDefault all read the token after the keyword, so each default's source needs at least
 * two tokens.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Default;
import se.fenlelia.habanero.migration.db.IGenerateItem;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlDefault extends Default implements IGenerateItem {

    public MySqlDefault(final Database theDb) {
        super(theDb);
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Fixed order 4 within the column.
        return 4;
    }

    @Override
    public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
        return Column.getSrcSort(item, order);
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        gen.write(item, getGenSrcOrder(item), null, item.getSource(), null, 2);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // A default whose second token is TOK_NULL is dropped entirely.
        if (tok.get(1).getToken() == Tokenizer.TOK_NULL) {
            // After removal the column has no default item, the same as a column written without
            // DEFAULT.
            ip.remove();
            return;
        }
        // Id and name both come from token range 0..0.
        ip.setId(tok, 0, 0);
        ip.setName(tok, 0, 0);
    }

    @Override
    public void generate(final DbItemParse<? extends DbItem> ip) {
        boolean foundDef;
        DbItemParse<? extends DbItem> newDef;
        // ip is the column; a column that already has a default item is left alone.
        final DbItemParse<? extends DbItem>[] defs = ip.findDown(Default.class, 1);
        if (defs.length > 0)
            return;
        final List<Token> tok = ip.getTokenSource();
        final Tokenizer tk = ip.getTokenizer();
        // Applies only to columns whose first token is TOK_TIMESTAMP and that have no default.
        if (tok.size() > 0 && tok.get(0).getToken() == MySqlTokenizer.TOK_TIMESTAMP && haveDefault(ip) == 0) {
            foundDef = false;
            // Looks for a sibling column whose default begins with token TOK_CURRENT_TIMESTAMP.
            final DbItemParse<? extends DbItem>[] cols = ip.getFather().findDown(Column.class, 1);
            for (final DbItemParse<? extends DbItem> col : cols)
                if (haveDefault(col) == 1) {
                    foundDef = true;
                    break;
                }
            // The new item is created with ip as its parent and marked generated with '9', the
            // same mark MySqlCreate gives objects that come from ALTER.
            newDef = Database.Factory.createDbItemParse(ip.getDatabase().getDbItem().getDbItemClass("DEFAULT"), ip);
            newDef.setGenerated('9');
            newDef.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_DEFAULT));
            // Take timestamp columns a and then b, neither with a default. a finds no sibling with
            // a current_timestamp default and gets DEFAULT CURRENT_TIMESTAMP ON UPDATE
            // CURRENT_TIMESTAMP. b is processed while a's new default is found under a, so it
            // takes this branch and gets DEFAULT '0000-00-00 00:00:00'.
            if (foundDef) {
                newDef.addSource(tk.setTokenFromString("0000-00-00 00:00:00"));
                return;
            }
            // Otherwise this column gets the token sequence TOK_CURRENT_TIMESTAMP, TOK_ON, TOK_UPDATE, TOK_CURRENT_TIMESTAMP.
            newDef.addSource(tk.setTokenFromKeyword(MySqlTokenizer.TOK_CURRENT_TIMESTAMP));
            newDef.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
            newDef.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_UPDATE));
            newDef.addSource(tk.setTokenFromKeyword(MySqlTokenizer.TOK_CURRENT_TIMESTAMP));
        }
    }

    // 0: no default, 1: default starting with token TOK_CURRENT_TIMESTAMP, 2: any other default
    private static int haveDefault(final DbItemParse<? extends DbItem> ip) {
        // Only the first default found one level down is inspected.
        final DbItemParse<? extends DbItem>[] def = ip.findDown(Default.class, 1);
        if (def.length <= 0)
            return 0;
        final List<Token> tok = def[0].getTokenSource();
        if (tok.get(1).getToken() == MySqlTokenizer.TOK_CURRENT_TIMESTAMP)
            return 1;
        return 2;
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        if (p.size() == 1 && p.get(0).getToken() == Tokenizer.TOK_DEFAULT)
            return 0;
        return -2;
    }

    @Override
    public boolean sameSource(final DbItemParse<? extends DbItem> theOld, final DbItemParse<? extends DbItem> theNew) {
        // Each side is rewritten for the other side's server version. For example, an old DEFAULT
        // CURRENT_TIMESTAMP gains () when the new database reports MariaDB, so the two spellings
        // match.
        String version = theNew.getDatabase().getDatabaseVersion();
        if (version != null)
            rephraseDefault(version, theOld);
        version = theOld.getDatabase().getDatabaseVersion();
        if (version != null)
            rephraseDefault(version, theNew);
        // The token lists are changed in place, so the rewritten forms stay on both items after
        // the comparison.
        scaleNumber(theOld);
        scaleNumber(theNew);
        return super.sameSource(theOld, theNew);
    }

    private void rephraseDefault(final String version, final DbItemParse<? extends DbItem> item) {
        final List<Token> tok = item.getTokenSource();
        final Tokenizer tk = item.getTokenizer();
        // Token TOK_TRUE becomes "1" and TOK_FALSE becomes "0", and MariaDB writes current_timestamp
        // as current_timestamp(); the token list is changed in place.
        switch (tok.get(1).getToken()) {
        case MySqlTokenizer.TOK_CURRENT_TIMESTAMP:
            // Only a bare two-token default (keyword plus current_timestamp) gets the parentheses;
            // one already written with them has four tokens and is left alone.
            if (version.contains("MariaDB") && tok.size() == 2) {
                tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
                tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
            }
            break;
        case MySqlTokenizer.TOK_TRUE:
            // The value token at index 1 is replaced, so DEFAULT TRUE and DEFAULT 1 end up with
            // the same tokens.
            tok.set(1, tk.setTokenFromString("1"));
            break;
        case MySqlTokenizer.TOK_FALSE:
            tok.set(1, tk.setTokenFromString("0"));
            break;
        }
    }

}
