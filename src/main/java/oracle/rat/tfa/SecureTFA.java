/*
 * Runs in the background: it waits until every cluster node reports the local build ID, or until
 * 24 hours pass, then runs "tfactl generatecerts". It then sends the resulting keystore and
 * property files to the other nodes over SSL sockets, asks those nodes to restart, and finally
 * runs "tfactl sslrestart" on this host. The cluster node set is fetched in the constructor and
 * fetched again in isClusterNodesUpgraded if that first attempt failed. The volatile keeprunning
 * flag is cleared by stopThread or by an interrupt, and run checks it before each stage. run sets
 * onlyRCert, which narrows both the generate command and the copied files to the receiver
 * keystore.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class SecureTFA extends Thread
{
  /**
   * Expected cluster node names. It stays null if fetching them fails, and it is compared as a set
   * against the hosts registered in TFA.
   */
  private Set<String> clusterNodes = null;
  /**
   * Wall-clock milliseconds captured when run starts; every elapsed-minute figure is measured from
   * this.
   */
  private long startTime;
  /**
   * Volatile so that a stopThread call from another thread is seen by the polling loop and the
   * later stage checks in run.
   */
  public volatile boolean keeprunning = true;
  /**
   * Set only in run, when this host has server.jks and receiver mode but no receiver.jks. It
   * switches the generate command to "receiver" and limits copyKeystoresToRemoteNodes to the two
   * receiver files.
   */
  public boolean onlyRCert = false;

  /**
   * clusterNodes is always null at this point, so the fetch always runs. If it throws, the field
   * stays null and isClusterNodesUpgraded tries again.
   */
  SecureTFA() {

    if (clusterNodes == null)
    {
      AddNodesThread ant = new AddNodesThread();
      try
      {
        clusterNodes = ant.getClusterNodes();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void run() {
    Thread.currentThread().setName("SecureTFAThread");
    // Baseline for the 24-hour limit applied in the loop below.
    startTime = Calendar.getInstance().getTimeInMillis();
    List<String> hostsInTFA = new ArrayList<String>();
    LogFile.writeLog("Cluster Nodes : " + clusterNodes);
    try
    {
      // Initial three-minute pause before any check. An interrupt here jumps to the
      // InterruptedException handler, which clears keeprunning.
      Thread.sleep(180000); // 3 minutes
      boolean secure = false;
      String tfaHome = Properties.tfaHome;
      String jksPath = tfaHome + File.separator + "server.jks";
      String rJksPath = tfaHome + File.separator + "receiver" + File.separator + "receiver.jks";
      File jksFile = new File(jksPath);
      File rJksFile = new File(rJksPath);
      // A receiver-mode host that already has server.jks only needs receiver certificates. Without
      // this flag the loop below would never run, because server.jks exists.
      if (jksFile.exists() && Properties.getTFARunMode().equals("receiver") && !rJksFile.exists())
      {
        // We're configured as receiver, but receiver.jks does not exist
        // Generate new receiver certificates
        onlyRCert = true;
      }
      long diff = 0, currentTime = 0;
      currentTime = Calendar.getInstance().getTimeInMillis();
      // Integer division truncates to whole minutes: for example 185,000 ms elapsed gives 3.
      diff = (currentTime - startTime) / (60 * 1000);
      Output.printTrace("startTime: " + startTime, 3);
      Output.printTrace("currentTime: " + currentTime, 3);
      Output.printTrace("diff: " + diff, 3);

      // 1440 minutes is 24 hours. Each pass refreshes hostsInTFA, so the list used later for
      // copying and restarting is the one from the last poll. Passes are three minutes apart.
      while (diff < 1440 && (!jksFile.exists() || onlyRCert) && keeprunning )
      {
        // Wait up to 24 hrs and check TFA Upgrade everytime in between
        Output.printTrace("diff: " + diff, 3);
        hostsInTFA = TFAHost.getHostsInTFA();
        // Leaving with secure set to true is the only early exit apart from stopThread; otherwise
        // the loop ends when the time limit is reached.
        if (isClusterNodesUpgraded())
        {
          Output.printTrace("All nodes Upgraded", 3);
          secure = true;
          break;
        }
        Thread.sleep(180000);
        currentTime = Calendar.getInstance().getTimeInMillis();
        diff = (currentTime - startTime) / (60 * 1000);
      }
      LogFile.writeLog("secure: " + secure + " diff: " + diff + " jks exists: " + jksFile.exists());
      // Certificates are generated either after a successful upgrade check or after the 24-hour
      // timeout. The keystore clause reduces to "server.jks missing or onlyRCert".
      if ((secure || diff >= 1440) && (!jksFile.exists() || (jksFile.exists() && onlyRCert)) && keeprunning )
      {
        // Generate Certificates
        String command = null;
        try
        {
          String javaHome = getJavaHome(tfaHome);
          String tfaCtlCmd = tfaHome + File.separator + "bin" + File.separator + "tfactl";
          if (onlyRCert)
          {
            // The last argument selects the mode: "receiver" regenerates only the receiver
            // certificates, and "0" is passed for a full generation.
            command = tfaCtlCmd + " generatecerts " + tfaHome + " " + javaHome + " receiver";
          }
          else
          {
            command = tfaCtlCmd + " generatecerts " + tfaHome + " " + javaHome + " " + 0;
          }
          Output.printTrace("Generate Certificates command: " + command, 3);
          LogFile.writeLog("Generating Certificates");
          // Remote nodes are sent stopSecureTFAThread before generation starts, so their own
          // threads do not also generate certificates.
          notifyRemoteNodes(hostsInTFA);
          Process p = null;
          // Passing the command through a shell lets the single command string be split into
          // arguments.
          if (Properties.isWindows())
            p = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", command });
          else
            p = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", command });
          // Blocks until generation finishes; the exit code is not examined, so failure is noticed
          // only when copyKeystoresToRemoteNodes finds files missing.
          p.waitFor();
        }
        catch (Exception e)
        {
          Output.printTrace("Failed to generate certificates with command: " + command, 1);
          e.printStackTrace();
        }
        // Copying and remote restarts are skipped if the thread was stopped during generation. The
        // local restart below still runs after the sleep.
        if(keeprunning)
        {
          copyKeystoresToRemoteNodes(tfaHome, hostsInTFA);
          restartRemoteNodes(hostsInTFA);
        }
        // Gives the remote nodes two minutes to receive the files and restart before this host
        // restarts.
        Thread.sleep(120000); // 2 minutes
        String tfaCtlCmd = tfaHome + File.separator + "bin" + File.separator + "tfactl";
        String sslRestartCmd = tfaCtlCmd + " sslrestart ";
        Output.printTrace("Restarting Localhost: " + sslRestartCmd, 3);
        LogFile.writeLog("Restarting Localhost");
        // The local restart is started but not waited on, and its result is not checked.
        if (Properties.isWindows())
        {
          Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", sslRestartCmd });
        }
        else
        {
          Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", sslRestartCmd });
        }
      }
    }
    catch (InterruptedException e)
    {
      Output.printTrace("Caught Interrupt Signal in SecureTFA Thread", 3);
      keeprunning = false;
    }
    catch (Exception e)
    {
      Output.print("Exception in SecureTFA Thread : " + e.getMessage());
      e.printStackTrace();
    }
  }
  
  public void stopThread()
  {
    keeprunning = false;
  }

  /**
   * Resolves a Java home in this order: a bundled "jre" directory, then the last JAVA_HOME= line
   * in tfa_setup.txt, then the last JAVA_HOME= line in java_install.out under tfaBase plus the
   * hostname, then tfaHome/bin/java. The result stays null only if an exception is thrown before
   * the fallback.
   */
  private String getJavaHome(String tfaHome)
  {
    String javaHome = null;
    BufferedReader br1 = null, br2 = null;
    try
    {
      if (new File(tfaHome + File.separator + "jre").exists())
        javaHome = tfaHome + File.separator + "jre";
      else if (new File(tfaHome + File.separator + "tfa_setup.txt").exists())
      {
        br1 = new BufferedReader(new FileReader(tfaHome + File.separator + "tfa_setup.txt"));
        String line = null;
        while ((line = br1.readLine()) != null)
        {
          if (line.startsWith("JAVA_HOME="))
            javaHome = line.substring(10);
        }
        br1.close();
        br1 = null;
        if (javaHome == null)
        {
          // The java_install.out file is consulted only when tfa_setup.txt exists but has no
          // JAVA_HOME= line.
          String firstNodeJavaHome = Properties.tfaBase + new Host().getHostname().trim() + File.separator
              + "java_install.out";
          if (new File(firstNodeJavaHome).exists())
          {
            br2 = new BufferedReader(new FileReader(firstNodeJavaHome));
            while ((line = br2.readLine()) != null)
            {
              if (line.startsWith("JAVA_HOME="))
                javaHome = line.substring(10);
            }
            br2.close();
            br2 = null;
          }
        }

      }
      if (javaHome == null)
        javaHome = tfaHome + File.separator + "bin" + File.separator + "java";
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      // The readers are set to null after a normal close, so this only closes one left open by an
      // exception.
      try
      {
        if (null != br1)
          br1.close();
        if (null != br2)
          br2.close();
      }
      catch ( IOException ex )
      {
        Output.print("SecureTFA : Exception in getJavaHome while closing resources: " +ex.getMessage()); 
      }
    }
    return javaHome;
  }

  /**
   * Checks that every expected file exists; if any is missing, it deletes the files that are
   * present and returns. Otherwise, for each file and each remote host, it writes one announcement
   * line naming the file and its length, and does not write the file bytes on that connection.
   */
  private void copyKeystoresToRemoteNodes(String tfaHome, List<String> hostsInTFA)
  {
    String jksFile = tfaHome + File.separator + "server.jks";
    // rjksFile (client.jks) and rjksfile (receiver.jks) differ only in letter case.
    String rjksFile = tfaHome + File.separator + "client.jks";
    String rjksfile = tfaHome + File.separator + "receiver" + File.separator + "receiver.jks";
    String propFile = tfaHome + File.separator + "internal" + File.separator + "ssl.properties";
    String rpropFile = tfaHome + File.separator + "receiver" + File.separator + "internal" + File.separator + "r.ssl.properties";
    SSLSocket sslSocket = null;
    String currentNode = null;
    String myHostname = new Host().getHostname().trim();
    String jksPass = Properties.trustStorePassword;
    String jks = Properties.trustStore;
    PrintWriter out = null;
    boolean allfilespresent = true;
    List<File> fileList = new ArrayList<File>();
    // Receiver-only mode copies just the receiver keystore and its properties. A full run copies
    // server, client and ssl.properties, plus the receiver pair when the run mode is receiver.
    if (onlyRCert)
    {
      fileList.add(new File(rjksfile));
      fileList.add(new File(rpropFile));
    }
    else
    {
      fileList.add(new File(jksFile));
      fileList.add(new File(rjksFile));
      fileList.add(new File(propFile));
      if (Properties.getTFARunMode().equals("receiver"))
      {
        fileList.add(new File(rjksfile));
        fileList.add(new File(rpropFile));
      }
    }

    for(File f : fileList)
    {
      if (f != null)
      {
        if (!f.exists())
        {
          Output.printTrace("TFA Certificate " + f.getName() + " does not exist",1);
          allfilespresent = false;
        }
      }
    }

    // A partial set is never sent. Removing the leftover files means the next generation starts
    // from nothing.
    if (allfilespresent == false)
    {
      for(File f : fileList)
      {
        if(f.exists())
           f.delete();
      }
      return;
    }

    for(File f : fileList)
    {
      if (f != null)
      {
        if (f.exists())
        {
          for (String hostname : hostsInTFA)
          {
            try
            {
              // For example, host "nodeA" sending a 4096-byte server.jks sends
              // "nodeA:zipreadyfortransferusingtag:server.jks:4096".
              String remoteRequest = myHostname + ":zipreadyfortransferusingtag:" + f.getName() + ":" + f.length();
              currentNode = hostname;
              // The host list includes this host. Comparison ignores case, and the hostname is
              // trimmed while the list entry is not.
              if (!currentNode.equalsIgnoreCase(myHostname))
              {
                Output.printTrace("remoterequest : " + remoteRequest, 1);
                Output.printTrace("Making Socket connection to :" + currentNode, 1);
                sslSocket = SocketManager.getSecureSocketConnection(currentNode.trim(),  
                    Global.getSocketPort(), jks, jksPass);
                if (sslSocket == null)
                {
                  Output.printTrace("Failed to transfer certificates to Host : " + currentNode, 1);
                  // continue still runs the finally block, and closeQuietly receives null in that
                  // case.
                  continue;
                }

                LogFile.writeLog("Copying " + f.getName() + " to host " + currentNode);
                out = new PrintWriter(sslSocket.getOutputStream(), true);
                out.println(remoteRequest);
                out.close();
                if (!sslSocket.isClosed())
                  sslSocket.close();
              }
            }
            catch (UnknownHostException e)
            {
              Output.printTrace("Failed to transfer certificates to Host : " + currentNode + " " + e.getMessage(), 1);
              e.printStackTrace();
            }
            catch (IOException e)
            {
              Output.printTrace("Failed to transfer certificates to Host : " + currentNode + " " + e.getMessage(), 1);
              e.printStackTrace();
            }
            catch (Exception e)
            {
              Output.printTrace("Failed to transfer certificates to Host : " + currentNode + " " + e.getMessage(), 1);
              e.printStackTrace();
            }
            finally
            {
              // Runs even after the explicit close, so the socket is released when an exception
              // occurs between opening and closing.
              SocketManager.closeQuietly(sslSocket);
            }
          }
        }
      }
    }
  }

  /**
   * Sends "<localhost>:restartNode:" to every host in the list except this one. It opens a fresh
   * SSL connection per host and moves on to the next host after any failure.
   */
  private void restartRemoteNodes(List<String> hostsInTFA)
  {
    SSLSocket sslSocket = null;
    String currentNode = null;
    String myHostname = new Host().getHostname().trim();
    String jksPass = Properties.trustStorePassword;
    String jks = Properties.trustStore;
    PrintWriter out = null;
    for (String hostname : hostsInTFA)
    {
      try
      {
        String remoteRequest = myHostname + ":restartNode:";
        currentNode = hostname;
        if (!currentNode.equalsIgnoreCase(myHostname))
        {
          Output.printTrace("remoterequest : " + remoteRequest, 3);
          Output.printTrace("Making Socket connection to :" + currentNode, 3);
          sslSocket = SocketManager.getSecureSocketConnection(currentNode, Global.getSocketPort(), jks,
              jksPass);
          if (sslSocket == null)
          {
            Output.printTrace("Failed to notify Host : " + currentNode + " to restart TFA", 1);
            continue;
          }
          out = new PrintWriter(sslSocket.getOutputStream(), true);
          out.println(remoteRequest);
          out.close();
          if (!sslSocket.isClosed())
            sslSocket.close();
        }
      }
      catch (UnknownHostException e)
      {
        Output.printTrace("Failed to notify Host : " + currentNode + " to restart TFA " + e.getMessage(), 1);
        e.printStackTrace();
      }
      catch (IOException e)
      {
        Output.printTrace("Failed to notify Host : " + currentNode + " to restart TFA " + e.getMessage(), 1);
        e.printStackTrace();
      }
      catch (Exception e)
      {
        Output.printTrace("Failed to notify Host : " + currentNode + " to restart TFA " + e.getMessage(), 1);
        e.printStackTrace();
      }
      finally
      {
        SocketManager.closeQuietly(sslSocket);
      }
    }
  }

  /**
   * Returns true only when the registered TFA hosts match clusterNodes and every remote host
   * returns the local build ID. A single-node cluster returns true without any network calls. Any
   * connection failure, read failure or mismatch returns false.
   */
  private boolean isClusterNodesUpgraded()
  {
    List<String> hostsInTFA = new ArrayList<String>();
    hostsInTFA = TFAHost.getHostsInTFA();
    Set<String> tfaHosts = new HashSet<>(hostsInTFA);
    LogFile.writeLog("TFA Hosts : " + tfaHosts);
    boolean allUpgraded = false;
    if (clusterNodes == null)
    {
      try
      {
        clusterNodes = new AddNodesThread().getClusterNodes();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        // clusterNodes stays null, so the next poll retries the fetch.
        return false;
      }
    }
    // Normally the two sets must be equal. For an ODAVMGuest node, TFA may list additional hosts
    // as long as all cluster nodes are present.
    if (clusterNodes.equals(tfaHosts) || 
        (Properties.getInstance().getNodeType().equals("ODAVMGuest") && tfaHosts.containsAll(clusterNodes)) )
    {
      if (clusterNodes.size() == 1)
        return true;
      String localBuildId = Properties.getTFABuildID();
      LogFile.writeLog("BuildId : " + localBuildId);
      SSLSocket sslSocket = null;
      String remoteBuildId = null;
      String currentNode = null;
      String jks = Properties.trustStore;
      String jksPass = Properties.trustStorePassword;
      PrintWriter out = null;
      BufferedReader br = null;
      String myHostname = new Host().getHostname().trim();
      for (String node : tfaHosts)
      {
        try
        {
          // This request is sent to every remote host; the remote is expected to stream lines
          // ending with "DONE".
          String printBuildVersionCmd = myHostname + ":printbuildversion";
          remoteBuildId = "";
          currentNode = node;
          if (!currentNode.equalsIgnoreCase(myHostname))
          {
            Output.printTrace("remoterequest : " + printBuildVersionCmd, 3);
            Output.printTrace("Making Socket connection to :" + currentNode, 3);
            sslSocket = SocketManager.getSecureSocketConnection(currentNode.trim(),
                Global.getSocketPort(), jks, jksPass);
            if (sslSocket != null)
            {
              out = new PrintWriter(sslSocket.getOutputStream(), true);
              out.println(printBuildVersionCmd);
              br = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
              String line = "";
              // The build ID is the last line before "DONE" or end of stream. For example, the
              // lines "x", "19.2", "DONE" give "19.2", and an immediate "DONE" leaves it empty,
              // which counts as a mismatch.
              while ((line = br.readLine()) != null)
              {
                if (line.equals("DONE"))
                  break;
                remoteBuildId = line;
              }
              out.close();
              br.close();
              br = null;
              if(! sslSocket.isClosed())
                sslSocket.close();
              LogFile.writeLog("Host " + currentNode + " BuildId : " + remoteBuildId);
              LogFile.writeLog("Is localBuildId and remoteBuildId same : " + remoteBuildId.equals(localBuildId));
              if (remoteBuildId.equals(localBuildId))
              {
                allUpgraded = true;
              }
              else
              {
                allUpgraded = false;
              }
            }
            else
            {
              // Breaking out here skips the check at the end of the loop body, so the result is
              // false.
              allUpgraded = false;
              Output.printTrace("Cannot establish Socket connection to Host : " + currentNode, 1);
              break;
            }
          }
        }
        catch (UnknownHostException e)
        {
          allUpgraded = false;
          Output.printTrace("Don't know about host: " + currentNode, 1);
        }
        catch (IOException e)
        {
          allUpgraded = false;
          Output.printTrace("Couldn't get I/O for the connection to Host : " + currentNode, 1);
        }
        catch (Exception e)
        {
          allUpgraded = false;
          Output.printTrace("Exception in connecting to Host : " + currentNode, 1);
        }
        finally
        {
          try
          {
            if( null != br )
              br.close();
          }
          catch (IOException e)
          {
            Output.print("SecureTFA : Exception in isClusterNodesUpgraded while closing resources: " +e.getMessage());
          }
          SocketManager.closeQuietly(sslSocket);
        }
        // Stops at the first remote host that is not upgraded or cannot be reached. When the loop
        // completes, every remote host has matched, since the local host never changes the flag.
        if (allUpgraded == false && ! currentNode.equalsIgnoreCase(myHostname)){
          LogFile.writeLog("Host Not Yet Upgraded : " + currentNode );
          break;
        }
      }
    }
    LogFile.writeLog("isClusterNodesUpgraded :" + allUpgraded);
    return allUpgraded;
  }

  /**
   * Sends "<localhost>:stopSecureTFAThread:" to each remote host so that those hosts stop their
   * own thread while this host generates certificates. Failures are logged per host and do not
   * stop the loop.
   */
  private void notifyRemoteNodes(List<String> hostsInTFA)
  {
    SSLSocket sslSocket = null;
    String currentNode = null;
    String myHostname = new Host().getHostname().trim();
    String jksPass = Properties.trustStorePassword;
    String jks = Properties.trustStore;
    PrintWriter out = null;
    for (String hostname : hostsInTFA)
    {
      try
      {
        String remoteRequest = myHostname + ":stopSecureTFAThread:";
        currentNode = hostname;
        if (!currentNode.equalsIgnoreCase(myHostname))
        {
          Output.printTrace("remoterequest : " + remoteRequest, 3);
          Output.printTrace("Making Socket connection to :" + currentNode, 3);
          sslSocket = SocketManager.getSecureSocketConnection(currentNode, Global.getSocketPort(), jks,
              jksPass);
          if (sslSocket == null)
          {
            Output.printTrace("Failed to notify Host : " + currentNode + " to stop SecureTFA thread", 1);
            continue;
          }
          out = new PrintWriter(sslSocket.getOutputStream(), true);
          out.println(remoteRequest);
          out.close();
          if (!sslSocket.isClosed())
            sslSocket.close();
        }
      }
      catch (UnknownHostException e)
      {
        Output.printTrace("Failed to notify Host : " + currentNode + " to stop SecureTFA thread " + e.getMessage(), 1);
        e.printStackTrace();
      }
      catch (IOException e)
      {
        Output.printTrace("Failed to notify Host : " + currentNode + " to stop SecureTFA thread " + e.getMessage(), 1);
        e.printStackTrace();
      }
      catch (Exception e)
      {
        Output.printTrace("Failed to notify Host : " + currentNode + " to stop SecureTFA thread " + e.getMessage(), 1);
        e.printStackTrace();
      }
      finally
      {
        SocketManager.closeQuietly(sslSocket);
      }
    }
  }
}
