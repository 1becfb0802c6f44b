/*
 * Catches a line the parser cannot otherwise place and turns it into an error item.
 * parseMatchStart only considers tokens in column 1 and matches one code token. parseSave consumes
 * tokens until the database reports that a new item starts there. If the span did not begin with
 * that code token, parseSave also appends a message listing the tokens given earlier through
 * setExpected. normalize builds an id from the file name and line, and genDiffSrc writes two
 * --ERROR lines, one with the position and one with the token text.
 */
package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

// class is also a child of database to catch unexpected syntax
public class Error extends DbItem {
	private static final Matcher itsMatcher = new Matcher();
	static {
		itsMatcher.addTokens(0, new int[] { 0x18001008 });
	}

	private Collection<Integer> itsExpected;

	public Error(Database theDb) {
		super(theDb, "ERROR", "Error");
	}

	@Override
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
	}

	@Override
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		ip.setLineCol();
		String id = ip.getFilename() + ";" + (10000 + ip.getLine());
		ip.setName(tok, 0, 0);
		ip.setId(id);
		ip.setOutputFormat(256);
	}

	@Override
	public int getSort() {
		return 15;
	}

	@Override
	public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
		return 0x10 << 24 | 0x19;
	}

	@Override
	public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
		int order = getGenSrcOrder(item);
		String sort = getGenSrcSort(item, order);
		// The two writes differ only in the argument "0" or "1", which separates the position line
		// from the text line.
		gen.write(item, order, sort, "--ERROR:" + item.getFilename() + "(" + item.getLine() + "," + item.getColumn() + ")", "0", 0);
		gen.write(item, order, sort, "--ERROR:" + item.getTokenizer().toStringAll(item.getTokenSource(), 263) + ";", "1", 0);
	}

	@Override
	public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
		if (p.get(0).getColumn() != 1)
			return -2;
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
		int starti = i;
		Tokenizer tk = dip.getTokenizer();
		int parLev = dip.getParseStartToken().getParLevel();
		DbItemParse<? extends DbItem> bo = dip;
		// Climbs to the ancestor whose father is the Database item, so the end check below runs
		// against the top-level item that holds the error.
		while (!(bo.getFather().getDbItem() instanceof Database))
			bo = bo.getFather();
		DatabaseParse db = (DatabaseParse) bo.getFather();
		Token t = p.getToken(i);
		while (t != null) {
			// A result of 2 means a new item starts at token i, which ends the error span there.
			int match = db.getDbItem().parseMatchInside(parLev, bo, p, i, bo.getDbItem());
			if (match == 2)
				break;
			++i;
			t = p.getToken(i);
		}
		// If the very first token already starts a new item, one token is still consumed so the
		// parser always advances.
		if (starti == i)
			++i;
		dip.addSource(p.toList(starti, i));
		if (p.getToken(starti).getToken() != 0x18001008) {
			StringBuilder sb = new StringBuilder();
			sb.append(" expected" + (itsExpected.size() > 1 ? " one of" : ""));
			Iterator<Integer> iter = itsExpected.iterator();
			int ii = 0;
			while (iter.hasNext()) {
				int tok = iter.next();
				switch (tok) {
				case Tokenizer.TOKEN_STRING:
					sb.append(" a string");
					break;
				case Tokenizer.TOKEN_VAR:
					sb.append(" a variable");
					break;
				default:
					sb.append(' ');
					String value = tk.setTokenFromKeyword(tok).getValue();
					// Keyword text starting with '=' is shown with '#' in its place, so =x is
					// listed as #x.
					if (value.charAt(0) == '=') {
						sb.append('#');
						sb.append(value.substring(1));
					} else {
						sb.append(value);
					}
				}
				++ii;
			}
			// The message is stored as an extra source token, so genDiffSrc prints it after the
			// offending text.
			dip.addSource(tk.setToken(sb.toString()));
		}
		return -i;
	}

	/**
	 * parseSave reads this collection whenever the span does not start with the code token, so it
	 * has to be set before then.
	 */
	public void setExpected(Collection<Integer> expected) {
		itsExpected = expected;
	}
}
