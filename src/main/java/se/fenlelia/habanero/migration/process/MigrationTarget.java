/*
 * Holds the settings and state of one migration run and, as a Callable, drives it through a chain
 * of ProcessStage steps. Setters configure the database, input files, generator and end stage
 * before call, which runs process and then releases an optional latch. process walks stages from
 * the current one, giving each a writer and the current input readers. It then feeds each stage's
 * output back as the next stage's input. Values added before any database exists are buffered and
 * copied into whichever database is attached later.
 */
package se.fenlelia.habanero.migration.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.xml.sax.SAXException;

import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.DzoProperties;
import se.fenlelia.habanero.migration.JpaNaming;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.gen.Gen;
import se.fenlelia.habanero.migration.gen.Generator;
import se.fenlelia.habanero.migration.util.ArgumentException;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.ReaderWriter;

public class MigrationTarget implements Callable<Void>
{
    final private static Logger log = Logger.getLogger(MigrationTarget.class.getName());
    private final PrintWriter itsError;
    private final ReaderWriter itsIOFiles;
    private BufferedReader itsExtraFile;

    private MigrationTarget itsIfToTheFromData;
    private ExecutorService itsThreadPool;
    /**
     * Counted down once when call finishes, whether processing succeeded or threw.
     */
    private CountDownLatch itsReady;
    private String itsIncludepath;
    private String itsJpaIncludepath;
    private JpaNaming itsJpaTableNaming;
    private JpaNaming itsJpaColumnNaming;
    private String itsClassDestdir;
    private boolean itsUseRefData;

    private ProcessStage itsCurrentStage;
    private ProcessStage itsEndStage;
    private String itsOutFilename;
    private DatabaseParse itsDb;
    private Generator itsGenType;
    private List<String> itsGenArg;
    private String[] itsObjects;
    /**
     * Values added while no database exists; moveValues copies them into each database attached
     * afterwards.
     */
    private final Map<String, String> itsValues;
    private Map<String, String> itsSubstitute;
    private boolean itsDropMissingObject = true;
    /**
     * Remembered so that a database attached later through setDatabase is also marked as
     * destination.
     */
    private boolean itsIsDestination;

    public MigrationTarget(final PrintWriter error)
    {
        itsIOFiles = new ReaderWriter();
        itsError = error;
        itsValues = new HashMap<String, String>();
    }

    /**
     * Links the target on the source side; the assertion, when assertions are enabled, allows it
     * to be set only once.
     */
    public void setFromData(final MigrationTarget fromData)
    {
        assert itsIfToTheFromData == null;
        itsIfToTheFromData = fromData;
    }

    public void setThreadPool(final ExecutorService tp)
    {
        itsThreadPool = tp;
    }

    public void setUseRefData(final boolean useRefData)
    {
        itsUseRefData = useRefData;
    }

    public boolean getUseRefData()
    {
        return itsUseRefData;
    }

    public void setIncludepath(final String theIncludepath)
    {
        itsIncludepath = theIncludepath;
    }

    /**
     * Falls back to the DzoProperties setting when unset; the fallback is not stored, so each call
     * reads the property afresh.
     */
    public String getIncludepath()
    {
        if(itsIncludepath == null)
            return DzoProperties.INCLUDE_PATH.getValue();
        return itsIncludepath;
    }

    public void setJpaIncludepath(final String theIncludepath)
    {
        itsJpaIncludepath = theIncludepath;
    }

    public String getJpaIncludepath()
    {
        if(itsJpaIncludepath == null)
            return DzoProperties.JPA_INCLUDE_PATH.getValue();
        return itsJpaIncludepath;
    }

    public void setJpaTableNaming(final JpaNaming theJpaTableNaming)
    {
        itsJpaTableNaming = theJpaTableNaming;
    }

    /**
     * Defaults: CLASS for tables and LOWER for columns when nothing was set.
     */
    public JpaNaming getJpaTableNaming()
    {
        if(itsJpaTableNaming == null)
            return JpaNaming.CLASS;
        return itsJpaTableNaming;
    }

    public void setJpaColumnNaming(final JpaNaming theJpaColumnNaming)
    {
        itsJpaColumnNaming = theJpaColumnNaming;
    }

    public JpaNaming getJpaColumnNaming()
    {
        if(itsJpaColumnNaming == null)
            return JpaNaming.LOWER;
        return itsJpaColumnNaming;
    }

    public void setClassDestdir(final String dir)
    {
        itsClassDestdir = dir;
    }

    public String getClassDestdir()
    {
        return itsClassDestdir;
    }

    public void setDropMissingObject(final boolean drop)
    {
        itsDropMissingObject = drop;
    }

    public boolean getDropMissingObject()
    {
        return itsDropMissingObject;
    }

    public void setObjects(final String[] theObjects)
    {
        itsObjects = theObjects;
    }

