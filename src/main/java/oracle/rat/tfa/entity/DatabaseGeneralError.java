/*
 * A database error found in a trace file, stored in a Berkeley DB JE entity store under a
 * composite key made of file name, startup time, error time, error code and error text. Each
 * instance can store itself, print itself, and render itself as XML or as a timeline event
 * element. The static methods scan every stored error to look one up by event id, print them all
 * or only those within a time window, export them to an Oracle database through a PL/SQL call, or
 * delete them. printXMLEvents reads the same kind of data from per-node inventory XML files
 * instead of the store. Most static methods report failures through Output and return normally.
 */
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.DatabaseGeneralErrorDA;
import oracle.rat.tfa.db.OracleJdbc;
import oracle.rat.tfa.entity.entitykey.DatabaseGeneralErrorKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;
import oracle.rat.tfa.util.StringUtil;

import org.w3c.dom.Element;

/**
 * The persistence layer uses the entity version to match stored records to this class layout.
 */
@Entity(version = 1)
public class DatabaseGeneralError {
    /**
     * Every field that identifies the error lives in the key, so two errors that differ in any key
     * value are separate records, and a put with an equal key replaces the stored one.
     */
    @PrimaryKey
    DatabaseGeneralErrorKey key;
    /**
     * Both constructors set this to "NONE", and nothing in this class changes it.
     */
    String traceFileName;
    /**
     * Not part of the key; getEvent finds a record by comparing this field on every stored record.
     */
    String eventId;
    
    /**
     * The persistence layer needs a no-argument constructor to rebuild stored entities.
     */
    public DatabaseGeneralError() {
        
    }
    
    /**
     * Makes a new event id from the cluster name followed by a fresh session id, so the id depends
     * on both.
     */
    public DatabaseGeneralError(final String fileName, final Date startupTime, 
                                final Date errorTime, final String errorCode, final String errorText) {
        traceFileName = "NONE";
        key = new DatabaseGeneralErrorKey(fileName, startupTime, errorTime, errorCode, errorText);
        SessionIdentifierGenerator id = new SessionIdentifierGenerator();
        eventId = Properties.getClusterName() + id.nextSessionId();
    }
    
    /**
     * Takes the event id from the caller, so a record can keep the id it already has.
     */
    public DatabaseGeneralError(final String fileName, final Date startupTime, 
                                final Date errorTime, final String errorCode, final String errorText, final String eventId) {
        traceFileName = "NONE";
        key = new DatabaseGeneralErrorKey(fileName, startupTime, errorTime, errorCode, errorText);
        this.eventId = eventId;
    }
    
    public String getErrorCode() {
        return key.getErrorCode();
    }
    
    public String getErrorText() {
        return key.getErrorText();
    }
    
    /**
     * Returns the error time in Date.toString form, which is the text that dumpXml and
     * dumpSimileXml write out.
     */
    public String getErrorTime() {
        return key.getErrorTime().toString();
    }
    
    public Date getErrorTimeObj() {
        return key.getErrorTime();
    }
    
    public String getFileName() {
        return key.getFileName();
    }
    
    public String getTraceFileName() {
        return traceFileName;
    }
    
    public Date getStartupTime() {
        return key.getStartupTime();
    }
    
    /**
     * The error text and code are part of the primary key, so changing them after a store and
     * storing again writes a record under the new key and leaves the old one in place.
     */
    public void setErrorText(final String errorText) {
        key.setErrorText(errorText);
    }
    
    public void setErrorCode(final String errorCode) {
        key.setErrorCode(errorCode);
    }
    
    /**
     * The put replaces any stored error with an equal key and is not run in a transaction created
     * here.
     */
    public void store() {
        DatabaseGeneralErrorDA da = new DatabaseGeneralErrorDA();
        da.pIdx.put(this);
    }

