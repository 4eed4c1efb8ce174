/*
 * Runs as one thread per log file: it reads the file line by line, finds each line's timestamp,
 * and checks lines against the search strings defined for the file's type. Matching lines can run
 * helper scripts, become stored critical events, or be indexed as JSON event and parameter
 * records. run() checks the file type, decides whether to resume from a saved checkpoint, and
 * hands off to runRTScan, which does all reading. The restart point in lastTimestamp is written
 * back to the FileEntity every 200 loop passes and when the thread ends. Another thread stops the
 * loop through interruptRTScan or interruptODScan, which clear the shared volatile keepReading
 * flag.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.InternalSearchString;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomFileReader;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;

public class DriverClassMT extends Thread
{

	//Instance Variables
	private FileEntity fileEntity;						//FileEntity being scanned

	/**
	 * Always filled from MatchDates.getInstance(); the constructor's dateMatcher argument is not
	 * stored.
	 */
	private MatchDates dateMatcher;						//Static instance of datematcher class
	/**
	 * "RT" makes runRTScan tail the file and poll at end of file; "OD" makes end of file finish
	 * the scan. Both are compared with contentEquals.
	 */
	private String RTFlag;								//Flag for on-demand or real-time mode.

	/**
	 * Keyed by event id and limited to search strings whose search files include this file's type;
	 * built by createPrivateCopy.
	 */
	private Map<String, SearchString> mySearchStrings;  	//Copy of SearchStrings specific to this thread
	/**
	 * Only filled in run() for RT mode when internal search strings are enabled; it stays null
	 * otherwise, and runRTScan checks for that before using it.
	 */
	private Vector<InternalSearchString> internalSearchStrings;
	/**
	 * Holds values of runRTScan's loop counter, which also advances on each end-of-file poll and
	 * on each parameter line read ahead, so the values are loop counts rather than exact line
	 * numbers.
	 */
	private List<Integer> timestampOffset;          //line numbers where a date was found, kept in support mode


	/**
	 * Also serves as the restart point saved to the FileEntity; when the session time zone
	 * differs, it holds the shifted time rather than the raw parsed one.
	 */
	private Date lastTimestamp;							//Timestamp of the event currently being processed
	/**
	 * Volatile so that a false written by interruptRTScan or interruptODScan from another thread
	 * is seen by the read loop on its next pass.
	 */
	private volatile boolean keepReading = true;

	private String printfac = "SCAN";
	private String type = null;
	/**
	 * Shared by every instance and used from short-lived push threads, so write_meta_to_file
	 * formats under a lock on it, because SimpleDateFormat keeps mutable state.
	 */
	private static final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public DriverClassMT(FileEntity fileEntity, Vector<SearchString> searchStrings, MatchDates dateMatcher,String RTFlag)
	{
		this.fileEntity = fileEntity;
		// CR and LF are stripped so the type compares cleanly with search-file names; this must
		// happen before createPrivateCopy, which filters on this.type.
		this.type = fileEntity.getType().replaceAll("(\\r|\\n)", "");
		this.dateMatcher = MatchDates.getInstance();
		this.RTFlag = RTFlag;

		createPrivateCopy(searchStrings);

	}

	public void run()
	{
		boolean skipToLastCheckPoint = true;
		// True only for the exact flag "RT"; any other flag value runs as a non-tailing scan in
		// run().
		boolean realTimeMode = this.RTFlag.contentEquals("RT");

		int counter = 0;

		String fileName = fileEntity.getFileName();


		timestampOffset = new ArrayList<Integer>();

		// Filter for the search-string index; the file type is stored with spaces removed to match
		// how runRTScan builds the same key.
		Map filterlist = new HashMap();

		if (realTimeMode) {
			Output.printTrace("Running in Real Time Tail Mode for :" + fileName, printfac,
					Integer.valueOf(3));


		} else {
			Output.printTrace("Running in On Demand Mode for :" + fileName, printfac,
					Integer.valueOf(1));

		}

		try
		{
			if (type == null)
			{
				Output.printTrace("File type not found for "+fileName,printfac,Integer.valueOf(3));
				throw new BogusException("");
			}

			Output.printTrace("Scannig file " + fileName + " of type " + type,3);
			filterlist.put("filetype", type.replace(" ", ""));
			// Asks the index for search string ids for this file type; an empty result throws
			// BogusException so no reading happens for this file.
			ArrayList searchstringlist = IndexGlobals.ssSearcher.IMSearch(filterlist, "id");
			if(searchstringlist.size()==0){
				Output.printTrace("Not scanning file "+fileName+" as no search strings found for type "+type,printfac,Integer.valueOf(3));
				throw new BogusException();
			}

			if (this.fileEntity.getAnalysisStarted() == true) {
				Output.printTrace(
						"Analysis already started for the file" + fileName,
						this.printfac,
						Integer.valueOf(3));

				// Resume case: the stored checkpoint becomes the starting timestamp, and the false
				// flag tells runRTScan to seek forward to it.
				this.lastTimestamp = this.fileEntity.getAnalysisTimestamp();

				Output.printTrace("Previous check point - : " + this.lastTimestamp, this.printfac,
						Integer.valueOf(3));
				skipToLastCheckPoint = false;
			} else {
				Output.printTrace("Scanning file " + fileName + " for the first time", this.printfac,
						Integer.valueOf(3));

				// First scan: starts from the file's first timestamp and marks analysis as started
				// right away, so a later run takes the resume branch.
				this.lastTimestamp = this.fileEntity.getFirstTime();

				this.fileEntity.setAnalysisTimestamp(this.lastTimestamp);
				this.fileEntity.setAnalysisStarted();
				boolean first = true;
			}

			if (realTimeMode) {
				boolean eventMatchEnabled = true;
				// Keeps only internal search strings whose search file equals this file's type,
				// ignoring case.
				if (Global.isInternalSearchString()) {
					this.internalSearchStrings = new Vector();
					Vector<InternalSearchString> internalStrings = AllSearchStrings.getInstance().getInternalSearchStrings();
					for (InternalSearchString internalString : internalStrings) {
						if ((internalString.getSearchFile() != null) && (internalString.getSearchFile().equalsIgnoreCase(this.type))) {
							this.internalSearchStrings.add(internalString);
						}
					}
				}
				runRTScan(eventMatchEnabled, skipToLastCheckPoint);
			} else {
				// Non-RT scans also match events, but internalSearchStrings stays null, so the
				// script hooks in runRTScan are skipped.
				runRTScan(true, skipToLastCheckPoint);
			}
		} catch (BogusException e) {

			// Every catch here falls through to the save below, so the restart point is written
			// even when the scan was skipped before reading.
			Output.printTrace("File Type is Null or No Search strings specified for file type", 1);
			e.printStackTrace();
		}catch(com.sleepycat.je.ThreadInterruptedException tie)
		{
			/*Ignore*/
		} catch (Exception e) {
			Output.printTrace("Exception in Driver class thread", 1);
			e.printStackTrace();
		}

		/* Save the Timestamp */
		if (Global.getSaveRestartPoint()) {
			Output.printTrace("Saving the restart point for this file : " + this.lastTimestamp, this.printfac,
					Integer.valueOf(3));

			// Stores through a new FileEntityDA here, while the checkpoints inside runRTScan call
			// store() with no accessor.
			this.fileEntity.setAnalysisStarted();
			this.fileEntity.setAnalysisTimestamp(this.lastTimestamp);

			this.fileEntity.store(new FileEntityDA());
		}

		// In support mode, the collected timestamp counter values are kept on the FileEntity for
		// later use.
		if (Properties.isSupportMode)
		{
			fileEntity.setTimestampOffset(timestampOffset);
			fileEntity.store();
		}
		LogFile.writeLog("DriverMT: Completed : " + Utilities.getDateTime());
		Output.printTrace("DriverMT: Completed : " + Utilities.getDateTime(), printfac, 3);
	}

	/**
	 * Saves the restart point before clearing keepReading, so the stored timestamp reflects the
	 * last line processed. If storing throws ThreadInterruptedException, the method returns
	 * without clearing keepReading.
	 */
	public void interruptRTScan()
	{
		try{
			if (Global.getSaveRestartPoint())
			{
				this.fileEntity.setAnalysisStarted();
				this.fileEntity.setAnalysisTimestamp(this.lastTimestamp);
				this.fileEntity.store(new FileEntityDA());
			}
		}catch(com.sleepycat.je.ThreadInterruptedException tie)
		{
			return;
		}catch(Exception e)
		{
			if(e.getMessage() != null)
			{
				Output.print("DriverClassMT : Exception while interrupting RT Scan: "+e.getMessage());
			}
		}
		keepReading=false;
	}

	/**
	 * Only clears the flag; the loop stops at its next pass and run() then saves the restart point
	 * itself.
	 */
	public void interruptODScan()
	{
		keepReading=false;
	}

	/**
	 * Reads the file from an optional skip position, tracking the current timestamp from lines
	 * that contain a date. It hands qualifying lines to internal scripts, the index lookup,
	 * critical-event storage, and the JSON indexer. Tailing continues until keepReading is false,
	 * or until end of file in OD mode.
	 */
	private void runRTScan(boolean eventMatchEnabled, boolean skipToLastCheckPoint)
	{

		boolean patternMatched;
		boolean validString;

		// checkpoint_chkcount remembers the counter value at the last checkpoint, so a checkpoint
		// is taken after every 200 further passes.
		int counter = 0;
		int checkpoint_chkcount = 0;

		String line= null;
		String pendingLine = null;

		String fileName = this.fileEntity.getFileName();
		String fileType = this.fileEntity.getType().replace(" ", "");


		Date currentDate = null;
		// This local shadows the type field and holds the detected date format; once found, it is
		// reused for every later line.
		DateFormatType type    = null;
		BufferedReader br      = null;
		// Produces a 17-digit number that is written unquoted as the "timestamp" value in indexed
		// JSON records.
		DateFormat eventTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String hostname = (new Host()).getHostname().trim();


		BufferedWriter bw = null;
		String indexDir = Properties.outputDir + File.separator + "index";
		ArrayList results = null;
		String contenttype = "";


		// When set, lines are skipped until their timestamp reaches skipToDate; used only after a
		// size-based skip where the checkpoint could not be located directly.
		boolean skipToDateFlag = false;
		Date skipToDate        = null;
		// False after a raw skip into the middle of the file, where the first line may be cut;
		// lines are then dropped until one with a date appears.
		boolean synchronizedReader = true;



		boolean OnDemandMode = this.RTFlag.contentEquals("OD");
		LogFile.writeLog("Scanning started for - "+ fileName +", In Mode : " + this.RTFlag);


		try
		{

			/* Initialize Reading */
			br = new BufferedReader(new FileReader(fileName));


			/* Skip Logic */
			long fileLength = new File(fileName).length();
			// Whole megabytes by integer division: a 5,500,000-byte file gives 5.
			long modulus = fileLength / 1048576L;
			Output.printTrace("File size in MB " + modulus, this.printfac, Integer.valueOf(3));
			// Large files are scanned only from their last roughly 1,000,000 characters; a
			// 5,500,000-byte file skips 4,500,000. BufferedReader.skip counts characters, not
			// bytes.
			if (modulus > Global.getSkipScanThreshold())
			{
				try
				{
					synchronizedReader = false;
					long pos = fileLength - 1000000L;


					Output.printTrace("Scan file from " + pos, this.printfac, Integer.valueOf(3));
					br.skip(pos);
					// A saved checkpoint cannot be located by position after this jump, so the
					// loop filters lines by date instead.
					if (skipToLastCheckPoint == false)
					{
						skipToDate = this.fileEntity.getAnalysisTimestamp();

						Output.printTrace("Start scan from " + skipToDate, this.printfac,
								Integer.valueOf(3));

						skipToDateFlag = true;
					}
				}
				catch (Exception e) {
					Output.printTrace("Exception while skipping content1",this.printfac,Integer.valueOf(3));
				}
			} else if (skipToLastCheckPoint == false) {
				try {
					skipToDate = this.fileEntity.getAnalysisTimestamp();
					RandomFileReader  skipper = new RandomFileReader(this.fileEntity);

					long pos = skipper.binarySearch(skipToDate);
					Output.printTrace("Date Found start pos: " + pos, this.printfac,
							Integer.valueOf(3));

					br.skip(pos);
				} catch (Exception e) {
					Output.printTrace("Exception while skipping content2",this.printfac,Integer.valueOf(3));
				}
			}
			while (this.keepReading)
			{

				counter++;
				// pendingLine holds a line read ahead by the parameter block below, so it is
				// processed normally on the next pass instead of being lost.
				line = (pendingLine != null) ? pendingLine : br.readLine();
				pendingLine = null;
				if (line == null)
				{
					// At end of file, OD mode stops; RT mode sleeps one second and polls again,
					// which tails a growing file.
					if (OnDemandMode)
					{
						this.keepReading = false;
						Output.printTrace("Reached End of File for OD Scan, file: "+fileName, this.printfac,Integer.valueOf(1));
						continue;
					}
					try
					{
						Thread.sleep(1000L);
						continue;
					}
					catch (InterruptedException e)
					{
						Output.printTrace("Thread Interrupted will break from Read loop and complete",this.printfac,Integer.valueOf(3));
						this.keepReading = false;
						continue;
					}
				}

				try {
				line = line.trim();
				// Blank lines are dropped before date detection, but they still advance counter.
				if ( (line.length() == 0) ) {
					continue;
				}

				DateSearchResult search_result;
				// The first successful detection fixes the date format for the rest of the file.
				if (type != null) {
					search_result = dateMatcher.searchReuseFormat(line, type);
				} else {
					search_result = dateMatcher.searchForDate(line, this.fileEntity);
					if (search_result != null) {
						type = search_result.getDft();
					}
				}
				Date ts;
				if (search_result != null) {
					ts = search_result.getDateFound();
				} else {
					ts = null;
				}
				if (synchronizedReader == false)
				{
					if (ts == null) {
						continue;
					}

					synchronizedReader = true;
				}

				// Lines with no date keep the previous timestamp, so continuation lines are
				// attributed to the last dated line.
				if (ts != null) {
					this.lastTimestamp = ts;
				}
				if (skipToDateFlag == true)
				{
					Output.printTrace("Current date & skip date - " + this.lastTimestamp + " & " + skipToDate, this.printfac,
							Integer.valueOf(3));

					// Lines older than the checkpoint are skipped; a line with exactly the
					// checkpoint time passes, because after() is strict.
					if (skipToDate.after(this.lastTimestamp)) {
						continue;
					}

					skipToDateFlag = false;
				}

				validString = false;
				if (ts != null) {
					Output.printTrace("Date Found: " + ts.toString() +fileName, this.printfac,
							Integer.valueOf(3));

					// True only if the line has text besides its date, so lines holding nothing
					// but a timestamp are not matched.
					validString = checkForValidString(line, type);


					if (Properties.isSupportMode) {
						timestampOffset.add(Integer.valueOf(counter));
					}
					if (this.fileEntity.getFirstTime() == null) {
						this.fileEntity.setFirstTimestamp(ts);
						this.fileEntity.store();
					}


					// Shifts only lastTimestamp by the zone difference in hours, so a difference
					// of 3 turns 10:00 into 13:00. The skip comparison above has already used the
					// unshifted value.
					int timeDiffHrs = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
					if(timeDiffHrs != 0)
					{
						Calendar currentCal = Calendar.getInstance();
						currentCal.setTime(this.lastTimestamp);
						Output.printTrace("lastTimestamp: " +this.lastTimestamp, this.printfac,
								Integer.valueOf(4));
						currentCal.add(Calendar.HOUR_OF_DAY, timeDiffHrs);
						this.lastTimestamp = currentCal.getTime();
						Output.printTrace("lastTimestamp after timezone change: " +this.lastTimestamp, this.printfac,
								Integer.valueOf(4));

					}
				} else {
					Output.printTrace(" String: " + line, this.printfac,
							Integer.valueOf(4));

					Output.printTrace(" Not Date Found: ", this.printfac,
							Integer.valueOf(4));
				}

				// Lines without a date, and dated lines with other text, go on to matching.
				if ((eventMatchEnabled) && ((ts == null) || (validString)))
				{
					if ((Global.isInternalSearchString()) && (this.internalSearchStrings != null) && (this.internalSearchStrings.size() > 0)) {
						for (InternalSearchString internalString : this.internalSearchStrings) {
							if (internalString.ismatch(line))
							{
								Output.printTrace("Match found " + line + " in file:" + this.fileEntity.getFileName(), this.printfac,
										Integer.valueOf(3));

								// Scripts live under internal/scripts with a leading dot on the
								// configured name. They are started with exec and not waited on.
								String exec_script = Properties.tfaHome + File.separator + "internal" + File.separator + "scripts" + File.separator + "." + internalString.getScript();
								if (new File(exec_script).exists()) {
									Output.printTrace("Executing script " + exec_script, this.printfac,
											Integer.valueOf(3));

									String[] cmd = {
											"/bin/sh", "-c", exec_script};


									Runtime.getRuntime().exec(cmd);


									String logFileName = Properties.tfaHome + File.separator + "internal" + File.separator + "scripts" + File.separator + "searchStrings_internal.log";

									File logFile = new File(logFileName);
									if (!logFile.exists()) {
										logFile.createNewFile();
									}


									long size = logFile.length();


									// Above 10 MB (10 × 1024 × 1024 bytes), the log is reopened in
									// overwrite mode and restarts from empty; otherwise it is
									// appended to.
									if (size > 10485760L) {
										bw = new BufferedWriter(new FileWriter(logFileName, false));
									} else {
										bw = new BufferedWriter(new FileWriter(logFileName, true));
									}
									bw.write(Properties.getLogTime()+"  Search String : " + internalString.getSearchString() + " found in file : " + this.fileEntity.getFileName() + " at line : " + this.lastTimestamp + line + ". Script executed : " + internalString.getScript());

									bw.newLine();
									bw.close();
									bw = null;

									LogFile.writeLog("Search String : " + internalString.getSearchString() + " found in file : " + this.fileEntity.getFileName() + " at line : " + this.lastTimestamp + line + ". Script executed : " + internalString.getScript());

									// A checkpoint is stored after each script run, on top of the
									// 200-pass checkpoints.
									this.fileEntity.setAnalysisTimestamp(this.lastTimestamp);
									this.fileEntity.store();
								}
							}
						}
					}


					Map filterlist = new HashMap();
					filterlist.put("filetype", fileType);
					filterlist.put("pattern", (line));
					// Looks up event ids whose pattern fits this line for this file type; only the
					// first id returned is used.
					results = IndexGlobals.ssSearcher.IMSearch(filterlist, "id");


					if (results.size() > 0)
					{
						String filteredId = (String)results.get(0);
						Output.printTrace("Results found in the index with id,str - " +filteredId+","+line, this.printfac,
								Integer.valueOf(3));

						// The index hit is confirmed with the SearchString's own matcher before
						// anything is recorded.
						patternMatched = this.mySearchStrings.get(filteredId).ismatchString(line);
						Output.printTrace("patternMatched-"+patternMatched, this.printfac,
								Integer.valueOf(3));


						if (patternMatched)
						{
							SearchString searchString = this.mySearchStrings.get(filteredId);

							if (searchString.isDisableInADE()) {
								// This continue, like every continue in the loop, also skips the
								// 200-pass checkpoint check for this pass. Because that check uses
								// >=, it fires on the next pass that reaches it.
								continue;
							}

							Output.printTrace("Results Boolean - " + Global.isAllowZips() + " -> " + Global.isFireZipsInRT() + " -> " + searchString.getGenerateTrim(), Integer.valueOf(3));


							// Critical events are stored only in RT mode and only when zips are
							// allowed, zips are fired in RT, and the string asks for trimming.
							if ((Global.isAllowZips()) && (Global.isFireZipsInRT()) && (searchString.getGenerateTrim()) &&
									(this.RTFlag.contentEquals("RT"))) {
								LogFile.writeLog("addCriticalEvent: " + this.lastTimestamp +
										":" + this.fileEntity.getFileName() + " " + line);
								addCriticalEvent(this.lastTimestamp, line, searchString);

								if ((Global.logstashHost != null) && (!Global.logstashHost.isEmpty()) && (!Global.logstashHost.equals("null"))) {
									// The line and time are copied into finals because the loop
									// keeps changing line and lastTimestamp while the push thread
									// runs.
									final String current_line = new String(line);
									final Date current_time = this.lastTimestamp;

									new Thread()
									{
										public void run()
										{
											LogFile.writeLog("Match found " + current_line + " in file:" + DriverClassMT.this.fileEntity.getFileName());


											// A random UUID gives each event's metadata file a
											// distinct name under internal; the push script
											// receives that path and is waited on inside this
											// background thread.
											UUID uuid = UUID.randomUUID();
											String uuidAsString = uuid.toString();
											String file = Properties.tfaHome + File.separator + "internal" + File.separator + uuidAsString + "_tfa_err.info";

											DriverClassMT.this.write_meta_to_file(file, DriverClassMT.this.fileEntity.getFileName(), current_line, current_time);


											String exec_script = Properties.tfaHome + File.separator + "bin" + File.separator + "scripts" + File.separator + "tfa_push_to_logstash.sh";
											if (new File(exec_script).exists()) {
												LogFile.writeLog("Executing script " + exec_script + " " + file);

												String[] cmd = {
														"/bin/sh", "-c", exec_script + " " + file};
												try
												{
													Runtime.getRuntime().exec(cmd).waitFor();
												}
												catch (Exception ex) {
													Output.printTrace("Failed to push event to logstash", 1);
												}
											}
										}
									}
											.start();
								}

							}


							Output.printTrace("We got a Match", this.printfac,
									Integer.valueOf(3));

							// Only events whose timestamp is already past are indexed;
							// future-dated lines, which can follow a time-zone shift, are not.
							Date current = Calendar.getInstance().getTime();
							// Index only events whose timestamp is not in the future
							if (current.after(this.lastTimestamp)) {

								String mytime = eventTimestampFormat.format(this.lastTimestamp);
								String eventName = searchString.eventName;
								int alert_level = searchString.getScore();


								if(eventName.contains("ERRORCODE"))
								{
									// ERRORCODE becomes a digit capture, so an event name "Error
									// ERRORCODE occurred" matched against "Error 600 occurred"
									// turns into "Error 600 occurred". Other characters in the
									// name are read as regex syntax.
									Pattern pattern = Pattern.compile(eventName.replace("ERRORCODE", "(\\d+)"));
									Matcher matcher = pattern.matcher(line);
									if(matcher.find())
										eventName = eventName.replace("ERRORCODE", matcher.group(1));
								}


								if (null != IndexGlobals.dataIndexer && null != IndexGlobals.indexSchema) {
									Output.printTrace("Indexing the event - "+line, Integer.valueOf(3));

									// Double quotes are removed before escaping, so they never
									// reach the JSON content.
									String content = escapeJson(line.replace("\"", ""));



									if (eventName.contains("System parameters with non-default values"))
									{
										boolean captureParameterChanges = IndexGlobals.indexSchema.get("db_param").getCaptureChanges();

										//while loop for reading system parameters
										TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.tfaHome, indexDir);
										String searchQuery = null;
										String searchResult = null;

										String previous_value = "";
										// Reads the following "name = value" lines straight from
										// the reader; they bypass the date and match logic. The
										// first line without "= " becomes pendingLine and ends the
										// block.
										while (true) {
											line = br.readLine();
											if (line == null) {
												break;
											}
											line.trim();
											if (!line.contains("= ")) {
												pendingLine = line;
												break;
											}

											counter++;
											content = escapeJson(line.replace("\"", ""));
											// Splits at the first '=': "processes = 300" gives
											// name "processes" and value "300"; an empty value is
											// stored as "NULL".
											String name = content.substring(0, content.indexOf("=")).trim();
											String value = content.substring(content.indexOf("=") + 1).trim();


											if (value.equals("")) {
												value = "NULL";
											}

											previous_value = "";
											// With change capture on, the latest indexed record
											// for this parameter is fetched. An unchanged value is
											// skipped; a new or changed one gets a previous_value
											// field.
											if (captureParameterChanges) {
												searchQuery = "{\"data_type\":\"db_param\",\"hostname\":\"" + hostname + "\",\"name\":\"" + name + "\",\"database\":\"" + this.fileEntity.getDatabase() + "\",\"instance\":\"" + this.fileEntity.getInstance() + "\"}";
												Output.printTrace("Query to fetch db_param - " + searchQuery, this.printfac,
														Integer.valueOf(3));

												searchResult = searcher.fetchLatestRecord(searchQuery);
												Output.printTrace("Search result - " + searchResult, this.printfac,
														Integer.valueOf(3));

												List searchResponses = TFAIndexUtils.parseJSONToHash(searchResult);
												if (searchResponses.size() > 0) {
													HashMap previousRecord = (HashMap)searchResponses.get(0);
													Output.printTrace("Previous record hash - " + previousRecord, Integer.valueOf(3));
													if ((previousRecord.isEmpty()) || (!((String)previousRecord.get("value")).equals(value))) {
														if (previousRecord.isEmpty()) {
															// The fragment opens with a closing quote, so it
															// ends the value string and appends a field; for
															// example, ..."value": "300","previous_value":
															// "200",...
															previous_value = previous_value + "\",\"previous_value\": \"null";
														} else {
															previous_value = previous_value + "\",\"previous_value\": \"" + escapeJson((String)previousRecord.get("value"));
														}
													} else {
														// This continue belongs to the inner loop, so only
														// this parameter line is skipped and the next one is
														// read.
														continue;
													}
												}
											}

											content = "{\"data_type\": \"db_param\",\"hostname\": \"" + hostname + "\",\"timestamp\": " + mytime + ",\"name\": \"" + name + "\",\"value\": \"" + value + previous_value + "\",\"database\": \"" + this.fileEntity.getDatabase() + "\",\"instance\": \"" + this.fileEntity.getInstance() + "\"}";


											Output.printTrace("Indexing db_param record - " + content, this.printfac,
													Integer.valueOf(3));

											IndexGlobals.dataIndexer.indexRecord(content);
										}
									} else if(content.contains("ALTER SYSTEM SET")) {
										// Group 1 is the assignment and group 2 the scope: "ALTER
										// SYSTEM SET processes=300 SCOPE=BOTH" gives
										// "processes=300" and "BOTH". SPFILE-scoped changes and
										// names containing _listener are not indexed.
										Pattern pattern = Pattern.compile("ALTER SYSTEM SET (.*) SCOPE=(\\w+)");
										Matcher matcher = pattern.matcher(content);
										if (matcher.find())
										{
											if(!(matcher.group(2).equals("SPFILE") || matcher.group(1).contains("_listener")))
											{
												String param = matcher.group(1);
												String name = param.substring(0, param.indexOf("=")).trim();
												String value = param.substring(param.indexOf("=") + 1).trim();
												String previous_value = "";

												boolean captureParameterChanges = IndexGlobals.indexSchema.get("db_param").getCaptureChanges();

												if (captureParameterChanges) {
													TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.tfaHome, indexDir);
													String searchQuery = "{\"data_type\":\"db_param\",\"hostname\":\"" + hostname + "\",\"name\":\"" + name + "\",\"database\":\"" + this.fileEntity.getDatabase() + "\",\"instance\":\"" + this.fileEntity.getInstance() + "\"}";
													Output.printTrace("Query to fetch db_param - " + searchQuery, this.printfac,
															Integer.valueOf(3));

													String searchResult = searcher.fetchLatestRecord(searchQuery);
													Output.printTrace("Search result - " + searchResult, this.printfac,
															Integer.valueOf(3));

													List searchResponses = TFAIndexUtils.parseJSONToHash(searchResult);
													if (searchResponses.size() > 0) {
														HashMap previousRecord = (HashMap)searchResponses.get(0);
														if ((previousRecord.isEmpty()) || (!((String)previousRecord.get("value")).equals(value))) {
															if (previousRecord.isEmpty()) {
																previous_value = previous_value + "\",\"previous_value\": \"null";
															} else {
																previous_value = previous_value + "\",\"previous_value\": \"" + escapeJson((String)previousRecord.get("value"));
															}
														} else {
															// Unlike the one in the parameter block, this
															// continue restarts the outer read loop, skipping
															// the commit and the checkpoint check for this line.
															continue;
														}
													}

												}

												content = "{\"data_type\": \"db_param\",\"hostname\": \"" + hostname + "\",\"timestamp\": " + mytime + ",\"name\": \"" + name + "\",\"value\": \"" + value + previous_value + "\",\"database\": \"" + this.fileEntity.getDatabase() + "\",\"instance\": \"" + this.fileEntity.getInstance() + "\"}";


												Output.printTrace("Indexing db_param record - " + content, this.printfac,
														Integer.valueOf(3));

												IndexGlobals.dataIndexer.indexRecord(content);
											}
										}
									}
									else {
										// The record is left inside an open string value, so each
										// later addition starts with a closing quote, and the
										// alertlevel field finally closes the object.
										content = "{\"data_type\": \"event\",\"hostname\": \"" + hostname + "\",\"timestamp\": " + mytime + ",\"event_id\": \"" + filteredId + "\",\"name\": \"" + eventName + "\",\"content\": \"" + content + "\",\"source\": \"" + this.fileEntity.getShortName() + "\",\"source_path\": \"" + this.fileEntity.getFileName() + "\",\"source_type\": \"" + this.fileEntity.getType() + "\",\"component\": \"" + this.fileEntity.getComponent() + "\",\"database\": \"" + this.fileEntity.getDatabase() + "\",\"instance\": \"" + this.fileEntity.getInstance();
										if (null != searchString.entities) {
											// Comma-separated entity names map in order to capture
											// groups of the search pattern: entities "user,host"
											// take groups 1 and 2.
											String[] entities = searchString.entities.split(",");
											Pattern pattern = Pattern.compile(searchString.getSearchString());
											Matcher matcher = pattern.matcher(line);
											if (matcher.find()) {
												for (int i = 0; i < entities.length; i++) {
													content = content + "\",\"" + entities[i] + "\": \"" + escapeJson(matcher.group(i + 1));
												}
											}
										}
										if (null != searchString.tags) {
											content = content + "\",\"tags\": \"" + searchString.tags;
										}
										content = content + "\",\"alertlevel\": "+ alert_level +"}";

										Output.printTrace("Indexing the record - "+content, this.printfac, Integer.valueOf(3));

										IndexGlobals.dataIndexer.indexRecord(content);
									}

									// Commits after every matched line, so each indexed record is
									// committed as it is produced.
									IndexGlobals.dataIndexer.commit();
								} else {
									Output.printTrace("Index writer is not available", Integer.valueOf(1));
								}
							}
						}
					}
				}

				} catch (ThreadInterruptedException tie) {
					// ThreadInterruptedException is rethrown to leave the loop; any other
					// RuntimeException is logged for this line, and reading continues.
					throw tie;
				} catch (RuntimeException e) {
					Output.print("Exception found while scanning the line - " + line);
					e.printStackTrace();
				}

				// Every 200 passes, the current timestamp is stored as the restart point if saving
				// is enabled.
				if (counter - checkpoint_chkcount >= 200) {
					Output.printTrace("Saving restart point lastTimestamp: " + this.lastTimestamp, this.printfac,
							Integer.valueOf(3));

					if (Global.getSaveRestartPoint()) {
						this.fileEntity.setAnalysisTimestamp(this.lastTimestamp);
						this.fileEntity.store();
					}

					checkpoint_chkcount = counter;
				}
			}
			br.close();
			br = null; }
		catch (FileNotFoundException e)
		{
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			Output.print("Exception found while scanning the line - " + line);
			e.printStackTrace();

		} finally {
			try {
				// bw is normally already closed and reset to null after each log write; this
				// covers an exception that hit between opening and closing it.
				if (null != bw)
				{
					bw.close();
				}
				if(null != br)
				{
					br.close();
				}
			} catch (IOException e) {
				Output.print("DriverClassMT : Exception in runRTScan while closing resources: "+e.getMessage());
			}
		}
	}

	/**
	 * Looks up the event by time, file, line and search string. If it is absent, a new entity
	 * carrying the trim buffers, extra files and resolved event name is built. In both cases,
	 * notify and clusterwide flags are refreshed, the entity is stored, and it is added to the
	 * global critical events, so a repeated match is added again.
	 */
	private void addCriticalEvent(Date time, String line, SearchString searchString) {
		EventMapKey pKey = new EventMapKey(time, this.fileEntity.getFileName().trim(), line.trim(), searchString.getSearchString().trim());
		EventMapDA eventMapDA = new EventMapDA();
		EventMapEntity eventMapEntity = eventMapDA.pIdx.get(pKey);

		if (eventMapEntity == null) {
			String eventName = searchString.eventName;

			if(eventName.contains("ERRORCODE"))
			{
				Pattern pattern = Pattern.compile(eventName.replace("ERRORCODE", "(\\d+)"));
				Matcher matcher = pattern.matcher(line);
				if(matcher.find())
					eventName = eventName.replace("ERRORCODE", matcher.group(1));
			}


			Output.printTrace(eventName, 3);
			eventMapEntity = new EventMapEntity(time, line.trim(), searchString.getSearchString().trim(), searchString.getEventStartTrimBuffer(), searchString.getEventEndTrimBuffer(), this.fileEntity.getFileName().trim(), searchString.getExtraFilesToCollect(), eventName);

			Output.printTrace("SearchString " + searchString.getSearchString(), this.printfac,
					Integer.valueOf(3));

			Output.printTrace("Adding critical event to criticalEvents at : " + eventMapEntity.getTimestamp() + ":" + line + ":" + this.fileEntity.getFileName(), this.printfac,
					Integer.valueOf(3));

			Output.printTrace("Storing eventMapEntity", this.printfac,
					Integer.valueOf(3));


			eventMapEntity.setNotify(searchString.isNotify());
			eventMapEntity.setClusterwide(searchString.isClusterwide());
			eventMapEntity.store();
			Global.addToCriticalEvents(eventMapEntity);
		}
		else {
			Output.printTrace("eventMapEntity already exists in BDB", this.printfac,
					Integer.valueOf(3));

			Output.printTrace("SearchString " + searchString.getSearchString(), this.printfac,
					Integer.valueOf(3));

			Output.printTrace("Adding critical event to criticalEvents at : " + eventMapEntity.getTimestamp() + ":" + line + ":" + this.fileEntity.getFileName(), this.printfac,
					Integer.valueOf(3));


			eventMapEntity.setNotify(searchString.isNotify());
			eventMapEntity.setClusterwide(searchString.isClusterwide());
			eventMapEntity.store();
			Global.addToCriticalEvents(eventMapEntity);
		}
	}

	/**
	 * The parameter shadows the field name. Strings keyed by the same event id replace earlier
	 * ones, and strings with an empty search-file list are never included.
	 */
	private void createPrivateCopy(Vector<SearchString> mySearchStrings)
	{
		this.mySearchStrings = new HashMap();

		for (SearchString searchString : mySearchStrings) {
			if (searchString.getSearchFiles().size() > 0) {
				for (String file : searchString.getSearchFiles()) {
					if (file.equalsIgnoreCase(this.type)) {
						this.mySearchStrings.put(searchString.getEventId(), searchString);
						break;
					}
				}
			}
		}
	}

	/**
	 * Splits the line on the date pattern; any non-empty piece means the line has content besides
	 * the date. A date-only line yields only empty pieces and returns false.
	 */
	private boolean checkForValidString(String currentline, DateFormatType type) {
		boolean validString = false;
		String[] result = currentline.split(type.getDatePatternExpression());


		for (String str : result) {
			if ((str != null) && (str.length() > 0))
			{

				validString = true;
				break;
			}
		}
		return validString;
	}

	private static String escapeJson(String s)
	{
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * filename is the metadata file to write, and fileName is the scanned log's path. Three
	 * key=value lines are written, with the time formatted by the shared sdf under its lock.
	 * Failures are only printed.
	 */
	private void write_meta_to_file(String filename, String fileName, String current_line, Date lastTimestamp)
	{
		BufferedWriter bufferedWriter = null;
		FileWriter fileWriter = null;

		String time;
		synchronized (sdf) {
			time = sdf.format(lastTimestamp);
		}



		try
		{
			String content = "file=" + fileName + "\n" + "String=" + current_line + "\n" + "time=" + time + "\n";


			fileWriter = new FileWriter(filename);
			bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(content);
			bufferedWriter.close();
			fileWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