    public String[] getObjects()
    {
        return itsObjects;
    }

    public void setExtraFile(final BufferedReader extraFile)
    {
        itsExtraFile = extraFile;
    }

    public BufferedReader getExtraFile()
    {
        return itsExtraFile;
    }

    /**
     * Goes straight to the database once one exists, otherwise into the buffer that moveValues
     * later copies.
     */
    public void addValue(final String var, final String val)
    {
        if(itsDb == null)
            itsValues.put(var, val);
        else
            itsDb.putValue(var, val);
    }

    /**
     * Needs itsDb to be non-null; the buffer is not cleared, so every later database gets the same
     * values too.
     */
    private void moveValues()
    {
        for(final String s : itsValues.keySet())
            itsDb.putValue(s, itsValues.get(s));
    }

    /**
     * Reads from the database when it is the destination, otherwise from its diff item; returns
     * null when there is no database or a source database has no diff item.
     */
    public String getValue(final String var)
    {
        if(itsDb == null || itsDb.isDestination() == false && itsDb.getDiffItem() == null)
            return null;
        return(itsDb.isDestination() ? itsDb : (DatabaseParse) itsDb.getDiffItem()).getValue(var);
    }

    /**
     * Picks the database type by an explicit name first, then from the URL, then from persistence
     * unit puName. The connection is configured only when a URL is given, and buffered values move
     * into the new database either way.
     */
    public final void setDb(String theDatabase, final String theDriver, final String theUrl, final String theUser, final String puName)
            throws SQLException, IOException, SAXException, ArgumentException
    {
        itsCurrentStage = ProcessStage.DB;
        if(theDatabase == null)
        {
            if(theUrl != null)
            {
                final Databases db = Databases.fromUrl(theUrl);
                theDatabase = db.getShortName();
                itsDb = Database.Factory.createDatabase(theDatabase);
            }
            else
                itsDb = Database.Factory.createDatabaseFromPersistenceXml(getClass(), puName);
        }
        else
            itsDb = Database.Factory.createDatabase(theDatabase);
        moveValues();
        if(theUrl != null)
            itsDb.getDbItem().setDb(itsDb, theDriver, theUrl, theUser);
    }

    public void setDb(final DataSource dataSource, final String dbType)
    {
        itsCurrentStage = ProcessStage.DB;
        itsDb = Database.Factory.createDatabase(dbType);
        moveValues();
        itsDb.getDbItem().setDb(itsDb, dataSource);
    }

    /**
     * Replaces all earlier readers with this single file; a database is created only when none
     * exists yet and a type is given.
     */
    public void setFile(final ProcessStage theStartStage, final String theDatabaseType, final BufferedReader theFile, final File theFilename)
    {
        itsCurrentStage = theStartStage;
        if(itsDb == null && theDatabaseType != null)
        {
            itsDb = Database.Factory.createDatabase(theDatabaseType);
            moveValues();
        }
        itsIOFiles.clearReaders();
        itsIOFiles.addReader(theFile, theFilename);
    }

    public BufferedReader getReader(final int i)
    {
        return itsIOFiles.getReader(i);
    }

    public void setFinalResult(final PrintWriter theResult)
    {
        itsIOFiles.setFinalResult(theResult);
    }

    public List<String> getResult()
    {
        return itsIOFiles.getResult();
    }

    public void setOutFilename(final String filename)
    {
        itsOutFilename = filename;
    }

    public String getOutFilename()
    {
        return itsOutFilename;
    }

    /**
     * Add an additional file
     */
    public void addFile(final BufferedReader theFile, final File theFilename)
    {
        itsIOFiles.addReader(theFile, theFilename);
    }

    public List<BufferedReader> getFiles()
    {
        return itsIOFiles.getReaders();
    }

    public List<File> getFilenames()
    {
        return itsIOFiles.getFilenames();
    }

    public ExecutorService getThreadPool()
    {
        return itsThreadPool;
    }

    public void setSubst(final Map<String, String> theSubst)
    {
        itsSubstitute = theSubst;
    }

    public Map<String, String> getSubst()
    {
        return itsSubstitute;
    }

    public MigrationTarget getFromData()
    {
        return itsIfToTheFromData;
    }

    public DatabaseParse getDatabase()
    {
        return itsDb;
    }

    /**
     * Accepts null; values and the destination flag are applied only to a non-null database.
     */
    public void setDatabase(final DatabaseParse theDb)
    {
        itsDb = theDb;
        if(itsDb != null)
            moveValues();
        if(itsDb != null && itsIsDestination)
            itsDb.setDestination();
    }

    /**
     * Marks the database as the destination, also one that a stage yields only later, as the xml
     * stage does.
     */
    public void setDestination()
    {
        itsIsDestination = true;
        if(itsDb != null)
            itsDb.setDestination();
    }

