/*
 * Keeps the set of monitored directories as TFADirectory records in a Berkeley DB Java Edition
 * entity store, and adds, removes, updates and prints them. For a path not yet stored,
 * addDirectory calls getDirectoryInformation. That method runs GetValidDirsThread to walk the tree
 * into a bounded queue while the calling thread drains it, maps each directory to components
 * through getDirectoryMapping, and keeps a directory only if childDirComponent finds no accepted
 * ancestor with the same component. Each store or delete is followed by
 * DirectoryMappings.resetMappings. Removals append "host%path" lines to
 * Properties.removedDirectoriesFile, which addFromFileLine reads so those paths are not added
 * again, and then prune FileEntity records in updateInventory. The static validDirs and count
 * fields are shared by every walk.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.ComponentFilePattern;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.nls.Omsg;
import oracle.rat.tfa.nls.Oprint;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.type.DirectoryPattern;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * All operations are static; the two instance fields below are the only per-object state, and the
 * static methods build their own local Oprint rather than reading them.
 */
public class TFADirectoryManager {

	Oprint screen = new Oprint("en-US", "en", "UTF-8", "US");
	Omsg xmlOut = new Omsg("en-US", "en", "UTF-8", "US");

	/**
	 * Starts a TFAInventoryManager on its own thread for just the given directories and returns
	 * without waiting for it. This targeted thread is not recorded in Global, so only the full
	 * inventory started below can later be found through Global.inventoryManagerThread.
	 */
	public static void runInventoryThread(Set<String> inventoryList)
	{
		String host = new Host().getHostname().trim();
		
		// run inventory on the given directories only
		Action inventoryAction = new Action("runinventory", host, "AddDirectoryThread", "dirSpecific");
		TFAInventoryManager tim = new TFAInventoryManager(inventoryAction, inventoryList);
		Thread inventoryThread = new Thread(tim, "TFAInventoryManager");
		inventoryThread.start();

		// A full inventory marked aborted is restarted here with an empty scope, alongside the
		// targeted run; the flag is cleared so the next call does not start it again.
		if (Global.inventoryAborted)
		{
			// resume the aborted full inventory
			Action action = new Action("runinventory", new Host().getHostname().trim(), "AddDirectoryThread", "");
			TFAInventoryManager im = new TFAInventoryManager(action);
			Thread t = new Thread(im, "InventoryThread");
			// The thread and its runnable are published in Global before start, so code reading
			// these fields sees the new run as soon as it is running.
			Global.inventoryManagerThread = im;
			Global.inventoryThread = t;
			Global.inventoryAborted = false;
			Output.printTrace("Inventory Thread resuming on Host : " + new Host().getHostname(), 3);
			t.start();
		}
	}

	/**
	 * Passes null for both sub-directory patterns and the PrintWriter. With no writer, isAddDir
	 * stays 0 in the full overload, so no summary is printed and no inventory thread is started
	 * after a successful add.
	 */
	public static String addDirectory(String dirPath, String database, String instance, List<String> components, String srNum, boolean remove, String permission, String collectionPolicy, boolean collectAll) throws IOException
	{
		return addDirectory(dirPath, database, instance, components, null, srNum, null, remove, permission, collectionPolicy, collectAll);
	}

