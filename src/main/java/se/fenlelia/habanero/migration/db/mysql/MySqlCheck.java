/*
 * Handles MySQL CHECK constraints. A lone CHECK token is matched. During rephrase a check declared
 * on a column is moved up to the column's parent, and an unnamed check receives a name built from
 * that parent's name and a short MD5 sum of its source. The id equals the name, and source output
 * writes ",constraint <name> <source>".
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Check;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlCheck extends Check {

    public MySqlCheck(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Every check gets the same order.
        return 0x080000a4; 
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // The text starts with a comma, so it follows an earlier element in the same output.
        gen.write(item, getGenSrcOrder(item), null, ",constraint " + item.getName() + " " + item.getSource(), "", 1);
    }

    @Override
    public String getGenXmlSort(final DbItemParse<? extends DbItem> item, final int order) {
        // The order argument is ignored, and the XML sort is always computed with 0x0000003e.
        return super.getGenXmlSort(item, 0x0000003e);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        if (ip.getFather().getDbItem() instanceof Column) {
            // After the move the item's parent is the former grandparent, and the name below is
            // built from that parent's name.
            ip.moveTo(ip.getFather().getFather());
        }
        String name = ip.getName();
        final Tokenizer tk = ip.getTokenizer();
        // unnamed checks get a name from the table name and a checksum of the source
        if (name == null) {
            final String s = ip.getTokenizer().toString(tok);
            // For example, a parent named "orders" gives "orders_C" followed by the short sum of
            // the check's token text, so an identical source yields an identical name.
            name = ip.getFather().getName() + "_C" + MD5Sum.getShortSum(s, false, 5);
        }
        // setName reads the name from a token list, so a name token is inserted at position 0 and
        // then removed, which leaves the stored source unchanged.
        tok.add(0, tk.setTokenFromVar(name));
        ip.setName(tok, 0, 1);
        tok.remove(0);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        // The id equals the name, so checks are identified by their name.
        ip.setId(ip.getName());
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        if (p.size() == 1) {
            // Matches only a lone token TOK_CHECK; -2 means no match.
            if (p.get(0).getToken() == Tokenizer.TOK_CHECK) {
                return 0;
            }
        }
        return -2;
    }
}
