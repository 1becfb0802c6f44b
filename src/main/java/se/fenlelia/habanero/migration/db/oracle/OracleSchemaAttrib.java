/*
 * Handles the default and temporary tablespace clauses of the Oracle user. Each clause is parsed
 * as exactly its three matched tokens and gets its name and id from the first two. Its sort key
 * and output order are derived from the father schema item. genDiffSrc writes the clause as a
 * continuation line of the create user statement, and genDiffAlter turns a clause flagged 6 into
 * an alter user statement for that schema.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.SchemaAttrib;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleSchemaAttrib extends SchemaAttrib {
  
  /**
   * Cookie 0 matches default tablespace <name> and cookie 1 matches temporary tablespace <name>.
   */
  private static Matcher itsMatcher = new Matcher();
  static {
    itsMatcher.addTokens(0, new int[]{Tokenizer.TOK_DEFAULT, OracleTokenizer.TOK_TABLESPACE, Tokenizer.TOKEN_VAR}); 
    itsMatcher.addTokens(1, new int[]{OracleTokenizer.TOK_TEMPORARY, OracleTokenizer.TOK_TABLESPACE, Tokenizer.TOKEN_VAR}); 
  }

	public OracleSchemaAttrib(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
	}
	
    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> ip, final int order) {
        // Nests the attribute's sort key under the father's key, separated by '/', so the clauses
        // of one schema sort together.
        return ip.getFather().getDbItem().getGenAlterSort(ip.getFather(), order) + '/' + ip.getName();
    }
    
	@Override
	public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> itemDiff) {
		DbItemParse<? extends DbItem> schema = itemDiff.getFather();
		if (itemDiff.isAlterDiff(6)) {
			// The schema name comes from the father item, giving "alter user <name> <clause>" at
			// the same order 1342177303 that OracleSchema uses.
			String plain = "alter user " + schema.getName() + " " + itemDiff.getSource()	+ "\n"	+ gen.getRunDelimiter();
			gen.write(itemDiff, 1342177303, null, plain, "2", 0);
		}
	}

	public int getGenSrcOrder(final DbItemParse<? extends DbItem> parseDiffSrc) {
		// Two above the father's order; with OracleSchema that is 268435497 + 2 = 268435499, which
		// is below the ";" at 268435505.
		return parseDiffSrc.getFather().getDbItem().getGenSrcOrder(parseDiffSrc) + 2;
	}
	
	@Override
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> parseDiffSrc) {
		gen.write(parseDiffSrc, getGenSrcOrder(parseDiffSrc), null, parseDiffSrc.getSource(), null, 1);
	}

	public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] what, final List<String> res) throws SQLException {
		
	}

	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean doGlobalscope) {
		List<Token> tok = ip.getTokenSource();
		ip.setDoClean();
		ip.setName(tok, 0, 1);
		ip.setId(tok, 0, 1);
	}
	
	// -- implementation of DbItem	
	
    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        return itsMatcher.match(p, theExpected);
    }
    
	/**
	 * DEFAULT TABLESPACE X
	 */
    @Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser aParser, int thisToken, final int matchCookie, final PrintWriter error) throws IOException, ParseException {
		// sz is three for either pattern. The source holds only those tokens, and the position
		// after them is returned negated.
		int sz = itsMatcher.get(matchCookie).length;
		dip.addSource(aParser.toList(thisToken, thisToken + sz));
		thisToken += sz;
        return -thisToken;
	}
}
