/*
 * Models an Oracle stored procedure for the migration tool. It recognises "create procedure" and
 * "create or replace procedure" statements, stores the header up to AS or IS as source, and hands
 * the body to the parser with code items as the only allowed children. normalize strips the
 * leading keywords and uses the procedure name as both name and id. For output, genDiffSrc writes
 * the declaration and then a "/" line at a later order. genDiffAlter may first emit a stub
 * procedure and then passes the body comparison to OracleCode.diffCode.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Procedure;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleProcedure extends Procedure {
	
	private final Matcher itsMatcher;
    /**
     * Only child item class offered to the parser inside a procedure. It is filled once in the
     * constructor and returned by parseItems.
     */
    private final List<DbItem> itsProcItems = new ArrayList<DbItem>();

	public OracleProcedure(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        itsProcItems.add(theDb.getDbItemClass("CODE"));
		itsMatcher = new Matcher();
		// Cookie 0 matches "create procedure" and cookie 1 matches "create or replace procedure".
		itsMatcher.addTokens(0, new int[] {
				Tokenizer.TOK_CREATE, Tokenizer.TOK_PROCEDURE});
		itsMatcher.addTokens(1, new int[] {
				Tokenizer.TOK_CREATE, Tokenizer.TOK_OR,
				OracleTokenizer.TOK_REPLACE, Tokenizer.TOK_PROCEDURE});
	}

	public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> parseDiff) {
		// The stub with body "begin null; end;" is written at order 3, below the order 13 that is
		// passed to diffCode.
		if (parseDiff.isAlterDiff(6)) {
			// add a dummy so alter (create) works
			String plain = "create or replace " + parseDiff.getSource() + "\n"
			        + "begin\n\tnull;\nend;\n" + gen.getRunDelimiter();
			gen.write(parseDiff, 3, null, plain, "1",
			        0);
		}
		OracleCode.diffCode(gen, parseDiff, 13,
		        "procedure");
	}

    public int getGenSrcOrder(final DbItemParse<? extends DbItem> parseDiff) {
        return 134217848;
    }
	
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> parseDiff) {
        final int order = getGenSrcOrder(parseDiff);
        final String sort = getGenSrcSort(parseDiff, order);
		// The "create" keyword is prepended here because normalize removes a leading CREATE token
		// from the token source.
		final String plain = "create " + parseDiff.getSource();
		gen.write(parseDiff, order, sort, plain, "1", 0);
        // The closing "/" goes at 134217918, after the 134217848 used for the declaration, and
        // carries its own tag "9".
        gen.write(parseDiff, 134217918, null, "/", "9", 0);
	}

    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] what, final List<String> res) throws SQLException {
		// no implementation
	}

	public void normalize(final DbItemParse<? extends DbItem> parseDiff, final boolean doGlobalscope) {
		List<Token> tok = parseDiff.getTokenSource();
		// Leading token TOK_CREATE is dropped after the or-replace handling, so the procedure name always
		// lands at index 1.
		Database.eatOrReplace(tok, 1);
		if (tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
			tok.remove(0);
		}
		// For "create procedure p_x as" the name taken is the normalized value of p_x, and the
		// same string becomes the id, so two procedures with one name share an id.
		tok.get(1).setIsIdentifier(true);
        parseDiff.setName(tok.get(1).getNormalizedValue());
        parseDiff.setId(parseDiff.getName());
	}
	
	// -- implementation of DbItem
	
	@Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
	    return itsMatcher.match(p, theExpected);
	}
	
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> father) {
	    return itsProcItems;
	}
	
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser aParser, int thisToken, final int matchCookie, final PrintWriter error) throws IOException, ParseException {
        final int starti = thisToken;
        // Header tokens from the start position through the first AS or IS are stored as source.
        // Everything after them is parsed into dip, and the position parse returns is handed back
        // negated.
        Token t = aParser.getToken(thisToken);
        // Scans to the first token TOK_AS or TOK_IS; if neither appears, the scan stops at the end of
        // input.
        while (t != null && t.getToken() != Tokenizer.TOK_AS && t.getToken() != Tokenizer.TOK_IS) {
            thisToken++;
            t = aParser.getToken(thisToken);
        }
        // Steps past the AS/IS token itself, so toList includes it and parse does not receive it.
        thisToken++;
		dip.addSource(aParser.toList(starti, thisToken));
        thisToken = aParser.parse(thisToken, dip, error);
        return -thisToken;
	}
	
    /**
     * Returns false. parseSave decides where the procedure ends itself, by returning the position
     * it gets from aParser.parse.
     */
    public boolean parseUseDefaultEnd() {
	    return false;
	}
}
