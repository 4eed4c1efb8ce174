/*
 * Persists cluster reconfiguration alert events in a Berkeley DB Java Edition entity store, keyed
 * by source file name and reconfiguration time, and renders them as text, "!"-delimited summary
 * rows, timeline JSON and XML fragments, and an XML element. Each record holds node names split
 * from a space-separated string, a code, text and an event id. The static query and delete methods
 * open a transaction, walk every stored record with a cursor and filter in memory by event id, age
 * in seconds or file name. They close the cursor before committing, and a finally block closes the
 * cursor and aborts if that commit was not reached. printXMLEvents reads records from per-archive
 * XML files in the inventory directory instead of the database.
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

import oracle.rat.tfa.db.DataAccessor.AlertClusterReconfigurationDA;
import oracle.rat.tfa.entity.entitykey.AlertClusterReconfigurationKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.xml.AlertClusterReconfigurationXMLReader;

/**
 * The entity store compares this class version with stored records when the persistent field
 * layout changes.
 */
@Entity(version=1)
public class AlertClusterReconfiguration{
	/**
	 * Composite key of file name and reconfiguration time, so a second event from the same file at
	 * the same instant replaces the first when stored.
	 */
	@PrimaryKey
    AlertClusterReconfigurationKey key;	
	/**
	 * One entry per space-separated token: "n1  n2" splits into "n1", "", "n2", and trailing empty
	 * tokens are dropped, so the node count can include blanks.
	 */
	String node[];
	String code; //cluster_reconfiguration_code
	String text;
	/**
	 * Matched by getEvent and written as the first field of every summary row.
	 */
	String eventId; 

	/**
	 * The persistence layer needs a no-argument constructor to build instances when reading
	 * records.
	 */
	public AlertClusterReconfiguration(){

	}

	/**
	 * Generates a fresh event id by appending a random session id to the cluster name; node must
	 * be non-null because it is split immediately.
	 */
	public AlertClusterReconfiguration(String filename, Date reconfig_time, String node, String code, String text){
		this.key = new AlertClusterReconfigurationKey(filename, reconfig_time);
		this.node = node.split(" ");
		this.code = code;
		this.text = text;
		SessionIdentifierGenerator gen = new SessionIdentifierGenerator();
		this.eventId = Properties.getClusterName()+gen.nextSessionId();
	}
	
	/**
	 * Lets a caller keep an existing event id instead of generating a new one.
	 */
	public AlertClusterReconfiguration(String filename, Date reconfig_time, String node, String code, String text, String eventId){
		this.key = new AlertClusterReconfigurationKey(filename, reconfig_time);
		this.node = node.split(" ");
		this.code = code;
		this.text = text;		
		this.eventId = eventId;
	}

	public String getFileName(){
		return key.getFileName();

	}

	public String [] getNodes(){
		return node;
	}

	public Date getreconfigTime(){
		return key.getreconfigTime();
	}
	
	/**
	 * Writes this record in its own transaction. A lock conflict is logged and the transaction
	 * aborted with no retry, so the record is silently not stored and the caller is not told.
	 */
	public synchronized void store(){
		Transaction txn = null;
		try{
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			AlertClusterReconfigurationDA pa = new AlertClusterReconfigurationDA();

			try{       	
				// A primary-index put inserts a new record or replaces the one with the same key.
				pa.pIdx.put(this);	            			            		                	            
				txn.commit();	  
				// Clearing the handle after commit stops the outer handler from aborting a
				// transaction that already committed.
				txn = null;
			}catch(LockConflictException e){
				Output.print("################# " + e.getMessage() + " : caught Lock conflict");
				try {
					if (txn != null) {
						txn.abort();
						txn = null;
					}

				} catch (DatabaseException e1) {
					Output.print("txn abort failed: " + e1.toString());
				}
			}
		}catch (DatabaseException e) {
			Output.print("Initial Transaction Try failed: " + e.toString());
			e.printStackTrace();
			if (txn != null) {
				try {
					txn.abort();
				} catch (DatabaseException e1) {
					Output.print("txn abort failed: " + e1.toString());
				}
			}
		}

	}

