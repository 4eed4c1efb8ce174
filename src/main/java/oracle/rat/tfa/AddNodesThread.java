/*
 * Runs a background loop that, every five minutes, works out the cluster's node names and brings
 * the hosts recorded in TFA into line with them. At start it picks a master node and broadcasts
 * that choice to the other hosts. When more than one host is known it first syncs hosts; otherwise
 * it takes the local host. Each pass rebuilds the clusterNodes field in setClusterNodes from one
 * of three sources, tried in turn: olsnodes output, the crsconfig_params node list, or the
 * ODANODES line of tfa_setup.txt. Missing nodes are added only after a membership check and only
 * if the removed-hosts file does not list them. Recorded hosts that no longer appear in the
 * cluster are deleted when the removal conditions hold.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;

/*
 * This thread tries to add all nodes in a cluster to the TFA.
 */
public class AddNodesThread extends Thread {

  /**
   * Set to true by an interrupt or by the ODA early exit; the loop checks it before each pass.
   */
  private boolean stopThread = false;
  /**
   * Replaced as a whole by setClusterNodes on every pass. Names keep the case of their source, so
   * run lowercases each one before lookup, and the removal step compares with containsIgnoreCase.
   */
  private Set<String> clusterNodes = new HashSet<String>();
  /**
   * Stays null until tfa_setup.txt yields an ODANODES= line. Once read, it keeps its value across
   * passes because nothing clears it.
   */
  private List<String> odanodes = null;

