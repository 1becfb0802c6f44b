/*
 * Describes how an Oracle table column is parsed, read from the data dictionary, compared and
 * written out as DDL. dump reads all_tab_columns joined to all_tables and emits keyed source
 * lines. On versions starting with 11., a second connection probes each column that has a default
 * with a no-op update, to tell virtual columns from default clauses. sameSource first rephrases
 * each side's datatype using the other side's version, then normalizes both, and only then lets
 * the superclass compare. For alter scripts the code writes add, modify or drop statements, and
 * for source scripts it writes comma-joined column lines; each sort key starts with the owning
 * table's key.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.View;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Each instance keeps one list of child item classes and one matcher, both filled once in the
 * constructor.
 */
public class OracleColumn extends Column {

    private final Matcher itsMatcher;
    /**
     * Item classes that may appear inside a column definition. parseItems hands out this same list
     * on every call, so all callers share it.
     */
    private final List<DbItem> itsColumnItems = new ArrayList<>();

    public OracleColumn(final se.fenlelia.habanero.migration.db.Database theDb) {
        super(theDb);
        // Each class is looked up by key from theDb at construction time.
        itsColumnItems.add(theDb.getDbItemClass("CONDITION"));
        itsColumnItems.add(theDb.getDbItemClass("CONSTR_NAME"));
        itsColumnItems.add(theDb.getDbItemClass("CONSTR_CHECK"));
        itsColumnItems.add(theDb.getDbItemClass("UNIQUE"));
        itsColumnItems.add(theDb.getDbItemClass("CONSTR_PK"));
        itsColumnItems.add(theDb.getDbItemClass("CONSTR_FK"));
        itsColumnItems.add(theDb.getDbItemClass("DEFAULT"));
        itsColumnItems.add(theDb.getDbItemClass("CONSTR_NULL"));
        itsMatcher = new Matcher();
        // Pattern 0 is a single TOKEN_VAR token.
        itsMatcher.addTokens(0, new int[] { Tokenizer.TOKEN_VAR });

    }

    /**
     * True when the column's tokens hold token TOK_AS anywhere from the start, which marks a virtual
     * column.
     */
    public boolean isVirtualColumn(final DbItemParse<? extends DbItem> item) {
        final List<Token> tok = item.getTokenSource();
        final int i = Token.find(tok, 0, Tokenizer.TOK_AS);
        return i >= 0;
    }

    @Override
    public String getGenAlterSort(final DbItemParse<? extends DbItem> item, final int order) {
        String sort;
        // Only the bits kept by the mask choose the case. The unmasked order is still passed to
        // the father and shown in the error message.
        switch (order & 0x403fffff) {
        case 4:
            // The position is zero-padded to three digits by adding 1000 and dropping the first
            // character: position 7 gives 1007, then 007. A position of 1000 or more keeps only
            // its last three digits, so 1234 gives 234.
            sort = Integer.toString(1000 + getPosition(item)).substring(1);
            break;
        case 7:
        case 9:
        case 13:
        case 14:
        case 15:
        case 16:
            sort = item.getName();
            break;
        case 3:
            // Builds the same shape as case 4 but returns at once: the father's key, a slash, then
            // the padded position.
            return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/"
                    + Integer.toString(1000 + getPosition(item)).substring(1);
        default:
            // Any other masked order value is rejected instead of being given a default key.
            throw new RuntimeException("ColumnOrder which is not handled:" + order + " column:" + item.getName());
        }
        // The father's key for the same order comes first, so all columns of one table sort
        // together.
        return item.getFather().getDbItem().getGenAlterSort(item.getFather(), order) + "/" + sort;
    }

