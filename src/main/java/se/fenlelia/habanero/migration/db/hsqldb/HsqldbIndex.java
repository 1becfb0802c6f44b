package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Index;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * HSQLDB indexes: "create [unique] index name on table(columns)". Primary keys, unique and
 * foreign key constraints generate their own index items, which are never written.
 */
public class HsqldbIndex extends Index {
    /**
     * The patterns stop at "(", and parseSave reads the column list up to its closing ")".
     */
    private static final Matcher itsMatcher = new Matcher();
    static {
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR, Tokenizer.TOK_ON, Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
        itsMatcher.addTokens(1, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_UNIQUE, Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR, Tokenizer.TOK_ON, Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
    }

    public HsqldbIndex(final Database theDb) {
        super(theDb);
    }

    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        // A changed table or indexed column makes the index changed too.
        if (item.getFather().isAlterDiff(16))
            return true;
        if (Column.anyColumnChanged(DbItem.getColumnsFromParenthes(item, 0)))
            return true;
        return super.dependingObjectChanged(item);
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem> father = item.getFather();
        DbItemParse<? extends DbItem> old = item.getDiffItem();
        if (item.isGenerated() || father.isAlterDiff(1))
            return;
        boolean createIndex = item.isAlterDiff(6);
        // A drop is only written when the item is flagged 3 and not 4.
        boolean dropIndex = !item.isAlterDiff(4) && item.isAlterDiff(3);
        // a changed index is dropped and created again
        if (old != null && !dropIndex && item.isAlterDiff(536870912)) {
            dropIndex = true;
            createIndex = true;
        }
        // The create and the drop carry different order values. Those values, not the order of
        // these calls, decide which runs first.
        if (createIndex) {
            // The create is written in two pieces, sorted "0" and "9", so the run delimiter
            // follows the statement text.
            gen.write(item, 10, null, "create " + item.getSource() + "\n", "0", 0);
            gen.write(item, 10, null, gen.getRunDelimiter(), "9", 0);
        }
        if (dropIndex)
            gen.write(item, 536870922, null, "drop index " + old.getName() + "\n" + gen.getRunDelimiter(), null, 0);
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217758;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        if (item.isGenerated())
            return;
        // rephrase removed "create" from the source, so it is put back here.
        gen.write(item, getGenSrcOrder(item), null, "create " + item.getSource() + ";", null, 0);
    }

    /**
     * Reads the indexes of the schema from information_schema.system_indexinfo, one column a row.
     * Indexes named SYS_ back an unnamed key or constraint and are left to it.
     */
    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res)
            throws SQLException {
        ResultSet rs = null;
        try {
            c.prepareStatement("select a.table_name, a.index_name, a.non_unique, a.column_name from information_schema.system_indexinfo a"
                    + " where a.table_schem = ? and a.index_name not like 'SYS_%' and " + DbItem.getSqlDumpObjects("a.table_name", object)
                    + " order by a.table_name, a.index_name, a.ordinal_position");
            c.setString(1, database.getSchemaName());
            DbItem.setArg(c, object, 2);
            rs = c.execute();
            StringBuilder sb = new StringBuilder();
            String index = null;
            while (rs.next()) {
                // Rows are ordered by table, index and position, so the rows of one index come one
                // after another and a new index name starts a new statement.
                if (!rs.getString(2).equals(index)) {
                    if (index != null)
                        res.add(sb.append(");").toString());
                    index = rs.getString(2);
                    sb.setLength(0);
                    sb.append(rs.getString(1)).append('/').append(index).append(":create ");
                    // non_unique false means a unique index.
                    sb.append(rs.getBoolean(3) ? "" : "unique ").append("index ").append(index);
                    sb.append(" on ").append(rs.getString(1)).append('(');
                } else {
                    sb.append(',');
                }
                sb.append(rs.getString(4));
            }
            // The last index is added after the loop, and a result with no rows adds nothing.
            if (index != null)
                res.add(sb.append(");").toString());
        } finally {
            // The result set is closed even when reading it throws.
            if (rs != null)
                rs.close();
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) throws ParseException {
        List<Token> tok = ip.getTokenSource();
        // "create" is written back in front of the source
        tok.remove(0);
        // "on" is searched for after "create" has been removed, so the name is the token just
        // before it.
        int onInd = Token.find(tok, 0, Tokenizer.TOK_ON);
        if (onInd < 0)
            throw new ParseException("Missing \"on\" in index", tok.get(0), ip);
        // An index parsed at database level gets a table item, with its id taken from the token
        // after "on", and is moved under it. This way it sits below its table, like the index
        // items that keys generate.
        if (ip.getFather().getDbItem() instanceof Database) {
            @SuppressWarnings("unchecked")
            DbItemParse<Table> tab = (DbItemParse<Table>) Database.Factory.createDbItemParse(ip.getDatabase().getDbItem().getDbItemClass("TAB"),
                    ip.getFather());
            tab.setIsProcessed();
            tab.setId(tok, onInd + 1, onInd + 2);
            ip.moveTo(tab);
        }
        // the index name is the token before "on"
        ip.setName(tok, onInd - 1, onInd);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        // The index name is appended to the column list, so two indexes over the same columns
        // still get different ids.
        int[] paren = Token.findParent(tok, 0);
        // The id is the table and its column list, so indexes match on what they cover.
        ip.setId(ip.getTokenizer().toString(tok, paren[0] - 1, paren[1] + 1) + ";" + ip.getName());
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father, final Map<Integer, Object> theExpected) {
        if (father.getDbItem() instanceof Database)
            return itsMatcher.match(p, theExpected);
        // Under any other father the index does not match here.
        return -2;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        int starti = i;
        Token t = p.getToken(i);
        // The ")" closing the column list carries a level one above the statement's first token.
        int parLev = t == null ? 0 : t.getParLevel() + 1;
        // everything up to the ")" that closes the column list
        for (; t != null; ++i, t = p.getToken(i)) {
            if (t.getToken() == Tokenizer.TOK_RPAREN && parLev == t.getParLevel()) {
                ++i;
                break;
            }
        }
        dip.addSource(p.toList(starti, i));
        return -i;
    }
}
