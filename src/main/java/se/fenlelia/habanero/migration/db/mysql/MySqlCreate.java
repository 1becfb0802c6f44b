/*
 * Parses the opening CREATE or ALTER keyword of a MySQL statement and lets the parser build the
 * statement's parts beneath it. It then lifts the created object out of the tree. parseSave stores
 * the keyword and parses the rest with this item as parent, and the kinds allowed below are those
 * listed in the constructor. rephrase moves the object up to the statement's parent and puts the
 * creation attributes and annotations under it.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Annotation;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlCreate extends DbItem {

    private final Matcher itsMatcher;
    /**
     * Item kinds allowed directly below the keyword, looked up by name once.
     */
    private final List<DbItem> itsCreateItems;

    public MySqlCreate(final Database theDb) {
        super(theDb, "CREATE", null);
        itsCreateItems = new ArrayList<DbItem>();
        itsCreateItems.add(theDb.getDbItemClass("VIEW"));
        itsCreateItems.add(theDb.getDbItemClass("TAB"));
        itsCreateItems.add(theDb.getDbItemClass("INDEX"));
        itsCreateItems.add(theDb.getDbItemClass("FUNC"));
        itsCreateItems.add(theDb.getDbItemClass("PROC"));
        itsCreateItems.add(theDb.getDbItemClass("TRIGGER"));
        itsCreateItems.add(theDb.getDbItemClass("SCHEMA"));
        itsCreateItems.add(theDb.getDbItemClass("CREATTRIB"));
        itsMatcher = new Matcher();
        // token ids as produced by the tokenizer
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE });
        itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_ALTER });
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        throw new RuntimeException("Should not happen " + getClass());
    }

    @Override
    public int getSort() {
        // Sort value -1, lower than the 0 and 2 used by the delimiter and creation-attribute
        // items.
        return -1;
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {

        final DbItemParse<? extends DbItem> father = ip.getFather();
        // Collects items one level down; when exactly one is found the tree is left unchanged and
        // true is returned.
        final DbItemParse<? extends DbItem>[] items = ip.findDown(DbItem.class, 1);
        if (items.length == 1)
            return true;

        DbItemParse<? extends DbItem> obj = null;
        // The first child that is not a create item, an annotation or a creation attribute is
        // taken as the created object; any later such children stay where they are.
        for (final DbItemParse<? extends DbItem> it : items)
            if (!(it.getDbItem() instanceof MySqlCreate) && !(it.getDbItem() instanceof Annotation) && !(it.getDbItem() instanceof MySqlCreateAttrib)) {
                obj = it;
                obj.moveTo(father);
                // When the statement starts with token TOK_ALTER, the moved object is marked as
                // generated with '9'.
                if (ip.getTokenSource().size() > 0 && ip.getTokenSource().get(0).getToken() == Tokenizer.TOK_ALTER)
                    obj.setGenerated('9');
                break;
            }
        // This runs after the object is moved, so attributes and annotations that were parsed as
        // its siblings, such as definer=x ahead of a view, end up under the object.
        for (final DbItemParse<? extends DbItem> it : items)
            if (!(it.getDbItem() instanceof MySqlCreate))
                if ((it.getDbItem() instanceof MySqlCreateAttrib || it.getDbItem() instanceof Annotation))
                    it.moveTo(obj);

        // The emptied keyword item is marked processed and false is returned.
        ip.setIsProcessed();
        return false;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsCreateItems;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        // Stores only the keyword token; the parse call returns the index after the statement's
        // parts, and that index is negated like the other parseSave results in this package.
        dip.addSource(p.getToken(i));
        i++;
        i = p.parse(i, dip, error);
        return -i;
    }

}
