/*
 * Holds process-wide settings and shared runtime state as static fields, mostly behind plain
 * setters and getters. It covers trace levels, feature switches, handles to background worker
 * threads, collection and purge limits, locale values, db_utl profile and score tables, and
 * notification and admin settings. Most collections are plain HashMap, HashSet or ArrayList with
 * no locking, while criticalEvents and remoteColMessages use concurrent types. The main logic is
 * in addToCriticalEvents and getCriticalEvents. addToCriticalEvents filters each event, creates
 * the priority queue on first use, starts a TrimZipHandler worker when none is recorded, then
 * queues the event, and getCriticalEvents drains that queue.
 */
package oracle.rat.tfa.analysis.Globals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import oracle.rat.tfa.AddNodesThread;
import oracle.rat.tfa.DiskUsageMonitor;
import oracle.rat.tfa.ManageLogsAutoPurge;
import oracle.rat.tfa.PeriodicChecker;
import oracle.rat.tfa.RepositoryChecker;
import oracle.rat.tfa.SecureTFA;
import oracle.rat.tfa.TFADbUtlPurgeThread;
import oracle.rat.tfa.TFADbUtlResourceList;
import oracle.rat.tfa.TFADbUtlScoreThread;
import oracle.rat.tfa.TFADbUtlThread;
import oracle.rat.tfa.TFADbUtlTimeList;
import oracle.rat.tfa.TFAInventoryManager;
import oracle.rat.tfa.TFAScanningMainRT;
import oracle.rat.tfa.TrimZipHandler;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

public class Global {

	// Tracing is on by default
	public static Boolean tracingOn = true;
	/**
	 * These trace levels have no initializer, so each reads 0 until its setter runs.
	 */
	public static int inventorytraceLevel, collectiontraceLevel, scantraceLevel, othertraceLevel, traceLevel;
	/**
	 * Boxed Boolean initialized to true; getSaveRestartPoint returns the object itself, so callers
	 * that unbox it depend on it never being set to null.
	 */
	public static Boolean saveRestartPoint = true;
	public static Boolean printAllEntities = false;

	/**
	 * Running flags start false; each setter takes a boxed Boolean, so passing null makes the
	 * matching is* getter return null.
	 */
	public static Boolean rtScanRunning = false;
	public static Boolean diskUsageMonRunning = false;
	public static Boolean manageLogsAutoPurgeRunning = false;
	public static boolean forceStopRTScanner = false;
	/**
	 * Stays null until setRtScanThread is called.
	 */
	public static TFAScanningMainRT rtScanThread;
	public static Boolean createSymLinks = false;
	/**
	 * allowZips, fireZipsInRT, fireZipsInOD and internalSearchString have no initializer and read
	 * null until set. Using their getters in an if test before then throws NullPointerException on
	 * unboxing.
	 */
	public static Boolean allowZips;
	public static Boolean fireZipsInRT;
	public static Boolean fireZipsInOD;
	public static Boolean internalSearchString;
	
	/**
	 * CHA switches default to false and can only be changed through setChaNotification and
	 * setChaAutoCollect near the end of the class, or by direct assignment.
	 */
	public static Boolean chaNotification = false;
	public static Boolean chaAutoCollect = false;
	

	/**
	 * Each worker handle below is null until its setter stores a started or created instance.
	 * addToCriticalEvents both reads and writes trimzipHandlerThread.
	 */
	public static TrimZipHandler trimzipHandlerThread;
	public static PeriodicChecker periodicCheckerThread;
	public static RepositoryChecker repositoryCheckerThread;
	public static AddNodesThread addNodesThread;
	public static DiskUsageMonitor diskUsageMonitorThread;
	public static ManageLogsAutoPurge manageLogsAutoPurgeThread;
	public static 	TFAInventoryManager inventoryManagerThread;
	public static SecureTFA secureTFAThread;
	/**
	 * Plain boolean initialized false, unlike the boxed flags above, so it can never read null.
	 */
	public static boolean inventoryAborted = false;
	
	public static Thread inventoryThread;
	
	/**
	 * Explicitly null until some caller assigns a polling thread.
	 */
	public static Thread pollingThread = null;

	public static void setTracingOn() {
		tracingOn = true;
	}

	public static void setTracingOff() {
		tracingOn = false;

	}

	public static void setSymLinksOff() {
		createSymLinks = false;
	}

	public static void setInventorytraceLevel(int inventorytraceLevel) {
		Global.inventorytraceLevel = inventorytraceLevel;
	}

	public static int getInventorytraceLevel() {
		return Global.inventorytraceLevel;
	}

	public static void setCollectiontraceLevel(int collectiontraceLevel) {
		Global.collectiontraceLevel = collectiontraceLevel;
	}

	public static int getCollectiontraceLevel() {
		return Global.collectiontraceLevel;
	}

