/*
 * Runs a background loop that wakes once an hour and deletes index documents older than each data
 * type's purge policy. Each pass loads the index schema into the shared IndexGlobals map if it is
 * absent and reads every type's purge policy. It then points TFAIndexManager's static tfa_home and
 * indexLoc at the index under the output directory. For each type it calls TFAIndexManager.delete
 * with a JSON query whose window runs from 99 years ago up to now minus the policy. The loop ends
 * when stopThread is called or the thread is interrupted.
 */
package oracle.rat.tfa.index;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import oracle.rat.tfa.type.Schema;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;

public class TFAIndexPurgeThread extends Thread {
    /**
     * Volatile so that a stop request from another thread is seen here; it is checked only at the
     * top of each pass, so a request made during the sleep still lets one more purge pass run.
     */
    private volatile boolean stopThread = false;
    private Date frequencyDate = null;
    private int frequency = 30;
    
    public void setFrequency(int fre) {
        frequency = fre;
    }
    
    public int getFrequency() {
        return frequency;
    }

    public void setLastRun(Date date) {
        frequencyDate = date;
    }

    public Date getLastRun() {
        return frequencyDate;
    }

    public void stopThread() {
        stopThread = true;
    }
    
    @Override
    public void run() {
        try {
            Thread.currentThread().setName("TFAIndexPurgeThread");
            Output.printTrace("Starting TFAIndexPurgeThread...", 3);
            
            while (!stopThread) {
                Output.printTrace ("TFAIndexPurgeThread: Sleeping for 60 mins...", 3);
                // The first purge happens only after a full hour, not at thread start.
                Thread.sleep (60*60*1000L);
                Output.printTrace ("TFAIndexPurgeThread: Waking up...", 3); 
                
                // Records when this pass woke up, which getLastRun returns.
                frequencyDate = new Date();

                if (null == IndexGlobals.indexSchema) {
                    IndexGlobals.indexSchema = new HashMap<String, Schema>();
                    IndexSchemaXMLReader.processXML(Properties.tfaHome
                            +File.separator+"resources"+File.separator
                            +"indexSchema.xml", IndexGlobals.indexSchema);
                }

                HashMap<String, String> purgeMap = populateSchemaPurgePolicy();
                String indexLoc = Properties.outputDir + File.separator + "index";
                // These statics must be set before delete, because setTFAIndexer opens the index
                // from them only when no data indexer exists yet.
                TFAIndexManager.tfa_home = Properties.tfaHome;
                TFAIndexManager.indexLoc = indexLoc;
                
                for(String dataType : purgeMap.keySet()) {
                    String pf = purgeMap.get(dataType);
                    // Types whose schema gives no purge policy map to null and are skipped.
                    if (null != pf) {
                        // Negated so that the calendar moves back by the policy; for "30d" the
                        // offset is -2592000 seconds.
                        long startOffset = 0 - convertToSeconds(pf);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        calendar.add(Calendar.SECOND, (int) startOffset);

                        Calendar calendarF = Calendar.getInstance();
                        calendarF.setTime(new Date());
                        // The 99-year lower bound makes the window take in everything older than
                        // the cutoff.
                        calendarF.add(Calendar.YEAR, -99);

                        SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        String fromStr = sf.format(calendarF.getTime());
                        String toStr = sf.format(calendar.getTime());

                        // For type t and policy "1d", the query's "to" is this moment minus one
                        // day, in MM/dd/yyyy HH:mm:ss.
                        String jsonStr = "{\"data_type\":\""+dataType+"\",\"from\":\""+fromStr+"\",\"to\":\""+toStr+"\"}";
                        Output.printTrace("Purge JSON query - "+jsonStr, 3);
                        TFAIndexManager.delete(jsonStr);
                    }
                }
            }
            
        } catch (InterruptedException i) {
            Output.printTrace ("TFAIndexPurgeThread thread interrupted", 3);
        }
        
        Output.printTrace ("TFAIndexPurgeThread run is over", 3);
    }
    
    /**
     * Needs IndexGlobals.indexSchema to be loaded, as run ensures first; every type is copied,
     * including those whose policy is null.
     */
    public HashMap<String, String> populateSchemaPurgePolicy() {
        HashMap<String, String> purgeMap = new HashMap<String, String>();
        for(String dataType : IndexGlobals.indexSchema.keySet()) {
            String pf = IndexGlobals.indexSchema.get(dataType).getPurgePolicy();
            Output.printTrace("Purge policy for data type "+dataType+" - "+pf, 3);
            purgeMap.put(dataType, pf);
        }
        return purgeMap;
    }
    
    /**
     * Tests for the unit letters in the order d, h, m, s and multiplies the integer before the
     * first matching letter, so "12h" gives 43200 and "90m" gives 5400. A string with none of
     * these letters gives 0, and parseInt throws NumberFormatException if the text before the
     * letter is not an integer.
     */
    public int convertToSeconds(String pf) {
        int second = 0;
        
        if(pf.contains("d")) {
            second = (24 * 60 * 60) * Integer.parseInt(pf.split("d")[0]);
        }
        else if(pf.contains("h")) {
            second = (60 * 60) * Integer.parseInt(pf.split("h")[0]);
        }
        else if(pf.contains("m")) {
            second = (60) * Integer.parseInt(pf.split("m")[0]);
        }
        else if(pf.contains("s")) {
            second = Integer.parseInt(pf.split("s")[0]);
        }

        return second;
    }

}