    public ProcessStage getCurrentStage()
    {
        return itsCurrentStage;
    }

    public void setGenType(final Generator theGenType)
    {
        itsGenType = theGenType;
    }

    public Generator getGenType()
    {
        return itsGenType;
    }

    public void addGenArg(final String s)
    {
        if(itsGenArg == null)
            itsGenArg = new ArrayList<String>();
        itsGenArg.add(s);
    }

    public void addGenArg(final List<String> sl)
    {
        for(final String s : sl)
            addGenArg(s);
    }

    /**
     * Chooses the Gen class by output type and database item. Each argument splits at its first
     * '=': "a=b=c" gives name a and value "b=c", while "flag" or "=x" (index 0) gives the whole
     * string as name with an empty value. Reflection failures are rethrown unchecked.
     */
    public Gen createGen(final Generator type)
    {
        final Class<? extends Gen> genClass = Gen.getClass(type.getType(), itsDb.getDatabaseItem());
        if(genClass == null)
            throw new RuntimeException("Cannot create generator for output type " + type);
        try
        {
            final Gen gen = genClass.newInstance();
            if(itsGenArg != null)
                for(final String s : itsGenArg)
                {
                    final int del = s.indexOf('=');
                    String targ, val;
                    if(del > 0)
                    {
                        targ = s.substring(0, del);
                        val = s.substring(del + 1);
                    }
                    else
                    {
                        targ = s;
                        val = "";
                    }
                    gen.setArg(targ, val);
                }
            return gen;
        }
        catch(final InstantiationException e)
        {
            throw new RuntimeException(e);
        }
        catch(final IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void setReady(final CountDownLatch theReady)
    {
        itsReady = theReady;
    }

    public void setStage(final ProcessStage startStage)
    {
        itsCurrentStage = startStage;
    }

    public ProcessStage getEndStage()
    {
        return itsEndStage;
    }

    public void setEndStage(final ProcessStage stage)
    {
        itsEndStage = stage;
    }

    /**
     * The latch is counted down in finally, so a thread waiting on it is released even when
     * processing fails.
     */
    @Override
    public Void call() throws Exception
    {
        try
        {
            process(itsIOFiles, itsEndStage, itsError);
        }
        finally
        {
            if(itsReady != null)
                itsReady.countDown();
        }
        return null;
    }

    /**
     * Runs stages in order until a break stage or the end stage, passing each stage's output on as
     * input to the next.
     */
    private void process(final ReaderWriter theOutput, final ProcessStage endStage, final PrintWriter error) throws IOException, SQLException, SAXException, ParseException,
            ArgumentException
    {
        final DatabaseParse theDb = getDatabase();
        final List<BufferedReader> in = getFiles();
        List<BufferedReader> theInputFiles = new ArrayList<BufferedReader>();
        if(in != null)
            theInputFiles.addAll(in);
        ProcessStage startState = getCurrentStage();
        ProcessStage currentState = startState;
        // The next stage is computed ahead, so each step can tell whether it is the last one
        // before the end stage.
        ProcessStage nextState = currentState.next(endStage, this);
        PrintWriter out = null;
        // The start stage always runs even if it is a break stage; later break stages and the end
        // stage itself stop the loop before running.
        while((currentState == startState || currentState.isBreak() == false) && currentState != endStage)
        {
            log.fine("currState:" + currentState);
            // GEN_UNSTRIPPED still runs, but with no writer, when an output filename is set.
            if(currentState == ProcessStage.GEN_UNSTRIPPED && getOutFilename() != null)
                out = null;
            else if(!currentState.isProcess())
            {
                out = null;
                setStage(nextState);
                currentState = nextState;
                nextState = currentState.next(endStage, this);
                continue;
            }
            else
                out = theOutput.getWriter(nextState == endStage || currentState == ProcessStage.FINISHED);

            final DatabaseParse aDb = currentState.process(this, out, theInputFiles, error);
            // theDb is read once before the loop, so when the run started without a database,
            // every stage that returns one installs it. If a generator type is set, it is then
            // built and its parameters checked right away.
            if(theDb == null && aDb != null)
            {
                setDatabase(aDb);
                if(getGenType() != null)
                {
                    final Gen gen = createGen(getGenType());
                    gen.checkParams();
                }
            }
            if(out != null)
            {
                out.flush();
            }
            // Output becomes the sole input of the next stage, unless this is FINISHED or the last
            // stage writing into a final result.
            if(currentState.isProcess())
                if((theOutput.getFinalResult() == null || nextState != endStage) && currentState != ProcessStage.FINISHED)
                {
                    theOutput.moveOutputToInput();
                    theInputFiles.clear();
                    theInputFiles.add(theOutput.getReader(0));
                }
            setStage(nextState);
            currentState = nextState;
            nextState = currentState.next(endStage, this);
        }
    }
}