	public static void setScantraceLevel(int scantraceLevel) {
		Global.scantraceLevel = scantraceLevel;
	}

	public static int getScantraceLevel() {
		return Global.scantraceLevel;
	}

	public static void setOthertraceLevel(int othertraceLevel) {
		Global.othertraceLevel = othertraceLevel;
	}

	public static int getOthertraceLevel() {
		return Global.othertraceLevel;
	}

	public static void setTraceLevel(int traceLevel) {
		Global.traceLevel = traceLevel;
	}

	public static int getTraceLevel() {
		return traceLevel;
	}

	public static void setRtScanRunning(Boolean rtScanRunning) {
		Global.rtScanRunning = rtScanRunning;
	}

	public static Boolean isRtScanRunning() {
		return rtScanRunning;
	}
	
	public static void setDiskUsageMonRunning(Boolean diskUsageMonRunning) {
		Global.diskUsageMonRunning = diskUsageMonRunning;
	}

	public static Boolean isDiskUsageMonRunning() {
		return diskUsageMonRunning;
	}
	
	public static void setManageLogsAutoPurgeRunning(Boolean manageLogsAutoPurgeRunning) {
		Global.manageLogsAutoPurgeRunning = manageLogsAutoPurgeRunning;
	}

	public static Boolean isManageLogsAutoPurgeRunning() {
		return manageLogsAutoPurgeRunning;
	}

	public static void setRtScanThread(TFAScanningMainRT rtScanThread) {
		Global.rtScanThread = rtScanThread;
	}

	public static TFAScanningMainRT getRtScanThread() {
		return rtScanThread;
	}

	public static void setAllowZips(Boolean allowZips) {
		Global.allowZips = allowZips;
	}

	public static Boolean isAllowZips() {
		return allowZips;
	}

	public static void setFireZipsInRT(Boolean fireZipsInRT) {
		Global.fireZipsInRT = fireZipsInRT;
	}

	public static Boolean isFireZipsInRT() {
		return fireZipsInRT;
	}

	public static void setFireZipsInOD(Boolean fireZipsInOD) {
		Global.fireZipsInOD = fireZipsInOD;
	}

	public static Boolean isFireZipsInOD() {
		return fireZipsInOD;
	}

	public static void setInternalSearchString(Boolean internalSearchString) {
		Global.internalSearchString = internalSearchString;
	}

	public static Boolean isInternalSearchString() {
		return internalSearchString;
	}

	/**
	 * Writes collectAllDirsByFile, which is declared further down with a default of true. The
	 * Global. prefix lets these accessors refer to fields declared later in the class.
	 */
	public static void setCollectAllDirsByFile(boolean collectAllDirsByFile) {
		Global.collectAllDirsByFile = collectAllDirsByFile;
	}

	public static boolean isCollectAllDirsByFile() {
		return Global.collectAllDirsByFile;
	}

	/**
	 * maxLogSize has no initializer, so getMaxLogSize returns 0 until this is called.
	 */
	public static void setMaxLogSize(long maxLogSize) {
		Global.maxLogSize = maxLogSize;
	}

	public static long getMaxLogSize() {
		return Global.maxLogSize;
	}

	public static void setMaxLogCount(int maxLogCount) {
		Global.maxLogCount = maxLogCount;
	}

	public static int getMaxLogCount() {
		return Global.maxLogCount;
	}

	/**
	 * maxCoreFileSize and maxCoreCollectionSize are private, have no initializer and read 0 until
	 * set.
	 */
	public static void setMaxCoreFileSize(int maxCoreFileSize) {
		Global.maxCoreFileSize = maxCoreFileSize;
	}

	public static int getMaxCoreFileSize() {
		return Global.maxCoreFileSize;
	}

	public static void setMaxCoreCollectionSize(int maxCoreCollectionSize) {
		Global.maxCoreCollectionSize = maxCoreCollectionSize;
	}

	public static int getMaxCoreCollectionSize() {
		return Global.maxCoreCollectionSize;
	}

	/**
	 * autoPurge defaults to true in its declaration further down, so purging is on unless this is
	 * called with false.
	 */
	public static void setAutoPurge(boolean autoPurge) {
		Global.autoPurge = autoPurge;
	}

	public static boolean isAutoPurge() {
		return Global.autoPurge;
	}

	/**
	 * purgeFrequency defaults to 4, minFileAgeToPurge to 12, maxFileAgeToPurge to 1440 and
	 * minPossibleSpaceForPurge to 1024, all set where the fields are declared.
	 */
	public static void setPurgeFrequency(int purgeFrequency) {
		Global.purgeFrequency = purgeFrequency;
	}

	public static int getPurgeFrequency() {
		return Global.purgeFrequency;
	}

	public static void setMinFileAgeToPurge(int minFileAgeToPurge) {
		Global.minFileAgeToPurge = minFileAgeToPurge;
	}

