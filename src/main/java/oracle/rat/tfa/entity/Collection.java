/*
 * A persistent record of one diagnostic collection, kept in a Berkeley DB JE Direct Persistence
 * Layer store and keyed by collectionId. It holds who asked for the collection, which nodes and
 * components it covered, its time range, file counts and sizes, and the names of the zip files it
 * produced. Callers fill it through the setters and then call store, which writes the whole
 * object. setZiplist builds the names of the extra zip files from zipFileName and
 * additionalZipCounter, so both must be set before it is called.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * The entity version lets the persistence layer tell stored record layouts apart, so it has to go
 * up when the persistent fields change in a way that is not compatible.
 */
@Entity(version = 4)
public class Collection {

    /**
     * Assigned only by the constructors, since there is no setter; a put with an id that is
     * already stored replaces that record.
     */
    @PrimaryKey
    private String collectionId;
    private String masterHost;    
    private String tag;
    private String zipFileName;
    private String diagcollectLog;
    private String hostname;
    /**
     * These sets start out empty, but the setters replace them with the caller's own set and the
     * getters return the live set, so changes a caller makes to it change this entity too.
     */
    private Set<String> nodeList = new HashSet<String>();
    private Set<String> componentList = new HashSet<String>();
    private Date startTime;
    private Date endTime;
    private String tempFile;
    private long filesInRange;
    private long sizeOfFilesInRange;
    private long sizeOfExtraFiles;
    private long sizeOfFilesBeforeZip;
    private long zipFileSize;
    private long numTrimmedFiles;
    private long trimSavings;
    private String requestUser;
    private String TFAVersion;
    private String TFABuildId;
    private boolean manual;
    private Set<String> events = new HashSet<String>();
    private long collectionTime;
    private int score;    
    /**
     * The number of extra zip files beyond zipFileName; setZiplist sizes ziplist from it, and zero
     * gives an empty list.
     */
    private int additionalZipCounter=0;
    /**
     * Stays null until setZiplist is called, and getZipNameFromList returns null while it is.
     */
    private String ziplist[]=null;
    
    private Date collectionDate=null;


    /**
     * The persistence layer needs a no-argument constructor to rebuild entities read back from the
     * store.
     */
    public Collection() {
    }

    public Collection(String collectionId) {
        this.collectionId = collectionId;
    }
    
    /**
     * Leaves the counts and sizes at zero, the node, component and event sets empty, and the start
     * and end times null, for the setters to fill in later.
     */
    public Collection(String collectionId, Date collectionDate, String masterHost, String hostname,
                      String tag, String zipFileName, String diagcollectLog, 
                      String tfaVersion, String tfaBuildId, boolean manual) {
        this.collectionId = collectionId;
        this.collectionDate = collectionDate;
        this.masterHost = masterHost;        
        this.tag = tag;
        this.zipFileName = zipFileName;
        this.diagcollectLog = diagcollectLog;
        this.hostname = hostname;
        this.zipFileName = zipFileName;       
        this.TFAVersion=tfaVersion;
        this.TFABuildId=tfaBuildId;
        this.manual = manual;        
    }

    public String getCollectionId() {
        return collectionId;
    }
    
    public void setCollectionDate(Date d) {
        collectionDate = d;
    }

    public Date getCollectionDate() {
        return collectionDate;
    }
    
    public void setMasterHost(String masterHost) {
        this.masterHost = masterHost;
    }

