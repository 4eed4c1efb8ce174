/*
 * Keeps one shared record of where collected diagnostics are stored, how large that directory may
 * grow and how large it is now. The record is backed by a Repository entity in a Berkeley DB JE
 * store and is also written to config.properties. The first getInstance call runs setup, which
 * loads the stored record or, when none is loaded, picks a default directory and size cap and
 * stores them. Later callers re-measure the directory through updateCurrentSize, move it with
 * changeRepository, or poll checkRepositoryIsOpen, which starts purge tasks and stops or restarts
 * the real-time scanner and periodic checker as free space changes. The sizes, isOpen and
 * lastModified are instance fields shared by all these methods.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.RepositoryDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.Repository;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.PurgeTFALogs;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.Utilities;

public class RepositoryManager {

	/**
	 * Starts true and is recomputed only by changeRepository and checkRepositoryIsOpen; setup
	 * measures the size but never changes this flag.
	 */
	private boolean isOpen = true;
	private String directory;
	/**
	 * Byte total from the last successful updateCurrentSize; the megabyte field is derived from it
	 * in the same call.
	 */
	private long currentSizeBytes;
	private long currentSizeMegabytes;
	private long maxSizeMegabytes;
	/**
	 * Directory timestamp seen by the previous checkRepositoryIsOpen pass. It starts at 0, which
	 * is also what File.lastModified returns for a missing path, so a missing directory with no
	 * other change takes the skip branch.
	 */
	private long lastModified;
	public static RepositoryManager instance;

	/**
	 * Lazily creates the single instance on first call. setup prints its failures instead of
	 * throwing them, so a caller may get an instance whose directory is still null.
	 */
	public static RepositoryManager getInstance() {
		if (instance == null) {
			instance = new RepositoryManager();
		}
		return instance;
	}

	private RepositoryManager() {
		try {
			setup();
		} catch (Exception e) {
			Output.print("RepositoryManager: Exception while configuring repository");
			e.printStackTrace();
		}
	}

	/**
	 * Looks the entity up by its primary key, the directory path. It reflects the stored record
	 * rather than these fields, and returns null when no record has that key.
	 */
	public Repository getRepository() {
		return new RepositoryDA().pIdx.get(directory);
	}

	public String getDirectory() {
		return directory;
	}

	public long getCurrentSizeBytes() {
		return currentSizeBytes;
	}

	public long getCurrentSizeMegabytes() {
		return currentSizeMegabytes;
	}

	public long getMaxSizeMegabytes() {
		return maxSizeMegabytes;
	}

	/**
	 * Chooses the directory and size cap at start-up. The stored record is read only when no
	 * .migration marker exists in the internal directory. With a marker present, a fresh default
	 * is built and the marker is deleted once the rest has run, so the next start reads the stored
	 * record.
	 */
	private void setup() {

		try {
			// Default cap in megabytes for most node types; the two Dom0 node types get 1024
			// instead.
			long alternateRepoMaxSize = 10240;

			File migrationFile = new File(Properties.internalDir + File.separator + ".migration");
			if (!migrationFile.exists()) {
				// Uses a read-uncommitted cursor. If several records exist, the loop keeps the
				// last one, and the cursor is closed before moving on.
				CursorConfig cc = new CursorConfig();
				cc.setReadUncommitted(true);
				EntityCursor<Repository> ec = DbManager.getInstance().getAllEntities(Repository.class).entities(null,
						cc);
				Iterator<Repository> i = ec.iterator();

				while (i.hasNext()) {
					Repository repository = i.next();
					directory = repository.getDirectory();
					maxSizeMegabytes = repository.getMaxSizeMegabytes();
					LogFile.writeLog("Repository already configured to " + repository.getDirectory());
				}

				ec.close();
			}

			if (directory == null) {
				Output.print("Configuring Repository and setting it to default values...");

				createRepository();

				long defaultMaxSize = alternateRepoMaxSize;

				if (Properties.nodeType.equals("ODADom0") || Properties.nodeType.equals("ExadataDom0")) {
					defaultMaxSize = 1024;
				}

				long ffs = freeSpace(directory);
				if (new File(directory).exists()) {
					// freeSpace returns kilobytes, so dividing by 1024 gives megabytes and halving
					// gives half the usable space. For example, 8 GB usable is 8388608 KB, or 8192
					// MB, halved to 4096; that is below 10240 and becomes the cap. With 40 GB
					// usable the half is 20480, so 10240 stays.
					long halfofffs = Math.round((ffs / 1024) / 2);

					Output.printTrace("50% available space in repository " + halfofffs + " MB",
							3);

					if (halfofffs < defaultMaxSize) {
						Output.printTrace("Updating the max repo size to " + halfofffs + "MB",
								3);
						Output.printTrace("Setting the default max repository size to " + halfofffs + "MB",
								3);
						defaultMaxSize = halfofffs;
					}
				} else {
					// When the directory could not be created, the cap stays at the unadjusted
					// default.
					Output.print("RepositoryManager: Unable to determine free space in " + directory);
				}

				maxSizeMegabytes = defaultMaxSize;

				Repository repository = new Repository(directory, defaultMaxSize);
				new RepositoryDA().pIdx.put(repository);

			}

			// The open result is ignored here and only the size fields are refreshed; the
			// directory is written back to config.properties on every start-up.
			updateCurrentSize();

			LogFile.writeLog("RepositoryManager : Updating repository in config.properties to " + directory);
			Utilities.updateConfigPropertiesFile("repository", directory);

			if (migrationFile.exists()) {
				boolean status = migrationFile.delete();
				LogFile.writeLog("RepositoryManager : Removing .migration, Status : " + status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the default directory from the install and node type and creates it. It sets only the
	 * directory field and does not store a record. GI and DB installs use tfa/repository under the
	 * Oracle Base when one is known.
	 */
	private void createRepository() {

		// Check whether this system is having GI and its Oracle Base
		if ((Properties.installType.equals("GI")) || (Properties.installType.equals("DB"))) {
			if (Properties.getOracleBase() != null) {
				Output.printTrace("Oracle base is not null " + Properties.getOracleBase(),
						3);
				directory = Properties.getOracleBase() + File.separator + "tfa" + File.separator + "repository";

				// create TFA Dir in the Oracle Base Directory
				File tfaDir = new File(Properties.getOracleBase() + File.separator + "tfa");

				if (tfaDir.exists() && tfaDir.isDirectory()) {
					Output.printTrace("Directory " + tfaDir.getAbsolutePath() + " already exists",
							3);
				} else {
					// mkdir creates only this last level; the repository below it is created by
					// the mkdirs call at the end.
					boolean status = tfaDir.mkdir();
					Output.printTrace("Created : " + tfaDir.getAbsolutePath() + ", isCreated : " + status,
							3);
				}
			} else {
				// Without an Oracle Base, use the directory two levels above tfa_home as repository parent.
				int secondLevelIndex = Properties.tfaHome.lastIndexOf(File.separator);
				// For example, a TFA home of /u01/app/tfa/node1/tfa_home is cut to
				// /u01/app/tfa/node1, then to /u01/app/tfa, giving /u01/app/tfa/repository.
				String chkDir = Properties.tfaHome.substring(0, secondLevelIndex);
				secondLevelIndex = chkDir.lastIndexOf(File.separator);
				String parentTfaHome = Properties.tfaHome.substring(0, secondLevelIndex);
				directory = parentTfaHome + File.separator + "repository";
			}
			LogFile.writeLog("Default TFA Repository for GI Install : " + directory);
		} else if ((Properties.nodeType.equals("ODA")) || (Properties.nodeType.equals("ODADom0"))
				|| (Properties.nodeType.equals("ODAVMGuest"))) {
			directory = Properties.tfaHome + File.separator + "repository";
		} else if ((Properties.nodeType.equals("FMW")) || (Properties.nodeType.equals("JCS"))
				|| (Properties.nodeType.equals("SI")) || (Properties.nodeType.equals("ADE_ND"))) {
			directory = Properties.tfaBase + File.separator + "repository";

		} else {
			// When the TFA home path contains this host's name, the repository goes two levels
			// above the TFA home, as in the no-base case; otherwise it sits inside the TFA home.
			if (Properties.tfaHome.contains((new Host().getHostname().trim()))) {
				String parentDir = Properties.tfaHome
						.substring(0, Properties.tfaHome.lastIndexOf(File.separator));
				parentDir = parentDir.substring(0, parentDir.lastIndexOf(File.separator));
				directory = parentDir + File.separator + "repository";
			} else {
				directory = Properties.tfaHome + File.separator + "repository";
			}
		}

		// Create the default repository directory if not existing.
		File f = new File(directory);
		// An existing directory is reused. The mkdirs result is only logged, so a failed creation
		// leaves directory pointing at a missing path, which setup then reports.
		if (f.exists() && f.isDirectory()) {
			LogFile.writeLog("Directory " + f.getAbsolutePath() + " already exists");
		} else {
			boolean status = f.mkdirs();
			LogFile.writeLog("Creating " + f.getAbsolutePath() + ", isCreated : " + status);
		}

		LogFile.writeLog("Default TFA Repository Location : " + directory);
	}

	/**
	 * Moves the stored record to a new path and cap in one JE transaction. Because the directory
	 * is the primary key, the put writes a record under the new path, and the old key is then
	 * deleted when the paths differ ignoring case. Any failure, including a null record from
	 * getRepository, is caught and leaves the fields as they were.
	 */
	public void changeRepository(String directory, long maxSizeMegabytes) {
		try {
			// Update new repository
			Repository r = getRepository();

			Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			try {

				Output.printTrace("RepositoryManager: Trying to update repository in changeRepository...", 3);

				r.setDirectory(directory);
				r.setMaxSizeMegabytes(maxSizeMegabytes);
				new RepositoryDA().pIdx.put(txn, r);

				// deleting old repository
				if (!(this.directory.equalsIgnoreCase(directory))) {
					boolean status = new RepositoryDA().pIdx.delete(txn, this.directory);
					Output.printTrace("RepositoryManager: Trying to remove old repository in changeRepository: " + status, 3);
				}

				// The in-memory fields change only after the commit succeeds.
				txn.commit();
				txn = null;
				this.directory = r.getDirectory();
				this.maxSizeMegabytes = r.getMaxSizeMegabytes();

				Output.printTrace("RepositoryManager: Updated Repository to " + this.directory + " and Size to " + maxSizeMegabytes, 3);
				// isOpen is recomputed against the new directory and cap, so moving to a full or
				// missing location closes the repository at once.
				isOpen = updateCurrentSize();
				LogFile.writeLog("RepositoryManager: Updated Repository to " + this.directory + " and isOpen is " + isOpen);

				// Update the config.properties file
				Utilities.updateConfigPropertiesFile("repository", this.directory);
			} catch (LockConflictException lce) {
				Output.printTrace("RepositoryManager: Lock Conflict Exception in changeRepository : " + lce.getMessage(), 1);
				lce.printStackTrace();
			} catch (Exception ex) {
				Output.printTrace("RepositoryManager: Exception in changeRepository : " + ex.getMessage(), 1);
				ex.printStackTrace();
			} finally {
				// txn is null once committed, so only a failed change is aborted
				try {
					if (txn != null) {
						txn.abort();
						txn = null;
					}
				} catch (DatabaseException de) {
					Output.printTrace("RepositoryManager: Transaction abort failed in changeRepository : " + de.getMessage(), 1);
					de.printStackTrace();
				}
			}
		} catch (Exception e) {
			Output.printTrace("RepositoryManager: Exception in changeRepository : " + e.getMessage(), 1);
			e.printStackTrace();
		}
	}

	/**
	 * Writes one line of six '!'-separated fields: directory, cap in MB, size in MB, size in
	 * bytes, status text and host name. Sizes come from the last measurement and are not
	 * re-measured here. When the repository is not open, the reason is chosen by the checks below
	 * in order, and later checks run only if earlier ones left the status empty.
	 */
	public void printRepository(PrintWriter out) {
		try {
			String repostatus = "";
			Host h = new Host();
			String host = h.getHostname().trim();
			RepositoryManager rp = getInstance();
			if (rp.isRepositoryOpen()) {
				repostatus = "OPEN";
			} else {
				long freeRepoSizeMegabytes = freeSpace(directory);
				// freeSpace is in kilobytes, so this is megabytes and the 1024 limit below means
				// one gigabyte.
				long fspMegabytes = (freeRepoSizeMegabytes / 1024);
				if (!new File(directory).exists()) {
					repostatus = "REPOSITORY NOT FOUND";
				} else if (fspMegabytes <= 1024) {
					repostatus = "CLOSED - FILESYSTEM SPACE LOW ( Less than 1 GB )";
				} else {
					if (currentSizeMegabytes >= maxSizeMegabytes) {
						repostatus = "FULL AND CLOSED";
					}
				}

				if (repostatus.length() == 0) {
					// Check the space in TFA Home and Oracle base
					if (freeSpace(Properties.tfaHome) < 102400) {
						repostatus = "CLOSED - FILESYSTEM SPACE LOW IN TFA_HOME " + Properties.tfaHome
								+ " ( < 100 MB )";
					}

					if ((Properties.installType.equalsIgnoreCase("GI"))
							|| (Properties.installType.equalsIgnoreCase("DB"))) {
						if (freeSpace(Properties.oracleBase) < 102400) {
							repostatus = "CLOSED - FILESYSTEM SPACE LOW IN ORACLE_BASE "
									+ Properties.oracleBase + " ( < 100 MB )";
						}
					}
				}

				if (repostatus.length() == 0) {
					if (isOpen) {
						repostatus = "OPEN";
					} else {
						repostatus = "CLOSED - UNKNOWN";
					}
				}

			}
			out.println(directory + "!" + maxSizeMegabytes + "!" + currentSizeMegabytes + "!" + currentSizeBytes
					+ "!" + repostatus + "!" + host);
		} catch (Exception e) {
			Output.printTrace("RepositoryManager: Exception in printRepository : " + e.getMessage(), 1);
			e.printStackTrace();
		}
	}

	public boolean isRepositoryOpen() {
		return isOpen;
	}

	/**
	 * Periodic re-evaluation. The size is always re-measured, but the space and thread handling
	 * below runs only when the directory timestamp changed since the last pass or the repository
	 * is within its limits. Otherwise the previous isOpen is returned unchanged.
	 */
	public boolean checkRepositoryIsOpen() {
		try {
			
			long repoDirLastModified = new File(directory).lastModified();
			Output.printTrace("Repository Manager Last Modifiied : " + lastModified, 3);
			Output.printTrace("Repository Directory Last Modifiied : " + repoDirLastModified, 3);
			boolean repoDirOpenStatus = updateCurrentSize();

			if ((lastModified != repoDirLastModified) || repoDirOpenStatus) {
				if (repoDirOpenStatus)
					isOpen = repoDirOpenStatus;
				else {
					// When the repository is over its cap or short of space, the purge tasks are
					// started and given two seconds before the size is measured again. Whether it
					// reopens depends on how much they removed by then.
					PurgeTFACollections ptc = new PurgeTFACollections();
					ptc.start();

					PurgeTFALogs ptfal = new PurgeTFALogs();
					ptfal.start();
					Thread.sleep(2000);
					isOpen = updateCurrentSize();
				}
				// Recorded after purging, so changes the purge made in those two seconds do not by
				// themselves trigger another pass.
				lastModified = new File(directory).lastModified();

				Output.printTrace("RepositoryManager: Directory: " + directory + ", Size: " 
							+ currentSizeMegabytes + " MB, Status: " + isOpen, 3);

				if (isOpen) {

					long freeRepoSizeMegabytes;

					// For GI and DB installs the Oracle Base is monitored
					// instead of TFA_HOME, as it also holds the Oracle Home
					// and running out of space there can affect GI processes.
					String monitorDir = Properties.tfaHome;
					if ((Properties.installType.equalsIgnoreCase("GI")) || (Properties.installType.equalsIgnoreCase("DB"))) {
						monitorDir = Properties.oracleBase;
					}
					freeRepoSizeMegabytes = freeSpace(monitorDir);

					// freeSpace already returns kilobytes, so this value and the limit are both in
					// KB. For example, a minimum of 500 from Global becomes 512000 KB.
					long freeRepoSizeKilobytes = freeRepoSizeMegabytes;
					long minRepoSizeForRTscanKilobytes = (Global.getMinSpaceForRTScan()) * 1024;
					Output.printTrace("RepositoryChecker : Directory to Monitor for RT Scan : " + monitorDir, 3);
					Output.printTrace("RepositoryChecker : Free Space : " + freeRepoSizeKilobytes + " KB "
						+ "Min Space For RTScan : " + minRepoSizeForRTscanKilobytes + " KB", 3);

					// Free Size is less than MinSpace required for RT Scan
					if (freeRepoSizeKilobytes < minRepoSizeForRTscanKilobytes) {
						isOpen = false;
						TFAScanningMainRT rtThread = Global.getRtScanThread();

						if (rtThread != null && rtThread.isAlive()) {
							LogFile.writeLog("RepositoryChecker: Stopping the Scanner "
							+ "as available disk space in " + monitorDir + " is less than " + minRepoSizeForRTscanKilobytes + " MB.");

							rtThread.stopRTScanner();

							Global.forceStopRTScanner = true;
						}

						// Stop Periodic Checker and other Rediscovery threads
						if (Global.getPeriodicCheckerThread() != null) {
							LogFile.writeLog("RepositoryChecker : Stopping Periodic Checker and Rediscovery Thread due to lack of space");
							Global.getPeriodicCheckerThread().stopPeriodicChecker();
							Global.setPeriodicCheckerThread(null);
						}
					} else {

						// Checking whether we need to enable back the RT Scan
						if (Global.forceStopRTScanner) {
							TFAScanningMainRT rtThread = Global.getRtScanThread();
							if (!Global.rtScanRunning || !rtThread.isAlive()) {
								LogFile.writeLog("RepositoryChecker: Scanner is not running. "
										+ "Restarting Scanner as available space in " + monitorDir + " is : "
										+ (freeRepoSizeKilobytes / 1024) + " MB");

								String host = new Host().getHostname().trim();
								Action startRTScan = new Action("startrtscan", host, "RepositoryChecker", "");
								startRTScan.store();
							}
							Global.forceStopRTScanner = false;
						}

						// Restart Periodic Checker and other rediscovery thread
						if (Global.getPeriodicCheckerThread() == null) {
							LogFile.writeLog("RepositoryChecker : Restarting Periodic Checker and Rediscovery Thread");
							PeriodicChecker pchk = new PeriodicChecker();
							pchk.start();
							Global.setPeriodicCheckerThread(pchk);
						}
					}
				}
			} else {
				Output.printTrace("Skiping TFA Repository Space Check as its not modified", 3);
			}
		} catch (Exception e) {
			Output.printTrace("RepositoryManager: Exception in checkRepositoryIsOpen " + e.getMessage(), 1);
			e.printStackTrace();
		}
		return isOpen;
	}

	/**
	 * Re-measures the directory and reports whether it may still take data. It returns false when
	 * the directory is missing, when its size reaches the cap, or when usable space is at most
	 * 1024 MB. The size fields change only when the directory exists, and any exception also
	 * yields false.
	 */
	public boolean updateCurrentSize() {
		try {
			if (!(new File(directory).exists()))
				return false;

			currentSizeBytes = directorySize(directory);
			// Integer division truncates. For example, 5368709120 bytes is 5120 MB, and 1048575
			// bytes is 0 MB.
			currentSizeMegabytes = Math.round((currentSizeBytes / 1024) / 1024);

			if (currentSizeMegabytes >= maxSizeMegabytes)
				return false;

			long freeRepoSizeMegabytes = freeSpace(directory);

			// Converts kilobytes to megabytes. Exactly 1 GB free is 1024 MB, which still counts as
			// too little.
			freeRepoSizeMegabytes = freeRepoSizeMegabytes / 1024;
			if (freeRepoSizeMegabytes <= 1024)
				return false;

			if (currentSizeMegabytes >= maxSizeMegabytes || freeRepoSizeMegabytes <= 1024)
				return false;

			return true;
		} catch (Exception e) {
			Output.printTrace("Exception in Repository updateCurrentSize: " + e.getMessage(), 1);
			return false;
		}
	}

	/**
	 * Asks other nodes over SSL whether their repository is full and returns the first host that
	 * says so, or null. When the first TFAARGSEP-separated token is -c, only the text after the
	 * first colon is the target list. "-node all" targets every stored TFAHost, "-node local"
	 * targets none, and otherwise the comma-separated names after the first -node token are used.
	 */
	public static String checkRepositoryIsOpenInNodes(String arguments) {

		BufferedReader in = null;
		PrintWriter out = null;
		String closedRepoNode = null;

		String localHost = (new Host()).getHostname().trim();

		String hostName = null;
		List<String> nodeMetadata = new ArrayList<String>();

		EntityCursor<TFAHost> hosts = null;

		String cmd = null;
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);

		// Separate out the targetlist
		String targetList = "";

		if (arguments != null) {
			String[] split = arguments.split(Properties.TFAARGSEP);
			if (split.length > 1) {
				if (split[0].trim().equalsIgnoreCase("-c")) {
					targetList = arguments.substring(arguments.indexOf(":") + 1);
				} else {
					targetList = arguments;
				}
			} else {
				targetList = arguments;
			}
		}

		// Separate out the target nodes
		if (targetList.contains("-node all")) {
			// This cursor stays open until the outer finally closes it.
			hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
			for (Iterator<TFAHost> i = hosts.iterator(); i.hasNext();) {
				TFAHost host = i.next();
				hostName = host.getHostname().trim();
				nodeMetadata.add(hostName);
			}
		} else if (targetList.contains("-node local")) {
			// Only the local node is targeted, no remote node to check
		} else {
			String[] cmdsplit = targetList.split(" ");
			for (int index = 0; index < cmdsplit.length; index++) {
				String arg = cmdsplit[index];
				if (arg.trim().equalsIgnoreCase("-node")) {
					nodeMetadata = new ArrayList<String>();
					String[] nodeSplit = cmdsplit[index + 1].split(",");
					for (String nodeName : nodeSplit) {
						nodeMetadata.add(nodeName.trim());
					}
					break;
				}
			}
		}

		Output.printTrace("List of nodes for diagcollect : " + nodeMetadata, 3);

		
		SSLSocket sock = null;
		String trustStoreLoc = Properties.trustStore;
		String trustStorePwd = Properties.trustStorePassword;
		// Every node gets the same request line: the local host name, a colon and
		// checkrepositoryisopen.
		cmd = localHost + ":" + "checkrepositoryisopen";
		try {
			for (Iterator iterator = nodeMetadata.iterator(); iterator.hasNext();) {
				hostName = (String) iterator.next();
				// The local host is never contacted, so a list holding only it returns null.
				if (!hostName.equalsIgnoreCase(localHost)) {
					try {
					Output.printTrace("Making Socket connection to :" + hostName, 3);
					sock = SocketManager.getSecureSocketConnection(hostName.trim(), Global.getSocketPort(), trustStoreLoc,
							trustStorePwd);
					if (sock == null) {
						Output.printTrace("Connection refused!" + hostName, 3);
						// continue still runs the finally below, which closes and resets the
						// stream and socket variables before the next host.
						continue;
					}
					out = new PrintWriter(sock.getOutputStream(), true);
					out.println(cmd);

					// Read the response
					in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
					String line;
					// Reads until the peer sends DONE or closes the stream. Any line containing
					// the full-and-closed phrase marks this host, and the node loop stops after
					// it.
					while (((line = in.readLine()) != null) && (!line.equals("DONE"))) {
						if (line.contains("Repository is full and closed")) {
							closedRepoNode = hostName;
						}
					}

					in.close();

					if (!sock.isClosed())
						sock.close();
					} catch (UnknownHostException e) {
						// Connection and I/O failures are logged for that host and the next host
						// is tried; they do not count as closed.
						Output.printTrace("Don't know about host: " + hostName, 1);
					} catch (IOException e) {
						Output.printTrace("Couldn't get I/O for the connection to Host : " + hostName, 1);
						Output.print("RepositoryManager : IOException in checkRepositoryIsOpenInNodes");
					} finally {
						try {
							if (in != null)
								in.close();
							if (out != null)
								out.close();
							if (sock != null && !sock.isClosed())
								sock.close();
						} catch (IOException ex) {
						}
						in = null;
						out = null;
						sock = null;
					}
				}
				if (closedRepoNode != null)
					break;
			}
		} finally {

			try {
				if (hosts != null)
					hosts.close();
			} catch (Exception ex) {

			}
		}
		return closedRepoNode;
	}

	/**
	 * Trace-level dump of the cached fields; nothing is re-measured.
	 */
	public void printRepository() {
		Output.printTrace("#### Repository ####################################", 3);
		Output.printTrace("Location: " + directory, 3);
		Output.printTrace("Max Size: " + maxSizeMegabytes + " MB", 3);
		Output.printTrace("Current Size: " + currentSizeMegabytes + " MB", 3);
		Output.printTrace("####################################################", 3);
	}

	public void printRepositoryStatus() {
		Output.print("Dir : " + directory + " Max Size : " + maxSizeMegabytes + "MB Current Size : " + currentSizeMegabytes + "MB");
	}

	/**
	 * Sums the attribute sizes of every entry the walk visits as a file; directories add nothing
	 * themselves. Unreadable entries are reported and skipped, so they add nothing. If the walk
	 * fails, the sum gathered so far is returned.
	 */
	public static long directorySize(String dir) {
		final AtomicLong size = new AtomicLong(0);
		Path path = Paths.get(dir);
		try {
			Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					size.addAndGet(attrs.size());
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {
					Output.print("Exception in Repository directorySize visitFileFailed : " + exc.getMessage());
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (Exception e) {
			Output.printTrace("Exception in Repository directorySize : " + e.getMessage(), 1);
			e.printStackTrace();
		}
		return size.longValue();
	}

	public static long freeSpace(String dir) {
		// Returns usable space in kilobytes, not bytes, so callers divide by 1024 to get
		// megabytes. getUsableSpace gives 0 for a path that names no partition, so a missing
		// directory reads as no space.
		return new File(dir).getUsableSpace() / 1024;
	}

}
