/*
 * Holds TFA's process-wide configuration in static fields, which a private constructor fills in
 * once when getInstance(String) is first called. The constructor works out whether this is a
 * daemon or non-daemon install and derives every directory and file path from the chosen base. It
 * then reads tfa_setup.txt, config.properties, rconfig.properties and the SSL property files,
 * opens the database through DbManager, and settles the timezone before it names the log files.
 * Next it picks the listener port from usableports.txt and port.txt, keeps portmapping.txt in
 * step, and stores cluster metadata. Many of the other members are static accessors, platform
 * checks, port helpers and socket queries to remote TFA hosts; they read these shared fields, so
 * they rely on the constructor having run first.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.EnvironmentLockedException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.DefaultValues;
import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADirectoryManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ClusterDA;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.Cluster;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.entity.Timezone;
import oracle.rat.tfa.receiver.MetadataIndexer;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.CollectAllDirectories;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.MaskStrings;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.PrefixFileFilter;

/**
 * The Property object. It is a singleton.
 */
public class Properties {
    /**
     * The single instance, created lazily by getInstance(String); getInstance() returns null until
     * that first call completes.
     */
    private static Properties instance = null;
    public static String tfaVersion = "18.3.3.0.0";
    /**
     * Cookie for this host, loaded by getCookieFromBdb from the TFACookie entity keyed by the
     * trimmed hostname, or set through setTFACookie; it stays null when the database holds no
     * entry.
     */
    private static String tfaCookie = null;
    public static String tfaHome;
    public static String tfaBase;
    public static String crsHome;
    public static String oracleBase;
    public static String tfaPropertiesFile;
    public static String tfaDirectoriesFile;
    public static String resourcesDir;
    public static String outputDir;
    public static String dbDirectory;
    public static String inventoryDir;
    public static String internalDir;
    public static String inputDir;
    public static String logDir;
    public static String tmpDir;
    public static String browserDir;
    public static File dbHome;
    public static String fileTypesXml;
    public static String directoryPatternsXML;
    public static String componentsXML;
    public static String datePatternsXml;
    public static String problemSetsXml;
    public static String taskSetsXml;
    public static String noExclusionsXML;
    public static String extensionsFile;
    public static String inventoryXMLFile;
    public static String filesWithNoFileTypes;
    public static String directoriesWithNoMappings;
    public static String filesIgnoredDuringInventory;
    public static String removedDirectoriesFile;
    public static String removedHostsFile;
    public static String removedReceiversFile;
    public static String configPropertiesFile;
    public static String rconfigPropertiesFile;
    public static String rPatternsFile;
    public static String usablePortsFile;
    public static String portFile;
    public static String NonRootportFile;
    public static List<Integer> usablePorts;
    public static String portMappingFile;
    public static String cookiesFile;
    public static String ignorePatternsFile;
    public static String alertlogXMLFile;
    public static String genericXMLFile;
    public static String alertlogClusterXMLFile;
    public static String simileTimelineXMLFile;
    public static String tracefileRequestFile;
    public static String tracefileOutputDir;
    public static String dbzipDir;
    public static String logFile;                   // tfa.<dateofcreation>.log
    public static String sysLogFile;          // syserrorout.<dateofcreation>
    /**
     * Stream that setSysLogFile installs as both System.out and System.err; each new call closes
     * the previous stream before opening the next.
     */
    public static TFASysPrintStream printStream = null;
    public static String searchStringsXml;
    public static String searchStringsInternalXml;
    public static String maskStringsXml;
    public static String scanFileListXml;
    public static String srFileId;
    public static String environment;
    /**
     * Cleared by a line starting with SAMPLING_DISABLED in the setup file; nothing in this class
     * sets it back to true.
     */
    public static boolean samplingEnabled = true;
    public static boolean darwinFile = false;
    public static String mergeDbDir;
    public static String dbZipName;
    public static String statusFileName;
    public static String srContext;
    public static String srOrBugNum;
    public static boolean isSupportMode = false;
    public static String socketPort;
    /**
     * Both are tri-state: null means config.properties gave no value, and updatePublicIp then
     * derives one from crsHome or the cluster mode and writes it back to the file.
     */
    public static Boolean publicIp = null;
    public static Boolean tfaClusterMode = null;
    /**
     * Used when config.properties has no cipherSuite key; when that key is present,
     * readConfigPropertiesFile stores its trimmed value in cipherSuite instead.
     */
    public static String defaultCipherSuite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
    public static String cipherSuite = defaultCipherSuite;
    public static String trustStore;
    private static String trustStorePass = "<TRUSTSTORE_PASSWORD>";
    private static String keyStorePass = "<KEYSTORE_PASSWORD>";
    /**
     * These password fields start from the shared defaults above; readSslConfig replaces them with
     * decrypted values when ssl.properties exists under internalDir.
     */
    public static String trustStorePassword = trustStorePass;
    public static String serverTrustStorePassword = trustStorePass;
    public static String keyStore;
    public static String clientKeyStorePassword = keyStorePass;
    public static String serverKeyStorePassword = keyStorePass;
    /**
     * Set only by readRSslConfig, so the receiver keystore path stays null when r.ssl.properties
     * is absent under tfaHome/receiver/internal.
     */
    public static String receiverKeyStore;
    public static String receiverKeyStorePassword = keyStorePass;
    public static String diagcollectFile;
    private static String clusterName;
    private static String clusterClass;
    private static boolean autoPatchingEnabled = true;
    private static boolean keystoresUpdated = false;
    /**
     * nodeType comes from NODE_TYPE lines. setResourceDir uses it to pick the JCS or FMW XML
     * variants, and readConfigPropertiesFile reads ignoreEventsInADE only when it equals ADE. When
     * installType is GI or DB, the constructor moves the database, log, output and collection
     * directories under oracleBase.
     */
    public static String nodeType = "TYPICAL";
    public static String installType = "TYPICAL";
    public static String adeUser = null;
    private String walletPass;
    /**
     * Zone ID that getCurrentDate and getLogTime format in; while it is null, both use the JVM
     * default zone. The constructor fills it from the stored Timezone entity or from the session
     * zone.
     */
    public static String timezone = null;
    /**
     * Plain "perl" is what remains when crsHome/perl/bin/perl and /usr/bin/perl are both missing
     * and, on Windows, no PERL= line is found.
     */
    public static String perlexe = "perl";
    /**
     * Lower-cased by setTFARunMode. The constructor indexes receiver metadata patterns only when
     * this equals "receiver".
     */
    private static String TFARunMode = "collector";
    public static String jdbcConUrl = "";
    public static String dbPasscode = "";
    public static String logViewCommandsXMLFile;
    /**
     * Lower-cased os.name, searched by substring in isWindows, isSolaris, isAIX, isHPUX and
     * isLinux; for example, "Windows Server 2019" contains "windows".
     */
    public static String platform = System.getProperty("os.name").toLowerCase();
    /**
     * Assigned at the end of the constructor from the non-daemon decision, so it is true exactly
     * when the per-user base directory was chosen.
     */
    public static boolean isCloud;
    /**
     * sslSwitch and userCert mirror the sslKey and userCert entries of ssl.properties. When both
     * are 0 after reading, readSslConfig writes sslKey=1 back and sets sslSwitch to 1.
     */
    public static int sslSwitch = 0;
    public static int userCert = 0;
    /**
     * Regex for a colon that is not followed by a backslash. Splitting "a:C:\dir" on it gives "a"
     * and "C:\dir", so Windows drive colons are not treated as separators.
     */
    public static String TFAARGSEP = ":(?!\\\\)";
    public static String daemonOwner = null;
    /**
     * Number of days before expiry at which getCertValidityStatus switches a certificate from PASS
     * to WARNING.
     */
    public static final int CERT_EXP_NOTI_DAYS = 30;
    /**
     * Validity bounds for the client and server certificates; getCertValidityStatus treats a null
     * expiry as "not near expiry" and skips the not-yet-valid check when the start date is null.
     */
    public static Instant clientCertExpDate = null;
    public static Instant serverCertExpDate = null;
    public static Instant clientCertValidFrom = null;
    public static Instant serverCertValidFrom = null;
    /**
     * Filled by setTFABuild from the internal .buildid and .buildversion files, preferring the
     * .bkp copies; getTFABuildID joins them as version followed by id.
     */
    public static String buildId = "";
    public static String buildVersion = "";

    /**
     * Called for DBDIR= lines in readPropertiesFile. The constructor assigns dbHome again right
     * after reading the setup files, so the later assignment is the one that remains.
     */
    public void setDbHome(String dbHomeStr) {
        Output.print("Setting DBHome : " + dbHomeStr);
        dbHome = new File(dbHomeStr);
    }

    public void setLogFile(String filename) {
        logFile = filename;
    }

    /**
     * Lower-casing here means the constructor's equals("receiver") test matches RUN_MODE=Receiver
     * or RUN_MODE=RECEIVER as well.
     */
    public void setTFARunMode(String mode) {
        TFARunMode = mode.toLowerCase();
    }

    /**
     * Uses the server bounds only when certType is exactly "server"; any other value uses the
     * client bounds. An expiry that is absent or later than now plus CERT_EXP_NOTI_DAYS passes,
     * unless the start date lies in the future (FAIL). An expiry inside the window that is still
     * ahead gives WARNING; a past expiry gives FAIL. For example, a certificate expiring 10.5 days
     * from now reports WARNING with 10 days, because ChronoUnit.DAYS.between truncates.
     */
    public static String getCertValidityStatus(String certType) {
        String result = "PASS - Certificate Valid";
        Instant certExpiryThreshold = ZonedDateTime.now().plusDays(CERT_EXP_NOTI_DAYS).toInstant();
        Instant curTime = ZonedDateTime.now().toInstant();

        Instant certExpDate = null;
        Instant certValidFrom = null;

        certExpDate = clientCertExpDate;
        if (certType.equals("server")) {
            certExpDate = serverCertExpDate;
        }

        certValidFrom = clientCertValidFrom;
        if (certType.equals("server")) {
            certValidFrom = serverCertValidFrom;
        }

        // The not-yet-valid test is reached only when expiry is absent or far off; inside the
        // expiry window, the expiry message takes precedence over a future start date.
        if (null == certExpDate || certExpDate.isAfter(certExpiryThreshold)) {
            if (null != certValidFrom && certValidFrom.isAfter(curTime)) {
                result = "FAIL - Certificate is valid from " + certValidFrom + ". Check TFA guide to generate certificates.";
            }
        } else {
            if (certExpDate.isAfter(curTime)) {
                //cert expires within the notification window
                long expInDays = ChronoUnit.DAYS.between(curTime, certExpDate);
                result = "WARNING - Certificate will be changing in " + expInDays + " days (" + certExpDate + ")."
                        + " Check TFA guide to generate certificates.";
            } else {
                //cert has expired
                result = "FAIL - Certificate expired on " + certExpDate + ". Check TFA guide to generate certificates.";
            }
        }

        return result;
    }

    public static String getTFARunMode() {
        return TFARunMode;
    }

    /**
     * Deriving name of the most recent sysError file
     * 
     * @return filename
     */
    public static String getSysLogFile() {
        String filename = null;
        File logDirectory = new File(logDir);

        if (logDirectory.exists()) {
            // Only names beginning with "syserrorout." (case-sensitive) are considered. Sorting by
            // last-modified time, newest first, lets the constructor reopen the most recent file
            // instead of creating a new dated name on every start.
            File[] files = logDirectory.listFiles((FilenameFilter) new PrefixFileFilter("syserrorout.", IOCase.SENSITIVE));
            if (files.length > 0) {
                Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                File lastModifiedFile = files[0];
                filename = lastModifiedFile.getName();
            }
        }
        // Null when the log directory is missing or has no matching file; setSysLogFile then
        // builds a fresh name from the current date.
        return filename;
    }

