/*
 * Generates SQL Server DDL for a primary key constraint that hangs under a table item, and
 * reshapes its parsed tokens. rephrase turns a key declared on a column into a table-level one by
 * moving the item under the column's table and appending "( column )", and gives an unnamed key
 * the name table + "__PK". normalize then sets the id from the parenthesised column range and,
 * when asked, creates a unique index with the same name plus one "not null" constraint per key
 * column. genDiffAlter emits rename, add and drop statements, while genDiffSrc appends the
 * constraint to its table's create source instead of writing it on its own.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.PrimaryKey;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerPrimaryKey extends PrimaryKey {

    public SqlServerPrimaryKey(final Database theDb) {
        super(theDb);
    }

    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {

        // Math.abs lets negative and positive orders share a case, so for order 3 or -3 the key
        // borrows its table's sort key, passing the signed order through unchanged; any other
        // order uses the base rule.
        switch (Math.abs(order)) {

        case 3:
            return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order);
        default:
            return super.getGenAlterSort(item, order);

        }

    }

    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        // drop and create this when changing table
        if (item.getFather().isAlterDiff(16)) {
            return true;
        }
        // drop and create this when changing columns
        final List<DbItemParse<? extends Column>> cols = DbItem.getColumnsFromParenthes(item, 0);
        if (Column.anyColumnChanged(cols)) {
            return true;
        }
        return false;
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> tab = item.getFather();

        if (tab.isAlterDiff(1)) {
            // do not generate src for dropping a constraint just because
            // a table is dropped.
            return;
        }

        // A rename is emitted only when flag 7 is not set and the names differ, renaming from the
        // diff item's name to this item's name, e.g. PK_OLD and PK_NEW give exec sp_rename
        // 'PK_OLD','PK_NEW','OBJECT'.
        if (!item.isAlterDiff(7) && !item.getName().equals(item.getDiffItem().getName())) {
            gen.write(
                    item,
                    12,
                    null,
                    new StringBuilder().append("exec sp_rename '").append(item.getDiffItem().getName()).append("','")
                            .append(item.getName()).append("','OBJECT'").append("\n").append(gen.getRunDelimiter())
                            .toString(), null, 0);

        }

        if (item.isAlterDiff(4)) {
            // The add statement is built from the table name, the key name and the key's own
            // source, then the run delimiter.
            gen.write(item, 11, null, "alter table " + tab.getName() + " add constraint "
                    + item.getName() + " " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
        }

        if (item.isAlterDiff(1)) {
            gen.write(item, 536870923, null, "alter table " + tab.getName() + " drop constraint "
                    + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217889;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> tab = item.getFather();

        // The text is written on the table item, not the key, and starts with a comma so it
        // follows the entries already written for that table; the name prefix comes from
        // SqlServerConstraint.hideGeneratedConstraint and the suffix from
        // SqlServerConstraint.status.
        gen.write(item.getFather(), getGenSrcOrder(item), null, "," + SqlServerConstraint.hideGeneratedConstraint(tab.getName(), item.getName()) + item.getSource()
                + SqlServerConstraint.status(item), null, 1);
    }

    /**
     * Adds nothing to res.
     */
    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object,
            final List<String> res) throws SQLException {
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        final Tokenizer tk = ip.getTokenizer();
        /**
         * conv. alter table MYKEYS add ( primary key( C1 ) )
         */
        final DbItemParse<? extends DbItem> father = ip.getFather();
        // Example: a column C1 declared "primary key" becomes a table-level "primary key ( C1 )",
        // with Token.reParent recomputing parenthesis data for the extended list.
        if (father.getDbItem() instanceof Column) {
            ip.moveTo(father.getFather());
            tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
            tok.add(tk.setTokenFromVar(father.getName()));
            tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
            Token.reParent(tok);
        }

        // After the move above, ip.getFather() is the table, so an unnamed key on table ORDERS is
        // named ORDERS__PK.
        String name = ip.getName();

        if (name == null) {
            name = ip.getFather().getName() + "__PK";
        }

        // The name is pushed as token 0 only so setName can read it from the range 0 to 1; it is
        // removed at once so the source keeps its own tokens.
        tok.add(0, tk.setTokenFromVar(name));
        ip.setName(tok, 0, 1);
        tok.remove(0);

        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        // The id covers the range Token.findParent returns for position 0, widened by one token on
        // each side; the index below copies exactly this range.
        final int[] p = Token.findParent(tok, 0);
        ip.setId(tok, p[0] - 1, p[1] + 1);

        final Tokenizer tk = ip.getTokenizer();

        if (generateItems) {

            // The index gets the tokens "create unique index <key name> on <table name>" followed
            // by the key's column range, so its name matches the constraint.
            final DbItemParse<? extends DbItem> ind = ip.getDatabase().getDbItem().getDbItemClass("INDEX")
                    .createDbItemParse(ip.getDatabase());
            final List<Token> indTok = ind.getTokenSource();
            indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_CREATE));
            indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_UNIQUE));
            indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_INDEX));
            indTok.add(tk.setTokenFromVar(ip.getName())); // index name same as constraint
            indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
            indTok.add(tk.setTokenFromVar(ip.getFather().getName()));
            indTok.addAll(tok.subList(p[0] - 1, p[1] + 1));

            ind.setGenerated('9');
            ind.setLineCol(ip);

            final List<DbItemParse<? extends Column>> columns = DbItem.getColumnsFromParenthes(ip, 0);
            // Each key column gets its own generated CONSTR_NULL child holding "not null", with
            // position data copied from the key.
            for (final DbItemParse<? extends Column> column : columns) {
                final DbItemParse<? extends DbItem> nn = ip.getDatabase().getDbItem()
                        .getDbItemClass("CONSTR_NULL").createDbItemParse(column);
                final List<Token> sqlNull = nn.getTokenSource();
                sqlNull.add(tk.setTokenFromKeyword(Tokenizer.TOK_NOT));
                sqlNull.add(tk.setTokenFromKeyword(Tokenizer.TOK_NULL));
                nn.setGenerated('9');
                nn.setLineCol(ip);
            }
        }

    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, final Parser p, final int i2, final int matchedId,
            final PrintWriter error) throws IOException, ParseException {
        int i = i2;
        // Parsing is left entirely to the base class.
        int j = super.parseSave(dip, p, i, matchedId, error);
        return j;
    }

}
