/*
 * Runs one TFA command in offline mode, without a running daemon, and prints the replies to
 * standard output. main reads the command-line words, takes the value after -tfaHome, and checks
 * for a per-user key file or a readable build-id file. It then loads Properties, rejects input
 * that Security flags, and passes the remaining text to offlineRun. offlineRun splits the message
 * into host, action name and argument fields and runs the first branch whose test matches, which
 * is usually a substring test on the whole message. After the chosen branch it starts an
 * ActionHandler thread and joins it, so main prints the returned status only once that thread
 * ends.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;
import oracle.rat.tfa.xml.SimileJSON;

public class OfflineMessageHandler
{
  /**
   * Regex that matches a colon only when no backslash follows it, so a path such as C:\dir stays
   * in one field. For example, "h:n:C:\x" splits into h, n and C:\x.
   */
  private static String TFAARGSEP = ":(?!\\\\)";
  public OfflineMessageHandler()
  {
  }

  /**
   * Returns the status string for main to print: SUCCESS, DONE, FAIL or Bye, or the string
   * returned by a manager call. Branches that answer only through out leave the status as the
   * empty string.
   */
  private static String offlineRun(String sMessage)
  {

    // Autoflush is on, so each println reaches standard output at once and the caller can read the
    // replies line by line while the process is still running.
    PrintWriter out = new PrintWriter(System.out, true);
    String result = "";

    Output.printTrace("Received: Message " + sMessage + " at Server", new Integer(2));
    Output.print("Received: Message " + sMessage + " at Server");
    String hostName = null;
    String name = null;
    String actionArgs = null;

    // Used only by the indexSearch branch, where it prefixes the reply so the receiver can tell
    // which node answered.
    String localHost = (new Host()).getHostname().trim();

    // Field 0 is the host, field 1 is the action name and field 2 holds the arguments.
    String[] args = sMessage.split(TFAARGSEP);

    if(args.length > 0)
      hostName = args[0];
    if(args.length > 1)
      name = args[1];

    if(args.length > 2)
      actionArgs = args[2];
    // With more than three fields, the arguments are taken again as everything after the first
    // occurrence of the name plus one separator character, so colons inside the arguments survive.
    // For "h:runodscan:a:b:c", the name starts at index 2 and is 9 long, so the arguments start at
    // 12 and are "a:b:c".
    if(args.length > 3)
      actionArgs = sMessage.substring(sMessage.indexOf(args[1]) + args[1].length() + 1);

    Output.printTrace("Host : " + hostName + " Name : " + name + " Args : " + actionArgs, new Integer(2));

    // This flag is read only in the final else branch, which handles unknown actions.
    boolean runOffline = false;

    // Most tests are substring checks on the whole message, host and arguments included, so branch
    // order decides which action wins. printinventory, for example, must exclude
    // printinventorymerge explicitly because the longer keyword contains the shorter one.
    if(sMessage.contains("checkTFAMain"))
    {
      runOffline = true;
      out.println("CheckOK");
      result = "DONE";
    }
    else if (sMessage.contains("checkTFAStatus")) {

          String host = new Host().getHostname().trim();

          String version = oracle.rat.tfa.util.Properties.tfaVersion;
          String build = oracle.rat.tfa.util.Properties.getTFABuildID();
          // Status reply fields are separated by '!'. The daemon state is always reported as
          // OFFLINE, followed by the version and build id.
          out.println("CheckOK" + "!" + host +"!" + "-!OFFLINE!" + version + "!" + build +"!COMPLETED");
          result = "DONE";
    }
    else if(sMessage.contains("Bye"))
    {
      runOffline = true;
      result = "Bye";
    }
    else if(sMessage.contains("checkversion"))
    {
      runOffline = true;
      out.println("TFA Version: " + oracle.rat.tfa.util.Properties.tfaVersion);
      result = "DONE";
    }
    else if(sMessage.contains("runinventory"))
    {
      runOffline = true;
      Output.print("Storing: " + name + ":" + hostName + ":" + actionArgs);
      // The Action is only stored here. offlineRun later starts and joins an ActionHandler thread
      // before it returns.
      Action newAction = new Action(name, hostName, "tfactl", actionArgs);
      newAction.store();
      result = "SUCCESS";
    }
    else if(sMessage.contains("recreatefileentitiesinbdb"))
     {
       runOffline = true;
       Output.print("Inside recreatefileentitiesinbdb");

       // Rebuilds the FileEntity records from the inventory XML file and prints and stores each
       // one in turn.
       CreateFileEntitiesFromXml createFileEntities = new CreateFileEntitiesFromXml( Properties.inventoryXMLFile);
       Vector<FileEntity> entities = createFileEntities.getFileEntities();

       for (FileEntity entity : entities) {
               Output.print("Storing file entity : " +entity.getFileName());
               entity.printFileDetails();
               entity.store();
       }
       result = "SUCCESS";
     }
    else if(sMessage.contains("printlocationofrepository"))
    {
      runOffline = true;
      out.println(RepositoryManager.getInstance().getDirectory());
      result = "DONE";
    }
    else if(sMessage.contains("runodscan"))
    {
      runOffline = true;
      Action action = new Action(name, hostName, "tfactl", actionArgs);
      action.store();

      result = "SUCCESS";
    }
    else if(sMessage.contains("printconfig"))
    {
      runOffline = true;
      // The arguments are '~'-separated key=value pairs, and only "name" is used. For
      // "name=foo~x=1" the config for foo is printed. An item without '=' throws
      // ArrayIndexOutOfBoundsException, and for a repeated key the last value wins.
      String[] a = actionArgs.split("~");
      Map<String,String> params = new HashMap<String, String>();
      for (int i = 0; i < a.length; i++)
      {
        params.put(a[i].split("=")[0].trim(), a[i].split("=")[1].trim());
      }
      ConfigManager.printConfig(out,params.get("name"));
      result = "DONE";
    }
    else if(sMessage.contains("syncdb")){

      runOffline = true;
      Output.print("Syncing files to Oracle DB");
      FileEntity.dumpFilestoOracle();
      Output.print("Done syncing files to Oracle DB");

      result = "SUCCESS";
    }
    else if(sMessage.contains("createSimileTimeline"))
     {
       runOffline = true;
       // Constructing SimileJSON is the whole action. The status stays empty and the reply is the
       // SUCCESS line.
       SimileJSON simjson = new SimileJSON();
       out.println("SUCCESS");
     }
    else if (sMessage.contains("checkdbexistence"))
    {
        // The reply is two lines: the existence verdict, then DONE.
        if (checkDbExistence(actionArgs))
        {
            out.println("DB EXISTS");
        }
        else
        {
            out.println("DB DOES NOT EXIST");
        }
        out.println("DONE");
        runOffline = true;
    }
    else if(sMessage.contains("searchusingtnt"))
    {
      // searchusingtnt first regenerates the TNT property config whenever the inventory XML has
      // changed since the last run. It then runs the tnt Perl script with options taken from the
      // '~'-separated arguments.
      String tfactl = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
      Boolean updateTntProp = true;
      runOffline = true;

      File inventory = new File(Properties.inventoryXMLFile);
      // Without the inventory XML there is nothing to search, so only the error lines and the
      // closing DONE are printed.
      if (!inventory.exists())
      {
        out.println("ERROR: Can not run analyze command now as first inventory is not yet finished.");
        out.println("Check status of inventory using tfactl print status command.");
      }
      else
      {
        // The inventory file's modification time serves as a stamp. The first line of
        // propfilets.bin holds the stamp of the last regeneration, and regeneration is skipped
        // when the two are equal.
        Long invModifed = new Long(inventory.lastModified());
        Output.printTrace("Checking if we need to create conf file, last mod " + invModifed, new Integer(3));
        String confFile =
          oracle.rat.tfa.util.Properties.tfaHome + File.separator + "ext" + File.separator + "tnt" + File.separator + "conf" + File.separator +
          "propfilets.bin";
        File cfile = new File(confFile);
        FileInputStream is = null;
        BufferedReader reader = null;
        try{

        if (cfile.exists())
        {

          is = new FileInputStream(confFile);

          reader = new BufferedReader(new InputStreamReader(is));
          String firstLine = reader.readLine();
          // If the file is empty or not a number, the parse throws, the catch below logs it, and
          // updateTntProp stays true, so the config is rebuilt.
          Long lastRun = new Long(Long.parseLong(firstLine));
          Output.printTrace("last run time " + lastRun, new Integer(3));
          if (invModifed.equals(lastRun))
            updateTntProp = false;
        }
      }catch(Exception ex){

          Output.print("OfflineMessageHandler : Exception in searchusingtnt");
        }finally{


          try{


              if(null != is){

                  is.close();
              }
              if(null != reader){

                  reader.close();
              }

             } catch(IOException io){

                Output.print("OfflineMessageHandler : Exception in searchusingtnt while closing resources: " + io.getMessage());
                io.printStackTrace();
            }
      }
        if (updateTntProp)
        {

          BufferedReader reader1 = null;
          try
          {
            // The new stamp is written before createtntprop runs, so the next call compares
            // against this inventory time.
            BufferedWriter output = new BufferedWriter(new FileWriter(confFile));
            output.write(invModifed.longValue() + "");
            output.close();

            Process p;
            String command = tfactl + " createtntprop " + Properties.inventoryXMLFile + " \"" + Properties.timezone + "\"";
            Output.printTrace("Trying to execute command : " + command, new Integer(3));


            // The array form passes the timezone as a single argument even when it contains
            // spaces. The string built above is used only for tracing.
            p = Runtime.getRuntime().exec(new String[] {tfactl, "createtntprop", Properties.inventoryXMLFile, Properties.timezone});

            reader1 = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String l = "";
            // The child's output is drained and traced only. It is never echoed to the caller.
            while ((l = reader1.readLine()) != null)
            {
              Output.printTrace("TNT Configuration" + l, new Integer(3));
            }
            Output.printTrace("Successfully updated TNT Configuration in TFA ", new Integer(3));            
        }catch (Exception ex){

          Output.print("OfflineMessageHandler : Exception in searchusingtnt");
        }
        finally{


            try{

                if(null != reader1){

                    reader1.close();
                }
               } catch(IOException io){

                  Output.print("OfflineMessageHandler : Exception in searchusingtnt while closing resources: " + io.getMessage());

              }
      }

        }
        String tnt =
          oracle.rat.tfa.util.Properties.tfaHome + File.separator + "ext" + File.separator + "tnt" + File.separator + "bin" + File.separator +
          "tnt";

        boolean isDirInput = false;

        // The -1 limit keeps trailing empty fields, so a message with all eight fields always
        // yields indexes 0 to 7, and fewer fields throw here. Index 0 is -p, 1 is a trailing
        // operand, 2 is a positional operand, 3 is -t, 4 is a directory, 5 is -l, 6 set to "1"
        // adds -e, and 7 is the node list.
        String tntargs[] = actionArgs.split("~",-1);
        ArrayList icmdl = new ArrayList();
        Process p;
        icmdl.add("perl");
        icmdl.add(tnt);
        String nodes = tntargs[7].trim();

        // As an example, "a~f~q~~~~1~" builds "perl tnt -e -p a q f": -e from index 6, -p a from
        // index 0, then q, then f because no directory was given.
        if (tntargs[6].trim().equals("1"))
          icmdl.add("-e");


        if (!tntargs[0].trim().equals(""))
        {
          icmdl.add("-p");
          icmdl.add(tntargs[0].trim());

        }

        if (!tntargs[3].trim().equals(""))
        {

          icmdl.add("-t");
          icmdl.add(tntargs[3].trim());
        }
        // A directory replaces operand 1. It becomes "-s dir -l value" when index 5 is set and "-d
        // dir" otherwise.
        if (!tntargs[4].trim().equals(""))
        {
          isDirInput = true;

          if (!tntargs[5].trim().equals(""))
          {

            icmdl.add("-s");

            icmdl.add(tntargs[4].trim());

            icmdl.add("-l");
            icmdl.add(tntargs[5].trim());
          }
          else
          {

            icmdl.add("-d");

            icmdl.add(tntargs[4].trim());

          }        

        }        

        icmdl.add(tntargs[2].trim());

        if (!isDirInput)
          icmdl.add(tntargs[1].trim());        

        String hostname = (new Host()).getHostname().trim();

        // The search runs only when the node list is empty or contains this host's name as a
        // substring.
        if (nodes.equals("") || nodes.indexOf(hostname) >= 0)
        {

          String[] arrliCmd = (String[])icmdl.toArray(new String[icmdl.size()]);

          try
          {

            // The argument array form avoids shell word splitting, as for the createtntprop
            // command above.
            p = Runtime.getRuntime().exec(arrliCmd);
            // The tnt output is copied line by line to the caller, unlike the createtntprop
            // output, which is only traced.
            BufferedReader reader2 = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String l;
            while ((l = reader2.readLine()) != null)
            {
              out.println(l);
            }
            reader2.close();
          }
          catch(Exception ex){

              Output.print("OfflineMessageHandler : Exception in searchusingtnt");
          }          
        }
      }      
        // DONE is printed on both the missing-inventory path and the search path.
        out.println("DONE");
    }
    else if(sMessage.contains("startdiagcollection"))
    {
        runOffline = true;
        Action action = new Action(name, hostName, "tfactl", actionArgs);
        action.store();

        result = "SUCCESS";
    }
    else if ((sMessage.contains("addclouddirectory")))
    {
        runOffline = true;
        BufferedReader br = null;
        actionArgs = actionArgs.trim();
        Output.printTrace("ActionArgs for add directory: " + actionArgs, new Integer(3));
        String[] aargs = actionArgs.split(TFAARGSEP);
        String fileName = aargs[0].trim();
        String cluster = aargs[1].trim();
        String line = null;
        String destdir = "";


        String srcHome = System.getenv("SRCHOME");
        boolean isADE = Properties.isTFAOnADE();

        // ADE handling applies only when SRCHOME is set and non-empty and Properties reports an
        // ADE install.
        if (srcHome == null || srcHome.length() == 0)
            isADE = false;
        try
        {
            String srcHomePath = "nullSRCHOME";
            if (isADE) {
                File homeFile = new File(srcHome);
                srcHomePath = homeFile.getCanonicalPath();
            }

            int counter = 0;
            Output.printTrace("srcHome : " + srcHomePath + " , isADE : " + isADE, new Integer(3));
            br = new BufferedReader( new FileReader(fileName));
            while ((line = br.readLine()) != null)
            {
                String addmsg;
                // Under ADE, paths below the canonical SRCHOME are added with ORACLE_SID in both
                // name slots and the RDBMS component. All other paths get empty names and no
                // components.
                if ( isADE && line.trim().startsWith(srcHomePath)) {
                    String oracleSid = System.getenv("ORACLE_SID");
                    Output.printTrace("ORACLE_SID : " + oracleSid, new Integer(3));

                    List<String> types = new ArrayList<String>();
                    types.add("RDBMS");
                    addmsg = TFADirectoryManager.addDirectory(line.trim(), oracleSid, oracleSid, types, null, "",
                            null, false, cluster, "exclusions", false);
                }else{

                    addmsg = TFADirectoryManager.addDirectory(line.trim(), "", "",
                                                             null, null, "", null, false, cluster, "exclusions", false);
                }

                Output.printTrace("AddCloudDir : " + line.trim() + " , Status : "+ addmsg, new Integer(3));
                counter++;
                out.println("COUNT : " + counter);

            }

        }catch (FileNotFoundException E)
        {
            Output.printTrace("addclouddirectory: Dir file not found " + fileName, new Integer(1));
            // Each catch sets FAIL, and FAIL survives the check after the finally block. The
            // status starts empty, so a run with no exception becomes SUCCESS.
            result = "FAIL";
        }
        catch(NullPointerException  npe){

            Output.printTrace("addclouddirectory: SRCHOME is null, no directories added.", new Integer(1));
            result = "FAIL";
        }
        catch (Exception e)
        {
            Output.printTrace("addclouddirectory: Failed to add directory " + line, new Integer(1));
            result = "FAIL";
            e.printStackTrace();
        }finally{


            try{

                if(null != br){
                    
                    br.close();
                }
            }
            catch(IOException ex){

                Output.print("OfflineMessageHandler : Exception in addclouddirectory while closing resources: " + ex.getMessage());
            }
        }

        if (!result.equals("FAIL"))
          result = "SUCCESS";
    }
    else if ((name != null && name.contains("modifydirectorypermission")))
    {
        runOffline = true;
        actionArgs = actionArgs.trim();

        String[] aargs = actionArgs.split(TFAARGSEP);
        String dirName = aargs[0].trim();
        String permission = aargs[1].trim();
        String node = null;
        boolean recursive = false;
        String nodeList = "";
        String fileName = "";

        if (aargs.length > 2)
        {
            node = aargs[2].trim();
            if (node.equals(""))
              node = null;
        }

        // Recursion is enabled only by the exact value "1". The node list is parsed but used only
        // in the trace below.
        if (aargs.length > 3 && aargs[3].trim().equals("1"))
            recursive = true;

        if (aargs.length > 4)
            nodeList = aargs[4].trim();
        
        Output.printTrace("Inside Offline MessageHandler :" +dirName+" "+permission+" "+node+" "+recursive + "nodelist: "+nodeList, new Integer(3));
        // The manager's reply is printed directly and the status stays empty.
        out.println(TFADirectoryManager.modifyDirectoryPermission(dirName, permission, node, recursive));

    }
    else if((sMessage.contains("adddirectory")) )
    {
      runOffline = true;
      actionArgs = actionArgs.trim();
      Output.print("actionArgs for add directory: " + actionArgs);
      // The first field is the directory. The later fields are options of the form "-i spec", "-d
      // dest" or "-r roots", matched by their prefix, and a later copy of the same option
      // overwrites an earlier one.
      String[] aargs = actionArgs.split(TFAARGSEP);
      String dirName = aargs[0];
      String destdir = "";
      String incspec = "";
      String rootspec = "";
      String type = "exclusions";
      boolean excludeSnapDirs = false;

      for (int i = 1; i < aargs.length; i++)
      {
        if (aargs[i].trim().startsWith("-i"))
          incspec = aargs[i].trim().replaceFirst("-i ", "").trim();
        else if (aargs[i].trim().startsWith("-d"))
          destdir = aargs[i].trim().replaceFirst("-d ", "").trim();
        else if (aargs[i].trim().startsWith("-r"))
          rootspec = aargs[i].trim().replaceFirst("-r ", "").trim();
      }

      List<String> roots = new ArrayList<String>();
      List<String> snapRootsSpec = new ArrayList<String>();

      // Roots are comma-separated. An entry containing '%' is kept whole in snapRootsSpec, and its
      // text before the first '%' goes into roots. For example, "/a,/b%s" gives roots [/a, /b] and
      // snapRootsSpec [/b%s].
      if (!rootspec.equals(""))
      {
        String rootArgs[] = rootspec.split(",");
        if (rootArgs != null && rootArgs.length > 0)
          for (String rootArg : rootArgs)
          {
            if (!rootArg.equals(""))
            {
              if (rootArg.contains("%"))
              {
                snapRootsSpec.add(rootArg);
                String[] rsname = rootArg.split("%");
                if (rsname != null && rsname.length > 0)
                  roots.add(rsname[0]);
              }
              else
                roots.add(rootArg.trim());
            }
          }
      }

      Output.print("In Offline Message Handler : " + destdir + " " + incspec + " " + roots);

      try
      {
        // The status returned by addDirectory becomes the command status. An IOException turns it
        // into FAIL.
        result = TFADirectoryManager.addDirectory(dirName, destdir, incspec, roots, snapRootsSpec, "", null, 
                                                      false, "root", type, excludeSnapDirs);
      }
      catch (IOException ioe)
      {
        result = "FAIL";
      }
    }
    else if (name != null && name.contains("addDiscDirs"))
    {
        runOffline = true;
        // Rediscovery runs in its own thread and DONE is printed without waiting for it. The
        // thread is not a daemon, so the JVM stays up until it finishes.
        new Thread(new RediscoveryThread("readonly"),"ReDisReadDirThread").start();
        out.println("DONE");
    }
    else if(sMessage.contains("checkdirectory"))
    {
      runOffline = true;
      // The status is SUCCESS once TFADirectoryManager.checkDirectory returns, whatever it found.
      TFADirectoryManager.checkDirectory(hostName,actionArgs);
      result = "SUCCESS";
    }
    // If it finished checking directories then the tracecollector copy can begin
    else if(sMessage.contains("donecheckingdirectory"))
    {
      runOffline = true;
      TFADirectoryManager.doneChecking(hostName,actionArgs);
      result = "SUCCESS";
    }
    // If a remote server finished building a zipfile, it can be copied.
    else if(sMessage.contains("donebuildingremotezip"))
    {
      runOffline = true;
      // Only fields 2 and 3 are rejoined with a colon, so any later fields are dropped. Fewer than
      // four fields throws ArrayIndexOutOfBoundsException.
      String newactionArgs = args[2] + ":" + args[3];
      Action a3 = new Action(name, hostName, "tfactl", newactionArgs);
      a3.store();
      result = "SUCCESS";
    }
    else if(sMessage.contains("completeddiagcollection"))
      {
          Output.print("Inside completeddiagcollection " + actionArgs);
          // The transfer runs in its own thread. SUCCESS is returned as soon as the thread has
          // started.
          new Thread(new DiagCollectionTransfer(hostName,actionArgs),"DiagCollectionTransferThread").start();

          result = "SUCCESS";
      }
    else if("indexSearch".equals(name))
    {
      runOffline = true;
      String[] sama = null;
      Output.printTrace("Request to search Logs and bring back events",new Integer(1));
          Output.printTrace("Starting OD Scanner in Offline MessageHandler",new Integer(1));
          // An OD scan runs first, with a wait of at most 60 seconds, so the index reflects recent
          // logs. The index writer is then committed and closed before the searcher opens the
          // index.
          TFAScanningMainRT t = new TFAScanningMainRT("OD");
          t.start();
          try {
              t.join(60000);
          } catch( InterruptedException iex ) {
              Output.printTrace("Caught Interrupted Exception Waiting for OD Scan",new Integer(3));
          }
          if (IndexGlobals.dataIndexer != null) {
              IndexGlobals.dataIndexer.commit();
              IndexGlobals.dataIndexer.closeIndexWriter();
          }
      actionArgs = actionArgs.trim();
      String[] singargs = actionArgs.split("_TFAARGSEP_");
      // The searcher arguments are four fixed entries followed by the argument fields from index 1
      // on; field 0 is skipped. For fields ["x", "-q", "foo"] the array has 6 slots: -tfahome,
      // home, -indexloc, the index directory, -q, foo.
      sama = new String[singargs.length + 3];
      sama[0] = "-tfahome";
      sama[1] = oracle.rat.tfa.util.Properties.tfaHome;
      sama[2] = "-indexloc";
      sama[3] = oracle.rat.tfa.util.Properties.outputDir + File.separator + "index";
      for (int i=1; i < singargs.length; i++) {
          sama[3+i] = singargs[i];
      }
      Output.printTrace("Inside MessageHandler : indexSearch : ARGS: "+actionArgs,new Integer(3));
      String res = TFAIndexSearcher.indexSearch(sama);
      Output.printTrace("Inside MessageHandler : indexSearch : RESULT: "+res,new Integer(3));
      // The result is prefixed with this host's name and the _TFAOPSEP_ marker.
      out.println(localHost + "_TFAOPSEP_" + res);
      out.println("DONE");
    }
    else if("indexMetadata".equals(name))
    {
      runOffline = true;
      actionArgs = actionArgs.trim();
      String[] singargs = actionArgs.split("_TFAARGSEP_");
      // showdatatypes lists every data type, and showfields lists the fields for the type in field
      // 1. Any other subcommand prints nothing, not even DONE.
      if (singargs[0].contains("showdatatypes")) {
        Output.printTrace("Inside MessageHandler : indexQuery : ARGS: "+actionArgs,new Integer(3));
        String res = TFAIndexManager.getDataTypes(oracle.rat.tfa.util.Properties.tfaHome);
        Output.printTrace("Inside MessageHandler : indexQuery : RESULT: "+res,new Integer(3));
        out.println(res);
        out.println("DONE");
      } else if (singargs[0].contains("showfields")) {
        Output.printTrace("Inside MessageHandler : indexQuery : ARGS: "+actionArgs,new Integer(3));
        String indexloc = oracle.rat.tfa.util.Properties.outputDir + File.separator + "index";
        String res = (new TFAIndexSearcher(oracle.rat.tfa.util.Properties.tfaHome,indexloc)).getFieldsForDatatype(singargs[1]);
        Output.printTrace("Inside MessageHandler : indexQuery : RESULT: "+res,new Integer(3));
        out.println(res);
        out.println("DONE");
      }
    }
    else if(sMessage.contains("removedirectory")) {
      runOffline = true;

      // The status string comes straight from removeDirectory.
      result = TFADirectoryManager.removeDirectory(actionArgs, null, false);
    }
    else if(sMessage.contains("settracelevel"))
    {
      runOffline = true;
      // A non-numeric level throws NumberFormatException out of offlineRun. Setting a level also
      // turns tracing on.
      Global.setTraceLevel(Integer.parseInt(actionArgs.trim()));
      Global.setTracingOn();
      result = "SUCCESS";
    }
    else if(sMessage.contains("settracingon"))
    {
      runOffline = true;
      Global.setTracingOn();
      result = "SUCCESS";
    }
    else if(sMessage.contains("settracingoff"))
    {
      runOffline = true;
      Global.setTracingOff();
      result = "SUCCESS";
    }
    else if((sMessage.contains("changerepository")) )
    {
      runOffline = true;
      actionArgs = actionArgs.trim();
      Output.print("actionArgs for change repository : " + actionArgs);
      // The arguments are separated by spaces, not colons: the directory, then the size in
      // megabytes. A missing or non-numeric size throws.
      String[] aargs = actionArgs.split(" ");
      String dirName = aargs[0].trim();
      String strSizeMB = aargs[1].trim();
      long sizeMB = Long.parseLong(strSizeMB);

      RepositoryManager.getInstance().changeRepository(dirName, sizeMB);
      Output.print("Changing Repository Directory to " + dirName+ " repoSize "+Long.toString(sizeMB));

      out.println("SUCCESS");
      result = "SUCCESS";
    }
    else if(sMessage.contains("printrepository"))
    {
      runOffline = true;
      RepositoryManager.getInstance().printRepository(out);
      result = "DONE";
    }
    else if(sMessage.contains("hostsync"))
    {
      runOffline = true;
      // Adds the host from the arguments with fixed filler values for the other three parameters.
      TFAHostManager.addHostOnly(actionArgs,"blah","blah","/blah");
      result = "SUCCESS";
    }
    else if(sMessage.contains("ziptracesfordates"))
    {
      runOffline = true;
      Output.print("We got into ziptracesfordates");
      Action newAction = new Action(name, hostName, "tfactl", actionArgs);
      newAction.store();
      result = "SUCCESS";
    }
    else if(sMessage.contains("addhost"))
    {
      runOffline = true;
      // The status comes from addHost, which is called with the same filler values as hostsync.
      result = TFAHostManager.addHost(actionArgs,"blah","blah","/blah");
    }
    else if(sMessage.contains("addcluster"))
    {
      runOffline = true;
      // This action only acknowledges with SUCCESS.
      result = "SUCCESS";
    }
    else if(sMessage.contains("printmaxsizeofrepository"))
    {
      runOffline = true;
      out.println(RepositoryManager.getInstance().getMaxSizeMegabytes());
      result = "DONE";
    }
    else if(sMessage.contains("printactions"))
    {
      runOffline = true;
      Action.printAll(out,null);
      result = "DONE";
    }
    else if(sMessage.contains("printcollections"))
    {
      runOffline = true;
      CollectionManager.printCollections(out);
      result = "DONE";
    }
    else if(sMessage.contains("showactionmonitor"))
    {
      runOffline = true;
      Action.printAll(out,null);
      result = "DONE";
    }
    else if(sMessage.contains("printhosts"))
    {
      runOffline = true;
      Output.print("Print Hosts Requested");

      String hostname;
      hostname = (new Host()).getHostname().trim();
      out.println("Host Name : " + hostname);
      result = "DONE";
    }
    else if(sMessage.contains("printstartups"))
    {
      runOffline = true;
      Output.print("Print Startups Requested");
      InstanceStartup.printAll(out);
      result = "DONE";
    }
    else if(sMessage.contains("printshutdowns"))
    {
      runOffline = true;
      Output.print("Print Shutdowns Requested");
      InstanceShutdown.printAll(out);
      result = "DONE";
    }
    else if(sMessage.contains("printparameters"))
    {
      runOffline = true;
      Output.print("Print Parameters Requested");
      DatabaseParameter.printAll(out);
      result = "DONE";
    }
    else if(sMessage.contains("checkrepositoryisopen"))
    {
      runOffline = true;
      if (RepositoryManager.getInstance().isRepositoryOpen())
        out.println("Repository is open");
      else
        out.println("Repository is full and closed");
      result = "DONE";
    }
    else if(sMessage.contains("printerrors"))
    {
      runOffline = true;
      Output.print("Print Errors Requested");
      DatabaseGeneralError.printAll(out);
      result = "DONE";
    }
        else if(sMessage.contains("printclustereviction"))
        {
          runOffline = true;
          Output.print("Print Cluster Evictions Requested");
          AlertClusterEviction.printAll(out);
          out.println("DONE");      
        }
        else if(sMessage.contains("printclusterreconfig"))
        {
          runOffline = true;
          Output.print("Print Cluster Reconfigurations Requested");
          AlertClusterReconfiguration.printAll(out);
          out.println("DONE");      
        }
        else if(sMessage.contains("printgenericevent"))
        {
          runOffline = true;
          Output.print("Print Generic Events Requested");
          Generic.printAll(out);
          out.println("DONE");      
        }
    else if(sMessage.contains("printinventory") && !sMessage.contains("printinventorymerge"))
    {
      runOffline = true;
      Output.print("Print Inventory Requested");
      TFAInventoryManager.printInventory(out);
      result = "DONE";
    }
      else if(sMessage.contains("printinventorymerge"))
      {
          runOffline = true;
          Output.print("Print Inventory For Merge Requested");
          // The arguments are passed through to printInvFilesForMerge unchanged.
          TFAInventoryManager.printInvFilesForMerge(out, actionArgs);
          result = "DONE";
      }
    else if(sMessage.contains("printdirectories"))
    {
      runOffline = true;
      try{
          // An IOException while dumping the directories turns the status into FAIL.
          TFADirectoryManager.dumpDirectoriesinOffline(out);
          result = "DONE";
      }catch(IOException ioe){
          result = "FAIL";
      }
    }
    else if (sMessage.contains("printinvrunstat"))
    {
      runOffline = true;

      InventoryRun.print(out);
      result = "DONE";
    }
    else if (sMessage.contains("validatefiletypepattern"))
    {
      runOffline = true;
      // An empty result means every file type pattern passed. Otherwise the result names the file
      // type that failed.
      String filetype = FileTypePatternXMLReader.testFileType();
      if (filetype.equals(""))
        out.println("Valid FileTypePatternXML");
      else
        out.println("Invalid FileTypePatternXML. Please check FileType : "+filetype);
        out.println("DONE");
    }
    else if (sMessage.contains("getsubcompvalues"))
    {
        runOffline = true;
        Output.print("getsubcompvalues: " + actionArgs);
        // print, not println, is used here, so the DONE line follows directly after whatever text
        // the call returns.
        out.print(ComponentEntityManager.getSubCompValues(actionArgs.trim()));
        out.println("DONE");
    }
    else if(sMessage.contains("stop TFAMain"))
    {
      // stop needs no action in offline mode
    }
    else if(sMessage.contains("parseevents")){

        String tfactl = oracle.rat.tfa.util.Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
        String command = tfactl + " parseevents ";
        Output.printTrace("Trying to execute command : " + command , new Integer(3));

        Process p = null;
        try{

            // The single-string exec splits the command on whitespace. The parser output is only
            // traced, and DONE is printed even when the exec fails.
            p = Runtime.getRuntime().exec(command);

            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String l = "";
            while ((l = reader.readLine()) != null){

              Output.printTrace("Parser Output : " + l, new Integer(3));
            }
            Output.printTrace("Successfully updated events in TFA ", new Integer(3));

        }
        catch (Exception e){

            Output.print("NonRootMessageHandler : Exception in parseevents");
        }
        out.println("DONE");

    }else{

      // Only messages that match no branch arrive here, with the flag still false, so they are
      // logged and returned as FAIL.
      if(!runOffline)
      {
        Output.print("Unknown Offline Action received");
        Output.print(sMessage);
        result = "FAIL";
      };
    }

      try{

            // The ActionHandler runs after every message, including unknown ones. Joining it keeps
            // offlineRun from returning, and main from printing the status, until any stored
            // Action has been handled.
            Thread ActionHandlerT = new Thread( new ActionHandler() ,"ActionHandlerThread");
            ActionHandlerT.start();

            ActionHandlerT.join();

        }catch(Exception e)
        {
            e.printStackTrace();
        }

    Output.print("Closing and Exiting");
    return result;
  }

   /*
     * Check whether a database is among the mapped directories
     *
     * @param db - name of database to check
     * @return - true or false
     */
    private static boolean checkDbExistence(String db)
    {
        // Only the text before the first colon is used. Mapped names match the exact, all-lower or
        // all-upper form, so "orcl" matches a stored orcl or ORCL but not Orcl.
        String database = db.trim().split(":")[0];
        Output.printTrace("Checking for existence of database : " + database, 3);
        boolean dbexists = false;

        Vector<DirectoryMappingType> datas = DirectoryMappings.getInstance().getDirectories();
        Set<String> dbnames = new HashSet<String>();
        for (DirectoryMappingType dmt : datas)
        {
            // Collecting the names into a set removes duplicates across the mappings, and each
            // containment check is a hash lookup.
            dbnames.add(dmt.database);
        }
        if (dbnames.contains(database.toLowerCase()) ||
            dbnames.contains(database.toUpperCase()))
            dbexists = true;
        Output.printTrace("Database exists : " + dbexists, 3);
        return dbexists;
    }

  public static void main(String[] args)
  {

    // status is printed at the end, arg collects the command words and tfaHome is filled from the
    // -tfaHome option.
    String status = "";
    String arg = "";
    String tfaHome = "";

    Thread.currentThread().setName("OfflineMessageHandler");

    String userName = System.getProperty("user.name");
    // When no arguments are given, a fixed runinventory message and home directory are used.
    if(args.length == 0){
        // default arguments when none are given
        args = new String[3];
        args[0] = "mynode:runinventory:";
        args[1] = "-tfaHome";
        args[2] = "C:/tfa_home/";
    }

    for(int i = 0; i < args.length; i++)
    {

      // The word after -tfaHome is consumed as the home directory. Every other word is appended
      // with a trailing space, so the message passed on ends in a space.
      if( args[i].contains("-tfaHome"))
      {
        tfaHome = args[i + 1];
        i++;
      }
      else
      {
        arg += args[i] + " ";
      }
    }

    // The run is refused only when the user's key file ".<user>" is missing and the build-id file
    // is also unreadable. Either one is enough to proceed.
    String keyFileName = tfaHome + File.separator + "." + userName;
    String buildFileName = tfaHome + File.separator + "internal" + File.separator + ".buildid";
    if(!(new File(keyFileName)).exists() && !(new File(buildFileName)).canRead()){
    System.out.println(userName + " does not have keys to run TFA from " + tfaHome);
    } else{

        // Offline mode is set before Properties loads, so code that reads the flag during
        // initialisation sees it.
        Global.offlineMode = true;

        Properties.getInstance(tfaHome);
        Output.printTrace("Offline run input: " + arg, new Integer(3));

        Output.print(arg);
        // Any invalid character rejects the whole message before anything runs. The trailing space
        // means "mynode:runinventory: " reaches offlineRun with the argument field " ".
        if(Security.hasInValidChars(arg))
        {
          Output.print("Invalid characters found in argument passed");
          status = "FAIL";
        }else
        {
          status = offlineRun(arg);
        }
        // The status is always the last line printed, after all replies from offlineRun.
        System.out.println(status);

   }
 }
}