    /**
     * Opening the file syserrorout.<date-format> and sets
     * stdout, stderr
     * 
     * @param filename
     */
    public static void setSysLogFile(String filename) {
        // Both null and empty names fall back to syserrorout.<month.day.year-hour.minute.second>,
        // using the configured timezone when one is set.
        if (filename == null || (filename != null && filename.length() == 0)) {
            filename = "syserrorout." + getCurrentDate();
        }
        sysLogFile = logDir + File.separator + filename;

        try {
            // The previous stream is closed before the new one is opened, so only one
            // TFASysPrintStream holds the log; stdout and stderr are then both pointed at the new
            // file.
            if (printStream != null)
                printStream.close();
            printStream = new TFASysPrintStream(sysLogFile);
            System.setOut(printStream);
            System.setErr(printStream);
        } catch (Exception ex) {
            Output.print("Exception while setting Syserrorout Log File : " + ex.getMessage());
        }
    }

    public static void setTraceLogFile() {
        try {
            // The name embeds getCurrentDate to the second, so two calls in different seconds
            // yield different trace file names in logDir.
            logFile = logDir + File.separator + "tfa." + getCurrentDate() + ".log";
        } catch (Exception ex) {
            Output.print("Exception while setting TFA Trace Log File : " + ex.getMessage());
        }
    }

    public void setTfaPropertiesFile(String filename) {
        tfaPropertiesFile = filename;
    }

    public void setNoSampling() {
        samplingEnabled = false;
        LogFile.writeLog("!!!!!  SAMPLING HAS BEEN DISABLED !!!!");
    }

    public void setDarwinFile() {
        darwinFile = true;
        LogFile.writeLog("!!!!!  DARWIN FILE PROCESSING  !!!!");
    }

    /**
     * set the base output directory.
     * 
     * @param Directory
     */
    public void setOutputDir(String Directory) {
        // Every inventory, alert log, timeline, dbzip and trace-file path is derived from this
        // directory. Calling it again, as happens for OUTPUTDIR= lines and for GI/DB installs,
        // moves all of them together. dbzipDir and tracefileOutputDir end with a separator; the
        // other paths do not.
        outputDir = Directory;
        inventoryDir = outputDir + File.separator + "inventory";

        inventoryXMLFile = inventoryDir + File.separator + "inventory.xml";
        filesWithNoFileTypes = inventoryDir + File.separator
            + "filesWithNoFileTypes.xml";
        directoriesWithNoMappings = inventoryDir + File.separator
            + "directoriesWithNoMappings.xml";
        filesIgnoredDuringInventory = inventoryDir + File.separator
            + "filesIgnoredDuringInventory.txt";
        alertlogXMLFile = inventoryDir + File.separator + "alertlog.xml";
        alertlogClusterXMLFile = inventoryDir + File.separator
            + "alertlogcluster.xml";
        genericXMLFile = inventoryDir + File.separator + "genericevent.xml";

        simileTimelineXMLFile = inventoryDir + File.separator
            + "simile_events.xml";
        dbzipDir = outputDir + File.separator + "dbzip" + File.separator;
        tracefileOutputDir = outputDir + File.separator + "tracefiles"
            + File.separator;
    }

    /**
     * Set the directory containing the xml files.
     * 
     * @param resourceDir
     *            the dir containing the xml files.
     */
    public void setResourceDir(String resourceDir, boolean deployed) {
        // file_type_patterns.xml and the files after the branch are always taken from resourceDir.
        // When deployed is true, nodeType JCS selects the _jcs XML variants, FMW selects the _saas
        // variants, and anything else the plain files. The constructor passes its non-daemon flag
        // as deployed, and at that point nodeType comes only from the user-home setup file,
        // because readPropertiesFile runs later.
        fileTypesXml = resourceDir + File.separator + "file_type_patterns.xml";

        if (deployed) {
            if (nodeType.equals("JCS")) {
                directoryPatternsXML = resourceDir + File.separator
                    + "directory_patterns_jcs.xml";
                componentsXML = resourceDir + File.separator + "components_jcs.xml";
            } else if (nodeType.equals("FMW")) {
                directoryPatternsXML = resourceDir + File.separator
                    + "directory_patterns_saas.xml";
                componentsXML = resourceDir + File.separator + "components_saas.xml";
            } else {
                directoryPatternsXML = resourceDir + File.separator
                    + "directory_patterns.xml";
                componentsXML = resourceDir + File.separator + "components.xml";
            }
        } else {
            componentsXML = resourceDir + File.separator + "components.xml";
            directoryPatternsXML = resourceDir + File.separator
                + "directory_patterns.xml";
        }
        datePatternsXml = resourceDir + File.separator + "date_patterns.xml";
        problemSetsXml = resourceDir + File.separator + "problemset.xml";
        taskSetsXml = resourceDir + File.separator + "tasks.xml";
        extensionsFile = resourceDir + File.separator + "ignore_extensions.txt";
        searchStringsXml = resourceDir + File.separator + "searchStrings.xml";
        searchStringsInternalXml = resourceDir + File.separator
            + "searchStrings_internal.xml";
        maskStringsXml = resourceDir + File.separator + "mask_strings.xml";
        scanFileListXml = resourceDir + File.separator + "scanFileList.xml";
        ignorePatternsFile = resourceDir + File.separator + "ignorefiles.txt";
        noExclusionsXML = resourceDir + File.separator
            + "collect_all_directories.xml";
        logViewCommandsXMLFile = resourceDir + File.separator + "log_view_commands.xml";
    }

    public void setInternalDir(String dir) {
        // Every path here is built under dir except rconfigPropertiesFile, which is always under
        // tfaHome/receiver/internal, so tfaHome must already be set when this runs.
        removedDirectoriesFile = dir + File.separator
            + "removed_directories.txt";
        removedHostsFile = dir + File.separator + "removed_hosts.txt";
        configPropertiesFile = dir + File.separator + "config.properties";
        rconfigPropertiesFile = tfaHome + File.separator + "receiver" + File.separator + "internal" + File.separator + "rconfig.properties";
        rPatternsFile = dir + File.separator + "rpatterns.json";
        usablePortsFile = dir + File.separator + "usableports.txt";
        portFile = dir + File.separator + "port.txt";
        NonRootportFile = dir + File.separator + "NonRootport.txt";
        portMappingFile = dir + File.separator + "portmapping.txt";
        cookiesFile = dir + File.separator + ".tfacookie";
        statusFileName = dir + File.separator + "runstatus.txt";
    }

    /**
     * Derives the TFA directory locations under the given base directory:
     * resources, output, internal, input, log, database, browser and tmp.
     * 
     * @param homeDirectory
     */
    public void setTFADirectories(String homeDirectory) {
        // browserDir and tmpDir end with a separator, while the other directories do not; callers
        // add File.separator themselves when they build file names under the latter.
        resourcesDir = homeDirectory + File.separator + "resources";
        outputDir = homeDirectory + File.separator + "output";
        internalDir = homeDirectory + File.separator + "internal";
        inputDir = homeDirectory + File.separator + "input";
        logDir = homeDirectory + File.separator + "log";
        dbDirectory = homeDirectory + File.separator + "database";
        browserDir = homeDirectory + File.separator + "browser" + File.separator;
        tmpDir = homeDirectory + File.separator + "tmp" + File.separator;
    }

    /**
     * Returns System dependent init directory 
     * @return String
     *         /etc/init.d by default,
     *         /sbin/init.d for HPUX
     *         and /etc for AIX 
     */
    public static String getInitDirectory() {
        String dirName = File.separator + "etc" + File.separator + "init.d";
        if (isAIX()) {
            dirName = File.separator + "etc";
        } else if (isHPUX()) {
            dirName = File.separator + "sbin" + File.separator + "init.d";
        }
        return dirName;
    }

    /**
     * If an environment variable has been set as "ADE_VIEW_NAME" then we are 
     * on ade requiring us to do things differently.
     * 
     * @return true or false
     */
    public static boolean isTFAOnADE() {
        boolean isADE = false;
        String adeViewName = System.getenv("ADE_VIEW_NAME");
        if (adeViewName != null && adeViewName.length() > 0) {
            isADE = true;
        }
        return isADE;
    }

    public static String getHomeDirectory() {
        // Lookup order is ORA_TFA_USER_HOME, then HOME, then the user.home system property, with
        // empty values treated like missing ones. The ADE suffix <hostname>/<ADE_VIEW_NAME> is
        // appended only when ORA_TFA_USER_HOME is unset or empty, so an explicit override is used
        // exactly as given.
        String homeDirectory = System.getenv("ORA_TFA_USER_HOME");
        if (homeDirectory == null || (homeDirectory != null && homeDirectory.length()==0)) {
            homeDirectory = System.getenv("HOME");
            if (homeDirectory == null || (homeDirectory != null && homeDirectory.length()==0)) {
                homeDirectory = System.getProperty("user.home");
            }
            if (isTFAOnADE()) {
                String hostname = new Host().getHostname().trim();
                homeDirectory += File.separator + hostname + File.separator + System.getenv("ADE_VIEW_NAME").trim();
            }
        }
        return homeDirectory;
    }

    public static boolean isTFAOnJCS() {
        boolean isJCS = false;
        // Returns true only when the jaas.properties file under /u01/data/domains exists; no other
        // check is made.
        String jcsJaasFile = File.separator + "u01" + File.separator + "data" + File.separator + "domains" + File.separator + "jaas.properties";
        if (new File(jcsJaasFile).exists()) {
            isJCS = true;
        }
        return isJCS;
    }

