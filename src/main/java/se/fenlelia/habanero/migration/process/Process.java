/*
 * Runs a schema migration made of ProcessDiff jobs, each pairing a source target with a
 * destination target; the first job added is the main one, whose destination merges the other
 * jobs' output and generates the final file. The other jobs run first, one after another or on an
 * optional fixed thread pool, and share a latch that the main job waits on before its destination
 * merges their first readers. Static helpers serve the same pipeline: dump writes database items
 * as numbered lines, batch by dump sort, over up to four connections; parse and diff read source
 * or sorted stage files; diffItems walks two sorted item lists to flag creates, drops and changes;
 * strip, genBeutify and merge post-process line files. Sorting of lines and keys goes through
 * COMPARE.
 */
package se.fenlelia.habanero.migration.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.security.AccessControlException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

import org.xml.sax.SAXException;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.DatabaseInfo;
import se.fenlelia.habanero.migration.DiffFile;
import se.fenlelia.habanero.migration.JpaNaming;
import se.fenlelia.habanero.migration.ReadFile;
import se.fenlelia.habanero.migration.StringDbItemParse;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Protect;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.gen.Gen;
import se.fenlelia.habanero.migration.gen.Generator;
import se.fenlelia.habanero.migration.util.ArgumentException;
import se.fenlelia.habanero.migration.util.CollectionReader;
import se.fenlelia.habanero.migration.util.DzoConf;
import se.fenlelia.habanero.migration.util.DzoFile;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;

/**
 * Jobs in itsDiff keep the order they were added in, and index 0 is the main job in process() and
 * getResult().
 */
public class Process {
    private static final Logger log = Logger.getLogger(Process.class.getName());

    /**
     * Null when the constructor got a thread count of zero or less; process() then runs the
     * secondary jobs on the calling thread, and addDiff hands null to each job.
     */
    private final ExecutorService itsThreadPool;
    private final ProcessStage itsEndStage;
    private final String itsApplName;
    private final String itsOutFilename;
    /**
     * Held as Callables so the list can go to invokeAll directly; addDiff is the only method that
     * adds to it and it adds ProcessDiff objects, so the casts below hold.
     */
    private final List<Callable<Void>> itsDiff = new ArrayList<Callable<Void>>();

    /**
     * Passed to ReadFile and DiffFile and used by strip's sort, so stage files read or merged here
     * are expected in this order.
     */
    public static final Comparator<String> COMPARE = new Compare();