	/**
	 * Lists event id, file, time and each node name; code and text are not printed.
	 */
	public void print(){
		Output.print("++++++ Alert Cluster Reconfig Start +++++");
		Output.print("Event Id: " + this.eventId);
		Output.print("File Name: " + this.getFileName());
		Output.print("Recon Time: " + this.getreconfigTime());
		Output.print("Nodes: " + this.getNodes().length);

		for(int i=0; i<this.getNodes().length; i++)
			Output.print("Node Name: " + this.getNodes()[i]);

		Output.print("++++++ Alert Cluster Reconfig  End +++++");

	}
	public void print(PrintWriter writer){
		writer.println("++++++ Alert Cluster Reconfig Start +++++");
		writer.println("Event Id: " + this.eventId);
		writer.println("File Name: " + this.getFileName());
		writer.println("Recon Time: " + this.getreconfigTime());
		writer.println("Nodes: " + this.getNodes().length);

		for(int i=0; i<this.getNodes().length; i++)
			writer.println("Node Name: " + this.getNodes()[i] );

		writer.println("++++++ Alert Cluster Reconfig  End +++++");


	}

	/**
	 * Scans every stored record in key order and returns the first whose event id matches. It
	 * returns null when none matches or when the scan fails, since the error is only logged.
	 */
	public synchronized static AlertClusterReconfiguration getEvent(String eventId) throws DatabaseException
	{

		AlertClusterReconfiguration returnParticipent = null;
		Transaction txn = null;

		try{
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);


			EntityCursor<AlertClusterReconfiguration> p_entities = DbManager.getInstance()
					.getAllEntitiesWithKeyClass(AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class).entities();
			try{                 
				Iterator<AlertClusterReconfiguration> recon_it = p_entities.iterator();

				while(recon_it.hasNext()){
					AlertClusterReconfiguration recon = recon_it.next();

					if(recon.eventId.equals(eventId))
					{
						returnParticipent = recon;
						break;
					}

				}

				// The cursor is closed before commit and nulled so the finally block does not
				// close it a second time.
				p_entities.close();
				p_entities = null;

				txn.commit();
				txn = null;

			}catch(Exception e){
				Output.print("AlertClusterReconfiguration : Exception in getEvent: " + e.getMessage()); 
			}finally{
				if (p_entities != null) {
					p_entities.close();
				}

				// Reached only when commit did not run, for example after an exception during
				// iteration.
				if (txn != null) {
					txn.abort(); txn = null;
				}
			}

		}catch (DatabaseException e) {
			Output.print(e.toString());
			if (txn != null) {
				txn.abort(); txn = null;
			}
		}

