/*
 * Subscribes to cluster events through a native client and polls for them on its thread until the
 * connection drops or the thread is interrupted. Each event goes to handleEvent, which acts only
 * on CHA incident state changes. For those, it keeps the shared set Global.chaAbnormalEvents of
 * open incidents, keyed by problem key plus host name, and prints the incident text looked up from
 * the CHA message bundle. On the host named in the event, the incident can also lead to an email
 * through Notification. If auto-collect is on, an ABNORMAL incident is also stored as a critical
 * event and added to Global's critical event list.
 */
package oracle.rat.tfa;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.cha.resources.diag.ChaDiagnosisMsg;
import oracle.cha.resources.diag.ChaDiagnosisMsgKey;
import oracle.clsce.ClusterEvents;
import oracle.clsce.ClusterEventsException;
import oracle.clsce.Event;
import oracle.clsce.EventHandler;
import oracle.clsce.impl.ClusterEventsNative;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Output;

/**
 * The class serves both as the polling thread and as the event handler; tfaEventViewer creates a
 * second instance to receive callbacks, so the diagMsg and printfac used in handleEvent belong to
 * that instance.
 */
public class ClusterEventViewer extends Thread implements EventHandler
{
  private static final int WAIT_MS = 60000;
  private static boolean callback = false;
  /**
   * Event type that handleEvent treats as a shutdown request, returning without any processing.
   */
  private static final String EXIT_TYPE = "EONS_TEST_QUIT";
  /**
   * Message bundle that turns CHA problem, description, cause and action keys into display text.
   */
  private ChaDiagnosisMsg diagMsg = new ChaDiagnosisMsg();
  /**
   * Trace facility name passed to Output.printTrace for the CHA event messages.
   */
  private String printfac = "SCAN";
  public ClusterEventViewer()
  {
  }

  public void run()
  {
    LogFile.writeLog("Started Cluster Event Viewer Thread...");
    try{
      // Any exception from subscribing or polling ends the thread after a single level 1 trace;
      // the exception itself is not logged.
      tfaEventViewer();
    }catch (Exception e)
    {
      Output.printTrace("Failed to start Cluster Event Viewer",1);
    }
  }

  @SuppressWarnings("unused")
  public static void tfaEventViewer() throws Exception
  {
    boolean connected = true;
    ClusterEvents interp = null;
    int flags = 0;
    String filter = "";
    EventHandler handler = new ClusterEventViewer();

    try
    {
      // subscribe registers the separate handler instance created above; a ClusterEventsException
      // from creating the client or subscribing is traced and not rethrown.
      interp = (ClusterEvents) new ClusterEventsNative(0);
      interp.subscribe(filter, handler, flags);
    } catch (ClusterEventsException ex){
      Output.printTrace("Error: " +  ex.getMessage(),1);
    }

    if (!callback)
    {
      try
      {
        // Each pass calls waitEvent(100), then sleeps 500 ms, then checks the connection; the loop
        // exits only when the client reports it is no longer connected, and the code then falls
        // through to the final unsubscribe.
        while(connected)
        {
          interp.waitEvent(100);
          Thread.sleep(500);
          if (!interp.isConnected())
          {
            Output.printTrace("Connection to ONS lost - CRS May be down",1);
            connected = false;
          }
        }
      }
      catch (InterruptedException e)
      {
        Output.printTrace("Thread  Interrupted",1);
        int i = 0;
        // Unsubscribes before returning, so an interrupt does not leave the subscription open.
        interp.unsubscribe();
        // Returning here skips the second unsubscribe call at the end of the method.
        return;
      }
    }
    Output.printTrace("Unsubscribe from ONS",1);
    interp.unsubscribe();
  }

