/*
 * Handles MySQL triggers: it recognizes a trigger statement, collects its tokens, names the item
 * from the token after TOK_TRIGGER, and splits off the table named after TOK_ON into a separate
 * TAB item. For output, the create statement is wrapped in a delimiter change so semicolons in the
 * body stay inside one statement. dump reads existing triggers over a connection with show
 * triggers. Change checks and alter generation go to MySqlCode.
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
import se.fenlelia.habanero.migration.db.Trigger;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class MySqlTrigger extends Trigger {

	private final Matcher itsMatcher;
	/**
	 * Holds only the CODE item class; parseItems returns this same list.
	 */
	private final List<DbItem> itsTriggerItems = new ArrayList<DbItem>();	
	
	public MySqlTrigger(Database theDb) {
		super(theDb);
		itsTriggerItems.add(theDb.getDbItemClass("CODE"));
		itsMatcher = new Matcher();
		// A trigger statement starts with token TOK_TRIGGER followed by an identifier.
		itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_TRIGGER, Tokenizer.TOKEN_VAR });
	}

	@Override
	public boolean subObjectChanged(DbItemParse<? extends DbItem> item) {
		return MySqlCode.codeObjectChanged(item);
	}
	
	@Override
	public void genDiffAlter(GenAlter gen, DbItemParse<? extends DbItem> item) {
		MySqlCode.diffCode(gen, item, 14, "trigger");
	}
	
	@Override
	public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
		return 134217768;
	}

	/**
	 * Writes three parts under one order: a switch to the delimiter defineCode, the stored source
	 * prefixed with create, and then defineCode followed by a return to the semicolon delimiter.
	 */
	@Override
	public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
		final int ord = getGenSrcOrder(item);
		gen.write(item, ord, null, "delimiter defineCode", "1", 0);
		gen.write(item, ord, null, "create " + item.getSource(), "2", 0);
		gen.write(item, ord, null, "defineCode\ndelimiter ;\n", "9", 0);
	}

	@Override
	public void dump(DatabaseParse database, DatabaseConnection c, String[] object, List<String> res)
			throws SQLException {
		ResultSet rs = null;
		try {
			c.prepareStatement("show triggers");
			rs = c.execute();
			while (rs.next()) {
				final String trigName = rs.getString(1);
				// Columns are read by position: 1 name, 2 event, 3 table, 4 statement, 5 timing.
				final String timing = rs.getString(5);
				final String event = rs.getString(2);
				final String table = rs.getString(3);
				final String statement = rs.getString(4);
				res.add(trigName + "/0" + ":" + "delimiter defineCode");
				res.add(trigName + "/4/" + ":" + "create trigger " + trigName + " " + timing + " " + event + " on "
						+ table + " for each row");
				final String s2[] = statement.split("\n");
				// Each body line gets a four-digit index: for i = 7, Integer.toString(10007) is
				// 10007, and substring(1) gives 0007.
				for (int i = 0; i < s2.length; i++)
					res.add(trigName + "/5/" + Integer.toString(10000 + i).substring(1) + ":" + s2[i]);
				res.add(trigName + "/8" + ":" + "defineCode");
				res.add(trigName + "/9" + ":" + "delimiter ;");
			}
		} finally {
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * The token list must not be empty. If there is an ON token, a token must follow it, and that
	 * token is taken as the table name. A TAB item built from it is marked processed before moveTo
	 * is called, and every path returns true.
	 */
	@Override
	public boolean rephrase(DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		
		// A leading token TOK_CREATE is removed so the token indexes below hold.
		if (tok.get(0).getToken() == Tokenizer.TOK_CREATE)
			tok.remove(0);
		// a body without begin may end in a semicolon before the run delimiter, as MySqlCode drops
		if (tok.get(tok.size() - 1).getToken() == Tokenizer.TOK_SEMICOLON)
			tok.remove(tok.size() - 1);
		
		int iOn = Token.find(tok, 0, Tokenizer.TOK_ON);
		if (iOn < 0)
			return true;
		
		// The table name is the token right after token TOK_ON.
		++iOn;
		DbItemParse<? extends DbItem> tab = 
			getDatabase().getDbItemClass("TAB").createDbItemParse(ip.getDatabase());
		tab.setIsProcessed();
		tok.get(iOn).setIsIdentifier(true);
		tab.setId(tok, iOn, iOn + 1);
		
		// Moving tokens to table
		ip.moveTo(tab);
	
		return true;
	}
	
	@Override
	public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
		List<Token> tok = ip.getTokenSource();
		
		if (tok == null)
			return;

		// Index 1 holds the trigger name only once a leading CREATE is gone, as rephrase removes
		// it. That leaves TOK_TRIGGER at index 0, as the matcher expects.
		tok.get(1).setIsIdentifier(true);
		ip.setId(tok, 1, 2);
		ip.setName(tok, 1, 2);
	}
	
	@Override
	public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father,
			Map<Integer, Object> theExpected) {
		return itsMatcher.match(p, theExpected);
	}
	
	@Override
	public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip) {
		return itsTriggerItems;
	}
	
	@Override
	public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
			throws IOException, ParseException {
		int starti = i;
		// Collects source tokens up to token TOK_BEGIN, the run delimiter or the end of input; a body
		// without token TOK_BEGIN ends at the run delimiter and stays in the trigger's own source.
		for (Token t = p.getToken(i); t != null && t.getToken() != Tokenizer.TOK_BEGIN && !dip.getDatabase().isExecute(t); t = p.getToken(i))
			++i;
		final List<Token> tokens = p.toList(starti, i);
		dip.addSource(tokens);
		// The rest is parsed into dip's items only when the scan stopped at TOK_BEGIN or at the
		// end of input, not at the run delimiter.
		if (p.getToken(i) == null || !dip.getDatabase().isExecute(p.getToken(i)))
			i = p.parse(i, dip, error);
		return -i;
	}
	
	@Override
	public boolean parseUseDefaultEnd() {
		return false;
	}
}
