/*
 * Copies rows from a source table or select query into one or more destination tables, as
 * described by a "#copyTable" script line. copyTable parses the line into an instance, and exec
 * then reads the source once and builds per-destination insert and update statements from the
 * columns the source and destination share. For each source row, exec tries an update by key and
 * inserts when the update changes nothing, then optionally deletes the keyed row from further
 * tables. A shared map from column name to result index drives both statement building and
 * parameter binding through setVars and setVar.
 */
package se.fenlelia.habanero.migration.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.util.ArgumentException;
import se.fenlelia.habanero.migration.util.Getopt;

public class CopyTable
{
    /**
     * Marker a script line must start with, trailing space included; the constructor strips
     * exactly this length before passing the rest to Getopt.
     */
    private final static String COPYTABLE = "#copyTable ";

    /**
     * Options accepted after the marker; KEY and DELETE take lists and PREFIX one string,
     * following the datatype handed to Getopt.
     */
    public enum Option implements se.fenlelia.habanero.migration.util.Getopt.Option
    {
        KEY('k', "key", String[].class, "keys in table"),
        DELETE('d', "delete", String[].class, "delete row from table after copy"),
        PREFIX('p', "prefix", String.class, "prefix");

        private final char itsShortArg;
        private final String itsLongArg;
        private final String itsDescription;
        private final Class<?> itsDatatype;

        Option(char shortArg, String longArg, Class<?> datatype, String desc)
        {
            itsShortArg = shortArg;
            itsLongArg = longArg;
            itsDescription = desc;
            itsDatatype = datatype;
        }

        public char getShortArgument()
        {
            return itsShortArg;
        }

        public String getLongArgument()
        {
            return itsLongArg;
        }

        public String getDescription()
        {
            return itsDescription;
        }

        public Class<?> getDatatype()
        {
            return itsDatatype;
        }
    }

    /**
     * Rows per commit; the commit runs before the row whose zero-based count is a nonzero
     * multiple, e.g. just before the 10 001st row.
     */
    private final static int COMMIT_COUNT = 10000;

    private final String itsSrcTab;
    private final String[] itsDestTables;
    private final String itsPrefix;
    private final String[] itsIdCols;
    /**
     * Tables from which, after each copied row, rows matching that source row's key values are
     * deleted.
     */
    private final String[] itsDeleteTab;

    /**
     * The first positional argument becomes the source and the rest, in order, the destinations:
     * arguments [src, d1, d2] give itsSrcTab src and itsDestTables [d1, d2].
     */
    private CopyTable(final String line)
    {
        Getopt opt = null;
        try
        {
            opt = new Getopt(Option.values(), line.substring(COPYTABLE.length()), null);
        }
        catch(final ArgumentException e)
        {
            e.printStackTrace();
        }
        itsIdCols = opt.getAsStringArray(Option.KEY);
        itsPrefix = opt.getAsString(Option.PREFIX);
        itsDeleteTab = opt.getAsStringArray(Option.DELETE);
        final String[] arg = opt.getArg();
        itsSrcTab = arg[0];
        itsDestTables = new String[arg.length - 1];
        for(int i = 0; i < itsDestTables.length; i++)
        {
            itsDestTables[i] = arg[i + 1];
        }
    }

    /**
     * Returns an instance only for lines starting with the marker and null for any other line, so
     * callers can test each line in turn.
     */
    public static CopyTable copyTable(final String line)
    {
        if(line.startsWith(COPYTABLE))
        {
            return new CopyTable(line);
        }
        return null;
    }

