/*
 * Handles MySQL GRANT statements: parseMatchStart and parseSave collect a grant's tokens from a
 * script, rephrase rewrites them into one canonical grant per privilege, object and user, and
 * normalize derives the grant's id and can move it under a generated table item. genDiffSrc and
 * genDiffAlter then write grant and revoke statements, ordered by getGenSrcOrder and
 * getGenAlterSort. dump reads grants from a live server by first collecting user@host pairs from
 * the mysql privilege tables for the schema, then running SHOW GRANTS for each pair.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Function;
import se.fenlelia.habanero.migration.db.Grant;
import se.fenlelia.habanero.migration.db.Procedure;
import se.fenlelia.habanero.migration.db.UserPassword;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlGrant extends Grant {

	public MySqlGrant(Database theDb) {
		super(theDb);
	}

	@Override
	public String getGenAlterSort(DbItemParse<? extends DbItem> item, int order) {
		// The father's sort key is computed first and this grant's id is appended after a slash,
		// so each grant sorts next to the object it belongs to.
		return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/" + item.getId();
	}

	@Override
	public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item) {
		DbItemParse<? extends DbItem> father = item.getFather();
		Tokenizer tk = item.getTokenizer();
		List<Token> tok = item.getTokenSource();
		// Grants that isSystemGrant detects get a separate order value from grants on plain
		// objects.
		int order = 15;
		if (isSystemGrant(tok))
			order = 1342177304;
		// fixUserInGrant only replaces tokens in place with set, so this TO index is still valid
		// when the revoke rewrites it below.
		int iTo = Token.find(tok, 0, Tokenizer.TOK_TO); // TO
		fixUserInGrant(item);
		// Grants whose father is a procedure or function are never written as a grant here, only
		// possibly revoked.
		if (!(father.getDbItem() instanceof Procedure) && !(father.getDbItem() instanceof Function))
			if (item.isAlterDiff(6)) {
				gen.write(item, order, null, "grant " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
			}
		// This edits the item's own token list. A USAGE grant grants nothing to revoke, so after
		// the grant-option tokens are stripped it is revoked as GRANT OPTION instead, giving
		// revoke GRANT OPTION ... FROM user.
		if (item.isAlterDiff(3) && !item.isGenerated()) {
			tok.set(iTo, tk.setTokenFromKeyword(Tokenizer.TOK_FROM)); // TO becomes FROM
			if (item.getTokenSource().get(0).getToken() == MySqlTokenizer.TOK_USAGE) {
				eatGrantOption(tok);
				tok.set(0, tk.setTokenFromKeyword(Tokenizer.TOK_GRANT));
				tok.add(1, tk.setTokenFromKeyword(Tokenizer.TOK_OPTION));
			}
			// Setting this bit gives the revoke an order value distinct from the grant's.
			gen.write(item, order | 0x20000000, null, "revoke " + tk.toString(tok) + "\n" + gen.getRunDelimiter(), null, 0);
		}
	}

	/**
	 * Scans the tokens after TO and turns the first bare % host into a string token, so the host
	 * wildcard prints quoted.
	 */
	public static void fixUserInGrant(DbItemParse<? extends DbItem> item) {
		List<Token> tok = item.getTokenSource();
		for (int iTo = Token.find(tok, 0, Tokenizer.TOK_TO), iHost = iTo + 1; iHost < tok.size(); iHost++) {
			Token t = tok.get(iHost);
			if (t.getValue().equals("%")) { // host wildcard is written as a string
				Tokenizer tk = item.getTokenizer();
				t = tk.setTokenFromString(t.getValue());
				tok.set(iHost, t);
				break;
			}
		}
	}

	@Override
	public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
		if (isSystemGrant(item.getTokenSource()))
			return 268435517;
		return 134217736;
	}

	private boolean isSystemGrant(List<Token> tok) {
		// No ON clause, or an object qualified with a schema name
		int iOn = Token.find(tok, 0, Tokenizer.TOK_ON);
		// True when there is no ON, or when ON is followed by a name and a point. For "select on
		// db . t to u", ON is at 1 and token 3 is the point, so true; for "select on t to u",
		// token 3 is TO. rephrase strips the own-schema qualifier, so a remaining qualifier names
		// some other schema.
		return iOn < 0 || iOn + 2 < tok.size() && tok.get(iOn + 2).getToken() == Tokenizer.TOK_POINT;
	}

	@Override
	public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
		gen.write(item, getGenSrcOrder(item), null, "grant " + item.getSource() + ";", null, 0);
	}

	@Override
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
		// Used as a set of user@host keys; a user listed in several privilege tables is dumped
		// only once.
		Map<String, Object> users = new HashMap<String, Object>();
		String schema = database.getSchemaName();
		ResultSet rs = null;
		try {
			c.prepareStatement("select User, Host from mysql.db where Db = ? union " +
				"select User, Host from mysql.procs_priv where Db = ? union " +
				"select User, Host from mysql.tables_priv where Db = ?");
			c.setString(1, schema);
			c.setString(2, schema);
			c.setString(3, schema);
			rs = c.execute();
			while (rs.next())
				users.put(rs.getString(1) + '@' + rs.getString(2), null);
		} catch (SQLException e) {
			// On a read failure, only this error line is added and no grants are dumped.
			res.add("0grants:#error Not enough permissions to read table " +
					"mysql.db or mysql.procs_priv or mysql.tables_priv;");
			return;
		} finally {
			if (rs != null)
				rs.close();
		}

		for (String user : users.keySet()) {
			// An anonymous user key such as @localhost splits into an empty user name and the
			// host.
			String[] auser = user.split("@");
			grantsForUser(c, database, auser[0], auser[1], res);
		}
	}

	public void grantsForUser(DatabaseConnection c, DatabaseParse theDb, String user, String host, List<String> res) throws SQLException {
		long offset = 990000000;
		String schema = theDb.getSchemaName();
		Tokenizer tk = getDatabase().getTokenizer();
		ResultSet rs = null;
		try {
			// User and host are bound as parameters, not spliced into the statement text.
			c.prepareStatement("show grants for ? @?");
			c.setString(1, user);
			c.setString(2, host);
			rs = c.execute();
			while (rs.next()) {
				String s = rs.getString(1);
				// The grantee is quoted as the source writes it, ''@'%', where MariaDB writes
				// ``@`%`.
				int to = s.indexOf(" TO ");
				// Only the part from TO onward is requoted, so backticked object names before TO
				// stay as they are.
				if (to >= 0)
					s = s.substring(0, to) + s.substring(to).replace('`', '\'');
				// For the anonymous user, SHOW GRANTS can return grants on other schemas, so a
				// grant is kept only when the name after ON equals this schema. Grants without ON
				// are kept.
				if (user.length() <= 0) {
					// Check if grant is for schema ...
					List<Token> grant = Parser.parse(tk, s);
					int iOn = Token.find(grant, 0, Tokenizer.TOK_ON);
					if (iOn > 0) {
						if (!schema.equals(grant.get(iOn + 1).getValue()))
							continue;
					}
				}
				// Each line has the form offset:statement;.
				res.add(offset + ":" + s + ";");
			}
		} finally {
			if (rs != null)
				rs.close();
		}
	}

	@Override
	public boolean rephrase(DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		// The leading GRANT is dropped so the token list starts with the privileges.
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_GRANT)
			tok.remove(0);
		int iOn = Token.find(tok, 0, Tokenizer.TOK_ON);
		// For ON FUNCTION or ON PROCEDURE, the index steps past the keyword so the name check
		// below looks at the schema or object name.
		if (iOn > 0) {
			switch (tok.get(iOn + 1).getToken()) {
			case Tokenizer.TOK_FUNCTION:
			case Tokenizer.TOK_PROCEDURE:
				iOn++;
			}
			// Only this database's own qualifier is removed: "on mydb . t" becomes "on t", while
			// other schemas keep theirs.
			if (tok.get(iOn + 2).getToken() == Tokenizer.TOK_POINT && tok.get(iOn + 1).getValue().equals(ip.getDatabase().getSchemaName())) {
				tok.remove(iOn + 1); // remove database name and dot 
				tok.remove(iOn + 1);
			}
		}
		ip.setName(tok, 1, 1); // Set name on first
		iOn = Token.find(tok, 0, Tokenizer.TOK_ON); // find again, after set name
		if (iOn >= 0) {
			iOn++;
			switch (tok.get(iOn).getToken()) {
			// The TABLE keyword is dropped, as a table is the default object kind.
			case Tokenizer.TOK_TABLE:
				tok.remove(iOn);
				break;
			}
		}
		// Move Grant option to end
		Tokenizer tk = ip.getTokenizer();
		// The grant-option clause is taken out here and appended at the end of every grant
		// produced below.
		boolean grantOption = eatGrantOption(tok);
		List<Token> grantOptionTok = new ArrayList<Token>();
		if (grantOption) {
			grantOptionTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_WITH));
			grantOptionTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_GRANT));
			grantOptionTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_OPTION));
		}
		List<Token> privs = new ArrayList<Token>();
		List<Token> objects = new ArrayList<Token>();
		List<Token> users = new ArrayList<Token>();
		splitGrant(tok, privs, objects, users);
		for (int i = 0; i < users.size(); i++) {
			Token t = users.get(i);
			if (t.getToken() == Tokenizer.TOK_IDENTIFIED) {
				break;
			}
		}
		// An entry at index 1 exists only for a comma list, so three nulls mean a single
		// privilege, object and user, and the item is rewritten in place.
		List<Token> p = Grant.get(privs, 1);
		List<Token> o = Grant.get(objects, 1);
		List<Token> u = Grant.get(users, 1);
		DbItemParse<? extends DbItem> father = ip.getFather();
		Token grant = tk.setTokenFromKeyword(Tokenizer.TOK_GRANT);
		Token on = tk.setTokenFromKeyword(Tokenizer.TOK_ON);
		Token to = tk.setTokenFromKeyword(Tokenizer.TOK_TO);
		if (p == null && o == null && u == null) {
			p = Grant.get(privs, 0);
			o = Grant.get(objects, 0);
			u = Grant.get(users, 0);
			// The grantee becomes a generated USER item; createUser also strips any IDENTIFIED BY
			// password from u.
			createUser(ip, u);
			// A plain USAGE grant without grant option adds nothing beyond the user, so the grant
			// item itself is removed.
			if (p.get(0).getToken() == MySqlTokenizer.TOK_USAGE && !grantOption) {
				ip.remove();
				return true;
			}
			List<Token> idTok = ip.getTokenSource();
			idTok.clear();
			Token ton = tk.setTokenFromKeyword(Tokenizer.TOK_ON);
			Token tto = tk.setTokenFromKeyword(Tokenizer.TOK_TO);
			idTok.addAll(p);
			idTok.add(ton);
			idTok.addAll(o);
			idTok.add(tto);
			idTok.addAll(u);
			if (grantOption) {
				if (p.get(0).getToken() == MySqlTokenizer.TOK_USAGE) {
					idTok.addAll(grantOptionTok);
				} else {
					DatabaseParse db = ip.getDatabase();
					DbItemParse<? extends DbItem> grantOpt = Database.Factory.createDbItemParse(db.getDbItem().getDbItemClass("GRANT"), father);
					idTok = grantOpt.getTokenSource();
					idTok.add(grant);
					idTok.add(tk.setTokenFromKeyword(MySqlTokenizer.TOK_USAGE));
					idTok.add(ton);
					idTok.add(tk.setTokenFromString("*"));
					idTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_POINT));
					idTok.add(tk.setTokenFromString("*"));
					idTok.add(tto);
					idTok.addAll(u);
					idTok.addAll(grantOptionTok);
				}
			}
		} else {
			// One grant per object, user and privilege
			o = Grant.get(objects, 0);
			// The outer loop runs once with a null object when there is no ON clause. "select,
			// insert on t to a, b" yields four new grants, each starting with GRANT, and the
			// original item is then removed.
			for (int i = 0; i == 0 || o != null; i++, o = Grant.get(objects, i)) {
				for (int ii = 0; (u = Grant.get(users, ii)) != null; ii++) {
					for (int iii = 0; (p = Grant.get(privs, iii)) != null; iii++) {
						DbItemParse<? extends DbItem> g = ip.getDbItem().createDbItemParse(father);
						g.addSource(grant);
						g.addSource(p);
						if (o != null) {
							g.addSource(on);
							g.addSource(o);
						}
						g.addSource(to);
						g.addSource(u);
						g.addSource(grantOptionTok);
					}
				}
			}
			ip.remove();
		}
		return true;
	}

	@Override
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		List<Token> privs = new ArrayList<Token>();
		List<Token> objects = new ArrayList<Token>();
		List<Token> users = new ArrayList<Token>();
		splitGrant(tok, privs, objects, users);
		if (objects.size() > 0) {
			boolean isFunc = objects.get(0).getToken() == Tokenizer.TOK_FUNCTION || objects.get(0).getToken() == Tokenizer.TOK_PROCEDURE;
			// Grants on * . * are removed from the item tree.
			if (!isFunc && "*".equals(objects.get(0).getValue()) && objects.size() > 2 && ".".equals(objects.get(1).getValue())
					&& "*".equals(objects.get(2).getValue())) {
				ip.remove();
				return;
			}
			// The id range covers token 0 for a plain object, or the name after the FUNCTION or
			// PROCEDURE keyword. A point widens it to the whole list, so "db . t" gives 0 to 3.
			// Object tokens are flagged as identifiers except in function and procedure grants.
			int startId = 0;
			int endId = 1;
			if (isFunc)
				endId++;
			for (int i = 0; i < objects.size(); i++) {
				if (objects.get(i).getToken() == Tokenizer.TOK_POINT)
					endId = objects.size();
				else
					objects.get(i).setIsIdentifier(!isFunc);
			}
			if (isFunc)
				startId++;
			if (generateItems) {
				DbItemParse<? extends DbItem> father = ip.getFather();
				// A grant directly under the database is moved under a generated TAB item carrying
				// the object's id.
				if (father.getDbItem() instanceof Database) {
					DbItemParse<? extends DbItem> obj = Database.Factory.createDbItemParse(ip.getDatabase().getDbItem().
							getDbItemClass("TAB"), father);
					obj.setGenerated('9'); // Generated by grant parse
					obj.setId(objects, startId , endId);
					ip.moveTo(obj);
					if (isDbaGrant(ip)) {
						createGrantToView((DatabaseParse)father, users);
					}
				}
			}
		}
		// The id is the privilege text, a semicolon, then the user token values joined without
		// spaces.
		List<Token> p = Grant.get(privs, 0);
		List<Token> u = Grant.get(users, 0);
		ip.setOutputFormat(520);
		Token.mark(Tokenizer.MARK_USER, u, 0, u.size());
		Tokenizer tk = ip.getTokenizer();
		StringBuilder sb = new StringBuilder();
		sb.append(tk.toString(p));
		sb.append(';');
		for (Token t : u)
			sb.append(t.getValue());
		ip.setId(sb.toString());
	}

	public void createUser(DbItemParse<? extends DbItem> ip, List<Token> tok) {
		// When IDENTIFIED and its next token match the password pattern, the last token goes into
		// a USER_PASS item, and every token from IDENTIFIED on is removed from the caller's list.
		int i = Token.find(tok, 0, Tokenizer.TOK_IDENTIFIED);
		DbItemParse<? extends DbItem> password = null;
		if (i >= 0) {
			if (UserPassword.getMatcherIdentified().match(tok.subList(i, i + 2), null) >= 0) {
				password = getDatabase().getDbItemClass("USER_PASS").createDbItemParse(null);
				password.setId("");
				password.getTokenSource().add(tok.get(tok.size() - 1));
				while (tok.size() > i)
					tok.remove(i);
			}
		}
		// The user item is built from the remaining grantee tokens under the database, with the
		// password item moved under it.
		DbItemParse<? extends DbItem> user = getDatabase().getDbItemClass("USER").createDbItemParse(ip.getDatabase());
		List<Token> utok = user.getTokenSource();
		utok.addAll(tok);
		if (password != null)
			password.moveTo(user);
	}

	@Override
	public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
		// Only a lone GRANT token starts a match; otherwise 271 is recorded as expected and -2 is
		// returned.
		if (p.size() == 1 && p.get(0).getToken() == Tokenizer.TOK_GRANT)
			return 0;
		if (theExpected != null)
			theExpected.put(271, null);
		return -2;
	}

	@Override
	public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i,
			int matchedId, PrintWriter error) throws IOException, ParseException {
		int starti = i;
		int parLev = dip.getParseStartToken().getParLevel();
		Token t = p.getToken(i);
		// Tokens are consumed while the father reports them as still inside this statement, so the
		// saved source ends at the first token it does not claim.
		while (t != null && dip.getFather().getDbItem().
				parseMatchInside(parLev, dip.getFather(), p, i, this) == 0) {
			t = p.getToken(++i);
		}
		dip.addSource(p.toList(starti, i));
		return -i; // Move parser forward
	}

	public static void createGrantToView(DatabaseParse father, List<Token> user) {
		// Generates SELECT ON the view variable TO the given user tokens as a grant under the
		// database.
		DbItemParse<? extends DbItem> grant = Database.Factory.createDbItemParse(father.getDbItem().getDbItemClass("GRANT"), father);
		grant.setGenerated('9');
		Tokenizer tk = father.getTokenizer();
		List<Token> grantTok = grant.getTokenSource();
		grantTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_SELECT));
		grantTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
		grantTok.add(tk.setTokenFromVar(father.getDatabaseItem().VIEW_ZDZO));
		grantTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_TO));
		grantTok.addAll(user);
	}
}
