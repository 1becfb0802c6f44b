/*
 * Handles an engine-info item in parsed schema source. parseMatchStart accepts a token list only
 * when its first token has one specific code, and parseSave then copies exactly three tokens into
 * the item's source. rephrase drops that leading code token and moves the next token's normalized
 * value into the id, and normalize copies the id into the name. genDiffSrc writes the item back as
 * an #engineinfo line, while dump and genDiffAlter produce nothing.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;

public abstract class EngineInfo extends DbItem {

	public EngineInfo(Database theDb) {
		super(theDb, "ENGINE", "EngineInfo");
	}

	@Override
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
	}

	@Override
	public int getSort() {
		return 20;
	}

	@Override
	public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item) {
	}

	@Override
	public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
		// Evaluates to 0x10000014, with 0x10 in the top byte and 0x14 below. FileRevision writes
		// its #revision line with the same order.
		return 0x10 << 24 | 0x14;
	}

	@Override
	public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
		// rephrase moved the variable name to the id (and normalize to the name): it is written
		// back before the value.
		gen.write(item, getGenSrcOrder(item), null, "#engineinfo " + item.getName() + " " + item.getTokenizer().toStringAll(item.getTokenSource(), 263), null, 0);
	}

	@Override
	public boolean rephrase(DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		if (tok.get(0).getToken() == 0x1800100f)
			tok.remove(0);
		// The first token becomes the id only when at least two tokens remain, so a lone token
		// stays as source and the id stays unset.
		if (tok.size() > 1) {
			ip.setId(tok.get(0).getNormalizedValue());
			tok.remove(0);
		}
		return true;
	}

	@Override
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
		ip.setName(ip.getId());
	}

	@Override
	public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
		if (p.get(0).getToken() == 0x1800100f)
			return 0;
		return -2;
	}

	@Override
	public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
		for (int ii = 0; ii < 3; ++ii, ++i) { // keep the first three tokens as source
			dip.addSource(p.getToken(i));
		}
		// Returns the index past the copied tokens, negated: with i = 5, tokens 5, 6 and 7 are
		// added and -8 is returned.
		return -i;
	}
}
