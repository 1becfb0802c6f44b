/*
 * Models a MySQL CREATE USER statement for migration. parseMatchStart recognises CREATE USER
 * through the shared static matcher. parseSave collects the statement's tokens, including an
 * optional @host, and rephrase strips the keywords so that normalize can turn the rest into the
 * item's name and id. genDiffAlter and genDiffSrc write "grant usage" statements that carry the
 * password from a UserPassword child. postAlter reads a live user's grants back to build an update
 * of the stored password MD5 in the zdzo table.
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
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.User;
import se.fenlelia.habanero.migration.db.UserPassword;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlUser extends User {

	/**
	 * Pattern id 0 is the CREATE USER keyword pair; parseSave uses the matched id to look up how
	 * many tokens the pattern covered.
	 */
	private static final Matcher itsMatcher;

	static {
		itsMatcher = new Matcher();
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_USER });
	}

	/**
	 * Filled once in the constructor with the USER_PASS item class and returned as-is by
	 * parseItems, so every call shares this same list.
	 */
	private final List<DbItem> itsSchemaItems = new ArrayList<DbItem>();

	public MySqlUser(final se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
		itsSchemaItems.add(theDb.getDbItemClass("USER_PASS"));
	}

	/**
	 * @see User#genDiffAlter(GenAlter, DbItemParse)
	 */
	@Override
	public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen,
			final DbItemParse<? extends DbItem> item) {
		// Nothing is written when alter diff flag 1 is set on the item.
		if (item.isAlterDiff(1)) {
			return;
		}
		// Flag 4 counts as a change by itself; otherwise the only test is whether the first
		// password child's MD5 differs from the stored PASSWORD sum for this user name.
		boolean changed = item.isAlterDiff(4);
		DbItemParse<? extends DbItem>[] pass = item.findDown(UserPassword.class);
		if (changed == false && pass.length > 0) {
			changed = MD5.diffMd5Sum(pass[0], "PASSWORD", item.getName(), null);
		}
		// Without a password child nothing is written, even when a change was detected.
		if (changed && pass.length > 0) {
			String user = item.getName();
			// The trailing % is quoted, so bob@% becomes bob@'%'.
			if (user.endsWith("@%")) {
				user = user.substring(0, user.length() - 1) + "'%'";
			}
			((GenAlter) gen).writeUse(gen, item, 1342177305, "0");
			// The password is the normalized value of the first token of the first password child,
			// which rephrase in MySqlUserPassword has moved to the front.
			gen.write(item, 1342177305, null, "grant usage on *.* to " + user + " identified by "
					+ pass[0].getTokenSource().get(0).getNormalizedValue() + '\n' + gen.getRunDelimiter(), "1",
					0, 268435484);
		}
	}

	@Override
	public String postAlter(DatabaseConnection c, se.fenlelia.habanero.migration.db.DatabaseParse theDb, String[] item,
			PrintWriter error) throws SQLException {
		// The last element is the full user name, split at its first '@': "app@localhost" gives
		// user "app" and host "localhost". Without an '@', the host defaults to "%".
		String userName = item[item.length - 1];
		int at = userName.indexOf('@');
		String user;
		String host;
		if (at >= 0) {
			user = userName.substring(0, at);
			host = userName.substring(at + 1);
		} else {
			user = userName;
			host = "%";
		}
		List<String> res = new ArrayList<String>();
		MySqlGrant grant = (MySqlGrant) getDatabase().getDbItemClass("GRANT");
		grant.grantsForUser(c, theDb, user, host, res);
		String password = null;
		// The first grant line that contains IDENTIFIED BY and a quote after it supplies the
		// password, taken between that quote and the next one: "... IDENTIFIED BY 'abc'" gives
		// abc.
		for (String s : res) {
			int ident = s.indexOf("IDENTIFIED BY");
			if (ident < 0) {
				continue;
			}
			// should always be first after IDENTIFIED BY
			int c1 = s.indexOf('\'', ident);
			if (c1 > 0) {
				int c2 = s.indexOf('\'', c1 + 1);
				password = s.substring(c1 + 1, c2);
				break;
			}
		}
		String sql = null;
		// Only the MD5 of the password is stored, in the PASSWORD row for this user with a null
		// subobject. If no password is found, the error is printed and null is returned.
		if (password != null) {
			String schema = theDb.getSchemaName();
			MD5Sum md5 = new MD5Sum();
			md5.append(password);
			sql = "update " + schema + ".zdzo set extrainfo = '" + md5.getMD5() + '\''
					+ " where type = 'PASSWORD' and baseobject = '" + userName + "' and subobject is null";
		} else {
			error.println("no password found for " + userName);
		}
		return sql;
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		return 268435507;
	}

	@Override
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
		DbItemParse<? extends DbItem>[] pass = item.findDown(UserPassword.class);
		// A user without a password child gets no identified by clause. The statement ends with
		// ';' instead of the run delimiter used by genDiffAlter.
		gen.write(item, getGenSrcOrder(item), null, "grant usage on *.* to " + item.getName()
				+ (pass.length > 0 ? " identified by " + pass[0].getTokenSource().get(0).getNormalizedValue() : "")
				+ ";", null, 0);
	}

	@Override
	public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object,
			List<String> res) throws SQLException {
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		// Drops up to two leading keyword tokens, TOK_CREATE then TOK_USER, each only if present, then
		// retokenizes every token of type TOKEN_STRING from its value in place.
		List<Token> tok = ip.getTokenSource();
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
			tok.remove(0);
		}
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_USER) {
			tok.remove(0);
		}
		final Tokenizer tk = ip.getTokenizer();
		for (int i = 0; i < tok.size(); i++) {
			Token t = tok.get(i);
			if (t.getToken() == Tokenizer.TOKEN_STRING) {
				Token nyt = tk.setToken(t.getValue());
				tok.remove(i);
				tok.add(i, nyt);
			}
		}
		return true;
	}

	/**
	 * Normalize a create user statement.
	 */
	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		final Tokenizer tk = ip.getTokenizer();
		// After rephrase removed CREATE USER, every remaining token, for example a name plus @ and
		// host, goes into the name and id.
		String name = tk.toString(tok, 0, tok.size());
		ip.setOutputFormat(520);
		Token.mark(Tokenizer.MARK_USER, tok, 0, tok.size());
		ip.setName(name);
		ip.setId(ip.getName());
		if (generateItems) {
			// Grant-to-view items are derived from the same tokens only when items are being
			// generated.
			MySqlGrant.createGrantToView(ip.getDatabase(), tok);
		}
	}

	/**
	 * Check for same source, compare token per token by value.
	 * 
	 * @see DbItem#sameSource(DbItemParse, DbItemParse)
	 */
	@Override
	public boolean sameSource(final DbItemParse<? extends DbItem> theOld, final DbItemParse<? extends DbItem> theNew) {
		final List<Token> tOld = theOld.getTokenSource();
		final List<Token> tNew = theNew.getTokenSource();
		// Token values are compared position by position and token types are ignored, so lists of
		// different lengths never match.
		if (tOld.size() != tNew.size()) {
			return false;
		}
		for (int i = 0; i < tOld.size(); i++) {
			Token tokOld = tOld.get(i);
			Token tokNew = tNew.get(i);
			if (!tokOld.getValue().equals(tokNew.getValue())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
		return itsSchemaItems;
	}

	@Override
	public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
			Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId,
			PrintWriter error) throws IOException, ParseException {
		int parLev = dip.getParseStartToken().getParLevel();
		DbItemParse<? extends DbItem> father = dip.getFather();
		// sz starts as the pattern length, 2 for CREATE USER. If the token after the user name is
		// "@", the name, the '@' and the host are added: for CREATE USER bob @ host, sz becomes 5.
		int sz = itsMatcher.get(matchedId).length;
		// MySQL own syntax to set host
		if ("@".equals(p.getToken(i + sz + 1).getValue())) {
			sz += 3;
		}
		dip.addSource(p.toList(i, i + sz));
		// From there, p.parse handles each following piece and returns the next position, until
		// the father's parseMatchInside at the start token's parenthesis level returns 2. The
		// position reached is returned negated.
		for (i += sz; father.getDbItem().parseMatchInside(parLev, father, p, i, this) != 2; i = p
				.parse(i, dip, error)) {
		}
		return -i;
	}
}
