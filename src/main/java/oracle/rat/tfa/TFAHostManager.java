/*
 * Maintains this node's list of cluster hosts as TFAHost entities in a Berkeley DB JE entity store
 * keyed by host name. It keeps other nodes in step by sending one-line text commands of the form
 * "<localNode>:<command>[:args]" over SSL sockets on Global.getSocketPort(). Adding a host asks it
 * for its list with "printhosts", stores the names returned, learns their ports and pushes the
 * list to the other nodes with "hostsync". Removing a host sends "updatehost" to it and
 * "removehost" to the rest, then appends its name to the removed-hosts file. Start-up methods
 * reconcile the list with remote nodes, setMasterNode picks a master, and the port map in Global
 * is updated and written to file alongside the store.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * Has only static methods and no fields; state lives in the entity store, in Global and in files
 * written through Properties.
 */
public class TFAHostManager 
{

    /**
     * Records a host locally without contacting it. For "node1:9090" the name becomes "node1",
     * 9090 is put into the port map and the whole map is written to file before the entity is
     * stored; for a bare "node1" the port map is left alone. Text after a second colon is ignored,
     * and a non-numeric port makes new Integer throw NumberFormatException before anything is
     * stored.
     */
    public static void addHostOnly(String hostAndPort,String userName,String passWord,String dirLocationAtRemote) 
	{
        Output.printTrace("Inside addHostOnly : "+hostAndPort, 3);
		String hostname = hostAndPort;
		if (hostAndPort.contains(":"))
		{
		  hostname = hostAndPort.split(":")[0];
		  String port = hostAndPort.split(":")[1];
		  Map portMap = Global.getPortMapping();
          portMap.put(hostname,new Integer(port));
		  Output.printTrace("After updating port mapping in node : "+Global.getPortMapping(), 3);
          Properties.writePortMappingToFile(portMap);

		}
		TFAHost host = new TFAHost(hostname.trim(), userName, passWord, dirLocationAtRemote);
		host.store();
        Output.printTrace("Successfully added host : "+hostAndPort, 3);
    }
    
    /**
     * Pushes the whole local host list to every other host. For each remote node it opens a
     * socket, sends one "hostsync" line per local host that has a known port, and waits for a
     * SUCCESS line before sending the next. Both cursors are read-uncommitted, so they take no
     * read locks and can see records whose writes are not yet committed. A connection or I/O
     * failure with one node is logged, and the loop moves on to the next node.
     */
    private static void syncHosts ()
    {
        PrintWriter out = null;
        BufferedReader in = null;
        String fromServer = null;
        String localNode = (new Host()).getHostname().trim();
        EntityCursor tfaHosts = null;
        EntityCursor tfaHostsCurrent = null;
		String remoteNode = null;
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);