  public void run() {

    Output.printTrace("Started Add Nodes Thread...", 3);
    // Compared with Global.master_node after each add, so that only the master updates receiver
    // nodes.
    String localHost = new Host().getHostname().trim();
    
    // Snapshot taken once at start; the ODA checks below use this count, not the fresh list read
    // on each pass.
    List<String> hosts = TFAHost.getHostsInTFA();

    /*
     * Fetch all the hosts already added into TFA
     */
    if (hosts.size() > 1) {
      /*
       * More than one host is known, so sync the hosts and determine the master node
       */
      TFAHostManager.syncHostsOnTFAStart();
      TFAHostManager.setMasterNode(false);
      
      // Message format is "<local>:setmaster:<master>", e.g. "node1:setmaster:node2"; broadcast
      // skips the local host itself.
      String msg = localHost + ":setmaster:" + Global.master_node;
      BroadcastMessage bMsg = new BroadcastMessage(msg);
      bMsg.broadcast();
    } else if ( hosts.size() == 1 ) {
        // With a single recorded host the local node becomes master; with none, no master is set
        // and nothing is broadcast.
        Global.master_node = localHost;
        String msg = localHost + ":setmaster:" + Global.master_node;
        BroadcastMessage bMsg = new BroadcastMessage(msg);
        bMsg.broadcast();
    } 
    
    boolean odaFlag = false;
    String nodeLayout = Properties.getInstance().getNodeType();

    Output.printTrace("Node Type : " + nodeLayout, 1);
    
    String installType = Properties.getInstallType();
    
    Output.printTrace("Install Type : " + installType, 1);
    
    // Example: node type "ODA" with install type "GI" leaves odaFlag false, so the full discovery
    // loop runs.
    if ((nodeLayout.equals("ODA") || nodeLayout.equals("ODAVMGuest")) && !installType.equals("GI")) {
      odaFlag = true;
    }

    // An ODA install that already had two or more hosts at start ends the thread here, without
    // entering the loop.
    if (odaFlag && hosts.size() > 1) {
      Output.printTrace("Typical ODA install and 2 nodes already in TFA so stopping AddNodesThread...", 1);
      this.stopThread = true;
      return;
    }
    
    /*
     * (odaFlag = false) OR ( (odaFlag = true) AND (hosts.size() = 1)) OR ( (odaFlag = true) AND (hosts.size() = 0)) 
     */
    while (!stopThread) {
      try {

        // A pass is skipped without crsHome unless this is ODA with fewer than two hosts at start;
        // in that case discovery can still fall through to tfa_setup.txt. Example: odaFlag true
        // and one host gives false here, so the pass proceeds.
        if ((Properties.crsHome == null) && (!odaFlag || hosts.size() >= 2)) {
          Output.printTrace("AddNodesThread : CRS Home is not set. Will sleep for 5 minutes and restart", 3);
        } else {

          /*
           * Get all the nodes in the cluster
           * Return unique nodes -
           * if OLS is SUCCESS for all nodes
           * else if CRS is success for all nodes
           */
          setClusterNodes();

          // Lookup below is an exact match against the trimmed, lowercased cluster name.
          List<String> tfaHosts = TFAHost.getHostsInTFA();
          Output.printTrace("hosts already added to TFA : " + tfaHosts, 3);
          for (String node : clusterNodes) {
            String cnode = node.trim().toLowerCase();
            if (!tfaHosts.contains(cnode)) {
              Output.printTrace("Host " + cnode + " is not present in TFA. Trying to add host to TFA", 3);

              // Three membership checks are tried in order: hash-key match, ODA list, olsnodes.
              // Each matching branch ends with continue, so a node is handled by the first check
              // that accepts it. The first check also records or clears the node's port mapping.
              if (isHostPartOfCRSCluster(cnode)) {
                Output.printTrace("Node " + cnode + " is part of CRS cluster", 3);
                if (!isRemovedNode(cnode)) {
                  Output.printTrace("Add Node " + cnode, 3);
                  String ret = TFAHostManager.addHost(cnode, "blah", "blah", "/blah");
                  // Receiver nodes are updated only when the add reports SUCCESS and this node is
                  // the master.
                  if (ret.equalsIgnoreCase("SUCCESS") && (localHost.equals(Global.master_node))) {
                    Output.printTrace("Update R Nodes in both CC and RC", 3);
                    TFAReceiverManager.afterAddHost(cnode);
                  }
                }

                continue;
              }

              // The ODA and olsnodes branches first require a resolvable TFA port; without one the
              // node is skipped this pass and tried again on the next.
              if (isHostInODANodes(cnode)) {
                String port = SocketManager.getTFAPort(cnode);
                if (port == null) {
                  Output.printTrace("Could not determine the port on which TFA is listening in " + cnode, 3);
                  continue;
                }
                Output.printTrace("Node " + cnode + " is part of ODA nodes", 3);
                if (!isRemovedNode(cnode)) {
                  Output.printTrace("Add Node " + cnode, 3);
                  String ret = TFAHostManager.addHost(cnode, "blah", "blah", "/blah");
                  if(ret.equalsIgnoreCase("SUCCESS") && (localHost.equals(Global.master_node))) {
                    Output.printTrace("Update R Nodes in both CC and RC", 3);
                    TFAReceiverManager.afterAddHost(cnode);
                  }
                }

                continue;
              }

              if (isHostInOLSNodes(cnode)) {
                String port = SocketManager.getTFAPort(cnode);
                if (port == null) {
                  Output.printTrace("Could not determine the port on which TFA is listening in " + cnode, 3);
                  continue;
                }
                Output.printTrace("Node " + cnode + " is part of OLS nodes", 3);
                if (!isRemovedNode(cnode)) {
                  Output.printTrace("Add Node " + cnode, 3);
                  String ret = TFAHostManager.addHost(cnode, "blah", "blah", "/blah");
                  if (ret.equalsIgnoreCase("SUCCESS") && (localHost.equals(Global.master_node))) {
                    Output.printTrace("Update R Nodes in both CC and RC", 3);
                    TFAReceiverManager.afterAddHost(cnode);
                  }
                }

                continue;
              }

              // Reached only when none of the three checks accepted the node; it is retried on the
              // next pass.
              Output.printTrace("Could not add host " + cnode + " as its not part of CRS cluster or OLS nodes or ODA Nodes", 3);

            }
          }

          // Now remove all the nodes that were removed from the cluster from tfa
          if (clusterNodes.size() > 0) {
            // Removal runs only when the cluster list is non-empty, TFA holds more than one host
            // and the two counts differ. Example: cluster {a,b} and TFA [a,b,c] gives 2 != 3, so c
            // is examined. Equal counts skip removal even if the names differ.
            if ((tfaHosts.size() > 1)) {
              if (clusterNodes.size() != tfaHosts.size()) {
                for (String nhost : tfaHosts) {
                  if (!containsIgnoreCase(clusterNodes, nhost)) {

                    /* nhost not in clusterNodes
                     * Keep the node if -
                     *  1. nhost is same as local host
                     *  2. nhost is listed by olsnodes -f
                     */

                    if (!nhost.equalsIgnoreCase(localHost) && !containsIgnoreCase(getOLSNodeList("-f"), nhost)) {
                      // The host is marked removed first. The delete goes through tfada.pIdx keyed
                      // by host name, and other nodes are told only when that delete returns true.
                      TFAHostManager.updateRemovedNode(nhost);
                      TFAHostDA tfada = new TFAHostDA();
                      Output.printTrace("Removing Host: " + nhost, 1);
                      if (tfada.pIdx.delete(nhost)) {
                        Output.printTrace("Host: " + nhost + " deleted", 1);
                        TFAHostManager.removeFromOtherNodes(nhost);
                      }

                    }
                  }
                }
              }
            }
          }
        }
        Output.printTrace("AddNodes thread sleep begin", 3);
        // 300000 ms is five minutes; skipped passes sleep too.
        Thread.sleep(300000);
        Output.printTrace("AddNodes thread sleep end", 3);
      } catch (InterruptedException e) {
        Output.printTrace("Caught interrupt signal in AddNodes thread...", 3);
        // An interrupt, whether during the sleep or during a pass, ends the loop.
        stopThread = true;
      } catch (Exception e) {
        // Any other exception is logged and the loop starts again at once, since the sleep inside
        // the try block is skipped.
        Output.printTrace("Exception occurred in AddNodes thread..." + e.getMessage(), 3);
        e.printStackTrace();
      }
    }
  }