	public static int getMinFileAgeToPurge() {
		return Global.minFileAgeToPurge;
	}

	public static void setMaxFileAgeToPurge(int maxFileAgeToPurge) {
		Global.maxFileAgeToPurge = maxFileAgeToPurge;
	}

	public static int getMaxFileAgeToPurge() {
		return Global.maxFileAgeToPurge;
	}

	public static void setMinPossibleSpaceForPurge(int minPossibleSpaceForPurge) {
		Global.minPossibleSpaceForPurge = minPossibleSpaceForPurge;
	}

	/**
	 * Locale values have no initializer and read null until their setters run.
	 */
	private static String language;
	private static String encoding;
	private static String country;

	public static void setLanguage(String language) {
		Global.language = language;
	}

	public static String getLanguage() {
		return language;
	}

	public static void setEncoding(String encoding) {
		Global.encoding = encoding;
	}

	public static String getEncoding() {
		return encoding;
	}

	public static void setCountry(String country) {
		Global.country = country;
	}

	public static String getCountry() {
		return country;
	}

	public static boolean debugIps = false;

	public static void setDebugIps(boolean debugIps) {
		Global.debugIps = debugIps;
	}

	public static boolean isDebugIps() {
		return debugIps;
	}

	/**
	 * The default pool size is 5. setTfaIpsPoolSize stores any int as given, including zero or a
	 * negative value.
	 */
	public static int tfaIpsPoolSize = 5;

	public static void setTfaIpsPoolSize(int ipsPoolSize) {
		tfaIpsPoolSize = ipsPoolSize;
	}

	public static int getTfaIpsPoolSize() {
		return tfaIpsPoolSize;
	}

	/**
	 * Alert and user log levels both default to the string "ALL" and are replaced wholesale by
	 * their setters.
	 */
	private static String AlertLogLevel = "ALL";

	public static void setAlertLogLevel(String logLevel) {
		AlertLogLevel = logLevel;
	}

	public static String getAlertLogLevel() {
		return AlertLogLevel;
	}

	private static String UserLogLevel = "ALL";

	public static void setUserLogLevel(String logLevel) {
		UserLogLevel = logLevel;
	}

	public static String getUserLogLevel() {
		return UserLogLevel;
	}

	private static String BaseLogPath = "ERROR";

	public static void setBaseLogPath(String baseLogPath) {
		BaseLogPath = baseLogPath;
	}

	public static String getBaseLogPath() {
		return BaseLogPath;
	}

	/**
	 * Raw Hashtable shared by all callers. Each call on it is synchronized, but it rejects null
	 * keys and null values with NullPointerException.
	 */
	public static Hashtable profileProperties = new Hashtable();

	/**
	 * Returns minPossibleSpaceForPurge, whose default of 1024 is assigned in its declaration
	 * below.
	 */
	public static int getMinPossibleSpaceForPurge() {
		return minPossibleSpaceForPurge;
	}


	/**
	 * minSpaceForRTScan defaults to 500 in its declaration below.
	 */
	public static void setMinSpaceForRTScan(int minSpaceForRTScan) {
		Global.minSpaceForRTScan = minSpaceForRTScan;
	}

	public static int getMinSpaceForRTScan() {
		return minSpaceForRTScan;
	}

	/**
	 * diskUsageMonInterval and manageLogsAutoPurgeInterval both default to 60.
	 */
	public static void setDiskUsageMonInterval(int diskUsageMonInterval) {
		Global.diskUsageMonInterval = diskUsageMonInterval;
	}

	public static int getDiskUsageMonInterval() {
		return Global.diskUsageMonInterval;
	}
	
	public static void setManageLogsAutoPurgeInterval(int manageLogsAutoPurgeInterval) {
		Global.manageLogsAutoPurgeInterval = manageLogsAutoPurgeInterval;
	}

	public static int getManageLogsAutoPurgeInterval() {
		return Global.manageLogsAutoPurgeInterval;
	}
	
	/**
	 * The policy string defaults to "30d" and is stored without parsing or validation.
	 */
	public static void setManageLogsAutoPurgePolicyAge(String manageLogsAutoPurgePolicyAge) {
		Global.manageLogsAutoPurgePolicyAge = manageLogsAutoPurgePolicyAge;
	}

	public static String getManageLogsAutoPurgePolicyAge() {
		return Global.manageLogsAutoPurgePolicyAge;
	}

	/**
	 * Starts at 0 and is changed only through setFirstDiscovery or direct assignment.
	 */
	public static int firstDiscovery =0;

	public static void setFirstDiscovery(int firstDiscovery) {
		Global.firstDiscovery = firstDiscovery;
	}

	public static int getFirstDiscovery() {
		return Global.firstDiscovery;
	}
	
