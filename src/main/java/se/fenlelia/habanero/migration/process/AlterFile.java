/*
 * Reads a line-oriented alter file and turns it into executable schema-change statements. The
 * constructor skips the header lines, then reads the leading database-definition records into one
 * ChangeDb per schema and user, and leaves the reader on the first statement line. Each
 * getStatement call then consumes the lines of one statement, or a pair of them, and stamps it
 * with SQL group bits taken from directive lines. executeStatements runs a prepared list, chaining
 * a statement's followers onto it, while lock and dzoIsLocked visit the connections of every
 * ChangeDb whose user is "user".
 */
package se.fenlelia.habanero.migration.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.DatabaseInfo;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.Sql;
import se.fenlelia.habanero.migration.gen.Gen;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;

public class AlterFile
{
    private final static Logger log = Logger.getLogger(AlterFile.class.getName());
    /**
     * Positions of the fields in the array returned by GenAlter.read for each line.
     */
    final private static int FIELD_ORDER = 0;
    final private static int FIELD_SCHEMA = 1;
    final private static int FIELD_USER = 2;
    final private static int FIELD_SORT = 3;
    final private static int FIELD_SQL = 4;

    final private Map<String, Exception> itsErrors;
    final private Map<String, ChangeDb> itsDbs;
    final private BufferedReader itsFile;
    /**
     * Look-ahead line, already read but not yet consumed; it is null once the reader is exhausted.
     */
    private String[] itsNextLine;
    /**
     * Group bits of the last directive seen, carried from one getStatement call to the next until
     * a run delimiter resets them to 0.
     */
    private int itsCurrentSqlGroup = 0;

    public AlterFile(final BufferedReader rdr) throws IOException, SQLException
    {
        log.fine("create");
        itsFile = rdr;
        itsDbs = new HashMap<String, ChangeDb>();
        itsErrors = new HashMap<String, Exception>();

        itsNextLine = GenAlter.read(itsFile);
        // Header lines recognised by Gen.isFirstLine are skipped before the database records are
        // read.
        while (Gen.isFirstLine(itsNextLine[0]))
        {
            itsNextLine = GenAlter.read(itsFile);
        }

        // Read all databases
        while (itsNextLine != null && itsNextLine[0].compareTo("10") < 0)
        {
            // Only records whose order has '1' as its second character define a database, for
            // example "01"; other records in this range are skipped.
            if ((itsNextLine[0].charAt(1) - '0') == 1)
            {
                // Splitting on the quote with limit -1 keeps empty pieces, so quoted values sit at
                // the odd indices: a line with six quoted values gives 13 pieces and one with nine
                // gives 19.
                final String[] info = itsNextLine[FIELD_SQL].split("'", -1);
                final String applName = info[1];
                final String dbName = info[3];
                final String schemaName = info[5];
                final String runDelimiter = info[7];
                final String dbType = info[9];
                final String[] dbInfo, userInfo;

                // Thirteen pieces mean the sixth value is a JNDI name; nineteen mean driver, URL,
                // user and password follow. The two dbInfo layouts have 6 and 7 entries, which is
                // how ChangeDb tells them apart.
                switch (info.length)
                {
                    case 13:
                        {
                            final String jndiName = info[11];
                            dbInfo = new String[] { dbType, jndiName, runDelimiter, dbName, schemaName, applName };
                            userInfo = new String[0];
                        }
                        break;
                    case 19:
                        {
                            final String driver = info[11];
                            final String url = info[13];
                            final String user = info[15];
                            final String pass = info[17];
                            dbInfo = new String[] { dbType, driver, url, runDelimiter, dbName, schemaName, applName };
                            userInfo = new String[] { user, pass };
                        }
                        break;
                    default:
                        {
                            // An unrecognised layout is only reported on stderr, and no ChangeDb
                            // is created for that record.
                            dbInfo = userInfo = null;
                            System.err.println("Line:" + itsNextLine[FIELD_SQL]);
                            System.err.println("Wrong length jdbc-info " + info.length);
                            for (int i = 0; i < info.length; i++)
                            {
                                System.err.print("" + i + ':' + info[i] + ':');
                            }
                            System.err.println();
                        }
                        break;
                }
                if (dbInfo != null)
                {
                    final String user = itsNextLine[FIELD_USER];
                    final ChangeDb cdb = new ChangeDb(itsErrors, user, dbInfo, userInfo);

                    // Keyed as "schema:user"; a later record with the same schema and user
                    // replaces the earlier one.
                    itsDbs.put(itsNextLine[FIELD_SCHEMA] + ":" + user, cdb);
                }
            }
            itsNextLine = GenAlter.read(itsFile);
        }
    }

