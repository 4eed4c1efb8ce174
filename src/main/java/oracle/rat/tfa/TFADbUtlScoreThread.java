/*
 * Runs a background checker that scores how available a host's monitored resources are and records
 * the result in an index. run() first polls until the readtfactldbutlschedule action reports
 * COMPLETE (or exits on FAILED), waits a fixed delay, then indexes a scorethread_ping document.
 * Every tick it compares each enabled resource's last-seen timestamp with its schedule's last run,
 * rewrites stale resources as unavailable and walks the current-score chain in
 * Global.dbUtlScoreHash. stopThread() wakes the tick sleep through sleepLock; sampleNow() makes
 * the next tick force one named resource unavailable. When the loop ends the same ping document is
 * deleted.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class TFADbUtlScoreThread extends Thread
{
    /**
     * Set by stopThread(), by interrupts and by any exception in the main loop. It is volatile
     * so a stop requested from another thread is seen promptly.
     */
    private volatile boolean stopThread     = false;
    /**
     * One-shot request to re-check now. It is cleared by the thread itself once the requested
     * resource type has been processed.
     */
    private volatile boolean sampleNow      = false;
    /**
     * Monitor for the sleep between ticks; stopThread() sets the flag and notifies under this lock
     * so a waiting tick wakes at once instead of after the full sleep.
     */
    private final Object sleepLock = new Object();
    /**
     * Set at the start of every tick of the main loop and through setLastRun(); not read by run()
     * itself.
     */
    private Date    lastRun        = null;
    /**
     * Poll interval in seconds, used only by the startup wait for the schedule reader; the tick
     * interval is the fixed sleepTime in run().
     */
    private int     freq           = 30;

    public TFADbUtlScoreThread()
    {
    }

    public void run()
    {
        Thread.currentThread().setName("TFADbUtlScoreThread");

        // 30000 ms gives a 30 second pause after the schedule reader completes; 300000 ms gives a
        // five minute gap between ticks.
        long startupDelay=30000;
        long sleepTime = 300000;
        int startDone = 0;
        int firstRun = 1;
        // Holds the host name despite the variable name; it keys the ping document and the score
        // updates written by this thread.
        String tfaHome = new Host().getHostname().trim();
        SimpleDateFormat sdf;
        String timeStamp = null;;

        // Fixed at thread start so the ping document inserted below and the one deleted on exit
        // carry the same timestamp and match each other.
        sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        timeStamp = sdf.format(new Date());

        LogFile.writeLog("TFADbUtlScoreThread : initial setup ...");

        // Without a valid environment no lookup below can work, so the thread returns before
        // indexing anything, and no ping document is left behind.
        if (!DbManager.getInstance().isEnvironmentValid()) {
            LogFile.writeLog ("TFADbUtlScoreThread : BDB Environment is invalid, exiting thread ...");
            return;
        }

        // Waits until the schedule reader has either completed or failed. An interrupt or stop
        // request here ends the wait and the thread.
        while (startDone == 0 && !stopThread) {
            // Both lists are re-read on each pass; one COMPLETE entry ends the wait, one FAILED
            // entry ends the thread, otherwise it sleeps and polls again.
            List successAction = Action.getAction("readtfactldbutlschedule",
                "COMPLETE", false);
            List failAction = Action.getAction("readtfactldbutlschedule",
                "FAILED-Error when reading catalog", false);

            Output.printTrace("TFADbUtlScoreThread : Actions completed " +
                                  successAction.size(), 3);
            Output.printTrace("TFADbUtlThread : Actions failed " +
                                  failAction.size(), 3);
            if (successAction.size() >= 1) {
                startDone = 1;
                Output.printTrace("TFADbUtlScoreThread : Action readtfactldbutlschedule completed." , 3);
                // continue re-tests the loop condition, which is now false, so the wait ends
                // without sleeping.
                continue;
            }

            if (failAction.size() >= 1) {
                LogFile.writeLog("TFADbUtlScoreThread : Error when reading isa catalogs, exiting thread ...");
                return;
            }

            try {
                // freq is in seconds, so the default of 30 polls every 30000 ms; the product is an
                // int, so very large frequencies would overflow.
                Thread.sleep(freq * 1000);
            }
            catch (java.lang.InterruptedException e) {
                Output.printTrace("Caught Interrupt Signal in TFADbUtlScoreThread" , 3);
                stopThread = true;
            }
        }

        // A stop or interrupt during the startup wait ends the thread before the ping document is
        // created, so there is nothing to clean up.
        if (stopThread) {
            return;
        }

        LogFile.writeLog("TFADbUtlScoreThread : Action readtfactldbutlschedule completed.");
        LogFile.writeLog("TFADbUtlScoreThread : Sleeping for 60 seconds before starting TFA DBA Utilities Score Checker.");

        /*
         *   Wait before processing to let readtfactldbutlschedule bring resource availability up to date.
         */   
        Output.printTrace("TFADbUtlScoreThread sleep begin", 3);

        try {
            // An interrupt here only sets stopThread: the indexer setup and ping insert below
            // still run, the main loop is skipped and the ping is deleted again.
            Thread.sleep(startupDelay);
        }
        catch (java.lang.InterruptedException e) {
            Output.printTrace("Caught Interrupt Signal in TFADbUtlScoreThread" ,3);
            stopThread = true;
        }
        catch (Exception exp) {
             if (exp.getMessage() != null) {
                 Output.print("Exception in TFADbUtlScoreThread" + exp.getMessage());
                 exp.printStackTrace();
             }
             stopThread = true;
        }
        Output.printTrace("TFADbUtlScoreThread sleep end", 3);

        // The shared indexer is created lazily under outputDir/index if no other code has set it,
        // and its writer is reopened if it exists but is closed, so the index writes below have an
        // open writer.
        if (IndexGlobals.dataIndexer == null) {
            IndexGlobals.dataIndexer =
                new TFAIndexer(Properties.tfaHome, Properties.outputDir +
                               File.separator + "index");
        }

        if (IndexGlobals.dataIndexer.getIndexWriter() != null &&
            !IndexGlobals.dataIndexer.getIndexWriter().isOpen()) {
            IndexGlobals.dataIndexer.setIndexWriter();
        }

        /*
         * Create a document for monitoring that the scorethread is running.
         */
        try {
            // Marks that this thread is running on this host; the exit path deletes a document
            // built from the same three values, and a failure here stops the thread before the
            // first tick.
            HashMap<Object, Object> handlerMap = new HashMap<Object, Object>();
            handlerMap.put("data_type", "scorethread_ping");
            handlerMap.put("hostname", tfaHome);
            handlerMap.put("timestamp", timeStamp);
            TFADbUtlHelper.indexFields((HashMap) handlerMap);
        }
        catch (Exception exception) {
            LogFile.writeLog("TFADbUtlScoreThread exception raised " +
                             exception.getMessage() +
                             " when inserting scorethread_ping record");
            stopThread = true;
        }

        // One pass is one tick: check every resource type, then wait sleepTime or until
        // stopThread() notifies. Any exception or interrupt sets stopThread, so the loop never
        // retries after a failure.
        while (!stopThread) {
            try {
                lastRun = new Date();
                Output.printTrace("TFADbUtlScoreThread Ticker begin", 3);
                int resourceChecked1 = 0;
                String status1 = "";
                String scoreType = "";

                // One timestamp per tick, shared by every unavailable-resource record and score
                // update written in this tick, so they can be matched as one sample.
                sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                Calendar now = Calendar.getInstance();
                String indexTime = sdf.format(now.getTime());

                // Loop through the resource list to determine if resource is still accessible.
                for (String resourceKey : Global.dbUtlResourcesList) {
                    TFADbUtlResourceList resResourceList = null;
                    Date sResLastRun = null;

                    Output.printTrace("TFADbUtlScoreThread : resource " +
                                          resourceKey, 3);
                    // Each key in dbUtlResourcesList is expected to have an entry here; its pType,
                    // categoryId, commandId and seconds select the schedule and the staleness
                    // window.
                    resResourceList = Global.dbUtlResTimeCatHash.get(resourceKey);

                    String pType = (String)resResourceList.getPType();
                    String categoryId =(String) resResourceList.getCategoryId();
                    String commandId = (String) resResourceList.getCommandId();
                    // The schedule interval in seconds, made negative and widened by 10 percent so
                    // it can be added to dates as an offset into the past; for example 600 seconds
                    // gives -660.
                    int timeCategory = (int) ((Integer)resResourceList.getSeconds() * -1.1);

                    // The environment is checked before every schedule lookup. Stopping here
                    // still deletes the ping document.
                    if (!DbManager.getInstance().isEnvironmentValid()) {
                        LogFile.writeLog ("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                        stopThread = true;
                        break;
                    }

                    // The schedule's last run is only used when both the schedule and its date are
                    // present; otherwise sResLastRun stays null and the resource is skipped this
                    // tick.
                    TFADbUtlSchedule pSchedule = TFADbUtlScheduleManager.getSchedule(pType, categoryId, commandId);
                    
                    if ((pSchedule != null) && (pSchedule.getLastRun() != null)) {
                        sResLastRun = pSchedule.getLastRun();
                    }

                    Calendar readyCheck = Calendar.getInstance();
                    readyCheck.setTime(new Date());
                    readyCheck.add(Calendar.MONTH, -6);

                    // The resource is only scored if its schedule ran within the last six months;
                    // a null or older last run logs that initialisation is still in progress and
                    // waits for a later tick.
                    Date readyStart = readyCheck.getTime();

                    // Let readtfactldbutlschedule complete at least once before running score check.
                    if (((sResLastRun != null) && (sResLastRun.compareTo(readyStart) >= 0))) {
                        Output.printTrace("TFADbUtlScoreThread :timeCategory for  resource " + resourceKey + " : " + timeCategory, 3);
                        Output.printTrace("TFADbUtlScoreThread : pType categoryId commandId " + pType + " " + categoryId + " " + commandId, 3);
                        Output.printTrace("TFADbUtlScoreThread :scheduleLastRun " + sResLastRun, 3);

                        // Maps the resource key to the resource_data_type used in the index
                        // search; a key outside these five leaves scoreType at the value set by
                        // the previous resource in this tick, or empty.
                        if (resourceKey.equalsIgnoreCase("server_disk")) {
                            scoreType = "server_disk";
                        } else if (resourceKey.equalsIgnoreCase("server_network")) {
                            scoreType = "server_network";
                        } else if (resourceKey.equalsIgnoreCase("db_instance")) {
                            scoreType = "db_instance";
                        } else if (resourceKey.equalsIgnoreCase("asm_instance")) {
                            scoreType = "asm_instance";
                        } else if (resourceKey.equalsIgnoreCase("mgmtdb_instance")) {
                            scoreType = "mgmtdb_instance";
                        }

                        // Finds enabled server_resource entries of this type on any host; the
                        // records returned are later read for hostname, keyname and keyvalue.
                        HashMap<Object, Object> whereMap = new HashMap<Object, Object>();
                        whereMap.put("data_type", "server_resource");
                        whereMap.put("resource_data_type", scoreType);
                        whereMap.put("hostname", "");
                        whereMap.put("keyname", "");
                        whereMap.put("keyvalue", "");
                        whereMap.put("status", "enabled"); // Status is enabled

                        if (isSampleNow() == true) {
                          Output.printTrace("TFADbUtlScoreThread sampleNow mode enabled.", 3);
                        }

                        try {
                            // Up to 1000 resource entries are examined per type per tick.
                            List resSampleList = TFADbUtlHelper.getIndexEntry((HashMap) whereMap, false, 1000);
                            HashMap<Object, Object> docRec1 = new HashMap<Object, Object>();

                            for (HashMap<Object, Object> indexRec : (List<HashMap<Object, Object>>) resSampleList) {
                   
                                // The same map is reused for every record, so it is cleared first
                                // to drop the previous record's key field.
                                docRec1.clear();
                                docRec1.put("data_type", indexRec.get("resource_data_type"));
                                docRec1.put("hostname", indexRec.get("hostname"));
                                // The resource's own key name becomes a field name here, so the
                                // lookup matches the latest sample for that exact resource on that
                                // host.
                                docRec1.put(indexRec.get("keyname"), indexRec.get("keyvalue"));
                                docRec1.put("timestamp", "");
                                if ((scoreType.equalsIgnoreCase("db_instance")) || (scoreType.equalsIgnoreCase("asm_instance")) || scoreType.equalsIgnoreCase("mgmtdb_instance")){
                                    docRec1.put("target", "");
                                }

                                // Fetches one sample; its timestamp field, and for instance types
                                // its target field, are read below.
                                List<Object> resSampleList1 = TFADbUtlHelper.getIndexEntry((HashMap) docRec1, true, 1);
                                Output.printTrace("TFADbUtlScoreThread checking availability for : "  + (String)indexRec.get("resource_data_type") + " " 
                                                   + (String)indexRec.get("keyname") + " " + (String)indexRec.get("keyvalue"),3);

                                if (resSampleList1 != null) {
                                    boolean makeResUn = false;
                                    status1 = "";
                                    int offline = 0;

                                    // Only the first returned sample is read; the code goes
                                    // straight to get(0) without checking for an empty list.
                                    HashMap<Object, Object> docRec2 = (HashMap)resSampleList1.get(0);
                                    String scoreTime = "";
                                    String timeStamp2 = (String) docRec2.get("timestamp");
                                    SimpleDateFormat scorethreadTime = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                                    Date lastSeenDate = null;

                                    Calendar oldCal = Calendar.getInstance();
                                    oldCal.setTime(new Date());
                                    // oldDate is now plus the negative timeCategory, for example
                                    // 660 seconds ago; it stands in as the last-seen time when the
                                    // sample timestamp cannot be parsed.
                                    oldCal.add(Calendar.SECOND, timeCategory);

                                    Date oldDate = oldCal.getTime();

                                    if ((scoreType.equalsIgnoreCase("db_instance") || scoreType.equalsIgnoreCase("asm_instance")) || (scoreType.equalsIgnoreCase("mgmtdb_instance"))) {
                                        // For database, ASM and management database instances a
                                        // target of offline alone marks the resource unavailable,
                                        // whatever its timestamp.
                                        if (((String)docRec2.get("target")).equalsIgnoreCase("offline")) {
                                            offline = 1;
                                        }
                                    }

                                    try {
                                        // Sample timestamps use the same yyyyMMddHHmmssSSS pattern
                                        // as indexTime; a timestamp that fails to parse is treated
                                        // as last seen at oldDate.
                                        lastSeenDate= scorethreadTime.parse(timeStamp2);
                                    } catch (ParseException pe) {
                                        Output.printTrace("TFADbUtlScoreThread could not parsed timestamp field for resource : "  + pe.getMessage(), 3);
                                        lastSeenDate = oldDate;
                                    }

                                    Output.printTrace("TFADbUtlScoreThread comparing timestamps, resourceDate:" + lastSeenDate + ", currTime:" 
                                                       + scorethreadTime.format(oldDate), 3);

                                    // The comparison with oldDate is only logged; availability is
                                    // decided below against nextRun.
                                    int comparresult = lastSeenDate.compareTo(oldDate);
                                    scoreTime = String.valueOf(comparresult);
                                    Output.printTrace("TFADbUtlScoreThread compare result : " + scoreTime, 3 );

                                    // In sample-now mode the resource is forced unavailable only
                                    // when its type, key name and key value all match,
                                    // case-insensitively, the values stored in Global by the
                                    // requester.
                                    if (isSampleNow() == true) {
                                        // Check if user manually made any resource unavailable
                                        String scorethreadKeyName = (String)indexRec.get("keyname");
                                        String scorethreadKeyValue = (String)indexRec.get("keyvalue");
                                        Output.printTrace("TFADbUtlScoreThread makeResUn resource: " + resourceKey + ",cmp resource " + 
                                                           Global.getTfaDbUtlScoreThreadResType(), 3);
                                        Output.printTrace("TFADbUtlScoreThread makeResUn keyname: " + scorethreadKeyName + ", cmp keyname " +
                                                           Global.getTfaDbUtlScoreThreadKeyName(), 3);
                                        Output.printTrace("TFADbUtlScoreThread makeResUn keyvalue: " + scorethreadKeyValue + ", cmp keyvalue " +
                                                           Global.getTfaDbUtlScoreThreadKeyValue() , 3);

                                        if ((resourceKey.equalsIgnoreCase(Global.getTfaDbUtlScoreThreadResType())) && 
                                            (scorethreadKeyName.equalsIgnoreCase(Global.getTfaDbUtlScoreThreadKeyName())) &&
                                            (scorethreadKeyValue.equalsIgnoreCase(Global.getTfaDbUtlScoreThreadKeyValue()))) {
                                            makeResUn = true;
                                        }

                                        Output.printTrace("TFADbUtlScoreThread makeResUn : " + makeResUn, 3 );
                                    }

                                    // nextRun is the schedule's last run moved back by half of
                                    // timeCategory; with timeCategory -660 it is 330 seconds
                                    // before the last run. A resource stays available when not
                                    // offline, not forced, and last seen at or after nextRun.
                                    readyCheck.setTime(sResLastRun);
                                    readyCheck.add(Calendar.SECOND, (int)(timeCategory * .5));

                                    Date nextRun = readyCheck.getTime();

                                    // If the resource was last seen before nextRun, it is not available.
                                    if ((offline == 0) && (nextRun.compareTo(lastSeenDate) <= 0) && (! makeResUn)) {
                                      Output.printTrace("TFADbUtlScoreThread resource available ",3);
                                    } else {
                                        // Update unavailable resource record
                                        resourceChecked1 = 0;
                                        // An unavailable resource produces two index writes: the
                                        // enabled record is replaced with one whose status is
                                        // unavailable and has no timestamp, then a
                                        // server_unavailable_resource record stamped with
                                        // indexTime is added.
                                        Output.printTrace("TFADbUtlScoreThread resource unavailable : " + (String)indexRec.get("resource_data_type") + " " 
                                                          + (String)indexRec.get("keyname") + " " + (String)indexRec.get("keyvalue"),3);
            
                                        // indexRec is deleted in its original form first, then
                                        // changed in place and reindexed, so the order of these
                                        // calls matters.
                                        TFADbUtlHelper.deleteDocument((HashMap) indexRec);
                                        indexRec.put("status", "unavailable");
                                        indexRec.remove("timestamp");
                                        TFADbUtlHelper.indexFields((HashMap) indexRec);
                                        Output.printTrace("TFADbUtlScoreThread marked resource as unavailable : " + (String)indexRec.get("resource_data_type") + " " 
                                                             + (String)indexRec.get("keyname") + " " + (String)indexRec.get("keyvalue"),3);

                                        // Create server_unavailable_resource records
                                        indexRec.put("data_type", "server_unavailable_resource");
                                        // Reuses the same mutated map, so this second document
                                        // keeps status unavailable and changes only data_type and
                                        // timestamp.
                                        indexRec.put("timestamp", indexTime);
                                        TFADbUtlHelper.indexFields((HashMap) indexRec);
                                        Output.printTrace("TFADbUtlScoreThread created unavailable resource record : " + (String)indexRec.get("resource_data_type") + " " 
                                                             + (String)indexRec.get("keyname") + " " + (String)indexRec.get("keyvalue"),3);
                                        status1 = "unavailable";
                                        String hostname3 = (String)indexRec.get("hostname");
                                        String types = (String)indexRec.get("resource_data_type");
                                        // Score weight per resource type: disk 10, network 20,
                                        // database or management database instance 50, ASM
                                        // instance 70; any other type passes 0.
                                        int score = 0;

                                        // Update the current score to reflect the state changes in the resourcecs.
                                        if (types.equalsIgnoreCase("server_disk")) {
                                            score = 10;
                                        } else if (types.equalsIgnoreCase("server_network")) {
                                            score = 20;
                                        } else if (types.equalsIgnoreCase("db_instance") || types.equalsIgnoreCase("mgmtdb_instance")) {
                                            score = 50;
                                        } else if (types.equalsIgnoreCase("asm_instance")) {
                                            score = 70;
                                        }
                
                                        // Walks the parent chain in dbUtlScoreHash, updating each
                                        // level with the unavailable status, until the next name
                                        // is done; for example server_disk_currscore updates its
                                        // own score, then whatever the hash names next.
                                        String typecurrScore = types + "_currscore";
                                        while (! typecurrScore.equalsIgnoreCase("done"))  {
                                            TFADbUtlHelper.updateCurrScore(hostname3, status1, score, typecurrScore, "");
                                            typecurrScore =  Global.dbUtlScoreHash.get(typecurrScore);
                                        }
                    
                                    }
                                } // if (resSample1List
                            } // for(HashMap

                            // If sampleNow was set, cancel it when the requested resource type has been sampled.
                            if (isSampleNow() == true && resourceKey.equalsIgnoreCase(Global.getTfaDbUtlScoreThreadResType())) {
                                // Clearing through the global thread reference and blanking the
                                // three match values ends sample-now mode once this resource type
                                // has been checked, so later ticks do not force the resource
                                // unavailable again.
                                Global.tfaDbUtlScoreThread.cancelSampleNow();
                                Global.setTfaDbUtlScoreThreadResType("");
                                Global.setTfaDbUtlScoreThreadKeyName("");
                                Global.setTfaDbUtlScoreThreadKeyValue("");
                                Output.printTrace("TFADbUtlScoreThread, stopThread:" + stopThread, 3);
                                Output.printTrace("TFADbUtlScoreThread, sampleNow:" + isSampleNow(), 3);
                                Output.printTrace("TFADbUtlScoreThread, restype: " + Global.getTfaDbUtlScoreThreadResType(), 3);
                                Output.printTrace("TFADbUtlScoreThread, keyname: " + Global.getTfaDbUtlScoreThreadKeyName(), 3);
                                Output.printTrace("TFADbUtlScoreThread, keyvalue: " + Global.getTfaDbUtlScoreThreadKeyValue(), 3);
                            }
                        } catch (Exception ex) {
                            // A failure while checking resources sets stopThread but does not
                            // break the loop: the remaining resource types are still checked, the
                            // tick's sleep is skipped and the thread then ends.
                            Output.printTrace("TFADbUtlScoreThread exception in main Thread " + ex.getMessage(), 3);
                            StringWriter sw = new StringWriter();
                            ex.printStackTrace(new PrintWriter(sw));
                            String exceptionAsString = sw.toString();
                            Output.printTrace("TFADbUtlScoreThread stacktrace " + exceptionAsString, 3);
                            stopThread = true;
                        }

                        // After every checked type the score chain is refreshed for this host with
                        // source scorethread, weight 0 and this tick's indexTime, whether or not
                        // any resource became unavailable.
                        int offline = 0;
                        String source = "scorethread";
                        String typecurrScore = scoreType + "_currscore";

                        while (! typecurrScore.equalsIgnoreCase("done"))  {

                            Output.printTrace("TFADbUtlScoreThread : Action targetCurrScore " +
                                                  typecurrScore + " indexTime " + indexTime, 3);

                            TFADbUtlHelper.updateCurrScore(tfaHome, source, offline, typecurrScore, indexTime);
                            typecurrScore =  Global.dbUtlScoreHash.get(typecurrScore);
                            Output.printTrace("TFADbUtlScoreThread : Action new targetCurrScore " +
                                                  typecurrScore, 3);
                        }
                    }
                    else 
                    {
                        Output.printTrace("TFADbUtlScoreThread : scheduleLastRun init in progress. refDate: " + readyStart + ", scheduleLastRun :" + sResLastRun, 3 );
                    }
                }

                // Checking stopThread inside the lock pairs with stopThread(): a stop set before
                // the wait skips it, and one set during the wait notifies, so a stop request never
                // waits out the full five minutes.
                synchronized (sleepLock) {
                    if (!stopThread) {
                        sleepLock.wait(sleepTime);
                    }
                }
                Output.printTrace("TFADbUtlScoreThread Ticker end", 3);

            } catch (java.lang.InterruptedException e) {
                Output.printTrace("Caught Interrupt Signal in TFADbUtlScoreThread" ,3);
                Output.printTrace("TFADbUtlScoreThread InterruptedException, stopThread:" + stopThread, 3);
                Output.printTrace("TFADbUtlScoreThread InterruptedException, sampleNow:" + isSampleNow(), 3);
                Output.printTrace("TFADbUtlScoreThread InterruptedException, restype: " + Global.getTfaDbUtlScoreThreadResType(), 3);
                Output.printTrace("TFADbUtlScoreThread InterruptedException, keyname: " + Global.getTfaDbUtlScoreThreadKeyName(), 3);
                Output.printTrace("TFADbUtlScoreThread InterruptedException, keyvalue: " + Global.getTfaDbUtlScoreThreadKeyValue(), 3);

                // An interrupt during a tick or its wait ends the loop; the current sample-now
                // values are logged first and are not cleared.
                stopThread = true;

            } catch (Exception exp) {
               if (exp.getMessage() != null) {
                  Output.print("Exception in TFADbUtlScoreThread : " + exp.getMessage());
                  exp.printStackTrace();
               }
               // Only exceptions with a message are printed, but every exception ends the loop.
               stopThread = true;
            }
        }

        // The indexer and writer are re-checked before the delete so it does not rely on their
        // state from startup.
        if (IndexGlobals.dataIndexer == null) {
            IndexGlobals.dataIndexer =
                new TFAIndexer(Properties.tfaHome, Properties.outputDir +
                               File.separator + "index");
        }
         
        if (IndexGlobals.dataIndexer.getIndexWriter() != null &&
            !IndexGlobals.dataIndexer.getIndexWriter().isOpen()) {
             IndexGlobals.dataIndexer.setIndexWriter();
        }

        /*
         * Remove the document for monitoring that the scorethread is running.
         */
        try {
            // Built from the same hostname and start timestamp as the insert, so exactly the
            // document created at startup is targeted.
            HashMap<Object, Object> deleteMap = new HashMap<Object, Object>();
            deleteMap.put("data_type", "scorethread_ping");
            deleteMap.put("hostname", tfaHome);
            deleteMap.put("timestamp", timeStamp);
            TFADbUtlHelper.deleteDocument((HashMap) deleteMap);
        } 
        catch (Exception exp) {
            LogFile.writeLog("TFADbUtlScoreThread exception raised " +
                             exp.getMessage() +
                             " when deleting scorethread_ping record");
            stopThread = true;
        }
    }

    /**
     * Set the sampleNow variable to true
     */
    public void sampleNow()
    {
        // Only the flag is set, with no notify, so the request is acted on at the next tick, up to
        // five minutes later.
        sampleNow = true;
    }

    /**
     * Set the sampleNow variable to false
     */
    public void cancelSampleNow()
    {
        sampleNow = false;
    }

    /**
     * Is sampleNow set to true ?
     * @return boolean
     */
    public boolean isSampleNow()
    {
        return sampleNow;
    }

    /**
     * Stop this Thread.
     */
    public void stopThread()
    {
        synchronized (sleepLock) {
            // Setting the flag and notifying under sleepLock means the running tick either sees
            // the flag before it waits or is woken from its wait.
            stopThread = true;
            sleepLock.notifyAll();
        }
    }

    /**
     * Set the frequency;
     * @param f the frequency;
     */
    public void setFreq(int f)
    {
        // Takes effect on the next poll of the startup wait; it does not change the tick interval.
        freq = f;
    }

    /**
     * Get the frequency
     * @return the frequency
     */
    public int getFreq()
    {
        return freq;
    }

    /**
     * Set last run time.
     * @param date
     */
    public void setLastRun(Date date)
    {
        // The main loop overwrites this at the start of each tick.
        lastRun = date;
    }

    /**
     * Get last run time
     * @return<code>Date</code>
     */
    public Date getLastRun()
    {
        return lastRun;
    }

    /**
    * Execution entry point.
    */
    public static void main(String[] args) {
        // Starts the checker on its own thread; main returns at once and the JVM keeps running
        // while the thread does.
        new TFADbUtlScoreThread().start();
    }

}
