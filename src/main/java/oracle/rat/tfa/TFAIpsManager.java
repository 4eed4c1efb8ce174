package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.TFAIpsDA;
import oracle.rat.tfa.entity.TFAIps;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Class to manage TFAIps entries
 * in the entity store
 *
 */
public class TFAIpsManager {
    
    /**
     * Stores the entry only when no entry with the same primary key exists; an existing entry is
     * left untouched and false is returned.
     */
    private static boolean addTFAIps(TFAIps ips){
        
        TFAIpsDA tfaIpsDA = new TFAIpsDA();
        if(tfaIpsDA.pIdx.putNoOverwrite(ips))
            return true;
        return false;

    }
    
    /**
     * Add the specified collectionId and collect parameters to the store.
     * 
     * @param collectionId Collection ID for the IPS run
     * @param id Date of the entry
     * @param cmdArgs Command arguemnts for "run collect" command 
     */
    public static boolean addTFAIps(String collectionId, Date id, String cmdArgs) {
        
        // Stays false when the key already exists or the put throws, so callers cannot tell a
        // duplicate from a store failure.
        boolean addStatus = false;
        
        TFAIps entry =new TFAIps(collectionId, id, cmdArgs);
        
        Output.print("collection id: " + collectionId);
        Output.print("cmdArgs: " + cmdArgs);

        try{
            if(TFAIpsManager.addTFAIps(entry)) {
                LogFile.writeLog("TFAIpsManager: Added " + entry.getCollectionId());
                addStatus = true;
            }
        } catch (Exception e) {
            Output.print("TFAIpsManager: Unable to add " + entry.getCollectionId() + " to TFAIps");
            Output.print("Exception: " + e.getMessage());
        }
        
        return addStatus;
    }
    
    
    /**
     * Remove the TFAIps entry from the store
     * @param tfaIps
     * @return
     */
    
    private static boolean removeTFAIps(TFAIps tfaIps){
        
        TFAIpsDA tfaIpsDA = new TFAIpsDA();
        // Deletes by collection id, the primary key; returns false when nothing was stored under
        // it.
        return tfaIpsDA.pIdx.delete(tfaIps.getCollectionId());
    }
    
    
    /**
     * Resume collection
     * @param collectionId
     */
    public static String resumeTFAIps(String collectionId) {
        TFAIps tfaIps = null;
        
        tfaIps = getTFAIps(collectionId);
        // getTFAIps returns null for an unknown collection id, and this line then throws
        // NullPointerException; callers must pass an id that is in the store.
        return tfaIps.getCmdArgs();
    }

    public static boolean removeTFAIps(String collectionId) {
        
        boolean removed = false;
        
        TFAIps tfaIps = getTFAIps(collectionId);

        if(tfaIps != null) {
            // The log line below is written whenever the entry was found, even if the delete
            // itself returned false.
            removed = removeTFAIps(tfaIps);
            LogFile.writeLog("TFAIpsManager: Removed " + tfaIps.getCollectionId());
        }
        
        return removed;
    }
    
    /**
     * Return TFAIPS entry based of collectionId
     * @param collectionId
     * @return tfaIps
     */
    private static TFAIps getTFAIps(String collectionId) {
        TFAIpsDA tfaIpsDA = new TFAIpsDA();
        TFAIps tfaIps=tfaIpsDA.pIdx.get(collectionId);
        
        return tfaIps;
    }
    
    /**
     * Return list of all TFAIps in the store
     * @return tfaIps
     */
    public static List<TFAIps> getAllTFAIps(){
        
        List<TFAIps> tfaIpsList = new ArrayList<TFAIps>();
        
        // Reads the primary index straight from the shared entity store rather than through
        // TFAIpsDA.
        PrimaryIndex<String,TFAIps> p_idx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAIps.class);
        
        EntityCursor<TFAIps> tfaIpsEC = null;
        
        try {
            // The cursor must be closed in finally; an open cursor keeps its resources in the
            // store.
            tfaIpsEC = p_idx.entities();
            
            for(TFAIps tfaIps : tfaIpsEC) {
                tfaIpsList.add(tfaIps);
            }
            
        } catch (Exception ex){
            Output.print("TFAIpsManager: Exception in getAllTFAIps " + ex.getMessage());
            ex.printStackTrace();     
        } finally {
            // If entities() throws, the cursor is still null here, so it is closed only when
            // it was opened.
            if(tfaIpsEC != null) {
                tfaIpsEC.close();
            }
        }
        
        // After a failure part-way through iteration, the list holds only the entries read before
        // the exception.
        return tfaIpsList;
    }
}