    /**
     * Returns null at end of input. The statement's group bits start from the value carried over
     * in itsCurrentSqlGroup and are replaced by the group of the directives read before the first
     * SQL text line.
     */
    public AlterStatement getStatement() throws IOException
    {
        if (itsNextLine == null) return null;

        final StringBuilder sb = new StringBuilder();
        final String oldSchema = itsNextLine[FIELD_SCHEMA];
        final String oldUser = itsNextLine[FIELD_USER];
        final String oldOrder = itsNextLine[FIELD_ORDER];
        // A sort field ending in '#' makes this a two-part statement: the first text is later run
        // as a batch prefix before the second.
        final boolean oldContinue = itsNextLine[3].endsWith("#");

        final ChangeDb cdb = itsDbs.get(oldSchema + ":" + oldUser);
        if (cdb == null)
            throw new RuntimeException("Error in alter-file, no info for schema " + oldSchema + " user " + oldUser);
        final String runDelimiter = cdb.getRunDelimiter();

        itsTempStmts.clear();
        // Up to cnt texts are collected, and only while the order field stays the same as the
        // first line's.
        final int cnt = oldContinue ? 2 : 1;

        int sqlGroup = itsCurrentSqlGroup;
        for (int i = 0; itsNextLine != null && oldOrder.equals(itsNextLine[FIELD_ORDER]) && i < cnt; i++)
        {
            boolean endStatement = false;
            String line;
            sb.setLength(0);
            int noCommentCount = 0;
            // Lines are gathered only while schema and user stay the same, so a change of either
            // ends the current text.
            while (itsNextLine != null && oldSchema.equals(itsNextLine[FIELD_SCHEMA]) && oldUser.equals(itsNextLine[FIELD_USER]))
            {
                line = itsNextLine[FIELD_SQL];
                // On the run delimiter the next line is read at once so it can be checked below; a
                // directive there still belongs to this statement, while a plain line stops it
                // without being consumed.
                if (line.equals(runDelimiter))
                {
                    endStatement = true;
                    itsNextLine = GenAlter.read(itsFile);
                    if (itsNextLine != null) line = itsNextLine[FIELD_SQL];
                    itsCurrentSqlGroup = 0;
                }
                if (AlterStatement.isSql(line))
                {
                    final List<Token> tok = Parser.parse(cdb.getDatabase().getTokenizer(), line);
                    final int newSqlGroup = Sql.getSqlGroupBits(tok);
                    // A directive with the 0x2000000 bit ends the current text at once, is
                    // consumed and marks the whole statement with that bit.
                    if ((newSqlGroup & 0x2000000) != 0)
                    {
                        sqlGroup |= 0x2000000;
                        itsCurrentSqlGroup = 0;
                        itsNextLine = GenAlter.read(itsFile);
                        break;
                    }
                    itsCurrentSqlGroup = newSqlGroup;
                    // Only directives before the first SQL text line decide the group; those after
                    // it still update itsCurrentSqlGroup for the next statement.
                    if (noCommentCount <= 0) sqlGroup = itsCurrentSqlGroup;
                }
                else
                {
                    // After a delimiter, a non-directive line starts the next statement, so it is
                    // left in itsNextLine.
                    if (endStatement) break;
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(line);
                    ++noCommentCount;
                }
                itsNextLine = GenAlter.read(itsFile);
            }
            // itsTempStmts is a shared field cleared at each call, so the texts are copied out
            // into the new AlterStatement before the next call.
            itsTempStmts.add(sb.toString());
        }

        final AlterStatement stmt = new AlterStatement(itsTempStmts.get(0), itsTempStmts.size() > 1 ? itsTempStmts.get(1) : null,
                                                       oldOrder, oldSchema, oldUser, cdb.getSqlGroup(), cdb.getDatabase(), itsErrors);
        stmt.setSqlGroup(sqlGroup);
        return stmt;
    }

