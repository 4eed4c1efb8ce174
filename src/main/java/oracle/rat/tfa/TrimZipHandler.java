package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.AutoSRDCMappings;
import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.StringUtil;

/**
 * A single-use worker thread that waits for critical events to accumulate, groups them by time
 * proximity and turns each group into one diagnostic collection request, an SRDC run, or both plus
 * notifications. It clears its own handle in Global when done, so another handler can be started
 * for later events.
 */
public class TrimZipHandler extends Thread
{
	/**
	 * All three timings are in seconds; run() replaces zip_min_wait_time from Global, and
	 * zip_event_check_time becomes 300 when the first event is already 30 minutes old.
	 */
	private long zip_min_wait_time = 300;	// 5 minutes
	private long zip_event_check_time = 30;	// 30 seconds
	private long zip_max_wait_time = 600;	// 10 minutes
	/**
	 * Kept as fields and reset for each entry, so a notification or clusterwide collection asked
	 * for by any event of an entry applies to that entry only.
	 */
	private boolean isNotify = false;
	private boolean isClusterwide = false;
	
	@Override
	public void run()
	{
		try
		{
			// Wait for zip_min_wait_time sec to find more events to club.
			zip_min_wait_time = Global.getMinTimeForAutoDiagCollection();
			// Dividing by 60 truncates, so a wait of 90 seconds logs as 1 minute.
			LogFile.writeLog("Sleeping for " + (zip_min_wait_time/60) + " minutes to collect events");
			// Seconds to milliseconds: the default of 300 gives a 300000 ms sleep.
			Thread.sleep(zip_min_wait_time*1000);

			// After zip_min_wait_time, check if there are more events to club
			// Sleep for zip_event_check_time seconds to get new events
			List<EventMapEntity> events = Global.getCriticalEvents();
			// events is the snapshot list taken now; later events still in Global.criticalEvents
			// are pulled in one at a time by the loops below.
			Output.printTrace("Getting all critical events now : " + events.size(), 3);
			
			boolean longWait = false;
			// The list is assumed to be non-empty; an empty snapshot throws here.
			EventMapEntity firstEvent = events.get(0);
			Output.printTrace("First event at : " + firstEvent.getTimestamp(), 3);
			
			// 1800000 ms is 30 minutes. Old backlogs use the long-wait path with a 5 minute check
			// interval instead of 30 seconds.
			if(Calendar.getInstance().getTimeInMillis() - firstEvent.getTimestamp().getTime() >= 1800000L) {	
				zip_event_check_time = 5 * 60;	// sec
				longWait = true;
				}
			Output.printTrace("Sleeping for " + zip_event_check_time + " seconds to check for more events", 3);
			Thread.sleep(zip_event_check_time*1000);

			// Only events still queued after the check sleep are considered for joining this
			// batch.
			if(Global.criticalEvents.size() > 0) 
			{
				boolean moreEventsPresent = true;
				if(longWait)
				{	
					// Long-wait path: keep draining the queue while the newest event taken is at
					// least 30 minutes old, sleeping the check interval after each one.
					while(moreEventsPresent) 
					{	
						// The last element of events is the most recently added, so its age
						// decides whether draining continues.
						Date ts = events.get(events.size() - 1).getTimestamp();
						
						// While the last event added is at least 30 minutes old, keep taking the queued events
						if(Calendar.getInstance().getTimeInMillis() - ts.getTime() >= 1800000L)
						{
							if(Global.criticalEvents.size() > 0)
							{
								EventMapEntity tmpEvent = Global.criticalEvents.poll();
								Output.printTrace("Adding this critical event : " + tmpEvent.getTimestamp(), 3);
								events.add(tmpEvent);
								Output.printTrace("Sleeping for " + zip_event_check_time + " seconds to check for more events", 3);
								Thread.sleep(zip_event_check_time*1000);
								}
							else
							{
								moreEventsPresent = false;
								}
							}
						else
						{
							moreEventsPresent = false;
							}
						}	
					}
				else
				{	long diff = Global.criticalEvents.peek().getTimestamp().getTime() - firstEvent.getTimestamp().getTime();
					Output.printTrace("initial diff in minutes : " + diff/(1000*60), 3);
					// diff is only refreshed when the queue is non-empty, so the loop ends through
					// moreEventsPresent rather than diff in that case.
					while(moreEventsPresent && diff <= zip_max_wait_time*1000) 
					{
						Output.printTrace("diff in minutes: " + diff/(1000*60), 3);
						Date ts = events.get(events.size() - 1).getTimestamp();
					
						// If the time diff between last event added is at most 30 seconds then store this event and the next one and so on
						if(Global.criticalEvents.size() > 0)
						{
							// A queued event joins only if it is within 30 seconds of the last
							// event already taken, which chains close events together.
							if((Global.criticalEvents.peek().getTimestamp().getTime() - ts.getTime())/1000 <= 30) 
							{	
								EventMapEntity tmpEvent = Global.criticalEvents.poll();
								Output.printTrace("Adding this critical event : " + tmpEvent.getTimestamp(), 3);
								events.add(tmpEvent);
								Output.printTrace("Sleeping for " + zip_event_check_time + " seconds to check for more events", 3);
								Thread.sleep(zip_event_check_time*1000);
								}
							else
							{
								moreEventsPresent = false;
								}
							}
						else
						{
							moreEventsPresent = false;
							}
						if(Global.criticalEvents.size() > 0)
							diff = Global.criticalEvents.peek().getTimestamp().getTime() - firstEvent.getTimestamp().getTime();
						}
					}
				}
				
			Output.printTrace("Out of while loop, now we can process events", 3);
			// Grouping below uses event timestamps, not arrival order.
			processEvents(events);
			LogFile.writeLog("Done processing events");
			// Cleared only on normal completion; an interrupt skips it.
			Global.setTrimzipHandlerThread(null);
			}
		catch(InterruptedException e)
		{
			e.printStackTrace();
			}
		}		


