/*
 * Handles SQL Server synonyms. Parsing matches "create" plus a keyword token and keeps a fixed run
 * of tokens as the item's source, and normalize names the item from the token after the keyword
 * once rephrase has stripped "create". Alter output writes a create statement when diff flag 6 is
 * set and a drop statement when flag 3 is set; source output writes the create text ending in ";".
 * dump reads each synonym and its base object from sys.synonyms for the database's current schema
 * and adds one create line per synonym.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Synonym;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerSynonym extends Synonym {

	/**
	 * Pattern id 0 holds two tokens, which parseSave uses as its base length.
	 */
	private static Matcher itsMatcher = new Matcher();
	static {
		// CREATE SYNONYM temp.Table1 FOR TestServer.AdventureWorks.Person.Address ;
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, 16777222 });
	}

	public SqlServerSynonym(final Database theDb) {
		super(theDb);
	}

	@Override
	public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
		if (item.isAlterDiff(6)) {
			gen.write(item, 3, null, "create " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
		}
		if (item.isAlterDiff(3)) {
			gen.write(item, 536870915, null, "drop synonym " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
		}
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		return 134217848;
	}

	@Override
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
		gen.write(item, getGenSrcOrder(item), null, "create " + item.getSource() + ";", null, 0);
	}

	@Override
	public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
		ResultSet rs = null;
		try {
			final String dbName = database.getDatabaseName();
			final String schemaName = database.getSchemaName();
			final StringBuilder sql = new StringBuilder();
			sql.append("select a.name, a.base_object_name");
			sql.append("  from ").append(dbName).append(".sys.synonyms a");
			// The schema is matched by name through the first parameter, while the database name
			// is inserted into the SQL text.
			sql.append("  join ").append(dbName).append(".sys.schemas b on a.schema_id = b.schema_id and ? = b.name");
			sql.append("  where 1 = 1");
			// getSqlDumpObjects adds the object filter, and setArg binds its values starting at
			// parameter 2, after the schema name.
			sql.append("  and ").append(getSqlDumpObjects("a.name", object));
			c.prepareStatement(sql.toString());
			c.setString(1, schemaName);
			setArg(c, object, 2);
			rs = c.execute();
			while (rs.next()) {
				final String aSyn = rs.getString(1);
				final String baseObject = rs.getString(2);
				// Each line is keyed by the synonym name before the colon, e.g. "S1:create synonym
				// S1 for X;".
				res.add(aSyn + ":create synonym " + aSyn + " for " + baseObject + ";");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		final List<Token> tok = ip.getTokenSource();
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
			tok.remove(0);
		}
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
		final List<Token> tok = ip.getTokenSource();
		tok.get(1).setIsIdentifier(true);
		ip.setName(tok.get(1).getNormalizedValue());
		ip.setId(ip.getName());
	}

	@Override
	public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i2, final int matchedId, final PrintWriter error) throws IOException, ParseException {
		// The source is the two matched tokens plus three more, extended by two when the token
		// right after them is a point; e.g. with i2 = 10 token 15 is checked, and if it is a point
		// tokens 10 to 17 are kept and -17 is returned.
		int sz = itsMatcher.get(matchedId).length + 3;
		Token t = p.getToken(i2 + sz);
		if (t.getToken() == Tokenizer.TOK_POINT)
			sz += 2;
		dip.addSource(p.toList(i2, i2 + sz));
		return -(i2 + sz);
	}

}
