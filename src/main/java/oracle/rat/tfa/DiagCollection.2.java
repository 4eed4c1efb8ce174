package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.ThreadInterruptedException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.browser.Symlink;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.entitykey.AdrIncidentKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import org.apache.commons.io.IOUtils;

public class DiagCollection implements Runnable {
  
	private String collectionId;
	private Action callingAction = null;
	private String tracefac = "COLLECT";
	private ZipOutputStream out = null;
	private String myHostName = new Host().getHostname().trim();
	
	public synchronized void startDiagInventoryThread(Action action) {
		new Thread(new TFAInventoryManager(action), "Inventory_" + collectionId).start();
		
		// Gives the inventory thread a one-second head start; an interrupt during the pause is
		// ignored.
		try { Thread.sleep(1000); } catch(InterruptedException e) {}
	}
	
	private void runRemoteDiagCollection(String flags) {
		String mySql = "";
		
		PrimaryIndex<String, TFAHost> pi = DbManager.getInstance().getAllEntities(TFAHost.class);
		EntityCursor<TFAHost> ec =  null;
		try
		{
			ec = pi.entities();
			for (TFAHost th : ec) {
				
				//No need to send request to self
				if(th.getHostname().trim().equals(myHostName))
					continue;
				
				// Only the nodes named in the flags, unless '-node all' is given
				if (! flags.contains("-node all") && ! flags.contains(th.getHostname().trim()))
					continue;
				
				
				mySql = myHostName + ":startdiagcollection:" + flags;
				Output.printTrace("Remote request  : " + mySql, tracefac, 3);
				
				Output.printTrace("Making Socket connection to :" + th.getHostname(), tracefac, 3);
				String TFA_Home = Properties.trustStore;
				String pwd = Properties.trustStorePassword;

				try
				{
					SSLSocket sslsocket = SocketManager.getSecureSocketConnection(th.getHostname().trim(), Global.getSocketPort(), TFA_Home, pwd);
	
					if(sslsocket == null) {
						Output.printTrace("Unable to connect to " + th, tracefac, 3);
					}
					else
					{
						PrintWriter printWriter = new PrintWriter(sslsocket.getOutputStream(),true);
						printWriter.println(mySql);
						// The request is sent without waiting for a reply; the println is flushed
						// by auto-flush before the socket is closed.
						if(!sslsocket.isClosed()) sslsocket.close();
					}
				}
				catch(IOException e) {
					Output.print("DiagCollection : IOException while sending remote diagcollection request to " + th);
				}
				catch(ThreadInterruptedException e) {
					Output.print("DiagCollection : ThreadInterruptedException while sending remote diagcollection request to " + th);
					// Thread interruption is rethrown so the loop stops, while other failures only
					// skip that host.
					throw e;
				}
				catch(Exception e) {
					Output.print("DiagCollection : Exception while sending remote diagcollection request to " + th + " " + e.getMessage());
				}
			}
		}
		finally
		{
			if(null != ec)
				ec.close();
		}
	}
	
	private Date getTimestampFromFlags(String flags) {
		
		Date timestamp = null;
		
		String[] tokens = flags.split(" ");
		
		String time = null;
		
		for(int i = 0; i < tokens.length; i++) {
			
			// If -for occurs more than once, the last occurrence wins; a token must follow each
			// -for.
			if(tokens[i].equalsIgnoreCase("-for")) {
				
				// A second time token is used only when the whole flag string has a colon and the
				// token two past -for has one too, as in "-for 2011-10-12 16:40:30".
				if(flags.contains(":") && tokens[i+2].contains(":")) {
					//date and time are given as two tokens, so take i+1 and i+2
					time = tokens[i+1] + " " + tokens[i+2];
				} else {
				// otherwise only take the next token and we're done
					time = tokens[i+1];
				}
			}
		}
		
		if(time != null) {
			
			timestamp = StringUtil.getDateFromString(time);
		}
			
		return timestamp;
	}
	
	private String getOutFileFromFlags(String flags) {
		String outFile = null;
		
		String[] tokens = flags.split(" ");
		
		for(int i = 0; i < tokens.length; i++) {
			
			// The last -z wins; a token must follow it.
			if(tokens[i].equalsIgnoreCase("-z")) {
				outFile = tokens[i+1];
			}
		}
		
		return outFile;
	}
	
