package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.StringUtil;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

public class DiagCollection implements Runnable
{

    private boolean isManualCollection = true;

    private String collectionId;

    private Collection collEntity;
    private String tracefac = "COLLECT";
    private Set<String> chmNodelist = new HashSet<String>();
    DiagcollectLog diaglogs = null;

    /**
     * True only for files of the "acfs" component, compared ignoring case, whose names match one
     * of the acfs utility trace patterns. In these patterns the "." before "trc" matches any
     * character.
     */
    public boolean isAcfsConsolidationFile(FileEntity f)
    {
        if (f.getComponent() != null && f.getComponent().equalsIgnoreCase("acfs")
                && (f.getFileName().matches("(.*)acfsutil_(.*).trc") ||
                    f.getFileName().matches("(.*)mkfs_(.*).trc") ||
                    f.getFileName().matches("(.*)mount_(.*).trc") ||
                    f.getFileName().matches("(.*)umount_(.*).trc") ||
                    f.getFileName().matches("(.*)acfsformat(.*).trc") ||
                    f.getFileName().matches("(.*)acfsmountvol(.*).trc") ||
                    f.getFileName().matches("(.*)acfsdismount(.*).trc")))
            return true;

        return false;
    }

    /**
     * Runs the external "sort" on the input and writes the sorted lines to finalTrcFile. Failures
     * are only traced, so the output file may be missing or partial.
     */
    private void sortAcfs(String input, String finalTrcFile)
    {
        Process p = null;

        try
        {
            ProcessBuilder pb = new ProcessBuilder("sort", input);
            pb.redirectOutput(new File(finalTrcFile));
            p = pb.start();

            p.waitFor();
            p.destroy();
        } catch (IOException ioe)
        {
            Output.printTrace("Exception in sorting acfs consolidated trace: " +
                              ioe.getMessage(), tracefac, 3);

        } catch (InterruptedException intEx)
        {
            Output.printTrace("Exception in sorting acfs consolidated trace: " +
                              intEx.getMessage(), tracefac, 3);
        }
    }

    /**
     * Fills the shared queue with files to collect for the given dates and components, in its own
     * thread, so a consumer can take entries as they arrive.
     */
    public class IdentifyFilesToCollect extends Thread
    {
        private LinkedBlockingQueue files;

        private Date startDate;

        private Date endDate;

        private Map<String, List<String>> components;

        private String requestUser;

        private boolean isManualCollection;

        private File tmp;

        private boolean isCollectAllDirs;

        private boolean noCores;

        private List<ComponentEntity> compEntityList;

        private Document filters;

        public IdentifyFilesToCollect(LinkedBlockingQueue files,
                                      Date startDate, Date endDate,
                                      Map<String, List<String>> components,
                                      boolean isCollectAllDirs,
                                      String requestUser,
                                      boolean isManualCollection, File tmp,
                                      boolean noCores,
                                      List<ComponentEntity> compEntityList,
                                      Document filters)
        {
            this.files = files;
            this.startDate = startDate;
            this.endDate = endDate;
            this.components = components;
            this.requestUser = requestUser;
            this.isManualCollection = isManualCollection;
            this.tmp = tmp;
            this.isCollectAllDirs = isCollectAllDirs;
            this.noCores = noCores;
            this.compEntityList = compEntityList;
            this.filters = filters;
        }

        public void run()
        {
            Output.printTrace("Started new thread for Getting Files to Collect from BDB",
                              tracefac, 3);
            diaglogs.writeLog("Getting List of Files to Collect ", false);
            FileList.getFilesForDates(files, this.startDate, this.endDate,
                                      this.components, this.isCollectAllDirs,
                                      this.requestUser,
                                      this.isManualCollection, this.tmp,
                                      this.noCores, this.compEntityList,
                                      this.filters);
            diaglogs.writeLog("Finished Getting List of Files to Collect",
                              false);
            Output.printTrace("Completed Getting Files to Collect from BDB",
                              tracefac, 3);
        }
    }

