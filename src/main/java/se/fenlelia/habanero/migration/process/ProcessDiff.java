/*
 * Drives one comparison: an optional source target and a destination target, plus any extra
 * targets added with addToFile, are run through their stages, and their outputs are joined into
 * the destination. call runs the source first. It then runs the extra targets, as pool tasks when
 * a thread pool is set and inline otherwise, and then the destination. Next it runs the source
 * again, feeds each extra target's reader into the destination, and, for end stages past FILE,
 * gives the destination the source and destination readers to compare. setEndStage must precede
 * call.
 */
package se.fenlelia.habanero.migration.process;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Logger;

public class ProcessDiff implements Callable<Void> {
    private final static Logger log = 
        Logger.getLogger(ProcessDiff.class.getName());
    /**
     * Null when built with the one-argument constructor; every source step in call is then
     * skipped.
     */
    private final MigrationTarget itsFromData;
    private final MigrationTarget itsToData;
    /**
     * The destination is always the first entry, added by the constructor; extra targets follow in
     * addToFile order.
     */
    private final List<MigrationTarget> itsToFiles;
    private ProcessStage itsEndStage;
    private ExecutorService itsThreadPool;
    private CountDownLatch itsFinished;

    public ProcessDiff(MigrationTarget dest) {
        this(null, dest);
    }

    public ProcessDiff(MigrationTarget from, MigrationTarget to) {
        itsToData = to;
        itsToFiles = new ArrayList<>();
        itsFromData = from;
        addToFile(itsToData);
    }

    /**
     * A target added after construction gets the same source as the destination; with no source it
     * is only listed.
     */
    public void addToFile(MigrationTarget file) {
      if(itsFromData != null)
          file.setFromData(itsFromData);
      itsToFiles.add(file);
    }
    
    public void setEndStage(ProcessStage stage) {
        itsEndStage = stage;
    }
    
    public ProcessStage getEndStage() {
        return itsEndStage;
    }
    
    public void setOutFilename(String filename) {
        itsToData.setOutFilename(filename);
    }
    
    public void setResult(PrintWriter theResult) {
        itsToData.setFinalResult(theResult);
    }

    public void setLatch(CountDownLatch theLatch) {
        itsFinished = theLatch;
    }
    
    public MigrationTarget getSrc() {
        return itsFromData;
    }
    
    public MigrationTarget getDest() {
        return itsToData;
    }
    
    public ExecutorService getThreadPool() {
        return itsThreadPool;
    }
    
    /**
     * Passed on to the destination and to the source, so their own work uses the same pool.
     */
    public void setThreadPool(ExecutorService tp) {
        itsThreadPool = tp;
        itsToData.setThreadPool(tp);
        if(itsFromData != null)
            itsFromData.setThreadPool(tp);
    }
    
    @Override
    public Void call() throws Exception {
        itsToData.setDestination();
        
        
        log.fine("endStage:" + itsEndStage
                 + " last stage:" + itsToData.getCurrentStage().lastStage(itsEndStage,itsToData));

        try {
            List<Future<Void>> res = null;
            List<Callable<Void>> toRun = null;
            CountDownLatch ready = null;
            int sz = 0;
            
            if(itsFromData != null) {
                itsFromData.setEndStage(itsEndStage);
                itsFromData.call();
            }
            // This first pass passes a null end stage, so it only counts the extra targets still
            // short of FILE; without a pool sz stays 0, no task list or latch is made, and the
            // next pass calls targets inline.
            if(itsThreadPool != null)
                sz += countOrStart(itsToFiles, itsToData, null,null,null);
            if(sz > 0) {
                toRun = new ArrayList<>();
                ready = new CountDownLatch(sz);
            }
            // Each pending extra target gets the end stage and the latch, then is queued or called
            // at once. Example: two extra targets not at FILE give sz 2 and a latch of 2.
            countOrStart(itsToFiles, itsToData, itsEndStage, toRun, ready);
            if(toRun != null && itsThreadPool != null)
                res = itsThreadPool.invokeAll(toRun);
            if(itsToData.getCurrentStage()!= ProcessStage.FILE) {
                itsToData.setReady(ready);
                itsToData.setEndStage(itsEndStage);
                itsToData.call();
            }
            // Getting each Future makes a failure in any extra target surface here as an
            // ExecutionException, before the later steps run.
            if(res != null) {
                ready.await();
                for(Future<Void> i : res)
                    i.get();
            }
            if(itsFromData != null) {
                itsFromData.setEndStage(itsEndStage);
                itsFromData.call();
            }
            
            // The destination's next run sees reader 0 of every extra target as added input.
            if(itsToData.getCurrentStage() != ProcessStage.FILE) {
                moveResult(itsToFiles, itsToData);
                itsToData.setEndStage(itsEndStage);
                itsToData.call();
            }
            // Only end stages with a merge level above FILE's, which is 1, need the compare step.
            if(itsEndStage.getMergeLevel()>ProcessStage.FILE.getMergeLevel()) {
                if(itsFromData != null) {
                    // The destination's reader is saved before setFile replaces its inputs.
                    // Re-adding it puts the source at index 0 and the destination at index 1, the
                    // order FILE.process reads them in.
                    BufferedReader r = itsToData.getReader(0);
                    itsToData.setFile(ProcessStage.FILE, null, itsFromData.getReader(0), null);
                    itsToData.addFile(r, null);
                }
                itsToData.setEndStage(itsEndStage);
                itsToData.call();
                
            }
            
        } finally {
            // Counted down in finally, so a caller waiting on the latch is released even when a
            // stage throws.
            if(itsFinished != null)
                itsFinished.countDown();
        }
        return null;
    }
    /**
     * Skips exclude and any target already at FILE, and counts the rest. With a non-null endStage,
     * each counted target also gets endStage and the latch, and is added to run or called at once
     * when run is null.
     */
    private int countOrStart(List<MigrationTarget> files,MigrationTarget exclude,ProcessStage endStage,
                           List<Callable<Void>> run,CountDownLatch latch) throws Exception {
        int sz =0;
        for(MigrationTarget f : files) {
            if(f==exclude || f.getCurrentStage()== ProcessStage.FILE )
                continue;
            if(endStage != null) {
                f.setEndStage(endStage);
                f.setReady(latch);
                if(run != null)
                    run.add(f);
                else
                    f.call();
            }
            sz++;
        }
        return sz;
    }
    private void moveResult(List<MigrationTarget> files,MigrationTarget dest) {
      for(MigrationTarget f : files) {
          if(f==dest)
              continue;
          
          dest.addFile(f.getReader(0), null);
      }
    }
};