	private void createSymlinks(Date startTime, String directoryToCreateIn) {
		
		String component;

		Output.printTrace("Inside createSymlinks with timestamp : " + startTime + " and destination : " + directoryToCreateIn,
				tracefac, 3);
		
		PrimaryIndex<String, FileEntity> si = DbManager.getInstance().getAllEntities(FileEntity.class);
		
		EntityCursor<FileEntity> ec =  null;
		try
		{
			ec = si.entities();
			for (FileEntity fe : ec) {
	
				Date firstTimestamp = fe.getFirstTime();
				Date lastTimestamp = fe.getLastTime();
	
				component = fe.getComponent();
				String destination = "";
				
				// Pick the destination subdirectory by component
				if (component.equalsIgnoreCase("ASM")) {
					// directoryToCreateIn must already end with a separator, because names are
					// appended to it directly.
					destination = directoryToCreateIn + "ASM" + File.separator + fe.getInstance() + File.separator;
				} else if (component.equalsIgnoreCase("RDBMS")) {
					destination = directoryToCreateIn + "RDBMS" + File.separator + fe.getInstance() + File.separator;
				} else if (component.equalsIgnoreCase("CRS")) {
					destination = directoryToCreateIn + "CRS" + File.separator + fe.getCluster() + File.separator;
				} else if (component.equalsIgnoreCase("OS")) {					
					destination = directoryToCreateIn + "OS" + File.separator + fe.getCluster() + File.separator;
				} else {
					// Components other than ASM, RDBMS, CRS and OS go straight into the top
					// directory with no per-instance or per-cluster subdirectory.
					destination = directoryToCreateIn;
				}
	
				if (firstTimestamp != null && lastTimestamp != null) {
					
					// Both bounds are exclusive: the file is linked only if startTime lies
					// strictly between its first and last timestamps.
					if (startTime.after(firstTimestamp) && startTime.before(lastTimestamp)) {
	
						Output.printTrace("File entity : " + fe.getFileName() + " satisfies range : " + firstTimestamp + " and "
								+ lastTimestamp + " destination : " + destination, tracefac, 3);
						Symlink.createSymlink(fe, fe.getFileName(), fe.getShortName(), destination);
					}
				}
				else if(lastTimestamp != null) {
						
					// Difference in seconds; for example a file last written at 10:00 gives diff
					// 1800 for startTime 10:30, which is linked, while 11:01 gives 3660, which is
					// not.
					long diff = (startTime.getTime() - lastTimestamp.getTime())/1000;
					Output.printTrace("File entity :" + fe.getFileName() + " lastTimestamp : " + lastTimestamp + " diff : " + diff, tracefac, 3);
					// With only a last timestamp, the file is linked only if startTime falls
					// within the hour after it.
					if(startTime.after(lastTimestamp) && diff <= 3600) {
						
						Output.printTrace("Conditions satisfied, so creating symlink in : " + destination, tracefac, 3);
						Symlink.createSymlink(fe, fe.getFileName(), fe.getShortName(), destination);
					}
				}
			}
			
			Output.printTrace("Done creating symlinks at : " + directoryToCreateIn, tracefac, 3);
		
		}
		finally
		{
			if(null != ec)
				ec.close();
		}
		
		// Mark Action Complete and store it
		callingAction.setActionComplete();
		callingAction.store();
	}
	