    private static boolean writeNextEntry(FileEntity f,
                                          ZipOutputStream zos, String fileName)
    {
        boolean result = true;
        Integer numTries = 0;

        boolean ret = true;

        // Tries to add the entry up to four times. On each ZipException, "_" and the try count are
        // added to the name, e.g. "f", then "f_1", then "f_1_2". An IOException ends the loop at
        // once.
        while (ret)
        {
            ZipEntry ze = null;
            try
            {
                ze = new ZipEntry(fileName);
                // The entry's time is taken from the file's recorded modification date, so that
                // date must not be null.
                ze.setTime(f.getLastModified().getTime());
                zos.putNextEntry(ze);
                result = true;
                ret = false;
                Output.printTrace("Successfully added file to Zip File", 3);
            } catch (ZipException ze1)
            {
                if (numTries < 3)
                {
                    Output.printTrace("ZipException: " + ze1.getMessage(), 3);
                    result = false;
                    numTries = numTries + 1;
                    fileName = fileName + "_" + numTries;
                } else
                {
                    Output.printTrace("Failed Adding file to Zip File" +
                                      f.getFileName().trim(), 3);
                    result = false;
                    ret = false;
                }
            } catch (IOException ioe)
            {
                Output.printTrace("IO Exception writing Zip File", 1);
                result = false;
                ret = false;
            }
        }
        return result;

    }

    /**
     * Builds the path of a file inside the repository, applying the ".com"
     * rule, the mask strings and, on Windows, dropping the drive name.
     */

    private String getFileName(String file, String repoName)
    {
        Output.printTrace("Checking for Applying .com rule to " + file,
                          tracefac, 3);
        // The ".com" rule applies only to a ".com" path segment that is followed by a separator,
        // or to a name ending in ".com" that exists as a directory. Every ".com" in the path then
        // becomes "dotcom", e.g. "/x/a.com/b" becomes "/x/adotcom/b".
        if (file.matches(".*\\.com" + File.separator + ".*") ||
            (file.matches(".*\\.com$") && new File(file).isDirectory()))
        {
            Output.printTrace("Applying .com rule to " + file, tracefac, 3);
            file = file.replaceAll("\\.com", "dotcom");
            Output.printTrace("New File Name after applied .com rule is " +
                              file, tracefac, 1);
        }


        // Runs after the ".com" rule, so only a regular file that still ends in .com, .bat, .exe
        // or .aspx is refused; the caller gets the marker "DONOTCOLLECT" instead of a path.
        if (file.matches(".*\\.(com|bat|exe|aspx)$"))
        {
            Output.printTrace("TFA will not collect " + file +
                              " due to My Oracle Support restictions", 1);
            return "DONOTCOLLECT";
        }

        // Keeps the path from the last "/diag/" segment onward, so files under a diag tree are
        // stored relative to it in the repository.
        if(file.contains(File.separator+"diag"+File.separator)){
             file = file.substring(file.lastIndexOf(File.separator+"diag"+File.separator));
        }

        if (Global.maskingOn)
        {
            // Check for mask strings
            Vector mds = MaskStrings.getInstance().getMaskStrings();
            if (mds != null)
            {
                for (Object o : mds)
                {
                    MaskString md = (MaskString) o;
                    String original = md.getOriginal();
                    String replacement = md.getReplacement();

                    if (file.contains(original))
                    {
                        Output.printTrace("Replacing all occurences of " +
                                          original + " with " + replacement +
                                          " in : " + file, tracefac, 3);
                        // replaceAll reads the original as a regular expression, while the
                        // contains check before it is a literal match.
                        file = file.replaceAll(original, replacement);
                    }
                }
            }
        }
        // if Windows, chop the diskname
        if (Properties.isWindows())
        {
            // Keeps only the text between the first and second colon; a path like "C:\a\b" becomes
            // "\a\b".
            if (file.contains(":"))
                file = file.split(":")[1];
        }


        String fileName = "";
        // Avoids a doubled separator when the path already begins with one.
        if (file.startsWith(File.separator))
        {
            fileName = repoName + file;
        } else
        {
            fileName = repoName + File.separator + file;
        }
        return fileName;
    }

