/*
 * Handles unique constraints on PostgreSQL tables. rephrase lifts a column-level constraint to its
 * table, names an unnamed one from its column list and builds a matching unique index item.
 * normalize then identifies the constraint by its column-list text, so constraints on the same
 * columns match whatever their names. genDiffAlter turns differences into ALTER TABLE rename, add
 * and drop statements, genDiffSrc writes the constraint into the table's own create source, and
 * dump adds nothing.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Unique;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlUnique extends Unique {

    public PostgresqlUnique(se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    @Override
    public String getGenAlterSort(DbItemParse<? extends DbItem> item, int order) {
        // Orders 3 and -3 take the father table's sort key, so the constraint's statements sort
        // together with its table.
        switch (Math.abs(order)) {
        case 3:
            return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order);
        default:
            return super.getGenAlterSort(item, order);
        }
    }

    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        // a rebuilt father table (flag 16) gets the key again, as PostgresqlCheck does
        return item.getFather().isAlterDiff(16) || super.dependingObjectChanged(item);
    }

    @Override
    public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem> tab = item.getFather();
        // When the table itself has alter diff flag 1 set, nothing is written for the constraint,
        // unless the table is rebuilt (flag 16): then it is added again.
        if (tab.isAlterDiff(1) && !tab.isAlterDiff(16)) {
            return;
        }

        // A rename is written when flag 7 is unset and the name differs from the compared item's
        // name.
        if (!item.isAlterDiff(7) && !item.getName().equals(item.getDiffItem().getName())) {
            gen.write(item, 12, null, "alter table " + item.getFather().getName() + " rename constraint " + item.getDiffItem().getName() + " to " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
        }

        if (item.isAlterDiff(4)) {
            gen.write(item, 11, null, "alter table " + tab.getName() + " add constraint " + item.getName() + " " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
        }

        // A drop is written only while the table lacks flag 1, so a rebuilt table (flags 1 and 16)
        // gets the add but no drop.
        if (item.isAlterDiff(1) && !tab.isAlterDiff(1)) {
            gen.write(item, 536870923, null, "alter table " + tab.getName() + " drop constraint " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
        }

    }

    @Override
    public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
        return 0x080000a3;
    }

    @Override
    public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
        DbItemParse<? extends DbItem> tab = item.getFather();
        // Written into the father table's source rather than the constraint's own, behind a
        // leading comma; hideGeneratedConstraint receives the table and constraint names.
        gen.write(item.getFather(), getGenSrcOrder(item), null, "," + PostgresqlConstraint.hideGeneratedConstraint(tab.getName(), item.getName()) + item.getSource(), null, 1);
    }

    @Override
    public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
    }

    @Override
    public boolean rephrase(DbItemParse<? extends DbItem> ip) {
        List<Token> tok = ip.getTokenSource();
        Tokenizer tk = ip.getTokenizer();
        DbItemParse<? extends DbItem> father = ip.getFather();
        // A constraint written on a column moves to that column's table, and the column name is
        // appended between keyword tokens 0x08000002 and 0x08000003. Token.reParent then runs on
        // the longer list before findParent looks for the span.
        if (father.getDbItem() instanceof Column) {
            ip.moveTo(father.getFather());
            tok.add(tk.setTokenFromKeyword(0x08000002));
            tok.add(tk.setTokenFromVar(father.getName()));
            tok.add(tk.setTokenFromKeyword(0x08000003));
            Token.reParent(tok);
        }

        int[] p = Token.findParent(tok, 0);
        // When no span is found, each token is printed to standard error with its index.
        if (p == null) {
            for (int i = 0; i < tok.size(); ++i) {
                System.err.println("tok:" + i + " " + tok.get(i).getValue());
            }
        }
        String name = ip.getName();
        // An unnamed constraint is named table + "__uk" + MD5Sum.getShortSum of the column-list
        // text with argument 5, so the same columns always give the same name.
        if (name == null) {
            String colList = tk.toString(tok, p[0] - 1, p[1] + 1);
            String md5 = MD5Sum.getShortSum(colList, false, 5);
            name = ip.getFather().getName() + "__uk" + md5;
        }
        ip.setName(name);

        // Create the composite index...
        DbItemParse<? extends DbItem> ind = ip.getDatabase().getDbItem().getDbItemClass("INDEX").createDbItemParse(ip.getDatabase());
        // The index gets the tokens "create unique index <name> on <table>" followed by the column
        // span copied from the constraint. It is marked generated with '9' and takes the
        // constraint's line and column.
        List<Token> indTok = ind.getTokenSource();
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_CREATE)); // "create"
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_UNIQUE)); // "unique"
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_INDEX)); // "index"
        indTok.add(tk.setTokenFromVar(name)); // "[name]"
        indTok.add(tk.setTokenFromKeyword(Tokenizer.TOK_ON)); // "on"
        indTok.add(tk.setTokenFromVar(ip.getFather().getName())); // "[tabname]"
        indTok.addAll(tok.subList(p[0] - 1, p[1] + 1));
        ind.setGenerated('9');
        ind.setLineCol(ip);
        return true;
    }

    @Override
    public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
        List<Token> tok = ip.getTokenSource();
        int[] p = Token.findParent(tok, 0);
        // The id is the text of the tokens from p[0]-1 through p[1], passed with argument 512, so
        // the constraint name plays no part in matching.
        String id = ip.getTokenizer().toStringAll(tok, p[0] - 1, p[1] + 1, 512);
        ip.setId(id);
    }

    @Override
    public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error) throws IOException, ParseException {
        int j = super.parseSave(dip, p, i, matchedId, error);
        return j;
    }

}
