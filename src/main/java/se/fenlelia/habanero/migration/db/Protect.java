/*
 * Handles a #protect directive in column 1 followed by a variable or a string token. parseSave
 * stores exactly those two tokens, rephrase drops the directive so the name becomes token 0, and
 * genDiffAlter registers that name with the database instead of writing alter output.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class Protect extends DbItem {

	/**
	 * Per-instance matcher: pattern 0 accepts a variable after the directive, pattern 1 a string.
	 */
	private final Matcher itsMatcher = new Matcher();

	public Protect(final Database theDb) {
		super(theDb, "PROTECT", "Protect");
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_HASHPROTECT, Tokenizer.TOKEN_VAR });
		itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_HASHPROTECT, Tokenizer.TOKEN_STRING });
	}

	@Override
	public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		ip.getTokenSource().remove(0);
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
		final List<Token> tok = ip.getTokenSource();
		// After rephrase, the id comes from the name token alone, range 0 to 1.
		ip.setId(tok, 0, 1);
	}

	@Override
	public int getSort() {
		return 20;
	}

	@Override
	public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
		// Reads token 0, so it depends on rephrase having removed the directive token first.
		item.getDatabase().addProtect(item.getTokenSource().get(0).getValue());
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		return 134217848;
	}

	@Override
	public String getGenXmlSort(final DbItemParse<? extends DbItem> item, final int order) {
		return super.getGenXmlSort(item, 4);
	}

	@Override
	public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
		if (p.get(0).getColumn() != 1) {
			return -2;
		}
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error)
			throws IOException, ParseException {
		// Always takes two tokens, the length of both patterns.
		dip.addSource(p.toList(i, i + 2));
		i += 2;
		return -i;
	}

}