        try
        {
            PrimaryIndex pi = DbManager.getInstance().getAllEntities(TFAHost.class);
            tfaHosts = pi.entities(null, cc);
            Iterator iterator = tfaHosts.iterator();
            while (iterator.hasNext())
            {
                TFAHost host = (TFAHost)iterator.next();
                remoteNode = host.getHostname().trim();
                Output.printTrace("I AM : "+localNode+" & TFAHOST is : "+remoteNode, 3);
                // Names are compared after trimming and ignoring case, so "Node1 " and "node1"
                // count as the same host, and a node never syncs to itself.
                if (!remoteNode.equalsIgnoreCase(localNode)){
		        	SSLSocket sslSocket = null;
		        	try {
		        	Output.printTrace("Making Socket connection to :"+remoteNode, 3);
		        	String trustStore = Properties.trustStore;
		        	String trustStorePassword = Properties.trustStorePassword;
		        	sslSocket = SocketManager.getSecureSocketConnection(remoteNode.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
		        	if (sslSocket != null) {
		            out = new PrintWriter(sslSocket.getOutputStream(), true);
		            in = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
		            // A second cursor walks the full list for this remote node while the outer
		            // cursor stays on it. It is closed and nulled once the list is sent, so the
		            // inner finally closes it only when an exception skipped that step.
		            tfaHostsCurrent = pi.entities(null,cc);
		            Iterator hostsToSync = tfaHostsCurrent.iterator();    
		            while (hostsToSync.hasNext())
		            {
		                TFAHost hostToSync = (TFAHost)hostsToSync.next();
		                Output.printTrace("Sending Add for Sync Host : "+hostToSync.getHostname(), 3);
		                String hostToSyncName = hostToSync.getHostname().trim();
		                Integer port = Global.getPortMapping().get(hostToSyncName);
		                // Hosts without a known port are not synced
		                if (port==null) continue;
		                // With local node a, host b and port 5000, the line sent is
		                // "a:hostsync:b:5000".
		                out.println(localNode+":hostsync:"+hostToSyncName+":"+port);
		                Output.printTrace("Sending Add for Sync Host : "+hostToSync.getHostname()+" with port : "+port, 3);
		                // Reply lines are read until one equals SUCCESS, ignoring case, or the
		                // stream ends. Other lines are only traced, so the next hostsync line is
		                // not sent until one of those two happens.
		                while ((fromServer = in.readLine()) != null) 
	                    {
                        	Output.printTrace("Received from socket inputStream : "+ fromServer, 3);
                        	if (fromServer.equalsIgnoreCase("SUCCESS"))
                            {
                                break;
                            }
		                }
		            }
					// Clearing these references keeps the outer finally from closing the cursor
					// and reader a second time.
					tfaHostsCurrent.close();
					tfaHostsCurrent = null;
		            in.close();
					in = null;
		            Output.printTrace("DONE receiving from socket inputStream. Closing it now...", 3);
		            if (!sslSocket.isClosed())
		            {
			             sslSocket.close();	
		            }
		        	} else
		        	{
		        		Output.printTrace("Connection refused!"+remoteNode, 3);
		        	}
		        	} catch (UnknownHostException e) {
		        		Output.printTrace("Don't know about host: " + remoteNode, 1);
		        	} catch (IOException e) {
		        		Output.printTrace("Couldn't get I/O for the connection to Host : "+remoteNode, 1);
		        		e.printStackTrace();
		        	} finally {
		        		try {
		        			if (null!=tfaHostsCurrent) tfaHostsCurrent.close();
		        			tfaHostsCurrent = null;
		        			if (null != sslSocket && !sslSocket.isClosed()) sslSocket.close();
		        		} catch (Exception e) {
		        			Output.print("TFAHostManager : Exception in syncHosts while closing resources: "+e.getMessage());
		        		}
		        	}
		        } else
		            {
                        Output.printTrace("Not sending Add to myself - I am : "+host.getHostname(), 3);
                    }
	    	}
        }
        finally
        {
			// Closes whatever an exception left open; after a normal pass, tfaHostsCurrent and in
			// are already null here.
			try{
					if (null!=tfaHosts) tfaHosts.close();
					if (null!=tfaHostsCurrent) tfaHostsCurrent.close();
					if (null!=in) in.close();
				}
				catch (Exception e){
					Output.print("TFAHostManager : Exception in syncHosts while closing resources: "+e.getMessage());
				}
        }
    }
	/**
	 * Joins this node to the host named by hostAndPort. It sends "printhosts", stores a TFAHost
	 * for each "Host Name" line in the reply, learns the port of each new host, then calls
	 * syncHosts. It returns "SUCCESS" once the reply has been read and synced, "FAILED TO CONNECT
	 * SECURELY TO <host>" when no socket is obtained, and "FAILED TO ADD HOST" after an
	 * UnknownHostException or IOException. Unlike addHostOnly, the argument is not split at a
	 * colon, so it is used whole as the host name.
	 */
	public static String addHost(String hostAndPort, String userName, String passWord, String dirLocationAtRemote) 
	{
        String retVal = "FAILED TO ADD HOST";
        PrintWriter out = null;
        BufferedReader in = null;
        String fromServer = null;
        String localNode = (new Host()).getHostname();
		String hostname = hostAndPort.trim();
        // This entity, built from the caller's user, password and directory, is replaced before
        // any store; stored entries come only from the reply lines, with fixed user, password and
        // directory strings.
        TFAHost host = new TFAHost(hostname, userName, passWord, dirLocationAtRemote);
		String mode = Properties.getTFARunMode();
		String remoteHost = null;
        try 
        {
			String trustStore = Properties.trustStore;
        	String trustStorePassword = Properties.trustStorePassword;
			Output.printTrace("Making a socket connection to : "+hostname, 3);
			SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hostname, Global.getSocketPort(), trustStore, trustStorePassword);
			if (sslSocket == null) {
				Output.printTrace("Failed to get secure socket connection to : "+hostname, 3);
				retVal = "FAILED TO CONNECT SECURELY TO "+hostname;
			} else {
	            out = new PrintWriter(sslSocket.getOutputStream(), true);
	            // From local node a, the request is "a:printhosts".
	            out.println(localNode+":printhosts");
	            in = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
	            while ((fromServer = in.readLine()) != null) 
	            {
	               // Only lines containing "Host Name" name a host, and the name is the text after
	               // the last colon, so "Host Name : b" yields "b". Other lines are ignored apart
	               // from the DONE terminator.
	               if (fromServer.contains("Host Name"))
	               {
	                   fromServer = fromServer.substring(fromServer.lastIndexOf(":")+1);
					   Output.printTrace("Host to Add"+fromServer, 3);
	                   remoteHost = fromServer.trim();
					   // Each entity is stored as soon as its line is read, so hosts already
					   // stored stay stored if a later read fails.
					   host = new TFAHost(fromServer.trim(), "blah", "blah", "/bah");
                       host.store();

					   // A port is looked up only for hosts missing from the port map, so existing
					   // mappings are never overwritten. If no port can be found the host is still
					   // stored but has no mapping, and syncHosts then skips it.
					   if (!Global.getPortMapping().containsKey(remoteHost))
					   {
                		String tfaPort = SocketManager.getTFAPort(remoteHost);
                		if (tfaPort==null)
                		{
                		    Output.printTrace("Could not determine the port on which TFA is running on node "+remoteHost, 3);
                		}
                		else
                		{
                		    Output.printTrace("Port on which TFA is listening in node "+remoteHost+" : "+tfaPort, 3);
                		    Map portMap = Global.getPortMapping();
                		    portMap.put(remoteHost,new Integer(tfaPort));
                		    Properties.writePortMappingToFile(portMap);
                		    Output.printTrace("After determining remotePort, portMapping in Global : "+Global.getPortMapping(), 3);
                		}
					   }
	               }
	               // DONE ends the reply. A stream that ends first also leaves the loop and goes
	               // on to syncHosts and SUCCESS in the same way.
	               if (fromServer.contentEquals("DONE"))
	               {
	                 Output.printTrace("Received Done for printhosts request", 3);
	                 break;
	               }
	            }
            	in.close();
				in = null;
	            if (!sslSocket.isClosed())
	            {
		            	sslSocket.close();	
	            }
	            // syncHosts runs after this socket is closed. It catches connection errors for
	            // each node itself, so those do not change the SUCCESS result.
	            syncHosts();
            	retVal =  "SUCCESS";
	        }
        } 
        catch (UnknownHostException e) 
        {
            Output.printTrace("Don't know about host:" + hostname, 1);
        } 
        catch (IOException e) 
        {
            Output.printTrace("Couldn't get I/O for the connection to: " +hostname,1);
			e.printStackTrace();
        }
        finally
        {
			try{
					if (null!=in) in.close();
				}
				catch (IOException e){
					Output.print("TFAHostManager : Exception in addHost while closing resources: "+e.getMessage());
				}
        }
        return retVal;
    }
    /**
     * Deletes a host from the local list. When callingHost is this node, it also sends
     * "updatehost" to the removed node before the delete and "removehost" to the other nodes after
     * it; when callingHost is another node, neither message is sent. Only the text before the
     * first colon is used, so "b:5000" removes "b". The result is "SUCCESS" whenever the delete
     * found the key, even if a later step throws; any exception is printed, not rethrown.
     */
    public static String removeHost(String host,String callingHost)
    {
        // The removed-hosts file is created empty if absent. A creation failure is only traced;
        // the FileWriter append later opens the file for writing again.
        File CRSHostFile = new File(Properties.removedHostsFile);
        if (CRSHostFile.exists() == false) 
        {
            try 
            {
                CRSHostFile.createNewFile();
            }
	    	catch (IOException e) 
            {
                Output.printTrace("Error in creating "+Properties.removedHostsFile, 3);

            }
        }
        String hostname = host.split(":")[0].trim();

        Output.printTrace("hostname to remove : "+hostname, 3);

        String localNode = (new Host()).getHostname().trim();
        String retVal = "FAILED TO REMOVE HOST";
		hostname = hostname.trim();
        try
        {  
	    		Output.printTrace("Trying to update remote node "+hostname, 3);
	    		if (callingHost.equalsIgnoreCase(localNode))
	    		{
	    			// The removed node is reached by name on the shared socket port, not through
	    			// the port map, and is told before its entity is deleted.
	    			updateRemovedNode(hostname);
	    		}
	  			TFAHostDA tda = new TFAHostDA();
	    		Output.printTrace("Removing Host: " + hostname, 3);
	    		// delete returns false when no host has that key, which leaves the failure text
	    		// and skips both the broadcast and the file append.
	    		if ((tda.pIdx.delete(hostname)))
	    		{
		        	Output.printTrace("Host: " + hostname + " deleted", 3);
                	retVal = "SUCCESS";
                	if (callingHost.equalsIgnoreCase(localNode))
                	{
                		// The broadcast runs after the delete, so the removed host is no longer in
                		// the cursor and gets no removehost line itself.
                		removeFromOtherNodes(hostname);	
                	}
                	// Appends one name per line; a host removed again after being re-added appears
                	// twice.
                	BufferedWriter out = new BufferedWriter(new FileWriter(CRSHostFile, true));
	            	out.write(hostname+"\n");
					out.close();
	    		}
	    		else
	    		{
		            	Output.printTrace("Host: " + hostname + " *NOT* deleted", 3);
	    		}
	    }
        catch (Exception e)
        {
            e.printStackTrace();
	}
	return retVal;
    }
    
    
    /**
     * Traces every stored host at level 3 as user@host, with its TFA home and whether a password
     * is set; the password itself is never printed. It uses a default cursor, not the
     * read-uncommitted one used elsewhere. Errors while closing the cursor, including a null
     * cursor after a failed open, are swallowed.
     */
    public static void dumpHosts()
    {
        EntityCursor tfaHosts = null;
        try
        {
            PrimaryIndex pi = DbManager.getInstance().getAllEntities(TFAHost.class);
            tfaHosts = pi.entities();
            Iterator iterator = tfaHosts.iterator();
            while (iterator.hasNext())
            {
                TFAHost host = (TFAHost)iterator.next();
                Output.printTrace("Host: " + host.getUsername() + 
                                  "@" + host.getHostname(), 3);
                Output.printTrace("  --> TFA Home: " + host.getTfaHomeDir(), 3);
                if (host.getPassword() == null)
                {
                    Output.printTrace("  --> password *NOT* supplied", 3);
                }
                else
                {
                    Output.printTrace("  --> password supplied", 3);
                }
            }
        }
        finally
        {
            try{
                tfaHosts.close();
            }
            catch (Exception e){}
        }
    }
    /**
     * Command-line entry. The six arguments are properties directory, flag, host, user, password
     * and remote directory, and all six are required even for -l. Properties is loaded from
     * args[0] before any command runs, since the trust store and file settings come from it.
     */
    public static void main (String[] args)
    {
        if (args.length < 6)
        {
             Output.printTrace("Not Enough Arguments", 1);
             System.exit(1);
        }
        String propsDir = args[0];
        String cmdFlag = args[1];
        String host = args[2];
        String userName = args[3];
        String passWord = args[4];
        String dirLocationAtRemote = args[5];
        String localNode = (new Host()).getHostname().trim();
        Properties.getInstance(propsDir); 
   
        Output.printTrace("Flag: *" + cmdFlag + "*", 3);
        // Flags are matched case-sensitively, so "-A" is rejected.
        if (cmdFlag.equals("-a") == false &&
            cmdFlag.equals("-r") == false &&
            cmdFlag.equals("-l") == false)
        {
            Output.printTrace("you forgot the -a <add> or -r <remove> flag", 1);
            System.exit(1);  
        }
        if (cmdFlag.equals("-a"))
            {
                addHost(host, userName, passWord, dirLocationAtRemote);
                dumpHosts();
            }
            else if (cmdFlag.equals("-l"))
                {
                    dumpHosts();
                }
                else if (cmdFlag.equals("-r"))
                {
                    // Passing this node as callingHost makes the removal notify the removed node
                    // and broadcast to the others.
                    removeHost(host,localNode);
                }             
    }
    /**
     * Stores the host with empty user and password and the given TFA home only when no entity
     * exists for its trimmed name, so an existing entry keeps its stored values. Nothing is sent
     * to other nodes.
     */
    public static void registerHost(Host host,String TFAHome)
    {
        if(DbManager.getInstance().getDbGet().lookupHost(host.getHostname().trim()) == null)
        {
            (new TFAHost (host.getHostname().trim(), "", "", TFAHome)).store();
        }
       
    }

    /**
     * Drops every host except this node from the local list. For each one it removes the port
     * mapping, writes the map to Global and to file, and appends the name to the removed-hosts
     * file. It always returns "DONE". An exception ends the loop and is printed, leaving later
     * hosts in place.
     */
    public static String updateHost()
    {

        File CRSHostFile = new File(Properties.removedHostsFile);
        if (CRSHostFile.exists() == false) 
        {
            try 
            {
                CRSHostFile.createNewFile();
            }
	    	catch (IOException e) 
            {
                Output.printTrace("Error in creating "+Properties.removedHostsFile, 3);

            }
        }
        String result = "DONE";
        String localNode = (new Host()).getHostname().trim();
		String hostname = null;
        EntityCursor tfaHosts = null;
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        try
        {
            tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
            Output.printTrace("Trying to remove all nodes from "+localNode, 3);
            Iterator iterator = tfaHosts.iterator();
            while (iterator.hasNext())
            {
                TFAHost host = (TFAHost)iterator.next();
                hostname = host.getHostname().trim();
                Output.printTrace("I AM : "+localNode+" & TFAHOST is : "+hostname, 3);
                if (!hostname.equalsIgnoreCase(localNode))
	    		{
		  			TFAHostDA tda = new TFAHostDA();
		    		Output.printTrace("Removing Host: " + hostname, 3);
		    		// Each host is deleted through TFAHostDA while this cursor is still open over
		    		// the list; a false result only traces the name and leaves the port map and
		    		// file untouched.
		    		if ((tda.pIdx.delete(hostname)))
		    		{
                        // The map is set back into Global and then written to file, so the mapping
                        // is gone both for later lookups and after a restart.
                        Map portMap = Global.getPortMapping();
                        portMap.remove(hostname);
						Global.setPortMapping(portMap);
                        Properties.getInstance().writePortMappingToFile(portMap);
                        BufferedWriter out = new BufferedWriter(new FileWriter(CRSHostFile, true));
                        out.write(hostname+"\n");
						out.close();
		    		}
		    		else
		    		{
				        Output.printTrace("Could not remove "+hostname, 3);
		    		}
                }
                else
                {
                    Output.printTrace("Not removing myself - I am : "+host.getHostname(), 3);
                }
            }
        }
        catch (Exception e)
        {
			e.printStackTrace();
        }
        finally
        {
            try{
                tfaHosts.close();
            }
            catch (Exception e){}
        }
        return result;

    }
    
    /**
     * Sends a one-way "removehost" line to every other known host and closes the socket without
     * waiting for a reply. An unreachable host or an I/O exception with one host skips only that host.
     */
    public static void removeFromOtherNodes (String hostToBeRemoved)
    {
        PrintWriter out = null;
        String localNode = (new Host()).getHostname().trim();
        EntityCursor tfaHosts = null;
        String remoteNode = null;
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        
        try
        {
            
            tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
            Iterator iterator = tfaHosts.iterator();
            while (iterator.hasNext())
            {
                TFAHost host = (TFAHost)iterator.next();
                remoteNode = host.getHostname().trim();
                Output.printTrace("I AM : "+localNode+" & TFAHOST is : "+remoteNode, 3);
                if (!remoteNode.equalsIgnoreCase(localNode)){
		        	SSLSocket sslSocket = null;
		        	try {
		        	Output.printTrace("Making Socket connection to :"+remoteNode, 3);

					String trustStore = Properties.getInstance().trustStore;
					String trustStorePassword = Properties.getInstance().trustStorePassword;
					sslSocket = SocketManager.getSecureSocketConnection(remoteNode.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
					if (sslSocket == null) {
		        		Output.printTrace("Unable to connect to "+remoteNode, 3);
		        		// continue inside the try still runs the finally block before the next
		        		// host.
		        		continue;
		        	}
		            out = new PrintWriter(sslSocket.getOutputStream(), true);
		            // From node a, removing b sends "a:removehost:b".
		            out.println(localNode+":removehost:"+hostToBeRemoved);
		            // The writer was built with auto-flush, so println has already pushed the line
		            // onto the socket before this close.
		            if (!sslSocket.isClosed())
		            {
		                sslSocket.close();
                    }
		        	} catch (UnknownHostException e) {
		        		Output.printTrace("Don't know about host: " + remoteNode, 1);
		        	} catch (IOException e) {
		        		Output.printTrace("Couldn't get I/O for the connection to Host : "+remoteNode, 1);
		        		e.printStackTrace();
		        	} finally {
		        		SocketManager.closeQuietly(sslSocket);
		        	}
		        }
                else
                {
                    Output.printTrace("Not sending Remove to myself - I am : "+host.getHostname(), 3);
                }
            }
        }
        finally
        {
            try{
                tfaHosts.close();
            }
            catch (Exception e){}
        }
        
    }
    
    /**
     * Sends "<localNode>:updatehost" to one node and closes the socket without reading a reply.
     * When no socket is obtained, this is reported with Output.print and the method returns.
     * Unknown-host and I/O errors are traced and swallowed, so callers never see a failure.
     */
    public static void updateRemovedNode(String removedNode)
    {
        PrintWriter out = null;
        String localNode = (new Host()).getHostname().trim();
        
        try
        {
            Output.printTrace("Making Socket connection to :"+removedNode, 3);

			String trustStore = Properties.getInstance().trustStore;
			String trustStorePassword = Properties.getInstance().trustStorePassword;
			SSLSocket sslSocket = SocketManager.getSecureSocketConnection(removedNode.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
			if(sslSocket == null)
			{
				Output.print("Cannot update the host list in "+removedNode);
				return;
			}
            out = new PrintWriter(sslSocket.getOutputStream(), true);
            out.println(localNode+":updatehost");
		            // As in removeFromOtherNodes, auto-flush has already sent the line before the
		            // socket is closed.
		            if (!sslSocket.isClosed())
		            {
		                sslSocket.close();
                    }

        }
        catch (UnknownHostException e) 
        {
            Output.printTrace("Don't know about host: " + removedNode, 1);
        } 
        catch (IOException e) 
        {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+removedNode, 1);
			e.printStackTrace();
        }

    }

    /**
     * Asks each other host in turn whether this node has been removed, sending
     * "<localNode>:checkremovedhost:<localNode>". A REMOVED reply makes this node delete that
     * remote host from its own list, drop its port, rewrite the port-map file, log it and append
     * it to the removed-hosts file. DONE or end of stream ends that host's reply, and unreachable
     * hosts are skipped. The catch blocks sit outside the loop, so any exception ends the whole
     * walk.
     */
    public static void isLocalNodeRemovedFromTFA()
    {

        PrintWriter out = null;
        String fromServer = null;
        String localNode = (new Host()).getHostname().trim();
        String remoteNode = null;
        BufferedReader in = null;
        SSLSocket sslSocket = null;
        File CRSHostFile = new File(Properties.removedHostsFile);
        if (CRSHostFile.exists() == false)
        {
            try
            {
                CRSHostFile.createNewFile();
            }
            catch (IOException e)
            {
                Output.printTrace("Error in creating "+Properties.removedHostsFile, 3);
            }
        }
        try
        {
            // The transaction is only handed to the cursor. It is aborted on error and committed
            // once the cursor is closed.
            Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<TFAHost> tfaHostsCursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(txn,cc);
            try
            {
                Iterator iterator = tfaHostsCursor.iterator();
                while (iterator.hasNext())
                {
                    TFAHost host = (TFAHost)iterator.next();
                    remoteNode = host.getHostname();
                    Output.printTrace("I AM : "+localNode+" & TFAHOST is : "+remoteNode, 3);
                    if ( !remoteNode.trim().equalsIgnoreCase(localNode)){
                    Output.printTrace("Making Socket connection to :"+remoteNode, 3);

					String trustStore = Properties.getInstance().trustStore;
					String trustStorePassword = Properties.getInstance().trustStorePassword;
					// sslSocket and in are declared outside the loop so the finally block can
					// close the last pair opened if an exception interrupts it.
					sslSocket = SocketManager.getSecureSocketConnection(remoteNode.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
					if (sslSocket == null) {
						continue;
					}
                    out = new PrintWriter(sslSocket.getOutputStream(), true);
                    // From node a, the request is "a:checkremovedhost:a".
                    out.println(localNode+":checkremovedhost:"+localNode);
                    in = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
                    while ((fromServer = in.readLine()) != null)
                    {
                        if (fromServer.equals("DONE"))
                        {
                            break;
                        }
                        // Lines other than DONE and REMOVED are ignored. A repeated REMOVED finds
                        // no key the second time, so delete returns false and nothing else
                        // happens.
                        if (fromServer.equals("REMOVED"))
                        {
                            TFAHostDA tda = new TFAHostDA();
                            Output.printTrace("Removing Host: " + remoteNode, 3);
                            // The delete uses the untrimmed name from the entity, which is also
                            // the key the cursor returned.
                            if ((tda.pIdx.delete(remoteNode)))
                            {
                                LogFile.writeLog(remoteNode+" is removed from TFA");
                                Map portMap = Global.getPortMapping();
                                portMap.remove(remoteNode);
                                Global.setPortMapping(portMap);
                                Properties.getInstance().writePortMappingToFile(portMap);
                                BufferedWriter out2 = new BufferedWriter(new FileWriter(CRSHostFile, true));
                                out2.write(remoteNode+"\n");
    					        out2.close();

                            }
                        }
                    }
                    in.close();
                    if (!sslSocket.isClosed())
                    {
                        sslSocket.close();
                    }
                    }
                    else
                    {
                    Output.printTrace("Not sending Remove to myself - I am : "+host.getHostname(), 3);
                    }
                }
            }
            catch (UnknownHostException e)
            {
                // This case and the I/O case below keep txn set, so the finally block commits it
                // after closing the cursor.
                Output.printTrace("Don't know about host: " + remoteNode, 1);
            }
            catch (IOException e)
            {
                Output.printTrace("Couldn't get I/O for the connection to Host : "+remoteNode, 1);
                e.printStackTrace();
            }
            catch (Exception e)
            {
                // Nulling txn after the abort is what stops the finally block from committing; the
                // repeated cursor close there sits in a catch that ignores errors.
                if (tfaHostsCursor != null)
                    tfaHostsCursor.close();
                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
            finally
            {
                try
                {
                    tfaHostsCursor.close();
                    if (txn != null) txn.commit();
                }
                catch (Exception ex)
                {}
                try
                {
                    if (in != null) in.close();
                    if (sslSocket != null) sslSocket.close();
                }
                catch (Exception ex)
                {}
                
            }
        }
        catch (Exception e)
        {
            // Also reached when the transaction or cursor cannot be opened, since that happens
            // before the inner try.
            Output.printTrace("Caught Exception in synchosts after restart",1);

        }
        
    }

    // Reconciles the local host list with the host lists of the remote nodes when TFA starts.
    public static void syncHostsOnTFAStart ()
    {
        PrintWriter out = null;
        String fromServer = null;
        String localNode = (new Host()).getHostname().trim();
        String remoteNode = null;
        BufferedReader in = null;
        SSLSocket sslSocket = null;
        try
        {
            Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            
            EntityCursor<TFAHost> tfaHostsCursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(txn,cc);
            try
            {
		// Additions and removals from all remote nodes are collected here and applied only after
		// the cursor walk ends, so the store is not changed while the cursor iterates.
		List<String> lHostsToRemove = new ArrayList<String>();
		List<String> lHostsToAdd = new ArrayList<String>();
                Iterator iterator = tfaHostsCursor.iterator();
                while (iterator.hasNext())
                {
                    TFAHost host = (TFAHost)iterator.next();
		    // Rebuilt for each remote node, holding only the names that node reports.
		    List<String> lCurrentNodes = new ArrayList<String>();
                    remoteNode = host.getHostname();
                    Output.printTrace("I AM : "+localNode+" & TFAHOST is : "+remoteNode, 3);
                    if (remoteNode.trim().equalsIgnoreCase(localNode)) continue;
		    Output.printTrace("Making Socket connection to :"+remoteNode, 3);
	
			String trustStore = Properties.getInstance().trustStore;
			String trustStorePassword = Properties.getInstance().trustStorePassword;
			sslSocket = SocketManager.getSecureSocketConnection(remoteNode.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
			// An unreachable host is skipped, not queued for removal.
			if (sslSocket == null) {
				continue;
			}
		    out = new PrintWriter(sslSocket.getOutputStream(), true);
		    out.println(localNode+":printhosts");
		    in = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
            while ((fromServer = in.readLine()) != null)
            {
                if (fromServer.equals("DONE"))
                {
                    break;
                }
				// Each reply line with a colon contributes its second colon-separated field,
				// trimmed, so "Host Name : b" yields "b"; with more colons, only the text between
				// the first two is kept.
				if (fromServer.contains(":"))
				{
					String hostFromRemote[] = fromServer.split(":");
					if (hostFromRemote.length > 1) 
					{
						lCurrentNodes.add(hostFromRemote[1].trim());	
					}
				}
            }
            in.close();
            if (!sslSocket.isClosed())
            {
                sslSocket.close();
            }
	    // Fetched again for each remote node, before any queued change is applied.
	    List<String> lTFAHostsSync = TFAHost.getHostsInTFA();
            if (lCurrentNodes.contains(localNode) == false)
	    {
		// This means remote machine doesn't know myself which means I have to remove my memory as well.
		lHostsToRemove.add(remoteNode);
		continue;		
            }
	    else
	    {
		// This means remote machine knows myself and hence need to update the local list from the remote machine's list
		//Add which are not there
	    	Iterator currHosts = lCurrentNodes.iterator();
	    	while (currHosts.hasNext()) {
				String hostToRemote = (String) currHosts.next();
	    		// Matching is exact and case-sensitive, so a name differing only in case from a
	    		// local one is queued for adding.
	    		if (lTFAHostsSync.contains(hostToRemote) == false) 
					lHostsToAdd.add(hostToRemote);
	    	}		
	    	currHosts = lTFAHostsSync.iterator();
	    	while (currHosts.hasNext())
	    	{
				String hostTFASync = (String) currHosts.next();
		    	// This branch runs only when the remote reported this node, so the local name is
		    	// never queued for removal here.
		    	if (lCurrentNodes.contains(hostTFASync) == false) {
		    		lHostsToRemove.add(hostTFASync);
				}
	    	}
	    }
         }
	 // Add part 
	 Iterator iterRemove = lHostsToAdd.iterator();
	 while (iterRemove.hasNext())
	 {
		String hostToAdd = (String)iterRemove.next();
                Output.printTrace("Add Node " + hostToAdd, 3);
		String status = addHost(hostToAdd,"blah","blah","/blah");
	 }
	 // Remove part
         iterRemove = lHostsToRemove.iterator();
	 while (iterRemove.hasNext())
	 {
		String hostToRemove = (String)iterRemove.next();
		TFAHostDA tda = new TFAHostDA();
		Output.printTrace("Removing Host: " + hostToRemove, 3);
		// Removal here is local only: no removehost broadcast is sent and no line is written to
		// the removed-hosts file, unlike removeHost.
		if ((tda.pIdx.delete(hostToRemove)))
		{
			LogFile.writeLog(hostToRemove+" is removed from TFA");
			Map portMap = Global.getPortMapping();
			portMap.remove(hostToRemove);
			Global.setPortMapping(portMap);
            Properties.writePortMappingToFile(portMap);
		}
	 }

            }
            catch (UnknownHostException e)
            {
                Output.printTrace("Don't know about host: " + remoteNode, 1);
            }
            catch (IOException e)
            {
                Output.printTrace("Couldn't get I/O for the connection to Host : "+remoteNode, 1);
                e.printStackTrace();
            }
            catch (Exception e)
            {
                // Same abort pattern as in isLocalNodeRemovedFromTFA: nulling txn skips the commit
                // in the finally block.
                if (tfaHostsCursor != null)
                    tfaHostsCursor.close();
                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
            finally
            {
                try
                {
                    tfaHostsCursor.close();
                    if (txn != null) txn.commit();
                }
                catch (Exception ex)
                {}
                try
                {
                    if (in != null) in.close();
                    if (sslSocket != null) sslSocket.close();
                }
                catch (Exception ex)
                {}
                
            }
        }
        catch (Exception e)
        {
            Output.printTrace("Caught Exception in synchosts after restart",1);

        }
        
    }

    // Returns true when the host is no longer in the local host list.
	public static boolean isRemoteNodeRemovedFromTFA(String host)
	{
		PrimaryIndex<String, TFAHost> hostNames = new TFAHostDA().pIdx;
		// The key is looked up as given, with no trimming, so "b " and "b" are different hosts.
		TFAHost entry = hostNames.get(host);
		if (entry == null)
			return true;
		else return false;
	}

	/**
	 * Sets Global.master_node to the first host in cursor order that qualifies: this node when
	 * excludeLocalNode is false, otherwise the first other host that accepts a secure connection.
	 * Cursor order follows the primary key, so nodes holding the same list meet candidates in the
	 * same order. If nothing qualifies, master_node keeps its earlier value, and both log lines
	 * report that value.
	 */
	public static void setMasterNode(boolean excludeLocalNode)
	{
		String localNode = (new Host()).getHostname().trim();
        String remoteNode = null;
        try
        {
            Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            
            EntityCursor<TFAHost> tfaHostsCursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(txn,cc);
            try
            {
                Iterator iterator = tfaHostsCursor.iterator();
                while (iterator.hasNext())
                {
                    TFAHost host = (TFAHost)iterator.next();
					List<String> lCurrentNodes = new ArrayList<String>();
                    remoteNode = host.getHostname();
                    Output.printTrace("I AM : "+localNode+" & TFAHOST is : "+remoteNode, 3);
                    // With hosts a, b, c in key order, local node b and a unreachable, b becomes
                    // master when excludeLocalNode is false; if a had answered, the loop would
                    // already have stopped at a.
                    if (remoteNode.trim().equalsIgnoreCase(localNode)) {
						if(excludeLocalNode == false)
						{
							Global.master_node = remoteNode;
                            break;
						}
						continue;
					}
		    		Output.printTrace("Making Socket connection to :"+remoteNode, 3);

					String trustStore = Properties.getInstance().trustStore;
					String trustStorePassword = Properties.getInstance().trustStorePassword;
					// The socket is only opened to prove that the host is reachable. It is not
					// used and is closed straight away.
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(remoteNode.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
					if (sslSocket == null) {
						continue;
					}
					// The name is stored as returned by the entity, without trimming.
					Global.master_node = remoteNode;
					sslSocket.close();
                    break;
                }
                LogFile.writeLog("Master node : "+Global.master_node);
            }
            catch (Exception e)
            {
                // Nulling txn after the abort keeps the finally block from committing it.
                if (tfaHostsCursor != null)
                    tfaHostsCursor.close();
                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
            finally
            {
                try
                {
                    tfaHostsCursor.close();
                    if (txn != null) txn.commit();
                }
                catch (Exception ex)
                {}
                
            }
        }
        catch (Exception e)
        {
			Output.printTrace("Caught Exception in synchosts after restart",1);

        }
		// Logged even when an exception cut the walk short, so it may show a master chosen by an
		// earlier call.
		LogFile.writeLog("Master node set is : "+Global.master_node);
		return;
	}

}
