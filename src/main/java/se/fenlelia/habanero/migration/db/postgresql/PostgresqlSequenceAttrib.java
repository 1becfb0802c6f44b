/*
 * Represents one attribute clause of a sequence definition as a parse item under a sequence item.
 * The static matcher recognizes the clause shapes, and parseSave copies exactly the matched tokens
 * into the item's source. normalize rewrites those tokens in place into one canonical form and
 * then takes the item's id from the kind token. genDiffAlter writes an alter sequence statement
 * against the parent's name for most kinds. getAttrib joins the sources of a parent's attribute
 * children, and dump adds no rows for this kind.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlSequenceAttrib extends DbItem {

	/**
	 * Decimal text of Long.MAX_VALUE, compared in normalize against the original text of the
	 * number after kind 16777255.
	 */
	private static final String MAX_VALUE = "" + Long.MAX_VALUE;
	/**
	 * Shared by parseMatchStart and parseSave. Each id maps to a token pattern, and parseSave uses
	 * that pattern's length as the clause length, so each array must list the clause's full token
	 * sequence.
	 */
	private static final Matcher itsMatcher = new Matcher();

	static {
		// Ids 0 to 9 cover kinds 16777251, 16777252 and 16777253 followed by a number that may be
		// preceded by a minus. The first two kinds may also have TOK_WITH or TOK_BY between the
		// kind and the number.
		itsMatcher.addTokens(0, new int[] { 16777251, Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(1, new int[] { 16777251, Tokenizer.TOK_MINUS, Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(2, new int[] { 16777251, Tokenizer.TOK_WITH,
				Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(3, new int[] { 16777251, Tokenizer.TOK_WITH, Tokenizer.TOK_MINUS,
				Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(4, new int[] { 16777252, Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(5, new int[] { 16777252, Tokenizer.TOK_MINUS, Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(6, new int[] { 16777252, Tokenizer.TOK_BY,
				Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(7, new int[] { 16777252, Tokenizer.TOK_BY, Tokenizer.TOK_MINUS,
				Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(8, new int[] { 16777253, Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(9, new int[] { 16777253, Tokenizer.TOK_MINUS, Tokenizer.TOKEN_NUMBER });
		// Ids 10 to 17 allow prefix 16777257 before kinds 16777254, 16777255 and 16777256. The
		// prefixed forms carry no number, the bare 16777254 and 16777255 forms take a possibly
		// negative number, and 16777256 stands alone.
		itsMatcher.addTokens(10, new int[] { 16777257, 16777254 });
		itsMatcher.addTokens(11, new int[] { 16777254, Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(12, new int[] { 16777254, Tokenizer.TOK_MINUS,
				Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(13, new int[] { 16777257, 16777255 });
		itsMatcher.addTokens(14, new int[] { 16777255, Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(15, new int[] { 16777255, Tokenizer.TOK_MINUS,
				Tokenizer.TOKEN_NUMBER });
		itsMatcher.addTokens(16, new int[] { 16777256 });
		itsMatcher.addTokens(17, new int[] { 16777257, 16777256 });
	}

	public PostgresqlSequenceAttrib(final se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb, "SEQATTR", "SequenceAttribute");
	}

	@Override
	public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database,
			final DatabaseConnection c, final String[] object,
			final List<String> res) throws SQLException {
	}

	@Override
	public int getGenSrcOrder(
			final DbItemParse<? extends DbItem> item) {
		return 0x08000082;
	}

	@Override
	public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen,
			final DbItemParse<? extends DbItem> item) {
		// Only items with alter difference bit 2 produce output; every other item returns without
		// writing.
		if (!item.isAlterDiff(2))
			return;
		final List<Token> tok = item.getTokenSource();
		// kw is the index of the kind token: 0 normally, or 1 when the clause starts with prefix
		// 16777257.
		int kw = 0;
		if (tok.get(0).getToken() == 16777257)
			kw++;
		// Kinds 16777251, 16777254 and 16777255, with or without the prefix, write nothing here.
		// Any other kind writes the parent name and clause source, e.g. parent s1 gives "alter
		// sequence s1 " plus the clause text, followed by the run delimiter.
		switch (tok.get(kw).getToken()) {
		case 16777251:
		case 16777254:
		case 16777255:
			break;

		default:
			final DbItemParse<? extends DbItem> father = item.getFather();
			gen.write(
					item,
					3,
					null,
					"alter sequence " + father.getName() + ' '
							+ item.getSource() + '\n' + gen.getRunDelimiter(),
					null,
					0);
		}
	}

	@Override
	public void normalize(
			final DbItemParse<? extends DbItem> ip,
			final boolean generateItems) {
		// Clauses that differ only in optional words or in the rewritten default values end up
		// with the same token list and therefore the same id.
		final List<Token> tok = ip.getTokenSource();
		final Tokenizer tk = ip.getTokenizer();
		int kw = 0;
		Token t = tok.get(0);
		if (t.getToken() == 16777257) {
			kw++;
			t = tok.get(kw);
		}
		// default minimum and maximum values are rewritten to their "no" form
		switch (t.getToken()) {
		// Drops the optional TOK_WITH token after the kind token. The index used is 1, which equals kw
		// + 1 only when no prefix is present.
		case 16777251:
			if (tok.get(kw + 1).getToken() == Tokenizer.TOK_WITH)
				tok.remove(1);
			break;
		case 16777254:
			// Only an unprefixed 16777254 whose number is written exactly as 1 is rewritten. The
			// number is dropped and 16777257 is inserted in front, and kw moves to 1 so the id
			// still starts at the kind token. Text such as 01 or -1 is left unchanged because the
			// check compares the original text.
			if (kw <= 0 && "1".equals(tok.get(1).getOrgValue())) {
				tok.remove(1);
				tok.add(0, tk.setTokenFromKeyword(16777257));
				kw++;
			}
			break;
		case 16777255:
			// Same rewrite for an unprefixed 16777255 whose number's original text equals
			// MAX_VALUE exactly.
			if (kw <= 0 && MAX_VALUE.equals(tok.get(1).getOrgValue())) {
				tok.remove(1);
				tok.add(0, tk.setTokenFromKeyword(16777257));
				kw++;
			}
			break;
		case 16777252:
			// Drops the optional TOK_BY token so forms with and without it get the same id.
			if (tok.get(kw + 1).getToken() == Tokenizer.TOK_BY)
				tok.remove(kw + 1);
			break;
		}
		ip.setId(tok, kw, kw + 1);
	}

	@Override
	public int parseMatchStart(final List<Token> p,
			final DbItemParse<? extends DbItem> father,
			final Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip,
			final Parser p, final int i, final int matchedId,
			final PrintWriter error) throws IOException, ParseException {
		final int starti = i;
		int ii = i;
		// The clause length is the matched pattern's token count. For example, id 3 spans four
		// tokens (kind, TOK_WITH, minus, number), so the range from i to i+4 is copied.
		final int sz = itsMatcher.get(matchedId).length;
		ii += sz;
		dip.addSource(p.toList(starti, ii));
		// Returns the position after the clause, negated: starting at 10 with id 3 returns -14.
		return -ii;
	}

	@Override
	public int getSort() {
		return 2;
	}

	/**
	 * Joins the source of each item returned by findDown for this class at level 1, each preceded
	 * by a space, so two children give " a b". With onlyChanges set, only children with alter
	 * difference bit 6 are included. Returns an empty string, not null, when none qualify.
	 */
	public static String getAttrib(
			final DbItemParse<? extends DbItem> dip,
			final boolean onlyChanges) {
		final DbItemParse<? extends DbItem>[] attr = dip
				.findDown(PostgresqlSequenceAttrib.class, 1);
		StringBuilder attrib = null;
		for (final DbItemParse<? extends DbItem> attribItem : attr)
			if (!onlyChanges || attribItem.isAlterDiff(6)) {
				if (attrib == null)
					attrib = new StringBuilder();
				attrib.append(' ');
				attrib.append(attribItem.getSource());
			}
		if (attrib == null)
			return "";
		return attrib.toString();
	}
}
