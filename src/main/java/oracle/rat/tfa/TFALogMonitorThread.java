package oracle.rat.tfa;

import java.io.File;
import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.PurgeTFALogs;

/**
 * This class checks the TFA log periodically
 * and changes the logfile if the size exceeds the configured limit.
 */
public class TFALogMonitorThread extends Thread {

	private int frequency = 30;
	private Date lastRun = null;
	private volatile boolean stopThread = false;
	public void setFrequency(int freq)
	{
		this.frequency = freq;
	}
	
	public int getFrequency()
	{
		return this.frequency;
	}

	public void setLastRun(Date lastRun)
	{
		this.lastRun = lastRun;
	}
	
	public Date getLastRun()
	{
		return this.lastRun;
	}
	
	public void stopThread()
	{
		stopThread = true;
	}
	
	public void run()
	{
		Thread.currentThread().setName("TFALogMonitorThread");
		Output.printTrace("Starting TFALogMonitorThread...", 3);
	
		/* We sleep for 1 minute before the first check */
		try {
		    // Delays the first check by 60000 ms; an interrupt here stops the thread before
		    // monitoring starts.
		    Thread.sleep(1000*60);
		}
		catch (InterruptedException e){
			stopThread = true;
		}
        while (!stopThread) {
			boolean updateLog;	
			try {
				updateLog = false;
				lastRun = new Date();
				// A max size of zero or less turns rotation off.
				if(Global.getMaxLogSize() > 0 && Properties.logFile != null )
				{
					/* We need to handle only if > 0 */
					File file = new File(Properties.logFile);
					if(file.exists())
					{
						if(file.length() > Global.getMaxLogSize())
						{	
							// Switches logging to a new trace file before purging, so the purge
							// runs against the rotated set.
							Properties.setTraceLogFile();
							updateLog = true;
						}
					}
				}
				if(updateLog)
				{
					PurgeTFALogs purgeTFALogs = new PurgeTFALogs();
					purgeTFALogs.start();
				}
				// frequency is in seconds; with the default 30 the wait is 30000 ms.
				Thread.sleep(frequency * 1000 );
			}
			catch (InterruptedException e){
				Output.printTrace("InterruptedException in TFALogMonitorThread", 3);
				// An interrupt ends the loop after the current pass; other exceptions are logged
				// and the loop continues.
				stopThread = true;
			} catch (Exception e) {
				Output.print("Exception in TFALogMonitorThread " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