    /**
     * Orders by char code at the first differing position, and a string before any longer string
     * it is a prefix of: "ab" vs "abc" returns 2 - 3 = -1, "b" vs "ab" returns 'b' - 'a' = 1; the
     * values are the same as those of String.compareTo.
     */
    private static final class Compare implements java.util.Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            final int l1 = o1.length();
            final int l2 = o2.length();
            final int s = l1 > l2 ? l2 : l1;
            for (int i = 0; i < s; i++) {
                final int c1 = o1.charAt(i);
                final int c2 = o2.charAt(i);
                if (c1 != c2) {
                    return c1 - c2;
                }
            }
            if (l1 != l2) {
                return l1 - l2;
            }
            return 0;
        }
    }

    /**
     * A thread count of zero or less creates no pool; a pool created here is shut down at the end
     * of process().
     */
    public Process(ProcessStage endStage, String outFilename, int theThreadCount, String applName) {
        super();
        if (theThreadCount > 0) {
            itsThreadPool = Executors.newFixedThreadPool(theThreadCount);
        } else {
            itsThreadPool = null;
        }
        itsEndStage = endStage;

        itsOutFilename = outFilename;
        itsApplName = applName;
    }

    /**
     * The first diff added becomes the main job. With an application name set, it is given to the
     * destination database and to the source database when there is one; every job gets the shared
     * pool, or null.
     */
    public void addDiff(ProcessDiff diff) {
        itsDiff.add(diff);
        if (itsApplName != null) {
            final MigrationTarget src = diff.getSrc();
            if (src != null) {
                src.getDatabase().setApplicationName(itsApplName);
            }
            diff.getDest().getDatabase().setApplicationName(itsApplName);
        }
        diff.setThreadPool(getThreadPool());
    }

    public ExecutorService getThreadPool() {
        return itsThreadPool;
    }

    public int getSchemaCount() {
        return itsDiff.size();
    }

    /**
     * Index in adding order; index 0 is the main job.
     */
    public ProcessDiff getSchema(int i) {
        return (ProcessDiff) itsDiff.get(i);
    }

    /**
     * Result of the main job's destination, or null when no job was added.
     */
    public List<String> getResult() {
        if (itsDiff.size() <= 0) {
            return null;
        }
        final ProcessDiff pd = (ProcessDiff) itsDiff.get(0);
        return pd.getDest().getResult();
    }

    public void process() throws Exception {
        log.fine("endStage:" + itsEndStage);
        if (itsDiff.size() <= 0) {
            return;
        }

        final ProcessDiff pd = (ProcessDiff) itsDiff.get(0);
        // Writing changes to a database (CHANGED_DB) needs the main job's destination to use the
        // ALTER generator; any other type fails here before any job runs.
        if (itsEndStage == ProcessStage.CHANGED_DB && pd.getDest().getGenType() != Generator.ALTER) {
            throw new IllegalStateException("Database can only be updated when comparing 2 schemas");
        }
        pd.setEndStage(ProcessStage.GEN_UNSTRIP);
        PrintWriter result;
        // The output file is opened only with an out filename set and an end stage other than
        // GEN_UNSTRIPPED; otherwise result stays null and no writer is handed on.
        if (itsEndStage != ProcessStage.GEN_UNSTRIPPED && itsOutFilename != null) {
            result = DzoFile.openOutputFile(itsOutFilename);
        } else {
            result = null;
        }

        // One count per secondary job, each of which stops at GEN_UNSTRIP and gets this latch;
        // with a single job the count is zero and the await below returns at once.
        final CountDownLatch ready = new CountDownLatch(itsDiff.size() - 1);
        for (int i = 1; i < itsDiff.size(); i++) {
            final ProcessDiff pdi = (ProcessDiff) itsDiff.get(i);
            pdi.setEndStage(ProcessStage.GEN_UNSTRIP);
            ((ProcessDiff) itsDiff.get(i)).setLatch(ready);
        }
        if (itsDiff.size() > 1) {
            // Secondary jobs finish before the main job starts: in order on this thread without a
            // pool, or all together on the pool.
            if (itsThreadPool == null) {
                for (int i = 1; i < itsDiff.size(); i++) {
                    itsDiff.get(i).call();
                }
            } else {
                final List<Callable<Void>> diffArr = new ArrayList<Callable<Void>>();
                diffArr.addAll(itsDiff.subList(1, itsDiff.size()));
                // invokeAll returns once every job is done; get() then rethrows the first failure
                // in list order, wrapped in ExecutionException, out of process().
                for (Future<Void> f : itsThreadPool.invokeAll(diffArr)) {
                    f.get();
                }
            }
            // With secondary jobs the main job also stops at GEN_UNSTRIP without a writer, because
            // the final output comes from the merge below; on its own it runs straight to the
            // requested end stage into the output writer.
            pd.setResult(null);
            pd.setEndStage(ProcessStage.GEN_UNSTRIP);
        } else {
            pd.setResult(result);
            pd.setEndStage(itsEndStage);
        }
        // A destination read from a stage file at GEN's merge level stops at GEN for the GEN pass
        // below.
        if (pd.getDest().getCurrentStage().getMergeLevel() == ProcessStage.GEN.getMergeLevel())
            pd.setEndStage(ProcessStage.GEN);
        // The main job runs on the calling thread, after every secondary job has returned.
        pd.call();
        ready.await();
        // Writer and end stage go back to the requested ones before the destination's remaining
        // calls.
        pd.setResult(result);
        pd.setEndStage(itsEndStage);
        MigrationTarget pdata = pd.getDest();
        pdata.setEndStage(itsEndStage);
        if (itsDiff.size() > 1) {
            // Merge step: the destination's own first reader becomes the GEN_TO_MERGE input, each
            // secondary destination's first reader is added to it, and call() runs the merge.
            pdata.setFile(ProcessStage.GEN_TO_MERGE, null, pdata.getReader(0), null);

            for (int i = 1; i < itsDiff.size(); i++) {
                final MigrationTarget pdr = ((ProcessDiff) itsDiff.get(i)).getDest();
                pdata.addFile(pdr.getReader(0), null);
            }
            pdata.call();
        }
        // A GEN pass runs only when the end stage's merge level lies beyond FILE's; it reads the
        // destination's current first reader and writes to the out filename.
        if (pd.getEndStage().getMergeLevel() > ProcessStage.FILE.getMergeLevel()) {
            pdata.setFile(ProcessStage.GEN, null, pdata.getReader(0), null);
            
            pdata.setOutFilename(itsOutFilename);
            pdata.call();
        }

        // Without a pool nothing is shut down; an AccessControlException on shutdown is only
        // logged, so process() still returns normally.
        if (itsThreadPool != null) {
            try {
                itsThreadPool.shutdown();
            } catch (AccessControlException e) {
                log.info("Exception:" + e.getMessage());
            }
        }
    }
    
    /**
     * Make a dump from database
     * @param theOut          Output stream
     * @param theDb           Database, already filled with database objects
     * @param theThreadPool   if not null, read from database with several threads
     * @throws SQLException
     */
    public static void dump(PrintWriter theOut, DatabaseParse theDb,
            ExecutorService theThreadPool, String[] objects) throws SQLException {
        // At most four connection slots are filled and reused across batches; nbrThreads is only
        // ever lowered, to the size of the smallest batch seen so far.
        final int numberOfThreads = 4;
        DatabaseInfo[] conn = new DatabaseInfo[numberOfThreads];
        int nbrThreads = numberOfThreads;

        Collection<DbItem> dbi = theDb.getDbItem().getDbItems();
        Iterator<DbItem> iter = dbi.iterator();
        // One extra slot holds the root database item, so it is sorted and dumped along with its
        // children.
        DbItem[] allDump = new DbItem[dbi.size() + 1];

        //slot filling
        int i = 0;
        while (iter.hasNext()) {
            DbItem cl = iter.next();
            allDump[i] = cl;
            i++;
        }
        allDump[allDump.length - 1] = theDb.getDbItem();

        // Natural order of DbItem; items with equal getDumpSort() must end up next to each other,
        // since batches below are taken as runs of equal dump sort.
        Arrays.sort(allDump);

//-- Data map.
        String refDef = ReferenceMetadata.getSqlSourceReferenceMetadata();
        // These 00 and 01 prefixed lines form the header block that merge copies through and
        // renumbers.
        theOut.print("00:#define\n");
        theOut.print("01:" + refDef);

        boolean isDbaConnection = false;
    	int ii = 0;
    try {
        while (ii < allDump.length) {
            int sort = allDump[ii].getDumpSort();
			int startI = ii;
	        // Moves ii to the end of the run sharing this dump sort; sorts 0,0,1 give a first
	        // batch of two items and a second batch of one.
	        for (; ii < allDump.length && sort == allDump[ii].getDumpSort(); ii++) {
	        }
	        DbItem[] aDump = new DbItem[ii - startI];
	        System.arraycopy(allDump, startI, aDump, 0, ii - startI);
            // A batch smaller than the thread count lowers it, so no Dumper starts without an item
            // it could claim.
            if (aDump.length < nbrThreads) {
                nbrThreads = aDump.length;
            }
            // Slots fill from the top index down and the loop stops at the first slot already set,
            // so slots from an earlier batch are reused; only the highest new slot has its
            // connection opened and closed as a test.
            for (int j = nbrThreads - 1;j >= 0 && conn[j] == null;j--) {
                conn[j] = theDb.getDumpDatabaseInfo();
                if (j >= (nbrThreads - 1)) {
                    // Check if connection works.
                    try {
                    	Connection c = conn[j].getConnection();
                    	if (c != null) {
                    	    try {c.close(); }catch (Throwable ee) { throw new SQLException(ee); }
                    	}
                    } catch (SQLException e) {
                        // A failed test is fatal for batches with zero or positive sort; for a
                        // negative sort the slot is cleared so the DBA fallback below can fill it.
                        if (sort >= 0) {
                            throw e;
                        }
                        conn[j] = null;
                    }
                }

                if (conn[j] == null) {
                    // A failed dump connection falls back to the DBA connection, but only for
                    // batches with a negative sort; for the others its error is thrown above. If
                    // no connection is set, the dump stops quietly.
                    if (sort < 0) {
                        conn[j] = theDb.getDbaDatabaseInfo();
                        if (j >= (nbrThreads - 1)) {
                            Connection c = conn[j].getConnection();
                            c.close();
                        }
                        if (!isDbaConnection) {
                            isDbaConnection = true;
                        }
                    }
                }
                if (conn[j] == null) {
                    return;
                }
            }
            // Once any slot has fallen back to DBA, isDbaConnection stays set for all later
            // batches, and those with a positive sort are skipped: no Dumper is made and the latch
            // starts at zero. Otherwise one count per Dumper.
            final CountDownLatch ready = new CountDownLatch(isDbaConnection && sort > 0 ? 0 : nbrThreads);
            Collection<Callable<List<String>>> dumpArr = null;
            if (theThreadPool != null) {
                dumpArr = new ArrayList<Callable<List<String>>>();
            }
            try {
                for (int i1 = 0;i1 < nbrThreads && !(isDbaConnection && sort > 0);i1++) {
                    final Dumper d = new Dumper(conn[i1], theDb, aDump, objects, ready);
                    // Without a pool each Dumper runs at once on this thread; the first one claims
                    // every item of the shared batch, so the later ones return empty lists.
                    if (dumpArr == null) {
                        try {
                            final List<String> r = d.call();
                            Dumper.addResult(theOut, r);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Dumper.addResult(theOut, e);
                        }
                    } else {
                        dumpArr.add(d);
                    }
                }
                if (dumpArr != null) {
                    // invokeAll returns after every Dumper has finished, and each counts the latch
                    // down in its finally, so the await then returns at once. Output follows
                    // Dumper order, and within a Dumper item order.
                    final List<Future<List<String>>> res = theThreadPool.invokeAll(dumpArr);
                    ready.await();
                    for (Future<List<String>> d: res) {
                        try {
                            Dumper.addResult(theOut, d.get());
                        } catch (Exception e) {
                            Dumper.addResult(theOut, e);
                        }
                    }
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    } finally {
        for (int i1 = 0;i1 < conn.length;i1++) {
            if (conn[i1] != null) {
                conn[i1] = null;
            }
        }
    }
    }

    /**
     * Several Dumpers share one batch array as a work queue: each walks every index and claims a
     * slot by nulling it under the array's lock, so each item is dumped by exactly one Dumper.
     */
    public static class Dumper implements Callable<List<String>> {

	    private final DbItem[] itsQueue;
	    private final DatabaseInfo itsConn;
	    private final DatabaseParse itsDb;
	    private final CountDownLatch itsReady;
	    private final String[] itsObjects;

	    public Dumper(DatabaseInfo c, DatabaseParse db, DbItem[] theQueue, String[] theObjects, CountDownLatch ready) {
	        super();
	        itsQueue = theQueue;
	        itsDb = db;
	        itsConn = c;
	        itsReady = ready;
	        itsObjects = theObjects;
	    }

	    @Override
	    public List<String> call() throws Exception {
	        try {
	            final List<String> aResult = new ArrayList<String>();
	            for (int i = 0; i < itsQueue.length; i++) {
	                DbItem dbItem = null;
	                DatabaseConnection dbc = null;
	                // Reading and clearing the slot happen together under the lock; if split, two
	                // Dumpers could take the same item.
	                synchronized (itsQueue) {
	                    dbItem = itsQueue[i];
	                    if (dbItem == null) {
	                        continue;
	                    }
	                    itsQueue[i] = null;
	                }
	                try {
	                    // A fresh DatabaseConnection per item on this Dumper's DatabaseInfo,
	                    // closed in finally whatever dump() does.
	                    dbc = new DatabaseConnection(itsConn);
                        dbItem.dump(itsDb, dbc,
                                itsObjects, aResult);
	                } catch (SQLException e) {
	                    // One item that cannot be read is reported in its place; what the other
	                    // items read is kept.
	                    aResult.add(errorLine(e));
	                } finally {
	                    if (dbc != null) { dbc.close(); }
	                }
	            }
	            return aResult;
	        } finally {
	            // Counts down even when call() throws, so a thread awaiting the latch is not left
	            // blocked by a failed Dumper.
	            itsReady.countDown();
	        }
	    }

	    /**
	     * One output line per result string, in list order.
	     */
	    public static void addResult(PrintWriter theOut, List<String> theResult) {
	        for (String s: theResult) {
	            theOut.println(s);
	        }
	    }

	    /**
	     * Execution and interruption failures are rethrown to the caller; any other exception
	     * becomes a single #error line.
	     */
	    public static void addResult(PrintWriter theOut, Exception e) throws Exception {
	        if (e instanceof ExecutionException || e instanceof InterruptedException) {
	            throw e;
	        }
	        theOut.println(errorLine(e));
	    }

	    /** The "#error" line of an exception, its message on that one line. */
	    private static String errorLine(Exception e) {
	        // Whitespace around line breaks collapses to one space, and a null message prints as
	        // "null": a message "bad\n  value" gives "0:#error Unhandled exception: bad value;".
	        return "0:#error Unhandled exception: " + String.valueOf(e.getMessage()).replaceAll("\\s*\n\\s*", " ") + ";";
	    }

	}

	/*
	 * Parse a source file
	 */
    public static DatabaseParse parse(File inFilename, String theIncludepath, String theJpaIncludepath,
            JpaNaming theJpaTableNaming, JpaNaming theJpaColumnNaming,
            BufferedReader in, boolean saveRefdata,
            PrintWriter out, DatabaseParse db, String[] objects, PrintWriter error) throws IOException, ParseException {
        // Without a database, the stream's first line names its type: it must start with //DB or
        // --DB and split into two or three colon-separated fields, the second being the type, so
        // "--DB:x" and "--DB:x:y" both give "x". That line is not parsed again.
        if (db == null) {
            String dbName = null;
            final String line = in.readLine();
            final String[] la = split(line, ':');
            if (la[0].startsWith("//DB") || la[0].startsWith("--DB")) {
                switch (la.length) {
                case 2 :
                    dbName = la[1];
                    break;
                case 3 :
                    dbName = la[1];
                    break;
                }
            }

            if (dbName == null) {
                throw new ParseException("Unknown databasetype ");
            }
            db = Database.Factory.createDatabase(dbName);
            if (db == null) {
                throw new ParseException("Cannot create database from type " + dbName);
            }
        }
        
        //Setup the parser
        final Parser parse = new Parser(db.getDbItem());
        // The current tree is written to out before parsing, under the same object filter.
        db.writeTree(out, true, false, null, objects, error, true, true);
        parse.clear(999);

        parse.setStream(in, inFilename, theIncludepath, theJpaIncludepath, theJpaTableNaming, theJpaColumnNaming);
        
        // Parsing starts at the root item, which reads the rest of the stream into db.
        db.getDbItem().parse(db, parse, objects, saveRefdata, out, error);

        return db;
    }

    /**
     * Compares an old stage file (inFrom) with a new one (inTo), both sorted by COMPARE, feeds the
     * differing items to the target's generator and returns the new file's database.
     */
    public static DatabaseParse diff(BufferedReader inFrom, BufferedReader inTo, PrintWriter out, PrintWriter err, String[] objects, DatabaseParse db, MigrationTarget theToData) throws IOException, SQLException {
        final ReadFile toFile = new ReadFile(inTo, db, Process.COMPARE);
        toFile.clear(true);
        // Without a given database, the one read from the new file is used and set on the target
        // before its generator is created.
        if (db == null) {
            db = toFile.getDatabase();
            theToData.setDatabase(db);
        }
        final Gen theGen = theToData.createGen(theToData.getGenType());

        toFile.getDatabase().setDestination();
        @SuppressWarnings("unchecked")
        final Class<Database> cl = (Class<Database>) db.getDbItem().getClass();
        // The old file goes into a second database of the same class; the two are linked both ways
        // as each other's diff item, which diffItems uses to place dropped items under the new
        // file's parents.
        final DatabaseParse cmpDb = Database.Factory.createDatabase(cl);
        db.setDiffItem(cmpDb);
        cmpDb.setDiffItem(db);

        final ReadFile fromFile = new ReadFile(inFrom, cmpDb, Process.COMPARE);
        fromFile.clear(true);
        toFile.swapSwap(fromFile, Process.COMPARE);

        final List<DbItemParse<? extends DbItem>> items = new ArrayList<DbItemParse<? extends DbItem>>();
        StringDbItemParse toNext = toFile.fillObject();
        StringDbItemParse fromNext = fromFile.fillObject();
        // Works like a merge: of the next objects the one with the smaller key is loaded alone
        // (old smaller means dropped, new smaller means created), equal keys load both, and
        // diffItems then pairs what was loaded; it runs until both files are out of objects.
        while (fromFile.haveObject() || toFile.haveObject()) {
            final int c = ReadFile.compareTo(fromNext, toNext, COMPARE);
            if (c < 0) {
                log.fine("Compare:old minst, delete" + DbItemParse.getBaseName(fromNext.getFullSort()));
                fromNext = fromFile.fillBase(fromNext);
            } else if (c > 0) {
                log.fine("Compare:new minst, create" + DbItemParse.getBaseName(toNext.getFullSort()));
                toNext = toFile.fillBase(toNext);
            } else {
                log.fine("Compare:Samma     " + DbItemParse.getBaseName(toNext.getFullSort()));
                toNext = toFile.fillBase(toNext);
                fromNext = fromFile.fillBase(fromNext);
            }
            Process.diffItems(fromFile, toFile, objects, items, theToData, err, theGen.isEvaluate());
            // The generator's writer is set after the first diffItems call, and only when none is
            // set yet.
            if (theGen.getOut() == null) {
                theGen.setOut(out);
            }
        }

        for (final DbItemParse<? extends DbItem> item: items) {
            log.fine("Diff:" + item.getClass().getName() + " name:" + item.getName());
            final DbItemParse<? extends DbItem> base = item.getBaseObject();
            // With a non-empty filter, an item not matching it is skipped only when its base
            // object has an id; items whose base has no id go to the generator regardless.
            if (objects != null && objects.length != 0 && !item.getDbItem().matchObject(item, objects) && base.getId() != null) {
                continue;
            }
            theGen.diff(item);
        }

	    return db;
    }

    /**
     * Find out differences between two objects.
     * Each object is linked to the corresponding object in the other file
     * and flagged with its diff.
     * @param fromFile       Object 1
     * @param toFile         Object 2
     * @param objects        filter array
     * @param theItems       compared objects are added to this list
     * @param theToData      target, tells if missing objects should be dropped
     */
    protected static void diffItems(ReadFile fromFile, ReadFile toFile, String[] objects, List<DbItemParse<? extends DbItem>> theItems, MigrationTarget theToData, PrintWriter err, boolean evaluate) {
        // Items this call adds start at index itemSize; the first of them gets compareFinal at the
        // end.
        final int itemSize = theItems.size();
        // Make arrays of objects that should be compared
        final ArrayList<DbItemParse<? extends DbItem>> fromItems = new ArrayList<DbItemParse<? extends DbItem>>();
        // Both lists come from addAll on each database, and the walk below treats them as sorted
        // by getSorted() and db type.
        fromFile.getDatabase().addAll(fromItems, evaluate, err);
        @SuppressWarnings("unchecked")
        final DbItemParse<? extends DbItem>[] fromArr = new DbItemParse[fromItems.size()];
        fromItems.toArray(fromArr);

        final DatabaseParse toDatabase = toFile.getDatabase();
        final ArrayList<DbItemParse<? extends DbItem>> toItems = new ArrayList<DbItemParse<? extends DbItem>>();
        toDatabase.addAll(toItems, evaluate, err);
        @SuppressWarnings("unchecked")
        final DbItemParse<? extends DbItem>[] toArr = new DbItemParse[toItems.size()];
        toItems.toArray(toArr);

        // The key is getSorted() + ':' + db type, compared with String.compareTo; the builders are
        // reused and refilled only when both sides have an item, because with one side exhausted
        // the branch is chosen without keys.
        final StringBuilder fromCmp = new StringBuilder();
        final StringBuilder toCmp = new StringBuilder();
        int fromI = 0;
        int toI = 0;
        while (fromI < fromArr.length || toI < toArr.length) {
            //Get next objekts, or null if end of arrays
            DbItemParse<? extends DbItem> fromItem = null;
            if (fromI < fromArr.length) {
                fromItem = fromArr[fromI];
            }
            DbItemParse<? extends DbItem> toItem = null;
            if (toI < toArr.length) {
                toItem = toArr[toI];
            }

            if (fromItem != null && fromItem.getDbItem() instanceof Protect) {
                toDatabase.addProtect(fromItem.getTokenSource().get(0).getValue());
            }
            if (toItem != null && toItem.getDbItem() instanceof Protect) {
                toDatabase.addProtect(toItem.getTokenSource().get(0).getValue());
            }
            
            if (fromItem != null && toItem != null) {
                fromCmp.setLength(0);
                fromCmp.append(fromItem.getSorted());
                fromCmp.append(':');
                fromCmp.append(fromItem.getDbItem().getDbType());

                toCmp.setLength(0);
                toCmp.append(toItem.getSorted());
                toCmp.append(':');
                toCmp.append(toItem.getDbItem().getDbType());
            }
            // Three cases: a new-only item (old side exhausted or new key smaller) is created, an
            // old-only item (new side exhausted or old key smaller) is dropped, equal keys are
            // compared. With old key "A:t" and new key "B:t", "B:t" sorts after "A:t", so A is
            // dropped and only fromI advances.
            if (fromItem == null || (toItem != null && toCmp.toString().compareTo(fromCmp.toString()) < 0)) {
                // A top-level item (its father is the database) with a protected name is marked
                // processed and ends the whole walk, not only this item; the other two branches do
                // the same.
                if (toItem.getFather() instanceof DatabaseParse && toDatabase.isProtected(toItem.getName())) {
                    toItem.setIsProcessed();
                    break;
                }

                // create item if from is null or sort(to) is less than sort(from)
                toItem.setDiff(4);
                // It is the new file's own item, flagged with diff code 4 above, that goes into
                // the list; only toI advances.
                theItems.add(toItem);
                toI++;
            } else if (toItem == null || fromCmp.toString().compareTo(toCmp.toString()) < 0) {
                // delete item if to is null or sort(from) is less than sort(to)
                if (fromItem.getFather() instanceof DatabaseParse && toDatabase.isProtected(fromItem.getName())) {
                    fromItem.setIsProcessed();
                    break;
                }

                // copy item, mark it only when missing objects should be dropped
                toItem = fromItem.copyObject();
                // We will use the father structe on newfile, not on old
                toItem.moveTo(fromItem.getFather().getDiffItem());
                // A dropped item is a copy of the old one placed under the new file's matching
                // parent and linked both ways to the original; diff code 1 is set only when the
                // target drops missing objects, otherwise setDiff is not called for it.
                toItem.setDiffItem(fromItem);
                fromItem.setDiffItem(toItem);
                if (theToData.getDropMissingObject()) {
                    toItem.setDiff(1);
                }
                fromI++;
                theItems.add(toItem);
            } else {
                if (toItem.getFather() instanceof DatabaseParse && toDatabase.isProtected(toItem.getName())) {
                    toItem.setIsProcessed();
                    break;
                }
                // Both items has the same sort. Compare them
                toItem.setDiffItem(fromItem);
                fromItem.setDiffItem(toItem);
                // The new file's item is compared against the old one and is the one added to the
                // list; both indexes advance.
                toItem.compare(fromItem);
                toI++;
                fromI++;
                theItems.add(toItem);
            }
            // Auto-generated items are flagged with diff 1
            if (toItem.getGenerated() == 'A') {
                // This also replaces the create code 4 set above for a new item.
                toItem.setDiff(1);
            }
            // Each item's type gets a per-item hook once pairing is done, then the item is marked
            // processed.
            toItem.getDbItem().compared(toItem);
            toItem.setIsProcessed();
        }
        // compareFinal runs once per call, on the first item this call added, and not at all when
        // nothing was added.
        if (theItems.size() > itemSize) {
            theItems.get(itemSize).getDbItem().compareFinal(theItems.get(itemSize));
        }
        // Every item in both lists is marked processed, including items never reached because a
        // protected item ended the walk.
        for (DbItemParse<? extends DbItem> item: fromArr) {
            item.setIsProcessed();
        }
        for (DbItemParse<? extends DbItem> item: toArr) {
            item.setIsProcessed();
        }
    }

    /**
     * Builds one ProcessDiff per reader key, pairing a database target set up from the conf's
     * database entries with a destination that reads the given stream, and runs them all without a
     * thread pool up to GEN_UNSTRIP.
     */
    public static Process compareDB(String applName, DzoConf conf, Map<String,Reader> dbReaders, Map<String,File> filenames, Map<String,DatabaseInfo[]> dbInfos, boolean shortDiff, PrintWriter errorWriter) throws IOException, SQLException, SAXException, NamingException, ArgumentException {
        final ProcessStage endStage = ProcessStage.GEN_UNSTRIP;
        final Process pa = new Process(endStage, null, /*theThreadCount*/ 0, applName);

        for (String db : dbReaders.keySet()) {
            Reader s = dbReaders.get(db);
            if (!(s instanceof BufferedReader)) {
                s = new BufferedReader(s);
            }
            File filename = null;
            if (filenames != null) {
                filename = filenames.get(db);
            }
            
            final MigrationTarget pddb = new MigrationTarget(null);
            String dbName = db;
            // The database name is the key's text between its last '/' and the next '.', so
            // "dir/main.sql" gives "main"; a key without '/' is used whole.
            final int startDbName = db.lastIndexOf('/');
            if (startDbName >= 0) {
                final int endDbName = db.indexOf('.', startDbName);
                dbName = db.substring(startDbName + 1, endDbName);
            }
            // The first database entry whose name equals it supplies type, driver, URL and user;
            // no match throws an IOException.
            final Map<String,Object>[] confDb = conf.getTag("database");
            Map<String,Object> dbInfo = null;
            for (int i = 0;i < confDb.length;i++) {
                String confDbName = (String)confDb[i].get("name");
                if (confDbName.equals(dbName)) {
                    dbInfo = confDb[i];
                    break;
                }
            }
            if (dbInfo == null) {
                throw new IOException("Cannot find database with name " + dbName + " in dzo.xml");
            }
            final String dbType = (String)dbInfo.get("dbType");

            pddb.setDb(dbType, (String)dbInfo.get("jdbcDriver"), (String)dbInfo.get("jdbcUrl"), (String)dbInfo.get("user"), null);
            // Given DatabaseInfo pairs override the configured connection: index 0 is the normal
            // connection, index 1 the DBA one, each only when not null.
            if (dbInfos != null) {
                final DatabaseInfo[] dbi = dbInfos.get(dbName);
                if (dbi != null) {
                    if (dbi[0] != null) {
                        pddb.getDatabase().setDatabaseInfo(dbi[0]);
                    }
                    if (dbi[1] != null) {
                        pddb.getDatabase().setDbaDatabaseInfo(dbi[1]);
                    }
                }
            }
            final MigrationTarget pd = new MigrationTarget(errorWriter);
            
            final ProcessStage sourceType;
            // A filename ending in .xml is read as XML; any other filename, or none, as source.
            if (filename != null && filename.getName().endsWith(".xml")) {
                sourceType = ProcessStage.XML;
            } else {
                sourceType = ProcessStage.SOURCE;
            }
            pd.setFile(sourceType, (String)dbInfo.get("dbType"), (BufferedReader)s, filename);
            // shortDiff selects the DIFF generator, otherwise ALTER.
            if (shortDiff) {
                pd.setGenType(Generator.DIFF);
            } else {
                pd.setGenType(Generator.ALTER);
            }
            final ProcessDiff pdiff = new ProcessDiff(pddb, pd);
            pa.addDiff(pdiff);
        }
        
        // Any failure in process() is printed to stderr and rethrown as an IOException with only
        // its message.
        try {
            pa.process();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new IOException(e.getMessage());
        }
        return pa;
    }
    
    /**
     * Prints each line with its first col colon-separated fields removed, optionally sorting all
     * lines by COMPARE first, and drops a line equal to the one before it.
     */
    public static void strip(BufferedReader in, PrintWriter out, int col, boolean sort, Level logLevel) throws IOException {
        BufferedReader r;
        final List<String> c = new ArrayList<String>();
        // Sorting reads the whole input into memory; after it all duplicates are adjacent and so
        // all are dropped.
        if (sort) {
            String line = in.readLine();
            while (line != null) {
                c.add(line);
                line = in.readLine();
            }
            Collections.sort(c, COMPARE);
            r = new BufferedReader(new CollectionReader(c.iterator()));
        } else {
            r = in;
        }
        String old = null;
        String line = r.readLine();
        while(line != null) {
            if (!line.equals(old)) {
                old = line;
                int p = -1;
                // p ends at the col-th ':' and the rest after it is printed: col 1 on "01:abc"
                // gives "abc", col 0 the whole line. When no further ':' is found p becomes -1 and
                // a next search restarts at the line start, so col 2 on "01:abc" prints the whole
                // line.
                for (int iii = 0;iii < col;iii++) {
                    p = line.indexOf(':', p + 1);
                }

                if (logLevel != null) {
                    log.log(logLevel, line.substring(p + 1));
                }
                out.println(line.substring(p + 1));
            }
            line = r.readLine();
        }
    }

    /**
     * Feeds the generator a sliding window of previous, current and next line, skipping a line
     * equal to the one before it.
     */
    public static void genBeutify(BufferedReader in, String outFilename, Gen gen) throws IOException {
        String old = null;
        final String[] buff = new String[3];
        // With an out filename the generator's writer is cleared before any call; it is cleared
        // again at the end either way.
        if (outFilename != null) {
            gen.setOut(null);
        }
        String line = in.readLine();
        while (line != null) {
            // Lines A, B, C give windows [null,null,A] (no call), [null,A,B] and [A,B,C]; the tail
            // below adds [B,C,null].
            if (!line.equals(old)) {
                buff[0] = buff[1];
                buff[1] = buff[2];
                buff[2] = line;
                if (buff[1] != null) {
                    gen.beutify(buff, outFilename);
                }
            }
            line = in.readLine();
        }
        // One last shift makes the final line current with no next line.
        buff[0] = buff[1];
        buff[1] = buff[2];
        buff[2] = null;
        if (buff[1] != null) {
            gen.beutify(buff, outFilename);
        }
        gen.setOut(null);
    }

    /**
     * Merges several sorted DiffFile inputs into one output: header lines are passed through or
     * renumbered first, then body lines are printed smallest first by repeatedly taking slot 0 and
     * re-placing its input.
     */
    public static void merge(BufferedReader[] theInput, PrintWriter theOutput) throws IOException {
        final List<String> hds = new ArrayList<String>();
        final DiffFile[] mergeArr = new DiffFile[theInput.length];
        DiffFile infile = null;
        // For each input, its leading "00" lines are copied straight out and the "01" lines after
        // them are collected in hds; setStart records where this input's headers begin in hds.
        for (int i = 0;i < theInput.length;i++) {
            infile = new DiffFile(theInput[i], Process.COMPARE);
            infile.setStart(hds.size());
            mergeArr[i] = infile;
            infile.read(0);
            String line = infile.getLine();
            //read all dc commans and head commands
            while (line != null && line.charAt(0) == '0' && line.charAt(1) == '0') {
                theOutput.println(line);
                infile.read(0);
                line = infile.getLine();
            }
            while (line != null && line.charAt(0) == '0' && line.charAt(1) == '1') {
                hds.add(line);
                infile.read(0);
                line = infile.getLine();
            }
        }
        // seq follows the total header count: 10 for up to 10 headers, 100 for up to 100, 1000 for
        // up to 1000; it goes to changeDbNo and read().
        final int seq;
        if (hds.size() <= 10) {
            seq = 10;
        } else if (hds.size() <= 100) {
            seq = 100;
        } else if (hds.size() <= 1000) {
            seq = 1000;
        } else {
            throw new RuntimeException("Don't handle more than 1000 databases");
        }
        // Input i's headers run from its start to the next input's start, the last input's to the
        // end of hds; with starts 0 and 2 and three headers, input 0 gets headers 0 and 1, input 1
        // header 2. Each header and each input's current line pass through changeDbNo.
        for (int i = 0;i < mergeArr.length;i++) {
            int max;
            if ((i + 1) >= mergeArr.length) {
                max = hds.size();
            } else {
                max = mergeArr[i+1].getStart();
            }
            for (int ii = mergeArr[i].getStart();ii < max;ii++) {
                theOutput.println(mergeArr[i].changeDbNo(hds.get(ii), seq, true));
            }
            mergeArr[i].setLine(mergeArr[i].changeDbNo(mergeArr[i].getLine(), seq, false));
       }
        // sort arr
        Arrays.sort(mergeArr, infile);
        // Inputs were just sorted with the last DiffFile created as comparator; lowest, a DiffFile
        // without a reader, fills slot 0 while the input just printed is re-placed.
        final DiffFile lowest = new DiffFile(null, Process.COMPARE);
        // we have now the order of files
        while (mergeArr[0].getLine() != null) {
            infile = mergeArr[0];
            // list it
            theOutput.println(infile.getLine());
            // remove it
            mergeArr[0] = lowest;
            // do a read ahead
            infile.read(seq);
            // find where in list it should be, make a binary search based on the nexth line
            int pos = Arrays.binarySearch(mergeArr, infile, infile);
            log.fine("search after: " + infile.getLine() + " position:" + pos);
            if (pos < 0) {
                // A miss gives -(insertion point) - 1, so -pos - 2 is the insertion point minus
                // one, the slot the input takes once slots 1..pos shift down over slot 0. With
                // [lowest, B, C] and a new line between B and C: insertion point 2, pos 1, B moves
                // to slot 0 and the input goes to slot 1.
                pos = -pos - 2;
            }
            // A position of 0, found or computed, needs no shift; the input simply goes back to
            // slot 0.
            if (pos > 0) {
                System.arraycopy(mergeArr, 1, mergeArr, 0, pos);
            }
            mergeArr[pos] = infile;

        }
    }

    /**
     * Splits at every del and keeps empty fields, trailing ones too, unlike String.split: "a::b:"
     * gives ["a", "", "b", ""].
     */
    protected static String[] split(String s, char del) {
        final List<String> v = new ArrayList<String>();
        int i = 0;
        int j = 0;
        while (i >= 0) {
            i = s.indexOf(del, j);
            if (i >= 0) {
               v.add(s.substring(j, i));
            } else {
               v.add(s.substring(j));
            }
            j = i + 1;
         }
        final String[] r = new String[v.size()];
        v.toArray(r);
        return r;
    }
}