	/**
	 * Returns a new list holding every event currently queued and removes those events from the
	 * queue, so each queued event is handed out by only one call. If no event has been added yet,
	 * the queue is still null and an empty list is returned.
	 */
	public static List<EventMapEntity> getCriticalEvents() {
		List<EventMapEntity> entities = new ArrayList<EventMapEntity>();
		if (criticalEvents != null) {
			criticalEvents.drainTo(entities);
		}
		
		return entities;
	}

	/**
	 * Callers pass a non-null event with a non-null timestamp, because both are dereferenced
	 * before any check.
	 */
	public static void addToCriticalEvents(EventMapEntity e) {

		Date eventDate = e.getTimestamp();
		// Calendar.getInstance().getTime() gives the current moment, the same value as new Date().
		Date currentDate = Calendar.getInstance().getTime();
		boolean pStatus =  e.isProcessStatus();
		
		// Age filtering applies only when the event time is strictly before now. Events stamped
		// now or in the future skip both rejection branches and are always queued.
		if (currentDate.after(eventDate) ) {
			// Elapsed time is converted from milliseconds to whole seconds. For an event at 10:00
			// checked at 14:30, the result is 16200.
			long value = (currentDate.getTime() - eventDate.getTime()) / 1000;
			
			// 4 * 60 * 60 is 14400 seconds. The 16200-second example is rejected only if the event
			// is not yet flagged as processed and has no process time. An event exactly 14400
			// seconds old is still accepted, because the test is strictly greater.
			if (value > (4 * 60 * 60) && (!pStatus) && (e.getProcessTime() == null))  {
				LogFile.writeLog("Event timestamp "+eventDate+" is more than 4 hours before current timestamp "+currentDate+ ". Not considering for automatic collection.");
				return;
			} else if ((!pStatus) && (e.getProcessTime() != null))  {
				LogFile.writeLog("Event timestamp "+eventDate+" is already processed. Not considering for automatic collection.");
				LogFile.writeLog("ProcessTime: "+e.getProcessTime());
				return;
			}
		}
		
		// On the first accepted event, the queue is created and a handler thread is started before
		// the event is added. The queue has no comparator, so EventMapEntity must be Comparable,
		// or add throws ClassCastException.
		if (Global.criticalEvents == null) {
			LogFile.writeLog("Adding first critical event to criticalEvents and starting TrimzipHandlerThread for event at :" + e.getTimestamp());
			Global.criticalEvents = new PriorityBlockingQueue<EventMapEntity>();
			TrimZipHandler tz = new TrimZipHandler();
			Global.setTrimzipHandlerThread(tz);
			tz.start();
		} 
		
		// Covers the case where the queue already exists but the recorded handler has been set
		// back to null. A new handler is started so queued events still have a consumer.
		if (Global.getTrimzipHandlerThread() == null) {
			// No handler thread is running, so start one
			Output.printTrace("Got a critical event...so starting a new TrimzipHandlerThread ",
					3);
			TrimZipHandler tz = new TrimZipHandler();
			Global.setTrimzipHandlerThread(tz);
			tz.start();
		}
		
		// add on a PriorityBlockingQueue never blocks, because the queue is unbounded.
		Global.criticalEvents.add(e);
		
		/**
		 * Mark the event as processed so that it is not queued again.
		 */
		e.setProcessStatus(true);
		// store is called only after processStatus is set to true, so whatever it records sees the
		// updated flag.
		e.store();
	}

	/**
	 * Returns the boxed field directly and can be null if setSaveRestartPoint(null) was called.
	 */
	public static Boolean getSaveRestartPoint() {
		return saveRestartPoint;
	}

	public static void setSaveRestartPoint(Boolean saveRestartPoint) {
		Global.saveRestartPoint = saveRestartPoint;
	}

	public static void setTrimzipHandlerThread(TrimZipHandler trimzipHandlerThread) {
		Global.trimzipHandlerThread = trimzipHandlerThread;
	}

	public static TrimZipHandler getTrimzipHandlerThread() {
		return trimzipHandlerThread;
	}
	
	/**
	 * Has no initializer and reads 0 until set.
	 */
	private static long minTimeForAutoDiagCollection;

	public static void setMinTimeForAutoDiagCollection(long minTimeForAutoDiagCollection) {
		Global.minTimeForAutoDiagCollection = minTimeForAutoDiagCollection;
	}

	public static long getMinTimeForAutoDiagCollection() {
		return Global.minTimeForAutoDiagCollection;
	}
	
	/**
	 * Reads 0 until setSocketPort is called. The field is public, so it can also be assigned
	 * directly.
	 */
	public static int port;
	
	public static void setSocketPort(int socketPort) {
		Global.port = socketPort;
	}

	public static int getSocketPort() {
		return Global.port;
	}
	
	/**
	 * Offline mode is off by default, and offlineTfaHome stays empty until a caller fills it.
	 */
	public static Boolean offlineMode = false;
	public static String offlineTfaHome = "";
	public static boolean setupdates = false;
	public static boolean invalidateBDB = false;
	
