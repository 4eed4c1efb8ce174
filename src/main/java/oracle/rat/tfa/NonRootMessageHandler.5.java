package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class NonRootMessageHandler implements Runnable
{

	private void sendCommandToRemoteHostPrint(String host, String cmd, PrintWriter out, String directory, String ownerNew)
	{
		Output.printTrace( "Sending command "+ cmd +" to remote host : " + host,  Integer.valueOf(3));
		Host hst = new Host();
		String localHostName = hst.getHostname().trim();
		String mesgtoSend =  localHostName +":runcommandinhost:su "+ ownerNew + " -c "+ cmd + ":"+directory ;
		
		String trustStoreFile = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;

        PrintWriter writer = null;
        
        BufferedReader responsesFromServer = null;
        SSLSocket socket = null;
		try
        {
        	Output.printTrace( "Making secure socket connection to " +host, Integer.valueOf(3));
        	Output.printTrace( "Sending message to execute command : " + cmd,  Integer.valueOf(3));
        	socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStoreFile, trustStorePasswd);
			if (socket == null)
			{
				String messageFromServer = "Connection refused!" + host;
				out.println(messageFromServer);
				return;
			}
			writer = new PrintWriter(socket.getOutputStream(), true);
			
			String messageFromServer = null;
			writer.println(mesgtoSend);
			
			// Get a communication stream associated with the socket
			responsesFromServer = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			while ((messageFromServer = responsesFromServer.readLine()) != null)
			{
				if (messageFromServer.equals("DONE"))
					break;
				out.println(messageFromServer);
			}
			responsesFromServer.close();
			responsesFromServer = null;
            if(!socket.isClosed())
            	socket.close();
		}
		catch (Exception e)
		{
			String exceptionMsg = "NonRootMessageHandler : Exception in sendCommandToRemoteHostPrint: " + e.getMessage();
			Output.print(exceptionMsg);
		}
		finally
		{
			try
			{
				if (null != responsesFromServer)
					responsesFromServer.close();
			} 
			catch (Exception e) 
			{
				String exceptionMsg = "NonRootMessageHandler : Exception in sendCommandToRemoteHostPrint while closing resources: " + e.getMessage();
				Output.print(exceptionMsg);
			}
		}
	}
	
	private void checkTagExistsInNodes(PrintWriter out, String nodeList, String tag)
	{
		BufferedReader in = null;
		PrintWriter writer = null;
		Host host = new Host();
		String localHostName = host.getHostname().trim();
		String trustStoreFile = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;
		int fail = 0;
		SSLSocket socket =null;
		String[] nodesTempArray = null;
		String nodeTempName = null;
		CursorConfig cursorConfig = new CursorConfig(); 
		cursorConfig.setReadUncommitted(true);
		try
		{
			nodesTempArray = nodeList.split(" ");
			String mesgtoSend = localHostName + ":checktagexists:" + tag;
		
			for(String node: nodesTempArray)
	        {
			   nodeTempName = node;
			   if (node.equalsIgnoreCase(localHostName))
					continue;
			   Output.printTrace("Making Socket connection to :" + nodeTempName,  Integer.valueOf(3));
				socket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), trustStoreFile, trustStorePasswd); 
				if (socket == null)
					continue;
				writer = new PrintWriter(socket.getOutputStream(), true);
				writer.println(mesgtoSend);
				// Get a communication stream associated with the socket
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				String messageFromServer = null;
				while ((messageFromServer = in.readLine()) != null)
				{
					if (messageFromServer.contains("Tag already exists"))
						fail = 1;
					out.println(messageFromServer);
				}
				
				if (fail != 0)
					break;
	            in.close();
	          	in = null;
	            if(!socket.isClosed())
	            	socket.close();
	        }
		}
		catch (UnknownHostException e)
		{
			Output.print("Unknown host: " + nodeTempName);
		}
		catch (IOException e)
		{
			String exceptionMsg = "NonRootMessageHandler : IOException in checkTagExistsInNodes";
			Output.print(exceptionMsg);
		}
		finally
		{
			try
			{
				if (null != in)
					in.close();
			}
			catch (Exception e)
			{
				String exceptionMsg = "NonRootMessageHandler : Exception in checkTagExistsInNodes while closing resources: " + e.getMessage();
				Output.print(exceptionMsg);
			}
		}
	}
	
	private String getInventoryRunStatus()
	{
		String inventoryRunStatus = InventoryRun.getInventoryStatus();
		Output.printTrace("status of Inventory Run : " + inventoryRunStatus, Integer.valueOf(3));
		return inventoryRunStatus;
	}
	
	private void addDirectoryInNodes(String dirToInclude, PrintWriter out, String localNodes)
	{
		BufferedReader in = null;
		PrintWriter writer = null;
		Host hst = new Host();
		String[] nodesTempArray = null;
		String nodeTempName = null;
		String localHostName = hst.getHostname().trim();
		EntityCursor<TFAHost> tfaHosts = null;
		String trustStoreFile = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;
		// Set when the local host is not among the given nodes; remote output is then relayed to the caller
		boolean localNodeIncluded = false;
		CursorConfig cursorConfig = new CursorConfig(); 
		cursorConfig.setReadUncommitted(true);
		List<String> clusterNodesList = new ArrayList<String>();
		try
		{
			if(localNodes.equals("all"))
			{
				tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig); 
				for(TFAHost host : tfaHosts)
				{
					nodeTempName = host.getHostname().trim();
					clusterNodesList.add(nodeTempName);
				}
			}
			else
			{
				String clusterNodes = localNodes;
				nodesTempArray = clusterNodes.split(",");
				
				for(String node : nodesTempArray)
				{
					clusterNodesList.add(node.trim());
				}
				
				if(!localNodes.contains(localHostName))
					localNodeIncluded = true;
				
			}
			
			String mesgtoSend = localHostName + ":adddirectory:" + dirToInclude;
			
			for(String node: clusterNodesList)
	        {
			   nodeTempName = node;
			   if (node.equalsIgnoreCase(localHostName))
					continue;
			   Output.printTrace("Making Socket connection to :" + nodeTempName,  Integer.valueOf(3));
				SSLSocket socket = SocketManager.getSecureSocketConnection(nodeTempName.trim(), Global.getSocketPort(), trustStoreFile, trustStorePasswd);
				if (socket == null)
				{
					if(localNodeIncluded)
					{
						String messageFromServer = "Connection refused!" + nodeTempName;
						out.println(messageFromServer);
					}
					continue;
				}
				writer = new PrintWriter(socket.getOutputStream(), true);
				writer.println(mesgtoSend);
				// Get a communication stream associated with the socket
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				String messageFromServer = null;
				while ((messageFromServer = in.readLine()) != null)
				{
					if (messageFromServer.equals("DONE") || messageFromServer.startsWith("SUCCESS") || messageFromServer.startsWith("FAILED"))
					{
						Output.printTrace("fromServer : " + messageFromServer, Integer.valueOf(3));
						if (localNodeIncluded)
							out.println(messageFromServer);
						break;
					}
					else if (localNodeIncluded)
					{
						out.println(messageFromServer);
					}
				}
	            in.close();
	          	in = null;
	            if(!socket.isClosed())
	            	socket.close();
	        }
		}
		catch (UnknownHostException e)
		{
			Output.printTrace("Don't know about host: " + nodeTempName,  Integer.valueOf(1));
		}
		catch (IOException e)
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : " + nodeTempName,  Integer.valueOf(1));
			String exceptionMsg = "NonRootMessageHandler : IOException in addDirectoryInNodes";
			Output.print(exceptionMsg);
		}
		finally
		{
			try
			{
				if (null != in)
					in.close();
				if(null != tfaHosts)
					tfaHosts.close();
			}
			catch (Exception e)
			{
				String exceptionMsg = "NonRootMessageHandler : Exception in addDirectoryInNodes while closing resources: " + e.getMessage();
				Output.print(exceptionMsg);
			}
		}
	
	}
	
	private void modifyDirectoryInNodes(String dirToModify, PrintWriter out, String localNodes)
	{
		BufferedReader in = null;
		PrintWriter writer = null;
		Host hst = new Host();
		String localHostName = hst.getHostname().trim();
		String nodeTempName = null;
		EntityCursor<TFAHost> tfaHosts = null;
		// Set when the local host is not among the given nodes; remote output is then relayed to the caller
		boolean localNodeIncluded = false;
		List<String> clusterNodesList = new ArrayList<String>();
		String trustStoreFile = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;
		CursorConfig cursorConfig = new CursorConfig(); 
		cursorConfig.setReadUncommitted(true);
		String[] nodesTempArray = null;
		try
		{
			if(localNodes.equals("all"))
			{
				tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig); 
				for(TFAHost host : tfaHosts)
				{
					nodeTempName = host.getHostname().trim();
					clusterNodesList.add(nodeTempName);
				}
			}
			else
			{
				String clusterNodes = localNodes;
				nodesTempArray = clusterNodes.split(",");
				
				for(String node : nodesTempArray)
				{
					clusterNodesList.add(node.trim());
				}
				
				if(!localNodes.contains(localHostName))
					localNodeIncluded = true;
				
			}
			String mesgtoSend = localHostName + ":modifydirectorypermission:" + dirToModify;
			for(String node: clusterNodesList)
	        {
			   nodeTempName = node;
			   if (node.equalsIgnoreCase(localHostName))
					continue;
			   
			   Output.printTrace("Making Socket connection to :" + nodeTempName,  Integer.valueOf(3));
				SSLSocket socket = SocketManager.getSecureSocketConnection(nodeTempName.trim(), Global.getSocketPort(), trustStoreFile, trustStorePasswd);
				if (socket == null)
				{
					if(localNodeIncluded)
					{
						String messageFromServer = "Connection refused!" + nodeTempName;
						out.println(messageFromServer);
					}
					continue;
				}
				writer = new PrintWriter(socket.getOutputStream(), true);
				writer.println(mesgtoSend);
				// Get a communication stream associated with the socket
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String messageFromServer = null;
				while ((messageFromServer = in.readLine()) != null)
				{
					if (messageFromServer.equals("DONE") || messageFromServer.startsWith("SUCCESS") || messageFromServer.startsWith("FAILED"))
					{
						Output.printTrace("fromServer : " + messageFromServer, Integer.valueOf(3));
						if (localNodeIncluded)
							out.println(messageFromServer);
						break;
					}
					else if (localNodeIncluded)
					{
						out.println(messageFromServer);
					}
				}
	            in.close();
	          	in = null;
	            if(!socket.isClosed())
	            	socket.close();
	        }
		}
		catch (UnknownHostException e)
		{
			Output.printTrace("Don't know about host: " + nodeTempName,  Integer.valueOf(1));
		}
		catch (IOException e)
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : " + nodeTempName,  Integer.valueOf(1));
			String exceptionMsg = "NonRootMessageHandler : IOException in modifyDirectoryInNodes";
			Output.print(exceptionMsg);
		}
		finally
		{
			try
			{
				if (null != in)
					in.close();
				if (null != tfaHosts)
					tfaHosts.close();
			}
			catch (Exception e)
			{
				String exceptionMsg = "NonRootMessageHandler : Exception in modifyDirectoryInNodes while closing resources: " + e.getMessage();
				Output.print(exceptionMsg);
			}
		}
	
	}
	
	private String removeDirectoryInNodes(PrintWriter out, String dirToDelete, String localNodes)
	{
		String fileStat = "DONE";
		Output.printTrace("removeDirectoryInNodes :" + localNodes, Integer.valueOf(3));
		BufferedReader in = null;
		PrintWriter writer = null;
		Host hst = new Host();
		String nodeTempName = null;
		String localHostName = hst.getHostname().trim();
		EntityCursor<TFAHost> tfaHosts = null;
		String trustStoreFile = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;
		CursorConfig cursorConfig = new CursorConfig(); 
		cursorConfig.setReadUncommitted(true);
		List<String> clusterNodesList = new ArrayList<String>();
		String[] nodesTempArray = null;
		try
		{
			if(localNodes.equals("all"))
			{
				tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig); 
				for(TFAHost host : tfaHosts)
				{
					nodeTempName = host.getHostname().trim();
					clusterNodesList.add(nodeTempName);
				}
			}
			else
			{
				String clusterNodes = localNodes;
				nodesTempArray = clusterNodes.split(",");
				
				for(String node : nodesTempArray)
				{
					clusterNodesList.add(node.trim());
				}
				
			}
			
			String mesgtoSend = localHostName + ":removedirectory:" + dirToDelete;
			
			for(String node: clusterNodesList)
	        {
			   nodeTempName = node;
			   if (node.equalsIgnoreCase(localHostName))
			   {
					// The local node removes the directory itself
					fileStat = TFADirectoryManager.removeDirectory(dirToDelete, out, false);
					continue;
			   }
			   Output.printTrace("Making Socket connection to :" + nodeTempName,  Integer.valueOf(3));
				SSLSocket socket = SocketManager.getSecureSocketConnection(nodeTempName.trim(), Global.getSocketPort(), trustStoreFile, trustStorePasswd);
				if (socket == null)
					continue;
				writer = new PrintWriter(socket.getOutputStream(), true);
				writer.println(mesgtoSend);
				// Get a communication stream associated with the socket
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				String messageFromServer = null;
				while ((messageFromServer = in.readLine()) != null)
				{
					if (messageFromServer.equals("DONE") || messageFromServer.startsWith("SUCCESS") || messageFromServer.startsWith("FAILED"))
					{
						break;
					}
				}
				
	            in.close();
	          	in = null;
	            if(!socket.isClosed())
	            	socket.close();
	        }
		}
		catch (UnknownHostException e)
		{
			Output.printTrace("Don't know about host: " + nodeTempName,  Integer.valueOf(1));
		}
		catch (IOException e)
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : " + nodeTempName,  Integer.valueOf(1));
			String exceptionMsg = "NonRootMessageHandler : IOException in dumpDirectoriesInNodes";
			Output.print(exceptionMsg);
		}
		finally
		{
			try
			{
				if (null != in)
					in.close();
				if(null != tfaHosts)
					tfaHosts.close();
			}
			catch (Exception e)
			{
				String exceptionMsg = "NonRootMessageHandler : Exception in dumpDirectoriesInNodes while closing resources: " + e.getMessage();
				Output.print(exceptionMsg);
			}
		}
		return fileStat;
	}
	
	private String getRemoteTFAHome(String remoteHostName)
	{
		Host localHost = new Host();
		String tfahome = localHost.getHostname().trim()+ File.separator +"tfa_home";
		String newRemoteTFAHome = null;
		
		String remoteTFAHome = remoteHostName +File.separator + "tfa_home";
		newRemoteTFAHome = Properties.tfaHome.trim().replaceAll(tfahome, remoteTFAHome);
		
		return newRemoteTFAHome;
	}

}
