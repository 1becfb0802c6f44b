/*
 * Handles PostgreSQL CREATE SCHEMA statements. parseMatchStart matches create, a keyword and a
 * name. parseSave copies those tokens and keeps parsing until the father item reports the end of
 * the statement. rephrase drops CREATE and names the item. normalize marks the name token as a
 * schema and records it as the database's schema name. dump resolves the schema name from the live
 * database and stores it in the DatabaseParse, and the generators emit create schema statements.
 */
package se.fenlelia.habanero.migration.db.postgresql;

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

public class PostgresqlSchema extends Schema {

	private static final Logger log = Logger.getLogger(PostgresqlSchema.class.getName());

	private static final Matcher itsMatcher;

	/**
	 * The list is shared and stays empty, so no sub-items are parsed inside a schema statement.
	 */
	private static final List<DbItem> itsSchemaItems = new ArrayList<>();

	static {
		itsMatcher = new Matcher();
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, 16777217, Tokenizer.TOKEN_VAR });
	}

	public PostgresqlSchema(final Database theDb) {
		super(theDb);
		log.fine("create");
	}

	@Override
	public void genDiffAlter(final GenAlter theGen, final DbItemParse<? extends DbItem> theItem) {
		super.genDiffAlter(theGen, theItem);
		if (theItem.isAlterDiff(4)) {
			theGen.write(theItem, 1073741847, null, "create " + theItem.getSource() + '\n' + theGen.getRunDelimiter(), "2", 0);
		}
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> theItem) {
		return 268435497;
	}

	@Override
	public void genDiffSrc(final GenSrc theGen, final DbItemParse<? extends DbItem> theItem) {
		// When the item has alter diff 1, no source is written. Otherwise the create text and its
		// terminating ";" are written as separate entries at two order values.
		if (!theItem.isAlterDiff(1)) {
			theGen.write(theItem, 268435497, null, "create " + theItem.getSource(), "0", 0);
			theGen.write(theItem, 268435505, null, ";", "9", 0);
		}
	}

	@Override
	public void dump(final DatabaseParse theDatabase, final DatabaseConnection theC, final String[] theObject, final List<String> theRes) throws SQLException {
		ResultSet rs = null;
		String dumpSchemaName = theDatabase.getSchemaName();
		DatabaseConnection dumpConnection = null;
		try {
			String sql = null;
			// With a configured schema name, the query only confirms that the schema exists.
			// Without one, a new connection asks the server for its current schema.
			if (dumpSchemaName != null) {
				sql = "select a.schema_name from information_schema.schemata a where a.schema_name = ?";
				theC.prepareStatement(sql);
				theC.setString(1, dumpSchemaName);
				rs = theC.execute();
			}
			else {
				dumpConnection = new DatabaseConnection(theDatabase.getDatabaseInfo());
				sql = "select current_schema()";
				dumpConnection.prepareStatement(sql);
				rs = dumpConnection.execute();
			}
			if (rs.next()) {
				dumpSchemaName = rs.getString(1);
				// theRes may be null. In that case dump only resolves the schema name and adds no
				// lines.
				if (theRes != null) {
					theRes.add("1020:create schema " + dumpSchemaName);
					theRes.add("1029:;");
				}
			}
			// The name stays null here when the configured schema was not found or
			// current_schema() returned null. The status query's second column is then tried.
			if (dumpSchemaName == null) {
				PreparedStatement ps = null;
				try {
					ps = dumpConnection.executeDzo("status");
					if (ps != null) {
						ps.execute();
						rs = ps.getResultSet();
						if (rs.next()) {
							dumpSchemaName = rs.getString(2);
						}
					}
				}
				catch (final SQLException e) {
					// status lookup is optional
				}
				finally {
					if (rs != null) {
						rs.close();
					}
					if (ps != null) {
						ps.close();
					}
				}
			}
			// The database's schema name changes only when some lookup produced a value, so a
			// configured name survives a failed lookup.
			if (dumpSchemaName != null) {
				theDatabase.setSchemaName(dumpSchemaName);
			}
		}
		catch (final Exception e) {
			// schema dump errors are ignored
		}
		finally {
			if (rs != null) {
				rs.close();
			}
			if (dumpConnection != null) {
				dumpConnection.close();
			}
		}
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> theIP) {
		final List<Token> tok = theIP.getTokenSource();
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
			tok.remove(0);
		}
		// After CREATE is removed the tokens start "schema name", so the name is the token at
		// index 1.
		theIP.setName(tok, 1, 2);
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> theIP, final boolean theGenerateItems) {
		final List<Token> tok = theIP.getTokenSource();
		final Token t = tok.get(1);
		// The name token is marked as a schema before the database's schema name is set from its
		// raw value. Id and name are then taken from that same token.
		Token.mark(Tokenizer.MARK_SCHEMA, tok, 1);
		theIP.getDatabase().setSchemaName(t.getValue());
		theIP.setName(tok, 1, 2);
		theIP.setId(tok, 1, 1);
		theIP.setOutputFormat(520);
	}

	@Override
	public List<DbItem> parseItems(final DbItemParse<? extends DbItem> theIP) {
		return itsSchemaItems;
	}

	@Override
	public int parseMatchStart(final List<Token> theP, final DbItemParse<? extends DbItem> theFather, final Map<Integer, Object> theExpected) {
		return itsMatcher.match(theP, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> theDIP, final Parser theP, final int theStart, final int theCase, final PrintWriter theError) throws IOException, ParseException {
		// The start token's parenthesis level lets the father decide where this statement ends.
		final int parLev = theDIP.getParseStartToken().getParLevel();
		final DbItemParse<? extends DbItem> father = theDIP.getFather();
		int i = theStart;
		final int sz = itsMatcher.get(theCase).length;
		// The tokens matched by the selected pattern are copied into the item's source before the
		// rest is parsed.
		theDIP.addSource(theP.toList(i, i + sz));
		i += sz;
		// Parsing continues token group by token group until the father's parseMatchInside returns
		// 2.
		while (father.getDbItem().parseMatchInside(parLev, father, theP, i, this) != 2) {
			i = theP.parse(i, theDIP, theError);
		}
		return -i;
	}

	@Override
	public String getSqlSource() {
		// A minimal schema statement in the tool's source format.
		return "#needed\n" + "create schema sch;\n";
	}

}
