/*
 * Runs as a background thread that removes old records from three entity stores in the shared
 * Berkeley DB JE environment: general database errors, generic events and actions. Each store is
 * scanned in its own transaction with a read-uncommitted cursor. A record is deleted when its
 * timestamp is at least the retention period old, and records with no timestamp are kept. A
 * failure in one pass aborts only that pass's transaction, so earlier passes stay committed and
 * later ones still run. The period is given in days through the constructor or setter, and lastRun
 * records when run() began.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.Calendar;
import java.util.Date;

import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.db.DataAccessor.DatabaseGeneralErrorDA;
import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.entity.entitykey.DatabaseGeneralErrorKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

public class PurgeTFAMetadata extends Thread
{
    /**
     * Start time of the latest run(); null until it has run, unless set through setLastRun.
     */
    private Date lastRun = null;
    /**
     * Retention period in days; run() converts it to seconds.
     */
    private long purgePeriod = 7;
    
    public void setLastRun(Date time)
    {
        lastRun = time;
    }
    
    public Date getLastRun()
    {
        return lastRun;
    }
    
    public void setPurgePeriod(long period)
    {
        this.purgePeriod  = period;
    }
    
    public long getPurgePeriod()
    {
        return this.purgePeriod;
    }
    
    public PurgeTFAMetadata()
    {
    }
    
    public PurgeTFAMetadata(long period)
    {
       this.purgePeriod = period; 
    }
    
    public void run()
    {
        setName("PurgeTFAMetadata");
        Output.printTrace("Thread PurgeTFAMetadata Started...", 3);
        Transaction txs = null;
        long count = 0;
        // Converts days to seconds, so 7 gives 604800. A zero or negative period would make every
        // timestamped record old enough, hence the fallback below.
        long purgePeriodSec = this.purgePeriod * 24 * 60 * 60 ;
        if (purgePeriodSec <= 0)
        {
            // Fall back to one week when the retention period is invalid
            purgePeriodSec = 7 * 24 * 60 * 60;
        }
        lastRun = new Date();
        
        //Generic Errors - DatabaseGeneralErrorDA
        try
        {
            txs = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            // Read-uncommitted lets the scan see records without waiting on locks held by other
            // transactions.
            cc.setReadUncommitted(true);          
            
            PrimaryIndex<DatabaseGeneralErrorKey, DatabaseGeneralError> pIdx = (new DatabaseGeneralErrorDA()).pIdx;
            
            EntityCursor<DatabaseGeneralError> c = pIdx.entities(txs, cc);
            
            long errorCount = 0;
         
            try
            {
                for(DatabaseGeneralError dbe : c)
                {
                    if(dbe.getErrorTimeObj() != null)
                    {
                        long errTime = dbe.getErrorTimeObj().getTime();
                        
                        // Age is in whole seconds, with the current time re-read for each record.
                        // With a 7-day period, an error 8 days old (691200 s) is deleted and one 6
                        // days old is kept.
                        if((Calendar.getInstance().getTimeInMillis() - errTime)/1000 >= purgePeriodSec)
                        {
                            // Deleted by key through the index within txs, so the delete is part
                            // of this pass's transaction.
                            pIdx.delete(txs, dbe.getKey());
                            errorCount++;
                        }
                    }
                }
                
                LogFile.writeLog("PurgeTFAMetadata: Total Events Purged : " + errorCount);
                // The cursor is closed before commit, since JE requires a transaction's cursors to
                // be closed before it ends. Nulling c and txs keeps the catch from closing or
                // aborting them again.
                c.close();
                c = null;
                txs.commit();
                txs = null;
            }
            catch(Exception e)
            {
                Output.print("PurgeTFAMetadata : Exception while purging TFA Metdata : " + e.getMessage());
                e.printStackTrace();
                if(c != null)
                {
                    c.close();
                }

                // Aborting rolls back every delete made in this pass, leaving the store as it was
                // before the scan.
                if(txs != null)
                {
                    txs.abort();
                    txs=null;
                }
            }
            
        }
        catch(Exception e)
        {
            Output.print("Exception while puging TFA Metdata : " + e.getMessage());
        }
    
        //Generics DA
        try
        {
            txs = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);          
            GenericDA gda = new GenericDA();
                       
            EntityCursor<Generic> c = gda.pIdx.entities(txs, cc);
            long genericsPurged = 0;
         
            try
            {
                for(Generic generic : c)
                {
                    // Generics are aged by event time; those without one are never purged.
                    if(generic.getEventTime() != null)
                    {
                        long errTime = generic.getEventTime().getTime();
                                                    
                        if((Calendar.getInstance().getTimeInMillis() - errTime)/1000 >= purgePeriodSec)
                        {
                            // Deleted through the cursor, inside its transaction, so an abort
                            // below rolls these deletes back.
                            c.delete();
                            genericsPurged++;
                        }
                    }
                }
                
                LogFile.writeLog("PurgeTFAMetadata: Total Generics Purged : " + genericsPurged);
                c.close();
                c = null;
                txs.commit();
                txs = null;
            }
            catch(Exception e)
            {
                Output.print("PurgeTFAMetadata : Exception while purging TFA Generics : " + e.getMessage());
                e.printStackTrace();
                if(c != null)
                {
                    c.close();
                }

                if(txs != null)
                {
                    txs.abort();
                    txs=null;
                }
            }                
        }
        catch(Exception e)
        {
            Output.print("Exception while puging TFA Generics : " + e.getMessage());
        }        
       
        
        //Action Purger
        
        try
        {
            txs = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            PrimaryIndex<ActionKey, Action> pIdx = (new ActionDA()).pIdx;
            
            EntityCursor<Action> c = pIdx.entities(txs, cc);
         
            long actionCount = 0;
            
            try
            {
                for(Action action : c)
                {
                    // Actions with no completion time are never purged, whatever their age.
                    if(action.getActionCompleteTime() != null)
                    {
                        long errTime = action.getActionCompleteTime().getTime();
                        
                        if((Calendar.getInstance().getTimeInMillis() - errTime)/1000 >= purgePeriodSec)
                        {
                            // This is the same by-key delete as in the error pass; the three
                            // passes differ only in store and timestamp field.
                            pIdx.delete(txs, action.getKey());
                            actionCount++;
                        }
                    }
                }
                
                LogFile.writeLog("PurgeTFAMetadata: Total Actions Purged : " + actionCount);
                c.close();
                c = null;
                txs.commit();
                txs = null;
            }
            catch(Exception e)
            {
                Output.print("PurgeTFAMetadata : Exception while purging TFA Actions : " + e.getMessage());
                e.printStackTrace();
                if(c != null)
                {
                    c.close();
                }

                if(txs != null)
                {
                    txs.abort();
                    txs=null;
                }
            }                
        }
        catch(Exception e)
        {
            Output.print("Exception while puging TFA Actions : " + e.getMessage());
        }
    }
}
