/*
 * Reads, rewrites and emits SQL Server "create index" statements for a schema migration tool.
 * During parsing, the constructor's token patterns pick out an index at database level in
 * parseMatchStart, and parseSave collects its tokens. rephrase then strips "create" and moves the
 * item under a table item, and normalize builds its comparison id. For diffs, sameSource and
 * dependingObjectChanged decide whether the index changed, and genDiffAlter and genDiffSrc write
 * the drop, create or rename statements. dump reads existing indexes from the SQL Server catalog
 * views into keyed text lines.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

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
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Index;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerIndex extends Index {

    /**
     * Empty list passed to Parser.parse in parseSave as the set of item types allowed after the
     * index's closing parenthesis.
     */
    private final List<DbItem> itsTableAttrib = new ArrayList<>();
    /**
     * Token patterns with ids 0 to 3 for the four accepted heads of an index statement, used only
     * when the father is at database level.
     */
    private final Matcher itsMatcherDatabase = new Matcher();

    public SqlServerIndex(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        // Patterns 2 and 3 repeat 0 and 1 with token code 16777218 just before TOK_INDEX; each
        // pattern ends at the "(" that opens the column list.
        itsMatcherDatabase.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR, Tokenizer.TOK_ON, Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
        itsMatcherDatabase.addTokens(1, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_UNIQUE, Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR, Tokenizer.TOK_ON, Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
        itsMatcherDatabase.addTokens(2, new int[] { Tokenizer.TOK_CREATE, 16777218, Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR, Tokenizer.TOK_ON, Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
        itsMatcherDatabase.addTokens(3, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_UNIQUE, 16777218, Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR, Tokenizer.TOK_ON, Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
    }

    @Override
    public boolean sameSource(final DbItemParse<? extends DbItem> oldItem, final DbItemParse<? extends DbItem> newItem) {
        // The token after keyword TOK_INDEX is swapped for one shared keyword token on both sides, so
        // two indexes that differ only there compare equal.
        final Token t = oldItem.getTokenizer().setTokenFromKeyword(Tokenizer.TOK_NULL);
        // The token lists are changed in place, so every swap below is undone after the
        // comparison.
        final List<Token> tokOld = oldItem.getTokenSource();
        final int indexOld = Token.find(tokOld, 0, Tokenizer.TOK_INDEX);
        if (indexOld >= 0) {
            tokOld.set(indexOld + 1, t);
        }
        final List<Token> tokNew = newItem.getTokenSource();
        final int indexNew = Token.find(tokNew, 0, Tokenizer.TOK_INDEX);
        if (indexNew >= 0) {
            tokNew.set(indexNew + 1, t);
        }
        // Both sides are restored with var tokens built from each item's own name, so later source
        // output shows the real index name again.
        final boolean r = super.sameSource(oldItem, newItem);
        if (indexOld >= 0) {
            tokOld.set(indexOld + 1, oldItem.getTokenizer().setTokenFromVar(oldItem.getName()));
        }
        if (indexNew >= 0) {
            tokNew.set(indexNew + 1, newItem.getTokenizer().setTokenFromVar(newItem.getName()));
        }
        return r;
    }

    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        // Flag 16 on the father counts as a change of this index without checking the columns.
        if (item.getFather().isAlterDiff(16)) {
            return true;
        }
        // Only the columns inside the first parenthesis level, the index column list, are checked.
        final List<DbItemParse<? extends Column>> cols = DbItem.getColumnsFromParenthes(item, 0);
        if (Column.anyColumnChanged(cols)) {
            return true;
        }
        return super.dependingObjectChanged(item);
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        boolean createIndex = false;
        boolean dropIndex = false;
        final DbItemParse<? extends DbItem> father = item.getFather();
        final DbItemParse<? extends DbItem> old = item.getDiffItem();
        if (item.isGenerated()) {
            return;
        }
        // Flags are read as numbers here: create comes from flag 6, and drop needs flag 3 without
        // flag 4 and without flag 1 on the father.
        createIndex = item.isAlterDiff(6);
        dropIndex = !item.isAlterDiff(4) && !father.isAlterDiff(1) && item.isAlterDiff(3);
        // Flag 536870912 on an item with a diff partner turns into drop plus create, so the index
        // is rebuilt rather than altered.
        if ((old != null) && (!dropIndex) && item.isAlterDiff(536870912)) {
            dropIndex = true;
            createIndex = true;
        }
        // Nothing is written when the father has flag 1.
        if (!father.isAlterDiff(1)) {
            if (createIndex) {
                // The statement and the run delimiter are written as two parts with keys "0" and
                // "9" under order 10, and the delimiter key sorts after the body.
                gen.write(item, 10, null, "create " + item.getSource() + "\n", "0", 0);
                gen.write(item, 10, null, gen.getRunDelimiter(), "9", 0);
            }
            if (dropIndex) {
                // The drop uses the old item's name and its old table, so it still targets the
                // right table if the table name changed.
                gen.write(item, 536870922, null,
                        "drop index " + old.getName() + " on " + old.getFather().getName() + "\n"
                                + gen.getRunDelimiter(), null, 0);
            }
            // A rename is only written when no drop or create was chosen and the names differ.
            if ((!createIndex) && (!dropIndex) && (old != null) && (!item.getName().equals(old.getName()))) { // alter index rename
                gen.write(item, 10, null,
                        "alter index " + item.getDiffItem().getName() + " rename to " + item.getName() + "\n"
                                + gen.getRunDelimiter(), "0", 0);
            }
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Every index shares this one source order, whatever the item.
        return 134217758;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        if (item.isGenerated()) {
            return;
        }
        final int ord = getGenSrcOrder(item);
        // "create " is added back because rephrase removed that token from the source.
        gen.write(item, ord, null, "create " + item.getSource(), "1", 0);
        gen.write(item, ord, null, ";", "9", 0);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res)
            throws SQLException {
        ResultSet rs = null;
        try {
            final String dbName = database.getDatabaseName();
            final String schemaName = database.getSchemaName();
            final StringBuilder sql = new StringBuilder();
            sql.append("select c.name, a.name, d.name, a.is_unique, b.is_descending_key, a.is_primary_key, a.is_unique_constraint");
            sql.append(" from ").append(dbName).append(".sys.indexes a");
            sql.append("  inner join ").append(dbName).append(".sys.index_columns b on (a.object_id = b.object_id and a.index_id = b.index_id)");
            sql.append("  inner join ").append(dbName).append(".sys.tables c on (a.object_id = c.object_id)");
            sql.append("  inner join ").append(dbName).append(".sys.columns d on (a.object_id = d.object_id and b.column_id = d.column_id)");
            // The schema filter is the first bind parameter, so it is bound at 1 and the object
            // filter arguments start at 2.
            sql.append("  inner join ").append(dbName).append(".sys.schemas e on (? = e.name and c.schema_id = e.schema_id)");
            sql.append(" where 1 = 1");
            sql.append("  and ").append(DbItem.getSqlDumpObjects("c.name", object));
            sql.append("  and a.name is not null");
            // Sorting by index name and column position keeps each index's rows together and in
            // column order, which the grouping loop below relies on.
            sql.append(" order by a.name, b.index_column_id");
            c.prepareStatement(sql.toString());
            c.setString(1, schemaName);
            DbItem.setArg(c, object, 2);
            rs = c.execute();
            boolean exists = rs.next();
            final StringBuilder sb = new StringBuilder();
            // Each outer pass reads one index and leaves the result set on the first row of the
            // next index, or at its end.
            while (exists) {
                sb.setLength(0);
                final String indexName = rs.getString(2);
                final String tabName = rs.getString(1);
                final int unique = rs.getInt(4);
                final int isPk = rs.getInt(6);
                final int isUc = rs.getInt(7);
                StringBuilder colList = null;
                // A second column list, without "desc", is kept only for primary keys and unique
                // constraints.
                if ((isPk > 0) || (isUc > 0)) {
                    colList = new StringBuilder();
                }
                // For example, rows (T, IX, a, asc) and (T, IX, b, desc) build "a,b desc" in sb
                // and "a,b" in colList.
                while (exists && indexName.equals(rs.getString(2))) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    final int desc = rs.getInt(5);
                    final String column = rs.getString(3);
                    sb.append(column);
                    if (colList != null) {
                        if (colList.length() > 0) {
                            colList.append(',');
                        }
                        colList.append(column);
                    }
                    if (desc > 0) {
                        sb.append(" desc");
                    }
                    exists = rs.next();
                }
                // Keys 100 and 101 keep the statement before its terminator, giving
                // "T/IX/100:create unique index IX on T(a,b desc)" for a unique index.
                res.add(tabName + "/" + indexName + "/100:create " + (unique > 0 ? "unique" : "") + " index " + indexName + " on "
                        + tabName + "(" + sb.toString() + ")");
                res.add(tabName + "/" + indexName + "/101:;");
                if (isPk > 0) {
                    // Constraint lines are keyed under "5/" and the table name, so they go with
                    // the table's definition rather than with the index lines.
                    res.add("5/" + tabName + "/080:,constraint " + indexName + " primary key (" + colList.toString() + ")");
                }
                if (isUc > 0) {
                    res.add("5/" + tabName + "/081:,constraint " + indexName + " unique (" + colList.toString() + ")");
                }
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
        // After this removal, "create index IX on T (a)" becomes "index IX on T ( a )".
        tok.remove(0); // drop create
        final int onInd = Token.find(tok, 0, Tokenizer.TOK_ON);
        if (onInd < 0) {
            throw new ParseException("Missing \"on\" in index", tok.get(0), ip);
        }
        // An index parsed at database level is placed under a new table item whose id is the token
        // after "on".
        if (father.getDbItem() instanceof Database) { // move the index below its table
            final DbItemParse<Table> tab = (DbItemParse<Table>) se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(ip.getDatabase().getDbItem()
                    .getDbItemClass("TAB"), ip.getFather());
            tab.setIsProcessed();
            tok.get(onInd + 1).setIsIdentifier(true);
            tab.setId(tok, onInd + 1, onInd + 2);
            ip.moveTo(tab);
        }
        // The name is the token just before "on", so in "unique index IX on T" it is IX whether or
        // not "unique" is present.
        ip.setName(tok, onInd - 1, onInd);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) throws ParseException {
        final List<Token> tok = ip.getTokenSource();
        // Every token with code TOK_ASC is removed before the id is built, so it does not affect
        // comparison.
        for (int i = Token.find(tok, 0, Tokenizer.TOK_ASC); i >= 0; i = Token.find(tok, 0, Tokenizer.TOK_ASC)) {
            tok.remove(i);
        }
        final int onInd = Token.find(tok, 0, Tokenizer.TOK_ON);
        if (onInd < 0) {
            throw new ParseException("Missing \"on\" in index", tok.get(0), ip);
        }
        final int[] paren = Token.findParent(tok, 0);
        final Tokenizer tk = ip.getTokenizer();
        // The id is the tokenizer's text from one token before paren[0] through paren[1], followed
        // by ";" and the index name.
        final String indId = tk.toString(tok, paren[0] - 1, paren[1] + 1);
        ip.setId(indId + ";" + ip.getName());
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        if (father.getDbItem() instanceof Database) {
            return itsMatcherDatabase.match(p, theExpected);
        }
        return -2; // not accepted
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId,
            final PrintWriter error) throws IOException, ParseException {
        final int starti = i;
        int parLev = 0;
        Token t = p.getToken(i); // CREATE
        if (t != null) {
            // parLev is one deeper than CREATE's level, which is the level of the tokens inside
            // the column list.
            parLev = t.getParLevel() + 1;
        }
        // Scanning stops when the father recognises a new item, at end of input, or after token
        // TOK_RPAREN at this item's parenthesis level, which is then included.
        while (t != null && dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, i, this) == 0) {
            if (t.getToken() == Tokenizer.TOK_RPAREN && parLev == t.getParLevel()) {
                ++i;
                t = p.getToken(i);
                break;
            }
            ++i;
            t = p.getToken(i);
        }
        // The source covers the tokens from CREATE up to the stop point.
        dip.addSource(p.toList(starti, i));
        // Any tokens still owned by this index after the parenthesis are parsed as its sub-items.
        if (t != null && dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, i, this) == 0) {
            i = p.parse(i, dip, itsTableAttrib, error);
        }
        // The scan position is returned negated.
        return -i;
    }
}
