package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class NonRootMessageHandler implements Runnable {

	private void checkAndRemoveFile(File file) {
		// A missing or null file is ignored. The result of delete() is not checked.
		if (file != null && file.exists()) {
			try {
				file.delete();
			} catch (Exception exe) {
				exe.printStackTrace();
			}
		}
	}
	
	/**
	 * This asks every other host in the TFAHost table for its status and relays the replies line
	 * by line to outWriter.
	 */
	private void checkTFAMainInAllNodes (PrintWriter outWriter) {
		
		BufferedReader  in				=	null;
		String hostName					=	null;
		String selfHostName				=	new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor	=	null;
		
		String trustStore				=	Properties.trustStore;
		String trustStorePassword		=	Properties.trustStorePassword;
		
		CursorConfig cursorConfig		=	null;
		cursorConfig					=	new CursorConfig();
		// Read-uncommitted lets this scan of the host table see entries not yet committed and
		// avoids waiting on locks held by writers.
		cursorConfig.setReadUncommitted(true);
		
		try {
			cursor					=	DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
			// Each remote node is asked for its status with "<self>:checkTFAStatus:". Its reply
			// lines are copied to outWriter unchanged.
			String sendString		=	selfHostName+":checkTFAStatus:"; 
			for (TFAHost thost : cursor) {
				hostName	=	thost.getHostname();
				// Only peers are contacted. The local host is skipped here and produces no line of
				// its own.
				if (!hostName.equalsIgnoreCase(selfHostName)) {
					Output.printTrace("Making Socket connection to :"+hostName, 3);
					SSLSocket sslsocket = SocketManager.getSecureSocketConnection(
							hostName.trim(), Global.getSocketPort(), trustStore,
							trustStorePassword);
					if ( sslsocket == null) {
						// A node that cannot be reached is reported as "CheckFAIL!<host>!-" so
						// that the output keeps one entry per node, and the scan moves on.
						outWriter.println("CheckFAIL!" + hostName + "!" + "-");
						continue;
					}
					// The writer autoflushes on println, so the request leaves before the blocking
					// read below.
					new PrintWriter(sslsocket.getOutputStream(), true).println(
							sendString);
					in =	new BufferedReader(new InputStreamReader(sslsocket.getInputStream()));
					String inputData =	null;
					// Unlike the dump methods, this reads until end of stream with no "DONE"
					// marker, so it returns only once the remote node closes the connection.
					while ((inputData = in.readLine()) != null) {
						outWriter.println(inputData);
					}
					// The reader is nulled after closing so the finally block does not close it
					// again.
					in.close();
					in			=	null;
					if (!sslsocket.isClosed()) {
						sslsocket.close();
					}										
				}
			}	
		} catch (UnknownHostException uhe) {
			Output.printTrace("Don't know about host: " + hostName, 1);
		} catch (IOException ioe) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "+ hostName, 1);
			Output.print("NonRootMessageHandler : IOException in checkTFAMainInAllNodes");
		} finally {
			try {
				if ( null != in) {
					in.close();
				}
				cursor.close();
			} catch (Exception exe) {
				Output.print("NonRootMessageHandler : Exception in checkTFAMainInAllNodes while closing resources: "+exe.getMessage());
			}
		}
	}
	
	/**
	 * This returns the pid recorded in the internal .pidfile, or null.
	 */
	private String getPidOfTFAMain(){
		
		BufferedReader 	in		=	null;
		String pid				=	null;
		
		try {
			in = new BufferedReader(new FileReader(Properties.internalDir+File.separator+".pidfile"));
			String str;
			// Only the last line of the pid file is kept. The result is null if the file is
			// missing or empty.
			while ((str = in.readLine()) != null) {
				Output.printTrace("Inside getPidOfTFAMain: "+str, 3);		            	
				pid	=	str;
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if ( null != in ) {
					in.close();
				}
			} catch (Exception exe) {
				Output.print("NonRootMessageHandler : Exception in getPidOfTFAMain while closing resources: "+exe.getMessage());
			}
		}
		
		return pid;
	}
	
	/**
	 * This prints directory listings for the selected nodes. Remote nodes are queried over SSL,
	 * and this node is handled directly.
	 */
	private void dumpDirectoriesInNodes(PrintWriter outWriter, 
			String subCmdString,
			String option,
			String maxSize,
			String maxCollections) {
		
		BufferedReader  in				=	null;
		String hostName					=	null;
		String selfHostName				=	new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor	=	null;
		
		String trustStore				=	Properties.trustStore;
		String trustStorePassword		=	Properties.trustStorePassword;

		CursorConfig cursorConfig		=	null;
		cursorConfig					=	new CursorConfig();
		cursorConfig.setReadUncommitted(true);	
	
		List <String> nodeList			=	new ArrayList<String>();
		
		try {
			
			// An empty string or "local" leaves nodeList empty, so the loop below does nothing and
			// this node prints nothing. Only "all" or a comma list fills it, e.g. "n1, n2" gives
			// ["n1", "n2"] after trimming.
			if (!subCmdString.equals("") && !subCmdString.equals("local")) {
				if (subCmdString.equals("all")) {
					cursor					=	DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
					for (TFAHost thost : cursor) {
						hostName	=	thost.getHostname().trim();
						nodeList.add(hostName);
					}
				} else {
					String [] subCmdArray		=	subCmdString.split(",");
					for (String aString : subCmdArray) {
						nodeList.add(aString.trim());
					}
				}
			}
			
			// The request line has the form
			// "<self>:printdirectories:<option>:<maxSize>:<maxCollections>", with fields separated
			// by colons. This means none of the values may contain ':'.
			String sendString		=	selfHostName+":printdirectories:"+option+":"+maxSize+":"+maxCollections; 
			
			// hostName tracks the node being contacted so the catch blocks can name it. An
			// IOException from one node ends the whole loop, and later nodes are skipped.
			for (String aHostName : nodeList) {
				hostName	=	aHostName;
				// The local node is served in-process rather than over a socket. It is still
				// included whenever it appears in "all" or in the given list.
				if (! aHostName.equalsIgnoreCase(selfHostName)) {
					Output.printTrace("Making Socket connection to :"+aHostName, 3);
					SSLSocket sslsocket = SocketManager.getSecureSocketConnection(
							aHostName.trim(), Global.getSocketPort(), trustStore,
							trustStorePassword);
					if ( sslsocket == null) {
						outWriter.println("Connection refused!" + aHostName);
						continue;
					}
					new PrintWriter(sslsocket.getOutputStream(), true).println(
							sendString);
					in =	new BufferedReader(new InputStreamReader(sslsocket.getInputStream()));
					String inputData =	null;
					// Listen for "DONE" string
					while ((inputData = in.readLine()) != null) {
						if (inputData.equals("DONE")) {
							break;
						}
						outWriter.println(inputData);
					}
					in.close();
					in			=	null;
					if (!sslsocket.isClosed()) {
						sslsocket.close();
					}
				} else {
					TFADirectoryManager.dumpDirectories(outWriter, option,maxSize,maxCollections);
				}
			}		
		} catch (UnknownHostException uhe) {
			Output.printTrace("Don't know about host: " + hostName, 1);
		} catch (IOException ioe) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "+ hostName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpDirectoriesInNodes");
		} finally {
			try {
				if ( null != in) {
					in.close();
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception exe) {
				Output.print("NonRootMessageHandler : Exception in dumpDirectoriesInNodes while closing resources: "+exe.getMessage());
			}
		}
	}	
	
	/**
	 * This prints the named config for the selected nodes, locally or over SSL.
	 */
	private void dumpConfigInNodes(PrintWriter outWriter, String subCmdString, String configName) {
		
		BufferedReader  in				=	null;
		String hostName					=	null;
		String selfHostName				=	new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor	=	null;
		
		String trustStore				=	Properties.trustStore;
		String trustStorePassword		=	Properties.trustStorePassword;
		
		CursorConfig cursorConfig		=	null;
		cursorConfig					=	new CursorConfig();
		cursorConfig.setReadUncommitted(true);
	
		List <String> nodeList			=	new ArrayList<String>();
		

		
		try {
			
			// The same selector rules as dumpDirectoriesInNodes apply, except that "local" and
			// "all" match here in any letter case.
			if (!subCmdString.equals("") && !subCmdString.equalsIgnoreCase("local")) {
				if (subCmdString.equalsIgnoreCase("all")) {
					cursor					=	DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
					for (TFAHost thost : cursor) {
						hostName	=	thost.getHostname().trim();
						nodeList.add(hostName);
					}
				} else {
					String [] subCmdArray		=	subCmdString.split(",");
					for (String aString : subCmdArray) {
						nodeList.add(aString.trim());
					}
				}
			}
			
			// This asks each remote node to print its own local config, "node=local", for
			// configName, so the request is not forwarded again.
			String sendString		=	selfHostName+":printconfig"+":node=local~name="+configName; 
			
			for (String aHostName : nodeList) {
				hostName	=	aHostName;
				if (!aHostName.equalsIgnoreCase(selfHostName)) {
					Output.printTrace("Making Socket connection to :"+aHostName, 3);
					SSLSocket sslsocket = SocketManager.getSecureSocketConnection(
							aHostName.trim(), Global.getSocketPort(), trustStore,
							trustStorePassword);
					if ( sslsocket == null) {
						outWriter.println("Connection refused!" + aHostName);
						continue;
					}
					new PrintWriter(sslsocket.getOutputStream(), true).println(
							sendString);
					in =	new BufferedReader(new InputStreamReader(sslsocket.getInputStream()));
					String inputData =	null;
					// Listen for "DONE" string
					while ((inputData = in.readLine()) != null) {
						if (inputData.equals("DONE")){
							break;
						}
						outWriter.println(inputData);
					}
					in.close();
					in			=	null;
					if (!sslsocket.isClosed()) {
						sslsocket.close();
					}
				} else {
					ConfigManager.printConfig(outWriter, configName);
				}
			}
			
		} catch (UnknownHostException uhe) {
			Output.printTrace("Don't know about host: " + hostName, 1);
		} catch (IOException ioe) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "+ hostName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpConfigInNodes");
		} finally {
			try {
				if ( null != in) {
					in.close();
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception exe) {
				Output.print("NonRootMessageHandler : Exception in dumpConfigInNodes while closing resources: "+exe.getMessage());
			}
		}
	}
	
	/**
	 * This prints the inventory of the selected nodes and, for "all", also prints the cell
	 * inventories read from XML files.
	 */
	private void dumpInventoryInNodes(PrintWriter outWriter, String subCmdString) {
		BufferedReader  in				=	null;
		String hostName					=	null;
		String selfHostName				=	new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor	=	null;
		
		String trustStore				=	Properties.trustStore;
		String trustStorePassword		=	Properties.trustStorePassword;
		
		CursorConfig cursorConfig		=	null;
		cursorConfig					=	new CursorConfig();
		cursorConfig.setReadUncommitted(true);
	
		List <String> nodeList			=	new ArrayList<String>();
		
		try {
			
			if (!subCmdString.equals("") && !subCmdString.equals("local") ) {
				if (subCmdString.equals("all")) {
					cursor					=	DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
					for (TFAHost thost : cursor) {
						hostName	=	thost.getHostname().trim();
						nodeList.add(hostName);
					}
				} else {
					String [] subCmdArray		=	subCmdString.split(",");
					for (String aString : subCmdArray) {
						nodeList.add(aString.trim());
					}
				}
			}
			
			String sendString		=	selfHostName+":printinventory";
			
			for (String aHostName : nodeList) {
				hostName	=	aHostName;
				if (!aHostName.equalsIgnoreCase(selfHostName)) {
					Output.printTrace("Making Socket connection to :"+aHostName, 3);
					SSLSocket sslsocket = SocketManager.getSecureSocketConnection(
							aHostName.trim(), Global.getSocketPort(), trustStore,
							trustStorePassword);
					
					if ( sslsocket == null) {
						outWriter.println("Connection refused!" + aHostName);
						continue;
					}
					new PrintWriter(sslsocket.getOutputStream(), true).println(
							sendString);
					
					in =	new BufferedReader(new InputStreamReader(sslsocket.getInputStream()));
					String inputData 	=	null;
					// Listen for "DONE" string
					while ((inputData = in.readLine()) != null) {
						if (inputData.equals("DONE"))
							break;
						outWriter.println(inputData);
					}
					in.close();
					in			=	null;
					if (!sslsocket.isClosed()) {
						sslsocket.close();
					}
				} else {
					TFAInventoryManager.printInventory(outWriter);
				}
			} 
		} catch (UnknownHostException uhe) {
			Output.printTrace("Don't know about host: " + hostName, 1);
		} catch (IOException ioe) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "+ hostName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpInventoryInNodes");
		} finally {
			try {
				if ( null != in) {
					in.close();
				}
				if (null != cursor) {
					cursor.close();
				}
			} catch (Exception exe) {
				Output.print("NonRootMessageHandler : Exception in dumpInventoryInNodes while closing resources: "+exe.getMessage());
			} 
		}
		
		// Cell inventories are added only for "all", from files on this node. This runs after the
		// node loop whatever its outcome.
		if (subCmdString.equals("all")) {
			// Dump the inventory of the cells listed in cellnames.txt
			// by reading their inventory files
			BufferedReader 	fin						=	null;
			List <String> cellNameList 				=	new ArrayList<String>();
			String cellFileName						=	Properties.internalDir+File.separator+"cellnames.txt";
			if (new File(cellFileName).exists()) {
				// For each cell with an inventory file, create File entities from its info
				try {
					fin = new BufferedReader(new FileReader(cellFileName));
					String cellStr;
					// Each non-null line becomes a cell name after trimming, so a blank line
					// yields "" and looks for "inventory_.xml".
					while ((cellStr = fin.readLine()) != null) {
		            	cellNameList.add(cellStr.trim());
		            }
					fin.close();
					fin		=	null;
					
					if (cellNameList.size() > 0) {
						Output.printTrace("No of cells : "+cellNameList.size(), 3);
						for (String cellName : cellNameList) {
							String invFile	=	Properties.inventoryDir+File.separator+"inventory_"+cellName+".xml";
							// A cell without an inventory file is skipped silently.
							if (new File(invFile).exists()) {
								Output.printTrace("Inventory File exists : "+invFile, 3);
								CreateFileEntitiesFromXml cfefx		=	new CreateFileEntitiesFromXml(invFile);
								for (FileEntity fileEntity : cfefx.getFileEntities()) {
									fileEntity.printFileDetails(outWriter, cellName);
								}
							}
						}			
					}
				} catch (FileNotFoundException fnfe) {
					Output.print("NonRootMessageHandler : FileNotFoundException encountered in dumpInventoryInNodes");
				} catch (IOException ioe) {
					Output.print("NonRootMessageHandler : IOException encountered in dumpInventoryInNodes");
				} finally {
					try {
						if (null != fin)
							fin.close();
					} catch (IOException e) {
						Output.print("NonRootMessageHandler : Exception in dumpInventoryInNodes while closing resources: "+e.getMessage());
					}
				}
			}
		}
		
	}
}
