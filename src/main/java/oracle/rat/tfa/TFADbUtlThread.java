/*
 * Runs in the background, calling tfactl.pl collection commands from stored schedule entries and
 * loading the JSON records they produce into a search index. Before its main loop it waits for a
 * "readtfactldbutlschedule" action to complete recently. It polls stored action states every freq
 * seconds and re-requests the action every 12 hours. Each five-minute tick reads all schedule
 * entries and runs those whose interval has passed, or those matching a requested category or
 * command when genJsonNow is set. It then reads the file names printed after "JsonFile to
 * generate", checks server and resource records against the index, and indexes the rest. Last-run
 * times go back through TFADbUtlScheduleManager, and the thread ends on stop, interrupt, a tick
 * exception or an invalid BDB environment.
 */
package oracle.rat.tfa;

import com.sleepycat.je.DatabaseException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * One instance does the whole cycle in run(); other threads steer it only through stopThread(),
 * setFreq and setGenJsonNow, and main just starts one instance.
 */
public class TFADbUtlThread extends Thread {

    /**
     * Written by stopThread() and by the interrupt and error handlers, and read at each loop head;
     * volatile so a write from another thread is seen. Setting it does not wake a running sleep,
     * so a stop requested during the five-minute ticker sleep takes effect only when that sleep
     * ends or the thread is interrupted.
     */
    private volatile boolean stopThread = false;

    /**
     * Set to the time each main-loop tick starts; stays null until the first tick, which begins
     * only after the setup wait and the initial sleep.
     */
    private Date lastRun = null;

    /**
     * Poll interval in seconds for both action waits, multiplied by 1000 before each sleep, so 30
     * gives 30000 ms. It is not the schedule interval, which comes per entry from
     * Global.dbUtlSchedList.
     */
    private int freq = 30;    

    /**
     * When true, schedule entries run regardless of their interval, limited to those matching
     * Global.getTfaDbUtlThreadCat or Global.getTfaDbUtlThreadCmd. It is read at the start of a
     * tick and cleared, together with both globals, after that tick's loop.
     */
    private boolean genJsonNow = false;    
  
