/*
 * Runs one real-time scanning pass as a thread. In RT mode it first waits for InstanceMonitor to
 * list a running instance, then points TFAIndexer at the index directory and walks the
 * ScanFileEntity store twice. The first walk picks, for each rdbms short name, the file with the
 * newest FileEntity last time. The second walk filters the scan list by that choice, by running
 * instance, file existence and trim status, starts one DriverClassMT per remaining file and
 * deletes rejected entries. The run then polls its workers every five seconds until none is alive.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

/**
 * Runs through start(); stopThreads is volatile because stopRTScanner sets it from another thread
 * while run reads it.
 */
public class TFAScanningMainRT extends Thread
{
    private volatile boolean stopThreads = false;
    private String printfac = "SCAN";
    /**
     * Only the exact, case-sensitive value RT turns on the instance wait and the running-instance
     * check; the flag is also handed to every DriverClassMT.
     */
    private String RTFlag = "RT"; 

    public TFAScanningMainRT() { }
    
    public TFAScanningMainRT(String RTFlag) {
        this.RTFlag = RTFlag;
        Output.printTrace("RT SCAN: Received RTFlag: "+this.RTFlag, printfac, 1);
    }
    
    /**
     * Ignores args and keeps the default RTFlag of RT, so main always starts an RT-mode pass.
     */
    public TFAScanningMainRT(String[] args)
    {
        
    }

    /**
     * Copies ts into a new array of the given size, keeping each entry at its index and leaving
     * null after them; size must be at least ts.length or arraycopy throws.
     */
    private Thread[] expandThreads(Thread[] ts, int size)
    {
        Thread [] temp = new Thread[size];
        System.arraycopy(ts, 0, temp, 0, ts.length);
        return temp;
    }

