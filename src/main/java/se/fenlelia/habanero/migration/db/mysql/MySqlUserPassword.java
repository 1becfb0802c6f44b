/*
 * Handles the IDENTIFIED BY 'password' clause inside a MySQL user statement. The matcher accepts
 * IDENTIFIED BY followed by a string, and parseSave keeps exactly those tokens. rephrase removes
 * the two keywords so that the password string comes first. normalize marks the string and, when
 * generating items, adds a generated MD5SUM child holding its digest. normalizeAfterSubstitute
 * records that digest as a PASSWORD row in zdzo, keyed by the parent user's name. The generation
 * and dump methods write nothing; MySqlUser reads the password token from this item instead.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.db.UserPassword;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlUserPassword extends UserPassword {

	private static final Matcher itsMatcher;

	static {
		itsMatcher = new Matcher();
		// Pattern id 0 is three tokens long: the two keywords and the string literal.
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_IDENTIFIED, Tokenizer.TOK_BY, Tokenizer.TOKEN_STRING });
	}

	public MySqlUserPassword(final se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
	}

	/**
	 * @see UserPassword#genDiffAlter(GenAlter, DbItemParse)
	 */
	@Override
	public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen,
			final DbItemParse<? extends DbItem> item) {
	}

	@Override
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
	}

	@Override
	public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object,
			List<String> res) throws SQLException {
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		return 268435508;
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		// Drops up to two leading keyword tokens, TOK_IDENTIFIED then TOK_BY, so the password value ends up
		// first.
		List<Token> tok = ip.getTokenSource();
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_IDENTIFIED) {
			tok.remove(0);
		}
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_BY) {
			tok.remove(0);
		}
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
		// The id is fixed as the empty string rather than derived from the tokens.
		ip.setId("");
		ip.setOutputFormat(520);
		// Marking starts at index 0, where rephrase left the password string.
		Token.mark(Tokenizer.MARK_PASSWORD, ip.getTokenSource(), 0);
		if (generateItems) {
			List<Token> tok = ip.getTokenSource();
			// An empty token list produces no MD5SUM child. Otherwise the digest of the first
			// token's value becomes the single source token of a new child with generated flag
			// '9'.
			if (tok.size() > 0) {
				MD5Sum md5sum = new MD5Sum();
				md5sum.append(tok.get(0).getValue());
				DbItemParse<? extends DbItem> md5 = getDatabase().getDbItemClass("MD5SUM").createDbItemParse(ip);
				md5.setGenerated('9');
				String md5txt = md5sum.getMD5();
				md5.addSource(ip.getTokenizer().setTokenFromString(md5txt));
			}
		}
	}

	/**
	 * Store the MD5 sum of the password in the table ZDZO.
	 */
	@Override
	public void normalizeAfterSubstitute(final DbItemParse<? extends DbItem> ip) {
		// Only direct MD5 children are searched, and only the first one is used. Its first token
		// is the digest text, stored against the father's name, which is the user name.
		DbItemParse<? extends DbItem>[] md5 = ip.findDown(MD5.class, 1);
		if (md5.length > 0) {
			DbItemParse<? extends DbItem> passwordMd = ReferenceMetadata.insertIntoZdzo(ip, "PASSWORD", null, ip
					.getFather().getName(), null, md5[0].getTokenSource().get(0).getValue(), false);
			passwordMd.setGenerated('9');
		}
	}

	@Override
	public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
			Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId,
			PrintWriter error) throws IOException, ParseException {
		// The source is exactly the matched tokens, three for the only pattern, and nothing after
		// them is parsed here. The position after them is returned negated.
		int sz = itsMatcher.get(matchedId).length;
		dip.addSource(p.toList(i, i + sz));
		i += sz;
		return -i;
	}
}
