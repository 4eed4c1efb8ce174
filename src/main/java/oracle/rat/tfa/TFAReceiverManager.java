/*
 * Manages receiver (R) objects, which are TFAReceiver entities kept in the Berkeley DB JE store
 * reached through DbManager, together with the in-memory collector key map RGlobal.collectorKeys.
 * Nodes talk over SSL sockets by sending one-line text commands of the form
 * sender:command:arguments and reading reply lines until a plain DONE. Adding or removing a
 * receiver or collector group changes local entries, asks a remote node to change its own, and
 * uses BroadcastMessage to spread the change to this node's cluster. The configured run mode,
 * collector or receiver, picks which steps a node performs. main is the command-line entry point
 * and must load Properties before any other call reads them.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.receiver.RClientsDiskQuotaMonitor;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class TFAReceiverManager {

    /**
     * Every operation is static; the constructor creates no state.
     */
    public TFAReceiverManager () {}

    // Broadcasts a request to update the R nodes from nodeToSync.
    public static void syncRNodes(String nodeToSync) {
        // The trimmed hostname is used as the sender prefix of every command this class sends.
        String nodeName = new Host().getHostname().trim();
        // Update node
        BroadcastMessage bm = new BroadcastMessage(nodeName+":updaternodes:"+nodeToSync+":pr");
        // When the source is another node, an acknowledgement is requested and this node also gets
        // the message, so its own entries are refreshed too; when the source is this node, both
        // flags are left unchanged.
        if (!nodeName.equalsIgnoreCase(nodeToSync)) {
            bm.ack = true;
            bm.sendSelf = true;
        }
        bm.broadcast();
        // The trace is written as soon as broadcast returns; no result from the broadcast is
        // checked.
        Output.printTrace("Successfully synced R Objects",1);
    }

    // If the current node has no clients, sync from the first node in the cluster that has some.
    public static void syncRNodes() {
        String myname = new Host().getHostname().trim();
        // This node is the default source, so when no host reports clients the sync still runs,
        // from this node.
        String nodeToSync = myname;

        int clientsCount = TFAReceiver.getClientsCount();
        Output.printTrace("Clients count in courrent node - "+clientsCount,3);
        // Other hosts are asked only when this node has no clients of its own.
        if(clientsCount == 0) {
            Iterator<String> hIter = TFAHost.getHostsInTFA().iterator();
            // Every host is queried with the same key, prefixed with this node's name.
            String key = myname+":clientscount";
            String hostNamePort = null;
            String countStr = null;
            int count = 0;
            while(hIter.hasNext()){
                hostNamePort = hIter.next();
                // A null answer leaves count at the value from the previous host. For example,
                // hosts A, B and C answering "0", null and "5" make C the source.
                countStr = BroadcastMessage.getDataFromNode(hostNamePort, key);
                if(null != countStr){
                    try{
                        // An unparseable answer is only traced, and count keeps its earlier value.
                        count = Integer.parseInt(countStr);
                    } catch (Exception e){
                        Output.printTrace("Failed to convert string to int for "+countStr,3);
                    }
                }
                // The first host in iteration order with a positive count wins, and the loop stops
                // there.
                if(count > 0){
                    nodeToSync = hostNamePort;
                    break;
                }
            }
        }

        syncRNodes(nodeToSync);
        return;
    }

    // Returns the status of the update
    public static String afterAddHost(String nodeName)
    {
        // The collector branch returns its own result. The other branch reports SUCCESS only if
        // the failed flag was never set.
        String result = "FAILED";
        boolean failed = false;

        try{
            Output.printTrace("TFAReceiverManager.afterAddHost(): Start",3);
            String myname = new Host().getHostname().trim();

            Output.printTrace("Sync R Objects in current cluster(CC/RC)",3);
            // The local cluster's R objects are synced first, in both run modes.
            syncRNodes();

            // A collector pushes its hosts to the current receiver. Any other run mode stores an
            // update action for each group.
            if (Properties.getTFARunMode().equals("collector"))
            {
                SSLSocket socket = null;
                BufferedReader in = null;
                String destHost = myname;
                // TopicManager supplies the receiver to contact; with none known, the method
                // returns FAILED without connecting.
                String destHostNamePort = TopicManager.getTopic();
                if (null == destHostNamePort)
                {
                    return result;
                }
                // The port comes from the Global port mapping keyed by the receiver name. A
                // missing entry unboxes null, and the resulting exception reaches the outer catch,
                // so the method returns FAILED.
                int destSocketPort = Global.getPortMapping().get(destHostNamePort);
                Output.printTrace("After node add connecting to "+destHostNamePort+" on "+destSocketPort, 3);
                // This host's own entry in collectorKeys is the key that authenticates the
                // connection.
                String myHostKey = RGlobal.collectorKeys.get(myname);
                Output.printTrace("TFAReceiverManager.afterAddHost with "+destHostNamePort +" "+destSocketPort,1);
                try
                {
                    // As in addReceiver, the first argument is the host the connection is made
                    // through; here it is this node itself.
                    socket = SocketManager.getAuthenticatedSocketConnectionR(destHost, destHostNamePort, destSocketPort, myHostKey);
                    if (socket == null) {
                            Output.printTrace("Failed to get socket connection to "+destHostNamePort,1);
                            result = "FAILED TO CONNECT SECURELY TO "+destHostNamePort;
                            return result;
                        }
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    //Update All Collector Nodes/hosts R Objects in current cluster
                    Output.printTrace("Updating collectors in Receiver cluster",1);
                    // Sends this cluster's hosts, each tagged with an addcollectornode command and
                    // this host's key, so the receiver records them as collectors.
                    TFAHost.printAllToMHandler(out,myname+":addcollectornode:"+myname, myHostKey);
                    //Sync CC at the end
                    out.println(myname+":syncreceivernodes:"+destHostNamePort);
                    //Ignore the response
                    Thread.sleep(5000); // Wait for sometime
                    // The socket is closed only after the five-second pause, and the reader opened
                    // on it is never read.
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                    Output.printTrace("Closed connect to receiver "+destHostNamePort,3);
                    // SUCCESS is set only when every write, the pause and the close finish without
                    // an exception.
                    result = "SUCCESS";
                }
                catch(UnknownHostException e)
                {
                    Output.printTrace("Don't know about receiver:" +destHostNamePort,1);
                }
                catch(IOException e)
                {
                    Output.printTrace("Couldn't get I/O for the connection to: " +destHostNamePort,1);
                    e.printStackTrace();
                }
                catch(Exception e) {
                    // Any other exception, including an interrupted sleep, is only traced, and the
                    // result stays FAILED.
                    Output.printTrace("Exception while updating R objects",3);
                }
                finally {
                    // Only the reader is closed here.
                    try {
                        if(null != in) {
                            in.close();
                        }
                    } catch(IOException e) {
                        Output.print("TFAReceiverManager : Exception in afterAddHost while closing resources: " + e.getMessage());
                    }
                }
                Output.printTrace("TFAReceiverManager.afterAddHost():["+myname+"] End ",3);
                return result;
            }

            //else part of above if
            List<String> groups = new ArrayList<String>();

            try{
                // A DatabaseException sets the failed flag, so the empty list below stores nothing
                // and the method ends as FAILED.
                groups = TFAReceiver.getGroups();
            }
            catch(DatabaseException e){
                failed = true;
                Output.print(e.toString());
            }

            // If reading groups fails, the list stays empty and the method reports FAILED.
            Iterator<String> giter = groups.iterator();
            while(giter.hasNext()){
                String group = giter.next().trim();
                // For group g1 on host h1, the action name is "tfar_g1_updatereceivers" and the
                // metadata is
                // "h1~action_name=tfar_g1_updatereceivers~run_mode=Receiver~action_args=tfar_g1_updatereceivers_h1".
                String action_name = "tfar_" + group.trim() + "_updatereceivers";
                String metadata = myname+"~action_name="+action_name+"~run_mode=Receiver~action_args="+action_name+"_"+myname;
                Action action = new Action(action_name,myname,"Receiver",metadata);
                // The action is stored locally first, then broadcast as a storeaction command so
                // other nodes store the same metadata.
                action.store();
                Output.printTrace("storing action "+action_name,1);
                BroadcastMessage broadcastMsg = new BroadcastMessage(myname+":"+"storeaction"+":"+metadata);
                broadcastMsg.broadcast();
            }
        }
        catch(Exception e){
            // This also catches exceptions from the collector branch that happen before its inner
            // try, such as the port lookup, and turns them into FAILED.
            failed = true;
            e.printStackTrace();
        }
        // With no groups and no error, nothing is stored and the result is still SUCCESS.
        if(!failed){
            result = "SUCCESS";
        }
        return result;
    }

    /**
     * Each distinct group recorded in the TFAReceiver entries is used as a host name: the method
     * connects to it and asks it to rebuild its R objects for this node and the removed node. No
     * reply is read.
     */
    public static void afterRemoveHost(String nodeName)
    {

        String collectorHostNamePort = null;
        Output.printTrace("TFAReceiverManager.afterRemoveHost(): Start",3);
        String myname = new Host().getHostname().trim();
        BufferedReader in = null;
        Output.printTrace("For each opp cluster,connect to one of the node and update RObjects",3);
        SSLSocket socket = null;
        String req = null;
        //Get List of opp racks/clusters from TFAReceiver table
        //Get EntityCursor data
        EntityCursor<TFAReceiver> cursor = null;
        TFAReceiver entity = null;
        String lastDestHost = null;

        CursorConfig config = new CursorConfig();
        // The read-uncommitted cursor lets this scan run without waiting on locks held by
        // concurrent writers.
        config.setReadUncommitted(true);
        try {
            PrimaryIndex<String, TFAReceiver> primaryIndex = DbManager.getInstance().getAllEntities(TFAReceiver.class);
            cursor = primaryIndex.entities(null, config);
            for (Iterator<TFAReceiver> iter = cursor.iterator(); iter.hasNext();)
            {
                //connect to each opp cluster 
                entity = iter.next();
                // The group attribute is trimmed and used as the destination host. A null group
                // makes trim throw an exception that these catch clauses do not handle.
                collectorHostNamePort =entity.getAttr("group").trim();

                //To avoid duplicate
                if(lastDestHost != null && lastDestHost.equals(collectorHostNamePort))
                {
                    // Only consecutive repeats are skipped, and entries come in primary-key order.
                    // Groups g1, g1, g2, g1 therefore send requests to g1, g2 and g1 again.
                    continue;
                }
                Output.printTrace("Send update request to the cluster "+collectorHostNamePort, 3);

                Output.printTrace("Making Socket connection to :"+collectorHostNamePort,3);
                String storename = Properties.trustStore;
                String pass = Properties.trustStorePassword;
                // The connection uses the global socket port and the truststore, not the per-host
                // port mapping or host keys.
                int destSocketPort = Global.getSocketPort();
                socket = SocketManager.getSecureSocketConnection(collectorHostNamePort.trim(),destSocketPort, storename,pass);
                if (null == socket) {
                    // A failed connection skips the group without recording it, so a following
                    // entry of the same group is tried again.
                    continue;
                }
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                //Ask the opp cluster to update its R objects
                req = myname+":updaternodes:"+myname+"~"+nodeName+":ph";
                Output.printTrace("request1 = "+req,3);
                // With this node h1 and removed node n2, the request is
                // "h1:updaternodes:h1~n2:ph"; ph is the action code for the plain host listing in
                // updateRNodes.
                out.println(req);
                if (!socket.isClosed()) {
                    socket.close();
                }
                // Recorded only after a successful send, for the duplicate check at the top of the
                // loop.
                lastDestHost = collectorHostNamePort;
            }
        }  catch (UnknownHostException e) {
            // An exception on one group ends the whole loop, so the remaining groups get no
            // request.
            Output.printTrace("Don't know about host: " + collectorHostNamePort,1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : " + collectorHostNamePort,1);
            e.printStackTrace();
        } finally {
            try{
                if(null != in)
                    in.close();
                // Close failures are ignored.
                cursor.close();
            } catch (Exception e){}
        }
        Output.printTrace("TFAReceiverManager.afterRemoveHost(): End",3);
    }

    // Returns the status of adding the receiver
    public static String addReceiver(
            String first_receiver,
            String receiver_name,
            int    port,
            String hostkey )
    {
        String result = "FAILED";
        SSLSocket socket = null;
        BufferedReader input = null;
        // Unlike most methods here, this hostname is not trimmed before it is used as the command
        // prefix.
        String salt = new Host().getHostname();
        String receiver = receiver_name.trim();
        TFAReceiver trec = null;
        String runMode = null;
        Output.printTrace("TFAReceiverManager.addReceiver():["+ salt +"] Start ",3);

        // The entity is built only for the trace message below and is never stored.
        trec = new TFAReceiver(receiver,port,hostkey);

        try{
            // check for TFA RUNMODE. It sould be in recevier mode
            // and it should contain the RObjects info
            Output.printTrace("Making socket connection to R node "+receiver+" on port "+port, 1);
            // The connection goes to receiver through first_receiver and is authenticated with the
            // given host key.
            socket = SocketManager.getAuthenticatedSocketConnectionR(first_receiver,receiver, port, hostkey);

            // If we cannot even get a socket, there's no point in proceeding.
            if (socket == null) {
                Output.printTrace("Failed to get socket connection to "+receiver,1);
                result = "FAILED TO CONNECT SECURELY TO "+receiver;
                return result;
            }

            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            input = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            Output.printTrace("Sending request getTFARunMode to "+receiver,3);
            // The run-mode reply is read line by line until a plain DONE or the end of the stream.
            out.println(salt+":getTFARunMode");

            String line = null;
            while (true)
            {
                line = input.readLine();
                if (line != null && line.contains("TFA_RUN_MODE")) {
                    // The mode is the text after the last colon, so a reply such as
                    // "TFA_RUN_MODE:receiver" gives "receiver". If several lines match, the last
                    // one wins.
                    runMode = line.substring(line.lastIndexOf(":") + 1);
                }
                if ((line == null) || (line.equals("DONE")))
                {
                    Output.printTrace("Run mode of "+trec+" is "+runMode,1);
                    // Any value except exactly "receiver", including no run-mode line at all,
                    // fails before anything local changes.
                    if (!"receiver".equals(runMode))
                    {
                        Output.printTrace("FAILED-TFA Should run in receiver mode in "+receiver,1);
                        result = "FAILED - TFA Should run in receiver mode in "+receiver;
                        return result;
                    }
                    //Update R Objects from receiver
                    Output.printTrace("Updating R Objects in current node from "+receiver,3);
                    // A separate connection through first_receiver fetches the receiver's hosts
                    // and ports with the php action and stores them as local R objects. Its status
                    // becomes the result.
                    result = updateRNodes(receiver,"php",false, port, first_receiver, hostkey);
                    Output.printTrace("Status : "+result,3);
                    //Update All Collector Nodes/hosts R Objects in current cluster
                    Output.printTrace("Updating collectors in Receiver cluster",3);
                    // The collector push is the same one afterAddHost makes, sent over the
                    // connection that is still open.
                    TFAHost.printAllToMHandler(out,salt+":addcollectornode:"+salt, hostkey);
                    //Sync CC at the end
                    out.println(salt+":syncreceivernodes:"+receiver);
                    // One reply line is read and discarded, which blocks until the receiver
                    // answers or closes the stream.
                    input.readLine();
                    //Ignore the response
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                    Output.printTrace("Closed connect to receiver "+receiver,3);
                    //Sync current CC nodes
                    Output.printTrace("Updating R nodes in other nodes of CC",3);
                    // Asks the nodes of this cluster to sync their R objects from this node.
                    syncRNodes(salt);
                    // The updateRNodes status is kept, so a failed local update ends as that
                    // failure.
                    break;
                }
            }
        }
        catch(UnknownHostException e){
            // Exceptions leave the result as it was at that point: FAILED, or the updateRNodes
            // status if the failure came after that call.
            Output.printTrace("Don't know about receiver:" + receiver,1);
        }
        catch(IOException e){
            Output.printTrace("Couldn't get I/O for the connection to: " + receiver,1);
            e.printStackTrace();
        } finally {
            try {
                if(null != input) {
                    // Only the reader is closed here.
                    input.close();
                }
            } catch(Exception e) {
                Output.print("TFAReceiverManager : Exception in addReceiver while closing resources: " + e.getMessage());
            }
        }

        Output.printTrace("TFAReceiverManager.addReceiver():["+ salt +"] End ", 3);
        return result;
    }

    /**
     * Finds nodeName's entry, works out which group or single entry to remove, may store and wait
     * on a removal action, deletes the local entries, and, on the originating node only,
     * broadcasts the removal and cleans up the client.
     */
    public static String removeGroup_collector(String nodeName, String sourceHost)
    {
        //If nodeName has no group, only its own entry is removed.
        //Else all collectors of its group are removed.
        String myname = new Host().getHostname().trim();
        String result = "FAILED TO REMOVE COLLECTOR";
        Output.printTrace("TFAReceiverManager.removeGroup_collector():["+ myname+"] Start", 3);
        Output.printTrace("Node of a cluster to remove : "+nodeName,3);
        EntityCursor<TFAReceiver> cursor = null;
        TFAReceiver entity = null;
        CursorConfig config = new CursorConfig();
        // Read-uncommitted, as in the other scans in this class.
        config.setReadUncommitted(true);
        String groupToRemove = null;
        boolean isGroupCase = false;

        String tfaRunMode = Properties.getTFARunMode();
        try {
            PrimaryIndex<String, TFAReceiver> primaryIndex = DbManager.getInstance().getAllEntities(TFAReceiver.class);
            cursor = primaryIndex.entities(null, config);
            for (Iterator<TFAReceiver> iter = cursor.iterator(); iter.hasNext();)
            {
                entity = iter.next();
                String colName = entity.getAttr("receivername").trim();
                // The match on receivername ignores case, and the first match wins. With no match,
                // groupToRemove stays null and the deletion loop below removes nothing.
                if (colName.equalsIgnoreCase(nodeName)) {
                    if ((entity.getAttr("group") == null)) 
                    {
                        // A matching entry without a group sets the flag, and the node name itself
                        // becomes the key to delete.
                        isGroupCase = true;
                        groupToRemove = nodeName;
                        
                    }
                    else {
                        groupToRemove = (entity.getAttr("group")).trim();
                    }
                    break;
                }
            }
            // The cursor is closed before the action is stored and the 45-second wait begins, so
            // no cursor stays open during the wait.
            cursor.close();
            cursor = null;
            Output.printTrace("Group to remove: "+groupToRemove,3);
            //Insert Action to Delete collectors at CC
            if(sourceHost.equalsIgnoreCase(myname) && tfaRunMode.equals("receiver") && !isGroupCase) {
                // Only the originating node in receiver mode with a grouped entry stores this
                // action. For group g1 on host r1 the name is "tfar_g1_removecollector" and the
                // arguments are "removecollector_r1".
                String action_name = "tfar_" + groupToRemove.trim() + "_removecollector";
                String metadata = myname+"~action_name="+action_name+"~run_mode=Receiver~action_args=removecollector_"+myname;
                Action action = new Action(action_name, myname,"Receiver",metadata);
                action.store();
                BroadcastMessage broadcastMsg = new BroadcastMessage(myname+":"+"storeaction"+":"+metadata);
                broadcastMsg.broadcast();
                //Wait for the action to run
                try {
                    // The wait blocks the caller for 45 seconds. An interrupt restores the
                    // thread's interrupt flag and continues without waiting out the rest.
                    Thread.sleep(45000);
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // A fresh cursor is opened for the deletion pass.
            cursor = primaryIndex.entities(null, config);
            //If group, then delete local entry
            if(isGroupCase) {
                TFAReceiverDA da = new TFAReceiverDA();
                //Remove from hash map
                RGlobal.collectorKeys.remove(groupToRemove);
                // Deletes by primary key; false means no entity had that key.
                boolean removed = da.pIdx.delete(groupToRemove);
                if(!removed){
                    Output.printTrace("Not able to remove the node "+groupToRemove +" from "+myname,3);
                }
            } else {
                //Delete Local entry - Delete all collectors from receiver hash
                for (Iterator<TFAReceiver> iter = cursor.iterator(); iter.hasNext();)
                {
                    entity = iter.next();
                    String colName = entity.getAttr("receivername").trim();
                    String groupName = entity.getAttr("group");
                    if(groupName != null)
                        groupName = groupName.trim();
                    Output.printTrace("R Object Name :"+colName,1);
                    // Both names are trimmed and compared ignoring case, so entries without a
                    // group are never deleted here.
                    if (groupName != null && groupName.equalsIgnoreCase(groupToRemove)) {
                        //Remove from database
                        TFAReceiverDA da = new TFAReceiverDA();
                        Output.printTrace("Removing node: "+colName ,3);
                        //Remove from hash map
                        RGlobal.collectorKeys.remove(colName);

                        Output.printTrace("Removing node from Hash: "+colName,3);
                        // The receiver name is the key used for deletion; the in-memory key was
                        // already dropped just above.
                        boolean removed = da.pIdx.delete(colName);
                        if(!removed)
                        {
                            Output.printTrace("Not able to remove the node "+colName +" from "+myname,3);
                        }
                    }
                }
            }
            cursor.close();
            cursor = null;
            //Update remove cluster
            if (sourceHost.equalsIgnoreCase(myname)) {
                //Update other RC Racks with remove Host
                BroadcastMessage bm = new BroadcastMessage(sourceHost+":removecollector:"+groupToRemove);
                // Only the originating node broadcasts and cleans up. Nodes that receive the
                // message have a different sourceHost, so they delete locally without sending it
                // on.
                bm.broadcast();
                //remove client from tfaclient
                cleanupClient(nodeName);
            }
            // SUCCESS is also reported when nothing matched or a delete returned false.
            result = "SUCCESS";
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if(null != cursor) {
                    cursor.close();
                }
            } catch(Exception e) {
                Output.print("TFAReceiverManager : Exception in removeGroup_collector while closing resources: " + e.getMessage());
            }
        }

        Output.printTrace("TFAReceiverManager.removeGroup_collector():["+myname+"] End", 3);
        return result;
    }

    // remove the client cleanup clientname
    public static void cleanupClient(String nodeName) {
        String cmd = null;
        try {
            String home = Properties.tfaHome;
            // The tool path is built under the configured TFA home, in its bin directory.
            String cmdname = home + File.separator + "bin" + File.separator + "tfactl";
            cmd = cmdname + " client cleanup " + nodeName;
            Output.printTrace("Running cleanup client "+nodeName,1);
            Process p = null;
            // On the shell, the tool path and node name are passed as positional arguments so they are not interpreted
            // On Windows the tool path and node name are quoted, so a node name must not contain quote or percent characters
            if (Properties.isWindows()) {
                if (nodeName.indexOf('"') >= 0 || nodeName.indexOf('%') >= 0) {
                    throw new IllegalArgumentException("Invalid node name: " + nodeName);
                }
                // cmd.exe /c strips the outer pair of quotes, leaving the quoted tool path
                // followed by client cleanup and the quoted node name.
                p = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "\"\"" + cmdname + "\" client cleanup \"" + nodeName + "\"\"" });
            }
            else
                p = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "\"$0\" client cleanup \"$1\"", cmdname, nodeName });
            // Blocks until the command finishes; its exit code is not checked.
            p.waitFor();
        }
        catch(Exception e) {
            // Every failure, including a rejected node name, is only traced. cmd holds the
            // unquoted form of the command.
            Output.printTrace("Failed to cleanup client with command"+cmd,1);
            e.printStackTrace();
        }
    }

    // Returns the status of removing the receiver group
    public static String removeGroup(String nodeName, String sourceHost)
    {
        // Called on a collector that starts the removal, it first tells the receiver. Then, on any
        // node, it deletes the group's entries inside one transaction and, if this node started
        // the removal, broadcasts the change.
        String myname = new Host().getHostname().trim();
        String result = "FAILED TO REMOVE RECEIVER";
        Output.printTrace("TFAReceiverManager.removeGroup():["+myname+"] Start", 3);
        Output.printTrace("Node of a cluster to remove : "+nodeName,3);
        EntityCursor<TFAReceiver> cursor = null;
        TFAReceiver entity = null;
        CursorConfig config = new CursorConfig();
        config.setReadUncommitted(true);
        String groupToRemove = null;
        Transaction txn = null;
        String tfaRunMode = Properties.getTFARunMode();
        SSLSocket socket = null;
        try {
            //Ask the receiver to remove this collector
            if (sourceHost.equalsIgnoreCase(myname) && tfaRunMode.equals("collector") )
            {
                int destSocketPort;

                Output.printTrace("Making Socket connection to :"+nodeName,3);
                String myHostKey = RGlobal.collectorKeys.get(myname);
                // A missing port-mapping entry unboxes null; the exception is caught below and the
                // method returns its failure result.
                destSocketPort = Global.getPortMapping().get(nodeName);
                // Unlike addReceiver, this connects directly, without a proxy host.
                socket = SocketManager.getAuthenticatedSocketConnectionR(nodeName, destSocketPort, myHostKey);
                if (socket == null) {
                    Output.printTrace("Failed to get secure socket connection to : "+nodeName,3);
                    result = "FAILED TO CONNECT SECURELY TO "+nodeName;
                    return result;
                }
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                // For receiver r1 and collector c1 the line is "r1:removereceiver:c1", prefixed
                // with the receiver's name rather than the sender's.
                out.println(nodeName+":removereceiver:"+myname);
                // The socket is closed right after the send, and no reply is read.
                if (!socket.isClosed()) {
                    socket.close();
                }
            }
            // The transaction covers only the deletion pass; the group lookup below runs outside
            // it.
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            PrimaryIndex<String, TFAReceiver> primaryIndex = DbManager.getInstance().getAllEntities(TFAReceiver.class);
            //If its same node
            if(sourceHost.equalsIgnoreCase(myname))
            {
                cursor = primaryIndex.entities(null, config);
                for (Iterator<TFAReceiver> iter = cursor.iterator(); iter.hasNext();)
                {
                    entity = iter.next();
                    String rcName = entity.getAttr("receivername").trim();
                    if (rcName.equalsIgnoreCase(nodeName)) {
                        // A matching entry without a group throws on trim, and the transaction is
                        // aborted in the finally block.
                        groupToRemove = (entity.getAttr("group")).trim();
                        break;
                    }
                }
                cursor.close();
                cursor = null;
            } else { //Connected from an opp cluster
                // Called from another node, nodeName is taken to be the group itself; the
                // broadcast below sends the group name in this position.
                groupToRemove = nodeName;
            }
            Output.printTrace("Group to remove: "+groupToRemove,3);
            // Opening the cursor under the transaction makes the reads and the deletes part of the
            // same unit.
            cursor = primaryIndex.entities(txn, config);
            TFAReceiverDA da = new TFAReceiverDA();
            //Delete stuff
            for (Iterator<TFAReceiver> iter = cursor.iterator(); iter.hasNext();)
            {
                entity = iter.next();
                String colName = entity.getAttr("receivername").trim();
                // An entry with no group belongs to no group to remove and is skipped.
                String groupName = entity.getAttr("group");
                Output.printTrace("R Object Name :"+colName,3);
                if (groupName != null && groupName.trim().equalsIgnoreCase(groupToRemove)) {
                    Output.printTrace("Removing node: "+colName,3);
                    //Remove from Hash Map
                    if(tfaRunMode.equals("collector"))
                        RGlobal.collectorKeys.remove(colName);
                    Output.printTrace("Removing node from Hash: "+colName,3);
                    // The delete uses the same transaction, so it is rolled back if commit is
                    // never reached.
                    boolean removed = da.pIdx.delete(txn, colName);
                    if(!removed)
                        Output.printTrace("Not able to remove the node "+colName +" from "+myname,3);

                }
            }
            // JE requires cursors opened under a transaction to be closed before that transaction
            // commits.
            cursor.close(); // always close the cursor
            cursor = null;
            txn.commit();
            // Clearing the reference keeps the finally block from aborting a transaction that has
            // already committed.
            txn = null;
            // Propagate to RC Hosts
            if (sourceHost.equalsIgnoreCase(myname)) {
                BroadcastMessage bm = new BroadcastMessage(sourceHost+":removereceiver:"+groupToRemove);
                // Only the originating node broadcasts, and it sends the group name rather than
                // the node name.
                bm.broadcast();
            }
            result = "SUCCESS";
            Output.printTrace("TFAReceiverManager removeGroup() status changed to: "+result,3);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if(null != cursor)
                    cursor.close();
                if (txn != null) {
                    // Any failure before commit rolls back the entity deletes. The collectorKeys
                    // removals made above are not undone.
                    txn.abort();
                    txn = null;
                }
            } catch(Exception e) {
                Output.print("TFAReceiverManager : Exception in removeGroup while closing resources: " + e.getMessage());
            }
        }
        return result;
    }

    public static void dumpReceivers()
    {
        EntityCursor<TFAReceiver> cursor = null;

        try {
            PrimaryIndex<String, TFAReceiver> primaryIndex =
                DbManager.getInstance().getAllEntities(TFAReceiver.class);

            // Opened with the default cursor configuration, unlike the read-uncommitted scans
            // above.
            cursor = primaryIndex.entities();

            for (Iterator<TFAReceiver> iter = cursor.iterator(); iter.hasNext();)
            {
                TFAReceiver entity = iter.next();

                Output.printTrace("Receiver: "+entity.getAttr("username")+"@"+entity.getAttr("receivername"),3);
                Output.printTrace("  --> TFA Home: "+entity.getAttr("tfahome"),3);
                // Only whether a password is present is printed, never its value.
                if (entity.getAttr("pass") == null)
                    Output.printTrace("  --> password *NOT* supplied",3);
                else
                    Output.printTrace("  --> password supplied",3);
            }
        }
        finally {
            try {
                // The close happens on every path, including an exception thrown during the scan.
                cursor.close();
            } catch(Exception e) {
                Output.print("TFAReceiverManager : Exception in dumpReceivers while closing resources: " + e.getMessage());
            }
        }
    }

	/*
   @param args[0] config file
   @param args[1] flag
   @param args[2] receiver
   @param args[3] key
    */
    public static void main (String[] args)
    {
        // Six arguments are required even though the description is not used.
        if (args.length < 6) {
            Output.printTrace("Not Enough Arguments",1);
            System.exit(1);
        }
        String configFile = args[0];
        String flag = args[1];
        String receiver = args[2];
        String key = args[3];
        String port = args[4];
        String desc = args[5];
        
        String salt = new Host().getHostname().trim();
        
        // Configuration must be loaded before any operation below reads Properties.
        Properties.getInstance(configFile);
        
        Output.printTrace("Flag: *"+flag+"*", 3);
        
        // Any flag other than -a, -r or -l exits with status 1.
        if (!flag.equals("-a") && !flag.equals("-r") && !flag.equals("-l")) {
            Output.printTrace("you forgot the -a <add> or -r <remove> flag",1);
            System.exit(1);
        }
        
        // -a adds the receiver (on its port, with this host's key), -l lists the receivers, and -r
        // removes the receiver's group with this host as the source.
        if (flag.equals("-a")) {
            // A non-numeric port makes parseInt throw here, before any connection is made.
            addReceiver(salt, receiver, Integer.parseInt(port), key);
        }
        else if (flag.equals("-l")) {
            dumpReceivers();
        }
        else if (flag.equals("-r")) {
            // Passing this host as the source makes removeGroup treat it as the originator, so it
            // contacts the receiver and broadcasts.
            removeGroup(receiver,salt);
        }
    }

   /*
     Registers the receiver nodes
     */
    public static void registerReceiver(Host host, String hostkey)
    {
        TFAReceiver receiver;

        // An entity is stored only when none exists under the trimmed hostname, so repeated calls
        // keep the first entry and its key.
        if (DbManager.getInstance().getDbGet().lookupReceiver(host.getHostname().trim()) == null) {
            receiver = new TFAReceiver(host.getHostname().trim(),"","",hostkey);
            receiver.store();
        }
    }
    
	/*
   Is this node is registered as receiver ?
     */
    public static boolean isReceiverRegistered() {
        EntityCursor<TFAReceiver> cursor = null;
        boolean ans = false;

        try {
            PrimaryIndex<String, TFAReceiver> primaryIndex =
                DbManager.getInstance().getAllEntities(TFAReceiver.class);

            // Any stored entity at all makes the answer true; the entries are not compared with
            // this host's name.
            cursor = primaryIndex.entities();

            for (Iterator<TFAReceiver> iter = cursor.iterator(); iter.hasNext();)
            {
                TFAReceiver entity = iter.next();

                ans = true;
                break;
            }
        }
        finally {
            try {
                cursor.close();
            } catch(Exception e) {
                Output.print("TFAReceiverManager : Exception in isReceiverRegistered while closing resources: " + e.getMessage());
            }
        }
        return ans;
    }

	/*
   Updates the R nodes info from target
   @param key - key is used for authentication
     */
    public static String updateRNodes(String source, String action, boolean unsecured,int port ,String proxy, String key) {
        String result = "FAILED";
        SSLSocket socket = null;
        SSLSocket secureSocket = null;
        PrintWriter out = null;
        BufferedReader in = null;
        String clusterName = null;
        boolean toSetClusterName = true;
        String salt = new Host().getHostname();
        TFAReceiver trec = null;
        // The returned run mode is not used.
        Properties.getTFARunMode();
        source = source.trim();
        int load = 0;
        int sourcePort = -1;
        String hostKey = null;

        // The key is left out of the trace on purpose, so it never appears in the logs.
        Output.printTrace("Input:(source,action,port,hostkey)=("+source+","+action+","+port+",)",3);

        try {
            // If we cannot even get a socket, there's no point in proceeding.
            Output.printTrace("Making a socket connection to: " + source,3);

            // The secured path authenticates with key, going through proxy when one is given. The
            // unsecured path uses the truststore and the global socket port, and the port argument
            // plays no part in that connection.
            if (!unsecured) {
                if (proxy != null) {
                    socket = SocketManager.getAuthenticatedSocketConnectionR(proxy,source, port, key);
                } else {
                    socket = SocketManager.getAuthenticatedSocketConnectionR(source,port,key);
                }
                    
                if (socket == null) {
                    Output.printTrace("Failed to get socket connection to : "+source,1);
                    result = "FAILED TO CONNECT SECURELY TO "+source;
                    return result;
                }
                
                out = new PrintWriter(socket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            }
            else {
                String storename = Properties.trustStore;
                String pass = Properties.trustStorePassword;
                int destSocketPort = Global.getSocketPort();
                secureSocket = SocketManager.getSecureSocketConnection(source,destSocketPort,storename,pass);

                if (secureSocket == null) {
                    Output.printTrace("Failed to get secure socket connection to : "+source,3);
                    result = "FAILED TO CONNECT SECURELY TO "+source;
                    return result;
                }
                
                out = new PrintWriter(secureSocket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(secureSocket.getInputStream()));
            }
            String line = null;
            // Send request based on action
            // pr - print robjects info with full details
            // php - print hosts and port
            // otherwise - print hosts
            String toSend;
            // With host h1, pr sends "h1:printrobjects:full", php sends "h1:printhostsandport",
            // and any other action sends "h1:printhosts".
            if (action.equals("pr"))
                toSend = salt + ":printrobjects:full";
            else if (action.equals("php"))
               toSend = salt + ":printhostsandport";
            else
               toSend = salt + ":printhosts";
            
                Output.printTrace("Sending action "+toSend + " to " +source, 3);
                out.println(toSend);

                // Reading stops at a plain DONE line or at the end of the stream.
                while ((line = in.readLine()) != null) {
                    // Need only lines which contains Host name
                    if (line.contains("Host Name") ||  line.contains("Receiver Object")) {
                            // The value is the text after the last colon, so a line "Host Name :
                            // r1" becomes "r1" after trimming.
                            line = line.substring(line.lastIndexOf(":") + 1);
                            String rObject = line.trim();

                        // Store the receiver. For ph and php the first
                        // host listed gives the cluster name.
                        if (action.equals("pr")) {

                            // The first token is the name and the rest are key=value pairs; the
                            // limit of -1 keeps trailing empty tokens.
                            String[] tokens = rObject.split("~", -1);
                            for(int i=1;i < tokens.length; i++){
                                if(tokens[i].split("=")[0].equals("group")){
                                    // clusterName, load, sourcePort and hostKey carry over between
                                    // lines, so a line without one of these fields reuses the
                                    // previous line's value. Tokens "r1", "group=g1", "load=3",
                                    // "port=5000" give TFAReceiver("r1","g1",3,5000,hostKey).
                                    clusterName = tokens[i].split("=")[1];
                                } else if (tokens[i].split("=")[0].equals("load")) { 
                                    load = new Integer(tokens[i].split("=")[1]);  
                                } else if (tokens[i].split("=")[0].equals("port")) { 
                                     sourcePort = new Integer(tokens[i].split("=")[1]);
                                } else if (tokens[i].split("=")[0].equals("hostkey")) { 
                                    hostKey = tokens[i].split("=")[1];
                                }
                            }
                            trec = new TFAReceiver(tokens[0],clusterName,load,sourcePort,hostKey);

                        } else if (action.equals("ph")) {

                            if (toSetClusterName) {
                                clusterName = rObject;
                                toSetClusterName = false;
                            }
                            // Only the entry whose name equals source, ignoring case, is stored
                            // with the port, and only when the port is not -1. Every other entry
                            // gets the name, the cluster and the key.
                            Output.printTrace("(source,port,objecttoadd)=("+source+","+port+","+rObject+")", 3);
                            // if the target and source are not same, then we don't get the port
                            if (port != -1 && source.equalsIgnoreCase(rObject))
                                trec = new TFAReceiver(rObject,clusterName,port,key);
                            else
                                trec = new TFAReceiver(rObject,clusterName,key);
                            
                        } else if (action.equals("php")) {

                            // A php line holds a name and a port separated by a comma; "r1, 5000"
                            // stores r1 with port 5000, and the first line's name is the cluster.
                            String[] tokens = rObject.split(",");
                            if (toSetClusterName) {
                                clusterName = tokens[0].trim();
                                toSetClusterName = false;
                            }
                            Output.printTrace("(source,port,objecttoadd)=("+source+","+port+","+rObject+")", 1);
                            trec = new TFAReceiver(tokens[0].trim(),clusterName,Integer.parseInt(tokens[1].trim()),key);
                        }
                        
                        // Each parsed entry is stored as soon as its line is read, so entries
                        // stored before a later error are kept.
                        trec.store();
                            
                    } // if line contains Host Name

                    // for both above cases, if the line is a plain DONE, then
                    // we are done with the loop
                    if (line.contentEquals("DONE")) {
                        Output.printTrace("Received Done for the request", 3);
                        break;
                    }
                }
                // Success message and close the socket if not closed already
                Output.printTrace("Successfully updated R nodes in "+salt, 3);
                // Only one of the two sockets was opened, and whichever one was used is closed
                // here.
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }

                if (secureSocket != null && !secureSocket.isClosed()) {
                    secureSocket.close();
                }
                Output.printTrace("Loading ports and keys into memory",1);
                // Port and host-key data are reloaded after the new entries are stored, and
                // SUCCESS is set only after both reloads return.
                TFAReceiver.loadRObjectsData("port");
                TFAReceiver.loadRObjectsData("hostkey");
                result = "SUCCESS";
            printForDebug();    
        }
        catch(UnknownHostException e)
        {
            Output.printTrace("Don't know about receiver:" +source,1);
        }
        catch(IOException e)
        {
            Output.printTrace("Couldn't get I/O for the connection to: " +source,1);
            e.printStackTrace();
        }

        finally {
            try {
                if(null != in) {
                    in.close();
                }
            } catch(IOException e) {
                Output.print("TFAReceiverManager : Exception in updateRNodes while closing resources: " + e.getMessage());
            }
        }
        // Updating quota here
        RClientsDiskQuotaMonitor.updateQuota();
        // The quota update just before this return runs after success and after caught I/O
        // failures, but not after the two early returns for a failed connection.
        return result;
    }

	/*
   Adds a collector R object to the database
   and the collector key map
     */

    public static void addCollectorNode(String action) {
           
        // The first token is ignored, and the rest are key=value pairs;
        // "x~node=c1~group=g1~hostkey=k1" yields node c1, group g1 and key k1. A repeated key
        // keeps its last value, and a missing key gives null.
        String[] tokens = action.split("~");
        Map <String,String> tokmap = new HashMap<String,String>();
        for(int i=1; i<tokens.length; i++){
            tokmap.put(tokens[i].split("=")[0].trim(), tokens[i].split("=")[1].trim());
        }
        TFAReceiver trec = new TFAReceiver(tokmap.get("node"), tokmap.get("group"),tokmap.get("hostkey"));
        trec.store();
        // The in-memory key map is updated after the entity is stored, under the same node name.
        RGlobal.collectorKeys.put(tokmap.get("node"),tokmap.get("hostkey"));
        // Updating quota here
        RClientsDiskQuotaMonitor.updateQuota();
    }
    
    public static void printForDebug(){
        // Only the keys of the map are printed; the host keys stored as values are not.
        Iterator it = RGlobal.collectorKeys.keySet().iterator();
        String key=null;
        Output.printTrace("Print RGlobal.collectorKeys data",3);
        while(it.hasNext())
        {
            key = (String)it.next();
            Output.printTrace("(key,value) = "+key,3);
        }
        Output.printTrace("Port Mapping="+Global.getPortMapping(),3);
    }
    
    public static int getReceiverPort() {
        String tfaHomePath = Properties.tfaHome;
        int port = 0;
        // The port is read from rport.txt in the receiver/internal directory of the TFA home.
        String fileName = tfaHomePath + File.separator + "receiver" + File.separator + "internal" + File.separator + "rport.txt";
        File file = new File(fileName);
        BufferedReader reader = null;
        try {
            // A missing file is not an error; the method returns 0.
            if (file.exists()) {
                reader = new BufferedReader(new FileReader(file));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // The first positive line wins, and a non-numeric line throws
                    // NumberFormatException, which reaches the catch below.
                    port = Integer.parseInt(line);
                    if (port > 0)
                        break;
                }
                // The file exists but holds no positive number, for example only "0" lines or no
                // lines at all.
                if (port == 0) {
                    throw new Exception("failed to get receiver port");
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
            // the port read so far is returned even after a failure
            return port;
        }
    }
}
