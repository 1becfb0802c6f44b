/*
 * Handles HSQLDB views. dump reads definitions from information_schema.views as "name:create view
 * ..." lines, which the parser matches by CREATE VIEW. rephrase splits each parsed view into a
 * header and a CODE child holding the original tokens. normalizeFinal stores an MD5 sum of that
 * code and, when the zdzo table exists, a zdzo row. genDiffAlter writes create, alter and drop
 * scripts from these items. postAlter dumps and parses a changed view again to build an update of
 * its stored MD5.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Code;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.process.Process;
import se.fenlelia.habanero.migration.util.CollectionReader;
import se.fenlelia.habanero.migration.util.CollectionWriter;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class HsqldbView extends View {

	private static Logger log = Logger.getLogger(HsqldbView.class.getName());
	private static Matcher itsMatcher = new Matcher();
	static {
		// create view
		itsMatcher.addTokens(0, new int[] {Tokenizer.TOK_CREATE, Tokenizer.TOK_VIEW});
	}

	public HsqldbView(se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
	}

	public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item) {
		// code[0] is read without a length check, so a CODE child, such as rephrase creates, must
		// exist.
		DbItemParse<? extends DbItem> code[] = item.findDown(Code.class, 1);
		// Flag 2 on the view or its code only marks a candidate; when a diff item exists,
		// MD5.diffMd5Sum decides whether the view really changed.
		boolean changed = item.isAlterDiff(2) || code[0].isAlterDiff(2);
		if (changed) {
			changed = false;
			if (item.getDiffItem() == null) {
				changed = true;
			} else {
				changed = MD5.diffMd5Sum(item, "VIEW", item.getName(), null);
			}
		}
		if (changed || item.isAlterDiff(4)) { // Alter/create
			int colsPos[] = Token.findParent(item.getTokenSource(), 0);
			// The number of comma-separated entries in the first parenthesized group sets the
			// number of placeholder columns; with three columns the body is "select 0,0,0 from
			// information_schema.system_tables where 1 = 0", which yields no rows.
			List<Long> cols = Token.splitComma(colsPos[0], colsPos[1], item.getTokenSource());
			// placeholder select with one constant per column
			StringBuilder sb = new StringBuilder("select ");
			for (int i = 0; i < cols.size(); i++) {
				if (i > 0)
					sb.append(',');
				sb.append("0");
			}
			sb.append(" from information_schema.system_tables where 1 = 0");
			Tokenizer tk = item.getTokenizer();
			// HSQLDB's alter view takes no column list.
			List<Token> tok = item.getTokenSource();
			// The alter text is made of the header tokens before and after that column list,
			// leaving out the parentheses and columns.
			String alter = "alter " + tk.toStringAll(tok.subList(0, colsPos[0] - 1), 259) + " "
					+ tk.toStringAll(tok.subList(colsPos[1] + 1, tok.size()), 259);
			// At order 3 the view is created from its full source or altered with the placeholder
			// body; at order 12 it is altered again, this time with the real body from the CODE
			// child.
			gen.write(item, 3, null, (item.isAlterDiff(4) ? "create " + item.getSource() : alter) + '\n' + sb.toString() + '\n' + gen.getRunDelimiter(), null, 0);

			String sort = item.getDbItem().getGenAlterSort(item, 12);
			// The three order-12 writes share one sort key; the alter header is tagged "2", the
			// body "5" and the delimiter "8".
			gen.write(item, 12, sort, alter, "2", 0, 28);

			gen.write(item, 12, sort, gen.getRunDelimiter(), "8", 0);
			gen.write(code[0], 12, sort, code[0].getTokenizer().toStringAll(code[0].getTokenSource(), 259), "5", 0);
		}
		if (item.isAlterDiff(1)) { // drop
			gen.write(item, 536870924, null, "drop view " + item.getName() + '\n' + gen.getRunDelimiter(), null, 0);
		}
	}

	/**
	 * Reads the altered view back from the database, strips and parses it into theDb, and returns
	 * an update that stores the parsed MD5 in zdzo's extrainfo; when no view or no MD5 item
	 * results, a message goes to error and null is returned, and theDb is cleared before
	 * returning.
	 */
	public String postAlter(DatabaseConnection c, DatabaseParse theDb, String item[], PrintWriter error) throws SQLException {
		// The view name is the last element of item.
		String viewName = item[item.length - 1];

		Database db = getDatabase();
		Parser p = new Parser(db);

		DbItem dbView = db.getDbItemClass("VIEW");
		List<String> res = new ArrayList<String>();
		dbView.dump(theDb, c, new String[] { viewName }, res);
		CollectionReader rdr = new CollectionReader(res.iterator());

		try {
			List<String> stripped = new ArrayList<String>();
			PrintWriter pr = new PrintWriter(new CollectionWriter(stripped));
			// The dumped lines go through Process.strip before the parser reads them.
			Process.strip(new BufferedReader(rdr), pr, 1, false, null);
			pr.flush();
			rdr = new CollectionReader(stripped.iterator());

			p.setStream(new BufferedReader(rdr), null);
			db.parseStatement(theDb, p, null, false, null,error, false);
		} catch (IOException e) {
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		DbItemParse<? extends DbItem> view = theDb.findDownId(View.class, viewName, 1);
		String sql = null;
		if (view != null) {
			DbItemParse<? extends DbItem> md5[] = view.findDown(MD5.class, 1);
			if (md5.length > 0) {
				// Single quotes in the view name are doubled for the SQL literal, so O'X becomes
				// 'O''X'.
				sql = "update zdzo set extrainfo = " + md5[0].getTokenSource().get(0).getOrgValue() + " where type = 'VIEW' and baseobject = '" + viewName.replace("'", "''") + "' and subobject is null";
			} else {
				error.println("no md5 " + viewName);
			}
		} else {
			error.println("no view created for " + viewName);
		}

		theDb.clear(true);
		return sql;
	}

	public  int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
		return 134217848;
	}
	
	public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
		gen.write(item, getGenSrcOrder(item), null, "create " + item.getSource(), "2", 0);
		// The closing ";" is written separately from the create statement, at its own order and
		// tagged "9".
		gen.write(item, 134217918, null, ";", "9", 0);
	}

	/*
	 * Adds one "viewname:create view ..." statement per view to res
	 */
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
		ResultSet rs = null;
		try {
			StringBuilder sb = new StringBuilder();
			String schemaName = database.getSchemaName();
			StringBuilder sql = new StringBuilder();
			sql.append("select a.table_name, a.view_definition, a.check_option");
			sql.append(" from information_schema.views a");
			sql.append(" where 1 = 1");
			sql.append("  and a.table_schema = ?");
			// DbItem.getSqlDumpObjects adds the name filter for the requested objects, and
			// DbItem.setArg binds its values from parameter 2 on, after the schema name at 1.
			sql.append("  and ").append(DbItem.getSqlDumpObjects("a.table_name", object));
			sql.append(" order by 1, 2");

			c.prepareStatement(sql.toString());
			c.setString(1, schemaName);
			DbItem.setArg(c, object, 2);
			rs = c.execute();
			// The next row is fetched before the current line is added, and the loop ends when no
			// row is left; an empty result adds nothing to res.
			boolean exists = rs.next();
			while (exists) {
				sb.setLength(0);
				String viewName = rs.getString(1);
				String viewDef = rs.getString(2);
				String checkOpt = rs.getString(3);
				
				sb.append(viewName);
				sb.append(':');
				sb.append("create view ");
				sb.append(viewName);
				sb.append(" as ");
				sb.append(viewDef);
				// Only a check_option of CASCADED adds "with check option"; any other value adds
				// nothing.
				if ("CASCADED".equalsIgnoreCase(checkOpt)) {
					sb.append(" with check option");
				}
				sb.append(';');
				exists = rs.next();
				res.add(sb.toString());
			}
		} finally {
			// rs is closed even when the query or a read fails.
			if (rs != null)
				rs.close();
		}
	}

	public boolean rephrase(DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		// Removes a leading CREATE token (TOK_CREATE), so the header starts with VIEW.
		if (tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
			tok.remove(0);
		}
		log.fine(ip.getTokenizer().toString(tok));
		DbItemParse<? extends DbItem> code = ip.getDatabase().getDbItem().getDbItemClass("CODE").createDbItemParse(ip);
		// fixView builds the new header from tok, so it must run before tok is cleared; the old
		// tokens become the CODE child's source, and tok then holds only the header.
		List<Token> createTok = fixView(ip, tok);
		code.addSource(tok);
		tok.clear();
		tok.addAll(createTok);
		return true;
	}

	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		if(tok == null) return;
		// Because rephrase removed CREATE, token 0 is VIEW and token 1 is the view name, which
		// becomes both name and id.
		Token t = tok.get(1);
		t.setIsIdentifier(true);
		ip.setName(t.getNormalizedValue());
		ip.setId(t.getNormalizedValue());
		ip.setOutputFormat(256);
	}

	public void normalizeFinal(DbItemParse<? extends DbItem> ip) {
		DbItemParse<? extends DbItem>[] md5a = ip.findDown(MD5.class, 1);
		DbItemParse<? extends DbItem> md5;
		// A single existing MD5 child is reused; with none, or with more than one, a new generated
		// MD5SUM child is created.
		if (md5a.length == 1) {
			md5 = md5a[0];
		} else {
			md5 = getDatabase().getDbItemClass("MD5SUM").createDbItemParse(ip);
			md5.setGenerated('9');
		}

		MD5Sum md5sum = new MD5Sum();
		DbItemParse<? extends DbItem> code[] = ip.findDown(Code.class, 1);
		if (code.length > 0) {
			// The sum covers only the CODE child's source, so a change to the header alone leaves
			// it unchanged; without a CODE child nothing is appended before getMD5.
			md5sum.append(code[0].getSource());
		}
		String md5txt = md5sum.getMD5();
		md5.addSource(ip.getTokenizer().setTokenFromString(md5txt));

		DbItemParse<? extends DbItem> zdzoTab = ip.getDatabase().findDownId(Table.class, getDatabase().TABLE_ZDZO, 1);
		// A zdzo row for the view, carrying the same MD5 text, is generated only when the database
		// holds the zdzo table.
		if (zdzoTab != null) {
			DbItemParse<? extends DbItem> viewMd = ReferenceMetadata.insertIntoZdzo(ip, "VIEW", null, ip.getName(), null, md5txt, false);
			viewMd.setGenerated('9');
		}
	}

	public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
		Token t = p.getToken(i);
		int parLev = dip.getParseStartToken().getParLevel();

		int starti = i;
		// Tokens are taken from the start index until parseMatchInside, called at the start
		// token's parenthesis level, returns 2 or the tokens run out; that range is saved as the
		// view's source, and the stop index is returned negated.
		while (t != null && parseMatchInside(parLev, dip, p, i, this) != 2) {
			i++;
			t = p.getToken(i);
		}
		dip.addSource(p.toList(starti, i));
		return -i;
	}

	public static void doc(PrintWriter wr) {
		View.doc(wr, Databases.HSQLDB.getName(), null);
	}

}