	private String getArgumentsForInventory(String flags, Map<String, List<String>> componentList, Map<String, List<String>> subComponentList, String xmlString) {
		
		String xmlData = xmlString;
		
		String[] parts = flags.trim().split(" ");

		for(int i = 0; i <  parts.length; i++) {
			
			String componentName = parts[i].trim(); 
			
			//if there are additional arguments to component name passed in (like sub-components)
			// they are in the following element of the array, so send that as second arg.
			String fileName = null;
			// The token after each component is passed as its possible sub-component list, so
			// every token except the last is also read as an argument to the one before it.
			if(i < parts.length -1)
				fileName = parts[i+1];

			if(componentName.contains("database")) {
				// The user-facing "database" is stored under the name "rdbms".
				componentName = componentName.replace("database", "rdbms");
			}
			
			buildComponentList(componentName, componentList, subComponentList, fileName);
		}
		
		// Trim off </components> so more components can be appended
		if(xmlData.contains("</components>")) {
			xmlData = xmlData.replace("</components>","");
		} else {
			xmlData += "<components>";
		}
		
		for (String componentName:componentList.keySet()) {
			
			List<String> subComponents = componentList.get(componentName);
			if(null != subComponents ) {
				for (String subComponent : subComponents) {
			
					// add component names & sub-components
					String subComponentName = subComponent;
					String instances = "";
				
					// A sub-component "db~i1~i2" yields one component element per instance, i1 and
					// i2, each naming database db.
					if(subComponent.contains("~")) {
					
						//contains instance names as well, so separate them out
						String[] subParts = subComponent.split("~");
						
						if(subParts == null || subParts.length <= 0) continue;
						
						subComponentName = subParts[0];
						
						for(int j = 1; j < subParts.length; j++) {
							
							instances = subParts[j];
							
							xmlData = xmlData + "<component><name>" + componentName.toUpperCase() + "</name>" ;
							xmlData = xmlData + "<sub-components>";
							xmlData = xmlData + "<subcomponent name=\"database\">" + subComponentName + "</subcomponent>";
							xmlData = xmlData + "<subcomponent name=\"instance\">" + instances + "</subcomponent>";
							xmlData = xmlData + "</sub-components>";
							xmlData = xmlData + "</component>";
						}
					} else {

						xmlData = xmlData + "<component><name>" + componentName.toUpperCase() + "</name>" ;
						xmlData = xmlData + "<sub-components>";
						xmlData = xmlData + "<subcomponent name=\"database\">" + subComponentName + "</subcomponent>";
						xmlData = xmlData + "</sub-components>";
						xmlData = xmlData + "</component>";
					}
				}
				
			} else {
				xmlData = xmlData + "<component><name>" + componentName.toUpperCase() + "</name>" ;
				xmlData = xmlData + "</component>";
			}
		}
		
		// CELL nodes always add a CELL component, and it is also recorded in componentList for
		// later lookups.
		if(Properties.getInstance().getNodeType().equalsIgnoreCase("CELL")) {
			xmlData = xmlData + "<component><name>CELL</name>" ;
			xmlData = xmlData + "</component>";
			componentList.put("CELL", null);
		}
			
		if(! xmlData.contains("</components>")) {

					xmlData = xmlData + "</components>";
		}
		
		return xmlData;
	}
	
