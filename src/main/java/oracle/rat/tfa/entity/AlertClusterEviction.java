/*
 * Holds one cluster eviction alert as a persistent Berkeley DB Java Edition entity, keyed by file
 * name, eviction start time and node, plus heartbeat, time-to-evict, code, text and an event id.
 * Constructors fill a new record, setters update the later values, and store() writes it in its
 * own transaction. The static methods each begin a transaction, walk every stored record with an
 * entity cursor, and either look one up by event id, print it, or delete it, then commit, or abort
 * if commit was not reached. printXMLEvents reads per-host XML files through a reader instead of
 * the database. The lookup and print methods are synchronized on the class and store() on the
 * instance; the two delete methods are not synchronized.
 */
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
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.AlertClusterEvictionDA;
import oracle.rat.tfa.entity.entitykey.AlertClusterEvictionKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.xml.AlertClusterEvictionXMLReader;

/**
 * The persistence layer stores the fields below; the version number is the class evolution
 * version, which has to rise when persistent fields change incompatibly.
 */
@Entity (version=1)
public class AlertClusterEviction  {

	// Composite key of file name, start time and node; two events with equal values for all three
	// share one key.
	@PrimaryKey
	AlertClusterEvictionKey key;

	// Stays null until setEvictCompleteTime is called; print and dumpXml skip the end-time line
	// while it is null.
	Date 				 evictCompleteTime;

	// Starts equal to initialPercentHeartbeat in both constructors and changes only through
	// setPercentHeartbeat.
	Integer				 percentHeartbeat;
	Integer 			 initialPercentHeartbeat; 

	// Has no setter, so it keeps its constructor value, while timeToEvict below can be updated.
	Float				 initialTimeToEvict;
	Float				 timeToEvict;
	
	String				 code;
	String				 text;
	// Not part of the key, so getEvent has to scan every record to find a match.
	String				 eventId;
	
	// The persistence layer needs a no-argument constructor to build instances when reading
	// records back.
	public AlertClusterEviction() {
	}
	
	/*
	 * create a new cluster eviction event with a generated event id
	 */
	public AlertClusterEviction(String fileName, Date evictStartTime, String node, Integer initialPercentHeartbeat,
			Float initialTimeToEvict, Float timeToEvict, String code, String text) {
		this.key = new AlertClusterEvictionKey(fileName, evictStartTime, node);
		this.initialPercentHeartbeat = initialPercentHeartbeat;
		this.percentHeartbeat = initialPercentHeartbeat;//always set both values to same
		this.initialTimeToEvict = initialTimeToEvict;
		this.timeToEvict = timeToEvict;
		this.evictCompleteTime = null;
		this.code = code;
		this.text = text;
		SessionIdentifierGenerator suid = new SessionIdentifierGenerator();
		// The id is the cluster name followed directly by the generated session id, with no
		// separator.
		this.eventId = Properties.getClusterName() + suid.nextSessionId();
	}
	
	// Same as the constructor above, but keeps the caller-supplied event id instead of generating
	// one.
	public AlertClusterEviction(String fileName, Date evictStartTime, String node, Integer initialPercentHeartbeat,
			Float initialTimeToEvict, Float timeToEvict, String code, String text, String evntId)  {
		this.key = new AlertClusterEvictionKey(fileName, evictStartTime, node);
		this.initialPercentHeartbeat = initialPercentHeartbeat;
		this.percentHeartbeat = initialPercentHeartbeat;//always set both values to same
		this.initialTimeToEvict = initialTimeToEvict;
		this.timeToEvict = timeToEvict;
		this.evictCompleteTime = null;
		this.code = code;
		this.text = text;
		this.eventId = evntId;
	}
	
	public String getFileName() {
		return this.key.getFileName();
	}
	
	public String getNode() {
		return this.key.getNode();
	}
	
	public Date getEvictStartTime() {
		return this.key.getEvictStartTime();
	}
	
