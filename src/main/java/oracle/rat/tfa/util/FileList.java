package oracle.rat.tfa.util;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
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
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ComponentFilePatternDA;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.ComponentFilePattern;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.entity.entitykey.ComponentFilePatternKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.IgnoreExtensions;
import oracle.rat.tfa.singletons.IgnoreFilesList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FileList
{
	public static long fileCount = 0;
	public static long totalFileSize = 0;
	/**
	 * Running byte total of core files queued in the current getFilesForDates run;
	 * getFilesForDates sets it to 0 at the start and collectCoreFile adds each accepted core's
	 * size before queueing it. Being static, it is one counter shared by every caller.
	 */
	public static long coreCollectionSize = 0;

	/**
	 * Returns listFiles' result as an array, so the same skip and keep rules and the same
	 * recursion apply.
	 */
	public static File[] listFilesAsArray(File directory, FilenameFilter fileNameFilter, boolean recurse,
			boolean notEmpty)
	{
		Collection<File> files = listFiles(directory, fileNameFilter, recurse);

		File[] arr = files.toArray(new File[files.size()]);

		return arr;
	}

	/**
	 * Runs its checks in a fixed order and the first one that fires decides, so a file both on the
	 * ignore list and unreadable is logged as "Ignore List". When Properties.darwinFile is set
	 * every entry, directories included, is kept before any other check. Any exception thrown by a
	 * check is printed and the method falls through to return true, so such a file is kept.
	 */
	private static boolean isFileWorthKeeping(File file, IgnoreExtensions ignoreExtensionsList)
	{
		try
		{
			if (Properties.darwinFile)
			{
				Output.printTrace("Will process - Raccheck file - " + file.getAbsolutePath(), 3);
				return true;
			}
			// Don't allow directories
			else if (file.isDirectory())
			{
				Output.printTrace("Skipped - Directory - " + file.getAbsolutePath(), 3);
				return false;
			}

			// Don't allow files that match the filter on extensions
			else if (ignoreExtensionsList.ignoreThisFile(file.getName()))
			{
				Output.printTrace("Skipped - Ignore List - " + file.getAbsolutePath(), 3);
				return false;
			}

			// Don't allow files that aren't readable
			else if (!file.canRead())
			{
				Output.printTrace("Skipped - Not readable - " + file.getAbsolutePath(), 3);
				return false;
			}

			// Filter out files called "filelist"
			else if (file.getName().endsWith("filelist"))
			{
				Output.printTrace("Skipped - filelist - " + file.getAbsolutePath(), 3);
				return false;
			}

			// Filter out files with rat_timings in the name
			else if (file.getName().contains("rat_timings"))
			{
				Output.printTrace("Skipped - rat_timings file - " + file.getAbsolutePath(), 3);
				return false;
			}

			// Keep trace and log files, or any ASCII file
			else if (file.getName().endsWith(".trc") || file.getName().endsWith(".log")
					|| file.getName().endsWith(".trm") || file.getName().endsWith(".trw")
					|| FileHelper.isAsciiText(file.getAbsolutePath()))
			{
				return true;
			}
			else
			{
				Output.printTrace("Skipped - NOT ASCII - " + file.getAbsolutePath(), 3);
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
		return true;
	}

	/**
	 * Asks the file utility which program produced a core and returns that program's path, or null
	 * when the core or /usr/bin/file is missing, when the command prints nothing, or when neither
	 * marker below is found.
	 */
	private static String getCoreBinary(String coreFile)
	{
		String line = null;
		String coreBinary = null;

		File testFile = new File(coreFile);

		if (!testFile.exists())
		{
			return coreBinary;
		}

		String FILE = File.separator + "usr" + File.separator + "bin" + File.separator + "file";
		File testFileBin = new File(FILE);
		if (!testFileBin.exists())
		{
			return coreBinary;
		}

		// With -b the utility omits the leading file name, so each output line holds only the
		// description.
		String[] coreBinCommand = {FILE, "-b", coreFile};

		Output.printTrace("getCoreBinary Command : " + Arrays.toString(coreBinCommand), 3);

		BufferedReader stdInput = null;
		Process coreBinProc = null;

		try
		{
			Runtime coreBinRT = Runtime.getRuntime();
			coreBinProc = coreBinRT.exec(coreBinCommand);

			stdInput = new BufferedReader(
					new InputStreamReader(coreBinProc.getInputStream()));

			String localLine = null;

			// Only the last line printed is kept; earlier lines are traced and overwritten.
			while ((localLine = stdInput.readLine()) != null)
			{
				line = localLine;
				Output.printTrace("getCoreBinary Line : " + line, 3);
			}
		}
		catch (Exception e)
		{
			Output.printTrace("Exception in getCoreBinary for Core [" + coreFile + "] :" + e.getMessage(),
					1);
			e.printStackTrace();
		}

		// A failed exec or an empty output leaves line null, and null is returned.
		if (line != null)
		{
			// An "execfn: '" marker is used when it appears past position 0, otherwise the text
			// after "from '" is taken. Example: for "core file, from '/a/bin/p', real uid" the
			// text after the marker is "/a/bin/p', real uid", and the cut at the next quote below
			// leaves "/a/bin/p".
			if (line.indexOf("execfn: '") > 0)
			{
				coreBinary = line.split("execfn: '", -1)[1];
			}
			else if (line.indexOf("from '") >= 0)
			{
				coreBinary = line.split("from '", -1)[1];
			}
			if (coreBinary != null)
			{
				// The path ends at the next single quote and is trimmed of surrounding spaces.
				coreBinary = coreBinary.split("'", -1)[0].trim();
			}
		}

		Output.printTrace("getCoreBinary coreBinary : " + coreBinary, 3);

		return coreBinary;
	}

	/**
	 * Writes a gdb backtrace for one core into a file whose directory repeats the core's parent
	 * path below FA's "others" directory. It does nothing when /usr/bin/gdb is absent or when the
	 * stack file already exists, so a later run over the same core keeps the earlier output.
	 */
	private static void collectCoreStack(FileEntity entry, File FA)
	{
		
		File commandTest = new File(File.separator + "usr" + File.separator + "bin" + File.separator + "gdb");
		
		if (!commandTest.exists())
		{
			Output.printTrace("Not generating core stack as gdb does not exists", 3);
			return;
		}
		
		String coreBinPath = getCoreBinary(entry.getFileName());
		
		// When the file utility gives no path that exists, the binary is guessed from the core's
		// short name: its second dash-separated token is looked up in crsHome/bin, and
		// crsHome/bin/oracle is used if that is missing. Example: short name "a-b-c" gives token
		// "b" and path crsHome/bin/b. A short name without a dash keeps the file utility's result
		// unchanged.
		if ((coreBinPath == null || !new File(coreBinPath).exists()) && entry.getShortName().split("-").length > 1)
		{
			//Check $crs_home/bin 
			if (new File(Properties.crsHome + File.separator + "bin" + File.separator + entry.getShortName().split("-")[1].trim()).exists())
			{
				coreBinPath = Properties.crsHome + File.separator + "bin" + File.separator + entry.getShortName().split("-")[1].trim();
			}
			else
			{
				coreBinPath = Properties.crsHome + File.separator + "bin" + File.separator + "oracle";
			}
		}
		
		// The gdb command script comes from the resources directory and is passed with -x; -batch
		// makes gdb exit after running it.
		String outfile = Properties.resourcesDir + File.separator + "gdb_commands";
		
		String OthersDir = FA.getAbsolutePath() + File.separator + "others";		
		// The stack directory is created, with any missing parents, before the stack file is
		// written into it.
		String coreStackDir = OthersDir + File.separator + entry.getFileName().substring(0, entry.getFileName().lastIndexOf(File.separator));

		File coreStackDirFile = new File(coreStackDir);
		if (!coreStackDirFile.exists())
		{
			coreStackDirFile.mkdirs();
		}			
		
		String coreFileName = entry.getFileName().substring(entry.getFileName().lastIndexOf(File.separator) + 1);
		// The stack file name is the core's file name with dots turned into underscores plus
		// "_stack"; example: "core.1234" becomes "core_1234_stack".
		String coreFileNameEdited = coreFileName.replace(".", "_");
		coreFileNameEdited = coreFileNameEdited + "_stack";
		String stackFile = coreStackDir + File.separator + coreFileNameEdited;
		File sfF = new File(stackFile);		

		Output.printTrace("CollectCoreStack Core File : " + entry.getFileName(), 3);
		Output.printTrace("CollectCoreStack Stack File : " + stackFile, 3);

		if (sfF.exists())
		{
			Output.printTrace("CollectCoreStack Core File " + stackFile + " already exists", 3);
			return;
		}
		
		// Arguments: -se names the binary for symbols and execution, -c the core file, then -batch
		// and -x with the command script.
		List<String> execCmd = new ArrayList<String>();
		execCmd.add(commandTest.toString());
		execCmd.add("-se");
		execCmd.add(coreBinPath);
		execCmd.add("-c");
		execCmd.add(entry.getFileName());
		execCmd.add("-batch");
		execCmd.add("-x");
		execCmd.add(outfile);		
		
		String [] execCommand = execCmd.toArray(new String[execCmd.size()]);

		BufferedReader stdInput = null;
		Process coreStackProc = null;
		BufferedWriter sfOutput = null;
		try
		{			
			Output.printTrace("CollectCoreStack Extracting Stack from Core File", 3);
			Output.printTrace("CollectCoreStack Command to execute : " + Arrays.toString(execCommand), 3);
			
			// Standard error is discarded, so only gdb's standard output reaches the stack file.
			coreStackProc = new ProcessBuilder(execCommand).redirectError(ProcessBuilder.Redirect.DISCARD).start();

			stdInput = new BufferedReader(
					new InputStreamReader(coreStackProc.getInputStream()));
			
			sfOutput = new BufferedWriter(new FileWriter(stackFile));
						
			String stackLine = null;
			
			// Output is copied line by line until gdb closes it, before waitFor below, so gdb
			// never stalls on a full pipe. Exit codes above 1 are printed as failures; 0 and 1 are
			// only traced.
			while ((stackLine = stdInput.readLine()) != null)
			{				
				sfOutput.write(stackLine + "\n");
			}
			
			//Wait for command to complete			
			int exit = coreStackProc.waitFor();
			Output.printTrace("CollectCoreStack Command Exit Value : " + exit, 3);
			
			if (exit > 1) {
				Output.print("CollectCoreStack Command : " + execCmd + " FAILED with Exit Code : " + exit);
			}
			
			if (sfF.exists())
			{
				Output.printTrace("CollectCoreStack Collecting Stack File : " + sfF.getName(), 3);
			}
			
		}
		catch (IOException e) {
			Output.printTrace("IOException in executing CollectCoreStack", 1);
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			Output.printTrace("InterruptedException in executing CollectCoreStack", 3);
			e.printStackTrace();
		} finally {
			try {
				if (null != stdInput) {
					stdInput.close();
				}
				if (null != sfOutput) {
					sfOutput.close();
				}				
			} catch (IOException e) {
				Output.print("FileList : Exception in collectCoreStack while closing resources: " +
							e.getMessage());
			}
		}
	}
	
	/**
	 * Queues a core and writes its stack only when cores are not skipped, the core fits the
	 * per-file limit and adding it keeps the run total within the collection limit. Example with
	 * limits of 500 MB and 1000 MB: cores of 400, 400 and 400 MB give totals 400 and 800 for the
	 * first two, and the third would reach 1200, so it is only traced. The total grows before the
	 * put, and any exception, an interrupted put included, is printed and not rethrown.
	 */
	private static void collectCoreFile(FileEntity fe, boolean skipCores, long maxCoreFileSize, long maxCoreCollectionSize, LinkedBlockingQueue<FileEntity> addQueue, File FA) {
		try {
			if (!skipCores && 
					(fe.getFileSize() <= maxCoreFileSize) && ((fe.getFileSize() + coreCollectionSize) <= maxCoreCollectionSize)) {
				
				Output.printTrace("Adding Core File: " + fe.getShortName(), 3);
				coreCollectionSize += fe.getFileSize();
				addQueue.put(fe);
				// The stack is produced in the calling thread after the core is queued, so a slow
				// gdb run delays the scan of later files.
				collectCoreStack(fe, FA);
			} else {
				Output.printTrace("Ignoring Core File : " + fe.getShortName(), 3);
				Output.printTrace("Core File Size : " + fe.getFileSize(), 3);
				Output.printTrace("Max Core File Size : " + maxCoreFileSize, 3);
				Output.printTrace("Core Collection Size : " + coreCollectionSize, 3);
				Output.printTrace("Max Core Collection Size : " + maxCoreCollectionSize, 3);				
			}
		}catch(Exception e) {
			Output.print("Exception in collectCoreFiles: " + e.getMessage());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Compares the file's current modification time on disk with the time stored in the record;
	 * only a strictly later disk time counts as changed, so an equal or earlier time counts as
	 * unchanged. The stored date must not be null, since Date.compareTo dereferences its argument.
	 */
	private static boolean isFileChanged(File entry, FileEntity fileEntry) {
		//Compare last modified times of file and compare with last entry in db
		Date dbLastModifiedDate = new Date((entry.lastModified()));
		if (dbLastModifiedDate.compareTo(fileEntry.getLastModified()) > 0) {
			Output.printTrace("CHANGED FILE -- " + entry.getAbsolutePath(), 3);								
			return true;
		} else {
			Output.printTrace("UNCHANGED FILE -- " + entry.getAbsolutePath(), 3);
			return false;
		}
	}
	
	/**
	 * A file with a record is processed only when isFileChanged reports it changed; a file without
	 * one is processed when darwinFile or offline mode is set, or otherwise when it was modified
	 * no earlier than 30 days before now. Unlike listFiles, this does not consult samplingEnabled
	 * or isFileWorthKeeping.
	 */
	public static boolean isFileWorthProcessing(File entry, FileEntity fileEntry) {
		Boolean isFileWorthProcessing = false;
		boolean fileChanged = false;
		boolean anyConditionMet = false;
		boolean worthKeeping = false;
		
		Output.printTrace("EVALUATING ENTRY: " + entry.getAbsolutePath(), 3);
		if(fileEntry != null) {
			fileChanged = isFileChanged(entry, fileEntry);
			if(fileChanged) {
				anyConditionMet = true;
			}
		} else {
			if (Properties.darwinFile) {
				Output.printTrace("Keeping Raccheck file -- " + entry.getAbsolutePath(), 3);
				worthKeeping = true;
			} else {
				// If offline then we get access to everything
				if (Global.offlineMode) {
					worthKeeping = true;
				} else {
					//Check last modified date of file and see within last 30 days
					Calendar cal = Calendar.getInstance();
					// The threshold is now minus 30 days in milliseconds; a file last modified 29
					// days ago passes, one modified 31 days ago does not.
					cal.add(Calendar.DAY_OF_YEAR, -30);
					long lastModifiedThreshold = cal.getTime().getTime();
					if (entry.lastModified() >= lastModifiedThreshold) {
						worthKeeping = true;
					}
				}				
			}
			
			if(worthKeeping) {
				anyConditionMet = true;
			}
		}
		
		if(anyConditionMet) {
			isFileWorthProcessing = true;
			Output.printTrace("NEW FILE Added -- " + entry.getAbsolutePath(), 3);
		} else {
			Output.printTrace("FILE NOT Added -- " + entry.getAbsolutePath(), 3);
		}		
		Output.printTrace("fileChanged: " + fileChanged + " worthKeeping: " + worthKeeping + " finalAnswer: " + anyConditionMet, 3);
		return isFileWorthProcessing;		
	}
	
	/**
	 * Returns every entry under directory, directories included, when darwinFile or
	 * samplingEnabled is set; with neither set nothing is added, though the walk still descends
	 * when recurse is true.
	 */
	public static Collection<File> listFilesInDirectory(File directory, FilenameFilter fileNameFilter, boolean recurse)
	{
		Vector<File> files = new Vector<File>();
		File[] entries = directory.listFiles();
		
		boolean finalAnswer = false;
		boolean worthKeeping = false;

		// File.listFiles returns null for a non-directory or on an I/O error, so such a directory
		// contributes nothing.
		if (entries != null)
		{
			for (File entry : entries)
			{
				worthKeeping = false;
				finalAnswer = false;
				if (Properties.darwinFile) 
				{
					Output.printTrace("Keeping Raccheck file -- " + entry.getAbsolutePath(), 3);
					worthKeeping = true;
				}
				else if (Properties.samplingEnabled) 
				{
					worthKeeping = true;
				}
				
				if(worthKeeping) 
				{
					finalAnswer = true;
				}
				
				if(finalAnswer) 
				{
					files.add(entry);
					Output.printTrace("NEW FILE Added -- " + entry.getAbsolutePath(), 3);
				}
				else {
					Output.printTrace("FILE NOT Added -- " + entry.getAbsolutePath(), 3);
				}				

				// Children are appended right after their directory, giving a depth-first,
				// parent-before-child order.
				if (recurse && entry.isDirectory())
				{
					files.addAll(listFilesInDirectory(entry, fileNameFilter, recurse));
				}
			}
		}
		return files;
	}
	
	/**
	 * Walks directory and returns the entries worth indexing. Each entry that is neither hidden
	 * nor zero length is first checked against IgnoreFilesList; a hit is appended to the
	 * ignored-inventory file and skipped without descending into it. Otherwise a stored record
	 * means the entry is kept only if changed on disk, and no record means it is kept when
	 * darwinFile is set or, with samplingEnabled, when isFileWorthKeeping accepts it; with neither
	 * flag a new entry is dropped.
	 */
	public static Collection<File> listFiles(File directory, FilenameFilter fileNameFilter, boolean recurse)
	{
		Vector<File> files = new Vector<File>();
		File[] entries = directory.listFiles();
		IgnoreExtensions ignoreExtensionsLookupTable = IgnoreExtensions.getInstance();
		boolean worthKeeping = false;
		boolean fileEntryFound = false;
		boolean fileChanged = false;
		boolean finalAnswer = false;
		BufferedWriter bfWriter = null;
		IgnoreFilesList ignorefilesLookupTable = IgnoreFilesList.getInstance();
		DbGet dbGet = new DbGet();

		try
		{
			// The ignored-inventory file is opened in append mode and each recursive call opens
			// its own writer, so entries from all levels accumulate in one file. The scan of this
			// directory stops at the first IOException, returning what was gathered so far.
			bfWriter = new BufferedWriter(new FileWriter(Properties.filesIgnoredDuringInventory, true));
			if (entries != null)
			{
				for (File entry : entries)
				{
					// Skip hidden files and zero length files
					if (!(entry.isHidden()) && (!(entry.length() == 0)))
					{
						// The flags are declared outside the loop, so they are reset for each
						// entry.
						fileChanged = false;
						worthKeeping = false;
						fileEntryFound = false;
						finalAnswer = false;

						Output.printTrace("EVALUATING ENTRY: " + entry.getAbsolutePath(), 3);
						//Check if we have already booked file to be ignored.
						if (ignorefilesLookupTable.ignoreThisFile(entry.getAbsolutePath()))
						{
							if(bfWriter != null)
							{
								bfWriter.write(entry.getAbsolutePath() + "\n");
							}
							continue;
						}
						// The lookup uses the absolute path, the same string used for the ignore
						// check.
						FileEntity fileEntry = dbGet.lookupFile(entry.getAbsolutePath());
						if(fileEntry != null) {
							fileEntryFound = true;
						}
						if(fileEntryFound == true) {
							fileChanged = isFileChanged(entry, fileEntry);
							if(fileChanged) {
								finalAnswer = true;
							}
						} else {
							if (Properties.darwinFile) {
								Output.printTrace("Keeping Raccheck file -- " + entry.getAbsolutePath(), 3);
								worthKeeping = true;
							} else if (Properties.samplingEnabled) {
								// For an entry with no record, samplingEnabled hands the decision
								// to isFileWorthKeeping, which rejects directories.
								worthKeeping = isFileWorthKeeping(entry, ignoreExtensionsLookupTable);
							}							
							if(worthKeeping) {
								finalAnswer = true;
							}
						}
						
						if(finalAnswer) {
							files.add(entry);
							Output.printTrace("NEW FILE Added -- " + entry.getAbsolutePath(), 3);
						} else {
							Output.printTrace("FILE NOT Added -- " + entry.getAbsolutePath(), 3);
						}
						Output.printTrace("fileChanged: " + fileChanged + " worthKeeping: " + worthKeeping + " finalAnswer: " + finalAnswer, 3);

						// Recurse into the directory
						if (recurse && entry.isDirectory())
						{
							// Descent happens whether or not the directory itself was kept, so a
							// rejected directory still contributes its children; only entries
							// skipped above cut off the walk below them.
							files.addAll(listFiles(entry, fileNameFilter, recurse));
						}
					}
				}
			}
		}
		catch (IOException e) {
			Output.print("FileList : IOException in listFiles: " + e.getMessage());
			e.printStackTrace();
		}
		finally {
			try {
				if (null != bfWriter) {
					bfWriter.close();
				}				
			} catch (IOException e)  {
				Output.print("FileList : Exception in listFiles while closing resources: " +
							e.getMessage());
			}
		}		
		return files;
	}

	/**
	 * Based on the checkinfilter the file will be processed or not for 
	 * standalone collections.
	 */
	public static boolean checkInDocumentFilter(Document doc, FileEntity FE){
		Pattern pattern;
		boolean check = false;

		Output.printTrace("In checkInDocumentFilter  : ",3);
		
		// A null document means no filter, so every file passes.
		if (doc == null){
			check = true;
			return check;
		}

		doc.getDocumentElement().normalize();

		Output.printTrace("Checking file_types  : ",3);
		// Checks run in this order and the first decisive one wins: a non-null file type equal,
		// ignoring case, to any filter_file_type element accepts the file even if an exclude
		// pattern would match; then any filter_file_exclude_pattern found in the file name rejects
		// it; then any filter_file_pattern found in the name accepts it.
		NodeList fileTypes = doc.getElementsByTagName("filter_file_type");
		for (int i = 0; i < fileTypes.getLength(); i++) {

			Element fileTypeElement = (Element)fileTypes.item(i);
			Output.printTrace("Checking file_type  : " + FE.getType() + " == " +
					fileTypeElement.getTextContent(),3);
			if (FE.getType() != null && FE.getType().equalsIgnoreCase(fileTypeElement.getTextContent())
					) 
			{
				return true;
			}
		}

		NodeList excludePatterns = doc.getElementsByTagName("filter_file_exclude_pattern");
		for (int i = 0; i < excludePatterns.getLength(); i++) {

			Element patternElement = (Element)excludePatterns.item(i);
			Output.printTrace("Checking exclude pattern  : " + patternElement.getTextContent() + 
					" == " + FE.getFileName(),3);
			// Patterns are compiled on every call, case-insensitively, and tested with find, so
			// they may match any part of the path; example: "alert" matches
			// "/d/trace/ALERT_x.log".
			pattern = Pattern.compile(patternElement.getTextContent(),Pattern.CASE_INSENSITIVE);
			if (pattern.matcher(FE.getFileName()).find()){
				return false;
			}      
		}

		NodeList filePatterns = doc.getElementsByTagName("filter_file_pattern");
		for (int i = 0; i < filePatterns.getLength(); i++) {

			Element patternElement = (Element)filePatterns.item(i);
			Output.printTrace("Checking pattern  : " + patternElement.getTextContent() + 
					" == " + FE.getFileName(),3);
			pattern = Pattern.compile(patternElement.getTextContent(),Pattern.CASE_INSENSITIVE);
			if (pattern.matcher(FE.getFileName()).find()){
				return true;
			}      
		}

		// A document with none of the three elements, or whose patterns all miss, rejects the
		// file.
		return false;
	}

	/**
	 * Reports whether the record of the file's base directory has permission exactly "private"; a
	 * file with no base directory, or whose directory has no record, is not private.
	 */
	private static boolean isPrivateFile(TFADirectoryDA tfadirDA, FileEntity fe)
	{
		if (fe.getBaseDirectory() == null)
		{
			return false;
		}
		TFADirectory tfadir = tfadirDA.pIdx.get(fe.getBaseDirectory());
		return tfadir != null && "private".equals(tfadir.getPermission());
	}

	/**
	 * Picks indexed files for one collection request and puts them on lq; "in range" below means
	 * doesFileContainDates(startDate, endDate) is true. components is keyed by component name,
	 * upper-cased to select index entries and matched lower-cased against directory component
	 * lists, with an optional list of databases or instances where null means all; with components
	 * null nothing is selected. Three scans share one transaction: each requested component's
	 * records, records whose component is "NULL", and, when alsoExternal is false, every record
	 * whose alsoCollectFor names a requested component.
	 */
	public static void getFilesForDates(LinkedBlockingQueue<FileEntity> lq, Date startDate, Date endDate, Map<String, List<String>> components,
			boolean collectAllFlag, String requestUser, boolean alsoExternal, File FA, boolean skipCoreFiles, List<ComponentEntity> userDefinedComponents, Document filterdoc)
	{
		EntityCursor ec = null;
		PrimaryIndex<String, FileEntity> pIdx = null;
		Transaction 										t = null;
		// Tag passed to the trace calls of this method.
		final String env = "COLLECT";
		
		
		// Initialise the core collection size
		coreCollectionSize = 0;
		
		// Define core limits
		boolean skipCores = skipCoreFiles;
		// The limits are read in megabytes and turned into bytes; example: 200 becomes 200 × 1024
		// × 1024 = 209715200.
		long maxCoreFileSize = Global.getMaxCoreFileSize() * 1024 * 1024;
		long maxCoreCollectionSize = Global.getMaxCoreCollectionSize() * 1024 * 1024; 
		
		//For checkaccess process
		String privateFileList = null;
		Calendar cal = Calendar.getInstance();
		// Base path for CheckAccess's batch files; the thread appends ".lst" for the list it
		// writes and ".out" for the script's result, and the millisecond suffix keeps runs in the
		// same directory apart.
		privateFileList = FA.getAbsolutePath() + File.separator + "checkFileListAccess" + cal.getTimeInMillis();
		LinkedBlockingQueue<String> checkaccessfiles = null;
		Thread collectPrivateFile = null;
		

		Output.printTrace("maxCoreFileSize in FileList : " + maxCoreFileSize, 3);
		Output.printTrace("maxCoreCollectionSize in FileList : " + maxCoreCollectionSize, 3);
		Output.printTrace("About to try in getFilesForDates", env, 3);
		
		// One transaction spans every cursor below; it is committed after the last scan and
		// aborted in the finally block if an exception stops the method before that.
		t = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		
		try
		{
			CursorConfig cc = new CursorConfig();
			// Read-uncommitted cursors may return records that other transactions have written but
			// not yet committed.
			cc.setReadUncommitted(true);						
            
            pIdx = DbManager.getInstance().getAllEntities(FileEntity.class);
            // Secondary index on the entity's "component" field; subIndex(key) yields only records
            // with that component value.
            SecondaryIndex<String, String, FileEntity> compSec = DbManager.getInstance().getEntityStore().getSecondaryIndex(pIdx, String.class, "component");
			
			if((components != null)) 
			{		
				TFADirectoryDA tfadirDA = new TFADirectoryDA();
				
				// A limit of zero or below turns off core collection for the whole run.
				if(maxCoreFileSize <= 0 ||  maxCoreCollectionSize <= 0) {
					skipCores = true;
				}
				
				// Only requests from a user other than root start the CheckAccess thread; for
				// root, checkaccessfiles stays null. The queue holds at most 20000 paths, so put
				// blocks while the thread lags behind.
				if(!requestUser.equalsIgnoreCase("root")) {					
					checkaccessfiles = new LinkedBlockingQueue<String>(20000);
					collectPrivateFile = new Thread(new CheckAccess(checkaccessfiles, requestUser, privateFileList, lq), "CheckAccess");
					collectPrivateFile.start();
					Output.printTrace("Started CheckAccessThread",env,4);
				} 
				else 
				{
					Output.printTrace("root user does not need check access",4);
				}
				
				// Each key is upper-cased to select its records; its list filters databases for
				// RDBMS and instances for ASM and is not consulted for other components.
				for(String comp: components.keySet()) {
					
					List<String>dbList = components.get(comp);	

					ec = compSec.subIndex(comp.toUpperCase()).entities(t,cc);

					Output.printTrace("About to loop through files of comp:" + comp.toUpperCase(),env,4);
					for (Iterator<FileEntity> i = ec.iterator(); i.hasNext();)
					{
						FileEntity fe = i.next();
						try 
						{
							if(!Thread.currentThread().isInterrupted()) 
							{
								// With collectAllFlag set, files whose base directory is marked
								// collect-all are left out of this scan.
								if (collectAllFlag)
								{
									TFADirectory tfadir = tfadirDA.pIdx.get(fe.getBaseDirectory());
									if (tfadir != null && tfadir.isCollectAll())
									{
										continue;
									}
								}
								Output.printTrace("Considering file : " + fe.getFileName(),env,4);
								boolean checkPermission = false;
								boolean inFilter = false;
								// The filter result is computed once per file and gates every put
								// below, but a core sent to collectCoreFile is queued without it.
								inFilter = checkInDocumentFilter(filterdoc, fe);
								// A file goes to checkaccessfiles instead of lq when the requester
								// is not root and the file is a symbolic link or sits under a
								// directory recorded as private.
								if(fe.isSymbolicLink()) 
								{
									Output.printTrace("Found Symbolic Link File : " + fe.getFileName(),4);
									if(!requestUser.equals("root")) 
									{
										checkPermission = true;
									}										
								}													
								//Check for private directory and add it to a list which needs to be collected with sudo user								
								if(!requestUser.equalsIgnoreCase("root")) 
								{
									TFADirectory tfadir = tfadirDA.pIdx.get(fe.getBaseDirectory());
									if(tfadir != null)
									{
										Output.printTrace("Permission for directory "+tfadir.getDirectoryPath() + " is : "+tfadir.getPermission(),env,4);
										Output.printTrace("Owner is : " + tfadir.owner, 3);
										if(tfadir.getPermission().equals("private"))
										{
											Output.printTrace("Found private file: " + fe,env,3);
											checkPermission = true;									
										}
									}
								}									
								//Collect all the files if the component matches
								if(fe.doesFileContainDates(startDate, endDate)) 
								{
									// Every in-range file is routed the same way: a
									// permission-checked file goes to CheckAccess if it passes the
									// filter, even when it is a core, so the core limits do not
									// apply to it; otherwise a core goes through collectCoreFile
									// and any other file to lq if it passes the filter.
									boolean isCore = fe.getIsCore();
									//Collect DB files if database specified or if db not specified
									if(comp.equalsIgnoreCase("RDBMS")) 
									{
										String database = fe.getDatabase();
										String instance = fe.getInstance();
										// For RDBMS a null list takes every database.
										if((dbList == null))
										{
											if(checkPermission)
											{
												if(inFilter)
													checkaccessfiles.put(fe.getFileName());
											}
											else
												if(isCore)
													collectCoreFile(fe, skipCores, maxCoreFileSize, maxCoreCollectionSize, lq, FA);													
												else
												{
													Output.printTrace("Adding File: " + fe.getShortName(),env,3);										
													if(inFilter)
														lq.put(fe);	
												}
										}
										else
										{
											boolean addFile = false;
											// A list entry without "~" must equal the file's
											// database name lower-cased or upper-cased.
											if(dbList.contains(database.toLowerCase()) || dbList.contains(database.toUpperCase()))
											{
												addFile = true;
											}
											else										
											{												
												for (String db : dbList) 
												{										
													// An entry "db~inst1~inst2" selects files whose
													// database equals db and whose instance equals any
													// listed instance, both ignoring case; example:
													// "sales~sales1~sales2" selects a file of database
													// SALES, instance SALES2, but not one of instance
													// SALES3.
													if(db.contains("~"))											
													{
														String arr[] = db.split("~");
														if(arr != null && arr.length > 0)
														{
															String argDb = arr[0];
															for(int k = 1; k < arr.length; k++)
															{
																String argInstance = arr[k];
																Output.printTrace("compDb: " + argDb + " compInst: " + argInstance, env, 4);
																Output.printTrace("database: " + database + " instance: " + instance, env, 4);
																if(argDb.equalsIgnoreCase(database) && argInstance.equalsIgnoreCase(instance))
																{
																	addFile = true;	
																	Output.printTrace("compValue: " + db + " toCollect: " + addFile, env, 4);															
																}
															}
														}
													}
												}
											}

											if(addFile)
											{
												if(checkPermission)
												{
													if(inFilter)
														checkaccessfiles.put(fe.getFileName());
												}
												else
													if(isCore)
														collectCoreFile(fe, skipCores, maxCoreFileSize, maxCoreCollectionSize, lq, FA);
													else
													{
														Output.printTrace("Adding File: " + fe.getFileName(),env,4);													
														if(inFilter)
															lq.put(fe);					
													}
											}
										}								
									}
									else if (comp.equalsIgnoreCase("ASM")) 
									{
										// For ASM the list holds instance names, matched against
										// the file's instance lower-cased or upper-cased.
										String instance = fe.getInstance();
										if(dbList == null)
										{
											if(checkPermission)
											{
												if(inFilter)
													checkaccessfiles.put(fe.getFileName());
											}
											else
												if(isCore)
													collectCoreFile(fe, skipCores, maxCoreFileSize, maxCoreCollectionSize, lq, FA);
												else
												{
													Output.printTrace("Adding File: " + fe.getShortName(),env,4);										
													if(inFilter)
														lq.put(fe);	
												}
										}
										else 
										{
											if(dbList.contains(instance.toLowerCase()) || dbList.contains(instance.toUpperCase()))
											{												
												if(checkPermission)
												{
													if(inFilter)
														checkaccessfiles.put(fe.getFileName());
												}
												else
													if(isCore)
														collectCoreFile(fe, skipCores, maxCoreFileSize, maxCoreCollectionSize, lq, FA);
													else
													{
														Output.printTrace("Adding File: " + fe.getShortName(),env,4);
														if(inFilter)
															lq.put(fe);	
													}
											}									
										}
									}
									//Add all non db files
									else
									{									
										// Components other than RDBMS and ASM take every in-range
										// file.
										if(checkPermission)
										{
											if(inFilter)
												checkaccessfiles.put(fe.getFileName());
										}
										else
											if(isCore)
												collectCoreFile(fe, skipCores, maxCoreFileSize, maxCoreCollectionSize, lq, FA);
											else
											{
												Output.printTrace("Adding File: " + fe.getShortName(),env,4);										
												if(inFilter)
													lq.put(fe);	
											}								
									}								
								}
								else if(fe.getType() != null)
								{
									//If Alert Log, identify it and add it for collection
									if(comp.equalsIgnoreCase("RDBMS") && dbList == null && fe.getType().equalsIgnoreCase("Alert Log - DB")) 
									{										
										// A database alert log that is not in range is still added
										// when no database list was given, or when the list holds
										// the file's database in exactly its stored case, but only
										// if lq is non-empty at that moment, that is when some
										// file is already queued and not yet taken by the
										// consumer.
										Output.printTrace("Adding DB alert log even though it does not contain date range " + startDate + " to " + endDate, 3);
										if(lq.size() > 0) 
										{
											if(checkPermission)
											{
												if(inFilter)
													checkaccessfiles.put(fe.getFileName());
											}
											else
											{
												Output.printTrace("Adding File: " + fe.getShortName(),3);		
												if(inFilter)
													lq.put(fe);	
											}
										}                       
									}
									else if(comp.equalsIgnoreCase("RDBMS") && dbList != null && dbList.contains(fe.getDatabase()) && fe.getType().equalsIgnoreCase("Alert Log - DB")) 
									{										
										Output.printTrace("Adding DB alert log even though it does not contain date range " + startDate + " to " + endDate, 3);
										if(lq.size() > 0) 
										{
											if(checkPermission)
											{
												if(inFilter)
													checkaccessfiles.put(fe.getFileName());
											}
											else
											{
												Output.printTrace("Adding File: " + fe.getShortName(),3);		
												if(inFilter)
													lq.put(fe);	
											}
										}	
									}
									//If Alert Log, identify it and add it for collection
									if(comp.equalsIgnoreCase("asm") && fe.getType().equalsIgnoreCase("Alert Log - ASM")) 
									{
										// ASM alert logs follow the same rule without consulting
										// the instance list.
										Output.printTrace("Adding ASM alert log even though it does not contain date range " + startDate + " to " + endDate, 3);
										if(lq.size() > 0) 
										{
											if(checkPermission)
											{
												if(inFilter)
													checkaccessfiles.put(fe.getFileName());
											}
											else
											{
												Output.printTrace("Adding File: " + fe.getShortName(),3);		
												if(inFilter)
													lq.put(fe);	
											}
										}										
									}
								}
							} 
							else 
							{
								// Interruption ends only the current component's cursor loop;
								// later component loops break on the same check, while the scans
								// after them have no such check and stop only if a put throws
								// InterruptedException.
								Output.printTrace("IndentifyFilesToCollect Thread interrupted while iterating files.",1);
								break;
							}
						} 
						catch(InterruptedException e) {
							// An interrupted put escapes to the outer handler, which ends all
							// scanning; any other exception is printed and the scan moves to the
							// next file.
							Output.print("InterruptedException in getFilesForDates: ");
							throw e;
						}catch(Exception e) {
							Output.print("Exception in getFilesForDates: " + e.getMessage());
							e.printStackTrace();
						}						
					}
					// Each component's cursor is closed before the next is opened; ec is cleared
					// so the finally block does not close it twice.
					ec.close();
					ec = null;
				}

				//End of maincomp files
				//Any files that doesn't belong to any components identify them and add with NULL file type				
				ec = compSec.subIndex("NULL").entities(t,cc);
				// Records with component "NULL" are considered only when they have a base
				// directory with a stored record. Each is matched first against
				// userDefinedComponents and then, if not queued there, against the requested
				// components through the directory's component list.
				FileEntity fentry = null;
				for (Iterator<FileEntity> i = ec.iterator(); i.hasNext();)
				{				
					fentry = i.next();					
					String filename = fentry.getFileName().trim();
					Output.printTrace("Processing File with No File Type : " + filename,3);
					boolean checkAccess = false;
					boolean patternMatched = false;
					boolean copyFile = false;
					boolean inFilter = false;
					// The filter document is evaluated before any component is tried, and a file
					// it rejects is never queued by this scan.
					inFilter = checkInDocumentFilter(filterdoc, fentry);
					//Filter private files out if user is not root
					try 
					{
						// For a user other than root, a symbolic link is marked for CheckAccess
						// before anything else.
						if(fentry.isSymbolicLink()) 
						{
							Output.printTrace("Found Symbolic Link File : " + fentry.getFileName(),3);
							if(!requestUser.equals("root")) 
							{
								checkAccess = true;
							}										
						}
						String path = fentry.getBaseDirectory();
						Output.printTrace("Processing File with No File Type : " + filename,3);
						TFADirectory tfadir = null;
						if(path != null)
						{
							tfadir = tfadirDA.pIdx.get(path);
							if(tfadir != null)
							{
								Output.printTrace("NFT: Found base directory in TFADirectory",3);
								//If user defined components are given then check if file matches with them
								if(userDefinedComponents != null && userDefinedComponents.size() > 0)
								{							
									Iterator<ComponentEntity> it = userDefinedComponents.iterator();

									while(it.hasNext())
									{
										ComponentEntity ce = it.next();
										Output.printTrace("NFT: checking component : " + ce.getComponent(),3);
										// A user-defined component is tried only if the file's
										// directory lists it among its components.
										if(tfadir.getComponents() == null || !tfadir.getComponents().contains(ce.getComponent()))
										{
											continue;
										}
										patternMatched = false;

										//Check whether file matches with file pattern
										try {
											// A ComponentFilePattern stored for the pair of
											// component and directory restricts file names: the
											// whole name string must match one of its patterns,
											// ignoring case, because matches is used rather than
											// find. No stored record, or an empty pattern list,
											// lets every name through; a DatabaseException during
											// the lookup is printed and leaves patternMatched
											// false.
											ComponentFilePatternDA cfpDA = new ComponentFilePatternDA();
											ComponentFilePatternKey cfpKey = new ComponentFilePatternKey(ce.getComponent(), path);
											ComponentFilePattern cfp = cfpDA.pIdx.get(cfpKey);
											if(cfp != null)
											{
												List<String> FilePatterns = cfp.getFilePatterns();	
												if(FilePatterns != null && FilePatterns.size() > 0)
												{
													Pattern[] PatternsArray = new Pattern[FilePatterns.size()];
													int flags = Pattern.CASE_INSENSITIVE;
													int pos = 0;
													for (String FilePattern : FilePatterns)
													{
														PatternsArray[pos++] = Pattern.compile(FilePattern, flags);
													}
													for(Pattern p : PatternsArray)
													{
														if (p.matcher(filename).matches())
														{
															patternMatched = true;
															break;
														}												
													}
												} 
												else 
												{
													patternMatched = true;
												}
											}
											else
											{
												patternMatched = true;
											}
										} catch(DatabaseException e){
											e.printStackTrace();
										}

										// A pattern miss or a filter rejection moves on to the
										// next user-defined component.
										if(!patternMatched || !inFilter)
										{
											copyFile = false;
											continue;
										}

										Map<String, String> fileCompMap = tfadir.getSubComponentByComponent(ce.getComponent());													
										Map<String, String> commandsComps = ce.getSubComponents();

										// When the directory records subcomponents for this
										// component, each one the request names must have the same
										// value ignoring case, and at least one must be named;
										// subcomponents the request does not name are ignored.
										// Example: directory {k1=a, k2=b} with request {k1=A} is
										// accepted, {k1=c} is rejected, and {k3=x} is rejected
										// because no key is shared.
										if(fileCompMap != null && fileCompMap.size() > 0)
										{														
											boolean inputSubCompFound = false;
											for (Map.Entry<String, String> entry : fileCompMap.entrySet())
											{
												String subComp = entry.getKey();
												String value = entry.getValue();

												if(!commandsComps.containsKey(subComp))
												{
													copyFile = true;
												} 
												else 
												{															
													inputSubCompFound = true;
													if(!commandsComps.get(subComp).equalsIgnoreCase(value))
													{
														copyFile = false;
														break;
													}
													else
													{
														copyFile = true;
													}
												}
											}
											if(!inputSubCompFound)
											{
												copyFile = false;
											}
											if(!copyFile) 
											{
												continue;
											}
											Output.print("Collecting file " + fentry.getFileName() + " for " + ce.getComponent() + " " + ce.getSubComponents());
										}
										else
										{
											// A directory without subcomponents for the component
											// accepts the file.
											copyFile = true;
										}
										// First matching component decides
										break;
									}
									// A file accepted by a user-defined component is queued if it
									// is in range or its directory is marked collect-all, and the
									// continue then skips the requested-component matching; a file
									// meeting neither condition falls through to that matching
									// with copyFile still true.
									if(copyFile)
									{
										//If user is not root add it to private list for checkaccess before adding it to queue
										if(!requestUser.equalsIgnoreCase("root")) 
										{										
											Output.printTrace("Permission for directory "+tfadir.getDirectoryPath() + " is : "+tfadir.getPermission(),3);
											Output.printTrace("Owner is : " + tfadir.owner, 3);
											if(tfadir != null)
											{
												if(tfadir.getPermission().equals("private"))
												{
													Output.printTrace("Found private file: " + fentry,3);
													checkAccess = true;									
												}
											}
										}
										if(fentry.doesFileContainDates(startDate, endDate) || tfadir.isCollectAll())
										{
											if(checkAccess)
											{
												if(inFilter)
													checkaccessfiles.put(fentry.getFileName());
											}
											else
											{
												Output.printTrace("Adding File: " + fentry.getShortName(),3);
												if(inFilter)
													lq.put(fentry);	
											}
											continue;
										}
									}
								}

								// Each component recorded for the directory is looked up
								// lower-cased in components; a hit accepts the file unless the
								// component is RDBMS, a list was given and the file's database is
								// missing from it in lower and upper case, while a file with no
								// database is accepted. Unlike the path above, collect-all does
								// not count here: only in-range files are queued.
								if(components != null && components.size() > 0)
								{				
									if(tfadir.getComponents() != null)
									{
										Iterator<String> it = tfadir.getComponents().iterator();

										while(it.hasNext())
										{
											String comp = it.next();
											if(components.containsKey(comp.toLowerCase()))
											{
												copyFile = true;
												if(comp.equalsIgnoreCase("RDBMS"))
												{
													List<String> dbList = components.get(comp.toLowerCase());
													String db = fentry.getDatabase();
													if(db != null && dbList != null)
													{
														if(!dbList.contains(db.toLowerCase()) && !dbList.contains(db.toUpperCase()))
															copyFile = false;
													}
												}

												if(copyFile)
												{
													//If user is not root add it to private list for checkaccess before adding it to queue
													if(!requestUser.equalsIgnoreCase("root")) 
													{											
														Output.printTrace("Permission for directory "+tfadir.getDirectoryPath() + " is : "+tfadir.getPermission(),3);
														Output.printTrace("Owner is : " + tfadir.owner, 3);
														if(tfadir != null)
														{
															if(tfadir.getPermission().equals("private"))
															{
																Output.printTrace("Found private file: " + fentry,3);
																checkAccess = true;										
															}

														}
													}									
													if(fentry.doesFileContainDates(startDate, endDate))
													{
														if(checkAccess)
														{
															if(inFilter)
																checkaccessfiles.put(fentry.getFileName());
														}
														else
														{
															Output.printTrace("Adding File: " + fentry.getShortName(),3);
															if(inFilter)
																lq.put(fentry);	
														}									
													}
												}
											}
										}
									}
								}
							}
						}
					} catch (DatabaseException e) {
						// Database errors affect only the current file; an InterruptedException
						// from a put is not caught here and ends the method's scanning.
						Output.print("DatabaseException in getFilesForDatesfor files with no filetypes " + e.getMessage());
					}
				}
				ec.close();
				ec = null;

			}

			//Add files that are also collected for the requested components
			if(!alsoExternal && components != null)
			{
				// Scans every stored file record for an alsoCollectFor text containing a requested
				// component name upper-cased; containment is a substring test, so "ASM" is found
				// in "CRS,ASM". A file is added only when it is in range, its own component
				// differs from that component and it passes the filter document; it then goes to
				// CheckAccess for a user other than root when it is a symbolic link or private,
				// else to lq.
				TFADirectoryDA alsoDirDA = new TFADirectoryDA();
				ec = DbManager.getInstance().getAllEntities(FileEntity.class).entities(t,cc);
				for (Iterator<FileEntity> i = ec.iterator(); i.hasNext();)
				{
					FileEntity fe = i.next();
					String alco = fe.getAlsoCollectFor();
					if(alco != null) 
					{
						if(fe.doesFileContainDates(startDate, endDate)) 
						{
							for(String comp: components.keySet()) 
							{  							
								if(alco.contains(comp.toUpperCase())) 
								{  
									if(!fe.getComponent().equalsIgnoreCase(comp)) { 
										if(checkInDocumentFilter(filterdoc, fe))
										{
											if(!requestUser.equalsIgnoreCase("root") && (fe.isSymbolicLink() || isPrivateFile(alsoDirDA, fe)))
												checkaccessfiles.put(fe.getFileName());
											else
												lq.put(fe);
										}
										// The break stops at the first requested component that
										// differs from the file's own, so each file is queued at
										// most once by this scan.
										break;
									} 
								}
							}
						}
					}
				}
				ec.close();
				ec = null;
			}									
			// t is cleared after the commit so the finally block does not abort it.
			t.commit();
			t = null;
		}
		catch (DatabaseException e)
		{
			// Database failures are printed and the method still waits for CheckAccess below, so
			// entities already queued stay queued.
			Output.print("DatabaseException in getFilesForDates: " + e.getMessage());
			e.printStackTrace();
		}
		catch(InterruptedException e) 
		{
			// An interrupted put ends scanning quietly; the transaction is then aborted in the
			// finally block.
			Output.printTrace("IdentifyFilesToCollect Interrupted", 1);
		}
		finally
		{
			// Closes a cursor left open when an exception cut a scan short.
			if(ec != null)
			{
				ec.close();
				ec = null;
			}

			if(t != null)
			{
				t.abort();
				t = null;
			}
		}

		// The "ALLDONE" sentinel tells CheckAccess to finish its current batch and exit; the
		// method then polls every five seconds until the thread has ended, so every path it
		// accepts is on lq before getFilesForDates returns.
		if((!requestUser.equalsIgnoreCase("root")) && (collectPrivateFile != null))
		{
			Output.printTrace("Adding ALLDONE to checkaccessfiles List",3);
			try {
				checkaccessfiles.put("ALLDONE");
			} catch(InterruptedException e) {
				// If the sentinel cannot be put, the thread is interrupted instead, which makes
				// its next poll throw and ends its loop.
				collectPrivateFile.interrupt();
				Output.printTrace("getFilesForDates interrupted whilst adding ALLDONE to checkaccessfiles",3);
			}
			while(collectPrivateFile.isAlive()) 
			{
				Output.printTrace("Sleeping waiting for CheckAccess to complete",3);
				try {
					Thread.sleep(5000);
				} catch(InterruptedException e) {
					// An interrupt while waiting is passed on to the thread, and waiting continues
					// until the thread is gone.
					collectPrivateFile.interrupt();
					Output.printTrace("getFilesForDates interrupted whilst waiting for CheckAccessThread",3);
					Output.print("getFilesForDates interrupted whilst waiting for CheckAccessThread");					
				}
			} 
			Output.printTrace("CheckAccess Complete Will Now Continue",3);
		}
		
		Output.printTrace("Completed getFilesForDates",3);

	}

    /**
     * Worker that turns queued paths into FileEntity objects on addQueue after a check by tfactl
     * checkfileaccessusingsu for the requesting user. It works in passes: each pass writes the
     * paths it polls to a list file, runs executeReadAccessScript on it, removes the paths listed
     * in the ".out" file, and queues the rest.
     */
    static public class CheckAccess extends Thread {
		
		/**
		 * Paths handed over by getFilesForDates, ending with the sentinel "ALLDONE".
		 */
		private LinkedBlockingQueue<String> checkaccessfiles;
		private String requestUser;
		/**
		 * Base path; ".lst" and ".out" are appended to form the batch list and the result file.
		 */
		private String tempFileListAccess;
		/**
		 * Queue that receives a new FileEntity for every path that survives the check.
		 */
		private LinkedBlockingQueue<FileEntity> addQueue;
		
		public CheckAccess (LinkedBlockingQueue<String> checkaccessfiles, String requestUser, String tempFileList , LinkedBlockingQueue<FileEntity> addQueue) 
		{
			this.checkaccessfiles = checkaccessfiles;
			this.requestUser = requestUser;
			this.tempFileListAccess = tempFileList;
			this.addQueue = addQueue;
		}
		
		public void run() {			
			Output.printTrace("In CheckAccess Thread",3);
			BufferedWriter bwTempFileList = null;
			BufferedReader bwTemp = null;
			String tmpFileEntry = null;
			Boolean contFlag = true;
			// Paths of the current pass; the set drops duplicates within a pass and is cleared at
			// the start of every pass.
			Set<String> fileSet = new HashSet<String>();
			
			Output.printTrace("Processing checkaccessfiles queue",3);
			
			while(contFlag)
			{				
				try 
				{
					fileSet.clear();
					File fileList = new File(tempFileListAccess + ".lst");
					
					if(!fileList.exists()) 
					{  						
						// If the list file's directory is missing, the thread ends at once and
						// takes nothing more from the queue.
						if(!fileList.getParentFile().exists())
						{
							Output.printTrace("Directory path " + fileList.getParentFile() + " does not exists", 1);    							
							contFlag = false;
							continue;
						}
						fileList.createNewFile();                       
					}
					// Opened in append mode; the list file is deleted at the end of each
					// successful pass, so such a pass leaves the next one an empty list.
					bwTempFileList = new BufferedWriter(new FileWriter(fileList, true));	
					// The counter runs from 1 to 499 and each poll waits up to one second, with
					// empty polls counting too, so a pass ends after 499 polls or on "ALLDONE";
					// example: 3 paths followed by silence close the pass after about 496 seconds
					// of timeouts.
					for(int i = 1; i < 500; i++)
					{							
						tmpFileEntry = checkaccessfiles.poll(1, TimeUnit.SECONDS);
						if(tmpFileEntry != null)
						{
							Output.printTrace("Taken file : " + tmpFileEntry.trim() + " from checkaccessfiles", 3);
						}
						else
						{
							continue;
						}
						// The sentinel ends the loop, but the paths already gathered in this pass
						// are still checked and queued below.
						if(tmpFileEntry.trim().equals("ALLDONE"))
						{
							Output.printTrace("Finshed Processing checkaccessfiles queue",3);
							contFlag = false;
							break;
						}
						Output.printTrace("Adding file : " + tmpFileEntry.trim() + " to filestokeep", 3);
						fileSet.add(tmpFileEntry.trim());
						if(fileList != null && fileList.exists() && bwTempFileList != null) 
						{
							Output.printTrace("Writing : " + tmpFileEntry.trim() + " to file " + fileList, 3);
							bwTempFileList.write(tmpFileEntry.trim() + "\n");
						}
					}											
					bwTempFileList.close();
					bwTempFileList = null;
					
					Output.printTrace("Proceesing filestokeep set and tempFileListAccess",3);
					if(fileList != null && fileList.exists()) 
					{
						// executeReadAccessScript returns once the script's standard output
						// closes, and only then is the ".out" file read.
						executeReadAccessScript(fileList, this.requestUser);
						File nonAccessList = new File(this.tempFileListAccess + ".out");
						
						Output.printTrace("CHecking Non Access File: " + nonAccessList,3);
						if(nonAccessList != null && nonAccessList.exists()) 
						{
							Output.printTrace("Reading Non Access File: " + nonAccessList,3);
							bwTemp = new BufferedReader(new FileReader(nonAccessList));
							String nonAccessEntry = null;
							while((nonAccessEntry = bwTemp.readLine()) != null)
							{
								Output.printTrace("Entry to be removed: " + nonAccessEntry,3);
								// Each line of ".out" names a path to drop from this pass, trimmed
								// before removal; lines not in the set change nothing.
								Boolean removed = fileSet.remove(nonAccessEntry.trim());								
								Output.printTrace("FileEntity removed: " + nonAccessEntry.trim() + " " + removed,3);
							}
							bwTemp.close();
							bwTemp = null;
						}
						// Deleted so the next pass does not read this pass's result.
						nonAccessList.delete();						
					}
					
					Output.printTrace("Draining set to Main zip Queue",3);
					// Survivors become new FileEntity objects built from the path, not the records
					// they came from.
					for( String entry : fileSet )
					{				
						File FE = new File(entry);
						FileEntity fileEntity = new FileEntity(FE);
						addQueue.put(fileEntity);								
					}
					fileList.delete();
				} catch(FileNotFoundException e) {
					Output.print("FileNotFoundException encountered in collecting private files");	
				} catch (IOException e) {
					Output.print("IOException in check file permission: " + e.getMessage());
				} catch (InterruptedException e) {
					// Interruption stops the loop after the finally block closes the streams;
					// other exceptions are printed and a new pass starts, and the paths of the
					// failed pass are not queued.
					Output.printTrace("InterruptedException in CheckAccess thread",1);
					contFlag = false;
				} catch(Exception e) {
					Output.print("Exception in check file permission: " + e.getMessage());
				} finally 
				{
					try 
					{
						if(null != bwTemp) 
						{							
							bwTemp.close();
						}
						
						if(null != bwTempFileList) 
						{
							bwTempFileList.close();
						}						
					} catch(IOException e) 
					{
						Output.print("FileList : Exception in CheckAccess Thread while closing resources: " +
								e.getMessage());
					}
				}
			}
			
			Output.printTrace("Leaving CheckAccess Thread", 3);
			return;
		}
	}
	
	/**
	 * Counts every stored file record by walking a cursor opened outside any transaction; the
	 * cursor is closed even if iteration throws.
	 */
	public static int getFileCount() 
	{
		EntityCursor fileEntities = null;
		int count = 0;
		fileEntities = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
        try
        {
        	for (Iterator<FileEntity> i = fileEntities.iterator(); i.hasNext();)
        	{
        		i.next();
        		count++;

        	}
        }
        finally
        {
        	fileEntities.close();
        }
        return count;		
	}

	/**
	 * Sums getFileSize over every stored file record, using the same kind of cursor as
	 * getFileCount.
	 */
	public static Long getTotalFileSize()
	{
		EntityCursor fileEntities;
		FileEntity fileEntity;
		Long size = 0L;

		fileEntities = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
		try
		{
			for (Iterator<FileEntity> i = fileEntities.iterator(); i.hasNext();)
			{
				fileEntity = i.next();
				size += fileEntity.getFileSize();
			}
		}
		finally
		{
			fileEntities.close();
		}
		return size;
	}

	/**
	 * Returns the number of lines in file, capped at 1000; example: a 5-line file gives 5 and a
	 * 2500-line file gives 1000. A java.lang.Error while reading gives -1, while I/O errors reach
	 * the caller.
	 */
	public static int countLines(String file) throws IOException
	{
		Output.printTrace("Counting lines in file : " + file, 3);
		LineNumberReader rdr = null;
		String line = "";
		int lineCount = 0;  
		try {
			rdr = new LineNumberReader(new FileReader(file));
			while ((line = rdr.readLine()) != null) 
			    {
				lineCount++;

				// If lines are greater than 1000, stop counting further.
				if(lineCount == 1000) 
				{
					break;
				} 
			    }

			// After the loop the reader's own line number is used; it equals the count of lines
			// read, so the cap still holds.
			lineCount = rdr.getLineNumber();
		}

		catch (java.lang.Error e)
		{
			Output.print("Error occurred while counting lines for : " + file);
			return -1;
		}
		finally {
			if(null != rdr) {
				rdr.close();
			}
		}

		return lineCount;
	}


    /**
     * Runs tfactl, or tfactl.bat on Windows, from tfaHome/bin with the checkfileaccessusingsu
     * subcommand, the list path and the user; its output is only traced. Failures are printed, not
     * thrown, so the caller sees the same return either way.
     */
    public static void executeReadAccessScript(File fileList, String requestUser)
    {
        String line = null;
        String cmd = null;
        BufferedReader bfReader = null;
        try {
        if(Properties.isWindows())
        {
            cmd = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.bat";
        }
		else
        {
            cmd = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
        }
		Output.printTrace("checkfileaccess sript : " + cmd, 3);
        String inputArray[] = {cmd, "checkfileaccessusingsu", fileList.getAbsolutePath(), requestUser};
        Runtime runtime = Runtime.getRuntime();
		Process p = runtime.exec(inputArray);
		if (p != null)
		{
			bfReader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			// Reading to the end of the script's output is the only wait on the process.
			while((line = bfReader.readLine()) != null)
			{
				Output.printTrace("checkfileaccess script --->>> " + line, 4);
			}
			Output.printTrace("Out of while loop in checkfileaccess script ", 4);
        }
        } catch(Exception e) {
            Output.print("Exception in executeReadAccessScript: " + e.getMessage());
        } finally {
            try {
                if(null != bfReader) {
                    bfReader.close();
                }
            } catch(IOException e) {
                Output.print("FileList : Exception in executeReadAccessScript while closing resources: " +
                            e.getMessage());
            }
        }
    }    
	
	/**
	 * Runs the Perl helper tfaosutils.pl with countFilesInDirectory and the directory, and parses
	 * the first line it prints as the count; example: " 42 " gives 42. No output, a non-numeric
	 * line or any exception leaves 0.
	 */
	public static long countFilesInDirectory(String directory) {
		
		BufferedReader bfReader = null;
		long filesCount = 0;
		String cmd = null;		
		
		try
		{
			String[] cmdArray = {Properties.getPerlPath(),
					Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl",
					"countFilesInDirectory", directory};
			cmd = Arrays.toString(cmdArray);
			
			Output.printTrace("FileList : Command : " + cmd, 3);
			Runtime runtime = Runtime.getRuntime();
			Process pr = runtime.exec(cmdArray);
        	
        	bfReader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
        	
			String line = null;
			
			if ((line = bfReader.readLine()) != null)
			{
				Output.printTrace("FileList : LINE : " + line, 3);
			}			
			
        	if(line != null)
        	{
        		filesCount = Long.parseLong(line.trim());
        	}
        }
        catch(Exception e) 
        {
        	Output.printTrace("FileList : Exception in countFilesInDirectory " + e.getMessage(), 1);
        }
        finally
        {
			try
			{
				if (null != bfReader)
				{
					bfReader.close();
				}
			}
			catch (IOException e)
			{
				Output.print("FileList : Exception in countFilesInDirectory while closing resources: " +
							e.getMessage());				
			}
		}
		Output.printTrace("FileList : Count : " + filesCount, 3);
		return filesCount;
	}
	
	/**
	 * Runs the Perl helper's createFileListFromDirectory with the directory, filesLimit and the
	 * output path, and returns that output file, internalDir/filelist_ plus the current date. A
	 * file of the same name is deleted and recreated empty first; failures are only traced and the
	 * file is returned either way.
	 */
	public static File createFileList(String directory, long filesLimit) {
		
		BufferedReader bfReader = null;		
		String cmd = null;
		String fileList = Properties.internalDir + File.separator + "filelist_" + Properties.getCurrentDate();
		File fl = new File(fileList);
		
		if(fl.exists())
		{
			fl.delete();
		}
		
		try
		{	
			fl.createNewFile();

        	String[] cmdArray = {Properties.getPerlPath(),
        			Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl",
        			"createFileListFromDirectory", directory, String.valueOf(filesLimit), fileList};
        	cmd = Arrays.toString(cmdArray);
        	
        	Output.printTrace("FileList : Command : " + cmd, 3);
			Runtime runtime = Runtime.getRuntime();
			Process pr = runtime.exec(cmdArray);        	
        	bfReader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
        	
			String line = null;
			
			// Only the first output line is read and traced; there is no waitFor, so the method
			// does not wait for the helper to exit.
			if ((line = bfReader.readLine()) != null)
			{
				Output.printTrace("FileList : LINE : " + line, 3);
			}
		}
		catch(IOException e) {			
			Output.printTrace("FileList : IOException in createFileList " + e.getMessage(), 1);
		}
        catch(Exception e) 
        {
        	Output.printTrace("FileList : Exception in createFileList " + e.getMessage(), 1);        
        }		
        finally
        {
        	try
			{
				if (null != bfReader)
				{
					bfReader.close();
				}
			}
			catch (IOException e)
			{
				Output.print("FileList : Exception in createFileList while closing resources: " +
							e.getMessage());				
			}
        }
		return fl;		
	}		
}