    public static boolean isTFAServiceRunning() {
        BufferedReader reader = null;
        boolean isServiceRunning = false;
        try {
            // Matches "STATE", a colon, the state code 4 and "RUNNING", separated by runs of
            // whitespace, anywhere in a line of the sc query output. If the command fails or no
            // line matches, the method returns false.
            String regex = "STATE\\s{1,}:\\s{1,}4\\s{1,}RUNNING";
            Pattern pattern = Pattern.compile(regex);
            String cmd = "sc query OracleTFAService";
            Output.printTrace("Trying to execute command : " + cmd, 3);
            Process p = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                Output.printTrace("line : " + line, 1);
                if (pattern.matcher(line).find()) {
                    isServiceRunning = true;
                }
            }
        } catch (Exception e) {
            Output.print("Properties : Exception in properties: " + e.getMessage());
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                Output.print("Properties : Exception in properties while closing resources: " + e.getMessage());
            }
        }

        return isServiceRunning;
    }

    /**
     * From the contructor, I estimate the various file and 
     * directories that is needed to run tfa from the homeDirectory and 
     * the rest of the internal setting up. 
     * 
     * @param homeDirectory
     */
    private Properties(String homeDirectory) {
        // With '/' as the separator, the first replace drops one trailing slash, so /u01/tfa/
        // becomes /u01/tfa. The second collapses each doubled backslash into a single one, so
        // C:\\tfa becomes C:\tfa.
        tfaHome = homeDirectory.replaceAll(File.separator + "$", "");
        tfaHome = tfaHome.replaceAll("\\\\\\\\", "\\\\");
        boolean isNonDaemon = false;
        boolean storage = false;
        boolean daemon = false;
        // The daemon counts as installed when the Windows service reports RUNNING, or elsewhere
        // when init.tfa exists in the platform's init directory.
        if (Properties.isWindows()) {
            daemon = isTFAServiceRunning();
        } else {
            String tfaInitFile = getInitDirectory() + File.separator + "init.tfa";
            if (new File(tfaInitFile).exists()) {
                daemon = true;
            }
        }
        // Read only when no daemon was found. A NODE_TYPE=CELL line marks a storage server.
        // Without a DAEMON_OWNER= line, any other install is taken as non-daemon.
        if (!daemon && (new File(tfaHome + File.separator + "tfa_setup.txt").exists())) {
            try (BufferedReader reader = new BufferedReader(new FileReader(tfaHome + File.separator + "tfa_setup.txt"))) {
                boolean isDaemonOwnerAvail = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("NODE_TYPE=CELL")) {
                        storage = true;
                    } else if (line.startsWith("DAEMON_OWNER=")) {
                        isDaemonOwnerAvail = true;
                    }
                }
                if (!isDaemonOwnerAvail && !storage) {
                    isNonDaemon = true;
                }
            } catch (Exception e) {
                Output.print("Exception while checking if TFA is configured in Storage Server : " + e.getMessage());
                e.printStackTrace();
            }
        }

        if (!storage) { //If not a storage server, check for a non-daemon installation
            // Storage servers skip this. Otherwise the first NODE_TYPE line in the user-home
            // .tfa/tfa_setup.txt sets nodeType; substring(10) skips "NODE_TYPE=", so
            // "NODE_TYPE=JCS" yields "JCS".
            String nodeTypeTfataseDir = getHomeDirectory();
            File tfaSetup = new File(nodeTypeTfataseDir + File.separator + ".tfa" + File.separator + "tfa_setup.txt");
            if (tfaSetup.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(tfaSetup))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.startsWith("NODE_TYPE")) {
                            nodeType = line.substring(10).trim();
                            break;
                        }
                    }
                    Map<String, String> hashmap = new HashMap<>();
                    hashmap.put("ADE_ND", "TRUE");
                    hashmap.put("JCS", "TRUE");
                    hashmap.put("FMW", "TRUE");
                    hashmap.put("SI", "TRUE");
                    // Only ADE_ND, JCS, FMW and SI switch to non-daemon mode; any other node type
                    // leaves the earlier decision unchanged.
                    if (hashmap.get(nodeType) != null && hashmap.get(nodeType).equals("TRUE")) {
                        isNonDaemon = true;
                    }
                } catch (Exception e) {
                    Output.print("Exception while checking if TFA is configured in Non Daemon Mode : " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        String userName = getUserName();
        if (isWindows()) {
            userName = getEscapedUserName(userName);
        }

        // When a daemon exists and the setup files also point to non-daemon mode, an existing
        // per-user public key file under tfaHome/.<user>/ overrides the non-daemon decision, so
        // the tfaHome layout is used.
        if (daemon && isNonDaemon) {
            String userKeyFile = tfaHome + File.separator
                + "." + userName + File.separator
                + userName + "_mykey.rsa.pub";
            if (new File(userKeyFile).exists()) {
                isNonDaemon = false;
            }
        }
        if (isNonDaemon) {
            // The default non-daemon base is a per-host, per-user directory under /tmp (under the
            // C: drive root on Windows), which keeps different users and hosts sharing a TFA home
            // apart.
            String hostname = new Host().getHostname().trim();
            String nodeTypeTfataseDir = getHomeDirectory();
            String nodeTypeTFASetupFile = nodeTypeTfataseDir + File.separator + ".tfa" + File.separator + "tfa_setup.txt";
            if (isWindows()) {
                tfaBase = "C:" + File.separator + "oracle.tfa" + File.separator + hostname + File.separator + userName;
            } else {
                tfaBase = File.separator + "tmp" + File.separator + "oracle.tfa" + File.separator + hostname + File.separator + userName;
            }
            if (new File(nodeTypeTFASetupFile).exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(nodeTypeTFASetupFile))) {
                    String line;
                    // substring(9) removes "TFA_BASE="; if several such lines exist, the last one
                    // wins. A NODE_TYPE=ADE_ND line here re-asserts that node type even if an
                    // earlier read set another.
                    while ((line = br.readLine()) != null) {
                        if (line.startsWith("TFA_BASE=")) {
                            tfaBase = line.substring(9);
                        } else if (line.startsWith("NODE_TYPE=ADE_ND")) {
                            Properties.nodeType = "ADE_ND";
                        }
                    }
                } catch (Exception e) {
                    Output.print("Exception while getting TFA_BASE in Non Daemon Mode : " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // In non-daemon mode all writable directories live under tfaBase; in daemon mode they
            // sit under tfaHome, which also holds tfa_setup.txt.
            tfaDirectoriesFile = tfaBase + File.separator + "tfa_directories.txt";
            setTFADirectories(tfaBase);
        } else {
            tfaPropertiesFile = tfaHome + File.separator + "tfa_setup.txt";
            tfaDirectoriesFile = tfaHome + File.separator + "tfa_directories.txt";
            setTFADirectories(tfaHome);
        }

        //get ssl
        String sslConfig = internalDir + File.separator + "ssl.properties";
        // ssl.properties is looked up in internalDir, so this check must follow setTFADirectories.
        // Without the file, default keystore and truststore names under tfaHome are used and the
        // passwords keep their defaults.
        if (new File(sslConfig).exists()) {
            readSslConfig(sslConfig);
        } else {
            trustStore = tfaHome + File.separator + "public.jks";
            keyStore = tfaHome + File.separator + "tfa.jks";
        }
        String rSslConfig = tfaHome + File.separator + "receiver" + File.separator + "internal" + File.separator + "r.ssl.properties";
        if (new File(rSslConfig).exists()) {
            readRSslConfig(rSslConfig);
        }
        // The resource, output and internal paths are derived from the directories chosen above;
        // setInternalDir in turn needs tfaHome for the receiver config path.
        setResourceDir(resourcesDir, isNonDaemon);
        setOutputDir(outputDir);
        setInternalDir(internalDir);
        // For non-daemon installs, the setup and config properties files come from the user-home
        // .tfa directory, replacing the internalDir versions that setInternalDir just set.
        if (isNonDaemon) {
            String nodeTypeTfataseDir = getHomeDirectory();
            tfaPropertiesFile = nodeTypeTfataseDir + File.separator + ".tfa" + File.separator + "tfa_setup.txt";
            configPropertiesFile = nodeTypeTfataseDir + File.separator + ".tfa" + File.separator + "config.properties";
        }

        tracefileRequestFile = inputDir + File.separator + "tracefileRequest.txt";
        mergeDbDir = tfaHome + File.separator + "mergeDb" + File.separator + "BERKELEY_JE_DB" + File.separator;
        environment = "";
        srOrBugNum = "";
        diagcollectFile = logDir + File.separator + "diagcollect.log";
        // First log file name, built before the timezone is known; it is rebuilt once the timezone
        // is settled.
        logFile = logDir + File.separator + "tfa." + getCurrentDate() + ".log";

        // The order matters here. setTFABuild reads under internalDir. readPropertiesFile supplies
        // crsHome, oracleBase and installType, and readConfigPropertiesFile supplies
        // tfaClusterMode and publicIp; updatePublicIp needs both of them to fill in missing
        // values.
        setTFABuild();
        readPropertiesFile();
        readConfigPropertiesFile();
        readRConfigPropertiesFile();
        updatePublicIp();
        //create database home now.
        dbHome = new File(dbDirectory + File.separator + "BERKELEY_JE_DB");

        // The database path is reset here, after DBDIR= may have been applied; GI and DB installs
        // then move it under oracleBase/tfa/<host>/database.
        String hostname = new Host().getHostname().trim();

        if (installType.equals("GI") || installType.equals("DB")) {
            String dbdir = oracleBase + File.separator + "tfa"
                + File.separator + hostname + File.separator + "database"
                + File.separator + "BERKELEY_JE_DB";
            dbHome = new File(dbdir);
        }

        // When another process holds the environment lock, the constructor waits 5 seconds and
        // retries once. A second failure is only printed, and the getInstance call that follows
        // tries again.
        try {
            DbManager.getInstance();
        } catch (EnvironmentLockedException ex) {
            try {
                Thread.sleep(5000);
                DbManager.getInstance();
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }

        // Only the first stored Timezone entity is read; the cursor is closed in finally whether
        // or not reading succeeds.
        EntityCursor<Timezone> timezoneCuror = DbManager.getInstance().getAllEntities(Timezone.class).entities();
        try {
            Iterator<Timezone> timezoneEntity = timezoneCuror.iterator();
            if (timezoneEntity.hasNext()) {
                timezone = timezoneEntity.next().getTimezone();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            timezoneCuror.close();
        }

        // When nothing is stored yet, the session zone is used and persisted. If it differs from
        // the JVM default, Global.invalidateBDB is raised, because data already stored may have
        // been timed in another zone.
        if (timezone == null) {
            timezone = TimeZoneUtil.getSessionTimeZone();
            if (timezone != null) {
                if (!timezone.equals(TimeZone.getDefault().getID())) {
                    Global.invalidateBDB = true;
                }
                new Timezone(timezone).store();
                TimeZone.setDefault(TimeZone.getTimeZone(timezone));
            }
        } else { //update timezone if changed
            // When a zone is stored and the session zone is unavailable or equal to it, the stored
            // zone becomes the JVM default unchanged.
            String newTimezone = TimeZoneUtil.getSessionTimeZone();
            if (newTimezone == null || newTimezone.equals(timezone)) {
                TimeZone.setDefault(TimeZone.getTimeZone(timezone));
            } else {
                boolean validTimezone = false;
                String availableZID = null;
                // The stored value is compared case-insensitively with each zone's display name;
                // the first matching ID replaces it, both in the database (after a successful
                // delete) and in the field.
                for (String id : TimeZone.getAvailableIDs()) {
                    TimeZone tz = TimeZone.getTimeZone(id);
                    if (timezone.equalsIgnoreCase(tz.getDisplayName())) {
                        validTimezone = true;
                        availableZID = id;
                        break;
                    }
                }
                // If no display name matches, the stored value and the JVM default are both left
                // as they are.
                if (validTimezone) {
                    // A matched ID that differs from the current session zone raises
                    // Global.invalidateBDB.
                    if (!availableZID.equals(newTimezone)) {
                        Global.invalidateBDB = true;
                    }
                    if (Timezone.delete(timezone)) {
                        new Timezone(availableZID).store();
                    }
                    timezone = availableZID;
                    TimeZone.setDefault(TimeZone.getTimeZone(timezone));
                }
            }
        }

        // Rebuilt now that the timezone is known, so the date in the name is in the configured
        // zone.
        logFile = logDir + File.separator + "tfa." + getCurrentDate() + ".log";

        File diagcollectDirectory = new File(tfaHome + File.separator + "diagnostics_to_collect");
        // GI and DB installs keep their log, output and collection directories under
        // oracleBase/tfa/<host>, and the log file name is rebuilt for the new log directory.
        if (installType.equals("GI") || installType.equals("DB")) {
            logDir = oracleBase + File.separator + "tfa" + File.separator + hostname + File.separator + "log";
            logFile = logDir + File.separator + "tfa."
                + getCurrentDate() + ".log";
            setOutputDir(oracleBase + File.separator + "tfa"
                + File.separator + hostname + File.separator + "output");
            diagcollectDirectory = new File(getOracleBase() + File.separator
                + "tfa" + File.separator + hostname + File.separator + "diagnostics_to_collect");
        }

        // In offline mode stdout and stderr are not redirected; otherwise the newest existing
        // syserrorout file is reopened, or a new dated one is created.
        if (!Global.offlineMode) {
            setSysLogFile(getSysLogFile());
            LogFile.writeLog("System Error Log is set to "
                + new File(sysLogFile).getName());
        }

        Output.printTrace("Properties tfaHome " + tfaHome + " for TFAMain", 3);

        // Perl lookup order is crsHome/perl/bin/perl, then /usr/bin/perl, then the "perl" default;
        // on Windows a PERL= line in the setup file overrides all three, with the last line
        // winning.
        File perlCrsHome = new File(crsHome + File.separator + "perl"
            + File.separator + "bin" + File.separator + "perl");
        File perlUsrBin = new File(File.separator + "usr" + File.separator
            + "bin" + File.separator + "perl");

        if (perlCrsHome.exists()) {
            perlexe = perlCrsHome.toString();
        } else if (perlUsrBin.exists()) {
            perlexe = perlUsrBin.toString();
        }

        if (isWindows() && (new File(tfaPropertiesFile).exists())) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(tfaPropertiesFile));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("PERL=")) {
                        perlexe = line.substring(5);
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogFile.writeLog("Perl Executable set to :" + perlexe);

        Output.print("Timezone : " + timezone);

        Output.print("Install Type : " + installType);

        Output.printTrace("Creating bucket directory: "
            + diagcollectDirectory.toString(), 3);
        // mkdir creates only the last path element and its result is ignored, so a missing parent
        // directory leaves the collection directory uncreated.
        diagcollectDirectory.mkdir();
        // clusterName is set only from a CLUSTER_NAME line read earlier; when present, a Cluster
        // entity for it is stored before its metadata is filled in by setClusterMetadata.
        if (clusterName != null) {
            new Cluster(clusterName).store();
        }
        // Online runs choose the listener port and port mapping; offline runs instead load
        // DIAGDEST entries from tfa_directories.txt and report the SR number.
        if (!Global.offlineMode) {
            Output.printTrace("Reading port file ....", 3);
            readPortFile();
        } else {
            readDirectoriesFile();
            Output.print("SR Number : " + srOrBugNum);
        }
        getCookieFromBdb();

        DirectoryMappings.getInstance();

        Output.print("Node Type : " + nodeType);
        // The repository manager is created after the database and directory mappings; its
        // directory later replaces an r.repository value of NONE.
        RepositoryManager repoManager = RepositoryManager.getInstance();
        repoManager.printRepository();
        fillRobjectsFromDb();

        String repositoryDirectory = RGlobal.kvStr.get("r.repository");
        // An r.repository value of exactly "NONE" from rconfig.properties is replaced by the
        // repository manager's trimmed directory.
        if (repositoryDirectory != null && repositoryDirectory.equals("NONE")) {
            RGlobal.setProperty("r.repository", repoManager.getDirectory().trim(), "STRING");
        }

        // In receiver mode the metadata index lives at
        // <r.repository>/receiver/<host>/index/metadataindex and is rebuilt from rpatterns.json at
        // start-up.
        if ((Properties.getTFARunMode()).equals("receiver")) {
            Output.printTrace("Indexing meta patterns ....", 1);
            String repositoryPath = RGlobal.kvStr.get("r.repository");
            String hostname1 = new Host().getHostname().trim();
            String metadataDirectory = repositoryPath.trim() + File.separator + "receiver" + File.separator + hostname1 + File.separator + "index" + File.separator + "metadataindex";
            Output.printTrace("Indexing location:" + metadataDirectory, 1);
            indexRPatternsFile(metadataDirectory);
            Output.printTrace("Indexing meta patterns done", 1);
        }

        // Cluster metadata is read from tfaPropertiesFile, which by now points at the user-home
        // file for non-daemon installs.
        setClusterMetadata();
        MaskStrings.getInstance();
        CollectAllDirectories.getInstance();
        // Non-daemon installs turn trimming off even if trimfiles=true was read from
        // config.properties earlier.
        if (isNonDaemon) {
            Global.setTrimmingOn(false);
        }
        isCloud = isNonDaemon;

        if (Global.offlineMode) {
            new PurgeTFALogs().start();
        }
    }

    /**
     * Only the first call's homeDirectory is used; later calls return the existing instance and
     * ignore their argument.
     */
    public static Properties getInstance(String homeDirectory) {
        if (instance == null) {
            instance = new Properties(homeDirectory);
        }
        return instance;
    }

    public static String getCurrentDate() {
        // Produces month.day.year-hour.minute.second with a 24-hour clock, in the configured zone
        // when timezone is set; this is the suffix of the log and syserrorout file names.
        DateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy-HH.mm.ss");
        String zoneId = Properties.timezone;
        if (zoneId != null) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(zoneId));
        }
        return dateFormat.format(new Date());
    }

    public static String getLogTime() {
        // Timestamp with milliseconds in the configured zone, or the JVM default zone when
        // timezone is still null.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String zoneId = Properties.timezone;
        if (zoneId != null) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(zoneId));
        }
        return dateFormat.format(new Date());
    }

    public static Properties getInstance() {
        return instance;
    }

    public static void setSrFileId(String srFileId) {
        Properties.srFileId = srFileId;
    }

    public static void setScanFileListXml(String scanFileListXml) {
        Properties.scanFileListXml = scanFileListXml;
    }

    public static String getScanFileListXml() {
        return scanFileListXml;
    }

    public static boolean isDarwinFile() {
        if (darwinFile) {
            return true;
        }
        return false;
    }

    public static void setSearchStringsXml(String searchStringsXml) {
        Properties.searchStringsXml = searchStringsXml;
    }

    public static String getSearchStringsXml() {
        return searchStringsXml;
    }

    public static void setSearchStringsInternalXml(String searchStringsInternalXml) {
        Properties.searchStringsInternalXml = searchStringsInternalXml;
    }

    public static String getSearchStringsInternalXml() {
        return searchStringsInternalXml;
    }

    public static void setMaskStringsXml(String maskStringsXml) {
        Properties.maskStringsXml = maskStringsXml;
    }

    public static String getMaskStringsXml() {
        return maskStringsXml;
    }

    public void setEnvironment(String envString) {
        environment = envString;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static void setDbZipName(String dbZipName) {
        Properties.dbZipName = dbZipName;
    }

    public static String getDbZipName() {
        return dbZipName;
    }

    public static String getTmpDir() {
        return tmpDir;
    }

    private static void readDirectoriesFile() {
        // Only lines containing DIAGDEST are passed to TFADirectoryManager; a missing
        // tfa_directories.txt is reported through the stack trace and adds nothing.
        BufferedReader reader = null;
        try {
            Output.printTrace("Reading File: " + tfaDirectoriesFile, 3);
            reader = new BufferedReader(new FileReader(tfaDirectoriesFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("DIAGDEST")) {
                    TFADirectoryManager.addFromFileLine(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                Output.print("Properties : Exception in readDirectoriesFile while closing resources: " + e.getMessage());
            }
        }
    }

    /**
     * Each line goes to the first branch that matches, so the order of the checks matters. Most
     * keys match by prefix, and the substring length equals the key length, so
     * "CRS_HOME=/u01/grid" gives "/u01/grid". A few values, such as DBDIR, LOGFILE and CRS_HOME,
     * are used untrimmed. A missing file is reported and leaves every field as it was.
     */
    private void readPropertiesFile() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(tfaPropertiesFile));
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("DBDIR=")) {
                    setDbHome(line.substring(6));
                } else if (line.startsWith("SAMPLING_DISABLED")) {
                    setNoSampling();
                } else if (line.startsWith("DARWIN_FILE")) {
                    setDarwinFile();
                } else if (line.startsWith("LOGFILE=")) {
                    setLogFile(line.substring(8));
                } else if (line.startsWith("OUTPUTDIR=")) {
                    setOutputDir(line.substring(10));
                } else if (line.startsWith("SR_FILE_ID=")) {
                    setSrFileId(line.substring(11));
                } else if (line.startsWith("SCAN_HOME=")) {
                    setScanFileListXml(line.substring(10) + File.separator + "scanFileList.xml");
                    setSearchStringsXml(line.substring(10) + File.separator + "searchStrings.xml");
                } else if (line.startsWith("RESTART_SCAN=TRUE")) {
                    Global.setSaveRestartPoint(true);
                } else if (line.startsWith("RESTART_SCAN=FALSE")) {
                    Global.setSaveRestartPoint(false);
                } else if (line.startsWith("ENVIRONMENT=")) {
                    setEnvironment(line.substring(12));
                } else if (line.startsWith("SUPPORT_MODE=TRUE")) {
                    // SUPPORT_MODE=TRUE only enables support mode, while an SR= line enables it
                    // and also records the SR or bug number.
                    enableSupportMode();
                } else if (line.startsWith("SR=")) {
                    enableSupportMode();
                    setSrOrBugNum(line.substring(3));
                } else if (line.contains("CLUSTER_NAME")) {
                    setClusterName(line.substring(13).trim());
                } else if (line.contains("CLUSTER_CLASS")) {
                    setClusterClass(line.substring(14).trim());
                } else if (line.contains("CRS_HOME=")) {
                    setCRSHome(line.substring(9));
                } else if (line.contains("ORACLE_BASE=")) {
                    setOracleBase(line.substring(12));
                } else if (line.contains("NODE_TYPE=")) {
                    nodeType = line.substring(10).trim();
                } else if (line.contains("INSTALL_TYPE=")) {
                    installType = line.substring(13);
                } else if (line.contains("ADE_USER=")) {
                    adeUser = line.substring(9).trim();
                } else if (line.startsWith("RUN_MODE=")) {
                    setTFARunMode(line.substring(9).trim());
                } else if (line.startsWith("DAEMON_OWNER=")) {
                    daemonOwner = line.substring(13).trim();
                }
            }
        } catch (IOException e) {
            Output.print("Properties : IOException in readPropertiesFile: " + e.getMessage());
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                Output.print("Properties : Exception in readPropertiesFile while closing resources: " + e.getMessage());
            }
        }
    }

    public static String getBrowserDir() {
        return browserDir;
    }

    public static void enableSupportMode() {
        isSupportMode = true;
    }

    public static boolean isSupportMode() {
        return isSupportMode;
    }

    public static String getSrContext() {
        return srContext;
    }

    public static void setSocketPort(String port) {
        socketPort = port;
    }

    public static String getSocketPort() {
        return socketPort;
    }

    public static void setSrOrBugNum(String srOrBugNum) {
        Properties.srOrBugNum = srOrBugNum;
    }

    public static String getSrOrBugNum() {
        return srOrBugNum;
    }

    public static void setTFAVersion(String ver) {
        tfaVersion = ver;
    }

    public static String getTFAVersion() {
        return tfaVersion;
    }

    public static void setTFACookie(String cookie) {
        tfaCookie = cookie;
    }

    public static String getTFACookie() {
        return tfaCookie;
    }
    
    /**
     * Looks up the cookie by trimmed hostname through TFACookieDA's primary index; when there is
     * no entity, the static cookie keeps its current value.
     */
    private void getCookieFromBdb() {
        TFACookieDA tfaCookieDA = new TFACookieDA();
		String hostname = new Host().getHostname().trim();
        TFACookie tfaCookie = tfaCookieDA.pIdx.get(hostname);

        if (tfaCookie == null) {
            Output.printTrace("No cookie in Bdb", 3);
        } else {
            this.tfaCookie = tfaCookie.getCookie();
        }
    }

    private void fillRobjectsFromDb() {
        // Loads the receiver objects of kind "hostkey" and then "port" from the database, after
        // the port and repository have been settled.
        TFAReceiver.loadRObjectsData("hostkey");
        TFAReceiver.loadRObjectsData("port");
    }

    /**
     * Reads keystore paths, defaulting to server.jks and client.jks under tfaHome. Then it
     * decrypts the four store passwords, and finally reads the sslKey and userCert switches. Any
     * failure is only printed, so fields set before the failure keep their new values and later
     * ones keep their defaults.
     */
    public void readSslConfig(String sslConfig) {
        FileInputStream sslInputStream = null;
        try {
            java.util.Properties sProp = new java.util.Properties();
            sslInputStream = new FileInputStream(sslConfig);
            sProp.load(sslInputStream);
            sslInputStream.close();
            sslInputStream = null;

            if (sProp.getProperty("serverCert") != null) {
                keyStore = sProp.getProperty("serverCert").trim();
            } else {
                keyStore = tfaHome + File.separator + "server.jks";
            }
            if (sProp.getProperty("clientCert") != null) {
                trustStore = sProp.getProperty("clientCert").trim();
            } else {
                trustStore = tfaHome + File.separator + "client.jks";
            }

            // Without an encryptCipher entry, the passwords are read with decryptAESECB and
            // re-encrypted with EncryptionUtil.encrypt. encryptCipher=AESCBC is then written back
            // to the file, so the next start takes the decrypt branch.
            if (sProp.getProperty("encryptCipher") == null) {
                LogFile.writeLog("No Encrypt Cipher Set : Will re encrypt");
                serverKeyStorePassword = EncryptionUtil.decryptAESECB(sProp.getProperty("serverKeyStorePass").trim());
                clientKeyStorePassword = EncryptionUtil.decryptAESECB(sProp.getProperty("clientKeyStorePass").trim());
                serverTrustStorePassword = EncryptionUtil.decryptAESECB(sProp.getProperty("serverTrustStorePass").trim());
                trustStorePassword = EncryptionUtil.decryptAESECB(sProp.getProperty("clientTrustStorePass").trim());
                String encServerKeyStorePassword = EncryptionUtil.encrypt(serverKeyStorePassword);
                String encClientKeyStorePassword = EncryptionUtil.encrypt(clientKeyStorePassword);
                String encServerTrustStorePassword = EncryptionUtil.encrypt(serverTrustStorePassword);
                String encTrustStorePassword = EncryptionUtil.encrypt(trustStorePassword);
                sProp.setProperty("serverKeyStorePass", encServerKeyStorePassword);
                sProp.setProperty("serverTrustStorePass", encServerTrustStorePassword);
                sProp.setProperty("clientKeyStorePass", encClientKeyStorePassword);
                sProp.setProperty("clientTrustStorePass", encTrustStorePassword);
                sProp.setProperty("encryptCipher", "AESCBC");
                FileOutputStream outputStream = new FileOutputStream(sslConfig);
                sProp.store(outputStream, null);
                outputStream.close();
                outputStream = null;
            } else {
                serverKeyStorePassword = EncryptionUtil.decrypt(sProp.getProperty("serverKeyStorePass").trim());
                clientKeyStorePassword = EncryptionUtil.decrypt(sProp.getProperty("clientKeyStorePass").trim());
                serverTrustStorePassword = EncryptionUtil.decrypt(sProp.getProperty("serverTrustStorePass").trim());
                trustStorePassword = EncryptionUtil.decrypt(sProp.getProperty("clientTrustStorePass").trim());
            }

            if (sProp.getProperty("sslKey") != null) {
                String tmpSslSwitch = sProp.getProperty("sslKey").trim();
                // A non-numeric sslKey or userCert throws, which the generic catch reports; the
                // following write-back of sslKey is then skipped.
                sslSwitch = new Integer(tmpSslSwitch);
            }

            if (sProp.getProperty("userCert") != null) {
                String tmpUserCert = sProp.getProperty("userCert").trim();
                userCert = new Integer(tmpUserCert);
            }
            // When both switches are 0, sslKey=1 is persisted and the in-memory switch is updated
            // to match.
            if (Properties.sslSwitch == 0 && Properties.userCert == 0) {
                sProp.setProperty("sslKey", "1");
                FileOutputStream outputStream = new FileOutputStream(sslConfig);
                sProp.store(outputStream, null);
                outputStream.close();
                Properties.sslSwitch = 1;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != sslInputStream) {
                    sslInputStream.close();
                }
            } catch (IOException e) {
                Output.print("Properties : Exception in readSslConfig while closing resources: " + e.getMessage());
            }
        }
    }

    /**
     * The receiver listener's store is receiver/receiver.jks. Its password is the serverKeyStorePass
     * that WriteSSLReceiverConfig writes encrypted to r.ssl.properties.
     */
    private void readRSslConfig(String rSslConfig) {
        try (FileInputStream in = new FileInputStream(rSslConfig)) {
            java.util.Properties rProp = new java.util.Properties();
            rProp.load(in);
            receiverKeyStore = tfaHome + File.separator + "receiver" + File.separator + "receiver.jks";
            receiverKeyStorePassword = EncryptionUtil.decrypt(rProp.getProperty("serverKeyStorePass").trim());
        } catch (Exception e) {
            Output.print("Properties : Exception in readRSslConfig : " + e.getMessage());
        }
    }

    /**
     * A missing config.properties leaves every Global setting at its existing value. The numeric
     * keys are parsed directly, so later settings in this list are applied only if earlier ones
     * are present and numeric.
     */
    private void readConfigPropertiesFile() {
        if (!(new File(configPropertiesFile)).exists()) {
            return;
        }
        try {
            java.util.Properties configProp = new java.util.Properties();
            FileInputStream in = new FileInputStream(configPropertiesFile);
            configProp.load(in);
            in.close();
            // maxLogSize is given in megabytes and stored in bytes; for example, 50 becomes 50 ×
            // 1024 × 1024 = 52428800.
            Global.setMaxLogSize(new Long(getTFAProperty(configProp, "maxLogSize")) * 1024 * 1024);
            Global.setMaxLogCount(new Integer(getTFAProperty(configProp, "maxLogCount")));
            Global.setFileCountInventorySwitch(new Long(getTFAProperty(configProp, "fileCountInventorySwitch")));
            // Offline runs size the inventory thread pool from inventoryThreadPoolSizeOffline,
            // online runs from inventoryThreadPoolSize.
            if (Global.offlineMode) {
                Global.setThreadPoolSizeForInventory(new Integer(getTFAProperty(configProp, "inventoryThreadPoolSizeOffline")));
            } else {
                Global.setThreadPoolSizeForInventory(new Integer(getTFAProperty(configProp, "inventoryThreadPoolSize")));
            }
            Global.setRtScanOn((Boolean.parseBoolean(getTFAProperty(configProp, "rtscan"))));
            Global.setDiskUsageMonOn((Boolean.parseBoolean(getTFAProperty(configProp, "diskUsageMon"))));
            Global.setManageLogsAutoPurgeOn(Boolean.parseBoolean(getTFAProperty(configProp, "manageLogsAutoPurge")));
            Global.setManageLogsAutoPurgeInterval(new Integer(getTFAProperty(configProp, "manageLogsAutoPurgeInterval")));
            Global.setManageLogsAutoPurgePolicyAge(getTFAProperty(configProp, "manageLogsAutoPurgePolicyAge"));
            Global.setOdScanOn((Boolean.parseBoolean(getTFAProperty(configProp, "odscan"))));
            Global.setTrimmingOn((Boolean.parseBoolean(getTFAProperty(configProp, "trimfiles"))));
            Global.setTrimsize(new Long(getTFAProperty(configProp, "trimsize")));
            Global.setFireZipsInRT(Boolean.parseBoolean(getTFAProperty(configProp, "firediagcollectRT")));
            Global.setFireZipsInOD(Boolean.parseBoolean(getTFAProperty(configProp, "firediagcollectOD")));
            Global.setAllowZips((Boolean.parseBoolean(getTFAProperty(configProp, "firediagcollect"))));
            Global.setMinTimeForAutoDiagCollection(new Long(getTFAProperty(configProp, "minTimeForAutoDiagCollection")));
            Global.setInventorytraceLevel(new Integer(getTFAProperty(configProp, "inventorytraceLevel")));
            Global.setCollectiontraceLevel(new Integer(getTFAProperty(configProp, "collectiontraceLevel")));
            Global.setScantraceLevel(new Integer(getTFAProperty(configProp, "scantraceLevel")));
            Global.setOthertraceLevel(new Integer(getTFAProperty(configProp, "othertraceLevel")));
            Global.setTraceLevel(new Integer(getTFAProperty(configProp, "traceLevel")));
            Global.setCollectAllDirsByFile((Boolean.parseBoolean(getTFAProperty(configProp, "collectAllDirsByFile"))));
            Global.setInternalSearchString(Boolean.parseBoolean(getTFAProperty(configProp, "internalSearchString")));
            Global.setMaxCoreFileSize(new Integer(getTFAProperty(configProp, "maxCoreFileSize")));
            Global.setMaxCoreCollectionSize(new Integer(getTFAProperty(configProp, "maxCoreCollectionSize")));
            Global.setAutoPurge((Boolean.parseBoolean(getTFAProperty(configProp, "autoPurge"))));
            Global.setPurgeFrequency(new Integer(getTFAProperty(configProp, "purgeFrequency")));
            Global.setMinFileAgeToPurge(new Integer(getTFAProperty(configProp, "minFileAgeToPurge")));
            Global.setMaxFileAgeToPurge(new Integer(getTFAProperty(configProp, "maxFileAgeToPurge")));
            Global.setMinPossibleSpaceForPurge(new Integer(getTFAProperty(configProp, "minPossibleSpaceForPurge")));
            Global.setMinSpaceForRTScan(new Integer(getTFAProperty(configProp, "minSpaceForRTScan")));
            Global.setDiskUsageMonInterval(new Integer(getTFAProperty(configProp, "diskUsageMonInterval")));
            Global.setLanguage(getTFAProperty(configProp, "language"));
            Global.setEncoding(getTFAProperty(configProp, "encoding"));
            Global.setCountry(getTFAProperty(configProp, "country"));
            Global.setDebugIps((Boolean.parseBoolean(getTFAProperty(configProp, "debugips"))));
            Global.setTfaIpsPoolSize(new Integer(getTFAProperty(configProp, "tfaIpsPoolSize")));
            Global.setTfaDbUtlPurgeMode(getTFAProperty(configProp, "tfaDbUtlPurgeMode"));
            Global.setTfaDbUtlPurgeAge(new Integer(getTFAProperty(configProp, "tfaDbUtlPurgeAge")));
            Global.setChaNotification(Boolean.parseBoolean(getTFAProperty(configProp, "chaNotification")));
            Global.setChaAutoCollect(Boolean.parseBoolean(getTFAProperty(configProp, "chaAutoCollect")));
            Global.blackoutTimeout = (getTFAProperty(configProp, "blackout.timeout"));
            Global.logstashHost = (getTFAProperty(configProp, "logstash.host"));
            Global.logstashPort = (getTFAProperty(configProp, "logstash.port"));
            Global.tfawebType = (getTFAProperty(configProp, "tfaweb.type"));
            Global.tfawebUrl = (getTFAProperty(configProp, "tfaweb.url"));
            Global.ossType = (getTFAProperty(configProp, "oss.type"));
            Global.ossUrl = (getTFAProperty(configProp, "oss.url"));
            Global.ossUser = (getTFAProperty(configProp, "oss.user"));
            Global.walletLocation = (getTFAProperty(configProp, "wallet.location"));
            // jdbcConUrl keeps its empty default unless the key exists.
            if (configProp.getProperty("jdbcConUrl") != null) {
                jdbcConUrl = getTFAProperty(configProp, "jdbcConUrl");
            }
            Set<String> propertyNames = configProp.stringPropertyNames();
            String value = null;
            for (String key : propertyNames) {
                // Every key starting with "blackout", except blackout.timeout, whose value
                // contains "true_" is taken as an active blackout. The part after the first
                // underscore is parsed as yyyyMMddHHmmssSSS, and a value that does not parse is
                // only traced.
                if (key.startsWith("blackout") && !key.equals("blackout.timeout")) {
                    value = getTFAProperty(configProp, key);
                    if (value.contains("true_")) {
                        String datestring = value.split("_", -1)[1];
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                        try {
                            Date date = sdf.parse(datestring);
                            Global.blackout.put(key, date);
                        } catch (Exception e) {
                            Output.printTrace("Failed to load property - " + key, 3);
                        }
                    }
                }
            }
            Global.redact = (getTFAProperty(configProp, "redact"));
            if (getTFAProperty(configProp, "AlertLogLevel") != null)
                Global.setAlertLogLevel(getTFAProperty(configProp, "AlertLogLevel"));
            if (getTFAProperty(configProp, "UserLogLevel") != null)
                Global.setUserLogLevel(getTFAProperty(configProp, "UserLogLevel"));
            if (getTFAProperty(configProp, "BaseLogPath") != null)
                Global.setBaseLogPath(getTFAProperty(configProp, "BaseLogPath"));
            // firstDiscovery is a presence flag: any value, even "false", sets 1, and only an
            // absent key sets 0.
            if (getTFAProperty(configProp, "firstDiscovery") == null)
                Global.setFirstDiscovery(0);
            else
                Global.setFirstDiscovery(1);
            if (nodeType.equals("ADE"))
                Global.setIgnoreEventsInADE(Boolean.parseBoolean(getTFAProperty(configProp, "ignoreEventsInADE")));

            // Pieces are appended to Global.restrictedProtocols exactly as split, without trimming
            // or clearing earlier entries; for example, "TLSv1, TLSv1.1" adds "TLSv1" and "
            // TLSv1.1".
            String restxt = getTFAProperty(configProp, "restrictedProtocols");
            if (restxt != null) {
                for (String str : restxt.split(",")) {
                    Global.restrictedProtocols.add(str);
                }
            }
            String ptxt = getTFAProperty(configProp, "protocol");
            if (ptxt != null)
                Global.protocol = ptxt;

            ptxt = getTFAProperty(configProp, "notificationAddress");
            if (ptxt != null)
                Global.notificationAddress = ptxt;

            // Keys such as opsNotificationAddress map user "ops" to the value. The match is
            // case-sensitive, so the global notificationAddress key is not added here.
            for (String key : configProp.stringPropertyNames()) {
                if (key.contains("NotificationAddress")) {
                    String user = key.substring(0, key.indexOf("NotificationAddress"));
                    String add = getTFAProperty(configProp, key);
                    Global.userAddresses.put(user, add);
                }
            }
            Global.collectTrm = (Boolean.parseBoolean(getTFAProperty(configProp, "collectTrm")));
            Global.setSkipScanThreshold(new Long(getTFAProperty(configProp, "skipScanThreshold")));

            String tmpTfaClusterMode = getTFAProperty(configProp, "tfaClusterMode");
            if (tmpTfaClusterMode != null) {
                tfaClusterMode = Boolean.parseBoolean(tmpTfaClusterMode);
            }

            String tmpPublicIpMode = getTFAProperty(configProp, "publicIp");
            if (tmpPublicIpMode != null) {
                publicIp = Boolean.parseBoolean(tmpPublicIpMode);
            }

            String tmpCipherSuite = getTFAProperty(configProp, "cipherSuite");
            if (tmpCipherSuite != null) {
                cipherSuite = tmpCipherSuite.trim();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
    Derives missing tfaClusterMode and publicIp values from the CRS home
    and persists them to the config properties file.
    */
    private void updatePublicIp() {
        // If tfaClusterMode is missing, it becomes true when crsHome is non-empty, and a missing
        // publicIp follows the same rule. If tfaClusterMode is present, a missing publicIp copies
        // it. Cluster mode with publicIp=false is forced to publicIp=true. Each derived or changed
        // value is written back to config.properties.
        if (null == tfaClusterMode) {
            if (crsHome == null || (crsHome != null && crsHome.length() == 0)) {
                tfaClusterMode = false;
            } else {
                tfaClusterMode = true;
            }
            Utilities.updateConfigPropertiesFile("tfaClusterMode", tfaClusterMode.toString());
            if (null == publicIp) {
                if (crsHome == null || (crsHome != null && crsHome.length() == 0)) {
                    publicIp = false;
                } else {
                    publicIp = true;
                }
                Utilities.updateConfigPropertiesFile("publicIp", publicIp.toString());
            }
        } else {
            if (null == publicIp) {
                if (tfaClusterMode) {
                    publicIp = true;
                } else {
                    publicIp = false;
                }
                Utilities.updateConfigPropertiesFile("publicIp", publicIp.toString());
            } else {
                if (tfaClusterMode && !publicIp) {
                    publicIp = true;
                    Utilities.updateConfigPropertiesFile("publicIp", publicIp.toString());
                }
            }
        }
    }

    /**
     * Each receiver key is handed to RGlobal with a type tag (STRING, INTEGER or BOOLEAN) for
     * conversion; a missing file leaves RGlobal untouched.
     */
    private void readRConfigPropertiesFile() {
        if (!(new File(rconfigPropertiesFile)).exists()) {
            return;
        }
        try {
            java.util.Properties configProp = new java.util.Properties();
            try (FileInputStream in = new FileInputStream(rconfigPropertiesFile)) {
                configProp.load(in);
            }
            RGlobal.setProperty("r.repository", getTFAProperty(configProp, "r.repository"), "STRING");
            RGlobal.setProperty("r.port", getTFAProperty(configProp, "r.port"), "INTEGER");
            RGlobal.setProperty("r.send.collections", getTFAProperty(configProp, "r.send.collections"), "BOOLEAN");
            RGlobal.setProperty("r.send.data.realtime", getTFAProperty(configProp, "r.send.data.realtime"), "BOOLEAN");
            RGlobal.setProperty("r.disk.quota.full", getTFAProperty(configProp, "r.disk.quota.full"), "BOOLEAN");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each line of rpatterns.json is added to the index as one entry. The indexer is created only
     * when the file exists, and it is closed in finally even after a read error.
     */
    private void indexRPatternsFile(String metadataDirectory) {
        BufferedReader reader = null;
        if (!(new File(rPatternsFile)).exists()) {
            return;
        }
        MetadataIndexer metadataIndexer = new MetadataIndexer(metadataDirectory.trim());
        try {
            String line = null;
            reader = new BufferedReader(new FileReader(rPatternsFile));
            while ((line = reader.readLine()) != null) {
                metadataIndexer.addToMetadataIndex(line);
                Output.printTrace("MetadataIndexer::Indexed:" + line, 3);
            }
        } catch (FileNotFoundException e) {
            Output.printTrace("File not found in indexRPatternsFile", 1);
        } catch (IOException e) {
            Output.printTrace("IO exception in indexRPatternsFile", 1);
        } finally {
            try {
                metadataIndexer.close();
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                Output.print("Properties : Exception in indexRPatternsFile while closing resources: " + e.getMessage());
            }
        }
    }

    public void setCRSHome(String home) {
        crsHome = home;
    }

    public String getCRSHome() {
        return crsHome;
    }

    public void setUsablePorts(List<Integer> ports) {
        usablePorts = ports;
    }

    public List<Integer> getUsablePorts() {
        return usablePorts;
    }

    /**
     * Reads one port per line, trimmed, into a local list and installs it only after the whole
     * file parsed. A blank or non-numeric line therefore aborts the read and leaves usablePorts as
     * it was.
     */
    private void setUsablePorts() {
        List<Integer> usablePorts = new ArrayList<Integer>();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(usablePortsFile));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                usablePorts.add(new Integer(Integer.valueOf(new Integer(line)).intValue()));
            }
            Output.printTrace("Setting usablePorts " + usablePorts, 3);
            setUsablePorts(usablePorts);
        } catch (Exception exception) {
            Output.print("Properties : Exception in setUsablePorts: " + exception.getMessage());
            exception.printStackTrace();
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                Output.print("Properties : Exception in setUsablePorts while closing resources: " + e.getMessage());
            }
        }
    }

    private static void writeUsablePortsToFile(List<Integer> ports) {
        // Replaces usableports.txt completely with one port per line; a write failure is only
        // printed.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(usablePortsFile))) {
            Output.print("Writing ports " + ports + " to usableports.txt");
            for (Integer port : ports) {
                writer.write(Integer.toString(port.intValue()) + "\n");
            }
        } catch (Exception e) {
            Output.print("Exception while writing usable ports : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A comma-separated list such as "9090, 9095" gives exactly those ports. A single value such
     * as "9090" expands to five consecutive ports, 9090 to 9094. Returns false if any piece fails
     * to parse; a string starting with a comma takes the single-port path and fails that way.
     */
    public static boolean updateUsablePorts(String ports) {
        boolean ret = false;
        List<Integer> usablePorts = new ArrayList<Integer>();
        Output.print("Updating TFA port to : " + ports);

        try {
            if (ports.indexOf(",") > 0) {
                String[] allPorts = ports.split(",");
                for (String s : allPorts) {
                    int port = Integer.parseInt(s.trim());
                    usablePorts.add(Integer.valueOf(port));
                }
            } else {
                int startPort = Integer.parseInt(ports);
                int endPort = startPort + 5;
                for (int i = startPort; i < endPort; i++) {
                    usablePorts.add(Integer.valueOf(i));
                }
            }
            writeUsablePortsToFile(usablePorts);
            ret = true;
        } catch (Exception ex) {
            Output.print("Exception while updating usable ports : " + ex.getMessage());
            ex.printStackTrace();
        }

        return ret;
    }

    public void writePortToFile(int port) {
        // Overwrites port.txt with only the port number and no newline, which is the form
        // getPortFromFile reads back.
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(portFile));
            Output.printTrace("Writing port : " + port + " to port.txt", 3);
            writer.write(Integer.toString(port));
            writer.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void writeNonRootPortToFile(int port) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(NonRootportFile));
            Output.printTrace("Writing port : " + port + " to NonRootport.txt", 3);
            writer.write(Integer.toString(port));
            writer.close();
            // After writing, the file's permissions are set to 755 through FileHelper.
            FileHelper.changePermission("755", NonRootportFile);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private String getPortFromFile() {
        // The last line of port.txt wins, trimmed. The result is null when the file is empty or
        // cannot be read.
        String port = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(portFile));
            String line;
            while ((line = reader.readLine()) != null) {
                port = line.trim();
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return port;
    }

    /**
     * Returns the first port in usablePorts that isPortAvailable can bind, in file order, or -1
     * when none can; usablePorts must already be loaded.
     */
    public int getAvailablePortToUse() {
        int portToUse = -1;
        for (int port : usablePorts) {
            boolean portAvailable = isPortAvailable(port);
            Output.printTrace("Checking if port " + port + " is available : " + portAvailable, 3);
            if (portAvailable) {
                portToUse = port;
                break;
            }
        }
        return portToUse;
    }

    /**
     * Loads usableports.txt, then reuses the port from port.txt if it can still be bound;
     * otherwise it picks the first free usable port and rewrites port.txt. The chosen port becomes
     * socketPort, and portmapping.txt and Global's port mapping are then brought in line with it.
     */
    private void readPortFile() {
        setUsablePorts();

        String port = null;
        boolean portChanged = false;
        if (new File(portFile).exists()) {
            port = getPortFromFile();
            if (!isPortAvailable(new Integer(port).intValue())) {
                portChanged = true;
                Output.print("Previously used port " + port + " is not available now. Getting a new available port ...");
                int tmp = getAvailablePortToUse();
                port = Integer.toString(tmp);
                Output.print("New available port to use : " + port);
                Output.printTrace("Updating port in port.txt...", 3);
                writePortToFile(tmp);
            }
        } else {
            Output.print("Getting available port to use from " + usablePorts);
            int tmp = getAvailablePortToUse();
            Output.print("Available port : " + tmp);
            Output.printTrace("port file does not exist, so creating one...", 3);
            writePortToFile(tmp);
            port = Integer.toString(tmp);
        }

        Output.printTrace("Setting port in Global : " + port, 3);
        setSocketPort(port);

        String hostname = new Host().getHostname().trim();
        Map<String, Integer> portMapping = new HashMap<String, Integer>();
        File portMappingFilePath = new File(portMappingFile);

        // In offline mode the mapping is rebuilt and written with only this host's entry whenever
        // the file is missing or empty or the host is not yet in the in-memory map.
        if (Global.offlineMode) {
            if (!portMappingFilePath.exists() || !portMapping.containsKey(hostname) || portMappingFilePath.length() == 0) {
                portMapping.put(hostname, new Integer(port));
                writePortMappingToFile(portMapping);
            } else {
                portMapping = createPortMappingFromFile();
                if (portChanged || (!portMapping.get(hostname).equals(new Integer(port)))) {
                    Output.printTrace("Updating port for localhost in portMapping...", 3);
                    portMapping.put(hostname, new Integer(port));
                    writePortMappingToFile(portMapping);
                }
            }
        } else {
            // Online, an existing mapping file is loaded and published first, so that
            // updatePortMapping can change it in place and tell peer hosts when this host's port
            // differs from the recorded one.
            if (!portMappingFilePath.exists() || portMappingFilePath.length() == 0) {
                portMapping.put(hostname, new Integer(port));
                writePortMappingToFile(portMapping);
            } else {
                portMapping = createPortMappingFromFile();
                Global.setPortMapping(portMapping);
                Output.printTrace("portChanged: " + portChanged, 3);
                if (portChanged || (!new Integer(port).equals(portMapping.get(hostname)))) {
                    Output.printTrace("Updating port for localhost in portMapping...", 3);
                    updatePortMapping(hostname, port);
                }
            }
        }
        // Global always ends up holding the map built or loaded here.
        Global.setPortMapping(portMapping);
    }

    /**
     * Each line has the form host:port; for example, "node1:5000" maps node1 to 5000. A malformed
     * line stops reading, but the entries parsed before it are kept and returned.
     */
    private static Map<String, Integer> createPortMappingFromFile() {
        Map<String, Integer> portMapping = new HashMap<String, Integer>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(portMappingFile));
            String line = "";
            while ((line = reader.readLine()) != null) {
                String values[] = line.split(":");
                portMapping.put(values[0].trim(), new Integer(values[1].trim()));
            }
        } catch (Exception e) {
            Output.print("Properties : Exception in createPortMappingFromFile: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                Output.print("Properties : Exception in createPortMappingFromFile while closing resources: " + e.getMessage());
            }
        }
        Output.printTrace("Created port mapping from file " + portMapping, 3);
        return portMapping;
    }

    /**
     * Rewrites the whole file in HashMap iteration order, one host:port per line; errors are only
     * printed.
     */
    public static void writePortMappingToFile(Map<String, Integer> portMapping) {
        Output.printTrace("Writing portMapping to file " + portMapping, 3);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(portMappingFile));
            Set<String> keys = portMapping.keySet();
            for (String key : keys) {
                writer.write(key + ":" + Integer.toString(portMapping.get(key).intValue()) + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != writer) {
                    writer.close();
                }
            } catch (IOException e) {
                Output.print("Properties : Exception in writePortMappingToFile while closing resources: " + e.getMessage());
            }
        }
    }

    /**
     * With no published mapping, it writes and publishes a new map holding just this entry.
     * Otherwise it updates the map in place and rewrites the file. When the updated host is the
     * local one, every other stored TFAHost is sent "<localhost>:updateportmapping:<host>:<port>"
     * over SSL, and each reply is read until a DONE line.
     */
    public static void updatePortMapping(String hostname, String port) {
        Map<String, Integer> portMapping = Global.getPortMapping();
        if (portMapping == null) {
            Map<String, Integer> newPortMapping = new HashMap<String, Integer>();
            newPortMapping.put(hostname, new Integer(port));
            writePortMappingToFile(newPortMapping);
            Global.setPortMapping(newPortMapping);
        } else {
            portMapping.put(hostname, new Integer(port));
            Output.printTrace("Writing portMapping to file " + portMapping, 3);
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(portMappingFile));
                Set<String> keys = portMapping.keySet();
                for (String key : keys) {
                    writer.write(key + ":" + Integer.toString(portMapping.get(key).intValue()) + "\n");
                }
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String localhost = new Host().getHostname().trim();
            // Only the local host's change is pushed to peers; a change for a remote host only
            // republishes the map in Global.
            if (hostname.equalsIgnoreCase(localhost)) {
                SSLSocket sSocket = null;
                BufferedReader reader = null;
                String host = null;

                EntityCursor<TFAHost> hostEntityCursor = null;

                String localTrustStore = trustStore;
                String localTrustStorePassword = trustStorePassword;

                PrimaryIndex<String, TFAHost> pIdx = DbManager.getInstance().getAllEntities(TFAHost.class);
                CursorConfig cc = new CursorConfig();
                // Uncommitted reads let the host scan run without waiting on locks held by
                // concurrent writers.
                cc.setReadUncommitted(true);
                String content = localhost + ":updateportmapping:" + hostname + ":" + port;
                try {
                    hostEntityCursor = pIdx.entities(null, cc);
                    Iterator<TFAHost> hostEntityiterator = hostEntityCursor.iterator();
                    while (hostEntityiterator.hasNext()) {
                        try {
                            host = (hostEntityiterator.next()).getHostname();
                            // The local host is skipped, since its own mapping was just written to
                            // disk.
                            if (host.equalsIgnoreCase(localhost)) {
                                continue;
                            }
                            Output.printTrace("Making Socket connection to :" + host, 3);
                            sSocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), localTrustStore, localTrustStorePassword);
                            if (sSocket != null) {
                                PrintWriter out = new PrintWriter(sSocket.getOutputStream(), true);
                                out.println(content);
                                reader = new BufferedReader(new InputStreamReader(sSocket.getInputStream()));
                                String recString = "";
                                while ((recString = reader.readLine()) != null) {
                                    if (recString.equals("DONE")) {
                                        break;
                                    }
                                }
                                reader.close();
                                reader = null;
                                if (!sSocket.isClosed()) {
                                    sSocket.close();
                                }
                            } else {
                                Output.printTrace("Could not update portmapping in " + host, 1);
                            }
                        } catch (Exception e) {
                            Output.printTrace("Could not update portmapping in " + host + " -" + e.getMessage(), 1);
                        } finally {
                            if (null != reader) {
                                reader.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    Output.printTrace("Could not update portmapping in " + host + " -" + e.getMessage(), 1);
                } finally {
                    if (hostEntityCursor != null)
                        hostEntityCursor.close();
                }
            } else {
                Global.setPortMapping(portMapping);
            }
        }
    }

    /**
     * Binds a ServerSocket on the port across all local addresses and closes it at once. Any bind
     * failure, such as the port being in use or not permitted, counts as unavailable. Port 0 binds
     * an ephemeral port and so reports available.
     */
    public static boolean isPortAvailable(int port) {
        boolean isAvailable = false;
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(port);
            socket.setReuseAddress(true);
            isAvailable = true;
        } catch (Exception e) {
            Output.printTrace("Port " + port + " : " + e.getMessage(), 3);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isAvailable;
    }

    /**
     * Stores the name=value lines of tfaPropertiesFile as metadata on the Cluster entity, creating
     * it if needed. Lines with '%' are skipped, as are CLUSTER_NAME and any key containing
     * DIAGDEST. Repeated RDBMS_ORACLE_HOME values build a list. Keys like INSTANCE_NAME.db1 add
     * "db1" to a "database" list. For other keys only the text between the first and second '=' is
     * kept, so "A=b=c" stores "b".
     */
    private void setClusterMetadata() {
        String clusterName = getClusterName();

        if (clusterName == null) {
            Output.print("Could not determine clusterName. Cannot set cluster metadata");
            return;
        }

        ClusterDA clusterDA = new ClusterDA();
        Cluster cluster = clusterDA.pIdx.get(clusterName);

        if (cluster == null) {
            cluster = new Cluster(clusterName);
        }

        Map<String, Object> metadata = new HashMap<String, Object>();
        Output.printTrace("Reading cluster metadata from " + tfaPropertiesFile, 3);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(tfaPropertiesFile));
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (line.contains("%")) {
                    continue;
                }
                String[] nameValue = line.split("=");
                String name = null;
                if (nameValue.length >= 1) {
                    name = (nameValue[0].trim());
                }
                String value = "";
                if (nameValue.length > 1) {
                    value = (nameValue[1].trim());
                }
                if (name != null && (!name.equalsIgnoreCase("CLUSTER_NAME") && !name.contains("DIAGDEST"))) {
                    if (name.equalsIgnoreCase("RDBMS_ORACLE_HOME")) { //multiple homes can be there
                        List<String> rdbmshomes = new ArrayList<String>();
                        if (metadata.containsKey(name)) {
                            rdbmshomes = (List) metadata.get(name);
                        }
                        rdbmshomes.add(value);
                        metadata.put(name, rdbmshomes);
                    } else if (name.contains("INSTANCE_NAME")) { //multiple databases can be there
                        List<String> dbNames = new ArrayList<String>();
                        if (metadata.containsKey("database")) {
                            dbNames = (List) metadata.get("database");
                        }
                        String[] tmpDbName = name.split("\\.");
                        dbNames.add(tmpDbName[1].trim());
                        metadata.put("database", dbNames);
                    } else {
                        metadata.put(name, value);
                    }
                }
            }
            cluster.setClusterMetadata(metadata);
            Output.printTrace("Storing cluster entity...", 3);
            cluster.store();
            Output.printTrace("Metadata from cluster : ", 3);
            for (String m : cluster.getClusterMetadata().keySet()) {
                Output.printTrace((m + " : " + cluster.getClusterMetadata().get(m)), 3);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                Output.print("Properties : Exception in setClusterMetadata while closing resources: " + e.getMessage());
            }
        }
    }

    /**
     * @param cName the clusterName
     */
    public static void setClusterName(String cName) {
        clusterName = cName;
    }

    /**
     * @return the clusterName
     */
    public static String getClusterName() {
        return clusterName;
    }

    /**
     * Resolution order is the cached RGlobal.c_name, then the last output line of
     * crsHome/bin/cemutlo -n, then the CLUSTER_NAME from the setup file, and finally this host's
     * name. The result is cached back in RGlobal.c_name, so later calls skip the command.
     */
    public static String getCName() {
        String clusterName = null;
        if (null != RGlobal.c_name) {
            clusterName = RGlobal.c_name;
        }
        if (null == clusterName) { //check cemutlo
            Output.printTrace("Properties: CRS Home - " + crsHome, 3);
            if (null != crsHome && !crsHome.isEmpty()) {
                String cemutloCommand = crsHome.trim() + File.separator + "bin" + File.separator + "cemutlo -n";
                String line;
                BufferedReader reader = null;
                try {
                    Process p = Runtime.getRuntime().exec(cemutloCommand);
                    reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        Output.printTrace("Properties: cemutlo output - " + line, 3);
                        clusterName = line.trim();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Output.printTrace("Properties: Excpetion while getting cluster name ", 1);
                } finally {
                    try {
                        if (null != reader) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (null == clusterName) {
            clusterName = getClusterName();
        }
        if (null == clusterName) {
            clusterName = new Host().getHostname().trim();
        }
        Output.printTrace("Properties: Cluster Name - " + clusterName, 3);
        RGlobal.c_name = clusterName;
        return clusterName;
    }

    /**
     * @param cClass the clusterClass
     */
    public static void setClusterClass(String cClass) {
        clusterClass = cClass;
    }

    /**
     * @return the clusterClass
     */
    public static String getClusterClass() {
        return clusterClass;
    }

    public static void setAutoPatchingEnabled(boolean autoPatchingEnabled) {
        Properties.autoPatchingEnabled = autoPatchingEnabled;
    }

    public static boolean isAutoPatchingEnabled() {
        return autoPatchingEnabled;
    }

    public static void setOracleBase(String oraBase) {
        oracleBase = oraBase;
    }

    public static String getOracleBase() {
        return oracleBase;
    }

    public static void setKeystoresUpdated(boolean keystoresUpdated) {
        Properties.keystoresUpdated = keystoresUpdated;
    }

    public static boolean isKeystoresUpdated() {
        return keystoresUpdated;
    }

    public static boolean isWindows() {
        return (platform.indexOf("windows") >= 0);
    }

    public static boolean isSolaris() {
        return (platform.indexOf("sunos") >= 0);
    }

    public static boolean isAIX() {
        return (platform.indexOf("aix") >= 0);
    }

    public static boolean isHPUX() {
        return (platform.indexOf("hp-ux") >= 0);
    }

    public static boolean isLinux() {
        return (platform.indexOf("linux") >= 0);
    }

    public static boolean isZlinux() {
        return (System.getProperty("os.arch").toLowerCase().indexOf("s390") >= 0);
    }

    public void setWalletPassword(String pass) {
        walletPass = pass;
    }

    public String getWalletPass() {
        return walletPass;
    }

    public String getNodeType() {
        return nodeType;
    }

    public static String getInstallType() {
        return installType;
    }

    /**
     * Returns the first usable port that can be bound and differs from the current listener port,
     * or -1 when none qualifies; a null socketPort means no port is excluded.
     */
    public int getPrivatePort() {
        int portToUse = -1;
        int currentPort = -1;
        if (getSocketPort() != null) {
            currentPort = new Integer(getSocketPort()).intValue();
        }
        for (int port : getUsablePorts()) {
            if (isPortAvailable(port) && (port != currentPort)) {
                portToUse = port;
                break;
            }
        }
        return portToUse;
    }

    /**
     * Checks only whether one fixed cell network configuration file exists.
     */
    public static boolean isExadata() {
        File cellIpFile = new File("/etc/oracle/cell/network-config/cellip.ora");
        return cellIpFile.exists();
    }

    /**
     * Checks for cellnames.txt under internalDir.
     */
    public static boolean isExadataConfigured() {
        File cellNamesFile = new File(internalDir + File.separator + "cellnames.txt");
        return cellNamesFile.exists();
    }

    /**
     * Treats exit status 0 of the reg query on that hive as administrator rights; a failure to run
     * the command gives false.
     */
    public static boolean isWindowsAdminUser() {
        boolean isAdmin = false;
        try {
            Process exec = Runtime.getRuntime().exec("reg query \"HKU\\S-1-5-19\"");
            exec.waitFor();
            if (0 == exec.exitValue()) {
                isAdmin = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAdmin;
    }

    public static String getUserName() {
        String userName = System.getProperty("user.name");
        if (isWindows()) {
            if (isWindowsAdminUser()) {
                userName = "root";
            } else {
                String domain = System.getenv("USERDOMAIN");
                if (null != domain && !"".equalsIgnoreCase(domain)) {
                    userName = domain + "\\" + userName;
                }
            }
        }
        return userName;
    }

    /**
     * Sends "<localhost>:printtfahome" and joins all reply lines up to DONE or FAIL without
     * separators. Returns an empty string for the local host or on an I/O error, and "CONNECTION
     * REFUSED" when no socket could be opened.
     */
    public String getRemoteTFAHome(String host) {
        String tfahome = "";
        SSLSocket sSocket = null;
        BufferedReader reader = null;
        String localTrustStore = trustStore;
        String localTrustStorePassword = trustStorePassword;

        String localhost = new Host().getHostname().trim();
        String content = localhost + ":printtfahome";
        try {
            if (host.equalsIgnoreCase(localhost)) {
                Output.printTrace("tfahome: " + tfahome, 3);
                return tfahome;
            }
            Output.printTrace("Making Socket connection to :" + host, 3);
            sSocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), localTrustStore, localTrustStorePassword);

            if (sSocket != null) {
                PrintWriter out = new PrintWriter(sSocket.getOutputStream(), true);
                out.println(content);
                reader = new BufferedReader(new InputStreamReader(sSocket.getInputStream()));
                String recString = "";
                while ((recString = reader.readLine()) != null) {
                    if (recString.equals("DONE") || recString.equals("FAIL")) {
                        break;
                    }
                    tfahome += recString;
                }
                if (!sSocket.isClosed()) {
                    sSocket.close();
                }
            } else {
                Output.print("Connection refused by " + host);
                return "CONNECTION REFUSED";
            }
        } catch (UnknownHostException e) {
            Output.print("Unknown host: " + host);
        } catch (IOException e) {
            Output.print("MessageHandler : IOException while getTFAHome");
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                Output.print("Properties : Exception in getRemoteTFAHome while closing resources: " + e.getMessage());
            }
        }
        Output.printTrace("tfahome: " + tfahome, 3);
        return tfahome;
    }

    public static String getEscapedUserName(String username) {
        String finalUser = username;
        if (null != finalUser) {
            if (finalUser.contains("\\")) {
                finalUser = finalUser.replace("\\", "__");
            }
        }
        return finalUser;
    }

    /**
     * Sends "<host>:checkversion:" and takes the version from a "TFA Version : " reply line,
     * stopping at DONE or at the not-yet-secured message. The starting value is returned unchanged
     * for the local host, a refused connection or an I/O error.
     */
    public static String getRemoteTFAVersion(String host) {
        SSLSocket sSocket = null;
        String localhost = new Host().getHostname().trim();
        String localTrustStore = trustStore;
        String localTrustStorePassword = trustStorePassword;
        BufferedReader reader = null;
        String version = "12.2.0.1.0";
        try {
            String command = host + ":checkversion:";
            Output.printTrace("getRemoteTFAVersion : Request Command : " + command, 3);
            if (host.equals(localhost)) {
                Output.printTrace("getRemoteTFAVersion : TFA Version : " + version, 3);
                return version;
            }
            Output.printTrace("Making Socket connection to :" + host, 3);
            sSocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), localTrustStore, localTrustStorePassword);
            if (sSocket != null) {
                PrintWriter out = new PrintWriter(sSocket.getOutputStream(), true);
                out.println(command);
                reader = new BufferedReader(new InputStreamReader(sSocket.getInputStream()));
                String recString = "";
                while ((recString = reader.readLine()) != null) {
                    Output.printTrace("getRemoteTFAVersion: From " + host + " : " + recString, 3);
                    if (recString.startsWith("TFA Version : ")) {
                        version = recString.replaceAll("TFA Version : ", "");
                    } else if (recString.equals("DONE") || recString.equals("TFA is not yet secured to run all commands")) {
                        break;
                    }
                }
                if (!sSocket.isClosed()) {
                    sSocket.close();
                }
            } else {
                Output.print("Connection refused! " + host);
                return version;
            }
        } catch (UnknownHostException e) {
            Output.printTrace("Unknown Host : " + host, 1);
        } catch (IOException e) {
            Output.printTrace("Unable to communicate with Host : " + host, 1);
            Output.print("IOException in getRemoteTFAVersion");
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                Output.print("Properties : Exception in getRemoteTFAVersion while closing resources: " + e.getMessage());
            }
        }
        Output.printTrace("getRemoteTFAVersion : TFA Version : " + version, 3);
        return version;
    }

    /**
     * Trims the value and treats it as set by mistake if it contains ';', '<', '>', '&' or '|'.
     * Such a value is logged, unless the key contains "password". It is then replaced by the
     * default in DefaultValues.configPropertiesDefaults, or returned as-is when no default exists
     * for the key. An absent key returns null.
     */
    public static String getTFAProperty(java.util.Properties prop, String propKey) {
        String propValue = prop.getProperty(propKey);
        Boolean setByMistake = false;
        if (propValue != null) {
            propValue = propValue.trim();
            if (propValue.contains(";") || propValue.contains("<") || propValue.contains(">") || propValue.contains("&") || propValue.contains(">>") || propValue.contains("|")) {
                setByMistake = true;
                if (!propKey.contains("password")) {
                    Output.print("Unsecure Config Property [ " + "key : " + propKey + " value : " + propValue + " ]");
                }
            }
        }
        if (setByMistake && DefaultValues.configPropertiesDefaults.containsKey(propKey)) { //return dafault
            propValue = DefaultValues.configPropertiesDefaults.get(propKey);
        }
        return propValue;
    }

    /**
     * Returns only the last line of the file, trimmed, or an empty string when the file is empty
     * or cannot be read.
     */
    public static String getFileContents(String path) {
        String contents = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                contents = line.trim();
            }
        } catch (Exception e) {
            Output.print("Exception while reading data in getFileContents : " + e.getMessage());
            e.printStackTrace();
        }
        return contents;
    }

    /**
     * Overwrites the file with data and no trailing newline; returns false when opening or writing
     * fails.
     */
    public static boolean writeDataToFile(String data, String file) {
        boolean isWritten = false;
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            Output.printTrace("Writing " + data + " to " + file, 4);
            writer.write(data);
            isWritten = true;
        } catch (Exception e) {
            Output.print("Exception while writing data in writeStringToFile : " + e.getMessage());
            e.printStackTrace();
        }
        return isWritten;
    }

    /**
     * A .bkp copy of either build file is preferred over the plain file. If neither exists, the
     * field keeps its previous value, which starts as an empty string.
     */
    public static void setTFABuild() {
        String buildIdFile = internalDir + File.separator + ".buildid";
        if (new File(buildIdFile + ".bkp").exists()) {
            buildId = getFileContents(buildIdFile + ".bkp");
        } else if (new File(buildIdFile).exists()) {
            buildId = getFileContents(buildIdFile);
        }

        String buildVersionFile = internalDir + File.separator + ".buildversion";
        if (new File(buildVersionFile + ".bkp").exists()) {
            buildVersion = getFileContents(buildVersionFile + ".bkp");
        } else if (new File(buildVersionFile).exists()) {
            buildVersion = getFileContents(buildVersionFile);
        }
    }

    /**
     * When a .bkp copy exists, the loaded value is written to the plain file before the copy is
     * deleted, so the next setTFABuild still finds the same value.
     */
    public static void removeBuildFiles() {
        String buildIdFile = internalDir + File.separator + ".buildid";
        if (new File(buildIdFile + ".bkp").exists()) {
            writeDataToFile(buildId, buildIdFile);
            if (!new File(buildIdFile + ".bkp").delete()) {
                Output.printTrace("Failed to remove .buildid.bkp file", 1);
            }
        }
        String buildVersionFile = internalDir + File.separator + ".buildversion";
        if (new File(buildVersionFile + ".bkp").exists()) {
            writeDataToFile(buildVersion, buildVersionFile);
            if (!new File(buildVersionFile + ".bkp").delete()) {
                Output.printTrace("Failed to remove .buildversion.bkp file", 1);
            }
        }
    }

    public static boolean moveFile(String src, String dest) {
        boolean status = false;
        try {
            // An existing destination is replaced; any failure is printed and reported as false.
            Files.move(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
            status = true;
        } catch (Exception ex) {
            Output.print("Exception while moving file : " + src);
            ex.printStackTrace();
        }
        return status;
    }

    public static String getTFABuildID() {
        // Plain concatenation with no separator, so empty parts simply drop out.
        return buildVersion + buildId;
    }

    public static String getPerlPath() {
        // Uses the resolved perlexe when that path exists on disk. The bare "perl" default is not
        // a file path, so in that case the result is /usr/bin/perl.
        String perlPath;
        if (new File(Properties.perlexe).exists()) {
            perlPath = Properties.perlexe;
        } else {
            perlPath = File.separator + "usr" + File.separator + "bin" + File.separator + "perl";
        }
        return perlPath;
    }

    /**
     * Closes the database connections and then creates the .initRestartTFA marker in internalDir.
     * Files.createFile fails if the marker already exists, and that failure is only printed.
     */
    public static void restartTFA() throws IOException {
        try {
            DbManager.getInstance().closeConnections();
            Files.createFile(Paths.get(Properties.internalDir + File.separator + ".initRestartTFA"));
        }
        catch (Exception e) {
            Output.print("Exception while creating .initRestartTFA in restartTFA()");
            e.printStackTrace();
        }
    }
}