	public Date getEvictCompleteTime() {
		return this.evictCompleteTime;
	}
	
	public Float getInitialTimeToEvict() {
		return this.initialTimeToEvict;
	}
	
	public Float getTimeToEvict() {
		return this.timeToEvict;
	}
	
	public Integer getPercentHeartbeat() {
		return this.percentHeartbeat;
	}
	
	public Integer getInitialPercentHeartbeat() {
		return this.initialPercentHeartbeat;
	}
	
	public void setEvictCompleteTime(Date evictCompleteTime) {
		this.evictCompleteTime = evictCompleteTime;
	}

	public void setTimeToEvict(Float timeToEvict) {
		this.timeToEvict = timeToEvict;
	}
	
	public void setPercentHeartbeat(Integer percentHeartbeat) {
		this.percentHeartbeat = percentHeartbeat;
	}
	
	public void setInitialPercentHeartbeat(Integer initialPercentHeartbeat) {
		this.initialPercentHeartbeat = initialPercentHeartbeat;
	}
	
	/*
	 * store the Entity into the Database
	 */
	public synchronized void store() {
		Transaction txn = null;
		try {
			// Top-level transaction with default configuration; any failure here reaches the outer
			// catch and is only logged.
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			AlertClusterEvictionDA ace = new AlertClusterEvictionDA();
			try {
			   ace.pIdx.put(this);
			   txn.commit();
			   // Clearing txn after commit keeps the handlers below from aborting a transaction
			   // that already committed.
			   txn = null;
			} catch (LockConflictException lce) {
				// A lock conflict aborts the transaction and drops this write; it is neither
				// retried nor rethrown.
				Output.printTrace("################# " + lce.getMessage()+" : caught Lock conflict", 1);
				try {
					if (txn != null) {
						txn.abort();
					}
				} catch (DatabaseException dbe) {
					Output.printTrace("txn abort failed: " + dbe.toString(), 1);
				}
			} catch (DatabaseException dbex) {
				if (txn != null) {
					txn.abort();
				}
				// Other database errors abort and rethrow, so the outer catch logs them; store()
				// never passes a DatabaseException to its caller.
				throw dbex;
			}
		} catch (DatabaseException dbeMain) {
			Output.print("Initial Transaction Try failed: " + dbeMain.toString());
		}
	}
	
	public void print() {
		// Prints only when the global printAllEntities flag is on; otherwise the call does
		// nothing.
		if (Global.printAllEntities) {
			Output.print("++++++ Alert Cluster Eviction Start +++++");
			Output.print("Event Id           : " + eventId);
			Output.print("File Name          : " + getFileName());
			Output.print("Node Name          : " + getNode());
			Output.print("Evict Start Time   : " + this.key.getEvictStartTime());
			Output.print("Init Time to Evict : " + getInitialTimeToEvict());
			Output.print("Time to Evict      : " + getTimeToEvict());
			if (evictCompleteTime != null) {
				Output.print("Evict End Time     : " + evictCompleteTime.toString());
			}
			Output.print("Init % HB          : " + this.initialPercentHeartbeat);
			Output.print("Final % HB         : " + this.percentHeartbeat);
			Output.print("++++++  Alert Cluster Eviction End +++++");
		}
	}
	
	// Unlike print(), this writes every time, to the supplied writer.
	public void print(PrintWriter out) {
		out.println("++++++ Alert Cluster Eviction Start +++++");
		out.println("Event Id           : " + eventId);
		out.println("File Name          : " + getFileName());
		out.println("Node Name          : " + getNode());
		out.println("Evict Start Time   : " + this.key.getEvictStartTime());
		out.println("Init Time to Evict : " + getInitialTimeToEvict());
		out.println("Time to Evict      : " + getTimeToEvict());
		if (evictCompleteTime != null) {
			out.println("Evict End Time     : " + evictCompleteTime.toString());
		}
		out.println("Init % HB          : " + this.initialPercentHeartbeat);
		out.println("Final % HB         : " + this.percentHeartbeat);
		out.println("++++++  Alert Cluster Eviction End +++++");
	}
	
