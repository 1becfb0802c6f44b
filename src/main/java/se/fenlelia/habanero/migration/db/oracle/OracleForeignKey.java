package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DatabaseParse;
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

/**
 * Oracle foreign key: "constraint X foreign key(cols) references T(cols) [on delete cascade]
 * [enable|disable]". A key written on a column becomes a table-level key.
 */
public class OracleForeignKey extends ForeignKey {

    public OracleForeignKey(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        // Flag 16 on the table makes every key on it count as changed, before the column check is
        // made.
        if (item.getFather().isAlterDiff(16))
            return true;
        // Group 0 is the key's own column list, "foreign key(cols)"; a change in any of those
        // columns makes the key changed.
        if (Column.anyColumnChanged(DbItem.getColumnsFromParenthes(item, 0)))
            return true;
        return super.dependingObjectChanged(item);
    }

    /**
     * Added disabled, as the other Oracle constraints are; OracleConstraintStatus enables it.
     */
    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> tab = item.getFather();
        // Nothing is written for a key whose table has alter diff 1: neither the add nor the drop
        // below.
        if (tab.isAlterDiff(1))
            return;
        if (item.isAlterDiff(6)) {
            gen.write(item, 13, null, "alter table " + tab.getName() + " add constraint " + item.getName() + " " + item.getSource() + " disable\n"
                    + gen.getRunDelimiter(), null, 0);
        }
        if (item.isAlterDiff(3)) {
            // Order 536870925 is 13 | 0x20000000, which is the add's order with the same bit
            // OracleGrant sets to keep revokes in their own band.
            gen.write(item, 536870925, null, "alter table " + tab.getName() + " drop constraint " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217890;
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> tab = item.getFather();
        // The key is written on the table item with a leading comma, so it follows the columns as
        // one more entry of the table's source. hideGeneratedConstraint gets the table and key
        // names, and status adds enable or disable.
        gen.write(tab, getGenSrcOrder(item), null, "," + OracleConstraint.hideGeneratedConstraint(tab.getName(), item.getName()) + item.getSource()
                + OracleConstraint.status(item), "", 1);
    }

    /**
     * Reads the foreign keys of the schema from all_constraints and all_cons_columns, a row for
     * each column, in key order.
     */
    @Override
    public void dump(final DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            // Joining rc on rc.position = b.position pairs each key column with the referenced
            // column at the same place, so cols and refCols stay in step.
            c.prepareStatement("select a.table_name, a.constraint_name, a.status, a.delete_rule, b.column_name, r.table_name, rc.column_name"
                    + " from all_constraints a, all_cons_columns b, all_constraints r, all_cons_columns rc"
                    + " where a.constraint_type = 'R' and a.owner = ? and a.constraint_name not like 'BIN$%'"
                    + " and b.owner = a.owner and b.constraint_name = a.constraint_name"
                    + " and r.owner = a.r_owner and r.constraint_name = a.r_constraint_name"
                    + " and rc.owner = r.owner and rc.constraint_name = r.constraint_name and rc.position = b.position"
                    + " and " + DbItem.getSqlDumpObjects("a.table_name", object)
                    + " order by a.constraint_name, b.position");
            c.setString(1, database.getSchemaName());
            DbItem.setArg(c, object, 2);
            rs = c.execute();
            // exists tells whether the cursor is on a row. The inner loop advances it, so the
            // outer loop never calls next itself.
            boolean exists = rs.next();
            final StringBuilder cols = new StringBuilder();
            final StringBuilder refCols = new StringBuilder();
            while (exists) {
                final String tab = rs.getString(1);
                final String constrName = rs.getString(2);
                final String status = rs.getString(3);
                final String deleteRule = rs.getString(4);
                final String refTab = rs.getString(6);
                cols.setLength(0);
                refCols.setLength(0);
                // Because of the order by, the rows of one constraint are adjacent. This loop
                // gathers them until the name changes or the rows run out; two columns give cols
                // "A,B" and refCols "X,Y".
                while (exists && constrName.equals(rs.getString(2))) {
                    if (cols.length() > 0) {
                        cols.append(',');
                        refCols.append(',');
                    }
                    cols.append(rs.getString(5));
                    refCols.append(rs.getString(7));
                    exists = rs.next();
                }
                // Only the CASCADE delete rule is written, and any other rule gives no on delete
                // clause. The key is written as enable unless the status is DISABLED.
                res.add("5/" + tab + "/020:,constraint " + constrName + " foreign key(" + cols + ") references " + refTab + "(" + refCols + ")"
                        + ("CASCADE".equals(deleteRule) ? " on delete cascade " : "") + ("DISABLED".equals(status) ? "disable" : "enable"));
            }
        } finally {
            if (rs != null)
                rs.close();
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) throws ParseException {
        final List<Token> tok = ip.getTokenSource();
        final Tokenizer tk = ip.getTokenizer();
        final DbItemParse<? extends DbItem> father = ip.getFather();
        // The status item is taken before the tokens are rewritten, and it gets the key's final
        // name as its id at the end.
        final DbItemParse<? extends DbItem> dbStatus = OracleConstraint.checkForStatus(ip, tok);
        // a key on a column gets "foreign key(column)" and moves up to the table
        if (father.getDbItem() instanceof Column) {
            tok.add(0, tk.setTokenFromKeyword(Tokenizer.TOK_FOREIGN));
            tok.add(1, tk.setTokenFromKeyword(Tokenizer.TOK_KEY));
            tok.add(2, tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
            tok.add(3, tk.setTokenFromVar(father.getName()));
            tok.add(4, tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
            Token.reParent(tok);
            ip.moveTo(father.getFather());
        }
        // At this point the id is the whole rewritten token list, so an unnamed key's checksum
        // covers its full definition. normalize later narrows the id.
        ip.setId(tok, 0, tok.size());
        String name = ip.getName();
        if (name == null) {
            // an unnamed key is named from its table and a short checksum of its definition
            name = ip.getDatabaseItem().identifier(ip.getFather().getName() + "__F" + MD5Sum.getShortSum(ip.getId(), true, 5));
            ip.setName(name);
        }
        dbStatus.setId(name);
        return true;
    }

    /**
     * The id is both column lists with the referenced table, so the name does not take part.
     */
    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) throws ParseException {
        final List<Token> tok = ip.getTokenSource();
        final int[] fkSrc = Token.findParent(tok, 0);
        final int[] fkTo = Token.findParent(tok, 1);
        // Both the key's column list and the referenced column list are required, so fewer than
        // two groups is a parse error.
        if (fkSrc == null || fkTo == null)
            throw new ParseException("to few parenthesis " + ip.getTokenizer().toString(tok), tok.get(0), ip);
        // fkSrc[0] - 1 takes the token before the first "(", and fkTo[0] - 2 takes "references"
        // and the table. For example, "foreign key(A) references T(X)" gives the id "key(A)
        // references T(X)".
        final List<Token> id = new ArrayList<Token>(tok.subList(fkSrc[0] - 1, fkSrc[1] + 1));
        id.addAll(tok.subList(fkTo[0] - 2, fkTo[1] + 1));
        ip.setId(id, 0, id.size());
        super.normalize(ip, generateItems);
    }

    @Override
    public int parseSave(final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error)
            throws IOException, ParseException {
        // The status check starts at the position that super.parseSave returns.
        return OracleConstraint.parseCheckForStatus(dip, p, super.parseSave(dip, p, i, matchedId, error));
    }
}