		return(returnParticipent);
	}

	/**
	 * last is a window in seconds. A record is printed when now minus its reconfiguration time is
	 * at most last: an event 90 s old is skipped for last=60 and printed for last=120. Events
	 * dated in the future give a negative age and are always printed.
	 */
	public synchronized static void printEvents(PrintWriter writer, long last) throws DatabaseException
	{
		Transaction txn = null;
		long number_acr = 0;
		// The local host name fills the second field of each row.
		String hostname = new Host().getHostname().trim();
		// Month, day, hours and minutes only, with no year or seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");

		try{
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);


			EntityCursor<AlertClusterReconfiguration> p_entities = DbManager.getInstance()
					.getAllEntitiesWithKeyClass(AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class).entities();
			try{                 
				Iterator<AlertClusterReconfiguration> recon_it = p_entities.iterator();

				while(recon_it.hasNext()){
					AlertClusterReconfiguration recon = recon_it.next();

					// Integer division truncates, so an age of 59.9 s counts as 59.
					long diffSeconds = (Calendar.getInstance().getTimeInMillis() - recon.getreconfigTime().getTime() )/ 1000;

					if(diffSeconds <= last){
						writer.println(recon.eventId+"!"+hostname+"!Cluster Reconfiguration!"+
								sdf.format(recon.getreconfigTime())+"!"+recon.getFileName()+"!"+recon.getNodes().length);
						number_acr++;

					}
				}

				// Counts only the rows that passed the age filter.
				writer.println("Total Cluster Reconfigurations found in database: " + number_acr);
				p_entities.close();
				p_entities = null;

				txn.commit();
				txn = null;

			}catch(Exception e){
				Output.print("AlertClusterReconfiguration : Exception in printEvents: " + e.getMessage());        
			}finally{
				if (p_entities != null) {
					p_entities.close();
				}

				if (txn != null) {
					txn.abort(); txn = null;
				}
			}

		}catch (DatabaseException e) {
			Output.print(e.toString());
		}

	}

	/**
	 * For each archivable name, reads the matching XML file if it exists and applies the same age
	 * filter as printEvents. The archivable name takes the host-name field, and missing files are
	 * skipped without output.
	 */
	public synchronized static void printXMLEvents(PrintWriter writer, long last, List<String> archivables) throws DatabaseException{

		// The trailing separator lets the archivable name be appended directly to form the file
		// path.
		String inv_dir = Properties.inventoryDir + File.separator ;

		// Shared across all files, so each total line includes the rows from the earlier files.
		long number_acr = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");

		for(String archivable: archivables){
			String xmlPath = inv_dir +archivable+ "_AlertClusterReconfiguration.xml";
			File xml = new File(xmlPath);

			if(xml.exists()){
				try {

					AlertClusterReconfigurationXMLReader reader = 
							new AlertClusterReconfigurationXMLReader(xmlPath);
					List<AlertClusterReconfiguration> acrs = reader.getAlertClusterReconfigurationEntities();

					for(AlertClusterReconfiguration acr: acrs){
						long diffSeconds = (Calendar.getInstance().getTimeInMillis() - acr.getreconfigTime().getTime() )/ 1000;

						if(diffSeconds <= last){
							//Format: "eventId!hostname!eventName!eventTime!EventInfo" and must be in the same order.
							writer.println(acr.eventId+"!"+archivable+"!Cluster Reconfiguration!"+
									sdf.format(acr.getreconfigTime())+"!"+acr.getFileName()+"!"+acr.getNodes().length);
							number_acr++;
						}
					}

					// running total, written after each archived file
					writer.println("Total Cluster Reconfigurations found in database: " + number_acr);

				} catch (DatabaseException e) {
					Output.print(e.toString());	
				}				
			}
		}

	}

	/**
	 * Writes the full multi-line print of every stored record, with no age filter, followed by the
	 * count.
	 */
	public synchronized static void printAll(PrintWriter writer) throws DatabaseException
	{
		Transaction txn = null;
		long number_acr = 0;
		try{
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);


			EntityCursor<AlertClusterReconfiguration> p_entities = DbManager.getInstance()
					.getAllEntitiesWithKeyClass(AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class).entities();
			try{                 
				Iterator<AlertClusterReconfiguration> recon_it = p_entities.iterator();

				while(recon_it.hasNext()){
					AlertClusterReconfiguration recon = recon_it.next();
					recon.print(writer);
					number_acr++;
				}

				writer.println("Total Cluster Reconfigurations found in database: " + number_acr);

				p_entities.close();
				p_entities = null;

				txn.commit();
				txn = null;

			}catch(Exception e){
				Output.print("AlertClusterReconfiguration : Exception in printAll: " + e.getMessage());        
			}finally{
				if (p_entities != null) {
					p_entities.close();
				}

				if (txn != null) {
					txn.abort(); txn = null;
				}
			}

		}catch (DatabaseException e) {
			Output.print(e.toString());
		}

	}

	/**
	 * Builds one JSON-like timeline entry with a trailing ", " so entries can be concatenated into
	 * an array body; node, code and text are escaped for JSON.
	 */
	public String dumpSimileData(){

		String dumpString = "";
		String event = "Node : ";
		for(int i=0; i< this.getNodes().length; i++)
			event += this.getNodes()[i]+ " ";

		// The node list already ends with a space, so two spaces separate it from the code.
		event += " " + code + " " + text;
		event = JSONUtil.escapeJson(event);
		// start uses Date.toString() output. The trailing ", " is the separator a caller relies on
		// when concatenating entries.
		dumpString += "{\"start\":\""+this.getreconfigTime()+"\", \"icon\":\"blue-circle.png\", \"title\":\"Cluster Reconfiguration\", \"caption\":\""+event+"\", \"description\":\""+event+"\"}, ";


		return(dumpString);
	}

	/**
	 * The event body is only the node names, each followed by a space; code and text are left out.
	 */
	public String dumpSimileXml(){
		String dumpString = "";
		String event = "";

		for(int i=0; i< this.getNodes().length; i++)
			event += this.getNodes()[i]+ " ";                               

		dumpString += "<event start=\""+this.getreconfigTime()+"\" icon=\"blue-circle.png\" title=\"Cluster Reconfiguration\">"+event+"</event>\n";

		return(dumpString);
	}

	/**
	 * Produces the element structure for one event; values are escaped for XML and each node
	 * name is also echoed to Output.
	 */
	public String dumpXml(){
		String dumpString = "";
		dumpString+="<alertcrsreconfig>\n";
		dumpString+= "<eventid>"+StringUtil.escapeXml(this.eventId)+"</eventid>\n";
		dumpString+= "<filename>"+StringUtil.escapeXml(this.getFileName())+"</filename>\n";
		// The time is Date.toString() text and, unlike the string fields, is not passed through
		// escapeXml.
		dumpString+= "<reconfigtime>"+this.getreconfigTime()+"</reconfigtime>\n";
		dumpString+= "<numberofnodes>"+this.getNodes().length+"</numberofnodes>\n";               
		dumpString+= "<nodes>\n";
		for(int i=0; i< this.getNodes().length; i++){
			Output.print("Node Name: " + this.getNodes()[i]);
			dumpString+= "<nodename>"+StringUtil.escapeXml(this.getNodes()[i])+"</nodename>\n";
		}
		dumpString+= "</nodes>\n";
		dumpString+= "<code>"+StringUtil.escapeXml(this.code)+"</code>\n";
		dumpString+= "<text>"+StringUtil.escapeXml(this.text)+"</text>\n";
		dumpString+="</alertcrsreconfig>\n";
		return(dumpString);

	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * Deletes every record in one transaction through a cursor opened within that transaction.
	 * Returns true only if at least one record was deleted and the commit succeeded; an empty
	 * store or any exception returns false, and an exception rolls back all deletes.
	 */
	public static boolean deleteAllClusterReconfigurartions() {

		boolean hitOne = false;
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);

			PrimaryIndex<AlertClusterReconfigurationKey, AlertClusterReconfiguration> pri = DbManager
					.getInstance()
					.getEntityStore()
					.getPrimaryIndex(AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class);
			EntityCursor<AlertClusterReconfiguration> p_entities = 
					pri.entities(txn, cc);		

			try {
				Iterator<AlertClusterReconfiguration> reconfig_it = p_entities.iterator();

				while (reconfig_it.hasNext()) {

					AlertClusterReconfiguration acr = reconfig_it.next();

					// The delete runs in the same transaction as the open cursor, so nothing is
					// removed until the commit.
					pri.delete(txn, acr.key);
					hitOne = true;

				} 

				p_entities.close();
				p_entities = null;

				txn.commit();
				txn = null;				

			} catch (Exception e) {
				// Reset because the finally block aborts the transaction and undoes any deletes
				// already made.
				hitOne = false;
				Output.print("Exception in deleteAllClusterReconfigurartions: "
						+ e.getMessage());
				e.printStackTrace();
			} finally {
				if (p_entities != null) {
					p_entities.close();
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}

			}
		} catch (Exception e1) {
			Output.print("Exception in deleteAllClusterReconfigurartions: "
					+ e1.getMessage());
			e1.printStackTrace();
		}
		return (hitOne);
	}

	/**
	 * Same flow as the delete-all method, but it removes only records whose file name equals
	 * archivable ignoring case, so "ALERT.log" matches "alert.log". Returns false when nothing
	 * matched.
	 */
	public static boolean deleteClusterReconfigurartionEvent(String archivable) {

		boolean hitOne = false;
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);

			PrimaryIndex<AlertClusterReconfigurationKey, AlertClusterReconfiguration> pri = DbManager
					.getInstance()
					.getEntityStore()
					.getPrimaryIndex(AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class);
			EntityCursor<AlertClusterReconfiguration> p_entities = 
					pri.entities(txn, cc);		

			try {
				Iterator<AlertClusterReconfiguration> reconfig_it = p_entities.iterator();

				while (reconfig_it.hasNext()) {

					AlertClusterReconfiguration acr = reconfig_it.next();

					if(acr.getFileName().equalsIgnoreCase(archivable)){
						pri.delete(txn, acr.key);
						hitOne = true;
					}					
				} 

				p_entities.close();
				p_entities = null;

				txn.commit();
				txn = null;				

			} catch (Exception e) {
				hitOne = false;
				Output.print("Exception in deleteClusterReconfigurartionEvent: "
						+ e.getMessage());
				e.printStackTrace();
			} finally {
				if (p_entities != null) {
					p_entities.close();
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}

			}
		} catch (Exception e1) {
			Output.print("Exception in deleteClusterReconfigurartionEvent: "
					+ e1.getMessage());
			e1.printStackTrace();
		}
		return (hitOne);
	}

}