  /**
   * Called for each received event; nonzero flags or the shutdown type make it return at once, and
   * any type other than CHA_INCIDENT_STATE_CHANGE is only traced.
   */
  public void handleEvent(Event event, int flags)
  {
    String problem = "";
    String problem_key = "";
    String description = "";
    String cause = "";
    String action = "";
    String instance_name = "";
    String monitoring_group_key = "";
    String state = "";
    String step = "";
    String id = "";

    if (0 != flags)
    {
      return;
    }

    // Check for our special type which indicates that we've been asked to shut down.
    if (event.getType().equals(EXIT_TYPE))
    {
      Output.printTrace("Got shutdown event",1);
      return;
    }

    // Trimmed local host name, later compared case-insensitively with the event's HOST_NAME to
    // decide whether this node mails and collects.
    String host = new Host().getHostname().trim();
    Date date = null;
    Output.printTrace("EVENT TYPE" + event.getType(), 3);

    if (event.getType().contentEquals("CHA_INCIDENT_STATE_CHANGE"))
    {
        Map<String, String> dataMap = event.getDataMap();
        Output.printTrace("Event Line:: " + dataMap, printfac,3);

        problem_key = dataMap.get("PROBLEM_KEY");
        String targetName = dataMap.get("TARGET_NAME");
        String targetType = dataMap.get("TARGET_TYPE");
        String hostName = dataMap.get("HOST_NAME");
        String timestamp = dataMap.get("TIMESTAMP");
        String instanceName = dataMap.get("INSTANCE_NAME");
        // The incident key joins problem key and host name, so a problem key K on host node1 gives
        // Knode1, and the same problem on two hosts is tracked as two incidents.
        String currETInstance=problem_key + hostName;
        String thisETInstance= currETInstance;

        // The problem key yields companion keys for description, cause and action, and each key is
        // resolved to text through diagMsg.
        ChaDiagnosisMsgKey key = ChaDiagnosisMsgKey.valueOf(problem_key);

        // Get probelm's description, cause, action keys
        ChaDiagnosisMsgKey deskey = key.getDescription();
        ChaDiagnosisMsgKey causekey = key.getCause();
        ChaDiagnosisMsgKey actionkey = key.getAction();

        // Retrieve the strings
        String problemVal = diagMsg.getString(key.toString());
        String descriptionVal = diagMsg.getString(deskey.toString());
        String causeVal = diagMsg.getString(causekey.toString());
        String actionVal = diagMsg.getString(actionkey.toString());

        String currState = dataMap.get("STATE");

        // A NORMAL state for an incident not in the set is only traced, so nothing is printed,
        // mailed or stored for it.
        if(!Global.chaAbnormalEvents.contains(thisETInstance) && currState.equalsIgnoreCase("NORMAL"))
        {
          Output.printTrace("NORMAL Event received but no ABORMAL event to CLEAR",printfac,3);
        }
        else
        {
          if(Global.chaAbnormalEvents.contains(thisETInstance) && currState.equalsIgnoreCase("NORMAL"))
          {
            // The entry is removed here, and the check below does not add it back for a NORMAL
            // state, so the incident is cleared from the list.
            Global.chaAbnormalEvents.remove(thisETInstance);
            Output.printTrace("ABNORMAL Event removed from List due to event CLEAR" + thisETInstance,printfac,3);
          }
          // A repeated ABNORMAL state is only traced as a duplicate here, but it still goes on to
          // the printing, mail and collection steps below. A NORMAL state that cleared an incident
          // above also reaches those steps, so the clearing is reported.
          if(Global.chaAbnormalEvents.contains(thisETInstance) && currState.equalsIgnoreCase("ABNORMAL"))
          {
            Output.printTrace("Duplicate ABNORMAL Event received" + thisETInstance,printfac,3);
          }
          else if(!currState.equalsIgnoreCase("NORMAL"))
          {
            // Reached for new ABNORMAL events; NORMAL events are not added back.
            Global.chaAbnormalEvents.add(thisETInstance);
            Output.printTrace("Added ABNORMAL Event received to List" + thisETInstance,printfac,3);
          }

          Output.printTrace("+++++++ CHA EVENT ++++++++",printfac,3);
          Output.printTrace("Time        : " + timestamp,printfac,3);
          Output.printTrace("Target      : " + targetName,printfac,3);
          Output.printTrace("Problem Key : " + problem_key,printfac,3);
          Output.printTrace("Problem     : " + problemVal,printfac,3);
          Output.printTrace("Description : " + descriptionVal,printfac,3);
          Output.printTrace("Cause       : " + causeVal,printfac,3);
          Output.printTrace("Action      : " + actionVal,printfac,3);
          Output.printTrace("State       : " + currState,printfac,3);
          Output.printTrace("++++++++++++++++++++++++++",printfac,3);

          // Only the node named in HOST_NAME mails and records the incident; every other node only
          // prints it.
          if(host.equalsIgnoreCase(hostName))
          {

            Date chaHandlingDate = null;
            try
            {
              // TIMESTAMP is parsed as yyyy-MM-dd HH:mm:ss in the default time zone; a value in
              // any other form falls back to the current time.
              SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              chaHandlingDate = sdf.parse(dataMap.get("TIMESTAMP"));
            }
            catch (ParseException e)
            {
              Output.printTrace("Bad Date",printfac,3);
              chaHandlingDate = new Date();
            }

            String database = "";
            // Only a target of type database fills the database field; for any other target type
            // it stays empty.
            if (targetType.equalsIgnoreCase("database"))
            {
              database = targetName;
            }

            String reason = "CHA Event " + problemVal + " Raised on " + hostName;

            String eventJsonString = "{\"data_type\": \"event\","+
                                      "\"hostname\": \"" + hostName + "\"," +
                                      "\"timestamp\": \"" + chaHandlingDate + "\"," +
                                      "\"event_id\": \"" +  "CHAEVT" + "\"," +
                                      "\"name\": \"" + problem_key  + "\"," +
                                      "\"content\": \"" +  reason  + "\"," +
                                      "\"source\": \"CHAEVT\"," +
                                      "\"source_path\": \"\"," +
                                      "\"source_type\": \"CHAEVT\"," +
                                      "\"component\": \"CHA\"," +
                                      "\"database\": \"" +  database  + "\"," +
                                      "\"instance\": \"" + instanceName + "\"," +
                                      "\"alertlevel\": \"0\"}";

            // The notification and auto-collect settings are checked independently, so an incident
            // can be mailed, collected, both or neither.
            if (Global.isChaNotification()){
                Output.printTrace("Sending email for CHA Event", printfac, 3);
                sendEmail(chaHandlingDate, problemVal, descriptionVal, causeVal, actionVal, dataMap.get("STATE"), hostName, targetName, targetType, instanceName);
            }
            else {
                Output.printTrace("Not Sending email for CHA Event - Notification Disabled", printfac,3);
            }
            if (Global.isChaAutoCollect())
            {
                // contentEquals is case-sensitive, unlike the equalsIgnoreCase checks above, so
                // only the exact text ABNORMAL creates a critical event, and a cleared incident
                // never does.
                if (dataMap.get("STATE").contentEquals("ABNORMAL"))
                {
                    Output.printTrace("setting up Critical Event for CHA Event", printfac, 3);
                    // Adding as a critical event to automatically start diagcollect
                    addCriticalEvent(chaHandlingDate, dataMap);
                }
            }
            else {
                Output.printTrace("Not setting up Critical Event for CHA Event " + problemVal + "- CHA Autocollect disabled",  printfac, 1);
            }
          }
          else {
            Output.printTrace("++++ CHA Event from " + hostName + " Not " + host + " ++++", printfac, 3);
          }
        }
    }
    else {
      Output.printTrace("++++ Not CHA Event ++++", printfac, 3);
    }
  }