  /**
   * Chooses one source for clusterNodes and replaces the set rather than merging into it. The
   * olsnodes list is accepted only when CRS is running, the list is non-empty and no line reports
   * an error. Otherwise the crsconfig_params list is used, even if empty. Only an empty result
   * leads to reading ODA nodes from tfa_setup.txt.
   */
  public void setClusterNodes() throws IOException {
    List<String> allNodes = new ArrayList<String>();
    boolean isInstalled = false;

    if (Utilities.isCRSRunning()) {
      // Try to add nodes using olsnodes
      allNodes = getOLSNodeList();
      Output.printTrace("OLS Node List : " + allNodes, 3);

      if (allNodes.size() > 0) {
        isInstalled = true;
      }

      for (String host : allNodes) {
        // A single line containing "failure" or "unable to communicate", in any case, rejects the
        // whole olsnodes list.
        if (host.toLowerCase().contains("failure") || host.toLowerCase().contains("unable to communicate")) {
          isInstalled = false;
          break;
        }

      }

      if (isInstalled) {
        clusterNodes = new HashSet<String>(allNodes);
      }
    }

    // OLS Nodes not working, try CRS Nodes
    if (!isInstalled) {
      allNodes = getCRSNodeList();
      Output.printTrace("CRS Node List : " + allNodes, 3);
      clusterNodes = new HashSet<String>(allNodes);
    }

    if (clusterNodes.size() == 0) {
      Output.printTrace("No Cluster Nodes - Checking ODA Nodes", 1);
      String tfahome = Properties.tfaHome;
      FileReader fReader = null;
      String line = null;
      BufferedReader reader = null;

      try {
        // A missing tfa_setup.txt throws FileNotFoundException out of this method; run catches it
        // and logs it.
        fReader = new FileReader(tfahome + File.separator + "tfa_setup.txt");
        reader = new BufferedReader(fReader);
        while ((line = reader.readLine()) != null) {
          if (line.startsWith("ODANODES=")) {
            // substring(9) strips the 9-character "ODANODES=" prefix. Example: "ODANODES=n1 n2"
            // gives [n1, n2]. If several lines match, the last one wins.
            String tmpStr = line.substring(9);
            odanodes = new ArrayList<String>(Arrays.asList(tmpStr.split(" ")));
            Output.printTrace("ODA Nodes : " + odanodes.toString(), 1);
          }
        }
      } finally {
        // Closing the BufferedReader also closes the FileReader it wraps, so only one close is
        // needed.
        if (null != reader) {
          reader.close();
        } else if (null != fReader) {
          fReader.close();
        }
      }

      if (odanodes != null) {
        for (String node : odanodes) {
          Output.printTrace("Adding ODA Node : " + node + "To ClusterNodes", 1);
          // ODA names are added unchanged, not lowercased.
          clusterNodes.add(node);
        }
      }
    }

  }

