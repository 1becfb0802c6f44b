/*
 * Handles HSQLDB schema statements that start with CREATE, token 16777218 and a variable.
 * normalize stores the schema's name on the database, so the last schema normalized sets it. dump
 * opens its own connection to read the current schema, and falls back to a status command when the
 * first query gives nothing. Alter and source output both write "create" plus the stored tokens,
 * each followed by a delimiter or ";".
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Schema;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

// CHECKSTYLE:OFF
public class HsqldbSchema extends Schema {

	private static final Logger log = Logger.getLogger(HsqldbSchema.class.getName());
	/**
	 * Built per instance in the constructor, unlike the static matcher of the procedure class.
	 */
	private final Matcher itsMatcher;

	public HsqldbSchema(final Database theDb) {
		super(theDb);
		log.fine("create");
		itsMatcher = new Matcher();
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, 16777218, Tokenizer.TOKEN_VAR });

	}

	@Override
	public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
		// The base class writes first. Flag 4 then adds a create statement at order 1342177303,
		// and its run delimiter goes at that order with marker "9".
		super.genDiffAlter(gen, item);
		if (item.isAlterDiff(4)) {
			gen.write(item, 1342177303, null, "create " + item.getSource(), "1", 0);
			gen.write(item, 1342177303, null, gen.getRunDelimiter(), "9", 0);
		}

	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		return 268435497;
	}

	@Override
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
		// The tokens are rendered in format 263 at order 268435497, and the ";" comes at the later
		// order 268435505.
		gen.write(item, getGenSrcOrder(item), null, "create " + item.getTokenizer().toStringAll(item.getTokenSource(), 263), "1", 0);
		gen.write(item, 268435505, null, ";", "9", 0);
	}

	@Override
	public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
		String aSchemaName = null;
		ResultSet rs = null;
		DatabaseConnection conn = null;
		try {
			// Uses a new connection built from the database info; c and object are not used. The
			// connection is closed in finally, and any failure while closing is swallowed.
			conn = new DatabaseConnection(database.getDatabaseInfo());
			try {
				conn.prepareStatement("select current_schema,count(null) from information_schema.system_tables");
				rs = conn.execute();
				// Keeps the first column of the last row. Any SQLException is ignored, which
				// leaves the name null.
				while (rs.next())
					aSchemaName = rs.getString(1);
			} catch (final SQLException e) {
			} finally {
				if (rs != null)
					rs.close();
			}
			if (aSchemaName == null) {
				// fall back to the status command
				PreparedStatement ps = null;
				try {
					// The fallback reads column 2 of the first row returned by "status", and is
					// skipped when executeDzo returns null.
					ps = conn.executeDzo("status");
					if (ps != null) {
						ps.execute();
						rs = ps.getResultSet();
						if (rs.next())
								aSchemaName = rs.getString(2);
					}
				} catch (final SQLException e) {
				} finally {
					if (rs != null)
						rs.close();
					if (ps != null)
						ps.close();
				}
			}
		} catch (final SQLException e) {
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (final Throwable e) {
				}
		}
		// If neither query finds a name, res and the database schema name are left as they were.
		if (aSchemaName != null) {
			res.add("schema:create schema " + aSchemaName);
			database.setSchemaName(aSchemaName);
		}
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		final List<Token> tok = ip.getTokenSource();
		// Guards the empty list before removing a leading CREATE.
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE)
			tok.remove(0);
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
		final List<Token> tok = ip.getTokenSource();
		// The name comes from token 1 and the id from token 0. Token 1 is marked as the schema,
		// and output format 520 is set.
		ip.setName(tok, 1, 2);
		ip.setId(tok, 0, 0);
		ip.getDatabase().setSchemaName(ip.getName());
		Token.mark(Tokenizer.MARK_SCHEMA, tok, 1);
		ip.setOutputFormat(520);
	}

	@Override
	public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
		int starti = i;
		// skip the three start tokens
		int j = i + 3;
		final int parLev = dip.getParseStartToken().getParLevel();
		Token t = p.getToken(j);
		// Parsing stops at the end of the tokens, or when the physical father's parseMatchInside
		// returns 2 for this position.
		while (t != null && dip.getPhysicalFather().getDbItem().parseMatchInside(parLev, dip, p, j, this) != 2) {
			j = p.parse(j, dip, error);
			t = p.getToken(j);
		}
		dip.addSource(p.toList(starti, j));
		starti = j + 1;
		// The source covers i up to j, and the return is -(j+1); for example i = 10 stopping at j
		// = 15 returns -16.
		return -starti;
	}

	@Override
	public String getSqlSource() {
		return "#needed\ncreate schema sch;\n";
	}
}
// CHECKSTYLE:ON
