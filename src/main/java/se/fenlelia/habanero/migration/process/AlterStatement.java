/*
 * One executable alter statement, either a single SQL text or a prefix plus a main text, together
 * with its order, schema, user and SQL group bits. AlterFile creates these and gives each a
 * connection. run executes the statement, then any chained follower statements, and finally
 * releases an optional semaphore. executeStatement asks the shared SqlGroup whether to run, strips
 * leading "--" comment lines, executes the SQL, a table copy or a post-execute step, and records
 * the result text before reporting back to SqlGroup.
 */
package se.fenlelia.habanero.migration.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.Sql;

public class AlterStatement implements Runnable
{
    private final String itsOrder;
    private final String itsSchema;
    private final String itsUser;
    private final String itsStatement;
    private final String itsStatement2;
    /**
     * Starts as true; when false, executeStatement returns at once and records no result.
     */
    private boolean itsExecute;
    private String itsComment;
    private Semaphore itsSemaphore;
    private DatabaseConnection itsConnection;
    private List<AlterStatement> itsExecutionStatements = null;
    private final DatabaseParse itsDb;
    private final Map<String, Exception> itsErrors;
    /**
     * Empty text after a successful run, the database error message after a failure, and null
     * before any run.
     */
    private String itsResult;
    private final SqlGroup itsSqlGroup;
    /**
     * Bit mask set by AlterFile and tested with isSqlGroup.
     */
    private int itsSqlGroupBits = 0;

    public AlterStatement(final String statement, final String statement2, final String order,
                          final String schema, final String user, final SqlGroup sqlGroup,
                          final DatabaseParse db, final Map<String, Exception> errors)
    {
        itsStatement = statement;
        itsStatement2 = statement2;
        itsOrder = order;
        itsSchema = schema;
        itsUser = user;
        itsExecute = true;
        itsSqlGroup = sqlGroup;
        itsErrors = errors;
        itsDb = db;
    }

    public String getStatement()
    {
        return itsStatement;
    }

    public String getStatement2()
    {
        return itsStatement2;
    }

    public String getOrder()
    {
        return itsOrder;
    }

    public String getSchema()
    {
        return itsSchema;
    }

    public String getUser()
    {
        return itsUser;
    }

    public void setConnection(final DatabaseConnection conn)
    {
        itsConnection = conn;
    }

    public void setExecutionStatements(final List<AlterStatement> execStmts)
    {
        itsExecutionStatements = execStmts;
    }

    public void setSemaphore(final Semaphore sem)
    {
        itsSemaphore = sem;
    }

    public void setResult(final String result)
    {
        itsResult = result;
    }

    public String getResult()
    {
        return itsResult;
    }

    public boolean isError()
    {
        return itsResult != null && itsResult.length() > 0;
    }

    public void setExecute(final boolean execute)
    {
        itsExecute = execute;
    }

    public boolean isExecute()
    {
        return itsExecute;
    }

    public void setComment(final String comment)
    {
        itsComment = comment;
    }

    public String getComment()
    {
        return itsComment;
    }

    public int getSqlGroup()
    {
        return itsSqlGroupBits;
    }

    public String getSqlGroupAsString()
    {
        return Sql.getSqlGroup(itsSqlGroupBits);
    }

    public boolean isSqlGroup(final int sqlGroup)
    {
        return (itsSqlGroupBits & sqlGroup) != 0;
    }

    protected static boolean isSql(final String s)
    {
        if (Sql.isSqlDirective(s)) return true;
        return false;
    }

    /**
     * Returns true only for a directive whose first non-blank character from index 4 onward starts
     * "end".
     */
    protected static boolean isSqlEnd(final String s)
    {
        if (!isSql(s)) return false;
        for (int i = 4; i < s.length(); i++)
        {
            if (s.charAt(i) > ' ') return s.startsWith("end", i);
        }
        return false;
    }

    public void setSqlGroup(final int sqlGroup)
    {
        itsSqlGroupBits = sqlGroup;
    }

    @Override
    public String toString()
    {
        return "Statement:" + itsStatement + " exec:" + itsExecute +
        " comment:" + (itsComment == null ? "none" : itsComment) +
        " result:" + (itsResult == null ? "none" : itsResult);
    }