  /**
   * Recomputes only when the set is empty; otherwise returns the set built by the last pass, not a
   * copy.
   */
  public Set<String> getClusterNodes() throws IOException {
    if (clusterNodes.size() == 0) {
      setClusterNodes();
    }
    return clusterNodes;
  }
  
  /**
   * Resolves the node's TFA port and stores it in Global's port mapping and the port-mapping file,
   * then compares hash keys with the local host. On a match the mapping stays; on a mismatch or a
   * null key it is removed and the file rewritten. A non-numeric port makes new Integer throw
   * NumberFormatException, which run catches.
   */
  private boolean isHostPartOfCRSCluster(String nodeName) throws IOException {
    boolean isPartOfCRSCluster = false;
    String remotePort = SocketManager.getTFAPort(nodeName);
    if (remotePort == null) {
      Output.printTrace("Could not determine the port on which TFA is listening in " + nodeName, 3);
      return isPartOfCRSCluster;
    }

    Output.printTrace("Port on which TFA is listening in node " + nodeName + " : " + remotePort, 3);

    // Resetting port mapping in Global after determining port number for remote TFA
    Map<String, Integer> portMapping = Global.getPortMapping();
    portMapping.put(nodeName, new Integer(remotePort));

    Output.printTrace("AddNodes : Updating portMapping for node " + nodeName + " with port " + remotePort, 3);

    // Resetting port mapping in the port mapping file
    Properties.writePortMappingToFile(portMapping);

    Output.printTrace("AddNodes : After determining remotePort, portMapping in Global : " + Global.getPortMapping(), 3);

    // The local key comes from the GPNP profile; the remote key comes from a gethashkey request
    // (see getHashKey).
    String currentHostHashKey = getHashKey(new Host().getHostname().trim());
    String remoteHostHashKey = getHashKey(nodeName);
    if (null != remoteHostHashKey && null != currentHostHashKey && remoteHostHashKey.equals(currentHostHashKey)) {
      Output.printTrace("Hash Key Matched - Returning True to isHostPartOfCRSCluster", 3);
      isPartOfCRSCluster = true;
    }
    else {
      // Remove the incorrect remote port mapping from Global
      Global.getPortMapping().remove(nodeName);

      // Remove port mapping for unsuccessful node from portMapping file
      Properties.writePortMappingToFile(portMapping);
      Output.printTrace("Hash Key Did not Match - Returning False to isHostPartOfCRSCluster", 3);
    }
    return isPartOfCRSCluster;
  }

  /**
   * Runs olsnodes afresh on each call; when CRS is not running the list is empty and the result is
   * false.
   */
  private boolean isHostInOLSNodes(String nodeName) throws IOException {
    boolean isHostInOLS = false;
    List<String> olsNodeList = new ArrayList<String>();

    if (Utilities.isCRSRunning()) {
      olsNodeList = getOLSNodeList();
    }

    if (containsIgnoreCase(olsNodeList, nodeName)) {
      isHostInOLS = true;
    }
    Output.printTrace("Is " + nodeName + " part of OLSNodes : " + isHostInOLS, 3);
    return isHostInOLS;

  }

