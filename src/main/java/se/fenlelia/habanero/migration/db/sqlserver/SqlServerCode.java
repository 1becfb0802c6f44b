/*
 * Handles the bodies of SQL Server views, functions, procedures and triggers. dump reads each
 * definition from sys.sql_modules and emits it line by line, followed by a "go" line. genDiffAlter
 * and genDiffSrc write a body's full token text, using the order and sort of the item that owns
 * it. diffCode and parseSaveBaseObject are static helpers for those owning items: one writes
 * alter, create or drop statements, the other splits a parsed statement into header source and
 * child items.
 */
package se.fenlelia.habanero.migration.db.sqlserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Code;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Function;
import se.fenlelia.habanero.migration.db.Procedure;
import se.fenlelia.habanero.migration.db.Trigger;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class SqlServerCode extends Code {

    public SqlServerCode(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c,
            final String[] object, final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            final String dbName = database.getDatabaseName();
            final String schemaName = database.getSchemaName();
            final StringBuilder sql = new StringBuilder();
            sql.append("select b.name, a.definition");
            sql.append(" from ").append(dbName).append(".sys.sql_modules a");
            sql.append("  inner join ").append(dbName).append(".sys.objects b on (a.object_id = b.object_id)");
            sql.append("  left outer join ").append(dbName).append(".sys.tables c on (b.parent_object_id = c.object_id)");
            sql.append("  inner join ").append(dbName)
                    .append(".sys.schemas d on (? = d.name and b.schema_id = d.schema_id)");
            sql.append(" where 1 = 1");
            // Triggers are matched by the name of their parent table; functions, procedures and
            // views (types FN, P, V) by their own name.
            sql.append(" and ((b.type = 'TR'");
            sql.append(" and " + DbItem.getSqlDumpObjects("c.name", object)).append(')');
            sql.append("  or (b.type in ('FN', 'P', 'V')");
            sql.append("  and " + DbItem.getSqlDumpObjects("b.name", object) + "))");
            c.prepareStatement(sql.toString());
            c.setString(1, schemaName);
            int i = 2;
            // The object names are bound twice because the name condition appears twice in the
            // query.
            i = DbItem.setArg(c, object, i);
            i = DbItem.setArg(c, object, i);
            rs = c.execute();
            boolean exists = rs.next();
            while (exists) {
                final String oldName = rs.getString(1);
                final String text = rs.getString(2);
                int lineno = 1;
                int is = 0;
                do {
                    final int inl = text.indexOf('\n', is);
                    res.add(oldName + "/" + Integer.toString(10000 + lineno) + ':'
                            + text.substring(is, inl >= 0 ? inl : text.length()));
                    lineno++;
                    // For "a\nb\n" this emits "a" and "b" and stops at the last newline, with no
                    // empty third line; empty text still emits one empty line.
                    if (inl < 0 || inl + 1 >= text.length())
                        break;
                    is = inl + 1;
                } while (true);
                exists = rs.next();
                // Each object's lines are followed by a "go" line keyed 9.
                res.add(oldName + "/" + 9 + ":go");
            }
        } finally {
            if (rs != null)
                rs.close();
        }
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen,
            final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        int order;
        // Views use order 12, functions and procedures 13, triggers 14; a body under any other
        // item type throws.
        if (father.getDbItem() instanceof View)
            order = 12;
        else if (father.getDbItem() instanceof Function)
            order = 13;
        else if (father.getDbItem() instanceof Procedure)
            order = 13;
        else if (father.getDbItem() instanceof Trigger)
            order = 14;
        else
            throw new RuntimeException("Code is connected to item which is not supported " + father.getClass());
        final String sort = father.getDbItem().getGenAlterSort(father, order);
        // The body is written when the owner has flag 2 or 536870912, or the body itself has flag
        // 6.
        if (father.isAlterDiff(2) || item.isAlterDiff(6)
                || father.isAlterDiff(536870912))
            gen.write(item, order, sort, item.getTokenizer().toStringAll(item.getTokenSource(), 263),
                    "5", 0);
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        final int order = getGenSrcOrder(item);
        // The body is placed inside its owner's output using the owner's sort key.
        final String sort = item.getFather().getDbItem().getGenSrcSort(item.getFather(), order);
        gen.putInside(item, order, sort, item.getTokenizer().toStringAll(item.getTokenSource(), 259),
                "5", 0);
    }

    /**
     * Generate diff output for a function, procedure or trigger: changed
     * source is written as alter (or create), a dropped item as drop.
     */
    public static void diffCode(final se.fenlelia.habanero.migration.gen.GenAlter gen,
            final DbItemParse<? extends DbItem> item, final int order, final String type) {
        final DbItemParse<? extends DbItem>[] code = item.findDown(Code.class, 1);
        final String sort = item.getDbItem().getGenAlterSort(item, order);
        if (item.isAlterDiff(6)
                || (code.length > 0 && code[0].isAlterDiff(2))) {
            // "create" is used only when order is 14 and the item has alter-diff flag 4; the
            // statement is written with sort "1" and its run delimiter with sort "9", so the
            // delimiter follows it.
            gen.write(item, order, sort,
                    (order == 14 && item.isAlterDiff(4)
                            ? "create " : "alter ") + item.getSource(), "1", 0);
            gen.write(item, order, sort, gen.getRunDelimiter(), "9", 0);
        }
        // The drop is written with bit 0x20000000 added to the order and no sort key.
        if (item.isAlterDiff(1))
            gen.write(item, order | 0x20000000, null,
                    "drop " + type + " " + item.getName() + '\n' + gen.getRunDelimiter(), null, 0);
    }

    public static int parseSaveBaseObject(final DbItemParse<? extends DbItem> dip, final Parser p, int i,
            final int matchedId, final PrintWriter error) throws IOException, ParseException {
        final int starti = i;
        Token t = p.getToken(i);
        final int parLevel = t.getParLevel();
        // Copies tokens up to and including the first token TOK_AS at the starting nesting level; the
        // rest is parsed as children.
        for (; (t != null) && (t.getParLevel() != parLevel || t.getToken() != Tokenizer.TOK_AS); t = p.getToken(i))
            i++;
        // Steps past AS so it belongs to the header source.
        i++;
        dip.addSource(p.toList(starti, i));
        i = p.parse(i, dip, error);
        // Skips the token parsing stopped on, and the negated index is returned, as parseSave does
        // after consuming a delimiter.
        i++;
        return -i;
    }

}
