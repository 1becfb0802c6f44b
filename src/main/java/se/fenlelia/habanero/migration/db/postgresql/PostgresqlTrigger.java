/*
 * Handles PostgreSQL trigger definitions through parsing, comparison and script output. The
 * matcher spots "create trigger <name> before|after", and parseSave gathers the tokens up to
 * EXECUTE as the item's source before handing the rest to the parser. rephrase strips "create" and
 * re-parents the trigger under the table named after ON. normalize sorts the event list and trims
 * the FOR EACH wording, so equivalent triggers get equal token lists. dump reads existing
 * definitions from pg_catalog, and script text comes from genDiffSrc and PostgresqlCode.diffCode.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Trigger;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlTrigger extends Trigger {

	private final Matcher itsMatcher;
	private final List<DbItem> itsTriggerItems = new ArrayList<>();

	public PostgresqlTrigger(se.fenlelia.habanero.migration.db.Database theDb) {
		super(theDb);
		itsMatcher = new Matcher();
		// The child item classes that p.parse may create inside a trigger; only CODE is listed.
		itsTriggerItems.add(theDb.getDbItemClass("CODE"));
		// Match id 0 is a BEFORE trigger and id 1 an AFTER trigger; only the fourth token tells
		// them apart.
		itsMatcher.addTokens(0, new int[]{Tokenizer.TOK_CREATE, Tokenizer.TOK_TRIGGER, Tokenizer.TOKEN_VAR, Tokenizer.TOK_BEFORE});
		itsMatcher.addTokens(1, new int[]{Tokenizer.TOK_CREATE, Tokenizer.TOK_TRIGGER, Tokenizer.TOKEN_VAR, Tokenizer.TOK_AFTER});
	}

	@Override
	public boolean dependingObjectChanged(DbItemParse<? extends DbItem> item) {
		// a rebuilt table (flag 16) drops its triggers with the old table, as SqlServerTrigger does
		return item.getFather().isAlterDiff(16);
	}

	@Override
	public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
		PostgresqlCode.diffCode(gen, item, 14, "trigger");
	}

	@Override
	public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
		return 0x08000028;
	}

	@Override
	public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
		int ord = getGenSrcOrder(item);
		gen.write(item, ord, null, "create "+item.getSource(), "2", 0);
		gen.write(item, ord, null, ";", "9", 0);
	}

	@Override
	public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
		ResultSet rs = null;
		try {
			String schemaName = database.getSchemaName();
			// Parameter 1 is the schema, and the object-name arguments start at index 2, in the
			// order their placeholders appear in the query.
			c.prepareStatement(
				"select a.tgname, pg_get_triggerdef(a.oid) "+
				"from pg_catalog.pg_trigger a " +
				" inner join pg_catalog.pg_class b on a.tgrelid = b.oid "+
				" inner join pg_catalog.pg_namespace c on b.relnamespace = c.oid "+
				"where 1 = 1 "+
				" and (a.tgconstrname is null or a.tgconstrname = '') "+
				" and c.nspname = ? "+
				" and "+DbItem.getSqlDumpObjects("b.relname", object));
			c.setString(1, schemaName);
			DbItem.setArg(c, object, 2);
			try {
				rs = c.execute();
			} catch(SQLException e) {
				// When the first query fails, the same query runs without the tgconstrname filter,
				// and the text test in the loop then skips constraint triggers.
				c.prepareStatement(
					"select a.tgname, pg_get_triggerdef(a.oid) "+
					"from pg_catalog.pg_trigger a " +
					" inner join pg_catalog.pg_class b on a.tgrelid = b.oid "+
					" inner join pg_catalog.pg_namespace c on b.relnamespace = c.oid "+
					"where 1 = 1 "+
					" and c.nspname = ? "+
					" and "+DbItem.getSqlDumpObjects("b.relname", object));
				c.setString(1, schemaName);
				DbItem.setArg(c, object, 2);
				rs = c.execute();
			}
			while(rs.next()) {
				String trigName = rs.getString(1);
				String src = rs.getString(2);
				// Each entry is the name, "/:" and the definition followed by a semicolon, e.g.
				// trg/:CREATE TRIGGER trg ...;
				if(!src.startsWith("CREATE CONSTRAINT TRIGGER "))
					res.add(trigName+"/"+":"+src+";");
			}
		} finally {
			if(rs != null)
				rs.close();			
		}
	}

	@Override
	public boolean rephrase(DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		if(tok.get(0).getToken() == Tokenizer.TOK_CREATE)
			tok.remove(0); // Remove create
		int iOn = Token.find(tok, 0, Tokenizer.TOK_ON);
		// Without ON the item stays under its current father, and the call still counts as done.
		if(iOn < 0)
			return true;
		++iOn;
		// A new TAB item, marked processed, takes its id from the single table-name token after ON
		// and becomes the trigger's father.
		DbItemParse<? extends DbItem> tab = getDatabase().getDbItemClass("TAB").createDbItemParse(ip.getDatabase());
		tab.setIsProcessed();
		tok.get(iOn).setIsIdentifier(true);
		// A table qualified with its schema, as the database writes it, is named after the dot.
		if (tok.size() > iOn + 2 && tok.get(iOn + 1).getToken() == Tokenizer.TOK_POINT) {
			tok.remove(iOn);
			tok.remove(iOn);
		}
		tab.setId(tok, iOn, iOn+1);
		ip.moveTo(tab);
		return true;
	}

	@Override
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		if(tok == null)
			return;
		List<Token> evt = new ArrayList<>();
		// From index 3 the event list alternates event and separator tokens; the loop steps by two
		// and stops at the first separator that is not code TOK_OR.
		for(int i = 3; i < tok.size(); ++i) {
			Token t = tok.get(i);
			evt.add(t);
			t = tok.get(++i);
			if(t.getToken() != Tokenizer.TOK_OR)
				break;
		}
		// Sorting makes "insert or update" and "update or insert" equal; the sorted events go back
		// into slots 3, 5 and 7, with the OR tokens left between them.
		Collections.sort(evt);
		for(int i = 0; i < evt.size(); ++i)
			tok.set(3+i*2, evt.get(i));
		// For example, "for each row" becomes "for row", and "for each statement" disappears.
		int iFor = Token.find(tok, 3, Tokenizer.TOK_FOR);
		if(iFor > 0) {
			int i = iFor+1;
			Token t = tok.get(i);
			// Code TOK_EACH after code TOK_FOR is dropped; if "statement" follows, both remaining tokens at
			// iFor are removed.
			if(t.getToken() == Tokenizer.TOK_EACH)
				tok.remove(i);
			t = tok.get(i);
			if(t.getToken() == PostgresqlTokenizer.TOK_STATEMENT) {
				tok.remove(iFor);
				tok.remove(iFor);
			}
		}
		// With create removed by rephrase, index 1 holds the trigger name, which serves as both id
		// and name.
		tok.get(1).setIsIdentifier(true);
		ip.setId(tok, 1, 2);
		ip.setName(tok, 1, 2);
	}

	@Override
	public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}

	@Override
	public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
		int parLev = dip.getParseStartToken().getParLevel();
		int starti = i;
		Token t = p.getToken(i);
		// Scanning stops at EXECUTE, at the end of input, or when parseMatchInside returns 2 for
		// the start token's parenthesis level.
		while(t != null && parseMatchInside(parLev, dip, p, i, this) != 2 && t.getToken() != PostgresqlTokenizer.TOK_EXECUTE) {
			++i;
			t = p.getToken(i);
		}
		dip.addSource(p.toList(starti, i));
		// The remaining tokens are parsed as CODE children, and the index p.parse returns is
		// handed back negated.
		i = p.parse(i, dip, itsTriggerItems, error);
		return -i;
	}

	@Override
	public boolean parseUseDefaultEnd() {
		// parseSave finds its own end, so the default end handling is turned off.
		return false;
	}
}
