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
 * A database instance shutdown found in an alert log, keyed by its event id.
 */
@Entity
public class InstanceShutdown {

	@PrimaryKey
	private String eventId;
	private String fileName;
	private String instance;
	private Date shutdownTime;

	public InstanceShutdown() {
	}

	public String getFileName() {
		return fileName;
	}

	public Date getShutdownTime() {
		return shutdownTime;
	}

	private void print(PrintWriter out) {
		out.println("++++++ Instance Shutdown Start +++++");
		out.println("Event Id          : " + eventId);
		out.println("File Name         : " + fileName);
		out.println("Instance          : " + instance);
		out.println("Shutdown Time     : " + shutdownTime);
		out.println("++++++ Instance Shutdown End +++++");
	}

	/**
	 * Returns the shutdown stored under the event id, or null if there is none or the lookup fails.
	 */
	public static synchronized InstanceShutdown getEvent(String evId) throws DatabaseException {
		InstanceShutdown ret = null;
		try {
			ret = DbManager.getInstance().getAllEntities(InstanceShutdown.class).get(evId);
		} catch (Exception e) {
			Output.print("InstanceShutdown : Exception in getEvent: " + e.getMessage());
		}
		return ret;
	}

	/**
	 * Writes one "!"-separated line for each shutdown within the last timeSeconds seconds, followed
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
			EntityCursor<InstanceShutdown> cursor = DbManager.getInstance()
					.getAllEntities(InstanceShutdown.class).entities(txn, cc);
			try {
				for (InstanceShutdown shutdown : cursor) {
					long diffTime = (Calendar.getInstance().getTimeInMillis() - shutdown.shutdownTime.getTime()) / 1000;
					if (diffTime <= timeSeconds) {
						// <eventid>!<node>!<event type>!<time>!<alert log>!<instance>
						writer.println(shutdown.eventId + "!" + hostName + "!Instance Shutdown!"
								+ sdf.format(shutdown.shutdownTime) + "!" + shutdown.fileName + "!" + shutdown.instance);
						numEvents++;
					}
				}
				writer.println("Total Shutdowns found in database: " + numEvents);
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("InstanceShutdown : Exception in printEvents: " + e.getMessage());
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
	 * Same lines as printEvents, read from the inventory file "<node>_InstanceShutdown.xml" of each
	 * given node, with the node as the second field. The total is a running total written after
	 * each file read.
	 */
	public static synchronized void printXMLEvents(PrintWriter writer, long timeSeconds, List<String> nodes) throws DatabaseException {
		String invDir = Properties.inventoryDir + File.separator;
		long numEvents = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");

		for (String node : nodes) {
			File xmlFile = new File(invDir + node + "_InstanceShutdown.xml");
			if (xmlFile.exists()) {
				try {
					for (InstanceShutdown shutdown : readXML(xmlFile)) {
						long diffTime = (Calendar.getInstance().getTimeInMillis() - shutdown.shutdownTime.getTime()) / 1000;
						if (diffTime <= timeSeconds) {
							writer.println(shutdown.eventId + "!" + node + "!Instance Shutdown!"
									+ sdf.format(shutdown.shutdownTime) + "!" + shutdown.fileName + "!" + shutdown.instance);
							numEvents++;
						}
					}
					writer.println("Total Shutdowns found in database: " + numEvents);
				} catch (Exception e) {
					Output.print("InstanceShutdown : Exception in printXMLEvents for " + xmlFile + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads the shutdowns of an inventory file (InventoryEventsXml), with the child elements eventid,
	 * filename, instance and shutdowntime. Elements without a readable shutdown time are skipped.
	 */
	private static List<InstanceShutdown> readXML(File xmlFile) throws Exception {
		List<InstanceShutdown> ret = new ArrayList<InstanceShutdown>();
		for (Element e : InventoryEventsXml.events(xmlFile)) {
			InstanceShutdown shutdown = new InstanceShutdown();
			shutdown.shutdownTime = InventoryEventsXml.childTime(e, "shutdowntime");
			if (shutdown.shutdownTime == null) {
				continue;
			}
			shutdown.eventId = InventoryEventsXml.childText(e, "eventid");
			shutdown.fileName = InventoryEventsXml.childText(e, "filename");
			shutdown.instance = InventoryEventsXml.childText(e, "instance");
			ret.add(shutdown);
		}
		return ret;
	}

	/**
	 * Writes every stored shutdown as a block, followed by a total.
	 */
	public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
		Transaction txn = null;
		long numEvents = 0;

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			EntityCursor<InstanceShutdown> cursor = DbManager.getInstance()
					.getAllEntities(InstanceShutdown.class).entities(txn, cc);
			try {
				for (InstanceShutdown shutdown : cursor) {
					shutdown.print(writer);
					numEvents++;
				}
				writer.println("Total Shutdowns found in database: " + numEvents);
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("InstanceShutdown : Exception in printAll: " + e.getMessage());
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
	 * Deletes every shutdown whose alert log name matches, ignoring case, in one transaction, and
	 * returns true if at least one matched. Any failure aborts the transaction, and then nothing is
	 * removed.
	 */
	public static boolean deleteShutdownEvent(String fileName) {
		boolean result = false;
		Transaction txn = null;

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<String, InstanceShutdown> pi = DbManager.getInstance().getEntityStore()
					.getPrimaryIndex(String.class, InstanceShutdown.class);
			EntityCursor<InstanceShutdown> cursor = pi.entities(txn, cc);
			try {
				for (Iterator<InstanceShutdown> iter = cursor.iterator(); iter.hasNext();) {
					InstanceShutdown shutdown = iter.next();
					if (shutdown.fileName.equalsIgnoreCase(fileName)) {
						pi.delete(txn, shutdown.eventId);
						result = true;
					}
				}
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				result = false;
				Output.print("Exception in deleteShutdownEvent: " + e.getMessage());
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
			Output.print("Exception in deleteShutdownEvent: " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

}
