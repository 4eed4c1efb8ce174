package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;


import org.w3c.dom.Element;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * A database instance startup found in an alert log, keyed by its event id.
 */
@Entity
public class InstanceStartup {

	@PrimaryKey
	private String eventId;
	private String fileName;
	private String instance;
	private Date startupTime;

	public InstanceStartup() {
	}

	public String getFileName() {
		return fileName;
	}

	public Date getStartupTime() {
		return startupTime;
	}

	private void print(PrintWriter out) {
		out.println("++++++ Instance Startup Start +++++");
		out.println("Event Id          : " + eventId);
		out.println("File Name         : " + fileName);
		out.println("Instance          : " + instance);
		out.println("Startup Time      : " + startupTime);
		out.println("++++++ Instance Startup End +++++");
	}

	/**
	 * Returns the startup stored under the event id, or null if there is none or the lookup fails.
	 */
	public static synchronized InstanceStartup getEvent(String evId) throws DatabaseException {
		InstanceStartup ret = null;
		try {
			ret = DbManager.getInstance().getAllEntities(InstanceStartup.class).get(evId);
		} catch (Exception e) {
			Output.print("InstanceStartup : Exception in getEvent: " + e.getMessage());
		}
		return ret;
	}

	/**
	 * Writes one "!"-separated line for each startup within the last timeSeconds seconds, followed
	 * by a total.
	 */
	public static synchronized void printEvents(PrintWriter writer, long timeSeconds) throws DatabaseException {
		Transaction txn = null;
		long numEvents = 0;
		String hostName = (new Host()).getHostname().trim();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			EntityCursor<InstanceStartup> cursor = DbManager.getInstance()
					.getAllEntities(InstanceStartup.class).entities(txn, cc);
			try {
				for (InstanceStartup startup : cursor) {
					long diffTime = (Calendar.getInstance().getTimeInMillis() - startup.startupTime.getTime()) / 1000;
					if (diffTime <= timeSeconds) {
						// <eventid>!<node>!<event type>!<time>!<alert log>!<instance>
						writer.println(startup.eventId + "!" + hostName + "!Instance Startup!"
								+ sdf.format(startup.startupTime) + "!" + startup.fileName + "!" + startup.instance);
						numEvents++;
					}
				}
				writer.println("Total Startups found in database: " + numEvents);
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("InstanceStartup : Exception in printEvents: " + e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}
		} catch (DatabaseException e) {
			Output.print(e.toString());
		}
	}

	/**
	 * Same lines as printEvents, read from the inventory file "<node>_InstanceStartup.xml" of each
	 * given node, with the node as the second field. The total is a running total written after
	 * each file read.
	 */
	public static synchronized void printXMLEvents(PrintWriter writer, long timeSeconds, List<String> nodes) throws DatabaseException {
		String invDir = Properties.inventoryDir + File.separator;
		long numEvents = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");

		for (String node : nodes) {
			File xmlFile = new File(invDir + node + "_InstanceStartup.xml");
			if (xmlFile.exists()) {
				try {
					for (InstanceStartup startup : readXML(xmlFile)) {
						long diffTime = (Calendar.getInstance().getTimeInMillis() - startup.startupTime.getTime()) / 1000;
						if (diffTime <= timeSeconds) {
							writer.println(startup.eventId + "!" + node + "!Instance Startup!"
									+ sdf.format(startup.startupTime) + "!" + startup.fileName + "!" + startup.instance);
							numEvents++;
						}
					}
					writer.println("Total Startups found in database: " + numEvents);
				} catch (Exception e) {
					Output.print("InstanceStartup : Exception in printXMLEvents for " + xmlFile + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads the startups of an inventory file (InventoryEventsXml), with the child elements eventid,
	 * filename, instance and startuptime. Elements without a readable startup time are skipped.
	 */
	private static List<InstanceStartup> readXML(File xmlFile) throws Exception {
		List<InstanceStartup> ret = new ArrayList<InstanceStartup>();
		for (Element e : InventoryEventsXml.events(xmlFile)) {
			InstanceStartup startup = new InstanceStartup();
			startup.startupTime = InventoryEventsXml.childTime(e, "startuptime");
			if (startup.startupTime == null) {
				continue;
			}
			startup.eventId = InventoryEventsXml.childText(e, "eventid");
			startup.fileName = InventoryEventsXml.childText(e, "filename");
			startup.instance = InventoryEventsXml.childText(e, "instance");
			ret.add(startup);
		}
		return ret;
	}

	/**
	 * Writes every stored startup as a block, followed by a total.
	 */
	public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
		Transaction txn = null;
		long numEvents = 0;

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			EntityCursor<InstanceStartup> cursor = DbManager.getInstance()
					.getAllEntities(InstanceStartup.class).entities(txn, cc);
			try {
				for (InstanceStartup startup : cursor) {
					startup.print(writer);
					numEvents++;
				}
				writer.println("Total Startups found in database: " + numEvents);
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("InstanceStartup : Exception in printAll: " + e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}
		} catch (DatabaseException e) {
			Output.print(e.toString());
		}
	}

	/**
	 * Deletes every startup whose alert log name matches, ignoring case, in one transaction, and
	 * returns true if at least one matched. Any failure aborts the transaction, and then nothing is
	 * removed.
	 */
	public static boolean deleteStartupEvent(String fileName) {
		boolean result = false;
		Transaction txn = null;

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<String, InstanceStartup> pi = DbManager.getInstance().getEntityStore()
					.getPrimaryIndex(String.class, InstanceStartup.class);
			EntityCursor<InstanceStartup> cursor = pi.entities(txn, cc);
			try {
				for (Iterator<InstanceStartup> iter = cursor.iterator(); iter.hasNext();) {
					InstanceStartup startup = iter.next();
					if (startup.fileName.equalsIgnoreCase(fileName)) {
						pi.delete(txn, startup.eventId);
						result = true;
					}
				}
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				result = false;
				Output.print("Exception in deleteStartupEvent: " + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}
		} catch (Exception e) {
			Output.print("Exception in deleteStartupEvent: " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

}
