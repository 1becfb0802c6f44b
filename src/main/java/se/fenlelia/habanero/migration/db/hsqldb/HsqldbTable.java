/*
 * Models a table for the diff tool, recognising both CREATE TABLE and ALTER TABLE statements and
 * parsing their body with the constraint and column kinds listed in itsTableItems. rephrase marks
 * ALTER TABLE items as generated with '9', and genDiffAlter skips those. compareFinal raises flag
 * 16 when any column reports flag 8, and genDiffAlter then rebuilds the table under a temporary
 * name, copies the rows and swaps the names.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Sql;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class HsqldbTable extends Table {
	private final Matcher itsMatcher;
	/**
	 * Child kinds handed to the parser through parseItems, in the order they were added.
	 */
	private final List<DbItem> itsTableItems = new ArrayList<DbItem>();

	public HsqldbTable(final Database theDb) {
		super(theDb, 2);
		itsTableItems.add(theDb.getDbItemClass("CONSTR_NAME"));
		itsTableItems.add(theDb.getDbItemClass("CONSTR_FK"));
		itsTableItems.add(theDb.getDbItemClass("CONSTR_CHECK"));
		itsTableItems.add(theDb.getDbItemClass("UNIQUE"));
		itsTableItems.add(theDb.getDbItemClass("CONDITION"));
		itsTableItems.add(theDb.getDbItemClass("CONSTR_PK"));
		itsTableItems.add(theDb.getDbItemClass("COL"));
		itsMatcher = new Matcher();
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_TABLE });
		itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_ALTER, Tokenizer.TOK_TABLE });
	}

	@Override
	public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
		// Items from ALTER TABLE statements only add to a table defined elsewhere, so they produce
		// no statements themselves.
		if (item.getGenerated() == '9')
			return;
		if (item.isAlterDiff(20)) {
			// With flag 16 the new table is built as name_dzo next to the old one; without it, it
			// takes the real name.
			final String tabName = item.getName() + (item.isAlterDiff(16) ? "_dzo" : "");
			// create the table with a placeholder column; when recreating, rows are copied and the names swapped
			final List<Token> tok = item.getTokenSource();
			final String cre = item.getTokenizer().toString(tok, 0, tok.size() - 1);
			gen.write(item, 3, null, "create " + cre + ' ' + tabName + "\n(\n\tdummydummy int\n)\n", "1", 0);
			gen.write(item, 3, null, gen.getRunDelimiter(), "9", 0);
			gen.write(item, 7, null, "alter table " + tabName + " drop column dummydummy\n" + gen.getRunDelimiter(), null, 0);
			if (item.isAlterDiff(16)) {
				// The rows are copied into name_dzo, the old table is renamed to name_dzoo, the
				// new one takes the real name, and name_dzoo is then dropped.
				gen.write(item, 8, null, "#copyTable " + item.getName() + ' ' + item.getName() + "_dzo\n" + gen.getRunDelimiter(), "111", 0);
				gen.write(item, 8, null, "alter table " + item.getName() + " rename to " + item.getName() + "_dzoo\n" + gen.getRunDelimiter(), "12", 0);
				gen.write(item, 8, null, "alter table " + tabName + " rename to " + item.getName() + "\n" + gen.getRunDelimiter(), "13", 0);
				gen.write(item, 8, null, "drop table " + item.getName() + "_dzoo\n" + gen.getRunDelimiter(), "61", 0);
				gen.write(item, 8, null, "drop table " + tabName + "\n" + gen.getRunDelimiter(), "71", 0);
				Sql.genAlter(gen, item, 8, "10", 1073741952);
				Sql.genAlter(gen, item, 8, "60", 536870912);
				Sql.genAlter(gen, item, 8, "70", 268435456);
				Sql.genAlter(gen, item, 8, "90", 33554432);
			}
		}
		// Flag 1 leads to a plain drop under order 7.
		if (item.isAlterDiff(1))
			gen.write(item, 7, null, "drop table " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
	}

	@Override
	public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
		ResultSet rs = null;
		try {
			// getSqlDumpObjects adds the name filter, and setArg binds its arguments starting at
			// index 2, after the schema bound at 1.
			c.prepareStatement("select table_name from information_schema.system_tables a where a.table_type = 'TABLE' and a.table_schem = ? and " + DbItem.getSqlDumpObjects("a.table_name", object));
			c.setString(1, database.getSchemaName());
			DbItem.setArg(c, object, 2);
			rs = c.execute();
			while (rs.next()) {
				final String tab = rs.getString(1);
				// Each table gives three keyed lines whose suffixes 000, 090 and 099 put the
				// header, the closing parenthesis and the terminator in that order.
				res.add("5/" + tab + "/000:" + "create " + "table " + tab + "(");
				res.add("5/" + tab + "/090:)");
				res.add("5/" + tab + "/099:;");
			}
		} finally {
			if (rs != null)
				rs.close();
		}
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		final List<Token> tok = ip.getTokenSource();
		if (tok == null || tok.size() == 0)
			return true;
		switch (tok.get(0).getToken()) {
		case Tokenizer.TOK_CREATE:
			tok.remove(0);
			break;
		case Tokenizer.TOK_ALTER:
			// The ALTER form is marked generated and, like CREATE, has its leading keyword
			// removed.
			ip.setGenerated('9');
			tok.remove(0);
			break;
		}
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
		final List<Token> tok = ip.getTokenSource();
		// An empty token source is left unnamed.
		if (tok.size() == 0)
			return;
		// After rephrase the name is at index 1, behind the TABLE token.
		tok.get(1).setIsIdentifier(true);
		ip.setName(tok.get(1).getNormalizedValue());
		ip.setId(ip.getName());
	}

	@Override
	public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
		// No extra parse arguments are needed beyond the ones the base Table version already
		// takes.
		return super.parseSave(dip, p, i, matchedId, null, error);
	}

	@Override
	public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
		return itsTableItems;
	}

	@Override
	public void compareFinal(final DbItemParse<? extends DbItem> item) {
		super.compareFinal(item);
		// One column with flag 8 is enough to mark the whole table with flag 16, which
		// genDiffAlter treats as a copy-and-rename rebuild.
		final DbItemParse<? extends DbItem>[] cols = item.findDown(Column.class, 1);
		for (final DbItemParse<? extends DbItem> col : cols)
			if (col.isAlterDiff(8)) {
				item.setDiff(16);
				break;
			}
	}

}
