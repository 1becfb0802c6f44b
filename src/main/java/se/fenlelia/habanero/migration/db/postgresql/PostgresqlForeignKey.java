/*
 * Handles foreign key constraints on PostgreSQL tables. dump reads them from
 * pg_catalog.pg_constraint and turns the arrays of column numbers into names. rephrase moves a
 * references clause written on a column up to its table as foreign key (column) and names unnamed
 * keys, and normalize builds the id from the two parenthesized column lists. genDiffSrc appends
 * the constraint to the table definition, and genDiffAlter writes add and drop constraint
 * statements. A key also counts as changed when its table has flag 16 or any of its columns
 * changed.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.ForeignKey;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlForeignKey extends ForeignKey {

    public PostgresqlForeignKey(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        if (item.getFather().isAlterDiff(16)) {
            return true;
        }
        // The columns are read from parenthesis group 0 of the key's tokens.
        final List<DbItemParse<? extends Column>> cols = DbItem.getColumnsFromParenthes(item, 0);
        if (Column.anyColumnChanged(cols)) {
            return true;
        }
        return super.dependingObjectChanged(item);
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> tab = item.getFather();
        // A key can pass both tests and then gets both an add and a drop statement, under order
        // values 13 and 536870925.
        if (item.isAlterDiff(6)) {
            gen.write(item, 13, null, "alter table " + tab.getName() + " add constraint " + item.getName() + " " + item.getSource() + "\n"
                    + gen.getRunDelimiter(), null, 0);
        }
        if (item.isAlterDiff(3)) {
            gen.write(item, 536870925, null, "alter table " + tab.getName() + " drop constraint " + item.getName() + "\n" + gen.getRunDelimiter(), null,
                    0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217890;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> tab = item.getFather();
        // Written against the table rather than the key, with a leading comma so it follows the
        // table's other clauses; the text from PostgresqlConstraint.hideGeneratedConstraint for
        // the table and key names comes before the key source.
        gen.write(tab, getGenSrcOrder(item), null, "," + PostgresqlConstraint.hideGeneratedConstraint(tab.getName(), item.getName()) + item.getSource(), "",
                1);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object,
            final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            final String schemaName = database.getSchemaName();
            final StringBuilder sql = new StringBuilder();
            final StringBuilder myCol = new StringBuilder();
            final StringBuilder refCol = new StringBuilder();
            sql.append("select a.conname, b.relname, c.relname, a.conkey, a.confkey");
            sql.append(" from ").append("pg_catalog.pg_constraint a");
            sql.append("  inner join ").append("pg_catalog.pg_class b on (a.conrelid = b.oid)");
            sql.append("  inner join ").append("pg_catalog.pg_class c on (a.confrelid = c.oid)");
            sql.append("  inner join ").append("pg_catalog.pg_namespace d on (a.connamespace = d.oid)");
            sql.append(" where 1 = 1");
            // Only constraints in the given schema are read; the inner join on confrelid keeps
            // just constraints that reference another table, as other constraint kinds have
            // confrelid 0.
            sql.append("  and d.nspname = ?");
            sql.append("  and ").append(DbItem.getSqlDumpObjects("b.relname", object));
            c.prepareStatement(sql.toString());
            int i = 1;
            c.setString(i++, schemaName);
            i = DbItem.setArg(c, object, i);
            rs = c.execute();
            boolean exists = rs.next();
            while (exists) {
                myCol.setLength(0);
                refCol.setLength(0);
                final String constrName = rs.getString(1);
                final String tab = rs.getString(2);
                final String toTab = rs.getString(3);
                final String key = rs.getString(4);
                final String toKey = rs.getString(5);
                // conkey/confkey come as "{1,2}": strip the braces and split the column numbers
                final String[] keys = key.substring(1, key.length() - 1).split(",");
                final String[] toKeys = toKey.substring(1, toKey.length() - 1).split(",");
                // Both arrays are walked in step, so for conkey {2,3} and confkey {1,4} column 2
                // pairs with referenced column 1 and column 3 with column 4.
                for (int i1 = 0; i1 < keys.length; i1++) {
                    if (myCol.length() > 0) {
                        myCol.append(',');
                        refCol.append(',');
                    }
                    myCol.append(((DatabaseParse) database).getColumnFromId(tab, keys[i1]));
                    refCol.append(((DatabaseParse) database).getColumnFromId(toTab, toKeys[i1]));
                }
                // The key 5/table/081 is followed by a clause that starts with a comma, such as
                // ,constraint fk foreign key(a) references t(id).
                res.add(new StringBuilder().append("5/").append(tab).append("/081:,").append("constraint ").append(constrName).append(" foreign key(")
                        .append(myCol.toString()).append(")").append(" references ").append(toTab).append("(").append(refCol.toString()).append(")")
                        .toString());
                exists = rs.next();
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
        final Tokenizer tk = ip.getTokenizer();
        final DbItemParse<? extends DbItem> father = ip.getFather();
        // A references clause on a column is rewritten with foreign key (column) in front and
        // moved to the column's table, so it is then handled like a key defined on the table.
        if (father.getDbItem() instanceof Column) {
            tok.add(0, tk.setTokenFromKeyword(Tokenizer.TOK_FOREIGN));
            tok.add(1, tk.setTokenFromKeyword(Tokenizer.TOK_KEY));
            tok.add(2, tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
            tok.add(3, tk.setTokenFromVar(ip.getFather().getName()));
            tok.add(4, tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
            Token.reParent(tok);
            ip.moveTo(father.getFather());
        }
        ip.setId(tok, 0, tok.size());
        String name = ip.getName();
        // An unnamed key is named from its father's name, __f and a 5-character short sum of its
        // id, so the same id always gives the same name.
        if (name == null) {
            name = ip.getFather().getName() + "__f" + MD5Sum.getShortSum(ip.getId(), false, 5);
            ip.setName(name);
        }
        return true;
    }

    /**
     * Builds the id from the two parenthesized lists, widened by one token before the first and
     * two tokens before the second; with fewer than two groups it throws a ParseException.
     */
    private List<Token> getId(final DbItemParse<? extends DbItem> ip) throws ParseException {
        final List<Token> tok = ip.getTokenSource();
        final int[] fkSrc = Token.findParent(tok, 0);
        final int[] fkTo = Token.findParent(tok, 1);
        if (fkSrc != null && fkTo != null) {
            final List<Token> t2 = new ArrayList<Token>();
            final int start1 = fkSrc[0] - 1;
            final int end1 = fkSrc[1] + 1;
            final int start2 = fkTo[0] - 2;
            final int end2 = fkTo[1] + 1;
            t2.addAll(tok.subList(start1, end1));
            t2.addAll(tok.subList(start2, end2));
            return t2;
        }
        final Tokenizer tk = ip.getTokenizer();
        throw new ParseException("to few parenthesis " + tk.toString(tok), tok.get(0), ip);
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) throws ParseException {
        // The id that rephrase set over all tokens is replaced by the narrower one from getId
        // before the superclass normalizes.
        final List<Token> t2 = getId(ip);
        ip.setId(t2, 0, t2.size());
        super.normalize(ip, generateItems);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        final int j = super.parseSave(dip, p, i, matchedId, error);
        return j;
    }

}