	private Date getDateFromString(String timeString) {
		
		Date date = null;
		
		// Runs of whitespace collapse to one space so splitting on a single space gives clean date
		// and time parts.
		String tmp = timeString.trim().replaceAll("\\s+", " ");
		String dateparts[] = null;

		if(tmp.contains(".")) {
			dateparts = tmp.split("\\.");
		}
		else if( tmp.contains("-") && tmp.contains(":")) {
			//date and time, e.g. 2011-10-12 16:40:30
			String[] alertParts = tmp.split(" ");

			if( alertParts.length > 1) {
				String[] dparts = alertParts[0].trim().split("-");
				String[] tparts = alertParts[1].trim().split(":");
				dateparts = new String[dparts.length + tparts.length];
				dateparts[0] = dparts[1].trim();
				dateparts[1] = dparts[2].trim();
				dateparts[2] = dparts[0].trim();
				for(int j=0; j< tparts.length; j++ ){
					dateparts[dparts.length + j] = tparts[j].trim();
				}
			}
		}
		else if(tmp.contains("-")) {
			
			dateparts = tmp.split("-");
			String[] tempparts = new String[dateparts.length];
			tempparts[0] = dateparts[1].trim();
			tempparts[1] = dateparts[2].trim();
			tempparts[2] = dateparts[0].trim();
			
			dateparts = tempparts;
		}
		else if(tmp.contains("/") && tmp.contains(" ")) {
			//date with slashes followed by a time
			String[] alertParts = tmp.split(" ");

			if( alertParts.length > 1) {
				String[] dparts = alertParts[0].trim().split("/");
				String[] tparts = alertParts[1].trim().split(":");
				dateparts = new String[dparts.length + tparts.length];
				for(int j=0; j< dparts.length; j++ ){
					dateparts[j] = dparts[j].trim();
				}
				for(int j=0; j< tparts.length; j++ ){
					dateparts[dparts.length + j] = tparts[j].trim();
				}
			}
		} 
		else if(tmp.contains("/")) {		
			dateparts = tmp.split("/");
		} else {
			// Strings with none of the recognised separators are rejected with
			// EmptyStackException, which callers see as a parse failure.
			throw new EmptyStackException();
		}
		
		int day = 0, year = 0, hour = 0, minute = 0, month = 0, second = 0;
		
		Calendar cal = Calendar.getInstance();
		
		if(dateparts.length > 0) {
			
			String[] monthNumbers = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
			String[] monthNamesLower = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
			List<String> numbers = Arrays.asList(monthNumbers);
			List<String> namesLower = Arrays.asList(monthNamesLower);
			// The month may be a three-letter name in any case or a number from 1 to 12; both
			// become 0-based for Calendar.
			if(namesLower.contains(dateparts[0].toLowerCase()))
				month = namesLower.indexOf(dateparts[0].toLowerCase());
			else
				month = new Integer(dateparts[0]) - 1;
			
			Output.printTrace("Setting Month to " + numbers.get(month), tracefac, 4);
			
			if(dateparts.length > 1) {
				
				day = new Integer(dateparts[1]).intValue();
				Output.printTrace("Setting Day to " + dateparts[1], tracefac, 4);
				
				if(dateparts.length > 2) {
					int tempYear = new Integer(dateparts[2]).intValue();
					// Two-digit years below 30 are taken as 2000 onward; 12 becomes 2012, while 99
					// stays 99.
					if(tempYear < 30) tempYear = 2000 + tempYear;
					year = tempYear;
					Output.printTrace("Setting Year to " + year, tracefac, 4);
					
					if(dateparts.length > 3) {
						
						if(dateparts[3] != null) {
							Output.printTrace("Setting Hour to " + dateparts[3], tracefac, 4);
							hour = new Integer(dateparts[3]).intValue();
						}
					}
					
					if(dateparts.length > 4) {
						if(dateparts[4] != null) {
							Output.printTrace("Setting Minute to " + dateparts[4], tracefac, 4);
							minute = new Integer(dateparts[4]).intValue();
						}
					}
					
					if(dateparts.length > 5) {
						if(dateparts[5] != null) {
							Output.printTrace("Setting Second to " + dateparts[5], tracefac, 4);
							second = new Integer(dateparts[5]).intValue();
						}
					}
				}
				else {
					
					Output.printTrace("NO YEAR FOUND***", tracefac, 1);
					// A year is required; hour, minute and second are optional and default to 0.
					throw new EmptyStackException();
				}
			}
			else
			{
				Output.printTrace("NO DAY FOUND***", tracefac, 1);
				throw new EmptyStackException();
			}
		}
		else
		{
			Output.printTrace("NO MONTH FOUND***", tracefac, 1);
			throw new EmptyStackException();
		}
		
		// Fields not set here, such as milliseconds, keep the current time's values from
		// Calendar.getInstance.
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		
		date = cal.getTime();
		return date;
	}
	
	/**
	 * Iterates over the ADR incidents in the Berkeley Db and if their timestamps satisfy
	 * the criteria given as start time and end time, adds them to the zip file to be sent
	 * back to client.
	 * @param componentList - the components to collect, with their sub-components
	 * @param startTime - start of the time range
	 * @param endTime - end of the time range
	 * @param timestamp - used to map file names inside the zip
	 * @param configFile - masking configuration
	 */