    /**
     * Runs the whole copy over one connection and closes that connection at the end, on success or
     * exception, so it cannot be reused afterwards.
     */
    public void exec(final DatabaseConnection connection) throws SQLException
    {
        // Maps a lowercase source column name to its 1-based result index, negated for key
        // columns; the sign tells setVar whether the column may be bound as a key or as data.
        final Map<String, Integer> destMap = new HashMap<String, Integer>();

        PreparedStatement srcPs;
        // A value starting with lowercase "select " is run as a query as it stands; anything else
        // reads the whole table. The check is case sensitive.
        if(itsSrcTab.startsWith("select "))
            srcPs = connection.createPrepareStatement(itsSrcTab);
        else
            srcPs = connection.createPrepareStatement("select * from " + itsSrcTab + " where 1 = 1");
        srcPs.execute();
        ResultSet rs = srcPs.getResultSet();
        final ResultSetMetaData rsm = rs.getMetaData();
        for(int i = 1; i <= rsm.getColumnCount(); i++)
        {
            final String colName = rsm.getColumnName(i).toLowerCase();
            boolean isKey = false;
            if(itsIdCols != null)
            {
                for(final String idCol : itsIdCols)
                {
                    if(colName.equalsIgnoreCase(idCol))
                    {
                        isKey = true;
                        break;
                    }
                }
            }
            final Integer ind = destMap.get(colName);
            // Only the first of duplicate names is kept. Example: source ID, NAME, AGE with key id
            // gives {id:-1, name:2, age:3}.
            if(ind == null)
                destMap.put(colName, isKey ? -i : i);
        }
        // With keys k1,k2 it becomes " where k1=? AND k2=?". With no keys it stays " where ", and
        // no update is prepared: every row is inserted.
        final StringBuilder sqlWhere = new StringBuilder(" where ");
        if(itsIdCols != null)
        {
            for(int i = 0; i < itsIdCols.length; i++)
            {
                if(i > 0)
                    sqlWhere.append(" AND ");
                sqlWhere.append(itsIdCols[i]);
                sqlWhere.append("=?");
            }
        }
        final Map<String, InsertTable> updateTableMap = new HashMap<String, InsertTable>();
        for(final String destTab : itsDestTables)
        {
            final StringBuilder colNamesInsert = new StringBuilder();
            final StringBuilder colNamesUpdate = new StringBuilder();
            final List<String> commonColumns = new ArrayList<String>();
            // The always-false condition returns no rows but still exposes the destination's
            // column list through the metadata.
            final PreparedStatement destPs = connection.createPrepareStatement("select * from " + destTab + " where 1 = 0");
            destPs.execute();
            final ResultSetMetaData destRsm = destPs.getResultSet().getMetaData();
            // Key columns lead the insert column list because setVars binds them first for
            // inserts.
            if(itsIdCols != null)
            {
                for(final String idCol : itsIdCols)
                {
                    if(colNamesInsert.length() > 0)
                        colNamesInsert.append(',');
                    colNamesInsert.append(idCol);
                }
            }
            for(int j = 1; j <= destRsm.getColumnCount(); j++)
            {
                final String colName = destRsm.getColumnName(j);
                final Integer ind = destMap.get(colName.toLowerCase());
                // Only non-key source columns that the destination also has are copied as data.
                // Continuing the example, destination NAME, ID, CITY gives commonColumns [NAME],
                // "insert into dst(id,NAME)values(?,?)" and "update dst set NAME=? where id=?".
                if(ind != null && ind > 0)
                {
                    commonColumns.add(colName);
                    if(colNamesInsert.length() > 0)
                        colNamesInsert.append(',');
                    colNamesInsert.append(colName);
                    if(colNamesUpdate.length() > 0)
                        colNamesUpdate.append(',');
                    colNamesUpdate.append(colName);
                    colNamesUpdate.append("=?");
                }
            }
            final StringBuilder sqlInsert = new StringBuilder();
            final StringBuilder sqlUpdate = new StringBuilder();
            // The prefix, plus a space, goes in front of both insert and update; delete statements
            // do not get it.
            if(itsPrefix != null && itsPrefix.length() > 0)
            {
                sqlUpdate.append(itsPrefix);
                sqlUpdate.append(' ');
                sqlInsert.append(itsPrefix);
                sqlInsert.append(' ');
            }
            sqlUpdate.append("update ");
            sqlUpdate.append(destTab);
            sqlUpdate.append(" set ");
            // When only key columns are shared, a self-assignment of the first key keeps the
            // update valid, so its update count still tells whether the row exists.
            if(colNamesUpdate.length() == 0 && itsIdCols != null && itsIdCols.length > 0)
                colNamesUpdate.append(itsIdCols[0]).append('=').append(itsIdCols[0]);
            sqlUpdate.append(colNamesUpdate);
            sqlUpdate.append(sqlWhere);
            sqlInsert.append("insert into ");
            sqlInsert.append(destTab);
            sqlInsert.append('(');
            sqlInsert.append(colNamesInsert);
            sqlInsert.append(")values(");
            // One placeholder per listed column: all keys plus every common column.
            for(int i = 0; i < commonColumns.size() + (itsIdCols == null ? 0 : itsIdCols.length); i++)
            {
                if(i > 0)
                    sqlInsert.append(',');
                sqlInsert.append('?');
            }
            sqlInsert.append(')');
            final PreparedStatement psInsert = connection.createPrepareStatement(sqlInsert.toString());
            // The update is prepared only when keys are given, and the row loop uses it only under
            // the same condition.
            final PreparedStatement psUpdate = itsIdCols == null ? null : connection.createPrepareStatement(sqlUpdate.toString());
            final InsertTable insertTable = new InsertTable(commonColumns, psInsert, psUpdate);
            updateTableMap.put(destTab, insertTable);
        }
        Map<String, PreparedStatement> deletePS = null;
        if(itsDeleteTab != null)
        {
            deletePS = new HashMap<String, PreparedStatement>();
            final StringBuilder sqlDelete = new StringBuilder();
            for(final String deleteTab : itsDeleteTab)
            {
                sqlDelete.setLength(0);
                sqlDelete.append("delete from ");
                sqlDelete.append(deleteTab);
                sqlDelete.append(sqlWhere);
                final PreparedStatement ps = connection.createPrepareStatement(sqlDelete.toString());
                deletePS.put(deleteTab, ps);
            }
        }
        // Autocommit is switched off so that rows commit in batches of COMMIT_COUNT; the finally
        // block turns it back on only if it was on before.
        final boolean autoCommit = connection.getAutoCommit();
        if(autoCommit)
            connection.setAutoCommit(false);
        try
        {
            int count = 0;
            while(rs.next())
            {
                if(count > 0 && count % COMMIT_COUNT == 0)
                {
                    connection.commit();
                }
                for(final String destTable : itsDestTables)
                {
                    final InsertTable insertTable = updateTableMap.get(destTable);
                    final List<String> commonColumns = insertTable.getCommonColumns();
                    int updateCount = 0;
                    if(itsIdCols != null)
                    {
                        final PreparedStatement psUpdate = insertTable.getPsUpdate();
                        setVars(true, rs, psUpdate, commonColumns, destMap, itsIdCols);
                        psUpdate.execute();
                        updateCount = psUpdate.getUpdateCount();
                    }
                    // Upsert: insert when the update changed no row, or when there are no keys,
                    // since the update is then skipped and the count stays 0.
                    if(updateCount < 1)
                    {
                        final PreparedStatement psInsert = insertTable.getPsInsert();
                        setVars(false, rs, psInsert, commonColumns, destMap, itsIdCols);
                        psInsert.execute();
                    }
                }
                if(deletePS != null)
                {
                    for(final String deleteTab : deletePS.keySet())
                    {
                        final PreparedStatement psDelete = deletePS.get(deleteTab);
                        // A null column list makes setVars bind only the key values, matching the
                        // delete's where clause.
                        setVars(false, rs, psDelete, null, destMap, itsIdCols);
                        psDelete.execute();
                    }
                }
                count++;
            }
            // Commits the last partial batch; on an exception this line is not reached, so rows
            // since the previous commit are not committed here.
            connection.commit();
        }
        finally
        {
            if(autoCommit)
                connection.setAutoCommit(true);
            if(rs != null)
                try
                {
                    rs.close();
                }
                catch(final SQLException e)
                {
                }
            if(deletePS != null)
                for(final PreparedStatement psDelete : deletePS.values())
                {
                    try
                    {
                        psDelete.close();
                    }
                    catch(final SQLException e)
                    {
                    }
                }
            for(final InsertTable insertTable : updateTableMap.values())
            {
                final PreparedStatement psInsert = insertTable.getPsInsert();
                try
                {
                    psInsert.close();
                }
                catch(final SQLException e)
                {
                }
                final PreparedStatement psUpdate = insertTable.getPsUpdate();
                try
                {
                    if(psUpdate != null)
                        psUpdate.close();
                }
                catch(final SQLException e)
                {
                }
            }
            connection.close();
        }
    }