	// Builds the XML by string concatenation; string fields go through escapeXml, while dates and
	// numbers use their default toString form.
	public String dumpXml() {
		String xml = "";
		
		xml = xml + "<alertcrseviction>\n";
		xml = xml + "<eventid>"  + StringUtil.escapeXml(eventId) + "</eventid>\n";
		xml = xml + "<filename>"  + StringUtil.escapeXml(getFileName()) + "</filename>\n";
		xml = xml + "<node>"  + StringUtil.escapeXml(getNode()) + "</node>\n";
		xml = xml + "<evictstart>"  + getEvictStartTime() + "</evictstart>\n";
		xml = xml + "<initimetoevict>"  + getInitialTimeToEvict() + "</initimetoevict>\n";
		xml = xml + "<timetoevict>"  + getTimeToEvict() + "</timetoevict>\n";
		if (evictCompleteTime != null) {
			xml = xml + "<evictend>"  + getEvictCompleteTime() + "</evictend>\n";
		}
		xml = xml + "<initheartbeat>"  + this.initialPercentHeartbeat + "</initheartbeat>\n";
		xml = xml + "<finalheartbeat>"  + this.percentHeartbeat + "</finalheartbeat>\n";
		xml = xml + "<code>"  + StringUtil.escapeXml(this.code) + "</code>\n";
		xml = xml + "<text>"  + StringUtil.escapeXml(this.text) + "</text>\n";
		xml = xml + "</alertcrseviction>\n";
		return xml;
	}
	