	/**
	 * These private switches and sizes have no initializer, so they read false or 0 until their
	 * setters run.
	 */
	private static boolean rtScanOn,diskUsageMonOn;
	
	private static boolean manageLogsAutoPurgeOn;
	private static boolean odScanOn;
	private static boolean trimmingOn;
	private static long trimsize;
	/**
	 * Reads 0 until setFileCountInventorySwitch is called.
	 */
	private static long fileCountInventorySwitch;
	private static int threadPoolSizeForInventory ;
	
	public static void setRtScanOn(boolean b) {
		rtScanOn = b;
	}

	public static boolean isRtScanOn() {
		return rtScanOn;
	}
	
	public static void setDiskUsageMonOn(boolean b) {
		diskUsageMonOn = b;
	}

	public static boolean isDiskUsageMonOn() {
		return diskUsageMonOn;
	}
	
	public static void setManageLogsAutoPurgeOn(boolean b) {
		manageLogsAutoPurgeOn = b;
	}

	public static boolean isManageLogsAutoPurgeOn() {
		return manageLogsAutoPurgeOn;
	}

	public static void setOdScanOn(boolean b) {
		odScanOn = b;
	}

	public static boolean isOdScanOn() {
		return odScanOn;
	}

	public static void setTrimmingOn(boolean b) {
		trimmingOn = b;
	}

	public static boolean isTrimmingOn() {
		return trimmingOn;
	}

	public static void setTrimsize(long trimsize) {
		Global.trimsize = trimsize;
	}

	public static long getTrimsize() {
		return trimsize;
	}

	public static void setFileCountInventorySwitch(long fileCountInventorySwitch) {
		Global.fileCountInventorySwitch = fileCountInventorySwitch;
	}

	public static long getFileCountInventorySwitch() {
		return fileCountInventorySwitch;
	}

	public static void setThreadPoolSizeForInventory(int threadPoolSizeForInventory) {
		Global.threadPoolSizeForInventory = threadPoolSizeForInventory;
	}

	public static int getThreadPoolSizeForInventory() {
		return threadPoolSizeForInventory;
	}
	
	/**
	 * Off by default and reachable only through setSecureAddOn and isSecureAddOn.
	 */
	private static boolean secureAdd = false;
	
	public static void setSecureAddOn(boolean b) {
		secureAdd = b;
	}

	public static boolean isSecureAddOn() {
		return secureAdd;
	}

	/**
	 * Null until the first accepted addToCriticalEvents call, and getCriticalEvents checks for
	 * that.
	 */
	public static PriorityBlockingQueue<EventMapEntity> criticalEvents;
	/**
	 * Plain HashSet with no locking. For scanFileList, duplicate detection depends on how
	 * FileEntity defines equals and hashCode.
	 */
	public static Set<String> directoriesWithNoMappings = new HashSet<>();
	public static Set<FileEntity> scanFileList = new HashSet<FileEntity>();
	public static boolean maskingOn = false;
	/**
	 * Defaults to true, which makes isCollectAllDirsByFile return true until it is changed.
	 */
	public static boolean collectAllDirsByFile = true;
	
	/**
	 * Null until setDatePatterns stores a Vector. The caller's Vector is kept by reference, not
	 * copied.
	 */
	private static Vector<DateFormatType> datePatterns;
	public static void setDatePatterns(Vector<DateFormatType> dP) {
		datePatterns = dP;
	}
	
	public static Vector<DateFormatType> getDatePatterns() {
		return datePatterns;
	}

	/**
	 * Maximum log size to be collected
	 */
	public static long maxLogSize;
	/**
	 * Maximum log count to be collected
	 */
	public static int maxLogCount;
	
	/**
	 * Plain HashMap of threads keyed by string. Putting a key that already exists replaces the
	 * earlier thread.
	 */
	public static Map<String, Thread> activeThreads = new HashMap<String, Thread>();
	
	/**
	 * Maximum core file collection size
	 */
	private static int maxCoreFileSize;
	
	/**
	 * Maximum core collection size for a collection
	 */
	private static int maxCoreCollectionSize;
	
	/**
	 * Whether AutoPurge is enabled
	 */
	public static boolean autoPurge=true;
	
	/**
	 * Frequency of autopurge
	 */
	public static int purgeFrequency = 4;
	
	/**
	 * Minimum age of file to purge
	 */
	public static int minFileAgeToPurge = 12;
	
	/**
	 * Maximum age of file to purge
	 */
	public static int maxFileAgeToPurge = 1440;
	
	/**
	 * Minimum space that can be freed up by purge
	 */
	public static int minPossibleSpaceForPurge = 1024;
	
	/**
	 * Minimum disk space required for running the real-time scan
	 */
	public static int minSpaceForRTScan = 500;
	
	/**
	 * Returns null until setPeriodicCheckerThread has been called.
	 */
	public static PeriodicChecker getPeriodicCheckerThread() {
		return periodicCheckerThread;
	}
	
