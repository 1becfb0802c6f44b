/*
 * Handles SQL Server unique constraints: parsing turns each one into a named table-level item plus
 * a generated unique index, and the generators write it either into the table's source or as alter
 * statements. rephrase runs before normalize. It moves an inline column constraint onto its table,
 * names an unnamed constraint from the table name and a short hash of its column list, and builds
 * the companion INDEX item. normalize then sets the id to the text of the parenthesised column
 * list. genDiffAlter emits rename, add and drop statements under order values 12, 11 and
 * 536870923.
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
import se.fenlelia.habanero.migration.db.Unique;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerUnique  extends Unique {

    public SqlServerUnique(final Database theDb) {
        super(theDb);
    }

    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
        // Order values 3 and -3 take the sort key from the owning table item, so the constraint
        // sorts with its table; any other value uses the base-class key.
        switch (Math.abs(order)) {
            case 3:
                return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order);
            default:
                return super.getGenAlterSort(item, order);
        }
    }


    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        // A change on the owning table flagged with value 16 counts as a change of this
        // constraint.
        if (item.getFather().isAlterDiff(16)) {
            return true;
        }
        // The columns named in the first parenthesised group, searched from token 0, are checked
        // too; a change in any of them also counts.
        final List<DbItemParse<? extends Column>> cols = DbItem.getColumnsFromParenthes(item, 0);
        if (Column.anyColumnChanged(cols)) {
            return true;
        }

        return super.dependingObjectChanged(item);
    }


    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> tab = item.getFather();
        if (tab.isAlterDiff(1)) {
            return;// an alter must not be generated since table is dropped
        }
        // The rename is written only when flag 7 is not set and the name differs from the compared
        // item's name; sp_rename gets the old name, the new name and 'OBJECT'.
        if (!item.isAlterDiff(7) && !item.getName().equals(item.getDiffItem().getName())) {
            // rename unique
            gen.write(item, 12, null,
                      "exec sp_rename '" + item.getDiffItem().getName() + "','" + item.getName() + "','OBJECT'\n"
                      + gen.getRunDelimiter(), null, 0);
        }
        // A changed constraint is dropped below and added again.
        if (item.isAlterDiff(6)) {
            // The statement joins the table name, this item's name and its stored source, e.g.
            // alter table orders add constraint orders_uk followed by the source text.
            gen.write(item, 11, null,
                      "alter table " + tab.getName() + " add constraint " + item.getName() + ' '
                      + item.getSource() + '\n'
                      + gen.getRunDelimiter(), null, 0);
        }
        if (item.isAlterDiff(2)) {
            // Flag 2 drops under the compared item's name, the constraint as it existed before;
            // both drops use order 536870923.
            gen.write(item, 536870923, null,
                      "alter table " + tab.getName() + " drop constraint "
                      + item.getDiffItem().getName() + '\n'
                      + gen.getRunDelimiter(), null, 0);
        }
        // Flag 1 drops the constraint under its own name.
        if (item.isAlterDiff(1)) {
            gen.write(item, 536870923, null,
                      "alter table " + tab.getName() + " drop constraint " + item.getName() + '\n'
                      + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // A fixed order, so every unique constraint gets the same position in generated table
        // source.
        return 134217891;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> tab = item.getFather();
        // The constraint is written into its table's source, not as a statement of its own: a
        // leading comma joins it to the column list, followed by hideGeneratedConstraint's text
        // for the table and constraint names, the source and the status text.
        gen.write(item.getFather(), getGenSrcOrder(item),
                  null, ","
                  + SqlServerConstraint.hideGeneratedConstraint(tab.getName(), item.getName()) + item.getSource()
                  + SqlServerConstraint.status(item), null, 1);
    }

    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object,
                     final List<String> res)throws SQLException {
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        final Tokenizer tk = ip.getTokenizer();
        final DbItemParse<? extends DbItem> father = ip.getFather();
        // An inline unique on a column is moved up to the table, and that column's name is wrapped
        // in the two keyword tokens TOK_LPAREN and TOK_RPAREN so it reads as a column list.
        if (father.getDbItem() instanceof Column) {//inline unique
            ip.moveTo(father.getFather());// move from column to table
            tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
            tok.add(tk.setTokenFromVar(father.getName()));
            tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
            // reParent runs after the three tokens are appended, so the new parentheses are in
            // place before findParent searches below.
            Token.reParent(tok);
        }
        // The code treats the range parent[0] - 1 to parent[1] + 1 as the parenthesised column
        // list, used both for the hash and for the index tokens.
        final int[] parent = Token.findParent(tok, 0);
        // When no group is found, each token is printed to standard error with its index.
        if (parent == null) {
            for (int i = 0; i < tok.size(); i++) {
                System.err.println("tok:" + i + ' ' + tok.get(i).getValue());
            }
        }
        String name = ip.getName();
        if (name == null) {
            final String colList = tk.toString(tok, parent[0] - 1, parent[1] + 1);
            final String md5 = MD5Sum.getShortSum(colList, true, 5);
            // An unnamed constraint gets the table name, then "__UK", then a short MD5 sum of the
            // column-list text. The same columns therefore give the same name on every run, e.g.
            // table orders yields orders__UK followed by the sum.
            name = ip.getFather().getName() + "__UK" + md5;
        }

        ip.setName(name);
        // The companion INDEX item's tokens read create unique index <name> on <table>, followed
        // by the constraint's column list.
        final DbItemParse<? extends DbItem> ind =
            ip.getDatabase().getDbItem().getDbItemClass("INDEX").
            createDbItemParse(ip.getDatabase());
        final List<Token> indTok = ind.getTokenSource();
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_CREATE));
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_UNIQUE));
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_INDEX));
        indTok.add(tk.setTokenFromVar(name));
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
        indTok.add(tk.setTokenFromVar(ip.getFather().getName()));
        // addAll copies the elements of the subList view into the index's own list.
        indTok.addAll(tok.subList(parent[0] - 1, parent[1] + 1));

        // Marks the index with generated value '9' and gives it this constraint's line and column.
        ind.setGenerated('9');
        ind.setLineCol(ip);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        final int[] parent = Token.findParent(tok, 0);
        // The id is the text of the first parenthesised group with its parentheses, built by
        // toStringAll with value 512.
        final String id = ip.getTokenizer().toStringAll(tok, parent[0] - 1, parent[1] + 1,
                                                        512);
        ip.setId(id);
    }


    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i,
                         final int matchedId,
                         final PrintWriter error) throws IOException, ParseException {
        // Parsing is left entirely to the base class; its result is passed back unchanged.
        final int result = super.parseSave(dip,  p, i, matchedId, error);
        return result;
    }

}
