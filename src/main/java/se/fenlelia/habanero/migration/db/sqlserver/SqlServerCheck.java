/*
 * Handles SQL Server check constraints: reading them from sys.check_constraints, rewriting parsed
 * checks, and generating alter and source text. rephrase moves a column check up to its table and
 * names it when unnamed; normalizeFinal stores an MD5 of the source as a child item and, when the
 * zdzo table exists, as a CHECK row. genDiffAlter compares that sum to decide whether to re-add
 * and drop a constraint, and postAlter rereads the constraint after an alter to produce the update
 * that refreshes its stored sum.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Check;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerCheck extends Check {
    private static Logger log = Logger.getLogger(SqlServerCheck.class.getName());

    public SqlServerCheck(final se.fenlelia.habanero.migration.db.Database theDb) {
	super(theDb);
	log.fine("create");
    }

    /**
     * This item hangs on a table or a column. Regardless the change is accept
     * its father.
     */
    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
	// Only the father's alter-diff flag 16 is consulted.
	if (item.getFather().isAlterDiff(16))
	    return true;
	return false;
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen,
	    final DbItemParse<? extends DbItem> item) {
	// Flag 2 counts as a change only when the stored MD5 sums differ as well.
	boolean changed = item.isAlterDiff(2);
	final DbItemParse<? extends DbItem> table = item.getFather();
	if (changed)
	    changed = MD5.diffMd5Sum(item, "CHECK", table.getName(), item.getName());
	if (changed || item.isAlterDiff(4)) {
	    final Tokenizer tk = item.getTokenizer();
	    final List<Token> tok = item.getTokenSource();
	    final String sort = item.getDbItem().getGenAlterSort(item, 12);
	    // The constraint text is written with sort "2" and its run delimiter with sort "8", so the
	    // delimiter follows it.
	    gen.write(item, 12, sort,
		    "alter table " + table.getName() + " add constraint " + item.getName() + " check "
			    + tk.toStringAll(tok, 259),
		    "2", 0, 28);
	    gen.write(item, 12, sort, gen.getRunDelimiter(), "8", 0);
	}
	// No drop is written when the table itself has alter-diff flag 1; the drop order 536870924
	// equals 12 | 0x20000000, the same bit diffCode adds to its drops.
	if ((changed || item.isAlterDiff(1)) && !table.isAlterDiff(1))
	    gen.write(item, 536870924, null,
		    "alter table " + table.getName() + " drop constraint " + item.getDiffItem().getName() + '\n'
			    + gen.getRunDelimiter(),
		    null, 0);
    }

    @Override
    public String postAlter(final DatabaseConnection c, final se.fenlelia.habanero.migration.db.DatabaseParse theDb,
	    final String[] item, final PrintWriter error) throws SQLException {
	// The last element of item is the table name and the one before it the constraint name.
	final String tableName = item[item.length - 1];
	final String constrName = item[item.length - 2];
	final Database db = (Database) getDatabase();
	final DbItem aCheck = db.getDbItemClass("CONSTR_CHECK");
	final List<String> res = new ArrayList<String>();
	((SqlServerCheck) aCheck).dump(theDb, c, new String[] { tableName }, constrName, res);
	if (res.size() <= 0)
	    return null;
	final Tokenizer tk = theDb.getTokenizer();
	final List<Token> tok = Parser.parse(tk, res.get(0));
	// The definition starts after the first token TOK_CHECK; without it no update is produced.
	final int ichk = Token.find(tok, 0, Tokenizer.TOK_CHECK);
	if (ichk < 0)
	    return null;
	final String defx = tk.toStringAll(tok, ichk + 1, tok.size(), 512);
	final String md5sum = MD5Sum.getMD5Sum(defx);
	String sql = null;
	sql = "update zdzo set extrainfo = '" + quoteLiteral(md5sum) + "'" + " where type = 'CHECK' and baseobject = '"
		+ quoteLiteral(tableName) + "' and subobject = '" + quoteLiteral(constrName) + '\'';
	// The database parse state is cleared before the statement is returned.
	theDb.clear(true);
	return sql;
    }

    private static String quoteLiteral(final String value) {
	// Doubles each single quote, so "it's" becomes "it''s"; null stays null.
	return value == null ? null : value.replace("'", "''");
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
	// Every check gets this same fixed order.
	return 134217892;
    }

    @Override
    public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
	return Column.getSrcSort(item, order);
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
	// A table's check is a table element of its own, led by a comma and its name.
	if (item.getFather().getDbItem() instanceof Table)
	    gen.write(item, getGenSrcOrder(item), null, ",constraint " + item.getName() + " check " + item.getSource(), null, 1);
	else
	    gen.write(item, getGenSrcOrder(item), null, "check " + item.getSource(), null, 2);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c,
	    final String[] object, final List<String> res) throws SQLException {
	// A null constraint name dumps every check of the matched tables.
	dump(database, c, object, null, res);
    }

    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c,
	    final String[] object, final String constraintName, final List<String> res) throws SQLException {
	ResultSet rs = null;
	try {
	    final String dbName = database.getDatabaseName();
	    final String schemaName = database.getSchemaName();
	    final StringBuilder sql = new StringBuilder();
	    sql.append("select a.name, b.name, a.definition");
	    sql.append(" from ").append(dbName).append(".sys.check_constraints a");
	    sql.append(" join ").append(dbName).append(".sys.tables b on a.parent_object_id = b.object_id");
	    // The schema name is bound as parameter 1; DbItem.setArg binds the object names from 2 on
	    // and returns the next free index, used for the constraint name.
	    sql.append(" join ").append(dbName).append(".sys.schemas c on ? = c.name and a.schema_id = c.schema_id");
	    sql.append(" where 1 = 1");
	    sql.append(" and ").append(DbItem.getSqlDumpObjects("b.name", object));
	    if (constraintName != null)
		sql.append(" and a.name = ?");
	    c.prepareStatement(sql.toString());
	    c.setString(1, schemaName);
	    int i = DbItem.setArg(c, object, 2);
	    if (constraintName != null)
		c.setString(i, constraintName);
	    rs = c.execute();
	    while (rs.next()) {
		final String checkName = rs.getString(1);
		final String tableName = rs.getString(2);
		final String text = rs.getString(3);
		// The prefix "5/<table>/080" gives each check line its table and a fixed position key.
		res.add("5/" + tableName + "/080" + ":\t,constraint " + checkName + " check " + text);
	    }
	} finally {
	    if (rs != null)
		rs.close();
	}
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
	final List<Token> tok = ip.getTokenSource();
	// A leading token TOK_CHECK is dropped from the stored source.
	if (tok.get(0).getToken() == Tokenizer.TOK_CHECK)
	    tok.remove(0);
	// A check parsed under a column is moved to that column's table, so father refers to the table
	// afterwards.
	DbItemParse<? extends DbItem> father = ip.getFather();
	if (father.getDbItem() instanceof Column) {
	    ip.moveTo(father.getFather());
	    father = ip.getFather();
	}
	String name = ip.getName();
	if (name == null) {
	    // An unnamed check on table "orders" is named "orders__C" plus a five-character sum of the
	    // table name and its source, so the same text on the same table yields the same name.
	    name = father.getName() + "__C" + MD5Sum.getShortSum(father.getName() + ip.getSource(), true, 5);
	    ip.setName(name);
	}
	return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
	// The check's name is used as its id.
	ip.setId(ip.getName());
    }

    @Override
    public void normalizeFinal(final DbItemParse<? extends DbItem> ip) {
	final DbItemParse<? extends DbItem>[] md5a = ip.findDown(MD5.class, 1);
	DbItemParse<? extends DbItem> md5;
	// An existing MD5 child is reused only when exactly one is found one level down; otherwise a
	// new one is created and marked generated with '9'.
	if (md5a.length == 1) {
	    md5 = md5a[0];
	} else {
	    md5 = se.fenlelia.habanero.migration.db.Database.Factory
		    .createDbItemParse(ip.getDatabase().getDbItem().getDbItemClass("MD5SUM"), ip);
	    md5.setGenerated('9');
	}
	final String md5txt = MD5Sum.getMD5Sum(ip.getSource());
	md5.addSource(ip.getTokenizer().setTokenFromString(md5txt));
	// The CHECK row is added only when the database holds the zdzo table; it records the table
	// name, check name and source sum.
	final DbItemParse<? extends DbItem> zdzoTab = ip.getDatabase().findDownId(Table.class, getDatabase().TABLE_ZDZO,
		1);
	if (zdzoTab != null) {
	    final DbItemParse<? extends DbItem> table = ip.getFather();
	    final DbItemParse<? extends DbItem> checkMd = ReferenceMetadata.insertIntoZdzo(ip, "CHECK", null, table.getName(),
		    ip.getName(), md5txt, false);
	    checkMd.setGenerated('9');
	}
    }
}
