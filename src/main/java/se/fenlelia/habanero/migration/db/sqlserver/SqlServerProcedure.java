/*
 * Handles SQL Server stored procedures. parseMatchStart recognises "create procedure", parseSave
 * stores the statement through SqlServerCode.parseSaveBaseObject, and parseItems offers the CODE
 * item class for its contents. normalize strips a leading "create" and takes the name and id from
 * the token after the keyword. Alter output writes "create" or "alter" plus the source depending
 * on diff flags 4 and 2 and then hands further code diffs to SqlServerCode.diffCode; source output
 * writes the create text followed by "go".
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Procedure;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerProcedure extends Procedure {

    /**
     * Holds one pattern, id 0, of the tokens create and procedure.
     */
    private final Matcher    itsMatcher;
    /**
     * One CODE item class, looked up from the database in the constructor; parseItems returns this
     * same list on every call.
     */
    private final List<DbItem> itsProcItems = new ArrayList<DbItem>();

    public SqlServerProcedure(final Database theDb) {
	super(theDb);
	itsProcItems.add(theDb.getDbItemClass("CODE"));
	itsMatcher = new Matcher();
	itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_PROCEDURE });
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
	// base object
	if (item.isAlterDiff(4)) {
	    // Both create and alter statements end with "select null;" before the run delimiter and
	    // are tagged "1".
	    gen.write(item, 3, null, new StringBuilder().append("create ").append(item.getSource()).append("\nselect null;\n").append(gen.getRunDelimiter()).toString(), "1", 0);
	}

	if (item.isAlterDiff(2)) {
	    gen.write(item, 3, null, new StringBuilder().append("alter ").append(item.getSource()).append("\nselect null;\n").append(gen.getRunDelimiter()).toString(), "1", 0);
	}

	// Runs in addition to the statements above, with order 13 and the label "procedure".
	SqlServerCode.diffCode(gen, item, 13, "procedure");
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
	return 134217848;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
	final int order = getGenSrcOrder(item);
	// Both lines share one order and sort, so the "go" line, tagged "9", is written with its
	// create line, tagged "1".
	final String sort = getGenSrcSort(item, order);

	gen.write(item, order, sort, "create " + item.getSource(), "1", 0);
	gen.write(item, order, sort, "go", "9", 0);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
	final java.util.List<Token> tok = ip.getTokenSource();
	// Items without a token list are left unnamed.
	if (tok == null) {
	    return;
	}
	// Once "create" is gone, token 0 is the procedure keyword and token 1 the name, which is
	// marked an identifier before its normalized value becomes both name and id.
	if (tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
	    tok.remove(0);
	}
	tok.get(1).setIsIdentifier(true);
	ip.setName(tok.get(1).getNormalizedValue());
	ip.setId(ip.getName());
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
	return itsMatcher.match(p, theExpected);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
	return itsProcItems;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i2, final int matchedId, final PrintWriter error) throws IOException, ParseException {
	return SqlServerCode.parseSaveBaseObject(dip, p, i2, matchedId, error);
    }

    @Override
    public boolean parseUseDefaultEnd() {
	return false;
    }

}
