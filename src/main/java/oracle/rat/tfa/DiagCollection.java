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

public class DiagCollection implements Runnable
{
  private static String[] c = { "kB", "MB", "GB", "TB" };
  private Action callingAction = null;
  private boolean extraFilesCollected = false;
  private boolean isManualCollection = true;
  private String collectionId;
  private Collection collEntity;
  private Thread remoteMonitor;
  LinkedBlockingQueue<String> messageQueue;
  private String tracefac = "COLLECT";
  private List<String> pattern = null;
  private String targetName = null;
  private String zipFileShortName;
  private ZipOutputStream out = null;
  private int additionalZipCounter = 0;
  List<Long> zipSizes = new ArrayList<Long>();
  private String additionalZipShortName = null;
  private String target = null;
  private String myHostName = new Host().getHostname().trim();
  private String replacedHostName = null;
  private String tagForZip = null;
  private int maxZipSize = 4;
  private int convertToGB = 1000 * 1000 * 1000;
  long totalSizeOfFilesBeforeZip = 0L;
  long zipFileSize = 0L;
  private String user = "";
  private String osName = System.getProperty("os.name").toLowerCase();
  private String uuid = "";
  private Set<String> chmNodelist = new HashSet<String>();
  boolean getRemoteCHM = false;
  DiagcollectLog diaglogs = null;
  boolean isRemoteHost = false;
  String localSummary = "";
  public String srNumber = null;
  String preAuthRequestURL = null;

  public DiagCollection()
  {
  }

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