	public static void setPeriodicCheckerThread(PeriodicChecker periodicCheckerThread) {
		Global.periodicCheckerThread = periodicCheckerThread;
	}
	
	/**
	 * Null until set. The caller's map is kept by reference, so later changes the caller makes to
	 * it show through getPortMapping.
	 */
	private static Map<String, Integer> portMapping;
	
	public static void setPortMapping(Map<String, Integer> portMapping) {
		Global.portMapping = portMapping;
	}
	
	public static Map<String, Integer> getPortMapping() {
		return Global.portMapping;
	}
	
	/**
	 * Each of these worker accessors returns null until the matching setter has run.
	 */
	public static RepositoryChecker getRepositoryCheckerThread() {
		return repositoryCheckerThread;
	}
	
	public static void setRepositoryCheckerThread(RepositoryChecker repositoryCheckerThread) {
		Global.repositoryCheckerThread = repositoryCheckerThread;
	}
	
	public static AddNodesThread getAddNodesThread() {
		return addNodesThread;
	}
	
	public static void setAddNodesThread(AddNodesThread addNodesThread) {
		Global.addNodesThread = addNodesThread;
	}

	public static void setDiskUsageMonitor(DiskUsageMonitor diskUsageMonitorThread) {
		Global.diskUsageMonitorThread = diskUsageMonitorThread;
	}

	public static DiskUsageMonitor getDiskUsageMonitor() {
		return diskUsageMonitorThread;
	}

	public static void setManageLogsAutoPurge(ManageLogsAutoPurge manageLogsAutoPurgeThread) {
		Global.manageLogsAutoPurgeThread = manageLogsAutoPurgeThread;
	}

	public static ManageLogsAutoPurge getManageLogsAutoPurge() {
		return manageLogsAutoPurgeThread;
	}

	/**
	 * How frequently to check the Disk Usage of TFA_HOME
	 */
	public static int diskUsageMonInterval = 60;
	
	/**
	 * How frequently to auto purge TFA's own logs
	 */
	public static int manageLogsAutoPurgeInterval = 60;
	
	/**
	 * Policy to use for auto purging TFA logs using manageLogs facility
	 */
	public static String manageLogsAutoPurgePolicyAge = "30d";

	// Profile details for db_utl
	public static List<String> tfaDbUtlScoreDataTypesList = new ArrayList<String>();
	/**
	 * tfaDbUtlScoreDataTypesList and tfaDbUtlDataTypesList start empty and are mutable,
	 * unsynchronized lists.
	 */
	public static List<String> tfaDbUtlDataTypesList = new ArrayList<String>();
	/**
	 * Purge mode defaults to "simple" and purge age to 3600. Both setters store values without
	 * checking them.
	 */
	public static String tfaDbUtlPurgeMode = "simple";
	public static int tfaDbUtlPurgeAge = 3600;
	public static List<String> dbUtlResourcesList = new ArrayList<String>();

	// Threads for db_utl
	public static TFADbUtlPurgeThread tfaDbUtlPurgeThread;
	public static TFADbUtlScoreThread tfaDbUtlScoreThread;
	/**
	 * Score-thread parameters default to empty strings rather than null, so string calls on them
	 * do not throw before they are set.
	 */
	public static String tfaDbUtlScoreThreadResType = "";
	public static String tfaDbUtlScoreThreadKeyName = "";
	public static String tfaDbUtlScoreThreadKeyValue = "";
	public static TFADbUtlThread tfaDbUtlThread;
	/**
	 * Category and command strings for the db_utl thread also default to empty strings.
	 */
	public static String tfaDbUtlThreadCat = "";
	public static String tfaDbUtlThreadCmd = "";

	public static void setTfaDbUtlPurgeMode(String tfaDbUtlPurgeMode) {
		Global.tfaDbUtlPurgeMode = tfaDbUtlPurgeMode;
	}

	public static String getTfaDbUtlPurgeMode() {
		return tfaDbUtlPurgeMode;
	}

	public static void setTfaDbUtlPurgeAge(int tfaDbUtlPurgeAge) {
		Global.tfaDbUtlPurgeAge = tfaDbUtlPurgeAge;
	}

	public static int getTfaDbUtlPurgeAge() {
		return tfaDbUtlPurgeAge;
	}

	/**
	 * Returns null from the getter until a thread instance has been stored.
	 */
	public static void setTFADbUtlScoreThread(TFADbUtlScoreThread tfaDbUtlScoreThread) {
		Global.tfaDbUtlScoreThread = tfaDbUtlScoreThread;
	}

	public static TFADbUtlScoreThread getTFADbUtlScoreThread() {
		return tfaDbUtlScoreThread;
	}

