/*
 * Handles SQL Server schema items. Parsing matches "create", a keyword token and a name, stores
 * those tokens and then keeps parsing child tokens into the item until the parent reports the end;
 * normalize marks the name token as a schema and records it on the database. Alter output adds
 * "create" plus source after the base class output, and source output writes the create text and a
 * ";" unless flag 1 is set. dump decides which schema to use, either the one already set on the
 * database or the default schema of a fresh connection, and stores the result back on the
 * database.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Schema;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerSchema extends Schema {

	private static final Logger log = Logger.getLogger(SqlServerSchema.class.getName());
    /**
     * Static, so every instance shares pattern id 0 of three tokens; parseSave copies exactly that
     * many tokens.
     */
    private static final Matcher itsMatcher;
    /**
     * Nothing is added to this list in this class; parseItems hands out this same instance.
     */
    private static final List<DbItem> itsSchemaItems = new ArrayList<DbItem>();

    static {
	itsMatcher = new Matcher();
	itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, 16777223, Tokenizer.TOKEN_VAR });
    }

    public SqlServerSchema(final Database theDb) {
	super(theDb);
	log.fine("create");
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
	super.genDiffAlter(gen, item);
	// Written after the base class output, under order 1073741847 and tag "2".
	if (item.isAlterDiff(4)) {
	    // we need create schema first
	    gen.write(item, 1073741847, null, "create " + item.getSource() + "\n" + gen.getRunDelimiter(), "2", 0);
	}
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
	return 268435497;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
	if (!item.isAlterDiff(1)) {
	    gen.write(item, 268435497, null, "create " + item.getSource(), "0", 0);
	    // The ";" line gets a larger order value than the create line, 268435505 against
	    // 268435497.
	    gen.write(item, 268435505, null, ";", "9", 0);
	}
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object,
	    final List<String> res) throws SQLException {
	ResultSet rs = null;
	// A schema name already set on the database is checked against the caller's connection;
	// without one, a new connection is opened and schema_name() picks its default schema.
	String dumpSchemaName = database.getSchemaName();
	DatabaseConnection c2 = null;
	String sql = null;
	try {
	    String dbName = database.getDatabaseName();
	    if (dumpSchemaName != null) {
		sql = "select a.name from " + dbName + ".sys.schemas a where a.name = ?";
		c.prepareStatement(sql);
		c.setString(1, dumpSchemaName);
		rs = c.execute();
	    } else {
		// no schema given: use the default schema of a new connection
		c2 = new DatabaseConnection(database.getDatabaseInfo());
		sql = "select a.name from " + dbName + ".sys.schemas a where a.name = schema_name()";
		c2.prepareStatement(sql);
		rs = c2.execute();
	    }
	    // Only the first row is read; its name replaces dumpSchemaName and, when res is given,
	    // adds the lines "1020:create schema <name>" and "1029:;".
	    if (rs.next()) {
		dumpSchemaName = rs.getString(1);
		if (res != null) {
		    res.add("1020:create schema " + dumpSchemaName);
		    res.add("1029:;");
		}
	    }

	    // Reached only when no schema name was found; an SQLException from this lookup is ignored
	    // and leaves the name null, otherwise column 2 of the first row is used.
	    if (dumpSchemaName == null) {
		PreparedStatement ps = null;
		try {
		    ps = c2.executeDzo("status");
		    if (ps != null) {
			ps.execute();
			rs = ps.getResultSet();
			if (rs.next()) {
			    dumpSchemaName = rs.getString(2);
			}
		    }
		} catch (SQLException e) {
		    ;// ignore
		} finally {
		    if (rs != null) {
			rs.close();
		    }
		    if (ps != null) {
			ps.close();
		    }
		}
	    }

	    // The database's schema name is only overwritten with a found, non-null name.
	    if (dumpSchemaName != null) {
		database.setSchemaName(dumpSchemaName);
	    }
	} catch (final Exception e) {
	    // ignore
	    return;
	} finally {
	    // Only c2, opened here, is closed; the caller's connection c stays open.
	    if (rs != null) {
		rs.close();
	    }
	    if (c2 != null) {
		c2.close();
	    }
	}
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
	final List<Token> tok = ip.getTokenSource();
	// Once a leading "create" is removed, the name is read from tokens 1 to 2.
	if (tok.size() > 0 && tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
	    tok.remove(0);
	}
	ip.setName(tok, 1, 2);
	return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
	final java.util.List<Token> tok = ip.getTokenSource();

	final Token t = tok.get(1);

	// Token 1 is marked as a schema and its raw value, not a normalized one, becomes the
	// database's schema name.
	Token.mark(Tokenizer.MARK_SCHEMA, tok, 1);
	ip.getDatabase().setSchemaName(t.getValue());

	ip.setName(tok, 1, 2);
	ip.setId(tok, 1, 1);
	ip.setOutputFormat(512 + 8);
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
	return itsSchemaItems;
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
	    final Map<Integer, Object> theExpected) {
	return itsMatcher.match(p, theExpected);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i2,
	    final int matchedId, final PrintWriter error) throws IOException, ParseException {
	int i = i2;
	// The nesting level of the start token is passed to the parent, which decides where the schema
	// statement ends.
	final int parLev = dip.getParseStartToken().getParLevel();
	final DbItemParse<? extends DbItem> father = dip.getFather();
	final int sz = itsMatcher.get(matchedId).length;
	// Example: matched at i2 = 10, tokens 10 to 13 are copied and parsing continues at 13 until
	// parseMatchInside returns 2; the negated index is returned.
	dip.addSource(p.toList(i, i + sz));
	i += sz;
	while (father.getDbItem().parseMatchInside(parLev, father, p, i, this) != 2) {
	    i = p.parse(i, dip, error);
	}
	return -i;
    }

    @Override
    public String getSqlSource() {
	return "#needed\ncreate schema sch;\n";
    }
}
