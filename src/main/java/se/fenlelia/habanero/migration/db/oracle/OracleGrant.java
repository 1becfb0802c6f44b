/*
 * Handles Oracle grant statements: it reads them from the schema's dictionary views as text,
 * splits parsed grants into one item per privilege, object and grantee, and writes grant or revoke
 * statements for differences. Parsing starts at a lone grant keyword. parseSave collects tokens
 * until the father stops accepting them. rephrase drops a leading keyword and sets the name.
 * normalize then either gives the item an id or replaces it with one generated grant per
 * combination. rephrase and normalize edit the item's token list in place, so they must run in
 * that order. The tokens also decide whether a grant counts as a system grant, and that choice
 * picks the output order.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Grant;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleGrant extends Grant {

	public OracleGrant(final se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
	}

	@Override
	public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
		// The sort key is the father's own sort key, then a slash, then this grant's id; for
		// example, father key "T1" and id "SELECT;SCOTT" give "T1/SELECT;SCOTT".
		return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/" + item.getId();
	}

	@Override
	public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
		// System grants and object grants get different write orders, and the revoke below reuses
		// the chosen order with bit 0x20000000 set.
		int order = 15;
		if (isSystemGrant(item.getTokenSource())) {
			order = 1342177304;
		}
		if (item.isAlterDiff(6))
			gen.write(item, order, null, "grant " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
		// A #needed grant (marked dropped by the compare) is required, never revoked.
		if (item.isAlterDiff(3) && item.getGenerated() != GENERATED_NEEDED) {
			// turn "... to user" into "... from user" for the revoke
			final Tokenizer tk = item.getTokenizer();
			// A copy is edited so the item's own token list keeps its "to"; only the copy feeds
			// the revoke text.
			final List<Token> src = new ArrayList<>(item.getTokenSource());
			// The revoke reuses the grant text with its "to" token (TOK_TO) swapped, so the grantee
			// list stays as written.
			final int i = Token.find(src, 0, Tokenizer.TOK_TO);
			// This relies on a "to" token being present in the grant source, because the position
			// returned by find is used unchanged as the index.
			src.set(i, tk.setTokenFromKeyword(Tokenizer.TOK_FROM));
			// Setting bit 0x20000000 on the grant's order gives the revoke an order of its own,
			// apart from the grant written above.
			gen.write(item, order | 0x20000000, null, "revoke " + tk.toString(src) + "\n" + gen.getRunDelimiter(),
					null, 0);
		}

	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		// System grants and object grants return different source orders, so each kind is written
		// as its own group.
		if (isSystemGrant(item.getTokenSource())) {
			return 268435517;
		}
		return 134217736;
	}

	private boolean isSystemGrant(final List<Token> tok) {
		// After rephrase, "create session to u" has no "on" and is a system grant. "select on t to
		// u" has "on" at 1 and "to" at 3, so it is an object grant.
		final int onIndex = Token.find(tok, 0, Tokenizer.TOK_ON);
		// A grant counts as a system grant when it has no "on" token, or when the token two places
		// after "on" matches code TOK_POINT.
		return onIndex < 0 || onIndex + 2 < tok.size() && tok.get(onIndex + 2).getToken() == Tokenizer.TOK_POINT;
	}

	@Override
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
		// Items with alter diff flag 1 set write no source; all others are written as a grant
		// statement ending in a semicolon.
		if (!item.isAlterDiff(1)) {
			final int order = getGenSrcOrder(item);
			gen.write(item, order, null, "grant " + item.getSource() + ";", null, 0);
		}
	}


	@Override
	public String getGenXmlSort(final DbItemParse<? extends DbItem> item, int order) {
		// Grants whose father is the database itself get order 3 before the base key is built;
		// grants under any other item keep the order passed in.
		if (item.getFather().getDbItem() instanceof se.fenlelia.habanero.migration.db.Database)
			order = 3;
		return super.getGenXmlSort(item, order);
	}

	@Override
	public void dump(final DatabaseParse database, final DatabaseConnection connection, final String[] object,
					 final List<String> res) throws SQLException {
		// Collects the schema's object grants, system privileges and role grants as text lines
		// prefixed "2:". Each query first tries the dba_ view, and on SQLException it retries the
		// matching all_ or user_ view.
		ResultSet rs = null;
		try {
			try {
				connection
						.prepareStatement("select a.table_name,a.grantee,a.privilege,a.grantable "
								+ "from dba_tab_privs a "
								+ "where a.grantor = ? "
								+ "and "	+ DbItem.getSqlDumpObjects("a.table_name", object));
				// Parameter 1 is the schema name used as grantor, and the object filter arguments
				// start at parameter 2 to match the placeholders from getSqlDumpObjects.
				connection.setString(1, database.getSchemaName());
				DbItem.setArg(connection, object, 2);
				rs = connection.execute();
			} catch (final SQLException e) {
				connection
						.prepareStatement("select a.table_name,a.grantee,a.privilege,a.grantable "
								+ "from all_tab_privs a "
								+ "where a.grantor = ? "
								+ "and "	+ DbItem.getSqlDumpObjects("a.table_name", object));
				connection.setString(1, database.getSchemaName());
				DbItem.setArg(connection, object, 2);
				rs = connection.execute();
			}
			while (rs.next()) {
				final String table = rs.getString(1);
				final String priv = rs.getString(3);
				final String grantee = rs.getString(2);
				final String grantopt = rs.getString(4);
				// For example, table T1, grantee U1, privilege SELECT and grantable YES give
				// "2:grant SELECT on T1 to U1 with grant option;".
				res.add("2:grant " + priv + " on " + table + " to " + grantee
						+ ("YES".equals(grantopt) ? " with grant option" : "") + ";");

			}
			rs.close();
			try {
				connection
						.prepareStatement("select a.grantee,a.privilege "
								+ "from dba_sys_privs a "
								+ "where a.grantee = ? "
								+ "and a.privilege not in ('UNLIMITED TABLESPACE')");
				connection.setString(1, database.getSchemaName());
				rs = connection.execute();
			} catch (final SQLException e) {
				connection
						.prepareStatement("select a.username,a.privilege "
								+ "from user_sys_privs a "
								+ "where a.username = ? "
								+ "and a.privilege not in ('UNLIMITED TABLESPACE')");
				connection.setString(1, database.getSchemaName());
				rs = connection.execute();
			}
			while (rs.next()) {
				final String user = rs.getString(1);
				final String priv = rs.getString(2);
				// For example, grantee SCOTT with CREATE SESSION gives "2:grant CREATE SESSION to
				// SCOTT;".
				res.add("2:grant " + priv + " to " + user + ";");
			}
			rs.close();
			try {
				connection
						.prepareStatement("select a.grantee,a.granted_role "
								+ "from dba_role_privs a "
								+ "where a.grantee = ?");
				connection.setString(1, database.getSchemaName());
				rs = connection.execute();
			} catch (final SQLException e) {
				connection
						.prepareStatement("select a.username,a.granted_role "
								+ "from user_role_privs a "
								+ "where a.username = ?");
				connection.setString(1, database.getSchemaName());
				rs = connection.execute();
			}
			while (rs.next()) {
				final String user = rs.getString(1);
				final String priv = rs.getString(2);
				// Roles use the same line form as system privileges, so both kinds read as "grant
				// X to user;".
				res.add("2:grant " + priv + " to " + user + ";");
			}
		} catch (final SQLException e) {
			// An SQL error that is not caught by a fallback is printed to standard error. Lines
			// already added stay in res, and the finally block still closes the last result set.
			e.printStackTrace(System.err);
		} finally {
			if (rs != null)
				rs.close();
		}
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		final List<Token> tok = ip.getTokenSource();
		// Drops a leading "grant" keyword (TOK_GRANT); the name is then taken from the token at index 1
		// of what remains.
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_GRANT)
			tok.remove(0);
		ip.setName(tok, 1, 1);
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
		final List<Token> tok = ip.getTokenSource();
		final Tokenizer tk = ip.getTokenizer();
		final List<Token> privs = new ArrayList<>();
		final List<Token> objects = new ArrayList<>();
		final List<Token> users = new ArrayList<>();

		// eatGrantOption reports whether a grant option was present; when it was, the three
		// keyword tokens are rebuilt so every grant made below can append them.
		final boolean grantOption = eatGrantOption(tok);
		final List<Token> grantOptionTok = new ArrayList<>();
		if (grantOption) {
			grantOptionTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_WITH));
			grantOptionTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_GRANT));
			grantOptionTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_OPTION));
		}
		// splitGrant fills the three lists; the code below reads their groups by index with get
		// until it returns null.
		splitGrant(tok, privs, objects, users);

		List<Token> p = get(privs, 1);

		List<Token> o = get(objects, 1);
		List<Token> u = get(users, 1);
		final DbItemParse<? extends DbItem> father = ip.getFather();
		// When no list has a second group, the statement already names one privilege group, one
		// object group and one grantee group. It is kept and given an id; otherwise it is split
		// below.
		if (p == null && o == null && u == null) {
			p = get(privs, 0);
			o = get(objects, 0);
			u = get(users, 0);
			// Grantee tokens get one of two marks, chosen by whether an object group with tokens
			// is present.
			final int markUser = o != null && o.size() > 0 ? 67108869 : 67108867;
			DbItemParse<? extends DbItem> obj = father;
			if(father.getDbItem() instanceof se.fenlelia.habanero.migration.db.Database && o.size() == 1 && tk.isVar(o.get(0).getValue())) {
				// grant on a single identifier: move the grant below that table
				obj = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(ip.getDatabase()
						.getDatabaseItem().getDbItemClass("TAB"), father);
				obj.setIsProcessed();
				o.get(0).setIsIdentifier(true);
				obj.setId(o, 0, 1);
				ip.moveTo(obj);
			}
			final List<Token> idTok = new ArrayList<>();
			final Token sc = tk.setTokenFromKeyword(Tokenizer.TOK_SEMICOLON);
			idTok.addAll(p);
			idTok.add(sc);
			idTok.addAll(o);
			idTok.add(sc);
			Token.mark(markUser, u, 0);
			idTok.addAll(u);
			idTok.addAll(grantOptionTok);
			// The id is the privileges, a semicolon, then the grantees, for example
			// "SELECT;SCOTT"; the object is not part of it.
			final StringBuilder sb = new StringBuilder();
			sb.append(tk.toString(p));
			sb.append(';');
			sb.append(tk.toString(u));
			ip.setId(sb.toString());
			ip.setOutputFormat(520);
			return;
		}
		// For several groups, one new grant item is created for each object, grantee and privilege
		// combination; for example, 2 privileges, 1 object and 3 grantees give 6 items.
		final Token grant = tk.setTokenFromKeyword(Tokenizer.TOK_GRANT);
		final Token on = tk.setTokenFromKeyword(Tokenizer.TOK_ON);
		final Token to = tk.setTokenFromKeyword(Tokenizer.TOK_TO);
		int i = 0;
		o = get(objects, i);
		// The i == 0 test runs the outer loop once even without an object group, which produces
		// grants with no "on" part.
		while (i == 0 || o != null) {
			int userIndex = 0;
			u = get(users, userIndex);
			while (u != null) {
				int privIndex = 0;
				p = get(privs, privIndex);
				while (p != null) {
					final DbItemParse<? extends DbItem> g = ip.getDatabase().getDbItem()
							.getDbItemClass("GRANT").createDbItemParse(ip.getDatabase());
					g.addSource(grant);
					g.addSource(p);
					// The "on" keyword and the object are added only when the current object group
					// holds tokens.
					if (o != null && o.size() > 0) {
						g.addSource(on);
						g.addSource(o);
					}
					g.addSource(to);
					g.addSource(u);
					g.addSource(grantOptionTok);
					privIndex++;
					p = get(privs, privIndex);
				}
				userIndex++;
				u = get(users, userIndex);
			}
			i++;
			o = get(objects, i);
		}
		// The combined source item is removed once its split grants exist.
		ip.remove();
	}

	@Override
	public int parseMatchStart(final List<Token> tokens, final DbItemParse<? extends DbItem> father,
			final Map<Integer, Object> theExpected) {
		// Returns 0 only when the token list is exactly the single grant keyword, and -2 for
		// anything else.
		if(tokens.size() == 1 && tokens.get(0).getToken() == Tokenizer.TOK_GRANT)
			return 0;

		return -2;
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser parser, int i, final int matchedId,
			final PrintWriter error) throws IOException, ParseException {
		// Tokens are taken from i onward for as long as the father's parseMatchInside returns 0,
		// judged at the paren level of the grant's start token. The collected range becomes the
		// source, and the end index is returned negated.
		final int parLev = dip.getParseStartToken().getParLevel();
		final int starti = i;
		Token token = parser.getToken(i);
		while (token != null) {
			if (dip.getFather().getDbItem().parseMatchInside(parLev, dip, parser, i, this) == 0) {
				token = parser.getToken(++i);
			} else {
				break;
			}
		}
		dip.addSource(parser.toList(starti, i));
		return -i;
	}

}