    /**
     * Looks up the ChangeDb by the same "schema:user" key the constructor used, and throws
     * RuntimeException when none exists.
     */
    public ChangeDb getChangeDb(final AlterStatement stmt)
    {
        final ChangeDb cdb = itsDbs.get(stmt.getSchema() + ":" + stmt.getUser());
        if (cdb == null)
        {
            throw new RuntimeException("Error in alter-file, no info for schema " + stmt.getSchema() +
                                       " user " + stmt.getUser());
        }
        return cdb;
    }

    /**
     * Walks the list with i as the current index and ii as the start of the next unit. Example: A
     * with bit 0x40000000, then B, then C with bit 0x2000000, then D gives ii = 3, so B and C run
     * after A and D is handled next.
     */
    public void executeStatements(ExecutorService es, List<AlterStatement> stmts) throws SQLException
    {
        if (this != null) es = null;
        for (int i = 0, ii = 0, iii; i < stmts.size(); i = ii)
        {
            AlterStatement stmt = stmts.get(i);
            ChangeDb chgDb;
            List<AlterStatement> executionStmts = null;
            Semaphore sem = null;

            // A statement with bit 0x40000000 opens a run that ends at the first statement
            // carrying bit 0x2000000, that statement included.
            if (stmt.isSqlGroup(0x40000000))
            {
                boolean abortOrFail = false;
                int executionStart = i + 1, executionEnd;
                // The scan starts at i, so the opening statement itself can set abortOrFail.
                for (iii = i; iii < stmts.size(); ++iii)
                {
                    final AlterStatement sqlStmt = stmts.get(iii);
                    if (sqlStmt.isSqlGroup(0x60))
                    {
                        abortOrFail = true;
                    }
                    if (sqlStmt.isSqlGroup(0x2000000))
                    {
                        ii = iii + 1;
                        break;
                    }
                }
                // Without a closing statement the run extends to the end of the list.
                if (iii >= stmts.size()) ii = iii;
                // If any statement in the run has a 0x60 bit, all of them run at once in list
                // order, each on its own connection, instead of being chained.
                if (abortOrFail)
                {
                    // run all sql immediately
                    for (int ii2 = i; ii2 < ii; ++ii2)
                    {
                        final AlterStatement sqlStmt = stmts.get(ii2);
                        chgDb = getChangeDb(sqlStmt);
                        sqlStmt.setConnection(chgDb.getConnection());
                        sqlStmt.run();
                    }
                    continue; // continue with next statement
                }

                // The followers are a subList view over the caller's list, so that list must not
                // be structurally changed while they are pending.
                executionEnd = ii;
                executionStmts = stmts.subList(executionStart, executionEnd);
            }
            else
            {
                ii = i + 1;
            }

            // AlterStatement.run executes these followers after stmt, each with a fresh
            // connection.
            if (executionStmts != null) stmt.setExecutionStatements(executionStmts);

            chgDb = getChangeDb(stmt);
            stmt.setConnection(chgDb.getConnection());
            if (es != null)
            {
                sem.acquireUninterruptibly();
                stmt.setSemaphore(sem);
                es.submit(stmt);
            }
            else
            {
                stmt.run();
            }
        }
    }