    /**
     * The connection must be set beforehand, because it is closed and cleared before this method
     * returns.
     */
    public void executeStatement()
    {
        if (!itsExecute) return;
        // SqlGroup can veto the run; in that case no result is set and executeResult is not
        // called.
        if (!itsSqlGroup.execute(this)) return;
        StringBuilder errorText = null;

        try
        {
            ResultSet rs = null;
            String prefix = null;

            // With two texts the second is the SQL to run, and the first is batched in front of it
            // as a prefix.
            String sql = getStatement2();
            if (sql == null)
            {
                sql = getStatement();
            }
            else
            {
                prefix = getStatement();
            }

            int st, st2;
            String resultId = null;

            // Skips leading lines that start with "--". Example: "--SaveResult r1\nselect 1" ends
            // with st = 16 and resultId "r1", because 13 is the length of "--SaveResult ".
            for (st = 0; st >= 0 && st + 2 < sql.length()
            && sql.charAt(st) == '-' && sql.charAt(st + 1) == '-'; st = st2)
            {
                st2 = sql.indexOf('\n', st + 1);
                if (st2 >= 0) st2 += 1;

                if (sql.substring(st).startsWith("--SaveResult "))
                {
                    resultId = sql.substring(st + 13, st2 - 1);
                }
            }

            // st is negative when a comment line has no newline, and then nothing is executed.
            if (st >= 0)
            {
                String toExecute = sql.substring(st);
                Exception error = null;
                try
                {
                    // Table copy text is handled by CopyTable on the connection, and its result is
                    // not rendered.
                    final CopyTable ct = CopyTable.copyTable(toExecute);
                    if (ct != null)
                    {
                        ct.exec(itsConnection);
                        itsConnection.close();
                        itsConnection = null;
                    }
                    else
                    {
                        // "#postExecute" text is rewritten by DbItem.post, and the rest runs on a
                        // new connection to the same database.
                        if (toExecute.startsWith("#postExecute"))
                        {
                            toExecute = DbItem.post(itsErrors, itsConnection, toExecute, itsDb);
                            itsConnection.close();
                            itsConnection = new DatabaseConnection(itsDb.getDatabaseInfo());
                        }

                        if (toExecute == null) throw new SQLException("No sql for postExecute ");
                        // The prefix and the main text are sent as one batch on the same
                        // connection.
                        if (prefix != null)
                        {
                            itsConnection.addBatch(prefix);
                            itsConnection.addBatch(toExecute);
                            rs = itsConnection.execute();
                        }
                        else
                        {
                            final PreparedStatement ps = itsConnection.createPrepareStatement(toExecute);
                            ps.execute();
                            rs = ps.getResultSet();
                        }
                        // Only SQLException is caught here; any other exception propagates, but
                        // the outer finally still records a result.
                        setResult(showResult(rs));
                    }
                }
                catch (final SQLException e)
                {
                    toExecute = null;
                    error = e;
                }
                finally
                {
                    // Failures are turned into the database item's real exception, whose message
                    // becomes the result text.
                    Exception re = null;
                    if (error != null)
                    {
                        if (errorText == null) errorText = new StringBuilder();
                        re = itsDb.getDatabaseItem().getRealException(error);
                        errorText.append(re.getMessage());
                    }
                    // With a SaveResult id the outcome is always stored in the shared map, with
                    // null stored when the run succeeded.
                    if (resultId != null)
                        itsErrors.put(resultId, re);
                    toExecute = null;
                    if (rs != null)
                    {
                        try
                        {
                            rs.close();
                        }
                        catch (final SQLException e)
                        {
                        }
                    }
                    if (itsConnection != null)
                    {
                        try
                        {
                            itsConnection.close();
                        }
                        catch (final SQLException e)
                        {
                        }
                        itsConnection = null;
                    }
                }
            }
        }
        finally
        {
            // An empty result marks success, since isError only checks for non-empty text.
            if (errorText == null)
                setResult("");
            else
                setResult(errorText.toString());

            // SqlGroup is told the outcome after every run it allowed, including failed ones.
            itsSqlGroup.executeResult(this);
        }
    }

    /**
     * Statements in the execution list are each given a fresh connection, since executeStatement
     * closes its connection in its finally.
     */
    public void run()
    {
        try
        {
            executeStatement();
            if (itsExecutionStatements != null)
            {
                for (AlterStatement stmt : itsExecutionStatements)
                {
                    try
                    {
                        stmt.setConnection(new DatabaseConnection(stmt.itsDb.getDatabaseInfo()));
                    }
                    catch (final Exception e)
                    {
                        stmt.setResult(e.toString());
                        continue;
                    }
                    stmt.executeStatement();
                }
            }
        }
        finally
        {
            // The release happens in finally, so a waiting producer is freed even when execution
            // throws; notify needs the monitor, hence the synchronized block.
            if (itsSemaphore != null)
            {
                itsSemaphore.release();
                synchronized (itsSemaphore)
                {
                    itsSemaphore.notify();
                }
            }
        }
    }

    /**
     * Column labels are collected first, but each row clears the builder, so the text returned is
     * the last row, or the labels when there are no rows.
     */
    public static String showResult(final ResultSet rs)
    throws SQLException
    {
        if (rs == null) return null;

        final ResultSetMetaData md = rs.getMetaData();
        final StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            if (i > 1) sb.append(" ");
            sb.append(md.getColumnLabel(i));
        }

        while (rs.next())
        {
            sb.setLength(0);
            Object o = "Unknown";
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                // Codes follow java.sql.Types: 1 and 12 are CHAR and VARCHAR, while -6, -5, 4 and
                // 5 are TINYINT, BIGINT, INTEGER and SMALLINT, all read with getInt.
                switch (md.getColumnType(i))
                {
                    case 0:
                        o = "NULL:<null>";
                        break;
                    case 1:
                    case 12: // Varchar
                        o = "STRING:" + rs.getString(i);
                        break;
                    case -6:
                    case -5:
                    case 4:
                    case 5: // INTEGER
                        o = "INT:" + rs.getInt(i);
                        break;
                    default:
                        o = "unknown:" + md.getColumnType(i);
                        break;
                }

                if (i > 1) sb.append(" ");
                if (rs.wasNull())
                    sb.append("<null>");
                else
                    sb.append(o.toString());
            }
        }
        return sb.toString();
    }
}
