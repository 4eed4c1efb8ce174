/*
 * Starts the daemon in this JVM on a home with fileCountInventorySwitch 3, and each test talks to
 * it through CommandLine. Requests go out as the running user on the port from TfaTestHome.port,
 * or as another user on the plain port. The tests cover status answers, adding and inventorying
 * directories under /var/opt, refusal of a key holder that is not a TFA user, a second daemon in
 * its own process, actions, printinventorymerge and the monitor's check. All tests share the one
 * daemon, so what one adds stays for the others.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the daemon with TFAMain's real start on a new home (free ports) and talks to it with
 * CommandLine as the daemon owner (SSL port) and as other users (plain port).
 */
public class TFAMainTest {

	private static File home;
	private static String host;
	private static String port;
	private static String plainPort;
	private static File diag;

	@AfterClass
	public static void removeDiagDirectory() throws IOException {
		// diag is set by only one test, so it is null when that test did not run.
		if (diag != null) {
			org.apache.commons.io.FileUtils.deleteDirectory(diag);
		}
	}

	@BeforeClass
	public static void startDaemon() throws Exception {
		home = TfaTestHome.layOut("tfamain");
		// a directory of more files than this is inventoried from the file list that tfaosutils.pl writes
		TfaTestHome.setConfig(home, "fileCountInventorySwitch", "3");
		TFAMain.main(new String[] { home.getPath() });
		// The ports are read from the home only after main has started the daemon.
		host = new Host().getHostname().trim();
		port = TfaTestHome.port(home);
		plainPort = TfaTestHome.read(home, "internal/NonRootport.txt");
	}

	private static String cli(String user, String toPort, String request) throws Exception {
		return TfaTestHome.commandLine(home, user, toPort, host + ":" + request);
	}

	private static String owner(String request) throws Exception {
		// The owner is the JVM's own user, talking on the main port.
		return cli(System.getProperty("user.name"), port, request);
	}

	@Test
	public void checkTFAMainAnswersCheckOK() throws Exception {
		String out = owner("checkTFAMain:");
		assertTrue(out, out.contains("CheckOK"));
	}

	@Test
	public void checkTFAStatusGivesThisHostPidAndPort() throws Exception {
		String out = owner("checkTFAStatus:");
		// The status line gives host, this JVM's pid (the daemon runs in-process) and port,
		// followed by further fields.
		assertTrue(out, out.contains("CheckOK!" + host + "!" + ProcessHandle.current().pid() + "!" + port + "!"));
	}

	@Test
	public void printhostsListsThisHost() throws Exception {
		String out = owner("printhosts:");
		assertTrue(out, out.contains("Host Name : " + host));
	}

	@Test
	public void addedDirectoryIsListedWithItsComponentAndItsFilesInventoried() throws Exception {
		// Not under /tmp, where the clone may be: the daemon refuses to add directories there
		diag = new File("/var/opt/tfa-it-" + System.nanoTime());
		File dir = new File(diag, "diag/rdbms/orcl/orcl1/trace");
		dir.mkdirs();
		Files.write(new File(dir, "alert_orcl1.log").toPath(),
				"2026-12-16T08:00:00.123+00:00\nStarting ORACLE instance (normal)\n".getBytes());
		String path = dir.getCanonicalPath();
		// The answer is not checked; the listing checks that the path, host and component [RDBMS]
		// are joined by !.
		owner("adddirectory:" + path);
		String dirs = owner("printdirectories:");
		assertTrue(dirs, dirs.contains(path + "!" + host + "![RDBMS]"));
		String run = owner("runinventory:");
		assertTrue(run, run.contains("SUCCESS"));
		String inventory = inventoryWith(new File(path, "alert_orcl1.log"));
		assertTrue(inventory, inventory.contains(new File(path, "alert_orcl1.log").getPath()));
	}

	/** What printinventory answers once it lists the file, or after a minute. */
	private static String inventoryWith(File file) throws Exception {
		String inventory = "";
		// Polls once a second, up to 60 times, and returns the last answer even if the file never
		// shows up.
		for (int i = 0; i < 60 && !inventory.contains(file.getPath()); i++) {
			Thread.sleep(1000);
			inventory = owner("printinventory:");
		}
		return inventory;
	}

