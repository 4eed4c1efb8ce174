/*
 * Builds and refreshes an inventory of log and trace files held in Berkeley DB Java Edition
 * stores. run() first checks this request against the per-host InventoryRun record, then picks the
 * directories to scan: an explicit list, the directories recorded for the requested components, or
 * every mapped directory. It drops nested directories and sends each remaining one either to a
 * single-threaded filtered walk (filterAndProcess, then processDirectory, then
 * processSpecialFiles) or to a bounded pool of FileProcessorThread workers fed from a generated
 * file list. Each file becomes a FileEntity that is typed, optionally sampled for its first and
 * last timestamps, and stored, and files that are tailed in real time also get a ScanFileEntity.
 * The keeprunning flag, the worker completion queue and isNewAlertLog are shared between the
 * manager and its worker threads, and a finished run queues a DumpInventoryXMLThread that writes
 * the store to XML, one dump at a time.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.ThreadInterruptedException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityIndex;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.IgnoreExtensions;
import oracle.rat.tfa.singletons.IgnoreFilesList;
import oracle.rat.tfa.singletons.MatchFileTypes;
import oracle.rat.tfa.singletons.SpecialFilePatterns;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RegexFilter;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.Utilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.CanReadFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class TFAInventoryManager implements Runnable{
	
	/**
	 * The action that requested this run. run() reads its arguments and client name and records
	 * RUNNING, COMPLETED or failed status on it, so it must be set before run() is called.
	 */
	private Action callingAction = null;
	/**
	 * When non-null, run() inventories only these paths through inventoryByDirectory instead of
	 * looking up directories by component or by mapping.
	 */
	private Set<String> dirList = null;

	/**
	 * Cleared from another thread: run() stops an earlier manager through
	 * Global.inventoryManagerThread. processDirectory, processSpecialFiles and run() check it
	 * between files and directories and return early, which is why it is volatile.
	 */
	public volatile boolean keeprunning = true;
	/**
	 * Set to true whenever a ScanFileEntity is newly stored for a real-time-tailed file, by this
	 * thread or by any FileProcessorThread. At the end of run() it triggers a startrtscan action
	 * and is then reset.
	 */
	private boolean isNewAlertLog = false;
	
    /**
     * Trace facility tag passed to Output.printTrace for most of this class's messages.
     */
    private String tracefac = "INVENTORY";
	/**
	 * Shared by all managers. A capacity of 2 allows one dump running at the head and one waiting
	 * behind it; run() skips starting a dump when offer() finds the queue full.
	 */
	public static LinkedBlockingQueue<DumpInventoryXMLThread> dumpXmlQueue = new LinkedBlockingQueue<DumpInventoryXMLThread>(2);
	/**
	 * Converts epoch milliseconds to whole minutes when computing how far back the parallel file
	 * list should look.
	 */
	public static final long MINUTE_MILLIS = (60 * 1000);


	

	
	public TFAInventoryManager(){
		super();
	}
	
	/**
	 * Used by main(). dirList stays null, so run() would choose the directories itself.
	 */
	public TFAInventoryManager(Action p_callingAction){
		callingAction = p_callingAction;
	}
	

	/**
	 * With a non-null list, run() inventories just these paths and their mapped subdirectories.
	 */
	public TFAInventoryManager(Action p_callingAction, Set<String> p_dirList){
		callingAction = p_callingAction;
		dirList = p_dirList;
	}
	
	/**
	 * Builds a new SimpleDateFormat on every call, because that class is not thread-safe. Only
	 * main() uses the result, for its closing log line.
	 */
	private static String getDateTime(){
		java.text.DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		java.util.Date date = new java.util.Date();
		String returnString = dateFormat.format(date);
		return returnString;
	}
	
	
	/**
	 * Inventories every file under dirName with no filtering, and only main() calls it. Each file
	 * is looked up by absolute path, then created or refreshed, typed, sampled when sampling is
	 * enabled, and stored whether or not it has a base directory. Special files get their times
	 * from their names instead of from sampling.
	 */
	private void processDir(String dirName) {
		boolean processArchives = true;

		long startTime = System.currentTimeMillis();
		// Indexes the configured file types by name, so that an entity's type name resolves to its
		// inventory action with a single lookup.
		Vector<FileType> allFileTypes = MatchFileTypes.getInstance().getFileTypes();
		Map <String, FileType> fileTypesMap = new HashMap<String, FileType>();
		for(FileType fileType : allFileTypes) {
			fileTypesMap.put(fileType.getName(), fileType);
		}
		
		// Accepts every name, so no file under dirName is excluded at this stage.
		FilenameFilter  nf = new FilenameFilter(){
			public boolean accept(File dir, String name){
				return true;
			}
		};		
		
		long st = System.currentTimeMillis();
		Collection<File> files = FileList.listFiles(new File(dirName), nf, true); 
		long en = System.currentTimeMillis();
		Output.print("Time taken to list files in milliseconds : " + (en - st ) + " for : " + dirName );
				
		Output.printTrace("Got list of files to process : " + files.size(), tracefac, 3);

		FileEntity entity = null;

		for (File aFile: files) {
					
			st = System.currentTimeMillis();
			long entityStart = st;
			// Uses a fresh FileEntityDA for each file. A null result means the file is not yet in
			// the store.
			entity = new FileEntityDA().pIdx.get(aFile.getAbsolutePath());
			en = System.currentTimeMillis();
			Output.print("Time taken to look up entity in milliseconds : " + (en - st ) + " for : " + aFile.getAbsolutePath() );
										
			// Checked after the lookup, so an interrupt leaves this directory without creating or
			// storing the current file.
			if (Thread.currentThread().isInterrupted()) {
				Output.printTrace("InventoryThread interrupted while iterating files.",  1);
				return;
			}

			if(entity == null) {
				Output.printTrace("Adding new file to TFA: " + aFile.getAbsolutePath(),  tracefac, 3);
				entity = new FileEntity(aFile);
			}
			else { 
				Output.printTrace("Updating file in TFA: " + aFile.getAbsolutePath(),  tracefac, 3);
				entity.updateFromFile(aFile);
			}

			st = System.currentTimeMillis();
			// The type is resolved only once; an entity that already has a type keeps it across
			// updates.
			if(entity.getType()==null) {
				entity.setFileType();
			}		
			en = System.currentTimeMillis();
			Output.print("Time taken to set file type in milliseconds : " + (en - st ) + " for : " + aFile.getAbsolutePath() );
			
			/*sampling for all files will only happen if their fileType has InventoryAction as 'SAMPLE' */
			if(entity.getType()!=null && processArchives && Properties.samplingEnabled) {
				// needsSampling is set only when the type's inventory action is SAMPLE, ignoring
				// case. The line count below is refreshed for every typed file either way.
				boolean needsSampling = false;
				FileType fileType = fileTypesMap.get(entity.getType());
				if(fileType.getInventoryAction() != null && fileType.getInventoryAction().equalsIgnoreCase("SAMPLE")) {
					needsSampling = true;
				}
				try {
					// Counts lines on every pass, unlike processDirectory, which reuses a stored
					// non-zero count.
					entity.setNumberOfLines(FileList.countLines(aFile.getPath()));
				} catch (IOException ioe) {
					Output.printTrace("Cannot count lines for file " + aFile.getPath(),  1);
					ioe.printStackTrace();
				}
			
				// isSpecialFile is given the bare file name in this path.
				boolean isSpecial = isSpecialFile(entity.getFileName());
				// Special files are never sampled; their times come from the file name further
				// down.
				if(needsSampling && !isSpecial) {
					Output.printTrace("Sampling file : " + entity.getFileName(),  tracefac, 3);
				
					st = System.currentTimeMillis();
					// false asks for the normal search. The call with true below is the
					// brute-force retry, made only when a date pattern is known.
					entity.lookForFirstTimestamp(false);
					en = System.currentTimeMillis();
					long firstTimestampMillis = en - st;
				
					Output.printTrace("Done looking for first timestamp : " + entity.getFirstTime(), tracefac, 3);
				
					if((entity.getFirstTime() == null) && entity.getDatePattern() != null){
						LogFile.writeLog("Could not find first time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern());
						//try by brute force
						entity.lookForFirstTimestamp(true);					
					}
					// The last timestamp is searched for only once a first timestamp exists.
					if(entity.getFirstTime() != null) {
					
						Output.printTrace("Started looking for lastTimestamp : " + System.currentTimeMillis()/1000, tracefac, 3);
					
						st = System.currentTimeMillis();
						entity.setLastTimestamp(false);
						en = System.currentTimeMillis();
					
						Output.printTrace("Done looking for lastTimestamp : " + entity.getLastTime() + " " + System.currentTimeMillis()/1000, tracefac, 3);
						
						if((entity.getLastTime() == null) && entity.getDatePattern() != null){
							LogFile.writeLog("Could not find last time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern());
							//try by brute force
							entity.setLastTimestamp(true);					
						}

						// en - st still measures only the first, non-brute-force last-timestamp
						// search.
						LogFile.writeLog("Time taken to get firstTimestamp in milliseconds : " + firstTimestampMillis + " Time taken to get lastTimestamp in milliseconds : " + (en - st) 
								+ " for file : " + entity.getFileName());
					}
					else{
						LogFile.writeLog("Could not find first time stamp for " + entity.getFileName() + " after bruteforce");
					}					
				}
				if(isSpecial){
					//extract dates from file name
					String fileName = entity.getFileName();
					Output.printTrace("Found special file : " + fileName, tracefac, 3);
					try{
						// Takes the text between the last underscore and the last ".dat", which
						// suits a name ending in _yy.MM.dd.HHmm.dat. A name missing either marker
						// yields bad indices and an exception, which the outer catch logs.
						String dateStr = fileName.substring(fileName.lastIndexOf("_")+1, fileName.lastIndexOf(".dat"));
						SimpleDateFormat formatter = new SimpleDateFormat("yy.MM.dd.HHmm");
						Date firstTime = null;
						try {
							firstTime = formatter.parse(dateStr);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// firstTime stays null if parsing failed. Calendar.setTime then throws and
						// the outer catch logs it, so no last time is set from this block.
						entity.setFirstTimestamp(firstTime);
						Calendar ca = Calendar.getInstance();
						ca.setTime(firstTime);
						// The file is taken to cover one hour: its last time is its first time
						// plus one hour.
						ca.add(Calendar.HOUR_OF_DAY, 1);
						entity.setLastTimestamp(ca.getTime());
						Output.printTrace("First timestamp : " + entity.getFirstTime(), tracefac, 3);
						Output.printTrace("Last timestamp : " + entity.getLastTime(), tracefac, 3);
					}catch(Exception e){
						Output.printTrace("Exception in getting dates from special file: " + fileName, tracefac, 3);
					}
				}
				Output.printTrace ("Storing Entity: " + entity.getFileName(), tracefac, 3);
			}	
			st = System.currentTimeMillis();
			// Stored even when the type is still null or no timestamps were found.
			entity.store();
			en = System.currentTimeMillis();
			Output.printTrace("Time taken to store file entity in milliseconds : " + (en - st ) + " for : " + aFile.getAbsolutePath(), tracefac, 3 );
			
			en = System.currentTimeMillis();
			Output.printTrace("Time taken to process entity in milliseconds : " + (en - entityStart ) + " for : " + aFile.getAbsolutePath(), tracefac, 3 );
						
		}
		long endTime = System.currentTimeMillis();
		Output.printTrace("Time taken to process directory in seconds : " + (endTime - startTime)/1000 + " for : " + dirName, tracefac, 3);
	}
	

    
	
	/**
	 * Walks dirName recursively, offering only files that pass filter and entering only
	 * directories that dirFilter accepts, and inventories each file. Existing entities are
	 * refreshed from the current file-type settings and from the file; new ones must pass size and
	 * text checks. Typed entities may be sampled for timestamps, and an entity is stored only when
	 * it has a base directory. Special files, which the filter excludes, are handled afterwards by
	 * processSpecialFiles. An IllegalArgumentException is logged; any other exception is printed
	 * and swallowed, so the caller sees a normal return.
	 */
	private void processDirectory(String dirName, IOFileFilter filter, Boolean noExclusions) throws ThreadInterruptedException {
		long startTime = System.currentTimeMillis();
		boolean processArchives = true;
		Vector<FileType> allFileTypes = MatchFileTypes.getInstance().getFileTypes();
		Map <String, FileType> fileTypesMap = new HashMap<String, FileType>();
		for(FileType fileType : allFileTypes) {
			fileTypesMap.put(fileType.getName(), fileType);
		}
		
		// Checked before the walk, so a stopped run does not list the directory at all.
		if (!keeprunning){
			Output.printTrace("keeprunning is false, return from processDirectory", tracefac, 3);
			return;
		}
		
		FileEntity entity = null;
		
		try{
			long st = System.currentTimeMillis();
			Iterator iter = FileUtils.iterateFiles(new File(dirName), filter, dirFilter);
			long en = System.currentTimeMillis();
			Output.printTrace("Time taken to get list of files in milliseconds : " + (en - st) + " for : " + dirName, 3);
			while (iter.hasNext()) {
				boolean isNewEntity = false;
				if (!keeprunning){
					Output.printTrace("keeprunning is false, return from processDirectory", tracefac, 3);
					return;
				}
				File aFile = (File)iter.next();
				
				//Do not add files matching core_.*_stack
				if(aFile.getName().matches("core_.*_stack")) {
					// Names that match core_.*_stack as a whole are skipped before any store
					// lookup.
					Output.printTrace("Ignoring TFA Stack File : " + aFile.getAbsolutePath(),  tracefac, 3);
					continue;
				}
				
				Output.printTrace("Looking up file in BDb : " + aFile.getAbsolutePath(),  tracefac, 3);
				st = System.currentTimeMillis();
				entity = new FileEntityDA().pIdx.get(aFile.getAbsolutePath());
				en = System.currentTimeMillis();
				Output.printTrace("Time taken to look up file in bdb in milliseconds : " + (en - st ) + " for : " + aFile.getAbsolutePath(), tracefac, 4 );
				
				// Created for each file. It is used both for existing entities here and after new
				// entities are stored below.
				ScanFileEntityDA scanDA = new ScanFileEntityDA();
				ScanFileEntity scanEntity = null;
				
				// For an existing entity: skip it when its stored size is zero (checked before
				// updateFromFile refreshes the size), register it for real-time scanning if
				// needed, and refresh its per-type settings.
				if(entity != null ) {
					//don't process if file size is 0
					if(entity.getFileSize() == 0)
						continue;
					
					// A real-time-tailed file with no ScanFileEntity under its name gets one. This
					// also marks the run as having a new alert log, which drives the scanner
					// restart at the end of run().
					if(entity.isRealTimeTail() && null == scanDA.pIdx.get(entity.getFileName())) {
						//If entity exists, but not present in scan file store
						scanEntity = new ScanFileEntity(entity.getFileName());
						scanEntity.store(scanDA);
						isNewAlertLog = true;
					}
					
					if(entity.getType() != null){ //Update if type is not NULL from file_type_patterns.xml
						//Refresh use_df_only and keep_header_lines from the current file type
						FileType currentFileType = fileTypesMap.get(entity.getType());
						if (currentFileType != null){
							entity.setUseDfOnly(currentFileType.isUseDfOnly()); 
							entity.setKeepHeaderLines(currentFileType.getKeepHeaderLines()); 
							Output.printTrace("Set New Attributes : " + entity.getFileName() + " use_df_only: "+ entity.isUseDfOnly() + " keep_header_lines: " + entity.getKeepHeaderLines(),
								tracefac, 3);
							if (entity.getDatePattern() != null) {
								// A stored date pattern is dropped only when the type lists
								// patterns and this pattern is not among them. The entity then no
								// longer carries a pattern that its type does not list.
								if ((currentFileType.getDatePatterns().size() > 0) && (!currentFileType.getDatePatterns().contains(entity.getDatePattern()))){
									Output.printTrace("Old datepattern : " + entity.getFileName() + entity.getDatePattern(), tracefac, 3);
									entity.setDatePattern(null);
									Output.printTrace("Set New datepattern : " + entity.getFileName() + null, tracefac, 3);
								}
							}
						}
					}else{ //If type is null, mark the component as NULL
						// Entities without a type are tagged with the literal component "NULL".
						entity.setComponent("NULL");
					}
					//refresh the existing entity from the file
					Output.printTrace("Updating file in TFA: " + aFile.getAbsolutePath(),  tracefac, 3);
					// The refresh from the file comes after the settings above, so the stored
					// record reflects both.
					entity.updateFromFile(aFile);
				}
				
				// Set for files whose timestamps are not searched by reading lines: .trc.gz,
				// .evtx, and non-ASCII files admitted under noExclusions. Such files skip both
				// line counting and sampling.
				boolean cannotDoBruteForce = false;
				if(entity==null) {
					
					// New-file checks: files that are gone or empty are skipped without an entity
					// being created.
					if(!aFile.exists())
						continue; //file has gone away
					if(aFile.length() == 0) {
						continue;
					}
					// These two suffixes skip the ASCII test and are always admitted, but they are
					// marked so that they are not sampled.
					if(aFile.getName().endsWith(".trc.gz") || aFile.getName().endsWith(".evtx")) {
						cannotDoBruteForce = true;
					}
					else if(!aFile.getName().endsWith(".trc") && !aFile.getName().endsWith(".log") && !aFile.getName().endsWith(".trm")
						&& !aFile.getName().endsWith(".trw")){ 
						// Files ending in .trc, .log, .trm or .trw are taken as text. All others
						// are read by FileHelper.isAsciiText, and an IOException from that test
						// skips the file.
						try{
							boolean testAscii = FileHelper.isAsciiText(aFile.getAbsolutePath());
							if(!testAscii){
								//non-ASCII files are only kept when the directory collection policy is noexclusions
								if(noExclusions) {
									cannotDoBruteForce = true;
									LogFile.writeLog("This file failed ASCII test : " + aFile.getAbsolutePath() +
											" but will be inventoried because the collection policy of its parent directory is set to noexclusions");
								} else {
									continue;
								}
							}
						}catch(IOException ioe){
							ioe.printStackTrace();
							continue;
						}
					}
					Output.printTrace("Adding new file to TFA: " + aFile.getAbsolutePath(),  tracefac, 3);
					entity = new FileEntity(aFile);
					isNewEntity = true;
				}
				
				// Checked here, after the new-entity checks and before the costlier typing and
				// sampling steps.
				if (Thread.currentThread().isInterrupted()) {
					Output.printTrace("InventoryThread interrupted while iterating files.",  1);
					return;
				}
				
				st = System.currentTimeMillis();
				if(entity.getType()==null) {
					entity.setFileType();
				}
				en = System.currentTimeMillis();
				Output.printTrace("Time taken to set file type in milliseconds : " + (en - st ) + " for : " + aFile.getAbsolutePath(), tracefac, 4 );
				
				Output.printTrace("Done Setting file type for entry : " + aFile.getAbsolutePath(), tracefac, 3);

				boolean needsSampling = false;
				
				// Cleared when the line count is -1, which this method treats as unfit for
				// sampling.
				boolean fileWorthSampling = true;
				/*sampling for all files will only happen if their fileType has InventoryAction as 'SAMPLE' */
				if (entity.getType() != null && processArchives) {
						
					// With sampling disabled, typed entities are stored without line counts and
					// without timestamps beyond what the constructor or updateFromFile set.
					if (Properties.samplingEnabled) {
						FileType fileType = fileTypesMap.get(entity.getType());
						if (fileType != null && fileType.getInventoryAction() != null && fileType.getInventoryAction().equalsIgnoreCase("SAMPLE")) {
							needsSampling = true;
						}
						try {
							if(!cannotDoBruteForce) {
								//this one is a little performance expensive, so better to do this once and then store the number of lines in the object itself 
								int nLines = entity.getNumberOfLines(); //we get nLines from fileEntity in BDB
								// A stored count of 0 means the file has not been counted yet. The
								// file is then read once and the count is kept on the entity for
								// later runs.
								if (nLines==0) {
									nLines = FileList.countLines(aFile.getPath());
									entity.setNumberOfLines(nLines);
								}
								if(nLines == -1){
									LogFile.writeLog("File " + entity.getFileName() + " is not fit for sampling");
									fileWorthSampling = false;
								}							
							}
						} catch (IOException ioe) {
							Output.printTrace("Cannot count lines for file " + aFile.getPath(), 1);
							ioe.printStackTrace();
						}
					
						if (needsSampling && fileWorthSampling && !cannotDoBruteForce) {
							Output.printTrace("Sampling file : " + entity.getFileName(), tracefac, 3);
							
							st = System.currentTimeMillis();
							entity.lookForFirstTimestamp(false);
							en = System.currentTimeMillis();
							long firstTimestampMillis = en - st;
						
							Output.printTrace("Done looking for first timestamp : " + entity.getFirstTime(), tracefac, 3);
					
							// The brute-force retry (argument true) is made only when a date
							// pattern is set and use_df_only is off.
							if((entity.getFirstTime() == null) && (entity.getDatePattern() != null) && (!entity.isUseDfOnly())){
								LogFile.writeLog("Could not find first time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern());
							//try by brute force
								entity.lookForFirstTimestamp(true);					
							}
							//First time is null and use_df_only is set, so no brute-force search is done
							if((entity.getFirstTime() == null) && entity.isUseDfOnly() && (entity.getDatePattern() != null)){
								LogFile.writeLog("Could not find first time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern() +
										"in file_type_patterns");
								LogFile.writeLog("use_df_only is set to true and hence will not set first time stamp");								
							}
							// The last-timestamp search runs only after a first timestamp was
							// found. Its brute-force retry follows the same date-pattern and
							// use_df_only rules as the first search.
							if(entity.getFirstTime() != null) {
					
								Output.printTrace("Started looking for lastTimestamp : " + System.currentTimeMillis()/1000, tracefac, 3);
					
								st = System.currentTimeMillis();
								entity.setLastTimestamp(false);
								en = System.currentTimeMillis();
					
								Output.printTrace("Done looking for lastTimestamp : " + entity.getLastTime() + " " + System.currentTimeMillis() / 1000, tracefac, 3);
								
								if((entity.getLastTime() == null) && (entity.getDatePattern() != null) && (!entity.isUseDfOnly())){
									LogFile.writeLog("Could not find last time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern());
									//try by brute force
								entity.setLastTimestamp(true);					
								}
								Output.printTrace("Time taken to get firstTimestamp in milliseconds : " + firstTimestampMillis + " Time taken to get lastTimestamp in milliseconds : " + (en - st) 
										+ " for file : " + entity.getFileName(), tracefac, 4);		
							}
							else{
								LogFile.writeLog("Could not find first time stamp for " + entity.getFileName() + " after bruteforce");
							}
							
							//Last time is null and use_df_only is set, so no brute-force search is done
							if((entity.getLastTime() == null) && entity.isUseDfOnly() && (entity.getDatePattern() != null)){
								LogFile.writeLog("Could not find last time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern() + 
										"in file_type_patterns");
								LogFile.writeLog("use_df_only is set to true and hence will not set last time stamp");								
							
							}
							
						}
					}
					//mark new entities of core components
					if(isNewEntity && entity.getComponent() != null){
						// Only entities created in this pass are checked, so setIsCore is called
						// only when an entity is first added. The components RDBMS, ASM, ASMPROXY
						// and CRS qualify, compared ignoring case.
						String componentForEntity = entity.getComponent();
						if( componentForEntity.equalsIgnoreCase("RDBMS") || componentForEntity.equalsIgnoreCase("ASM") || 
								componentForEntity.equalsIgnoreCase("ASMPROXY") || componentForEntity.equalsIgnoreCase("CRS") )
							entity.setIsCore();
					}
					
					Output.printTrace("Storing Entity: " + entity.getFileName(), tracefac, 3);
				}
			
				st = System.currentTimeMillis();
				// An entity whose base directory is null is logged and is neither stored nor
				// registered for scanning.
				if(entity.getBaseDirectory()!=null){
					entity.store();
					// Matters for new entities. For an existing entity the earlier check already
					// added the scan record, so this lookup finds it and nothing happens.
					if(entity.isRealTimeTail() && null == scanDA.pIdx.get(entity.getFileName())) {
						//If entity does not exist in scan file store, add entity.
						scanEntity = new ScanFileEntity(entity.getFileName());
						scanEntity.store(scanDA);
						isNewAlertLog = true;
					}
						
				}else{
					LogFile.writeLog("Directory Mapping is null for file: " + entity.getFileName() + ". Not adding to TFA");
				}	
				en = System.currentTimeMillis();
				Output.printTrace("Time taken to store file entity in BDb in milliseconds : " + (en - st) + " for : " + entity.getFileName(), tracefac, 4);
			}
			
			//in case of special files like OSW, process them here
			processSpecialFiles(dirName); 
		
			long endTime = System.currentTimeMillis();
			Output.printTrace("Time taken to process directory in seconds : " + (endTime - startTime)/1000 + " for : " + dirName, tracefac, 4);
		}
		catch(IllegalArgumentException e){
			// Logged at level 1 with its message. All other exceptions are printed and swallowed
			// below.
			Output.printTrace("Caught Exception " + e.getMessage() + " in processing directory : " + dirName,  tracefac, 1);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Completion channel for FileProcessorThread. Each worker adds its thread name when it
	 * finishes, and processDirectoryFilesInParallel takes one name per finished worker to free a
	 * slot.
	 */
	private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
	/**
	 * Maximum number of workers running at once, read once when the manager is constructed.
	 */
	int thread_pool_size = Global.getThreadPoolSizeForInventory();
	/**
	 * Returns to zero when processDirectoryFilesInParallel finishes its drain loop.
	 */
	int numWorkers = 0; //number of FileProcessorThreads currently running (actually, recently started and in queue)
	/**
	 * Never reset, so thread names keep counting up across directories and across runs of this
	 * instance.
	 */
	int count = 0; //serves as ID for each FileProcessorThread
	int numProcessedDirs = 0;

	/**
	 * Inventories a large directory with worker threads. FileList.createFileList writes the
	 * candidate paths for the last intervalMinutes to a file. Each line that passes the
	 * directory's inventory patterns is given to a new FileProcessorThread, and no more than
	 * thread_pool_size workers run at once. The method returns only after every started worker has
	 * signalled the queue. The list file is closed and deleted in every case, and I/O and
	 * interrupt exceptions are printed and rethrown.
	 */
	private void processDirectoryFilesInParallel(TFADirectory aDirectory, final long intervalMinutes) 
		throws FileNotFoundException, IOException, InterruptedException 
	{
		Vector<FileType> allFileTypes = MatchFileTypes.getInstance().getFileTypes();
		Map <String, FileType> fileTypesMap = new HashMap<String, FileType>();
		for(FileType fileType : allFileTypes) {
			fileTypesMap.put(fileType.getName(), fileType);
		}
		
		BufferedReader fileReader = null;
		String filePaths = aDirectory.getDirectoryPath();
		if(Global.offlineMode){
			Output.print("Creating filelist for " + filePaths);
		}
		long a = System.currentTimeMillis();
		File fileList = FileList.createFileList(filePaths, intervalMinutes);
		long b = System.currentTimeMillis();
		Output.printTrace("Length of the FileList : " + fileList.length() ,tracefac, 3);
		if(Global.offlineMode){
			Output.print("Time taken in seconds to create filelist for : " + filePaths + " is : " + (b-a)/1000);
		}
		//If collectionPolicy is set to noexclusions, do not check ignoreExtensions and ignoreFilesList
		Boolean noExclusions = false;
		// Compared exactly, case-sensitively. When the policy is noexclusions, workers skip the
		// ignore-file and ignore-extension lists and keep non-ASCII files.
		if(aDirectory.collectionPolicy != null && aDirectory.collectionPolicy.equals("noexclusions")){
			LogFile.writeLog("Not performing ignoreFiles and ignoreExtensions checks on this directory : " + aDirectory.getDirectoryPath()
					+ " because its collection policy is set to : " + aDirectory.collectionPolicy);
			noExclusions = true;
		}
				
		try {
			// fileList iterator
			fileReader = new BufferedReader(new FileReader(fileList)); 
			String tempFilePathString = null;
			
			while ((tempFilePathString = fileReader.readLine()) != null) {
				boolean filePathStringMatch = false;
				// The patterns are re-read and recompiled for every path line.
				List<String> dirInvPatterns = aDirectory.getInvPatterns();
				if(dirInvPatterns != null)
					Output.printTrace("Size of dirInvPatterns : " + dirInvPatterns.size() , tracefac, 3);
				else
					Output.printTrace("dirInvPatterns is null", tracefac, 3);

				// With no patterns, every listed path is processed. Otherwise the trimmed path
				// must match some pattern in full, ignoring case: ".*\.log" keeps "/x/a.log" but
				// not "/x/a.log.1".
				if (dirInvPatterns != null && dirInvPatterns.size() > 0) {
					int flags = Pattern.CASE_INSENSITIVE;
					Pattern[] patterns = new Pattern[dirInvPatterns.size()];
					int i=0;
					for (String patternString : dirInvPatterns) {
						patterns[i++] = Pattern.compile(patternString, flags);
					}
					String filePathString = tempFilePathString.trim();
					//Loop through patterns to apply -filter
					for (Pattern p : patterns) {
						if (p.matcher(filePathString).matches()) {
							filePathStringMatch = true;
							break;
						}
					}
					if(!filePathStringMatch){
						continue; //skip to the next file path
					}
				}
				// numWorkers counts workers that have started and not yet been reaped. With a pool
				// size of 3, the first three paths start workers and the third brings numWorkers
				// to 3, so the loop blocks until one worker reports and numWorkers drops to 2.
				// From then on each path starts one worker and waits for one report, which keeps
				// at most 3 running.
				numWorkers++;
				count++;
				if (numWorkers <= thread_pool_size) {
					Output.printTrace("Started new FileProcessorThread : " + tempFilePathString, 4);
					// The worker gets the raw line as its path and shares fileTypesMap, which it
					// only reads.
					Thread thread = new FileProcessorThread( "Thr " + count, tempFilePathString, fileTypesMap,  noExclusions );
					thread.start();
				}
				if (numWorkers == thread_pool_size) {
					Output.printTrace("Limit reached for files, waiting for threads to be free... ", tracefac, 4);
					String line = null;
					do {
						// Polls with a one-second timeout and loops until any worker's name
						// arrives.
						line = queue.poll(1, TimeUnit.SECONDS);
						Output.printTrace("Output from queueForFiles : " + line, tracefac, 4);
					} while (line == null);
					numWorkers--;
				} //End of if (numWorkers == numallowed threads)
			} //End of while (<File> is not end)
			
			Output.printTrace("numWorkers : " + numWorkers + " count : " + count, tracefac, 3);
			//We now have count=total valid file-threads created, and numWorkers=number of actually running threads
			while(numWorkers > 0)
			{
				String line = null;
				do {
					line = queue.poll(1, TimeUnit.SECONDS); //Keep polling until we get notification from FileProcessorThread
					Output.printTrace("Output from queueForFiles : " + line, tracefac, 4);
				} while (line == null);
				numWorkers--;
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The reader is closed and the generated list deleted even when processing fails.
			if(null != fileReader) {
				fileReader.close();
			}
			if(null != fileList) {
				fileList.delete();
			}
		}
	}

	
	/**
	 * Forwards an inventory request to every other host stored as a TFAHost, writing one line
	 * "thisHost:runinventory:args" over a secure socket to each; no reply is read. A host whose
	 * name equals this host's, ignoring case, is skipped. The cursor reads uncommitted data. An
	 * UnknownHostException or IOException is caught outside the loop and ends the walk, so later
	 * hosts are not contacted.
	 */
	private void runRemote(String args){
		//Get all hosts in TFAHosts and send Inventory Run request to them here
		PrintWriter out = null;
		String thisHost = null;
		String tfaHost = null;
		thisHost = (new Host()).getHostname();
		EntityCursor<TFAHost> tfaHostCursor = null;
		
		CursorConfig readUncommittedConfig = new CursorConfig();
		readUncommittedConfig.setReadUncommitted(true);
		
		try {
			tfaHostCursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, readUncommittedConfig);
			String message = thisHost + ":" + "runinventory" + ":" + args;
			
			Iterator<TFAHost> iterator = tfaHostCursor.iterator();
			while(iterator.hasNext()){
				TFAHost host = iterator.next();
				tfaHost = host.getHostname();
				Output.printTrace("I AM : " + thisHost + "TFAHOST is : " + tfaHost, tracefac, 3);
				if (!tfaHost.equalsIgnoreCase(thisHost)){
					Output.printTrace("Making Socket connection to :" + tfaHost, tracefac, 3);
					String path = Properties.trustStore;
					String pwd = Properties.trustStorePassword;
					SSLSocket socket = SocketManager.getSecureSocketConnection(tfaHost.trim(),Global.getSocketPort(),path, pwd);
					// A host that yields no socket is skipped, and the loop moves on.
					if(socket == null){
						continue;
					}	
					out = new PrintWriter(socket.getOutputStream(), true);
					out.println(message);
					if(!socket.isClosed())
						socket.close();
				}else {
					Output.printTrace("Not sending Zip Request to myself - I am : " + host.getHostname(), tracefac, 3);
				}
			}
		} catch (UnknownHostException ex_uh) {
			Output.printTrace("Don't know about host: " + tfaHost, 1);
		} catch (IOException ex_io){
			Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
			ex_io.printStackTrace();
		} finally {
			//close resources here
			try{
				// The cursor is closed even on failure; errors from closing it are ignored.
				tfaHostCursor.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs one inventory request. It handles the forwarding flags, resolves any requested
	 * components, reconciles with an inventory already running on this host, and marks the action
	 * RUNNING. It then inventories the chosen directories, queues an XML dump, and marks both the
	 * action and the InventoryRun complete.
	 */
	@Override
	public void run() {
		
		long a = System.currentTimeMillis()/1000;
		// In support mode, a missing SR number fails the whole run further down.
		String requestSrNumber = Properties.getSrOrBugNum();
		String args = callingAction.getActionRequestArgs();
		Output.printTrace("Arguments in TFAInventoryManager : " + args, 3);
		
		List <ComponentEntity> components  = new ArrayList<ComponentEntity>();
		
		if(args !=null){
			args = args.trim();	
			// Every "-c:" in args is removed and the rest is forwarded. The "-c:", "-c" and
			// components tests are separate, so "-c:<components>…" is both forwarded and then
			// parsed here as components. Exactly "-c" becomes "", so the remote hosts get empty
			// arguments and this host runs a full inventory.
			if (args.startsWith("-c:")){
				//This request has come from another node
				args = args.replace("-c:", "");
				LogFile.writeLog("Call to runRemote with arguments = " + args);
				//send run inventory requests to all hosts
				runRemote(args);
			}
			if (args.equals("-c")){
				//This request is coming from the user
				args = args.replace("-c", "");
				LogFile.writeLog("Call to runRemote with arguments = " + args);
				//send run inventory requests to all hosts
				runRemote(args);
			}
			// Only arguments that begin with the components element are parsed. Anything else
			// leaves the list empty, which selects the all-mappings path.
			if(args.startsWith("<components>")){
				components = StringUtil.parseXmlString(args);
			}
		}
		
		LogFile.writeLog("Components in TFAInventoryManager : " + components);
		// The hostname of this machine keys the InventoryRun record.
		Host host = new Host();
		boolean waitForInventoryToComplete = false;
		InventoryRun invRun = null;
		InventoryRunDA invRunDA = null;
		//Check if inventory is already running. 
		//If yes, check for arguments, if arguments are different, then kill the previous running thread. 
		//If arguments are the same, then ignore this request.
		synchronized(this) {
			// Creating the per-host record is synchronized on this manager object, so it only
			// serializes calls made on the same instance.
			invRunDA = new InventoryRunDA();
			invRun = invRunDA.pIdx.get(host.getHostname());
			if(invRun == null) {
				Output.printTrace("Creating new inventory Run Object", tracefac, 3);
				invRun = new InventoryRun(host.getHostname());
				invRun.store();
			}
		}
		// If the record shows no active run, this request proceeds at once. Otherwise the previous
		// and current arguments decide whether to fail it as a duplicate, stop the previous run,
		// or wait for it.
		if(invRun.isInvRunAvailable()){
			//go through with the run
			Output.printTrace("Updated inventory Run Object to RUNNING ", tracefac, 3);
		} else {
			LogFile.writeLog("Inventory is already running with arguments : " + invRun.getInvComponents());
			LogFile.writeLog("Current Inventory request arguments : " + components);
			
			// Null or blank counts as no arguments on both sides. For example, a previous "" and a
			// current null make a duplicate.
			boolean prevArgumentsNull = false;
			boolean argumentsNull = false;
			if(invRun.getArguments()== null || invRun.getArguments().trim().equals("")){
				prevArgumentsNull = true;
			}
			if(args == null || args.trim().equals("")){
				argumentsNull = true;
			}
			
			if(prevArgumentsNull && argumentsNull){
				LogFile.writeLog("Duplicate Inventory run");
				//In this case mark this action request as a failure, as a duplicate run request was recieved. 
				callingAction.setActionFailed("Duplicate run");
				callingAction.store();
				return;
			}
			
			else if(prevArgumentsNull && !argumentsNull){
				// The previous run, which had no arguments, is stopped for this request. It is
				// marked INTERRUPTED, its manager's keeprunning is cleared so its loops return at
				// their next check, and its action is marked failed. This thread then joins
				// Global.inventoryThread until that thread ends.
				LogFile.writeLog("Interrupting Previous Inventory");
				//Kill the previous run as the current request has arguments
				invRun.setStatusFailed("INTERRUPTED");
				invRun.store();
				Output.printTrace("Calling interrupt on Inventory Thread", tracefac, 3);
				if(Global.inventoryManagerThread!=null){
					Output.printTrace("inventoryManagerThread Args: " + Global.inventoryManagerThread.callingAction.getActionRequestArgs(), tracefac, 3);
					Global.inventoryManagerThread.keeprunning=false;
					Global.inventoryManagerThread.callingAction.setActionFailed("Interrupted");
					Global.inventoryManagerThread.callingAction.store();
					Global.inventoryManagerThread = null;
					//wait for the interrupted thread to finish
					invRun.setStatusFailed("INTERRUPTED");
					invRun.store();
					Global.inventoryAborted = true;
					try {
						Global.inventoryThread.join();
					}
					catch(Exception e){
						Output.printTrace("Calling interrupt on Thread exception : ", tracefac, 3);
						e.printStackTrace();
					}
					Global.inventoryThread = null;
				}

			} else {
				// Reached when the previous run had arguments. This request waits for it to
				// finish.
				LogFile.writeLog("Waiting for previous inventory to complete ");
				waitForInventoryToComplete = true;
			}
		}
		// check if the status of invRun turns to NOTRUNNING
		if(waitForInventoryToComplete){
			// Polls every five seconds. An InterruptedException is only logged, and polling
			// continues.
			while(!invRun.isInvRunAvailable()){
				try {
					Thread.sleep(5000);
				} catch ( InterruptedException  ex) {
					Output.printTrace("DiagCollection : InterruptedException in sleep thread while waiting to check invrun status",tracefac,3);
				}
			}
			Output.printTrace("Out of while loop, run inventory completed...", tracefac, 3);
			boolean changedToDirSpecific = false;
			// When this request has no directory list and the finished run was not recorded as
			// dirSpecific, the arguments are parsed again. With no arguments, the request is then
			// failed as a duplicate of the run that just finished.
			if((this.dirList == null) && !(invRun.getArguments().equals("dirSpecific"))){ //action is non-directory specific and invrun is non-directory specific
				Output.printTrace("Current Inventory Arguments changed to" + args, 3);
				if( (args != null) && (args.length()>0 )){
					components = StringUtil.parseXmlString(args);
				}
				changedToDirSpecific = true;
			}
			if(changedToDirSpecific && (args == null || args.equals(""))){
				//In this case mark this action request as a failure, as a duplicate run request was recieved. 
				callingAction.setActionFailed("Duplicate run");
				callingAction.store();
				return;
			}
		} 
		//update RUN
		invRun.setArguments(args);
		// The record now holds this request's arguments, which a later overlapping request
		// compares against.
		invRun.store();
		callingAction.setActionStatus("RUNNING");
		callingAction.store();
		try{
			// Thrown inside the try, so the generic catch below marks the action failed and the
			// run as EXCEPTION.
			if ((Properties.isSupportMode()) && (requestSrNumber == null)){
				throw new Exception("You must supply an SR Number when you're in Support Mode");
			}

			TFADirectoryDA directoryDA = new TFADirectoryDA();
			
			// An explicit directory list bypasses component and mapping lookup. Each path goes
			// through inventoryByDirectory, which also handles mapped directories below it.
			if (dirList != null) {
				for (String directory : dirList) {
					if (!keeprunning) {
						Output.printTrace("keeprunning is false, exit from run()", tracefac, 3);
						return;
					}
					inventoryByDirectory(directory, false);
				}
			} 
			else {
				
				String currentAClass = "";
				try {
					PrimaryIndex<String, TFADirectory> dirsIndex = DbManager.getInstance().getAllEntities(TFADirectory.class); 
					Set<TFADirectory> dirsSet = new HashSet<TFADirectory>();
	
					//requested inventory by component
					if (components.size() != 0 ){
			
						Output.printTrace("Components Passed Size : " + components.size(), tracefac, 3);
						// Secondary index on the "components" field. Lookups below use the
						// component name upper-cased.
						SecondaryIndex<String, String, TFADirectory> sidx = DbManager.getInstance().getEntityStore().getSecondaryIndex(dirsIndex, String.class, "components");
						for(ComponentEntity component : components){
							String aMemberName = component.getComponent();
							Output.printTrace("Component to Collect : " + aMemberName, tracefac, 3);
							//can throw RuntimeExceptions
							EntityIndex<String, TFADirectory> subIdx =  sidx.subIndex(aMemberName.toUpperCase());
							EntityCursor <TFADirectory> cursor = subIdx.entities();
							
							Output.printTrace("Directories for COMP : " + subIdx.count(), tracefac, 3);
							// The cursor is drained into this list first, so it can be closed
							// before any directory is processed.
							List<TFADirectory> tempDirList = new ArrayList<TFADirectory>();
							//this try is to ensure that cursor is closed. cursor is being looped on, as it has to return multiple objects.
							try{
								//for each loop can throw a RuntimeException,this is looping through index object
								for (TFADirectory aTFADirectory : cursor){
									Output.printTrace("Adding Directory to list for INV : " + aTFADirectory.getDirectoryPath(), tracefac, 3);
									tempDirList.add(aTFADirectory);
								}
								cursor.close();
								cursor = null;
							}catch(Exception ex){
							    	Output.printTrace("Exception while reading TFA Directories in TFAInventoryManager : " + ex.getMessage(), 1);
							    	ex.printStackTrace();
							}finally{
								if(cursor != null) {
									cursor.close();
									cursor = null;
								}
							}
							//Add sublist to main dirlist - we do not want repeat directories, so we will have to check for them		
							for (TFADirectory aDir : tempDirList){
								// A directory already chosen for an earlier component is skipped,
								// judged by TFADirectory equality, and the subcomponent check is
								// then not applied.
								boolean add = true;
								if (dirsSet.contains(aDir)){
									add = false;
								}
								//check for subcomponent match
								Map<String, String> subcomps = component.getSubComponents();
								// Applied only when the request names subcomponents; a directory
								// with no mapping for this component is kept. If the request names
								// an instance, every mapped entry must equal the requested value
								// for its type, ignoring case. If it names no instance, a mapped
								// database equal to the requested one admits the directory and
								// ends the scan. Any other mapped type that does not match drops
								// it, unless a matching database entry comes later.
								if (subcomps !=null && subcomps.size()>0 && add){
									Map<String,String>  compSubCompMapping = aDir.getSubComponentByComponent(aMemberName);
									if (compSubCompMapping !=null && compSubCompMapping.size()>0){
										for (Map.Entry<String,String> entry : compSubCompMapping.entrySet()) {
											String type = entry.getKey();
											String name = entry.getValue();
											if (type.equals("database") && !subcomps.containsKey("instance")){
												//a matching database is enough when no instance is requested
												if (subcomps.containsKey(type) && subcomps.get(type).equalsIgnoreCase(name)) {
													add = true;
													break;
												}
											} else if (!(subcomps.containsKey(type) && subcomps.get(type).equalsIgnoreCase(name))) {
												add = false;
											}
										}
									}
								}
								if (add){
									dirsSet.add(aDir);
								}
							}			
						}
						// Sorted by TFADirectory's natural order. removeSubDirectories relies on
						// that order keeping each directory's descendants directly after it. Only
						// the top-most directories are processed, since processDirectory descends
						// into subdirectories.
						List<TFADirectory> sortedDirsList = new ArrayList<TFADirectory>(dirsSet);
						Collections.sort(sortedDirsList);
						List<TFADirectory> removedSubDirs = removeSubDirectories(sortedDirsList.toArray(), sortedDirsList);
						
						//Process Dirs from this list
						for(TFADirectory dir : removedSubDirs){
							String dirPath = dir.getDirectoryPath();
							boolean dirExists = new File(dirPath).exists();
							// A recorded directory that no longer exists on disk is removed from
							// the inventory and is not processed.
							if(!dirExists){
								//Remove directory
								String ret = TFADirectoryManager.removeDirectory(dirPath, null, true);
								Output.printTrace("Deleting directory " + dirPath + " from TFA. " + ret, tracefac, 3);
							}
							else{
								LogFile.writeLog("Directory to process: " + dirPath + " with component : " + dir.getComponents() +
										" lastInventory : " + dir.lastInventoryTime);
								// Stopping is checked per directory. An interrupt also clears
								// keeprunning and breaks out of the loop, after which run()
								// returns before the XML dump.
								if (!keeprunning){
									Output.printTrace("keeprunning is false, exit from run()", tracefac, 3);
									return;
								}
								if (Thread.currentThread().isInterrupted()) {
									Output.printTrace("InventoryThread received an interrupt signal.",  2);
									keeprunning = false;
									break;
								}
								try {
									// Directories with more files than the switch count go to
									// worker threads; the rest go to the single-threaded filtered
									// walk.
									long totalFileCount = FileList.countFilesInDirectory(dir.getDirectoryPath());
									//Moving from single threaded file processing to multithreaded
									if(totalFileCount > Global.getFileCountInventorySwitch()){
										//to figure out time since last Inventory ran for this directory
										Date lastInventoryTime = dir.getLastInventoryTime();
										// Look-back window for the file list, in whole minutes,
										// capped at one week (10080). A last inventory 90 minutes
										// ago gives 90, one 10 days ago gives 14400, which is
										// capped to 10080, and no recorded time gives 10080.
										long intervalMinutes = 7 * 24 * 60; //one week
										if(lastInventoryTime != null){
											intervalMinutes = (Calendar.getInstance().getTimeInMillis()/MINUTE_MILLIS) - (lastInventoryTime.getTime()/MINUTE_MILLIS);
											if(intervalMinutes > (7 * 24 * 60 ))
												intervalMinutes =( 7 * 24 * 60 );
										}
										LogFile.writeLog("Process directory files in parallel for " + totalFileCount + " files");
										LogFile.writeLog("FileCount limit to switch Inventory: " + Global.getFileCountInventorySwitch());
										LogFile.writeLog("Thread Pool Size: " + thread_pool_size);								
										processDirectoryFilesInParallel(dir, intervalMinutes);
									} else {
										filterAndProcess(dir);
									}
									// The last inventory time is saved only after the directory
									// was processed. It feeds both the age filter and the window
									// above on the next run.
									dir.setLastInventoryTime();
									dir.store();
									
								} catch (ThreadInterruptedException e) {
									Output.printTrace("InventoryThread received ThreadInterruptException while trying to process directory.",  2);
									keeprunning = false;
									e.printStackTrace();
									return;
								}
							}
						} //Iteration over removedSubDirs
						
					} //end of components.size != 0 
					else {
						// Without components, every mapped directory that still has a record is
						// inventoried, after any missing components are filled in from its
						// mapping.
						for(DirectoryMappingType dirMap : DirectoryMappings.getInstance().getDirectories()) {
							// A mapped directory whose record is gone (removed since the mappings
							// were read) is skipped.
							TFADirectory dir = directoryDA.pIdx.get(dirMap.directoryPath);
							if (dir == null) {
								continue;
							}
							List<String> dirComponents = dir.getComponents();
							if(dirComponents == null || dirComponents.size() == 0){ //Populate component for the directory
								Output.printTrace("Component is null for " + dir.getDirectoryPath(), 3);
								//Get component from mappings and if not null set it. 
								Map<String, String> dirMapping = TFADirectoryManager.getDirectoryMapping(dir.getDirectoryPath());
								//Subcomponent keys are prefixed with the component name
								Map <String, String> subComponentMap = new HashMap<String, String> ();
								// A key starting with "component" whose value is
								// "C%database|d1%instance|i1" gives the name C before the first %.
								// Each later "type|name" part adds an entry, here "C|database" →
								// "d1" and "C|instance" → "i1". Parts that do not split into
								// exactly two pieces are ignored. Each key starting with "comps"
								// replaces the component list, so the last such key wins.
								for(String key : dirMapping.keySet()){
									//check if its starts with comp
									if(key.startsWith("comps")){
										dirComponents = new ArrayList<String>();
										// A value containing a colon is split on
										// Properties.TFAARGSEP and each part trimmed. Otherwise
										// the whole trimmed value becomes the single component.
										if(dirMapping.get(key).contains(":")){
											String [] comps = dirMapping.get(key).split(Properties.TFAARGSEP);
											for (String comp : comps)
												dirComponents.add(comp.trim());
										}
										else{
											dirComponents.add(dirMapping.get(key).trim());
										}
									}
									if(key.startsWith("component")){
										if(dirMapping.get(key).contains("%")){
											String subCompValues [] = dirMapping.get(key).split("%");
											String compName = subCompValues[0].trim();
											if(subCompValues.length > 1){
												for(int i = 1; i < subCompValues.length ; i++){
													String [] subcomps = subCompValues[i].trim().split("\\|");
													if(subcomps != null && subcomps.length == 2 )
														subComponentMap.put(compName + "|" + subcomps[0], subcomps[1]);
												}
											}
										}
									}
									// Any key beginning with "collectall" switches the directory
									// to the collectall policy, whatever its value.
									if(key.startsWith("collectall")){
										dir.setCollectAll(true);
										dir.setCollectionPolicy("collectall");
									}
								}
								// If no key starts with "comps", the original null or empty list
								// is written back unchanged.
								dir.setComponents(dirComponents);
								if(subComponentMap.size() > 0 )
									dir.setSubcomponents(subComponentMap);
								dir.store();
								Output.printTrace("Updated directory : " + dir.getDirectoryPath(), 3);
								Output.printTrace("Database : " + dir.database + " Instance : " + dir.instance + " component : " +
										dirComponents + " subcomponent : " + subComponentMap + " permission : " + dir.permission + " owner : " + dir.owner,
										3);
									
							}
							// Every directory found in the store is added, whether or not its
							// components were just filled in.
							dirsSet.add(dir);
						}
						List<TFADirectory> sortedDirsList = new ArrayList<TFADirectory>(dirsSet);
						Collections.sort(sortedDirsList);
						// Same pruning and per-directory processing as in the component path
						// above.
						List<TFADirectory> removedSubDirs = removeSubDirectories(sortedDirsList.toArray(), sortedDirsList);
						for(TFADirectory dir : removedSubDirs){
							String dirPath = dir.getDirectoryPath();
							boolean dirExists = new File(dirPath).exists();
							if(!dirExists){
								//Remove directory
								String ret = TFADirectoryManager.removeDirectory(dirPath, null, true);
								Output.printTrace("Deleting directory " + dirPath + " from TFA. " + ret, tracefac, 3);
							}
							else{
								LogFile.writeLog("Directory to process: " + dirPath + " with component : " + dir.getComponents() +
										" lastInventory : " + dir.lastInventoryTime);
								if (!keeprunning){
									Output.printTrace("keeprunning is false, exit from run()", tracefac, 3);
									return;
								}							
								if (Thread.currentThread().isInterrupted()) {
									Output.printTrace("InventoryThread received an interrupt signal.",  2);
									keeprunning = false;
									break;
								}
								try {
									long totalFileCount = FileList.countFilesInDirectory(dir.getDirectoryPath());
									//Moving from single threaded file processing to multithreaded
									if(totalFileCount > Global.getFileCountInventorySwitch()){
										//to figure out time since last Inventory ran for this directory
										Date lastInventoryTime = dir.getLastInventoryTime();
										long intervalMinutes = 7 * 24 * 60; //one week
										if(lastInventoryTime != null){
											intervalMinutes = (Calendar.getInstance().getTimeInMillis()/MINUTE_MILLIS) - (lastInventoryTime.getTime()/MINUTE_MILLIS);
											if(intervalMinutes > (7 * 24 * 60 ))
												intervalMinutes =( 7 * 24 * 60 );
										}
										LogFile.writeLog("Process directory files in parallel for " + totalFileCount + " files");
										LogFile.writeLog("FileCount limit to switch Inventory: " + Global.getFileCountInventorySwitch());
										LogFile.writeLog("Thread Pool Size: " + thread_pool_size);								
										processDirectoryFilesInParallel(dir, intervalMinutes);
									} else {
										filterAndProcess(dir);
									}
									dir.setLastInventoryTime();
									dir.store();
									
								} catch (ThreadInterruptedException e) {
									Output.printTrace("InventoryThread received ThreadInterruptException while trying to process directory.",  2);
									keeprunning = false;
									e.printStackTrace();
									return;
								}
							}
						} //for each loop - iterate over Dir List
					} //end of else for components.size()
				} //end of try block
				catch(Exception e)	{
					// Rethrown so that the outer catch marks the action and the run as failed.
					e.printStackTrace();
					throw e;
				}				
				// A stop requested during processing skips the XML dump and leaves the action and
				// the run without a completion update.
				if(!keeprunning){
				Output.printTrace("keeprunning is false, exit from run()2", tracefac, 3);
					return;
				}
			}
	
			// A dump thread is built on every run but started only if it fits in dumpXmlQueue.
			// Once queued, it waits behind any dump already there.
			DumpInventoryXMLThread thrDump = new DumpInventoryXMLThread();
			//only start the dump if the queue has room for it
			if(dumpXmlQueue.offer(thrDump))
			{
				thrDump.start();
			}
			
			if(Global.offlineMode){
				Output.print("Dumping files to Oracle DB");
				// The offline database dump happens only when a non-empty environment is
				// configured.
				if(Properties.getEnvironment().length() != 0){
					long st = System.currentTimeMillis();
					FileEntity.dumpFilestoOracle();
					long en = System.currentTimeMillis();
					Output.print("Time taken in seconds to dump files to Oracle DB : " + (en - st )/1000);
				}
			}
		}catch (ThreadInterruptedException e){
			// A store-level thread interrupt ends the run without marking the action or the run
			// failed.
			Output.printTrace("InventoryThread received ThreadInterruptException.",  2);
			e.printStackTrace();
			return;
		} catch (Exception e){
			// Any other failure, including a missing SR number, marks the action failed and the
			// run record EXCEPTION.
			e.printStackTrace();
			callingAction.setActionFailed("Exception occurred");
			callingAction.store();
			invRun.setStatusFailed("EXCEPTION");
			invRun.store();
			return;
		}
		try{
			Output.printTrace("Complete.. Updating inventory Run Object to NOTRUNNING . " 
					+ "and Action to COMPLETED", tracefac, 3);
			// The run is marked complete before the keeprunning check below, so a stop requested
			// at this point only skips the scanner restart.
			callingAction.setActionComplete();
			callingAction.store();
			invRun.setStatusComplete();
			invRun.store();
			String clientName = callingAction.getActionRequestClient();
			
			if (!keeprunning){
				Output.printTrace("keeprunning is false, exit before scan", tracefac, 3);
				return;
			}
			// A scanner restart is requested by storing a startrtscan action. This happens only
			// when a new real-time-tailed file was registered, real-time scanning is on, the node
			// type is not the excluded one, the tool is not offline, and the request did not come
			// from either diagnostic collection thread.
			if(!Properties.getInstance().getNodeType().equals("ODADom0") && !Global.offlineMode && !clientName.equalsIgnoreCase("DiagCollectionThread") && !clientName.equalsIgnoreCase("AutoDiagCollectionThread") && Global.isRtScanOn() && isNewAlertLog){            
				Output.printTrace("Restarting RT Scanner due to new inventory completion", tracefac, 3);
				new Action("startrtscan",host.getHostname(),"InventoryManager","").store();
				isNewAlertLog=false;
			}
			long b = System.currentTimeMillis()/1000;
			LogFile.writeLog("Time taken to run Inventory in seconds : " + (b- a ));
		}catch (ThreadInterruptedException e){
			Output.printTrace("InventoryThread interrupted when trying to update action.",  2);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Standalone entry point. args[0] is the home directory and args[1] the properties location,
	 * with a fixed default for both when no arguments are given. It points the file-type,
	 * date-pattern and ignore-extension settings at the home's resources directory, then
	 * inventories every mapped directory with processDir, with no filtering and no run
	 * bookkeeping. Finally it writes the untyped-file list, the XML dump and the database dump.
	 */
	public static void main(String[] args) {
		String tfaHome = "";
		String propertyLocation = "";
		if(args.length == 0){
			tfaHome = "C:/tfa_home/";
			propertyLocation = "C:/tfa_home/";
		} else {
			tfaHome = args[0];
			propertyLocation = args[1];
		}
		


		Global.setSymLinksOff();
		Properties.getInstance(propertyLocation);
		Properties.fileTypesXml = tfaHome +File.separator+ "resources" +File.separator+  "file_type_patterns.xml";
		Properties.datePatternsXml = tfaHome +File.separator+ "resources" +File.separator+  "date_patterns.xml";
		Properties.extensionsFile = tfaHome +File.separator+ "resources" +File.separator+  "ignore_extensions.txt";

		LogFile.writeLog("TFAInventory Manager Main: Starting : " + Utilities.getDateTime());
		LogFile.writeLog("TFAInventory Manager Main: TFAHOME set to " + tfaHome);
		Output.printTrace("TFAInventory Manager Main: Starting  : " + Utilities.getDateTime(), 3);
		
		DirectoryMappings dirMappings = DirectoryMappings.getInstance();
		Iterator iter = dirMappings.getDirectories().iterator();
		String component = "";
		Action p_action = new Action("runinventory","localhost","tfactl","");
		TFAInventoryManager anInstance = new TFAInventoryManager(p_action);
		//process each dir
		while(iter.hasNext()) {
			String directory = ((DirectoryMappingType)iter.next()).directoryPath;
			
			LogFile.writeLog("Directory to process: " + directory);
			anInstance.processDir(directory);
		}
		Output.printTrace("Dumping files with no file types...", 3);
		dumpFilesWithNoFileTypes();
		
		FileEntity.dumpFilesFromStoreToXML();
		FileEntity.dumpFilestoOracle();
		

		LogFile.writeLog("Finish TFAInventoryManager Main : " + getDateTime() );
	}

	/**
	 * Writes the details of every stored FileEntity. Both branches make the same call, so
	 * srContext does not change what is printed.
	 */
	public static void printInventory(PrintWriter out) {
		
		EntityCursor<FileEntity> expensesByName = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
		String srContext = Properties.getSrContext();
		try {
			Iterator<FileEntity> iterator = expensesByName.iterator();
			FileEntity entity = null;
			while(iterator.hasNext()){
			    entity = iterator.next();
			    if ((srContext != null) && entity.srNumber.equals(srContext)){
			    	entity.printFileDetails(out, null);
				} else {
					entity.printFileDetails(out, null);
				}
			}
	    } finally {
	    	expensesByName.close();
	    }	
	}
	
	/**
	 * Finds an entity by file name with a full scan of the store, comparing getFileName() exactly
	 * to the trimmed argument. When several match, the last one seen wins; null is returned when
	 * none does.
	 */
	public static FileEntity getFileEntity(String fileInvName){
		fileInvName = fileInvName.trim();
		EntityCursor<FileEntity> expensesByName = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
		FileEntity entity = null;
		try {
			Iterator<FileEntity> iterator = expensesByName.iterator();
		    
			while(iterator.hasNext()){
			    FileEntity aFileEntity = iterator.next();
			    if(aFileEntity.getFileName().equals(fileInvName)) {
			    	entity = aFileEntity;
				}
			}
		}finally{
	    	expensesByName.close();
	    }
		return entity;	
	}
	
	/**
	 * Prints one file name per line: every entity when srContext is null, otherwise only alert-log
	 * entities whose srNumber equals srContext.
	 */
	public static void printInvFilesForMerge(PrintWriter out, String srContext){
		
		EntityCursor<FileEntity> expensesByName = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
		try {
			Iterator<FileEntity> iterator = expensesByName.iterator();
			FileEntity entity = null;
			while(iterator.hasNext()){
			    entity = iterator.next();
			    if ((srContext != null) && srContext.equals(entity.srNumber) && entity.isAlertLog()){
			    	out.println(entity.getFileName()); 
				} else if (srContext == null) {
					out.println(entity.getFileName());
				}
			}
	    } finally {
	    	expensesByName.close();
	    }	
	}

	
	/**
	 * Writes the names of all entities with no file type to Properties.filesWithNoFileTypes,
	 * overwriting it, one element per file inside a files element. Failures while writing are
	 * printed. The writers and cursor are closed in finally, and the cursor only if the normal
	 * path has not already closed it and set it to null.
	 */
	private static void dumpFilesWithNoFileTypes(){
		
		//Open a file for output
        FileWriter filesWriter = null;
        BufferedWriter out = null;
		FileEntityDA anFEDA = new FileEntityDA();
		EntityCursor<FileEntity> cursor = null;
		try{
			filesWriter = new FileWriter(Properties.filesWithNoFileTypes);
			out = new BufferedWriter(filesWriter);
			out.write("<?xml version=\"1.0\" ?>\n");
			out.write("<files>\n");

			cursor = anFEDA.pIdx.entities();
			Iterator<FileEntity> iterator = cursor.iterator();
			FileEntity aFile = null;

			while(iterator.hasNext()){
				aFile = iterator.next();
				if(aFile.getType()==null){
					out.write("< file>\n");
					out.write("<filename>"+aFile.getFileName()+"</filename>\n");
					out.write("< /file>\n");
				}
			}
			out.write("</files>\n");
			cursor.close();
			cursor = null;
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			try {
				if(null != out) {
				    // Closing the BufferedWriter flushes its buffered output into filesWriter.
				    out.close();
				}
				if(null != filesWriter){
					filesWriter.close();
				}
				if(null != cursor) {
					cursor.close();
				}
			} catch(DatabaseException e) {
				Output.print("TFAInventoryManager : DatabaseException in dumpFilesWithNoFileTypes while closing resources: "+e.getMessage());
			} catch(IOException e) {
				Output.print("TFAInventoryManager : IOException in dumpFilesWithNoFileTypes while closing resources: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Upper-cases and trims each configured name pattern and the given name, then requires a full
	 * regular-expression match: "ab.*" becomes "AB.*" and matches "abc.dat". Returns false when no
	 * pattern matches or none are configured.
	 */
	private static boolean isSpecialFile(String aFile) {
		Vector<String> names = new Vector<String>(SpecialFilePatterns.getInstance().getNamePatterns());
		
		for(String currentName : names ) {
			currentName = currentName.toUpperCase().trim();
			aFile = aFile.toUpperCase().trim();
			if(aFile.matches(currentName) )
				return true;
		}
		return false;
	}
	
	/**
	 * Builds the filter used by processDirectory; a file must satisfy every condition at once, and
	 * with no last inventory time the cutoff is seven days before now. A readable, visible file
	 * modified after the cutoff passes unless one of these holds: it matches an ignore-file
	 * pattern or extension (not checked under noExclusions), ends in "filelist", contains
	 * "rat_timings", or matches a special-file pattern. When invPatterns is given, the file must
	 * also match one of them.
	 */
	private IOFileFilter createFilter(boolean noExclusions, Date lastInvTime, List<String> invPatterns) {
		if (lastInvTime == null) {        //Null provided. 
			Calendar cal = Calendar.getInstance(); //subtract 7 days from current time
		    cal.add(Calendar.DAY_OF_YEAR, -7);
		    lastInvTime = cal.getTime();
		} 

    	// create and setup the desired file filter criteria
		AgeFileFilter ageFileFilter = new AgeFileFilter(lastInvTime, false);

        // With acceptOlder false, the age filter above keeps only files modified after the cutoff.
        RegexFilter iFlFilter = new RegexFilter(IgnoreFilesList.getInstance().getPatterns(), IOCase.INSENSITIVE);
        SuffixFileFilter iExFilter = new SuffixFileFilter(IgnoreExtensions.getInstance().getExtensions(), IOCase.INSENSITIVE);
        SuffixFileFilter flstFilter = new SuffixFileFilter("filelist"); //not including the dot before filelist!
        WildcardFileFilter timingsFilter = new WildcardFileFilter("*rat_timings*");
        RegexFilter spFilter = new RegexFilter(SpecialFilePatterns.getInstance().getNamePatterns(), IOCase.INSENSITIVE);

        List<IOFileFilter> filters = new ArrayList<IOFileFilter>();
        // Directories are excluded from the results here; whether the walk descends into them is
        // decided separately by dirFilter.
        filters.add(FileFilterUtils.notFileFilter(FileFilterUtils.directoryFileFilter()));
        filters.add(ageFileFilter);
        if(!noExclusions) {
        	filters.add(FileFilterUtils.notFileFilter(iFlFilter)); 
        	filters.add(FileFilterUtils.notFileFilter(iExFilter));
        }
        filters.add(HiddenFileFilter.VISIBLE);
        filters.add(CanReadFileFilter.CAN_READ);
        filters.add(FileFilterUtils.notFileFilter(flstFilter));
        filters.add(FileFilterUtils.notFileFilter(timingsFilter));
        // Special files are excluded here, so that processSpecialFiles alone handles them.
        filters.add(FileFilterUtils.notFileFilter(spFilter));
        if (invPatterns != null) {
        	filters.add( new RegexFilter(invPatterns, IOCase.INSENSITIVE) );
        }
        AndFileFilter total = new AndFileFilter(filters);
        return total;
	}
	
	/**
	 * Removes from dirsSet every directory lying below an earlier one and returns the same list.
	 * dirs is a separate array, so removing from the list does not shift its indices. With /x,
	 * /x/a and /xy in that order, /x/a starts with "/x" and its remainder "/a" begins with the
	 * separator, so it is removed; /xy's remainder "y" does not, so it stays. The inner loop stops
	 * at the first path that does not start with dirName, which depends on the sorted order.
	 */
	private List<TFADirectory> removeSubDirectories(Object [] dirs, List<TFADirectory> dirsSet){
		//remove sub-directories by going through the array
		for (int i = 0; i < dirs.length; i++) {
			String dirName = ((TFADirectory)dirs[i]).getDirectoryPath();
			for (int j = i + 1; j < dirs.length; j++) {
				String nextDirName = ((TFADirectory)dirs[j]).getDirectoryPath();
				if (nextDirName.startsWith(dirName)) {
					//check if j lies below i
					if (nextDirName.substring(dirName.length()).startsWith(File.separator)) {
						dirsSet.remove((TFADirectory)dirs[j]);
					}
				}
				else
					break;
			}
		}
		return dirsSet;
	}
	
	/**
	 * Runs processDirectory once, with a filter built from the directory's policy, last inventory
	 * time and inventory patterns. It returns that filter so that inventoryByDirectory can pass it
	 * back. The new last inventory time is set only in memory; the callers store the directory.
	 */
	private IOFileFilter filterAndProcess(TFADirectory dir){
		//Implement filter here
		String directory = dir.getDirectoryPath();		
		IOFileFilter filter = null;
		//If collectionPolicy is set to noexclusions, do not check ignoreExtensions and ignoreFilesList
		Boolean noExclusions = false;
		if(dir.collectionPolicy != null && dir.collectionPolicy.equals("noexclusions")){
			LogFile.writeLog("Not performing ignoreFiles and ignoreExtensions checks on this directory : " + dir.getDirectoryPath()
					+ " because its collection policy is set to : " + dir.collectionPolicy);
			noExclusions = true;
		}
		// An empty pattern list is treated like no list, so createFilter adds no pattern
		// condition.
		if (dir.getInvPatterns() != null && dir.getInvPatterns().size() > 0) {
			filter = createFilter(noExclusions,dir.lastInventoryTime, dir.getInvPatterns());
		}	
		else {
			filter = createFilter(noExclusions,dir.lastInventoryTime, null);
		}
		long startTime = System.currentTimeMillis()/1000;
		processDirectory(directory, filter, noExclusions);
		long endTime = System.currentTimeMillis()/1000;
		Output.printTrace("Time taken to processDirectory " + directory + ": " + (endTime - startTime), 4);
		dir.setLastInventoryTime();
		
		return filter;
	}

	/**
	 * Second pass over dirName for files whose names match a special-file pattern, entering every
	 * subdirectory. New entities get their first time from the name and a last time one hour
	 * later; existing ones are only refreshed from the file. Entities are typed if needed and
	 * stored when they have a base directory. No sampling and no ASCII check happen here.
	 */
	private void processSpecialFiles(String dirName) {
		RegexFilter spFilter = new RegexFilter(SpecialFilePatterns.getInstance().getNamePatterns(), IOCase.INSENSITIVE);
		try {
			// Because the directory filter is TrueFileFilter, dirFilter's self-parent check does
			// not apply to this walk.
			Iterator<File> iter = FileUtils.iterateFiles(new File(dirName), spFilter, TrueFileFilter.INSTANCE);
			while (iter.hasNext()) {
				File aFile = iter.next();
				if (!keeprunning) {
					Output.printTrace("keeprunning is false, return from processSpecialFiles", 3);
					return;
				}
				Output.printTrace("Looking up file in BDb : " + aFile.getAbsolutePath(), 3);
				long st = System.currentTimeMillis();
				FileEntity entity = new FileEntityDA().pIdx.get(aFile.getAbsolutePath());
				long en = System.currentTimeMillis();
				Output.printTrace("Time taken to look up file in bdb in milliseconds : " + (en - st) + " for : " + aFile.getAbsolutePath(), 3);
				if (Thread.currentThread().isInterrupted()) {
					Output.printTrace("InventoryThread interrupted while iterating files.", 1);
					return;
				}
				if (entity == null) {
					Output.printTrace("Adding new file to TFA: " + aFile.getAbsolutePath(), 3);
					entity = new FileEntity(aFile);
					//extract dates from file name
					String fileName = entity.getFileName();
					Output.printTrace("Found special file : " + fileName, tracefac, 3);
					try {
						String dateStr;
						DateFormat formatter;
						//ExaWatcher names carry <YYYY>_<MM>_<DD>_<HH>_<MM>_<SS>
						Matcher matcher = Pattern.compile("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}").matcher(fileName);
						if (matcher.find()) {
							Output.printTrace("Found ExaWatcher file: " + fileName, tracefac, 3);
							// The matched stamp has its underscores replaced with dots, to fit the
							// dotted pattern below.
							dateStr = matcher.group().replaceAll("_", ".");
							formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
						} else {
							//OSW names end in _<yy.MM.dd.HHmm>.dat
							Output.printTrace("Found OSW file: " + fileName, tracefac, 3);
							// Otherwise uses the text between the last underscore and the last
							// ".dat". A name missing either marker throws, and the outer catch
							// logs it, leaving the entity without times.
							dateStr = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf(".dat"));
							formatter = new SimpleDateFormat("yy.MM.dd.HHmm");
						}
						Date firstTime = null;
						try {
							firstTime = formatter.parse(dateStr);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// If parsing failed, firstTime is null, setTime then throws, and the last
						// time is left unset.
						entity.setFirstTimestamp(firstTime);
						Calendar ca = Calendar.getInstance();
						ca.setTime(firstTime);
						ca.add(Calendar.HOUR_OF_DAY, 1);
						entity.setLastTimestamp(ca.getTime());
						Output.printTrace("First timestamp : " + entity.getFirstTime(), tracefac, 3);
						Output.printTrace("Last timestamp : " + entity.getLastTime(), tracefac, 3);
					} catch (Exception e) {
						Output.printTrace("Exception in getting dates from special file: " + fileName, tracefac, 3);
					}
				} else {
					Output.printTrace("Updating file in TFA: " + aFile.getAbsolutePath(), 3);
					entity.updateFromFile(aFile);
				}
				st = System.currentTimeMillis();
				if (entity.getType() == null) {
					entity.setFileType();
				}
				en = System.currentTimeMillis();
				Output.printTrace("Time taken to set file type in milliseconds : " + (en - st) + " for : " + aFile.getAbsolutePath(), 3);
				Output.printTrace("Done Setting file type for entry : " + aFile.getAbsolutePath(), 3);
				st = System.currentTimeMillis();
				if (entity.getBaseDirectory() != null) {
					entity.store();
				} else {
					LogFile.writeLog("Directory Mapping is null for file: " + entity.getFileName() + ". Not adding to TFA");
				}
				en = System.currentTimeMillis();
				Output.printTrace("Time taken to store file entity in BDb in milliseconds : " + (en - st) + " for : " + entity.getFileName(), tracefac, 4);
			}
		} catch (IllegalArgumentException e) {
			Output.printTrace("Caught Exception " + e.getMessage() + " in processing directory : " + dirName, tracefac, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Writes the file store to XML in the background, one dump at a time. Each instance is queued
	 * in dumpXmlQueue before it starts, waits until it is at the head, dumps, and then removes the
	 * head. status moves from NOTRUNNING to RUNNING to COMPLETE.
	 */
	private class DumpInventoryXMLThread extends Thread
	{
		/** Status of the dumpInventoryXML thread. */
		private volatile String status = "NOTRUNNING";
		
		public void setStatus(String s)
		{
			status = s;
		}
		
		public String getStatus()
		{
			return status;
		}
		
		
		@Override
		public void run()
		{
			// With dump A running at the head and B queued behind it, B's peek returns A, so B
			// sleeps 20 seconds at a time until A removes itself and B becomes the head. A null
			// head means the queue was emptied before this thread ran, and then no dump is done.
			TFAInventoryManager.DumpInventoryXMLThread curThr = TFAInventoryManager.dumpXmlQueue.peek();
			//curThr = null if the queue is empty.
			//Check the queue for any xml dumping in progress
			if(null != curThr){
				//In this case the thread has been started and is running
				if(curThr != this){
					// Polls every 20 seconds until this thread is the head of the queue. The thread
					// that is waiting here is itself in the queue behind that head.
					while(curThr != this) {
						LogFile.writeLog("Waiting for previous dumping to complete");
						try {
				            Thread.sleep(20000);
				            curThr = TFAInventoryManager.dumpXmlQueue.peek();
				       }catch (InterruptedException ex) {
				            Output.print("DumpInventoryXmlManager: Interrupted while waiting for dump xml");
				        } //try-catch
					} //while loop that keeps waiting for the previous Xml dumping to complete
				} //if the queue has old thread running
				status = "RUNNING";
				if(Global.offlineMode){
					Output.print("Dumping files with no file types...");
					Output.print("Dumping files from store to XML");
				}
				LogFile.writeLog("Dumping files to XML");
				long st = System.currentTimeMillis();
				FileEntity.dumpFilesFromStoreToXML();
				long en = System.currentTimeMillis();
				LogFile.writeLog("Time taken in seconds to dump files to XML : " + (en - st )/1000);
				// The head is removed only after the dump returns, and that removal is what
				// releases a waiting dump.
				status = "COMPLETE";
				//remove the head of the queue
				TFAInventoryManager.dumpXmlQueue.poll();
			} //if curThr !=null
		} //run method
	}//DumpInventoryXMLThread
	
	/**
	 * Inventories one path from the generated list on its own thread. It applies in code the same
	 * checks that processDirectory gets from createFilter. Every exit, including one by
	 * RuntimeException, adds the thread's name to the manager's queue once; the dispatcher counts
	 * these signals to free slots, so each worker must signal exactly once.
	 */
	private class FileProcessorThread extends Thread
	{

		private String filePath;
		private Map<String, FileType> fileTypesMap;
		/**
		 * True under the noexclusions policy. The ignore-file and ignore-extension lists are then
		 * skipped, and non-ASCII files are kept but not sampled.
		 */
		private boolean ignoreChecks = false;
		
		private FileProcessorThread( String threadname, String p_file, Map<String, FileType> p_fileTypesMap, boolean p_ignoreChecks )
		{
			super (threadname);
			filePath = p_file;
			fileTypesMap = p_fileTypesMap;
			ignoreChecks = p_ignoreChecks;
		}

		
		public void run() {
			try {
			long a,b,c,d;
			boolean processArchives = true;
			
			File aFile = new File(filePath);
			Output.printTrace("Processing file : " + aFile.getAbsolutePath(), tracefac, 3);			
			Output.printTrace("Looking up file in BDb : " + aFile.getAbsolutePath(), tracefac, 3);			

			// The lookup runs in its own short transaction, committed right after the read, or
			// aborted and rethrown if the read fails. The entity is modified and stored outside
			// that transaction.
			Transaction transaction = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			FileEntity entity = null;
			try {
				entity = new FileEntityDA().pIdx.get(transaction, aFile.getAbsolutePath(), null);
			} catch (RuntimeException e) {
				transaction.abort();
				throw e;
			}
			transaction.commit();
			
			
			ScanFileEntityDA scanDA = new ScanFileEntityDA();
			ScanFileEntity scanEntity = null;
			
			if (entity != null) {
				if (entity.getFileSize() == 0) { //don't process this entity if the file size is 0
					// An existing entity whose stored size is zero is skipped, after signalling
					// the queue.
					queue.add(getName()); 
					return;
				}
				// Scan records are never created in offline mode.
				if(!Global.offlineMode && entity.isRealTimeTail() && null == scanDA.pIdx.get(entity.getFileName())) {
					//If entity exists, but not present in scan file store
					scanEntity = new ScanFileEntity(entity.getFileName());
					scanEntity.store(scanDA);
					isNewAlertLog = true;
				}
				//Refresh use_df_only and keep_header_lines from the current file type
				if(entity.getType() != null) {
					FileType fileType = fileTypesMap.get(entity.getType());
					if (fileType != null){
						entity.setUseDfOnly(fileType.isUseDfOnly());
						entity.setKeepHeaderLines(fileType.getKeepHeaderLines());
						Output.printTrace("Set New Attributes : " + entity.getFileName() + " use_df_only: "
								+ entity.isUseDfOnly() + " keep_header_lines: " + entity.getKeepHeaderLines(),
							tracefac, 3);
						if (entity.getDatePattern() != null) {
							if ((fileType.getDatePatterns().size() > 0) && (!fileType.getDatePatterns().contains(entity.getDatePattern()))){
								Output.printTrace("Old datepattern : " + entity.getFileName() + entity.getDatePattern(), tracefac, 3);
								entity.setDatePattern(null);
								Output.printTrace("Set New datepattern : " + entity.getFileName() + null, tracefac, 3);
							}
						}
					}
				}
				else{ //If type is null, mark the component as NULL
					entity.setComponent("NULL");
				}
			} //if entity != null
				
			// FileList.isFileWorthProcessing gives a final yes or no, for both new and existing
			// entities, before any further work.
			if (!FileList.isFileWorthProcessing(aFile, entity)){
				queue.add(getName());
				return;
			}
			if (Thread.currentThread().isInterrupted()) {
				Output.printTrace("InventoryThread interrupted while iterating files.",  1);
				queue.add(getName());
				return;
			}
			boolean cannotDoBruteForce = false;
			// Tested against the absolute path here, whereas processDir passes the bare file name.
			boolean isSpecial = TFAInventoryManager.isSpecialFile(aFile.getAbsolutePath());
			//no entity in BerkeleyDB yet? then create a new entity
			if(entity==null) {
			
				// Mirrors createFilter's fixed conditions for new files: the file must exist, be
				// non-empty, visible, not a directory and readable, and must not be a file list or
				// a timing file.
				if(!aFile.exists() || (aFile.length() == 0) || aFile.isHidden() || aFile.isDirectory() || !aFile.canRead() || 
						(aFile.getName().endsWith("filelist")) || (aFile.getName().contains("rat_timings"))) {
					queue.add(getName());
					return;
				}
				if(!ignoreChecks){
					if(IgnoreFilesList.getInstance().ignoreThisFile(aFile.getAbsolutePath())){
						Output.printTrace("Ignore Files : " + aFile.getAbsolutePath(),  tracefac, 3);
						queue.add(getName());
						return;
					}
					// Extension-based ignoring is also skipped when Properties.isCloud is set.
					if(!Properties.isCloud && IgnoreExtensions.getInstance().ignoreThisFile(aFile.getName())){
						Output.printTrace("Ignore Extensions : " + aFile.getAbsolutePath(),  tracefac, 3);
						queue.add(getName());
						return;
					}
				}
				// Files with these suffixes are taken as text without the ASCII test.
				if(aFile.getName().endsWith(".trc") || aFile.getName().endsWith(".log") || aFile.getName().endsWith(".trm") || aFile.getName().endsWith(".trw") || aFile.getName().endsWith(".txt") || aFile.getName().endsWith(".properties")) { //In such cases we are going to proceed further.
					
				} else {
					try{
						boolean testAscii;
						testAscii = FileHelper.isAsciiText(aFile.getAbsolutePath());
						if(!testAscii){
							Output.printTrace("Failed ASCII : " + aFile.getAbsolutePath(), tracefac, 3);
							// A non-ASCII file is dropped unless checks are ignored or it is a
							// .trc.gz or .evtx file. Files kept this way are marked so that line
							// counting and sampling are skipped.
							if(!ignoreChecks && !aFile.getName().endsWith(".trc.gz") && !aFile.getName().endsWith(".evtx")){
								queue.add(getName());
								return;
							} else {
								cannotDoBruteForce = true;
							}
						}
					} catch(IOException ioe) {
						ioe.printStackTrace();
						queue.add(getName());
						return;
					}
				}

				Output.printTrace("Adding new file to TFA: " + aFile.getAbsolutePath(),  tracefac, 3);
				entity = new FileEntity(aFile);
				// Name-derived times are set only for new entities; existing ones keep whatever
				// times they already have.
				if(isSpecial){
					//extract dates from file name
					String fileName = entity.getFileName();
					Output.printTrace("Found special file : " + fileName, tracefac, 3);
					try{
						String dateStr =  "";
						SimpleDateFormat formatter = null;
						//ExaWatcher names carry <YYYY>_<MM>_<DD>_<HH>_<MM>_<SS>
						Pattern pattern = Pattern.compile("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}");
						Matcher matcher = pattern.matcher(fileName);
						if (matcher.find()) {
							Output.printTrace("Found ExaWatcher file: " + fileName, tracefac, 3);
							dateStr = matcher.group().replaceAll("_", ".");
							formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");						
						} else{
							//OSW names end in _<yy.MM.dd.HHmm>.dat
							Output.printTrace("Found OSW file: " + fileName, tracefac, 3);
							dateStr = fileName.substring(fileName.lastIndexOf("_")+1, fileName.lastIndexOf(".dat"));
							formatter = new SimpleDateFormat("yy.MM.dd.HHmm");
						}

						Date firstTime = null;
						try {
							firstTime = formatter.parse(dateStr);
						} catch (ParseException e) {
							// A parse failure here is only logged; the method signals the queue
							// once at the end.
							e.printStackTrace();
						}
						entity.setFirstTimestamp(firstTime);
						Calendar ca = Calendar.getInstance();
						ca.setTime(firstTime);
						ca.add(Calendar.HOUR_OF_DAY, 1);
						entity.setLastTimestamp(ca.getTime());
						Output.printTrace("First timestamp : " + entity.getFirstTime(), tracefac, 3);
						Output.printTrace("Last timestamp : " + entity.getLastTime(), tracefac, 3);
					}catch(Exception e){
						Output.printTrace("Exception in getting dates from special file: " + fileName, tracefac, 3);
					}
				}
			} else {
				Output.printTrace("Updating file in TFA: " + aFile.getAbsolutePath(),  tracefac, 3);
				entity.updateFromFile(aFile); 				
			}
			
			if(entity.getType()==null) {
				entity.setFileType();
			}
			Output.printTrace("Done Setting file type for entry : " + aFile.getAbsolutePath(), tracefac, 3);

			boolean needsSampling = false;
			boolean fileWorthSampling = true;
			/*sampling for all files will only happen if their fileType has InventoryAction as 'SAMPLE' */
			if(entity.getType()!=null && processArchives && !isSpecial) {
				// Special files never reach this block, so they are neither line-counted nor
				// sampled in this path.
				if (Properties.samplingEnabled) {
				
					FileType fileType = fileTypesMap.get(entity.getType());
					if(fileType != null && fileType.getInventoryAction() != null && fileType.getInventoryAction().equalsIgnoreCase("SAMPLE")){
						needsSampling = true;
					}
					try {
						if(!cannotDoBruteForce) {
							//this one is a little performance expensive, so better to do this once and then store the number of lines in the object itself 
							int nLines = entity.getNumberOfLines();
							if (nLines==0) {
								nLines = FileList.countLines(aFile.getPath());
								entity.setNumberOfLines(nLines);
							}
							if(nLines == -1 ){
								LogFile.writeLog("File " + entity.getFileName() + " is not fit for sampling");
								fileWorthSampling = false;
							}
						}
					} catch (IOException ioe) {
						// This path and the sampling failure path only log, and the final signal
						// reports the file once to the caller.
						Output.printTrace("Cannot count lines for file " + aFile.getPath(), 1);
						ioe.printStackTrace();
					}
				
					try{
						// Sampling follows the same first-timestamp, last-timestamp and
						// brute-force rules as processDirectory. Any exception from it is logged,
						// and the entity is still stored.
						if(needsSampling && fileWorthSampling && !cannotDoBruteForce) {
							Output.printTrace("Sampling file : " + entity.getFileName(), tracefac, 3);
						
							a = System.currentTimeMillis()/1000;
							entity.lookForFirstTimestamp(false);
							b = System.currentTimeMillis()/1000;
						
							Output.printTrace("Done looking for first timestamp : " + entity.getFirstTime(), tracefac, 3);
						
							if((entity.getFirstTime() == null) && (entity.getDatePattern() != null) && (!entity.isUseDfOnly())){
								LogFile.writeLog("Could not find first time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern());
								//try by brute force
								entity.lookForFirstTimestamp(true);					
							}
							//First time is null and use_df_only is set, so no brute-force search is done
							if((entity.getFirstTime() == null) && entity.isUseDfOnly() && (entity.getDatePattern() != null)){
								LogFile.writeLog("Could not find first time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern() +
										"in file_type_patterns");
								LogFile.writeLog("use_df_only is set to true and hence will not set first time stamp");								
							}							
							if(entity.getFirstTime() != null) {
							
								Output.printTrace("Started looking for lastTimestamp : " + System.currentTimeMillis()/1000, tracefac, 3);
							
								c = System.currentTimeMillis()/1000;
								entity.setLastTimestamp(false);
								d = System.currentTimeMillis()/1000;
							
								Output.printTrace("Done looking for lastTimestamp : " + entity.getLastTime() + " " + System.currentTimeMillis()/1000, tracefac, 3);
								
								if((entity.getLastTime() == null) && (entity.getDatePattern() != null) && (!entity.isUseDfOnly())){
									Output.print("Could not find last time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern());
									//try by brute force
									entity.setLastTimestamp(true);					
								}
								Output.printTrace("Time taken to get firstTimestamp : " + (b - a) + " Time taken to get lastTimestamp : " + (d - c) ,
										tracefac, 3);		
							}
							else{
								LogFile.writeLog("Could not find first time stamp for " + entity.getFileName() + " after bruteforce");
							}
							//Last time is null and use_df_only is set, so no brute-force search is done
							if((entity.getLastTime() == null) && entity.isUseDfOnly() && (entity.getDatePattern() != null)){
								LogFile.writeLog("Could not find last time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern() + 
										"in file_type_patterns");
								LogFile.writeLog("use_df_only is set to true and hence will not set last time stamp");								
							
							}
						}
					} catch (Exception e) {
						Output.printTrace("Cannot sample file " + aFile.getPath(), 1);
						e.printStackTrace();
					}

				}
			}
			
			Output.printTrace ("Storing Entity: " + entity.getFileName(), tracefac, 3);
			// Stored only when a base directory is set. Outside offline mode, a new
			// real-time-tailed file gets its scan record after being stored.
			if(entity.getBaseDirectory()!=null){
				entity.store();	
				if(!Global.offlineMode && entity.isRealTimeTail() && null == scanDA.pIdx.get(entity.getFileName())) {
					//If entity does not exist in scan file store, add one
					scanEntity = new ScanFileEntity(entity.getFileName());
					scanEntity.store(scanDA);
					isNewAlertLog = true;
				}			
			}else{
				Output.print("Directory Mapping is null for file: " + entity.getFileName() + ". Not adding to TFA");
			}
			// The single completion signal on the normal path.
			queue.add(getName());
			
			} catch (RuntimeException e) {
				// Signals before rethrowing, so the dispatcher's count stays correct even when
				// this worker fails.
				queue.add(getName());
				throw e;
			}
		}//end of run
	}//end of class

	
	
	//Skips directories whose real path is their own parent
	public TrueFileFilter dirFilter = new TrueFileFilter(){
		
		// Used as the directory filter in processDirectory's walk, so that a directory resolving
		// back to its own parent is not entered over and over. For example, /x/loop linking to /x
		// has the real path /x, which is the same as its parent, so it is rejected. Any exception
		// while resolving, including a missing parent for a root path, accepts the directory.
		@Override
		public boolean accept(File file) {
	
			boolean returnValue = true;
			try {
				Path ph_1 = file.toPath().toRealPath(); //path of the real file (to resolve any links)
				Path ph_2 = file.getParentFile().toPath(); //path of the parent dir
				Output.printTrace("Inv dir filter: Input  Dir - " + file, tracefac, 4);
				Output.printTrace("Inv dir filter: Real   Dir - " + ph_1, tracefac, 4);
				Output.printTrace("Inv dir filter: Parent Dir - " + ph_2, tracefac, 4);
				if (!Files.isSameFile(ph_1, ph_2)) { //Only if Parent is not the same as me
					returnValue = true;
				} else {
					returnValue = false;
				}
			} catch(Exception e) {
				Output.printTrace("Inv dir filter: Exception found for " + file.toString(), tracefac, 4);
				returnValue = true;
			}
			
			return returnValue;
		}
	};

	/**
	 * Method within Inventory that handles individual directories when it runs action for a particular directory. 
	 * @param dirName - Name of Directory to be inventoried 
	 * @param wantFilter - whether or not we want to return the Filter(for directory action).
	 * @return - Filter object for the inventory run
	 */


	public IOFileFilter inventoryByDirectory(String dirName,boolean wantFilter) {
        // Holds the filter from the last directory processed when wantFilter is true. It stays
        // null otherwise, or when nothing was processed.
        IOFileFilter filter = null;   
	 
		TFADirectoryDA directoryDA = new TFADirectoryDA();
	    boolean foundDirInMap=false;    
		//Iterate over mappings to find the required directory
	  for(DirectoryMappingType dir : DirectoryMappings.getInstance().getDirectories()) {         
        	try {
        		String requiredDir = null;
                  
        		// An exact match ends the search after processing. A mapping whose path lies
        		// below dirName is processed too, and the search continues.
        		if (dir.directoryPath.equals(dirName)){
        			requiredDir = dirName;
        			foundDirInMap=true;
        		} else if (dir.directoryPath.startsWith(dirName.endsWith(File.separator) ? dirName : dirName + File.separator)){
        			requiredDir = dir.directoryPath;
        		}
        		if(requiredDir == null){
        			continue;
        		}
        		// A mapping with no stored directory record is skipped silently.
        		TFADirectory aDirectory = directoryDA.pIdx.get(requiredDir);
        		   
        		if(aDirectory != null ) { 
        			LogFile.writeLog("Directory to process " + requiredDir);
                        
        			// When a filter is wanted, the single-threaded walk is always used, since only
        			// that path produces one. Otherwise large directories go to worker threads.
        			long totalFileCount = FileList.countFilesInDirectory(aDirectory.getDirectoryPath());
        			//Moving from single threaded file processing to multithreaded
        			if(!wantFilter && (totalFileCount > Global.getFileCountInventorySwitch())){
        				//to figure out time since last Inventory ran for this directory
        				Date lastInventoryTime = aDirectory.getLastInventoryTime();
        				long intervalMinutes = 7 * 24 * 60; //one week
        				if(lastInventoryTime != null){
        					intervalMinutes = (Calendar.getInstance().getTimeInMillis()/MINUTE_MILLIS) - (lastInventoryTime.getTime()/MINUTE_MILLIS);
        					if (intervalMinutes > (7 * 24 * 60 ))
        						intervalMinutes = (7 * 24 * 60 );
                           }
        				LogFile.writeLog("Process directory files in parallel for " + totalFileCount + " files");
        				LogFile.writeLog("FileCount limit to switch Inventory: " + Global.getFileCountInventorySwitch());
        				LogFile.writeLog("Thread Pool Size: " + thread_pool_size);								
        				processDirectoryFilesInParallel(aDirectory, intervalMinutes);
        			} else if(wantFilter) {
        				filter = filterAndProcess(aDirectory);
        			}
        			else {
        				filterAndProcess(aDirectory);
        			}				
                       
        			aDirectory.setLastInventoryTime();
        			aDirectory.store();
        		}
        	} catch (Exception e){
        		// A failure in one mapping is logged and the loop moves on. Because of the
        		// continue, a failure on the exact match does not end the search.
        		Output.printTrace("Exception in process directory " + dir.directoryPath,1);
        		continue;
        	}
        	// The search ends right after the exact match is processed. Mappings below it that
        	// come earlier in the list were processed; those that come later are not visited.
        	if (foundDirInMap){
        		return filter;
        	}
        } //for each loop - iterate over Dir List


           
        // Reached when no processed mapping equals dirName. The result is then the filter from the
        // last subdirectory mapping processed with wantFilter, or null.
        return filter;
	   
	}

}
