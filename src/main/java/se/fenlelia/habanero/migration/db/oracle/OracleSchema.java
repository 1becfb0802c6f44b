/*
 * Represents the Oracle schema user. It parses "create user <name> ..." with schema attributes and
 * the password as children, and when dumping it reads the live user's name, tablespaces and
 * password from dictionary views. rephrase swaps the user name for a fixed placeholder, and
 * normalize records the parsed name on the database parse. genDiffSrc and genDiffAlter write
 * create user or alter user text; the latter compares password checksums through MD5.diffMd5Sum.
 * postAlter builds an update that stores an MD5 of the dumped password in the schema's zdzo table.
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
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.Schema;
import se.fenlelia.habanero.migration.db.UserPassword;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleSchema extends Schema {
	
	private final List<DbItem> itsSchemaItems = new ArrayList<DbItem>();
	/**
	 * Shared by every instance and filled once by the static block with the single pattern create,
	 * user, name.
	 */
	private static final Matcher itsMatcher = new Matcher();
	static {
		itsMatcher.addTokens(0, new int[] {
		        Tokenizer.TOK_CREATE, Tokenizer.TOK_USER,
				Tokenizer.TOKEN_VAR});
	}

	public OracleSchema(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
		itsSchemaItems.add(theDb.getDbItemClass("SCHEMAATTR"));
		itsSchemaItems.add(theDb.getDbItemClass("USER_PASS"));
	}
	
	public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> parseDiff) {
		// Looks one level down for the password child; the array is empty when the schema has
		// none.
		DbItemParse<? extends DbItem>[] pass = parseDiff.findDown(UserPassword.class, 1);
		// With flag 4, three pieces are written at order 1342177303: create user with tag "10",
		// the password clause when present with tag "11", and the run delimiter with tag "90".
		if (parseDiff.isAlterDiff(4)) {
			gen.write(parseDiff, 1342177303, null, "create " + parseDiff.getSource(),
			        "10", 0, 268435484);
			if (pass.length > 0) {
			    gen.write(parseDiff, 1342177303, null, pass[0].getSource(),
			            "11", 1);
			}
			gen.write(parseDiff, 1342177303, null, gen.getRunDelimiter(), "90", 0);
		} else if (pass.length > 0 && !pass[0].isAlterDiff(1)) {
		    boolean passChange;
		    passChange = MD5.diffMd5Sum(pass[0], "PASSWORD", "SCHEMA", null);
		    if (passChange) {
		        gen.write(parseDiff, 1342177303, null, "alter user " + parseDiff.getName() + ' '
		                + pass[0].getSource(), "10", 0, 268435484);
		        gen.write(parseDiff, 1342177303, null, gen.getRunDelimiter(), "90", 0);
		    }
		}
	}

    @Override
    public String postAlter(final DatabaseConnection c, final se.fenlelia.habanero.migration.db.DatabaseParse theDb, final String[] item, final PrintWriter error) throws SQLException {
        // The last element of item is used only in the error message.
        final String userName = item[item.length - 1];
        final List<String> res = new ArrayList<String>();
        // dump runs with no filter, and the first line it adds is the create user line, whose last
        // word holds the password.
        dump(theDb, c, null, res);
        String password = null;
        if (res.size() > 0) {
            final String id = res.get(0);
            // Example: "100:create user U identified by values 'H1'" has its last space before
            // 'H1'; a quote follows, so the password becomes H1 with both quotes cut off. Without
            // a quote, everything from the space on is kept.
            final int i = id.lastIndexOf(' ');
            if (i >= 0) {
                if (id.charAt(i + 1) == '\'') {
                    password = id.substring(i + 2, id.length() - 1);
                } else {
                    password = id.substring(i);
                }
            }
        }
        String sql = null;
        if (password != null) {
            String schema = theDb.getSchemaName();
            // The MD5 of the password goes into extrainfo of the PASSWORD/SCHEMA row of zdzo in
            // the current schema. The statement is returned, not executed here.
            final MD5Sum md5 = new MD5Sum();
            md5.append(password);
            sql = "update " + schema + ".zdzo set extrainfo = '" 
            + md5.getMD5() + '\''
            + " where type = 'PASSWORD' and baseobject = 'SCHEMA' and subobject is null";
        } else {
            // In this case the method returns null.
            error.println("no password found for " + userName);
        }
        return sql;
    }
	
	public int getGenSrcOrder(final DbItemParse<? extends DbItem> parseDiffSrc) {
	    return 268435497;
	}
	
	public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> parseDiffSrc) {
	    // Skipped when flagged 1. Otherwise create user goes at 268435497 and ";" at 268435505,
	    // which leaves OracleSchemaAttrib's clauses at 268435499 numerically between them.
	    if (!parseDiffSrc.isAlterDiff(1)) {
    		gen.write(parseDiffSrc, 268435497, null, "create " + parseDiffSrc.getSource(),
    		        "0", 0);
    		gen.write(parseDiffSrc, 268435505, null, ";", "9", 0);
	    }
	}

	public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] what, final List<String> res) throws SQLException {
		ResultSet rs = null;
		final String dumpSchemaName = database.getSchemaName();
		try {
			String aSchemaName = null;
			String defaultTs = null;
			String tempTs = null;
			String password = null;
			c.prepareStatement("select a.username, a.default_tablespace, a.temporary_tablespace, a.password from dba_users a where a.username = ?");
			c.setString(1, dumpSchemaName);
			// If the dba_users query fails, user_users is queried instead, and it supplies no
			// password column.
			try {
				rs = c.execute();
			} catch (SQLException e) {
				c.prepareStatement("select username, default_tablespace, temporary_tablespace, null from user_users a where a.username = ?");
				c.setString(1, dumpSchemaName);
				rs = c.execute();
			}
			if (rs.next()) {
				aSchemaName = rs.getString(1);
				defaultTs = rs.getString(2);
				tempTs = rs.getString(3);
				password = rs.getString(4);
				// A third attempt reads the password from sys.user$; any failure leaves it null.
				if (password == null) {
					rs.close();
					c.prepareStatement("select a.password from sys.user$ a where a.name = ?");
					c.setString(1, dumpSchemaName);
					try {
						rs = c.execute();
						if (rs.next()) {
							password = rs.getString(1);
						}
					} catch (final SQLException e) {
						// password stays unknown
					}
				}			
			}
			// The lines are keyed 100 to 103. An unknown password is written as "notKnown" instead
			// of a values clause, and a missing row leaves the name and tablespaces null.
			res.add("100:create user " + aSchemaName + " identified by "  
			        + (password == null ? "notKnown" : "values '" + password + '\''));
			res.add("101:default tablespace " + defaultTs);
			res.add("102:temporary tablespace " + tempTs);
			res.add("103:;");
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}
	
	public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
		List<Token> tok = ip.getTokenSource();
		// Once CREATE is removed, index 1 holds the user name, which is replaced by the fixed name
		// dzo_user and then set as the item name.
		if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
			tok.remove(0);
		}
		Tokenizer tk = ip.getTokenizer();
		Token t = tk.setTokenFromVar("dzo_user");
		tok.set(1, t);
		ip.setName(tok, 1, 1);
		return true;
	}

	public void normalize(final DbItemParse<? extends DbItem> ip, final boolean doGlobalscope) {
		List<Token> tok = ip.getTokenSource();
		// Token 1 is marked as the schema name, and its value is recorded on the database parse
		// before name and id are taken from the token list.
		Token.mark(Tokenizer.MARK_SCHEMA, tok,  1);
		ip.setOutputFormat(520);
		((DatabaseParse) ip.getDatabase()).setParsedSchemaName(tok.get(1).getValue());
		ip.setName(tok, 1, 2);  
		ip.setId(tok, 1, 1);
	}
	
	// -- implementation of DbItem	
	
	@Override
	public List<DbItem> parseItems(final DbItemParse<? extends DbItem> father) {
	    return itsSchemaItems;
	}
	
	@Override
	public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
	    return itsMatcher.match(p, theExpected);
	}
	
	@Override
	public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser aParser, int thisToken, final int matchCookie, final PrintWriter error) throws IOException, ParseException {
		final int parLev = dip.getParseStartToken().getParLevel();
		final DbItemParse<? extends DbItem> father = dip.getFather();
		// sz is the length of the matched pattern, three tokens, which are copied to the source
		// unchanged. After that, tokens are parsed as children until the father's parseMatchInside
		// returns 2 at the current position.
		final int sz = itsMatcher.get(matchCookie).length;
		dip.addSource(aParser.toList(thisToken, thisToken + sz));
		thisToken += sz;
		while (father.getDbItem().parseMatchInside(parLev, father, aParser, thisToken, this) != 2) {
			thisToken = aParser.parse(thisToken, dip, error);
		}
        return -thisToken;
	}

	public String getSqlSource() {
	    // Two lines, each prefixed "#needed": one creating a user and one granting it connect and
	    // resource.
	    return "#needed create user usr identified by voff;\n"
	        + "#needed grant connect, resource to usr;\n";
	}
	
	/**
	 * Tuple of DbItemParse containing schema attributes
	 * @param ip the tree of this database
	 * @return              tuple
	 */
	public static DbItemParse<? extends DbItem> [] getSchemaAttrib(final DbItemParse<? extends DbItem> ip) {
		// Returns null when no OracleSchema child exists one level down; otherwise returns the
		// OracleSchemaAttrib children found one level below that schema.
		DbItemParse<? extends DbItem> [] schema = ip.findDown(OracleSchema.class, 1);
		if (schema.length > 0) {
			DbItemParse<? extends DbItem> [] attrib = schema[0].findDown(OracleSchemaAttrib.class, 1);
			if (attrib != null) {
				return attrib;
			}
		}
		return null;
	}
}
