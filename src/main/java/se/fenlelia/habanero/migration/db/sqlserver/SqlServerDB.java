/*
 * Handles the SQL Server "create database" item: it recognizes the item in a parsed script, names
 * and normalizes it, writes it as source and alter output, and reads the real database name back
 * from a server. The constructor registers one token pattern (create, database, a variable) with
 * the matcher. parseMatchStart tries that pattern, and parseSave copies the matched tokens and
 * parses on until the enclosing item reports the end. rephrase strips a leading create token so
 * the name sits at index 1, which normalize relies on when it hands that name to the owning
 * database. dump resolves the name and stores it back on the parsed database.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DB;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerDB extends DB {

	private final Logger log = Logger.getLogger(SqlServerDB.class.getName());
	private final Matcher itsMatcher;
	/**
	 * parseItems returns this list as the item's children, and nothing in this class adds to it,
	 * so every caller gets this one instance.
	 */
	private final List<DbItem> itsSchemaItems = new ArrayList<>();

	public SqlServerDB(final se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
		log.fine("create");
		itsMatcher = new Matcher();
		// Pattern id 0; parseSave takes the length of the matched pattern (three tokens here) as
		// the number of tokens to copy into the source.
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_DATABASE, Tokenizer.TOKEN_VAR });
	}

	@Override
	public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
		super.genDiffAlter(gen, item);
		// Extends the base output: when the item has alter diff flag 4, it is written as a create
		// statement followed by the generator's run delimiter.
		if (item.isAlterDiff(4)) {
			gen.write(item, 1342177307, null, "create " + item.getSource() + "\n" + gen.getRunDelimiter(), "1", 0);
		}
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		return 268435487;
	}

	@Override
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
		// Source is written only when alter diff flag 1 is not set: the create statement, then a
		// separate semicolon with a higher order value.
		if (!item.isAlterDiff(1)) {
			gen.write(item, 268435487, null, "create " + item.getSource(), "0", 0);
			gen.write(item, 268435495, null, ";", "9", 0);
		}
	}

	@Override
	@SuppressWarnings("resource")
	public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c,
			final String[] object, final List<String> res) throws SQLException {
		String sql;
		ResultSet rs = null;
		String dbName = database.getDatabaseName();
		// With no name on the database, the first column of the first row of the "status" query,
		// run on a separate connection, is used; a SQLException there is swallowed and dbName
		// stays null.
		if (dbName == null) {
			DatabaseConnection c2 = null;
			PreparedStatement ps = null;
			try {
				c2 = new DatabaseConnection(database.getDatabaseInfo());
				ps = c2.executeDzo("status");
				if (ps != null) {
					ps.execute();
					rs = ps.getResultSet();
					if (rs.next()) {
						dbName = rs.getString(1);
					}
				}
			} catch (final SQLException e) {
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (c2 != null) {
					c2.close();
				}
			}
		}
		try {
			// The match is case-insensitive, so the name is replaced by the server's own spelling;
			// for example, a configured "mydb" becomes "MyDb" if sys.databases stores it that way.
			sql = "select name from master.sys.databases a where 1 = 1 and upper(a.name) = upper(?)";
			c.prepareStatement(sql);
			c.setString(1, dbName);
			rs = c.execute();
			if (rs.next()) {
				dbName = rs.getString(1);
				res.add("1010:create database " + dbName);
				res.add("1019:;");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		// Stored even when no row matched, in which case it keeps the value found above, which may
		// be null.
		database.setDatabaseName(dbName);
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		// Drops a leading token TOK_CREATE so that the name sits at index 1 for setName.
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
			tok.remove(0);
		}
		// After rephrase, index 1 holds the database name, because the leading create has been
		// removed.
		ip.setName(tok, 1, 2);
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		// Assumes at least two tokens; the token at index 1 is the name, which is marked as a
		// database and also becomes the owning database's name.
		Token t = tok.get(1);
		Token.mark(Tokenizer.MARK_DATABASE, tok, 1);
		ip.getDatabase().setDatabaseName(t.getValue());
		ip.setId(tok, 1, 1);
		ip.setOutputFormat(520);
	}

	@Override
	public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
		return itsSchemaItems;
	}

	@Override
	public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error)
			throws IOException, ParseException {
		int i2 = i;
		final int parLev = dip.getParseStartToken().getParLevel();
		final DbItemParse<? extends DbItem> father = dip.getFather();
		final int sz = itsMatcher.get(matchedId).length;
		// Copies exactly the matched pattern's tokens, then keeps parsing into this item until the
		// father's parseMatchInside returns 2.
		dip.addSource(p.toList(i2, i2 + sz));
		i2 += sz;
		// skip created object
		while (father.getDbItem().parseMatchInside(parLev, father, p, i2, this) != 2) {
			i2 = p.parse(i2, dip, error);
		}
		// The next index is returned negated; for example, at i = 10 with a three-token match and
		// nothing parsed after it, i2 is 13 and -13 is returned.
		return -i2;
	}

	@Override
	public String getSqlSource() {
		return "#needed\ncreate database db;\n";
	}

}
