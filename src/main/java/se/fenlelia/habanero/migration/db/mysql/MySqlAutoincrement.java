/*
 * Handles the MySQL AUTO_INCREMENT column keyword. A lone AUTO_INCREMENT token is matched and
 * stored as the item's only source token, and the item's id comes from that token. During rephrase
 * a generated "auto_increment = 1" attribute is added to the item two levels up. Source output
 * uses order 3 and sorts the same way as columns.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlAutoincrement extends DbItem {
    public MySqlAutoincrement(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb, "AUTOINC", "Autoincrement");
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Every item gets the same order, and genDiffSrc writes with it.
        return 0x00000003; 
    }

    @Override
    public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
        // Sorting is delegated to Column.getSrcSort, so this item sorts as a column does.
        return Column.getSrcSort(item, order);
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        gen.write(item, getGenSrcOrder(item), null, item.getSource(), null, 2);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        // tab is the parent's parent, and it also supplies the tokenizer for the new tokens.
        final DbItemParse<? extends DbItem> tab = ip.getFather().getFather();
        final Tokenizer tk = tab.getTokenizer();
        // adds a generated table attribute "auto_increment = 1" to the table
        final DbItemParse<? extends DbItem> autoincr = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(ip.getDatabase().getDatabaseItem().getDbItemClass(Database.DBITEM_TABLE_ATTRIB), tab);
        // Marked generated with '9', the same mark createCollate uses for its generated collate.
        autoincr.setGenerated('9');
        autoincr.addSource(tk.setTokenFromKeyword(MySqlTokenizer.TOK_AUTO_INCREMENT));
        autoincr.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_EQUALS));
        autoincr.addSource(tk.setToken("1"));
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // The id is taken from the single stored token.
        ip.setId(tok, 0, 0);
    }

    @Override
    public int getSort() {
        return 4;
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        // Matches only when exactly one token is examined and it is TOK_AUTO_INCREMENT; it then
        // returns match id 0, otherwise -2.
        if (p.size() == 1) {
            if (p.get(0).getToken() == MySqlTokenizer.TOK_AUTO_INCREMENT) {
                return 0;
            }
        }
        return -2;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
        // Stores just the token at i and returns the negated next index. For example, i = 5 stores
        // token 5 and returns -6.
        dip.addSource(p.toList(i, i + 1));
        return -(i + 1);
    }
}