  /**
   * Looks up an event map entry keyed by the timestamp, the literal CHA_EVENT and the data map's
   * string form. A new entry is stored with notify off. An existing one is stored again with
   * notify on. In both cases the entry is non-clusterwide and is added to Global's critical
   * events.
   */
  private void addCriticalEvent(Date date, Map<String, String> dataMap)
  {
    EventMapKey eventMapKey;
    EventMapEntity eventMapEntity = null;
    List<String> groupNames = null;

    eventMapKey = new EventMapKey(date, "CHA_EVENT", dataMap.toString(), "CHA_EVENT");
    eventMapEntity = new EventMapDA().pIdx.get(eventMapKey);

    if (eventMapEntity == null)
    {
      eventMapEntity = new EventMapEntity(date, dataMap.toString(), "CHA_EVENT", 0, 0, "CHA_EVENT", groupNames);
      Output.printTrace("SearchString " + "CHA_EVENT", printfac, 3);
      Output.printTrace("Adding critical event to criticalEvents at : " + eventMapEntity.getTimestamp() + ":" + dataMap.toString(), 1);
      Output.printTrace("Storing eventMapEntity", printfac, 3);
      eventMapEntity.setNotify(false);
      eventMapEntity.setClusterwide(false);
      eventMapEntity.store();
      Global.addToCriticalEvents(eventMapEntity);
    }
    else
    {
      Output.printTrace("eventMapEntity already exists in BDB", printfac, 3);
      Output.printTrace("SearchString " + "CHA_EVENT", printfac, 3);
      Output.printTrace("Adding critical event to criticalEvents at : " + eventMapEntity.getTimestamp() + ":" + dataMap.toString() + ":" + "CHA_EVENT", 1);
      eventMapEntity.setNotify(true);
      eventMapEntity.setClusterwide(false);
      eventMapEntity.store();
      Global.addToCriticalEvents(eventMapEntity);
    }
  }