    /**
     * Returns repoDir/host.repoName, or repoDir/subDir/host.repoName when subDir is given and that
     * directory is created or already exists.
     */
    private String getTargetName(String host, String repoName, String subDir)
    {

        String repoDir = RepositoryManager.getInstance().getDirectory();
        String dir =
            repoDir + File.separator +
            host + "." + repoName;

        if (subDir != null)
        {
            String subDirPath =
                repoDir +
                File.separator + subDir;
            File d = new File(subDirPath);
            // mkdir creates only the last level and returns false when the directory already
            // exists, which is why exists() is checked next.
            if (d.mkdir())
                dir = subDirPath + File.separator + host + "." + repoName;
            else if (d.exists())
                dir = subDirPath + File.separator + host + "." + repoName;
            // Otherwise collect directly in the repository directory
        }
        return dir;
    }

    /**
     * Writes a text summary next to the zip at zipName + ".txt". Dates use the configured time
     * zone when one is set, and the default zone otherwise.
     */
    private void writeZipInfo(String zipName, ZipEntity zip,
                              String captureName,
                              Map<String, List<String>> components,
                              Map<String, List<String>> componentsExtran) throws IOException
    {
        String timezone = Properties.timezone;

        DateFormat df = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z");

        if (timezone != null)
            df.setTimeZone(TimeZone.getTimeZone(timezone));

        BufferedWriter writer = null;
        try
        {
            writer = new BufferedWriter(new FileWriter(zipName + ".txt"));
            writer.write("TFA Version : " + Properties.tfaVersion + "\n");
            writer.write("Build ID : " + Properties.getTFABuildID() + "\n\n");
            writer.write("Collection ID : " + collectionId + "\n");
            writer.write("Zip file name : " + captureName + "\n");
            writer.write("Zip file creation date : " +
                         df.format(zip.getDateCreated()) + "\n");
            writer.write("Host name : " +
                         StringUtil.getReplacementFor(zip.getHostname()) +
                         "\n");
            writer.write("Duration of Diagnostics :\n");
            if (zip.getStartDate() != null)
                writer.write("  Start date : " + df.format(zip.getStartDate()) +
                             "\n");
            else
                writer.write("  Start date : Not specified \n");
            if (zip.getEndDate() != null)
                writer.write("  End date : " + df.format(zip.getEndDate()) +
                             "\n");
            else
                writer.write("  End date : Not specified \n");
            writer.write("Component(s) in zip file :");
            for (String key : components.keySet())
            {
                if (components.get(key) != null &&
                    components.get(key).size() > 0)
                    writer.write(" " + key.toUpperCase() + " = " +
                                 components.get(key) + " ");
                else
                    writer.write(" " + key.toUpperCase() + " ");
            }
            // Extra components are listed only when they are not already among the main
            // components, so no key is printed twice.
            for (String key : componentsExtran.keySet())
            {
                if (!components.containsKey(key))
                {
                    if (componentsExtran.get(key) != null &&
                        componentsExtran.get(key).size() > 0)
                        writer.write(" " + key.toUpperCase() + " = " +
                                     componentsExtran.get(key) + " ");
                    else
                        writer.write(" " + key.toUpperCase() + " ");
                }
            }
            writer.write("\n");
            List metaData = zip.getEvents();
            Output.printTrace("metadata : " + metaData, tracefac, 3);
            if (metaData != null)
            {
                // Events are written only when the first metadata entry marks the collection as
                // "auto"; every other case is written as user initiated.
                if (metaData.size() > 0 &&
                    ((Map) metaData.get(0)).containsKey("collectionType") &&
                    ((Map) metaData.get(0)).get("collectionType").equals("auto"))
                {
                    writer.write("\nEvents triggering collection\n");
                    writer.write("-----------------------------\n");
                    Set<String> s = new HashSet<String>();
                    for (Object o: metaData)
                    {
                        Map<String,Object> m = (Map)o;
                         writer.write("Event: " + m.get("searchString") + "\n");
                         writer.write("Event time: " + m.get("timestamp") +
                                      "\n");
                         writer.write("File containing event: " +
                                      m.get("fileName") + "\n");
                         writer.write("String containing event: " +
                                      m.get("str") + "\n\n");
                        s.add(""+m.get("searchString"));
                    }
                    // Record the triggering events on the collection entity
                    collEntity.setEvents(s);                  
                    // The set of trigger strings is stored on the collection entity, so collEntity
                    // must be set before an auto collection writes its summary.
                    collEntity.store();
                } 
                else if( metaData.size() == 0 ){
                    writer.write("User initiated\n");
                }
                else                
                    writer.write("User initiated\n");
            } else
                writer.write("User initiated\n");
        } finally
        {
            if (writer != null)
                writer.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void collectExtraFiles(String hostname, String repoName,
                                   String startdate, String enddate,
                                   String requser,
                                   Map<String, List<String>> componentsExtran,
                                   String dateStartRange, String dateEndRange,
                                   String cellDateStartRange,
                                   String cellDateEndRange, String xmlFilter)
        throws IOException
    {
        // Format the component list, keeping only the part before any "~"
        String fCompList = "";
        for (String key : componentsExtran.keySet())
        {
            if (componentsExtran.get(key) != null &&
                componentsExtran.get(key).size() > 0)
            {
                List<String> comps = new ArrayList();
                List<String> clist = new ArrayList();
                comps = componentsExtran.get(key);
                for (String cm: comps)
                {
                    if (cm.contains("~"))
                    {
                        String a[] = cm.split("~");
                        clist.add(a[0]);
                    }
                }
                // If no entry held a "~", the list is kept as it is; if any did, only the trimmed
                // entries remain and entries without "~" are dropped. For ["a~1","b"] the result
                // is [a].
                comps = (clist.size() > 0 ?  clist : comps );
                fCompList = fCompList + key.toUpperCase() + "=" + comps + ",";

            } else
                fCompList = fCompList + key.toUpperCase() + ",";
        }
        // Strips the single trailing comma from the joined list, e.g. "OS,CRS=[x]," becomes
        // "OS,CRS=[x]".
        fCompList = fCompList.replaceAll(",$", "");
        if(Properties.getInstance().getCRSHome() == null)
            Output.printTrace("CRS home is not set." , tracefac,3);

        String pathToScript =
            Properties.tfaHome + File.separator + "bin" + File.separator +
            "collectfiles.pl";
        Output.printTrace("pathToScript : " + pathToScript, tracefac, 3);
        List<String> exeList = new ArrayList<String>();
        // Non-cell nodes run the script through the configured perl with the full option set; cell
        // nodes use a fixed perl path and a smaller set aimed at storage metrics.
        if (!Properties.getInstance().getNodeType().equals("CELL"))
        {
            diaglogs.writeLog("Collecting additional diagnostic information...",
                              true);
            exeList.add(Properties.perlexe);
            exeList.add(pathToScript);
            if (Properties.getInstance().getCRSHome() != null){
                exeList.add("-crshome");
                exeList.add(Properties.getInstance().getCRSHome());
            }
            exeList.add("-hostname");
            exeList.add(hostname);
            exeList.add("-repository");
            exeList.add(repoName);
            exeList.add("-tfahome");
            exeList.add(Properties.tfaHome);
            exeList.add("-TZ");
            exeList.add(Properties.timezone);
            exeList.add("-actions");
            exeList.add(fCompList);
            if(null != xmlFilter){
                exeList.add("-xmlfilters");
                exeList.add(xmlFilter);
            }
            exeList.add("-requser");
            exeList.add(requser);
            if (componentsExtran.containsKey("chmos"))
                exeList.add("-chmos");
            if (componentsExtran.containsKey("sundiag"))
                exeList.add("-sundiag");
            if (componentsExtran.containsKey("odastorage"))
                exeList.add("-odastorage");
            if (componentsExtran.containsKey("rdbms"))
            {
                String fdb = "";
                // A null list under "rdbms" means every database; otherwise each name is cut at
                // its first "~" and joined with a trailing comma, e.g. ["db1~x","db2"] gives
                // "db1,db2,".
                if(componentsExtran.get("rdbms") == null)
                {
                    fdb = "all";
                }
                else
                {
                    for(String db:componentsExtran.get("rdbms"))
                    {
                        if(db.contains("~"))
                        {
                            String a[] = db.split("~");
                            db = a[0];
                        }
                        fdb += db + ",";
                    }
                }
                exeList.add("-database");
                exeList.add(fdb);
            }
            // The range pair is used only when both ends are non-null; otherwise the plain start
            // and end dates are sent, and those may themselves be null, giving the text "null".
            if (dateStartRange != null && dateEndRange != null)
            {
                exeList.add("-starttime");
                // The time values are wrapped in literal double quotes; since exec passes each
                // list element as one argument, the quotes reach the script as part of the value.
                exeList.add("\"" + dateStartRange + "\"");
                exeList.add("-endtime");
                exeList.add("\"" + dateEndRange + "\"");
            } else
            {
                exeList.add("-starttime");
                exeList.add("\"" + startdate + "\"");
                exeList.add("-endtime");
                exeList.add("\"" + enddate + "\"");
            }
            //Check whether chm collection required here
            if(chmNodelist.size() > 0 && 
               !chmNodelist.contains(hostname.toLowerCase()))
            {
                String chmNodes = "";
                for(String node:chmNodelist)
                {
                    chmNodes += node +",";
                }
                exeList.add("-chmNodelist");
                exeList.add(chmNodes);              
            }

        } else
        {
            diaglogs.writeLog("Collecting storage metrics...", false);
            if (cellDateStartRange != null && cellDateEndRange != null)
            {
                //Use perl
                exeList.add("/usr/bin/perl");
                exeList.add(pathToScript);
                exeList.add("-hostname");
                exeList.add(hostname);
                exeList.add("-repository");
                exeList.add(repoName);
                exeList.add("-overriderepo");
                exeList.add("-tfahome");
                exeList.add(Properties.tfaHome);
                exeList.add("-starttimeforcellmetrics");
                exeList.add("\"" + cellDateStartRange + "\"");
                exeList.add("-endtimeforcellmetrics");
                exeList.add("\"" + cellDateEndRange + "\"");
                if (componentsExtran.containsKey("sundiag"))
                    exeList.add("-sundiag");
            }

            else if (componentsExtran.containsKey("sundiag"))
            {
                exeList.add("/usr/bin/perl");
                exeList.add(pathToScript);
                exeList.add("-hostname");
                exeList.add(hostname);
                exeList.add("-repository");
                exeList.add(repoName);
                exeList.add("-overriderepo");
                exeList.add("-tfahome");
                exeList.add(Properties.tfaHome);
                exeList.add("-sundiag");
            }
        }
        // An empty argument list happens only on a CELL node with neither a cell date range nor
        // "sundiag" requested; then no script runs and only a log line is written.
        if (exeList.size() > 0)
        {
            String[] exeArgs =
                exeList.toArray(new String[exeList.size()]); // Convert the
                                                             // ArrayList to a
                                                             // String array
            try
            {
                Output.printTrace("Command to execute : " +
                                  Arrays.toString(exeArgs), tracefac, 3);
                Process exec = Runtime.getRuntime().exec(exeArgs);

                int exitValue = -1;
                try
                {
                    BufferedReader br =
                        new BufferedReader(new InputStreamReader(exec.getInputStream()));
                    Throwable primaryExc = null;
                    try
                    {
                        String s = null;
                        String last = null;
                        while ((s = br.readLine()) != null)
                        {
                            last = s;
                            Output.printTrace("COLLECTFILES.PL : " + last,
                                              tracefac, 4);
                        }
                    } catch (Throwable x1)
                    {
                        primaryExc = x1;
                        throw x1;
                    } finally
                    {
                        if (br != null)
                            if (primaryExc != null)
                            {
                                try
                                {
                                    br.close();
                                } catch (Throwable x2)
                                {
                                    primaryExc.addSuppressed(x2);
                                }
                            } else
                                br.close();
                    }
                } catch (Exception e)
                {
                    Output.printTrace("Exception while printing output from collectfiles.pl",
                                      1);
                    e.printStackTrace();
                }
                // The exit value is read only after the output stream has been fully consumed or
                // has failed; waiting first could stall if the script writes more than the pipe
                // can hold.
                exitValue = exec.waitFor();
                Output.printTrace("Command Exit Value : " + exitValue,
                                  tracefac, 3);

                // Exit codes 0 and 1 are both treated as acceptable here; only values above 1 are
                // reported to the user, and the method carries on either way.
                if (exitValue > 1)
                    Output.print("Command : " + exeList +
                                 " FAILED with Exit Code : " + exitValue);


            } catch (IOException ie)
            {
                Output.printTrace("IOException in executing collectfiles.pl", 1);
                ie.printStackTrace();
            } catch (InterruptedException e)
            {
                Output.printTrace("InterruptedException in executing collectfiles.pl",
                                  3);
            } 
            Output.printTrace("Completed execution of script", tracefac, 3);
        } else
        {
            LogFile.writeLog("No Arguments to collectfiles.pl");
        }
    }


    /**
     * Runs one in-place perl substitution per mask string. Originals and replacements are placed
     * unescaped in an s/// expression, so a "/" in either changes the command.
     */
    private void applyMasksOnFile(String maskFileName)
    {
        Vector mds = MaskStrings.getInstance().getMaskStrings();
        if (mds != null)
        {
            try
            {
                for (Object o : mds)
                {
                    MaskString md = (MaskString) o;
                    String original = md.getOriginal();
                    String replacement = md.getReplacement();

                    String cmd =
                        "s/" + original + "/" + replacement + "/g" + "";
                    Process p =
                        Runtime.getRuntime().exec(new String[] { Properties.getPerlPath(),
                                                                 "-p", "-i",
                                                                 "-e", cmd,
                                                                 maskFileName });
                    // Each substitution is waited for before the next starts, so masks are applied
                    // one after another in list order on the same file.
                    p.waitFor();
                }
            } catch (IOException ie)
            {
                Output.printTrace("IOException in applyMasksOnFile " +
                                  maskFileName, tracefac, 1);
            } catch (InterruptedException e)
            {
                Output.printTrace("InterruptedException in applyMasksOnFile " +
                                  maskFileName, tracefac, 3);
            }
        }
    }

    /**
     * Copies the file into dir and masks the copy, leaving the source unchanged. On any failure
     * the original path is returned unmasked.
     */
    private String maskStringsInFile(String fileName, String dir)
    {

        FileChannel source = null;
        FileChannel destination = null;

        FileInputStream fileIn = null;
        FileOutputStream fileOut = null;
        String maskFileName = fileName;

        try
        {
            String base = new File(fileName).getName();

            String targetFileName = dir + File.separator + base;

            fileIn = new FileInputStream(fileName);
            source = fileIn.getChannel();
            fileOut = new FileOutputStream(targetFileName);
            destination = fileOut.getChannel();
            Output.printTrace("Transferring from " + fileName + " to " +
                              targetFileName, tracefac, 3);
            // A single transferFrom call is not guaranteed to copy the whole size in one go.
            destination.transferFrom(source, 0, source.size());
            applyMasksOnFile(targetFileName);
            maskFileName = targetFileName;
        } catch (FileNotFoundException e)
        {
            Output.printTrace("DiagCollection : FileNotFoundException in maskStringsInFile",
                              tracefac, 3);
        } catch (IOException e)
        {
            Output.printTrace("DiagCollection : IOException in maskStringsInFile",
                              tracefac, 1);
        } finally
        {
            try
            {
                if (null != source)
                    source.close();
                if (null != destination)
                    destination.close();
                if (null != fileIn)
                    fileIn.close();
                if (null != fileOut)
                    fileOut.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return maskFileName;
    }

    private void deleteTempFiles(File tmpDir)
    {
        try
        {
            Output.printTrace("Deleting temp files...", tracefac, 3);
            // Removes the whole temporary tree, including its contents; a failure is only traced.
            FileUtils.deleteDirectory(tmpDir);
        } catch (IOException e)
        {
            Output.printTrace("Exception in deleteTempFiles", tracefac, 1);
        }
    }
}
