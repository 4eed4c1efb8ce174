package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * Each request opens its own SSL connection to a peer, sends one line
 * "<thisHost>:<command>[:args]", and reads reply lines until "DONE" or end of stream.
 */
public class NonRootMessageHandler implements Runnable 
{
	/* Collects the inventory run stats from all other nodes and writes them to out */
	private void dumpInventoryRunStatsInAllNodes(PrintWriter out) {
		SSLSocket s1 = null;
		BufferedReader in = null;
		String nodeName = null;
		Host h = new Host();
		String hostName = h.getHostname().trim();

		EntityCursor<TFAHost> hostCursor = null;
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;

		in = null;
		
		CursorConfig cursorConfig = new CursorConfig();
		// Dirty reads let the host list be scanned without waiting on writers' locks; a host being
		// added or removed may or may not be seen.
		cursorConfig.setReadUncommitted(true);
		try 
		{
			hostCursor = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);

			String command = hostName + ":" + "printinvrunstat";
			for (Iterator<TFAHost> iterator = hostCursor.iterator(); iterator
					.hasNext();) {
				TFAHost tfaHost = iterator.next();
				nodeName = tfaHost.getHostname();
				// This host is skipped because only the other nodes are queried; the host-name
				// comparison ignores case.
				if (!nodeName.equalsIgnoreCase(hostName)) {
					Output.printTrace("Making Socket connection to :"
							+ nodeName, Integer.valueOf(3));
					s1 = SocketManager.getSecureSocketConnection(
							nodeName.trim(), Global.getSocketPort(),
							trustStore, trustStorePassword);
					if (s1 != null) {
						PrintWriter pw = new PrintWriter(s1.getOutputStream(),
								true);
						pw.println(command);
					} else {
						out.println("Connection refused!" + nodeName);
						// An unreachable node is reported and the loop moves on, so one down node
						// does not stop the rest.
						continue;
					}
					in = new BufferedReader(new InputStreamReader(s1
							.getInputStream()));

					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						// "DONE" is the peer's end-of-reply marker and is not copied to out. If
						// the peer closes without sending it, the loop simply ends at end of
						// stream.
						if(inputLine.equals("DONE"))
						{
							break;
						}
						out.println(inputLine);
					}
					in.close();
					in = null;
					if (!s1.isClosed()) {
						s1.close();
						s1 = null;
					}
				}
			}
		} 
		catch (UnknownHostException e) 
		{
			Output.printTrace("Don't know about host: " + nodeName, Integer.valueOf(1));
		} 
		catch (IOException e) 
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ nodeName, Integer.valueOf(1));
			Output.print("NonRootMessageHandler : IOException in dumpInventoryRunStatsInAllNodes");
		}
		finally
		{
			try
			{
				// Only the reader is closed here; a socket left open by an exception is not closed
				// by this block.
				if(null != in)
					in.close();
				if(null != hostCursor)
					hostCursor.close();
			}
			catch(Exception ecp)
			{
				Output.print("NonRootMessageHandler : Exception in dumpInventoryRunStatsInAllNodes while closing resources: "+ecp.getMessage());
			}
		}
	}

	/* Collects the trace logs from all other nodes and writes them to out */
	private void printLogInAllNodes(PrintWriter out) {
		SSLSocket s1 = null;
		BufferedReader in = null;
		String nodeName = null;
		Host h = new Host();
		String hostName = h.getHostname().trim();

		EntityCursor<TFAHost> hostCursor = null;
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;

		in = null;
		
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);
		try 
		{
			hostCursor = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);

			// Same exchange as the inventory run stats, only the command word differs.
			String command = hostName + ":" + "printlog";
			for (Iterator<TFAHost> iterator = hostCursor.iterator(); iterator
					.hasNext();) {
				TFAHost tfaHost = iterator.next();
				nodeName = tfaHost.getHostname();
				if (!nodeName.equalsIgnoreCase(hostName)) {
					Output.printTrace("Making Socket connection to :"
							+ nodeName, Integer.valueOf(3));
					s1 = SocketManager.getSecureSocketConnection(
							nodeName.trim(), Global.getSocketPort(),
							trustStore, trustStorePassword);
					if (s1 != null) {
						PrintWriter pw = new PrintWriter(s1.getOutputStream(),
								true);
						pw.println(command);
					} else {
						out.println("Connection refused!" + nodeName);
						continue;
					}
					in = new BufferedReader(new InputStreamReader(s1
							.getInputStream()));

					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						if(inputLine.equals("DONE"))
						{
							break;
						}
						out.println(inputLine);
					}
					in.close();
					in = null;
					if (!s1.isClosed()) {
						s1.close();
						s1 = null;
					}
				}
			}
		} 
		catch (UnknownHostException e) 
		{
			Output.printTrace("Don't know about host: " + nodeName, Integer.valueOf(1));
		} 
		catch (IOException e) 
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ nodeName, Integer.valueOf(1));
			Output.print("NonRootMessageHandler : IOException in printLogInAllNodes");
		}
		finally
		{
			try
			{
				if(null != in)
					in.close();
				if(null != hostCursor)
					hostCursor.close();
			}
			catch(Exception ecp)
			{
				Output.print("NonRootMessageHandler : Exception in printLogInAllNodes while closing resources: "+ecp.getMessage());
			}
		}
	}	

	// Sends the search request to the selected other nodes and writes their replies to out
	private void doSearchInAllNodes(PrintWriter out, String data) 
	{
		SSLSocket s1 = null;
		BufferedReader in = null;
		String nodeName = null;
		Host h = new Host();
		String hostName = h.getHostname().trim();

		EntityCursor<TFAHost> hostCursor = null;
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;

		in = null;
		
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);
		try 
		{
			hostCursor = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);

			String command = null;
			
			if (data != null) {
				// The whole search request is passed on unchanged after the command word.
				command = hostName + ":" + "searchusingtnt:" + data;
			} else {
				command = hostName + ":" + "searchusingtnt";
			}
			// The 8th "~"-separated field holds the nodes to search; empty means all nodes
			String nodes = data == null ? "" : data.split("~", -1)[7].trim();
			
			for (Iterator<TFAHost> iterator = hostCursor.iterator(); iterator
					.hasNext();) {
				TFAHost tfaHost = iterator.next();
				nodeName = tfaHost.getHostname();
				boolean analyze = false;
				// The node filter is a substring test, not an exact match: with nodes "node10", a
				// host named "node1" is also selected. An empty filter selects every host.
				if(nodes.equals("") || nodes.indexOf(nodeName)>=0)
				{
					analyze = true;
				}
				if (!nodeName.equalsIgnoreCase(hostName) && analyze ) {
					Output.printTrace("Making Socket connection to :"
							+ nodeName, Integer.valueOf(3));
					s1 = SocketManager.getSecureSocketConnection(
							nodeName.trim(), Global.getSocketPort(),
							trustStore, trustStorePassword);
					if (s1 != null) {
						PrintWriter pw = new PrintWriter(s1.getOutputStream(),
								true);
						pw.println(command);
					} else {
						// Unlike the other fan-out methods, the skip is reported as an error line
						// in out.
						out.println("\n\nERROR : Skipping analysis on the host "
								+ nodeName + " as TFA is down !\n\n");
						continue;
					}
					in = new BufferedReader(new InputStreamReader(s1
							.getInputStream()));

					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						if(inputLine.equals("DONE"))
						{
							break;
						}
						out.println(inputLine);
					}
					in.close();
					in = null;
					if (!s1.isClosed()) {
						s1.close();
						s1 = null;
					}
				}
			}
		} 
		catch (UnknownHostException e) 
		{
			Output.printTrace("Don't know about host: " + nodeName, Integer.valueOf(1));
		} 
		catch (IOException e) 
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ nodeName, Integer.valueOf(1));
			Output.print("NonRootMessageHandler : IOException in doSearchInAllNodes");
		}
		finally
		{
			try
			{
				if(null != in)
					in.close();
				if(null != hostCursor)
					hostCursor.close();
			}
			catch(Exception ecp)
			{
				Output.print("NonRootMessageHandler : Exception in doSearchInAllNodes while closing resources: "+ecp.getMessage());
			}
		}
	}
			
	/* This method will get the tfahome of the given node */
	public String getTFAHome(String nodeName) {
		String tfaHome = "";
		SSLSocket s1 = null;
		BufferedReader in = null;
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		in = null;
		
		Host h = new Host();
		String hostName = h.getHostname().trim();
		String command = hostName + ":" + "printtfahome";

		try 
		{
			// For this host an empty string is returned without any network call, so callers must
			// treat "" as "look locally".
			if(nodeName.equalsIgnoreCase(hostName))
			{
				Output.printTrace("tfahome: " + tfaHome, Integer.valueOf(3));
				return tfaHome;
			}
			Output.printTrace("Making Socket connection to :" + nodeName, Integer.valueOf(3));
			s1 = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(),trustStore, trustStorePassword);
			if (s1 != null) 
			{
				PrintWriter pw = new PrintWriter(s1.getOutputStream(),true);
				pw.println(command);
			} 
			else 
			{
				Output.print("Connection refused by " + nodeName);
				// This sentinel is returned in place of a path, so callers must compare against it
				// before using the value as a directory.
				tfaHome="CONNECTION REFUSED";
				return tfaHome;
			}
			in = new BufferedReader(new InputStreamReader(s1.getInputStream()));

			String inputLine;
			while ((inputLine = in.readLine()) != null) 
			{
				// "FAIL" also ends the read, leaving whatever lines came before it in tfaHome.
				// Lines are joined with no separator, so a multi-line reply runs together.
				if(inputLine.equals("DONE"))
				{
					break;
				}
				if(inputLine.equals("FAIL")) {
					break;
				}
				tfaHome = tfaHome + inputLine;
			}
			in.close();
			in = null;

			if (!s1.isClosed()) 
			{
				s1.close();
				s1 = null;
			}
		} catch (UnknownHostException e) 
		{
			Output.print("Unknown host: " + nodeName);
		} 
		catch (IOException e) 
		{
			Output.print("NonRootMessageHandler : IOException while getTFAHome");
		}finally
		{
			try
			{
				if(null != in)
					in.close();
			}
			catch(Exception ecp)
			{
				Output.print("NonRootMessageHandler : Exception in getTFAHome while closing resources: "+ecp.getMessage());
			}
		}
		
		Output.printTrace("tfahome: " + tfaHome, Integer.valueOf(3));
		return tfaHome;
	}
	
	// Initiates the transfer of the zip file
	private void initiateZipTransferUsingTag(String rootNode, String tag,
			PrintWriter out) {
		SSLSocket s1 = null;
		Host h = new Host();
		String hostName = h.getHostname().trim();

		String fileName = getCommandFromTag(tag);

		if (fileName == null) {
			return;
		}
		// File.length() gives 0 for a missing file, so a bad path is still announced, with length
		// 0.
		long length = new File(fileName).length();

		// The peer is given the byte count so it knows how much to read for this tag.
		String command = hostName + ":" + "zipreadyfortransferusingtag" + ":" + tag + ":" + length;
		
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;

		s1 = null;

		try 
		{
			Output.printTrace("Making secure socket connection to " + rootNode, Integer.valueOf(3));
			Output.printTrace("Sending message that file is ready for transfer " + tag, Integer.valueOf(3));

			// The socket is never closed or read here; the root node is expected to act on the
			// notice and drive the transfer itself.
			s1 = SocketManager.getSecureSocketConnection(rootNode.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
			if (s1 != null) 
			{
				PrintWriter pw = new PrintWriter(s1.getOutputStream(), true);
				pw.println(command);
			} 
			else 
			{
				out.println("Connection refused!" + rootNode);
				return;
			}
		} catch (Exception com) 
		{
			Output.print("NonRootMessageHandler : Exception in sending message that file is ready for transfer");
		}
	}
	
	// Checks whether the database exist on a particular node or not
	private boolean checkDbExistence(String name, String nodeName) {
		// name has the form "db" or "db:node1,node2". Text after a second colon is ignored.
		String[] nameTypeArr = name.trim().split(":");
		String nameArr = nameTypeArr[0];
		String[] typeArr = null;
		boolean exists = false;
		Host h = new Host();
		String hostName = h.getHostname().trim();
		String status = "";
		if(nameTypeArr.length >1 && nameTypeArr[1] != null && !nameTypeArr[1].equals(""))
		{
			typeArr = nameTypeArr[1].split(",");
			for(String arr:typeArr)
			{
				Output.printTrace("checkDbExistence : "+arr, Integer.valueOf(3));
			}
		}
		
		Output.printTrace("Checking for existence of database : "+nameArr + " in nodes : "+typeArr, Integer.valueOf(3));
		List<String> nodesToFindDBToBeCollectedList = null;
		if(typeArr != null && typeArr.length >0)
		{
			nodesToFindDBToBeCollectedList = Arrays.asList(typeArr);
		}
		// The local mapping check runs when no node list was given, or when the list names "local"
		// or this host exactly. Hosts in the list are compared case-sensitively here.
		if(typeArr == null || nodesToFindDBToBeCollectedList != null && (nodesToFindDBToBeCollectedList.contains("local") || nodesToFindDBToBeCollectedList.contains(hostName)))
		{
			//Check gDirectoryMapping for existence of the database
			
			DirectoryMappings dms = DirectoryMappings.getInstance();
			Vector <DirectoryMappingType> dmtVec = dms.getDirectories();
			
			Set<String> databaseNamesSet = new HashSet<String>();
	
			for (DirectoryMappingType dmt : dmtVec) 
			{
				databaseNamesSet.add(dmt.database);
			}
			
			// Only the all-lowercase and all-uppercase forms of the name are matched, so a
			// mixed-case name such as "MyDb" is found only if the mapping stores it exactly that
			// way.
			if (databaseNamesSet.contains(nameArr.toLowerCase()) || databaseNamesSet.contains(nameArr.toUpperCase())) 
			{
				exists = true;
			}
		
		}
		Output.printTrace("Database exists : "+exists, Integer.valueOf(3));

		// A local hit returns at once, so no remote node is asked.
		if (exists)
			return exists;
		else
			status = "";

		if(typeArr != null)
		{
			// Entries are tried in list order and the first "DB EXISTS" wins; "local" is skipped
			// because the mapping check above already covered it.
			for(String node:typeArr)
			{
				if(!node.equals("local"))
				{
					status = performActionsInNode(nameArr, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, node);
					Output.printTrace("Database exists STATUS: "+status, Integer.valueOf(3));
					if(status.equals("DB EXISTS"))
					{
						return true;
					}
				}
			}
		}
		else
		{
			// With no node list, the remote lookup happens only when the caller is this host;
			// otherwise the method returns false after the local check. The loop asks every host
			// in the store, this one included.
			if (nodeName.equalsIgnoreCase(hostName)) 
			{
				EntityCursor<TFAHost> hostCursor = null;

				CursorConfig cursorConfig = new CursorConfig();
				cursorConfig.setReadUncommitted(true);
				try 
				{
					hostCursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, cursorConfig);
	
					for (Iterator<TFAHost> iterator = hostCursor.iterator(); iterator.hasNext();) 
					{
						TFAHost tfaHost = iterator.next();
	
						status = performActionsInNode(nameArr, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, tfaHost.getHostname());
						Output.printTrace("Database exists STATUS: "+status, Integer.valueOf(3));
						if(status.equals("DB EXISTS"))
						{
							return true;
						}
					}
				} catch (Exception e) 
				{
					Output.printTrace("MessageHandler : Exception in checkDbExistence", Integer.valueOf(1));
				}		
				finally
				{
					try
					{
						// hostCursor stays null if opening the cursor throws, so this close throws
						// NullPointerException; the catch below logs it.
						hostCursor.close();
					}
					catch(Exception ecp)
					{
						Output.print("MessageHandler : Exception while closing the cursor in checkDbExistence");
					}
				}
		}
		}
		
		return exists;

	}
	
}