	/**
	 * Builds processedEvents, whose entries are either a single EventMapEntity or a List of
	 * grouped ones, then hands them to fireTrimZips. Also rebuilds Global.srdcBucket per database
	 * for events that map to an AutoSRDC.
	 */
	private void processEvents(List<EventMapEntity> events)
	{
		/* Two modes :
		 * a. normal
		 * b. timered
		 */
		final int MODE_NORMAL = 1;
		// Timered mode is entered after a gap longer than zip_min_wait_time, and compares later
		// events against last event time plus that wait.
		final int MODE_TIMERED_WITHOUT_MAX = 2;
		
		int mode = MODE_NORMAL;

		Date timeOfLastEventInProcessedEvents = null; // The timestamp of last event in the processedEvents collection

        /* processedEvents will contain either EventMapEntity objects or
         * List objects.  List objects will contain a collection of grouped
         * EventMapEntity objects.  EventMapEntity objects will contain
         * information about a scanned event e.g., the String that was matched,
         * the log file, etc.
         */
		LinkedList processedEvents = null;
		HashMap autoSrdcs = AutoSRDCMappings.getInstance().getAutoSrdcs();
        
	    // Reset per run so SRDC grouping never carries events from a previous batch.
	    Global.srdcBucket = new HashMap();

		for(int i=0; i<events.size(); i++)
		{
			LogFile.writeLog("Processing event " + events.get(i).getStr() + " at .... " + events.get(i).getTimestamp());
			EventMapEntity event = events.get(i);
			if(event == null) continue;

            /* if the database and/or this file's component has been black-out, ignore the event, and mark the event as finished
             * if the blackout window is expired, we remove it from the map
             */
            if(Global.blackout.size() > 0)
            {
                String fileName = event.getFileName();
                // Blackout keys are checked most general first: node-wide, then component, then
                // database.
                FileEntity fe = (new FileEntityDA().pIdx).get(fileName);
                String db = fe.getDatabase();
                String comp = fe.getComponent();
                String applicableBlackout = null;
                Date blackTime = null;

                Iterator ib = Global.blackout.entrySet().iterator();
                while(ib.hasNext())
                {
                	Map.Entry pairs=(Map.Entry)ib.next();
                	Output.printTrace("Currently set blackout - " + pairs.getKey()+":"+pairs.getValue(), 3);
                }
                
                // Only one blackout entry applies per event, even if several match.
                if(Global.blackout.containsKey("blackout"))	applicableBlackout = "blackout";   // blackout has been set globally for all components on this node
                else if(Global.blackout.containsKey("blackout." + comp)) applicableBlackout = "blackout." + comp; // blackout has been set for a specific type of component on this node
                else if(Global.blackout.containsKey("blackout." + db)) applicableBlackout = "blackout." + db; // blackout has been set for a specific database

                if(null != applicableBlackout)
                {
                    Date eventTime = event.getTimestamp();
                    blackTime = Global.blackout.get(applicableBlackout);
                    Output.printTrace("Validating expiry for " + applicableBlackout, 3);
                    Output.printTrace("EventTime & BlackoutTime - " + eventTime + " & " + blackTime, 3);
                    // An expired blackout is removed, and the event falls through to normal
                    // processing.
                    if(eventTime.after(blackTime))
                    {
                    	Output.printTrace("Blackout time is expired for " + applicableBlackout, 3);
                    	Global.blackout.remove(applicableBlackout);
                    }
                    else
                    {
                        // A blacked-out event is stored as handled so it is not picked up again.
                        event.setProcessTime(new Date());
                        event.setProcessStatus(false);
                        event.store();
                        continue;
                    }
                }
            }

			Date timestamp = event.getTimestamp();
			// For the first event in the collection, simply add it to the processedEvents collection
			// Also, set timeOfLastEventInProcessedEvents as timestamp of last event in processedEvents collection
			if(processedEvents == null)
			{
				Output.printTrace("Adding the first event to processedEvents : " + event.getTimestamp(), 1);
		        if(autoSrdcs.containsKey(event.getEventName()))
		        {
		            // The first event seeds the SRDC bucket of its database if its name has an
		            // AutoSRDC mapping.
		            FileEntity fe = (new FileEntityDA().pIdx).get(event.getFileName());
		            Set bucket = new HashSet();
		            bucket.add(new SrdcEvent(event));
		            Global.srdcBucket.put(fe.getDatabase(), bucket);		            
		        }
		        
				processedEvents = new LinkedList();
				processedEvents.add(event);				
				timeOfLastEventInProcessedEvents = event.getTimestamp();
				continue;
				}
			
			Date previousEventTime = timeOfLastEventInProcessedEvents;
			Date currentEventTime = timestamp;
		
			if(mode == MODE_NORMAL)
			{
				// Check if current event time is within zip_min_wait_time after the last event in processedEvents
				long diff = (currentEventTime.getTime() - previousEventTime.getTime())/1000;
				// Add this event too to the current composite event
				if(diff <= zip_min_wait_time)
				{
					// Autosrdc
					// If this event is to be run through SRDC, keep it in the SRDC bucket of its database
					if(autoSrdcs.containsKey(event.getEventName()))
					{
						FileEntity fe = (new FileEntityDA().pIdx).get(event.getFileName());
						Output.printTrace("Trying to add " + event.getEventName() + " with db " + fe.getDatabase(), 3);
						
						if(Global.srdcBucket.containsKey(fe.getDatabase()))
						{
							Set bucket = (Set)Global.srdcBucket.get(fe.getDatabase());
							// A false add means SrdcEvent treats this as a duplicate already in
							// the bucket; its metadata is merged into the existing entry instead.
							if (!bucket.add(new SrdcEvent(event)))
							{
								Output.printTrace("Event " + event.getEventName() + " db " + fe.getDatabase() + ". Failed to be added as another exists ", 3);
								for (Object obj : bucket)
								{
									SrdcEvent evt = (SrdcEvent)obj;
									if(evt.getEvent().getEventName().equals(event.getEventName()))
									{
										evt.addMetadata(event);
										break;
									}
								}
								// The duplicate is marked handled and not added to any group.
								event.setProcessTime(new Date());
					            event.setProcessStatus(false);
					            event.store();
								continue;
							}
							else
							{
								Output.printTrace("Event " + event.getEventName() + " db " + fe.getDatabase() + ". Successfully added to the set", 3);
								Global.srdcBucket.put(fe.getDatabase(),bucket);
							}
						}
						else
						{
							Set bucket2 = new HashSet();
							Output.printTrace("Creating first Event " + event.getEventName() + " db " + fe.getDatabase() + " Successfully added to the set", 3);
							bucket2.add(new SrdcEvent(event));
							Global.srdcBucket.put(fe.getDatabase(), bucket2);
						}
					}
				
					LogFile.writeLog("Creating a composite event at " + timestamp);
					List compositeEvents = new ArrayList();

					// If last entry was an EventMapEntity, add it to the compositeEvents
					// object and remove it from the processedEvents collection
					Object lastElement = processedEvents.removeLast();
					if(lastElement != null)
					{
						if(lastElement instanceof List)
							compositeEvents.addAll((List)lastElement);
						else
							compositeEvents.add(lastElement);
					}
					compositeEvents.add(event);

					// Also, set timeOfLastEventInProcessedEvents as timestamp of last event in processedEvents collection
					timeOfLastEventInProcessedEvents = event.getTimestamp();
					processedEvents.add(compositeEvents);
					continue;
					}
				else
				{
					// More than zip_min_wait_time has elapsed since the last event added,
					// so compare against the timestamp of the last event in processedEvents plus zip_min_wait_time
					mode = MODE_TIMERED_WITHOUT_MAX;
					Calendar calTime = Calendar.getInstance();
					calTime.setTime(previousEventTime);
					// The integer division truncates to whole minutes; the cast applies before
					// dividing but gives the same result, e.g. 300 s adds 5 minutes.
					calTime.add(Calendar.MINUTE, (int)zip_min_wait_time/60);
					previousEventTime = calTime.getTime();
					Output.printTrace("Added " + (int)(zip_min_wait_time/60) + " min to timestamp of last event in processedEvents : " + previousEventTime, 1);
					}
				}

			if(mode == MODE_TIMERED_WITHOUT_MAX)
			{
				// Club this event with the last entry if it is less than zip_event_check_time seconds after the reference time
				// and at most zip_max_wait_time seconds after the last event in processedEvents
				long diff = (currentEventTime.getTime() - previousEventTime.getTime())/1000;			

				// Joins only if under zip_event_check_time seconds past the reference time and
				// within zip_max_wait_time of the group's last kept event.
				if(diff < zip_event_check_time && (currentEventTime.getTime() - timeOfLastEventInProcessedEvents.getTime())/1000 <= zip_max_wait_time)
				{
					// Add this event too to the current zip
					Output.printTrace("Creating a composite event at : " + timestamp, 1);
					List compositeEvents = new ArrayList();

					// If last entry was an EventMapEntity, add it to the compositeEvents
					// object and remove it from the processedEvents collection
					Object lastElement = processedEvents.removeLast();
					if(lastElement != null)
					{
						if(lastElement instanceof List)
							compositeEvents.addAll((List)lastElement);
						else
							compositeEvents.add(lastElement);
					}
					compositeEvents.add(event);
					processedEvents.add(compositeEvents);
					// Moving the reference lets a chain of close events keep joining;
					// timeOfLastEventInProcessedEvents is left unchanged so the max-wait cap still
					// counts from it.
					previousEventTime = timestamp;
				}
				else
				{
					// Otherwise this event becomes a separate entry and we go back to the normal mode
					mode = MODE_NORMAL;

					// The event starts a new entry and becomes the new base for the normal-mode
					// gap check.
					processedEvents.add(event);
					timeOfLastEventInProcessedEvents = event.getTimestamp();
					}
				}
			}

		// Global.allowZips off skips everything; events are still marked processed only where
		// stored above.
		if (processedEvents != null && Global.allowZips)
			fireTrimZips(processedEvents);
		else
			Output.printTrace("No auto diag collection as processedEvents is null", 3);
		}