    public void print() {
        Output.print("++++++ DB General Error Start +++++");
        Output.print("Event Id     : " + eventId);
        Output.print("File Name    : " + getFileName());
        Output.print("Startup Time : " + getStartupTime().toString());
        Output.print("Error Code   : " + getErrorCode());
        Output.print("Error Text   : " + key.getErrorText());
        Output.print("Error Time   : " + getErrorTime());
        Output.print("Trace File   : " + traceFileName);
        Output.print("++++++ DB General Error  End +++++");
    }
  
    /**
     * Writes a dbgeneralerror element with one child per field. The file name is left out, and
     * only the error text is XML-escaped. printXMLEvents reads back the eventid, errortime,
     * tracefile and errorcode children.
     */
    public String dumpXml() {
        String ret = "";
        ret += "<dbgeneralerror>\n";
        ret += "<eventid>" + eventId + "</eventid>\n";        
        ret += "<startuptime>" + getStartupTime().toString() + "</startuptime>\n";
        ret += "<errorcode>" + getErrorCode() + "</errorcode>\n";
        ret += "<errortext>" + StringUtil.escapeXml(key.getErrorText()) + "</errortext>\n";
        ret += "<errortime>" + getErrorTime() + "</errortime>\n";
        ret += "<tracefile>" + traceFileName + "</tracefile>\n";
        ret += "</dbgeneralerror>\n";
        return ret;
    }

    /**
     * Writes one event element with the error time as its start, the error code as its title and
     * the error text as its content.
     */
    public String dumpSimileXml() {

        String ret = "";
        String msg = getErrorText();
        ret += ("<event start=" + "\"" + getErrorTime() + "\"" + " icon=\"red-circle.png\" title=\"" + getErrorCode() + "\">" + msg
                + "</event>\n");
        return ret;
    }
    
    /**
     * Opens a cursor over every stored error, then sends each one to the tfa_v2.addDbError
     * procedure with named parameters. If no connection is returned, nothing is sent. All calls
     * are committed together at the end, so an exception partway through stops the loop before the
     * commit and is only printed.
     */
    public static void dumpToOracle() throws DatabaseException {

       EntityCursor<DatabaseGeneralError> c = DbManager.getInstance().
                getAllEntitiesWithKeyClass(DatabaseGeneralErrorKey.class, DatabaseGeneralError.class).entities();
       Connection conn = null;
       PreparedStatement s = null;
       try {
           conn = OracleJdbc.getConnection();
           if (conn != null) {
               // The bind positions below follow the order of the named parameters here, from
               // srFileId at 1 to tracefile at 8.
               s = conn.prepareStatement("begin tfa_v2.addDbError(                     " +
                    "srFileId => ?,                      " +
                    "fileName => ?,                      " +
                    "hostname => ?,                     " +
                    "errorTime => ?,                      " +
                    "startupTime => ?,                      " +
                    "errorCode => ?,                     " +
                    "errorText => ?,                      " +
                    "tracefile => ?                     " +
                    "); end;");
                for (final Iterator<DatabaseGeneralError> iter = c.iterator(); iter.hasNext();) {
                    final DatabaseGeneralError dbError = iter.next();
                    Timestamp errorTimeStamp = null;
                    if (dbError.getErrorTime() != null) {
                        errorTimeStamp = new Timestamp(dbError.getErrorTimeObj().getTime());
                    }
                    Timestamp startupTimeStamp = null;
                    if (dbError.getStartupTime() != null) {
                        startupTimeStamp = new Timestamp(dbError.getStartupTime().getTime());
                    }
                    // Every row gets the same srFileId from Properties and a null hostname. An
                    // error or startup time that is missing is passed as a null Timestamp.
                    s.setString(1, Properties.srFileId);
                    s.setString(2, dbError.getFileName());
                    s.setNull(3, java.sql.Types.VARCHAR);
                    s.setTimestamp(4, errorTimeStamp);
                    s.setTimestamp(5, startupTimeStamp);
                    s.setString(6, dbError.getErrorCode());
                    s.setString(7, dbError.getErrorText());
                    s.setString(8, dbError.getTraceFileName());
                    s.execute();
                }
                // A single commit after the loop, so the export goes in as one unit.
                conn.commit();
           }
       } catch (Exception e) {
          e.printStackTrace();
          e.printStackTrace();
       } finally { 
            // The cursor is always closed. Failures while closing the statement or the connection
            // are ignored so that both close calls are tried.
            c.close();
            try {
                s.close();
            } catch (Exception e) { }
            try {
                conn.close();
            } catch (Exception e) { }
        }
    }
    
    
    public void print(final PrintWriter writer) {

        writer.println("++++++ Error Start +++++");
        writer.println("Event Id          : " + eventId);
        writer.println("File Name         : " + getFileName());
        writer.println("Error Code        : " + getErrorCode());
        writer.println("Error Description : " + getErrorText());
        writer.println("Error Time        : " + getErrorTime().toString());
        writer.println("Startup Time          : " + getStartupTime());
        writer.println("Trace File Name   : " + getTraceFileName());
        writer.println("++++++ Error End +++++");
    }