	/**
	 * Returns "SUCCESS", "FAILED" or a string beginning with "FAILED" that gives the reason. An
	 * existing path, matched with or without a trailing separator, is refreshed through
	 * updateOnPatch and reported as already present. A new path is stored directly in offline mode
	 * when components are given. Otherwise its tree is walked and every mapped directory not yet
	 * stored becomes its own TFADirectory; the passed components are used only when nothing in the
	 * tree maps. The database, instance and components parameters are reassigned inside the loop.
	 */
	public static String addDirectory(String dirPath, String database, String instance, List<String> components, List<String> subDirPatterns, String srNum, PrintWriter print, boolean remove, String permission, String collectionPolicy, boolean collectAll) throws IOException
	{
		Oprint screen = new Oprint("en-US", "en", "UTF-8", "US");
		// Cleared here so setValidDirs, running on the walker thread, starts this call with a
		// fresh vector.
		validDirs = null;
		boolean isCollectAll = false;
		dirPath = dirPath.trim();
		int isAddDir = 0;
		
		File directory = new File(dirPath);
		
        // A missing path fails before any database lookup or tree walk, and the plain "FAILED"
        // string carries no reason.
        if( !directory.exists() ){
        	LogFile.writeLog("Directory " + dirPath + " does not exist.");
        	return "FAILED";
        }
        
		// A writer marks an interactive add: it enables the summary printed after the loop and the
		// inventory run that follows a success.
		if(print != null) {
			isAddDir = 1;
		}		
		TFADirectoryDA directoryDA = new TFADirectoryDA();
		// getTFADirectory returns the key as stored, so with "/u01/log/" stored, a lookup of
		// "/u01/log" gives back "/u01/log/"; null means neither form is stored.
		String returnDir = getTFADirectory(dirPath, directoryDA.pIdx);
		Output.printTrace("addDirectory : OfflineRun = " + Global.offlineMode, 3);
		Output.printTrace("addDirectory : Dir, Comp = " + returnDir + ", " + components, 3);
		String returnString = "FAILED";
		String parserComponent = null;
		
		if( returnDir == null ){
			Output.printTrace("addDirectory: Dir is not found in bdb: " + dirPath, 3);
	         // Offline mode skips the tree walk. Only dirPath itself is stored, with the given
	         // components and without owner, permission or collect-all settings, and the method
	         // returns before any inventory can start. Offline mode with no components falls
	         // through to the walk below.
	         if( Global.offlineMode && components != null && components.size() > 0){
                Map<String, String> subDirs = new HashMap<String, String>();
                // These compare content with "", so an empty value, however it was built, is
                // not stored.
                if(!"".equals(database)) {
                    // Here the keys are the plain names "database" and "instance", unlike the
                    // "component|key" keys built from mappings further down.
                    subDirs.put("database", database);
                }
                if(!"".equals(instance)) {
                    subDirs.put("instance", instance);
                }
                // An empty map is passed as null, the same convention used for every subDirs map
                // in this method.
                if(subDirs.size() == 0) {
                    subDirs = null;
                }
                TFADirectory tfaDir = new TFADirectory(dirPath, database, instance, components, srNum, subDirs);
                tfaDir.setCollectionPolicy(collectionPolicy);
                tfaDir.store();
                DirectoryMappings.getInstance().resetMappings();
                Output.printTrace("Successfully added directory : " + dirPath, 3);
                return "SUCCESS";
	         }
	         
			// get the component mappings of the directory and of its sub directories
			List<Map<String, String>> directoryInfo = getDirectoryInformation(dirPath);
			String myHost = new Host().getHostname().trim();
			// directoryInfo is complete at this point, because getDirectoryInformation returns
			// only after its walker thread has ended and its queue is empty; each entry is one
			// accepted directory, with ancestors ahead of descendants.
			Output.printTrace("addDirectory: DirInfo = " + directoryInfo, 3);
			// Collects the paths handed to runInventoryThread when the add ends in success.
			Set<String> dirsToBeInventoried = new HashSet<String>();
			
			// No directory in the tree matched a pattern, so dirPath alone is stored using the
			// caller's components; without any components the call fails with an explanatory
			// string.
			if( directoryInfo.size() == 0 ){
				
 				// no mapping exists for the directory, so use the components passed in
				if (components == null || components.size() <= 0)
				{
        			return "FAILED. Unable to determine component from directory : " + dirPath;
				}
				Map<String, String> subDirs = new HashMap<String, String>();
				// Each pattern has the form "comp%key|value%key|value". For example,
				// "c1%database|db1%instance|db1_1" yields the keys "c1|database" and "c1|instance"
				// with the values "db1" and "db1_1". A pattern without "%" is skipped, as is any
				// part that does not split into exactly two pieces around "|".
				if (subDirPatterns != null && subDirPatterns.size() > 0)
				{
				  for (String pattern : subDirPatterns) {
				    if (pattern.contains("%")) {
				      String[] strs2 = pattern.split("%");
				      if (strs2 != null && strs2.length > 1) {
				        for (int y = 1; y < strs2.length; y++) {
				          String[] strs3 = strs2[y].trim().split("\\|");
				          if (strs3 != null && strs3.length == 2) {
				            subDirs.put(strs2[0] + "|" + strs3[0], strs3[1]);
				          }
				        }
				      }
				    }
				  }
				}
				if( subDirs.size() == 0 ){
					subDirs = null;
				}
				TFADirectory tfaDir = new TFADirectory(dirPath, database, instance, components, srNum, subDirs);
				// remove marks the directory private; the permission argument is stored as the
				// owner, not as the permission.
				if( remove ){
					tfaDir.setPermission("private");
				}
				tfaDir.setOwner(permission);
				// matches must cover the whole path, so only a path ending in a separator followed
				// by exactly "cdump" qualifies. "/u01/x/cdump" gets "noexclusions" whatever policy
				// was passed, while "/u01/x/cdump/" and "/u01/x/cdump1" keep the passed policy.
				if (dirPath.matches(".*"+File.separator+"cdump")) {
					tfaDir.setCollectionPolicy("noexclusions");	
				} else {
					tfaDir.setCollectionPolicy(collectionPolicy);
				}
				tfaDir.setCollectAll(collectAll);
				tfaDir.store();
				DirectoryMappings.getInstance().resetMappings();
				Output.printTrace("Successfully added directory : " + dirPath + "|" + components + "|" + subDirs + "|" + database + "|" + instance, 3);
				returnString = "SUCCESS";
				// Only dirPath is queued. With an empty directoryInfo, the loop and the summary
				// below are skipped, so this set is what gets inventoried.
				dirsToBeInventoried.add(dirPath);
			}
			
			// number counts mapped directories that were already stored; it only selects an extra
			// console message.
			int number = 0;
			List<String> dirPathsToBeInventoried = new ArrayList<String>();
			// Mapped paths under the directory returned by RepositoryManager are skipped below,
			// except its suptools subdirectory.
			String hostDir = RepositoryManager.getInstance().getDirectory();
			
			for( Map<String, String> dirInfo : directoryInfo ){
				Map<String, String> subDirs = new HashMap<String, String>();
				String tempDir = dirInfo.get("directory").trim();
				String indexDir = getTFADirectory(tempDir, directoryDA.pIdx);
				isCollectAll = false;
				List<String> incPatterns = new ArrayList<String>();
			
				// The test is a substring match, so a path that contains the repository path
				// anywhere is skipped, and any path containing its suptools subdirectory is kept.
				if (tempDir.contains(hostDir) && !tempDir.contains(hostDir+File.separator+"suptools"))
				{
					// skip TFA's own repository directories, except suptools
					continue;
				}
				
				// Directories already stored are not recreated; they go to the else branch and are
				// only refreshed.
				if( indexDir == null ){
					// getDirectoryMapping writes the keys "directory", "comps", "component1" to
					// "componentN", and optionally "collectall" and "patterns". The prefix tests
					// below pick them out in whatever order the HashMap yields them.
					for (Map.Entry<String, String> dirInfoCmp : dirInfo.entrySet()) 
					{
		                if (dirInfoCmp.getKey().startsWith("comps")) {
		                    // The parameter is replaced with a new list built from the mapping
		                    // rather than mutated. The caller's list is left untouched, but later
		                    // iterations and updateOnPatch calls see this one.
		                    components = new ArrayList<String>();
		                    if (dirInfoCmp.getValue().contains(":")) {
		                    	      // getDirectoryMapping joins component names with ":" into
		                    	      // "comps"; a value holding that character is split with
		                    	      // Properties.TFAARGSEP, and each piece is trimmed.
		                    	      String[] strs1 = dirInfoCmp.getValue().split(Properties.TFAARGSEP);
		                    	      for (String str3 : strs1) {
		                    	        components.add(str3.trim());
		                    	      }
		                    } else {
		                    	components.add(dirInfoCmp.getValue().trim());
		                    }
		                }
		                if (dirInfoCmp.getKey().startsWith("component")) {
		                	// A "componentN" value has the form "name%key|value%key|value". For
		                	// "c1%database|db1%instance|db1_1", this stores a ComponentEntity for
		                	// c1 on this host with both sub-components and adds
		                	// "c1|database"->"db1" and "c1|instance"->"db1_1" to subDirs. It also
		                	// sets database to "db1" and instance to "db1_1" for the record built
		                	// below. A value with no "%" adds nothing.
		                	if (dirInfoCmp.getValue().contains("%")) {
		                		String[] strs2 = dirInfoCmp.getValue().split("%");
		                                parserComponent = strs2[0].trim();
		                                ComponentEntity compEntity = new ComponentEntity(parserComponent, myHost);
		                                if (strs2.length > 1) {
		                                  for (int y = 1; y < strs2.length; y++) {
		                                    String[] strs3 = strs2[y].trim().split("\\|");
		                                    if (strs3 != null && strs3.length == 2) {
		                                      subDirs.put(parserComponent + "|" + strs3[0], strs3[1]);
		                                      compEntity.addSubComponent(strs3[0], strs3[1]);
		                                      if (strs3[0].equals("database"))
		                                        database = strs3[1];
		                                      if (strs3[0].equals("instance"))
		                                        instance = strs3[1];
		                                    }
		                                  }
		                                }
		                                // A failure to store the ComponentEntity is only printed;
		                                // the directory is still stored.
		                                try {
		                                  Output.printTrace("Storing " + parserComponent + ":" + compEntity.getSubComponents(), 3);
		                                  compEntity.store();
		                                }
		                                catch (Exception ex) {
		                                  ex.printStackTrace();
		                                }
		                    }
		                }
		                // A "collectall" key from a pattern overrides both the collectAll argument
		                // and any cdump or caller policy below.
		                if (dirInfoCmp.getKey().startsWith("collectall")) {
		                  isCollectAll = true;
		                }
		                // The "patterns" value starts with a comma, for example ",p1,p2", so the
		                // split gives "", "p1" and "p2", and the empty first string is added to
		                // incPatterns too.
		                if (dirInfoCmp.getKey().startsWith("patterns")) {
		                        String[] strs2 = dirInfo.get("patterns").split(",");
		                                if (strs2 != null && strs2.length > 0)
		                                {
		                                  for (String str2 : strs2)
		                                  {
		                                    incPatterns.add(str2);
		                                  }
		                                }                                                
				     }
					} //dirInfo for loop
					
					if (subDirs.size() == 0) {
						subDirs = null;
				  	}
				
					// database and instance are those found in this directory's sub-components.
					// When none were found, they keep the values held on entry, which the reset at
					// the end of each processed directory sets to "". srNum is shared by all
					// directories added in this call.
					TFADirectory tfaDir = new TFADirectory(tempDir, database, instance, components, srNum, subDirs);

					if( remove ){
						tfaDir.setPermission("private");
					}
					tfaDir.setOwner(permission);
					if (tempDir.matches(".*"+File.separator+"cdump")) {
						tfaDir.setCollectionPolicy("noexclusions");	
					} else {
						tfaDir.setCollectionPolicy(collectionPolicy);
					}
					// The collectAll argument is applied first; a mapping "collectall" then forces
					// the flag and replaces the policy with "collectall".
					tfaDir.setCollectAll(collectAll);
					if(isCollectAll) {
						tfaDir.setCollectAll(isCollectAll);
						tfaDir.setCollectionPolicy("collectall");
					}
					tfaDir.setInvPatterns(incPatterns);
					tfaDir.store();
					// Mappings are reset after every store so DirectoryMappings reflects the new
					// record before the next directory is examined.
					DirectoryMappings.getInstance().resetMappings();
					
					Output.printTrace("Successfully added directory : " + tempDir + "|" + components + "|" + subDirs + "|" + database + "|" + instance, 3);

					dirPathsToBeInventoried.add(tempDir);
					returnString = "SUCCESS";
				}
				else {
					Output.printTrace("Directory is already present in TFA : " + tempDir, 3);
					// components here is whatever the variable currently holds, which may be a
					// list built for an earlier directory in this loop.
					updateOnPatch(directoryDA.pIdx.get(indexDir), components, collectionPolicy);
					number++;
				}
				// reset so the values found for this directory do not carry over to the next one
				database = "";
				instance = "";
			} //end for ( Map<String, String> dirInfo : directoryInfo ){
			
			// The console summary and the inventory run happen only for calls that passed a
			// writer.
			if( isAddDir == 1 ){
				if( directoryInfo.size() > 0 ){
					// If every mapped directory was skipped or already stored, the call reports
					// failure, even though updateOnPatch may have rewritten existing records.
					if(dirPathsToBeInventoried.size() == 0 ){
						if(number != 0){
							print.println("Directory or sub directories already present in TFA");
						}
						print.println("No directories were added to TFA");
						returnString = "FAILED";
					}
					else {
						// The inventory scope becomes the directories actually added; dirPath
						// itself is included only if it was one of them.
						dirsToBeInventoried = new HashSet<String>(dirPathsToBeInventoried);
						print.println("The following directories were added to TFA: ");
						for(String dirPathToBeInventoried : dirPathsToBeInventoried){
							print.println(dirPathToBeInventoried);
						}
					}
				}

				// returnString is "SUCCESS" only if at least one record was stored in the branches
				// above.
				if(returnString.equalsIgnoreCase("SUCCESS")) {
					// Start Inventory after Add Directory
					print.println("Running Inventory ...");
					Output.printTrace("Running Inventory after successful addition of directory ...", 3);
					runInventoryThread(dirsToBeInventoried);
				}		
			}
		}else{
			// The existing record is refreshed and saved by updateOnPatch, even though the caller
			// gets a failure string.
			updateOnPatch(directoryDA.pIdx.get(returnDir), components, collectionPolicy);
			Output.printTrace("Directory is already present in TFA : " + dirPath, 3);
			
			if(print != null) {
				try {
					// The message is printed through the local Oprint with dirPath as its
					// argument; an IOException from it is rethrown carrying only its message.
					screen.print("TFA10509", dirPath);
				} catch (IOException e) {
					throw new IOException(e.getMessage());
				}
			}
			
			returnString = "FAILED : Directory is already present in TFA : " + dirPath;
		}
		return returnString;
	}

