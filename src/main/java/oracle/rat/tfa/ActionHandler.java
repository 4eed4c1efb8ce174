/*
 * Polls the entity store every two seconds for Action records whose status is REQUESTED and
 * carries each one out according to its name. The run loop snapshots all actions in a short
 * read-uncommitted transaction, then handles them outside it. Long jobs such as inventories,
 * diagnostic collections and on-demand scans run on worker threads held in a ten-slot array that
 * getThreadSlot fills. Real-time scanner start and stop, repository changes and the loading of the
 * dbutl XML catalogs into Global maps happen inline. Collection processing is sent to the receiver
 * over an authenticated SSL socket by sendMessageToReceiverFromRoot. An interrupt ends the loop
 * and interrupts every tracked worker, and offline mode runs a single pass.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//
// Main program for processing new Actions
//
public class ActionHandler implements Runnable {

	/**
	 * Fixed number of worker slots (10); this field must stay declared above ActionThreads,
	 * because field initializers run in textual order and a null here would fail on unboxing when
	 * the array is sized.
	 */
	private Integer numthreads = new Integer(10);
	/**
	 * Slot table of worker threads. A null or TERMINATED entry is free for reuse, and
	 * interruptAllThreads walks the whole table on shutdown.
	 */
	private Thread [] ActionThreads = new Thread [numthreads];


	/**
	 * Main polling loop: each pass reads every Action, handles the REQUESTED ones in cursor order,
	 * sleeps 2 seconds, then checks for an interrupt. It exits on interrupt, after one pass in
	 * offline mode, or never starts if the database environment is invalid.
	 */
	@Override
	public void run() {

		// Keeps the polling loop running until interrupted
		boolean loop = true;
		// CursorConfig to avoid locking database
		CursorConfig cursorConfig = new CursorConfig();
		// Read-uncommitted lets the cursor read actions without taking locks that would block
		// writers storing action status changes.
		cursorConfig.setReadUncommitted(true);

		// Get the Action Index
		PrimaryIndex<ActionKey, Action> actionIndex = DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class, Action.class);
		
		Output.printTrace("ActionHandler Thread Started", new Integer(3));
		// If all is ok with the Env, set loop to true
		if (DbManager.getInstance().isEnvironmentValid()) {
			// The loop runs only when the DbManager reports a valid environment.
			loop = true;
		} else {
			// With an invalid environment the while loop is skipped and run returns immediately,
			// so no actions are ever processed by this thread.
			loop = false;
		}
	    
		// Loop forever, looking for a new Action to process
		while (loop) {

			// Start our transaction
			Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			// Get a cursor
			EntityCursor<Action> cursor = actionIndex.entities(txn, cursorConfig);
			// Create an ArrayList To Store all Action Entities
			List<Action> myActions = new ArrayList<Action>();

			// The whole action set is copied into a list so the cursor and transaction can be
			// released before any slow work or status update starts.
			try {
				// Queue up all our Action Elements
				for (Action an_action : cursor) {
					// Every action is copied here regardless of status; filtering on REQUESTED
					// happens later in the processing loop.
					myActions.add(an_action);
				}
				
				// Close the Cursor
				cursor.close();
				cursor = null;
				// Commit the Transaction
				txn.commit();
				// Setting cursor and txn to null after a clean close and commit tells the finally
				// block there is nothing left to release.
				txn = null;
				
			} catch (Exception e) {
				Output.printTrace("Exception while reading Action entities in ActionHandler : " + e.getMessage(), new Integer(1));
				e.printStackTrace();
			}
			finally {
				// Reached with a non-null cursor only when iteration threw, so the cursor is
				// closed here before the transaction is aborted.
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				if (txn != null) {
					// Aborts only an uncommitted transaction; a failed read leaves myActions
					// partly filled, and those entries are still processed below.
					txn.abort();
					txn = null;
				}
			}

			// All Actions have been read out of the DB and loaded into the 
			// ArrayList "myActions"
			try {

				// Processing runs outside any transaction; each status change is written through
				// the action's own store call.
				for (int idx=0; idx<myActions.size(); idx++) {
					Action an_action = myActions.get(idx);
					// Only REQUESTED actions are handled. Once the RUNNING status is stored, a
					// later poll no longer matches the same action.
					if (an_action.getActionStatus().equalsIgnoreCase("REQUESTED")) {
						Output.printTrace("Action to process - " + an_action.getActionName(), new Integer(3));
						// Take action based on Action Name
						if (an_action.getActionName().trim().equalsIgnoreCase("runinventory")) {
							// Run an Inventory
							// Get a Thread
							int thread = getThreadSlot();
							// getThreadSlot blocks, re-checking every 5 seconds, until a slot is
							// free, so this poll can stall while all ten workers are busy.
							Output.printTrace("Return from getThread for new Inventory Run " + thread, new Integer(3));
							if (thread != -1) {
								try {
									// RUNNING is stored before the worker starts, so a later poll
									// does not launch the same inventory twice.
									an_action.setActionStatus("RUNNING");
									an_action.store();

									Output.printTrace("ActionClient : " + an_action.getActionRequestClient(), new Integer(3));
									Output.printTrace("ActionArgs :" + an_action.getActionRequestArgs(), new Integer(3));

									TFAInventoryManager inventoryManager = new TFAInventoryManager(an_action);

									Thread inventoryThread = new Thread(inventoryManager, "InventoryThread");
									// Only a run with no arguments or exactly "-c" is registered
									// as the global inventory thread; runs with other arguments
									// are tracked only in the slot table.
									if (an_action.getActionRequestArgs() == null || an_action.getActionRequestArgs().trim().equals("-c")) {
										Global.inventoryManagerThread = inventoryManager;
										Global.inventoryThread = inventoryThread;
										Output.printTrace("Setting InventoryThread in Global", new Integer(3));
									}
									inventoryThread.start();
									// Recording the thread in the slot keeps that slot busy until
									// the thread terminates and lets interruptAllThreads reach it.
									ActionThreads[thread] = inventoryThread;
									Output.printTrace("Started Thread for new Inventory Run", new Integer(3));
									
									// If in offlineMode join on this Thread
									if (Global.offlineMode) {
										// In offline mode the handler waits for the inventory to
										// finish, because the outer loop ends after this single
										// pass.
										inventoryThread.join();
									}

								} catch (Exception e) {
									e.printStackTrace();
									// Any exception while launching marks the action failed and
									// stores it, so it is not retried as REQUESTED.
									an_action.setActionFailed("Exception occurred");
									an_action.store();					
								}
							}
						} else if (an_action.getActionName().equalsIgnoreCase("startrtscan")) {
							// Start/Restart realtime scanner
							Output.printTrace("Starting/Restarting the Real Time Scanner", new Integer(3));
							// Starts or restarts the real-time scanner inline, with no slot used;
							// the action is stored once as RUNNING and again at the end with its
							// outcome.
							an_action.setActionStatus("RUNNING");
							an_action.store();

							// Get the Current Thread
							TFAScanningMainRT scanThread = Global.getRtScanThread();

							// Check to make sure the Thread is not still started
							if (Global.rtScanRunning) {
								// If this is a restart, stop the Thread safely
								Output.printTrace("Waiting for scanThread to stop by.... " + an_action.getActionRequestClient(), new Integer(3));
								// Stop
								scanThread.stopRTScanner();

								// Polls up to 30 times (kount 1 through 30) at 2-second intervals,
								// so the wait for the old scanner to exit is about 60 seconds at
								// most.
								Integer kount = new Integer(1);
								while (scanThread.isAlive() && kount.intValue() < 31) {
									Output.printTrace("Waiting for RT Scan Thread to Quit " + kount + "times", new Integer(3));
									// An interrupt during this sleep jumps to the outer
									// InterruptedException handler, which ends the whole
									// ActionHandler loop.
									Thread.sleep(2000);
									kount++;
								}
							}

							// Check if the Thread is Alive still, if so, do not restart
							if (scanThread != null && scanThread.isAlive()) {
								// Log and do not restart
								an_action.setActionFailed("Unable to Stop RT Thread in a timely fashion");
								// A scanner still alive after the wait is left running, and no
								// second scanner is started beside it.
								Output.printTrace("Failed to Start/Restart Thread for RT Scanner - Cannot stop Thread", new Integer(2));
							} else {
								// Create a new Scan Thread
								scanThread = new TFAScanningMainRT();

								// Start it
								scanThread.start();
								
								// Set it as current
								Global.setRtScanThread(scanThread);
								// The new thread is published in Global and the running flag is
								// set, so a later stop or restart and the runodscan guard see it.
								Global.setRtScanRunning(true);

								Output.printTrace("Started/Restarted Thread for RT Scanner", new Integer(3));
								Output.printTrace("Started/Restarted RT Scanner for .... " + an_action.getActionRequestClient(), new Integer(3));

								// Completion is set only on the path where the new scanner was
								// started.
								an_action.setActionComplete();
							}

							// Stores whichever outcome was set, failed or complete, in one write.
							an_action.store();
						} else if (an_action.getActionName().equalsIgnoreCase("stoprtscan")) {
							// Stop realtime scanner
							Output.printTrace("Stopping the Real Time Scanner", new Integer(3));
							// Stops the real-time scanner inline, using the same stop-and-wait
							// pattern as the restart branch.
							an_action.setActionStatus("RUNNING");
							an_action.store();

							// Get the Current Thread
							TFAScanningMainRT scanThread = Global.getRtScanThread();

							// If the scanner is running, stop the Thread safely
							if (Global.rtScanRunning) {
								Output.printTrace("Waiting for scanThread to stop....", new Integer(3));
								// Stop
								scanThread.stopRTScanner();

								// Same bounded wait: up to 30 checks, 2 seconds apart, about 60
								// seconds in all.
								Integer kount = new Integer(1);
								while (scanThread.isAlive() && kount.intValue() < 31) {
									Output.printTrace("Waiting for RT Scan Thread to Quit " + kount + "times", new Integer(3));
									Thread.sleep(2000);
									kount++;
								}
							}

							// Check if the Thread is Alive still
							if (scanThread != null && scanThread.isAlive()) {
								// The running flag is left unchanged when the thread would not
								// stop, so Global still reports the scanner as active.
								an_action.setActionFailed("Unable to Stop RT Thread in a timely fashion");
								Output.printTrace("Failed to Stop Thread for RT Scanner - Cannot stop Thread", new Integer(2));
							} else {
								// set Global
								Global.setRtScanRunning(false);
								Output.printTrace("Stopped Thread for RT Scanner", new Integer(3));
								Output.printTrace("Stopped RT Scanner for ... " + an_action.getActionRequestClient(), new Integer(3));

								an_action.setActionComplete();
							}

							// Persists the failed or complete result set above.
							an_action.store();
						} else if (an_action.getActionName().equalsIgnoreCase("donebuildingremotezip")) {
							// transfer remote collection back to receiver end
							Output.printTrace("Will collect remote zip now...", new Integer(3));
							// Pulls a finished remote collection back to this end on its own
							// thread.
							an_action.setActionStatus("RUNNING");
							an_action.store();
							
							DoZipTransfer ztReq = new DoZipTransfer(an_action);
							Thread transferThread = new Thread(ztReq, "ZipTransferThread");
							// The transfer thread is not put in ActionThreads, so it uses no slot
							// and interruptAllThreads does not reach it.
							transferThread.start();
							Output.printTrace("Started Thread for new Zip Transfer Run", new Integer(3));
						} else if (an_action.getActionName().equalsIgnoreCase("changerepositorysize") ||
								an_action.getActionName().equalsIgnoreCase("changerepositorydir")) {

							String optionArgs = an_action.getActionRequestArgs();
							Output.printTrace("Arguments for change repository : " + optionArgs, new Integer(3));
							an_action.setActionStatus("RUNNING");
							an_action.store();

							// Arguments are expected as "<directory> <size>" separated by one
							// space; a missing size makes parts[1] throw, which the outer catch
							// logs.
							String[] parts = optionArgs.split(" ");
							String directory = parts[0];

							// The literal CURRENT keeps the repository's present directory, for
							// example "CURRENT 2048" changes only the size to 2048.
							if (parts[0].equalsIgnoreCase("CURRENT")) {
								directory = RepositoryManager.getInstance().getDirectory();
							}

							// The size must parse as a long; a non-numeric value throws
							// NumberFormatException to the outer handler, leaving the action at
							// RUNNING.
							Long size = new Long(parts[1]);
							RepositoryManager.getInstance().changeRepository(directory, size.longValue());

							// Both changerepositorysize and changerepositorydir take this same
							// path, and either can change directory and size together.
							an_action.setActionComplete();
							an_action.store();
						} else if (an_action.getActionName().equalsIgnoreCase("startdiagcollection")) {
							// Run an Diagnostic Collection

							Output.printTrace("Action to Process : startdiagcollection", new Integer(3));
							// Raw arguments, read before a slot is taken, are used below to derive
							// the collection id.
							String optStr = an_action.getActionRequestArgs();

							// Get a Thread
							int thread = getThreadSlot();
							Output.printTrace("Return from getThread for new DiagCollection run " + thread, new Integer(3));
							if (thread != -1) {
								try {
									an_action.setActionStatus("RUNNING");
									an_action.store();

									// Determine the diagCollection Id
									String DiagCollectionId = "dummy";
									// The id is the last colon-separated field, for example "a:b:
									// 42 " gives "42". Null or colon-free arguments keep the
									// default "dummy".
									if (optStr != null) {
										String [] optParts = optStr.split(":");
										if (optParts.length > 1) {
											DiagCollectionId = optParts[optParts.length-1].trim();
											Output.printTrace("DiagCollectionThread Id: " + DiagCollectionId, new Integer(3));
										}
									}

									// A thread group named by the collection id holds the
									// collection thread and any threads it creates in that group.
									ThreadGroup diagCollectionThreadGroup = new ThreadGroup(DiagCollectionId);

									DiagCollection diagCollection = new DiagCollection(an_action);
									Thread diagCollThread = new Thread(diagCollectionThreadGroup, diagCollection,"Collection_" + DiagCollectionId);
									diagCollThread.start();

									// Recorded in the slot table so the collection counts against
									// the ten-worker limit and receives interrupts on shutdown.
									ActionThreads[thread] = diagCollThread;
									Output.printTrace("Started Thread for new DiagCollection Run", new Integer(3));
								} catch (Exception e) {
									e.printStackTrace();
									an_action.setActionFailed("Exception occurred");
									an_action.store();					
								}
							}
						} else if (an_action.getActionName().equalsIgnoreCase("runodscan")) {
							// Run an On Demand scan
							if (!Global.isOdScanOn()) {
								// An on-demand scan is refused when the feature is off.
								an_action.setActionFailed("On Demand scan is disabled");
								an_action.store();
								// continue skips to the next action in the snapshot; the failed
								// status is already stored.
								continue;
							}
							
							// On-demand and real-time scans are not allowed together, so the
							// request fails while the real-time scanner runs.
							if (Global.isRtScanRunning()) {
								an_action.setActionFailed("Real Time scan is running");
								an_action.store();
								continue;
							}

							Output.printTrace("Action to Process : OD Scan", new Integer(3));
							
							// Get a Thread
							int thread = getThreadSlot();
							Output.printTrace("Return from getThread for new Run OD Scan " + thread, new Integer(3));
							if (thread != -1) {
								try {
									an_action.setActionStatus("RUNNING");
									an_action.store();
									
									// The scanner receives the action itself, so it can report its
									// own result on it.
									TFAScanningMainOD tfaScanningMainOD = new TFAScanningMainOD(an_action);
									Thread scanThread = new Thread(tfaScanningMainOD, "ODscannerThr");
									scanThread.start(); 
									ActionThreads[thread] = scanThread;
									Output.printTrace("Started Thread for OD Scanner", new Integer(3));
								} catch (Exception e) {
									e.printStackTrace();
									an_action.setActionFailed("Exception occurred");
									an_action.store();					
								}
							}
						} else if (an_action.getActionName().equalsIgnoreCase("processcollection")) {							
							// Asks the receiver to unzip and process a collection. The outcome is
							// only traced here, and no complete or failed status is set on the
							// action.
							Output.printTrace("Unzip the collection and process it ...", new Integer(3));
							an_action.setActionStatus("RUNNING");
							an_action.store();
							Output.printTrace("status changed to RUNNING", new Integer(3));

							// The local host name is prefixed so the receiver knows which host the
							// request comes from.
							String host = (new Host()).getHostname().trim();
							// Message format is "<host>:processcollection:<args>", sent as one
							// line over the receiver socket.
							String result = sendMessageToReceiverFromRoot(host+":processcollection:"+an_action.getActionRequestArgs());
							// Only the exact reply DONE counts as success; "FAIL", null or any
							// other text is traced as a failure.
							if ("DONE".equals(result)) {
								Output.printTrace("Started thread for processing collection: "+result, new Integer(3));
							} else {
								Output.printTrace("Failed to start collection processing: "+result, new Integer(3));
							}
						} else if (an_action.getActionName().equalsIgnoreCase("updatereceivers")) {
							// do nothing for this action, added to prevent "No matching Action name"
						} else if (an_action.getActionName().equalsIgnoreCase("stopproducer")) {
							// do nothing for this action, added to prevent "No matching Action name"
						} else if (an_action.getActionName().equalsIgnoreCase("startmonitor")) {
							// do nothing for this action, added to prevent "No matching Action name"
						} else if (an_action.getActionName().startsWith("tfar_")) {
							// do nothing for this action, added to prevent "No matching Action name"
						} else if (an_action.getActionName().equalsIgnoreCase("removecollector")) {
							// do nothing for this action, added to prevent "No matching Action name"
						} else if (an_action.getActionName().equalsIgnoreCase("readtfactldbutlschedule")) {
							// read the catalogs and add them in memory
							// purge tfadbutlschedule table before adding elements
							TFADbUtlScheduleManager.deleteAllTFADbUtlSchedule();
							
							// read tfactldbutlschedule.xml
							try {
								// First of six catalogs loaded in fixed order. Later steps read
								// the maps filled here, so the order must be kept.
								File oradkFile = new File(Properties.tfaHome + File.separator + "resources" + File.separator + "tfactldbutlschedule.xml");

								DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
								// External general and parameter entities are turned off, so the
								// parser does not load outside resources referenced from the
								// catalog.
								dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
								dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								DocumentBuilder dB = dbFactory.newDocumentBuilder();
								Document doc = dB.parse(oradkFile);

								doc.getDocumentElement().normalize();
								// Each schedule element carries type, categoryid, commandid,
								// timecategory and purgetimecategory attributes.
								NodeList nodeList = doc.getElementsByTagName("schedule");
								for (int i=0; i < nodeList.getLength(); i++) {
									Node nd = nodeList.item(i);
									if (nd.getNodeType() == Node.ELEMENT_NODE) {
										Element elem = (Element) nd;
										String type = elem.getAttribute("type");
										String categoryId = elem.getAttribute("categoryid");
										String commandId = elem.getAttribute("commandid");
										String timeCategory = elem.getAttribute("timecategory");
										String purgeTimeCategory = elem.getAttribute("purgetimecategory");
										// Keys are "categoryid:commandid"; the profiles step later
										// resolves time categories through these two maps.
										Global.dbUtlProfTimeCatHash.put(categoryId+":"+commandId, timeCategory);
										Global.dbUtlProfPurgeTimeCatHash.put(categoryId+":"+commandId, purgeTimeCategory);
										// The schedule is added first and then read back, so its
										// stored last-run and last-purge times can be checked.
										TFADbUtlScheduleManager.addTFADbUtlSchedule(elem);
										TFADbUtlSchedule sched = TFADbUtlScheduleManager.getSchedule(type, categoryId, commandId);
										Date lastRunTime = sched.getLastRun();
										Date lastPurgeTime =  sched.getLastPurge();
										// A schedule with no recorded run gets a last-run time one
										// year before now, for example on today's date it records
										// the same date last year.
										if (lastRunTime == null) {
											Calendar cal = Calendar.getInstance();
											Date now = new Date();
											cal.setTime(now);
											cal.add(Calendar.YEAR, -1);
											lastRunTime = cal.getTime();
											TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(type, categoryId, commandId, timeCategory, purgeTimeCategory, lastRunTime);
											Output.printTrace("ActionHandler calling TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory()", new Integer(3));
										}
										// A schedule with no recorded purge gets the current time
										// as its last purge.
										if (lastPurgeTime == null) {
											Date now = new Date();
											lastPurgeTime = now;
											TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory(type, categoryId, commandId, timeCategory, purgeTimeCategory, lastPurgeTime);
											Output.printTrace("ActionHandler calling TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory().", new Integer(3));
										}
										Output.printTrace("ActionHandler schedule population. type:"+type+" categoryId:"+categoryId+" commandId:"+commandId+" timeCategory:"+timeCategory+" purgeTimeCategory:"+purgeTimeCategory, new Integer(3));
										Output.printTrace("ActionHandler schedule population. lastRun:"+lastRunTime+" lastPurge:"+lastPurgeTime, new Integer(3));
									}
								}
							} catch (Exception exp) {
								// A failure in any catalog marks the action failed and skips all
								// remaining catalogs and the score purge; earlier catalogs stay
								// loaded.
								LogFile.writeLog("Global, exception : "+exp.getMessage() + " when reading tfactldbutlschedule catalog.");
								an_action.setActionFailed("Error when reading catalog");
								an_action.store();					
								continue;
							}

							// read tfactldbutldatatypes.xml
							try {
								// Second catalog: data type names, each appended to
								// Global.tfaDbUtlDataTypesList.
								File oradkFile = new File(Properties.tfaHome + File.separator + "resources" + File.separator + "tfactldbutldatatypes.xml");

								DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
								dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
								dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								DocumentBuilder dB = dbFactory.newDocumentBuilder();
								Document doc = dB.parse(oradkFile);

								doc.getDocumentElement().normalize();
								NodeList nodeList = doc.getElementsByTagName("datatype");
								String name = null;
								for (int i=0; i < nodeList.getLength(); i++) {
									Node nd = nodeList.item(i);
									if (nd.getNodeType() == Node.ELEMENT_NODE) {
										Element elem = (Element) nd;
										name = elem.getAttribute("name");
										Global.tfaDbUtlDataTypesList.add(name);
									}
								}
							} catch (Exception exp) {
								LogFile.writeLog("Global, exception : "+exp.getMessage() + " when reading tfactldbutldatatypes catalog.");
								an_action.setActionFailed("Error when reading catalog");
								an_action.store();					
								continue;
							}
							
							// read tfactldbutlscrdatatypes.xml
							try {
								// Third catalog: score data type names, read from datatype
								// elements just like the previous file.
								File oradkFile = new File(Properties.tfaHome + File.separator + "resources" + File.separator + "tfactldbutlscrdatatypes.xml");

								DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
								dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
								dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								DocumentBuilder dB = dbFactory.newDocumentBuilder();
								Document doc = dB.parse(oradkFile);

								doc.getDocumentElement().normalize();
								NodeList nodeList = doc.getElementsByTagName("datatype");
								String name = null;
								for (int i=0; i < nodeList.getLength(); i++) {
									Node nd = nodeList.item(i);
									if (nd.getNodeType() == Node.ELEMENT_NODE) {
										Element elem = (Element) nd;
										name = elem.getAttribute("name");
										Global.tfaDbUtlScoreDataTypesList.add(name);
									}
								}
							} catch (Exception exp) {
								LogFile.writeLog("Global, exception : "+exp.getMessage() + " when reading tfactldbutlscrdatatypes catalog.");
								an_action.setActionFailed("Error when reading catalog");
								an_action.store();					
								continue;
							}

							// read tfactldbutlschedlist.xml
							try {
								// Fourth catalog: time categories. Each one's frequency and unit
								// is turned into whole seconds for dbUtlSchedList.
								File oradkFile = new File(Properties.tfaHome + File.separator + "resources" + File.separator + "tfactldbutlschedlist.xml");

								DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
								dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
								dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								DocumentBuilder dB = dbFactory.newDocumentBuilder();
								Document doc = dB.parse(oradkFile);

								doc.getDocumentElement().normalize();
								NodeList nodeList = doc.getElementsByTagName("timecategory");
								String name = null;
								for (int i=0; i < nodeList.getLength(); i++) {
									Node nd = nodeList.item(i);
									if (nd.getNodeType() == Node.ELEMENT_NODE) {
										Element elem = (Element) nd;
										name = elem.getAttribute("name");
										// A frequency that is not a number throws here and fails
										// the action through the catch below.
										Double frequency = new Double(elem.getAttribute("frequency"));
										String freqUnits = elem.getAttribute("frequnits");
										Integer seconds = null;
										// Conversion rounds to the nearest second, for example 2.5
										// min becomes 150 and 1.5 hour becomes 5400.
										if (freqUnits.equalsIgnoreCase("min")) {
											seconds = new Integer((int)Math.round(frequency.doubleValue()*60));
										} else if (freqUnits.equalsIgnoreCase("hour")) {
											seconds = new Integer((int)Math.round(frequency.doubleValue()*3600));
										} else if (freqUnits.equalsIgnoreCase("day")) {
											seconds = new Integer((int)Math.round(frequency.doubleValue()*3600*24));
										} else { // default is seconds
											seconds = new Integer((int)Math.round(frequency.doubleValue()));
										}
										// Keyed by category name, matching the timecategory values
										// stored in the schedule maps above.
										Global.dbUtlSchedList.put(name, new TFADbUtlTimeList(frequency, freqUnits, seconds));
									}
								}
							} catch (Exception exp) {
								LogFile.writeLog("Global, exception : "+exp.getMessage() + " when reading timecategories catalog.");
								an_action.setActionFailed("Error when reading catalog");
								an_action.store();					
								continue;
							}

							// read tfactldbutlprofiles.xml
							try {
								// Fifth catalog: profiles. It depends on the schedule maps and
								// dbUtlSchedList from the earlier steps being filled.
								File oradkFile = new File(Properties.tfaHome + File.separator + "resources" + File.separator + "tfactldbutlprofiles.xml");

								DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
								dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
								dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								DocumentBuilder dB = dbFactory.newDocumentBuilder();
								Document doc = dB.parse(oradkFile);

								doc.getDocumentElement().normalize();
								NodeList nodeList = doc.getElementsByTagName("dduprofile");
								String profile = null;
								String categoryId = null;
								String commandId = null;
								for (int i=0; i < nodeList.getLength(); i++) {
									Node nd = nodeList.item(i);
									NodeList nlist = nd.getChildNodes();
									if (nd.getNodeType() == Node.ELEMENT_NODE) {
										Element elem = (Element) nd;
										// Every profile gets the literal type "profile";
										// categoryId and commandId come from the dduprofile
										// element.
										profile = "profile";
										categoryId = elem.getAttribute("categoryid");
										commandId = elem.getAttribute("commandid");
									}
									List<String> profMembersArray = new ArrayList<String>();
									
									for (int j=0; j < nlist.getLength(); j++) {
										Node cnd = nlist.item(j);
										if (cnd.getNodeType() == Node.ELEMENT_NODE) {
											Element elem = (Element) cnd;
											// Two-step lookup: "categoryid:commandid" to a
											// time-category name, then name to its time entry. A
											// missing link yields null and throws here, failing
											// the catalog load.
											TFADbUtlTimeList timeListEntry = (TFADbUtlTimeList)Global.dbUtlSchedList.get(Global.dbUtlProfTimeCatHash.get(categoryId+":"+commandId));
											Double frequency = ((Double)timeListEntry.getFrequency()).doubleValue();
											String freqUnits = (String)timeListEntry.getFreqUnits();
											Integer seconds = (Integer)timeListEntry.getSeconds();

											TFADbUtlTimeList purgeTimeListEntry = (TFADbUtlTimeList)Global.dbUtlSchedList.get(Global.dbUtlProfPurgeTimeCatHash.get(categoryId+":"+commandId));
											Double purgeFrequency = ((Double)purgeTimeListEntry.getFrequency()).doubleValue();
											String purgeFreqUnits = (String)purgeTimeListEntry.getFreqUnits();
											Integer purgeSeconds = (Integer)purgeTimeListEntry.getSeconds();

											// Each member is keyed by its own commandid and
											// carries the parent profile's run and purge seconds;
											// a later member with the same commandid replaces the
											// earlier one.
											Global.dbUtlResTimeCatHash.put(elem.getAttribute("commandid"), new TFADbUtlResourceList(profile, categoryId, commandId, seconds, purgeSeconds));
											profMembersArray.add(elem.getAttribute("commandid"));
											Output.printTrace("TFADbUtlThread profile, adding to profMembersArray commandid : "+elem.getAttribute("commandid"), new Integer(3));
										}
									}
									// The member list is stored under the parent's
									// "categoryid:commandid" key, empty if the profile has no
									// child elements.
									Global.dbUtlProfilesList.put(categoryId+":"+commandId, profMembersArray);
									Output.printTrace("TFADbUtlThread profile, categoryid+commandid : "+categoryId+":"+commandId, new Integer(3));  
								}
							} catch (Exception exp) {
								LogFile.writeLog("Global, exception : "+exp.getMessage() + " when reading profiles catalog.");
								an_action.setActionFailed("Error when reading catalog");
								an_action.store();					
								continue;
							}

							// read tfactldbutlresources.xml
							try {
								// Sixth catalog: resource command ids, appended to
								// Global.dbUtlResourcesList.
								File oradkFile = new File(Properties.tfaHome + File.separator + "resources" + File.separator + "tfactldbutlresources.xml");

								DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
								dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
								dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								DocumentBuilder dB = dbFactory.newDocumentBuilder();
								Document doc = dB.parse(oradkFile);

								doc.getDocumentElement().normalize();
								NodeList nodeList = doc.getElementsByTagName("resource");
								String name = null;
								for (int i=0; i < nodeList.getLength(); i++) {
									Node nd = nodeList.item(i);
									if (nd.getNodeType() == Node.ELEMENT_NODE) {
										Element elem = (Element) nd;
										name = elem.getAttribute("commandid");
										Global.dbUtlResourcesList.add(name);
									}
								}
							} catch (Exception exp) {
								LogFile.writeLog("Global, exception : "+exp.getMessage() + " when reading resources catalog.");
								an_action.setActionFailed("Error when reading catalog");
								an_action.store();					
								continue;
							}

							// Reached only when all six catalogs loaded without an exception.
							an_action.setActionComplete();
							an_action.store();
							
							// if all ok then purge current score repository
							String host = (new Host()).getHostname().trim();
							// The current score repository for this host is purged only after a
							// fully successful reload.
							TFADbUtlHelper.purgeCurrScore(host);
						} else {
							// Names matching no branch are failed and stored, so they are not
							// re-examined on later polls.
							Output.printTrace("No matching Action name", new Integer(2));
							an_action.setActionFailed("Unknown action");
							an_action.store();					
						}

					}
				}
				
				// Sleep 2 secs between checking for new Actions
				Thread.sleep(2000);
				
				// Check for an interrupt
				if (Thread.interrupted()) {
					// Thread.interrupted clears the interrupt flag while checking it; the handler
					// then stops looping and passes the interrupt on to its workers.
					Output.printTrace("This Thread was Interrupted", new Integer(2));

					loop = false;
					// Only threads recorded in ActionThreads are interrupted.
					this.interruptAllThreads();
				}
				
			} catch (InterruptedException i) {
				// An interrupt during any sleep in the pass, including the scanner waits, ends the
				// handler in the same way.
				Output.printTrace("This Thread was Interrupted due to InterruptedException", new Integer(2));

				loop = false;
				this.interruptAllThreads();
			} catch (Exception e) {
				// Other exceptions only abandon the rest of this pass, and the loop polls again.
				Output.printTrace("Exception in ActionHandler Thread", new Integer(1));
				e.printStackTrace();
			}
			
			// If in offlineMode, one iteration of the loop only
			if (Global.offlineMode) {
				// Offline mode processes a single snapshot, and an inventory has already been
				// joined above.
				loop = false;
				Output.printTrace("Offline mode should only run one action.", new Integer(3));
			}
		}
	}

	/**
	 * Returns the first index whose slot is empty or holds a terminated thread. It blocks,
	 * re-checking every 5 seconds, until one is found, so the value it returns is always between 0
	 * and 9.
	 */
	private int getThreadSlot() {

		boolean loop = false;
		int index = -1;

		// Wait until a free or terminated slot is found
		while (!loop) {

			for (index=0; index < ActionThreads.length; index++) {
				Thread thatThread = ActionThreads[index];
				// A finished thread's slot is reused by overwriting; nothing else clears an entry.
				if (thatThread == null || thatThread.getState() == Thread.State.TERMINATED) {
					Output.printTrace("Got a thread", new Integer(3));
					loop = true;
					break;
				}
			}

			if (!loop) {
				Output.printTrace("Did not get a thread on this loop", new Integer(2));
				try {
					// An interrupt here is printed and swallowed, so the wait goes on and the
					// interrupt flag stays cleared.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		Output.printTrace("Returning Thread .. Number is : "+ index , new Integer(3));
		// index still holds the slot found, because the break leaves the for loop before it
		// increments.
		return index;
	}

	/**
	 * Sends an interrupt to every recorded worker, whether running or finished; interrupting a
	 * terminated thread has no effect.
	 */
	private void interruptAllThreads() {

		Output.printTrace("Inside interruptAllThreads, ActionThreads count = " + ActionThreads.length, new Integer(3));
		for (int index=0; index < ActionThreads.length; index++) {
			Thread thatThread = ActionThreads[index];
			Output.printTrace("Inside interruptAllThreads ... " + thatThread, new Integer(3));
			if (thatThread != null) {
				Output.printTrace("Interrupting thread " + thatThread.getName(), new Integer(3));
				// This only sets each thread's interrupt flag; the method does not wait for the
				// threads to stop.
				thatThread.interrupt();
			}
		}
	}

	/**
	 * Sends one line to the receiver named in the rconfig properties file and returns its one-line
	 * reply. It returns "FAIL" if no socket is obtained or an exception occurs, and may return
	 * null if the receiver closes the stream without answering.
	 */
	private String sendMessageToReceiverFromRoot(String msg) {
		// Stays "FAIL" unless a reply line is actually read.
		String answerMessage = "FAIL";
		PrintWriter outReceivers = null;
		SSLSocket receiverSSLSocket = null;
		BufferedReader inRootSocket = null;
		java.util.Properties rconfigProperties = new java.util.Properties();
		FileInputStream inRConfigPropertiesFile = null;
        String rconfigPropertiesFile = Properties.rconfigPropertiesFile;

		try {
			inRConfigPropertiesFile = new FileInputStream (rconfigPropertiesFile);
			if (inRConfigPropertiesFile != null) {
				Output.printTrace("loaded rconfig.prop", new Integer(3));
				// r.cname, r.host and r.port are read from this file; a missing file throws
				// FileNotFoundException, which the IOException handler logs.
				rconfigProperties.load(inRConfigPropertiesFile);
			} else {
				Output.printTrace("Could not load "+rconfigPropertiesFile, new Integer(3));
			}

			String cname = rconfigProperties.getProperty("r.cname");
			String host = rconfigProperties.getProperty("r.host");
			String port = rconfigProperties.getProperty("r.port");
			// The password is looked up in the in-memory collector key map by receiver name.
			String password = RGlobal.collectorKeys.get(cname);

			// A missing r.port makes trim throw and a non-numeric one makes parseInt throw; both
			// are caught by the generic Exception handler.
			receiverSSLSocket = SocketManager.getAuthenticatedSocketConnectionR(cname, host, Integer.parseInt(port.trim()), password);
			if (receiverSSLSocket == null) {
				Output.printTrace("Failed to get secure socket connection to receiver from ActionHandler", new Integer(3));
				return answerMessage;
			}
			// Auto-flush is on, so println sends the message at once without an explicit flush.
			outReceivers = new PrintWriter(receiverSSLSocket.getOutputStream(), true);
			inRootSocket = new BufferedReader(new InputStreamReader(receiverSSLSocket.getInputStream()));
			outReceivers.println(msg);
			// Blocks until the receiver answers with a full line or closes the connection.
			answerMessage = inRootSocket.readLine();
        } catch (IOException ex) {
	    	Output.printTrace("ActionHandler : IOException in sending message to ReceiverMessageHandler thread", new Integer(3));
	    	ex.printStackTrace();
        } catch (Exception ex) {
	    	Output.printTrace("ActionHandler : Exception in sending message to ReceiverMessageHandler thread", new Integer(3));
	    	ex.printStackTrace();
        } finally {
            // Writer, reader, socket and file are each closed if they were opened; an IOException
            // while closing is printed and stops the remaining closes.
            try {
                if (null != outReceivers) {
                    outReceivers.close();
                }
                if (null != inRootSocket) {
                    inRootSocket.close();
                }
                if (null != receiverSSLSocket) {
                    receiverSSLSocket.close();
                }
                if (null != inRConfigPropertiesFile) {
                    inRConfigPropertiesFile.close();
                }
            } catch (IOException ioe) {
                Output.print("ActionHandler : Exception while closing resources: " + ioe.getMessage());
            }
        }
        // Carries the receiver's reply, or "FAIL" from the default when an error occurred before a
        // line was read.
        return answerMessage;
	}
}
