/*
 * Handles MySQL stored functions from parsing to dump. Parsing starts on a FUNCTION token, and
 * saving is handed to MySqlCodeAttrib together with the code, attribute and comment sub-items. For
 * alter scripts a function is created with a stub body that returns null, and MySqlCode.diffCode
 * then brings the body up to date. Source output and dumps wrap the create statement between
 * delimiter defineCode lines. sameSource makes the return types of both sides comparable before
 * the base comparison runs.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.IOException;
import java.io.PrintWriter;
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
import se.fenlelia.habanero.migration.db.Function;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlFunction extends Function {
	private final Matcher itsMatcher = new Matcher();
	private final List<DbItem> itsSubItems;
	private final List<DbItem> itsCodeItems;

	public MySqlFunction(final Database theDb) {
		super(theDb);
		// A statement is recognized as a function when its first token is FUNCTION.
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_FUNCTION });

		itsSubItems = new ArrayList<DbItem>();
		addParseDbItem(itsSubItems, "CODEATTRIB");
		addParseDbItem(itsSubItems, "COMMENT");

		itsCodeItems = new ArrayList<DbItem>();
		addParseDbItem(itsCodeItems, "CODE");
	}

	@Override
	public boolean subObjectChanged(DbItemParse<? extends DbItem> ip) {
		return MySqlCode.codeObjectChanged(ip);
	}

	@Override
	public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> loop) {
		if (loop.isAlterDiff(6)) {
			// The old function is dropped unless isAlterDiff(4) holds, and the stub create always
			// follows.
			if (!loop.isAlterDiff(4))
				gen.write(loop, 3, null, "drop function " + loop.getName() + "\n" + gen.getRunDelimiter(), "0", 0);
			String cattrib = MySqlCode.getAttribute(loop, MySqlCodeAttrib.class);
			// Any code attributes go between the header and the placeholder body.
			gen.write(loop, 3, null, "create " + loop.getSource() + '\n' + (cattrib.length() > 0 ? cattrib + "\n" : "") + "begin\n\treturn null;\nend;\n" + gen.getRunDelimiter(), "1", 0);
		}
		MySqlCode.diffCode(gen, loop, 13, "function");
	}

	/**
	 * The returned type is rephrased as a column's datatype is, so "returns int" is the same as a
	 * database's "returns int(11)".
	 */
	@Override
	public boolean sameSource(DbItemParse<? extends DbItem> theOld, DbItemParse<? extends DbItem> theNew) {
		// Each side is rephrased using the other side's database version, so both end up in the
		// same datatype form.
		rephraseReturns(theNew.getDatabase().getDatabaseVersion(), theOld);
		rephraseReturns(theOld.getDatabase().getDatabaseVersion(), theNew);
		return super.sameSource(theOld, theNew);
	}

	private void rephraseReturns(String version, DbItemParse<? extends DbItem> item) {
		List<Token> tok = item.getTokenSource();
		int returns = Token.find(tok, 0, Tokenizer.TOK_RETURNS);
		if (version != null && returns >= 0)
			((MySqlColumn) getDatabase().getDbItemClass("COL")).rephraseDatatype(version, tok.subList(returns + 1, tok.size()), item.getTokenizer());
	}

	@Override
	public int getGenSrcOrder(DbItemParse<? extends DbItem> loop) {
		return 134217848;
	}

	@Override
	public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> loop) {
		// The create statement is wrapped in a custom delimiter so that semicolons inside the body
		// do not end it.
		gen.write(loop, 134217848, null, "delimiter defineCode", "1", 0);
		gen.write(loop, 134217848, null, "create " + loop.getSource(), "2", 0);
		gen.write(loop, 134217918, null, "defineCode\ndelimiter ;\n", "9", 0);
	}

	@Override
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
		Object[] objs = null;

		ResultSet rs = null;
		try {
			// With no explicit names given, every function reported by show function status is
			// dumped, taking its name from column two.
			if (object != null && object.length != 0) {
				objs = object;
			} else {
				List<String> v = new ArrayList<String>();
				c.prepareStatement("show function status");
				rs = c.execute();
				while (rs.next()) {
					v.add(rs.getString(2));
				}
				objs = v.toArray();
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		try {
			for (int i = 0; i < objs.length; i++) {
				// Body lines are keyed from 10010 upward, which leaves 10000 and 10001 free for
				// the header lines added after the body.
				long ii = 10;
				try {
					c.prepareStatement("show create function " + objs[i]);
					rs = c.execute();
					while (rs.next()) {
						String s = rs.getString(3);
						// A null definition gives a single error line in place of the body.
						if (s == null) {
							res.add(objs[i] + "/" + (10000 + ii++) + ":#error Not enough permissions to read mysql.func;");
						} else {
							String[] s2 = s.split("\n");
							for (int j = 0; j < s2.length; j++) {
								res.add(objs[i] + "/" + (10000 + ii++) + ":" + s2[j]);
							}
						}
					}
					res.add(objs[i] + "/" + (10000 + 0) + ":-- Function " + objs[i]);
					res.add(objs[i] + "/" + (10000 + 1) + ":" + "delimiter defineCode");
					// The trailer continues the same counter, so with a three-line body it is
					// keyed at 10013 and 10014.
					res.add(objs[i] + "/" + (10000 + ii++) + ":" + "defineCode");
					res.add(objs[i] + "/" + (10000 + ii++) + ":" + "delimiter ;");
				} catch (SQLException e) {
					// A function with error code 1305 is skipped without output, and any other SQL
					// error stops the dump.
					if (e.getErrorCode() == 1305) {
						continue;
					}
					throw e;
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	@Override
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		if (tok == null)
			return;
		// Token one follows FUNCTION and is the name, and the id is the name alone.
		tok.get(1).setIsIdentifier(false);
		ip.setName(tok.get(1).getNormalizedValue());
		ip.setId(ip.getName());
	}

	@Override
	public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
		return MySqlCodeAttrib.parseSaveBaseItem(dip, p, i, matchedId, itsCodeItems, itsSubItems, error);
	}

}
