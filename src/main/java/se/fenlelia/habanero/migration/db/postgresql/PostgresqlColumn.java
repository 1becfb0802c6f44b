/*
 * Handles a PostgreSQL table column in three ways: it reads columns from the catalog into
 * sort-keyed source lines, it writes alter and source statements for differences, and it rewrites
 * datatype tokens so that one type spelt two ways compares equal. dump builds each line's key from
 * the table name and the ordinal position. getGenAlterSort and getGenSrcSort place each column
 * under its father's key. sameSource rewrites both token lists in place before the base comparison
 * runs. No statements are written for columns of a view.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.JpaTraverse;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Null;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlColumn extends Column {

    /**
     * Registers eight child item kinds, in this order, in itsColumnItems, which parseItems hands
     * out, and sets itsMatcher to a TOKEN_VAR token at position 0.
     */
    public PostgresqlColumn(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        addParseDbItem(itsColumnItems, "CONDITION");
        addParseDbItem(itsColumnItems, "CONSTR_NAME");
        addParseDbItem(itsColumnItems, "CONSTR_PK");
        addParseDbItem(itsColumnItems, "CONSTR_FK");
        addParseDbItem(itsColumnItems, "UNIQUE");
        addParseDbItem(itsColumnItems, "CONSTR_CHECK");
        addParseDbItem(itsColumnItems, "CONSTR_NULL");
        addParseDbItem(itsColumnItems, "DEFAULT");
        itsMatcher = new Matcher();
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOKEN_VAR });
    }

    private static final String COLUMN_OID = "oid";

    /**
     * The order masked with 0x403fffff picks the part appended to the father's key. Orders 4 and 3
     * use the position padded to three digits: position 7 gives 1007, then 007. Orders 7, 9, 13 to
     * 16 and 28 use the column name, and any other order throws.
     */
    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
        String sort;

        switch (order & 0x403fffff) {
        case 4:
            sort = Integer.toString(1000 + getPosition(item)).substring(1);
            break;

        // Order 3 returns at once with the same father/position key that order 4 builds.
        case 3:
            return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/" + Integer.toString(1000 + getPosition(item)).substring(1);

        case 7:
        case 9:
        case 13:
        case 14:
        case 15:
        case 16:
        case 28:
            sort = item.getName();
            break;

        default:
            throw new RuntimeException("ColumnOrder which is not handled:" + order + " column:" + item.getName());
        }

        return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/" + sort;
    }

    /**
     * Adds and type changes go out at order 4 and drops at order 7. When the father is flagged 16,
     * the add targets the table name with "_dzo" appended, and every column not flagged 1 is added
     * there, not only new ones.
     */
    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();

        if (father.getDbItem() instanceof View) {
            return;
        }

        final String tabName = father.getName() + (father.isAlterDiff(16) ? "_dzo" : "");

        if (item.isAlterDiff(4) || !item.isAlterDiff(1) && father.isAlterDiff(16)) {
            gen.write(item, 4, null, "alter table " + tabName + " add " + item.getName() + " " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
        } else if (item.isAlterDiff(2)) {
            // The type change names the plain table name, never the suffixed one. It is only
            // reached when neither add condition holds.
            gen.write(item, 4, null, "alter table " + father.getName() + " alter column " + item.getName() + " type " + item.getSource() + "\n" + gen.getRunDelimiter(), null, 0);
        }
        // A column drop is written only when its table is not itself flagged 1.
        if (item.isAlterDiff(1) && !item.getFather().isAlterDiff(1)) {
            gen.write(item, 7, null, "alter table " + father.getName() + " drop column " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
        }
    }

    /**
     * A column also counts as changed when its first Null child, found one level down, is flagged
     * 5.
     */
    @Override
    public boolean columnChanged(final DbItemParse<? extends Column> item) {
        if (super.columnChanged(item)) {
            return true;
        }

        final DbItemParse<? extends DbItem>[] nulls = item.findDown(Null.class, 1);

        if (nulls.length > 0 && nulls[0].isAlterDiff(5)) {
            return true;
        }
        return false;
    }

    /**
     * Every column gets the same order; getGenSrcSort carries the position instead.
     */
    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        return 134217879;
    }

    @Override
    public String getGenSrcSort(final DbItemParse<? extends DbItem> item, int order) {
        // The + binds before the |, so the order passed is 0x8000000 | (151000 + position). The
        // bits don't overlap, so position 3 gives 134217728 + 151003 = 134368731, which keeps
        // columns in position order under their father.
        return item.getFather().getDbItem().getGenSrcSort(item.getFather(), 0x8000000 | 151000 + getPosition(item));

    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        if (item.getFather().getDbItem() instanceof View) {
            return;
        }
        // Every column but the first gets a leading comma, so the written lines join into one
        // comma-separated column list.
        gen.write(item, getGenSrcOrder(item), null, (isFirst(item) ? "" : ",") + item.getName() + " " + item.getSource(), null, 1);
    }

    /**
     * Runs two queries and then one probe per table. The first query gets the schema's table
     * names, and the second gets the updatable columns of the requested objects, ordered by table
     * and position. Tables where no oid column was seen are then probed with a query on oid
     * itself.
     */
    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res) throws SQLException {
        ResultSet rs = null;
        final StringBuilder sql = new StringBuilder();
        final List<String> tableWithoutOid = new ArrayList<String>();

        try {
            String schemaName = database.getSchemaName();
            // information_schema.columns lists the columns of an updatable view too; only a table,
            // as PostgresqlTable reads them from pg_tables, gets its column lines.
            final Set<String> tables = new HashSet<String>();
            c.prepareStatement("select a.tablename from pg_catalog.pg_tables a where a.schemaname = ?");
            c.setString(1, schemaName);
            rs = c.execute();
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
            rs.close();

            sql.append("select a.table_name, a.ordinal_position, a.column_name, a.data_type");
            sql.append(",a.character_maximum_length, a.numeric_precision, a.numeric_scale");
            sql.append(",a.is_nullable");
            sql.append(" from ").append("information_schema.columns  a");
            sql.append(" where 1 = 1");
            sql.append("  and a.table_schema = ?");
            sql.append("  and a.is_updatable = 'YES'");
            sql.append("  and ").append(DbItem.getSqlDumpObjects("a.table_name", object));
            sql.append(" order by a.table_name, a.ordinal_position");

            c.prepareStatement(sql.toString());
            c.setString(1, schemaName);
            // DbItem.setArg binds the object names from parameter 2 on, after the schema name at
            // parameter 1.
            DbItem.setArg(c, object, 2);

            rs = c.execute();
            boolean exists = rs.next();

            // Each pass of the outer loop consumes one name's run of rows. Rows whose name is not
            // in tables are skipped whole by the first inner loop, and the second loop then finds
            // none.
            while (exists) {
                boolean findOid = false;
                final String tab = rs.getString(1);
                // The first row's position decides which column gets no leading comma.
                final long firstId = rs.getLong(2);

                while (exists && tab.equals(rs.getString(1)) && !tables.contains(tab)) {
                    exists = rs.next();
                }
                while (exists && tab.equals(rs.getString(1))) {
                    final String dtyp = rs.getString(4);
                    final long id = rs.getLong(2);
                    final String colName = rs.getString(3);
                    // getInt gives 0 for SQL NULL, so a missing length, precision or scale counts
                    // as absent below.
                    final int len = rs.getInt(5);
                    final int prec = rs.getInt(6);
                    final int scale = rs.getInt(7);
                    final String isNullable = rs.getString(8);

                    if (PostgresqlColumn.COLUMN_OID.equalsIgnoreCase(colName)) {
                        findOid = true;
                    }
                    String extra = null;

                    // Only types with no parenthesis and outside the listed fixed-size names get a
                    // size. Precision comes first: precision 10 with scale 2 gives (10,2), and
                    // with scale 0 gives (10). Without a precision a length gives, for example,
                    // (40). With neither, nothing is added.
                    if (dtyp.indexOf('(') < 0 && !dtyp.equalsIgnoreCase("DOUBLE PRECISION") && !dtyp.equalsIgnoreCase("INTEGER") && !dtyp.equalsIgnoreCase("BIGINT") && !dtyp.equalsIgnoreCase("SMALLINT") && !dtyp.equalsIgnoreCase("REAL") && !dtyp.equals("CLOB")) {
                        if (prec > 0) {
                            extra = "(" + Integer.toString(prec) + (scale == 0 ? "" : "," + Integer.toString(scale)) + ")";
                        } else if (len > 0) {
                            extra = "(" + Integer.toString(len) + ")";
                        }
                    }
                    ((DatabaseParse) database).setColumnId(tab, rs.getString(3), id);
                    // The key is 5/table/010, then 1000 + position, then 1, so position 3 of table
                    // t gives "5/t/01010031:". The column text follows, ending in null or not null
                    // as is_nullable says.
                    res.add("5/" + tab + "/010" + Integer.toString(1000 + (int) id) + "1:"
                            + (id > firstId ? "," : "") + colName + " " + dtyp + (extra == null ? "" : extra) + (isNullable.equals("YES") ? " null" : " not null"));
                    exists = rs.next();
                }
                // Only real tables are queued for the oid probe, never skipped names.
                if (!findOid && tables.contains(tab)) {
                    tableWithoutOid.add(tab);
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        // Kolumn oid finns inte i information_schema
        for (final String table : tableWithoutOid) {
            // The where clause 1 = 0 returns no rows; only whether the statement runs matters.
            // Success records "with oids" and an SQLException records "without oids", both under
            // key 5/table/091.
            try {
                sql.setLength(0);
                sql.append("select a.oid from ");
                sql.append(table).append(" a");
                sql.append(" where 1 = 0");
                c.prepareStatement(sql.toString());
                rs = c.execute();
                res.add("5/" + table + "/091:with oids");
            } catch (final SQLException e) {
                res.add("5/" + table + "/091:without oids");
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        }
    }
    /**
     * Filled by the constructor and returned by parseItems for every item alike.
     */
    private final List<DbItem> itsColumnItems = new ArrayList<DbItem>();

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        return itsColumnItems;
    }
    private Matcher itsMatcher;

    /**
     * Overwrite for those databases who has special dataypes
     * =====================================================
     * Convert class to sql
     *
     * @param column column information collected from orm framework
     * @return SQL available datatype
     */
    @Override
    public String javaToSqlDatatype(final JpaTraverse.ColumnInfo column, final Class<?> cl) {
        // Date and time classes map to timestamp; isAssignableFrom holds when cl is one of those
        // classes or a supertype of one.
        String dt = null;

        if (cl.isAssignableFrom(Calendar.class) || cl.isAssignableFrom(java.util.Date.class) || cl.isAssignableFrom(java.sql.Date.class) || cl.isAssignableFrom(java.sql.Timestamp.class)) {
            dt = "timestamp";
        }
        if (dt == null) {
            dt = super.javaToSqlDatatype(column, cl);

            // The base mapping's clob and blob, in any letter case, become TEXT and bytea.
            if ("clob".equalsIgnoreCase(dt)) {
                dt = "TEXT";
            } else if ("blob".equalsIgnoreCase(dt)) {
                dt = "bytea";
            }

        }

        return dt;
    }

    /**
     * Overwrite for those databases where current_timestamp has another name
     * =====================================================================
     * Reference to current timestamps for DDL
     *
     * @return Function to use for inserting the current time stamp
     */
    @Override
    public String getTimestampValue() {
        return "current_timestamp";
    }

    /**
     * Format data and return string usable by database engine
     * ========================================================
     *
     * @param date String with date to be formated
     * @return Formated datadate usable for engine
     */
    @Override
    public String referenceDataDate(final String date) {
        // Separators are inserted from the highest index down, so each insert leaves the lower
        // positions where they were. A 14-character yyyyMMddHHmmss value becomes 'yyyyMMdd
        // HH:mm:ss', and any characters past 14 follow a '.'. A string of 8 or fewer characters is
        // only quoted.
        final StringBuilder sb = new StringBuilder(date);
        final int l = date.length();

        if (l > 14) {
            sb.insert(14, '.');
        }
        if (l > 12) {
            sb.insert(12, ':');
        }
        if (l > 10) {
            sb.insert(10, ':');
        }
        if (l > 8) {
            sb.insert(8, ' ');
        }
        sb.insert(0, '\'');
        sb.append('\'');
        return sb.toString();
    }

    @Override
    public boolean sameSource(final DbItemParse<? extends DbItem> theOld, final DbItemParse<? extends DbItem> theNew) {
        // Each side is rewritten in place, using the other side's database version, so the base
        // comparison sees one spelling for equal types.
        String version = null;
        version = theNew.getDatabase().getDatabaseVersion();
        rephraseDatatype(version, theOld);

        version = theOld.getDatabase().getDatabaseVersion();
        rephraseDatatype(version, theNew);
        return super.sameSource(theOld, theNew);
    }

    public void rephraseDatatype(final String theVersion, final DbItemParse<? extends DbItem> theItem) {
        // Reads the first token, so the list must not be empty. Every case rewrites the list in
        // place, and two cases change its length.
        final List<Token> tok = theItem.getTokenSource();
        final Tokenizer tk = theItem.getTokenizer();

        switch (tok.get(0).getToken()) {
        case 16777219:
            tok.set(0, tk.setTokenFromKeyword(16777220));
            break;

        case 16777222:
            // A 16777222 token followed by 16777223 becomes one TOK_VARCHAR token; on its own it
            // becomes TOK_CHAR.
            if (tok.size() > 1 && tok.get(1).getToken() == 16777223) {
                tok.remove(0);
                tok.set(0, tk.setTokenFromKeyword(Tokenizer.TOK_VARCHAR));
            } else {
                tok.set(0, tk.setTokenFromKeyword(Tokenizer.TOK_CHAR));
            }
            break;

        case 16777224:
        case 16777225:
            // Type 16777224 or 16777225 with no following TOK_WITH or 16777227 token gets a default
            // suffix of three tokens added, so a bare and a fully written type compare equal.
            if (tok.size() > 1 && (tok.get(1).getToken() == Tokenizer.TOK_WITH || tok.get(1).getToken() == 16777227)) {
                break;
            }
            tok.add(1, tk.setTokenFromKeyword(16777227));
            tok.add(2, tk.setTokenFromKeyword(16777224));
            tok.add(3, tk.setTokenFromKeyword(16777228));
            break;

        case 16777249:
            tok.set(0, tk.setTokenFromKeyword(Tokenizer.TOK_DECIMAL));
            break;

        default:
            break;
        }
    }

    /**
     * Rewrites the token at index i in place. A 16777238 token becomes two tokens, and a 16777222
     * or 16777237 token followed by 16777223 becomes one, so in those cases the tokens after i
     * move by one place.
     */
    public static void normalizeDatatype(final Tokenizer tk, final List<Token> tok, final int i) {
        Token t = tok.get(i);
        switch (t.getToken()) {
        case 16777219:
        case 16777221:
            t = tk.setTokenFromKeyword(16777220);
            tok.set(i, t);
            break;

        case 16777222:
        case 16777237:
            // The caller must make sure that a token exists after index i; if the next token is
            // 16777223, the two tokens are merged into a single TOK_VARCHAR token.
            t = tok.get(i + 1);
            if (t.getToken() == 16777223) {
                t = tk.setTokenFromKeyword(Tokenizer.TOK_VARCHAR);
                tok.remove(i);
            } else {
                t = tk.setTokenFromKeyword(Tokenizer.TOK_CHAR);
            }
            tok.set(i, t);
            break;

        case 16777238:
            t = tk.setTokenFromKeyword(16777244);
            tok.set(i, t);
            t = tk.setTokenFromKeyword(16777245);
            tok.add(i + 1, t);
            break;

        case 16777239:
            t = tk.setTokenFromKeyword(16777246);
            tok.set(i, t);
            break;

        default:
            break;
        }
    }

    /**
     * Writes the shared column documentation for the PostgreSQL database kind.
     */
    public static void doc(final PrintWriter wr) {
        Column.doc(wr, Databases.POSTGRESQL);
    }
}