    @Override
    public void run()
    {
        // Defaults
        Integer totalThreads = 5;
        // A null slot is free; slots are never set back to null, so each file scanned in this pass
        // takes a fresh slot.
        Thread[] threadArray = new Thread[totalThreads];
        boolean runInRTMode = RTFlag.contentEquals("RT");
        
        try
        {
            LogFile.writeLog("RT scanner start - "+Utilities.getDateTime());

            MatchDates dates = MatchDates.getInstance();

            //Load all searches
            Output.printTrace("RT SCAN: Loading All Seach Strings", printfac, 3);
            // One search-string vector and one MatchDates instance are shared by every worker
            // started below.
            AllSearchStrings ass = AllSearchStrings.getInstance();
            Vector searchStrings = ass.getSearchStrings();
            Output.printTrace("RT SCAN: Completed Loading All Seach Strings", printfac, 3);            
          //Get the list of all files that need scanning
            EntityCursor<ScanFileEntity> cursor = null;
            EntityCursor<ScanFileEntity> ecursor = null;

            //Wait for first instances loop to finish, otherwise the list of instances is empty
            if (true == runInRTMode) {
                // In RT mode this blocks until InstanceMonitor reports at least one instance,
                // polling every 3 seconds. An interrupt or stop request ends the wait and this
                // pass.
                while (InstanceMonitor.instances.size() == 0 && !stopThreads) {
                    try {
                        Output.printTrace("RT SCAN: Waiting for instance size to be at least 1", printfac, 3);
                        Thread.sleep(3000);
                    } catch (Exception exi) {
                        // Any exception from sleep, such as an interrupt, counts as a stop
                        // request, so the wait ends and the pass returns without scanning.
                        stopThreads = true;
                    }
                }
                if (stopThreads) {
                    // Returning here still runs the outer finally, so the finish line is logged.
                    return;
                }
            }
            Output.printTrace("RT SCAN: Setting Index writer", printfac, 3);
            String indexDir = Properties.outputDir + File.separator + "index";
            // The index writer is set before any worker starts.
            TFAIndexer.setInstance(Properties.tfaHome, indexDir);
            
            CursorConfig cc = new CursorConfig();
            //the lowest isolation
            cc.setReadUncommitted(true);
            PrimaryIndex<String, ScanFileEntity> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ScanFileEntity.class);
            cursor = pIdx.entities(null, cc);
            // mapFileScan maps a short name to the full path chosen for it; mapLastTime holds that
            // chosen file's last time.
            Map<String, Date> mapLastTime = new HashMap<String, Date>();
            Map<String, String> mapFileScan = new HashMap<String, String>();
            try {
            for(ScanFileEntity entity : cursor) {                
                String fn = entity.getFileName();
                FileEntityDA dao = new FileEntityDA();

                FileEntity fentity = dao.pIdx.get(fn);

                if (null == fentity || !"rdbms".equalsIgnoreCase(fentity.getComponent())) {
                    //Scan only rdbms files                    
                    continue;
                }
                
                String shortName = fentity.getShortName();
                // Example: A (10:00) is stored first; B (11:00) has a later time, so it replaces A
                // and 11:00 is recorded; C (09:00) is not later, so B stays chosen.
                if (mapFileScan.containsKey(shortName)) {
                    Date lm = fentity.getLastTime();
                    
                    // A file with no last time can never replace the current choice.
                    if (null == lm) {
                        continue;
                    }
                    
                    // If the first chosen file had no last time, no later file with that short
                    // name replaces it.
                    if ((null == mapLastTime.get(shortName))) {
                        continue;
                    }
                    
                    if (lm.after(mapLastTime.get(shortName))) {
                        Output.printTrace("Not Scanning old base file - "+mapFileScan.get(shortName),printfac, 1);
                        mapFileScan.put(shortName, fn);
                    }
                    else {
                        Output.printTrace("Not Scanning old base file - "+fn,printfac, 1);
                    }
                }
                else {
                    mapFileScan.put(shortName, fn);
                }   
                // Records the time of the file currently chosen for this short name.
                mapLastTime.put(shortName, mapFileScan.get(shortName).equals(fn) ? fentity.getLastTime() : mapLastTime.get(shortName));
            }
            } finally {
                // Closed here so the second walk can open a fresh cursor from the start.
                cursor.close();
            }
            
            cursor = pIdx.entities(null, cc);
            
            try {
                // Rejected entries are gathered and deleted in one call after the walk and after
                // the cursor is closed.
                Vector<String> filesToDelete = new Vector<String>();
                for (ScanFileEntity entity : cursor)
                {
                    //Start thread with scan here
                    FileEntityDA dao = new FileEntityDA();

                    FileEntity fentity = dao.pIdx.get(entity.getFileName());
                    boolean dryRun = false;
                    
                    // A scan entry with no matching FileEntity is removed from the scan list.
                    if (null == fentity) {
                        filesToDelete.add(entity.getFileName());
                        continue;
                    }
                    
                    // Trim files keep their scan entry but never get a worker.
                    dryRun = fentity.isTrimFile;
                    
                    boolean startNewThread = false;
                    Output.printTrace("Found File in database: "+fentity.getFileName()+
                            " -- Size: "+fentity.getFileSize()+
                            " -- Last Modified: "+fentity.getLastModified().toString()+
                            " -- Lines: "+fentity.getNumberOfLines()+
                            " -- Type: "+fentity.getType(), printfac, 3);
                    
                    //Check if we need to scan this file
                    //Non-crs files are only tailed if the instance is running and the file is the current alert log
                    Output.printTrace("Check if we want to Tail this file", printfac, 3);
                    // A null component skips every instance and alert-log check and goes straight
                    // to the asmcmd and asmtool check.
                    if (fentity.getComponent()!= null)
                    {
                        if (!fentity.getComponent().equalsIgnoreCase("crs"))
                        {
                            if (runInRTMode == true) {
                            	// On Windows the instance name is lowercased before the lookup;
                            	// elsewhere it is matched as stored. Files of stopped instances
                            	// are skipped but kept in the scan list for later passes.
                            	if (Properties.isWindows() && !InstanceMonitor.instances.contains(fentity.getInstance().toLowerCase()) 
                                		|| !Properties.isWindows() && !InstanceMonitor.instances.contains(fentity.getInstance())) {
                                    LogFile.writeLog("Not tailing alert log "+fentity.getFileName()+" since instance "+fentity.getInstance()+" is not running");
                                    continue;
                                }
                            }
                            
                            // Example: instance orcl1 gives alert_orcl1.log; any other non-crs
                            // file with that instance is removed from the scan list.
                            String alertName = "alert_"+fentity.getInstance()+".log";
                            
                            //Only tail alert logs if active
                            if (!fentity.getShortName().equals(alertName)) {
                                // Remove it from the scan list
                                Output.printTrace("Not tailing alert log "+fentity.getFileName()+" since inactive",printfac,3);
                                filesToDelete.add(entity.getFileName());
                                continue;
                            }
                            else if (mapFileScan.containsKey(alertName)) {
                                // An alert log that lost to a newer file with the same short name
                                // in the first walk is removed.
                                String alert = mapFileScan.get(alertName);
                                if (!alert.equals(entity.getFileName())) {
                                    Output.printTrace("Not tailing alert log "+fentity.getFileName()+" from old base",printfac,3);
                                    filesToDelete.add(entity.getFileName());
                                    continue;
                                }
                            }
                        }
                    }

                    //Check if ASMCMD or ASMTOOL
                    if (fentity.getFileName().contains("asmcmd") || fentity.getFileName().contains("asmtool"))
                    {
                        //This means we are skipping this file from scan
                        filesToDelete.add(entity.getFileName());
                        // Paths containing asmcmd or asmtool are removed from the scan list, not
                        // only skipped this pass.
                        continue;
                    }

                    File efile = new File(entity.getFileName());

                    // A file that is gone from disk has its scan entry deleted.
                    if (efile.exists()) {

                        //Trim files are not scanned
                        if (!dryRun)
                        {
                            //Start a scanner thread in the first free slot
                            String fname = fentity.getFileName();
                            LogFile.writeLog("SCAN: File to process: "+fname+" : "+fentity.getInstance());
                            
                            // The worker goes into the first null slot.
                            for(int i = 0; i < threadArray.length; i++)
                            {
                                if (threadArray[i] == null)
                                {
                                    threadArray[i] = new DriverClassMT(fentity, searchStrings, dates, RTFlag);
                                    threadArray[i].start();
                                    Output.printTrace("Started New Thread : "+threadArray[i].getName(),printfac,3);
                                    startNewThread = true;
                                    break;
                                }
                            }
                            
                            // Example: with all five slots used, the sixth file grows the array to
                            // ten and starts in slot index 5.
                            if (startNewThread == false)
                            {
                                Integer increaseSize = threadArray.length+5;
                                Output.printTrace("All threads were started :: Expanding array to : "+increaseSize,printfac,3);
                                threadArray = expandThreads(threadArray,increaseSize);
                                
                                for(int i = 0; i < threadArray.length; i++)
                                {
                                    if (threadArray[i] == null)
                                    {
                                        threadArray[i] = new DriverClassMT(fentity, searchStrings, dates, RTFlag);
                                        threadArray[i].start();
                                        Output.printTrace("Started New Thread : "+threadArray[i].getName(),printfac,3);
                                        startNewThread = true;
                                        break; 
                                    }
                                }
                                
                                Output.printTrace("In TFAScanningMainRT for increasing the size of thread array. New Size : "+threadArray.length,1);
                            }                
                        }
                    }
                    else {
                        filesToDelete.add(entity.getFileName());
                    }            
                }
                
                // Setting cursor to null keeps the finally block from closing it a second time.
                cursor.close();
                cursor = null;
                
                if (filesToDelete.size() > 0) {
                    // deleteScanEntities is called only when at least one entry was rejected.
                    ScanFileEntity.deleteScanEntities(filesToDelete);
                }
            }
            catch (Exception e) {
                // An exception in the second walk is printed, and the run still goes on to wait
                // for any workers already started.
                e.printStackTrace();
            }
            finally
            {
                //Close cursor here
                if (null != cursor) {
                    cursor.close();
                }
                
                if (null != ecursor) {
                    ecursor.close();
                }
            }

            //Main thread waits here while the scanner threads run
            Boolean threadsRunning = true;
            // Counts the live workers in one poll and is reset to zero after each poll.
            Integer threadsLeft = 0;
            while(threadsRunning)
            {
                try
                {
                    //Check if threads are still running
                    for(int i = 0; i < threadArray.length; i++)
                    {
                        //On shutdown, interrupt every started scanner
                        if (stopThreads && threadArray[i] !=null) {
                            Output.printTrace("Waiting for Real Time Scanner to stOutput...",printfac,3);
                            ((DriverClassMT)threadArray[i]).interruptRTScan();
                        }
                        if (threadArray[i] != null && threadArray[i].isAlive())
                        {
                            Output.printTrace("Thread "+threadArray[i].getName()+" is Alive",printfac,4);
                            threadsLeft++;
                        }
                    }
                    
                    // The pass ends only when no worker is alive; the five-second sleep below
                    // still runs once more before the loop exits.
                    if (threadsLeft == 0)
                    {
                        threadsRunning = false;
                    }
                    
                    Output.printTrace("Threads Still runnning",printfac,4);
                    threadsLeft = 0;
                    Thread.sleep(5000);                    
                }
                catch(InterruptedException in)
                {
                    Output.printTrace("Received Message to shutdown through Interrupt - waiting for Threads to stop",printfac,3);
                    // continue goes back into the poll, which now interrupts workers, rather than
                    // leaving while they still run.
                    stopThreads = true;
                    continue;
                }            
            }
        }
        catch (Exception ex)
        {
            Output.print("Eception in RT scan");
            ex.printStackTrace();
        }
        finally
        {
            // Runs on every exit path, including the early return from the instance wait.
            LogFile.writeLog("RT scanner finish - "+Utilities.getDateTime());
        }
    }

    /**
     * Only sets the flag; it takes effect at the next instance-wait check or the next five-second
     * poll, while the second walk does not check it.
     */
    public void stopRTScanner()
    {
        Output.printTrace("Stopping Real Time Scanner",printfac,3);
        stopThreads = true;
    }
    /**
    * @param args the command line arguments
    */
    public static void main(String [] args) {
        // Thread is a Runnable, so the wrapping thread runs this object's run() on a new thread.
        Thread t = new Thread(new TFAScanningMainRT(args));
        t.start();
    }    
}
