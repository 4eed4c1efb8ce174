/*
 * Runs one diagnostic collection on a node. run() parses the action's flags, stores a Collection
 * entity and chooses the hosts; on the node where the request started it sends per-node requests
 * over SSL sockets, while a RemoteCollectionMonitor thread feeds their statuses into messageQueue.
 * zipFilesForDate takes FileEntity records from an IdentifyFilesToCollect producer thread and
 * writes trimmed or masked copies into the shared stream out, rolling over to numbered parts
 * through splitZip, while CollectFilesThread runs collectfiles.pl in parallel. Afterwards run()
 * may redact, upload or stream the zip, reports to the requester and waits for remote results.
 * diaglogs and collEntity must exist before zipFilesForDate runs.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.ssh.SRUpload;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.UploadCollection;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.InventoryXMLReader;
import org.w3c.dom.Document;
import com.sleepycat.je.ThreadInterruptedException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.PrimaryIndex;
import java.util.EmptyStackException;
import java.util.zip.ZipException;
import oracle.rat.tfa.browser.Symlink;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.entitykey.AdrIncidentKey;
import org.apache.commons.io.IOUtils;
import java.io.FileReader;
import java.text.DateFormat;
import java.util.TimeZone;
import java.util.Vector;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.FileList;
import org.apache.commons.io.FileUtils;
import java.nio.channels.FileChannel;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.type.MaskString;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.CollectAllDirectories;
import oracle.rat.tfa.util.GenerateUUID;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.type.Component;
import java.util.Enumeration;
import java.util.zip.ZipFile;

public class DiagCollection implements Runnable
{
  private static String[] c = { "kB", "MB", "GB", "TB" };
  /**
   * Action being served. Its request args carry the flags parsed by run(), and its metadata tells
   * automatic runs from manual ones. Its status is what the requester sees; it is persisted with
   * store() after setActionFailed or setActionComplete.
   */
  private Action callingAction = null;
  /**
   * Set to true by CollectFilesThread on each of its exit paths. zipFilesForDate polls it every
   * five seconds and adds the extra files only once it is true.
   */
  private boolean extraFilesCollected = false;
  /**
   * Starts true and is cleared by the constructor when any metadata map has collectionType "auto".
   * When it is false, remoteZips adds -auto to forwarded requests and zipFilesForDate logs the
   * collection name. The first-discovery note and the renaming and collection-name notes written
   * for manual runs are then skipped.
   */
  private boolean isManualCollection = true;
  private String collectionId;
  private Collection collEntity;
  /**
   * Thread running RemoteCollectionMonitor, created only on the requesting node of a cluster
   * request or a run where isExadataVM is set. It stays null everywhere else, and run() uses that
   * null to decide whether to wait for remote statuses at all.
   */
  private Thread remoteMonitor;
  /**
   * Status lines delivered by the monitor thread, with capacity 2000. run() polls it with a
   * one-second timeout until the monitor is dead and the queue is empty.
   */
  LinkedBlockingQueue<String> messageQueue;
  private String tracefac = "COLLECT";
  /**
   * Regular expressions from -pattern. When the list is non-empty, only files whose whole trimmed
   * path matches one of them, ignoring case, are zipped, both from the queue and from whole
   * directories. remoteZips forwards the list to the other nodes.
   */
  private List<String> pattern = null;
  /**
   * Path of the base zip, set at the start of zipFilesForDate. splitZip never changes it, so the
   * .txt info file, the directory-structure notes and the OSS upload always refer to the first
   * part.
   */
  private String targetName = null;
  /**
   * Zip name without the host prefix: "<millis>.zip" by default, or the -z value. The file on disk
   * is "<replacedHostName>.<zipFileShortName>", and remote nodes receive the same short name
   * through -z.
   */
  private String zipFileShortName;
  /**
   * Stream of the zip part currently being written. splitZip closes it and replaces it with a
   * stream on a new part, so helpers write through this field and call splitZip only between
   * entries, never while an entry is open.
   */
  private ZipOutputStream out = null;
  /**
   * Count of extra parts created by splitZip; part n is "<stem>_n.zip" next to the base zip. Zero
   * means everything fit into the base zip. deleteIncompleteZip uses the count to remove parts 1
   * to n.
   */
  private int additionalZipCounter = 0;
  /**
   * On-disk length of each part, indexed by part number, with 0 for the base zip. addZipSize
   * stores into index additionalZipCounter, and the donebuildingremotezip message reports indexes
   * 1 and up.
   */
  List<Long> zipSizes = new ArrayList<Long>();
  /**
   * zipFileShortName without ".zip"; it is the stem of extra part names, so "123.zip" yields
   * "123_1.zip", "123_2.zip" and so on.
   */
  private String additionalZipShortName = null;
  /**
   * Path of the part currently open in out. It equals targetName until splitZip moves it to each
   * new part, so after a split it names the last part. The PAR upload in run() is given this
   * value.
   */
  private String target = null;
  private String myHostName = new Host().getHostname().trim();
  /**
   * Host name returned by StringUtil.getReplacementFor. It prefixes zip names, entry paths inside
   * the zip, the local summary and the JSON list entries.
   */
  private String replacedHostName = null;
  /**
   * Tag subdirectory copied in zipFilesForDate, so that splitZip can place each new part in the
   * same directory through getTargetName.
   */
  private String tagForZip = null;
  /**
   * Split threshold in units of convertToGB bytes. splitZip uses integer division, so a part rolls
   * over only when it reaches 5,000,000,000 bytes: 4,999,999,999 / 1,000,000,000 is 4, which is
   * not above 4, while 5,000,000,000 gives 5.
   */
  private int maxZipSize = 4;
  private int convertToGB = 1000 * 1000 * 1000;
  /**
   * Running sums of the uncompressed and compressed entry sizes. addZipSize adds to them for every
   * part, including the last one, which is counted at the end of zipFilesForDate.
   */
  long totalSizeOfFilesBeforeZip = 0L;
  long zipFileSize = 0L;
  /**
   * Requesting OS user. run() sets it from the platform login module or user.name, and the -user
   * value replaces it. "root" skips the per-user read-access check and the chown steps; any other
   * value is forwarded to remote nodes with -user.
   */
  private String user = "";
  private String osName = System.getProperty("os.name").toLowerCase();
  /**
   * Value of -uid. zipFilesForDate sets it as the local ZipEntity's uuid, and the
   * donebuildingremotezip message echoes it. remoteZips sends the uuid of the ZipEntity the
   * requester stored for this host, so both sides use the same uuid.
   */
  private String uuid = "";
  /**
   * Lower-case host names passed on as -chmNodelist. They are hosts that cannot be reached or
   * answer FAIL to isCRSRunning, this host when its CRS is not running, or names received through
   * -chmNodelist.
   */
  private Set<String> chmNodelist = new HashSet<String>();
  /**
   * When true, the next remoteZips call for a host not in chmNodelist appends -chmNodelist and
   * clears the flag. At most one forwarded request carries the list each time the flag is set.
   */
  boolean getRemoteCHM = false;
  /**
   * Per-collection log writer created in run() before any collection step. zipFilesForDate,
   * CollectFilesThread and IdentifyFilesToCollect write progress to it, so it must exist before
   * they run.
   */
  DiagcollectLog diaglogs = null;
  /**
   * True when this node serves a request from another node: a -uid from a different host, or
   * -copy. Such a node reports its statuses to fromHost, does not forward requests, and stores the
   * received node list instead of its own.
   */
  boolean isRemoteHost = false;
  /**
   * Set by zipFilesForDate to "<size>!<seconds>s". run() wraps it as
   * "<host>!<size>!<seconds>s!<status>" for the summary line; the middle stays empty when no local
   * zip was made.
   */
  String localSummary = "";
  /**
   * -sr value. run() uploads the local zip to that service request through SRUpload, and
   * remoteZips forwards the value so that every node uploads its own zip.
   */
  public String srNumber = null;
  /**
   * -par value. The requesting node writes a JSON list of zip names and uploads it with
   * UploadCollection, and every node that receives the value uploads its own zip to the same
   * address.
   */
  String preAuthRequestURL = null;

  /**
   * Leaves callingAction null. run() reads the action immediately, so an instance built this way
   * only suits helpers that never touch the action.
   */
  public DiagCollection()
  {
  }

  /**
   * Marks the run automatic when any metadata map carries collectionType "auto". A null metadata
   * list or null maps leave it manual, and the scan stops at the first automatic map.
   */
  public DiagCollection(Action action)
  {
    callingAction = action;
    List metadata = callingAction.getMetadata();
    Output.printTrace("metadata : " + metadata, tracefac, 3);
    if (metadata != null)
    {
      Iterator iterator = metadata.iterator();
      while (iterator.hasNext())
      {
        Map map = (Map) iterator.next();
        if ((map != null) && (map.containsKey("collectionType")) &&
            (map.get("collectionType").equals("auto")))
        {
          this.isManualCollection = false;
          break;
        }
      }
    }
  }

  /**
   * Drives one collection end to end, in a fixed order: resolve the user, parse the flags,
   * validate the tag, create the logs and the Collection entity, pick the hosts and refresh
   * inventory. It then takes the symlink path, the full-inventory path or the time-range path.
   * Exceptions fail the action and, on a serving node, send a Failed status to the requester; an
   * inventory aborted meanwhile is restarted at the end.
   */
  public void run()
  {
    // The login user is read reflectively through the JDK's platform auth module classes:
    // NTSystem.getName on Windows and getUsername on the Unix kinds. On other platforms clsname
    // stays null and only user.name is used.
    String clsname = null;
    String methname = "getUsername";
    if (this.osName.contains("windows"))
    {
      clsname = "com.sun.security.auth.module.NTSystem";
      methname = "getName";
    }
    else if (this.osName.contains("linux"))
    {
      clsname = "com.sun.security.auth.module.UnixSystem";
    }
    else if ((this.osName.contains("solaris")) || (this.osName.contains("sunos")))
    {
      clsname = "com.sun.security.auth.module.SolarisSystem";
    }
    else if (this.osName.contains("aix"))
    {
      clsname = "com.ibm.security.auth.module.AIX64System";
    }
    if (clsname != null) try
    {
      Class clsObj = Class.forName(clsname);
      // "$" becomes "_DOLLAR_" and "SYSTEM" becomes "root", so a Windows SYSTEM account follows
      // the root paths. The -user branch turns "_DOLLAR_" back into "$" on Windows.
      this.user = clsObj.getDeclaredMethod(methname, new Class[0]).
        invoke(clsObj.newInstance(), new Object[0]).toString().replaceAll("\\$", "_DOLLAR_").
        replaceAll("SYSTEM", "root");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    else {
      clsname = "";
    }
    // Falls back to user.name, with the same two replacements, when the reflective call failed or
    // no platform branch matched.
    if (this.user.length() == 0) {
      this.user = System.getProperty("user.name").replaceAll("\\$", "_DOLLAR_").
        replaceAll("SYSTEM", "root");
    }
    Output.printTrace("user.name: " + this.user + ", platform: " + this.osName + ", className: " + clsname, this.tracefac, 3);

    // Host that issued the action. It equals myHostName only on the node where the command was
    // run, and many branches below use that comparison to tell the requesting node from serving
    // nodes.
    String fromHost = this.callingAction.getKey().getActionRequestHost().trim();
    MaskStrings.getInstance();
    this.replacedHostName = StringUtil.getReplacementFor(this.myHostName);
    BufferedWriter writer = null;
    try
    {
      // Session timezone, used by the date conversions below and by the time formats in
      // CollectFilesThread and zipFilesForDate.
      Properties.timezone = TimeZoneUtil.getSessionTimeZone();
      String command = this.callingAction.getActionRequestArgs();

      Output.printTrace("Action args in DiagCollection: " + command, this.tracefac, 3);
      boolean clusterRequest = false;
      String flagsForDiagCollect = "";
      int runDiagScript = 0;
      int runLocal = 1;
      int runInventoryOnly = 0;
      String logId = "";
      String collectionFolderName = null;
      Set<String> remoteHosts = new HashSet<String>();

      String masterRepo = null;
      boolean isSharedRepo = false;
      int collFolderExists = 0;

      // Default zip name built from the current epoch milliseconds; -z replaces it.
      this.zipFileShortName = (new Long(System.currentTimeMillis()).toString() + ".zip");
      if (command != null)
      {
        // The args are split on Properties.TFAARGSEP. A leading "-c" marks a cluster request, and
        // the flags are everything after the first ":". Otherwise the flags come before the last
        // ":" and the rest is the collection id. A single field is all flags, and the id is
        // derived later.
        String[] commandArray = command.split(Properties.TFAARGSEP);
        if (commandArray.length > 1)
        {
          if (commandArray[0].trim().equalsIgnoreCase("-c"))
          {
            clusterRequest = true;
            flagsForDiagCollect = command.substring(command.indexOf(":") + 1);
          }
          else {
            flagsForDiagCollect = command.substring(0, command.lastIndexOf(":"));
            this.collectionId = command.substring(command.lastIndexOf(":") + 1);
            this.collectionId = this.collectionId.trim();
          }
          Output.printTrace("Flags for diagCollect in first loop: " + flagsForDiagCollect, this.tracefac, 3);
        } else {
          flagsForDiagCollect = command;
          Output.printTrace("Flags for diagCollect in second loop: " + flagsForDiagCollect, this.tracefac, 3);
        }
      }

      Output.printTrace("isManual: " + this.isManualCollection, this.tracefac, 3);
      Output.printTrace("collectionId: " + this.collectionId, this.tracefac, 3);
      Output.printTrace("flagsForDiagCollect: " + flagsForDiagCollect, this.tracefac, 3);
      String repoDir = RepositoryManager.getInstance().getDirectory() + File.separator;
      // Whitespace tokens, used for single-word options. Options whose value may contain spaces
      // (-xmlstring, -z, -tag, -xmlfilters) are re-read from " "+flags split on " -", which keeps
      // each option together with its whole value.
      String[] commandFlags = flagsForDiagCollect.trim().split(" ");

      List xmlString = null;
      Document xmlDoc = null;
      String tfaDir = RepositoryManager.getInstance().getDirectory();
      // Filter files are looked up as suptools/srdc/user_<user>/tfa_<name>.xml inside the
      // repository. The -user branch rebuilds this path for the requester it names.
      String xmlDir = tfaDir + File.separator + "suptools" + File.separator + "srdc" +
        File.separator + "user_" + this.user + File.separator + "tfa_";
      String xmlFilters = null;
      String filterName = "";
      String xmlStringParamString = "";
      for (int i = 0; i < commandFlags.length; i++)
      {
        String commandFlag = commandFlags[i].trim();
        if (commandFlag.equalsIgnoreCase("-xmlstring"))
        {
          // For example, " -z my coll -tag t1".split(" -") yields "", "z my coll" and "tag t1", so
          // the piece starting with "xmlstring " carries the whole value even when it contains
          // spaces.
          String[] paramStringArr = (" " + flagsForDiagCollect).split(" -");
          for (int j = 0; j < paramStringArr.length; j++)
          {
            if (paramStringArr[j].startsWith("xmlstring "))
            {
              xmlStringParamString = paramStringArr[j].
                replaceFirst("xmlstring ", "").trim();
              break;
            }
          }

          // Square brackets stand in for angle brackets on the command line, so "[a]x[/a]" becomes
          // "<a>x</a>" before StringUtil.parseXmlString reads it.
          xmlStringParamString = xmlStringParamString.replaceAll("\\[", "<").
            replaceAll("\\]", ">");
          Output.print("xmlString replaceAll: " + xmlStringParamString);
          xmlString = StringUtil.parseXmlString(xmlStringParamString);
        }
        else if (commandFlag.equalsIgnoreCase("-z"))
        {
          String zipFileName = "";
          String[] paramStringArr = (" " + flagsForDiagCollect).split(" -");
          for (int j = 0; j < paramStringArr.length; j++)
          {
            if (paramStringArr[j].startsWith("z "))
            {
              // Spaces become underscores, so "-z my coll" gives "my_coll.zip". A value that
              // already ends in ".zip" does not get a second suffix.
              zipFileName = paramStringArr[j].replaceFirst("z ", "").trim().
                replaceAll(" ", "_");
              break;
            }
          }
          if (zipFileName.endsWith(".zip"))
            this.zipFileShortName = zipFileName;
          else
            this.zipFileShortName = (zipFileName + ".zip");
        }
        else if (commandFlag.equalsIgnoreCase("-tag"))
        {
          String[] paramStringArr = (" " + flagsForDiagCollect).split(" -");
          for (int j = 0; j < paramStringArr.length; j++)
          {
            if (paramStringArr[j].startsWith("tag "))
            {
              // Tag directory name, with spaces replaced by underscores. It is created under the
              // repository and holds this collection's zips, logs and JSON list.
              collectionFolderName = paramStringArr[j].replaceFirst("tag ", "").trim()
                .replaceAll(" ", "_");

              String tag = repoDir + collectionFolderName;
              // Canonical paths are compared, so a tag such as "../x" that resolves outside the
              // repository fails the action before any directory is created.
              if (!isWithinDirectory(repoDir, tag))
              {
                this.callingAction.setActionFailed("Invalid tag name : " + collectionFolderName);
                this.callingAction.store();
                Output.printTrace("DiagCollection " + this.callingAction.getActionStatus(), this.tracefac, 1);
                return;
              }
              // An existing tag directory is not an error at this point. collFolderExists is
              // checked after all flags are read, when isRemoteHost is known.
              if (new File(tag).exists())
              {
                collFolderExists = 1;
              }
              else
              {
                // mkdir creates only the last path level, so the repository directory itself must
                // already exist.
                new File(tag).mkdir();
                Output.printTrace("Creating collection directory : " + tag, this.tracefac, 3);
              }
              break;
            }
          }
        }
        else if (commandFlag.equalsIgnoreCase("-logid"))
        {
          // The value is the next whitespace token. DiagcollectLog file names and the Collection
          // entity's log name are built from it.
          logId = commandFlags[(i + 1)];
          Output.printTrace("logid : " + logId, this.tracefac, 3);
        }
        else if (commandFlag.equalsIgnoreCase("-xmlfilters"))
        {
          String[] paramStringArr = (" " + flagsForDiagCollect).split(" -");
          for (int j = 0; j < paramStringArr.length; j++)
          {
            if (paramStringArr[j].startsWith("xmlfilters "))
            {
              filterName = paramStringArr[j].replaceFirst("xmlfilters ", "").trim();
              xmlFilters = xmlDir + filterName + ".xml";
              Output.printTrace("Using XMLFilterFile : " + xmlFilters, this.tracefac, 1);
              break;
            }
          }
          // The file is parsed here only when there is no -user flag. With -user, the -user branch
          // parses the file from the requester's own directory instead.
          if ((!flagsForDiagCollect.contains("-user")) && ((null != xmlFilters)))
          {
            // external entities in the filter file are not resolved
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Entity references are kept as nodes instead of being replaced by their text.
            dbf.setExpandEntityReferences(false);
            xmlDoc = dbf.newDocumentBuilder()
              .parse(new File(xmlFilters));
          }
        }
        else if (commandFlag.equalsIgnoreCase("-user"))
        {
          // Takes the text after "user " from the pieces split on "-". The filter document is
          // parsed again from the requester's directory only when -xmlfilters appeared earlier in
          // the token order; otherwise xmlFilters is still null here.
          String[] paramStringArr = flagsForDiagCollect.split("-");
          for (int j = 0; j < paramStringArr.length; j++)
          {
            if (paramStringArr[j].startsWith("user "))
            {
              this.user = paramStringArr[j].replaceFirst("user ", "").trim();
              if ((Properties.isWindows()) && (this.user.contains("_DOLLAR_"))) {
                this.user = this.user.replaceAll("_DOLLAR_", "\\$");
              }
              LogFile.writeLog("Current User of Diagcollect Command : " + this.user);

              if ((null != xmlFilters) && (xmlFilters.length() > 0))
              {
                xmlDir = tfaDir + File.separator + "suptools" + File.separator + "srdc" +
                  File.separator + "user_" + this.user + File.separator + "tfa_";
                xmlFilters = xmlDir + filterName + ".xml";
                Output.printTrace("xmlFilterFile modified for user " + this.user, this.tracefac, 3);
                Output.printTrace("xmlFilterFile now " + xmlFilters, this.tracefac, 3);

                // external entities in the filter file are not resolved
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setExpandEntityReferences(false);
                xmlDoc = dbf.newDocumentBuilder()
                  .parse(new File(xmlFilters));
              }
            }
          }
        }
        else if (commandFlag.equalsIgnoreCase("-uid"))
        {
          // The next token is the uid. A uid that arrives from another host marks this node as
          // serving a remote request, which changes reporting, node lists and ipscoll directory
          // handling below.
          this.uuid = commandFlags[(i + 1)];
          Output.printTrace("Found the UID flag " + this.uuid, this.tracefac, 3);

          if (!fromHost.equals(this.myHostName))
          {
            this.isRemoteHost = true;
          }
        }
        else if (commandFlag.equalsIgnoreCase("-sr"))
        {
          // ++i moves past the value so that the next pass does not read it as a flag.
          this.srNumber = commandFlags[(++i)];
        }
        else if (commandFlag.equalsIgnoreCase("-par"))
        {
          // Same skipping as for -sr. The value is the address used by UploadCollection and is
          // forwarded by remoteZips.
          this.preAuthRequestURL = commandFlags[(++i)].trim();
        }
      }
      
      // On the requesting node a tag clash fails at once. A serving node asks the requester for
      // its repository path; when that is the same directory (a shared repository), the existing
      // folder is accepted and collection goes on.
      if (collFolderExists != 0) {
        String tagFailedMsg = "Failed Tag already exists. Please use a different tag name";
        if (!this.isRemoteHost)
        {
          this.callingAction.setActionFailed(tagFailedMsg);
          this.callingAction.store();
          Output.printTrace("DiagCollection " + this.callingAction.getActionStatus(), this.tracefac, 1);
          return;
        }

        BufferedReader in = null;
        PrintWriter out = null;

        String truststoreLocation = Properties.trustStore;
        String truststorePassword = Properties.trustStorePassword;

        // The query is a single line. Every reply line before "DONE" is compared with repoDir,
        // ignoring case, and any match sets isSharedRepo.
        String message = this.myHostName + ":" + "printlocationofrepository";

        Output.printTrace("Making Socket connection to :" + fromHost, this.tracefac, 3);
        SSLSocket diagsocket = SocketManager.getSecureSocketConnection(fromHost, Global.getSocketPort(), truststoreLocation, truststorePassword);
        // Without a connection the repositories cannot be compared, so the clash is treated as
        // fatal.
        if (diagsocket != null)
          ;
        else
        {
          this.callingAction.setActionFailed(tagFailedMsg);
          this.callingAction.store();
          Output.printTrace("DiagCollection " + this.callingAction.getActionStatus(), this.tracefac, 1);
          return;
        }
        try {
        out = new PrintWriter(diagsocket.getOutputStream(), true);
        out.println(message);
        String line;
        in = new BufferedReader(new InputStreamReader(diagsocket.getInputStream()));
        while ((line = in.readLine()) != null) {
          if (line.equals("DONE")) {
            break;
          }

          masterRepo = line.trim() + File.separator;
          Output.printTrace("masterRepo :" + masterRepo, this.tracefac, 3);
          Output.printTrace("repo :" + repoDir, this.tracefac, 3);
          if (masterRepo.equalsIgnoreCase(repoDir)) {
            isSharedRepo = true;
          }
          Output.printTrace("isSharedRepo :" + isSharedRepo, this.tracefac, 3);
        }

        } finally {
          if (in != null) {
            in.close();
          }
          if (!diagsocket.isClosed()) {
            diagsocket.close();
          }
        }

        // With separate repositories, the requester receives the failure as a remotediagmonitor
        // status and the action fails locally.
        if (!isSharedRepo)
        {
          sendRequestToMaster(this.myHostName + ":" + "remotediagmonitor" + ":" + this.collectionId + ":" + tagFailedMsg, fromHost);
          this.callingAction.setActionFailed(tagFailedMsg);
          this.callingAction.store();
          Output.printTrace("DiagCollection " + this.callingAction.getActionStatus(), this.tracefac, 1);
          return;
        }
      }

      String jsonFile = null;
      boolean isFirstEntryInJson = true;
      // Only the requesting node, and only with -par, writes "<id>_collections.lst" in the tag
      // directory. It becomes a JSON array with one fileName/description object per finished host,
      // taken from the remote statuses and then this host's zip, and is uploaded at the end.
      if ((null != this.preAuthRequestURL) && (fromHost.equals(this.myHostName))) {
        jsonFile = RepositoryManager.getInstance().getDirectory() + File.separator + collectionFolderName + File.separator + this.collectionId + "_collections.lst";
        writer = new BufferedWriter(new FileWriter(jsonFile));
        LogFile.writeLog("Creating PAR JSON : " + jsonFile);
      }
      
      // The log files are created empty before anything writes to them. The failure handlers test
      // diaglogs for null because an exception can occur before this point.
      this.diaglogs = new DiagcollectLog(collectionFolderName, logId, this.myHostName);
      new File(this.diaglogs.getDiagLog()).createNewFile();
      LogFile.writeLog("DiagCollection Log FileName : " + this.diaglogs.getDiagLog());
      new File(this.diaglogs.getConsoleLog()).createNewFile();
      LogFile.writeLog("DiagCollection Console Log FileName : " + this.diaglogs.getConsoleLog());
      try
      {
        // On non-Windows hosts, non-root requesters get the tag tree chowned to user or
        // user:group; the argument-array form runs chown without a shell. Mode 700 is set in every
        // case, and failures are only printed.
        if ((!this.user.equals("root")) && (!Properties.isWindows()))
        {
          String groupName = FileHelper.getGroupName(this.user);

          String chownOwner = this.user;
          if ((groupName != null) && (groupName.length() > 0))
            chownOwner = this.user + ":" + groupName;
          String chownCmd = "chown -R " + chownOwner + " " + repoDir + collectionFolderName;
          Output.printTrace("Running chown command : " + chownCmd, this.tracefac, 3);
          Process pr = Runtime.getRuntime().exec(new String[] { "chown", "-R", chownOwner, repoDir + collectionFolderName });
          pr.waitFor();
        }

        FileHelper.changePermission("700", repoDir + File.separator + collectionFolderName);
      }
      catch (Exception e)
      {
        e.printStackTrace(); }
      // Without an id from the args, the id becomes logId followed by replacedHostName.
      if (this.collectionId == null) {
        this.collectionId = (logId + this.replacedHostName);
      }
      // The first 14 characters are read as yyyyMMddHHmmss for the entity's time; text that does
      // not parse leaves the current time. An id shorter than 14 characters throws, and the outer
      // catch then fails the whole action.
      String subStr = this.collectionId.substring(0, 14);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      Date time = new Date();
      try {
        time = sdf.parse(subStr);
      }
      catch (Exception e)
      {
      }
      
      // The zip and log names stored here follow the on-disk patterns "<replacedHostName>.<zip>"
      // and "diagcollect_<logId>_<replacedHostName>.log".
      this.collEntity = new Collection(this.collectionId, time, fromHost, this.myHostName, 
        repoDir + collectionFolderName, this.replacedHostName + "." + this.zipFileShortName, "diagcollect_" + logId + "_" + this.replacedHostName + ".log", Properties.tfaVersion, Properties.getTFABuildID(), this.isManualCollection);
      this.collEntity.store();

      Map components = new HashMap();
      Map actions = new HashMap();
      // Fills components and actions from the flags and returns the inventory XML request, built
      // on top of xmlStringParamString.
      String argsForInventory = getArgumentsForInventory(flagsForDiagCollect, components, actions, xmlStringParamString);
      int runInventory = 1;
      Output.printTrace("argsForInventory : " + argsForInventory, this.tracefac, 3);

      // With no component flags and no xmlstring entries, inventory is not refreshed before
      // collecting.
      if ((components.size() == 0) && ((xmlString == null) || ((xmlString != null) && 
        (xmlString.size() == 0))))
        runInventory = 0;

      // On the requesting node, "-node local" collects here only and "-node all" uses every
      // TFAHost in the store. Otherwise the comma list after the -node token is used, trimmed and
      // lower-cased. A serving node always collects just itself.
      if (fromHost.equals(this.myHostName))
      {
        if (flagsForDiagCollect.contains("-node local")) {
          remoteHosts.add(this.myHostName);
        } else if (!flagsForDiagCollect.contains("-node all"))
        {
          String[] commandArray = flagsForDiagCollect.split(" ");

          for (int i = 0; i < commandArray.length; i++) {
            if (commandArray[i].trim().equalsIgnoreCase("-node")) {
              String[] hosts = commandArray[(i + 1)].split(",");
              for (String host : hosts)
              {
                remoteHosts.add(host.trim().toLowerCase());
              }
              break;
            }
          }
        } else {
          EntityCursor entityCursor = null;
          CursorConfig cursorConfig = new CursorConfig();
          // A read-uncommitted cursor reads the hosts without taking read locks, so the listing
          // does not wait on concurrent writers.
          cursorConfig.setReadUncommitted(true);
          try {
            entityCursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
            for (Iterator it2 = entityCursor.iterator(); it2.hasNext();)
            {
              TFAHost host = (TFAHost) it2.next();
              remoteHosts.add(host.getHostname().trim());
            }
          }
          catch (DatabaseException e)
          {
            Output.printTrace("DiagCollection: Exception in getting Hosts list", this.tracefac, 1);
          }
          finally
          {
            if (entityCursor != null) {
              entityCursor.close();
            }
          }

        }

        Output.printTrace("List of nodes for diagcollect : " + remoteHosts, this.tracefac, 3);
      }
      else {
        remoteHosts.add(this.myHostName);
      }
      boolean isExadataVM = false;
      // When Properties.isExadata() holds, the requesting node adds the dom0 hosts reported by the
      // other nodes and the locally registered one. isExadataVM then makes the run forward
      // requests with -copy, as a cluster run does.
      if ((fromHost.equals(this.myHostName)) && (Properties.isExadata()))
      {
        isExadataVM = addRemoteExaDom0(remoteHosts);

        String registeredExaDom0 = ExaDom0RegistryManager.getRegisteredExaDom0Host();
        if (registeredExaDom0 != null)
        {
          isExadataVM = true;
          remoteHosts.add(registeredExaDom0);
        }

        Output.printTrace("node : " + remoteHosts, this.tracefac, 3);
      }

      // Only the requesting node stores the planned node list. Serving nodes store the -nodelist
      // set later.
      if (!this.isRemoteHost)
      {
        this.collEntity.setNodeList(remoteHosts);
        this.collEntity.store();
      }
      Set maskedHostSet;
      // With masking on, host names shown in the log go through the same replacement as zip names.
      if (Global.maskingOn)
      {
        maskedHostSet = new HashSet();
        for (String host : remoteHosts)
        {
          String replHost = StringUtil.getReplacementFor(host);
          maskedHostSet.add(replHost);
        }
      }
      else {
        maskedHostSet = remoteHosts;
      }

      int isFirstCollection = 0;
      // Inventory is refreshed only when this host collects and components were requested. On the
      // very first run a full or lite rediscovery runs and is joined, and the separate inventory
      // thread is skipped. Later runs start runinventory in the background, and zipFilesForDate
      // waits for it.
      if ((runInventory != 0) && (remoteHosts.contains(this.myHostName))) {
        Output.printTrace("Diagcollection firstDiscovery " + Global.firstDiscovery, this.tracefac, 3);

        if (Global.firstDiscovery == 0) {
          isFirstCollection = 1;
          try {
            // firstDiscovery is persisted before the rediscovery starts, so a later run takes the
            // inventory path even if this one fails.
            Utilities.writeToConfigPropertiesFile("firstDiscovery", "1");
            Global.setFirstDiscovery(1);
          }
          catch (Exception e) {
            Output.print("DiagCollection : Exception while updating config file " + e.getMessage());
          }

          RediscoveryThread rediscoveryT = null;
          if (Properties.isSupportMode())
            rediscoveryT = new RediscoveryThread("lite");
          else
            rediscoveryT = new RediscoveryThread("full");
          Output.printTrace("Diagcollection starting rediscovery", this.tracefac, 3);
          if ((!this.isRemoteHost) && (this.isManualCollection)) {
            this.diaglogs.writeLog("Running first discovery and inventory", Boolean.valueOf(false));
          }
          rediscoveryT.start();
          rediscoveryT.join();
          Output.printTrace("Diagcollection completed rediscovery", this.tracefac, 3);
        }
        if (isFirstCollection == 0) {
          startDiagInventoryThread(new Action("runinventory", this.myHostName, "DiagCollectionThread", argsForInventory));
        }
      }
      // Any -node value other than local makes this a cluster request, even without -c.
      if ((flagsForDiagCollect.contains("-node")) && (!flagsForDiagCollect.contains("-node local")))
      {
        clusterRequest = true;
      }
      Output.printTrace("clusterRequest : " + clusterRequest, this.tracefac, 3);
      String flags = flagsForDiagCollect.trim();

      // "-all" without any time flag selects the path that zips every file listed in the inventory
      // XML instead of a time-ranged collection.
      if ((flags.contains("-all")) && (!flags.contains("-since")) && (!flags.contains("-for")) && 
        (!flags.contains("-to")) && (!flags.contains("-from")))
      {
        Output.printTrace("Running diagcollect script", this.tracefac, 3);
        runDiagScript = 1;
      }

      // "-copy" received from another host marks this node as serving, so it reports back even
      // without -uid.
      if ((flags.contains("-copy")) && (!fromHost.equals(this.myHostName)))
      {
        Output.printTrace("sendToMaster is true in diagcollect", this.tracefac, 3);
        this.isRemoteHost = true;
      }

      // "-symlink" together with "-for" only builds symlinks for the given time and skips zipping.
      if ((flags.contains("-symlink")) && (flags.contains("-for")))
      {
        runInventoryOnly = 1;
      }

      // The requesting node forwards the raw flags to the selected nodes before its own
      // full-inventory collection.
      if ((runDiagScript != 0) && (clusterRequest) && (fromHost.equals(this.myHostName)))
      {
        Output.printTrace("Received cluster request to run diagcollect", this.tracefac, 3);
        runRemoteDiagCollection(flags);
      }

      if (runInventoryOnly != 0)
      {
        runLocal = 0;
        // The -for time and the -z name choose the symlink directory. Without a time no symlinks
        // are made and the action status is left as it is.
        Date timestamp = getTimestampFromFlags(flags);
        String outFile = getOutFileFromFlags(flags);

        if (timestamp == null)
        {
          Output.printTrace("No timestamp supplied for creating symlinks. Cannot create symlinks.", this.tracefac, 1);
          return;
        }
        String dirName;
        if (outFile == null) {
          Calendar cal = Calendar.getInstance();
          cal.setTime(timestamp);

          String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

          // Calendar fields 2, 5, 1, 11, 12 and 13 are MONTH, DAY_OF_MONTH, YEAR, HOUR_OF_DAY,
          // MINUTE and SECOND. MONTH is 0-based and indexes the names array, giving
          // "<Mon>_<day>_<year>_<hour>_<min>_<sec>_symlinks" without zero padding.
          int month = cal.get(2);
          dirName = months[month] + "_" + cal.get(5) + "_" + cal.get(1) + "_" + cal.get(11) + "_" + cal.get(12) + "_" + cal.get(13) + "_symlinks";
        }
        else
        {
          dirName = outFile + "_symlinks";
        }

        createSymlinks(timestamp, RepositoryManager.getInstance().getDirectory() + File.separator + dirName + File.separator);
        // For a cluster request the same flags are forwarded so that the other nodes build their
        // own symlinks.
        if (clusterRequest)
        {
          runRemoteDiagCollection(flags);
        }
      }
      if (runDiagScript != 0) {
        runLocal = 0;
        // The local full-inventory collection runs when no node list is given, when the list is
        // local or all, or when this host's name appears anywhere in the flags.
        if ((!flags.contains("-node")) || (flags.contains("-node local")) || 
          (flags.contains("-node all")) || (flags.contains(this.myHostName)))
        {
          String inventoryXML = Properties.inventoryXMLFile;
          Output.printTrace("Getting list of files from " + inventoryXML, this.tracefac, 3);
          List allFiles = InventoryXMLReader.getInstance().getFileNames();
          ZipOutputStream out = null;
          FileInputStream dInputStream = null;
          File zipDir = null;
          if (collectionFolderName != null)
            zipDir = new File(RepositoryManager.getInstance().getDirectory() + File.separator + collectionFolderName);
          else {
            zipDir = new File(RepositoryManager.getInstance().getDirectory());
          }
          // The tag directory may already exist from the -tag step; mkdir then returns false,
          // which only skips the log line.
          if (zipDir.mkdir()) {
            Output.printTrace("Successfully created " + zipDir, this.tracefac, 3);
          }

          String target = zipDir + File.separator + this.zipFileShortName;
          Output.printTrace("target : " + target, this.tracefac, 3);
          try {
            out = new ZipOutputStream(new FileOutputStream(target));
          }
          catch (FileNotFoundException e) {
            Output.printTrace("DiagCollection : FileNotFoundException for " + target, this.tracefac, 1);
          }

          // Without a writable zip the method returns and leaves the action status unchanged.
          if (out == null) {
            return;
          }
          // Each file is copied in 1 KB chunks, with its full path as the entry name. If the
          // repository closes midway, the partial zip is deleted and the action fails; an
          // IOException on one file skips only that file.
          byte[] dataBuffer = new byte[1024];
          Iterator it = allFiles.iterator();
          while (it.hasNext()) {
            String f = (String)it.next();
            try {
              if (RepositoryManager.getInstance().isRepositoryOpen()) {
                this.diaglogs.writeLog("Adding " + f + " to " + target, Boolean.valueOf(false));

                dInputStream = new FileInputStream(f);
                out.putNextEntry(new ZipEntry(f));
                int numBytesRead;
                while ((numBytesRead = dInputStream.read(dataBuffer)) > 0) {
                  out.write(dataBuffer, 0, numBytesRead);
                }
                out.closeEntry();
                dInputStream.close();
              }
              else {
                Output.print("Repository is full and closed");
                Output.printTrace("Deleting file " + target, this.tracefac, 3);
                File f1 = new File(target);
                if (f1.delete()) {
                  Output.printTrace("Successfully deleted " + target, this.tracefac, 3);
                }
                this.callingAction.setActionFailed("Repository is full");
                this.callingAction.store();
                return;
              }
            }
            catch (IOException e) {
              Output.print("DiagCollection : IOException while adding files to zip");
            }
          }
          out.close();

          Output.printTrace("Completed diag collection. Updating action status...", this.tracefac, 3);
          this.diaglogs.writeLog("Completed Collection of zip files on local node.", Boolean.valueOf(true));
          this.callingAction.setActionComplete();
          this.callingAction.store();
          // A serving node reports "<host>:completeddiagcollection:<absolute zip path>:<length>"
          // to the requester. No reply is read, and connection failures are only traced.
          if (this.isRemoteHost) {
            Output.printTrace("Send back to master: " + fromHost, this.tracefac, 3);
            File statusFile = new File(target);
            if (statusFile != null) {
              String pathOfFileToCollect = statusFile.getAbsolutePath();
              long zipLength = statusFile.length();
              String message = this.myHostName + ":" + "completeddiagcollection" + ":" + 
                pathOfFileToCollect + ":" + zipLength;
              PrintWriter socketOut = null;

              String host = fromHost;
              try
              {
                Output.printTrace("Making Socket connection to :" + host, this.tracefac, 3);

                String truststoreLocation = Properties.trustStore;
                String truststorePassword = Properties.trustStorePassword;

                SSLSocket diagsocket = SocketManager.getSecureSocketConnection(host, Global.getSocketPort(), truststoreLocation, truststorePassword);
                if (diagsocket != null)
                {
                  socketOut = new PrintWriter(diagsocket.getOutputStream(), true);
                  socketOut.println(message);
                  if (!diagsocket.isClosed())
                    diagsocket.close();
                }
                else
                {
                  Output.printTrace("Unable to connect to " + host, this.tracefac, 3);
                }
              }
              catch (IOException e) {
                Output.printTrace("DiagCollection : Exception while sending message to initiating host that job is completed", this.tracefac, 1);
              }
            }
          }
        }
      }

      // Time-ranged path. The flags are scanned in order to build the date range, redaction
      // options, node lists and collect directories, and the result is stored on the Collection
      // entity before any zipping starts.
      if (runLocal != 0) {
        String[] commandArray = flags.trim().split(" ");
        Date startDate = null;
        Date endDate = null;
        Date chmosStartDate = null;
        Date chmosEndDate = null;
        boolean isTrimOn = true;
        boolean isACRSanitize = false;
        boolean isACRMask = false;
        boolean sendToMaster = false;
        boolean updateEndTime = false;
        boolean isExtra = true;
        boolean isCollectAllDirs = false;
        boolean hasCollectDir = false;
        boolean noCore = false;
        ArrayList collectDirs = null;
        Properties.timezone = TimeZoneUtil.getSessionTimeZone();
        String timezone = null;
        HashSet tempHosts = null;

        // Tokens are read left to right, so -timezone must come before -s and -e, which compare
        // against it. remoteZips writes -timezone first.
        for (int i = 0; i < commandArray.length; i++)
        {
          String token = commandArray[i].trim();
          if (token.equalsIgnoreCase("-timezone"))
          {
            int index = i + 1;
            timezone = commandArray[index];
          }
          else if (token.equalsIgnoreCase("-nodelist"))
          {
            tempHosts = new HashSet();
            String tempHostsList = commandArray[(i + 1)];
            Output.printTrace("Nodes: " + tempHostsList, this.tracefac, 3);
            if (tempHostsList.contains("_"))
            {
              String[] tempHostsArray = tempHostsList.split("_");
              tempHosts = new HashSet(Arrays.asList(tempHostsArray));
              Output.printTrace("Nodes: " + tempHosts, this.tracefac, 3);
            }
            else {
              tempHosts.add(tempHostsList);
            }
          }
          else if (token.equalsIgnoreCase("-since"))
          {
            String delta = commandArray[(i + 1)];

            Calendar now = Calendar.getInstance();
            endDate = now.getTime();
            if (delta.contains("d"))
              now.add(5, -1 * Integer.parseInt(delta.substring(0, delta.indexOf("d"))));
            else if (delta.contains("h")) {
              now.add(10, -1 * Integer.parseInt(delta.substring(0, delta.indexOf("h"))));
            }
            startDate = now.getTime();
            updateEndTime = true;
          }
          else if (token.equalsIgnoreCase("-updateendtime")) {
            updateEndTime = true;
          }
          else if (token.equalsIgnoreCase("-duration"))
          {
            // "-duration" only has an effect together with "-event". The event id is looked up in
            // each event type in turn, and the first type that has a time wins. An id that matches
            // none of them fails the action.
            if (flags.contains("-event"))
            {
              String eventId = null;
              Date eventTime = null;
              String fileName = null;

              String[] paramStringArr = (" " + flags).split(" -");
              for (int j = 0; j < paramStringArr.length; j++)
              {
                if (paramStringArr[j].startsWith("event "))
                {
                  eventId = paramStringArr[j].replaceFirst("event ", "").trim();
                  break;
                }
              }
              Output.printTrace("eventId : " + eventId, this.tracefac, 3);

              InstanceStartup startup = InstanceStartup.getEvent(eventId);
              if (startup != null) {
                eventTime = startup.getStartupTime();
                fileName = startup.getFileName();
              }

              if (eventTime == null) {
                InstanceShutdown shutdown = InstanceShutdown.getEvent(eventId);
                if (shutdown != null) {
                  eventTime = shutdown.getShutdownTime();
                  fileName = shutdown.getFileName();
                }
              }

              if (eventTime == null) {
                AlertClusterEviction cluseviction = AlertClusterEviction.getEvent(eventId);
                if (cluseviction != null) {
                  eventTime = cluseviction.getEvictStartTime();
                  fileName = cluseviction.getFileName();
                }
              }

              if (eventTime == null) {
                AlertClusterReconfiguration clusreconfig = AlertClusterReconfiguration.getEvent(eventId);
                if (clusreconfig != null) {
                  eventTime = clusreconfig.getreconfigTime();
                  fileName = clusreconfig.getFileName();
                }
              }

              if (eventTime == null) {
                DatabaseGeneralError dbgenerror = DatabaseGeneralError.getEvent(eventId);
                if (dbgenerror != null) {
                  eventTime = dbgenerror.getErrorTimeObj();
                  fileName = dbgenerror.getFileName();
                }
              }

              if (eventTime == null) {
                DatabaseParameter dbparams = DatabaseParameter.getEvent(eventId);
                if (dbparams != null) {
                  eventTime = dbparams.getSetTime();
                  fileName = dbparams.getFileName();
                }
              }

              if (eventTime == null) {
                Generic error = Generic.getEvent(eventId);
                if (error != null) {
                  eventTime = error.getEventTime();
                  fileName = error.getFileName();
                }
              }

              if (eventTime == null)
              {
                Output.printTrace("No event time found for event id : " + eventId, this.tracefac, 3);
                this.callingAction.setActionFailed("Event time could not be determined for event id : " + eventId);
                this.callingAction.store();
                return;
              }

              // The window is symmetric around the event. With "2h", an event at 10:00 gives 08:00
              // to 12:00; "1d" spans one day on each side.
              Calendar now = Calendar.getInstance();
              now.setTime(eventTime);

              String delta = commandArray[(i + 1)];
              if (delta.contains("d"))
                now.add(5, -1 * Integer.parseInt(delta.substring(0, delta.indexOf("d"))));
              else if (delta.contains("h")) {
                now.add(10, -1 * Integer.parseInt(delta.substring(0, delta.indexOf("h"))));
              }
              startDate = now.getTime();

              now.setTime(eventTime);
              if (delta.contains("d"))
                now.add(5, Integer.parseInt(delta.substring(0, delta.indexOf("d"))));
              else if (delta.contains("h")) {
                now.add(10, Integer.parseInt(delta.substring(0, delta.indexOf("h"))));
              }
              endDate = now.getTime();
              Output.printTrace("startDate : " + startDate + " endDate : " + endDate, this.tracefac, 3);

              // The component of the file holding the event is added to the collection; an RDBMS
              // file adds its database under "database".
              FileEntity fileEntity = TFAInventoryManager.getFileEntity(fileName);
              if (fileEntity != null)
              {
                String component = fileEntity.getComponent();
                if (component.equalsIgnoreCase("RDBMS"))
                {
                  String db = fileEntity.getDatabase();
                  List dbs = new ArrayList();
                  dbs.add(db);
                  components.put("database", dbs);
                }
                else if (component.equals("ASM"))
                {
                  components.put("asm", null);
                }
                else if (component.equals("CRS"))
                {
                  components.put("crs", null);
                }
                else if (component.equals("OS"))
                {
                  components.put("os", null);
                }
                else if (component.equals("INSTALL"))
                {
                  components.put("install", null);
                }
              }
            }

          }
          else if (token.equalsIgnoreCase("-s"))
          {
            // The value is parsed by getDateFromString; remoteZips sends it as MM.dd.yyyy.HH.mm.
            // When the requester's timezone differs from the session timezone, the time is shifted
            // by the hour difference from TimeZoneUtil.
            Output.printTrace("Found Start Date Flag", this.tracefac, 3);
            startDate = getDateFromString(commandArray[(i + 1)]);
            Output.printTrace("Start Date: " + startDate.toString(), this.tracefac, 3);
            Output.printTrace("Remote timezone: " + timezone, this.tracefac, 3);
            Output.printTrace("Local timezone: " + Properties.timezone, this.tracefac, 3);
            if (!timezone.equals(Properties.timezone))
            {
              int hourDiff = TimeZoneUtil.getDifferenceBetweenLocalAndRemoteTZ(timezone);
              Calendar diffCal = Calendar.getInstance();
              diffCal.setTime(startDate);
              Output.printTrace("startDate : " + startDate, this.tracefac, 4);
              diffCal.add(11, hourDiff);
              startDate = diffCal.getTime();
              Output.printTrace("startDate after applying diff between default and session TZ  : " + startDate, this.tracefac, 3);
            }
          }
          else if (token.equalsIgnoreCase("-e"))
          {
            // Same parsing and timezone shift as -s, applied to the end of the range.
            Output.printTrace("Found End Date Flag", this.tracefac, 3);
            endDate = getDateFromString(commandArray[(i + 1)]);
            Output.printTrace("End Date: " + endDate.toString(), this.tracefac, 3);
            Output.printTrace("Remote timezone: " + timezone, this.tracefac, 3);
            Output.printTrace("Local timezone: " + Properties.timezone, this.tracefac, 3);
            if (!timezone.equals(Properties.timezone))
            {
              int hourDiff = TimeZoneUtil.getDifferenceBetweenLocalAndRemoteTZ(timezone);
              Calendar diffCal = Calendar.getInstance();
              diffCal.setTime(endDate);
              Output.printTrace("endDate : " + endDate, this.tracefac, 4);
              diffCal.add(11, hourDiff);
              endDate = diffCal.getTime();
              Output.printTrace("endDate after applying diff between default and session TZ  : " + endDate, this.tracefac, 3);
            }
          }
          else if (token.equalsIgnoreCase("-c"))
          {
            Output.printTrace("Found Cluster Flag", this.tracefac, 3);
            clusterRequest = true;
          }
          
          else if (token.equalsIgnoreCase("-notrim"))
          {
            isTrimOn = false;
          }
          
          else if (token.equalsIgnoreCase("-sanitize"))
          {
            isACRSanitize = true;
          }
          
          else if (token.equalsIgnoreCase("-mask"))
          {
            isACRMask = true;
          }
          
          else if (token.equalsIgnoreCase("-chmNodelist"))
          {
            // Comma list received from the requester. It replaces any list built so far and sets
            // getRemoteCHM, so the next forwarded request carries it.
            this.getRemoteCHM = true;
            ArrayList chmHosts = new ArrayList();
            String[] hosts = commandArray[(i + 1)].split(",");
            for (String host : hosts) {
              chmHosts.add(host.trim());
            }

            if (chmHosts.size() > 0)
            {
              this.chmNodelist = new HashSet(chmHosts);
            }
          }
          else if (token.equalsIgnoreCase("-for"))
          {
            // When the token after the next one contains ":", the two tokens are read as a date
            // followed by a time.
            if ((flags.contains(":")) && (commandArray[(i + 2)].contains(":")))
            {
              Date now = getDateFromString(commandArray[(i + 1)] + " " + commandArray[(i + 2)]);
              Calendar nowM12HrsCal = Calendar.getInstance();
              nowM12HrsCal.setTime(now);
              // Field 11 is HOUR_OF_DAY, and the lenient Calendar rolls out-of-range hours into
              // the adjacent day, so hour 3 minus 12 becomes 15:00 on the day before. The
              // collection window is 12 hours and the CHM window 2 hours on each side of the given
              // time.
              nowM12HrsCal.set(11, nowM12HrsCal.get(11) - 12);
              Calendar nowP12HrsCal = Calendar.getInstance();
              nowP12HrsCal.setTime(now);
              nowP12HrsCal.set(11, nowP12HrsCal.get(11) + 12);

              Calendar nowM2HrsCal = Calendar.getInstance();
              nowM2HrsCal.setTime(now);
              nowM2HrsCal.set(11, nowM2HrsCal.get(11) - 2);
              Calendar nowP2HrsCal = Calendar.getInstance();
              nowP2HrsCal.setTime(now);
              nowP2HrsCal.set(11, nowP2HrsCal.get(11) + 2);

              startDate = nowM12HrsCal.getTime();
              endDate = nowP12HrsCal.getTime();

              chmosStartDate = nowM2HrsCal.getTime();
              chmosEndDate = nowP2HrsCal.getTime();
            }
            else {
              // A date alone covers that whole day. getDateFromString sets 00:00:00 and the end is
              // set to 23:59:59; the CHM window is the same day.
              startDate = getDateFromString(commandArray[(i + 1)]);
              chmosStartDate = startDate;
              Calendar eodCal = Calendar.getInstance();
              eodCal.setTime(startDate);
              eodCal.set(11, 23);
              eodCal.set(12, 59);
              eodCal.set(13, 59);
              endDate = eodCal.getTime();
              chmosEndDate = endDate;
            }

            // All four bounds move by the same hour difference between the default and session
            // timezones; for example, +3 turns 22:00 into 01:00 of the next day.
            int hourDiff = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();

            Calendar diffCal = Calendar.getInstance();
            diffCal.setTime(startDate);
            Output.printTrace("startDate : " + startDate, this.tracefac, 4);
            diffCal.add(11, hourDiff);
            startDate = diffCal.getTime();
            Output.printTrace("startDate after applying diff between default and session TZ : " + startDate, this.tracefac, 3);
            diffCal = Calendar.getInstance();
            diffCal.setTime(endDate);
            Output.printTrace("endDate : " + endDate, this.tracefac, 4);
            diffCal.add(11, hourDiff);
            endDate = diffCal.getTime();
            Output.printTrace("endDate after applying diff between default and session TZ : " + endDate, this.tracefac, 3);

            diffCal = Calendar.getInstance();
            diffCal.setTime(chmosStartDate);
            Output.printTrace("chmosStartDate : " + chmosStartDate, this.tracefac, 4);
            diffCal.add(11, hourDiff);
            chmosStartDate = diffCal.getTime();
            Output.printTrace("chmosStartDate after applying diff between default and session TZ : " + chmosStartDate, this.tracefac, 3);
            diffCal = Calendar.getInstance();
            diffCal.setTime(chmosEndDate);
            Output.printTrace("chmosEndDate : " + chmosEndDate, this.tracefac, 4);
            diffCal.add(11, hourDiff);
            chmosEndDate = diffCal.getTime();
            Output.printTrace("chmosEndDate after applying diff between default and session TZ : " + chmosEndDate, this.tracefac, 3);
          }
          else if (token.equalsIgnoreCase("-from"))
          {
            // Same date-and-time token rule as -for. The start is shifted by the hour difference
            // between the default and session timezones.
            Date start = null;
            String startString = null;
            if ((flags.contains(":")) && (commandArray[(i + 2)].contains(":")))
              startString = commandArray[(i + 1)] + " " + commandArray[(i + 2)];
            else {
              startString = commandArray[(i + 1)];
            }
            start = getDateFromString(startString);
            int hourDiff = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();

            Calendar diffCal = Calendar.getInstance();
            diffCal.setTime(start);
            Output.printTrace("startDate : " + start, this.tracefac, 4);
            diffCal.add(11, hourDiff);
            startDate = diffCal.getTime();
            Output.printTrace("startDate after applying diff between default and session TZ  : " + startDate, this.tracefac, 3);
          }
          else if (token.equalsIgnoreCase("-to"))
          {
            Date end = null;
            String endString = null;
            if ((flags.contains(":")) && (commandArray[(i + 2)].contains(":")))
              endString = commandArray[(i + 1)] + " " + commandArray[(i + 2)];
            else {
              endString = commandArray[(i + 1)];
            }
            // A literal "null" end is ignored. The end then comes from earlier flags or, failing
            // that, is set to the current time below.
            if ((endString != null) && (!endString.equals("null"))) {
              Output.printTrace("endDateString : " + endDate, this.tracefac, 3);
              end = getDateFromString(endString);
              Output.printTrace("endDate : " + end, this.tracefac, 3);
              int hourDiff = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();

              Calendar diffCal = Calendar.getInstance();
              diffCal.setTime(end);
              diffCal.add(11, hourDiff);
              endDate = diffCal.getTime();
              Output.printTrace("endDate after applying diff between default and session TZ : " + endDate, this.tracefac, 3);
            }
          }
          else if (token.equalsIgnoreCase("-copy"))
          {
            sendToMaster = true;
          }
          else if (token.equalsIgnoreCase("-collectdir"))
          {
            // Directories from -collectdir. On the requesting node, ipscoll directories are kept
            // only when they name this host. A serving node replaces the requester's host name in
            // them with its own, so on node n2 "ipscoll_m1_x" becomes "ipscoll_n2_x". Other
            // directories pass unchanged.
            hasCollectDir = true;
            ArrayList dirs = new ArrayList();
            String[] dirsArray = commandArray[(i + 1)].split(",");
            for (String dir : dirsArray)
            {
              if ((dir.trim().contains("ipscoll_" + this.myHostName)) && (!this.isRemoteHost)) {
                dirs.add(dir.trim());
                Output.printTrace("ipscollDir for master host : " + dir.trim(), this.tracefac, 4);
              }
              else if (!dir.trim().contains("ipscoll"))
              {
                dirs.add(dir.trim());
              }
              else if (this.isRemoteHost) {
                String remoteHostIpscollDir = dir.trim().
                  replaceAll(fromHost, this.myHostName);
                dirs.add(remoteHostIpscollDir);
                Output.printTrace("ipscollDir for remote host : " + remoteHostIpscollDir, this.tracefac, 4);
              }
            }

            if (dirs.size() > 0) {
              collectDirs = new ArrayList();
              collectDirs = dirs;
            }
          }
          else if (token.equalsIgnoreCase("-collectalldirs")) {
            isCollectAllDirs = true;
          }
          else if (token.equalsIgnoreCase("-pattern"))
          {
            // Comma-separated regular expressions, with surrounding spaces trimmed from each.
            this.pattern = new ArrayList();
            ArrayList pat = new ArrayList();
            String[] patternArray = commandArray[(i + 1)].split(",");
            for (String s : patternArray) {
              pat.add(s.trim());
            }

            if (pat.size() > 0) {
              this.pattern = new ArrayList();
              this.pattern = pat;
            }

            Output.printTrace("pattern: " + this.pattern, 3);
          }
          else if (token.equalsIgnoreCase("-noextra")) {
            isExtra = false;
          }
          else if (token.equalsIgnoreCase("-nocores")) {
            noCore = true;
          }
        }

        // Without an end flag, the collection runs up to the current time.
        if (endDate == null) {
          endDate = Calendar.getInstance().getTime();
          Output.printTrace("Setting endDate : " + endDate, this.tracefac, 3);
        }

        this.collEntity.setStartTime(startDate);
        this.collEntity.setEndTime(endDate);
        this.collEntity.setRequestUser(this.user);
        // Union of component and action names, recorded as the collection's component list.
        Set components1 = new HashSet(components.keySet());
        components1.removeAll(actions.keySet());
        components1.addAll(actions.keySet());
        this.collEntity.setComponentList(components1);
        // A serving node records the full node list it received, not just itself.
        if (this.isRemoteHost) {
          this.collEntity.setNodeList(tempHosts);
        }
        this.collEntity.store();

        Output.printTrace("startDate : " + startDate + " endDate : " + endDate + " zipFileShortName : " + this.zipFileShortName + " components : " + components + " actions : " + actions + " remoteHosts : " + remoteHosts + " chmNodelist : " + this.chmNodelist + " isClusterRequest : " + clusterRequest + " isTrimOn : " + isTrimOn + " isACRSanitize" + isACRSanitize + "isACRMask" + isACRMask + " noCore : " + noCore + " request user : " + this.user, this.tracefac, 3);
        
        if ((!this.isRemoteHost) && (this.isManualCollection)) {
          this.diaglogs.writeLog("NOTE : Any file or directory name containing the string .com will be renamed to replace .com with dotcom", Boolean.valueOf(true));
          this.diaglogs.writeLog("Collection Name : " + this.zipFileShortName, Boolean.valueOf(true));
        }
        Output.printTrace("clusterRequest: " + clusterRequest, 3);
        Output.printTrace("isExadataVM: " + isExadataVM, 3);
        // When isExadataVM is set, the other nodes are always asked to copy their zips back.
        if (isExadataVM) {
          sendToMaster = true;
        }
        // When CRS is not running here, this host joins the CHM list.
        if (!Utilities.isCRSRunning()) {
          this.chmNodelist.add(this.myHostName.toLowerCase());
        }

        BufferedReader in = null;
        PrintWriter out = null;
        String truststoreLocation = Properties.trustStore;
        String truststorePassword = Properties.trustStorePassword;
        String CRSstatus = "DONE";
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        String message = this.myHostName + ":" + "isCRSRunning";
        // Each other node is asked "isCRSRunning". A node that cannot be reached or answers "FAIL"
        // is added to the CHM list; "DONE" or "SUCCESS" leaves it out. The local host keeps the
        // default "DONE" and is never added in this loop.
        for (String host : remoteHosts) {
          try {
            CRSstatus = "DONE";
            if (!host.equalsIgnoreCase(this.myHostName))
            {
              Output.printTrace("Making Socket connection to :" + host, 3);

              SSLSocket diagsocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), truststoreLocation, truststorePassword);
              if (diagsocket != null)
                ;
              else
              {
                this.chmNodelist.add(host.toLowerCase());
                continue;
              }

              out = new PrintWriter(diagsocket.getOutputStream(), true);
              out.println(message);
              in = new BufferedReader(new InputStreamReader(diagsocket.getInputStream()));

              String inputLine = "";
              // Reply lines are read until one of DONE, SUCCESS or FAIL arrives. If the connection
              // closes first, CRSstatus stays DONE and the host is not added.
              while ((inputLine = in.readLine()) != null) {
                if ((inputLine.equals("DONE")) || (inputLine.equals("SUCCESS")) || (inputLine.equals("FAIL")))
                {
                  Output.printTrace("IsCRSRunning in " + host + " : " + inputLine, 3);
                  CRSstatus = inputLine;
                  break;
                }
              }

              in.close();
              if (!diagsocket.isClosed()) {
                diagsocket.close();
              }
            }

            if (CRSstatus.equals("FAIL")) {
              this.chmNodelist.add(host.toLowerCase());
            }
          } catch (UnknownHostException e) {
            Output.printTrace("DiagCollection : Don't know about host: " + host, 1);
          } catch (IOException e) {
            Output.printTrace("DiagCollection : Couldn't get I/O for the connection to Host : " + host, 1);
            Output.print("DiagCollection : IOException in getting chmNodelist");
          } finally {
            if (null != in) {
              in.close();
            }
          }
        }

        // With this host in the list, the next forwarded request carries -chmNodelist.
        if (this.chmNodelist.contains(this.myHostName.toLowerCase())) {
          this.getRemoteCHM = true;
        }

        ZipEntityDA zipDA = null;
        // On the requesting node of a cluster run, or one with isExadataVM set, a remote ZipEntity
        // is stored for each other host and the request is forwarded with that entity's uuid. The
        // monitor that fills messageQueue with their statuses is then started.
        if (((clusterRequest) || (isExadataVM)) && (!this.isRemoteHost))
        {
          zipDA = new ZipEntityDA();

          this.diaglogs.writeLog("Collecting diagnostics from hosts : " + maskedHostSet.toString(), Boolean.valueOf(true));

          for (String host : remoteHosts) {
            if (!host.equalsIgnoreCase(this.myHostName)) {
              String replacedHostName = StringUtil.getReplacementFor(host);
              // Remote zips are named "<replaced host>.<zip>", exactly like the local one.
              ZipEntity entity = new ZipEntity(replacedHostName + "." + this.zipFileShortName, replacedHostName + "." + this.zipFileShortName, host, startDate, endDate);
              entity.setIsRemote(true);
              entity.setEvents(this.callingAction.getMetadata());
              zipDA.pIdx.put(entity);

              remoteZips(startDate, endDate, components, actions, host, remoteHosts, sendToMaster, collectionFolderName, isTrimOn, isACRSanitize, isACRMask, this.user, logId, updateEndTime, isExtra, isCollectAllDirs, hasCollectDir, collectDirs, entity.getUuid(), this.collectionId, noCore, xmlDoc, filterName);
            }

          }

          this.messageQueue = new LinkedBlockingQueue(2000);
          this.remoteMonitor = new Thread(Thread.currentThread().getThreadGroup(), new RemoteCollectionMonitor(this.collectionId, this.messageQueue, remoteHosts), "RemoteMonitor_" + this.collectionId);
          Output.printTrace("Starting TFA RemoteMonitor Thread...", 3);
          this.remoteMonitor.start();
        }

        // A full repository stops the run before the local zip starts; a serving node also tells
        // the requester.
        if (!RepositoryManager.getInstance().isRepositoryOpen()) {
          Output.printTrace("Repository is full and closed.", this.tracefac, 1);
          this.diaglogs.writeLog("Repository is full and closed", Boolean.valueOf(true));
          this.callingAction.setActionFailed("Repository is full and closed in node " + this.myHostName);
          this.callingAction.store();
          if (this.isRemoteHost) {
            sendRequestToMaster(this.myHostName + ":" + "remotediagmonitor" + ":" + this.collectionId + ":" + "Failed" + " " + "Repository is full and closed in node " + this.myHostName, fromHost);
          }

          return;
        }
        // A local zip is built only when this host is in the node list. For a "Failed..." result
        // the word is removed and the rest becomes the failure message. A serving node reports it
        // and stops, while the requesting node still goes on to wait for the others.
        if (remoteHosts.contains(this.myHostName))
        {
          String result = zipFilesForDate(startDate, endDate, this.uuid, components, actions, collectionFolderName, isTrimOn, isACRMask, isACRSanitize, this.user, chmosStartDate, chmosEndDate, updateEndTime, isExtra, isCollectAllDirs, collectDirs, hasCollectDir, this.isRemoteHost, fromHost, noCore, xmlString, xmlDoc, xmlFilters);

          if (result.startsWith("Failed")) {
            String failMsg = result.replace("Failed", "");
            this.diaglogs.writeLog(this.replacedHostName + ":Failed -" + failMsg, Boolean.valueOf(false));
            this.callingAction.setActionFailed(failMsg);
            this.callingAction.store();
            Output.printTrace("DiagCollection " + this.callingAction.getActionStatus(), this.tracefac, 1);
            if (this.isRemoteHost)
            {
              sendRequestToMaster(this.myHostName + ":" + "remotediagmonitor" + ":" + this.collectionId + ":" + result, fromHost);
              return;
            }
          }
        }

        // The local zip in the tag directory is uploaded to the -sr request. A return value of 0
        // from upload() is logged as success; exceptions are only traced.
        if (null != srNumber) {
          try {
            String srZipFileName = RepositoryManager.getInstance().getDirectory() + File.separator + collectionFolderName + File.separator + this.replacedHostName + "." + this.zipFileShortName;
            Output.printTrace("Uploading file " + srZipFileName + " to SR - " + srNumber, 1);

            this.diaglogs.writeLog("Uploading collection to SR - " + srNumber, Boolean.valueOf(true));
            SRUpload srupload = new SRUpload(srNumber, srZipFileName);
            srupload.tfaHome = Properties.tfaHome;

            int ret = srupload.upload();
            if (ret == 0) {
              Output.printTrace("Finished uploading collection to the SR - " + srNumber, 3);
              this.diaglogs.writeLog("Successfully uploaded collection to SR", Boolean.valueOf(true));
            } else {
              Output.printTrace("Failed to upload file - " + srZipFileName, 3);
              this.diaglogs.writeLog("Failed to upload collection to SR", Boolean.valueOf(true));
            }

          }
          catch (Exception e)
          {
            Output.printTrace("Failed to upload collection to MOS - " + this.zipFileShortName, 1);
            e.printStackTrace();
          }
        }
        
        // Without -sanitize or -mask, the configured Global.redact value chooses the default.
        if ((!isACRSanitize) && (!isACRMask))
        {
          if (Global.redact.toLowerCase().contentEquals("sanitize"))
          {
            isACRSanitize = true;
          } else if (Global.redact.toLowerCase().contentEquals("mask")) {
            isACRMask = true;
          }
        }
        String acrHome = Properties.tfaHome + File.separator + "acr_home";
        // Redaction runs only when acr_home exists under the install. Sanitize takes precedence
        // when both options are set. The script receives the local zip path through -i.
        if (((isACRSanitize) || (isACRMask)) && (new File(acrHome).exists()))
        {
          this.diaglogs.writeLog("Redacting the collection...", Boolean.valueOf(true));
          Output.printTrace("Redacting the collection - " + this.zipFileShortName, this.tracefac, 3);
          String fileToRedact = RepositoryManager.getInstance().getDirectory() + File.separator + 
            collectionFolderName + File.separator + this.replacedHostName + "." + this.zipFileShortName;

          try
          {
            String redactionScript = Properties.tfaHome + File.separator + "bin" + File.separator + "tfa_runacr.pl";
            String option = "-mask";
            if (isACRSanitize) {
              option = "-sanitize";
            } else if (isACRMask) {
              option = "-mask";
            }
            Output.printTrace("Redaction Script: " + redactionScript, this.tracefac, 3);
            
            // Error output is merged into standard output, so a single reader drains the script's
            // output before waitFor and the process cannot block on a full pipe.
            Process process = new ProcessBuilder(Properties.getPerlPath(), redactionScript, option, "-tfa_home", Properties.tfaHome, "-i", fileToRedact).redirectErrorStream(true).start();

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

            BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            String errString = null;
            while ((errString = stdInput.readLine()) != null)
            {
              Output.printTrace("Redaction output - " + errString, this.tracefac, 3);
            }
            while ((errString = stdError.readLine()) != null) {
              Output.printTrace("Redaction error - " + errString, 1);
            }
            
            int exitVal = process.waitFor();
            if (exitVal == 0)
              this.diaglogs.writeLog("Successfully redacted the collection", Boolean.valueOf(true));
            else
              this.diaglogs.writeLog("Failed to redact the collection", Boolean.valueOf(true));
          }
          catch (Exception e)
          {
            Output.printTrace("Failed to redact collection - " + e.getMessage(), 1);
          }

        }

        // When this node is not a receiver and a receiver is registered, the local zip is streamed
        // once to each receiver group.
        if ((!Properties.getTFARunMode().equals("receiver")) && 
          (TFAReceiverManager.isReceiverRegistered()))
        {
          String fileToSend = RepositoryManager.getInstance().getDirectory() + File.separator + 
            collectionFolderName + File.separator + this.replacedHostName + "." + this.zipFileShortName;

          Output.printTrace("Manual/AutoDiagCollect File to Send:" + fileToSend, this.tracefac, 3);
          List groups = new ArrayList();
          groups = TFAReceiver.getGroups();
          Output.printTrace("Diagcollect: groups " + groups, this.tracefac, 3);
          for (int l = 0; l < groups.size(); l++)
          {
            Output.printTrace("Sending collection to group " + (String)groups.get(l), 1);
            sendToReciever(this.myHostName, fileToSend, (String)groups.get(l));
          }

        }

        // Uploads the part currently named by target, which after a split is the last part
        // written.
        if (this.preAuthRequestURL != null)
        {
          UploadCollection upload = new UploadCollection(this.target, this.preAuthRequestURL);

          upload.start();
        }

        // Any OSS URL other than empty or the text "null" triggers upload_to_OSS for the base zip.
        if ((Global.ossUrl != null) && (!Global.ossUrl.isEmpty()) && (!Global.ossUrl.equals("null"))) {
          upload_to_OSS();
        }
        // A serving node with -copy and a separate repository reports "donebuildingremotezip" with
        // the uuid, the zip, .txt and log lengths, the logId and the tag. With split parts, the
        // count and each extra part's size follow; for example, two extra parts append "2 <size1>
        // <size2>".
        if ((this.isRemoteHost) && (sendToMaster) && (!isSharedRepo))
        {
          Output.printTrace("Send back to master : " + fromHost, this.tracefac, 3);
          File statusFile = new File(RepositoryManager.getInstance().getDirectory() + File.separator + this.replacedHostName + "." + this.zipFileShortName);
          if (collectionFolderName != null) {
            statusFile = new File(RepositoryManager.getInstance().getDirectory() + File.separator + collectionFolderName + File.separator + this.replacedHostName + "." + this.zipFileShortName);
          }

          String target = statusFile.getAbsolutePath();
          File tmpTarget = new File(target + ".txt");
          File logTarget = new File(this.diaglogs.getDiagLog());
          String statusMessage = this.myHostName + ":" + "remotediagmonitor" + ":" + this.collectionId + ":" + "donebuildingremotezip" + " " + this.uuid + " " + statusFile.length() + " " + tmpTarget.length() + " " + logTarget.length() + " " + logId + " " + collectionFolderName;

          String zipSizeStr = "";
          // Index 0 of zipSizes is the base zip, already sent as statusFile.length(), so only
          // parts 1 and up are listed.
          if (this.additionalZipCounter > 0) {
            for (int i = 1; i < this.zipSizes.size(); i++) {
              zipSizeStr = zipSizeStr + " " + this.zipSizes.get(i).longValue();
            }
            this.collEntity.setAdditionalZipCounter(this.additionalZipCounter);
            this.collEntity.setZiplist();
            this.collEntity.store();
            statusMessage = this.myHostName + ":" + "remotediagmonitor" + ":" + this.collectionId + ":" + "donebuildingremotezip" + " " + this.uuid + " " + statusFile.length() + " " + tmpTarget.length() + " " + logTarget.length() + " " + logId + " " + collectionFolderName + " " + this.additionalZipCounter + zipSizeStr;
          }

          sendRequestToMaster(statusMessage, fromHost);
        }
        // A serving node that reaches this point tells the requester it has completed.
        if (this.isRemoteHost)
        {
          sendRequestToMaster(this.myHostName + ":" + "remotediagmonitor" + ":" + this.collectionId + ":" + "Completed", fromHost);
        }

        // Failure statuses begin with "FAILED-". Any other status is turned into complete here.
        if (!this.callingAction.getActionStatus().startsWith("FAILED-")) {
          this.callingAction.setActionComplete();
          this.callingAction.store();
        }
        // The requesting node waits for remote statuses. Final lines containing "Failed" or
        // "Completed" go into the summary and, with -par, into the JSON list.
        if (this.remoteMonitor != null) {
          if ((this.remoteMonitor.isAlive()) || (!this.messageQueue.isEmpty())) {
            this.diaglogs.writeLog("Remote Collection in Progress...", Boolean.valueOf(true));
          }
          // gives up once no remote status arrives within the timeout (minutes)
          long start = Calendar.getInstance().getTimeInMillis();
          while ((this.remoteMonitor.isAlive()) || (!this.messageQueue.isEmpty()))
          {
            // waits up to a second for a status, so the loop does not spin
            String remoteStatus = this.messageQueue.poll(1, TimeUnit.SECONDS);

            // Every status message restarts the timeout, so only silence counts toward it.
            if (remoteStatus != null) {
              start = Calendar.getInstance().getTimeInMillis();
              Output.printTrace("remoteStatus: " + remoteStatus, this.tracefac, 3);
              if ((remoteStatus.contains("Failed")) || (remoteStatus.contains("Completed"))) {
                this.diaglogs.writeLog("Summary!" + remoteStatus, Boolean.valueOf(true));
                if (writer != null) {
                  if (isFirstEntryInJson) {
                    writer.write("[ {\n");
                    isFirstEntryInJson = false;
                  }
                  else {
                    writer.write("}, {\n");
                  }

                  // The text before the first "!" of the status is used as the host part of the
                  // listed zip name.
                  writer.write("  \"fileName\" : \"" + remoteStatus.split("!")[0].trim() + "." + this.zipFileShortName + "\",\n  \"description\" : \"" + collectionFolderName + "\"\n");
                }
              }

            }

            // additionalZipCounter sets the limit: 60 minutes when the local zip was not split, 30
            // when it has parts. For example, with no split and a last message 61 minutes ago, the
            // wait ends with a failure note.
            long now = Calendar.getInstance().getTimeInMillis();
            long duration = (now - start) / 60000L;
            long timeout = 30L;
            if (this.additionalZipCounter == 0) {
              timeout = 60L;
            }
            if (duration > timeout)
            {
              this.diaglogs.writeLog("Failed to get remote collection status.", Boolean.valueOf(false));
              break;
            }

          }

        }

        // localSummary becomes "<host>!<size>!<seconds>s!<status>", e.g. "h1!12MB!40s!Completed".
        // The status follows the action's FAILED- prefix.
        if (!this.isRemoteHost)
        {
          String status = "Completed";
          if (this.callingAction.getActionStatus().startsWith("FAILED-"))
          {
            status = "Failed";
          }
          this.localSummary = (this.replacedHostName + "!" + this.localSummary + "!" + status);
          this.diaglogs.writeLog("Summary!" + this.localSummary, Boolean.valueOf(true));
          this.diaglogs.writeLog("Completed collection of zip files.", Boolean.valueOf(true));
        }
        Output.printTrace("DiagCollection[" + this.myHostName + "]: Completed diag collection", this.tracefac, 3);

        // The JSON list receives this host's own entry and the closing bracket, then is uploaded
        // to the -par address.
        if (writer != null) {
          if (isFirstEntryInJson) {
            writer.write("[ {\n");
            isFirstEntryInJson = false;
          }
          else {
            writer.write("}, {\n");
          }

          writer.write("  \"fileName\" : \"" + this.replacedHostName + "." + this.zipFileShortName + "\",\n  \"description\" : \"" + collectionFolderName + "\"\n");
          writer.write("} ]\n");
          writer.close();
          UploadCollection upload = new UploadCollection(jsonFile, this.preAuthRequestURL);
          upload.start();
        }
        try
        {
          // Automatic runs on ADE nodes give the tree to the configured ADE user instead of the
          // requester.
          if ((!this.isManualCollection) && (Properties.nodeType.equals("ADE")) && (Properties.adeUser != null))
          {
            this.user = Properties.adeUser;
          }
          if ((!this.user.equals("root")) && (!Properties.isWindows()))
          {
            String groupName = FileHelper.getGroupName(this.user);

            String chownOwner = this.user;
            if ((groupName != null) && (groupName.length() > 0)) {
              chownOwner = this.user + ":" + groupName;
            }
            String chownCmd = "chown -R " + chownOwner + " " + repoDir + collectionFolderName;
            Output.printTrace("Running chown command : " + chownCmd, this.tracefac, 3);
            Process pr = Runtime.getRuntime().exec(new String[] { "chown", "-R", chownOwner, repoDir + collectionFolderName });
            pr.waitFor();
          }

          FileHelper.changePermission("0700", repoDir + File.separator + collectionFolderName);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (InterruptedException e) {
      // Reached when the collection thread is interrupted, for example by a stop request while
      // zipping. The action fails with INTERRUPTED, and a serving node tells the requester.
      Output.printTrace("DiagCollection: " + this.collectionId + " Interrupted", this.tracefac, 1);
      this.callingAction.setActionFailed("INTERRUPTED");
      this.callingAction.store();
      if (this.isRemoteHost) {
        sendRequestToMaster(this.myHostName + ":" + "remotediagmonitor" + ":" + this.collectionId + ":" + "Failed" + " " + "Collection Interrupted", fromHost);
      }

      if (this.diaglogs != null) {
        this.diaglogs.writeLog("Failed Collection in " + this.myHostName, Boolean.valueOf(true));
      }
    }
    catch (Exception e)
    {
      // Any other exception fails the action with its message. diaglogs may still be null if the
      // failure happened before the log files were created.
      e.printStackTrace();
      Output.printTrace("DiagCollection: " + this.collectionId + " Exception " + e.getMessage(), this.tracefac, 1);
      this.callingAction.setActionFailed("Collection: " + this.collectionId + " Exception " + e.getMessage());
      this.callingAction.store();
      if (this.isRemoteHost) {
        sendRequestToMaster(this.myHostName + ":" + "remotediagmonitor" + ":" + this.collectionId + ":" + "Failed" + " " + "Exception in Collection", fromHost);
      }

      if (this.diaglogs != null) {
        this.diaglogs.writeLog("Failed Collection in " + this.myHostName + " : " + e.getMessage(), Boolean.valueOf(true));
      }
    }
    finally {
      // Closes the JSON writer on every exit from the try block, including the early returns.
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // An inventory aborted while this collection ran is restarted here, and the new manager and
    // thread are stored in Global.
    if (Global.inventoryAborted) {
      Action action = new Action("runinventory", this.myHostName, "DiagCollectionThread", "");
      TFAInventoryManager inventoryManager = new TFAInventoryManager(action);
      Thread inventoryThread = new Thread(inventoryManager, "InventoryThread");
      Global.inventoryManagerThread = inventoryManager;
      Global.inventoryThread = inventoryThread;
      Global.inventoryAborted = false;
      Output.printTrace("Inventory Thread resuming on Host : " + this.myHostName, this.tracefac, 3);
      inventoryThread.start();
    }
  }

  /**
   * True when path resolves to baseDir or somewhere below it. Canonical paths remove ".." and
   * resolve symlinks, and the separator-terminated prefix keeps "/repo2" from counting as inside
   * "/repo". Base "/repo" with tag "/repo/../etc" resolves to "/etc", which fails.
   */
  private static boolean isWithinDirectory(String baseDir, String path) throws IOException
  {
    String base = new File(baseDir).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    if (target.equals(base)) {
      return true;
    }
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.startsWith(prefix);
  }


	
	/**
	 * Starts a TFAInventoryManager thread named after the collection, then sleeps one second
	 * before returning; an interrupt during the sleep is swallowed. synchronized serialises
	 * concurrent callers on this instance.
	 */
	public synchronized void startDiagInventoryThread(Action action) {
		new Thread(new TFAInventoryManager(action), "Inventory_" + collectionId).start();
		
		try { Thread.sleep(1000); } catch(InterruptedException e) {}
	}
	
	/**
	 * Sends "<host>:startdiagcollection:<flags>" to each stored host other than this one. Unless
	 * "-node all" is given, only hosts whose names appear in the flags are contacted. No reply is
	 * read, and unreachable hosts are only traced; a ThreadInterruptedException is rethrown after
	 * the cursor is closed in finally.
	 */
	private void runRemoteDiagCollection(String flags) {
		String mySql = "";
		
		PrimaryIndex<String, TFAHost> pi = DbManager.getInstance().getAllEntities(TFAHost.class);
		EntityCursor<TFAHost> ec =  null;
		try
		{
			ec = pi.entities();
			for (TFAHost th : ec) {
				
				//No need to send request to self
				if(th.getHostname().trim().equals(myHostName))
					continue;
				
				// Only the nodes named in the flags, unless '-node all' is given
				if (! flags.contains("-node all") && ! flags.contains(th.getHostname().trim()))
					continue;
				
				
				mySql = myHostName + ":startdiagcollection:" + flags;
				Output.printTrace("Remote request  : " + mySql, tracefac, 3);
				
				Output.printTrace("Making Socket connection to :" + th.getHostname(), tracefac, 3);
				String TFA_Home = Properties.trustStore;
				String pwd = Properties.trustStorePassword;

				try
				{
					SSLSocket sslsocket = SocketManager.getSecureSocketConnection(th.getHostname().trim(), Global.getSocketPort(), TFA_Home, pwd);
	
					if(sslsocket == null) {
						Output.printTrace("Unable to connect to " + th, tracefac, 3);
					}
					else
					{
						PrintWriter printWriter = new PrintWriter(sslsocket.getOutputStream(),true);
						printWriter.println(mySql);
						if(!sslsocket.isClosed()) sslsocket.close();
					}
				}
				catch(IOException e) {
					Output.print("DiagCollection : IOException while sending remote diagcollection request to " + th);
				}
				catch(ThreadInterruptedException e) {
					Output.print("DiagCollection : ThreadInterruptedException while sending remote diagcollection request to " + th);
					throw e;
				}
				catch(Exception e) {
					Output.print("DiagCollection : Exception while sending remote diagcollection request to " + th + " " + e.getMessage());
				}
			}
		}
		finally
		{
			if(null != ec)
				ec.close();
		}
	}
	
	/**
	 * Returns the time after the last "-for" in the flags, parsed by StringUtil.getDateFromString;
	 * two tokens are joined when the second contains ":". Without "-for" it returns null, and
	 * run() then makes no symlinks.
	 */
	private Date getTimestampFromFlags(String flags) {
		
		Date timestamp = null;
		
		String[] tokens = flags.split(" ");
		
		String time = null;
		
		for(int i = 0; i < tokens.length; i++) {
			
			if(tokens[i].equalsIgnoreCase("-for")) {
				
				if(flags.contains(":") && tokens[i+2].contains(":")) {
					//date and time are given as two tokens, so take i+1 and i+2
					time = tokens[i+1] + " " + tokens[i+2];
				} else {
				// otherwise only take the next token and we're done
					time = tokens[i+1];
				}
			}
		}
		
		if(time != null) {
			
			timestamp = StringUtil.getDateFromString(time);
		}
			
		return timestamp;
	}
	
	/**
	 * Returns the token after the last "-z", or null. A multi-word -z value contributes only its
	 * first word here.
	 */
	private String getOutFileFromFlags(String flags) {
		String outFile = null;
		
		String[] tokens = flags.split(" ");
		
		for(int i = 0; i < tokens.length; i++) {
			
			if(tokens[i].equalsIgnoreCase("-z")) {
				outFile = tokens[i+1];
			}
		}
		
		return outFile;
	}
	
	/**
	 * Links the stored files that were active at startTime: files whose first and last times
	 * strictly enclose it, or files with only a last time that ended at most 3600 seconds before
	 * it. ASM and RDBMS files go into per-instance directories, CRS and OS files into per-cluster
	 * ones. The action is marked complete afterwards.
	 */
	private void createSymlinks(Date startTime, String directoryToCreateIn) {
		
		String component;

		Output.printTrace("Inside createSymlinks with timestamp : " + startTime + " and destination : " + directoryToCreateIn,
				tracefac, 3);
		
		PrimaryIndex<String, FileEntity> si = DbManager.getInstance().getAllEntities(FileEntity.class);
		
		EntityCursor<FileEntity> ec =  null;
		try
		{
			ec = si.entities();
			for (FileEntity fe : ec) {
	
				Date firstTimestamp = fe.getFirstTime();
				Date lastTimestamp = fe.getLastTime();
	
				component = fe.getComponent();
				String destination = "";
				
				// Pick the destination subdirectory by component
				if (component.equalsIgnoreCase("ASM")) {
					destination = directoryToCreateIn + "ASM" + File.separator + fe.getInstance() + File.separator;
				} else if (component.equalsIgnoreCase("RDBMS")) {
					destination = directoryToCreateIn + "RDBMS" + File.separator + fe.getInstance() + File.separator;
				} else if (component.equalsIgnoreCase("CRS")) {
					destination = directoryToCreateIn + "CRS" + File.separator + fe.getCluster() + File.separator;
				} else if (component.equalsIgnoreCase("OS")) {					
					destination = directoryToCreateIn + "OS" + File.separator + fe.getCluster() + File.separator;
				} else {
					destination = directoryToCreateIn;
				}
	
				if (firstTimestamp != null && lastTimestamp != null) {
					
					if (startTime.after(firstTimestamp) && startTime.before(lastTimestamp)) {
	
						Output.printTrace("File entity : " + fe.getFileName() + " satisfies range : " + firstTimestamp + " and "
								+ lastTimestamp + " destination : " + destination, tracefac, 3);
						Symlink.createSymlink(fe, fe.getFileName(), fe.getShortName(), destination);
					}
				}
				else if(lastTimestamp != null) {
						
					// Seconds from the file's last entry to startTime. 3600 is one hour, so a file
					// last written 59 minutes earlier qualifies and one written 61 minutes earlier
					// does not.
					long diff = (startTime.getTime() - lastTimestamp.getTime())/1000;
					Output.printTrace("File entity :" + fe.getFileName() + " lastTimestamp : " + lastTimestamp + " diff : " + diff, tracefac, 3);
					if(startTime.after(lastTimestamp) && diff <= 3600) {
						
						Output.printTrace("Conditions satisfied, so creating symlink in : " + destination, tracefac, 3);
						Symlink.createSymlink(fe, fe.getFileName(), fe.getShortName(), destination);
					}
				}
			}
			
			Output.printTrace("Done creating symlinks at : " + directoryToCreateIn, tracefac, 3);
		
		}
		finally
		{
			if(null != ec)
				ec.close();
		}
		
		// Mark Action Complete and store it
		callingAction.setActionComplete();
		callingAction.store();
	}
	
	/**
	 * Each token is offered together with the following token as a possible value list, so
	 * "-database orcl,db2" registers rdbms with ["orcl", "db2"] in componentList and/or
	 * subComponentList, as the component's type allows. The XML request then gets one component
	 * element per component, or per database~instance pair, appended to xmlString.
	 */
	private String getArgumentsForInventory(String flags, Map<String, List<String>> componentList, Map<String, List<String>> subComponentList, String xmlString) {
		
		String xmlData = xmlString;
		
		String[] parts = flags.trim().split(" ");

		for(int i = 0; i <  parts.length; i++) {
			
			String componentName = parts[i].trim(); 
			
			//if there are additional arguments to component name passed in (like sub-components)
			// they are in the following element of the array, so send that as second arg.
			String fileName = null;
			if(i < parts.length -1)
				fileName = parts[i+1];

			// "-database" is matched as "-rdbms", so the map key becomes rdbms.
			if(componentName.contains("database")) {
				componentName = componentName.replace("database", "rdbms");
			}
			
			buildComponentList(componentName, componentList, subComponentList, fileName);
		}
		
		// Trim off </components> so more components can be appended
		if(xmlData.contains("</components>")) {
			xmlData = xmlData.replace("</components>","");
		} else {
			// A string without a closing tag gets an opening one, so the default empty xmlString
			// yields "<components>...</components>".
			xmlData += "<components>";
		}
		
		for (String componentName:componentList.keySet()) {
			
			List<String> subComponents = componentList.get(componentName);
			if(null != subComponents ) {
				for (String subComponent : subComponents) {
			
					// add component names & sub-components
					String subComponentName = subComponent;
					String instances = "";
				
					// Entries of the form database~instance~instance produce one element per
					// instance: "orcl~i1~i2" gives two component elements, each with database orcl
					// and one instance.
					if(subComponent.contains("~")) {
					
						//contains instance names as well, so separate them out
						String[] subParts = subComponent.split("~");
						
						if(subParts == null || subParts.length <= 0) continue;
						
						subComponentName = subParts[0];
						
						for(int j = 1; j < subParts.length; j++) {
							
							instances = subParts[j];
							
							xmlData = xmlData + "<component><name>" + componentName.toUpperCase() + "</name>" ;
							xmlData = xmlData + "<sub-components>";
							xmlData = xmlData + "<subcomponent name=\"database\">" + subComponentName + "</subcomponent>";
							xmlData = xmlData + "<subcomponent name=\"instance\">" + instances + "</subcomponent>";
							xmlData = xmlData + "</sub-components>";
							xmlData = xmlData + "</component>";
						}
					} else {

						xmlData = xmlData + "<component><name>" + componentName.toUpperCase() + "</name>" ;
						xmlData = xmlData + "<sub-components>";
						xmlData = xmlData + "<subcomponent name=\"database\">" + subComponentName + "</subcomponent>";
						xmlData = xmlData + "</sub-components>";
						xmlData = xmlData + "</component>";
					}
				}
				
			} else {
				xmlData = xmlData + "<component><name>" + componentName.toUpperCase() + "</name>" ;
				xmlData = xmlData + "</component>";
			}
		}
		
		// CELL nodes always add the CELL component, both to the XML and to componentList.
		if(Properties.getInstance().getNodeType().equalsIgnoreCase("CELL")) {
			xmlData = xmlData + "<component><name>CELL</name>" ;
			xmlData = xmlData + "</component>";
			componentList.put("CELL", null);
		}
			
		if(! xmlData.contains("</components>")) {

					xmlData = xmlData + "</components>";
		}
		
		return xmlData;
	}
	
	/**
	 * Accepts "M.d.yyyy[.H.m.s]", "yyyy-M-d H:m:s", "yyyy-M-d", "M/d/yyyy H:m:s" and "M/d/yyyy";
	 * the month may be a number or a three-letter name in any case. The parts are brought into
	 * month, day, year, hour, minute, second order. Any other shape, or a missing day or year,
	 * throws EmptyStackException to signal the parse failure.
	 */
	private Date getDateFromString(String timeString) {
		
		Date date = null;
		
		String tmp = timeString.trim().replaceAll("\\s+", " ");
		String dateparts[] = null;

		if(tmp.contains(".")) {
			dateparts = tmp.split("\\.");
		}
		else if( tmp.contains("-") && tmp.contains(":")) {
			//date and time, e.g. 2011-10-12 16:40:30
			String[] alertParts = tmp.split(" ");

			if( alertParts.length > 1) {
				String[] dparts = alertParts[0].trim().split("-");
				String[] tparts = alertParts[1].trim().split(":");
				dateparts = new String[dparts.length + tparts.length];
				// Reorders year-month-day into month, day, year so that the shared code below
				// reads every format the same way.
				dateparts[0] = dparts[1].trim();
				dateparts[1] = dparts[2].trim();
				dateparts[2] = dparts[0].trim();
				for(int j=0; j< tparts.length; j++ ){
					dateparts[dparts.length + j] = tparts[j].trim();
				}
			}
		}
		else if(tmp.contains("-")) {
			
			dateparts = tmp.split("-");
			String[] tempparts = new String[dateparts.length];
			tempparts[0] = dateparts[1].trim();
			tempparts[1] = dateparts[2].trim();
			tempparts[2] = dateparts[0].trim();
			
			dateparts = tempparts;
		}
		else if(tmp.contains("/") && tmp.contains(" ")) {
			//date with slashes followed by a time
			String[] alertParts = tmp.split(" ");

			if( alertParts.length > 1) {
				String[] dparts = alertParts[0].trim().split("/");
				String[] tparts = alertParts[1].trim().split(":");
				dateparts = new String[dparts.length + tparts.length];
				for(int j=0; j< dparts.length; j++ ){
					dateparts[j] = dparts[j].trim();
				}
				for(int j=0; j< tparts.length; j++ ){
					dateparts[dparts.length + j] = tparts[j].trim();
				}
			}
		} 
		else if(tmp.contains("/")) {		
			dateparts = tmp.split("/");
		} else {
			throw new EmptyStackException();
		}
		
		int day = 0, year = 0, hour = 0, minute = 0, month = 0, second = 0;
		
		Calendar cal = Calendar.getInstance();
		
		if(dateparts.length > 0) {
			
			String[] monthNumbers = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
			String[] monthNamesLower = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
			List<String> numbers = Arrays.asList(monthNumbers);
			List<String> namesLower = Arrays.asList(monthNamesLower);
			// Names index from 0 while numbers are 1-based, so "Mar" and "3" both give Calendar
			// month 2.
			if(namesLower.contains(dateparts[0].toLowerCase()))
				month = namesLower.indexOf(dateparts[0].toLowerCase());
			else
				month = new Integer(dateparts[0]) - 1;
			
			Output.printTrace("Setting Month to " + numbers.get(month), tracefac, 4);
			
			if(dateparts.length > 1) {
				
				day = new Integer(dateparts[1]).intValue();
				Output.printTrace("Setting Day to " + dateparts[1], tracefac, 4);
				
				if(dateparts.length > 2) {
					int tempYear = new Integer(dateparts[2]).intValue();
					// Values below 30 gain 2000, so 7 becomes 2007; values of 30 and above are
					// used as given.
					if(tempYear < 30) tempYear = 2000 + tempYear;
					year = tempYear;
					Output.printTrace("Setting Year to " + year, tracefac, 4);
					
					if(dateparts.length > 3) {
						
						if(dateparts[3] != null) {
							Output.printTrace("Setting Hour to " + dateparts[3], tracefac, 4);
							hour = new Integer(dateparts[3]).intValue();
						}
					}
					
					if(dateparts.length > 4) {
						if(dateparts[4] != null) {
							Output.printTrace("Setting Minute to " + dateparts[4], tracefac, 4);
							minute = new Integer(dateparts[4]).intValue();
						}
					}
					
					if(dateparts.length > 5) {
						if(dateparts[5] != null) {
							Output.printTrace("Setting Second to " + dateparts[5], tracefac, 4);
							second = new Integer(dateparts[5]).intValue();
						}
					}
				}
				else {
					
					Output.printTrace("NO YEAR FOUND***", tracefac, 1);
					throw new EmptyStackException();
				}
			}
			else
			{
				Output.printTrace("NO DAY FOUND***", tracefac, 1);
				throw new EmptyStackException();
			}
		}
		else
		{
			Output.printTrace("NO MONTH FOUND***", tracefac, 1);
			throw new EmptyStackException();
		}
		
		// Time parts that were not given stay 0, so a bare date means midnight in the default
		// timezone.
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		
		date = cal.getTime();
		return date;
	}
	
	/**
	 * Iterates over the ADR incidents in the Berkeley Db and if their timestamps satisfy
	 * the criteria given as start time and end time, adds them to the zip file to be sent
	 * back to client.
	 * @param componentList - the components to collect, with their sub-components
	 * @param startTime - start of the time range
	 * @param endTime - end of the time range
	 * @param timestamp - used to map file names inside the zip
	 * @param configFile - masking configuration
	 */

	private void addAdrIncidentFilesToZip(Map<String, List<String>> componentList, Date startTime, Date endTime, String timestamp,String configFile) {
		
		// Database names requested with -database, or null when no list was given; null accepts
		// incidents of every database.
		List<String> rdbmsDatabases = componentList.get("rdbms");
		List<AdrIncident> incidentList = new ArrayList<AdrIncident>();
		
		Transaction txn = null;
		EntityCursor<AdrIncident> ec = null;
		
		// The read-uncommitted cursor runs inside an explicit transaction, which is committed
		// after the scan or aborted in finally when an exception interrupts it.
		txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		
		PrimaryIndex<AdrIncidentKey, AdrIncident> si = DbManager.getInstance().getEntityStore().getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class);
		try
		{
			ec = si.entities(txn, cc);
			for (AdrIncident ai : ec) {
				
				// Incidents without a component, or with a requested component, are candidates.
				if (ai.getComponent() == null || componentList.containsKey(ai.getComponent())) {
		
					// We're collecting this incident
					// see if timestamp is within range
					Date incidentTimestamp = ai.getIncidentTime();
					Output.printTrace("Comparing ADR incident time : " + incidentTimestamp  + " with : " + startTime + " and " + endTime, tracefac, 3);
					// Both bounds are exclusive, so an incident exactly at startTime or endTime is
					// skipped.
					if (incidentTimestamp.after(startTime) && incidentTimestamp.before(endTime)) {
						Output.printTrace("Collecting incident with component : " + ai.getComponent(), tracefac, 3);
					
						String database = ai.getDatabase();
						Output.printTrace("Comparing incident database : " + database + " with " + rdbmsDatabases, tracefac, 3);
						
						if (rdbmsDatabases == null) {
							incidentList.add(ai);
						} else {
							// buildComponentList lower-cases the requested names, so the
							// incident's database name is tried in both cases.
							if(rdbmsDatabases.contains(database.toLowerCase()) || rdbmsDatabases.contains(database.toUpperCase())) {
								incidentList.add(ai);
							}
						}
					}
				}
			}
			
			// The cursor is closed before the commit and set to null, so finally does not close it
			// a second time.
			if(null != ec) ec.close();
			ec = null;
			
			txn.commit();
			txn = null;
		}
		catch(ThreadInterruptedException e) {
			Output.print("DiagCollection: ThreadInterruptedException while collecting ADRIncidents");
			throw e;
		}
		catch(DatabaseException e) {
			Output.print("DiagCollection: DatabaseException while collecting ADRIncidents");
		}
		catch(Exception e) {
			Output.print("DiagCollection: Exception while collecting ADRIncidents");
		}
		finally
		{
			if(null != ec)
				ec.close();
			if (txn != null) {  
				  txn.abort();
				  txn=null;
			} 
		}
		
		Output.printTrace("List of incidents satisfying our time range : " + incidentList, tracefac, 3);	
		
		for(AdrIncident curInc : incidentList) {
			
			String fileName = curInc.getIncidentFileName();
			Output.printTrace(fileName, tracefac, 3);
			
			// Entry name "<host>/..." from getFileName; "DONOTCOLLECT" marks file types that are
			// never collected.
			String zipMappedName = getFileName(fileName, timestamp);
			if(zipMappedName != "DONOTCOLLECT"){
				
			    FileInputStream in = null;
				try {
					// May roll over to a new part before the entry is opened, so an entry never
					// spans two parts.
					splitZip();
					
					//mask strings in the input file
					if (Global.maskingOn) {
						String maskedFileName = maskStringsInFile(fileName, configFile);
						in = new FileInputStream (maskedFileName); 
					} else { 
						in = new FileInputStream (fileName);
					} 
					
					ZipEntry entry = new ZipEntry(zipMappedName);
					// The entry keeps the source file's modification time, even when a masked copy
					// supplies the data.
					entry.setTime(new File(fileName).lastModified());
					out.putNextEntry(entry);
					IOUtils.copy(in, out);
					out.closeEntry();
				}
				catch (ZipException ze) {
					Output.printTrace("ZipException: Failed to zip file: " + fileName, tracefac, 3);
				} catch (IOException ie) {
					Output.printTrace("IOException: Failed to zip file: " + fileName, tracefac, 3);
				} catch (ThreadInterruptedException e) {
					Output.printTrace("ThreadInterruptedException: Failed to zip file: " + fileName, tracefac, 3);
					throw e;
				} catch (Exception e) {
					Output.printTrace("Exception: " + e.getMessage() + " Failed to zip file: " + fileName, tracefac, 3);
				} finally {
					try {
						if(null != in) in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}	
	

	/**
	 * Adds "<name>.txt", written by writeZipInfo and appended to during the run, at the top level
	 * of the zip under its bare file name. A missing file is only logged.
	 */
	private void addZipInfoFileToZip(String infoFileName) throws Exception {
	
		FileInputStream in = null;
		try {
			
			File file = new File(infoFileName + ".txt");
			in = new FileInputStream(file);
			
			out.putNextEntry(new ZipEntry(file.getName()));
			IOUtils.copy(in, out);
			out.closeEntry();
		}
		catch (FileNotFoundException e) {
			Output.print("DiagCollection : FileNotFoundException in addInfoFileToZip");
		} catch (IOException e) {
			Output.print("DiagCollection : IOException in addInfoFileToZip");
		} catch (ThreadInterruptedException e) {
			Output.print("DiagCollection : ThreadInterruptedException in addInfoFileToZip");
			throw e;
		} finally {
			try {
				if(null != in) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * 
	 * @param directory
	 *            , directory to transverse and add files
	 * @param user
	 *            , User running the collection
	 * @param bucketDir
	 * @param newFileName
	 * @param maskdir
	 */
	private void addAllFilesInDirectoryToZip(File directory, String user, File bucketDir, String newFileName,
			String maskdir) {
		// Adds every readable non-empty file under directory. For root all files are taken; other
		// users keep only files the read-access script confirms, with bucketDir holding its
		// temporary lists (callers pass the collection temp directory). Entries are named
		// "<newFileName>/<path>" and keep the file's modification time.
		if (!directory.exists()) {
			return;
		}
		FileInputStream fi = null;
		List<FileEntity> entities = new ArrayList<FileEntity>();

		if (user.equalsIgnoreCase("root")) {
			entities = listAllFiles(directory, null);
		} else {
			entities = checkReadAccess(directory, bucketDir, user, null);
		}
		String entryName = null;

		for (FileEntity entity : entities) { 

			entryName = getFileName(entity.getFileName(), newFileName);
			if (entryName != "DONOTCOLLECT") {
				try {
					boolean checkFileFilter = false;
					// With a pattern list, files that match none of the expressions are skipped
					// before any part rollover is considered.
					if ((pattern != null) && pattern.size() > 0) {
						checkFileFilter = isFileMatchingPattern(entity);
					}	
					if ((pattern != null) && (pattern.size() > 0) && (!checkFileFilter)){
                        continue;
					}
				    splitZip();
					if (Global.maskingOn) {
						String maskOutputFile = maskStringsInFile(entity.getFileName(), maskdir);
						fi = new FileInputStream(maskOutputFile);
					} else {
						fi = new FileInputStream(entity.getFileName());
					}
					ZipEntry ze = new ZipEntry(entryName);
					ze.setTime(entity.getLastModified().getTime());
					out.putNextEntry(ze);
					IOUtils.copy(fi, out);
					out.closeEntry();
				} catch (FileNotFoundException e) {
					Output.printTrace(
							"FileNotFoundException: " + e.getMessage() + " Failed to zip file: " + entity.getFileName(),
							tracefac, Integer.valueOf(3));
				} catch (ZipException z) {
					Output.printTrace("ZipException: " + z.getMessage() + " Failed to zip file: " + entity.getFileName(),
							tracefac, Integer.valueOf(3));
				} catch (IOException io) {
					Output.printTrace("IOException: " + io.getMessage() + " Failed to zip file: " + entity.getFileName(),
							tracefac, Integer.valueOf(3));
				} finally {
					if (fi != null) {
						try {
							fi.close();
						} catch (IOException ignore) {
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param collectAllDirectory
	 * @param user
	 * @param bucketDir
	 * @param newFileName
	 * @param maskdir
	 * @param xmlDoc
	 */
	private void addNoExclusionsDirectoryToZip(CollectAllDirectoryByFile collectAllDirectory, String user,
			File bucketDir, String newFileName, String maskdir, Document xmlDoc) {
		// Works like addAllFilesInDirectoryToZip, but skips subdirectories listed as exceptions of
		// the directory and applies the XML filter document to each file instead of the -pattern
		// list.
		File directory = new File(collectAllDirectory.getDirectory());

		if (!directory.exists()) {
			return;
		}
		FileInputStream fi = null;
		List<FileEntity> entities = new ArrayList<FileEntity>();

		if (user.equalsIgnoreCase("root")) {
			entities = listAllFiles(directory, collectAllDirectory.getExceptions());
		} else {
			entities = checkReadAccess(directory, bucketDir, user, collectAllDirectory.getExceptions());
		}
		String entryName = null;

		for (FileEntity entity : entities) {
			try {
				// Files rejected by the filter document are never opened.
				if (FileList.checkInDocumentFilter(xmlDoc, entity)) {
					splitZip();
				    entryName = null;
					entryName = getFileName(entity.getFileName(), newFileName);
					if (entryName != "DONOTCOLLECT") {
						if (Global.maskingOn) {
							String maskOutputFile = maskStringsInFile(entity.getFileName(), maskdir);
							fi = new FileInputStream(maskOutputFile);
						} else {
							fi = new FileInputStream(entity.getFileName());
						}
						ZipEntry ze = new ZipEntry(entryName);
						ze.setTime(entity.getLastModified().getTime());
						out.putNextEntry(ze);
						IOUtils.copy(fi, out);
						out.closeEntry();
					}

				}
			} catch (FileNotFoundException e) {
				Output.printTrace(
						"FileNotFoundException: " + e.getMessage() + " Failed to zip file: " + entity.getFileName(),
						tracefac, Integer.valueOf(3));
			} catch (ZipException z) {
				Output.printTrace("ZipException: " + z.getMessage() + " Failed to zip file: " + entity.getFileName(),
						tracefac, Integer.valueOf(3));
			} catch (IOException io) {
				Output.printTrace("IOException: " + io.getMessage() + " Failed to zip file: " + entity.getFileName(),
						tracefac, Integer.valueOf(3));
			} finally {
				if (fi != null) {
					try {
						fi.close();
					} catch (IOException ignore) {
					}
				}
			}
		}

	}

	/**
	 * List all files recursively
	 * 
	 * @param directory
	 *            , Name of the directory
	 * @return list of file entities for all files under this directory
	 */
	private List<FileEntity> listAllFiles(File directory, Vector<String> exceptions) {
		// Recursive listing. Empty files and unreadable entries are skipped, excluded
		// subdirectories (matched by absolute path) are not entered, and a plain file passed as
		// directory yields itself. A NullPointerException or SecurityException on one entry skips
		// only that entry.
		List<FileEntity> fileEntities = new ArrayList<FileEntity>();
		try {
			if (!directory.exists()) {
				return fileEntities;
			} else if (directory.isDirectory()) {
				File[] files = directory.listFiles();
				if (files != null && files.length > 0) {
					for (File file : files) {
						if (file != null) {
							try {
								if (file.length() != 0 || file.isDirectory()) {
									// Check for read permission.
									if (file.canRead()) {
										if (file.isDirectory()) {
											// Exclude directories which are
											// under excluded directory list
											if ((exceptions == null) || (!exceptions.contains(file.getAbsolutePath()))) {
												fileEntities.addAll(listAllFiles(file, exceptions));
											}
										} else {
											fileEntities.add(new FileEntity(file));

										}
									}
								}
							} catch (NullPointerException ne) {
								// Do not throw the exception up.
								Output.printTrace("NullPointerException in listAllFiles for file/directory " + file,
										Integer.valueOf(1));
							} catch (SecurityException se) {
								Output.printTrace(
										"SecurityException in listAllFiles for file/directory " + file, Integer.valueOf(1));
							}
						}
					}
				}
			} else {
				fileEntities.add(new FileEntity(directory));
			}
		} catch (SecurityException e) {
			Output.printTrace(
					"Caught Exception in listAllFiles for directory " + directory + " " + e.getMessage(), Integer.valueOf(1));
		}

		return fileEntities;
	}

	/**
	 * Variant for non-root users. It also writes to fileListWriter the paths that need a
	 * read-access check: files with no directory mapping, or whose mapping is "private". Every
	 * file still goes into the returned list. Here a directory is entered only when length() is
	 * non-zero and it is readable.
	 */
	private List<FileEntity> listAllFiles(File directory, File fileListFile, BufferedWriter fileListWriter,
			Vector<String> exceptions) {
		List<FileEntity> fileEntities = new ArrayList<FileEntity>();
		try {
			if (!directory.exists()) {
				return fileEntities;
			} else if (directory.isDirectory()) {
				File[] files = directory.listFiles();
				if (files != null && files.length > 0) {
					for (File file : files) {
						if (file != null) {
							try {
								if (file.length() != 0 && file.canRead()) {
									if (file.isDirectory()) {
										// Exclude folders which in the
										// excluded directory list
										if ((exceptions == null) || (!exceptions.contains(file.getAbsolutePath()))) {
											fileEntities
													.addAll(listAllFiles(file, fileListFile, fileListWriter, exceptions));
										}
									} else {
										// If the file is under the directory
										// mapping list with private permission,
										// or not under the mapping list at all,
										// write it to the temp list for the
										// read access check. Every file is
										// added to the FileEntity list.
										DirectoryMappingType mappinginfo = DirectoryMappings.getInstance()
												.lookForDirectory(file.getAbsolutePath());
										// Files in mapped directories with any other permission
										// value are not written to the check list.
										if (mappinginfo != null) {
											if (mappinginfo.permission.equals("private")) {
												if ((fileListFile != null) && fileListFile.exists()
														&& (fileListWriter != null)) {
													fileListWriter.write(file.getAbsolutePath() + "\n");
												}
											}
										} else {
											if ((fileListFile != null) && fileListFile.exists()
													&& (fileListWriter != null)) {
												fileListWriter.write(file.getAbsolutePath() + "\n");
											}
										}
										fileEntities.add(new FileEntity(file));
									}
								}

							} catch (FileNotFoundException fe) {
								Output.printTrace(
										"FileNotFoundException in listAllFiles for file/directory " + file, Integer.valueOf(1));
							}

							catch (IOException ie) {
								Output.printTrace("IOException in listAllFiles for file/directory " + file, Integer.valueOf(1));
							} catch (NullPointerException ne) {
								// Do not throw the exception up.
								Output.printTrace("NullPointerException in listAllFiles for file/directory " + file,
										Integer.valueOf(1));
							} catch (SecurityException se) {
								Output.printTrace(
										"SecurityException in listAllFiles for file/directory " + file, Integer.valueOf(1));
							}
						}
					}
				}
			} else {
				try {
					if ((fileListFile != null) && fileListFile.exists() && (fileListWriter != null)) {
						fileListWriter.write(directory.getAbsolutePath() + "\n");
					}
					fileEntities.add(new FileEntity(directory));
				} catch (FileNotFoundException fe) {
					Output.printTrace("FileNotFoundException in listAllFiles for file " + directory, Integer.valueOf(1));
				} catch (IOException ie) {
					Output.printTrace("IOException in listAllFiles for file " + directory, Integer.valueOf(1));
				}
			}
		} catch (SecurityException e) {
			Output.printTrace(
					"Caught Exception in listAllFiles for directory " + directory + " " + e.getMessage(), Integer.valueOf(1));
		}
		return fileEntities;
	}

	/**
	 * Writes candidate paths to "checkFileListAccessCollectdir<millis>.lst" in bucketDir and runs
	 * FileList.executeReadAccessScript for the user. Each path listed in the ".out" result file is
	 * then removed from the list. Both temporary files are deleted; on I/O errors the list
	 * gathered so far is returned without that filtering.
	 */
	private List<FileEntity> checkReadAccess(File directory, File bucketDir, String user, Vector<String> exceptions) {
		List<FileEntity> files = new ArrayList<FileEntity>();
		List<FileEntity> checkedfiles = null;

		BufferedWriter fileListWriter = null;
		BufferedReader failedFileListReader = null;
		Calendar now = Calendar.getInstance();
		String timestamp = Long.toString(now.getTimeInMillis());
		String fileListName = bucketDir.getAbsolutePath() + File.separator + "checkFileListAccess" + "Collect" + "dir"
				+ timestamp;
		try {
			File fileListFile = new File(fileListName + ".lst");
			if (!fileListFile.exists()) {
				fileListFile.createNewFile();
			}
			fileListWriter = new BufferedWriter(new FileWriter(fileListFile, true));
			// add exceptions
			files = listAllFiles(directory, fileListFile, fileListWriter, exceptions);
			// The writer is closed before the script runs, so every listed path is on disk when
			// the script reads the file.
			if ((fileListWriter != null)) {
				fileListWriter.close();
			}
			FileList.executeReadAccessScript(fileListFile, user);
			File failedFileListFile = new File(fileListName + ".out");

			if ((failedFileListFile != null) && failedFileListFile.exists()) {
				failedFileListReader = new BufferedReader(new FileReader(failedFileListFile));
				String fileName;
				while ((fileName = failedFileListReader.readLine()) != null) {
					Output.printTrace("Entry to be removed: " + fileName, tracefac, Integer.valueOf(4));
					FileEntity removeFile = new FileEntity(new File(fileName.trim()));
					if (removeFile != null) {
						// Removal uses List.remove, so it relies on FileEntity equality with a
						// freshly built entity for the same path.
						Boolean removed = files.remove(removeFile);
						Output.printTrace("FileEntity removed: " + removeFile.getFileName() + " " + removed, tracefac,
								Integer.valueOf(4));
					}
				}
				failedFileListReader.close();
			}
			// Both list files are removed, whether or not the script produced an output file.
			fileListFile.delete();
			failedFileListFile.delete();
		} catch (FileNotFoundException fe) {
			Output.printTrace("FileNotFoundException in chechReadAccess: " + fe.getMessage(), tracefac, Integer.valueOf(3));
		} catch (IOException ie) {
			Output.printTrace("IOException in checkReadAccess: " + ie.getMessage(), tracefac, Integer.valueOf(1));
		} finally {
			try {
				if (null != failedFileListReader)
					failedFileListReader.close();
				if (fileListWriter != null)
					fileListWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		checkedfiles = files;

		return checkedfiles;
	}

	/**
	 * Adds the given file to the zip being created.
	 */
	private void addTFADummyFileToZip(String dummyFilePath) {

		FileInputStream fin = null;
		try {
			File dummyFile = new File(dummyFilePath);
			fin = new FileInputStream(dummyFile);
			// The entry uses only the file name, so it sits at the top level of the zip.
			java.util.zip.ZipEntry ze = new java.util.zip.ZipEntry(dummyFile.getName());
			this.out.putNextEntry(ze);
			IOUtils.copy(fin, this.out);
			this.out.closeEntry();
		} catch (FileNotFoundException e) {
			Output.print("ZipForDates : " + "FileNotFoundException in adding TFA file to zip");
		} catch (IOException e) {
			Output.print("ZipForDates : " + "IOException in adding TFA file to zip");
		} finally {
			try {
				if (null != fin)
					fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds extra files collected in zip file
	 */
	private void addExtraFilesToZip(String tempDirectory, String newFileName) {
		// Masked copies keep their base name. They go into "<tempDirectory>/extras" because
		// writing them into tempDirectory itself would overwrite the source files.
		String dir = tempDirectory + File.separator + "extras";
		File extrasDir = new File(dir);
		extrasDir.mkdir();

		FileInputStream fin = null;
		for (File file : new File(tempDirectory).listFiles()) {
			try {
				fin = null;
				if (file.exists() && !file.isDirectory()) {
					Output.printTrace("Adding " + file + " to zip file", tracefac, Integer.valueOf(4));
					splitZip();
					String zipEntryName = null;
					zipEntryName = getFileName(file.getName(), newFileName);
					if (zipEntryName != "DONOTCOLLECT") {
						java.util.zip.ZipEntry ze = new java.util.zip.ZipEntry(zipEntryName);
						ze.setTime(file.lastModified());
						this.out.putNextEntry(ze);
						if (Global.maskingOn) {
							String maskOutputFile = maskStringsInFile(file.getAbsolutePath(), dir);
							fin = new FileInputStream(maskOutputFile);
						} else {
							fin = new FileInputStream(file.getAbsolutePath());
						}
						if (fin != null) {
							IOUtils.copy(fin, this.out);
							fin.close();
						}
						this.out.closeEntry();
					}
				}
			} catch (FileNotFoundException e) {
				Output.printTrace("FileNotFoundException in adding extra files to zip " + file.getName(), tracefac,
						Integer.valueOf(3));
			} catch (IOException e) {
				Output.printTrace("IOException in adding extra files to zip " + file.getName(), tracefac, Integer.valueOf(3));
			} finally {
				try {
					if (null != fin)
						fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes the bucket directory together with all its contents.
	 */
	private void deleteAllFilesFromBucketDirectory(File bucketDir) {
		// Removes the bucket directory and all its contents, so files already zipped from it are
		// not collected again by later runs.
		try {
			FileUtils.deleteDirectory(bucketDir);
		} catch (IOException ie) {
			Output.printTrace("Exception in deleteAllFilesFromBucketDirectory", tracefac, Integer.valueOf(1));
		}
	}

	/**
	 * Runs collectfiles.pl for the extra diagnostics while the main thread zips. Dates are
	 * formatted in the session timezone before the call. extraFilesCollected is set when the
	 * thread ends; zipFilesForDate waits for it before adding the files in tempDir.
	 */
	private class CollectFilesThread extends Thread {

		private String hostName;
		private String tempDir;
		private Date startDate;
		private Date endDate;
		private Map<String, List<String>> actions;
		private Date chmosStartDate;
		private Date chmosEndDate;
		private String xmlFilterFile;
		private String requestUser;

		/**
		 * tempDir is passed to the script as -repository and is where addExtraFilesToZip later
		 * looks; requestUser becomes -requser.
		 */
		private CollectFilesThread(String hostName, String tempDir, Date startDate, Date endDate, String requestUser,
				Map<String, List<String>> actions, Date chmosStartDate, Date chmosEndDate, String xmlFilterFile) {
			this.hostName = hostName;
			this.tempDir = tempDir;
			this.startDate = startDate;
			this.endDate = endDate;
			this.actions = actions;
			this.chmosStartDate = chmosStartDate;
			this.chmosEndDate = chmosEndDate;
			this.xmlFilterFile = xmlFilterFile;
			this.requestUser = requestUser;
		}

		/**
		 * The order of steps matters: dates are formatted first, then the script runs, then the
		 * flag is set, so the waiting zipper sees the flag only after the script has exited.
		 */
		@Override
		public void run() {
			Output.printTrace("Started new thread for collecting extra files...", tracefac, Integer.valueOf(3));

			String sessionTimeZone = Properties.timezone;

			Output.printTrace("Session TZ : " + sessionTimeZone, tracefac, Integer.valueOf(3));

			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DateFormat cellFormat = null;

			// This pattern ends with a numeric zone offset, such as "+0000", which the plain
			// yyyy-MM-dd HH:mm:ss format lacks.
			cellFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

			if (sessionTimeZone != null) {
				TimeZone sessionTZ = TimeZone.getTimeZone(sessionTimeZone);
				df.setTimeZone(sessionTZ);
				cellFormat.setTimeZone(sessionTZ);

			}

			// Script times use "yyyy-MM-dd HH:mm:ss" in the session timezone when one is set,
			// otherwise in the JVM default.
			String startTime = df.format(startDate);
			String endTime = df.format(endDate);

			String startTimeForCellMetrics = null;
			String endTimeForCellMetrics = null;

			// cellFormat used for Cell Metrics
			if (actions.containsKey("storagemetrics")) {

				startTimeForCellMetrics = cellFormat.format(startDate);
				endTimeForCellMetrics = cellFormat.format(endDate);
			}

			Output.printTrace("startTimeForCellMetrics : " + startTimeForCellMetrics + " endTimeForCellMetrics : "
					+ endTimeForCellMetrics, tracefac, Integer.valueOf(3));
			// Both CHM bounds are needed. If either is missing, the strings stay null and
			// collectExtraFiles falls back to the collection's own range.
			String chmosStartTime = null, chmosEndTime = null;
			// If a CHMOS date range is given, use it for chmosStartTime & chmosEndTime
			if (chmosStartDate != null && chmosEndDate != null) {
				chmosStartTime = df.format(chmosStartDate);
				chmosEndTime = df.format(chmosEndDate);

				Output.printTrace("For collecting CHMOS data, startTime : " + chmosStartTime + " endTime : "
						+ chmosEndTime, tracefac, Integer.valueOf(3));
			} else {
				// else, the default date-range of the collection applies
				Output.printTrace("For collecting CHMOS data, startTime : " + startTime + " endTime : " + endTime,
						tracefac, Integer.valueOf(3));
			}

			try {
				collectExtraFiles(hostName, tempDir, startTime, endTime, requestUser, actions, chmosStartTime,
						chmosEndTime, startTimeForCellMetrics, endTimeForCellMetrics, xmlFilterFile);
			} catch (IOException e) {
				extraFilesCollected = true;
				Output.printTrace("IOException in collect extra files", tracefac, Integer.valueOf(1));
			} catch (RuntimeException e) {
				extraFilesCollected = true;
				throw e;
			}
			Output.printTrace("Completed collection of Additional Diagnostic Information...", tracefac, Integer.valueOf(3));
			diaglogs.writeLog("Completed collection of additional diagnostic information...", true);
			extraFilesCollected = true;
		}
	}

	/**
	 * This method is being used as helper method to delete a file. This method
	 * takes two arguments o File object of temp directory which needs to be
	 * deleted completely o File object of zip file to be deleted
	 * 
	 */
	public void deleteIncompleteZip(File tempDir, String tempZipfileName) {

		// Removes the temp directory, the base zip, parts 1 to additionalZipCounter named
		// "<base>_n.zip", and the ".txt" info file. Failed deletions are silent.
		deleteTempFiles(tempDir);
		Output.printTrace("Deleting " + tempZipfileName, tracefac, Integer.valueOf(3));

		File zipFile = new File(tempZipfileName);
		if (zipFile.delete())
			Output.printTrace(tempZipfileName + " deleted successfully.", tracefac, Integer.valueOf(3));

		if (additionalZipCounter > 0) {

			String zipTrimmedName;
			File f;
			// "/r/t/h.123.zip" gives the stem "/r/t/h.123", so part 2 is "/r/t/h.123_2.zip".
			zipTrimmedName = tempZipfileName.replace(".zip", "");
			for (int i = 0; i < additionalZipCounter; i++) {
				f = new File(zipTrimmedName + "_" + (i + 1) + ".zip");
				if (f.delete())
					Output.printTrace(tempZipfileName + " deleted successfully.", tracefac, Integer.valueOf(3));
			}
		}

		Output.printTrace("Deleting " + tempZipfileName + ".txt", tracefac, Integer.valueOf(3));

		File inputFile = new File(tempZipfileName + ".txt");
		if (inputFile.delete())
			Output.printTrace(tempZipfileName + ".txt deleted successfully", tracefac, Integer.valueOf(3));

	}

	/**
	 * This method consolidates all ACFS logs
	 * 
	 */
	public void appendAcfsLog(String destFile, String sourceFile) {

		// Appends sourceFile to destFile line by line, dropping the per-file header lines
		// recognised by the two startsWith checks. The consolidated file is later sorted by
		// sortAcfs.
		BufferedReader source = null;
		BufferedWriter destination = null;

		try {
			source = new BufferedReader(new FileReader(sourceFile));
			destination = new BufferedWriter(new FileWriter(destFile, true));

			String line;
			while ((line = source.readLine()) != null) {
				if ((!line.startsWith("Trace file")) && (!line.startsWith("Oracle Database"))) {
					destination.write(line);
					destination.write("\n");
				}
			}
		} catch (FileNotFoundException e) {
			Output.print("FileNotFoundException encountered in ACFS log file consolidation");
		} catch (IOException e) {
			Output.print("IOException encountered in  ACFS log file consolidation");
		} finally {
			try {
				if (null != source)
					source.close();
				if (null != destination)
					destination.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}



    /**
     * Recognises ACFS utility traces (acfsutil, mkfs, mount, umount, acfsformat, acfsmountvol,
     * acfsdismount). zipFilesForDate zips each one on its own and also merges them into a single
     * sorted acfs_consolidated.trc entry; these files are never trimmed.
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
     * Runs the system sort command on input, writing its output to finalTrcFile, so lines are
     * ordered by their leading text. Failures are only traced; the caller adds the sorted file
     * only if it exists.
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
     * Producer thread. FileList.getFilesForDates puts the stored files matching the range and
     * components into the shared bounded queue, and zipFilesForDate consumes them until this
     * thread has ended and the queue is empty.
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

        /**
         * zipFilesForDate passes eventActionSpecified (run's noCore flag) as noCores, its filters
         * list (the xmlstring entries) as compEntityList, and root (the filter document) as
         * filters.
         */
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

    /**
     * Opens a zip entry carrying the file's modification time. A ZipException, such as a duplicate
     * name, is retried with "_<try>" appended each time, so "a.log" becomes "a.log_1", then
     * "a.log_1_2", then "a.log_1_2_3". After that, or on any IOException, it returns false and the
     * caller skips the copy.
     */
    private static boolean writeNextEntry(FileEntity f,
                                          ZipOutputStream zos, String fileName)
    {
        boolean result = true;
        Integer numTries = 0;

        boolean ret = true;

        while (ret)
        {
            ZipEntry ze = null;
            try
            {
                ze = new ZipEntry(fileName);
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
        // The ".com" rule: in a path with a ".com" directory, or for a directory named "*.com",
        // every ".com" is replaced by "dotcom"; "/opt/site.com/a.log" becomes
        // "/opt/sitedotcom/a.log".
        if (file.matches(".*\\.com" + File.separator + ".*") ||
            (file.matches(".*\\.com$") && new File(file).isDirectory()))
        {
            Output.printTrace("Applying .com rule to " + file, tracefac, 3);
            file = file.replaceAll("\\.com", "dotcom");
            Output.printTrace("New File Name after applied .com rule is " +
                              file, tracefac, 1);
        }


        // Files ending in .com, .bat, .exe or .aspx are never collected; callers compare the
        // result with "DONOTCOLLECT".
        if (file.matches(".*\\.(com|bat|exe|aspx)$"))
        {
            Output.printTrace("TFA will not collect " + file +
                              " due to My Oracle Support restictions", 1);
            return "DONOTCOLLECT";
        }

        // Paths under a "diag" tree keep only the part from the last "/diag/" onward, so
        // "/u01/app/diag/rdbms/x/a.trc" becomes "/diag/rdbms/x/a.trc".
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

                    // Mask originals are applied with replaceAll, so they act as regular
                    // expressions, in the order the mask list holds them.
                    if (file.contains(original))
                    {
                        Output.printTrace("Replacing all occurences of " +
                                          original + " with " + replacement +
                                          " in : " + file, tracefac, 3);
                        file = file.replaceAll(original, replacement);
                    }
                }
            }
        }
        // if Windows, chop the diskname
        if (Properties.isWindows())
        {
            // On Windows the drive part before ":" is dropped, so "C:\x\a.log" keeps "\x\a.log".
            if (file.contains(":"))
                file = file.split(":")[1];
        }


        String fileName = "";
        // The result joins repoName and the path with exactly one separator: "h1" and
        // "/diag/a.trc" give "h1/diag/a.trc".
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
     * Builds "<repo>/<host>.<name>". When subDir is given, the file goes into "<repo>/<subDir>" if
     * that directory exists or can be created; otherwise it falls back to the repository root.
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
            if (d.mkdir())
                dir = subDirPath + File.separator + host + "." + repoName;
            else if (d.exists())
                dir = subDirPath + File.separator + host + "." + repoName;
            // Otherwise collect directly in the repository directory
        }
        return dir;
    }

    /**
     * Writes "<zipName>.txt" with the version, ids, host, dates in the session timezone and the
     * requested components; names from the second map are listed only when the first lacks them.
     * Automatic runs also list each triggering event and record the event strings on the
     * collection entity.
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
                // Only the first metadata map decides. When it carries collectionType "auto",
                // every map is printed as an event; otherwise, or without metadata, the run is
                // described as user initiated.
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

    /**
     * Builds and runs the collectfiles.pl command. Non-CELL nodes pass the CRS home, repository,
     * timezone, action list, user, optional filters, database list and time range. CELL nodes run
     * it only for storage metrics or sundiag. The script's output is traced, and exit codes above
     * 1 are reported as failures.
     */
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
                    else
                        clist.add(cm);
                }
                // If no entry held a "~", the list is kept as it is; if any did, the trimmed
                // entries and the entries without "~" remain. For ["a~1","b"] the result
                // is [a, b].
                comps = (clist.size() > 0 ?  clist : comps );
                // For example, {"rdbms": ["orcl~i1"], "os": null} gives "RDBMS=[orcl],OS". HashMap
                // order decides which key comes first.
                fCompList = fCompList + key.toUpperCase() + "=" + comps + ",";

            } else
                fCompList = fCompList + key.toUpperCase() + ",";
        }
        // Removes only the trailing comma left by the loop.
        fCompList = fCompList.replaceAll(",$", "");
        if(Properties.getInstance().getCRSHome() == null)
            Output.printTrace("CRS home is not set." , tracefac,3);

        String pathToScript =
            Properties.tfaHome + File.separator + "bin" + File.separator +
            "collectfiles.pl";
        Output.printTrace("pathToScript : " + pathToScript, tracefac, 3);
        List<String> exeList = new ArrayList<String>();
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
                // Without a database list the value is "all". Otherwise it is the names without
                // instance parts, each followed by a comma, e.g. "orcl,db2,".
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
            // The CHM range replaces the collection range when both bounds exist. The values are
            // wrapped in literal double quotes.
            if (dateStartRange != null && dateEndRange != null)
            {
                exeList.add("-starttime");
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
                // The CHM list is passed only when this host is not in it, as a comma-terminated
                // list such as "h2,h3,".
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
            // Storage metrics need both cell bounds. Without them only sundiag triggers a run, and
            // with neither, exeList stays empty and nothing runs.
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
                // Error output is merged into standard output, so one reader drains both before
                // waitFor and the script cannot block on a full pipe.
                Process exec = new ProcessBuilder(exeArgs).redirectErrorStream(true).start();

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
                exitValue = exec.waitFor();
                Output.printTrace("Command Exit Value : " + exitValue,
                                  tracefac, 3);

                // Exit codes 0 and 1 are both accepted; only higher codes are printed as failures.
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
     * Applies each mask with a separate "perl -p -i -e s/<original>/<replacement>/g" run on the
     * file, waiting for each before starting the next, so later masks see earlier replacements.
     * Originals and replacements are placed inside the substitution exactly as stored.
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
     * Copies fileName to "<dir>/<base name>" through a channel transfer, masks the copy and
     * returns its path. If the copy fails, the original path is returned.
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
            // The whole file is transferred before masking, so the source stays untouched.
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

    /**
     * Deletes the directory tree; failures are only traced.
     */
    private void deleteTempFiles(File tmpDir)
    {
        try
        {
            Output.printTrace("Deleting temp files...", tracefac, 3);
            FileUtils.deleteDirectory(tmpDir);
        } catch (IOException e)
        {
            Output.printTrace("Exception in deleteTempFiles", tracefac, 1);
        }
    }



	/**
	 * Builds this host's zip. The caller's values arrive as: suffix the uid, dirsFilters the
	 * components, zipInfoMap the actions, propagate the mask flag, isAutoCollection the sanitize
	 * flag, build the requester, threadStart/threadEnd the CHM range, remoteMonitor whether a
	 * requester must be told, masterRequestId that host, eventActionSpecified the no-cores flag,
	 * filters the xmlstring entries, root the filter document, and extraOptions the filter file
	 * path. Returns "SUCCESS" or text starting with "Failed".
	 */
	private String zipFilesForDate(Date fromDate, Date toDate, String suffix, Map<String,List<String>> dirsFilters, Map<String, List<String>> zipInfoMap, String tagForZip, boolean trim, boolean propagate, boolean isAutoCollection, String build, Date threadStart, Date threadEnd, boolean updateEndDate, boolean collectExtra, boolean collectAllDirs, List<String> collectAllDirList, boolean isAdhocActionSpecified, boolean remoteMonitor,String masterRequestId, boolean eventActionSpecified, List<ComponentEntity> filters, Document root, String extraOptions) throws Exception {
		long start = System.currentTimeMillis() / 1000;

		List<String> dirsToCollectAllFiles = null;
		String repoDir = RepositoryManager.getInstance().getDirectory();
		// Zip path "<repo>/<tag>/<replaced host>.<zip>". target then moves with each split, while
		// targetName stays on this base path.
		target = getTargetName(replacedHostName, zipFileShortName, tagForZip);
		targetName = target;
		this.tagForZip =  tagForZip;
		additionalZipShortName = zipFileShortName.replace(".zip", "");
	
		Output.printTrace("Target zip : " + target, tracefac, 3);

		// Setting up temp directory in repository
		String tempDir = repoDir + File.separator + "temp_" + replacedHostName + collectionId;
		File temp = new File(tempDir);
		// A temp directory left by an earlier run with the same host and id is removed first.
		if (temp.exists()) {
			deleteTempFiles(temp);
		}
		
		if (!isManualCollection) {
			diaglogs.writeLog("Collection Name : " + target, true); 
		}		
		// Subdirectories: collections receives masked copies, trimmedFiles the trimmed versions,
		// and others is zipped as a whole near the end.
		File diagcols = new File(tempDir + File.separator + "collections");
		
		File trimmedFilesDir = new File(tempDir + File.separator + "trimmedFiles");
                
        String otherFilesPath = tempDir + File.separator + "others";
		File otherFilesDir = new File(otherFilesPath);

		collEntity.setTempFile(tempDir);
		collEntity.store();
		
		try {
			temp.mkdir();
			diagcols.mkdir();

			String baseRepDir = diagcols.getAbsolutePath();
			
			trimmedFilesDir.mkdir();
			otherFilesDir.mkdir();
			
			Output.printTrace("Setting 1711 perms for : "+tempDir, tracefac, 3);
			FileHelper.changePermission("1711", tempDir);

			// The local ZipEntity takes the requester's uid when one was given, so both nodes
			// refer to the same uuid.
			ZipEntity ze = new ZipEntity(target, replacedHostName + "." + zipFileShortName, myHostName, fromDate, toDate );
			ze.setEvents(callingAction.getMetadata());
			if ( suffix != null ) ze.changeUuid(suffix);
			
			ZipEntityDA zipEntityDA = new ZipEntityDA();
			zipEntityDA.pIdx.put(ze);
			
			try {
				// The info file is written before the zip stream opens. A failure here is only
				// logged, and the zip is still built.
				writeZipInfo(target, ze, zipFileShortName, dirsFilters, zipInfoMap);
			}catch(IOException i) {
				Output.print("IOException encountered while creating zip metadata file : " + i.getMessage());
			}
			
			out = new ZipOutputStream(new FileOutputStream(target));
	
			// A range ending in the future is capped at the current time.
			if (toDate.after(Calendar.getInstance().getTime())) {
				toDate = Calendar.getInstance().getTime();
			}
			// Extra files are collected in parallel; that thread writes into tempDir while the
			// main loop zips.
			if (collectExtra) {
				CollectFilesThread cft = new CollectFilesThread(myHostName, tempDir, fromDate, toDate, build, zipInfoMap , threadStart, threadEnd, extraOptions);
				Thread t = new Thread(Thread.currentThread().getThreadGroup(), cft, "CollectFiles_" + collectionId);
				t.start();
			}
	
			// check if inventory is still running, if so wait for it to complete before proceeding
			InventoryRunDA invdrunDA = new InventoryRunDA();
			InventoryRun invRun = invdrunDA.pIdx.get(myHostName);
			if (invRun != null && invRun.isRunning()) {
				diaglogs.writeLog("Scanning of files for Collection in progress...", true);
				
				// Re-reads the inventory run every five seconds while its status is RUNNING. An
				// interrupt ends the wait and reaches the cleanup in the outer catch.
				while(invRun.getStatus().equalsIgnoreCase("RUNNING")) {
					Output.printTrace("Inside Diagcollection, waiting for inventory to complete", tracefac, 3);
					try {
						Thread.sleep(5000);
						invRun = invdrunDA.pIdx.get(myHostName);
					}catch(InterruptedException ie){
						Output.printTrace("DiagCollection : InterruptedException in sleep thread while waiting to check invrun status", tracefac, 3);
						throw ie;
					}
				}
				Output.printTrace("Out of while loop, run inventory completed...", tracefac, 3);
			}
			// A serving node tells the requester that inventory has finished.
			if (remoteMonitor) {
				String stat = "Finished Inventory";
				String msg = myHostName + ":remotediagmonitor:" + collectionId + ":" + stat;
				sendRequestToMaster(msg, masterRequestId);
			}
			// With -since or -updateendtime, the end moves to the moment inventory finished.
			if (updateEndDate) {
				toDate = Calendar.getInstance().getTime();
				LogFile.writeLog("Updating endDate after inventory : "+ toDate);
			}
	
			//get session timezone
			String tzName = Properties.timezone;
	
			Output.printTrace("Session TZ : "+ tzName, tracefac, 3);
			if ( tzName != null ) {
				DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
				dateFormat.setTimeZone(TimeZone.getTimeZone(tzName));
				String formattedFrom = dateFormat.format(fromDate);
				String formattedTo = dateFormat.format(toDate);
						
				Output.printTrace("startDate: "+ formattedFrom + " endDate: "+ formattedTo, tracefac, 3);
				diaglogs.writeLog("Getting list of files satisfying time range [" + formattedFrom + ", " + formattedTo + "]",true); 
			} else {
				diaglogs.writeLog("Getting list of files satisfying time range [" + fromDate + ", " + toDate + "]",true); 
			}
	
			// Every file in the bucket directory is zipped and the directory is then deleted, so
			// its contents are collected only once.
			File bucketDir = new File(Properties.tfaHome + File.separator + "diagnostics_to_collect");
			if ((Properties.installType.equals("GI") || Properties.installType.equals("DB")) && (Properties.getOracleBase()!=null)) {
				// GI and DB installs keep the bucket directory under ORACLE_BASE
				bucketDir = new File(Properties.getOracleBase() + File.separator + "tfa" 
						+ File.separator + myHostName + File.separator + "diagnostics_to_collect");
			}
			if (bucketDir.exists() && bucketDir.list().length > 0) {
				Output.printTrace("Adding all files from bucket directory : "+ bucketDir.getAbsolutePath() +" to zip...", tracefac, 3);
				BufferedWriter writerFiles = null;
				try {
					writerFiles = new BufferedWriter(new FileWriter(target+".txt", true));
					// The .txt info file records where the bucket files came from, before they are
					// added.
					writerFiles.write("\nBucket Directory: " + replacedHostName + File.separator + bucketDir.getAbsolutePath() + "\n");
					writerFiles.write("\n");
				} finally {
					if (null != writerFiles) {
						writerFiles.close();
					}
				}
				addAllFilesInDirectoryToZip(bucketDir, build, temp, replacedHostName, baseRepDir);
				deleteAllFilesFromBucketDirectory(bucketDir);
			} else {
				Output.printTrace("No Files in Bucket directory", tracefac, 3);
			}
	
			// -collectalldirs adds every file under the directories marked collect-all for the
			// requested components.
			if (collectAllDirs) {
				dirsToCollectAllFiles = TFADirectoryManager.getDirectoriesWithCollectAll(dirsFilters);
				Output.printTrace("dirsToCollectAllFiles : "+dirsToCollectAllFiles, tracefac, 3);
				for (String path : dirsToCollectAllFiles) {
					if (new File(path).exists()) {
						Output.printTrace("Adding all files from " + path + " to zip...", tracefac, 3);
						BufferedWriter writerFiles = null;
						try {
							writerFiles = new BufferedWriter(new FileWriter(target+".txt", true));
							writerFiles.write("\n" + replacedHostName + File.separator + new File(path).getAbsolutePath() + "\n");
							writerFiles.write("\n");
						} finally {
							if (null != writerFiles) {
								writerFiles.close();
							}
						}
						addAllFilesInDirectoryToZip(new File(path), build, temp, replacedHostName, baseRepDir);
					}
				}
			}

			// Each -collectdir directory that exists is zipped in full and noted in the .txt info
			// file.
			if (isAdhocActionSpecified) {
				List<String> btnList = collectAllDirList;
				Output.printTrace("collectalldirs : " + btnList, tracefac, 3);
				for (String dir : btnList) {
					if (new File(dir).exists()) {
						Output.printTrace("Adding all files from " + dir + " to zip...", tracefac, 3);
						BufferedWriter writerFiles = null;
						try {
							writerFiles = new BufferedWriter(new FileWriter(target+".txt", true));
							writerFiles.write("\n" + replacedHostName + File.separator + new File(dir).getAbsolutePath() + "\n");
							writerFiles.write("\n");
						} finally {
							if (null != writerFiles) {
								writerFiles.close();
							}
						}
						addAllFilesInDirectoryToZip(new File(dir), build, temp, replacedHostName, baseRepDir);
					}
				}
			}

			// Start identifying files in a separate thread
			diaglogs.writeLog("Starting Thread to identify stored files to collect", false);
			// The capacity of 20,000 bounds how many records can wait between the producer and
			// this zipping loop.
			LinkedBlockingQueue<FileEntity> queue = new LinkedBlockingQueue<FileEntity>(20000);
	
			Runnable r1 = new IdentifyFilesToCollect(queue, fromDate, toDate, dirsFilters, collectAllDirs, build, isManualCollection, temp, eventActionSpecified, filters, root);
			Thread t1 = new Thread(Thread.currentThread().getThreadGroup(), r1, "Identifyfiles_" + collectionId);
			t1.start();
	
			FileInputStream in = null;
			// An inventory XML of the zipped files is written to a temp file with a random name
			// and added to the zip at the end.
			String filePathOfXML = tempDir + File.separator + GenerateUUID.getUUID();
			File inventoryXml = new File(filePathOfXML);
			String trimmedFileInZip = null;
			int trimmedFiles = 0;
			String prunedFileName = null;
			String acfsConsolidatedFile = null;
			int numberOfFiles = 0;
			long sizeOfFilesInRange = 0;
			long trimSavings = 0;
			Set<String> dirStructureEntries = new HashSet<String>();
			String fileInZip = null;
			FileInputStream anotherIn = null;
			
			Set<String> reInventoryDirs = new HashSet<String>();
			FileWriter inventoryFile = null;
			BufferedWriter writer = null;
			try {
				inventoryFile = new FileWriter(filePathOfXML);
				writer = new BufferedWriter(inventoryFile);
				// The <files> document is opened here and closed after the queue and re-inventory
				// loops; it records the timezones in use next to the file entries.
				writer.write("<files>" + "\n");
				String filesTZ = TimeZoneUtil.getCRSTimeZone();;  
				
				if ( filesTZ != null){ 
					writer.write( "<CRS_TZ>" + filesTZ + "</CRS_TZ>\n" );
				}
				if ( tzName != null ){ 
					writer.write( "<session_TZ>" + tzName + "</session_TZ>\n" );
				}
				writer.write( "<system_TZ>" + TimeZone.getDefault().getDisplayName() + "</system_TZ>\n" );
				FileEntity taskPop = null;
				//
				// Drain the queue until the identifying thread has finished
				//
				if (t1.isAlive()) {
					Output.printTrace("iidentifyFiles is Alive : ", tracefac, 3);
					Output.printTrace("Size of Queue : "+queue.size(), tracefac, 3);
				}
				// The one-second poll lets the loop notice that the producer has ended even when
				// no record arrives.
				while (t1.isAlive() || !queue.isEmpty()) {
					try {
					    taskPop = queue.poll(1, TimeUnit.SECONDS);
	
						// A null poll only re-checks the loop condition, and records with a stored
						// size of 0 are never zipped.
						if (taskPop == null || (taskPop != null && taskPop.getFileSize()==0)) {
							continue; // could be ZERO length
						}
						boolean fileMatchesPattern = false;
						if (pattern!=null && pattern.size() > 0) {
							fileMatchesPattern = isFileMatchingPattern(taskPop);
						}
						// with a pattern given, skip files that do not match it
						if (pattern!=null && pattern.size() > 0  && !fileMatchesPattern ){
                                                     continue;
                                                }
                                                
						// Checked before each file. A full repository deletes the partial zip, its
						// parts and the temp files, and ends the collection with a Failed result.
						if (!RepositoryManager.getInstance().isRepositoryOpen()) {
							Output.print("Cannot complete diagcollection due to insufficient space in repository" );
							deleteIncompleteZip(temp, target);
							return "Failed Repository is full and closed in node " + myHostName;
						}
									
						// CRS file shorter on disk than inventoried: re-inventory its directory later
						if ((taskPop.getComponent().equalsIgnoreCase("CRS")) && (new File(taskPop.getFileName()).length() < taskPop.getFileSize())){
							// The directory is re-inventoried after the queue is drained, and its
							// files whose dates overlap the range are written then.
							reInventoryDirs.add(taskPop.getBaseDirectory());
							continue;
						}
						
						// record the file in the inventory xml
						String xml = taskPop.dumpXML();
						// Only files that reach this point count towards numberOfFiles and
						// sizeOfFilesInRange; the size added is the stored size, not the trimmed
						// one.
						writer.write(xml);
						numberOfFiles++;
						sizeOfFilesInRange = sizeOfFilesInRange + taskPop.getFileSize();
						
						long start1 = System.currentTimeMillis() / 1000;
						Output.printTrace("Zipping File: " + taskPop.getFileName(), tracefac, 4);
						// A progress line every 100 files.
						if ( (numberOfFiles % 100) == 0 ){ 
							diaglogs.writeLog(replacedHostName + ": Zipped "+ numberOfFiles+ " Files so Far",false ); 
						}
	
						boolean isAcfsConsolidationFile = isAcfsConsolidationFile(taskPop);
						boolean isExcessive = false;
						boolean isTrimmed = false;
						
						if (!isAcfsConsolidationFile){
							// ACFS consolidation files are never tested for trimming.
							isExcessive = taskPop.isExcessive(fromDate, toDate);     
						}   
									
						anotherIn = null;
						boolean maskingDone = false;
						String maskedFileName = null;
						fileInZip = taskPop.getFileName();
										
						if (taskPop.fileExists()) {
							// Entry name from getFileName. Excluded types produce no zip output,
							// though they still count towards the totals above.
							String filePathForZip = getFileName(taskPop.getFileName(),replacedHostName);
							if(filePathForZip != "DONOTCOLLECT"){
									
								// Trimming needs three things: the file must be excessive for the
								// range, trimming must be on globally, and -notrim must be absent.
								// The trimmed copy replaces the source only if it exists.
								if(isExcessive && Global.isTrimmingOn() && trim){
									Output.printTrace("***File Is Excessive *** " + taskPop.getFileName() + " " + taskPop.getFileSize(), tracefac, 3);
									trimmedFiles++;
									FileEntity tFile = taskPop.createTrimmedFile(fromDate, toDate, trimmedFilesDir, isManualCollection);
									if ( tFile != null ) {
										trimmedFileInZip = tFile.getFileName();
										File tf = new File(trimmedFileInZip);
										if (tf.exists()) {
											isTrimmed = true;
											fileInZip = trimmedFileInZip;
											Output.printTrace("ISTRIMMED: " + isTrimmed + " FILEINZIP: "+ fileInZip, tracefac, 3);
										}
									}
								}
		
								if(isTrimmed) {
									diaglogs.writeLog("Trimming file : " + filePathForZip + " with original file size : " + numberFormat((long)taskPop.getFileSize(),0), false);
								}
		
								// The rollover check happens before the entry is opened.
								splitZip();
								if(Global.maskingOn){
									maskedFileName = maskStringsInFile(fileInZip, baseRepDir);
									anotherIn = new FileInputStream(maskedFileName);
									maskingDone = true;
								} else 	{
									anotherIn = new FileInputStream(fileInZip);
								}
										
								// The base directory of every zipped file is listed in the .txt
								// info file under "Directory Structure".
								dirStructureEntries.add(getFileName(taskPop.getBaseDirectory(), replacedHostName));
								if ( anotherIn != null ){
									// The data is copied only if the entry could be opened;
									// closeEntry below runs either way.
									if ( writeNextEntry(taskPop, out, filePathForZip) )
										IOUtils.copy(anotherIn, out);
									// ACFS traces are also appended, masked copy when masking is
									// on, to acfs_consolidated.trc. Its zip entry sits next to the
									// first such trace, under prunedFileName.
									if ( isAcfsConsolidationFile) {
										int i = filePathForZip.lastIndexOf(File.separator);
										if (acfsConsolidatedFile == null ) {
											acfsConsolidatedFile = baseRepDir + File.separator + "acfs_consolidated.trc";
											Output.printTrace("acfs_consolidated: "+ acfsConsolidatedFile, tracefac, 3);
										}	
										if (prunedFileName == null ){
											prunedFileName = filePathForZip.substring(0, i) + File.separator + "acfs_consolidated.trc";
											Output.printTrace("acfs_prunedFileName: "+ prunedFileName, tracefac, 3);
										}
										if ( acfsConsolidatedFile != null ){
											if (maskingDone){
												appendAcfsLog(acfsConsolidatedFile, maskedFileName);
											} else {
												appendAcfsLog(acfsConsolidatedFile, taskPop.getFileName());
											}
										}                               
									}
									// Savings are the original length minus the trimmed length,
									// and the trimmed copy is deleted at once.
									if ( trimmedFileInZip != null ) {
										File f1 = new File(trimmedFileInZip);
										trimSavings = trimSavings + (new File(taskPop.getFileName()).length() - f1.length());
										f1.delete();
										trimmedFileInZip = null;
									}
		
									out.closeEntry();
									try {
										if ( anotherIn != null ) anotherIn.close();
									} catch (IOException e) {
									}
								}
							}
						}
	
						long end1 = System.currentTimeMillis() / 1000;
						Output.printTrace("Time taken to zip in seconds : " + (end1 - start1), tracefac, 4);
						
						// collect the matching .trm file of a .trc file when enabled
						if(Global.collectTrm && FilenameUtils.getExtension(taskPop.getFileName()).equalsIgnoreCase("trc")){
							// When Global.collectTrm is set, a matching .trm file is added through
							// writeToZip: masked when masking is on, but not trimmed.
							String trmFileName = taskPop.getFileName().replace(".trc",".trm");
							File trmFile = new File(trmFileName);
							if (trmFile.exists()) {
								writeToZip(trmFileName, baseRepDir);
							}
						} 						
	                    } catch (ZipException zipEx ) {
						    // A failure on one file skips only that file. Only an
						    // InterruptedException leaves the loop.
						    if (anotherIn != null) {
						        anotherIn.close();
						    }
						    Output.printTrace("ZipException: " +zipEx.getMessage() + " Failed to zip file: " + taskPop.getFileName(), tracefac, 3);
					    } catch (InterruptedException e) {
							if (anotherIn!=null) anotherIn.close();
							Output.printTrace("Collection Interrupted...", tracefac, 1);
							throw e;
						} catch (Exception e) {
							if (anotherIn!=null) anotherIn.close();
							Output.printTrace("Exception: " +e.getMessage() + " Failed to zip file: " + taskPop.getFileName(), tracefac, 3);
						}
					}
					// stopcollection interrupts the thread; a copy in progress runs on to its end, so the stop
					// is taken here, before the repository or the database is written (an interrupted thread
					// would invalidate the database environment)
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}

					// Files in directories with shrunk CRS files are checked against the range
					// again, added to the inventory XML and zipped with writeToZip.
					if (reInventoryDirs.size() > 0){
						for(String dirPath: reInventoryDirs) {
							Output.printTrace("reInventoryDirs dirPath: " + dirPath, tracefac, 3);
							TFAInventoryManager dInventory = new TFAInventoryManager();
							IOFileFilter engineFilter = dInventory.inventoryByDirectory(dirPath, true);
							Iterator<File> it = FileUtils.iterateFiles(new File(dirPath), engineFilter, TrueFileFilter.INSTANCE); 
										
							while( it.hasNext() ){ 
								try{
									File thisFile = it.next();
									FileEntityDA fdao = new FileEntityDA();
									FileEntity fileE = fdao.pIdx.get(thisFile.getAbsolutePath());
									if (fileE.doesFileContainDates(fromDate, toDate)) {
										fileInZip = fileE.getFileName();
										Output.printTrace("Collecting file: " + fileInZip, tracefac, 3);
													
										String xml = fileE.dumpXML();
										writer.write(xml);
										writeToZip(fileInZip, baseRepDir);
									} 
								} catch (ZipException zipEx ) {
									if (anotherIn != null) 				{
										anotherIn.close();
									}
									Output.printTrace("ZipException: " +zipEx.getMessage() + " Failed to zip file: " + fileInZip, tracefac, 3);
								}catch (Exception e) {
									if (anotherIn!=null) anotherIn.close();
									e.printStackTrace();
								}
							}
						}
					}
	
					// The XML is closed before it is zipped, so its content is complete on disk.
					writer.write("</files>");
					writer.close();
					inventoryFile.close();
					// Rollover check before the trailing entries below.
					splitZip();
					// The consolidated ACFS trace is sorted and added under prunedFileName, next
					// to the first ACFS trace found.
					if ( acfsConsolidatedFile != null ){
						if ( new File(acfsConsolidatedFile).exists() ) {
							if ( prunedFileName != null ){
								out.putNextEntry(new ZipEntry(prunedFileName));								
								String sortedConsolidateAcfsLog = baseRepDir + File.separator + "acfs_sorted.trc";
								sortAcfs(acfsConsolidatedFile, sortedConsolidateAcfsLog);
								if ( new File(sortedConsolidateAcfsLog).exists() ){
									FileInputStream sortedIn = new FileInputStream(sortedConsolidateAcfsLog);
									IOUtils.copy(sortedIn, out);
									out.closeEntry();
									sortedIn.close();
								}
							}
						}
					}

					Files.walk(otherFilesDir.toPath()).filter(p -> p.toFile().isFile()).map(p -> p.toString()).forEach(otherFileName -> {
						try {
							
							// The temp prefix is removed from the entry path, so
							// "<tempDir>/others/x/a.log" ends up as "h1/x/a.log".
							String filePathForZip = getFileName(otherFileName, replacedHostName).replace(otherFilesPath, "");
							Output.printTrace("Adding file from other dir to zip - " + filePathForZip, 3);
							out.putNextEntry(new ZipEntry(filePathForZip));
							FileInputStream inStream = new FileInputStream(otherFileName);
							IOUtils.copy(inStream, out);
							out.closeEntry();
							inStream.close();
						}
						catch(Exception e) {
							Output.printTrace("Failed to add other file to collection zip - " + otherFileName, 1);
						}

					});
					
					// Collect all files of the directories marked for full collection whose component was requested
					if(Global.isCollectAllDirsByFile()) {
						// Directories configured for full collection by file are added when their
						// component was requested.
						for(CollectAllDirectoryByFile colAllDirByFile:CollectAllDirectories.getInstance().getExclusionDirectories()) {
							if(dirsFilters.containsKey(colAllDirByFile.getComponent().toLowerCase())) {
								Output.printTrace("Collecting all files from directory: " + colAllDirByFile.getDirectory() + " with component: "+colAllDirByFile.getComponent() , tracefac, 3);
								addNoExclusionsDirectoryToZip(colAllDirByFile, build, temp, replacedHostName, baseRepDir, root);
							}
						}
					}
					
					if ( Global.maskingOn ) {
						String maskedInventoryFileName = maskStringsInFile(filePathOfXML, baseRepDir);
						in = new FileInputStream(maskedInventoryFileName);
					} else {
						in = new FileInputStream(filePathOfXML);
					}
										
					// The inventory XML is added as "<host>.zip_inventory.xml" at the top level.
					out.putNextEntry(new ZipEntry(replacedHostName + ".zip" + "_inventory.xml"));
					IOUtils.copy(in, out);
					out.closeEntry();
					
					in.close();
					inventoryXml.delete();				
	
					// Everything after the inventory XML runs only while the repository is open;
					// otherwise the partial zip is removed and the result is Failed.
					if (RepositoryManager.getInstance().isRepositoryOpen()) {
						BufferedWriter writerFiles = new BufferedWriter(new FileWriter(targetName+".txt", true));
						writerFiles.write("\nDirectory Structure in zip file : \n");
						writerFiles.write(replacedHostName + File.separator + "\n");
						for (String dirName : dirStructureEntries) {
							writerFiles.write(dirName + "\n");
						}
	
						writerFiles.write("\nTo check full contents of the zip file, Please run \"unzip -l <zipfile>\"");
						writerFiles.close();
								
						// ADR incidents are added only when components were requested.
						if (dirsFilters!=null && dirsFilters.size()> 0) {
							Output.printTrace("Adding ADR incident files to zip ", tracefac, 3);
							diaglogs.writeLog("Collecting ADR incident files...", true);					
							addAdrIncidentFilesToZip(dirsFilters, fromDate, toDate, replacedHostName, baseRepDir);
						}

						Output.printTrace("Adding zip info file to " + targetName, tracefac, 3);
						addZipInfoFileToZip(targetName);
						
						Output.printTrace("Adding TFA dummy file to zip " + targetName, tracefac, 3);
						String dummyFileName = tempDir + File.separator + "TFA.txt";
						File dummyFile = new File(dummyFileName);
						// TFA.txt marks the zip as a collection. If a file with that name already
						// exists in tempDir, it is kept and not added.
						if(!dummyFile.exists()) {
							BufferedWriter dummyWriter = new BufferedWriter(new FileWriter(dummyFileName));
							dummyWriter.write("This is a TFA collection.\n");
							dummyWriter.close();
							addTFADummyFileToZip(dummyFileName);
							dummyFile.delete();
						} else {
							Output.printTrace("TFA.txt already exists in " + tempDir, 1);
							diaglogs.writeLog("WARNING : TFA.txt already exists", true);
						}
								
						if(collectExtra) {
							Output.printTrace("Checking if extra files is collected or not : " + extraFilesCollected, tracefac, 3);
							// Waits for the extra-files thread, polling every five seconds. An
							// interrupt here ends the collection through the outer catch.
							if(!extraFilesCollected) {
								diaglogs.writeLog("Waiting for collection of additional diagnostic information", false);
							}
							while(!extraFilesCollected) {
								Output.printTrace("Collection of additional diagnostic information is not completed...sleeping for 5 seconds", tracefac, 3);
								Thread.sleep(5000);
							}
							Output.printTrace("Collection of additional diagnostic information is completed...", tracefac, 3);

							Output.printTrace("Adding additional diagnostic information to zip...", tracefac, 3);
							
							// The repository is checked again after the wait, before the extra
							// files are added.
							if (!RepositoryManager.getInstance().isRepositoryOpen()) {
								Output.print("Could not collect extra files due to insufficient space in repository");
								deleteIncompleteZip(temp, targetName);
								return "Failed Repository is full and closed in node " + myHostName;
							}
							addExtraFilesToZip(tempDir, replacedHostName);
						}
								
						diaglogs.writeLog("Completed Zipping of all files", false);
						
						diaglogs.writeLog("Finalizing the Collection Zip File", false);
						// The last part is closed before its size is measured.
						out.close();
						diaglogs.writeLog("Finished Finalizing the Collection Zip File", false);
						
						diaglogs.writeLog("Total Number of Files checked : " + FileList.fileCount, false);
						diaglogs.writeLog("Total Size of all Files Checked : " + numberFormat(FileList.totalFileSize,0),false);
						diaglogs.writeLog("Number of files containing required range : " + numberOfFiles, false);
						diaglogs.writeLog("Total Size of Files containing required range : " + numberFormat(sizeOfFilesInRange,0), false);
						diaglogs.writeLog("Number of files trimmed : " + trimmedFiles, false);
                                                
						// Records the last part's size and adds its entry sizes to the totals;
						// earlier parts were counted when splitZip closed them.
						addZipSize();
                                                
						Output.printTrace("Total Size of data prior to zip : " + totalSizeOfFilesBeforeZip,tracefac, 3);
						Output.printTrace("Zip file size : " + zipFileSize, tracefac, 3);
						Long timeTaken = (System.currentTimeMillis() / 1000) - start; 
						Output.printTrace("Total time taken : " + timeTaken, tracefac, 3);
						diaglogs.writeLog("Total Size of data prior to zip : " +	numberFormat(totalSizeOfFilesBeforeZip,0), false);
						
						diaglogs.writeLog("Saved " + numberFormat(trimSavings,0) + " by trimming files", false);
								
						String finalFilesize = numberFormat(zipFileSize,0);
						diaglogs.writeLog("Zip file size : " +  finalFilesize , false);
						timeTaken = (System.currentTimeMillis() / 1000) - start;
						diaglogs.writeLog("Total time taken : " + timeTaken + "s", false);
						diaglogs.writeLog("Completed Local Collection", true);
						// run() uses this for the summary line.
						localSummary = finalFilesize+"!"+timeTaken+"s";
						
						if (remoteMonitor) {
							String str = "Zip file size " + finalFilesize;
							String msg = myHostName + ":remotediagmonitor:" + collectionId + ":" + str;
							sendRequestToMaster(msg, masterRequestId);

							str = "Total time taken " + timeTaken + "s";
							msg = myHostName + ":remotediagmonitor:" + collectionId + ":" + str;
							sendRequestToMaster(msg, masterRequestId);
						}
								
						// Sizes are stored in kB, after dividing by 1000.
						collEntity.setFilesInRange(numberOfFiles);
						collEntity.setSizeOfFilesInRange(sizeOfFilesInRange/1000);
						collEntity.setNumTrimmedFiles(trimmedFiles);
						collEntity.setTrimSavings(trimSavings/1000);
										
						// Extra size is whatever was zipped beyond the in-range files after
						// trimming: 500 MB before zip, 400 MB in range and 50 MB saved give 500 -
						// 350 = 150 MB.
						long sizeOfExtra = totalSizeOfFilesBeforeZip - (sizeOfFilesInRange - trimSavings);					
						collEntity.setSizeOfExtraFiles(sizeOfExtra/1000);
						
						collEntity.setSizeOfFilesBeforeZip(totalSizeOfFilesBeforeZip/1000);
						collEntity.setZipFileSize(zipFileSize/1000);
						collEntity.setCollectionTime((long)timeTaken);
						collEntity.store();
						     
						try{
							diaglogs.writeLog("Cleaning up temporary files", false);
							Output.printTrace("Deleting temp files and Directory...", tracefac, 3);
							FileUtils.deleteDirectory(temp);
							diaglogs.writeLog("Finished Cleaning up temporary files", false);
							// A failure to remove the temp directory still counts as success.
							return "SUCCESS";
						} catch (IOException ex) {
							Output.print("Failure deleting temp directory.");
							return "SUCCESS";
						}				
					} else {
						Output.print("Cannot complete diagcollection due to insufficient space in repository");
						deleteIncompleteZip(temp, targetName);
						return "Failed Repository is full and closed in node " + myHostName;
					}				
				} catch(InterruptedException e){
					throw e;
				} catch(IOException e){
					throw e;
				} catch(Exception e){
					throw e;
				} finally {
					if (null != in) in.close();
					if (null != anotherIn) anotherIn.close();
					if (null != inventoryFile) inventoryFile.close();
					if (null != writer) writer.close();
				}
		} catch(InterruptedException e){
			// Interruption removes the partial output and propagates, so run() marks the action
			// INTERRUPTED.
			Output.print("Cannot complete diagcollection due to interruption." );
			deleteIncompleteZip(temp, targetName);
			throw e;
		} catch(IOException e){
			Output.print("Cannot complete diagcollection due to IOException in execution of Thread. " + e.getMessage());
			// I/O failures remove the partial output and return a Failed result instead of
			// throwing.
			deleteIncompleteZip(temp, targetName);
			return "Failed IOException in Execution";
		} catch(Exception e){
			e.printStackTrace();
			Output.print("Cannot complete diagcollection due to exception in execution of Thread. " + e.getMessage());
			deleteIncompleteZip(temp, targetName);
			return "Failed Exception in Execution";
		}
	}


	
	/**
	 * Unit suffixes indexed by numberFormat's pos, from kB up to TB.
	 */
	private static String[] units = {"kB", "MB", "GB", "TB"};
	
	// Formats a byte count with the smallest unit that keeps the value below 1000.
	private String numberFormat(double b, int pos) {
	    // Truncates to tenths of the next unit: the long cast and integer division by 100 drop
	    // digits before dividing by 10.0. 1,234,567 bytes gives 1234.5, which is at least 1000, so
	    // it recurses to 1.2 MB. Values above 9.99 lose the decimal (45,600 gives "45kB"), and
	    // whole values print without one (5,000 gives "5kB").
	    b = (long) b / 100 / 10.0;
	    boolean oneDecimalZero = ((b*10)%10 == 0);
	    return b < 1000 ? ((b > 99.9 || oneDecimalZero
	            || (!oneDecimalZero && b > 9.99) ? (int) b * 10 / 10 : (b +""))+units[pos]) : numberFormat(b,pos+1);
	}
	
	// Builds the diagcollect arguments and sends the collection request to a remote node.
	private void remoteZips(Date dateStart, Date dateEnd, Map<String, List<String>> collect, Map<String, List<String>> action, String node, Set<String> nodelist, boolean maxSize, String tagName, boolean trim, boolean sanitize, boolean maskString, 
			String user, String logId, boolean updateEndTime, boolean extra,
			boolean allDirs, boolean needSpecialDirs, List<String> specialDirs, String uid, String subdir, boolean nocores, Document metaDoc, String xmlFilters)
	{
		// Turns the parsed options back into diagcollect flags for one node and sends "<this
		// host>:startdiagcollection: <flags> -uid <uid>[ -auto]:<subdir>", where subdir is the
		// collection id. Dates go out as MM.dd.yyyy.HH.mm and nodes joined with "_", the forms
		// run() parses. -timezone comes first so that -s and -e can be compared against it. No
		// reply is read.
		EntityCursor<FileEntity> cur =  null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy.HH.mm");
		StringBuilder tmp = null;

		String args = "";

		args += " -timezone " + Properties.timezone;

		String nodeList  = null;
		if(nodelist != null)
		{
			for(String s: nodelist)
			{
				if(nodeList == null) {
					nodeList = s;
				} else {
					nodeList += "_"+s;
				}   
			}
			args += " -nodelist " +nodeList;
		}

		if(dateStart != null) {
			tmp = new StringBuilder(sdf.format(dateStart));
			args += " -s " +tmp;
		}

		if(dateEnd != null) {
			tmp = new StringBuilder(sdf.format(dateEnd));
			args += " -e " +tmp ;
		}

		if(updateEndTime) {
			args += " -updateendtime";
		}

		if(zipFileShortName != null)
		{
			args += " -z " + zipFileShortName;
		}

		if(tagName != null) {
			args += " -tag " + tagName;
		}
		
		if (xmlFilters != null && !xmlFilters.trim().isEmpty()) {
		    args += " -xmlfilters " + xmlFilters;
		}
		
		if(logId != null)
		{
			args += " -logid " + logId;
		}
		
		// The patterns go out as a single comma-joined token, which the receiving side splits
		// again.
		if(pattern != null)
		{
			String patternStr = "";
			for(String p: pattern)
			{
				patternStr += "," + p;
			}
			args += " -pattern " + patternStr;
		}
		
		if(allDirs) {
			args += " -collectalldirs";
		}
		
		if(needSpecialDirs) {
			String specialDirStr = "";			
			if (specialDirs != null && specialDirs.size() > 0) {
				for (String s : specialDirs) {
					specialDirStr += s + ",";
				}
				args += " -collectdir " + specialDirStr;
			}
		}

        if(!extra)
        {
            args = args +" -noextra";
        }
        if(nocores)
        {
            args = args +" -nocores";
        }
		
		// Components go out as "-<key> v1,v2," or as a bare "-<key>" when every value is wanted.
		if (collect.size() > 0)        {
			for (String key : collect.keySet())  {
				
				String keyStr = "";
				
				if (collect.get(key) != null)            {
					for (String value : collect.get(key)) {
						keyStr += value + ",";
					}
					args += " -" + key + " " + keyStr;
				}
				else {
					args += " -" + key;
				}
			}
		}
		
		// Components already passed as collections are not repeated as actions.
		if (action.size() > 0)        {
			// Action-only keys follow the same form.
			for (String key : action.keySet())  {
				String keyStr = "";
				if(!collect.containsKey(key)) {
					if (action.get(key) != null)            {
						for (String value : action.get(key)) {
							keyStr += value + ",";
						}
						args += " -" + key + " " + keyStr;
					} else {
						args += " -" + key;
					}
				}
			}                   
		}
		
		if(maxSize)
		{
			args += " -copy" ;
		}

		if(!trim)
		{
			args += " -notrim" ;
		}
		
		if(sanitize)
		{
			args += " -sanitize" ;
		}

		if(maskString)
		{
			args += " -mask" ;
		}
		
		// The CHM list is attached to the first node not in it, and getRemoteCHM is then cleared
		// so that other nodes do not receive it.
		if(getRemoteCHM)
		{
			String chmList = "";
			if( chmNodelist.size() >0 && !chmNodelist.contains(node))
			{
				for(String s: chmNodelist)
				{
					chmList += s + ",";
				}
				args += " -chmNodelist " + chmList;
				getRemoteCHM = false;
			}
		}
		
		// -user is sent only for non-root requesters, so the serving node applies the read-access
		// check for that user.
		if(user != null && !user.equals("root"))
		{
			args += " -user " + user;
		}
		
		if(null != srNumber)
		{
			args += " -sr " + srNumber;
		}
		
		if(preAuthRequestURL != null)
		{
			args += " -par " + preAuthRequestURL;
		}

		String trustStore       = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;

		SSLSocket sslSocket = null;
		PrintWriter    outputWriter  = null;
		
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try
		{
			Output.printTrace("Making Socket connection to :" + node, tracefac ,3); 
			sslSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), trustStore, trustStorePasswd);

			if ( sslSocket != null) 
			{
				String tmpHost = StringUtil.getReplacementFor(node);
				// The uid goes after the flags, and -auto marks automatic runs for the serving
				// node's metadata check.
				String command = "startdiagcollection" + ":" + args;
				command += " -uid " + uid;
				if(!isManualCollection)
					command += " -auto";
				String request = null;
	
				request = myHostName + ":"+command +":" +subdir;
				
				diaglogs.writeLog("Sending diagcollect request to host : "+ tmpHost, false);

				Output.printTrace("Remote Request: " + request, tracefac,3);

				outputWriter  = new PrintWriter(sslSocket.getOutputStream(), true);
				outputWriter.println(request);

				if(!sslSocket.isClosed())
				sslSocket.close();

			}
			else
			{
				Output.printTrace("Unable to connect to " + node, tracefac,3);
				diaglogs.writeLog("WARNING: Unable to connect to Node "+node, false);
			}
		}

		catch (UnknownHostException e) 
		{
			Output.printTrace("UnknownHostException in sending diagcollect to remote host "+ node, tracefac ,1);
		}

		catch (IOException e)
		{
			Output.printTrace("IOException in sending diagcollect to remote host  "+ node, tracefac ,1);
		}

		finally
		{
			try{
				if(cur != null)
					cur.close();
			}catch(DatabaseException ex){
				Output.print("Exception encountered in closing cursor");
			}
		}
	}
	
	/**
	 * Sends one line to masterNode over an SSL socket and closes it without waiting for a reply.
	 * Failures are only traced, except ThreadInterruptedException, which is rethrown.
	 */
	private void sendRequestToMaster(String command, String masterNode)
	{
		try{
			Output.printTrace("Making Socket connection to :" + masterNode, tracefac ,3); 

			String trustStore       = Properties.trustStore;
			String trustStorePasswd = Properties.trustStorePassword;
			SSLSocket sslSocket = SocketManager.getSecureSocketConnection(masterNode, Global.getSocketPort(), trustStore, trustStorePasswd);

			if(sslSocket == null) {
				Output.printTrace("Unable to connect to " +masterNode, tracefac, 1);
			}else {
				PrintWriter    outputWriter  = new PrintWriter(sslSocket.getOutputStream(), true);

				outputWriter.println(command);
				Output.printTrace("Sending message : " + command + " to "+  masterNode, tracefac, 3);
				if(!sslSocket.isClosed())
					sslSocket.close();
			}
		}catch(IOException ex){
			Output.printTrace("DiagCollection: IOException in sending diagcollect status to Inititating node", tracefac, 1);
		} catch(ThreadInterruptedException ex) {
			Output.printTrace("DiagCollection: Caught Thread Interruption in sending diagcollect status to Inititating node", tracefac, 1);
			throw ex;
		} catch(Exception ex) {
            Output.printTrace("DiagCollection: Caught Exception in sending diagcollect status to Inititating node "+ ex.getMessage() ,tracefac, 1);
	    }
	}
	
	// Streams a collected file to the receiver chosen for the destination node.
	private void sendToReciever(String srcNode, String filePath, String destNode)
	{
		// Streams filePath to a receiver picked for destNode. Sending stops quietly when streaming
		// is disabled, the receiver's quota is full, no receiver or port is known, or no
		// connection can be made. The exchange: a request line, a wait for READY_TO_RECIVE_FILE,
		// the raw bytes in 8 KB chunks, then reply lines read until SUCCESS.
		String target	  = null;
		String origin     = callingAction.getKey().getActionRequestHost().trim();

		if(!RGlobal.kvBool.get("r.send.collections")){ 
			Output.printTrace("Collections data streaming not enabled on "+srcNode, 3);
			return;
		}
		
		if(RGlobal.kvBool.get("r.disk.quota.full")){ 
			Output.printTrace("Disk quota is full on receiver for "+srcNode, 3);
			return;
		}

		BufferedReader  inputReader   = null;
		PrintWriter     outputWriter  = null;
		String input;
		SSLSocket sslSocket = null;
		String request = "";

		try{

			target = TopicManager.getTopic(destNode);
			
			if(null == target)
			{
				Output.printTrace("No receivers available to send data", 1); 
				return;
			}
			
			TopicManager.updateLoad(origin, target, "inc"); 
			Integer p = Global.getPortMapping().get(target);
			if(null == p || p == -1)
			{
				Output.printTrace("Could not find port mapping for node "+ target, 1); 
				return;
			}
			
			TFAReceiverManager.printForDebug();
			Output.printTrace("Receiver "+target+"is listening on port "+p,3);

			try
			{
				sslSocket = SocketManager.getAuthenticatedSocketConnectionR(target, p, RGlobal.collectorKeys.get(srcNode));
				if(null == sslSocket)
				{
					Output.printTrace("Receiver "+target+" is listening on port "+p,1);
					Output.printTrace("Can't establish connection to R node "+ target, 1); 
					return;
				}
			} catch (Exception e){
				Output.printTrace("Can't establish connection to R node "+ target, 1);
				return;
			}
			OutputStream writer         = sslSocket.getOutputStream();
			outputWriter                = new PrintWriter(writer, true);
			inputReader                 = (new BufferedReader(new InputStreamReader(sslSocket.getInputStream())));

			String fileName = filePath;
			
			File src = new File(fileName);

			String fileLen = ""+src.length();

			String masterNode = Properties.getCName();

			// The request carries the source host, the local path, the byte length and the value
			// of Properties.getCName(), separated by ":".
			request = srcNode+":transferfile:"+fileName+":"+fileLen+":"+masterNode;
			
			Output.printTrace("Request to R:"+request,3); 
			
			outputWriter.println(request);
			writer.flush();

			// No bytes are sent until the receiver announces it is ready; a closed connection ends
			// the wait.
			while ((input = inputReader.readLine()) != null) 
			{
				if(input.equals("READY_TO_RECIVE_FILE"))
				{
					break;
				}
			}

			File f = new File(fileName);     
			byte[] data= new byte[8192];

			int i=0,size=0;

			FileInputStream istream = new FileInputStream(f);
			try {
			// Each chunk is flushed at once, and size totals the bytes sent for the trace.
			while((i = istream.read(data)) != -1) {   
				writer.write(data,0,i);    
				writer.flush();
				size=size+i;
			}
			} finally {
				istream.close();
			}
			Output.printTrace("Total Written to Socket : "+ size,3); 
			// Reply lines are traced until SUCCESS or end of stream.
			while ((input = inputReader.readLine()) != null) 
			{
				Output.printTrace("Diagcollection: Msg from R is "+ input,3);
				if(input.equals("SUCCESS"))
					break;
				else
					Output.printTrace("Diagcollection: Msg from R is "+ input,3);
			}

			if(!sslSocket.isClosed())
				sslSocket.close();
			
		} catch (IOException e) {
			Output.printTrace("Couldn't get IO for the connection to Receiver : "+target, tracefac ,1);
			e.printStackTrace();
			return;
		} finally{
			try {
				if(null != inputReader)
					inputReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}

	// Adds the component named by arg, and the components it also collects, to the collect and action maps.
	private void buildComponentList(String arg, Map<String, List<String>> collect, Map<String, List<String>> action, String unparsedList) 
	{
		// Matches arg against "-<component>" for each valid component, ignoring case, and
		// registers the lower-case name without dashes in collect and/or action, as the
		// component's type allows. The next token becomes the value list unless it is "all" or
		// another flag, both of which mean every value (null). Components named in alsocollects
		// are added with null when their config applies to this node type.
		String lowerCaseArgName = null;   

		for (Component comp : DirectoryMappings.getInstance().getValidComponents()) {
			if (arg.equalsIgnoreCase("-" + comp.getComponentName())) {
				
				lowerCaseArgName = arg.replace("-", "").toLowerCase();
				
				if (comp.isCollection()) {
					collect.put(lowerCaseArgName, null);
				}
				if (comp.isAction()) {              
					action.put(lowerCaseArgName, null);
				}
				
				List<String> myList = new ArrayList<String>();
				if (unparsedList != null) {
					if (unparsedList.equalsIgnoreCase("all")) {
						if (comp.isCollection()) {
							collect.put(lowerCaseArgName, null);
						}
						if (comp.isAction()) {
							action.put(lowerCaseArgName, null);
						}
					}
					
					else if (!unparsedList.startsWith("-")) {
					    String[] tmpArray = unparsedList.split(",");
						for (String s : tmpArray) {
							myList.add(s.trim().toLowerCase());
						}                    

						if(myList.size()>0) {
							if (comp.isCollection()) {
								collect.put(lowerCaseArgName, myList);
							}
							if (comp.isAction()) {
								action.put(lowerCaseArgName, myList);
							}

						}
					}
				}

				if (comp.getAlsocollects() != null && comp.getAlsocollects().size() > 0) {
					for (String alsocollect: comp.getAlsocollects()) {
						Output.printTrace("AlsoCollect: " + alsocollect, 3);
						for (Component comp2 : DirectoryMappings.getInstance().getValidComponents()) {
							if (alsocollect.equalsIgnoreCase(comp2.getComponentName())) {
								String config = comp2.getConfig().toLowerCase();
								String nodetype = Properties.nodeType.toLowerCase();

								// A config of "all" applies everywhere; otherwise it applies when
								// the node type contains it. The first component with that name
								// whose config applies is used.
								if (config.equals("all") || (config.equals("all") || nodetype.contains(config))) { 
									if (comp2.isCollection()) {
										collect.put(alsocollect.toLowerCase(), null);
									}
									if (comp2.isAction()) {
										action.put(alsocollect.toLowerCase(), null);
									}
									break;
								}
							}
						}
					}
				}

				// Stops at the first matching component.
				break;
			}            
		}

	}
	
	// Asks every other node for its registered ExaDom0 hosts and adds them to the given set.
	private boolean addRemoteExaDom0(Set<String> tmp)
	{
		// Asks each other node "printExaDom0" and gathers every reply line before "DONE" except
		// "NULL". Replies are kept in helper and added afterwards, because adding to tmp while
		// iterating it would make the HashSet iterator throw. Returns true when any dom0 host was
		// reported.
		boolean retVal = false;
		
		BufferedReader  inputReader   = null;
		String trustStore       = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;   
		String input;
		
		Set<String> helper = new HashSet<String>();
		
		String request = myHostName +":printExaDom0";
		
		for(String node: tmp)
		{
			try{
				if(!node.equalsIgnoreCase(myHostName)){
					Output.printTrace("Making Socket connection to :" + node, 3); 
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), trustStore, trustStorePasswd);

					if ( sslSocket != null) 
					{

						PrintWriter    outputWriter  = new PrintWriter(sslSocket.getOutputStream(), true);
						outputWriter.println(request);
						
						inputReader   = (new BufferedReader( new InputStreamReader(sslSocket.getInputStream())));
						while ((input = inputReader.readLine()) != null) 
						{
							if(input.equals("DONE"))
							{
								break;
							}
							
							else if(!input.equals("NULL"))
							{
								helper.add(input);
								retVal = true;
							}
						}
						
						inputReader.close();

						if(!sslSocket.isClosed())
							sslSocket.close();
					}
				}

			} catch (Exception e){
				Output.printTrace("Exception in getting ExaDom0 registered with host: "+node, tracefac , 3);
			} finally{
				try {
					if(null != inputReader)
						inputReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		
		if(helper.size() > 0)
		{
			tmp.addAll(helper); 
		}
		
		return retVal;
	}
	
	/**
	 * Compiles each pattern case-insensitively and tests the whole trimmed path with matches(), so
	 * "alert.*" does not match "/x/alert_a.log" while ".*alert.*" does. An invalid expression
	 * makes the whole test return false.
	 */
	private boolean isFileMatchingPattern(FileEntity fentry)
	{
		try
		{
			Pattern[] p = new Pattern[this.pattern.size()]; 
			int matchtype = Pattern.CASE_INSENSITIVE;
			int i = 0;
			for(String s: pattern)
			{
				p[i++] = Pattern.compile(s, matchtype);
			}

			String line = fentry.getFileName().trim();
			for (Pattern pat : p)
			{
				Matcher  m = pat.matcher(line);
				boolean match = m.matches();
				if(match)
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
			return false;
		}

		return false;
	}



  /**
   * Records target's length at index additionalZipCounter and adds each entry's compressed and
   * uncompressed sizes to the running totals. splitZip calls it before moving to a new part, and
   * zipFilesForDate calls it once for the last part.
   */
  private void addZipSize()
  {
    ZipFile zipFile = null;
    try
    {
      Output.printTrace("addZipSize target: " + target, tracefac, 3);
      zipSizes.add(additionalZipCounter, new Long((new File(target)).length()));

      zipFile = new ZipFile(target);
      Enumeration e = zipFile.entries();

      while (e.hasMoreElements())
      {
        ZipEntry entry = (ZipEntry)e.nextElement();
        zipFileSize += entry.getCompressedSize();
        totalSizeOfFilesBeforeZip += entry.getSize();
      }

      Output.printTrace("zipFileSize: " + zipFileSize + " totalSizeOfFilesBeforeZip: " + totalSizeOfFilesBeforeZip,
                        tracefac, 3);

    }
    catch (Exception ex)
    {
      Output.printTrace("Exception in calculating zip size for " + target, tracefac, 1);
    }
    finally
    {
      try
      {
        if (null != zipFile)
          zipFile.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  // Starts a new zip part once the current one grows beyond maxZipSize GB
  private void splitZip()
  {
    // When the current part is over the threshold, closes out, records the closed part's sizes and
    // opens "<stem>_<n>.zip" in the same tag directory. Failures are only traced.
    try
    {
      File targetFile = new File(target);
      if (targetFile.length()/convertToGB > maxZipSize)
      {
        out.close();
        addZipSize();
        additionalZipCounter += 1;
        String zipName = additionalZipShortName + "_" + additionalZipCounter + ".zip";
        target = getTargetName(replacedHostName, zipName, tagForZip);
        out = new ZipOutputStream(new FileOutputStream(target));
      }
    }
    catch (Exception e)
    {
      Output.printTrace("Exception in splitting zip " + target, tracefac, 1);
    }
  }

  /**
   * Adds one file under its getFileName path with its modification time, masking a copy into
   * extraTags when masking is on. Any failure is only traced.
   */
  private void writeToZip(String file, String extraTags)
  {
    FileInputStream in = null;
    try
    {
      if (Global.maskingOn)
      {
      String tempFile = maskStringsInFile(file, extraTags);
      in = new FileInputStream(tempFile);
      }else{
      in = new FileInputStream(file);
      }
      String relPath = getFileName(file, this.replacedHostName);
      ZipEntry entry = new ZipEntry(relPath);
      File f = new File(file);
      entry.setTime(f.lastModified());

      out.putNextEntry(entry);
      if (in != null)
      {
        IOUtils.copy(in, out);
      }
      out.closeEntry();
    }
    catch (Exception e)
    {
      Output.printTrace("Failed to collect file " + file, tracefac, 1);
    }
    finally
    {
      try
      {
        if (in != null)
          in.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Writes the stored OSS password to ".osspassword" in the internal directory, sets mode 700 and
   * runs tfa_upload_2_oss.pl with the base zip path and that file; the file is deleted in finally.
   * Without a stored password nothing is uploaded.
   */
  private void upload_to_OSS()
  {
    try
    {
      String password = Utilities.getpropertyValue_secret("oss.password");
      if (password != null && !password.equals(""))
      {
        // The password is handed to the upload script through a temporary file
        String tempPasswordFile = Properties.internalDir + File.separator + ".osspassword";
        BufferedWriter bw = null;
        FileWriter fw = null;
        try
        {
          fw = new FileWriter(tempPasswordFile);
          bw = new BufferedWriter(fw);
          bw.write(password);
          bw.close();
          fw.close();

        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        
        FileHelper.changePermission("700", tempPasswordFile);

        // The script is run directly, not through the Perl path, with the zip path and the
        // password file as its two arguments.
        String command = Properties.tfaHome + File.separator + "bin" + File.separator + "scripts" + File.separator
                         + "tfa_upload_2_oss.pl " + this.targetName + " " + tempPasswordFile;
        try
        {
          Output.printTrace("Started : Upload to OSS " + command, 1);
          Runtime.getRuntime().exec(command).waitFor();
          Output.printTrace("DONE Upload to OSS ", 1);
        }
        catch (Exception e)
        {
          Output.printTrace("FAILED to Upload to OSS ", 1);
          e.printStackTrace();
        }
        finally
        {
          // Runs after the upload whether it succeeded or threw.
          new File(tempPasswordFile).delete();
        }
      }
      else
      {
        Output.printTrace("Not Uploading to OSS as config not found", 1);
      }
    }
    catch (Exception e)
    {
      Output.print("Exception in upload_to_OSS : " + e.getMessage());
      e.printStackTrace();
    }
  }
}
