/*
 * Manages column default values for PostgreSQL. dump reads defaults from
 * information_schema.columns into keyed source lines, and rephrase drops the default keyword.
 * normalizeFinal attaches an MD5 checksum of the expression and, when the zdzo table is present, a
 * metadata row with that checksum. genDiffAlter checks the stored checksum before writing set
 * default or drop default statements, and postAlter re-reads one default after an alter and
 * returns an update that refreshes the checksum in zdzo. The item's father is a column whose
 * father is a table, and several methods rely on that nesting.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Default;
import se.fenlelia.habanero.migration.db.MD5;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.db.Table;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlDefault extends Default {

    private static Logger log = Logger.getLogger(PostgresqlDefault.class.getName());

    public PostgresqlDefault(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        log.fine("create");
    }

    @Override
    public boolean dependingObjectChanged(final DbItemParse<? extends DbItem> item) {
        // The default counts as changed when its table, the father of its column, has alter-diff
        // flag 16 set.
        if (item.getFather().getFather().isAlterDiff(16)) {
            return true;
        }
        return super.dependingObjectChanged(item);
    }

    @Override
    public void genDiffAlter(final GenAlter gen, final DbItemParse<? extends DbItem> item) {
        // A set flag 2 is not enough: changed stays true only if MD5.diffMd5Sum reports a
        // difference for this table and column.
        boolean changed = item.isAlterDiff(2);
        final DbItemParse<? extends DbItem> column = item.getFather();
        final DbItemParse<? extends DbItem> table = column.getFather();
        if (changed) {
            changed = MD5.diffMd5Sum(item, "DEFAULT", table.getName(), column.getName());
        }
        if (changed || item.isAlterDiff(4)) {
            final Tokenizer tk = item.getTokenizer();
            final List<Token> tok = item.getTokenSource();
            final String sort = item.getDbItem().getGenAlterSort(item, 9);
            // The expression is rebuilt from the tokens, and the run delimiter is written as its
            // own entry under the same order and sort key.
            gen.write(item, 9, sort, "alter table " + table.getName() + " alter column " + column.getName() + " set default "
                    + tk.toStringAll(tok, 259), "2", 0, 28);
            gen.write(item, 9, sort, gen.getRunDelimiter(), "8", 0);
        }
        // Drop default is written when the default changed or has flag 1, except when both the
        // column and the table also have flag 1.
        if ((changed || item.isAlterDiff(1)) && (!column.isAlterDiff(1) || !table.isAlterDiff(1))) {
            gen.write(item, 536870921, null, "alter table " + table.getName() + " alter column " + column.getName() + " drop default" + "\n"
                    + gen.getRunDelimiter(), null, 0);
        }
    }

    @Override
    public String postAlter(final DatabaseConnection c, final se.fenlelia.habanero.migration.db.DatabaseParse theDb, final String[] item,
            final PrintWriter error) throws SQLException {
        // The item array ends with the column and then the table: for {..., "price", "orders"} the
        // column is price and the table is orders.
        final String tableName = item[item.length - 1];
        final String columnName = item[item.length - 2];
        final Database db = (Database) getDatabase();
        final DbItem aDefault = db.getDbItemClass("DEFAULT");
        final List<String> res = new ArrayList<String>();
        ((PostgresqlDefault) aDefault).dump(theDb, c, new String[] { tableName }, columnName, res);
        if (res.size() <= 0) {
            return null;
        }
        final Tokenizer tk = theDb.getTokenizer();
        final List<Token> tok = Parser.parse(tk, res.get(0));
        // Token TOK_DEFAULT marks the start of the default; without it nothing is updated and null is
        // returned.
        final int idef = Token.find(tok, 0, Tokenizer.TOK_DEFAULT);
        if (idef < 0) {
            return null;
        }
        // The checksum covers only the tokens after the default keyword, the same expression that
        // rephrase keeps.
        final String defx = tk.toStringAll(tok, idef + 1, tok.size(), 256);
        final String md5sum = MD5Sum.getMD5Sum(defx);
        String sql = null;
        // Table and column names go through quoteLiteral; the checksum is inserted as MD5Sum
        // produced it.
        sql = "update zdzo set extrainfo = '" + md5sum + "'" + " where type = 'DEFAULT' and baseobject = '" + quoteLiteral(tableName)
                + "' and subobject = '" + quoteLiteral(columnName) + '\'';
        theDb.clear(true);
        return sql;
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String quoteLiteral(final String value) {
        // Null stays null; O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 4;
    }

    @Override
    public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
        return Column.getSrcSort(item, order);
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        // Written at order 4 and sorted with Column's source sort key from getGenSrcSort.
        gen.write(item, getGenSrcOrder(item), null, "default " + item.getSource(), null, 2);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object,
            final List<String> res) throws SQLException {
        // Without a column name, every default of the selected tables is dumped.
        dump(database, c, object, null, res);
    }

    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object,
            final String columnName, final List<String> res) throws SQLException {
        ResultSet rs = null;
        try {
            final String schemaName = database.getSchemaName();
            StringBuilder sql = new StringBuilder();
            sql.append("select a.table_name, a.ordinal_position");
            sql.append(",a.column_default");
            sql.append(" from ").append("information_schema.columns a");
            sql.append(" where 1 = 1");
            // Only updatable columns with a non-null default in the current schema are read;
            // object limits the table names and adds its own bind parameters after the schema.
            sql.append("  and a.is_updatable = 'YES'");
            sql.append("  and a.column_default is not null");
            sql.append("  and a.table_schema = ?");
            sql.append("  and ").append(DbItem.getSqlDumpObjects("a.table_name", object));
            if (columnName != null) {
                sql.append("  and a.column_name = ?");
            }
            c.prepareStatement(sql.toString());
            int i = 1;
            c.setString(i++, schemaName);
            // setArg returns the next free index, so the optional column parameter follows the
            // table-name arguments.
            i = DbItem.setArg(c, object, i);
            if (columnName != null) {
                c.setString(i++, columnName);
            }
            rs = c.execute();
            boolean exists = rs.next();
            while (exists) {
                final String tab = rs.getString(1);
                final long id = rs.getLong(2);
                final String defaultDef = rs.getString(3);
                // For position 3 in table orders the key is 5/orders/01010037:default ...; adding
                // 1000 gives positions 1 to 8999 the same four digits.
                res.add(new StringBuilder().append("5/").append(tab).append("/010").append(Integer.toString(1000 + (int) id)).append("7:").append(
                        "default ").append(defaultDef).toString());
                exists = rs.next();
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    @Override
    public boolean rephrase(final DbItemParse<? extends DbItem> ip) {
        final List<Token> tok = ip.getTokenSource();
        // Strips a leading token TOK_DEFAULT so the source keeps only the default expression; the token
        // list must not be empty here.
        if (tok.get(0).getToken() == Tokenizer.TOK_DEFAULT) {
            tok.remove(0);
        }
        return true;
    }

    @Override
    public void normalize(final DbItemParse<? extends DbItem> ip, final boolean generateItems) {
        final List<Token> tok = ip.getTokenSource();
        ip.setId(tok, 0, 0);
    }

    @Override
    public void normalizeFinal(final DbItemParse<? extends DbItem> ip) {
        DbItemParse<? extends DbItem> md5;
        // An existing MD5 child one level down is reused only if exactly one is found; otherwise a
        // new MD5SUM item is created and marked generated with '9'.
        final DbItemParse<? extends DbItem>[] md5a = ip.findDown(MD5.class, 1);
        if (md5a.length == 1) {
            md5 = md5a[0];
        } else {
            md5 = se.fenlelia.habanero.migration.db.Database.Factory.createDbItemParse(ip.getDatabase().getDbItem().getDbItemClass("MD5SUM"), ip);
            md5.setGenerated('9');
        }
        // The checksum is taken over the source that rephrase left and becomes the source of the
        // MD5 item.
        final String md5txt = MD5Sum.getMD5Sum(ip.getSource());
        md5.addSource(ip.getTokenizer().setTokenFromString(md5txt));
        // The metadata row of type DEFAULT for this table and column, which postAlter later
        // updates, is added only when the zdzo table is part of the parsed database.
        final DbItemParse<? extends DbItem> zdzoTab = ip.getDatabase().findDownId(Table.class, getDatabase().TABLE_ZDZO, 1);
        if (zdzoTab != null) {
            final DbItemParse<? extends DbItem> column = ip.getFather();
            final DbItemParse<? extends DbItem> table = column.getFather();
            final DbItemParse<? extends DbItem> defaultMd = ReferenceMetadata.insertIntoZdzo(ip, "DEFAULT", null, table.getName(), column.getName(), md5txt,
                    false);
            defaultMd.setGenerated('9');
        }
    }

}