	/** Given a LinkedList of either EventMapEntity or List objects, create the trim
	 * zip args.
	 */
	private void fireTrimZips(LinkedList processedEvents)
	{
		Iterator iterator = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss");

		String tag = "";
		String args = "";
		String hostname = (new Host()).getHostname().trim();

		// If any AutoSRDC jobs were found then an AutoSRDC command
		// was issued instead of a trim zip command
		boolean ranAutoSrdc = false;

		// Iterate over processedEvents and create a corresponding zip
		iterator = processedEvents.iterator();
		// Each entry yields one request: a trimmed collection, or an SRDC run for solitary mapped
		// events.
		while(iterator.hasNext())
		{
			List requestorsMetaData = new ArrayList();
			Object zipEvent = iterator.next();
			ranAutoSrdc = false;
			isNotify = false;
			isClusterwide = false;
			long eventStartTrimBuffer	=	0;
			long eventEndTrimBuffer 	=	0;

			Date start 	= 	null;
			Date end 	=	null;
			String serviceRequestor 	= "";
			String fileName = null;
			String zipName;
			
			if (zipEvent instanceof List) // If there are more events to club together
			{
				List compositeEvents = (List)zipEvent;
				
				for (int l=0; l<compositeEvents.size();l++)
				{
					LogFile.writeLog("compositeEvents: " + ((EventMapEntity)compositeEvents.get(l)).getTimestamp());	
				}
				// sort the events
				Set eventsSorted = new TreeSet(compositeEvents);
				Iterator it = eventsSorted.iterator();
				
				int count = 0;
				while(it.hasNext())
				{
					EventMapEntity e = (EventMapEntity)it.next();
					if(e == null || e.getTimestamp() == null) continue; // no nulls
						
					// prepare metadata
					Map requestorMetaData = new HashMap();
					
					if(e.getSearchString().contentEquals("CHA_EVENT"))
					{
						requestorMetaData.put("str", e.getStr());
						requestorMetaData.put("timestamp", e.getTimestamp());
						requestorMetaData.put("searchString", e.getSearchString());
						requestorMetaData.put("fileName", "CHA_EVENT");
						requestorMetaData.put("host", (new Host()).getHostname().trim());
						requestorMetaData.put("database", "mydb");
						requestorMetaData.put("instance", "mydb1");
						requestorMetaData.put("component", "CHA");
						requestorMetaData.put("alsoCollectFor", null);
						requestorMetaData.put("requestClient", "CHA_EVENT");
					}
					else
					{
						FileEntity fe = (new FileEntityDA().pIdx).get(e.getFileName());
						// The group uses the widest start and end buffers of any member.
						eventStartTrimBuffer = getMax(eventStartTrimBuffer, e.getEventStartTrimBuffer());
						eventEndTrimBuffer = getMax(eventEndTrimBuffer, e.getEventEndTrimBuffer());
						
						requestorMetaData.put("str", e.getStr());
						requestorMetaData.put("timestamp", e.getTimestamp());
						requestorMetaData.put("searchString", e.getSearchString());
						requestorMetaData.put("fileName", e.getFileName());
						requestorMetaData.put("host", fe.getHostname());
						requestorMetaData.put("database", fe.getDatabase());
						requestorMetaData.put("instance", fe.getInstance());
						requestorMetaData.put("component", fe.getComponent());
						requestorMetaData.put("alsoCollectFor", fe.getAlsoCollectFor());
					}
					
					// Check if any other component needs to be collected.
					if(e.getExtraComponents() != null && e.getExtraComponents().size() > 0)
						requestorMetaData.put("extraFilesToCollect", e.getExtraComponents());

					requestorMetaData.put("collectionType", "auto");
					requestorsMetaData.add(requestorMetaData);
					
					if(!isNotify || !isClusterwide)
					{
						if(e.isNotify())
							isNotify = true;
						
						if(e.isClusterwide())
							isClusterwide = true;
					}
					Output.printTrace("compositeEvent " + e.getSearchString() + " " + e.getFileName() + " " + e.getTimestamp(), 3);
					Output.printTrace("compositeEvent " + count++ + " timestamp : " + e.getStr(), 3);
					// Update the processed time in event
					e.setProcessTime(new Date()); 
					e.setProcessStatus(false);
		            e.store();					
					}

				// The window is based on the first element of the unsorted list, not the earliest
				// sorted event.
				Date timestamp =  ((EventMapEntity)((List)zipEvent).get(0)).getTimestamp(); 
				long tStart = timestamp.getTime() - eventStartTrimBuffer;
				Calendar tCal = Calendar.getInstance();
				tCal.setTimeInMillis(tStart); // fix buffer
				start = tCal.getTime();
				tCal.setTimeInMillis(timestamp.getTime() + eventEndTrimBuffer); // fix buffer
				end = tCal.getTime();
				
				// if the last event time is within 0.5 hrs of current time, set end to current time
				if(Global.fireZipsInRT && (timestamp.getTime() > (Calendar.getInstance().getTimeInMillis() - 1800000L)))
					end=Calendar.getInstance().getTime(); 
				
				zipName = "tfa_" + formatter.format(timestamp) + ".zip";
			}
			else
			{
				// This is a single zipEvent of type EventMapEntity
				LogFile.writeLog("Solitary Event : " + ((EventMapEntity)zipEvent).getTimestamp());
				eventStartTrimBuffer = ((EventMapEntity)zipEvent).getEventStartTrimBuffer();
				eventEndTrimBuffer = ((EventMapEntity)zipEvent).getEventEndTrimBuffer();

				Date timestamp =  ((EventMapEntity)zipEvent).getTimestamp(); 
				long tStart = timestamp.getTime() - eventStartTrimBuffer;
				Calendar tCal = Calendar.getInstance();
				tCal.setTimeInMillis(tStart); // fix buffer
				start = tCal.getTime();
				tCal.setTimeInMillis(timestamp.getTime() + eventEndTrimBuffer); // fix buffer
				end = tCal.getTime();
				
				//If the last event time is within 0.5 hrs of current time, set end to current time
				if (Global.fireZipsInRT && (timestamp.getTime() > (Calendar.getInstance().getTimeInMillis() - 1800000L)))
				{
					end=Calendar.getInstance().getTime(); 
				}

				FileEntity fe = (new FileEntityDA().pIdx).get(((EventMapEntity)zipEvent).getFileName());
				zipName = "tfa_" + formatter.format(timestamp) + ".zip";

				//Check if this is part of an event that needs to be autorun through SRDC
                HashMap autoSrdcs = AutoSRDCMappings.getInstance().getAutoSrdcs();				
				Output.printTrace(((EventMapEntity)zipEvent).getEventName(), 3);
				if(autoSrdcs.containsKey(((EventMapEntity)zipEvent).getEventName()))
				{
					//Call SRDC here
					LogFile.writeLog("Is an Auto SRDC " + ((EventMapEntity)zipEvent).getEventName());
					AutoSRDCType srdc = (AutoSRDCType)autoSrdcs.get(((EventMapEntity)zipEvent).getEventName());
					// Only solitary events run SRDC; grouped events always take the collection
					// path.
					String srdcparams="-srdc " + srdc.getName() + " ";

					// Gather the metadata of the SRDC events of this database
					Set bucket = Global.srdcBucket.get(fe.getDatabase());
					if(bucket != null)
					{
						Iterator sevents = bucket.iterator();
						while(sevents.hasNext())
						{
							SrdcEvent se = (SrdcEvent)sevents.next();
							// Metadata of all SRDC events bucketed for this database is sent with
							// this run and cleared right after.
							Global.autoSrdcMetadata.addAll(se.getMetadata());
						}
					}

					List<String> params = srdc.getParameters();
					
					for(String param : params)
					{
						if(param.equals("database"))
							srdcparams += "-database " + fe.getDatabase() + " ";
						else if (param.equalsIgnoreCase("event_time"))
							srdcparams += "-event_time \"" + new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(fe.getAnalysisTimestamp()) + "\"";
					}
					tag = "auto_srdc" + ((EventMapEntity)zipEvent).getEventName() + "_" + formatter.format(start) + "_node_" + hostname;
					args = srdcparams + " -tag " + tag ;
					
					Output.printTrace("Args :" + args, 3);
					String command = Properties.perlexe + " " +
									 Properties.tfaHome +
		                             File.separator + "bin" + File.separator + "tfactl.pl" + " " + 
		                             "diagcollect" + " " +
		                             args;
					Output.printTrace("Command :" + command, 3);
					ranAutoSrdc = true;
					if(Properties.isWindows())
					{
						// on windows, the command is run without switching user
						ExecUtil.execCommand(command, 600, TimeUnit.SECONDS);
					}
					else
					{
						// Outside Windows the command runs as the owner of the event file; if the
						// owner cannot be read, the command is not run and ranAutoSrdc is cleared
						// so the trimmed collection runs instead.
						Path path = Paths.get(((EventMapEntity)zipEvent).getFileName()); // run the SRDC command as the owner of the event file
						try
						{
							ExecUtil.execCommand(Files.getOwner(path).getName(), command, 600, TimeUnit.SECONDS);
						}
						catch(IOException ioe)
						{
							Output.print("Exception while executing SRDC command : " + ioe.getMessage());
							ioe.printStackTrace();
							ranAutoSrdc = false;
						}
					}

					// When set, this entry skips the trimmed collection and its Action.
					// Clear the global for the next event
					Global.autoSrdcMetadata.clear();
				}

				// Else continue to set values for trimzip
				// creation of the requester metadata
				Map requestorMetaData = new HashMap();
				
				if(((EventMapEntity)zipEvent).getSearchString().contentEquals("CHA_EVENT"))
				{
					requestorMetaData.put("str", ((EventMapEntity)zipEvent).getStr());
					requestorMetaData.put("timestamp", ((EventMapEntity)zipEvent).getTimestamp());
					requestorMetaData.put("searchString", ((EventMapEntity)zipEvent).getSearchString());
					requestorMetaData.put("fileName", "CHA_EVENT");
					requestorMetaData.put("host", (new Host()).getHostname().trim());
					requestorMetaData.put("database", "mydb");
					requestorMetaData.put("instance", "mydb1");
					requestorMetaData.put("component", "CHA");
					requestorMetaData.put("alsoCollectFor", null);
					requestorMetaData.put("requestClient", "CHA_EVENT");
				}
				else
				{
					requestorMetaData.put("str", ((EventMapEntity)zipEvent).getStr());
					requestorMetaData.put("timestamp", ((EventMapEntity)zipEvent).getTimestamp());
					requestorMetaData.put("searchString", ((EventMapEntity)zipEvent).getSearchString());
					requestorMetaData.put("fileName", ((EventMapEntity)zipEvent).getFileName());
					requestorMetaData.put("host", fe.getHostname());
					requestorMetaData.put("database", fe.getDatabase());
					requestorMetaData.put("instance", fe.getInstance());
					requestorMetaData.put("component", fe.getComponent());
					requestorMetaData.put("alsoCollectFor", fe.getAlsoCollectFor());
				requestorMetaData.put("requestClient", "TFAScanning");
				}

				// Check if any other component needs to be collected.
				if(((EventMapEntity)zipEvent).getExtraComponents() != null && ((EventMapEntity)zipEvent).getExtraComponents().size() > 0)
					requestorMetaData.put("extraFilesToCollect", ((EventMapEntity)zipEvent).getExtraComponents());

				requestorMetaData.put("collectionType", "auto");
				requestorsMetaData.add(requestorMetaData);
				if(!isNotify || !isClusterwide)
				{
					if(((EventMapEntity)zipEvent).isNotify())
						isNotify = true;
					
					if(((EventMapEntity)zipEvent).isClusterwide())
						isClusterwide = true;
				}
				
				// Update the processed time in event
				((EventMapEntity)zipEvent).setProcessTime(new Date()); 
				((EventMapEntity)zipEvent).setProcessStatus(false);
				((EventMapEntity)zipEvent).store();
				
			}

			// TRIM zip stuff
			if(!ranAutoSrdc)
			{
				Output.printTrace("Firing trim zip with start : " + start + " and end : " + end, 3);
				
				String dateStrStart = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(start);
				String dateStrEnd = null;
					
				if(end != null) {
					dateStrEnd = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(end);
				}
				tag = "collection_" + formatter.format(start) + "_node_" + hostname ;
				String logId = Calendar.getInstance().getTimeInMillis() + "";
				Set componentsToCollect = new HashSet();
				Set databasesToCollect = new HashSet();

				Iterator requestorMetaDataIterator = requestorsMetaData.iterator();
				while(requestorMetaDataIterator.hasNext())
				{
					Map requestorMetaData = (Map)requestorMetaDataIterator.next();
					String component = (String)requestorMetaData.get("component");
					
					// RDBMS entries also restrict which databases are collected; others only add
					// components.
					if(component.equalsIgnoreCase("RDBMS"))
					{
						databasesToCollect.add(((String)requestorMetaData.get("database")).trim());					
					}

					componentsToCollect.add(component.toLowerCase());
					List extraCollectionsToRun = (List)requestorMetaData.get("extraFilesToCollect");
					if(extraCollectionsToRun != null)
					{
						Iterator cit = extraCollectionsToRun.iterator();
						while(cit.hasNext())
						{
							componentsToCollect.add(((String)cit.next()).toLowerCase());
						}
					}

				}
				Output.printTrace("Components to collect : " + componentsToCollect, 3);
				
				String nodeOption = " -node local";
				boolean continueAutoCollection = true;

				// For a clusterwide collection, skip it if a running auto collection with the same
				// components already ends past 80% of the current range
				if (  isClusterwide )
				{
					nodeOption = " -node all -copy";
					
					List runningAutoCollections = Action.getRunningAutoCollections();
					LogFile.writeLog("RunningAutoCollections: " + runningAutoCollections);
					Iterator it = runningAutoCollections.iterator();
					
					while(it.hasNext())
					{
						String tag_to_check = (String)it.next();
						Collection auto_coll_to_check = CollectionManager.getCollection(tag_to_check);
						Output.printTrace("Current Components to collect : " + componentsToCollect, 1);
						Output.printTrace("Running autocollection components : " + auto_coll_to_check.getComponentList(), 1);
						if ( auto_coll_to_check.getComponentList().containsAll(componentsToCollect))
						{
							Output.printTrace("current end time: " + end.getTime(), 3);
							Output.printTrace("current start time: " + start.getTime(), 3);
							double cutoffrange = (double)(end.getTime() - start.getTime()) *.80d;
							Output.printTrace("cutoff range: " + cutoffrange, 3);
							long cutoff = start.getTime() + (long)cutoffrange;
							Output.printTrace("cutoff: " + cutoff, 1);
							Output.printTrace("Previous end time: " + auto_coll_to_check.getEndTime().getTime(), 1);
							if ( auto_coll_to_check.getEndTime().getTime() >= cutoff )
							{
								continueAutoCollection = false;
								LogFile.writeLog("Ignoring AutoCollect");
								break;
							}
						}
					}
				}
				
				// Skipping moves on to the next entry, without any notification for this one.
				if ( continueAutoCollection == false ) continue;
				
				args = " -from " + dateStrStart + " -to " + dateStrEnd + " -z " + zipName  + nodeOption + " -tag " + tag + " -logid " + logId;
				Iterator cit = componentsToCollect.iterator();
				while(cit.hasNext())
				{
					String component = (String)cit.next();
					if(component.equalsIgnoreCase("rdbms"))
					{
						if(databasesToCollect.size() > 0)
						{
							args = args + " -database ";
							Iterator it = databasesToCollect.iterator();
							while(it.hasNext())
							{
								// Database names are each followed by a comma, including the last.
								args = args + (String)it.next() + ",";
							}
						}
						else
						{
							args += " -database all";
						}
					}

					args = args + " -" + component;
				}
				// Suffix joins logId with a replacement value for the hostname, after the
				// component flags.
				args += ":" + (new StringBuilder().append(logId).append(StringUtil.getReplacementFor(hostname))).toString();
				LogFile.writeLog("Args for trim zip : " + args);
			}

			// Notification send
			if(isNotify)
			{
				// check if the email address was provided
				String addr = Global.notificationAddress;
				String subject = "TFA Event Notification from " + hostname;
				String body = "";
				Iterator it = requestorsMetaData.iterator();
					while(it.hasNext())
					{
						Map requestor = (Map)it.next();
						String entry = "";
						entry += "Event: " + requestor.get("searchString") + "\n";
						entry += "Event time: " + requestor.get("timestamp") + "\n\n";
						entry += "File containing event: " + requestor.get("fileName") + "\n\n";
						entry += "String containing event: " + requestor.get("str") + "\n\n";
						entry += "Logs will be collected at: " + RepositoryManager.getInstance().getDirectory() + File.separator + tag;
						body += entry;
						
						try
						{
							// Each requestor's file owner is notified separately with only that
							// requestor's details; owners with no address receive nothing.
							String mailOwner = Files.getOwner(Paths.get((String)requestor.get("fileName"))).getName();
							String ownerAddr = Global.userAddresses.get(mailOwner);
							LogFile.writeLog("File Owner: " + mailOwner + " User Address: " + ownerAddr);
						
							if(ownerAddr!=null)
							{
								Notification mail = new Notification("tfa", ownerAddr, null, null, subject, entry);
								mail.start();
							}
						}
						catch (Exception e)
                        {
                        	Output.print("Exception while sending a mail : " + e.getMessage());
                        	e.printStackTrace();
                        }
					}
					// The configured address gets one mail containing all requestors.
					if(addr != null)
					{
						Notification mail = new Notification("tfa", addr, null, null, subject, body);
						mail.start();
					}
			}
			
			if (!ranAutoSrdc)
			{
				// The collection is queued as a stored Action with the requestor metadata, not run
				// here.
				Action actn = new Action("startdiagcollection", hostname, "TFAScanning", args);
	            actn.setMetadata(requestorsMetaData);
	            Output.printTrace("Metadata : " + requestorsMetaData, 3);
	            actn.store();
			}
        }
	}

	/** Returns the larger of p1 and p2 (p1 when they are equal). */
	private Long getMax(long p1, long p2) {
		// Ties return p1.
		if(new Long(p1).compareTo(new Long(p2)) >= 0)
			return p1;
		else 
			return p2;
	}
}
