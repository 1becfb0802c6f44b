/*
 * Defines the stages a migration target passes through: reading a database, XML or SQL source,
 * then the internal file format and the compare, then generated output or database changes. Each
 * constant carries a command-line name, a merge level, a break flag, a processing flag and an
 * optional description. Each implements next, which picks the following stage, sometimes from the
 * end stage and the target's database. Each also implements process, which reads input readers,
 * writes to an output writer and returns the database model it used or built, or null. lastStage
 * walks the next chain, parseFromString maps a name to a stage, and doc lists described stages as
 * a DocBook table.
 */
package se.fenlelia.habanero.migration.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

import se.fenlelia.habanero.migration.DocConst;
import se.fenlelia.habanero.migration.ParseXml;
import se.fenlelia.habanero.migration.Revision;
import se.fenlelia.habanero.migration.Substitute;
import se.fenlelia.habanero.migration.db.Database;
import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.ReferenceMetadata;
import se.fenlelia.habanero.migration.gen.Gen;
import se.fenlelia.habanero.migration.gen.GenAlter;
import se.fenlelia.habanero.migration.util.ArgumentException;
import se.fenlelia.habanero.migration.util.CollectionReader;
import se.fenlelia.habanero.migration.util.ParseException;

/**
 * Declaration order matters: parseFromString and doc iterate values() in this order, so of the two
 * stages named "fileU", FILE_UNSORTED is the one found by name.
 */
public enum ProcessStage {
    /**
     * Dumps the target's database to the output; the input readers are not used.
     */
    DB("db", 0, Break.No, Processing.Yes,null) {
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
            return DBSOURCE_UNSORT_UNSTRIP;
        }
        