	public static void setTfaDbUtlScoreThreadResType(String tfaDbUtlScoreThreadResType) {
		Global.tfaDbUtlScoreThreadResType = tfaDbUtlScoreThreadResType;
	}

	public static String getTfaDbUtlScoreThreadResType() {
		return tfaDbUtlScoreThreadResType;
	}

	public static void setTfaDbUtlScoreThreadKeyName(String tfaDbUtlScoreThreadKeyName) {
		Global.tfaDbUtlScoreThreadKeyName = tfaDbUtlScoreThreadKeyName;
	}

	public static String getTfaDbUtlScoreThreadKeyName() {
		return tfaDbUtlScoreThreadKeyName;
	}

	public static void setTfaDbUtlScoreThreadKeyValue(String tfaDbUtlScoreThreadKeyValue) {
		Global.tfaDbUtlScoreThreadKeyValue = tfaDbUtlScoreThreadKeyValue;
	}

	public static String getTfaDbUtlScoreThreadKeyValue() {
		return tfaDbUtlScoreThreadKeyValue;
	}

	public static void setTFADbUtlPurgeThread(TFADbUtlPurgeThread tfaDbUtlPurgeThread) {
		Global.tfaDbUtlPurgeThread = tfaDbUtlPurgeThread;
	}

	public static TFADbUtlPurgeThread getTFADbUtlPurgeThread() {
		return tfaDbUtlPurgeThread;
	}

	public static void setTFADbUtlThread(TFADbUtlThread tfaDbUtlThread) {
		Global.tfaDbUtlThread = tfaDbUtlThread;
	}

	public static TFADbUtlThread getTFADbUtlThread() {
		return tfaDbUtlThread;
	}

	public static void setTfaDbUtlThreadCat(String tfaDbUtlThreadCat) {
		Global.tfaDbUtlThreadCat = tfaDbUtlThreadCat;
	}

	public static String getTfaDbUtlThreadCat() {
		return tfaDbUtlThreadCat;
	}

	public static void setTfaDbUtlThreadCmd(String tfaDbUtlThreadCmd) {
		Global.tfaDbUtlThreadCmd = tfaDbUtlThreadCmd;
	}

	public static String getTfaDbUtlThreadCmd() {
		return tfaDbUtlThreadCmd;
	}

	/**
	 * Starts as an empty, unsynchronized list of maps.
	 */
	public static List<Map<String, Object>> autoSrdcMetadata = new ArrayList<Map<String, Object>>();
	/**
	 * Maps each key to a set of SrdcEvent, with no locking. Duplicates within a set follow
	 * SrdcEvent equality.
	 */
	public static HashMap<String, Set<SrdcEvent>> srdcBucket = new HashMap<String, Set<SrdcEvent>>();

	// List of resources for db_utl
	public static Map<String, TFADbUtlResourceList<String, Integer>> dbUtlResTimeCatHash = new HashMap<String, TFADbUtlResourceList<String, Integer>>();
	/**
	 * These db_utl lookup maps all start empty and are plain HashMaps.
	 */
	public static HashMap<String, String> dbUtlProfTimeCatHash = new HashMap<String, String>();
	public static HashMap<String, String> dbUtlProfPurgeTimeCatHash = new HashMap<String, String>();
	public static Map<String, TFADbUtlTimeList<Double, String, Integer>> dbUtlSchedList = new HashMap<String, TFADbUtlTimeList<Double, String, Integer>>();
	public static Map<String, List<String>> dbUtlProfilesList = new HashMap<String, List<String>>();
	/**
	 * Filled by the static block below. Each key is a score name and its value is the parent score
	 * name.
	 */
	public static HashMap<String, String> dbUtlScoreHash = new HashMap<String, String>();

	// Maps each score to its parent score
	static {
		// The static block runs at class load in textual order, after dbUtlScoreHash is created.
		// Following parents from server_disk_currscore gives hardware_currscore, then
		// availability_currscore, then "done", which marks the root.
		dbUtlScoreHash.put("server_disk_currscore", "hardware_currscore");
		dbUtlScoreHash.put("server_network_currscore", "hardware_currscore");
		dbUtlScoreHash.put("hardware_currscore", "availability_currscore");
		dbUtlScoreHash.put("asm_instance_currscore", "asm_currscore");
		dbUtlScoreHash.put("asm_currscore", "availability_currscore");
		dbUtlScoreHash.put("mgmtdb_instance_currscore", "mgmt_database_currscore");
		dbUtlScoreHash.put("mgmt_database_currscore", "availability_currscore");
		dbUtlScoreHash.put("db_instance_currscore", "database_currscore");
		dbUtlScoreHash.put("database_currscore", "availability_currscore");
		dbUtlScoreHash.put("availability_currscore", "done");
	}

