/*
 * Base for primary key constraints that start at a single PRIMARY token. parseSave takes PRIMARY,
 * an optional KEY and every following token at the start token's parenthesis depth or deeper, and
 * stops early where the father's item kind reports that another item begins. The XML sort key
 * always uses order 65.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public abstract class PrimaryKey extends DbItem {
	public static final String TagName = "ConstraintPrimaryKey";

	public PrimaryKey(final Database theDb) {
		super(theDb, "CONSTR_PK", TagName);
	}

	@Override
	public int getSort() {
		return 3;
	}

	@Override
	public String getGenXmlSort(final DbItemParse<? extends DbItem> item, final int order) {
		return super.getGenXmlSort(item, 65);
	}

	@Override
	public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
		if (p.size() == 1 && p.get(0).getToken() == Tokenizer.TOK_PRIMARY) {
			return 0;
		}
		return -2;
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error)
			throws IOException, ParseException {
		final int starti = i;
		// A token at a shallower depth than PRIMARY ends the constraint, as when the enclosing
		// parenthesis closes.
		final int parLev = dip.getParseStartToken().getParLevel();
		i++;
		Token t = p.getToken(i);
		// Optional TOK_KEY token right after the start is skipped.
		if (t.getToken() == Tokenizer.TOK_KEY) {
			i++;
			t = p.getToken(i);
		}
		int match = 0;
		while (t != null && parLev <= t.getParLevel()) {
			if (i > starti) {
				// A nonzero answer means another item starts at token i, so that token is left out
				// of this one.
				match = dip.getFather().getDbItem().parseMatchInside(parLev, dip.getFather(), p, i, this);
				if (match != 0) {
					break;
				}
			}
			i++;
			t = p.getToken(i);
		}
		dip.addSource(p.toList(starti, i));
		return -i;
	}

}