    public String getMasterHost() {
        return masterHost;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
    
    public void setDiagcollectLog(String diagcollectLog) {
        this.diagcollectLog = diagcollectLog;
    }

    public String getDiagcollectLog() {
        return diagcollectLog;

    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public String getZipFileName() {
        return zipFileName;

    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public void setComponentList(Set<String> componentList) {
        this.componentList = componentList;
    }

    public Set<String> getComponentList() {
        return componentList;

    }

    public void setNodeList(Set<String> nodeList) {
        this.nodeList = nodeList;
    }

    public Set<String> getNodeList() {
        return nodeList;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setTempFile(String tempFile) {
        this.tempFile = tempFile;
    }

    public String getTempFile() {
        return tempFile;

    }

    public void setFilesInRange(long f) {
        this.filesInRange = f;
    }

    public long getFilesInRange() {
        return filesInRange;
    }
    
    public void setSizeOfFilesInRange(long s) {
        this.sizeOfFilesInRange = s;
    }

    public long getSizeOfFilesInRange() {
        return sizeOfFilesInRange;
    }
    
    public void setSizeOfExtraFiles(long s) {
        this.sizeOfExtraFiles = s;
    }

    public long getSizeOfExtraFiles() {
        return sizeOfExtraFiles;
    }

    public void setSizeOfFilesBeforeZip(long s) {
        this.sizeOfFilesBeforeZip = s;
    }

    public long getSizeOfFilesBeforeZip() {
        return sizeOfFilesBeforeZip;
    }

    public void setZipFileSize(long zipFileSize) {
        this.zipFileSize = zipFileSize;
    }

    public long getZipFileSize() {
        return zipFileSize;
    }

    public void setRequestUser(String requestUser) {
        this.requestUser = requestUser;
    }

    public String getRequestUser() {
        return requestUser;
    }

    public void setNumTrimmedFiles(long numTrimmedFiles) {
        this.numTrimmedFiles = numTrimmedFiles;
    }

    public long getNumTrimmedFiles() {
        return numTrimmedFiles;
    }
    
    public void setTrimSavings(long s) {
        this.trimSavings = s;
    }

    public long getTrimSavings() {
        return trimSavings;
    }
    
    public void setTFAVersion(String tfaVersion) {
        this.TFAVersion = tfaVersion;
    }

    public String getTFAVersion() {
        return TFAVersion;
    }
    
    public void setTFABuildId(String tfaBuildId) {
        this.TFABuildId = tfaBuildId;
    }

    public String getTFABuildId() {
        return TFABuildId;
    }
    
    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isManual() {
        return manual;
    }

    public void setEvents(Set<String> events) {
        this.events = events;
    }

    public Set<String> getEvents() {
        return events;
    }
    
    public void setCollectionTime(long l) {
        this.collectionTime = l;
    }

    public long getCollectionTime() {
        return collectionTime;
    }
    
    public void setScore(int s) {
        this.score = s;
    }

    public int getScore() {
        return score;
    }
    
    public void setAdditionalZipCounter(int c) {
        this.additionalZipCounter=c;
    }

    public int getAdditionalZipCounter() {
        return additionalZipCounter;
    }
    
    /**
     * Rebuilds the array each time it is called, so it reflects the counter at that moment. For
     * example, zipFileName "coll.zip" with a counter of 2 gives "coll_1.zip" and "coll_2.zip". A
     * counter above zero needs zipFileName to be set.
     */
    public void setZiplist(){
    	ziplist = new String[additionalZipCounter];
    	for (int i=0; i< additionalZipCounter; i++){
    		// replace removes every ".zip" in the name, not only the suffix, before the "_n.zip"
    		// ending is appended.
    		String txt = getZipFileName().replace(".zip","");
    		txt = txt + "_" + (i+1) + ".zip";
    		ziplist[i] = txt;
    	}
    }
    
    public String[] getZiplist() {
        return ziplist;
    }

    /**
     * Returns null if setZiplist has not run, and also for an index out of range, because the
     * array exception is caught and ignored. The index is 0-based, so index 0 gives the "_1.zip"
     * name.
     */
    public String getZipNameFromList(int i){
    	String ret = null;
    	if (ziplist != null){
	    	try {
	    		ret = ziplist[i];
	    	} catch (Exception ex){    		
	    	}
    	}
    	return ret;
    }
    
    /**
     * synchronized locks this one instance, so it only serializes concurrent store calls on the
     * same Collection object. Failures are printed, not thrown, and the caller cannot tell from
     * the return whether the record was written.
     */
    public synchronized void store() {

        Transaction txn = null;

        try {

            // If the transaction cannot even be started, the outer catch prints the error and
            // nothing is stored.
            txn = DbManager.getInstance().getEnvironment().
                    beginTransaction(null, null);
            CollectionDA da = new CollectionDA();
            int numAttempts = 0;
            boolean retry = true;
            // Up to three put-and-commit attempts on the one transaction. A lock conflict or any
            // other exception counts as one attempt. For example, two conflicts and then a success
            // commits on the third pass with numAttempts at 2.
            while ((numAttempts < 3) && (retry)) {

                try {
                    da.pIdx.put(this);
                    //Transaction.commit() makes the data 
                    //available to read from other threads.              
                    txn.commit();
                    retry = false;
                } catch (LockConflictException e) {
                    numAttempts++;
                    Output.print("Lock conflict in storing collection details for collectionId: " + getCollectionId());
                } catch (Exception n) {
                    numAttempts++;
                    Output.print("Exception in storing collection details for collectionId: " + getCollectionId());
                } finally {
                    //Abort txn once all attempts have failed
                    try {
                        // This finally runs after every pass, but it aborts only once the third
                        // attempt has failed; after a successful commit retry is false and the
                        // loop ends without an abort.
                        if (numAttempts == 3) {
                            if (txn != null) {
                                txn.abort();
                            }
                        }
                    } catch (DatabaseException e1) {
                        Output.print("txn abort failed: " + e1.toString());
                    }

                }
            }
        } catch (DatabaseException e) {

            Output.print("Initial Transaction Try failed: " + e.toString());
            e.printStackTrace();
            
        }


    }
    
}