	private void addAdrIncidentFilesToZip(Map<String, List<String>> componentList, Date startTime, Date endTime, String timestamp,String configFile) {
		
		List<String> rdbmsDatabases = componentList.get("rdbms");
		List<AdrIncident> incidentList = new ArrayList<AdrIncident>();
		
		Transaction txn = null;
		EntityCursor<AdrIncident> ec = null;
		
		txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		CursorConfig cc = new CursorConfig();
		// Uncommitted reads let the scan see records that other writers have not committed yet,
		// without waiting on their locks.
		cc.setReadUncommitted(true);
		
		PrimaryIndex<AdrIncidentKey, AdrIncident> si = DbManager.getInstance().getEntityStore().getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class);
		try
		{
			ec = si.entities(txn, cc);
			for (AdrIncident ai : ec) {
				
				// Incidents with no component are always kept; otherwise the component must be a
				// key of componentList as given, since containsKey is case-sensitive.
				if (ai.getComponent() == null || componentList.containsKey(ai.getComponent())) {
		
					// We're collecting this incident
					// see if timestamp is within range
					Date incidentTimestamp = ai.getIncidentTime();
					Output.printTrace("Comparing ADR incident time : " + incidentTimestamp  + " with : " + startTime + " and " + endTime, tracefac, 3);
					// Both bounds are exclusive, so an incident stamped exactly at startTime or
					// endTime is not collected.
					if (incidentTimestamp.after(startTime) && incidentTimestamp.before(endTime)) {
						Output.printTrace("Collecting incident with component : " + ai.getComponent(), tracefac, 3);
					
						String database = ai.getDatabase();
						Output.printTrace("Comparing incident database : " + database + " with " + rdbmsDatabases, tracefac, 3);
						
						// With no "rdbms" entry every matching incident is kept; otherwise the
						// database name must appear in the list in all-lower or all-upper case, so
						// a mixed-case list entry matches nothing.
						if (rdbmsDatabases == null) {
							incidentList.add(ai);
						} else {
							if(rdbmsDatabases.contains(database.toLowerCase()) || rdbmsDatabases.contains(database.toUpperCase())) {
								incidentList.add(ai);
							}
						}
					}
				}
			}
			
			// The cursor is closed and nulled before commit so the finally block does not close it
			// a second time.
			if(null != ec) ec.close();
			ec = null;
			
			txn.commit();
			// Nulling txn after a successful commit tells the finally block not to abort it; any
			// exception before this point leaves txn set and the transaction is aborted.
			txn = null;
		}
		catch(ThreadInterruptedException e) {
			Output.print("DiagCollection: ThreadInterruptedException while collecting ADRIncidents");
			throw e;
		}
		catch(DatabaseException e) {
			Output.print("DiagCollection: DatabaseException while collecting ADRIncidents");
		}
		catch(Exception e) {
			Output.print("DiagCollection: Exception while collecting ADRIncidents");
		}
		finally
		{
			if(null != ec)
				ec.close();
			if (txn != null) {  
				  txn.abort();
				  txn=null;
			} 
		}
		
		Output.printTrace("List of incidents satisfying our time range : " + incidentList, tracefac, 3);	
		
		// Zipping starts only after the cursor and transaction are released, so file I/O never
		// holds database resources.
		for(AdrIncident curInc : incidentList) {
			
			String fileName = curInc.getIncidentFileName();
			Output.printTrace(fileName, tracefac, 3);
			
			String zipMappedName = getFileName(fileName, timestamp);
			if(zipMappedName != "DONOTCOLLECT"){
				
			    FileInputStream in = null;
				try {
					// Each file is added after splitZip, so that call runs before every entry is
					// written.
					splitZip();
					
					//mask strings in the input file
					if (Global.maskingOn) {
						// When masking is on the zip gets the masked copy, but the entry time
						// still comes from the unmasked file.
						String maskedFileName = maskStringsInFile(fileName, configFile);
						in = new FileInputStream (maskedFileName); 
					} else { 
						in = new FileInputStream (fileName);
					} 
					
					ZipEntry entry = new ZipEntry(zipMappedName);
					entry.setTime(new File(fileName).lastModified());
					out.putNextEntry(entry);
					// IOUtils.copy does not close either stream; the entry is closed here and the
					// input in finally.
					IOUtils.copy(in, out);
					out.closeEntry();
				}
				catch (ZipException ze) {
					Output.printTrace("ZipException: Failed to zip file: " + fileName, tracefac, 3);
				} catch (IOException ie) {
					Output.printTrace("IOException: Failed to zip file: " + fileName, tracefac, 3);
				} catch (ThreadInterruptedException e) {
					Output.printTrace("ThreadInterruptedException: Failed to zip file: " + fileName, tracefac, 3);
					throw e;
				} catch (Exception e) {
					Output.printTrace("Exception: " + e.getMessage() + " Failed to zip file: " + fileName, tracefac, 3);
				} finally {
					try {
						if(null != in) in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}	
	

	private void addZipInfoFileToZip(String infoFileName) throws Exception {
	
		FileInputStream in = null;
		try {
			
			// The .txt suffix is added here, so callers pass the name without it; the entry is
			// stored under the bare file name.
			File file = new File(infoFileName + ".txt");
			in = new FileInputStream(file);
			
			out.putNextEntry(new ZipEntry(file.getName()));
			IOUtils.copy(in, out);
			out.closeEntry();
		}
		catch (FileNotFoundException e) {
			Output.print("DiagCollection : FileNotFoundException in addInfoFileToZip");
		} catch (IOException e) {
			Output.print("DiagCollection : IOException in addInfoFileToZip");
		} catch (ThreadInterruptedException e) {
			Output.print("DiagCollection : ThreadInterruptedException in addInfoFileToZip");
			throw e;
		} finally {
			try {
				if(null != in) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

}