  /**
   * Builds a subject and body from the state and target type, then starts a Notification to the
   * address registered under chatfa in Global.userAddresses. When no address is registered, only a
   * trace is written. Any exception is printed and swallowed, so a mail failure never reaches
   * handleEvent.
   */
  private void sendEmail(Date date, String eventName, String description, String cause, String action, String state, String hostName, String targetName, String targetType, String instanceName)
  {
    String subject="";
    String body="";
    try
    {
      // Only the exact state ABNORMAL gets the detected wording; any other state gets the cleared
      // wording.
      if (state.contentEquals("ABNORMAL")) {
      subject = "TFA CHA Event " + eventName + " on " + hostName;
      body = "At " + date.toString() + " Oracle Cluster Health Analyzer detected " + eventName +
                  " on host " + hostName + "\n";
      }
      else {
      subject = "TFA CHA Event " + eventName + " Cleared on " + hostName;
      body = "At " + date.toString() + " Oracle Cluster Health Analyzer cleared " + eventName +
                  " on host " + hostName + "\n";
      }

      // A clusterware target is named as the cluster; any other target type is reported as a
      // database and instance.
      if (targetType.equalsIgnoreCase("clusterware"))
      {
        body += "Cluster: " + targetName + "\n\n";
      }
      else
      {
        body += "Database: " + targetName + " Instance: " + instanceName + "\n\n";
      }
      body += "CHA Problem Description : " + description + "\n\n";
      body += "CHA Problem Cause : " + cause + "\n\n";
      body += "CHA Problem Action : " + action + "\n\n";

      String mailID = Global.userAddresses.get("chatfa");
      LogFile.writeLog("CHA EVT: chatfa  User Address: " + mailID);
      if (mailID != null)
      {
        Output.printTrace("Sending Mail to " + mailID + " subject " + subject, 1);
        new Notification("tfa", mailID, null, null, subject, body).start();
      }
      else
      {
        Output.printTrace("Mail Address not set for subject " + subject, 1);
      }
    }
    catch (Exception e)
    {
      Output.print("Exception while sending a mail : " + e.getMessage());
      e.printStackTrace();
    }
  }

}