	/**
	 * Each row is level, open or close, and score name, laid out like nested brackets. Every open
	 * row has a matching close at the same level, and the children sit between them. The nesting
	 * matches the parent links in dbUtlScoreHash: 10 scores give 20 rows, at levels 0 to 2.
	 */
	public static String[][] dbUtlScoreLevels = {
		{"0", "open",  "availability_currscore"},
		{"1", "open",  "hardware_currscore"},
		{"2", "open",  "server_disk_currscore"},
		{"2", "close", "server_disk_currscore"},
		{"2", "open",  "server_network_currscore"},
		{"2", "close", "server_network_currscore"},
		{"1", "close", "hardware_currscore"},
		{"1", "open",  "asm_currscore"},
		{"2", "open",  "asm_instance_currscore"},
		{"2", "close", "asm_instance_currscore"},
		{"1", "close", "asm_currscore"},
		{"1", "open",  "mgmt_database_currscore"},
		{"2", "open",  "mgmtdb_instance_currscore"},
		{"2", "close", "mgmtdb_instance_currscore"},
		{"1", "close", "mgmt_database_currscore"},
		{"1", "open",  "database_currscore"},
		{"2", "open",  "db_instance_currscore"},
		{"2", "close", "db_instance_currscore"},
		{"1", "close", "database_currscore"},
		{"0", "close", "availability_currscore"}
	};
	/**
	 * Column indexes into each dbUtlScoreLevels row. For example,
	 * dbUtlScoreLevels[2][dbUtlScoreLevelsCurrScore] is "server_disk_currscore", and
	 * dbUtlScoreLevels[2][dbUtlScoreLevelsMode] is "open".
	 */
	public static int dbUtlScoreLevelsLevel = 0;
	public static int dbUtlScoreLevelsMode = 1;
	public static int dbUtlScoreLevelsCurrScore = 2;

	/**
	 * The timeout is kept as the unparsed string "24h". The blackout map stores a Date for each
	 * string key in a plain HashMap.
	 */
	public static String blackoutTimeout = "24h";
	public static HashMap<String, Date> blackout = new HashMap<String, Date>();
	
	// Variables for redaction
	public static String redact = "none";
	
	// Variables for TFA Admin Setup
	public static String logstashHost = "";
	/**
	 * Admin setup values default to empty strings until a caller assigns them directly.
	 */
	public static String logstashPort = "";
	public static String tfawebType = "";
	public static String tfawebUrl = "";
	public static String ossUrl = "";
	public static String ossType = "";
	public static String ossUser = "";
	public static String walletLocation = "";
	
	/**
	 * Both protocol lists start empty and are mutable without locking.
	 */
	public static List<String> restrictedProtocols = new ArrayList<String>();
	public static List<String> availableProtocols = new ArrayList<String>();
	
	// Abnormal CHA events
	public static List<String> chaAbnormalEvents = new ArrayList<String> ();
	
	// Notification settings
	public static String protocol = null;
	/**
	 * Notification protocol and address are null until set. userAddresses maps a string key to a
	 * string address and starts empty.
	 */
	public static String notificationAddress = null;
	public static Map<String, String> userAddresses = new HashMap<String, String>();
	
	/**
	 * Null until some caller assigns it.
	 */
	public static String master_node = null;
	
	/**
	 * Off by default and reachable only through setIgnoreEventsInADE and isIgnoreEventsInADE.
	 */
	private static boolean ignoreEventsInADE = false;
	
	/**
	 *  Threshold for skipping the scan
	 */
	private static long skipScanThreshold = 100;
	
	/**
     * Whether .trm files are collected
     */
	public static boolean collectTrm = false;
	
	/**
	 * Remote collection messages, queued per key
	 */
	public static ConcurrentHashMap<String, LinkedBlockingQueue<String>> remoteColMessages = new ConcurrentHashMap<String, LinkedBlockingQueue<String>>();
	
	/**
	 * Stores the flag as given. Nothing else in this class reads it.
	 */
	public static void setIgnoreEventsInADE(boolean value) {
		ignoreEventsInADE = value;
	}
	
	public static boolean isIgnoreEventsInADE() {	
		return ignoreEventsInADE;
	}
	
	/**
	 * Replaces the default threshold of 100 with any long, including zero or a negative value.
	 */
	public static void setSkipScanThreshold(long value) {
		skipScanThreshold = value;
	}
	
	public static long getSkipScanThreshold() {	
		return skipScanThreshold;
	}
	
	/**
	 * Accepts a boxed Boolean, so passing null makes isChaNotification return null, and unboxing
	 * that result would throw.
	 */
	public static void setChaNotification(Boolean value) {
		chaNotification = value;
	}
	
	public static Boolean isChaNotification() {	
		return chaNotification;
	}
	
	/**
	 * Same rule as setChaNotification: a null argument leaves isChaAutoCollect returning null.
	 */
	public static void setChaAutoCollect(Boolean value) {
		chaAutoCollect = value;
	}
	
	public static Boolean isChaAutoCollect() {	
		return chaAutoCollect;
	}
}