        public DatabaseParse process(MigrationTarget theInfo,
                PrintWriter theOutput, 
                List<BufferedReader> theInputFiles, 
                PrintWriter error) throws IOException, SQLException, SAXException, ParseException {
            DatabaseParse theDb = theInfo.getDatabase();
            theDb.setDumpReferenceData(theInfo.getUseRefData());
            Process.dump(theOutput,theDb,theInfo.getThreadPool(),theInfo.getObjects());
            // Lines of the optional extra file follow the dump, each prefixed with a running
            // number and ':'. The first line gets 100002, the second 100003, and so on.
            BufferedReader extraFile = theInfo.getExtraFile();
            if(extraFile != null) {
                int i = 100002;
                String buf;
                while((buf=extraFile.readLine()) != null) {
                    theOutput.println(Integer.toString(i) + ':' + buf);
                    i++;
                }
            }
            return theDb;
        }
    },
    /**
     * Parses XML from the first input reader; next then skips the source stages and goes straight
     * to FILE_UNSORTED.
     */
    XML("xml", 0, Break.No, Processing.Yes,null) {
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
            return FILE_UNSORTED;
        }
        
        public DatabaseParse process(MigrationTarget theInfo, 
                                     PrintWriter theOutput, 
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                      throws IOException, SQLException, SAXException, ParseException
        {
            ParseXml parse = new ParseXml();
            DatabaseParse theDb =parse.parseXml(theInputFiles.get(0), theOutput);
            // The items' own sources (#needed) are not in the xml: they are parsed as for a
            // source file.
            return Process.parse(null, theInfo.getIncludepath(), theInfo.getJpaIncludepath(), theInfo.getJpaTableNaming(),
                    theInfo.getJpaColumnNaming(), new BufferedReader(new StringReader(getSqlSources(theDb))), false, theOutput, theDb,
                    theInfo.getObjects(), error);
        }
    },
    /**
     * This stage and DBSOURCE_UNSTRIP both strip the first input; they differ only in the numeric
     * and boolean arguments they pass to strip.
     */
    DBSOURCE_UNSORT_UNSTRIP("dbsrcHU",0, Break.No, Processing.Yes,"Unsorted source from database with a header") { 
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
            return DBSOURCE_UNSTRIP;
        }
                          
        public DatabaseParse process(MigrationTarget theInfo, 
                                     PrintWriter theOutput, 
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                      throws IOException, SQLException, SAXException, ParseException
        {
            Process.strip(theInputFiles.get(0),theOutput,0,true,null);
            return null;
        }
    }, 
    DBSOURCE_UNSTRIP("dbsrcH",0, Break.No, Processing.Yes,"Source from database with a header") { 
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
           return SOURCE_INTERNAL;
        }
                          
        public DatabaseParse process(MigrationTarget theInfo, 
                                     PrintWriter theOutput, 
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                      throws IOException, SQLException, SAXException, ParseException
        {
            Process.strip(theInputFiles.get(0),theOutput,1,false,null);
            return null;
        }
    }, 
    /**
     * Parses every input reader into one model: each parse call receives the model returned by the
     * previous one, starting from the target's database.
     */
    SOURCE_INTERNAL("srcI",0, Break.No, Processing.Yes,"Source from database") { 
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
        return FILE_UNSORTED;
        }
                          
        public DatabaseParse process(MigrationTarget theInfo, 
                                     PrintWriter theOutput, 
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                      throws IOException, SQLException, SAXException, ParseException
        {
            DatabaseParse theDb = theInfo.getDatabase();
            List<File> theInputFilenames = theInfo.getFilenames();
            for(int i=0; i < theInputFiles.size(); i++) {
                // A file name is passed only when the name list is non-empty and holds an entry at
                // this index. The boolean is true only when the target has no source.
                theDb = Process.parse(theInputFilenames != null && theInputFilenames.size() > 0 &&  theInputFilenames.get(i) != null ? theInputFilenames.get(i) : null,
                                      theInfo.getIncludepath(),
                                      theInfo.getJpaIncludepath(),
                                      theInfo.getJpaTableNaming(),
                                      theInfo.getJpaColumnNaming(),
                                      theInputFiles.get(i),
                                      theInfo.getFromData() == null,
                                      theOutput,
                                      theDb,
                                      theInfo.getObjects(),
                                      error);
                // Debug dump of the model after each input, labelled with the input's index.
                theDb.dumpTree("efter parsning "+i);
            }
            return theDb;
        }
    }, 
    /**
     * Parses SQL source in four passes into one model. The passes are a generated header, then the
     * SQL sources the items hold after that, then each input reader in order, then the
     * reference-metadata item's SQL sources.
     */
    SOURCE("src",0, Break.No, Processing.Yes,null) { 
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
            return FILE_UNSORTED;
        }
                          
        public DatabaseParse process(MigrationTarget theInfo, 
                                     PrintWriter theOutput, 
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                      throws IOException, SQLException, SAXException, ParseException
        {
            DatabaseParse theDb = theInfo.getDatabase();
            List<File> theInputFilenames = theInfo.getFilenames();
            // The first line of the target's first file is peeked, then reset, so the same reader
            // is still read from its start later. That line must fit within the 1024-character
            // mark limit, or reset throws IOException.
            BufferedReader file = theInfo.getFiles().get(0);
            file.mark(1024);
            BufferedReader aFile = null;
            StringBuilder sb = new StringBuilder();
            String buf = file.readLine();
            file.reset();
            log.fine("First line:"+buf);
            // Only a first line starting with "--" is copied into the generated header; any other
            // first line is left out of it.
            if(buf != null && buf.startsWith("--")) {
              sb.append(buf);
              sb.append("\n");
            }
            sb.append(ReferenceMetadata.getSqlSourceReferenceMetadata());
            sb.append("#Revision 'dzoParse' '"+Revision.getTag()+"'\n");
            sb.append("#generated\n");
            sb.append("#Revision 'dzoCompare' ''\n");
            aFile = new BufferedReader(new StringReader(sb.toString()));
            log.fine("Parse generated:"+sb.toString());
            // Both the generated header and the final metadata pass are parsed under this file
            // name, while the other passes get a null or per-input name.
            File dzoFile = new File("dzo");
            theDb = Process.parse(dzoFile,
                    theInfo.getIncludepath(),
                    theInfo.getJpaIncludepath(),
                    theInfo.getJpaTableNaming(),
                    theInfo.getJpaColumnNaming(),
                    aFile,
                    false,
                    theOutput,
                    theDb,
                    theInfo.getObjects(),
                    error);
            sb.setLength(0);
            // The second pass re-parses the SQL source held by each item from the first pass.
            aFile = new BufferedReader(new StringReader(getSqlSources(theDb)));
            theDb = Process.parse(null,
                    theInfo.getIncludepath(),
                    theInfo.getJpaIncludepath(),
                    theInfo.getJpaTableNaming(),
                    theInfo.getJpaColumnNaming(),
                    aFile,
                    false,
                    theOutput,
                    theDb,
                    theInfo.getObjects(),
                    error);
            aFile.close();
            for(int i=0; i < theInputFiles.size(); i++) {
                theDb = Process.parse(theInputFilenames != null &&  theInputFilenames.get(i) != null ? theInputFilenames.get(i) : null,
                                      theInfo.getIncludepath(),
                                      theInfo.getJpaIncludepath(),
                                      theInfo.getJpaTableNaming(),
                                      theInfo.getJpaColumnNaming(),
                                      theInputFiles.get(i),
                                      false,
                                      theOutput,
                                      theDb,
                                      theInfo.getObjects(),
                                      error);
                theDb.dumpTree("efter parsning "+i);
            }
            sb.setLength(0);
            // Expects the model to hold an item class registered as "REFMETA" that is a
            // ReferenceMetadata; the SQL sources it gathered form the last pass.
            ReferenceMetadata metadata = (ReferenceMetadata) theDb.getDbItem().getDbItemClass("REFMETA");
            sb.append(metadata.getSqlSources());
            
            aFile = new BufferedReader(new StringReader(sb.toString()));
            theDb = Process.parse(dzoFile,
                                  theInfo.getIncludepath(),
                                  theInfo.getJpaIncludepath(),
                                  theInfo.getJpaTableNaming(),
                                  theInfo.getJpaColumnNaming(),
                                  aFile,
                                  false,
                                  theOutput,
                                  theDb,
                                  theInfo.getObjects(),
                                  error);
            aFile.close();
            return theDb;
        }
    }, 
    /**
     * Pass-through stage: its processing flag is No and process returns the target's database
     * unchanged.
     */
    FILE_UNSORTED("fileU",0, Break.No, Processing.No,"Dzo internal file format unsorted") {
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
            DatabaseParse db = theData.getDatabase();
            // Substitution is chosen only when the target has a database, that database reports
            // itself as a destination, and the end stage is not FILE. In every other case the
            // input goes straight to FILE_SORT.
            if(db != null && db.isDestination() && theData.getEndStage() != ProcessStage.FILE)
                return FILE_SUBSTITUTE;
            else
                return FILE_SORT;
        }
                          
        public DatabaseParse process(MigrationTarget theInfo, 
                                     PrintWriter theOutput, 
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                      throws IOException, SQLException, SAXException, ParseException
        {
            return theInfo.getDatabase();
        }
    }, 
    /**
     * Has no name, so parseFromString never returns it; FILE_UNSORTED.next is the only way in.
     */
    FILE_SUBSTITUTE(null,0, Break.No, Processing.Yes,null) { 
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
            return FILE_COMPLETE_UNSORT;
        }
        
        public DatabaseParse process(MigrationTarget theInfo,
                                     PrintWriter theOutput, 
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                                     throws IOException, SQLException,SAXException, ParseException
        {
            Process.strip(theInputFiles.get(0),theOutput,0,true,null);
            return theInfo.getDatabase();
        }
    }, 
    FILE_COMPLETE_UNSORT("filesU",0, Break.No, Processing.Yes,null) {
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
            return FILE_SORT;
        }
        public DatabaseParse process(MigrationTarget theInfo,
                                     PrintWriter theOutput,
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                                     throws IOException, SQLException,SAXException, ParseException
        {
            DatabaseParse theDb = theInfo.getDatabase();
            MigrationTarget fromData = theInfo.getFromData();
            Map<String, String> subst = null;
            // With a source target, its database supplies the substitution values. Its root item
            // gets the same map through setSubstituteKeyword before substitution runs. Without a
            // source, subst stays null.
            if(fromData != null) {
                DatabaseParse dbp = fromData.getDatabase();
                subst = dbp.getValues();
                dbp.getDbItem().setSubstituteKeyword(dbp, subst);
            }
            
            Substitute.substitute(theInputFiles.get(0), theOutput, theDb,
                                  theInfo.getObjects(),
                                  subst, error,theInfo);
            return theInfo.getDatabase();
        }
    }, 
    /**
     * Shares the name "fileU" with FILE_UNSORTED, which parseFromString finds first, so this break
     * stage is reached only through next.
     */
    FILE_SORT("fileU",0, Break.Yes, Processing.Yes,null) {
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
            return FILE;
        }
        public DatabaseParse process(MigrationTarget theInfo,
                                     PrintWriter theOutput, 
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                                     throws IOException, SQLException,SAXException, ParseException
        {
            BufferedReader rdr;
            // Several inputs are read fully into memory and chained in list order, so strip sees
            // one stream; a single input is passed to strip as it is.
            if(theInputFiles.size() > 1) {
                List<String> c = new ArrayList<>();
                for(BufferedReader r : theInputFiles) {
                    String buf;
                    while((buf = r.readLine()) != null)
                        c.add(buf);
                }
                CollectionReader cr = new CollectionReader(c.iterator());
                rdr = new BufferedReader(cr);
            }
            else
                 rdr = theInputFiles.get(0);
            Process.strip(rdr,theOutput,0,true,null);
            return theInfo.getDatabase();
        }
    }, 
    /**
     * The compare stage and the only one at merge level 1; ProcessDiff tests for end stages above
     * this level.
     */
    FILE("file", 1,Break.Yes, Processing.Yes,"Dzo internal file format") {
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
            return GEN_UNSORT_UNSTRIP;
        }
       
        public DatabaseParse process(MigrationTarget theInfo,
                                     PrintWriter theOutput, 
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                                     throws IOException, SQLException,SAXException, ParseException
        {
            DatabaseParse theDb = theInfo.getDatabase();
            BufferedReader inSrc, inDest;
            // One input means no source: it is compared as the destination against a null source.
            // With two or more, index 0 is the source and index 1 the destination; any further
            // readers are not read.
            if(theInputFiles.size() <= 1) {
                inSrc = null;
                inDest = theInputFiles.get(0);
            }
            else {
                inSrc = theInputFiles.get(0);
                inDest = theInputFiles.get(1);
            }
            theDb = Process.diff(inSrc,inDest,
                                            theOutput,
                                            error,
                                            theInfo.getObjects(),
                                            theDb,theInfo);
            return theDb;
        }
    }, 
    GEN_UNSORT_UNSTRIP("diffHU",2,Break.No, Processing.Yes,"Unsorted result from compare with header") {
        
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
            return GEN;
        }
        
        public DatabaseParse process(MigrationTarget theInfo, 
                                     PrintWriter theOutput,
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                      throws IOException, SQLException, SAXException, ParseException
        {
            Process.strip(theInputFiles.get(0),theOutput,0,true,null);
            return theInfo.getDatabase();
        }
    },
    /**
     * No next method here returns this stage and its name is null, so neither next nor
     * parseFromString leads to it. It merges every file the target holds, taken from getFiles
     * rather than theInputFiles, into one output.
     */
    GEN_TO_MERGE(null,2, Break.No, Processing.Yes,null) {
        
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
            return GEN;
        }
        
        public DatabaseParse process(MigrationTarget theInfo,
                PrintWriter theOutput, 
                List<BufferedReader> theInputFiles,
                PrintWriter error)
                throws IOException, SQLException, SAXException, ParseException {
            
            BufferedReader[] aInputFiles = theInfo.getFiles().toArray(new BufferedReader[0]);
            Process.merge(aInputFiles,theOutput);
            return theInfo.getDatabase();
        }
    },
    /**
     * A break stage with no processing; its process only returns the database. next picks the
     * database-change branch only when the end stage is CHANGED_DB; any other end stage leads to
     * generated output.
     */
    GEN("diffH", 2, Break.Yes, Processing.No,"Result from compare with header") {
       public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
           if(dest == CHANGED_DB)
               return CHANGE_DB;
           else
               return GEN_UNSTRIP;
       }
        
        public DatabaseParse process(MigrationTarget theInfo, 
                                     PrintWriter theOutput, 
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                      throws IOException, SQLException, SAXException, ParseException
        {
            return theInfo.getDatabase();
        }
    },
    /**
     * Turns the compare result in the first input into generated output through a generator made
     * for the target's gen type.
     */
    GEN_UNSTRIP(null,3, Break.No, Processing.Yes,null) { 
        public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
            return GEN_UNSTRIPPED;
        }
                          
        public DatabaseParse process(MigrationTarget theInfo, 
                                     PrintWriter theOutput, 
                                     List<BufferedReader> theInputFiles,
                                     PrintWriter error)
                      throws IOException, SQLException, SAXException, ParseException
        {
            // Going on from a stage file, no database is known yet: the header line of the
            // generator carries "sort;gen;<dialect package>.DatabaseParse" before its ':'.
            if(theInfo.getDatabase() == null) {
                BufferedReader in = theInputFiles.get(0);
                // The mark of 1<<20, which is 1,048,576 characters, lets reset return to the start
                // after scanning, so genBeutify reads the whole input. Scanning stops at the first
                // line that yields a database.
                in.mark(1 << 20);
                for(String line = in.readLine(); line != null && theInfo.getDatabase() == null; line = in.readLine()) {
                    // Takes the text before the first ':', which is empty when there is none
                    // because max turns indexOf's -1 into 0, and splits it on ';'. With a sixth
                    // field "p.q.DatabaseParse", the part before its last '.' gives "p.q", and
                    // "p.q.Database" is created.
                    String[] key = line.substring(0, Math.max(line.indexOf(':'), 0)).split(";");
                    if(key.length > 5)
                        theInfo.setDatabase(Database.Factory.createDatabase(key[5].substring(0, key[5].lastIndexOf('.')) + ".Database"));
                }
                in.reset();
            }
            Gen gen = theInfo.createGen(theInfo.getGenType());
            // Without an output file name the generator writes to this stage's output writer;
            // otherwise genBeutify receives the name.
            if(theInfo.getOutFilename() == null)
                gen.setOut(theOutput);
            Process.genBeutify(theInputFiles.get(0),theInfo.getOutFilename(),gen);
            return theInfo.getDatabase();
        }
    }, 
    /**
     * The default end stage; nothing is processed and next leads to FINISHED.
     */
    GEN_UNSTRIPPED("diff", 3, Break.No, Processing.No,"Result from compare, this is the default stage.") {
       public ProcessStage next(ProcessStage dest,MigrationTarget theData) {
           return FINISHED;
       }
                           
       public DatabaseParse process(MigrationTarget theInfo, 
                                    PrintWriter theOutput, 
                                    List<BufferedReader> theInputFiles,
                                    PrintWriter error)
                     throws IOException, SQLException, SAXException, ParseException
       {
           return null;
       }
    },
    /**
     * Applies the changes read from the first input through GenAlter, writing to the output.
     * GEN.next leads here only when the end stage is CHANGED_DB.
     */
    CHANGE_DB(null, 3,Break.No, Processing.Yes,null) {
        
        public ProcessStage next(ProcessStage dest, MigrationTarget theData) {
            return CHANGED_DB;
        }
                              
        public DatabaseParse process(MigrationTarget theInfo, 
                PrintWriter theOutput, 
                List<BufferedReader> theInputFiles,
                PrintWriter error)
                throws IOException, SQLException, SAXException, ParseException
        {
            
            GenAlter.executeChanges(theInputFiles.get(0), theOutput);
            
            return null;
        }
    },
    CHANGED_DB("chgdb", 3,Break.No, Processing.No,"Update database") {
       public ProcessStage next(ProcessStage dest, MigrationTarget theData) {
           return FINISHED;
       }
                              
       public DatabaseParse process(MigrationTarget theInfo, 
               PrintWriter theOutput, 
               List<BufferedReader> theInputFiles,
               PrintWriter error)
               throws IOException, SQLException, SAXException, ParseException
       {
          
         return null;
       }
    }, 
    
    /**
     * next returns null, which ends the walk in lastStage; merge level 99 puts it above every
     * other stage.
     */
    FINISHED(null, 99,Break.Yes, Processing.No,null) {
        public ProcessStage next(ProcessStage dest, MigrationTarget theData) {
            return null;
        }
                              
        public DatabaseParse process(MigrationTarget theInfo, 
                PrintWriter theOutput, 
                List<BufferedReader> theInputFiles,
                PrintWriter error)
                throws IOException, SQLException, SAXException, ParseException
        {
            return null;
        }
    };
    /**
     * Messages are logged under the Process class's logger name, not this enum's.
     */
    private final static Logger log = 
        Logger.getLogger(Process.class.getName());
    
    /**
     * Used by parseFromString and doc; null for stages that can't be chosen by name.
     */
    private final String itsStageName;
    /**
     * 0 for reading and file-preparation stages, 1 for FILE, 2 for compare-result stages, 3 for
     * output and database-change stages, 99 for FINISHED.
     */
    private final int itsMergeLevel;
    /**
     * Break.Yes only for FILE_SORT, FILE, GEN and FINISHED; read through isBreak.
     */
    private final Break itsStop;
    /**
     * Processing.No for FILE_UNSORTED, GEN, GEN_UNSTRIPPED, CHANGED_DB and FINISHED, whose process
     * methods only return a value.
     */
    private final Processing itsProcessing;
    private final String itsDescription;

    ProcessStage(String theStageName,int theMergeLevel,Break theStop, 
                 Processing theProc,String description) {
        itsStageName = theStageName;
        itsMergeLevel = theMergeLevel;
        itsStop = theStop;
        itsProcessing = theProc;
        itsDescription = description;
    }
    public int getMergeLevel() {
        return itsMergeLevel;
    }
    
    public boolean isBreak() {
        return itsStop == Break.Yes;
    }
    
    public boolean isProcess() {
        return itsProcessing == Processing.Yes;
    }
    
    /**
     * Linear search in declaration order. A stage with a null name never matches, and an unknown
     * name throws ArgumentException. Example: "fileU" returns FILE_UNSORTED.
     */
    public static ProcessStage parseFromString(String s) throws ArgumentException {
        for(ProcessStage i : ProcessStage.values()) {
            if(s.equals(i.itsStageName))
                return i;
        }
        throw new ArgumentException("Cannot find stage "+s);
    }
    /**
     * Follows next from this stage and returns the stage just before endStage, or the last
     * non-null stage when endStage is never met. Example: FILE.lastStage(GEN, d) steps to
     * GEN_UNSORT_UNSTRIP, whose next is GEN, so it returns GEN_UNSORT_UNSTRIP. With a null
     * endStage the walk ends at FINISHED.
     */
    public ProcessStage lastStage(ProcessStage endStage,MigrationTarget theData) {
        ProcessStage n = this;
        for(ProcessStage m = n.next(endStage,theData);m != null && m != endStage;m = n.next(endStage,theData)) {
            n =m;
        }
        return n;
    }
    public String getDescription() {return itsDescription;}
    /**
     * dest is the end stage being aimed for; a null result means the chain has ended.
     */
    public abstract ProcessStage next(ProcessStage dest,MigrationTarget theData);
    /**
     * Writes its result to theOutput and problems to error; the return value is the model built or
     * used, or null.
     */
    public abstract DatabaseParse process(MigrationTarget theInfo,
                                 PrintWriter theOutput, 
                                 List<BufferedReader> theInputFiles,
                                 PrintWriter error)
                                 throws IOException, SQLException,SAXException, ParseException;
    
    /**
     * The SQL sources that the items of the database hold (#needed), each after a new line; null
     * items and null sources are skipped.
     */
    private static String getSqlSources(DatabaseParse theDb) {
        // Gives an empty string when no item holds a source.
        StringBuilder sb = new StringBuilder();
        for(DbItem dbItem : theDb.getDbItem().getDbItems()) {
            if(dbItem != null && dbItem.getSqlSource() != null) {
                sb.append('\n');
                sb.append(dbItem.getSqlSource());
            }
        }
        return sb.toString();
    }

    /**
     * Writes a DocBook section whose table lists only stages with a description. That leaves out
     * every unnamed stage, plus DB, XML, SOURCE, FILE_COMPLETE_UNSORT and FILE_SORT.
     */
    public static void doc(PrintWriter wr) {
        wr.println("<section>");
        wr.println("<indexterm><primary>Process stages</primary></indexterm>");
        wr.println("<para>Dzo:s work is done in different stages, the process can be stopped and print the result at these stages.");
        wr.println("  The stages which have a header, the header is up to and including the first ':'.");
        wr.println("</para>");
        DocConst.docTableBegin(wr,"Process stages",new String[] { "Stage", "Description" });
        for(ProcessStage s : ProcessStage.values()) {
            if(s.getDescription() != null)
                DocConst.docTableRow(wr, new String[] { "<filename>"+s.itsStageName+"</filename>", s.getDescription() });
        }
        DocConst.docTableEnd(wr);
        wr.println("</section>");
    }
    /**
     * Private two-valued flags; outside code reads them only through isBreak and isProcess.
     */
    private enum Break {
        Yes, No
    }

    private enum Processing {
        Yes, No
    }
};
