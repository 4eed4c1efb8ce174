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
import java.util.Date;
import java.util.Iterator;
import java.util.List;


import org.w3c.dom.Element;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * A database parameter setting found in an alert log, keyed by its event id.
 */
@Entity
public class DatabaseParameter {

	@PrimaryKey
	private String eventId;
	private String fileName;
	private String parameterName;
	private String parameterValue;
	private Date setTime;

	public DatabaseParameter() {
	}

	public String getFileName() {
		return fileName;
	}

	public Date getSetTime() {
		return setTime;
	}

	private void print(PrintWriter out) {
		out.println("++++++ Database Parameter Start +++++");
		out.println("Event Id          : " + eventId);
		out.println("File Name         : " + fileName);
		out.println("Parameter Name    : " + parameterName);
		out.println("Parameter Value   : " + parameterValue);
		out.println("Set Time          : " + setTime);
		out.println("++++++ Database Parameter End +++++");
	}

	/**
	 * Returns the parameter stored under the event id, or null if there is none or the lookup fails.
	 */
	public static synchronized DatabaseParameter getEvent(String evId) throws DatabaseException {
		DatabaseParameter ret = null;
		try {
			ret = DbManager.getInstance().getAllEntities(DatabaseParameter.class).get(evId);
		} catch (Exception e) {
			Output.print("DatabaseParameter : Exception in getEvent: " + e.getMessage());
		}
		return ret;
	}

	/**
	 * Writes one "!"-separated line for each stored parameter setting, whatever its age, followed
	 * by a total.
	 */
	public static synchronized void printEvents(PrintWriter writer) throws DatabaseException {
		Transaction txn = null;
		long numEvents = 0;
		String hostName = (new Host()).getHostname().trim();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			EntityCursor<DatabaseParameter> cursor = DbManager.getInstance()
					.getAllEntities(DatabaseParameter.class).entities(txn, cc);
			try {
				for (DatabaseParameter parameter : cursor) {
					// <eventid>!<node>!<event type>!<time>!<alert log>!<name>=<value>
					writer.println(parameter.eventId + "!" + hostName + "!Database Parameter!"
							+ sdf.format(parameter.setTime) + "!" + parameter.fileName + "!"
							+ parameter.parameterName + "=" + parameter.parameterValue);
					numEvents++;
				}
				writer.println("Total Parameters found in database: " + numEvents);
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("DatabaseParameter : Exception in printEvents: " + e.getMessage());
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
	 * Same lines as printEvents, read from the inventory file "<node>_DatabaseParameter.xml" of each
	 * given node, with the node as the second field. The total is a running total written after
	 * each file read.
	 */
	public static synchronized void printXMLEvents(PrintWriter writer, List<String> nodes) throws DatabaseException {
		String invDir = Properties.inventoryDir + File.separator;
		long numEvents = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");

		for (String node : nodes) {
			File xmlFile = new File(invDir + node + "_DatabaseParameter.xml");
			if (xmlFile.exists()) {
				try {
					for (DatabaseParameter parameter : readXML(xmlFile)) {
						writer.println(parameter.eventId + "!" + node + "!Database Parameter!"
								+ sdf.format(parameter.setTime) + "!" + parameter.fileName + "!"
								+ parameter.parameterName + "=" + parameter.parameterValue);
						numEvents++;
					}
					writer.println("Total Parameters found in database: " + numEvents);
				} catch (Exception e) {
					Output.print("DatabaseParameter : Exception in printXMLEvents for " + xmlFile + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads the parameters of an inventory file (InventoryEventsXml), with the child elements eventid,
	 * filename, name, value and settime. Elements without a readable set time are skipped.
	 */
	private static List<DatabaseParameter> readXML(File xmlFile) throws Exception {
		List<DatabaseParameter> ret = new ArrayList<DatabaseParameter>();
		for (Element e : InventoryEventsXml.events(xmlFile)) {
			DatabaseParameter parameter = new DatabaseParameter();
			parameter.setTime = InventoryEventsXml.childTime(e, "settime");
			if (parameter.setTime == null) {
				continue;
			}
			parameter.eventId = InventoryEventsXml.childText(e, "eventid");
			parameter.fileName = InventoryEventsXml.childText(e, "filename");
			parameter.parameterName = InventoryEventsXml.childText(e, "name");
			parameter.parameterValue = InventoryEventsXml.childText(e, "value");
			ret.add(parameter);
		}
		return ret;
	}

	/**
	 * Writes every stored parameter as a block, followed by a total.
	 */
	public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
		Transaction txn = null;
		long numEvents = 0;

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			EntityCursor<DatabaseParameter> cursor = DbManager.getInstance()
					.getAllEntities(DatabaseParameter.class).entities(txn, cc);
			try {
				for (DatabaseParameter parameter : cursor) {
					parameter.print(writer);
					numEvents++;
				}
				writer.println("Total Parameters found in database: " + numEvents);
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("DatabaseParameter : Exception in printAll: " + e.getMessage());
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
	 * Deletes every parameter whose alert log name matches, ignoring case, in one transaction, and
	 * returns true if at least one matched. Any failure aborts the transaction, and then nothing is
	 * removed.
	 */
	public static boolean deleteDatabaseParameterEvent(String fileName) {
		boolean result = false;
		Transaction txn = null;

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<String, DatabaseParameter> pi = DbManager.getInstance().getEntityStore()
					.getPrimaryIndex(String.class, DatabaseParameter.class);
			EntityCursor<DatabaseParameter> cursor = pi.entities(txn, cc);
			try {
				for (Iterator<DatabaseParameter> iter = cursor.iterator(); iter.hasNext();) {
					DatabaseParameter parameter = iter.next();
					if (parameter.fileName.equalsIgnoreCase(fileName)) {
						pi.delete(txn, parameter.eventId);
						result = true;
					}
				}
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				result = false;
				Output.print("Exception in deleteDatabaseParameterEvent: " + e.getMessage());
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
			Output.print("Exception in deleteDatabaseParameterEvent: " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

}
