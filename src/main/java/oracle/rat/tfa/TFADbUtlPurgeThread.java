/*
 * Runs in the background and, once the schedule-reading action has finished, deletes old
 * DBA-utilities data from the search index. It first polls the action records every freq seconds
 * until "readtfactldbutlschedule" completes or fails. It then waits, opens the shared indexer and
 * writes a purgethread_ping document stamped with the host and start time. Each tick deletes index
 * documents lying between six months ago and now minus the purge age, either for every data type
 * (simple mode) or for each resource whose purge interval has elapsed, whose schedule row then
 * gets a new last-purge time. When the loop stops, the ping document is deleted, but the early
 * returns skip that deletion.
 */
package oracle.rat.tfa;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class TFADbUtlPurgeThread extends Thread
{
  /**
   * Volatile so that a stopThread() call from another thread is seen by the loop test. run also
   * sets it itself on an interrupt or exception. It is tested only between ticks, so a plain stop
   * waits out the current sleep.
   */
  private volatile boolean    stopThread = false;
  /**
   * Set and cleared through purgeNow() and cancelPurgeNow(); run reads it only in the trace
   * written after an interrupt.
   */
  private boolean    purgeNow = false;
  /**
   * Set at the start of each tick, before any purge work, so it holds when a tick began, not when
   * it ended.
   */
  private Date       lastRun = null;
  /**
   * Seconds between polls for the schedule-read action; it is converted to milliseconds for
   * Thread.sleep and is read only by the polling loop.
   */
  private int        freq = 30;    /* In seconds */

  public void run() {
    Thread.currentThread().setName("TFADbUtlPurgeThread");

    // 30 000 ms wait between the end of polling and the index setup.
    final long INITIAL_SLEEP_MILLIS = 30*1000L;  // 30 seconds
    // 6 × 60 × 60 × 1000 = 21 600 000 ms between the end of one tick's work and the next tick.
    final long TICK_INTERVAL = 6*60*60*1000L; // 6 hours
    // Exit flag for the polling loop: 0 keeps polling, 1 means the action reported COMPLETE.
    int i = 0;
    Object wertObje = null;
    Object key = null;

    // get hostname
    Host host = new Host();
    String hostname = host.getHostname().trim();
    Date dNowStarted = new Date();
    // Seventeen digits, date and then time down to milliseconds; the same startStamp is used for
    // the ping insert and the ping delete so both match one document.
    SimpleDateFormat ft = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
    String startStamp = ft.format(dNowStarted);

    LogFile.writeLog("TFADbUtlPurgeThread : initial setup ...");

    
    // A bad DB environment ends the thread before anything is indexed; the same check is repeated
    // before each resource and before the schedule updates.
    if (!DbManager.getInstance().isEnvironmentValid()) {
	      LogFile.writeLog("TFADbUtlPurgeThread : BDB Environment is invalid, exiting thread ...");
	      return;
    }    
   
    while (i == 0){
       // Completion is tested before failure, so if both statuses exist the thread proceeds; with
       // neither, it sleeps and queries again.
       List doneActions = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
       List failedActions = Action.getAction("readtfactldbutlschedule", "FAILED-Error when reading catalog", false);
 
       Output.printTrace("TFADbUtlPurgeThread : Actions completed "+doneActions.size(), 3);
       Output.printTrace("TFADbUtlThread : Actions failed "+failedActions.size(), 3);

       if ( doneActions.size() >= 1 ) {
	      i = 1;
	      Output.printTrace("TFADbUtlPurgeThread : Action readtfactldbutlschedule completed.", 3);
       } else if ( failedActions.size() >= 1 ) {
	      LogFile.writeLog("TFADbUtlPurgeThread : Error when reading isa catalogs, exiting thread ...");
	      return;
       } else {
          try {
	      Thread.sleep(freq*1000);
          } catch (InterruptedException e) {
              Output.printTrace("Caught Interrupt Signal in TFADbUtlPurgeThread", 3);
              stopThread = true;
              return;
	  }
	}
    }

    LogFile.writeLog("TFADbUtlPurgeThread : Action readtfactldbutlschedule completed.");
 
    LogFile.writeLog("TFADbUtlPurgeThread : Sleeping for 60 seconds before starting TFA DBA Utilities Purge Checker.");
    Output.printTrace("TFADbUtlPurgeThread sleep begin", 3);
    try {
        // An interrupt or exception here sets stopThread, which skips every tick but still falls
        // through to the indexer setup, the ping insert and the ping delete.
        Thread.sleep(INITIAL_SLEEP_MILLIS);
    } catch (InterruptedException e) {
        Output.printTrace("Caught Interrupt Signal in TFADbUtlPurgeThread", 3);
        stopThread = true;
    } catch (Exception e) {
        if (e.getMessage() != null) {
	   Output.print("Exception in TFADbUtlPurgeThread" + e.getMessage());
           e.printStackTrace();
        }
        stopThread = true;
    }
    Output.printTrace("TFADbUtlPurgeThread sleep end", 3);

    // Connect to indexer
    if (IndexGlobals.dataIndexer == null) {
        IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, Properties.outputDir + File.separator + "index");
    }

    if (IndexGlobals.dataIndexer.getIndexWriter() != null && !IndexGlobals.dataIndexer.getIndexWriter().isOpen()) {
        IndexGlobals.dataIndexer.setIndexWriter();
    }

    // insert entry
    try {
        // The ping record marks this host's purge thread as running; the loop's exit path deletes
        // it using the same three fields.
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("data_type",  "purgethread_ping");
        fields.put("hostname",  hostname);
        fields.put("timestamp", startStamp);
        TFADbUtlHelper.indexFields(fields);
    } catch (Exception e) {
        LogFile.writeLog("TFADbUtlPurgeThread exception raised " + e.getMessage() + " when inserting purgethread_ping record");
        // A failed insert stops the tick loop, but the delete at the end is still attempted.
        stopThread = true;
    }

    while (!stopThread) {
	try {
          lastRun = new Date();

          String scheduleResource = "";

          DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
          Calendar calendar = Calendar.getInstance();
          Date currentTime = calendar.getTime();
          String currentTimeStr = dateFormat.format(currentTime);

          String tsStampOne = "";
          String tsStampTwo = "";

          ArrayList<TFADbUtlResourceList> resourceListCheckedAndToBeUpdatedA = new ArrayList<TFADbUtlResourceList>();

          // Read from the globals on every tick, so a change of mode or age applies from the next
          // tick.
          String tfaDbUtlPurgeMode = Global.tfaDbUtlPurgeMode;
          int tfaDbUtlPurgeAge = Global.tfaDbUtlPurgeAge;

          Output.printTrace("TFADbUtlPurgeThread Ticker begin", 3);
          Output.printTrace("TFADbUtlPurgeThread tfaDbUtlPurgeMode:"+tfaDbUtlPurgeMode+", tfaDbUtlPurgeAge:"+tfaDbUtlPurgeAge, 3);

          // Lower bound of the purge period
          // Current date - 6-months
          Calendar cal = Calendar.getInstance();
          cal.setTime(new Date()); // set the starting date
          // Lower bound of the window: six calendar months before a fresh new Date(), taken a
          // moment after currentTime.
          cal.add(Calendar.MONTH, -6);
          Date refDate = cal.getTime();
          String refDateStr = new SimpleDateFormat ("yyyyMMddHHmmssSSS").format(refDate);

          // Upper bound of the purge period
          // Current date - tfaDbUtlPurgeAge
          Calendar cal2 = Calendar.getInstance();
          cal2.setTime(currentTime);
          // Purge age is in seconds and negated. Example: age 86400 puts the cutoff one day before
          // currentTime, so the window runs from six months ago to yesterday at this time.
          cal2.add(Calendar.SECOND, (tfaDbUtlPurgeAge*-1));
          Date cutoffDate = cal2.getTime();
          String cutoffDateStr = new SimpleDateFormat ("yyyyMMddHHmmssSSS").format(cutoffDate);

          // Resource purge mode: purge index data per configured resource
          if ( ! tfaDbUtlPurgeMode.equalsIgnoreCase("simple") ) {

              Output.printTrace("TFADbUtlPurgeThread running in resource mode.", 3);

              // Cycle all resources
              for(String resource: Global.dbUtlResourcesList) {
                Output.printTrace("TFADbUtlPurgeThread : resource "+resource, 3);
 
                // get resource time category reading the dbUtlResTimeCatHash global hash
                TFADbUtlResourceList resObjectReference = Global.dbUtlResTimeCatHash.get(resource);
                String pType = (String)resObjectReference.getPType();
                String categoryId = (String)resObjectReference.getCategoryId();
                String commandId = (String)resObjectReference.getCommandId();
                int timeCategory = ((Integer)resObjectReference.getSeconds()).intValue();
                int purgeTimeCategory = ((Integer)resObjectReference.getPurgeSeconds()).intValue();

    		// Returning here leaves the ping document in the index.
    		if (!DbManager.getInstance().isEnvironmentValid()) {
	            LogFile.writeLog("TFADbUtlPurgeThread : BDB Environment is invalid, exiting thread ...");
	            return;
    		}    

                // Get last purged time from schedule entry
                // A direct access to the DB table is needed because the tfaDbUtlSchedule hash 
		//     is depopulated when the collection starts and, thus, at this particular time
		//     it can be emtpy or with differnt values than needed.
                TFADbUtlSchedule tfaDbUtlSchedule = TFADbUtlScheduleManager.getSchedule(pType, categoryId, commandId);
                String scheduleLastRun = "";
                String scheduleLastPurge = "";
                Date scheduleLastPurgeD = null;
                // A missing schedule leaves scheduleLastPurgeD null, so the resource is skipped
                // this tick as still initialising.
                if (tfaDbUtlSchedule != null) {
                    scheduleLastPurgeD = tfaDbUtlSchedule.getLastPurge();
                    String tc = tfaDbUtlSchedule.getTimeCategory();
                    String ptc = tfaDbUtlSchedule.getPurgeTimeCategory();
                    Output.printTrace("TFADbUtlPurgeThread tfaDbUtlSchedule is not null.", 3);
                } else {
                    Output.printTrace("TFADbUtlPurgeThread tfaDbUtlSchedule is null.", 3);
                }

                Output.printTrace("TFADbUtlPurgeThread : pType:"+pType+" categoryId:"+categoryId+" commandId:"+commandId+" seconds:"+timeCategory+" purgeSeconds:"+purgeTimeCategory+" scheduleLastPurge:"+scheduleLastPurgeD, 3);

                // A resource is considered only if it has a last purge no older than refDate;
                // otherwise it is logged and skipped.
                if ( scheduleLastPurgeD != null && scheduleLastPurgeD.compareTo(refDate) >= 0) { // not older than Current date - 6 months
                    Output.printTrace("TFADbUtlPurgeThread :timeCategory for  resource "+resource+" : "+timeCategory, 3);
                    Output.printTrace("TFADbUtlPurgeThread : pType categoryId commandId "+pType+" "+categoryId+" "+commandId, 3);

                    // scheduleResource
                    if ( resource.equalsIgnoreCase("server_disk") ) scheduleResource = "server_disk";
                    else if ( resource.equalsIgnoreCase("server_network") ) scheduleResource = "server_network";
					else if ( resource.equalsIgnoreCase("db_instance") ) scheduleResource = "db_instance";
					else if ( resource.equalsIgnoreCase("asm_instance") ) scheduleResource = "asm_instance";

                    // Time to be purged?
                    Calendar calendarCheck = Calendar.getInstance();
                    // The purge is due strictly after lastPurge + purgeSeconds. Example: last
                    // purge at 10:00 with 3600 seconds is due only at a tick after 11:00:00.000.
                    calendarCheck.setTime(scheduleLastPurgeD); 
                    calendarCheck.add(Calendar.SECOND, purgeTimeCategory); 
                    Date scheduleLastPurgeCheck = calendarCheck.getTime();

                    Output.printTrace("TFADbUtlPurgeThread scheduleLastPurge:"+scheduleLastPurgeD+", scheduleLastPurgeCheck:"+scheduleLastPurgeCheck+", currentTime: "+currentTime, 3);

                    if ( currentTime.compareTo(scheduleLastPurgeCheck) > 0 ) { // it is the time!
                        // add resource to list for later update of schedule's scheduleLastPurge
                        resourceListCheckedAndToBeUpdatedA.add(new TFADbUtlResourceList(pType, categoryId, commandId, Integer.valueOf(timeCategory), Integer.valueOf(purgeTimeCategory)));

                        Output.printTrace("TFADbUtlPurgeThread purging resource "+resource, 3);

                        HashMap<String, String> fields = new HashMap<String, String>();
                        fields.put("data_type",  scheduleResource);
                        fields.put("hostname",  hostname);
                        fields.put("from", refDateStr);
                        fields.put("to", cutoffDateStr);
                        Output.printTrace("TFADbUtlPurgeThread queryFields : "+fields.entrySet(), 3);

                        Output.printTrace("TFADbUtlPurgeThread, trying to purge ["+resource+"] period from-to: "+ refDateStr +" - "+cutoffDateStr, 3);
                        // Existence is checked with the same fields first, so deleteDocument runs
                        // only when a matching document exists.
                        if ( TFADbUtlHelper.existsIndexEntry(fields) ) { // only delete if exists
                            Output.printTrace("TFADbUtlPurgeThread existsIndexEntry() succeeded ["+resource+"] for purge period "+ refDateStr +" - "+cutoffDateStr, 3);
                            TFADbUtlHelper.deleteDocument(fields);
                            Output.printTrace("TFADbUtlPurgeThread deleteDocument() succeeded ["+resource+"] for purge period "+ refDateStr +" - "+cutoffDateStr, 3);
                        }
                    } //  if ( currentTime.compareTo(scheduleLastPurgeCheck) > 0 )
                } else {
                    Output.printTrace("TFADbUtlPurgeThread : scheduleLastPurge init in progress. refDate: "+refDate+", scheduleLastPurge :"+scheduleLastPurgeD, 3);
                }
              } // for(String resource: resourceList)

	      Output.printTrace("TFADbUtlPurgeThread setting new scheduleLastPurge", 3);

             if ( ! DbManager.getInstance().isEnvironmentValid() ) {
                  LogFile.writeLog("TFADbUtlPurgeThread : BDB Environment is invalid, exiting thread ...");
                  return;
             } 
               
      	     // Update scheduleLastPurge for checked and cleaned resources
             for(TFADbUtlResourceList tfaDbUtlResourceList: resourceListCheckedAndToBeUpdatedA) {

                String pType = (String)tfaDbUtlResourceList.getPType();
                String categoryId = (String)tfaDbUtlResourceList.getCategoryId();
                String commandId = (String)tfaDbUtlResourceList.getCommandId();

                TFADbUtlSchedule tfaDbUtlSchedule = TFADbUtlScheduleManager.getSchedule(pType, categoryId, commandId);
                String ctrlTimeCategory2 = tfaDbUtlSchedule.getTimeCategory();
                String ctrlPurgeTimeCategory2 = tfaDbUtlSchedule.getPurgeTimeCategory();
				
	        // Rewrites the schedule row with its current time categories and currentTime, the
	        // tick's start time, as its new last purge.
	        TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory (pType, categoryId, commandId, ctrlTimeCategory2, ctrlPurgeTimeCategory2, currentTime);
					
	        Output.printTrace("TFADbUtlPurgeThread, set new scheduleLastPurge to "+currentTime+" ("+pType+","+categoryId+","+commandId+","+ctrlTimeCategory2+","+ctrlPurgeTimeCategory2+")", 3);
	     } // for(TFADbUtlResourceList tfaDbUtlResourceList: ...

          // Simple purge mode: just cleanup collections older than tfaDbUtlPurgeAge
          } else {
          
              Output.printTrace("TFADbUtlPurgeThread running in simple mode.", 3);

              // Simple mode uses no schedules: every configured data type gets the same window on
              // every tick, and nothing is written back.
              for (String datatype: Global.tfaDbUtlDataTypesList) {

                  HashMap<String, String> fields = new HashMap<String, String>();
                  fields.put("data_type",  datatype);
                  fields.put("hostname",  hostname);
                  fields.put("from", refDateStr);
                  fields.put("to", cutoffDateStr);
                  Output.printTrace("TFADbUtlPurgeThread queryFields : "+fields.entrySet(), 3);

                  Output.printTrace("TFADbUtlPurgeThread, trying to purge ["+datatype+"] period from-to: "+ refDateStr +" - "+cutoffDateStr, 3);

                  if ( TFADbUtlHelper.existsIndexEntry(fields) ) { // only delete if exists
                      Output.printTrace("TFADbUtlPurgeThread existsIndexEntry() succeeded ["+datatype+"] for purge period "+ refDateStr +" - "+cutoffDateStr, 3);
                      TFADbUtlHelper.deleteDocument(fields);
                      Output.printTrace("TFADbUtlPurgeThread deleteDocument() succeeded ["+datatype+"] for purge period "+ refDateStr +" - "+cutoffDateStr, 3);
                  }

              }

          } // if ! tfaDbUtlPurgeMode.equalsIgnoreCase("simple")

	  // The sleep comes after the work, so the first purge runs right after the startup wait and
	  // the ping insert.
	  Thread.sleep(TICK_INTERVAL);
	  Output.printTrace("TFADbUtlPurgeThread Ticker end", 3);
        } catch (InterruptedException e) {
           Output.printTrace("Caught Interrupt Signal in TFADbUtlPurgeThread", 3);
           Output.printTrace("TFADbUtlPurgeThread InterruptedException, stopThread:"+stopThread, 3);
           Output.printTrace("TFADbUtlPurgeThread InterruptedException, sampleNow:"+isPurgeNow(), 3);
           stopThread = true;
        } catch (Exception  e) {
           // The exception is printed only when it has a message, but the loop stops either way.
           if (e.getMessage() != null) {
           Output.print("Exception in TFADbUtlPurgeThread : " + e.getMessage());
           e.printStackTrace();
        }
        stopThread = true;
      }
    }

    // delete entry
    if (IndexGlobals.dataIndexer == null) {
        IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, Properties.outputDir + File.separator + "index");
    }

    if (IndexGlobals.dataIndexer.getIndexWriter() != null && !IndexGlobals.dataIndexer.getIndexWriter().isOpen()) {
      IndexGlobals.dataIndexer.setIndexWriter();
    }
    try {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("data_type",  "purgethread_ping");
        fields.put("hostname",  hostname);
        fields.put("timestamp", startStamp);
        // Removes the ping document inserted at startup, matched by data type, host and
        // startStamp.
        TFADbUtlHelper.deleteDocument(fields);
    } catch (Exception e) {
        LogFile.writeLog("TFADbUtlPurgeThread exception raised " + e.getMessage() + " when deleting purgethread_ping record");
       stopThread = true;
    }

  }

  public void purgeNow ()
  {
    this.purgeNow = true;
  }

  public void cancelPurgeNow ()
  {
    this.purgeNow = false;
  }

  public boolean isPurgeNow ()
  {
    return this.purgeNow;
  }

  /**
   * Only sets the flag; the loop notices it at its next test, after the current sleep, unless the
   * thread is also interrupted.
   */
  public void stopThread ()
  {
    this.stopThread = true;
  }

  /**
   * Affects only the startup polling loop, which reads freq before each sleep.
   */
  public void setFreq(int freq)
  {
    this.freq = freq;
  }

  public int getFreq ()
  {
    return this.freq;
  }

  public void setLastRun (Date lastRun)
  {
    this.lastRun = lastRun;
  }

  public Date getLastRun ()
  {
    return this.lastRun;
  }

  /**
   * Starts the thread and returns; the new thread is not a daemon because main's thread is not, so
   * the JVM keeps running until run finishes.
   */
  public static void main(String args[])
  {
    new TFADbUtlPurgeThread().start();
  }
}