    /**
     * Scans every stored error and returns the first one whose eventId equals evId, or null if
     * none matches or the scan fails. Database errors are printed, not thrown.
     */
    public static synchronized DatabaseGeneralError getEvent(final String evId)  throws DatabaseException {   
        
    DatabaseGeneralError ret = null;
    Transaction txn = null;
    try {
            txn = DbManager.getInstance().getEnvironment().
            beginTransaction(null, null);   
            CursorConfig cConfig = new CursorConfig();
            cConfig.setReadUncommitted(true);
 
            EntityCursor<DatabaseGeneralError> cursor = DbManager.getInstance().
                getAllEntitiesWithKeyClass(DatabaseGeneralErrorKey.class,
                                           DatabaseGeneralError.class).entities();
            try {
                // A linear scan, so its cost grows with the number of stored errors.
                for (final Iterator<DatabaseGeneralError> iter = cursor.iterator(); iter.hasNext();) {
                    final DatabaseGeneralError dbError = iter.next();
                    
                    if (dbError.eventId.equals(evId)) {
                        ret = dbError;
                        break;
                    }
                }

                // On success the cursor is closed before the commit, and both references are
                // nulled so that the finally block has nothing left to close or abort.
                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (final Exception e) {
                Output.print("DatabaseGeneralError : Exception in getEvent: " + e.getMessage());
            } finally {
                // Close cursor and txn if not committed
                if (cursor != null) {
                    // This only does work after an exception: it closes the cursor and aborts the
                    // transaction.
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }

            } // end of finally
            
        } // end of try
        catch (DatabaseException e) {
            Output.print(e.toString());
        }
        
        return ret;
     
    }
    
    /**
     * Prints one '!'-separated line for each stored error whose error time is at most timeSeconds
     * ago, then a count of the lines printed. Every line carries this host's name, because these
     * records come from the local store.
     */
    public static synchronized void printEvents(final PrintWriter writer, final long timeSeconds)  throws DatabaseException {   
        
    Transaction txn = null;
    long numErrors = 0;
    
    // Trimmed once and used on every line, so it is the node field of the output.
    String hostName = (new Host()).getHostname().trim();
    
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
    
 
    try {
            txn = DbManager.getInstance().getEnvironment().
            beginTransaction(null, null);   
            CursorConfig cConfig = new CursorConfig();
            cConfig.setReadUncommitted(true);
 
            EntityCursor<DatabaseGeneralError> cursor = DbManager.getInstance().
                getAllEntitiesWithKeyClass(DatabaseGeneralErrorKey.class,
                                           DatabaseGeneralError.class).entities();
            try {
                for (final Iterator<DatabaseGeneralError> iter = cursor.iterator(); iter.hasNext();) {
                    final DatabaseGeneralError dbError = iter.next();
                    long nTime = dbError.getErrorTimeObj().getTime();
                    // The age of the error in whole seconds. For example, with timeSeconds 3600,
                    // an error 90 seconds old is printed; with timeSeconds 60, it is skipped.
                    long diffTime = (Calendar.getInstance().getTimeInMillis() - nTime)/1000;
                    if (diffTime <= timeSeconds) {
                        // <eventid>!<node>!<event type>!<time>!<tracefile>!<error code>
                        writer.println(dbError.eventId + "!" + hostName + "!Database General Error!" + 
                                       sdf.format(dbError.getErrorTimeObj()) + "!" + 
                                       dbError.getTraceFileName() + "!" + dbError.getErrorCode());
                        numErrors++;
                        
                    } //end if

                } //end for            
                // Counts only the errors inside the window, not every stored record.
                writer.println("Total Errors found in database: " + numErrors);
                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (final Exception e) {
                Output.print("DatabaseGeneralError : Exception in printEvents: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Close cursor and txn if not committed
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }

            } // end of finally
            
        } // end of try
        catch (DatabaseException e) {
            
            Output.print(e.toString());
        }
     
    }
    
    /**
     * For each node whose inventory XML file exists, a line for each error of the file within the
     * last timeSeconds seconds, then the running total.
     */
    public static synchronized void printXMLEvents(final PrintWriter writer, final long timeSeconds, final List<String> uuids)  throws DatabaseException {   
        
    final String invDir = Properties.inventoryDir + File.separator;
    long numErrors = 0;
    
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
    
    // The node name from uuids takes the place that the host name has in printEvents.
    for(String nodeName : uuids) {
        // The file name has the form <inventoryDir>/<node>_DatabaseGeneralError.xml; a node with
        // no such file is skipped without any output.
        String fileName = invDir + nodeName + "_DatabaseGeneralError.xml";
        File dbErrorFile = new File(fileName);
        if (dbErrorFile.exists()) {
            try {
                // The errors of the file's dbgeneralerror elements (dumpXml), as printEvents prints them
                for (Element e : InventoryEventsXml.events(dbErrorFile)) {
                    Date errorTime = InventoryEventsXml.childTime(e, "errortime");
                    // An element whose error time childTime returns as null is skipped. Otherwise
                    // the same seconds-based window as in printEvents applies.
                    if (errorTime != null && (Calendar.getInstance().getTimeInMillis() - errorTime.getTime()) / 1000 <= timeSeconds) {
                        writer.println(InventoryEventsXml.childText(e, "eventid") + "!" + nodeName + "!Database General Error!"
                                + sdf.format(errorTime) + "!" + InventoryEventsXml.childText(e, "tracefile") + "!"
                                + InventoryEventsXml.childText(e, "errorcode"));
                        numErrors++;
                    }
                }
                // numErrors is declared outside the node loop, so each total printed includes the
                // lines from the earlier nodes.
                writer.println("Total Errors found in database: " + numErrors);
            } catch (Exception d1) {
                // A failure reading one node's file is printed and the loop goes on to the next
                // node, but that file gets no total line.
                Output.print(d1.toString());    
            }
        }             
    } 
     
    }
    
    /**
     * Prints every stored error in the block format of print(PrintWriter), then the count. An
     * exception partway through is printed, and in that case the total line is not written.
     */
    public static synchronized void printAll(final PrintWriter writer)  throws DatabaseException {   
        
    Transaction txn = null;
    long numErrors = 0;
 
    try {
            txn = DbManager.getInstance().getEnvironment().
            beginTransaction(null, null);   
            CursorConfig cConfig = new CursorConfig();
            cConfig.setReadUncommitted(true);
 
            EntityCursor<DatabaseGeneralError> cursor = DbManager.getInstance().
                getAllEntitiesWithKeyClass(DatabaseGeneralErrorKey.class,
                                           DatabaseGeneralError.class).entities();
            try {
                for (final Iterator<DatabaseGeneralError> iter = cursor.iterator(); iter.hasNext();) {
                    final DatabaseGeneralError dbError = iter.next();
                    dbError.print(writer);
                    numErrors++;
      
                }
                        
                writer.println("Total Errors found in database: " + numErrors);
                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (final Exception e) {
                Output.print("DatabaseGeneralError : Exception in printAll: " + e.getMessage());
            } finally {
                // Close cursor and txn if not committed
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }

            } // end of finally
            
        } // end of try
        catch (DatabaseException e) {
            Output.print(e.toString());
        }
     
    }

    public DatabaseGeneralErrorKey getKey() {
        return key;
    }
    
    /**
     * Deletes every stored error in one transaction. It returns true only if at least one record
     * was deleted and the commit succeeded; an empty store gives false even though nothing failed.
     * On any exception the transaction is aborted, so no record is deleted.
     */
    public static boolean deleteAllDatabaseErrors() {
        boolean result = false;
        
        Transaction txn = null;
        
        try {

            txn = DbManager.getInstance().getEnvironment().
                    beginTransaction(null, null);   
            CursorConfig cConfig = new CursorConfig();
            cConfig.setReadUncommitted(true);


            PrimaryIndex<DatabaseGeneralErrorKey, DatabaseGeneralError> i= 
                    DbManager.getInstance().getEntityStore().getPrimaryIndex(DatabaseGeneralErrorKey.class,
                                               DatabaseGeneralError.class);
                       
            // The cursor is opened inside the same transaction that the deletes use, so the scan
            // and the deletes commit or abort together.
            EntityCursor<DatabaseGeneralError> cursor = i.entities(txn, cConfig);
            try {

                
                for (final Iterator<DatabaseGeneralError> iter = cursor.iterator(); iter.hasNext();) {
                    final DatabaseGeneralError dbError = iter.next();

                    // Deletes by primary key through the index while the cursor is open on that
                    // index.
                    i.delete(txn, dbError.getKey());
                    result = true;

                }

                // The cursor has to be closed before the transaction that owns it is committed;
                // nulling both lets the finally block skip its cleanup.
                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (final Exception e) {
                // Reset because deletes that already ran are undone when the finally block aborts
                // the transaction.
                result = false;
                Output.print("Exception in deleteAllDatabaseErrors: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Close cursor and txn if not committed
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }

            } // end of finally

        } // end of try
        catch (Exception e) {            
            Output.print("Exception in deleteAllDatabaseErrors: " + e.getMessage());
            e.printStackTrace();
        }            
        return result;
    }

    /**
     * Same transaction pattern as deleteAllDatabaseErrors, but it removes only the records whose
     * file name matches. It returns true if at least one was deleted and committed, and false if
     * none matched or anything failed.
     */
    public static boolean deleteDatabaseErrorEvent(String fileName) {
        boolean result = false;
        
        Transaction txn = null;
        
        try {

            txn = DbManager.getInstance().getEnvironment().
                    beginTransaction(null, null);   
            CursorConfig cConfig = new CursorConfig();
            cConfig.setReadUncommitted(true);


            PrimaryIndex<DatabaseGeneralErrorKey, DatabaseGeneralError> i= 
                    DbManager.getInstance().getEntityStore().getPrimaryIndex(DatabaseGeneralErrorKey.class,
                                               DatabaseGeneralError.class);
                       
            EntityCursor<DatabaseGeneralError> cursor = i.entities(txn, cConfig);
            try {

                
                for (final Iterator<DatabaseGeneralError> iter = cursor.iterator(); iter.hasNext();) {
                    final DatabaseGeneralError dbError = iter.next();
                    // The match ignores case, so "Alert.LOG" and "alert.log" delete the same
                    // records.
                    if(dbError.getFileName().equalsIgnoreCase(fileName)){
                          i.delete(txn, dbError.getKey());
                            result = true;
                    }
                    

                }

                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (final Exception e) {
                result = false;
                Output.print("Exception in deleteDatabaseErrorEvent: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Close cursor and txn if not committed
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }

            } // end of finally

        } // end of try
        catch (Exception e) {            
            Output.print("Exception in deleteDatabaseErrorEvent: " + e.getMessage());
            e.printStackTrace();
        }            
        return result;
    }

}
