/*
 * Holds Oracle constraint helpers shared by the specific constraint kinds, mostly for the
 * ENABLE/DISABLE status and for constraint names. During parsing, parseCheckForStatus takes off a
 * status keyword. checkForStatus splits the status into its own item, and status writes it back
 * only when it is DISABLE. dump reads nothing, and asking for a source order throws.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Constraint;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleConstraint extends Constraint {
    private static Logger log = Logger.getLogger(OracleConstraint.class.getName());
    /**
     * Item classes that may appear in a constraint; parseItems returns this same list every time.
     */
    private final List<DbItem> itsTableItems = new ArrayList<>();

    public OracleConstraint(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        itsTableItems.add(theDb.getDbItemClass("CONSTR_NULL"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_FK"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_CHECK"));
        itsTableItems.add(theDb.getDbItemClass("UNIQUE"));
        itsTableItems.add(theDb.getDbItemClass("CONSTR_PK"));
        log.fine("create");
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object,
            final List<String> res) throws SQLException {
        // Constraints are not dumped as separate items for Oracle.
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Any call for a source order fails with an exception.
        throw new RuntimeException("Should not happen");
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsTableItems;
    }

    /**
     * Moves a trailing status keyword (TOK_ENABLE or TOK_DISABLE) from tok into a status item. Without
     * one, it makes a generated TOK_ENABLE status.
     */
    public static DbItemParse<? extends DbItem> checkForStatus(final DbItemParse<? extends DbItem> item, final List<Token> tok) {
        // tok must not be empty; only its last token is looked at.
        final int last = tok.size() - 1;
        final Token t = tok.get(last);
        final DbItemParse<? extends DbItem> d = item.getDatabase().getDbItem().getDbItemClass("CONSTR_STATUS").createDbItemParse(item);
        switch (t.getToken()) {
        case OracleTokenizer.TOK_ENABLE:
        case OracleTokenizer.TOK_DISABLE:
            d.addSource(t);
            // The keyword is removed from tok, so later steps no longer see it.
            tok.remove(last);
            break;
        default:
            // Without a keyword, the status item is marked generated, set to TOK_ENABLE, and given
            // the line and column of item.
            d.setGenerated('9');
            d.addSource(d.getTokenizer().setTokenFromKeyword(OracleTokenizer.TOK_ENABLE));
            d.setLineCol(item);
            break;
        }
        return d;
    }

    public static String hideGeneratedConstraint(final String table, final String name) {
        // Names that begin with the table name and two underscores are hidden: table T with name
        // T__X gives an empty string, while name X gives constraint X followed by a space.
        if (name.startsWith(table + "__"))
            return "";
        else
            return "constraint " + name + " ";
    }

    /**
     * Only status TOK_DISABLE is written out. The other status is the default and may be generated.
     */
    public static String status(final DbItemParse<? extends DbItem> item) {
        @SuppressWarnings("unchecked")
        final DbItemParse<OracleConstraintStatus>[] db = (DbItemParse<OracleConstraintStatus>[]) item.findDown(OracleConstraintStatus.class);
        // The first DISABLE status found wins and is returned with a leading space; with none, the
        // result is the empty string.
        for (final DbItemParse<OracleConstraintStatus> t : db) {
            if (t.getTokenSource().get(0).getToken() == OracleTokenizer.TOK_DISABLE) { // the default status may be generated
                return " " + t.getSource();
            }
        }
        return "";
    }

    // Consumes an optional status keyword and returns the negated next index
    protected static int parseCheckForStatus(final DbItemParse<? extends DbItem> db, final Parser p, int i) throws IOException, ParseException {
        // A negated index from an earlier parse step is accepted and turned positive first.
        if (i < 0) {
            i = -i;
        }
        // A token must exist at i, since its kind is read at once.
        final Token t = p.getToken(i);
        switch (t.getToken()) {
        case OracleTokenizer.TOK_ENABLE:
        case OracleTokenizer.TOK_DISABLE:
            db.addSource(t);
            i++;
            break;
        }
        // The index is negated on return whether or not a keyword was consumed: i 5 with ENABLE
        // gives -6, and without a keyword gives -5.
        return -i;
    }

}