    @Override
    public void genDiffAlter(final se.fenlelia.habanero.migration.gen.GenAlter gen, final DbItemParse<? extends DbItem> item) {
        final DbItemParse<? extends DbItem> father = item.getFather();
        // Columns of views produce no alter statements at all, not even drops.
        if (father.getDbItem() instanceof View) {
            return;
        }
        // The father is cast to OracleTable, so any father that is not a View must be an
        // OracleTable.
        final boolean isIndexOrg = ((OracleTable) father.getDbItem()).isIndexOrganized(father);
        final boolean isVirtualColumn = ((OracleColumn) item.getDbItem()).isVirtualColumn(item);

        // Index-organized tables get no add or modify statements; only the drop step below still
        // applies to them.
        if (!isIndexOrg) {
            // An add is written in three cases: a virtual column with flag 2, any column with flag
            // 4, or a column without flag 1 whose father has flag 16. A changed virtual column
            // therefore gets a drop plus an add instead of a modify.
            if ((isVirtualColumn && item.isAlterDiff(2))
                    || item.isAlterDiff(4)
                    || (!item.isAlterDiff(1) && father.isAlterDiff(16))) {
                // When the father has flag 16, the column is added to the table name with suffix
                // _dzo rather than to the table itself.
                final String tabName = father.getName() + (father.isAlterDiff(16) ? "_dzo" : "");
                gen.write(item, 4, null, "alter table " + tabName + " add (" + item.getName() + " " + item.getSource() + ")\n"
                        + gen.getRunDelimiter(), null, 0);
            } else if (item.isAlterDiff(2)) {
                // A non-virtual column with flag 2 is changed in place, using the column's whole
                // source as its new definition.
                gen.write(item, 4, null, "alter table " + father.getName() + " modify (" + item.getName() + " " + item.getSource() + ")\n"
                        + gen.getRunDelimiter(), null, 0);
            }
        }

        // A drop is written for a changed virtual column, or for a column with flag 1 whose table
        // lacks flag 1. A column whose table also has flag 1 gets no statement of its own.
        if ((isVirtualColumn && item.isAlterDiff(2))
                || (item.isAlterDiff(1) && !item.getFather().isAlterDiff(1)))
            /*
             * the case for VIRTUAL column is special. It is classified as "modify" in diff, but must be written as drop in alter order.
             * Reason: It has no attributes - all info is in the AS (...) phrase in source
             */
            gen.write(item, isVirtualColumn ? 536870916 : 7, null,
                    "alter table " + father.getName() + " drop column " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
    }

    @Override
    public int getGenSrcOrder(final DbItemParse<? extends DbItem> item) {
        // Every column gets this fixed order, which genDiffSrc passes to the writer.
        return 134217879;
    }

    @Override
    public String getGenSrcSort(final DbItemParse<? extends DbItem> item, final int order) {
        // Because + binds tighter than |, the value passed is 0x8000000 | (151000 + position);
        // position 3 gives 0x8000000 | 151003. The incoming order is ignored, and the father
        // builds the key from this value.
        return item.getFather().getDbItem().getGenSrcSort(item.getFather(), 0x8000000 | 151000 + getPosition(item));
    }

    @Override
    public void genDiffSrc(final GenSrc gen, final DbItemParse<? extends DbItem> item) {
        if (item.getFather().getDbItem() instanceof View) {
            // Column in view do not have any attribute (e.g. datatype)
            return;
        }
        // The first column gets no leading comma and every later one starts with one, so the lines
        // join into a single column list.
        gen.write(item, getGenSrcOrder(item), null, (isFirst(item) ? "" : ",") + item.getName() + " " + item.getSource(), null, 1);
    }

    @Override
    public void dump(final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object,
            final List<String> res) throws SQLException {
        ResultSet rs = null;
        DatabaseConnection c2 = null;
        // The probing connection is opened only when the version starts with 11. For other
        // versions every default is written as a default clause.
        if (database.getDatabaseVersion().startsWith("11.")) {
            c2 = new DatabaseConnection(database.getDatabaseInfo());
        }
        try {
            // The object filter is appended as SQL text, and its arguments are bound from index 2,
            // after the schema at index 1.
            c.prepareStatement("select " + //
                    "a.table_name" + //
                    ", a.column_id" + //
                    ", a.column_name" + //
                    ", a.data_type" + //
                    ", a.data_length" + //
                    ", a.data_precision" + //
                    ", a.data_scale" + //
                    ", a.data_default" + //
                    " from all_tab_columns a " + //
                    ",all_tables b " + //
                    "where 1 = 1 " + //
                    " and a.owner = b.owner " + //
                    " and a.table_name = b.table_name " + //
                    " and a.owner = ? " + //
                    " and " + DbItem.getSqlDumpObjects("a.table_name", object) + //
                    "");
            c.setString(1, database.getSchemaName());
            DbItem.setArg(c, object, 2);
            rs = c.execute();
            while (rs.next()) {
                final String tab = rs.getString(1);
                String dtyp = rs.getString(4);
                final long id = rs.getLong(2);
                final String columnName = rs.getString(3);
                final int len = rs.getInt(5);
                // wasNull must be read right after each getInt: getInt returns 0 for NULL, and
                // only wasNull tells the two apart.
                final boolean nullLen = rs.wasNull();
                final int prec = rs.getInt(6);
                final boolean nullPrec = rs.wasNull();
                final int scale = rs.getInt(7);
                final boolean nullScale = rs.wasNull();
                String extra = null;
                final String deflt = rs.getString(8);
                // A size suffix is built only for a type whose name has no parenthesis and which
                // is not DATE, CLOB or BLOB.
                if (dtyp.indexOf('(') < 0 && !dtyp.equals("DATE") && !dtyp.equals("CLOB") && !dtyp.equals("BLOB")) {
                    if (dtyp.equals("NUMBER")) {
                        if (!nullPrec) {
                            // NUMBER takes its precision, plus the scale only when the scale is
                            // non-null and non-zero. Precision 10 with scale 2 gives (10,2), and
                            // scale 0 gives (10). With no precision it stays plain NUMBER.
                            extra = "(" + Integer.toString(prec) + ((nullScale || scale == 0) ? "" : ("," + Long.toString(scale))) + ")";
                        }
                    } else {
                        if (!nullLen && len > 0) {
                            // Other types take the length when it is present and positive; length
                            // 30 gives (30).
                            extra = "(" + Integer.toString(len) + ")";
                        }
                    }
                }
                ((DatabaseParse) database).setColumnId(tab, columnName, id);
                // The key prefix sorts lines by table, then by column id; table T with id 3 gives
                // 5/T/0101003. The suffixes 1 and 2 below keep the type line ahead of the default
                // line.
                final String hdr = "5/" + tab + "/010" + Long.toString(1000L + id);

                // A leading comma is added for every column except id 1, the same separator rule
                // genDiffSrc uses.
                res.add(hdr + "1:" + (id > 1 ? "," : "") + rs.getString(3) + " " + dtyp + (extra == null ? "" : extra));
                if (deflt != null) {
                    ResultSet rs2 = null;
                    try {
                        if (c2 != null) {
                            // The where 1 = 0 clause means the update touches no rows. It only
                            // tests whether the column can be assigned, which fails for virtual
                            // columns.
                            c2.prepareStatement("update " + tab + " set " + columnName + " = null where 1 = 0");
                            rs2 = c2.execute();
                        }
                        // Reached only when the probe succeeded or was never run.
                        res.add(hdr + "2: default " + deflt);
                    } catch (final SQLException e) {
                        if (e.getErrorCode() == 54017) {
                            // ORA-54017 UPDATE operation disallowed on virtual columns
                            res.add(hdr + "2: as (" + deflt + ')');
                        } else {
                            // Any other SQL error still falls back to a default clause instead of
                            // stopping the dump.
                            res.add(hdr + "2: default " + deflt);
                        }
                        if (rs2 != null) {
                            rs2.close();
                        }
                    }
                }
                if (c2 != null) {
                    // Rolled back after every row, so the probe updates never leave an open
                    // transaction on the second connection.
                    c2.rollback();
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            // The second connection is closed here even when the query or a row fails.
            if (c2 != null) {
                c2.close();
            }
        }
    }

    @Override
    public List<DbItem> parseItems(final DbItemParse<? extends DbItem> ip) {
        // Returns the shared list built in the constructor, the same for every item.
        return itsColumnItems;
    }

    @Override
    public String getTimestampValue() {
        // SQL expression used for the current timestamp in Oracle.
        return "systimestamp";
    }

    @Override
    public String referenceDataDate(final String date) {
        String format;
        final StringBuilder sb = new StringBuilder(date);
        final int l = date.length();
        // The input is a run of digits, and its length picks the format: 12 characters map to
        // YYYYMMDD HH24MI. Any length other than 8, 10, 12 or 14 maps to the fractional-seconds
        // format.
        switch (l) {
        case 8:
            format = "YYYYMMDD";
            break;
        case 10:
            format = "YYYYMMDD HH24";
            break;
        case 12:
            format = "YYYYMMDD HH24MI";
            break;
        case 14:
            format = "YYYYMMDD HH24MISS";
            break;
        default:
            format = "YYYYMMDD HH24MISS.FF";
            break;
        }
        if (l > 14) {
            // The dot goes in before the space, because inserting the space first would shift the
            // digits and put the dot one place too early.
            sb.insert(14, '.');
        }
        if (l > 8) {
            sb.insert(8, ' ');
        }
        // Builds 'digits','format' and then wraps it, so 12 digits give TO_DATE('dddddddd
        // dddd','YYYYMMDD HH24MI').
        sb.insert(0, '\'');
        sb.append('\'');
        sb.append(',');
        sb.append('\'');
        sb.append(format);
        sb.append('\'');
        sb.insert(0, '(');
        // Lengths over 14 carry fractions of a second and so need TO_TIMESTAMP.
        sb.insert(0, l <= 14 ? "TO_DATE" : "TO_TIMESTAMP");
        sb.append(')');
        return sb.toString();
    }

    @Override
    public boolean sameSource(final DbItemParse<? extends DbItem> theOld, final DbItemParse<? extends DbItem> theNew) {
        String newVersion = theNew.getDatabase().getDatabaseVersion();
        String oldVersion = theOld.getDatabase().getDatabaseVersion();
        // When only one side knows its version, both use it. When neither does, no rephrasing
        // happens.
        if (oldVersion == null)
            oldVersion = newVersion;
        else if (newVersion == null)
            newVersion = oldVersion;
        if (newVersion != null) {
            // The versions cross over: the old item is rephrased with the new database's version,
            // and the new item with the old one's.
            rephraseDatatype(newVersion, theOld);
        }
        if (oldVersion != null) {
            rephraseDatatype(oldVersion, theNew);
        }

        // Normalizing after rephrasing lets the NUMBER and INT forms on both sides reach the
        // superclass as TOK_DECIMAL.
        normalizeSqlDatatype(theOld.getTokenSource());
        normalizeSqlDatatype(theNew.getTokenSource());

        return super.sameSource(theOld, theNew);
    }

    /**
     * Adds the implicit size to a bare datatype, so NUMBER without a size gains one before
     * comparison. tok must hold at least one token.
     */
    public void rephraseDatatype(final String theVersion, final DbItemParse<? extends DbItem> theItem) {
        final List<Token> tok = theItem.getTokenSource();
        // Token TOK_LPAREN right after the type means a size is already given, so nothing is added.
        if (tok.size() > 1 && tok.get(1).getToken() == Tokenizer.TOK_LPAREN)
            return;
        String size = null;
        Token[] sizeArr = null;
        final Tokenizer tk = theItem.getTokenizer();
        // Integer-like types become NUMBER with size 22 on a version starting with 10., and size
        // 38 otherwise. FLOAT keeps its keyword with size 22, DOUBLE PRECISION becomes NUMBER with
        // 22, and TIMESTAMP gets 6. Other types are left unchanged.
        switch (tok.get(0).getToken()) {
        case Tokenizer.TOK_DECIMAL:
        case Tokenizer.TOK_NUMBER:
        case OracleTokenizer.TOK_INT:
        case OracleTokenizer.TOK_NUMERIC:
            tok.set(0, tk.setTokenFromKeyword(Tokenizer.TOK_NUMBER));
            if (theVersion.startsWith("10.")) {
                size = "22";
            } else {
                size = "38";
            }
            break;
        case OracleTokenizer.TOK_FLOAT:
            size = "22";
            break;
        case OracleTokenizer.TOK_DOUBLE:
            // A two-token type gives up its first token before it becomes keyword TOK_NUMBER.
            if (tok.size() > 1 && tok.get(1).getToken() == OracleTokenizer.TOK_PRECISION) {
                tok.remove(0);
            }
            tok.set(0, tk.setTokenFromKeyword(Tokenizer.TOK_NUMBER));
            size = "22";
            break;
        case OracleTokenizer.TOK_TIMESTAMP:
            size = "6";
            break;
        }
        if (size != null || sizeArr != null) {
            // The parentheses go in at positions 1 and 2 first; the size is then inserted at 2,
            // pushing the right parenthesis to 3. NUMBER thus becomes NUMBER ( 38 ).
            tok.add(1, tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
            tok.add(2, tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
            if (size != null) {
                tok.add(2, tk.setToken(size));
            } else {
                for (int i = sizeArr.length - 1; i >= 0; i--) {
                    tok.add(2, sizeArr[i]);
                }
            }
        }
    }

    /**
     * Normalize by replacing the leading datatype keyword and <br>
     * call super.normalizeSqlDatatype
     */
    @Override
    public void normalizeSqlDatatype(final List<Token> tok) {
        // The list must not be empty, since the first token is read at once.
        switch (tok.get(0).getToken()) {
        case Tokenizer.TOK_NUMBER:
        case OracleTokenizer.TOK_INT:
            final Tokenizer tk = getDatabase().getTokenizer();
            // TOK_NUMBER and TOK_INT both become TOK_DECIMAL, so either spelling compares equal.
            tok.set(0, tk.setTokenFromKeyword(Tokenizer.TOK_DECIMAL));
            break;
        }
        // The superclass receives the list with the keyword already replaced.
        super.normalizeSqlDatatype(tok);

    }

    public static void doc(final PrintWriter wr) {
        // Writes the shared column documentation for the Oracle database kind.
        Column.doc(wr, Databases.ORACLE);
    }

}