  /**
   * Match is exact and case-sensitive; run passes lowercased names, so only lowercase entries from
   * tfa_setup.txt can match.
   */
  private boolean isHostInODANodes(String nodeName)  {
    boolean isHostInODA = false;

    if (odanodes != null && odanodes.contains(nodeName)) {
      isHostInODA = true;
    }
    Output.printTrace("Is " + nodeName + " part of OLSNodes : " + isHostInODA, 3);
    return isHostInODA;

  }
 
  /**
   * Re-reads the removed-hosts file on every call, one host per line, and matches lines exactly
   * without trimming. A missing file means false. On a read error the lines read so far are still
   * checked.
   */
  private boolean isRemovedNode(String nodeName) throws IOException {
    BufferedReader reader = null;
    List<String> removedHosts = new ArrayList<String>();
    File f = new File(Properties.removedHostsFile);
    if (f.exists()) {
      try {
        reader = new BufferedReader(new FileReader(Properties.removedHostsFile));
        String line = null;
        while ((line = reader.readLine()) != null) {
          removedHosts.add(line);
        }
      } catch (FileNotFoundException e) {
        Output.print("AddNodes : FileNotFoundException encountered in isRemovedNode");
      } catch (IOException e) {
        Output.print("AddNodes : IOException encountered in isRemovedNode");
      } finally {
        if (null != reader) {
          reader.close();
        }
      }
      
      if (removedHosts.contains(nodeName)) {
        Output.printTrace(nodeName + " has been removed from TFA, cannot be added by AddNodesThread", 3);
        return true;
      }
    }
    
    return false;
  }

