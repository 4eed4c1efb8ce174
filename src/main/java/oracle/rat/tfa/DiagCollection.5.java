package oracle.rat.tfa;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.CollectAllDirectories;
import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.GenerateUUID;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TimeZoneUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.w3c.dom.Document;

/**
 * Creates diagnostic collection on local host.
 */
public class DiagCollection implements Runnable {

	private Action callingAction = null;
	private boolean extraFilesCollected = false;
	private boolean isManualCollection = true;
	private String collectionId;
	private Collection collEntity;
	private String tracefac = "COLLECT";
	private List<String> pattern = null;
	private String targetName = null;
	private ZipOutputStream out = null;
	private String additionalZipShortName = null;
	private String target = null;
	private String myHostName = new Host().getHostname().trim();
	private String replacedHostName = null;
	private String tagForZip = null;
    long totalSizeOfFilesBeforeZip = 0;    
    long zipFileSize = 0L;
    DiagcollectLog diaglogs = null;
	String localSummary = "";
	private String zipFileShortName;

	private String zipFilesForDate(Date fromDate, Date toDate, String suffix, Map<String,List<String>> dirsFilters, Map<String, List<String>> zipInfoMap, String tagForZip, boolean trim, boolean propagate, boolean isAutoCollection, String build, Date threadStart, Date threadEnd, boolean updateEndDate, boolean collectExtra, boolean collectAllDirs, List<String> collectAllDirList, boolean isAdhocActionSpecified, boolean remoteMonitor,String masterRequestId, boolean eventActionSpecified, List<ComponentEntity> filters, Document root, String extraOptions) throws Exception {
		long start = System.currentTimeMillis() / 1000;

		List<String> dirsToCollectAllFiles = null;
		String repoDir = RepositoryManager.getInstance().getDirectory();
		target = getTargetName(replacedHostName, zipFileShortName, tagForZip);
		targetName = target;
		this.tagForZip =  tagForZip;
		additionalZipShortName = zipFileShortName.replace(".zip", "");
	
		Output.printTrace("Target zip : " + target, tracefac, 3);

		// Setting up temp directory in repository
		String tempDir = repoDir + File.separator + "temp_" + replacedHostName + collectionId;
		File temp = new File(tempDir);
		// A temp directory left by an earlier run with the same host and collection id is cleared
		// so stale files are not zipped into this collection.
		if (temp.exists()) {
			deleteTempFiles(temp);
		}
		
		if (!isManualCollection) {
			diaglogs.writeLog("Collection Name : " + target, true); 
		}		
		File diagcols = new File(tempDir + File.separator + "collections");
		
		File trimmedFilesDir = new File(tempDir + File.separator + "trimmedFiles");
                
        String otherFilesPath = tempDir + File.separator + "others";
		File otherFilesDir = new File(otherFilesPath);

		// The temp path is stored on the collection entity before any work starts, so it is
		// recorded even if the collection later fails.
		collEntity.setTempFile(tempDir);
		collEntity.store();
		
		try {
			temp.mkdir();
			diagcols.mkdir();

			String baseRepDir = diagcols.getAbsolutePath();
			
			trimmedFilesDir.mkdir();
			otherFilesDir.mkdir();
			
			Output.printTrace("Setting 1711 perms for : "+tempDir, tracefac, 3);
			// Mode 1711 sets the sticky bit and gives group and others only execute on the temp
			// directory.
			FileHelper.changePermission("1711", tempDir);

			ZipEntity ze = new ZipEntity(target, replacedHostName + "." + zipFileShortName, myHostName, fromDate, toDate );
			ze.setEvents(callingAction.getMetadata());
			if ( suffix != null ) ze.changeUuid(suffix);
			
			ZipEntityDA zipEntityDA = new ZipEntityDA();
			zipEntityDA.pIdx.put(ze);
			
			try {
				writeZipInfo(target, ze, zipFileShortName, dirsFilters, zipInfoMap);
			}catch(IOException i) {
				Output.print("IOException encountered while creating zip metadata file : " + i.getMessage());
			}
			
			out = new ZipOutputStream(new FileOutputStream(target));
	
			// An end date in the future is clamped to now, since no file can hold entries after
			// the current time.
			if (toDate.after(Calendar.getInstance().getTime())) {
				toDate = Calendar.getInstance().getTime();
			}
			if (collectExtra) {
				CollectFilesThread cft = new CollectFilesThread(myHostName, tempDir, fromDate, toDate, build, zipInfoMap , threadStart, threadEnd, extraOptions);
				Thread t = new Thread(Thread.currentThread().getThreadGroup(), cft, "CollectFiles_" + collectionId);
				t.start();
			}
	
			// check if inventory is still running, if so wait for it to complete before proceeding
			InventoryRunDA invdrunDA = new InventoryRunDA();
			InventoryRun invRun = invdrunDA.pIdx.get(myHostName);
			if (invRun != null && invRun.isRunning()) {
				diaglogs.writeLog("Scanning of files for Collection in progress...", true);
				
				// This blocks until the inventory run for this host leaves the RUNNING state,
				// re-reading its status every 5 seconds; an interrupt aborts the collection.
				while(invRun.getStatus().equalsIgnoreCase("RUNNING")) {
					Output.printTrace("Inside Diagcollection, waiting for inventory to complete", tracefac, 3);
					try {
						Thread.sleep(5000);
						invRun = invdrunDA.pIdx.get(myHostName);
					}catch(InterruptedException ie){
						Output.printTrace("DiagCollection : InterruptedException in sleep thread while waiting to check invrun status", tracefac, 3);
						throw ie;
					}
				}
				Output.printTrace("Out of while loop, run inventory completed...", tracefac, 3);
			}
			if (remoteMonitor) {
				String stat = "Finished Inventory";
				String msg = myHostName + ":remotediagmonitor:" + collectionId + ":" + stat;
				sendRequestToMaster(msg, masterRequestId);
			}
			// When requested, the end date moves to after the inventory wait, so files written
			// while waiting fall inside the range.
			if (updateEndDate) {
				toDate = Calendar.getInstance().getTime();
				LogFile.writeLog("Updating endDate after inventory : "+ toDate);
			}
	
			//get session timezone
			String tzName = Properties.timezone;
	
			Output.printTrace("Session TZ : "+ tzName, tracefac, 3);
			if ( tzName != null ) {
				DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
				dateFormat.setTimeZone(TimeZone.getTimeZone(tzName));
				String formattedFrom = dateFormat.format(fromDate);
				String formattedTo = dateFormat.format(toDate);
						
				Output.printTrace("startDate: "+ formattedFrom + " endDate: "+ formattedTo, tracefac, 3);
				diaglogs.writeLog("Getting list of files satisfying time range [" + formattedFrom + ", " + formattedTo + "]",true); 
			} else {
				diaglogs.writeLog("Getting list of files satisfying time range [" + fromDate + ", " + toDate + "]",true); 
			}
	
			File bucketDir = new File(Properties.tfaHome + File.separator + "diagnostics_to_collect");
			// GI and DB installs with an Oracle base set look for the bucket directory there
			// instead of under the TFA home.
			if ((Properties.installType.equals("GI") || Properties.installType.equals("DB")) && (Properties.getOracleBase()!=null)) {
				// GI and DB installs keep the bucket directory under ORACLE_BASE
				bucketDir = new File(Properties.getOracleBase() + File.separator + "tfa" 
						+ File.separator + myHostName + File.separator + "diagnostics_to_collect");
			}
			if (bucketDir.exists() && bucketDir.list().length > 0) {
				Output.printTrace("Adding all files from bucket directory : "+ bucketDir.getAbsolutePath() +" to zip...", tracefac, 3);
				BufferedWriter writerFiles = null;
				try {
					writerFiles = new BufferedWriter(new FileWriter(target+".txt", true));
					writerFiles.write("\nBucket Directory: " + replacedHostName + File.separator + bucketDir.getAbsolutePath() + "\n");
					writerFiles.write("\n");
				} finally {
					if (null != writerFiles) {
						writerFiles.close();
					}
				}
				addAllFilesInDirectoryToZip(bucketDir, build, temp, replacedHostName, baseRepDir);
				// Bucket files are emptied after being zipped, so each dropped file is collected
				// only once.
				deleteAllFilesFromBucketDirectory(bucketDir);
			} else {
				Output.printTrace("No Files in Bucket directory", tracefac, 3);
			}
	
			if (collectAllDirs) {
				dirsToCollectAllFiles = TFADirectoryManager.getDirectoriesWithCollectAll(dirsFilters);
				Output.printTrace("dirsToCollectAllFiles : "+dirsToCollectAllFiles, tracefac, 3);
				for (String path : dirsToCollectAllFiles) {
					if (new File(path).exists()) {
						Output.printTrace("Adding all files from " + path + " to zip...", tracefac, 3);
						BufferedWriter writerFiles = null;
						try {
							writerFiles = new BufferedWriter(new FileWriter(target+".txt", true));
							writerFiles.write("\n" + replacedHostName + File.separator + new File(path).getAbsolutePath() + "\n");
							writerFiles.write("\n");
						} finally {
							if (null != writerFiles) {
								writerFiles.close();
							}
						}
						addAllFilesInDirectoryToZip(new File(path), build, temp, replacedHostName, baseRepDir);
					}
				}
			}

			if (isAdhocActionSpecified) {
				List<String> btnList = collectAllDirList;
				Output.printTrace("collectalldirs : " + btnList, tracefac, 3);
				for (String dir : btnList) {
					if (new File(dir).exists()) {
						Output.printTrace("Adding all files from " + dir + " to zip...", tracefac, 3);
						BufferedWriter writerFiles = null;
						try {
							writerFiles = new BufferedWriter(new FileWriter(target+".txt", true));
							writerFiles.write("\n" + replacedHostName + File.separator + new File(dir).getAbsolutePath() + "\n");
							writerFiles.write("\n");
						} finally {
							if (null != writerFiles) {
								writerFiles.close();
							}
						}
						addAllFilesInDirectoryToZip(new File(dir), build, temp, replacedHostName, baseRepDir);
					}
				}
			}

			// Start identifying files in a separate thread
			diaglogs.writeLog("Starting Thread to identify stored files to collect", false);
			// The queue is bounded at 20000 entries, so the identifying thread blocks when this
			// consumer falls behind rather than holding every FileEntity in memory at once.
			LinkedBlockingQueue<FileEntity> queue = new LinkedBlockingQueue<FileEntity>(20000);
	
			Runnable r1 = new IdentifyFilesToCollect(queue, fromDate, toDate, dirsFilters, collectAllDirs, build, isManualCollection, temp, eventActionSpecified, filters, root);
			Thread t1 = new Thread(Thread.currentThread().getThreadGroup(), r1, "Identifyfiles_" + collectionId);
			t1.start();
	
			FileInputStream in = null;
			String filePathOfXML = tempDir + File.separator + GenerateUUID.getUUID();
			File inventoryXml = new File(filePathOfXML);
			String trimmedFileInZip = null;
			int trimmedFiles = 0;
			String prunedFileName = null;
			String acfsConsolidatedFile = null;
			int numberOfFiles = 0;
			long sizeOfFilesInRange = 0;
			long trimSavings = 0;
			Set<String> dirStructureEntries = new HashSet<String>();
			String fileInZip = null;
			FileInputStream anotherIn = null;
			
			Set<String> reInventoryDirs = new HashSet<String>();
			FileWriter inventoryFile = null;
			BufferedWriter writer = null;
			try {
				inventoryFile = new FileWriter(filePathOfXML);
				writer = new BufferedWriter(inventoryFile);
				writer.write("<files>" + "\n");
				String filesTZ = TimeZoneUtil.getCRSTimeZone();;  
				
				if ( filesTZ != null){ 
					writer.write( "<CRS_TZ>" + filesTZ + "</CRS_TZ>\n" );
				}
				if ( tzName != null ){ 
					writer.write( "<session_TZ>" + tzName + "</session_TZ>\n" );
				}
				writer.write( "<system_TZ>" + TimeZone.getDefault().getDisplayName() + "</system_TZ>\n" );
				FileEntity taskPop = null;
				//
				// Drain the queue until the identifying thread has finished
				//
				if (t1.isAlive()) {
					Output.printTrace("iidentifyFiles is Alive : ", tracefac, 3);
					// Printed once before draining, for tracing the state of the producer at the
					// start.
					Output.printTrace("Size of Queue : "+queue.size(), tracefac, 3);
				}
				// Loop ends only when the identifying thread has died and the queue is drained;
				// checking the queue alone would stop early while the producer is still filling
				// it, and checking the thread alone would drop entries queued just before it
				// exited.
				while (t1.isAlive() || !queue.isEmpty()) {
					try {
					    // Polling with a one second timeout instead of take() lets the loop
					    // re-check t1.isAlive(), so it cannot block forever once the producer has
					    // finished without enqueuing more.
					    taskPop = queue.poll(1, TimeUnit.SECONDS);
	
						// Entries whose recorded size is 0 are never written to the inventory xml,
						// counted or zipped.
						if (taskPop == null || (taskPop != null && taskPop.getFileSize()==0)) {
							continue; // could be ZERO length
						}
						boolean fileMatchesPattern = false;
						if (pattern!=null && pattern.size() > 0) {
							fileMatchesPattern = isFileMatchingPattern(taskPop);
						}
						// with a pattern given, skip files that do not match it
						if (pattern!=null && pattern.size() > 0  && !fileMatchesPattern ){
                                                     continue;
                                                }
                                                
						// The repository can close in the middle of a collection, so it is checked
						// for every file; on closure the partial zip and temp directory are
						// removed and a failure string is returned instead of an exception being
						// thrown.
						if (!RepositoryManager.getInstance().isRepositoryOpen()) {
							Output.print("Cannot complete diagcollection due to insufficient space in repository" );
							deleteIncompleteZip(temp, target);
							return "Failed Repository is full and closed in node " + myHostName;
						}
									
						// CRS file shorter on disk than inventoried: re-inventory its directory later
						if ((taskPop.getComponent().equalsIgnoreCase("CRS")) && (new File(taskPop.getFileName()).length() < taskPop.getFileSize())){
							reInventoryDirs.add(taskPop.getBaseDirectory());
							continue;
						}
						
						// record the file in the inventory xml
						String xml = taskPop.dumpXML();
						writer.write(xml);
						numberOfFiles++;
						sizeOfFilesInRange = sizeOfFilesInRange + taskPop.getFileSize();
						
						long start1 = System.currentTimeMillis() / 1000;
						Output.printTrace("Zipping File: " + taskPop.getFileName(), tracefac, 4);
						if ( (numberOfFiles % 100) == 0 ){ 
							diaglogs.writeLog(replacedHostName + ": Zipped "+ numberOfFiles+ " Files so Far",false ); 
						}
	
						boolean isAcfsConsolidationFile = isAcfsConsolidationFile(taskPop);
						boolean isExcessive = false;
						boolean isTrimmed = false;
						
						// ACFS consolidation files are never considered excessive, so they are
						// never trimmed.
						if (!isAcfsConsolidationFile){
							isExcessive = taskPop.isExcessive(fromDate, toDate);     
						}   
									
						anotherIn = null;
						boolean maskingDone = false;
						String maskedFileName = null;
						fileInZip = taskPop.getFileName();
										
						if (taskPop.fileExists()) {
							String filePathForZip = getFileName(taskPop.getFileName(),replacedHostName);
							// The comparison uses reference identity, so it only skips the file
							// when getFileName returns that very literal instance.
							if(filePathForZip != "DONOTCOLLECT"){
									
								// Trimming needs three things at once: the file exceeds the range,
								// trimming is globally on, and the caller asked for it.
								if(isExcessive && Global.isTrimmingOn() && trim){
									Output.printTrace("***File Is Excessive *** " + taskPop.getFileName() + " " + taskPop.getFileSize(), tracefac, 3);
									trimmedFiles++;
									FileEntity tFile = taskPop.createTrimmedFile(fromDate, toDate, trimmedFilesDir, isManualCollection);
									if ( tFile != null ) {
										trimmedFileInZip = tFile.getFileName();
										File tf = new File(trimmedFileInZip);
										// The trimmed copy replaces the original in the zip only
										// when it was actually created on disk; otherwise the full
										// file is zipped.
										if (tf.exists()) {
											isTrimmed = true;
											fileInZip = trimmedFileInZip;
											Output.printTrace("ISTRIMMED: " + isTrimmed + " FILEINZIP: "+ fileInZip, tracefac, 3);
										}
									}
								}
		
								if(isTrimmed) {
									diaglogs.writeLog("Trimming file : " + filePathForZip + " with original file size : " + numberFormat((long)taskPop.getFileSize(),0), false);
								}
		
								// splitZip is called before each new entry and again before the
								// trailing entries, so any rollover of the output stream happens
								// between entries, never inside one.
								splitZip();
								if(Global.maskingOn){
									maskedFileName = maskStringsInFile(fileInZip, baseRepDir);
									anotherIn = new FileInputStream(maskedFileName);
									maskingDone = true;
								} else 	{
									anotherIn = new FileInputStream(fileInZip);
								}
										
								dirStructureEntries.add(getFileName(taskPop.getBaseDirectory(), replacedHostName));
								if ( anotherIn != null ){
									// The file content is copied only when writeNextEntry reports
									// the entry was started, but closeEntry is still called below
									// either way.
									if ( writeNextEntry(taskPop, out, filePathForZip) )
										IOUtils.copy(anotherIn, out);
									// ACFS consolidation files are zipped as usual and also
									// appended to one consolidated trace; the zip path of the
									// first such file decides the directory the sorted
									// consolidated entry is placed under.
									if ( isAcfsConsolidationFile) {
										int i = filePathForZip.lastIndexOf(File.separator);
										if (acfsConsolidatedFile == null ) {
											acfsConsolidatedFile = baseRepDir + File.separator + "acfs_consolidated.trc";
											Output.printTrace("acfs_consolidated: "+ acfsConsolidatedFile, tracefac, 3);
										}	
										if (prunedFileName == null ){
											prunedFileName = filePathForZip.substring(0, i) + File.separator + "acfs_consolidated.trc";
											Output.printTrace("acfs_prunedFileName: "+ prunedFileName, tracefac, 3);
										}
										if ( acfsConsolidatedFile != null ){
											// When masking is on, the masked copy is what gets
											// appended, so the consolidated trace never holds
											// unmasked text from files that were zipped masked.
											if (maskingDone){
												appendAcfsLog(acfsConsolidatedFile, maskedFileName);
											} else {
												appendAcfsLog(acfsConsolidatedFile, taskPop.getFileName());
											}
										}                               
									}
									// Trim savings are the original on-disk length minus the
									// trimmed length; for example a 50000000 byte file trimmed to
									// 2000000 bytes adds 48000000. The trimmed copy is deleted
									// right after, so trimmedFiles holds at most one file at a
									// time.
									if ( trimmedFileInZip != null ) {
										File f1 = new File(trimmedFileInZip);
										// The original length is read from disk here, not from the
										// inventoried size, so it can differ from the figure added
										// to sizeOfFilesInRange.
										trimSavings = trimSavings + (new File(taskPop.getFileName()).length() - f1.length());
										f1.delete();
										trimmedFileInZip = null;
									}
		
									out.closeEntry();
									try {
										if ( anotherIn != null ) anotherIn.close();
									} catch (IOException e) {
									}
								}
							}
						}
	
						long end1 = System.currentTimeMillis() / 1000;
						Output.printTrace("Time taken to zip in seconds : " + (end1 - start1), tracefac, 4);
						
						// collect the matching .trm file of a .trc file when enabled
						if(Global.collectTrm && FilenameUtils.getExtension(taskPop.getFileName()).equalsIgnoreCase("trc")){
							// Every ".trc" in the path is replaced, not just the extension, so a
							// directory name holding ".trc" also changes in the derived .trm path.
							String trmFileName = taskPop.getFileName().replace(".trc",".trm");
							File trmFile = new File(trmFileName);
							if (trmFile.exists()) {
								writeToZip(trmFileName, baseRepDir);
							}
						} 						
	                    } catch (ZipException zipEx ) {
						    if (anotherIn != null) {
						        anotherIn.close();
						    }
						    Output.printTrace("ZipException: " +zipEx.getMessage() + " Failed to zip file: " + taskPop.getFileName(), tracefac, 3);
					    } catch (InterruptedException e) {
							if (anotherIn!=null) anotherIn.close();
							Output.printTrace("Collection Interrupted...", tracefac, 1);
							throw e;
						} catch (Exception e) {
							if (anotherIn!=null) anotherIn.close();
							Output.printTrace("Exception: " +e.getMessage() + " Failed to zip file: " + taskPop.getFileName(), tracefac, 3);
						}
					}

					if (reInventoryDirs.size() > 0){
						for(String dirPath: reInventoryDirs) {
							Output.printTrace("reInventoryDirs dirPath: " + dirPath, tracefac, 3);
							TFAInventoryManager dInventory = new TFAInventoryManager();
							IOFileFilter engineFilter = dInventory.inventoryByDirectory(dirPath, true);
							Iterator<File> it = FileUtils.iterateFiles(new File(dirPath), engineFilter, TrueFileFilter.INSTANCE); 
										
							while( it.hasNext() ){ 
								try{
									File thisFile = it.next();
									FileEntityDA fdao = new FileEntityDA();
									FileEntity fileE = fdao.pIdx.get(thisFile.getAbsolutePath());
									// Files under a re-inventoried directory are looked up in the
									// file index by absolute path; a path missing from the index
									// lands in the generic catch below and is skipped.
									if (fileE.doesFileContainDates(fromDate, toDate)) {
										fileInZip = fileE.getFileName();
										Output.printTrace("Collecting file: " + fileInZip, tracefac, 3);
													
										String xml = fileE.dumpXML();
										writer.write(xml);
										writeToZip(fileInZip, baseRepDir);
									} 
								} catch (ZipException zipEx ) {
									if (anotherIn != null) 				{
										anotherIn.close();
									}
									Output.printTrace("ZipException: " +zipEx.getMessage() + " Failed to zip file: " + fileInZip, tracefac, 3);
								}catch (Exception e) {
									if (anotherIn!=null) anotherIn.close();
									e.printStackTrace();
								}
							}
						}
					}
	
					// The closing tag must be written and the writer closed before the inventory
					// file is read back into the zip, otherwise buffered content would be missing
					// from the entry.
					writer.write("</files>");
					writer.close();
					inventoryFile.close();
					splitZip();
					if ( acfsConsolidatedFile != null ){
						if ( new File(acfsConsolidatedFile).exists() ) {
							if ( prunedFileName != null ){
								// The consolidated ACFS entry is opened before sorting; if the
								// sorted file is not produced, this entry is left open with no
								// content.
								out.putNextEntry(new ZipEntry(prunedFileName));								
								String sortedConsolidateAcfsLog = baseRepDir + File.separator + "acfs_sorted.trc";
								sortAcfs(acfsConsolidatedFile, sortedConsolidateAcfsLog);
								if ( new File(sortedConsolidateAcfsLog).exists() ){
									FileInputStream sortedIn = new FileInputStream(sortedConsolidateAcfsLog);
									IOUtils.copy(sortedIn, out);
									out.closeEntry();
									sortedIn.close();
								}
							}
						}
					}

					Files.walk(otherFilesDir.toPath()).filter(p -> p.toFile().isFile()).map(p -> p.toString()).forEach(otherFileName -> {
						try {
							
							// Stripping otherFilesPath makes entries from the others directory
							// appear at paths relative to it rather than under the temp directory.
							String filePathForZip = getFileName(otherFileName, replacedHostName).replace(otherFilesPath, "");
							Output.printTrace("Adding file from other dir to zip - " + filePathForZip, 3);
							out.putNextEntry(new ZipEntry(filePathForZip));
							FileInputStream inStream = new FileInputStream(otherFileName);
							IOUtils.copy(inStream, out);
							out.closeEntry();
							inStream.close();
						}
						catch(Exception e) {
							Output.printTrace("Failed to add other file to collection zip - " + otherFileName, 1);
						}

					});
					
					// Collect all files of the directories marked for full collection whose component was requested
					if(Global.isCollectAllDirsByFile()) {
						for(CollectAllDirectoryByFile colAllDirByFile:CollectAllDirectories.getInstance().getExclusionDirectories()) {
							// Component names are matched in lower case against the filter map
							// keys, so the keys must be lower case for a match.
							if(dirsFilters.containsKey(colAllDirByFile.getComponent().toLowerCase())) {
								Output.printTrace("Collecting all files from directory: " + colAllDirByFile.getDirectory() + " with component: "+colAllDirByFile.getComponent() , tracefac, 3);
								addNoExclusionsDirectoryToZip(colAllDirByFile, build, temp, replacedHostName, baseRepDir, root);
							}
						}
					}
					
					if ( Global.maskingOn ) {
						String maskedInventoryFileName = maskStringsInFile(filePathOfXML, baseRepDir);
						in = new FileInputStream(maskedInventoryFileName);
					} else {
						in = new FileInputStream(filePathOfXML);
					}
										
					// The inventory xml is always added after every collected file, so it lists
					// everything gathered by the loop, including re-inventoried files.
					out.putNextEntry(new ZipEntry(replacedHostName + ".zip" + "_inventory.xml"));
					IOUtils.copy(in, out);
					out.closeEntry();
					
					in.close();
					inventoryXml.delete();				
	
					// On a closed repository the zip is deleted instead of finalised, even though
					// all files were already written.
					if (RepositoryManager.getInstance().isRepositoryOpen()) {
						BufferedWriter writerFiles = new BufferedWriter(new FileWriter(targetName+".txt", true));
						writerFiles.write("\nDirectory Structure in zip file : \n");
						writerFiles.write(replacedHostName + File.separator + "\n");
						for (String dirName : dirStructureEntries) {
							writerFiles.write(dirName + "\n");
						}
	
						writerFiles.write("\nTo check full contents of the zip file, Please run \"unzip -l <zipfile>\"");
						writerFiles.close();
								
						if (dirsFilters!=null && dirsFilters.size()> 0) {
							Output.printTrace("Adding ADR incident files to zip ", tracefac, 3);
							diaglogs.writeLog("Collecting ADR incident files...", true);					
							addAdrIncidentFilesToZip(dirsFilters, fromDate, toDate, replacedHostName, baseRepDir);
						}

						Output.printTrace("Adding zip info file to " + targetName, tracefac, 3);
						addZipInfoFileToZip(targetName);
						
						Output.printTrace("Adding TFA dummy file to zip " + targetName, tracefac, 3);
						String dummyFileName = tempDir + File.separator + "TFA.txt";
						File dummyFile = new File(dummyFileName);
						// TFA.txt is written, zipped and removed here; if one already exists in
						// the temp directory it is not added and a warning is logged.
						if(!dummyFile.exists()) {
							BufferedWriter dummyWriter = new BufferedWriter(new FileWriter(dummyFileName));
							dummyWriter.write("This is a TFA collection.\n");
							dummyWriter.close();
							addTFADummyFileToZip(dummyFileName);
							dummyFile.delete();
						} else {
							Output.printTrace("TFA.txt already exists in " + tempDir, 1);
							diaglogs.writeLog("WARNING : TFA.txt already exists", true);
						}
								
						if(collectExtra) {
							Output.printTrace("Checking if extra files is collected or not : " + extraFilesCollected, tracefac, 3);
							if(!extraFilesCollected) {
								diaglogs.writeLog("Waiting for collection of additional diagnostic information", false);
							}
							// This waits without limit on a flag set outside this method by the
							// extra-files thread; if that thread never sets it, the collection
							// hangs here.
							while(!extraFilesCollected) {
								Output.printTrace("Collection of additional diagnostic information is not completed...sleeping for 5 seconds", tracefac, 3);
								Thread.sleep(5000);
							}
							Output.printTrace("Collection of additional diagnostic information is completed...", tracefac, 3);

							Output.printTrace("Adding additional diagnostic information to zip...", tracefac, 3);
							
							if (!RepositoryManager.getInstance().isRepositoryOpen()) {
								Output.print("Could not collect extra files due to insufficient space in repository");
								deleteIncompleteZip(temp, targetName);
								return "Failed Repository is full and closed in node " + myHostName;
							}
							addExtraFilesToZip(tempDir, replacedHostName);
						}
								
						diaglogs.writeLog("Completed Zipping of all files", false);
						
						diaglogs.writeLog("Finalizing the Collection Zip File", false);
						// The zip must be closed before addZipSize, so the measured size includes
						// the central directory.
						out.close();
						diaglogs.writeLog("Finished Finalizing the Collection Zip File", false);
						
						diaglogs.writeLog("Total Number of Files checked : " + FileList.fileCount, false);
						diaglogs.writeLog("Total Size of all Files Checked : " + numberFormat(FileList.totalFileSize,0),false);
						diaglogs.writeLog("Number of files containing required range : " + numberOfFiles, false);
						diaglogs.writeLog("Total Size of Files containing required range : " + numberFormat(sizeOfFilesInRange,0), false);
						diaglogs.writeLog("Number of files trimmed : " + trimmedFiles, false);
                                                
						addZipSize();
                                                
						Output.printTrace("Total Size of data prior to zip : " + totalSizeOfFilesBeforeZip,tracefac, 3);
						Output.printTrace("Zip file size : " + zipFileSize, tracefac, 3);
						Long timeTaken = (System.currentTimeMillis() / 1000) - start; 
						Output.printTrace("Total time taken : " + timeTaken, tracefac, 3);
						diaglogs.writeLog("Total Size of data prior to zip : " +	numberFormat(totalSizeOfFilesBeforeZip,0), false);
						
						diaglogs.writeLog("Saved " + numberFormat(trimSavings,0) + " by trimming files", false);
								
						String finalFilesize = numberFormat(zipFileSize,0);
						diaglogs.writeLog("Zip file size : " +  finalFilesize , false);
						timeTaken = (System.currentTimeMillis() / 1000) - start;
						diaglogs.writeLog("Total time taken : " + timeTaken + "s", false);
						diaglogs.writeLog("Completed Local Collection", true);
						localSummary = finalFilesize+"!"+timeTaken+"s";
						
						if (remoteMonitor) {
							String str = "Zip file size " + finalFilesize;
							String msg = myHostName + ":remotediagmonitor:" + collectionId + ":" + str;
							sendRequestToMaster(msg, masterRequestId);

							str = "Total time taken " + timeTaken + "s";
							msg = myHostName + ":remotediagmonitor:" + collectionId + ":" + str;
							sendRequestToMaster(msg, masterRequestId);
						}
								
						collEntity.setFilesInRange(numberOfFiles);
						// Sizes are stored in units of 1000 bytes with integer division, so 1999
						// bytes becomes 1.
						collEntity.setSizeOfFilesInRange((long)sizeOfFilesInRange/1000);
						collEntity.setNumTrimmedFiles((int)trimmedFiles);
						collEntity.setTrimSavings((long)trimSavings/1000);
										
						// Extra size is what was zipped beyond the trimmed in-range data; for
						// example 80000000 total minus (60000000 minus 10000000) gives 30000000.
						long sizeOfExtra = totalSizeOfFilesBeforeZip - (sizeOfFilesInRange - trimSavings);					
						collEntity.setSizeOfExtraFiles((long)sizeOfExtra/1000);
						
						collEntity.setSizeOfFilesBeforeZip((long)totalSizeOfFilesBeforeZip/1000);
						collEntity.setZipFileSize((long)zipFileSize/1000);
						collEntity.setCollectionTime((long)timeTaken);
						collEntity.store();
						     
						try{
							diaglogs.writeLog("Cleaning up temporary files", false);
							Output.printTrace("Deleting temp files and Directory...", tracefac, 3);
							FileUtils.deleteDirectory(temp);
							diaglogs.writeLog("Finished Cleaning up temporary files", false);
							// A failure to delete the temp directory does not fail the collection;
							// SUCCESS is returned in both cases.
							return "SUCCESS";
						} catch (IOException ex) {
							Output.print("Failure deleting temp directory.");
							return "SUCCESS";
						}				
					} else {
						Output.print("Cannot complete diagcollection due to insufficient space in repository");
						deleteIncompleteZip(temp, targetName);
						return "Failed Repository is full and closed in node " + myHostName;
					}				
				} catch(InterruptedException e){
					throw e;
				} catch(IOException e){
					throw e;
				} catch(Exception e){
					throw e;
				} finally {
					// Streams are closed here as well as on the normal path, so exceptions thrown
					// mid-way still release file handles.
					if (null != in) in.close();
					if (null != anotherIn) anotherIn.close();
					if (null != inventoryFile) inventoryFile.close();
					if (null != writer) writer.close();
				}
		} catch(InterruptedException e){
			Output.print("Cannot complete diagcollection due to interruption." );
			// Every failure path removes the partial zip and temp directory; only an interruption
			// is rethrown, other errors turn into a failure string.
			deleteIncompleteZip(temp, targetName);
			throw e;
		} catch(IOException e){
			Output.print("Cannot complete diagcollection due to IOException in execution of Thread. " + e.getMessage());
			deleteIncompleteZip(temp, targetName);
			return "Failed IOException in Execution";
		} catch(Exception e){
			e.printStackTrace();
			Output.print("Cannot complete diagcollection due to exception in execution of Thread. " + e.getMessage());
			deleteIncompleteZip(temp, targetName);
			return "Failed Exception in Execution";
		}
	}
}