	// Returns the first record whose eventId equals the argument, or null when none matches or an
	// error is logged.
	public static synchronized AlertClusterEviction getEvent(String eventId) throws DatabaseException {
		Transaction   txn = null;
		AlertClusterEviction ace = null;
		
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<AlertClusterEvictionKey, AlertClusterEviction> pi = DbManager.getInstance().getAllEntitiesWithKeyClass(AlertClusterEvictionKey.class, AlertClusterEviction.class);
			EntityCursor<AlertClusterEviction> ecur = pi.entities();
			try {
				for (AlertClusterEviction ace1 : ecur) {
					// A stored record with a null eventId would throw here; the catch below logs
					// it and the method returns null.
					if (ace1.eventId.equals(eventId)) {
						ace = ace1;
						break;
					}
				}
				ecur.close();
				ecur = null;
				// The cursor is closed before commit; the finally block closes it again only if
				// this line was not reached.
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("AlertClusterEviction: Exception in getEvent: " + e.getMessage());
			} finally {
				if (ecur != null) {
					ecur.close();
				}
				if (txn != null) {
					// Reached only when commit did not happen, so the read transaction is rolled
					// back.
					txn.abort();
					txn = null;
				}
			}
		} catch (DatabaseException de) {
			Output.print(de.toString());
		}
		return ace;
	}
	
	// Prints one '!'-separated line per record whose start time lies within secondsToPrint of now,
	// then a total line.
	public static synchronized void printEvents(PrintWriter out, long secondsToPrint) throws DatabaseException {
		Transaction   txn = null;
		long eventCount = 0;
		String hostname = new Host().getHostname().trim();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
	    Long ts = 0l;

		
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<AlertClusterEvictionKey, AlertClusterEviction> pi = DbManager.getInstance().getAllEntitiesWithKeyClass(AlertClusterEvictionKey.class, AlertClusterEviction.class);
			EntityCursor<AlertClusterEviction> ecur = pi.entities();
			try {
				for (AlertClusterEviction ace : ecur) {
					ts = ace.getEvictStartTime().getTime();
					// Age is in whole seconds, computed per record; an event that started 300000
					// ms ago has age 300 and prints for any window of 300 or more, while a start
					// time in the future gives a negative age and always prints.
					long age = (Calendar.getInstance().getTimeInMillis() - ts) / 1000;
					if ((age <= secondsToPrint)) {
					   // Fields are event id, this host's name, a fixed type label, the start time
					   // as month, day, hour and minute with no year, file name and node.
					   out.println(ace.eventId + "!" + hostname + "!" + "Cluster Eviction" + "!" + sdf.format(ace.getEvictStartTime()) + "!" + ace.getFileName() + "!" + ace.getNode());
					   eventCount++;
					}
				}
				// The total line is written even when no record matched, showing 0.
				out.println("Total Cluster Evictions found in database: " + eventCount);
				ecur.close();
				ecur = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("AlertClusterEviction: Exception in printEvents: " + e.getMessage());
			} finally {
				if (ecur != null) {
					ecur.close();
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}
		} catch (DatabaseException de) {
			Output.print(de.toString());
		}
	}
	
	public static synchronized void printXMLEvents(PrintWriter out, long secondsToPrint, List<String> hostsWithFiles) throws DatabaseException {
		long eventCount = 0;
		// Despite its name this holds the inventory directory path with a trailing separator, used
		// as the prefix for each host's file.
		String hostname = Properties.inventoryDir + File.separator;
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
		
		for(String hostWithFile : hostsWithFiles) {
			String filePath = hostname + hostWithFile + "_AlertClusterEviction.xml";
			File f = new File(filePath);
		    // Hosts whose file does not exist are skipped without any output.
		    if (f.exists()) {
				try {
					AlertClusterEvictionXMLReader vdbxml = new AlertClusterEvictionXMLReader(filePath);
					List<AlertClusterEviction> vmes = vdbxml.getAlertClusterEvictionEntities();
					for(AlertClusterEviction vme : vmes) {
					    Long ts = vme.getEvictStartTime().getTime();
					    long age = (Calendar.getInstance().getTimeInMillis() - ts) / 1000;
					    if ((age <= secondsToPrint)) {
						    // The host column here is the list entry, not the local host name used
						    // by printEvents.
						    out.println(vme.eventId + "!" + hostWithFile + "!" + "Cluster Eviction" + "!" + sdf.format(vme.getEvictStartTime()) + "!" + vme.getFileName() + "!" + vme.getNode());
						    eventCount++;
					    }
					}
					// eventCount is not reset per file, so each total line shows a running sum;
					// with 2 matches in the first file and 3 in the second, it prints 2 and then
					// 5.
					out.println("Total Cluster Evictions found in database: " + eventCount);
				} catch (DatabaseException de) {
					Output.print(de.toString());
				}
		    }
		}
	}
	
	// Prints every record through print(out) with no age filter or flag check, followed by the
	// count.
	public static synchronized void printAll(PrintWriter out) throws DatabaseException {
		Transaction   txn = null;
		long eventCount = 0;
		
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<AlertClusterEvictionKey, AlertClusterEviction> pi = DbManager.getInstance().getAllEntitiesWithKeyClass(AlertClusterEvictionKey.class, AlertClusterEviction.class);
			EntityCursor<AlertClusterEviction> ecur = pi.entities();
			try {
				for (Iterator<AlertClusterEviction> i = ecur.iterator(); i.hasNext();) {
					AlertClusterEviction ace = i.next();
					ace.print(out);
					eventCount++;
				}
				out.println("Total Cluster Evictions found in database: " + eventCount);
				ecur.close();
				ecur = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("AlertClusterEviction: Exception in printAll: " + e.getMessage());
			} finally {
				if (ecur != null) {
					ecur.close();
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}
		} catch (DatabaseException de) {
			Output.print(de.toString());
		}
	}
	
	// Returns one timeline event object in JSON form with a trailing comma and space, so several
	// results can be concatenated into a list body.
	public String dumpSimileData() {
		String data = "";
		
		String desc = "Node : " + this.getNode() + 
				" Time to evict : " + this.getTimeToEvict() + 
				" Heart Beat : " + this.percentHeartbeat +
				" " + this.code + 
				" " + this.text;
		// Escaping happens once on the whole description, which is reused for both caption and
		// description; the start date is inserted unescaped in its toString form.
		desc = JSONUtil.escapeJson(desc);
		data = data + "{" + "\"start\":" + "\"" + this.getEvictStartTime() + "\",\"icon\":" + "\"red-circle.png\", \"title\":" + "\"Cluster Eviction\", \"caption\":" + "\"" + desc + "\", \"description\":" + "\"" + desc + "\"}, ";

		// The same string is also echoed to standard output on each call.
		System.out.println("################## " + data);
		return data;
	}
	
	public void setCode(String codex) {
		code = codex;
	}
	
	public String getCode() {
		return code;
	}

	public void setText(String description) {
		text = description;
	}
	
	public String getText() {
		return text;
	}
	
	// Deletes every record in one transaction and returns true only if at least one deletion
	// committed.
	public static boolean deleteAllClusterEvictions() {
		PrimaryIndex<AlertClusterEvictionKey, AlertClusterEviction> pi;
		EntityCursor<AlertClusterEviction> ecur;
		boolean totalSuccess = false;
		Transaction txn = null;

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			pi = DbManager.getInstance().getEntityStore().getPrimaryIndex(AlertClusterEvictionKey.class, AlertClusterEviction.class);
			// The cursor is opened in the same transaction as the deletes below, so all removals
			// commit or abort together.
			ecur = pi.entities(txn, cc);
			try {
				for(Iterator<AlertClusterEviction> vi = ecur.iterator(); vi.hasNext();) {
					AlertClusterEviction ace = vi.next();
					// Each record is removed by its key while the cursor is still positioned on
					// it.
					pi.delete(txn, ace.key);
					
					// True once at least one record is deleted. An empty store returns false, as
					// does any failure, since the abort then undoes the deletions.
					totalSuccess = true;
				}
				ecur.close();
				ecur = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				// Any failure during the scan resets the result, and the finally block aborts,
				// undoing every deletion made so far.
				totalSuccess = false;
				Output.print("Exception in deleteAllClusterEvictions: " + e.getMessage());
				e.printStackTrace();
			} finally {
				if (ecur != null) {
					ecur.close();
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}
		} catch (Exception e) {
			Output.print("Exception in deleteAllClusterEvictions: " + e.getMessage());
			e.printStackTrace();
		}
		return totalSuccess;
	}
	
	// Deletes every record whose file name matches the argument ignoring case; returns true if at
	// least one was deleted and committed, false when none match or on failure.
	public static boolean deleteClusterEvictionEvent(String fileName) {
		PrimaryIndex<AlertClusterEvictionKey, AlertClusterEviction> pi;
		EntityCursor<AlertClusterEviction> ecur;
		boolean totalSuccess = false;
		Transaction txn = null;

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			pi = DbManager.getInstance().getEntityStore().getPrimaryIndex(AlertClusterEvictionKey.class, AlertClusterEviction.class);
			ecur = pi.entities(txn, cc);
			try {
				for(Iterator<AlertClusterEviction> vi = ecur.iterator(); vi.hasNext();) {
					AlertClusterEviction ace = vi.next();
					// A record with a null file name would throw here, which the catch below turns
					// into an abort and a false result.
					if (ace.getFileName().equalsIgnoreCase(fileName)) {
					    pi.delete(txn, ace.key);
					    totalSuccess = true;
					}
				}
				ecur.close();
				ecur = null;
				// All matching deletions become permanent only at this commit.
				txn.commit();
				txn = null;
			} catch (Exception e) {
				totalSuccess = false;
				Output.print("Exception in deleteAllClusterEvictions: " + e.getMessage());
				e.printStackTrace();
			} finally {
				if (ecur != null) {
					ecur.close();
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}
		} catch (Exception e) {
			Output.print("Exception in deleteAllClusterEvictions: " + e.getMessage());
			e.printStackTrace();
		}
		return totalSuccess;
	}


}
