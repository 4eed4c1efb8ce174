/*
 * Runs as a background thread that deletes old data from the repository directory in up to four
 * stages. Each stage has its own try block, so one failing stage does not stop the rest. First it
 * removes aged top-level entries other than oratop, suptools and receiver ones. Then, only if auto
 * purge is on, it removes aged oratop files, frees space by deleting the largest aged collections
 * when disk or repository space runs low, and clears aged files from per-user suptools
 * directories. The retention day counts come from the setters and are read when run() reaches each
 * stage, and lastRun records when run() began.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.SizeFileComparator;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;

public class PurgeTFACollections extends Thread
{
    /**
     * Time the latest run() began; null until the thread has run once, unless set through
     * setLastRun.
     */
    private Date lastRun = null;
    /**
     * Retention in days for oratop- files in the oratop subdirectory; run() turns it into a cutoff
     * date by subtracting it from the current day.
     */
    private int oratopPurgePeriodDays = 15;
    /**
     * Retention in days for files under the per-user suptools directories; it uses the same cutoff
     * rule as the oratop period.
     */
    private int suptoolsPurgePeriodDays = 15;

    public void setLastRun(Date time)
    {
        lastRun = time;
    }

    public Date getLastRun()
    {
        return lastRun;
    }

    public void setOratopPurgePeriodDays(int days)
    {
        oratopPurgePeriodDays = days;
    }

    public int getOratopPurgePeriodDays()
    {
        return oratopPurgePeriodDays;
    }

    public void setSuptoolsPurgePeriodDays(int days)
    {
        suptoolsPurgePeriodDays = days;
    }

    public int getSuptoolsPurgePeriodDays()
    {
        return suptoolsPurgePeriodDays;
    }

    public void run()
    {
        setName("PurgeTFACollections");
        Output.printTrace("Thread PurgeTFACollections Started...", 3);
        // Stamped before any purging, so it records the start time even when every stage later
        // fails.
        lastRun = new Date();

        //Collection Roll Over
        try
        {
            // Resolved once and shared by all stages; an exception here skips every stage and
            // lands in the outer catch.
            String repositorypath = RepositoryManager.getInstance().getDirectory();
            try
            {
                File oldtfacollections = new File(repositorypath);
                // This roll-over stage runs before the auto purge check below, so it happens even
                // when auto purge is off. It is skipped when the directory is missing or
                // Global.ossUrl holds the string "null".
                if (oldtfacollections.exists() && !Global.ossUrl.equals("null"))
                {
                    // A file filter defining what file to be retained
                    final IOFileFilter retainFileFilter = new PrefixFileFilter(new String[] {"oratop-", "suptools", "receiver"}, IOCase.SENSITIVE);

                    // exclude the oratop, suptools and receiver files
                    IOFileFilter filter = new NotFileFilter(retainFileFilter);
                    
                    Calendar refCal = Calendar.getInstance();
                    // The cutoff is now minus the configured hour count; for example, 48 gives a
                    // cutoff two days ago. AgeFileFilter then accepts only entries last modified
                    // at or before that time.
                    refCal.add(Calendar.HOUR_OF_DAY, -Global.getMinFileAgeToPurge());
                    Date refDate = refCal.getTime();

                    // A file filter for aged files
                    IOFileFilter ageFilter = new AgeFileFilter(refDate);

                    final IOFileFilter finalFilter = new AndFileFilter(filter, ageFilter);
                    // Only direct children of the repository are listed; the combined filter keeps
                    // entries that both lack a retained prefix and are older than the cutoff.
                    File[] tfacollectionFiles = oldtfacollections.listFiles((java.io.FileFilter) finalFilter);

                    if (tfacollectionFiles.length > 0)
                    {
                        LogFile.writeLog("Min Age to Purge Collection : " + Global.getMinFileAgeToPurge() + " hours");
                        //Delete Aged/Old TFA Collections
                        for (File oldtfacollection : tfacollectionFiles)
                        {
                            try
                            {
                                LogFile.writeLog("Purging TFA Collection : " + oldtfacollection.getName()
                                    + ", last modified on " + new Date(oldtfacollection.lastModified()));
                                // forceDelete removes directories recursively; a failure is traced
                                // for that entry and the loop goes on with the next one.
                                FileUtils.forceDelete(oldtfacollection);
                            }
                            catch (Exception e)
                            {
                                Output.printTrace("Exception while purging TFA Collection : "
                                    + oldtfacollection.getAbsolutePath(), 1);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Output.printTrace("Exception while purging TFA collections older than 60 Days", 2);
            }

            // Every stage after this point needs auto purge enabled; when it is off, the thread
            // ends here after logging.
            if (!Global.isAutoPurge())
            {
                LogFile.writeLog("Unable to start PurgeTFACollections as AutoPurge flag is set to : " + Global.isAutoPurge());
                return;
            }
            
            ///////////////////////////////////////////////////////////////
            //Faster Purge for Oratop
            ///////////////////////////////////////////////////////////////
            try
            {
                // Oratop files live in their own subdirectory and are aged by days rather than by
                // the hour setting used for other collections.
                File oldtfacollections = new File(repositorypath + File.separator + "oratop");
                if (oldtfacollections.exists())
                {
                    final IOFileFilter oratopFileFilter = new PrefixFileFilter("oratop-", IOCase.SENSITIVE);
                    Calendar cal = Calendar.getInstance();
                    // Oratop Files are purged after this days
                    cal.add(Calendar.DAY_OF_YEAR, -this.oratopPurgePeriodDays);
                    // With a period of 15 on the 20th of a month, the cutoff falls on the 5th at
                    // the same time of day; a zero period makes the cutoff now.
                    Date oratopPurgeAge = cal.getTime();
                    
                    IOFileFilter oratopAgeFilter = new AgeFileFilter(oratopPurgeAge);
                    final IOFileFilter oratopAndAgeFilter = new AndFileFilter(oratopFileFilter, oratopAgeFilter);
                    
                    File[] tfacollectionFiles = oldtfacollections.listFiles((java.io.FileFilter) oratopAndAgeFilter);
                    if (tfacollectionFiles.length > 0)
                    {
                        for (File oldtfacollection : tfacollectionFiles)
                        {
                            // Plain File.delete is used here, which does not remove a non-empty
                            // directory; the outcome is only printed, never retried.
                            if(oldtfacollection.delete())
                            {
                                Output.print("Purged Oratop Collection: " + oldtfacollection.getName());
                            }
                            else
                            {
                                Output.print("Unable to Purge Oratop Collection :" +  oldtfacollection.getName());
                            }
                        }                            
                    }                        
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Output.printTrace("Exception while purging Oratop files in PurgeTFACollections", 2);
            }
            
            ///////////////////////////////////////////////////////////////
            // Purge Based On Disk Space
            ///////////////////////////////////////////////////////////////
            try
            {
                File root = new File(repositorypath);
                if (root.exists())
                {
                    // freeSpaceKb reports free space on the volume holding the repository;
                    // dividing by 1024 gives whole MB, truncated.
                    long freeDiskSpaceMb = (FileSystemUtils.freeSpaceKb(repositorypath)/1024);
                    Output.printTrace("Disk Space Available in  " + repositorypath + " : " + freeDiskSpaceMb + " MB", 3);
                    
                    RepositoryManager rm = RepositoryManager.getInstance();
                    
                    // Use the smaller of the configured minimum and the repository maximum size
                    int possibleFreeSpaceForPurgeMb = Global.getMinPossibleSpaceForPurge();
                    if (rm.getMaxSizeMegabytes() < possibleFreeSpaceForPurgeMb)
                    {
                        possibleFreeSpaceForPurgeMb = (int) rm.getMaxSizeMegabytes();
                    }
                    Output.printTrace("Minimum Space Required for Purge : " + possibleFreeSpaceForPurgeMb + " MB", 3);

                    // Actual Free Space available == MaxRepositorySize - Actual Usage
                    long actualFreeSpaceMb = rm.getMaxSizeMegabytes() - rm.getCurrentSizeMegabytes();
                    
                    // Usage above the configured maximum gives a negative value; clamping to 0
                    // makes the trigger below fire and starts the selection tally at 0.
                    if (actualFreeSpaceMb < 0)
                    {
                        actualFreeSpaceMb = 0;
                    }
                    
                    Output.printTrace("Actual Free Space Available in Repostory : " + actualFreeSpaceMb + " MB", 3);
                    
                    // Purge starts when disk free space is at or below the configured minimum (not
                    // the capped target) or the repository has reached its maximum size. For
                    // example, a 1000 MB maximum with 1100 MB used and a 2000 MB configured
                    // minimum gives actual free space 0 and a target of 1000 MB.
                    if (freeDiskSpaceMb <= Global.getMinPossibleSpaceForPurge()
                        || actualFreeSpaceMb <= 0)
                    {
                        // A file filter defining what file to be retained
                        final IOFileFilter retainFileFilter = new PrefixFileFilter(new String[] {"oratop-", "suptools", "receiver"}, IOCase.SENSITIVE);

                        // exclude the oratop, suptools and receiver files
                        IOFileFilter filter = new NotFileFilter(retainFileFilter);

                        Calendar refCal = Calendar.getInstance();
                        refCal.add(Calendar.HOUR_OF_DAY, -Global.getMinFileAgeToPurge());
                        Date refDate = refCal.getTime();

                        // A file filter for aged files
                        IOFileFilter ageFilter = new AgeFileFilter(refDate);

                        final IOFileFilter finalFilter = new AndFileFilter(filter, ageFilter);
                        // Uses the same prefix and age filters as the roll-over stage, so retained
                        // prefixes and recent collections are never candidates here.
                        File[] tfacollectionFiles = root.listFiles((java.io.FileFilter) finalFilter);
                        
                        Output.printTrace("No of collections after applying filters : "+tfacollectionFiles.length, 3);

                        if (tfacollectionFiles.length > 0)
                        {
                            // Sort by Collection Sizes
                            Arrays.sort(tfacollectionFiles, SizeFileComparator.SIZE_SUMDIR_REVERSE);
                        
                            // The array is sorted largest first, with directory contents summed,
                            // so the fewest collections are picked to reach the target.
                            List<File> deleteCollection = new ArrayList<File>();

                            // Space freed so far, starting from the space already free in the repository
                            long selectedSizeMb = actualFreeSpaceMb;
                            // Collections are added until the running total passes the target.
                            // Using the example above with sizes of 600 MB and 500 MB, the total
                            // goes 0, 600, 1100, which exceeds 1000, so both are selected and the
                            // loop stops. If the total never passes the target, every candidate is
                            // selected.
                            for (int i=0; i < tfacollectionFiles.length; i++)
                            {
                                long colDirSizeMb = FileHelper.sizeOfDirectory(tfacollectionFiles[i].getAbsolutePath());
                                // Integer division to MB means a collection under 1 MB adds
                                // nothing to the total yet is still selected for deletion.
                                colDirSizeMb = (colDirSizeMb / (1024*1024));
                                selectedSizeMb+=colDirSizeMb;
                                
                                deleteCollection.add(tfacollectionFiles[i]);
                                Output.printTrace("Collection Details : " + tfacollectionFiles[i].getName() + " Size : "+colDirSizeMb + " MB", 3);
                                if (selectedSizeMb > possibleFreeSpaceForPurgeMb)
                                {
                                    break;
                                }
                            }

                            //Delete other Collections
                            if (deleteCollection.size() > 0)
                            {
                                for (File oldtfacollection : deleteCollection)
                                {
                                    try
                                    {
                                        LogFile.writeLog("Purging TFA Collection :" + oldtfacollection.getName());
                                        FileUtils.forceDelete(oldtfacollection);
                                    }
                                    catch (Exception e)
                                    {
                                        Output.printTrace("Exception while removing TFA Collection : "
                                            + oldtfacollection.getAbsolutePath(), 1);
                                    }
                                }
                            }
                            
                            // The figure is the total of the selected sizes, including any entry
                            // whose delete failed.
                            Output.printTrace("Purged " + (selectedSizeMb - actualFreeSpaceMb) + " MB",3);
                        }
                    }
                }
            }
            catch(Exception ioe)
            {
                ioe.printStackTrace();
                Output.printTrace("IOException while purging TFA collections in Thread PurgeTFACollections", 2);
            }
            
            ///////////////////////////////////////////////////////////////////
            // Suptools Cleanup
            ///////////////////////////////////////////////////////////////////
            try
            {
                // The tree is suptools/<hostname>/<tool>/<user>/files; only tool directories
                // matching the prefixes below are visited.
                File suptoolsroot = new File(repositorypath + File.separator + "suptools"
                    + File.separator + (new Host()).getHostname());
                
               if (suptoolsroot.exists())
                {
                    Calendar suptoolsCal = Calendar.getInstance();
                    //suptools files are purged after this days
                    suptoolsCal.add(Calendar.DAY_OF_YEAR, -this.suptoolsPurgePeriodDays);
                    Date suptoolsRefDate = suptoolsCal.getTime();

                    // A file filter for aged files
                    IOFileFilter suptoolsAgeFilter = new AgeFileFilter(suptoolsRefDate);

                    
                    List<String> prefixes = new ArrayList<String>();
                    prefixes.add("orachk");
                    prefixes.add("exachk");
                    prefixes.add("managelogs");
                    
                    LogFile.writeLog("Suptools directories to be purged : "  + prefixes);
                    
                    // The case-sensitive prefix filter matches names starting with orachk, exachk
                    // or managelogs, whether files or directories; non-directories are skipped in
                    // the loop.
                    File[] suptoolsDirs = suptoolsroot.listFiles((FileFilter) new PrefixFileFilter(prefixes, IOCase.SENSITIVE));
                                        
                    if(suptoolsDirs.length > 0)
                    {
                        for (File suptoolsDir : suptoolsDirs)
                        {
                            LogFile.writeLog("Suptools Directory : " + suptoolsDir.getName());
                            if(suptoolsDir != null && suptoolsDir.isDirectory())
                            {
                                File files[] = suptoolsDir.listFiles();
                                // Each entry of a tool directory is treated as a user directory;
                                // purgeDirectoryByFilter deletes only its aged direct children and
                                // leaves the user directory itself.
                                for(File file : files)
                                {                                    
                                    LogFile.writeLog("Suptools user directory for " + suptoolsDir.getName() + " : " + file.getName());
                                    purgeDirectoryByFilter(suptoolsDir.getName(), file, suptoolsAgeFilter);
                                }                                
                            }
                        }
                    }                        
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Output.printTrace("Exception while purging TFA Suptools Directory in PurgeTFACollections", 1);
            }            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Output.printTrace("Exception in Thread PurgeTFACollections", 2);
        }
    }

    /**
     * Deletes the direct children of directory that pass filter. Matching subdirectories are
     * removed recursively. tool is used only in log messages. A directory that cannot be listed
     * gives a null array, and nothing is purged.
     */
    private void purgeDirectoryByFilter(String tool, File directory, FileFilter filter)
    {
        File[] files = directory.listFiles(filter);
        if (files != null && files.length > 0)
        {
            for (File file : files)
            {
                try
                {
                    // lastModified() is read before the delete, so the logged date is the file's
                    // real time.
                    Date lastModified = new Date(file.lastModified());
                    FileUtils.forceDelete(file);
                    LogFile.writeLog("Purged " + tool + "'s File : " + file.getName()
                + ", last modified on " + lastModified);
                }
                catch (Exception e)
                {
                    // A failed entry is traced with its message, and the remaining entries are
                    // still tried.
                    Output.printTrace("Exception while purging file [" + tool + ", " + file.getName() + "] : " + e.getMessage(), 1);
                    e.printStackTrace();
                }
            }
        }
    }
}
