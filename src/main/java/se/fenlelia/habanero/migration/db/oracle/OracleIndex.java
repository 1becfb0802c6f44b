/*
 * Handles Oracle create index statements: it matches them at database level, reads existing
 * indexes from the dictionary, and writes create, rename and drop statements for differences.
 * Three token patterns (plain, unique, bitmap) recognise a statement. parseSave takes tokens
 * through the column list's closing paren and parses any table attributes that follow as child
 * items. rephrase moves an index declared at database level under a table item and may add a
 * tablespace attribute copied from the schema; normalize removes asc keywords and sets the id.
 * Index names are swapped for a shared placeholder when sources are compared, so a change of name
 * alone does not make them differ.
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
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Index;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleIndex extends Index {

	/**
	 * Patterns tried by parseMatchStart when the father is the database; their ids are 0, 1 and 2.
	 */
	private final Matcher itsMatcherDatabase = new Matcher();
	/**
	 * Item classes that parseSave hands to the parser for attributes after the column list; it
	 * holds only the TABATTRIB class.
	 */
	private final List<DbItem> itsTableAttrib = new ArrayList<>();


	public OracleIndex(final se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
		// create index I_TEST_IDX1 on T2 (id, f1);
		itsMatcherDatabase.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR, Tokenizer.TOK_ON,
				Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
		// create unique index I_TEST_IDX1 on T2 (id, f1);
		itsMatcherDatabase.addTokens(1, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_UNIQUE, Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR,
				Tokenizer.TOK_ON, Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
		// create <kind> index name on table (...)
		itsMatcherDatabase.addTokens(2, new int[] { Tokenizer.TOK_CREATE, OracleTokenizer.TOK_BITMAP, Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR,
				Tokenizer.TOK_ON, Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
		itsTableAttrib.add(theDb.getDbItemClass("TABATTRIB"));
	}

	@Override
	public boolean sameSource(final DbItemParse<? extends DbItem> oldItem, final DbItemParse<? extends DbItem> newItem) {
		// replace the index names with the same placeholder while comparing
		final Token t = oldItem.getTokenizer().setTokenFromKeyword(Tokenizer.TOK_NULL);
		// The token right after the first "index" keyword is treated as the name. The items' own
		// token lists are edited here and restored after the base comparison.
		final List<Token> tokOld = oldItem.getTokenSource();
		int indexOld = Token.find(tokOld, 0, Tokenizer.TOK_INDEX);
		if (indexOld >= 0) {
			indexOld++;
			tokOld.set(indexOld, t);
		}
		final List<Token> tokNew = newItem.getTokenSource();
		int indexNew = Token.find(tokNew, 0, Tokenizer.TOK_INDEX);
		if (indexNew >= 0) {
			indexNew++;
			tokNew.set(indexNew, t);
		}
		final boolean r = super.sameSource(oldItem, newItem);
		// Names are restored as new variable tokens built from getName, not from the tokens that
		// were replaced.
		if (indexOld >= 0)
			tokOld.set(indexOld, oldItem.getTokenizer().setTokenFromVar(oldItem.getName()));
		if (indexNew >= 0)
			tokNew.set(indexNew, newItem.getTokenizer().setTokenFromVar(newItem.getName()));
		return r;
	}

	@Override
	public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
		// Reports a change in any of these cases: the father has diff flag 16; flags 4 and 1 are
		// both set; flag 5 is clear and a direct table attribute has flag 6; or a virtual column
		// in the column list has flag 2. Otherwise the base class decides.
		if (item.getFather().isAlterDiff(16)) {
			return true;
		}
		if (item.isAlterDiff(4) && item.isAlterDiff(1)) {
			return true;
		}
		if(!item.isAlterDiff(5)) {
			// check the index attributes
			final DbItemParse<? extends DbItem>[] attrs = item.findDown(OracleTableAttrib.class, 1);
			for (final DbItemParse<? extends DbItem> attr : attrs) {
				if(attr.isAlterDiff(6)) {
					return true;
				}
			}
		}
		final List<DbItemParse<? extends Column>> cols = DbItem.getColumnsFromParenthes(item, 0);
		for(final DbItemParse<? extends Column> col : cols) {
			// The cast requires every column item's DbItem to be an OracleColumn.
			if(((OracleColumn)col.getDbItem()).isVirtualColumn(col) && col.isAlterDiff(2)) {
				// index on a changed virtual column
				return true;
			}
		}
		return super.dependingObjectChanged(item);
	}

	@Override
	public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
		DbItemParse<? extends DbItem> old = item.getDiffItem();
		if (!item.isAlterDiff(7)) {
			// A rename is written when a diff item exists with another name and flag 7 is clear;
			// for example, old I_A and new I_B give "alter index I_A rename to I_B".
			if(old != null && !item.getName().equals(old.getName())) {
				gen.write(item, 10, null,
					"alter index " + item.getDiffItem().getName() + " rename to " + item.getName() + "\n" + gen.getRunDelimiter(),
					"0", 0);
			}
		}
		if(!item.isGenerated()) {
			// generated indexes are not written
			final DbItemParse<? extends DbItem>[] attrs = item.findDown(OracleTableAttrib.class, 1);
			// Direct table attributes of the index, such as a tablespace clause, are appended one
			// per line after the create text.
			final StringBuilder indexAttr = new StringBuilder();
			for(final DbItemParse<? extends DbItem> p : attrs) {
				indexAttr.append('\n');
				indexAttr.append(p.getSource());
			}
			// With no diff item, old falls back to the item itself, so the drop below uses the
			// current name.
			if (old == null)
				old = item;
			if (item.isAlterDiff(6)) {
				// The create is written in two pieces keyed "1" and "9": first the statement text,
				// then the run delimiter.
				gen.write(item, 10, null,
					"create " + item.getSource() + indexAttr.toString() + "\n",
						"1", 0);
				gen.write(item, 10, null, gen.getRunDelimiter(),
					"9", 0);
			}
			if(item.isAlterDiff(1) || (item.isAlterDiff(7) && !item.getName().equals(old.getName()))) {
				// No drop is written when the father itself has flag 1 set.
				if(!item.getFather().isAlterDiff(1))
					gen.write(item, 536870922, null,
						"drop index " + old.getName() + "\n" + gen.getRunDelimiter(), null, 0);
			}
		}
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		return 134217758;
	}

	@Override
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // Generated indexes write no source. Others write the create text and then a semicolon,
        // both at the same order, keyed "1" and "9".
        if(item.isGenerated())
            return;
		final int ord = getGenSrcOrder(item);
		gen.write(item, ord, null, "create " + item.getSource(),
			"1", 0);
		gen.write(item, ord, null, ";",
			"9", 0);
	}

	@Override
	public void dump(final DatabaseParse database, final DatabaseConnection connection, final String[] object,
			final List<String> res) throws SQLException {
		ResultSet rs = null;
		try {
			// Reads one row per index column, outer-joined to the expressions so that
			// function-based columns supply their expression. Rows are ordered by index name and
			// position, so each index's columns are consecutive. Index names matching SYS_% are
			// skipped.
			connection
					.prepareStatement("select a.table_name, a.index_name, b.column_name, a.uniqueness, b.descend, "
							+ "a.index_type, a.tablespace_name, c.column_expression "
							+ "from all_indexes a "
							+ " ,all_ind_columns b " + " ,all_ind_expressions c " + "where a.owner = ? "
							+ "and a.owner = b.index_owner "
							+ "and a.index_name = b.index_name "
							+ "and b.index_owner = c.index_owner(+) "
							+ "and b.index_name = c.index_name(+) "
							+ "and b.column_position = c.column_position(+) "
							+ "and a.index_name not like 'SYS_%' "
							+ "and "	+ DbItem.getSqlDumpObjects("a.table_name", object)
							+ " order by a.index_name, b.column_position");
			connection.setString(1, database.getSchemaName());
			DbItem.setArg(connection, object, 2);
			rs = connection.execute();
			// exists tracks whether rs is on a row. Only the inner loop advances it, so the outer
			// loop never calls next itself.
			boolean exists = rs.next();
			final StringBuilder sb = new StringBuilder();
			while (exists) {
				sb.setLength(0);
				String indexName = rs.getString(2);
				final String tabName = rs.getString(1);
				final String unique = rs.getString(4);
				final String bitmap = rs.getString(6);
				final String tablespace = rs.getString(7);
				// Consumes every consecutive row with the same index name and joins their columns
				// with commas; table, uniqueness, type and tablespace come from the first row.
				while (exists && indexName.equals(rs.getString(2))) {
					if (sb.length() > 0)
						sb.append(',');
					String column;
					final String expr = rs.getString(8);
					if (expr != null) {
						// The descend flag is applied only to expressions; plain column names are
						// written without a sort order.
						if ("DESC".equals(rs.getString(5)))
							column = expr + " desc";
						else
							column = expr;
					} else
						column = rs.getString(3);
					sb.append(column);
					exists = rs.next();
				}
				// Each index gives two lines keyed table/index/100 and /101. For example, unique
				// index I1 on T1(ID) in USERS gives "T1/I1/100:create UNIQUE index I1 on T1(ID)
				// tablespace USERS" and "T1/I1/101:;".
				res.add(
						tabName
						+ "/" + indexName
						+ "/100" +
						":create "
						+ ("NONUNIQUE".equals(unique) ? "" : unique)
						+ ("BITMAP".equals(bitmap) ? " bitmap" : "")
						+ " index " + indexName + " on " + tabName + "(" + sb.toString() + ") tablespace " + tablespace);
				res.add(tabName
						+ "/" + indexName
						+ "/101" +
						":;");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

 
	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) throws ParseException {
		final List<Token> tok = ip.getTokenSource();
		final DbItemParse<? extends DbItem> father = ip.getFather();

		// The first token is dropped without being checked, so onInd counts from the token that
		// followed it.
		tok.remove(0); // create
		final int onInd = Token.find(tok, 0, Tokenizer.TOK_ON);
		if (onInd < 0)
			throw new ParseException("Missing \"on\" in index", tok.get(0), ip);

		if(father.getDbItem() instanceof Database) {
			// move the index below its table
			@SuppressWarnings("unchecked")
			final DbItemParse<Table> tab = (DbItemParse<Table>) se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(ip.getDatabase()
					.getDbItem().getDbItemClass("TAB"), ip.getFather());
			tab.setIsProcessed();
			// The table name token after "on" is marked as an identifier and becomes the id of the
			// new table item.
			tok.get(onInd + 1).setIsIdentifier(true);
			tab.setId(tok, onInd + 1, onInd + 2);
			ip.moveTo(tab);
		}
		// The name is set from the position just before "on".
		ip.setName(tok, onInd - 1, onInd);

		final DatabaseParse db = father.getDatabase();
		final DbItemParse<? extends DbItem>[] ts = OracleSchema.getSchemaAttrib(db);
		if (ts != null) {
			for (final DbItemParse<? extends DbItem> p : ts) {
				final List<Token> tok2 = p.getTokenSource();
				// Only the first schema attribute that starts with tokens TOK_DEFAULT and TOK_TABLESPACE is
				// used; it is copied as a generated table attribute of the index.
				if (tok2.size() >= 3 && tok2.get(0).getToken() == Tokenizer.TOK_DEFAULT
						&& tok2.get(1).getToken() == OracleTokenizer.TOK_TABLESPACE) {
					final DbItemParse<? extends DbItem> tabTs = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(db
							.getDbItem().getDbItemClass("TABATTRIB"), ip);
					tabTs.setGenerated('9');
					tabTs.addSource(tok2.get(1));
					tabTs.addSource(tok2.get(2));
					break;
				}
			}
		}
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) throws ParseException {
		final List<Token> tok = ip.getTokenSource();

		// remove every sort order keyword 285
		int i = Token.find(tok, 0, Tokenizer.TOK_ASC);
		// find restarts from 0 after each removal, and only asc is removed; for example, "(a asc,
		// b desc)" becomes "(a, b desc)".
		while(i >= 0) {
			tok.remove(i);
			i = Token.find(tok, 0, Tokenizer.TOK_ASC);
		}

		final int onInd = Token.find(tok, 0, Tokenizer.TOK_ON);
		if (onInd < 0)
			throw new ParseException("Missing \"on\" in index", tok.get(0), ip);
        final int [] paren = Token.findParent(tok, 0);
        ip.setId(tok, paren[0] - 1, paren[1] + 1);
	}

	@Override
	public int parseMatchStart(final List<Token> tokens, final DbItemParse<? extends DbItem> father,
			final Map<Integer, Object> theExpected) {
		// Index statements are recognised only directly under the database; elsewhere -2 is
		// returned.
		if(father.getDbItem() instanceof Database)
			return itsMatcherDatabase.match(tokens, theExpected);
		return -2;
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser parser, int i, final int matchedId,
			final PrintWriter error) throws IOException, ParseException {
		final int starti = i;
		// parLev is one above the first token's level and is compared with the level of each
		// closing paren.
		int parLev = 0;
		Token token = parser.getToken(i);
		if (token != null)
			parLev = token.getParLevel() + 1;
		final DbItem fatherItem = dip.getFather().getDbItem();
		while (token != null) {
			// Stops before the current token when the father's parseMatchInside returns 2 for it.
			if (fatherItem.parseMatchInside(parLev, dip, parser, i, this) == 2) {
				break;
			}
			// A TOK_RPAREN token at the index's own paren level ends the statement and is included
			// in the source.
			if (token.getToken() == Tokenizer.TOK_RPAREN && parLev == token.getParLevel()) {
				token = parser.getToken(++i);
				break;
			}
			token = parser.getToken(++i);
		}
		dip.addSource(parser.toList(starti, i));
		// Unless the father returns 2 for the next token, the tokens after the column list are
		// parsed as table attributes under the index, and i moves past them.
		if (token != null) {
			if (fatherItem.parseMatchInside(parLev, dip, parser, i, this) != 2) {
				// parse the following table attributes as sub items
				i = parser.parse(i, dip, itsTableAttrib, error);
			}
		}
		// The end index is returned negated, as in the grant's parseSave.
		return -i;
	}

	/**
	 * Checks whether an entry of the index column list consists of more than one token,
	 * not counting the sort order keywords.
	 *
	 * @param dip the actual index
	 * @return true if some entry of the column list has more than one token
	 */
	public boolean isFunctionBased(final DbItemParse<? extends DbItem> dip) {
		final List<Token> tok = dip.getTokenSource();
        final int [] parens = Token.findParent(tok, 0);
        // For example, "(a, b desc)" has entries of one counted token each and gives false, while
        // an entry such as "upper(a)" has several tokens and gives true.
        for(int i = parens[0]; i < parens[1]; i++) {
        	int offset = 0;
        	int end = i;
        	// Scans up to the next TOK_COMMA separator or the closing paren; tokens TOK_ASC and TOK_DESC
        	// are not counted, so "col desc" still counts as one token.
        	while(end < parens[1]) {
        		final int token = tok.get(end).getToken();
        		if(token == Tokenizer.TOK_COMMA)
        			break;
        		if (token == Tokenizer.TOK_ASC || token == Tokenizer.TOK_DESC)
        			offset++;
        		end++;
        	}
        	if(end - i - offset > 1)
        		// more than one token in this entry
        		return true;
        	// continue after the separator
        	i = end;
        }
		return false;
	}

}