    /**
     * Only ChangeDbs whose user is "user" are locked or unlocked. Each gets its own connection,
     * closed in finally; an SQLException is printed and the loop moves on to the next database.
     */
    public void lock(final boolean lock)
    {
        for (final ChangeDb db : itsDbs.values())
        {
            DatabaseConnection conn = null;
            try
            {
                if ("user".equals(db.getUser()))
                {
                    conn = db.getConnection();
                    conn.executeDzoLock(lock);
                }
            }
            catch (final SQLException e)
            {
                e.printStackTrace(System.err);
            }
            finally
            {
                if (conn != null)
                {
                    try
                    {
                        conn.close();
                    }
                    catch (final SQLException e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Returns the first false or null answer from a "user" database. A true answer, or an
     * SQLException, moves the check on to the next database, and the finally still closes the
     * connection when continue is taken.
     */
    public Boolean dzoIsLocked()
    {
        for (final ChangeDb db : itsDbs.values())
        {
            DatabaseConnection conn = null;
            try
            {
                if (db != null && "user".equals(db.getUser()))
                {
                    conn = db.getConnection();
                    final Boolean lock = conn.executeDzoIsLocked();
                    if (lock != null && lock)
                    {
                        continue;
                        // Could be no lock, table drop, ...
                        // Try more dbs before you give up and return lock.
                    }
                    return lock;
                }
            }
            catch (final SQLException e)
            {
            }
            finally
            {
                if (conn != null)
                {
                    try
                    {
                        conn.close();
                    }
                    catch (final SQLException e)
                    {
                    }
                }
            }
        }
        // If we have not found a database to check, better to lock...
        return true;
    }

    /**
     * Scratch list for the one or two texts of the statement being built in getStatement.
     */
    private final List<String> itsTempStmts = new ArrayList<String>();

    /**
     * Connection settings, run delimiter and per-database state for one schema and user read from
     * the alter file.
     */
    public static class ChangeDb
    {
        private final static Logger log = Logger.getLogger(ChangeDb.class.getName());

        private final DatabaseParse itsDb;
        private final String itsUser;
        private final List<AlterStatement> itsSql;
        private final SqlGroup itsSqlGroup;
        private String itsRunDelimiter;
        private Exception itsException;

        /**
         * dbInfo holds 7 entries (type, driver, URL, delimiter, database, schema, application) for
         * JDBC, or 6 (type, JNDI name, delimiter, database, schema, application) for a data
         * source; userInfo is read only in the JDBC case.
         */
        public ChangeDb(final Map<String, Exception> theErrors, final String user, final String[] dbInfo, final String[] userInfo) throws SQLException
        {
            log.fine("create");

            itsUser = user;

            final String dbType = dbInfo[0];
            itsDb = Database.Factory.createDatabase(dbType);
            if (dbInfo.length >= 7)
            {
                final String driver = dbInfo[1];
                final String url = dbInfo[2];
                itsRunDelimiter = dbInfo[3];
                final String dbuser = userInfo[0];
                final String dbpass = userInfo[1];

                // The credentials are passed as a single "user/password" string.
                itsDb.getDbItem().setDb(itsDb, driver, url, dbuser + '/' + dbpass);
                itsDb.setDatabaseName(dbInfo[4]);
                itsDb.setSchemaName(dbInfo[5]);
            }
            else
            {
                final String jndi = dbInfo[1];
                itsRunDelimiter = dbInfo[2];
                final DatabaseInfo DBInfo = DatabaseInfo.createFromDataSource(dbInfo[5], jndi);

                itsDb.setDatabaseInfo(DBInfo);
                itsDb.setDatabaseName(dbInfo[3]);
                itsDb.setSchemaName(dbInfo[4]);
            }
            itsSql = new ArrayList<AlterStatement>();
            itsSqlGroup = new SqlGroup();
        }

        public String getRunDelimiter()
        {
            return itsRunDelimiter;
        }

        public String getUser()
        {
            return itsUser;
        }

        public SqlGroup getSqlGroup()
        {
            return itsSqlGroup;
        }

        /**
         * Each call opens a new DatabaseConnection, which the caller must close.
         */
        public DatabaseConnection getConnection() throws SQLException
        {
            if (itsDb != null)
                return new DatabaseConnection(itsDb.getDatabaseInfo());
            else
                return null;
        }

        public DatabaseParse getDatabase()
        {
            return itsDb;
        }

        public void appendSql(final AlterStatement sql)
        {
            itsSql.add(sql);
        }

        /**
         * Keeps only the first exception reported; later ones are ignored.
         */
        public void setException(final Exception e)
        {
            if (itsException == null) itsException = e;
        }

        public Exception getException()
        {
            return itsException;
        }
    }
}