  /**
   * For the local host, returns the GPNP profile key. For any other host, sends
   * "<local>:gethashkey:" over SSL and keeps the last line received before "DONE" or end of
   * stream. Example: replies "k1", "DONE" give "k1". Returns null if the connection fails, the
   * request throws, or only "DONE" comes back.
   */
  private String getHashKey(String rHost) throws IOException {
    Output.printTrace("Getting hashKey for " + rHost, 3);
    SSLSocket skt = null;
    String line;
    String hashKey = null;
    BufferedReader reader = null;
    String currentHostName = new Host().getHostname().trim();
    
    if (rHost.equals(currentHostName)) {
      hashKey = GPNPProfileXMLReader.getInstance().getHashKey();
    }
    else {
      try {
        String msg = currentHostName + ":gethashkey:";
        
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        // Connects on Global.getSocketPort(), not on the port that SocketManager.getTFAPort
        // resolved for this node.
        skt = SocketManager.getSecureSocketConnection(rHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
        if(skt == null) {
          Output.printTrace("Could not connect to socket on " + rHost,1);
          return hashKey;
        }

        PrintWriter out = new PrintWriter(skt.getOutputStream(), true);
        out.println(msg);

        reader = new BufferedReader(new InputStreamReader(skt.getInputStream()));
        line = null;
        while ((line = reader.readLine()) != null) {
          if (line.equals("DONE")) {
            break;
          }
          hashKey = line;
        }
        
        if (!skt.isClosed()) {
          skt.close();
        }
      }
      catch (Exception e) {
        Output.print("AddNodesThread : Exception in getting hash key for " + rHost);
      } finally {
        if (null != reader) {
          reader.close();
        }
        if (null != skt && !skt.isClosed()) {
          skt.close();
        }
      }
    }

  
    return hashKey;
  }
  
  /**
   * Runs <crsHome>/bin/olsnodes with no arguments and returns each stdout line, trimmed. The list
   * is empty if the binary is absent or exec fails. The process is destroyed after its output is
   * read.
   */
  private List<String> getOLSNodeList() throws IOException {
    List<String> olsNodes = new ArrayList<String>();
    File f = new File(Properties.crsHome + File.separator + "bin" + File.separator + "olsnodes");
    Process p = null;
    Runtime rt = null;
    BufferedReader reader = null;
    if (f.exists()) {
      String cmd = Properties.crsHome + File.separator + "bin" + File.separator + "olsnodes";
      try {
        rt = Runtime.getRuntime();
        p = rt.exec(cmd);
        reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String tmp = null;
        while ((tmp = reader.readLine()) != null) {
          Output.printTrace("OLSNode : " + tmp, 3);
          olsNodes.add(tmp.trim());
        }
      } catch (Exception e) {
        Output.print("AddNodesThread : Exception in getting OLS node list");
      } finally {
        if (null != reader) {
          reader.close();
        }
        if (null != p) {
          p.destroy();
        }
      }
    }

    return olsNodes;
  }

  /**
   * Same as getOLSNodeList but appends args after a space, e.g. "-f" runs "olsnodes -f". Unlike
   * the other version it throws nothing: errors are logged and an empty or partial list is
   * returned.
   */
  private List<String> getOLSNodeList(String args) {
    List<String> olsNodes = new ArrayList<String>();
    File f = new File(Properties.crsHome +
      File.separator + "bin" + File.separator +"olsnodes");
    if (f.exists()) {
      String cmd = Properties.crsHome +
        File.separator + "bin" + File.separator + "olsnodes " + args;
      Process p = null;
      BufferedReader reader = null;
      try {
        Runtime rt = Runtime.getRuntime();
        p = rt.exec(cmd);
        reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String tmp = null;
        while ((tmp = reader.readLine()) != null) {
          Output.printTrace("OLS Node : " + tmp, 3);
          olsNodes.add(tmp.trim());
        }
        reader.close();
      } catch (Exception e) {
        Output.print("AddNodesThread : Exception in getting OLS Node list with arguments");
      } finally {
        if (null != reader) {
          try {
            reader.close();
          } catch (IOException e) {
            Output.print("AddNodesThread : Exception in getting OLS Node list with arguments");
          }
        }
        if (null != p) {
          p.destroy();
        }
      }
    }

    return olsNodes;
  }
  /**
   * Trims both sides and ignores case, so " Node1" matches "node1".
   */
  private static boolean containsIgnoreCase(Collection<String> names, String name) {
    for (String n : names) {
      if (n.trim().equalsIgnoreCase(name.trim())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads <crsHome>/crs/install/crsconfig_params and stops at the first line starting with
   * NODELIST= or NODE_NAME_LIST= (prefix lengths 9 and 15). The value is split on commas and
   * lowercased. Example: "NODELIST=NodeA,NodeB" gives [nodea, nodeb]. Entries are not trimmed. A
   * missing file or missing key gives an empty list.
   */
  private List<String> getCRSNodeList() throws IOException {

    File f = null;
    BufferedReader reader = null;
    List<String> crsNodes = new ArrayList<String>();
    String crsParamsFile = "crsconfig_params";

    f = new File(Properties.crsHome + File.separator + "crs" + File.separator + "install" + File.separator + crsParamsFile);
    String p = f.getAbsolutePath();
    Output.printTrace("Getting CRS nodelist from " + p, 3);

    String nodeList = null;
    if (f.exists()) {
      String line;
      try {
        reader = new BufferedReader(new FileReader(f.getAbsolutePath()));
        while ((line = reader.readLine()) != null) {
          if (line.startsWith("NODELIST=")) {
            String tmp = line.substring(9);
            nodeList = tmp;
            Output.printTrace("Node List : " + nodeList, 3);
            break;
          } else if (line.startsWith("NODE_NAME_LIST=")) {
            String tmp = line.substring(15);
            nodeList = tmp;
            Output.printTrace("Node List : " + nodeList, 3);
            break;
          }
        }

      } catch (FileNotFoundException e) {
        Output.print("AddNodesThread : FileNotFoundException for " + f.getAbsolutePath());
      } catch (IOException e) {
        Output.print("AddNodesThread : IOException in getting CRS node list");
      }  finally {
        if (null != reader) {
          reader.close();
        }
      }

      if (nodeList != null) {
        // So node list is present
        String[] nArray = nodeList.split(",");
        for (String s : nArray) {
          crsNodes.add(s.toLowerCase());
        }

      }
    }
    return crsNodes;
  }
}
