/*
 * Handles Oracle unique constraints for parsing, diffing and script output. rephrase runs on a
 * freshly parsed constraint. It lifts a column-level constraint onto its table, names an unnamed
 * one from a hash of its key list, and builds a generated CREATE UNIQUE INDEX item with the same
 * name and columns. normalize takes the parenthesised key list text as the id, so the id follows
 * the columns rather than the name. genDiffAlter writes rename, disabled add and drop statements,
 * genDiffSrc writes the constraint as a clause of its table, and parseSave reads trailing status
 * tokens after the inherited parsing.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.Constraint;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Unique;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OracleUnique extends Unique {

    public OracleUnique(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
        // At order 3, in either sign, the sort key comes from the owning table's item class so
        // these statements sort with the table; other orders use the default.
        switch (Math.abs(order)) {
            case 3:
                return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order);
            default:
                return super.getGenAlterSort(item, order);
        }
    }

    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        // Diff flag 16 on the table marks the constraint as changed; so does flag 2 on any virtual
        // key column; otherwise the inherited check decides.
        if (item.getFather().isAlterDiff(16)) {
            return true;
        }
        List<DbItemParse<? extends Column>> cols = DbItem.getColumnsFromParenthes(item, 0);
        for (DbItemParse<? extends Column> col : cols) {
            // Every key column item is cast to OracleColumn; another column class would raise
            // ClassCastException.
            if (((OracleColumn) col.getDbItem()).isVirtualColumn(col)) {
                if (col.isAlterDiff(2)) {
                    return true;
                }
            }
        }
        return super.dependingObjectChanged(item);
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem> tab = item.getFather();
        // When the table carries diff flag 1, the constraint writes nothing of its own.
        if (tab.isAlterDiff(1)) {
            return;
        }
        if (!item.isAlterDiff(7)) {
            if (!item.getName().equals(item.getDiffItem().getName())) {
                // Example: matched item UK_A, current name UK_B on table T gives "alter table T
                // rename constraint UK_A to UK_B" at order 12.
                gen.write(item, 12, null, "alter table " + item.getFather().getName() + " rename constraint " + item.getDiffItem().getName() + " to " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
            }
        }
        if (item.isAlterDiff(4)) {
            // The constraint's source follows its name and is added in disabled state.
            gen.write(item, 11, null, "alter table " + tab.getName() + " add constraint " + item.getName() + " " + item.getSource() + " disable\n" + gen.getRunDelimiter(), null, 0);
        }
        if (item.isAlterDiff(1)) {
            // The drop uses a large fixed order, unlike the rename at 12 and the add at 11.
            gen.write(item, 536870923, null, "alter table " + tab.getName() + " drop constraint " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217891;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem> tab = item.getFather();
        // Written into the table's own source at indent 1, with a leading comma to join the column
        // list, followed by the constraint's status text.
        gen.write(item.getFather(), getGenSrcOrder(item), null, "," + OracleConstraint.hideGeneratedConstraint(tab.getName(), item.getName()) + item.getSource() + OracleConstraint.status(item), null, 1);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        List<Token> tok = ip.getTokenSource();
        Tokenizer tk = ip.getTokenizer();
        DbItemParse<? extends DbItem> father = ip.getFather();
        // The status item is looked up before any move; its id is set to the final constraint name
        // at the end, so it must not be null.
        DbItemParse<? extends DbItem> dbStatus = OracleConstraint.checkForStatus(ip, tok);

        // a column-level constraint moves up to its table, with the column as key list
        if (father.getDbItem() instanceof Column) {
            ip.moveTo(father.getFather());
            tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
            tok.add(tk.setTokenFromVar(father.getName()));
            tok.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
            // Example: a constraint on column EMAIL gets "( EMAIL )" appended, and reParent
            // recomputes nesting for the added tokens.
            Token.reParent(tok);
        }
        // The span p[0]-1 to p[1]+1 around the first parenthesised group is the key list text used
        // for the generated name here and for the id in normalize.
        int[] p = Token.findParent(tok, 0);
        // When no group is found, each token is printed to standard error with its index.
        if (p == null) {
            for (int i = 0; i < tok.size(); i++) {
                System.err.println("tok:" + i + " " + tok.get(i).getValue());
            }
        }
        String name = ip.getName();
        if (name == null) {
            String colList = tk.toString(tok, p[0] - 1, p[1] + 1);
            String md5 = MD5Sum.getShortSum(colList, true, 5);
            // The generated name is the table name, "__UK" and a short MD5 sum of the key list,
            // passed through identifier(); the same key list on the same table always gives the
            // same name.
            name = ip.getDatabaseItem().identifier(ip.getFather().getName() + "__UK" + md5);
        }
        ip.setName(name);
        // generated unique index backing the constraint
        DbItemParse<? extends DbItem> ind = ip.getDatabase().getDbItem().getDbItemClass("INDEX").createDbItemParse(ip.getDatabase());
        List<Token> indTok = ind.getTokenSource();
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_CREATE));
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_UNIQUE));
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_INDEX));
        indTok.add(tk.setTokenFromVar(name));
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
        indTok.add(tk.setTokenFromVar(ip.getFather().getName()));
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
        // Columns are resolved after the move, so a lifted column-level key is found in the
        // appended parentheses.
        List<DbItemParse<? extends Column>> cols = Constraint.getColumnsFromParenthes(ip, 0);
        for (int i = 0; i < cols.size(); i++) {
            DbItemParse<? extends Column> col = cols.get(i);
            if (i > 0) {
                indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_COMMA));
            }
            if (((OracleColumn) col.getDbItem()).isVirtualColumn(col)) {
                List<Token> colTok = col.getTokenSource();
                // For a virtual column, the tokens from two past the TOK_AS token up to, but not
                // including, the last one are copied; this is the column's expression without its
                // wrapper.
                int asi = Token.find(colTok, 0, Tokenizer.TOK_AS);
                for (int ii = asi + 2; ii < colTok.size() - 1; ii++) {
                    indTok.add(colTok.get(ii));
                }
            } else {
                indTok.add(tk.setTokenFromVar(col.getName()));
            }
        }
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
        // The index is marked generated with '9' and takes the constraint's line and column.
        ind.setGenerated('9');
        ind.setLineCol(ip);
        dbStatus.setId(name);
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        int[] p = Token.findParent(tok, 0);
        // The id is the key list text, capped by the 512 argument, so it depends on the columns
        // and not on the constraint name.
        String id = ip.getTokenizer().toStringAll(tok, p[0] - 1, p[1] + 1, 512);
        ip.setId(id);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error) throws IOException, ParseException {
        int j = super.parseSave(dip, p, i, matchedId, error);
        // Status keywords after the constraint are consumed from where the inherited parse
        // stopped; their end position is returned.
        j = OracleConstraint.parseCheckForStatus(dip, p, j);
        return j;
    }
}
