/*
 * Handles HSQLDB primary key and unique constraints that hang under a table. rephrase moves a
 * constraint declared on a column up to its table and appends that column in parentheses. It also
 * names the constraint and builds a generated unique index with the same name and column list.
 * normalize uses the parenthesised column text as the id, and dependingObjectChanged matches that
 * same text against index ids to learn if the backing index changed. dump rebuilds constraint
 * source lines from information_schema, one line per constraint.
 */
package se.fenlelia.habanero.migration.db.hsqldb;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Index;
import se.fenlelia.habanero.migration.db.PrimaryKey;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

// CHECKSTYLE:OFF
public class HsqldbPrimaryKey extends PrimaryKey {

    public HsqldbPrimaryKey(final Database theDb) {
        super(theDb);
    }

    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item,
            final int order) {
        // sort together with the father
        switch (order & 0x403fffff) {
        case 3:
            return item.getFather().getDbItem()
                    .getGenAlterSort(item.getFather(), order);
        default:
            return super.getGenAlterSort(item, order);
        }
    }

    // check if the constraint needs to change because its index is recreated
    @Override
    public boolean dependingObjectChanged(
            final DbItemParse<? extends DbItem> item) {
        // A table with flag 16 always counts as a change.
        if (item.getFather().isAlterDiff(16))
            return true;
        final List<Token> tok = item.getTokenSource();
        final int[] ref = Token.findParent(tok, 0);
        if (ref != null) {
            final Tokenizer tk = item.getTokenizer();
            // Builds the text from ref[0]-1 to ref[1]+1 in format 512, which is the same span and
            // format normalize uses for the id, so it can be compared with index ids.
            final String rid = tk.toStringAll(tok, ref[0] - 1, ref[1] + 1,
                    512);
            // find index
            final DbItemParse<? extends DbItem> table = item.getFather();
            // Only indexes one level below the table are searched. The first one whose id equals
            // the text decides the result: flag 536870912 gives true and anything else gives
            // false. With no match the result is false.
            final DbItemParse<? extends DbItem>[] indexs = table
                    .findDown(Index.class, 1);
            for (final DbItemParse<? extends DbItem> index : indexs)
                if (index.getId().equals(rid)) {
                    if (index.isAlterDiff(536870912))
                        return true;
                    else
                        return false;
                }
        }
        return false;
    }

    @Override
    public void genDiffAlter(final GenAlter gen,
            final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> tab = item.getFather();
        // When the table has flag 1, no statement is written for the constraint.
        if (tab.isAlterDiff(1))
            return;

        // Flag 6 adds the constraint at order 11. Flag 3 drops it at order 536870923, using the
        // diff item's name, not this item's name.
        if (item.isAlterDiff(6))
            gen.write(item, 11, null,
                    "alter table " + tab.getName() + " add constraint "
                            + item.getName() + " " + item.getSource()
                            + '\n' + gen.getRunDelimiter(), null, 0);
        if (item.isAlterDiff(3))
            gen.write(item, 536870923, null,
                    "alter table " + tab.getName() + " drop constraint "
                            + item.getDiffItem().getName()
                            + '\n' + gen.getRunDelimiter(), null, 0);
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217889;
    }

    @Override
    public void genDiffSrc(final GenSrc gen,
            final DbItemParse<? extends DbItem> item) {
        // The text is written under the father table, not this item, with a leading comma.
        gen.write(item.getFather(), getGenSrcOrder(item), null,
                "," + item.getSource(), null, 1);
    }

    @Override
    public void dump(final DatabaseParse database,
            final DatabaseConnection c, final String[] object,
            final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            // The query selects primary key and unique rows of the schema. It orders them by
            // constraint name and then ordinal position, so each constraint's columns come out
            // next to each other and in order.
            c.prepareStatement("select b.table_name, a.constraint_name, "
                    + "b.column_name, a.constraint_type "
                    + "from information_schema.table_constraints a "
                    + " join information_schema.key_column_usage b "
                    + "on a.constraint_catalog = b.constraint_catalog "
                    + "and a.constraint_schema = b.constraint_schema "
                    + "and a.constraint_name = b.constraint_name "
                    + "where a.constraint_schema = ? "
                    + " and a.constraint_type in ('PRIMARY KEY','UNIQUE') "
                    + " and a.constraint_name = b.constraint_name "
                    + " and " + DbItem.getSqlDumpObjects(
                            "b.table_name", object)
                    + " order by a.constraint_name, b.ordinal_position");
            c.setString(1, database.getSchemaName());
            // Parameter 1 is the schema name, so the object name arguments bind from position 2.
            DbItem.setArg(c, object, 2);
            rs = c.execute();
            // exists is true while the cursor is on a row. The inner loop takes every row with the
            // same constraint name before moving on.
            boolean exists = rs.next();
            final StringBuilder sb = new StringBuilder();
            while (exists) {
                sb.setLength(0);
                final String constrName = rs.getString(2);
                final String tab = rs.getString(1);
                final String type = rs.getString(4);
                while (exists && constrName.equals(rs.getString(2))) {
                    if (sb.length() > 0)
                        sb.append(',');
                    sb.append(rs.getString(3));
                    exists = rs.next();
                }
                // For constraint P on table T with columns A and B of type PRIMARY KEY, this adds
                // "5/T/020:,constraint P PRIMARY KEY(A,B)", with the same leading comma genDiffSrc
                // writes.
                res.add("5/" + tab + "/020:,constraint "
                        + constrName + ' ' + type + '(' + sb.toString() + ')');
            }
        } finally {
            if (rs != null)
                rs.close();
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        final Tokenizer tk = ip.getTokenizer();
        // move to table
        DbItemParse<? extends DbItem> father = ip.getFather();
        // The local father still points at the column after the move, so the next check also sees
        // the column.
        if (father.getDbItem() instanceof Column) {
            ip.moveTo(father.getFather());
        }
        // add the column in parentheses
        if (father.getDbItem() instanceof Column) {
            // For column C the tokens gain "(C)". Token.reParent then recomputes the parenthesis
            // data for the changed list.
            tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
            tok.add(tk.setTokenFromVar(father.getName()));
            tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
            Token.reParent(tok);
        }
        // add name
        String name = ip.getName();
        if (name == null)
            name = ip.getFather().getName() + "__PK";

        // The name is pushed in as token 0 only so that setName(tok, 0, 1) can read it, and then
        // it is taken out again.
        tok.add(0, tk.setTokenFromVar(name));
        ip.setName(tok, 0, 1);
        // remove name in token
        tok.remove(0);
        final DbItemParse<? extends DbItem> ind = ip.getDatabase().getDbItem()
                .getDbItemClass("INDEX").createDbItemParse(ip.getDatabase());
        final int[] p = Token.findParent(tok, 0);
        // create index
        final List<Token> indTok = ind.getTokenSource();
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_CREATE));
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_UNIQUE));
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_INDEX));
        indTok.add(tk.setTokenFromVar(name));
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
        indTok.add(tk.setTokenFromVar(ip.getFather().getName()));
        // The index tokens read CREATE UNIQUE INDEX name ON table followed by the constraint's
        // parenthesised column list, for example create unique index T__PK on T (C).
        indTok.addAll(tok.subList(p[0] - 1, p[1] + 1));
        // The index is marked generated with '9' and takes this item's line and column for
        // messages.
        ind.setGenerated('9');
        ind.setLineCol(ip);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip,
            final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        final int[] p = Token.findParent(tok, 0);
        // The id is the parenthesised column list in format 512, the same form
        // dependingObjectChanged compares against.
        final String id = ip.getTokenizer().toStringAll(tok, p[0] - 1,
                p[1] + 1, 512);
        ip.setId(id);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip,
            final Parser p, final int i, final int matchedId,
            final PrintWriter error) throws IOException, ParseException {
        final int j = super.parseSave(dip, p, i, matchedId, error);
        return j;
    }
}
// CHECKSTYLE:ON