	@Test
	public void fileWrittenSecondsAfterAnInventoryIsListedByTheNextOfADirectoryPastTheSwitch() throws Exception {
		File top = new File("/var/opt/tfa-it-" + System.nanoTime());
		File dir = new File(top, "diag/rdbms/orcl/orcl1/trace");
		dir.mkdirs();
		// Five files are more than the switch of 3, so this directory is inventoried from the file
		// list.
		for (int i = 1; i <= 5; i++) {
			Files.write(new File(dir, "orcl1_ora_" + i + ".trc").toPath(), "2026-12-16T08:00:00.123+00:00\nline\n".getBytes());
		}
		try {
			owner("adddirectory:" + dir.getCanonicalPath());
			owner("runinventory:");
			String inventory = inventoryWith(new File(dir.getCanonicalPath(), "orcl1_ora_5.trc"));
			assertTrue(inventory, inventory.contains("orcl1_ora_1.trc"));
			// After a second inventory, the sixth file is written 3 s later, and a third
			// runinventory must pick it up.
			owner("runinventory:");
			Thread.sleep(3000);
			File sixth = new File(dir.getCanonicalPath(), "orcl1_ora_6.trc");
			Files.write(sixth.toPath(), "2026-12-16T08:00:00.123+00:00\nline\n".getBytes());
			owner("runinventory:");
			inventory = inventoryWith(sixth);
			assertTrue(inventory, inventory.contains(sixth.getPath()));
		} finally {
			// Runs even when an assertion fails, so the tree under /var/opt never stays behind.
			org.apache.commons.io.FileUtils.deleteDirectory(top);
		}
	}

	@Test
	public void otherUserWithKeysIsAnsweredOnThePlainPortAndOneWithoutAccessIsRefused() throws Exception {
		File key = TfaTestHome.addUserWithKeys(home, "nobody");
		String out = cli("nobody", plainPort, "printhosts:");
		assertTrue(out, out.contains("Host Name : " + host));

		// "daemon" holds a key but is no TFA user
		File keys = new File(home, ".daemon");
		// nobody's public key is copied as daemon_mykey.rsa.pub, so "daemon" holds a key without
		// being registered as a TFA user.
		keys.mkdirs();
		Files.copy(key.toPath(), new File(keys, "daemon_mykey.rsa.pub").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		out = cli("daemon", plainPort, "printhosts:");
		assertFalse(out, out.contains("Host Name"));
		// The refusal is read from the first file of the client log under
		// diag/tfa/tfactl/user_daemon beside the home.
		File[] clientLog = new File(home.getParentFile(), "diag/tfa/tfactl/user_daemon").listFiles();
		String log = new String(Files.readAllBytes(clientLog[0].toPath()));
		assertTrue(log, log.contains("Failed in session validation"));
	}

	@Test
	public void daemonStartsOnAHomeWhosePortMappingListsOnlyAnotherHostAndAddsItsOwnLine() throws Exception {
		// a home of its own, read at start: its daemon runs in a process of its own, as bin/tfa_start.sh starts it
		File other = TfaTestHome.layOut("tfamain-portmapping");
		// The mapping names only otherhost:5000 before the second daemon starts.
		Files.write(new File(other, "internal/portmapping.txt").toPath(), "otherhost:5000\n".getBytes());
		// A separate process on its own home, destroyed in finally even when a check fails.
		Process daemon = TfaTestHome.startDaemon(other, "internal/NonRootport.txt");
		try {
			String out = TfaTestHome.owner(other, "checkTFAMain:");
			assertTrue(out, out.contains("CheckOK"));
			String mapping = TfaTestHome.read(other, "internal/portmapping.txt");
			assertTrue(mapping, mapping.contains(host + ":" + TfaTestHome.port(other)));
		} finally {
			daemon.destroy();
		}
	}

	@Test
	public void stoprtscanActionWithTheScannerNeverStartedCompletes() throws Exception {
		// Stores the action with empty arguments, then polls the COMPLETE list for up to 15 s; on
		// failure, the message shows every action.
		owner("storeaction:action_name=stoprtscan~run_mode=tfactl~action_args=");
		String complete = "";
		for (int i = 0; i < 15 && !complete.contains("Action Name     : stoprtscan"); i++) {
			Thread.sleep(1000);
			complete = owner("printactions:COMPLETE");
		}
		assertTrue(owner("printactions:"), complete.contains("Action Name     : stoprtscan"));
	}

	@Test
	public void printinventorymergeOfAnSrListsNoInventoriedFileOfNoSr() throws Exception {
		File top = new File("/var/opt/tfa-it-" + System.nanoTime());
		File dir = new File(top, "diag/rdbms/orcl/orcl1/trace");
		dir.mkdirs();
		File alert = new File(dir.getCanonicalPath(), "alert_orcl1.log");
		Files.write(alert.toPath(), "2026-12-16T08:00:00.123+00:00\nStarting ORACLE instance (normal)\n".getBytes());
		try {
			owner("adddirectory:" + dir.getCanonicalPath());
			owner("runinventory:");
			String inventory = inventoryWith(alert);
			assertTrue(inventory, inventory.contains(alert.getPath()));
			// SR 123 has no files in the inventory, so the alert log must be absent and the answer
			// must end with DONE.
			String out = owner("printinventorymerge:123");
			assertFalse(out, out.contains(alert.getPath()));
			assertTrue(out, out.trim().endsWith("DONE"));
		} finally {
			org.apache.commons.io.FileUtils.deleteDirectory(top);
		}
	}

	@Test
	public void daemonsOwnMonitorCheckSucceeds() {
		// Called in-process against the daemon started in startDaemon.
		assertTrue(new TFAMonitor().isCAListening());
	}
}
