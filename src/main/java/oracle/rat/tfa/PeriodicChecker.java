/*
 * Runs rediscovery in the background. After a five-minute startup delay it may run one blocking
 * first rediscovery. Each later five-minute cycle starts a new RediscoveryThread, "full" when the
 * cycle counter wraps and "lite" otherwise. Before starting the next one it waits, within a bound,
 * for the previous thread and asks it to stop through stopRediscovery when the bound is reached.
 * The volatile flags stopThread and stopOldThread are shared with stopPeriodicChecker and end the
 * main loop and the wait loop.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

/**
 * PeriodicChecker is a thread that periodically spawns rediscovery threads
 *
 */
public class PeriodicChecker extends Thread
{

    /**
     * Ends the main loop once true; set by stopPeriodicChecker or by an interrupt.
     */
    private volatile boolean stopThread      = false;
    /**
     * True means there is no previous rediscovery to wait for; it is set false each time a
     * rediscovery thread is started.
     */
    private volatile boolean stopOldThread   = true;
    /**
     * Null until the first run or a full rediscovery starts; lite runs do not update it.
     */
    private Date lastRediscoveryRun = null;

    /**
     * Overriding the run method of Thread to spawn of RediscoveryThread
     */
    public void run()
    {

        Thread.currentThread().setName("PeriodicChecker");

        RediscoveryThread prevRediscovThread = null;
        long prevThreadJoinTimeOut           = 60 * 1000L;
        // Starts at 1, so the first loop cycle is lite: cycles 1 to 71 are lite, and the next one
        // resets 72 to 0 and runs full, so a full run comes every 72 cycles, about six hours of
        // five-minute sleeps plus any waiting.
        int cycleCount                       = 1;

        LogFile.writeLog("PeriodicChecker : Sleeping for 5 minutes before starting first rediscovery");

        try
        {
            //sleep for 5 minutes before running first rediscovery
            Thread.sleep(5 * 60 * 1000L);

            Output.printTrace("Starting first rediscovery..." + Properties.sslSwitch + Properties.userCert
                              + Global.firstDiscovery,3);
            //Startup discovery once if either the ssl certificates were generated/
            //user specified certificates were used during startup,
            //and this is the first time discovery
            if( ((Properties.sslSwitch != 0) || (Properties.userCert != 0)) && Global.firstDiscovery == 0 )
            {		
            	LogFile.writeLog("PeriodicChecker : Starting first rediscovery...");               		            
	     	
	            lastRediscoveryRun = new Date();

	            if( Properties.isSupportMode() )
	                prevRediscovThread = new RediscoveryThread("lite");
	            else
	                prevRediscovThread = new RediscoveryThread("full");

	            prevRediscovThread.start();
	            stopOldThread = false;

	            // wait until the first rediscovery finishes
	            prevRediscovThread.join();
	            try 
	            {
					Utilities.writeToConfigPropertiesFile("firstDiscovery", "1");
					Global.setFirstDiscovery(1);
				}
	            catch (Exception e)
				{					
	            	Output.print("Exception while updating config file "+e.getMessage());
	            	e.printStackTrace();
				}
            }
        }
        catch (InterruptedException intx)
        {
        	Output.printTrace("Caught Interrupt Signal in PeriodicChecker", 3);
        	stopThread = true;
        	stopOldThread = true;
        }
        catch (Exception ex)
        {
            Output.print("Exception in PeriodicChecker" + ex.getMessage());
            ex.printStackTrace();
        }

        //Start Rediscovery thread now
        while( stopThread == false )
        {
    	
        	try
        	{
        		//Going to sleep for  5 minutes
        		Output.printTrace("periodicChecker sleep begin",3);
                Thread.sleep(5 * 60 * 1000L);
                Output.printTrace("periodicChecker sleep end",3);
                
                if (cycleCount == 72 )
                    cycleCount = 0;
	
                int waitCount = 1;
	
                // Each pass joins for up to 60 seconds and, if the thread is still alive, sleeps
                // four more minutes and increments waitCount. Starting from 1, waitCount reaches
                // 12 after 11 such passes, about 55 minutes. stopRediscovery is then called and
                // one last four-minute sleep follows, after which the wait ends whether or not the
                // thread has finished.
                while (stopOldThread == false)
                {
                    Output.printTrace("Checking if rediscovery thread is alive : " + prevRediscovThread,3);
                    if( prevRediscovThread != null )
                    	Output.printTrace("isAlive : "+prevRediscovThread.isAlive(),3);
                    
                    if (prevRediscovThread != null &&  prevRediscovThread.isAlive())
                    {
                        prevRediscovThread.join(prevThreadJoinTimeOut);
                        
                        if( prevRediscovThread.isAlive() )
                        {
	                        Output.printTrace("Rediscovery thread is still alive. So sleeping for 4 more minutes for "+waitCount+" times...",3);	                        	
	
                        	Thread.sleep(4 * 60 * 1000L);
	                        
	                        waitCount++;
                        }
                        
                        if( waitCount >= 12)
                        {
                        	Output.printTrace("Limit reached : "+waitCount+" times. So stopping Rediscovery thread",3);
                        	prevRediscovThread.stopRediscovery();
                        	
                        	Output.printTrace("Last leg sleep of 4 more minutes waiting for rediscovery to stop",3);
                        	Thread.sleep(4 * 60 * 1000L);
                        	stopOldThread = true;
                        }
                    }
                    else
                        stopOldThread = true;
                }

                // full discover every 6 hours/72 times , cycle 0 implies full discovery
                if (cycleCount == 0)
                {
                    lastRediscoveryRun = new Date();
                    LogFile.writeLog("PeriodicChecker : New full rediscovery thread started");

                    prevRediscovThread = new RediscoveryThread("full");
			
                    prevRediscovThread.start();
                    stopOldThread = false;
                    cycleCount++;
                }
                // lite discover every 5 mts
                else
                {
                    // Only lite cycles reach this, so it logs at counts 12, 24, 36, 48 and 60; 72
                    // is reset to 0 first.
                    if ((cycleCount % 12) == 0 )
                    {
                        LogFile.writeLog("PeriodicChecker : Lite rediscovery ran 12 times in last hour");
                    }

                    prevRediscovThread = new RediscoveryThread("lite");
                    prevRediscovThread.start();
                    stopOldThread = false;
                    cycleCount++;	
                }
        	}
        	catch(InterruptedException ie)
        	{
        		// The interrupt stops this loop, but a rediscovery thread that was already started
        		// is left running.
        		Output.printTrace("Caught Interrupt Signal in PeriodicChecker", 3);
        		stopThread    = true;
            	stopOldThread = true;
        	}
        	catch(Exception e)
			{			
        		// Other exceptions are printed and the next cycle begins.
        		Output.print("Exception in PeriodicChecker : " + e.getMessage());				
        		e.printStackTrace();
			}
        	
        }	
    }

    /**
     * Signals the checker loop and the rediscovery wait loop to stop
     */
    public void stopPeriodicChecker()
    {
        // The flags do not interrupt the thread: it sees them only after its current sleep or join
        // returns. If they are set during the five-minute sleep, that cycle still starts one more
        // rediscovery before the loop ends.
        stopThread   = true;
        stopOldThread = true;
    }
    
    public Date getLastRediscoveryRun()
    {
        return lastRediscoveryRun;
    }
    
    public static void main(String[] args)
    {
        // Starts the checker directly; main returns at once while the thread keeps running.
        PeriodicChecker pc = new PeriodicChecker();
        pc.start();
    }
}
