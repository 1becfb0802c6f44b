/*
 * Abstract item holding a block of code taken as written from the source. parseMatchStart accepts
 * any start, and parseSave keeps consuming tokens until the physical father's parseMatchInside
 * returns 2. normalize uses the first token as id and sets output format 263, the same format
 * genDiffXml passes when rendering the whole token list as XML text. Nothing is dumped from a live
 * database, and generation order is inherited from the father.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.gen.GenXml;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;

public abstract class Code extends DbItem {

    public Code(Database theDb) {
        super(theDb, "CODE", "Code");
    }

    @Override
    public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
    }

    @Override
    public int getSort() {
        return 2;
    }

    @Override
    public void genDiffXml(GenXml gen, DbItemParse<? extends DbItem> item) {
        // The sort key is built at order 5, the same order Annotation requests from its father for
        // XML.
        String sort = getGenXmlSort(item, 5);
        gen.writeXml(item, sort, item.getTokenizer().toStringAll(item.getTokenSource(), 263));
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem> father = item.getFather();
        return father.getDbItem().getGenSrcOrder(father);
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
        ip.setId(ip.getTokenSource(), 0, 0);
        ip.setOutputFormat(263);
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
        return 0;
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
        int starti = i;
        int parLev = dip.getParseStartToken().getParLevel();
        DbItemParse<? extends DbItem> father = dip.getPhysicalFather();
        // consume tokens until the father reports the end of this code block
        while (father.getDbItem().parseMatchInside(parLev, father, p, i, this) != 2) {
            i++;
        }
        // The token at i, where the father reported 2, ends the span, and the stop index is
        // returned negated, as in Check.
        dip.addSource(p.toList(starti, i));
        return -i;
    }
}
