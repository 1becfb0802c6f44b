/*
 * Handles MySQL CREATE VIEW statements. parseSave collects tokens from VIEW onward until
 * parseMatchInside ends the statement. rephrase moves those tokens into a CODE child and replaces
 * the item's own tokens with the header produced by fixView. normalize takes the view name from
 * the second token. normalizeFinal hashes the sorted create attributes plus the code into an MD5
 * child and, if the zdzo table exists, into a VIEW row. genDiffAlter compares that digest to
 * decide what to write, and postAlter re-reads a live view to produce the update of its stored
 * digest.
 */
package se.fenlelia.habanero.migration.db.mysql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Code;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.CollectionReader;
import se.fenlelia.habanero.migration.util.CollectionWriter;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlView extends View {

	/**
	 * Used only to log the raw tokens at fine level in rephrase.
	 */
	private static Logger log = Logger.getLogger(MySqlView.class.getName());
	private static Matcher itsMatcher;

	static {
		itsMatcher = new Matcher();
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_VIEW });
	}

	public MySqlView(final se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
	}

	/**
	 * A view is changed when its code sub object has changed.
	 */
	@Override
	public boolean subObjectChanged(final DbItemParse<? extends DbItem> item) {
		return MySqlCode.codeObjectChanged(item);
	}
	/**
	 * @see View#genDiffAlter(GenAlter, DbItemParse)
	 */
	@Override
	public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen,
			final DbItemParse<? extends DbItem> item) {
		// A change is flag 2, or, unless flag 1 is set, any direct create-attribute child with
		// flag 7.
		boolean changed = item.isAlterDiff(2);
		if (changed == false && item.isAlterDiff(1) == false) {
			DbItemParse<? extends DbItem>[] attr = item.findDown(MySqlCreateAttrib.class, 1);
			for (DbItemParse<? extends DbItem> attribute : attr) {
				if (attribute.isAlterDiff(7)) {
					changed = true;
					break;
				}
			}
		}
		if (changed) {
			// An item with no diff counterpart always counts as changed. Otherwise the change
			// stands only when its MD5 differs from the stored VIEW sum.
			changed = item.getDiffItem() == null ? true : MD5.diffMd5Sum(item, "VIEW", item.getName(), null);
		}
		if (changed || item.isAlterDiff(4)) {
			// The first parenthesised group is split on commas to count columns. The placeholder
			// select gets one null per column, so three columns give "select null,null,null".
			final int[] colsPos = Token.findParent(item.getTokenSource(), 0);
			final List<Long> cols = Token.splitComma(colsPos[0], colsPos[1], item.getTokenSource());
			final StringBuilder sb = new StringBuilder("select ");
			for (int i = 0; i < cols.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append("null");
			}
			// At order 3, flag 4 writes create and anything else writes alter, in each case with
			// the placeholder select as the body.
			gen.write(item, 3, null, (item.isAlterDiff(4) ? "create " : "alter ")
					+ item.getSource() + '\n' + sb.toString() + '\n' + gen.getRunDelimiter(), null, 0);
			final Tokenizer tk = item.getTokenizer();
			List<Token> tok = item.getTokenSource();
			// The alter text, its run delimiter and the code parts share one sort key for order
			// 12. The part labels "2", "8" and 5000 plus the index keep them in sequence.
			String sort = item.getDbItem().getGenAlterSort(item, 12);
			gen.write(item, 12, sort, "alter " + tk.toStringAll(tok, 259), "2", 0, 28);
			gen.write(item, 12, sort, gen.getRunDelimiter(), "8", 0);
			final DbItemParse<? extends DbItem> code[] = item.findDown(Code.class, 1);
			for (int i = 0; i < code.length; i++) {
				gen.write(code[0], 12, sort, code[i].getTokenizer().toStringAll(
						code[0].getTokenSource(), 259), Integer.toString(5000 + i), 0);
			}
		}
		// The drop is written at its own order and does not depend on the change test above.
		if (item.isAlterDiff(1)) {
			gen.write(item, 536870924, null, "drop view " + item.getName() + '\n'
					+ gen.getRunDelimiter(), null, 0);
		}
	}

	@Override
	public String postAlter(DatabaseConnection c, se.fenlelia.habanero.migration.db.DatabaseParse theDb, String[] item,
			PrintWriter error) throws SQLException {
		// The last element is the view name. Its definition is dumped through the TAB item class,
		// stripped, and parsed into theDb, so that the view and its MD5 child can be looked up by
		// name.
		String viewName = item[item.length - 1];
		se.fenlelia.habanero.migration.db.Database db = getDatabase();
		Parser p = new Parser(db);
		DbItem tab = db.getDbItemClass("TAB");
		List<String> res = new ArrayList<String>();
		tab.dump(theDb, c, new String[] { viewName }, res);
		CollectionReader rdr = new CollectionReader(res.iterator());
		try {
			List<String> stripped = new ArrayList<String>();
			PrintWriter pr = new PrintWriter(new CollectionWriter(stripped));
			se.fenlelia.habanero.migration.process.Process.strip(new BufferedReader(rdr), pr, 1, false, null);
			pr.flush();
			rdr = new CollectionReader(stripped.iterator());
			p.setStream(new BufferedReader(rdr), null);
			db.parseStatement(theDb, p, null, false, null, error, false);
		} catch (IOException e) {
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		DbItemParse<? extends DbItem> view = theDb.findDownId(View.class, viewName, 1);
		String sql = null;
		if (view != null) {
			DbItemParse<? extends DbItem>[] md5 = view.findDown(MD5.class, 1);
			if (md5.length > 0) {
				// The original token value of the digest is placed into the statement as it is.
				sql = "update zdzo set extrainfo = " + md5[0].getTokenSource().get(0).getOrgValue()
						+ " where type = 'VIEW' and baseobject = '" + viewName + "' and subobject is null";
			} else {
				error.println("no md5 " + viewName);
			}
		} else {
			error.println("no view created for " + viewName);
		}
		// Items parsed into theDb are cleared before returning, whether or not a statement was
		// built.
		theDb.clear(true);
		return sql;
	}

	@Override
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
		return 134217848;
	}

	@Override
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
		gen.write(item, getGenSrcOrder(item), null, "create " + item.getSource(), "2", 0);
		gen.write(item, 134217918, null, ";", "9", 0);
	}

	@Override
	public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object,
			List<String> res) throws SQLException {
	}

	@Override
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		log.fine(ip.getTokenizer().toString(tok));
		// The CODE child is created before fixView runs, but it receives the token list only after
		// fixView has removed tokens from that list.
		DbItemParse<? extends DbItem> code = ip.getDatabase().getDbItem().getDbItemClass("CODE")
				.createDbItemParse(ip);
		List<Token> createTok = fixView(ip, tok);
		// addSource runs before clear, because the same list is emptied and refilled with the
		// header right after.
		code.addSource(tok);
		tok.clear();
		tok.addAll(createTok);
		return true;
	}

	@Override
	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		// A null token list leaves the item without a name or id.
		if (tok == null) {
			return;
		}
		// Index 1 is taken as the view name and marked as an identifier, so at least two tokens
		// are required.
		Token t = tok.get(1);
		t.setIsIdentifier(true);
		ip.setName(t.getNormalizedValue());
		ip.setId(t.getNormalizedValue());
		ip.setOutputFormat(256);
	}

	/**
	 * Store the MD5 sum of the view attributes and code, and register it in ZDZO when that table exists.
	 */
	@Override
	public void normalizeFinal(final DbItemParse<? extends DbItem> ip) {
		DbItemParse<? extends DbItem> md5;
		DbItemParse<? extends DbItem>[] md5a = ip.findDown(MD5.class, 1);
		// A single existing MD5 child is reused. With none, or with several, a new generated child
		// is created.
		if (md5a.length == 1) {
			md5 = md5a[0];
		} else {
			md5 = getDatabase().getDbItemClass("MD5SUM").createDbItemParse(ip);
			md5.setGenerated('9');
		}
		MD5Sum md5sum = new MD5Sum();
		DbItemParse<? extends DbItem>[] ca = ip.findDown(MySqlCreateAttrib.class, 1);
		// The attributes are put into their natural order before hashing, so the digest does not
		// follow the order in which they were found.
		Arrays.sort(ca);
		for (DbItemParse<? extends DbItem> c : ca) {
			md5sum.append(c.getSource());
		}
		DbItemParse<? extends DbItem> code[] = ip.findDown(Code.class, 1);
		// Only the first code child contributes to the digest.
		if (code.length > 0) {
			md5sum.append(code[0].getSource());
		}
		String md5txt = md5sum.getMD5();
		md5.addSource(ip.getTokenizer().setTokenFromString(md5txt));

		// The VIEW row is written only when the database holds the zdzo table. The MD5 child is
		// filled either way.
		DbItemParse<? extends DbItem> zdzoTab = ip.getDatabase().findDownId(Table.class, getDatabase().TABLE_ZDZO, 1);
		if (zdzoTab != null) {
			DbItemParse<? extends DbItem> viewMd = ReferenceMetadata.insertIntoZdzo(ip, "VIEW", null, ip.getName(),
					null, md5txt, false);
			viewMd.setGenerated('9');
		}
	}

	@Override
	public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
			Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId,
			PrintWriter error) throws IOException, ParseException {
		final int parLev = dip.getParseStartToken().getParLevel();
		Token t = p.getToken(i);
		final int starti = i;
		// Moves one token at a time until parseMatchInside returns 2 or the tokens run out. The
		// token where matching stopped is not included in the source.
		while (t != null) {
			final int match = parseMatchInside(parLev, dip, p, i, this);
			if (match != 2) {
				i++;
				t = p.getToken(i);
			} else {
				break;
			}
		}
		dip.addSource(p.toList(starti, i));
		return -i;
	}

	/**
	 * Removes the tokens of type TOK__LATIN1 after the view name, then applies the common view fix.
	 */
	@Override
	public List<Token> fixView(final DbItemParse<? extends DbItem> ip, final List<Token> vtok) {
		// The scan starts at index 2, so the first two tokens are never removed. After a removal,
		// i is decremented so that the token shifted into that position is checked too; matches at
		// 3 and 4 are both removed.
		for (int i = 2; i < vtok.size(); i++) {
			int tk = vtok.get(i).getToken();
			switch (tk) {
				case 16777219:
					vtok.remove(i);
					i--;
					break;
				default:
			}
		}
		return super.fixView(ip, vtok);
	}

	/**
	 * Write the view documentation for MySQL.
	 */
	public static void doc(final PrintWriter wr) {
		// Passes the MySQL database name and null to the shared View documentation writer.
		View.doc(wr, Databases.MYSQL.getName(), null);
	}

}
