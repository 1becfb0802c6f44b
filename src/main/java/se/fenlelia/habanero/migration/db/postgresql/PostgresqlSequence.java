/*
 * Models PostgreSQL sequences and their attribute sub-items. Parsing matches create and a keyword;
 * parseSave also takes the sequence name and then parses SEQATTR items until none match or the
 * father ends the statement. normalize sets id and name from the name token and can generate
 * default attribute items. genDiffAlter gathers the min, max and start attributes to build alter,
 * create and drop statements. dump lists the schema's sequences from pg_class and emits grant and
 * create lines, reading each sequence's settings through its own connection.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Sequence;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlSequence extends Sequence {

	private static final Matcher itsMatcher = new Matcher();

	static {
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, 16777250 });
	}

	/**
	 * Holds only the SEQATTR item class, added by the constructor. parseSave hands this list to
	 * the parser, so only attribute items can parse inside a sequence.
	 */
	private final List<DbItem> itsSubItems = new ArrayList<>();

	public PostgresqlSequence(final Database theDb) {
		super(theDb);
		addParseDbItem(itsSubItems, "SEQATTR");
	}

	@Override
	public void genDiffAlter(final GenAlter theGen, final DbItemParse<? extends DbItem> theItem) {
		final DbItemParse<? extends DbItem>[] attrs = theItem.findDown(PostgresqlSequenceAttrib.class, 1);
		DbItemParse<? extends DbItem> minValue = null;
		DbItemParse<? extends DbItem> maxValue = null;
		DbItemParse<? extends DbItem> startValue = null;
		int chgCount = 0;
		for (final DbItemParse<? extends DbItem> attr : attrs) {
			final List<Token> tok = attr.getTokenSource();
			// An attribute may start with prefix token 16777257, the same one createAttrib puts
			// before a keyword. The switch then classifies the attribute by the token after that
			// prefix.
			int kw = 0;
			if (tok.get(0).getToken() == 16777257) {
				kw++;
			}
			// Attributes other than start, min and max have no case and do not affect the alter
			// statement.
			switch (tok.get(kw).getToken()) {
				case 16777251:
					startValue = attr;
					break;
				case 16777254:
					minValue = attr;
					if (attr.isAlterDiff(2)) {
						chgCount++;
					}
					break;
				case 16777255:
					maxValue = attr;
					if (attr.isAlterDiff(2)) {
						chgCount++;
					}
					break;
			}
		}
		// Only a changed min or max value triggers the alter. A changed start value is appended
		// only alongside them, so a change to start alone writes no alter.
		if (chgCount > 0) {
			final StringBuilder sb = new StringBuilder();
			if (minValue != null) {
				sb.append(' ');
				sb.append(minValue.getSource());
			}
			if (maxValue != null) {
				sb.append(' ');
				sb.append(maxValue.getSource());
			}
			if (sb.length() > 0) {
				if (startValue != null && startValue.isAlterDiff(2)) {
					sb.append(' ');
					sb.append(startValue.getSource());
				}
				// The alter uses the same order value as create, while drop uses a different one.
				theGen.write(theItem, 3, null, "alter sequence " + theItem.getName() + sb.toString() + '\n' + theGen.getRunDelimiter(), null, 0);
			}
		}
		if (theItem.isAlterDiff(4)) {
			// getAttrib with true adds the attribute text to the created sequence. genDiffSrc
			// calls it with false.
			theGen.write(theItem, 3, null, "create " + theItem.getSource() + PostgresqlSequenceAttrib.getAttrib(theItem, true) + '\n' + theGen.getRunDelimiter(), null, 0);
		}
		if (theItem.isAlterDiff(1)) {
			theGen.write(theItem, 536870915, null, "drop sequence " + theItem.getName() + '\n' + theGen.getRunDelimiter(), null, 0);
		}
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> theItem) {
		return 134217848;
	}

	@Override
	public void genDiffSrc(final GenSrc theGen, final DbItemParse<? extends DbItem> theItem) {
		theGen.write(theItem, getGenSrcOrder(theItem), null, "create " + theItem.getSource() + PostgresqlSequenceAttrib.getAttrib(theItem, false) + ";", null, 0);
	}

	@Override
	public void dump(final DatabaseParse theDb, final DatabaseConnection theC, final String[] theO, final List<String> theR) throws SQLException {
		ResultSet rs = null;
		try {
			// The schema name is matched against pg_namespace.nspname to pick the sequences, and
			// it also qualifies the table name in the per-sequence attribute query.
			final String dumpUser = theDb.getSchemaName();
			theC.prepareStatement(
					"select a.relname, pg_get_userbyid(a.relowner), a.relacl " + " from pg_class a   " + " left join pg_namespace b on b.oid = a.relnamespace " + " where a.relkind = 'S'   "
							+ " and b.nspname = ?");
			theC.setString(1, dumpUser);
			rs = theC.execute();
			while (rs.next()) {
				final String seqName = rs.getString(1);
				final String owner = rs.getString(2);
				final String acl = rs.getString(3);
				// Grant lines are tagged with the sequence name and "/2", and the create line with
				// "/1".
				final String[] grant = PostgresqlGrant.aclsToGrant(acl, seqName, owner);
				for (final String gr : grant) {
					theR.add(seqName + "/2:" + gr + ';');
				}
				ResultSet attrRs = null;
				DatabaseConnection attrConn = null;
				try {
					// A separate connection runs the attribute query, so the statement on theC
					// that is being iterated is left untouched. The finally block closes that
					// connection for each sequence.
					attrConn = new DatabaseConnection(theDb.getDatabaseInfo());
					attrConn.prepareStatement(
							"select a.increment_by, a.cache_value, is_cycled, a.start_value, a.min_value, a.max_value from " + dumpUser + '.' + seqName + " a");
					attrRs = attrConn.execute();
					while (attrRs.next()) {
						final int increment = attrRs.getInt(1);
						final int cacheSize = attrRs.getInt(2);
						final String cycleFlag = attrRs.getString(3);
						final long lastNumber = attrRs.getInt(4);
						final BigDecimal minValue = attrRs.getBigDecimal(5);
						final BigDecimal maxValue = attrRs.getBigDecimal(6);
						// A cycle flag of "f" gives "no cycle". Any other value, including null,
						// gives "cycle".
						theR.add(seqName + "/1:create sequence " + seqName + " start with " + lastNumber + " increment by " + increment + " cache " + cacheSize
								+ ("f".equals(cycleFlag) ? " no cycle" : " cycle") + " minvalue " + minValue + " maxvalue " + maxValue + ";");
					}
				}
				finally {
					if (attrRs != null) {
						attrRs.close();
					}
					if (attrConn != null) {
						attrConn.close();
					}
				}
			}
		}
		finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> theIP) {
		final List<Token> tok = theIP.getTokenSource();
		// Removing CREATE leaves the keyword at index 0 and the sequence name at index 1, which
		// normalize relies on.
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
			tok.remove(0);
		}
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> theIP, final boolean theGenerateItems) {
		final List<Token> tok = theIP.getTokenSource();
		// The name token is marked as an identifier before its normalized value becomes both the
		// id and the name.
		tok.get(1).setIsIdentifier(true);
		theIP.setId(tok.get(1).getNormalizedValue());
		theIP.setName(theIP.getId());
		if (theGenerateItems) {
			// Four attributes are generated: three made of the prefix token plus a keyword, and
			// one keyword followed by a literal value token "1".
			createAttrib(theIP, 16777257, 16777254);
			createAttrib(theIP, 16777257, 16777255);
			createAttrib(theIP, 16777257, 16777256);
			final DbItemParse<? extends DbItem> attr = createAttrib(theIP, 16777252, -1);
			attr.addSource(theIP.getTokenizer().setTokenFromVar("1"));
		}
	}

	/**
	 * Builds a generated SEQATTR child of theIP from one or two keyword tokens. A negative
	 * theSecond means only one token. The id is the keyword after the 16777257 prefix, or else the
	 * first token.
	 */
	private static DbItemParse<? extends DbItem> createAttrib(final DbItemParse<? extends DbItem> theIP, final int theFirst, final int theSecond) {
		final Tokenizer tk = theIP.getTokenizer();
		final DatabaseParse db = theIP.getDatabase();
		final DbItemParse<? extends DbItem> attr = Database.createItem(db, "SEQATTR", theIP);
		attr.setGenerated('9');
		attr.addSource(tk.setTokenFromKeyword(theFirst));
		if (theSecond >= 0) {
			attr.addSource(tk.setTokenFromKeyword(theSecond));
		}
		if (theFirst != 16777257) {
			attr.setId(attr.getTokenSource(), 0, 1);
		}
		else {
			attr.setId(attr.getTokenSource(), 1, 2);
		}
		return attr;
	}

	@Override
	public int parseMatchStart(final List<Token> theP, final DbItemParse<? extends DbItem> theFather, final Map<Integer, Object> theExpected) {
		return itsMatcher.match(theP, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> theDIP, final Parser theP, final int theStart, final int theCase, final PrintWriter theError) throws IOException, ParseException {
		final int parLev = theDIP.getParseStartToken().getParLevel();
		int i = theStart;
		// The extra token past the matched pattern is the sequence name.
		int sz = itsMatcher.get(theCase).length + 1;
		theDIP.addSource(theP.toList(i, i + sz));
		i += sz;
		Parser.MatchInfo match = null;
		Token token = theP.getToken(i);
		// The loop ends on the last token, when the father signals the statement's end with 2, or
		// when no SEQATTR item matches the next token.
		while (token != null && theDIP.getFather().getDbItem().parseMatchInside(parLev, theDIP, theP, i, this) != 2) {
			match = theP.parseMatchStart(i, theDIP, itsSubItems, null);
			if (match.itsClass == null) {
				break;
			}
			i = theP.parse(i, theDIP, itsSubItems, theError);
			token = theP.getToken(i);
		}
		return -i;
	}

}
