/*
 * Database item that attaches a free-text annotation to the object containing it. Parsing never
 * starts one through parseMatchStart, which always returns -2, the no-match value Check also uses.
 * rephrase takes the first source token as the name and leaves the text as token 0, which
 * genDiffSrc and the subclass read. Source and XML sort keys are derived from the father's keys,
 * so an annotation is ordered with the object it annotates.
 */
package se.fenlelia.habanero.migration.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Token;

/*@Annotate: Annotate: Just annotate objects with some text*/
public class Annotation extends DbItem {

    /**
     * Lets subclasses supply their own type and XML type names.
     */
    protected Annotation(Database theDb, String type, String xmlType) {
        super(theDb, type, xmlType);
    }

    public Annotation(Database theDb) {
        super(theDb, "ANNOT", "Annotate");
    }

    @Override
    public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
    }

    @Override
    public boolean rephrase(DbItemParse<? extends DbItem> ip) {
        List<Token> tok = ip.getTokenSource();
        ip.setName(tok, 0, 1);
        tok.remove(0);
        return true;
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) throws ParseException {
        DbItemParse<? extends DbItem> father = ip.getFather();
        DbItemParse<? extends DbItem>[] annots = father.findDown(Annotation.class, 1);
        // i ends as this annotation's position among the father's annotations, or as annots.length
        // if it is absent.
        int i;
        for (i = 0; i < annots.length; i++) {
            if (ip == annots[i]) {
                break;
            }
        }
        // The id is the name plus a three-digit position: i = 7 gives 1007, whose first digit is
        // dropped to leave 007.
        ip.setId(ip.getName() + "-" + Integer.toString(1000 + i).substring(1));
    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
        return 0;
    }

    @Override
    public String getGenSrcSort(DbItemParse<? extends DbItem> item, int order) {
        return item.getFather().getDbItem().getGenSrcSort(item.getFather(), 0);
    }


    @Override
    public String getGenDiffSort(DbItemParse<? extends DbItem> item, int order) {
        return getGenSrcSort(item, order) + "/1";
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
        int indent = item.getLevel() - 3;
        DbItemParse<? extends DbItem> father = item.getFather();
        int order;
        switch (indent) {
            case 0:
                order = 134217838;
                break;
            default:
                order = father.getDbItem().getGenSrcOrder(father);
        }
        gen.write(father, order, null, "/*@Annotate: " + item.getName() + ": " + item.getTokenSource().get(0).getValue() + "*/", "0", indent);
    }

    @Override
    public String getGenXmlSort(DbItemParse<? extends DbItem> item, int order) {
        String sort = item.getFather().getDbItem().getGenXmlSort(item.getFather(), 5);
        String sort3 = item.getId();
        return sort + "/5/" + sort3 + ";" + item.getSort();
    }

    @Override
    public int getSort() {
        return 1;
    }

    @Override
    public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
        return -2;
    }
}