  public void run()
  {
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
    if (this.user.length() == 0) {
      this.user = System.getProperty("user.name").replaceAll("\\$", "_DOLLAR_").
        replaceAll("SYSTEM", "root");
    }
    Output.printTrace("user.name: " + this.user + ", platform: " + this.osName + ", className: " + clsname, this.tracefac, 3);

    String fromHost = this.callingAction.getKey().getActionRequestHost().trim();
    MaskStrings.getInstance();
    this.replacedHostName = StringUtil.getReplacementFor(this.myHostName);
    BufferedWriter writer = null;
    try
    {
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

      this.zipFileShortName = (new Long(System.currentTimeMillis()).toString() + ".zip");
      if (command != null)
      {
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
      String[] commandFlags = flagsForDiagCollect.trim().split(" ");

      List xmlString = null;
      Document xmlDoc = null;
      String tfaDir = RepositoryManager.getInstance().getDirectory();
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
              collectionFolderName = paramStringArr[j].replaceFirst("tag ", "").trim()
                .replaceAll(" ", "_");

              String tag = repoDir + collectionFolderName;
              if (!isWithinDirectory(repoDir, tag))
              {
                this.callingAction.setActionFailed("Invalid tag name : " + collectionFolderName);
                this.callingAction.store();
                Output.printTrace("DiagCollection " + this.callingAction.getActionStatus(), this.tracefac, 1);
                return;
              }
              if (new File(tag).exists())
              {
                collFolderExists = 1;
              }
              else
              {
                new File(tag).mkdir();
                Output.printTrace("Creating collection directory : " + tag, this.tracefac, 3);
              }
              break;
            }
          }
        }
        else if (commandFlag.equalsIgnoreCase("-logid"))
        {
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
          if ((!flagsForDiagCollect.contains("-user")) && ((null != xmlFilters)))
          {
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
        else if (commandFlag.equalsIgnoreCase("-user"))
        {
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
          this.uuid = commandFlags[(i + 1)];
          Output.printTrace("Found the UID flag " + this.uuid, this.tracefac, 3);

          if (!fromHost.equals(this.myHostName))
          {
            this.isRemoteHost = true;
          }
        }
        else if (commandFlag.equalsIgnoreCase("-sr"))
        {
          this.srNumber = commandFlags[(++i)];
        }
        else if (commandFlag.equalsIgnoreCase("-par"))
        {
          this.preAuthRequestURL = commandFlags[(++i)].trim();
        }
      }
      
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

        String message = this.myHostName + ":" + "printlocationofrepository";

        Output.printTrace("Making Socket connection to :" + fromHost, this.tracefac, 3);
        SSLSocket diagsocket = SocketManager.getSecureSocketConnection(fromHost, Global.getSocketPort(), truststoreLocation, truststorePassword);
        if (diagsocket != null)
          ;
        else
        {
          this.callingAction.setActionFailed(tagFailedMsg);
          this.callingAction.store();
          Output.printTrace("DiagCollection " + this.callingAction.getActionStatus(), this.tracefac, 1);
          return;
        }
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

        in.close();
        if (!diagsocket.isClosed()) {
          diagsocket.close();
        }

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
      if ((null != this.preAuthRequestURL) && (fromHost.equals(this.myHostName))) {
        jsonFile = RepositoryManager.getInstance().getDirectory() + File.separator + collectionFolderName + File.separator + this.collectionId + "_collections.lst";
        writer = new BufferedWriter(new FileWriter(jsonFile));
        LogFile.writeLog("Creating PAR JSON : " + jsonFile);
      }
      
      this.diaglogs = new DiagcollectLog(collectionFolderName, logId, this.myHostName);
      new File(this.diaglogs.getDiagLog()).createNewFile();
      LogFile.writeLog("DiagCollection Log FileName : " + this.diaglogs.getDiagLog());
      new File(this.diaglogs.getConsoleLog()).createNewFile();
      LogFile.writeLog("DiagCollection Console Log FileName : " + this.diaglogs.getConsoleLog());
      try
      {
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
      if (this.collectionId == null) {
        this.collectionId = (logId + this.replacedHostName);
      }
      String subStr = this.collectionId.substring(0, 14);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
      Date time = new Date();
      try {
        time = sdf.parse(subStr);
      }
      catch (Exception e)
      {
      }
      
      this.collEntity = new Collection(this.collectionId, time, fromHost, this.myHostName, 
        repoDir + collectionFolderName, this.replacedHostName + "." + this.zipFileShortName, "diagcollect_" + logId + "_" + this.replacedHostName + ".log", Properties.tfaVersion, Properties.getTFABuildID(), this.isManualCollection);
      this.collEntity.store();

      Map components = new HashMap();
      Map actions = new HashMap();
      String argsForInventory = getArgumentsForInventory(flagsForDiagCollect, components, actions, xmlStringParamString);
      int runInventory = 1;
      Output.printTrace("argsForInventory : " + argsForInventory, this.tracefac, 3);

      if ((components.size() == 0) && ((xmlString == null) || ((xmlString != null) && 
        (xmlString.size() == 0))))
        runInventory = 0;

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

      if (!this.isRemoteHost)
      {
        this.collEntity.setNodeList(remoteHosts);
        this.collEntity.store();
      }
      Set maskedHostSet;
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
      if ((runInventory != 0) && (remoteHosts.contains(this.myHostName))) {
        Output.printTrace("Diagcollection firstDiscovery " + Global.firstDiscovery, this.tracefac, 3);

        if (Global.firstDiscovery == 0) {
          isFirstCollection = 1;
          try {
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
      if ((flagsForDiagCollect.contains("-node")) && (!flagsForDiagCollect.contains("-node local")))
      {
        clusterRequest = true;
      }
      Output.printTrace("clusterRequest : " + clusterRequest, this.tracefac, 3);
      String flags = flagsForDiagCollect.trim();

      if ((flags.contains("-all")) && (!flags.contains("-since")) && (!flags.contains("-for")) && 
        (!flags.contains("-to")) && (!flags.contains("-from")))
      {
        Output.printTrace("Running diagcollect script", this.tracefac, 3);
        runDiagScript = 1;
      }

      if ((flags.contains("-copy")) && (!fromHost.equals(this.myHostName)))
      {
        Output.printTrace("sendToMaster is true in diagcollect", this.tracefac, 3);
        this.isRemoteHost = true;
      }

      if ((flags.contains("-symlink")) && (flags.contains("-for")))
      {
        runInventoryOnly = 1;
      }

      if ((runDiagScript != 0) && (clusterRequest) && (fromHost.equals(this.myHostName)))
      {
        Output.printTrace("Received cluster request to run diagcollect", this.tracefac, 3);
        runRemoteDiagCollection(flags);
      }

      if (runInventoryOnly != 0)
      {
        runLocal = 0;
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

          int month = cal.get(2);
          dirName = months[month] + "_" + cal.get(5) + "_" + cal.get(1) + "_" + cal.get(11) + "_" + cal.get(12) + "_" + cal.get(13) + "_symlinks";
        }
        else
        {
          dirName = outFile + "_symlinks";
        }

        createSymlinks(timestamp, RepositoryManager.getInstance().getDirectory() + File.separator + dirName + File.separator);
        if (clusterRequest)
        {
          runRemoteDiagCollection(flags);
        }
      }
      if (runDiagScript != 0) {
        runLocal = 0;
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

          if (out == null) {
            return;
          }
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
            if ((flags.contains(":")) && (commandArray[(i + 2)].contains(":")))
            {
              Date now = getDateFromString(commandArray[(i + 1)] + " " + commandArray[(i + 2)]);
              Calendar nowM12HrsCal = Calendar.getInstance();
              nowM12HrsCal.setTime(now);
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

        if (endDate == null) {
          endDate = Calendar.getInstance().getTime();
          Output.printTrace("Setting endDate : " + endDate, this.tracefac, 3);
        }

        this.collEntity.setStartTime(startDate);
        this.collEntity.setEndTime(endDate);
        this.collEntity.setRequestUser(this.user);
        Set components1 = new HashSet(components.keySet());
        components1.removeAll(actions.keySet());
        components1.addAll(actions.keySet());
        this.collEntity.setComponentList(components1);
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
        if (isExadataVM) {
          sendToMaster = true;
        }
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
        for (String host : remoteHosts) {
          try {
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

        if (this.chmNodelist.contains(this.myHostName.toLowerCase())) {
          this.getRemoteCHM = true;
        }

        ZipEntityDA zipDA = null;
        if (((clusterRequest) || (isExadataVM)) && (!this.isRemoteHost))
        {
          zipDA = new ZipEntityDA();

          this.diaglogs.writeLog("Collecting diagnostics from hosts : " + maskedHostSet.toString(), Boolean.valueOf(true));

          for (String host : remoteHosts) {
            if (!host.equalsIgnoreCase(this.myHostName)) {
              String replacedHostName = StringUtil.getReplacementFor(host);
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
        if (((isACRSanitize) || (isACRMask)) && (new File(acrHome).exists()))
        {
          this.diaglogs.writeLog("Redacting the collection...", Boolean.valueOf(true));
          Output.printTrace("Redacting the collection - " + this.zipFileShortName, this.tracefac, 3);
          String fileToRedact = RepositoryManager.getInstance().getDirectory() + File.separator + 
            collectionFolderName + File.separator + this.myHostName + "." + this.zipFileShortName;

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
            
            Process process = Runtime.getRuntime().exec(new String[] { Properties.getPerlPath(), redactionScript, option, "-tfa_home", Properties.tfaHome, "-i", fileToRedact });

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

        if (this.preAuthRequestURL != null)
        {
          UploadCollection upload = new UploadCollection(this.target, this.preAuthRequestURL);

          upload.start();
        }

        if ((Global.ossUrl != null) && (!Global.ossUrl.isEmpty()) && (!Global.ossUrl.equals("null"))) {
          upload_to_OSS();
        }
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
          if (this.additionalZipCounter > 0) {
            for (int i = 1; i < this.zipSizes.size(); i++) {
              zipSizeStr = zipSizeStr + " " + ((Long)this.zipSizes.get(i)).longValue();
            }
            this.collEntity.setAdditionalZipCounter(this.additionalZipCounter);
            this.collEntity.setZiplist();
            this.collEntity.store();
            statusMessage = this.myHostName + ":" + "remotediagmonitor" + ":" + this.collectionId + ":" + "donebuildingremotezip" + " " + this.uuid + " " + statusFile.length() + " " + tmpTarget.length() + " " + logTarget.length() + " " + logId + " " + collectionFolderName + " " + this.additionalZipCounter + zipSizeStr;
          }

          sendRequestToMaster(statusMessage, fromHost);
        }
        if (this.isRemoteHost)
        {
          sendRequestToMaster(this.myHostName + ":" + "remotediagmonitor" + ":" + this.collectionId + ":" + "Completed", fromHost);
        }

        if (!this.callingAction.getActionStatus().startsWith("FAILED-")) {
          this.callingAction.setActionComplete();
          this.callingAction.store();
        }
        if (this.remoteMonitor != null) {
          if ((this.remoteMonitor.isAlive()) || (!this.messageQueue.isEmpty())) {
            this.diaglogs.writeLog("Remote Collection in Progress...", Boolean.valueOf(true));
          }
          // gives up once no remote status arrives within the timeout (minutes)
          long start = Calendar.getInstance().getTimeInMillis();
          while ((this.remoteMonitor.isAlive()) || (!this.messageQueue.isEmpty()))
          {
            String remoteStatus = (String)this.messageQueue.poll();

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

                  writer.write("  \"fileName\" : \"" + remoteStatus.split("!")[0].trim() + "." + this.zipFileShortName + "\",\n  \"description\" : \"" + collectionFolderName + "\"\n");
                }
              }

            }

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
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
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
}
