/*
 * Runs one pass that trims the log directory to a maximum number of files per family, then
 * returns. Files starting with tfa. and files starting with syserrorout. are counted separately.
 * When a family has more than Global.getMaxLogCount() files, the oldest by modification time are
 * deleted. The start time of each pass is recorded in lastRun.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.PrefixFileFilter;

public class PurgeTFALogs extends Thread
{
	private int logAge = 15;
	private Date lastRun = null;
	
	public void setLogAge(int age)
	{
		logAge = age;
	}
	
	public int getLogAge()
	{
		return logAge;		
	}
	
	public void setLastRun(Date last)
	{
		lastRun = last;		
	}
	
	public Date getLastRun()
	{
		return lastRun;		
	}
	
	@Override
	public void run()
	{
		setName("PurgeTFALog");
		
		Output.printTrace("Thread PurgeTFALog Started...",3);
                // lastRun is set before purging, so it holds the start time of the latest pass
                // even if the purge then fails.
                lastRun = new Date();                
                    
                try
                { 
                    //Remove Trace files
                    File dir = new File(Properties.logDir);
                    if (dir.exists()) 
                    {                   
                        // Prefix matching is case-sensitive, so a file named TFA.log is not
                        // counted.
                        File[] collectionLogs = dir.listFiles((FilenameFilter) new PrefixFileFilter("tfa.", IOCase.SENSITIVE));
                        // A maximum of zero or less turns purging off.
                        if ((Global.getMaxLogCount() > 0) && (collectionLogs.length > Global.getMaxLogCount()))
                        {
                            // Files are sorted oldest first, so the loop deletes exactly the
                            // surplus. With 12 files and a maximum of 10, the two oldest are
                            // deleted and the ten newest stay.
                            Arrays.sort(collectionLogs, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
                            for (int i = 0; i < (collectionLogs.length - Global.getMaxLogCount()); i++)
                            {
                                File collectionLog = collectionLogs[i];
                                Output.print("Removing TFA Trace Log " + collectionLog.getName() + ", Last Modified on " + new Date(collectionLog.lastModified()));
                                // A failed delete is reported and the loop moves on to the next
                                // file.
                                if (! collectionLog.delete())
                                    Output.print("Unable to remove TFA Trace Log " + collectionLog.getName());
                            }
                        }
                        
                        //Remove Syserrorout files
                        File[] sysErrorOutLogs = dir.listFiles((FilenameFilter) new PrefixFileFilter("syserrorout.", IOCase.SENSITIVE));
                        if ((Global.getMaxLogCount() > 0) && (sysErrorOutLogs.length > Global.getMaxLogCount()))
                        {
                            Arrays.sort(sysErrorOutLogs, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
                            for (int i = 0; i < (sysErrorOutLogs.length - Global.getMaxLogCount()); i++)
                            {
                                File sysErrorOutLog = sysErrorOutLogs[i];
                                Output.print("Removing TFA Syserrorout Log " + sysErrorOutLog.getName() + ", Last Modified on " + new Date(sysErrorOutLog.lastModified()));
                                if (! sysErrorOutLog.delete())
                                    Output.print("Unable to remove TFA Syserrorout Log " + sysErrorOutLog.getName());
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    // Any failure ends the pass; files already deleted stay deleted.
                    ex.printStackTrace();
                    Output.printTrace("Exception in Thread PurgeTFALogs", 1);
                }
                
                Output.printTrace("PurgeTFALog Thread Completed...",3);
	}
}
