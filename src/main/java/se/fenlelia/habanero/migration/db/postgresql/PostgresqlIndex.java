/*
 * Handles PostgreSQL create index statements. The database-level matcher recognises them, rephrase
 * drops the leading token and the btree method and moves the index under a table item, and
 * normalize builds an id from the table name and column list. sameSource compares two indexes with
 * their names masked. The alter generator drops, creates or renames indexes depending on the diff
 * flags. dump reads indexes from pg_catalog and adds a unique or primary key constraint line for
 * indexes that back those constraints.
 */
package se.fenlelia.habanero.migration.db.postgresql;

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

public class PostgresqlIndex extends Index {
    /**
     * Passed as the item list when parseSave continues parsing tokens that follow the column list.
     */
    private final List<DbItem> itsTableAttrib = new ArrayList<DbItem>();
    private final Matcher itsMatcherDatabase = new Matcher();

    public PostgresqlIndex(final Database theDb) {
        super(theDb);
        // Patterns 0 and 1 are "create [unique] index name on table (". Patterns 2 and 3 also
        // allow token 16777218 and a name before the parenthesis, the form rephrase checks for
        // "btree".
        itsMatcherDatabase.addTokens(0, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR, (Tokenizer.TOK_ON), Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
        itsMatcherDatabase.addTokens(1, new int[] { Tokenizer.TOK_CREATE, (Tokenizer.TOK_UNIQUE), Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR, (Tokenizer.TOK_ON), Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
        itsMatcherDatabase.addTokens(2, new int[] { Tokenizer.TOK_CREATE, Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR, (Tokenizer.TOK_ON), Tokenizer.TOKEN_VAR, 16777218, Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
        itsMatcherDatabase.addTokens(3, new int[] { Tokenizer.TOK_CREATE, (Tokenizer.TOK_UNIQUE), Tokenizer.TOK_INDEX, Tokenizer.TOKEN_VAR, (Tokenizer.TOK_ON),
                Tokenizer.TOKEN_VAR, 16777218, Tokenizer.TOKEN_VAR, Tokenizer.TOK_LPAREN });
    }

    @Override
    public boolean sameSource(DbItemParse<? extends DbItem> oldItem, DbItemParse<? extends DbItem> newItem) {
        //mask the index name while comparing, so a renamed index compares equal
        Token t = oldItem.getTokenizer().setTokenFromKeyword(Tokenizer.TOK_NULL);
        List<Token> tokOld = oldItem.getTokenSource();
        int indexOld = Token.find(tokOld, 0, Tokenizer.TOK_INDEX);
        if (indexOld >= 0) {
            indexOld = indexOld + 1;
            tokOld.set(indexOld, t);
        }
        List<Token> tokNew = newItem.getTokenSource();
        int indexNew = Token.find(tokNew, 0, Tokenizer.TOK_INDEX);
        if (indexNew >= 0) {
            indexNew = indexNew + 1;
            tokNew.set(indexNew, t);
        }
        // The comparison must run between masking and restoring. The restore rebuilds the name
        // token from getName, so the item's name has to match that token or the source changes.
        boolean r = super.sameSource(oldItem, newItem);
        if (indexOld >= 0)
            tokOld.set(indexOld, oldItem.getTokenizer().setTokenFromVar(oldItem.getName()));
        if (indexNew >= 0)
            tokNew.set(indexNew, newItem.getTokenizer().setTokenFromVar(newItem.getName()));
        return r;
    }

    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        // A change is reported when the table has alter diff 16, or when any column in the first
        // parenthesis changed. Otherwise the result comes from the base class.
        if (item.getFather().isAlterDiff(16))
            return true;
        List<DbItemParse<? extends Column>> cols = DbItem.getColumnsFromParenthes(item, 0);
        if (Column.anyColumnChanged(cols))
            return true;
        return super.dependingObjectChanged(item);
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        boolean createIndex = false, dropIndex = false;
        DbItemParse<? extends DbItem> father = item.getFather();
        DbItemParse<? extends DbItem> old = item.getDiffItem();
        // Generated indexes produce no alter statements.
        if (item.isGenerated())
            return;
        createIndex = item.isAlterDiff(6);
        // A drop is written only for alter diff 3, and not when the index has alter diff 4 or its
        // table has alter diff 1.
        dropIndex = !item.isAlterDiff(4) && !father.isAlterDiff(1) && item.isAlterDiff(3);
        //a changed index is dropped and created again
        if (old != null && !dropIndex && item.isAlterDiff(536870912)) {
            dropIndex = true;
            createIndex = true;
        }
        // a rebuilt table (flag 16) gets its indexes again
        if (!father.isAlterDiff(1) || father.isAlterDiff(16)) {
            if (createIndex) {
                // The create statement and its run delimiter are written as two parts, tagged "0"
                // and "9", at order 10.
                gen.write(item, 10, null, "create " + item.getSource() + "\n", "0", 0);
                gen.write(item, 10, null, gen.getRunDelimiter(), "9", 0);
            }
            if (dropIndex)
                gen.write(item, (536870922), null, "drop index " + old.getName() + "\n" + gen.getRunDelimiter(), null, 0);

            // Reaching the rename needs no create, no drop, a previous item and a different name,
            // so only the name changed.
            if (!createIndex && !dropIndex && old != null && !item.getName().equals(old.getName())) {
                //index renamed
                gen.write(item, 10, null, "alter index " + item.getDiffItem().getName() + " rename to " + item.getName() + "\n" + gen.getRunDelimiter(),
                        "0", 0);
            }
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217758;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        if (item.isGenerated())
            return;
        int ord = getGenSrcOrder(item);
        // The statement is tagged "1" and the closing ";" is tagged "9", both at order 134217758.
        gen.write(item, ord, null, "create " + item.getSource(), "1", 0);
        gen.write(item, ord, null, ";", "9", 0);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String object[], final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            String schemaName = database.getSchemaName();
            // pg_indexes is left-joined to pg_constraint on matching names, so each row has a
            // constraint type only when a constraint has the index's name. The schema binds to
            // parameter 1 and the object filters from parameter 2.
            StringBuilder sql = new StringBuilder();
            sql.append("select a.tablename, a.indexname, a.indexdef, b.contype");
            sql.append(" from ").append("pg_catalog.pg_indexes a");
            sql.append(" left outer join ").append("pg_catalog.pg_constraint b on a.indexname = b.conname");
            sql.append(" where 1 = 1");
            sql.append("  and a.schemaname = ?");
            sql.append("  and ").append(getSqlDumpObjects("a.tablename", object));
            c.prepareStatement(sql.toString());
            c.setString(1, schemaName);
            setArg(c, object, 2);
            rs = c.execute();
            // The next row is read before the current one is used, so exists tells whether another
            // row follows and the loop stops after the last row.
            boolean exists = rs.next();
            while (exists) {
                String indexName = rs.getString(2);
                String tabName = rs.getString(1);
                String indexDef = rs.getString(3);
                String constrType = rs.getString(4);
                exists = rs.next();
                // The definition names the table with its schema ("ON public.t"); the parser
                // takes the table name alone, as the trigger's table.
                indexDef = indexDef.replace(" ON " + schemaName + "." + tabName + " ", " ON " + tabName + " ");
                // Each index gives an entry of the form "table/index/100:definition;".
                res.add(tabName + "/" + indexName + "/100:" + indexDef + ";");
                if (constrType != null) {
                    char ctype = constrType.charAt(0);
                    Tokenizer tk = database.getTokenizer();
                    // The definition is parsed again, and its text from the first left parenthesis
                    // to the end becomes the column list of the constraint line.
                    List<Token> p = Parser.parse(tk, indexDef);
                    int iCols = Token.find(p, 0, (Tokenizer.TOK_LPAREN));
                    String cols = tk.toString(p, iCols, p.size());
                    switch (ctype) {
                    case 'u':
                        // Contype 'u' gives a unique constraint line with key 081 and 'p' a
                        // primary key line with key 080, both prefixed "5/table". Any other type
                        // adds no line.
                        res.add(5 + "/" + tabName + "/081:  ,constraint " + indexName + " unique" + cols);
                        break;
                    case 'p':
                        res.add(5 + "/" + tabName + "/080:  ,constraint " + indexName + " primary key" + cols);
                        break;
                    }
                }
            }
        } finally {
            if (rs != null)
                rs.close();
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) throws ParseException {
        List<Token> tok = ip.getTokenSource();
        DbItemParse<? extends DbItem> father = ip.getFather();
        // The first token is removed without a check. The ON check below runs on the list after
        // that removal.
        tok.remove(0);
        int onInd = Token.find(tok, 0, (Tokenizer.TOK_ON));
        if (onInd < 0)
            throw new ParseException("Missing \"on\" in index", tok.get(0), ip);
        // When token 16777218 follows the table name and is followed by "btree" in any case, both
        // tokens are removed, so the default method compares equal to an index that omits it.
        if (tok.get(onInd + 2).getToken() == 16777218 && "btree".equalsIgnoreCase(tok.get(onInd + 3).getOrgValue())) {
            tok.remove(onInd + 2);//drop the btree method
            tok.remove(onInd + 2);
        }

        // An index parsed at database level is moved under a new, already-processed table item
        // whose id is the token after ON.
        if (father.getDbItem() instanceof Database) {
            DbItemParse<Table> tab = (DbItemParse<Table>) Database.Factory.createDbItemParse(ip.getDatabase().getDbItem().getDbItemClass("TAB"),
                    ip.getFather());
            tab.setIsProcessed();
            tab.setId(tok, onInd + 1, onInd + 2);
            ip.moveTo(tab);//set table father
        }
        // The name is the token just before ON. For example, "index i1 on tab (c1)" gives the name
        // i1.
        ip.setName(tok, onInd - 1, onInd);

        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) throws ParseException {
        List<Token> tok = ip.getTokenSource();
        // Every ASC token is removed, so "c1 asc" and "c1" give the same source and id.
        for (int i = Token.find(tok, 0, (Tokenizer.TOK_ASC)); i >= 0; i = Token.find(tok, 0, (Tokenizer.TOK_ASC)))
            tok.remove(i);

        int onInd = Token.find(tok, 0, (Tokenizer.TOK_ON));
        if (onInd < 0)
            throw new ParseException("Missing \"on\" in index", tok.get(0), ip);

        int[] paren = Token.findParent(tok, 0);
        Tokenizer tk = ip.getTokenizer();
        // For "on tab (c1, c2)" the id is the text from "tab" to ")". Two indexes with different
        // names on the same columns therefore share an id.
        String indId = tk.toString(tok, paren[0] - 1, paren[1] + 1); //index id made from the token before the parenthesis and the column list
        ip.setId(indId);
    }

    @Override
    public int parseMatchStart(final List<Token> p, final DbItemParse<? extends DbItem> father,
            final Map<Integer, Object> theExpected) {
        // Indexes are matched only at database level. Inside any other item the result is -2.
        if (father.getDbItem() instanceof Database)
            return itsMatcherDatabase.match(p, theExpected);
        return -2;
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, int i, final int matchedId,
            final PrintWriter error) throws IOException, ParseException {
        //create unique index i1 on table(c1);
        int starti = i;
        // The closing parenthesis looked for is one level deeper than the start token. With no
        // token at i, the level stays 0.
        int parLev = 0;
        Token t = p.getToken(i);
        if (t != null)
            parLev = t.getParLevel() + 1;
        for (; t != null; ++i, t = p.getToken(i)) {
            if (dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, i, this) != 0)
                break; //save anything until new item
            // On the closing parenthesis of the column list, i moves past it and collection stops,
            // so the source ends at ")".
            if (t.getToken() == (Tokenizer.TOK_RPAREN) && parLev == t.getParLevel()) {
                ++i;
                t = p.getToken(i);
                break; //omit ";"
            }
        }
        dip.addSource(p.toList(starti, i));
        // When tokens remain and no new item starts, the rest is parsed as attributes of the
        // index. -i is returned as the index of the first token not used.
        if (t != null && dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, i, this) == 0) {
            //index info occurs as attributes
            i = p.parse(i, dip, itsTableAttrib, error);
        }
        return -i;
    }

}
