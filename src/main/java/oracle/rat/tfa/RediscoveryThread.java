/*
 * Runs one rediscovery pass on its own thread. In "readonly" mode it only reloads the directories
 * file; otherwise it launches the tfactl rediscover command, logs the command's merged output line
 * by line, destroys the process, empties a temp working directory and then reloads the directories
 * file. Reloading hands each DIAGDEST line to TFADirectoryManager and, if any line is accepted,
 * starts an inventory thread for those directories and waits for it. stopRediscovery may be called
 * from another thread at any time: it clears the reading flag and destroys the process, which
 * makes run skip the reload. If the CRS home is still unknown after the command path, run reads it
 * from the properties file.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class RediscoveryThread extends Thread {

	/**
	 * Volatile because stopRediscovery clears it from another thread; once it is false, run stops
	 * logging output and skips reloading the directories file.
	 */
	private volatile boolean keepReading = true;
	/**
	 * Volatile so stopRediscovery sees the process that run started; it stays null until the
	 * command starts, so a stop before then destroys nothing.
	 */
	private volatile Process p = null;
	/**
	 * A null mode omits the -mode flag; "readonly" skips the command, "lite" limits inventory to
	 * the new directories, and "full" publishes the inventory thread into Global.
	 */
	private String mode = null;
	
	public RediscoveryThread() {}
	
	public RediscoveryThread(String mode) {
		this.mode = mode;
	}
	
	public void run() {
		
		BufferedReader br = null;
		// "readonly" skips the external command and only reloads the directories file; any other
		// mode runs tfactl with that mode, and null runs it without -mode, in tfactl's default.
		if (mode !=null && mode.equals("readonly")) {
			Output.printTrace("Rediscovery Only reading directories file started...",3);
			readDirectoriesFile();
		}else {
			Output.printTrace("Rediscovery started...",3);
			
			/**
			 * Execute "tfactl rediscover" for the current mode.
			 */
			String cmd = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
			Output.printTrace ("pathToRediscoveryScript : " + cmd, 3);

			try {				
				if ( Properties.isWindows() ) 
				{
					// Both branches pass -auto and add "-mode <mode>" only when mode is non-null;
					// the error stream is merged so one reader drains all output.
					p = new ProcessBuilder( mode == null ? new String[] { "cmd.exe", "/c", cmd, "rediscover", "-auto" } : new String[] { "cmd.exe", "/c", cmd, "rediscover", "-mode", mode, "-auto" } ).redirectErrorStream(true).start();
				}
				else
				{
					p = new ProcessBuilder( mode == null ? new String[] { "/bin/sh", cmd, "rediscover", "-auto" } : new String[] { "/bin/sh", cmd, "rediscover", "-mode", mode, "-auto" } ).redirectErrorStream(true).start();	
				}
				
				br = new BufferedReader(new InputStreamReader(p.getInputStream()));

				String str = "";
				// readLine returns null once the process closes its output, either by exiting or
				// by being destroyed.
				while ( keepReading && (str = br.readLine()) != null ) 
				{
					Output.printTrace("Rediscovery script --->>> " + str, 4);
				}
				
				Output.printTrace("Out of while loop in Rediscovery thread " + keepReading , 3);
				
			   if (p != null)
			   {
				   Output.printTrace("Destroying " + p, 3);
				   // Destroy is called even when the output ended on its own, so the process is
				   // gone before cleanup starts.
				   p.destroy();
			   }	
			  
			   File f = new File ( Properties.tmpDir + File.separator + ".discover_ora_stacksh");
			   Output.printTrace("Prior to destroying process, checking for existence of " + f.getAbsolutePath() +
					   " : " + f.exists(), 3);

			   /**
				* Performing cleanup.
				*/
				Output.printTrace("Checking for existence of " + f.getAbsolutePath() +
						   " : " + f.exists(), 3);
				
				if (f.exists()) {
					Output.printTrace("cleaning directory " + f.getAbsolutePath(), 3);
				   	// Only entries directly inside the directory are deleted; the directory itself
				   	// is kept, and a non-empty subdirectory would not be removed by delete.
				   	File[] files = f.listFiles();			   	
				   	for (File file : files) {
				   		file.delete();
				   	}
				}
			   	
				
			   	br.close();
			   	br = null;
			   	
				Output.printTrace("Rediscovery completed...",3);

				// A false flag means stopRediscovery ran while the command was working, so the
				// directories file is not reloaded.
				if (keepReading) {
					readDirectoriesFile();
				}
				
				Output.printTrace("*******COMPLETED REDISCOVERY*******", 3);           	

				TFADirectoryManager.dumpDirectoriesWithNoMappings();
			} catch (IOException ioe) {
				Output.print("RediscoveryThread : IOException in running rediscovery");
			} finally {
				try {
					if (null != br) { br.close(); }
				} catch (IOException e) {
					 Output.print("RediscoveryThread : Exception while closing resources: " + e.getMessage());
				}
			}
			
			//if CRS HOME is not known yet, read it from the properties file
			if (Properties.crsHome == null)
			{
				String line = "";
				
				Output.printTrace("Reading Properties File: " + Properties.tfaPropertiesFile, 3);
				BufferedReader propertiesBuffer = null;
				
				try {
					 propertiesBuffer = new BufferedReader(new FileReader(Properties.tfaPropertiesFile));
					 
					 while(((line = propertiesBuffer.readLine()) != null))
					 {   
						 // The first matching line wins. substring(9) drops the nine characters of
						 // "CRS_HOME=", which assumes the key starts the line, e.g.
						 // "CRS_HOME=/u01/grid" gives "/u01/grid".
						 if (line.contains("CRS_HOME="))
						 {
							 Output.printTrace("Setting CRS_HOME = " + line.substring(9), 3);   
							 Properties.getInstance().setCRSHome(line.substring(9));
							 break;
						 }
					 }
				} catch (FileNotFoundException fnfe) {
					Output.print("RediscoveryThread : FileNotFoundException for " + Properties.tfaPropertiesFile);
				} catch (IOException ioe) {
					Output.print("RediscoveryThread : IOException while reading " + Properties.tfaPropertiesFile);
				} finally {
					try {
						if (null != propertiesBuffer) { propertiesBuffer.close(); }
					} catch (IOException e) {
						 Output.print("RediscoveryThread : Exception while closing resources: " + e.getMessage());
					}
				}
			}
		}
	}

	public void stopRediscovery() {
		Output.printTrace("Received signal to stop rediscovery from periodic checker",3);
		// Written from another thread; the reading loop checks it only between lines, so
		// destroying the process below is what ends a blocked read.
		keepReading = false;
			   
		if (p != null)
		{
		   Output.printTrace("Destroying " + p, 3); 
		   p.destroy();
		}
		
		File f = new File ( Properties.tmpDir + File.separator + ".discover_ora_stacksh");
		Output.printTrace("Prior to destroying process, checking for existence of " + f.getAbsolutePath() +
				   " : " + f.exists(), 3);
		   
		/**
		 * Performing cleanup.
		 */
		Output.printTrace("Checking for existence of " + f.getAbsolutePath() +
				   " : " + f.exists(), 3);		
		if (f.exists() == true) {
		   	Output.printTrace("cleaning directory " + f.getAbsolutePath(), 3);
		   	File[] files = f.listFiles();
		   	for (File file : files) {
		   		file.delete();
		   	}
		}
	}
	
	/**
	 * Counts the DIAGDEST lines whose TFADirectoryManager result does not start with "FAIL" and
	 * collects the text of each. A read error keeps the lines gathered before it. An inventory
	 * runs only if at least one line was accepted.
	 */
	public void readDirectoriesFile() {
		boolean newDirectoriesfound = false;
		int numDirectories = 0;
		String line = "";
		String dir = "";
		
		Set<String> dirSet = new HashSet<String>();
		BufferedReader directoriesBuffer = null;
		
		try {
			Output.printTrace("Reading Directories File: " + Properties.tfaDirectoriesFile,
					           3);
			directoriesBuffer = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));
			while(((line = directoriesBuffer.readLine()) != null))
			{   
				if (line.contains("DIAGDEST")) {
					String returnValue = TFADirectoryManager.addFromFileLine(line);
					if ( returnValue.startsWith("FAIL") )
					{
						continue;
					}
					else {
						newDirectoriesfound = true;
						numDirectories++;
						// Takes the text after the first '=', e.g. "DIAGDEST=/u01/diag" gives
						// "/u01/diag"; repeated values collapse in the set but are still counted.
						dir = line.substring(line.indexOf("=") + 1);
						Output.printTrace("Found new Directory during rediscovery: " + dir, 3);
						dirSet.add(dir);
					}
				} 
			}
		} catch (IOException ioe) {
			Output.print("RediscoveryThread : IOException in reading tfa_directories.txt");
		} finally {
			try {
				if (null != directoriesBuffer) { directoriesBuffer.close(); }
			} catch (IOException e) {
				 Output.print("RediscoveryThread : Exception in reading tfa_directories.txt while closing resources: " + e.getMessage());
			}
		}
		
		if (newDirectoriesfound && numDirectories > 0) {
			Output.printTrace("Found new directories during rediscovery",3);
			runInventoryThread(dirSet);
		}
	}
	
	/**
	 * In lite mode the action is "dirSpecific" and the inventory gets the collected directories;
	 * in any other mode it runs a general inventory and dirSet is not passed.
	 */
	private void runInventoryThread(Set<String> dirSet) {
		String hostName = new Host().getHostname().trim();
		
		Output.printTrace("Running inventory after rediscovery...",3);

		Thread inventoryThread = null;
		TFAInventoryManager inventoryManagerThread = null;

		if (mode !=null && mode.equals("lite")) {
			Action action = new Action("runinventory",
										hostName,
										"RediscoveryThread",
										"dirSpecific");
			inventoryManagerThread = new TFAInventoryManager (action,dirSet);
			
		}else {
			Action action = new Action("runinventory",
										hostName,
										"RediscoveryThread",
										"");
			inventoryManagerThread = new TFAInventoryManager (action);
		}
		
		inventoryThread = new Thread(inventoryManagerThread,"TFAInventoryManager");
		
		inventoryThread.start();
		
		// Only full mode stores the manager and its thread in Global, and only after the thread
		// has started.
		if (mode !=null && mode.equals("full")) {
			Global.inventoryManagerThread = inventoryManagerThread;
			Global.inventoryThread        = inventoryThread;
		}
		
		try {
			// Blocks this rediscovery thread until the inventory finishes; an interrupt is only
			// logged and the method returns.
			inventoryThread.join();
		} catch (InterruptedException ie) {
			 Output.print("RediscoveryThread : InterruptedException in waiting for inventory thread to complete");
		}
		
		Output.printTrace("Run inventory completed ...",3);
		
	}

}
