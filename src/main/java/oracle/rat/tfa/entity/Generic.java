package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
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

import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * An event found in an alert log that has no entity of its own, keyed by its event id.
 */
@Entity
public class Generic {

	@PrimaryKey
	private String eventId;
	private String fileName;
	private String code;
	private String text;
	private Date eventTime;

	public Generic() {
	}

	public String getFileName() {
		return fileName;
	}

	public Date getEventTime() {
		return eventTime;
	}

	/**
	 * Deletes this event in its own transaction. A lock conflict aborts the delete without retry;
	 * the event then stays stored.
	 */
	public synchronized void delete() {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			new GenericDA().pIdx.delete(txn, eventId);
			txn.commit();
			txn = null;
		} catch (LockConflictException e) {
			Output.printTrace("################# " + e.getMessage() + " : caught Lock conflict", 1);
		} catch (DatabaseException e) {
			Output.print("Generic : delete failed: " + e.toString());
		} finally {
			if (txn != null) {
				try {
					txn.abort();
				} catch (DatabaseException e1) {
					Output.print("Generic : txn abort failed");
				}
			}
		}
	}

	private void print(PrintWriter out) {
		out.println("++++++ Generic Event Start +++++");
		out.println("Event Id          : " + eventId);
		out.println("File Name         : " + fileName);
		out.println("Code              : " + code);
		out.println("Text              : " + text);
		out.println("Event Time        : " + eventTime);
		out.println("++++++ Generic Event End +++++");
	}

	/**
	 * Returns the event stored under the event id, or null if there is none or the lookup fails.
	 */
	public static synchronized Generic getEvent(String evId) throws DatabaseException {
		Generic ret = null;
		try {
			ret = new GenericDA().pIdx.get(evId);
		} catch (Exception e) {
			Output.print("Generic : Exception in getEvent: " + e.getMessage());
		}
		return ret;
	}

	/**
	 * Writes one "!"-separated line for each event within the last timeSeconds seconds, followed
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
			EntityCursor<Generic> cursor = new GenericDA().pIdx.entities(txn, cc);
			try {
				for (Generic event : cursor) {
					long diffTime = (Calendar.getInstance().getTimeInMillis() - event.eventTime.getTime()) / 1000;
					if (diffTime <= timeSeconds) {
						// <eventid>!<node>!<event type>!<time>!<alert log>!<code>
						writer.println(event.eventId + "!" + hostName + "!Generic Event!"
								+ sdf.format(event.eventTime) + "!" + event.fileName + "!" + event.code);
						numEvents++;
					}
				}
				writer.println("Total Generic Events found in database: " + numEvents);
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("Generic : Exception in printEvents: " + e.getMessage());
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
	 * Same lines as printEvents, read from the inventory file "<node>_GenericEvent.xml" of each
	 * given node, with the node as the second field. The total is a running total written after
	 * each file read.
	 */
	public static synchronized void printXMLEvents(PrintWriter writer, long timeSeconds, List<String> nodes) throws DatabaseException {
		String invDir = Properties.inventoryDir + File.separator;
		long numEvents = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");

		for (String node : nodes) {
			File xmlFile = new File(invDir + node + "_GenericEvent.xml");
			if (xmlFile.exists()) {
				try {
					for (Generic event : readXML(xmlFile)) {
						long diffTime = (Calendar.getInstance().getTimeInMillis() - event.eventTime.getTime()) / 1000;
						if (diffTime <= timeSeconds) {
							writer.println(event.eventId + "!" + node + "!Generic Event!"
									+ sdf.format(event.eventTime) + "!" + event.fileName + "!" + event.code);
							numEvents++;
						}
					}
					writer.println("Total Generic Events found in database: " + numEvents);
				} catch (Exception e) {
					Output.print("Generic : Exception in printXMLEvents for " + xmlFile + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads the events of an inventory file (InventoryEventsXml), with the child elements eventid,
	 * filename, code, text and eventtime. Elements without a readable event time are skipped.
	 */
	private static List<Generic> readXML(File xmlFile) throws Exception {
		List<Generic> ret = new ArrayList<Generic>();
		for (Element e : InventoryEventsXml.events(xmlFile)) {
			Generic event = new Generic();
			event.eventTime = InventoryEventsXml.childTime(e, "eventtime");
			if (event.eventTime == null) {
				continue;
			}
			event.eventId = InventoryEventsXml.childText(e, "eventid");
			event.fileName = InventoryEventsXml.childText(e, "filename");
			event.code = InventoryEventsXml.childText(e, "code");
			event.text = InventoryEventsXml.childText(e, "text");
			ret.add(event);
		}
		return ret;
	}

	/**
	 * Writes every stored event as a block, followed by a total.
	 */
	public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
		Transaction txn = null;
		long numEvents = 0;

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			EntityCursor<Generic> cursor = new GenericDA().pIdx.entities(txn, cc);
			try {
				for (Generic event : cursor) {
					event.print(writer);
					numEvents++;
				}
				writer.println("Total Generic Events found in database: " + numEvents);
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("Generic : Exception in printAll: " + e.getMessage());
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
	 * Deletes every event whose alert log name matches, ignoring case, in one transaction, and
	 * returns true if at least one matched. Any failure aborts the transaction, and then nothing is
	 * removed.
	 */
	public static boolean deleteGenericEvent(String fileName) {
		boolean result = false;
		Transaction txn = null;

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<String, Generic> pi = new GenericDA().pIdx;
			EntityCursor<Generic> cursor = pi.entities(txn, cc);
			try {
				for (Iterator<Generic> iter = cursor.iterator(); iter.hasNext();) {
					Generic event = iter.next();
					if (event.fileName.equalsIgnoreCase(fileName)) {
						pi.delete(txn, event.eventId);
						result = true;
					}
				}
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				result = false;
				Output.print("Exception in deleteGenericEvent: " + e.getMessage());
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
			Output.print("Exception in deleteGenericEvent: " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

}