    /**
     * Runs three phases in order: the setup wait for the schedule-reading action, an initial
     * sleep, then the ticker loop. Every exit path simply returns, which ends the thread.
     */
    public void run() {
  
      Thread.currentThread().setName("TFADbUtlThread"); 
      // The first tick comes 30000 ms after setup. After that, 300000 ms (five minutes) are slept
      // after each tick's work, so tick start times drift by however long the work took.
      long initialSleepMs = 30000L;
      long tickerSleepMs = 300000L;
      boolean actionSuccess = false;
      boolean actionSetup = false;
      // True until the first COMPLETE action is seen, so a completed action left from before this
      // thread started is re-requested once rather than accepted as is.
      boolean needRefresh = true;
      String currentDate = null;
      String currentTime = null;

      // The default zone ID is passed as the last argument to every tfactl.pl call, for example
      // "UTC" when the JVM runs in UTC.
      TimeZone timeZone = Calendar.getInstance().getTimeZone();
      String timeZoneId = timeZone.getID();


      LogFile.writeLog("TFADbUtlThread : initial setup ...");
      Output.printTrace("TFADbUtlThread timezone displayName:" + timeZone.getDisplayName() + ", ID:" + timeZoneId + ",short:" + timeZone.getDisplayName(false, TimeZone.SHORT), 3);

       // An invalid environment ends the thread before any action is read or stored.
       if(!DbManager.getInstance().isEnvironmentValid()) {
          LogFile.writeLog("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
          return;
       }

       // This wait also ends once stopThread is set, for example by an interrupt; otherwise it
       // keeps polling until the action completes or fails.
       while (actionSetup == false && !this.stopThread){
                  
          // All three lists are re-read on each pass. The failed status must match the whole
          // string, including its error text.
          List PendingAction = Action.getAction("readtfactldbutlschedule", "REQUESTED", false);
          List CompleteAction = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
          List FailedAction = Action.getAction("readtfactldbutlschedule", "FAILED-Error when reading catalog", false);

          Output.printTrace("TFADbUtlThread : Actions requested " + PendingAction.size(), 3);
          Output.printTrace("TFADbUtlThread : Actions completed " + CompleteAction.size(), 3);
          Output.printTrace("TFADbUtlThread : Actions failed " + FailedAction.size(), 3);

          // Tested first, so with no pending and no complete action a fresh request is stored even
          // if a failed action exists; the failed exit applies only when a pending or complete
          // action is present too. While only a pending action exists, the pass just sleeps.
          if (PendingAction.size()==0 && CompleteAction.size()==0) {

              // Stored only when nothing is pending or complete, so passes that run while the
              // request is waiting do not add duplicates.
              Action action = new Action("readtfactldbutlschedule", "localhost", "TFADbUtlThread", "");
              action.store();
              Output.printTrace("TFADbUtlThread : Creating new action readtfactldbutlschedule, waiting for completion...", 3);

          } else if (FailedAction.size()>=1) {
              LogFile.writeLog("TFADbUtlThread : Error when reading isa catalogs, exiting thread ...");
              return;
          } else if (CompleteAction.size()>=1) {
              // Only the first COMPLETE action is judged, against its completion time plus 12
              // hours. Example: completed at 08:00 gives a limit of 20:00, so a check at 15:00 can
              // accept it and a check at 21:00 re-requests it.
              Action completeAction = (Action) CompleteAction.get(0);
              Date actionCompleteTime = completeAction.getActionCompleteTime();
              Calendar actionCompleteTimeLimit = Calendar.getInstance();
              actionCompleteTimeLimit.setTime(actionCompleteTime);
              actionCompleteTimeLimit.add(Calendar.HOUR, 12);
              Date actionCompleteTimeCheck = actionCompleteTimeLimit.getTime();
              Date CurrentTime = new Date();

              Output.printTrace("TFADbUtlThread : current time " + CurrentTime.toString(), 3);               
              Output.printTrace("TFADbUtlThread : actionCompleteTime " + actionCompleteTime.toString(), 3);               
              Output.printTrace("TFADbUtlThread : actionCompleteTimeCheck " + actionCompleteTimeCheck.toString(), 3);               
              // Accepted only once needRefresh is false, that is, after this thread has
              // re-requested the action once and seen it complete again within 12 hours. The
              // continue skips the sleep, and the loop ends because actionSetup is now true.
              if (actionCompleteTimeCheck.compareTo(CurrentTime) >0 && needRefresh == false){

                  if (actionCompleteTimeCheck.compareTo(CurrentTime) > 0) {

                      actionSetup=true;
                      Output.printTrace("TFADbUtlThread : Action readtfactldbutlschedule completed.", 3);               
                      continue;
                  } 

              } else {
                  // Reached on the first COMPLETE seen, or when the completion is more than 12
                  // hours old. The same stored action goes back to REQUESTED so it is processed
                  // again, and later passes wait for it to show COMPLETE.
                  Output.printTrace("TFADbUtlThread : Action readtfactldbutlschedule needs to be refreshed.", 3);               
                  completeAction.setActionStatus("REQUESTED");
                  completeAction.store();
                  needRefresh = false;
              }
          }

          // freq is read on every pass, so setFreq changes the polling pace during the wait. After
          // an interrupt ends the loop, the code still logs completion and runs the initial sleep,
          // but the ticker loop is skipped because stopThread is set.
          try {
              Thread.sleep(this.freq * 1000);
          } catch (InterruptedException e) {
              Output.printTrace("Caught Interrupt Signal in TFADbUtlThread", 3);
              this.stopThread = true;
          }
       }    

       LogFile.writeLog("TFADbUtlThread : Action readtfactldbutlschedule completed.");               

       // The reload deadline is 12 hours from when this phase begins, not from the action's
       // recorded completion time. Example: setup ends at 09:00, so the first reload happens on
       // the first tick at or after 21:00.
       Date reloadActionCompleteTime = new Date();          
       Calendar reloadActionCompleteTimeLimit = Calendar.getInstance();
       reloadActionCompleteTimeLimit.setTime(reloadActionCompleteTime);
       reloadActionCompleteTimeLimit.add(Calendar.HOUR, 12);
       Date reloadActionCompleteTimeCheck = reloadActionCompleteTimeLimit.getTime();
       
       LogFile.writeLog("TFADbUtlThread : Sleeping for 60 seconds before starting TFA DBA Utilities Checker.");                      
       Output.printTrace("TFADbUtlThread sleep begin", 3);
       List TFADbUtlScheduleList=null;
       // Any exception from this sleep sets stopThread, so no tick runs.
       try {
          Thread.sleep(initialSleepMs);
       } catch (InterruptedException e) {
          Output.printTrace("Caught Interrupt Signal in TFADbUtlThread", 3);
          this.stopThread = true;
       } catch (Exception e) {
          Output.print("Exception in TFADbUtlThread" + e.getMessage());
          e.printStackTrace();
          this.stopThread = true;
       }
       Output.printTrace("TFADbUtlThread sleep end", 3);
       while (!this.stopThread) {
          try {
              // lastRun and now are taken once per tick, and every schedule entry in the tick is
              // compared against the same now.
              this.lastRun = new Date();
              Date now = new Date();
              Output.printTrace("TFADbUtlThread Ticker begin", 3);
              try {

                  // Reloads once the deadline is reached. This expects at least one COMPLETE
                  // action: with an empty list, get(0) throws and the generic handler below stops
                  // the thread.
                  if (reloadActionCompleteTimeCheck.compareTo(now) <= 0) {
                      boolean actionReloadSetup = false;
                      List reloadCompleteAction = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
                      Action reloadCompleteAction1 = (Action) reloadCompleteAction.get(0);
                      reloadCompleteAction1.setActionStatus("REQUESTED");
                      // The stored COMPLETE action is switched to REQUESTED, so the wait below
                      // sees COMPLETE again only after it has been processed or if another
                      // COMPLETE action exists.
                      reloadCompleteAction1.store();                      

                      // This wait polls every freq seconds until an action shows COMPLETE,
                      // or until stopThread is set, for example by an interrupt.
                      while (actionReloadSetup == false && !this.stopThread){
                          List reloadCompleteAction2 = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
                          Output.printTrace("TFADbUtlThread : Actions completed " + reloadCompleteAction2.size(), 3);
                 
                          // Even after COMPLETE is seen, the loop still sleeps freq seconds once
                          // more before it exits.
                          if (reloadCompleteAction2.size()>=1){
                              actionReloadSetup=true;
                              Output.printTrace("TFADbUtlThread : Action readtfactldbutlschedule completed refresh.", 3);               
                          }

                          try {
                              Thread.sleep(this.freq * 1000);
                          } catch (InterruptedException e) {
                              Output.printTrace("Caught Interrupt Signal in TFADbUtlThread", 3);
                              this.stopThread = true;
                          }
                      }
                      // break leaves the ticker loop itself, so the thread ends without processing
                      // any schedules.
                      if (this.stopThread) {
                          break;
                      }
                      // The next reload is due 12 hours after this refresh completed, not 12 hours
                      // after the previous deadline.
                      reloadActionCompleteTime = new Date();          
                      Calendar reloadActionCompleteTimeLimit1 = Calendar.getInstance();
                      reloadActionCompleteTimeLimit1.setTime(reloadActionCompleteTime);
                      reloadActionCompleteTimeLimit1.add(Calendar.HOUR, 12);
                      reloadActionCompleteTimeCheck = reloadActionCompleteTimeLimit1.getTime();
                  }

                  // Checked at every tick, since the environment can become invalid while the
                  // thread sleeps.
                  if(!DbManager.getInstance().isEnvironmentValid()) {
                     LogFile.writeLog("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                     return;
                  }

                  // Read fresh each tick, so schedule changes made between ticks are used on the
                  // next tick.
                  TFADbUtlScheduleList = TFADbUtlScheduleManager.getAllTFADbUtlSchedule();

                // Kept only to decide, after the loop, whether to clear the mode; the checks
                // inside the loop call isGenJsonNow() again each time.
                boolean genJsonNowTick = isGenJsonNow();
                if (genJsonNowTick) {
                  Output.printTrace("TFADbUtlThread genJsonNow mode enabled.", 3);
                }

                  // loop through all the schedule entries
                  for(int i=0; i < TFADbUtlScheduleList.size(); i++){

                       TFADbUtlSchedule tfaDbUtlSchedule = (TFADbUtlSchedule)TFADbUtlScheduleList.get(i);

                       String entityType = tfaDbUtlSchedule.getType();
                       String categoryId = tfaDbUtlSchedule.getCategoryId();
                       String commandId = tfaDbUtlSchedule.getCommandId();
                       String frequencyId = tfaDbUtlSchedule.getTimeCategory();
                       String purgeTimeId = tfaDbUtlSchedule.getPurgeTimeCategory();

                       Output.printTrace("TFADbUtlThread schedule entity "+entityType+":"+categoryId+":"+commandId+":"+frequencyId+":"+purgeTimeId, 3);

                       // In genJsonNow mode an entry is skipped only when both its category and
                       // its command differ from the requested ones, compared case-insensitively.
                       // An entry matching either one is processed and runs regardless of its
                       // interval.
                       if ( (isGenJsonNow()) && 
                         (!Global.getTfaDbUtlThreadCat().equalsIgnoreCase(categoryId) &&
                         (!Global.getTfaDbUtlThreadCmd().equalsIgnoreCase(commandId))
                         )) {  
                              Output.printTrace("TFADbUtlThread genJsonNow mode enabled. Generating JSON records for (" + Global.getTfaDbUtlThreadCat() + "," +  Global.getTfaDbUtlThreadCmd() + "). Skipping ("  + categoryId + "," + commandId + ").", 3);
                       } else {

                         // get frequency list values
                             TFADbUtlTimeList tfadbutltimer  = Global.dbUtlSchedList.get(frequencyId);
                             // frequencyId must be a key in Global.dbUtlSchedList. getSeconds
                             // gives the interval used for scheduling; the local freq and
                             // freqUnits only feed the trace, and this freq hides the field of the
                             // same name.
                             double freq = (Double)tfadbutltimer.getFrequency();
                             String freqUnits =  (String)tfadbutltimer.getFreqUnits();
                             Integer frequency = (Integer)tfadbutltimer.getSeconds();
                             Date last_run = tfaDbUtlSchedule.getLastRun();
                             // An entry never run before gets now stored as its last run, so its
                             // first run comes one interval later unless genJsonNow is on.
                             if (last_run == null) {
                               last_run = new Date();
                               if(!DbManager.getInstance().isEnvironmentValid()) {
                                  LogFile.writeLog("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                                  return;
                               }
                               TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(entityType, categoryId, commandId, frequencyId, purgeTimeId, last_run);
                             }
                             Calendar calLastRun = Calendar.getInstance();
                             calLastRun.setTime(last_run);
                             // The next due time is the last run plus the interval in seconds.
                             // Example: last run 10:00:00 with 3600 seconds gives 11:00:00, and
                             // the entry runs on the first tick strictly after that.
                             calLastRun.add(Calendar.SECOND, frequency);
                             Date tmpDate = calLastRun.getTime();

                             Output.printTrace("TFADbUtlThread Record : "+categoryId+" "+commandId+" "+freq+" "+freqUnits+" "+last_run.toString(), 3);
                             Output.printTrace("TFADbUtlThread Next run schedule "+tmpDate.toString(), 3);
                             Output.printTrace("TFADbUtlThread Current date      "+(now.toString()), 3);

                             if ( (now.compareTo(tmpDate) > 0) || (isGenJsonNow()) ) {
                                              
                                  String tfactl_command_out = "";
                                  String perlexe = Properties.perlexe;
                                  String command_id;
                                  List clients_list = new ArrayList();
                                  // A profile entry expands to the command list stored under
                                  // "category:command" in Global.dbUtlProfilesList; any other type
                                  // runs only its own commandId. A missing profile key gives null
                                  // and takes the else branch below.
                                  if ( entityType.equalsIgnoreCase("profile") )
                                  {
                                    clients_list = Global.dbUtlProfilesList.get(categoryId + ":" + commandId);
                                  } else {
                                    clients_list.add(commandId);
                                  }
                                  if ( clients_list != null ) {
                                    Iterator iter_clients_list = clients_list.iterator ();
                                    while ( iter_clients_list.hasNext() )
                                    {
                                      command_id=(String)iter_clients_list.next();
                                      Output.printTrace("TFADbUtlThread, profile for loop "+command_id, 3);
                                      // Each client becomes one command line: the perl executable,
                                      // tfaHome/bin/tfactl.pl, then the category, the client
                                      // command and the zone ID separated by spaces, for example
                                      // "... tfactl.pl cat cmd UTC".
                                      String tfactlCommand = perlexe + " " + Properties.tfaHome 
                                           + File.separator + "bin" + File.separator + "tfactl.pl "                 
                                           + categoryId + " " + command_id + " " + timeZoneId + "";
                                      Output.printTrace("TFADbUtlThread, tfactlCommand : "+tfactlCommand, 3);
                              
                                      Output.printTrace("TFADbUtlThread Record " + categoryId + " " + commandId + " needs to be refreshed ", 3);
                              
                                       if(!DbManager.getInstance().isEnvironmentValid()) {
                                          LogFile.writeLog("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                                          return;
                                       }
                                       // The last run is stored before the command runs, keyed by
                                       // the entry's commandId rather than by the client command.
                                       // A slow or failing command therefore still moves the
                                       // schedule forward.
                                       TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(entityType, categoryId, commandId, frequencyId, purgeTimeId, new Date());
                                       // Runs with a 30-second limit; the returned text is scanned
                                       // below for JSON file names.
                                       String retVal = ExecUtil.execCommand(tfactlCommand, 30L, TimeUnit.SECONDS);                              
                                       Output.printTrace("TFADbUtlThread callable retVal: " + retVal, 3);

                                       String JSON_FILE_LABEL = "JsonFile to generate";
                                       // Whatever follows "JsonFile to generate " on a line is
                                       // taken as a path. Every matching line is loaded, and each
                                       // matched path is deleted once read. If nothing
                                       // matches, jsonFile stays "none" and the delete is
                                       // attempted on that name.
                                       Pattern pattern = Pattern.compile(JSON_FILE_LABEL + " (.*)");
                                       String delims = "\\r?\\n";
                                       String jsonFile = "none";
                                       // Splitting on LF or CRLF gives lines without a trailing
                                       // carriage return, so a captured path does not end in one.
                                       String[] lines = retVal.split(delims);
                              
                                        for (String line : lines) {
                                          Matcher m = pattern.matcher(line);
                                          if (m.find()) {
                                            // group(1) is the rest of the line after the label and
                                            // one space, so "JsonFile to generate /tmp/a.json"
                                            // gives "/tmp/a.json". The file is read into a list
                                            // first and deleted afterwards.
                                            jsonFile= m.group(1);
                                            List<String> jsonData = JSONUtil.jsonFileToList(jsonFile);
                                            try {
                                              // Deleted before its records are parsed, so the file
                                              // is gone even if a record later throws; delete
                                              // errors are ignored.
                                              Files.deleteIfExists((new File(jsonFile)).toPath());
                                            } catch (Exception e) { /* ignore */ }
                                            for (String record : jsonData ) {
                                  
                                              // Starts true for every record; only a server-type
                                              // record that already has a matching index entry
                                              // sets it false and is not indexed.
                                              boolean inCache = true;
                                  
                                              // Removes a space directly after any double quote
                                              // before validation, so {"k" : "v"} becomes {"k":
                                              // "v"}.
                                              record = record.replaceAll("\" ", "\"");
                                              if (JSONUtil.isJSONValid(record)) {
                                              
                                                HashMap queryFields = JSONUtil.getJSONFields(record);
                                                for (String k : (Set<String>) queryFields.keySet()) {
                                                  Output.printTrace("TFADbUtlThread entry : " + k + " " + (String)queryFields.get(k), 3);
                                                }
                                              
                                                // containsValue tests every field value, so the type
                                                // is recognised when any field holds one of these
                                                // names; when several match, server is checked
                                                // first.
                                                if ( queryFields.containsValue("server") || queryFields.containsValue("server_ospackages") || queryFields.containsValue("server_osparameter") ) {
                                              
                                                  // check if index already has an entry.
                                                  String checkData = "";
                                                  String queryData = "";
                                  
                                                  // The lookup map holds the fields that identify the
                                                  // record plus data_type and hostname. Server records
                                                  // are matched on hostname, domain, OS name and
                                                  // version, packages on package name, and OS
                                                  // parameters on name and trimmed value.
                                                  HashMap queryFields_server = new HashMap<String, String>();
                                                  if ( queryFields.containsValue("server") ) {
                                                    checkData = "server";
                                                    queryData = (String)queryFields.get("hostname");
                                                    queryFields_server.put("domainname", queryFields.get("domainname"));
                                                    queryFields_server.put("osname", queryFields.get("osname"));
                                                    queryFields_server.put("osversion", queryFields.get("osversion"));
                                                  } else if ( queryFields.containsValue("server_ospackages") ) {
                                                    checkData = "server_ospackages";
                                                    queryData = (String)queryFields.get("package");
                                                    queryFields_server.put("package", queryData);
                                                  } else if ( queryFields.containsValue("server_osparameter") ) {
                                                    checkData = "server_osparameter";
                                                    queryData = (String)queryFields.get("name");
                                                    queryFields_server.put("name", queryData);
                                                    queryFields_server.put("value", ((String)queryFields.get("value")).trim());
                                                  }
                                  
                                                  queryFields_server.put("data_type", checkData);
                                                  queryFields_server.put("hostname", queryFields.get("hostname"));
                                  
                                                  // A match means an identical record is already
                                                  // indexed, so this one is not indexed again. For an
                                                  // OS parameter the match included the value, so
                                                  // previous_value equals the current value.
                                                  if (TFADbUtlHelper.existsIndexEntry(queryFields_server)) {
                                                    // already placed in index
                                                    inCache = false;
                                                    Output.printTrace("TFADbUtlThread index entry found for " + checkData + " : " + queryData, 3);
                  
                                                    if ( queryFields.containsValue("server_osparameter") ) {
                                                      queryFields.put("previous_value", ((String)queryFields.get("value")).trim());
                                                    }
                  
                                                  } else {
                                                    if ( queryFields.containsValue("server_osparameter") ) {
                                                      // With the value emptied, the first entry returned
                                                      // by getIndexEntry supplies previous_value, trimmed.
                                                      // No result, or any failure while reading it, gives
                                                      // the literal string "null".
                                                      queryFields_server.put("value",""); 
                                                      List tmpEntry = TFADbUtlHelper.getIndexEntry(queryFields_server, true, 1);
                                                      if ( (tmpEntry != null)) {
                                                        try {
                                                          queryFields.put("previous_value", ((String)(((HashMap)tmpEntry.get(0)).get("value"))).trim());
                                                        } catch (Exception e){
                                                          queryFields.put("previous_value", "null");
                                                        }
                                                      } else {
                                                        queryFields.put("previous_value", "null");
                                                      }
                                                    }
                                                  } 
                                                }
                                                // Resource records are tracked by a separate
                                                // server_resource entry keyed by type, hostname,
                                                // keyname and keyvalue. The record itself is still
                                                // indexed below, since inCache stays true on this
                                                // path.
                                                if ( queryFields.containsValue("server_disk") ||  queryFields.containsValue("server_network") || 
                                                     queryFields.containsValue("db_instance") ||  queryFields.containsValue("asm_instance") || 
                                                     queryFields.containsValue("mgmtdb_instance") )
                                                {
                                                  // keyName names the field that identifies the
                                                  // resource: filesystem for disks, interface for
                                                  // networks, db_unique_name for database and mgmtdb
                                                  // instances, and oracle_sid for ASM.
                                                  String keyName = "";
                                                  String dbnodeData_type="server_resource";
                                                  String dbData_type=(String)queryFields.get("data_type");
                                                  if ( queryFields.containsValue("server_disk")) {
                                                    keyName="filesystem";
                                                  } else if ( queryFields.containsValue("server_network"))  {
                                                    keyName="interface";
                                                  } else if (( queryFields.containsValue("db_instance"))  || (queryFields.containsValue("mgmtdb_instance")) ) {
                                                    keyName="db_unique_name";
                                                  } else if ( queryFields.containsValue("asm_instance"))  {
                                                    keyName="oracle_sid";
                                                  }
                                  
                                                  // dbNode, or dbInstance, check for existance in Index
                                                  HashMap queryFields_server = new HashMap<String, String>();
                                                  HashMap indexFields = new HashMap<String, String>();
                                  
                                                  queryFields_server.put("data_type", dbnodeData_type);
                                                  queryFields_server.put("resource_data_type", dbData_type);
                                                  queryFields_server.put("hostname", queryFields.get("hostname"));
                                                  queryFields_server.put("keyname", keyName);
                                                  queryFields_server.put("keyvalue", queryFields.get(keyName));
                                  
                                                  Output.printTrace("TFADbUtlThread queryFields : "+queryFields_server.entrySet(), 3);
                                  
                                                  // The same map is queried three times with only the
                                                  // status changed. An enabled or disabled entry means
                                                  // the resource is already tracked; an unavailable
                                                  // entry is deleted and marks that the resource came
                                                  // back.
                                                  boolean existing_status = false;
                                                  boolean unavailable_restored = false;
                                                  // check for an enabled status
                                                  queryFields_server.put("status", "enabled");
                                                  if (TFADbUtlHelper.existsIndexEntry(queryFields_server)) {
                                                    existing_status = true;
                                                  }
                                                  // check for an disabled status 
                                                  queryFields_server.put("status", "disabled");
                                                  if (TFADbUtlHelper.existsIndexEntry(queryFields_server)) { 
                                                    existing_status = true;
                                                  }
                                                  //  check for an existing unavailable status record
                                                  queryFields_server.put("status", "unavailable");
                                                  if (TFADbUtlHelper.existsIndexEntry(queryFields_server)) {
                                                    unavailable_restored = true;
                                                    // remove old unavailable status record
                                                    TFADbUtlHelper.deleteDocument(queryFields_server);
                                                    Output.printTrace("TFADbUtlThread deleted unavailable entry as resource is now re enabled, keyname: " + (String)queryFields.get(keyName), 3);
                                                  }
                                                   
                                                  // Only an untracked resource gets a new entry and a
                                                  // score update. A resource with both an unavailable
                                                  // and an enabled entry loses the unavailable one but
                                                  // gets no score change.
                                                  if (existing_status){
                                                    // dbNode already placed in index
                                                    Output.printTrace("TFADbUtlThread index entry found for " + (String)queryFields.get(keyName), 3);
                                                  } else {
                                                    Output.printTrace("TFADbUtlThread index entry does not exists for " + (String)queryFields.get(keyName), 3);
                                                     indexFields.put("data_type", dbnodeData_type);
                                                     indexFields.put("resource_data_type", dbData_type);
                                                     indexFields.put("hostname", queryFields.get("hostname"));
                                                     indexFields.put("keyname", keyName);
                                                     indexFields.put("keyvalue", queryFields.get(keyName));
                                                     indexFields.put("status", "enabled"); //by default
                                                     // The new tracking entry is always stored with
                                                     // status enabled.
                                                     TFADbUtlHelper.indexFields(indexFields);
                                  
                                                     // initial current score
                                                     int currscore = 0;
                                                     // first time entry 
                                                     String operation = "insert"; 
                                                     String paramName = ""; 
                                  
                                                     // insert_re marks a resource that was unavailable
                                                     // before; insert marks its first appearance.
                                                     if (unavailable_restored){
                                                       // If an unavailable entry was deleted then this resource has been re-enabled
                                                       // Add or increment its current score
                                                       operation = "insert_re";
                                                     }
                                  
                                                     String parent_data_type=dbData_type;
                                                     // Scores by type: disk 10, network 20, database or
                                                     // mgmtdb instance 50, ASM 70; any other type keeps
                                                     // 0.
                                                     if (dbData_type.equalsIgnoreCase("server_disk")) {
                                                        currscore=10;
                                                     } else if (dbData_type.equalsIgnoreCase("server_network")) {
                                                        currscore=20;
                                                     } else if (dbData_type.equalsIgnoreCase("db_instance") || (dbData_type.equalsIgnoreCase("mgmtdb_instance"))) {
                                                        currscore=50;
                                                     } else if (dbData_type.equalsIgnoreCase("asm_instance")) {
                                                        currscore=70;
                                                     } 
                                                     String hostname=(String)queryFields.get("hostname"); 
                    
                                                     // Walks a chain of score names: start at
                                                     // "<type>_currscore", call updateCurrScore for it,
                                                     // then move to the name Global.dbUtlScoreHash gives
                                                     // for it, until that name is "done". Example: a disk
                                                     // passes 10 for "server_disk_currscore" and then for
                                                     // each linked name. The chain must end in "done".
                                                     parent_data_type = parent_data_type + "_currscore"; 
                                  
                                                     while (!parent_data_type.equalsIgnoreCase("done")) {
                                                       TFADbUtlHelper.updateCurrScore(hostname, operation, currscore, parent_data_type, paramName);
                                                       parent_data_type=Global.dbUtlScoreHash.get(parent_data_type);
                                                     }
                                                  }
                                                }
                                                // check record and add to index if necessary
                                                if (inCache == true) {
                                  
                                                  // The shared indexer is created on first use under
                                                  // outputDir/index. Its writer is reopened if it
                                                  // exists but is closed; a null writer is left as is
                                                  // before indexFields runs.
                                                  if (IndexGlobals.dataIndexer == null) {
                                                    String indexDir = Properties.outputDir + File.separator + "index";
                                                    IndexGlobals.dataIndexer = new TFAIndexer(indexDir);
                                                  }
                                                  if ((IndexGlobals.dataIndexer.getWriter() != null)) {
                                                    if (!(IndexGlobals.dataIndexer.getWriter().isOpen())) {
                                                      IndexGlobals.dataIndexer.setIndexWriter();
                                                    }
                                                  }
                                                  TFADbUtlHelper.indexFields(queryFields);
                                                  Output.printTrace("TFADbUtlThread, indexed record : " + record, 3);  
                                  
                                                } else {
                                                  Output.printTrace("TFADbUtlThread, record already exists : " + record, 3);  
                                                }
                                              } else {
                                                Output.printTrace("TFADbUtlThread, not a valid json record : " + record, 3);  
                                              }
                                            }
                                          }
                                          Output.printTrace("TFADbUtlThread, line : " + line, 3);  
                                        }
                                        Output.printTrace("TFADbUtlThread, jsonFile : " + jsonFile, 3);  
                                        try {
                                          Files.deleteIfExists((new File(jsonFile)).toPath());
                                        } catch (Exception e) { /* ignore */ }
                                      }
                              
                                        // After every client has run, the last run is stored
                                        // again, so the next due time counts from the end of the
                                        // whole run.
                                        Date rightNow = new Date();
                              
                                        if(!DbManager.getInstance().isEnvironmentValid()) {
                                          LogFile.writeLog("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                                          return;
                                        }
                              
                                        TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(entityType, categoryId, commandId, frequencyId, purgeTimeId, rightNow);
                                  } else {
                                       Output.printTrace("TFADbUtlThread, null - trying next tfaDbUtlScheduleList element for ("+categoryId+":"+commandId+")", 3);
                                      // Skipped without updating the last run, so a missing
                                      // profile is tried again on every tick once the entry is
                                      // due.
                                      continue;
                                  }
                             } 
                         }
                      }
                      // Runs only when the mode was on at the start of the tick. It sets the flag
                      // to false and empties both globals, so the next tick goes back to
                      // interval-based runs.
                      if (genJsonNowTick) {
                        setGenJsonNow(false);
                        Global.setTfaDbUtlThreadCat("");
                        Global.setTfaDbUtlThreadCmd("");
                        Output.printTrace("TFADbUtlThread disable genJsonNow, Global.tfaDbUtlThreadCat = " + Global.getTfaDbUtlThreadCat(), 3);
                        Output.printTrace("TFADbUtlThread disable genJsonNow, Global.tfaDbUtlThreadCmd = " + Global.getTfaDbUtlThreadCmd(), 3);
                        Output.printTrace("TFADbUtlThread disable genJsonNow, genJsonNow = " + isGenJsonNow(), 3);
                        Output.printTrace("TFADbUtlThread genJsonNow disabling the generation of JSON records for (" + Global.getTfaDbUtlThreadCat() + "," +  Global.getTfaDbUtlThreadCmd() + ").", 3);
                      }
                  } catch (DatabaseException e) {
                      Output.printTrace("Caught DatabaseException in TFADbUtlThread", 3);
                      this.stopThread = true;
                  }
                  Thread.sleep(tickerSleepMs);
                  Output.printTrace("TFADbUtlThread Ticker end", 3);
          } catch (InterruptedException e) {
              Output.printTrace("Caught Interrupt Signal in TFADbUtlThread", 3);
              Output.printTrace("TFADbUtlThread InterruptedException, Global.tfaDbUtlThreadCat = " + Global.getTfaDbUtlThreadCat(), 3);
              Output.printTrace("TFADbUtlThread InterruptedException, Global.tfaDbUtlThreadCmd = " + Global.getTfaDbUtlThreadCmd(), 3);
              Output.printTrace("TFADbUtlThread InterruptedException, genJsonNow = " + isGenJsonNow(), 3);
              this.stopThread = true;
          } catch (Exception e) {
              // Exceptions with a null message, such as NullPointerException, are logged by type,
              // and they still stop the thread.
              if ( e.getMessage() != null ) {
                Output.print("Exception in TFADbUtlThread : " + e.getMessage());

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String sStackTrace = sw.toString(); // stack trace
                Output.printTrace("TFADbUtlScoreThread stacktrace " + sStackTrace, 3);
              } else {
                Output.print("Exception in TFADbUtlThread : " + e);
              }
              this.stopThread = true;
          }
       }
    }
  
    /**
     * Only sets the flag; a thread that is sleeping keeps sleeping until the sleep ends, and only
     * an interrupt wakes it early.
     */
    public void stopThread() {
        this.stopThread = true;
    }
  
    /**
     * Value is in seconds and must not be negative, because Thread.sleep rejects a negative time;
     * the action waits sleep freq*1000 ms.
     */
    public void setFreq(int freq) {
         this.freq = freq;
    }   

    /**
     * Setting true makes the next tick run matching entries at once; run() sets it back to false
     * after such a tick.
     */
    public void setGenJsonNow(boolean genJsonNow) {
        this.genJsonNow = genJsonNow;
    }   

    public boolean isGenJsonNow() {
          return this.genJsonNow;
    }

    public int getFreq() {
        return this.freq;
    }   
  
    /**
     * Overwritten at the start of every tick.
     */
    public void setLastRun(Date lastRun) {
          this.lastRun = lastRun;
    }
  
    public Date getLastRun() {
          return this.lastRun;
    }


    /**
     * Starts one standalone instance; its run() returns at once if DbManager reports an invalid
     * environment.
     */
    public static void main(String[] args) {
        TFADbUtlThread aThread = new TFADbUtlThread();
        aThread.start();
    }
}
