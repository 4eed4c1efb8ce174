/*
 * Stores the ADR incidents found in alert logs and lists or removes them. Each static method opens
 * the primary index through index(), walks every incident with a read-uncommitted cursor inside
 * its own transaction, and then writes lines or blocks to the given writer or deletes matches. The
 * cursor is closed before the commit; on any failure the finally block closes the cursor and
 * aborts the transaction.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import oracle.rat.tfa.entity.entitykey.AdrIncidentKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * An ADR incident reported in an alert log, keyed by the alert log, the incident time and the
 * incident file; it also holds the component and database it belongs to and the error it was
 * raised for.
 */
@Entity
public class AdrIncident {

	/**
	 * Alert log name, incident time and incident file together form the key, so two incidents
	 * alike in all three are one record.
	 */
	@PrimaryKey
	private AdrIncidentKey key;
	private String eventId;
	private String component;
	private String database;
	private String errorCode;

	public AdrIncident() {
	}

	public String getComponent() {
		return component;
	}

	public String getDatabase() {
		return database;
	}

	public String getIncidentFileName() {
		return key.getIncidentFileName();
	}

	public Date getIncidentTime() {
		return key.getIncidentTime();
	}

	private void print(PrintWriter out) {
		out.println("++++++ ADR Incident Start +++++");
		out.println("Event Id          : " + eventId);
		out.println("File Name         : " + key.getFileName());
		out.println("Incident File     : " + getIncidentFileName());
		out.println("Incident Time     : " + getIncidentTime());
		out.println("Component         : " + component);
		out.println("Database          : " + database);
		out.println("Error Code        : " + errorCode);
		out.println("++++++ ADR Incident End +++++");
	}

	/**
	 * A new index handle is fetched on each call; deleteADRIncident keeps one handle so that its
	 * deletes and its cursor go through the same index.
	 */
	private static PrimaryIndex<AdrIncidentKey, AdrIncident> index() throws DatabaseException {
		return DbManager.getInstance().getEntityStore().getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class);
	}

	/**
	 * Writes one "!"-separated line for each incident within the last timeSeconds seconds, followed
	 * by a total.
	 */
	public static synchronized void printEvents(PrintWriter writer, long timeSeconds) throws DatabaseException {
		Transaction txn = null;
		long numEvents = 0;
		String hostName = (new Host()).getHostname().trim();
		// No year or seconds appear in the time, so incidents from different years can print
		// alike.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			EntityCursor<AdrIncident> cursor = index().entities(txn, cc);
			try {
				for (AdrIncident incident : cursor) {
					// Age in whole seconds, rounded down. For an incident 90 500 ms old, diffTime
					// is 90: it is listed for timeSeconds 90 but not for 60. An incident time in
					// the future gives a negative age and is always listed.
					long diffTime = (Calendar.getInstance().getTimeInMillis() - incident.getIncidentTime().getTime()) / 1000;
					if (diffTime <= timeSeconds) {
						// <eventid>!<node>!<event type>!<time>!<incident file>!<error code>
						writer.println(incident.eventId + "!" + hostName + "!ADR Incident!"
								+ sdf.format(incident.getIncidentTime()) + "!" + incident.getIncidentFileName() + "!"
								+ incident.errorCode);
						numEvents++;
					}
				}
				writer.println("Total ADR Incidents found in database: " + numEvents);
				// Berkeley DB JE needs a transaction's cursors closed before it commits, so this
				// close must stay ahead of txn.commit().
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("AdrIncident : Exception in printEvents: " + e.getMessage());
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
	 * Writes every stored incident as a block, followed by a total.
	 */
	public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
		Transaction txn = null;
		long numEvents = 0;

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			EntityCursor<AdrIncident> cursor = index().entities(txn, cc);
			try {
				for (AdrIncident incident : cursor) {
					incident.print(writer);
					numEvents++;
				}
				writer.println("Total ADR Incidents found in database: " + numEvents);
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("AdrIncident : Exception in printAll: " + e.getMessage());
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
	 * Deletes every incident found in the alert log of that name, ignoring case, in one
	 * transaction, and returns true if at least one matched. Any failure aborts the transaction,
	 * and then nothing is removed.
	 */
	public static boolean deleteADRIncident(String fileName) {
		boolean result = false;
		Transaction txn = null;

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<AdrIncidentKey, AdrIncident> pi = index();
			EntityCursor<AdrIncident> cursor = pi.entities(txn, cc);
			try {
				for (Iterator<AdrIncident> iter = cursor.iterator(); iter.hasNext();) {
					AdrIncident incident = iter.next();
					// A null alert log name in a key throws here, which aborts the transaction and
					// undoes every delete made so far.
					if (incident.key.getFileName().equalsIgnoreCase(fileName)) {
						// The delete runs in the cursor's own transaction, so all deletes commit
						// or abort together.
						pi.delete(txn, incident.key);
						result = true;
					}
				}
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				// The abort in finally undoes the earlier deletes, so true would be wrong here.
				result = false;
				Output.print("Exception in deleteADRIncident: " + e.getMessage());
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
			Output.print("Exception in deleteADRIncident: " + e.getMessage());
			e.printStackTrace();
		}
		// False stands both for no match and for a failed delete.
		return result;
	}

}