    /**
     * Holds, per destination table, its shared columns and prepared statements, so the row loop
     * does not rebuild any SQL.
     */
    private static class InsertTable
    {
        private final List<String> itsCommonCols;
        private final PreparedStatement itsPsInsert;
        private final PreparedStatement itsPsUpdate;

        public InsertTable(final List<String> commonCols, final PreparedStatement psInsert, final PreparedStatement psUpdate)
        {
            itsCommonCols = commonCols;
            itsPsInsert = psInsert;
            itsPsUpdate = psUpdate;
        }

        public PreparedStatement getPsInsert()
        {
            return itsPsInsert;
        }

        public PreparedStatement getPsUpdate()
        {
            return itsPsUpdate;
        }

        public List<String> getCommonColumns()
        {
            return itsCommonCols;
        }
    }

    /**
     * Binds parameters in the order each statement lists them. The update has data at 1..n and
     * keys after, from n+1; the insert has keys at 1..k and data from k+1; with a null column list
     * only keys are bound, from 1. With one key and [NAME], an update binds NAME to 1 and id to 2,
     * and an insert binds id to 1 and NAME to 2.
     */
    private void setVars(final boolean isUpdate, final ResultSet rs, final PreparedStatement ps, final List<String> commonColumns, final Map<String, Integer> destMap, final String[] idCols)
            throws SQLException
    {
        int setOffset = 1;
        if(idCols != null)
        {
            int keyind = 1;
            if(isUpdate)
                keyind = commonColumns.size() + 1;
            else
                setOffset = idCols.length + 1;
            for(int i = 0; i < idCols.length; i++)
            {
                final String colName = idCols[i];
                setVar(colName, rs, ps, i + keyind, destMap, true);
            }
            if(commonColumns == null)
                return;
        }
        for(int i = 0; i < commonColumns.size(); i++)
        {
            final String colName = commonColumns.get(i);
            setVar(colName, rs, ps, i + setOffset, destMap, false);
        }
    }

    /**
     * Binds one value from the current row at colInd. A name absent from the source binds SQL
     * null. Returns false without binding when the index sign does not match the role: a positive
     * index requested as a key, or a negative one requested as data.
     */
    private boolean setVar(final String colName, final ResultSet rs, final PreparedStatement ps, final int colInd, final Map<String, Integer> destMap, final boolean onlyKey)
            throws SQLException
    {
        final Integer ind = destMap.get(colName.toLowerCase());
        Object value = null;
        if(ind != null)
        {
            if(ind > 0)
            {
                if(onlyKey)
                    return false;
            }
            else if(!onlyKey)
                return false;
            try
            {
                // Math.abs turns a negated key index back into the real column index.
                value = rs.getObject(Math.abs(ind.intValue()));
            }
            catch(final SQLException e)
            {
                // A read failure is printed and the parameter is bound to null, so the row is
                // still written.
                System.err.println("Error vid getObject");
                e.printStackTrace(System.err);
            }
        }
        ps.setObject(colInd, value);
        return true;
    }
}
