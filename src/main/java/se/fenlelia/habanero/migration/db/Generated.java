/*
 * Unwraps a generated block so its contents become direct children of its father. parseMatchStart
 * matches one code token in column 1. parseSave steps past that token and parses what follows into
 * this item, accepting every item kind the database allows. rephrase then moves each child up to
 * the father, marks this item processed and returns false. normalize does nothing, and
 * getGenSrcOrder throws because the block itself is never written.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;

// a special class as a child to database
public class Generated extends DbItem {
	private static final Matcher itsMatcher = new Matcher();
	static {
		itsMatcher.addTokens(0, new int[] { 0x1800100e });
	}

	public Generated(Database theDb) {
		super(theDb, "GENERATED", null);
	}

	@Override
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
	}

	@Override
	public boolean rephrase(DbItemParse<? extends DbItem> ip) {
		DbItemParse<? extends DbItem> father = ip.getFather();
		ip.setIsProcessed(); // tell no more processing
		DbItemParse<? extends DbItem>[] dipa = ip.findDown(DbItem.class, 1);
		for (DbItemParse<? extends DbItem> dip : dipa) {
			dip.moveTo(father);
		}
		return false;
	}

	@Override
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
	}

	@Override
	public int getSort() {
		return 1;
	}

	@Override
	public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
		throw new RuntimeException("Should not happen " + getClass());
	}

	@Override
	public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip) {
		// Offers the database's full set of item kinds, not only those allowed under this item.
		return ip.getDatabaseItem().parseItems(ip.getDatabase());
	}

	@Override
	public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
		if (p.get(0).getColumn() != 1)
			return -2;
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
		// Skips the code token so the nested parse starts inside the block; p.parse returns the
		// index where it stopped.
		++i;
		i = p.parse(i, dip, error);
		return -i;
	}

}