	/**
	 * Returns "SUCCESS" when the record was deleted and "DONE" when an exception happened before
	 * any outcome was set. Returns a "FAILED" string when the path is not stored, the delete
	 * returns false, or stored subdirectories remain. With removeAll, the removed-directories file
	 * is neither created nor written, and the subdirectory check and inventory pruning are
	 * skipped.
	 */
	public static String removeDirectory(String dirPath, PrintWriter print, boolean removeAll)
	{
		boolean isRemoved = false;
		String nodeName = new Host().getHostname().trim();
		BufferedWriter writer = null;
		File file = new File(Properties.removedDirectoriesFile);
		if (!removeAll)
		{
			// The file is created up front so the appends below and the reads in addFromFileLine
			// find it; a creation failure is only traced.
			if (!file.exists())
			{
				try
				{
					file.createNewFile();
				}
				catch (IOException exception)
				{
					Output.printTrace("Error while creating " + Properties.removedDirectoriesFile, 3);
					;
				}
			}
		}
		Transaction txn = null;
		String returnVal = "DONE";
		String returnDir = null;
		try
		{
			// The transaction is committed once the lookup and delete have finished, and aborted
			// in the finally block if that commit was not reached.
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
          	CursorConfig cc = new CursorConfig();
	        	cc.setReadUncommitted(true);
			PrimaryIndex<String, TFADirectory> directoryIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFADirectory.class);
			dirPath = dirPath.trim();
			try
			{
				// The lookup tolerates a trailing separator, and the delete uses the stored key,
				// so either spelling removes the record.
				returnDir = getTFADirectory(dirPath, directoryIdx);
				if (returnDir != null)
				{
					Output.printTrace("Removing Directory: " + returnDir, 3);
					if (directoryIdx.delete(returnDir))
					{
						Output.printTrace("Directory: " + dirPath + " deleted", 3);
						returnVal = "SUCCESS";
						if (!removeAll)
						{
							// Records the removal as "host%path" using the trimmed path as given,
							// which addFromFileLine reads back to skip re-adding it. The file is
							// opened in append mode each time.
							writer = new BufferedWriter(new FileWriter(file, true));
							writer.write(nodeName + "%" + dirPath + "\n");
							writer.close();
							isRemoved = true;
						}
						DirectoryMappings.getInstance().resetMappings();
					}
					else
					{
						returnVal = "FAILED : Directory: " + dirPath + " *NOT* deleted";
					}
				}
				else
				{
					returnVal = "FAILED : Directory not found in TFA";
				}
				// Clearing txn after commit keeps the finally block from aborting a committed
				// transaction.
				txn.commit();
				txn = null;
			}
			catch (IOException ioe)
			{
				Output.print("TFADirectoryManager : IOException encountered while writing to removed directory file in removeDirectory");
				// Closes the writer when the append threw; the entity is already deleted at that
				// point, so the file may lack its removal line.
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException ce) {
						Output.print("TFADirectoryManager : IOException encountered while closing removed directory file in removeDirectory");
					}
				}
			}
			catch (Exception e)
			{
				Output.print("TFADirectoryManager : Exception encountered in remove directory for " + dirPath);
				e.printStackTrace();
			}
			finally
			{
				if (txn != null)
				{
					txn.abort();
					txn = null;
				}
			}
			// After the delete, every remaining record is scanned for a strict descendant of
			// dirPath. If any exist, they are listed and the method returns a "FAILED" string even
			// when dirPath itself was deleted above, and updateInventory is not run.
			if (!removeAll)
			{
				EntityCursor<TFADirectory> existingDirs = directoryIdx.entities();
				try
				{
					File dir1 = new File(dirPath);
					List<String> allSubDirs = new ArrayList();
					Iterator<TFADirectory> it = existingDirs.iterator();
					while (it.hasNext())
					{
						TFADirectory d = it.next();
						
						File dir2 = new File(d.getDirectoryPath());
						if (isChild(dir1, dir2)) {
							allSubDirs.add(d.getDirectoryPath());
						}
					}
					if (allSubDirs.size() > 0)//means we got Sub-dirs
					{
						if (print != null)
						{
							print.println();
							print.println("The following directories will be removed from TFA in node " + nodeName);
							for (String s : allSubDirs)
							{
								print.println(s);
							}
							print.println();
						}
						// When dirPath was never stored, its path is still appended so a later
						// addFromFileLine skips it; when it was stored, the line was already
						// written above.
						if (returnDir == null)
						{
							writer = new BufferedWriter(new FileWriter(file, true));
							writer.write(nodeName + "%" + dirPath + "\n");
							writer.close();
						}
						return "FAILED : Subdirectories found in TFA in node " + nodeName;
					}
					// Pruning runs only when a record was deleted and its removal line written.
					if (isRemoved) {
						updateInventory();			
					}
					return returnVal;
				}
				catch (Exception e)
				{
					Output.print("TFADirectoryManager : Exception encountered in delete directory for " + dirPath);
					return returnVal;
				}
				finally
				{
					// The cursor is closed on every exit from this block, including the returns
					// inside it.
					existingDirs.close();
				}
			}
			return returnVal;
		}
		catch (Exception e)
		{
			Output.print("TFADirectoryManager : Exception encountered in delete directory for " + dirPath);
			e.printStackTrace();
		}
		return returnVal;
	}
	
	/**
	 * Changes the permission and/or collection policy of a stored directory. A leading "-"
	 * triggers removal of every "-" in the value, so "-private" becomes "private". An empty
	 * permission becomes null, meaning leave unchanged, and a null collection policy means the
	 * same. Returns a "SUCCESS." or "FAILED." string, or "DONE" if an exception is caught first.
	 */
	public static String modifyDirectoryPermission(String dirPath, String permission, String collectionPolicy, boolean collectAll)
	{
		
		PrimaryIndex<String, TFADirectory> directoryIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFADirectory.class);
		
		dirPath = dirPath.trim();
		
		if (permission.startsWith("-")) {
			permission = permission.replace("-", "").trim();
		} else if (permission.equals("")) {
			permission = null;
		}
		
		if( collectionPolicy != null && collectionPolicy.startsWith("-") ) {
			collectionPolicy = collectionPolicy.replace("-", "").trim();
		}
		
		String returnVal = "DONE";
		Output.printTrace("Inside TFADirectoryManager : " + permission+" "+collectionPolicy+" "+collectAll, 3);
		try
		{
			Output.printTrace("Inside modify dir permission : "+dirPath +" ... "+permission, 3);
			TFADirectory tfaDirectory = getTFADirectoryEntity(dirPath, directoryIdx);
			Output.printTrace("directory entity : "+tfaDirectory, 3);
			Output.printTrace("directory path : "+getTFADirectory(dirPath, directoryIdx), 3);
			
			if (tfaDirectory != null)
			{
				// With both values given, each is compared with the stored one so only the
				// differing field is written; equal values give a failure string, and nothing is
				// stored.
				if( permission != null && collectionPolicy != null){
					if( tfaDirectory.getPermission().equals(permission) && tfaDirectory.getCollectionPolicy().equals(collectionPolicy) ){
						//no permission or collection policy change required, already set to requested values
						returnVal = "FAILED. TRYING TO SET PERMISSION AND COLLECTION POLICY TO SAME VALUES";
					}
					else if( tfaDirectory.getPermission().equals(permission) ){
						//change only the collection policy
						tfaDirectory.setCollectionPolicy(collectionPolicy);
						// Any change of collection policy clears collectAll; a permission-only
						// change leaves it as it was.
						tfaDirectory.setCollectAll(false);
						tfaDirectory.store();
						DirectoryMappings.getInstance().resetMappings();
						returnVal = "SUCCESS. UPDATED COLLECTION POLICY";
					}
					else if( tfaDirectory.getCollectionPolicy().equals(collectionPolicy) ){
						//change only the permission
						tfaDirectory.setPermission(permission);
						tfaDirectory.store();
						DirectoryMappings.getInstance().resetMappings();
						returnVal = "SUCCESS. UPDATED PERMISSION";
					}
					else {
						//change collection policy and permission
						tfaDirectory.setCollectionPolicy(collectionPolicy);
						tfaDirectory.setPermission(permission);
						tfaDirectory.setCollectAll(false);
						tfaDirectory.store();
						DirectoryMappings.getInstance().resetMappings();
						returnVal = "SUCCESS. UPDATED PERMISSION AND COLLECTION POLICY";
					}
				}
				else if( permission != null ){
					if( tfaDirectory.getPermission().equals(permission) ){
						returnVal = "FAILED. TRYING TO SET PERMISSION TO SAME VALUE";
					}
					else {
						tfaDirectory.setPermission(permission);
						tfaDirectory.store();
						DirectoryMappings.getInstance().resetMappings();
						returnVal = "SUCCESS. UPDATED PERMISSION";
					}
				}
				else if( collectionPolicy != null ){
					if( tfaDirectory.getCollectionPolicy().equals(collectionPolicy) ){
						returnVal = "FAILED. TRYING TO SET COLLECTION POLICY TO SAME VALUE";
					}
					else {
						tfaDirectory.setCollectionPolicy(collectionPolicy);
						tfaDirectory.setCollectAll(false);
						tfaDirectory.store();
						DirectoryMappings.getInstance().resetMappings();
						returnVal = "SUCCESS. UPDATED COLLECTION POLICY";
					}
				}
				// collectAll is applied after the branches above and overrides their result. For
				// example, if the same permission was requested and collectAll is true, the policy
				// becomes "collectall" and the call returns "SUCCESS. UPDATED COLLECTALL TRUE".
				if( collectAll ){
					tfaDirectory.setCollectAll(collectAll);
					tfaDirectory.setCollectionPolicy("collectall");
					returnVal = "SUCCESS. UPDATED COLLECTALL TRUE";
					tfaDirectory.store();
					DirectoryMappings.getInstance().resetMappings();
				}
			}
			else
			{
				returnVal = "FAILED. DIRECTORY DOES NOT EXIST IN TFA.";
			}
		}
		catch (Exception e)
		{
			// The exception is printed, and returnVal keeps whatever it held, "DONE" if nothing
			// had been decided.
			e.printStackTrace();
		}
		return returnVal;
	}

	/**
	 * Deletes FileEntity records whose base directory DirectoryMappings.lookForDeletedDirectory
	 * reports as deleted. Names are gathered while the cursor is open and deleted only after it is
	 * closed. Each delete uses getFileName as the primary key, and records with a null base
	 * directory are kept.
	 */
	private static void updateInventory()
	{
		Output.printTrace("Updating inventory after directory removal...", 3);
		Vector<String> deletedFiles = new Vector();
		PrimaryIndex<String, FileEntity> pIdx = DbManager.getInstance().getAllEntities(FileEntity.class);
		EntityCursor<FileEntity> files = pIdx.entities();
		try
		{
			Iterator<FileEntity> it = files.iterator();
			while (it.hasNext())
			{
				FileEntity fe = it.next();
				
				String baseDir = fe.getBaseDirectory();
				if ((baseDir != null) && (DirectoryMappings.getInstance().lookForDeletedDirectory(baseDir))) {
					deletedFiles.add(fe.getFileName());
				}
			}
		}
		finally
		{
			files.close();
		}
		for (String deletedFile : deletedFiles) {
			if (pIdx.delete(deletedFile)) {
				Output.printTrace("Successfully deleted file : " + deletedFile, 3);
			}
		}
	}

	/**
	 * Deletes every stored record that is a strict descendant of dirPath, but not dirPath itself.
	 * Each deleted path is appended as "host%path" to the removed-directories file, and deleted
	 * and undeletable paths are printed. print must be non-null whenever at least one descendant
	 * exists. Always returns "DONE"; an IOException from printing a message or closing a writer
	 * propagates.
	 */
	public static String removeSubDirectories(String dirPath, PrintWriter print) throws IOException
	{
		Oprint screen = new Oprint("en-US", "en", "UTF-8", "US");
		boolean isRemoved = false;
		PrimaryIndex<String, TFADirectory> directoryIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFADirectory.class);
		dirPath = dirPath.trim();
		String returnVal = "DONE";
		// Descendant paths are gathered first, and the cursor is closed before any delete.
		EntityCursor<TFADirectory> existingDirs = directoryIdx.entities();
		List<String> allSubDirs = new ArrayList();
		try
		{
			File dir1 = new File(dirPath);
			Iterator<TFADirectory> it = existingDirs.iterator();
			
			while (it.hasNext())
			{
				TFADirectory d = it.next();
				
				File dir2 = new File(d.getDirectoryPath());
				if (isChild(dir1, dir2)) {
					allSubDirs.add(d.getDirectoryPath());
				}
			}
		}
		finally
		{
			existingDirs.close();
		}
		List<String> removedSubDirs = new ArrayList();
		List<String> failedRemovalDirs = new ArrayList();
		String nodeName = new Host().getHostname().trim();
		for (String subDir : allSubDirs)
		{
			if (directoryIdx.delete(subDir))
			{
				Output.printTrace("Directory: " + subDir + " deleted", 3);
				removedSubDirs.add(subDir);
				
				// Each deleted path opens the file in append mode and closes it in finally; a
				// write failure is only reported, so the deletion stands without a file entry.
				BufferedWriter writer = null;
				try
				{
					File file = new File(Properties.removedDirectoriesFile);
					writer = new BufferedWriter(new FileWriter(file, true));
					writer.write(nodeName + "%" + subDir + "\n");
				}
				catch (IOException ioe)
				{
					Output.print("TFADirectoryManager : IOException encountered while writing to removed directories file");
				}
				finally
				{
					if (writer != null) {
						writer.close();
					}
				}
				DirectoryMappings.getInstance().resetMappings();
				isRemoved = true;
			}
			else
			{
				failedRemovalDirs.add(subDir);
			}
		}
		if (removedSubDirs.size() > 0)
		{
			try {
				screen.print("TFA11697");
			} catch (IOException e) {
				throw new IOException(e.getMessage());
			}
			for (String s : removedSubDirs) {
				print.println(s);
			}
		}
		if (failedRemovalDirs.size() > 0)
		{
			try {
				screen.print("10746");
			} catch (IOException e) {
				throw new IOException(e.getMessage());
			}
			for (String s : failedRemovalDirs) {
				print.println(s);
			}
		}
		// FileEntity pruning runs once after all deletes, and only if at least one succeeded.
		if (isRemoved) {
			updateInventory();
		}
		return returnVal;
		
	}

	/**
	 * Walks the parent chain of sub and reports whether par appears in it, so only strict
	 * descendants count. par "/a" and sub "/a/b/c" give true via "/a/b" then "/a", while sub "/a"
	 * gives false. File.equals compares pathnames without resolving them, so a relative path and
	 * its absolute form do not match.
	 */
	public static boolean isChild(File par, File sub)
	{
		for (File child = sub.getParentFile(); child != null; child = child.getParentFile()) {
			if (child.equals(par)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns paths of records with collectAll set that have a component whose lower-case name is
	 * a key of compDirMapping, so the map keys must be lower case. A record is added once per
	 * matching component, so the same path can appear more than once. A missing store yields an
	 * empty list; an exception stops the scan and returns what was gathered.
	 */
	public static List<String> getDirectoriesWithCollectAll(Map<String, List<String>> compDirMapping)
	{
		List<String> collectAllDirs = new ArrayList();
		EntityCursor<TFADirectory> dirCursor = null;
		try
		{
			EntityStore store = DbManager.getInstance().getEntityStore();
			if (store == null)
			{
				Output.printTrace("STORE IS NULL", 1);
				return collectAllDirs;
			}
			PrimaryIndex<String, TFADirectory> dirs = store.getPrimaryIndex(String.class, TFADirectory.class);
			dirCursor = dirs.entities();
			Iterator<TFADirectory> it = dirCursor.iterator();
			while (it.hasNext())
			{
				TFADirectory next = it.next();
				if ((next.isCollectAll()) && (next.getComponents() != null))
				{
					String comp;
					for (Iterator compIt = next.getComponents().iterator(); compIt.hasNext();)
					{
						comp = (String)compIt.next();
						if (compDirMapping.containsKey(comp.toLowerCase()))
						{
							LogFile.writeLog("Dir with collectAll set to true : " + next.getDirectoryPath() + " component : " + comp);
							collectAllDirs.add(next.getDirectoryPath());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (dirCursor != null) {
				dirCursor.close();
			}
		}
		return collectAllDirs;
	}

	/**
	 * Returns paths whose collection policy equals "noexclusions" exactly, case included. An
	 * exception stops the scan, and the list collected so far is returned.
	 */
	public static List<String> getDirectoriesWithNoExclusions()
	{
		List<String> dirsWithNoExclusions = new ArrayList();
		EntityCursor<TFADirectory> dirCursor = null;
		try
		{
			EntityStore store = DbManager.getInstance().getEntityStore();
			if (store == null)
			{
				Output.printTrace("STORE IS NULL", 1);
				return dirsWithNoExclusions;
			}
			PrimaryIndex<String, TFADirectory> dirs = store.getPrimaryIndex(String.class, TFADirectory.class);
			dirCursor = dirs.entities();
			Iterator<TFADirectory> it = dirCursor.iterator();
			while (it.hasNext())
			{
				TFADirectory next = it.next();
				if (next.getCollectionPolicy().equals("noexclusions")) {
					dirsWithNoExclusions.add(next.getDirectoryPath());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (dirCursor != null) {
				dirCursor.close();
			}
		}
		return dirsWithNoExclusions;
	}
	
	/**
	 * Prints stored directories through printDirectories, filtered by policy and permission.
	 * component is a comma-separated list, and each name is looked up in the "components"
	 * secondary index, so a directory holding two listed components is printed twice. A null or
	 * empty component prints every record from the primary index.
	 */
	public static void dumpDirectories(PrintWriter out, String component, String collectionPolicy, String permission) throws IOException
	{
		EntityCursor<TFADirectory> dirCursor = null;
		Output.printTrace("Print Directories Entering dumpDiretories ", 3); 
		
		try
		{
			EntityStore store = DbManager.getInstance().getEntityStore();
			if (store == null)
			{
				Output.printTrace("STORE IS NULL", 1);
				return;
			}
			List<String> compList = new ArrayList<String>();
			if( component != null && !component.equals("") ){
				Output.printTrace("Print Directories Component Passed : " + component, 3); 
				if(component.contains(",")){
					for(String comp : component.split(",")) {
						Output.printTrace("Print Directories Adding Component to compList : " + comp.trim(), 3);
						compList.add(comp.trim());
					}
				}
				else {
					Output.printTrace("Print Directories Adding Component to compList : " + component.trim(), 3);
					compList.add(component.trim());
				}
			}
			else {
				Output.printTrace("Print Directories No Component passed ", 3); 
			}
	
			if (compList.size() > 0)
			{
				Output.printTrace("Print Directories Get all Directories from secondary Index", 3);
			    PrimaryIndex<String, TFADirectory> allDirectories =
			    		DbManager.getInstance().getAllEntities(TFADirectory.class);
			    SecondaryIndex<String, String, TFADirectory> componentIndex =
			        DbManager.getInstance().getEntityStore().getSecondaryIndex(allDirectories,
			                                                              String.class,
			                                                              "components");
			    for (String comp: compList) {
			    	Output.printTrace("Print Directories Searching Secondary Index for component :"+ comp + ":" , 3);
			    	// The secondary index keys are upper case, so the component filter is matched
			    	// case-insensitively. Each component opens a new cursor; the previous one is
			    	// closed first, and the last is closed below.
			    	if (dirCursor != null) {
			    		dirCursor.close();
			    	}
			    	dirCursor = componentIndex.subIndex(comp.toUpperCase()).entities();
			    	printDirectories(out, dirCursor, collectionPolicy, permission);
			    }
			}
			else
			{
				Output.printTrace("Print Directories No Component passed compList size is 0", 3); 
				dirCursor = store.getPrimaryIndex(String.class, TFADirectory.class).entities();
				printDirectories(out, dirCursor, collectionPolicy, permission);
			}
			// dirCursor is non-null here, because compList is non-empty in the first branch and
			// the else branch always opens one; setting it to null keeps the finally block from
			// closing it again.
			dirCursor.close();
			dirCursor = null;
		}
		finally
		{
			try
			{
				if (null != dirCursor)
				{
					dirCursor.close();
					dirCursor = null;
				}
			}
			catch (Exception e)
			{
				Output.print("TFADirectoryManager : Exception encountered while closing cursor in dumpDirectories");
			}
		}
	}
	
	/**
	 * Writes one line per record as "path!host!components!permission!owner!policy!collectAll",
	 * skipping any path containing "cdmp_". An empty filter string accepts any value, a non-empty
	 * one must match ignoring case, and a null filter matches nothing. With collectionPolicy ""
	 * and permission "public", only records whose permission is "public" in any case are printed;
	 * with both null, nothing is.
	 */
	public static void printDirectories(PrintWriter out, EntityCursor<TFADirectory> dirCursor, String collectionPolicy, String permission) {
		String nodeName = new Host().getHostname().trim();
		Iterator<TFADirectory> it = dirCursor.iterator();
		while (it.hasNext())
		{
			TFADirectory next = it.next();
		        if (next.getDirectoryPath().contains("cdmp_")) {
		          Output.printTrace("Not printing directory : " + next.getDirectoryPath(), 3);
		          continue;
		        }
			
			// Records with sub-components append getSubComponents() directly after the component
			// list with no separator; the filter logic is identical in both branches.
			if(next.getSubcomponents() != null && next.getSubcomponents().size() > 0 ) {
				boolean isCompMatch;
				
				isCompMatch = (collectionPolicy != null && collectionPolicy.length() == 0 && permission != null && permission.length() == 0); //both filters empty
				isCompMatch |= (collectionPolicy != null && collectionPolicy.length() == 0 && permission != null && next.getPermission().equalsIgnoreCase(permission)); //collectionPolicy empty, permission matched
				isCompMatch |= (permission != null && permission.length() == 0 && collectionPolicy != null && next.getCollectionPolicy().equalsIgnoreCase(collectionPolicy)); //permission empty, collectionPolicy matched
				isCompMatch |= ((collectionPolicy != null && next.getCollectionPolicy().equalsIgnoreCase(collectionPolicy)) && (permission != null && next.getPermission().equalsIgnoreCase(permission))); //both matched
				
				if (isCompMatch) {
					out.println(next.getDirectoryPath() + "!" +  nodeName + "!" + next.getComponents() + next.getSubComponents() + "!" + next.getPermission() + "!" + next.owner + "!" + next.getCollectionPolicy() + "!" + next.isCollectAll());
				}
			} else {
				boolean isCompMatch;
				
				isCompMatch = (collectionPolicy != null && collectionPolicy.length() == 0 && permission != null && permission.length() == 0); //both filters empty
				isCompMatch |= (collectionPolicy != null && collectionPolicy.length() == 0 && permission != null && next.getPermission().equalsIgnoreCase(permission)); //collectionPolicy empty, permission matched
				isCompMatch |= (permission != null && permission.length() == 0 && collectionPolicy != null && next.getCollectionPolicy().equalsIgnoreCase(collectionPolicy)); //permission empty, collectionPolicy matched
				isCompMatch |= ((collectionPolicy != null && next.getCollectionPolicy().equalsIgnoreCase(collectionPolicy)) && (permission != null && next.getPermission().equalsIgnoreCase(permission))); //both matched
				
				if (isCompMatch) {
					out.println(next.getDirectoryPath() + "!" +  nodeName + "!" + next.getComponents() + "!" + next.getPermission() + "!" + next.owner + "!" + next.getCollectionPolicy() + "!" + next.isCollectAll());
				}
			}
		}
	}

	/**
	 * Prints a numbered block per record: path, components, sub-components when present, then a
	 * separator line. Skipped "cdmp_" paths do not take a number, so numbering stays consecutive.
	 */
	public static void dumpDirectoriesinOffline(PrintWriter out) throws IOException
	{
		EntityCursor<TFADirectory> dirCursor = null;
				
		try
		{
			EntityStore store = DbManager.getInstance().getEntityStore();
			if (store == null)
			{
				Output.printTrace("STORE IS NULL", 1);
				return;
			}
			dirCursor = store.getPrimaryIndex(String.class, TFADirectory.class).entities();
			
			int cnt = 1;
			Iterator<TFADirectory> it = dirCursor.iterator();
			
			while (it.hasNext())
			{
				TFADirectory next = it.next();
		        if (next.getDirectoryPath().contains("cdmp_")) {
		          Output.printTrace("Not printing directory : " + next.getDirectoryPath(), 3);
		          continue;
		        }
		        out.println(cnt++ + ". " + next.getDirectoryPath());
		    	out.println(next.getComponents());
		    	if(next.getSubcomponents() != null && next.getSubcomponents().size() > 0 ) {
		    		out.println(next.getSubComponents());
		    	}
		    	out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
			}
			
			dirCursor.close();
			dirCursor = null;
		}
		finally
		{
			try
			{
				if (null != dirCursor)
				{
					dirCursor.close();
					dirCursor = null;
				}
			}
			catch (Exception e)
			{
				Output.print("TFADirectoryManager : Exception encountered while closing cursor in dumpDirectories");
			}
		}
	}
	
	
	
	/**
	 * Prints each record's path, components and cluster to standard output. Any exception while
	 * printing a record is rethrown as an IOException with its message, and the finally block
	 * closes the cursor.
	 */
	public static void dumpDirectories() throws IOException
	{
		EntityCursor<TFADirectory> dirCursor = null;
		try
		{
			EntityStore store = DbManager.getInstance().getEntityStore();
			if (store == null)
			{
				Output.printTrace("STORE IS NULL", 1);
				return;
			}
			dirCursor = store.getPrimaryIndex(String.class, TFADirectory.class).entities();
			
			Iterator<TFADirectory> it = dirCursor.iterator();
			while (it.hasNext())
			{
				TFADirectory next = it.next();
				try {
					System.out.println("Directory to Scan: " + next.getDirectoryPath());
					System.out.println("  --> Component: " + next.getComponents());
					System.out.println("  --> Cluster: " + next.cluster);
				} catch (Exception e) { throw new IOException(e.getMessage()); }
			}
			dirCursor.close();
			dirCursor = null;
		}
		finally
		{
			try
			{
				if (null != dirCursor)
				{
					dirCursor.close();
					dirCursor = null;
				}
			}
			catch (Exception e)
			{
				Output.print("TFADirectoryManager : Exception encountered while closing cursor in dumpDirectories");
			}
		}
	}

	/**
	 * Loads every record into a list and closes the cursor before calling getDatabaseMapping on
	 * each, so that call never runs with the cursor open. If reading stops partway, the records
	 * read so far are still mapped; the result is a raw Vector in store order.
	 */
	public static Vector getDirectoryMappings()
	{
		Vector dirMaps = new Vector();
		EntityCursor<TFADirectory> dirCursor = null;
		try
		{
			PrimaryIndex<String, TFADirectory> pIdx = DbManager.getInstance().getAllEntities(TFADirectory.class);
			dirCursor = pIdx.entities();
			List<TFADirectory> directories = new ArrayList();
			try
			{
				Iterator<TFADirectory> it = dirCursor.iterator();
				while (it.hasNext())
				{
					TFADirectory next = it.next();
					
					directories.add(next);
				}
				dirCursor.close();
				dirCursor = null;
			}
			catch (Exception e)
			{
				Output.print("Exception while reading TFA Directories in getDirectoryMappings : " + e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				if (dirCursor != null)
				{
					dirCursor.close();
					dirCursor = null;
				}
			}
			Iterator<TFADirectory> it = directories.iterator();
			while (it.hasNext())
			{
				TFADirectory dir = it.next();
				dirMaps.add(dir.getDatabaseMapping());
			}
		}
		catch (Exception e)
		{
			Output.print("TFADirectoryManager : Exception in getDirectoryMappings : " + e.getMessage());
			e.printStackTrace();
		}
		return dirMaps;
	}

	/**
	 * Rejects system locations by canonical path and returns true for anything else. Prefix tests
	 * are plain string tests, so "/tmpfiles" and "/libexec" are rejected like "/tmp" and "/lib".
	 * Under /var only the log, opt and adm subtrees pass, and under /etc only /etc/oracle. A path
	 * under /opt or /net fails when FileHelper.getFileOwner reports root, unless it starts with
	 * one of the listed /opt prefixes, which always pass. For example, "/var/log/x" passes,
	 * "/var/spool" fails and "/usr/lib" passes.
	 */
	public static boolean isValidTFADirectory(String dirPath)
	{
		boolean isValid = true;
		
		String dirName = null;
		try
		{
			// If canonicalization throws, the raw path is checked instead.
			dirName = new File(dirPath).getCanonicalPath();
		}
		catch (IOException e2)
		{
			Output.print("TFADirectoryManager : Exception in isValidTFADirectory : " + e2.getMessage());
			e2.printStackTrace();
		}
		if (dirName == null) {
			dirName = dirPath;
		}
		if ((dirName.equals(File.separator)) || 
			(dirName.equals(File.separator + "usr")) || 
			(dirName.startsWith(File.separator + "usr" + File.separator + "bin")) || 
			(dirName.startsWith(File.separator + "usr" + File.separator + "sbin")) || 
			(dirName.startsWith(File.separator + "usr" + File.separator + "local")) || 
			(dirName.startsWith(File.separator + "usr" + File.separator + "local" + File.separator + "bin")) || 
			(dirName.startsWith(File.separator + "bin")) || 
			(dirName.startsWith(File.separator + "boot")) || 
			((dirName.startsWith(File.separator + "var")) && 
			(!dirName.startsWith(File.separator + "var" + File.separator + "log")) && 
			(!dirName.startsWith(File.separator + "var" + File.separator + "opt")) && 
			(!dirName.startsWith(File.separator + "var" + File.separator + "adm")) && 
			(!dirName.startsWith(File.separator + "var" + File.separator + "opt" + File.separator + "oracle"))) || 
			((dirName.startsWith(File.separator + "etc")) && 
			(!dirName.startsWith(File.separator + "etc" + File.separator + "oracle"))) || 
			(dirName.startsWith(File.separator + "dev")) || 
			(dirName.startsWith(File.separator + "lib")) || 
			(dirName.startsWith(File.separator + "lib64")) || 
			(dirName.startsWith(File.separator + "media")) || 
			(dirName.startsWith(File.separator + "misc")) || 
			(dirName.startsWith(File.separator + "root")) || 
			(dirName.startsWith(File.separator + "proc")) || 
			(dirName.startsWith(File.separator + "sbin")) || 
			(dirName.startsWith(File.separator + "selinux")) || 
			(dirName.startsWith(File.separator + "srv")) || 
			(dirName.startsWith(File.separator + "tmp"))) {
			isValid = false;
		}
		// Runs after the deny list; the root-owner lookup happens only for /opt and /net paths
		// outside the listed prefixes.
		if ((dirName.startsWith(File.separator + "opt" + File.separator + "oracle" + File.separator + "oak" + File.separator + "log")) || (dirName.startsWith(File.separator + "opt" + File.separator + "oracle" + File.separator + "dcs" + File.separator + "log")) || (dirName.startsWith(File.separator + "opt" + File.separator + "oracle.ExaWatcher")) || (dirName.startsWith(File.separator + "opt" + File.separator + "oracle.SupportTools")) || (dirName.startsWith(File.separator + "opt" + File.separator + "oracle.tfa")) || (dirName.startsWith(File.separator + "opt" + File.separator + "zookeeper" + File.separator + "log"))) {
			isValid = true;
		} else if (((dirName.startsWith(File.separator + "opt")) || (dirName.startsWith(File.separator + "net"))) && 
			(FileHelper.getFileOwner(dirName).equalsIgnoreCase("root"))) {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Adds a directory described by one configuration line; the directory is all text after the
	 * first "=". Splitting the whole line on "%" gives the node at index 0, the component at 1,
	 * the collection policy at 3 and a "collectAll" marker at 4. Index 2 is not read, and
	 * whichever field is last also carries the "=" and directory text. Returns "FAILED" for an
	 * empty directory, a path isValidTFADirectory rejects, a path listed as removed, a missing or
	 * non-directory path, or a node other than this host or "localnode". Otherwise it returns
	 * addDirectory's result.
	 */
	public static String addFromFileLine(String line) throws IOException
	{
		String returnString = "FAILED";
		if (line.trim().endsWith("=")) {
			return returnString;
		}
		// The validity check uses the text between the first and second "=", while the path
		// actually added is taken later as everything after the first "=".
		String addDirs = line.split("=")[1];

		String canonicalPath = new File(addDirs).getCanonicalPath();

		if ( !TFADirectoryManager.isValidTFADirectory(canonicalPath) ) return returnString;
		
		BufferedReader reader = null;
		
		String nodeName = "";
		String compName = "";
		String dbName = "";
		String dbInstance = "";
		String collectionPolicy = "exclusions";
		boolean isColAll = false;
		
		List<String> removedDirs = new ArrayList();
		File file = new File(Properties.removedDirectoriesFile);
		// Each removed-directories line is "host%path", and the path after the first "%" is kept
		// whatever the host, so a directory removed on any node is skipped here.
		if (file.exists())
		{
			try
			{
				reader = new BufferedReader(new FileReader(Properties.removedDirectoriesFile));
				String temp;
				while ((temp = reader.readLine()) != null)
				{
					String temp1 = temp.split("%")[1];
					removedDirs.add(temp1);
				}
			}
			catch (FileNotFoundException ioe)
			{
				Output.print("TFADirectoryManager : FileNotFoundException encountered in addFromFileLine");
			}
			catch (IOException ioe)
			{
				Output.print("TFADirectoryManager : IOException encountered in addFromFileLine");
			}
			finally
			{
				if (null != reader) {
					reader.close();
				}
			}
		}
		Output.printTrace("adding Directory from line :" + line, 3);
		String[] node_comp = line.split("%");

		nodeName = node_comp[0];
		if (node_comp.length > 1) {
			compName = node_comp[1];
		}
		if (node_comp.length > 3) {
			collectionPolicy = node_comp[3];
		}
		if( node_comp.length > 4 ){
			if( node_comp[4].equalsIgnoreCase("collectAll") ){
				isColAll = true;
				collectionPolicy = "collectall";
			}
		}
		// "comp|db|inst" fills all three values, "comp|inst" sets only the instance, and any other
		// count leaves the component text unsplit.
		if( compName.contains("|") ){
			String comp  = compName;
			String[] comps = comp.split("\\|");
			if( comps.length == 3 ){
				compName = comps[0];
				dbName = comps[1];
				dbInstance = comps[2];
			}
			else if( comps.length == 2 ){
				compName = comps[0];
				dbInstance = comps[1];
			}
		}
		Output.printTrace("resource : " + compName + " database : " + dbName + " instance : " + dbInstance, 3);
		
		String dir = line.substring(line.indexOf("=") + 1);
		// A removed entry blocks the path with or without a trailing separator. "/u01/x/" is
		// blocked by "/u01/x/" or "/u01/x", and "/u01/x" is blocked by either form too.
		if (dir.endsWith(File.separator))
		{
			if (removedDirs.contains(dir)) {
				return returnString;
			}
			if (removedDirs.contains(dir.substring(0, dir.length() - 1))) {
				return returnString;
			}
		}
		else
		{
			if (removedDirs.contains(dir)) {
				return returnString;
			}
			if (removedDirs.contains(dir + File.separator)) {
				return returnString;
			}
		}
		//Update collectionPolicy
		if (dir.matches(".*"+File.separator+"cdump")) {
			collectionPolicy = "noexclusions";	
		} 
		String srNum = "";
		// A service request number is read only in offline mode and is passed on only in the
		// "localnode" branch; the same-host branch always passes "".
		if( Global.offlineMode ) {
			srNum = Properties.getSrOrBugNum();
		}
		String host = new Host().getHostname().trim();
		if( Global.offlineMode ) {
			Output.printTrace("Node: " + nodeName + " Resource : " + compName + " Directory : " + dir + " SrNum : " + srNum, 3);
		} else {
			Output.printTrace("Node: " + nodeName + " Resource : " + compName + " Directory : " + dir, 3);
		}
		if( !new File(dir).exists() ){
			Output.printTrace("Directory "+ dir + " does not exist. Could not add directory to TFA." , 3);
			return returnString;
		}
		if( !new File(dir).isDirectory() ){
			Output.printTrace("Directory "+ dir + " is not a directory. Could not add "+ dir + " to TFA." , 1);
			return returnString;
		}
		// Only lines naming this host or "localnode" add anything. Both branches call the overload
		// without a writer, so no inventory is started, and both store owner "root" with remove
		// false.
		if (nodeName.contentEquals(host))
		{
			Output.printTrace("Adding Directory as it is for this host", 3);
			List<String> comps = new ArrayList();
			if( !compName.equals("") ) {
				comps.add(compName);
			}
			returnString = addDirectory(dir, dbName, dbInstance, comps, "", false, "root", collectionPolicy, isColAll);
		}
		if (nodeName.contentEquals("localnode"))
		{
			Output.printTrace("Adding Directory - localnode passed - storing: " + host, 3);
			List<String> comps = new ArrayList();
			if( !compName.equals("") ) {
				comps.add(compName);
			}
			returnString = addDirectory(dir, dbName, dbInstance, comps, srNum, false, "root",collectionPolicy, isColAll);
		}
		return returnString;
	}

	/**
	 * Runs a sample add of a fixed path followed by a dump to standard output. More than six
	 * arguments exits with status 1, and an IOException is ignored.
	 */
	public static void main(String[] args)
	{
		if (args.length > 6)
		{
			System.err.println("Not Enough Arguments");
			System.exit(1);
		}
		try
		{
			addDirectory("C:/temp/alert", "mydb", "myinstance", null, "", false, "root", "exclusions", false);
			
			dumpDirectories();
		}
		catch (IOException ioe) {}
	}

	/**
	 * Maps dir to components using the first DirectoryMappings pattern whose regular expression is
	 * found anywhere in the path. The map holds "directory"; "collectall"="true" when the pattern
	 * says so; "componentN" entries, numbered from 1, as "name%key|value..."; "comps" with the
	 * names joined by ":"; and "patterns" as a comma-prefixed list of inventory patterns.
	 * Components with inventory patterns also store a ComponentFilePattern. No match gives an
	 * empty map; an exception is traced, and the map built so far is returned.
	 */
	public static Map<String, String> getDirectoryMapping(String dir)
	{
		Map<String, String> mapping = new HashMap();
		try
		{
			Iterator patternIt = DirectoryMappings.getInstance().getValidDirectoryPatterns().iterator();
			while (patternIt.hasNext())
			{
				DirectoryPattern dp = (DirectoryPattern)patternIt.next();
				// Each pattern is compiled on every call. find, not matches, is used, so the
				// pattern may match any part of the path, and its groups feed the sub-component
				// values below.
				Pattern p = Pattern.compile(dp.getDirPathPattern());
				Matcher m = p.matcher(dir);
				if (m.find()) // same dir can match more than one pattern - the first matching pattern is used
				{
					mapping.put("directory", dir);
					if (dp.isCollectAll()) {
						mapping.put("collectall", "true");
					}
					String patterns = "";
					String comp = "";
					int index = 0;
					for (Iterator compIt = dp.getComponents().iterator(); compIt.hasNext();)
					{
						Component comp2 = (Component)compIt.next();
						index++;
						String compWithSubComp = comp2.getComponentName();
						comp += compWithSubComp + ":";
						String subCompFileBased = null;
						if (comp2.getFilePattern() != null) {
							subCompFileBased = comp2.getFilePattern();
						}
						if (comp2.getSubCompRegex() != null)
						{
							for (Map.Entry<String, Integer> subComp : comp2.getSubCompRegex().entrySet())
							{
								String key = subComp.getKey();
								// do subComponent mapping based on file name
								String value = "";          						
								// The condition reduces to subCompFileBased equal to key: that
								// sub-component takes its value from a file name, and every other
								// key takes the regex group numbered by its map value.
								if ((subCompFileBased != null) && ((subCompFileBased == null) || (subCompFileBased.equals(key))))
								{
									// value is the name of the first .trc file up to its first dot
									IOFileFilter filter = FileFilterUtils.suffixFileFilter(".trc");
									// iterateFiles searches dir and all its subdirectories, and
									// the first .trc file returned depends on the listing order.
									Iterator<File> fileIt = FileUtils.iterateFiles(new File(dir), filter, TrueFileFilter.INSTANCE);
									String name = "";
									if (fileIt.hasNext()) {
										name = fileIt.next().getName();
									}
									// If no .trc file exists, name is empty and so is the value.
									// A name with no dot is used whole. For
									// example, "orcl_ora_123.trc" gives "orcl_ora_123".
									value = name.indexOf(".") >= 0 ? name.substring(0, name.indexOf(".")) : name;
									Output.printTrace("The subCompFileBased is: " + subCompFileBased + ",value is :" + value, 3);
									compWithSubComp = compWithSubComp + "%" + subCompFileBased + "|" + value;
								} else {
                              						// Suppose group 1 captured "db1" and group 2
                              						// "db1_1", with database mapped to 1 and instance to
                              						// 2: component "c1" then becomes
                              						// "c1%database|db1%instance|db1_1". A group that
                              						// took no part in the match returns null, which is
                              						// appended as the text "null".
                              						value = m.group(subComp.getValue().intValue());
                              						Output.printTrace("The key is: " + key + ",value is :" + value, 3);
                              						compWithSubComp = compWithSubComp + "%" + key + "|" + value;
								}
							}
						}
						mapping.put("component" + String.valueOf(index), compWithSubComp);
						if ((comp2.getInventoryPattern() != null) && (comp2.getInventoryPattern().size() > 0))
						{
							for (String string : comp2.getInventoryPattern()) {
								// Each pattern is prefixed with a comma, so two patterns give
								// ",p1,p2"; addDirectory splits that on ",".
								patterns = patterns + "," + string;
							}
							ComponentFilePattern compPattern = new ComponentFilePattern(comp2.getComponentName(), dir, comp2.getInventoryPattern());
							try
							{
								compPattern.store();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					// Drops the trailing ":", so two components c1 and c2 give "c1:c2". With no
					// components, comp is empty, substring throws, and the outer catch returns the
					// map holding only "directory" and any "collectall".
					mapping.put("comps", comp.substring(0, comp.length() - 1));
					if (!patterns.equals("")) {
						mapping.put("patterns", patterns);
					}
					break;
				}
			}
		}
		catch (Exception ei)
		{
			Output.printTrace("Exception in getDirectoryMapping() for path : " + dir + " " + ei.getMessage(), 1);
		}
		return mapping;
	}

	/**
	 * Runs the tree walk on a GetValidDirsThread that fills a queue of at most 1000 paths while
	 * this thread maps each one. walkFileTree visits a directory before its contents, so an
	 * ancestor is mapped and accepted before its descendants reach childDirComponent. The loop
	 * keeps polling while the walker is alive or the queue holds paths, and the one-second poll
	 * timeout lets it notice that the walker has finished.
	 */
	private static List<Map<String, String>> getDirectoryInformation(String dirPath)
	{
		List<Map<String, String>> directoryInfo = new ArrayList();
		String dir = null;
		LinkedBlockingQueue dirs = new LinkedBlockingQueue(1000);
		GetValidDirsThread getValidDirsThread = new GetValidDirsThread("GetValidDirs", dirPath, dirs);
		getValidDirsThread.start();
		Output.printTrace("Started new getValidDrs thread", 3);
		while ((getValidDirsThread.isAlive()) || (!dirs.isEmpty())) {
			try
			{
				dir = (String)dirs.poll(1L, TimeUnit.SECONDS);
				Output.printTrace("Taking path " + dir + " from dirs Queue.", 3);
				if (dir != null)
				{
					Map<String, String> dMap = getDirectoryMapping(dir);
					Output.printTrace("Dir Mapping size = " + dMap.size(), 3);
					if (dMap.size() > 0)
					{
						Output.printTrace("dmp: " + dMap, 3);
						// A directory is dropped when an ancestor already accepted in this call
						// shares a component with it; accepted entries keep the walk order.
						if (childDirComponent(dir.trim(), dMap.get("comps"), directoryInfo)) {
							directoryInfo.add(dMap);
						}
					}
				}
			}
			catch (InterruptedException e)
			{
				Output.printTrace("Interrupted processing valid dirs...", 3);
				getValidDirsThread.interrupt();
			}
			catch (Exception e)
			{
				Output.printTrace("Exception: " + e.getMessage() + " Failed process Valid Dirs", 3);
			}
		}
		// A tree with no mapped directory is recorded in Global.directoriesWithNoMappings, which
		// dumpDirectoriesWithNoMappings writes out.
		if (directoryInfo.size() == 0)
		{
			Output.printTrace("Adding directory " + dirPath + " to Global list of directoriesWithNoMappings", 3);
			Global.directoriesWithNoMappings.add(dirPath);
		}
		return directoryInfo;
	}

	/**
	 * Tells host whether dir holds a file named "tfa_tmp_" plus this host's name. It sends one
	 * line, "<thisHost>:donecheckingdirectory:<dir>:<true|false>", over an SSL socket built from
	 * the configured trust store, and reads nothing back. A directory given with or without a
	 * trailing separator produces the same file path.
	 */
	static void checkDirectory(String host, String dir)
	{
		SSLSocket sslRemote = null;
		PrintWriter out = null;
		
		String myHost = new Host().getHostname();
		File tempFile;
		if (dir.endsWith(File.separator)) {
			tempFile = new File(dir + "tfa_tmp_" + myHost);
		} else {
			tempFile = new File(dir + File.separator + "tfa_tmp_" + myHost);
		}
		boolean tfaTempFile = tempFile.exists();
		
		String beginString = new Host().getHostname() + ":donecheckingdirectory:" + dir + ":" + tfaTempFile;
		
		Output.printTrace("Making Socket connection to :" + host, 3);
		String trustStore = Properties.trustStore;
		String trustStorePwd = Properties.trustStorePassword;
		try
		{
			sslRemote = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
			
			out = new PrintWriter(sslRemote.getOutputStream(), true);
			
			// The println flushes automatically because the writer was created with autoFlush
			// true. The socket is closed here on success and in the catch block on an IOException.
			out.println(beginString);
			if (!sslRemote.isClosed()) {
				sslRemote.close();
			}
		}
		catch (IOException e)
		{
			Output.print("TFADirectoryManager : IOException encountered in checkDirectory for " + dir);
			if (sslRemote != null && !sslRemote.isClosed()) {
				try {
					sslRemote.close();
				} catch (IOException ce) {
					Output.print("TFADirectoryManager : IOException encountered while closing socket in checkDirectory for " + dir);
				}
			}
		}
	}

	/**
	 * Splits a directory message with Properties.TFAARGSEP into a directory and a flag. When the
	 * flag is "true" in any case, host is added as a shared host of the stored record for that
	 * exact path. The message must have at least two fields, and no trailing-separator fallback is
	 * tried.
	 */
	static void doneChecking(String host, String dirMsg)
	{
		String[] dirMsgs = dirMsg.split(Properties.TFAARGSEP);
		String dir = dirMsgs[0].trim();
		String usrTmpDirExists = dirMsgs[1].trim();
		
		TFADirectory tfaDir = null;
		if (usrTmpDirExists.equalsIgnoreCase("true"))
		{
			TFADirectoryDA directoryDA = new TFADirectoryDA(); 
			tfaDir = directoryDA.pIdx.get(dir);
			if (tfaDir != null) {
				tfaDir.addSharedHost(host);
			}
		}
	}

	/**
	 * Runs setValidDirs off the caller's thread so getDirectoryInformation can map directories
	 * while the walk is still producing them; the queue passed in is the only channel between the
	 * two.
	 */
	private static class GetValidDirsThread extends Thread
	{
		private String directoryName;
		private LinkedBlockingQueue dirsQueue;

		private GetValidDirsThread(String thName, String dirName, LinkedBlockingQueue dirsToBeProcessed)
		{
			super(thName);
			this.directoryName = dirName;
			this.dirsQueue = dirsToBeProcessed;
		}

		public void run()
		{
			Output.printTrace("Entering getValidDirsThread for " + this.directoryName, 3);
			TFADirectoryManager.setValidDirs(this.directoryName, this.dirsQueue);
			Output.printTrace("Finished getValidDirsThread for " + this.directoryName, 3);
		}
	}

	/**
	 * Static and therefore shared by every walk; addDirectory sets it to null, and setValidDirs
	 * creates a new vector when it finds null.
	 */
	private static Vector<String> validDirs = null;
	/**
	 * Counts directories offered during the latest walk; it is reset at the start of setValidDirs
	 * and used only in a trace message.
	 */
	static long count = 0L;

	/**
	 * Walks dirName depth-first, following symbolic links with no depth limit, and offers every
	 * directory, the start included, to dirsQueue. visitFileFailed returns CONTINUE, so unreadable
	 * entries and link cycles, which walkFileTree reports there when following links, are passed
	 * over instead of ending the walk. An IOException that ends the walk is printed, and the
	 * directories already queued remain.
	 */
	private static void setValidDirs(String dirName, final LinkedBlockingQueue dirsQueue)
	{
		Output.printTrace("In Set Valid Dirs For: " + dirName, 3);
		if (validDirs == null) {
			validDirs = new Vector();
		}
		Output.printTrace("Adding " + dirName + " To directories Queue", 3);
		
		count = 0L;
		try
		{
			Path startingDir = FileSystems.getDefault().getPath(dirName);
			EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
			
			Files.walkFileTree(startingDir, opts, Integer.MAX_VALUE, new SimpleFileVisitor<Path>()
			{
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
				{
					try
					{
						Output.printTrace("Adding " + dir.toString() + " to directories Queue", 3);
						TFADirectoryManager.count += 1L;
						// offer waits up to five seconds for space and returns false if the queue
						// is still full, in which case the directory is not queued; count is
						// incremented either way.
						dirsQueue.offer(dir.toString(), 5L, TimeUnit.SECONDS);
					}
					catch (InterruptedException ei)
					{
						Output.print("Exception while adding directory " + dir.toString() + " to directories Queue");
						ei.printStackTrace();
					}
					return FileVisitResult.CONTINUE;
				}

				public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException
				{
					return FileVisitResult.CONTINUE;
				}
			});
		}
		catch (IOException e)
		{
			Output.print("Exception while adding directory " + dirName + " to TFA");
			e.printStackTrace();
		}
		Output.printTrace("Total directories added to directories Queue : " + count, 3);
	}

	/**
	 * Looks up dirPath as given and, if absent, with its trailing separator removed or added,
	 * returning the key as stored. For example, with "/u01/log" stored, "/u01/log/" finds it and
	 * "/u01/log" is returned. Any exception is traced and treated as not found.
	 */
	public static String getTFADirectory(String dirPath, PrimaryIndex<String, TFADirectory> dirIdx)
	{
		try
		{
			TFADirectory dir = dirIdx.get(dirPath);
			if (dir == null)
			{
				if (dirPath.endsWith(File.separator)) {
					dir = dirIdx.get(dirPath.substring(0, dirPath.length() - 1));
				} else {
					dir = dirIdx.get(dirPath + File.separator);
				}
			}
			if (dir != null) {
				return dir.getDirectoryPath();
			}
			return null;
		}
		catch (Exception e2)
		{
			Output.printTrace("Exception in getTFADirectory for dirPath : " + dirPath, 1);
		}
		return null;
	}

	/**
	 * Uses the same two-step lookup as getTFADirectory but returns the entity itself, or null when
	 * not found or on any exception.
	 */
	private static TFADirectory getTFADirectoryEntity(String dirPath, PrimaryIndex<String, TFADirectory> dirIdx)
	{
		try
		{
			TFADirectory dir = dirIdx.get(dirPath);
			if (dir == null)
			{
				if (dirPath.endsWith(File.separator)) {
					dir = dirIdx.get(dirPath.substring(0, dirPath.length() - 1));
				} else {
					dir = dirIdx.get(dirPath + File.separator);
				}
			}
			if (dir != null) {
				return dir;
			}
			return null;
		}
		catch (Exception e2)
		{
			Output.printTrace("Exception in getTFADirectoryEntity for dirPath: " + dirPath, 1);
		}
		return null;
	}

	
	/**
	 * Overwrites Properties.directoriesWithNoMappings with an XML document holding one directory
	 * element with a dirPath per entry of Global.directoriesWithNoMappings, escaping each path
	 * with StringUtil.escapeXml. The global list is not cleared. Errors are printed; closing the
	 * BufferedWriter also closes the FileWriter, so the second close has no effect.
	 */
	public static void dumpDirectoriesWithNoMappings() {
		
		FileWriter dirTOMapWriter = null;
		BufferedWriter writer = null;
		try {

			dirTOMapWriter = new FileWriter(Properties.directoriesWithNoMappings);

			writer = new BufferedWriter(dirTOMapWriter);
			
			writer.write("<?xml version=\"1.0\" ?>\n");
			writer.write("<directories>\n");

			for (String dirNoMap : Global.directoriesWithNoMappings) {
				Output.printTrace("Writing directory " + dirNoMap + " to directoriesWithNoMappings.xml",3);
				writer.write("<directory>\n");
				writer.write("<dirPath>" + StringUtil.escapeXml(dirNoMap) + "</dirPath>\n");
				writer.write("</directory>\n");
			}

			writer.write("</directories>\n");
			
		} catch (Exception e) {

			e.printStackTrace();

		} finally {
			
			try {
			    if (null != writer) {
			        writer.close();
                    writer = null;
			    }
                if (null != dirTOMapWriter) {
                    dirTOMapWriter.close();
                    dirTOMapWriter = null;
                }
			} catch (IOException ioEx) {
			    Output.print("TFADirectoryManager : Exception in dumpDirectoriesWithNoMappings while closing resources: " + ioEx.getMessage());
			}
		}

	}

	 /**
	  * Returns false when an already collected directory is an ancestor of dir and shares any
	  * component name with it, so a subdirectory is kept only when it brings a component its
	  * parent lacks. The component check uses String.contains, so a
	  * component name matches any longer name that contains it.
	  */
	 private static boolean childDirComponent(String dir, String comp, List<Map<String, String>> dirInfo)
	  {
		 	boolean isChildCompDiff = true;
		 	
		    Iterator it = dirInfo.iterator();
		    while (it.hasNext())
		    {
		      Map<String, String> cInfo = (Map)it.next();
		      if (isChild(new File(cInfo.get("directory").trim()), new File(dir))) {
		    	  // Every name in the candidate's comps value is tested against the ancestor's
		    	  // comps string, and one hit is enough to reject. For example, an accepted "/a"
		    	  // with comps "c1" rejects "/a/b" with comps "c1", while "/a/b" with comps "c2"
		    	  // is kept; entries that are not ancestors are ignored.
		    	  for (String cName : Arrays.asList(comp.split(Properties.TFAARGSEP))) {
		    		  String parentComp = cInfo.get("comps");
		    		  if (parentComp.contains(cName)) {
		    			  isChildCompDiff = false;
		    		  }
		    	  }
		      }
		    }
		    if (isChildCompDiff) {
		    	Output.printTrace("isChildCompDiff :" + dir, 3);
		    }
		    return isChildCompDiff;
	  }
	
	/**
	 * Refreshes an already stored record and always saves it. A components list holding one string
	 * with ":" is split into separate names. An empty or null list is rebuilt from
	 * getDirectoryMapping: names come from "comps" and sub-components from the "componentN"
	 * entries, and a "collectall" entry sets the flag and policy. If the mapping has no "comps",
	 * the component argument is stored instead. A null stored policy is then set to the
	 * collectionPolicy argument, or to "collectall" when the mapping asked for it.
	 */
	private static void updateOnPatch(TFADirectory existingDirObj, List<String> component, String collectionPolicy) {

	    Output.printTrace("In updateOnPatch Directory : "+existingDirObj.getDirectoryPath()+", Components : "+existingDirObj.getComponents() + " and Component Size : "+ (existingDirObj.getComponents() == null ? 0 : existingDirObj.getComponents().size()), 3);

		// After this split the list is non-empty, so the rebuild from mappings below is skipped.
		if(existingDirObj.getComponents() != null && existingDirObj.getComponents().size() == 1 && existingDirObj.getComponents().get(0).contains(":")) {
		    Output.printTrace("Component String at Index 0 : " + existingDirObj.getComponents().get(0), 3);

		    List<String> new_components = new ArrayList<String>();
		    String[] strs1 = existingDirObj.getComponents().get(0).split(Properties.TFAARGSEP);
		    
		    for (String str : strs1) {
			    new_components.add(str.trim());
		    }

		if(new_components.size() > 0) {
			    existingDirObj.setComponents(new_components);
			    Output.printTrace("Successfully updated directory : " + existingDirObj.getDirectoryPath() + " with Component List " + new_components + ", and Size " + new_components.size(), 3);
		}

		}
		
    // Sub-components from the mapping replace the stored ones only when at least one was found;
    // database and instance are not derived here, unlike in addDirectory.
    if(existingDirObj.getComponents() == null || existingDirObj.getComponents().size() == 0) {
    	Map<String, String> dMap = getDirectoryMapping(existingDirObj.getDirectoryPath());
        Map<String, String> subDirs = new HashMap<String, String>();
    	for (Map.Entry<String, String> dirInfoCmp : dMap.entrySet()) 
    	{
                if (dirInfoCmp.getKey().startsWith("comps")) {
                    component = new ArrayList<String>();
                    if (dirInfoCmp.getValue().contains(":")) {
                    	      String[] strs1 = dirInfoCmp.getValue().split(Properties.TFAARGSEP);
                    	      for (String str : strs1) {
                    	        component.add(str.trim());
                    	      }
                    } else {
                            component.add(dirInfoCmp.getValue().trim());
                    }
                }
                if (dirInfoCmp.getKey().startsWith("component")) {
                        if (dirInfoCmp.getValue().contains("%")) {
                                String[] strs2 = dirInfoCmp.getValue().split("%");
                                String component_value = strs2[0].trim();
                                if (strs2.length > 1) {
                                  for (int y = 1; y < strs2.length; y++) {
                                    String[] strs3 = strs2[y].trim().split("\\|");
                                    if (strs3 != null && strs3.length == 2) {
                                      subDirs.put(component_value + "|" + strs3[0], strs3[1]);
                                    }
                                  }
                                }
                        }
                }
                                                     
                if (dirInfoCmp.getKey().startsWith("collectall")) {
                                  existingDirObj.setCollectAll(true);
                                  existingDirObj.setCollectionPolicy("collectall");
                                  // The local value is changed too, so the null-policy fallback
                                  // below would also use "collectall".
                                  collectionPolicy = "collectall";
                }
    	} //dirInfo for loop		
                existingDirObj.setComponents(component);
                if(subDirs.size() > 0)
                    existingDirObj.setSubcomponents(subDirs);
                
				Output.printTrace("Successfully updated directory : " + existingDirObj.getDirectoryPath() + "|" + component + "|" + subDirs + "|" + existingDirObj.getDatabase() + "|" + existingDirObj.getInstance(), 3);
			}

		if(existingDirObj.getCollectionPolicy() == null) {
                    LogFile.writeLog("Setting collectionPolicy of " + existingDirObj.getDirectoryPath() + " to : "+collectionPolicy);
                    existingDirObj.setCollectionPolicy(collectionPolicy);
                }
                // The record is written and mappings are reset even when nothing above changed it.
                existingDirObj.store();
                DirectoryMappings.getInstance().resetMappings();
                }                                     
}
