/*
 * Prepares a home with an ADR home under a sibling ORACLE_BASE, two aged daemon logs and two
 * completed runinventory actions, then starts the daemon once for all four tests. Each test waits
 * with waitFor until its job has acted, then asserts on it. The four tests cover the saved disk
 * usage, the purge of the 40-day-old trace, rotation of the daemon log down to two tfa.* logs, and
 * removal of only the action completed 8 days ago.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The disk and log jobs from TFAMain's real start, on a home whose ORACLE_BASE holds an ADR home
 * with a file of 40 days ago and a new one: diskUsageMon (DiskUsageMonitor saves the usage of the
 * ADR homes), manageLogsAutoPurge (ManageLogsAutoPurge removes what is older than 30d),
 * TFALogMonitorThread (maxLogSize 1 MB, maxLogCount 2) and PurgeTFAMetadata (Action rows
 * completed more than 7 days ago).
 */
public class TFAMainPurgesTest {

	/**
	 * The long literal makes products such as 40 * DAY long: 40 × 86,400,000 = 3,456,000,000,
	 * which would overflow an int.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private static File home;
	private static File trace;
	private static File[] oldLogs;
	private static long started;

	@BeforeClass
	public static void startDaemon() throws Exception {
		home = TfaTestHome.layOut("tfamain-purges");
		File base = home.getParentFile();
		// ORACLE_BASE is the home's parent plus "oracle", so the ADR home is
		// <parent>/oracle/diag/rdbms/orcl/orcl1.
		trace = new File(base, "oracle/diag/rdbms/orcl/orcl1/trace");
		trace.mkdirs();
		Files.write(new File(trace, "old.trc").toPath(), "old trace\n".getBytes());
		// Dated 40 days back, past the 30-day purge age; new.trc keeps the current time.
		new File(trace, "old.trc").setLastModified(System.currentTimeMillis() - 40 * DAY);
		Files.write(new File(trace, "new.trc").toPath(), "new trace\n".getBytes());
		// Opened in append mode, so the existing setup lines stay and ORACLE_BASE is added at the
		// end.
		try (FileWriter w = new FileWriter(new File(home, "tfa_setup.txt"), true)) {
			w.write("ORACLE_BASE=" + new File(base, "oracle").getPath() + "\n");
		}
		TfaTestHome.setConfig(home, "diskUsageMon", "true");
		TfaTestHome.setConfig(home, "manageLogsAutoPurge", "true");
		TfaTestHome.setConfig(home, "maxLogSize", "1");
		TfaTestHome.setConfig(home, "maxLogCount", "2");
		TfaTestHome.setConfig(home, "traceLevel", "3");
		// two logs of earlier runs, and two actions: one completed 8 days ago, one now
		oldLogs = new File[] { new File(home, "log/tfa.01.01.2026-00.00.00.log"), new File(home, "log/tfa.01.02.2026-00.00.00.log") };
		for (int i = 0; i < 2; i++) {
			Files.write(oldLogs[i].toPath(), "earlier run\n".getBytes());
			// (10 - i) days makes the first log 10 days old and the second 9.
			oldLogs[i].setLastModified(System.currentTimeMillis() - (10 - i) * DAY);
		}
		// Initialised on this home before the Action rows are stored, so they are stored for this
		// home before the daemon starts.
		Properties.getInstance(home.getPath());
		Action old = new Action("runinventory", "localhost", "tfactl", "old");
		old.setActionComplete();
		// Completed 8 days ago, beyond the 7-day limit, while recent keeps its own completion
		// time.
		old.setActionCompleteTime(new Date(System.currentTimeMillis() - 8 * DAY));
		old.store();
		Thread.sleep(10);
		Action recent = new Action("runinventory", "localhost", "tfactl", "recent");
		recent.setActionComplete();
		recent.store();
		// The log-rotation test measures its deadline from this moment.
		started = System.currentTimeMillis();
		TFAMain.main(new String[] { home.getPath() });
	}

	private static void waitFor(long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
		// Checks every 500 ms until done holds or ms has passed; it never fails by itself, and
		// with ms ≤ 0 done is checked just once.
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
		}
	}

	@Test
	public void diskUsageOfTheAdrHomesIsSaved() throws Exception {
		// The path contains the hostname and the name of the user running the JVM.
		File saved = new File(home, "repository/suptools/" + new Host().getHostname() + "/managelogs/" + System.getProperty("user.name"));
		waitFor(30000, () -> saved.list() != null && saved.list().length > 0);
		String usage = new String(Files.readAllBytes(saved.listFiles()[0].toPath()));
		// The saved usage line starts with the ADR home's path (trace's parent, orcl1) and a
		// space.
		assertTrue(usage, usage.startsWith(trace.getParentFile().getPath() + " "));
	}

	@Test
	public void logsOlderThanThePolicyAgeArePurgedAndNewOnesKept() throws Exception {
		waitFor(30000, () -> !new File(trace, "old.trc").exists());
		assertFalse(new File(trace, "old.trc").exists());
		assertTrue(new File(trace, "new.trc").exists());
	}

	@Test
	public void daemonLogPastMaxLogSizeIsRotatedAndMaxLogCountKept() throws Exception {
		File log = new File(Properties.logFile);
		try (FileWriter w = new FileWriter(log, true)) {
			// 1100 lines of 1023 dots plus a newline write 1100 × 1024 = 1,126,400 bytes, more
			// than the 1 MB maxLogSize.
			char[] line = new char[1023];
			Arrays.fill(line, '.');
			for (int i = 0; i < 1100; i++) {
				w.write(line);
				w.write('\n');
			}
		}
		// the first check comes a minute after the start, then every 30 s
		waitFor(started + 100000 - System.currentTimeMillis(), () -> !new File(Properties.logFile).equals(log));
		// The wait allowed up to 100 s from the start, a minute for the first check plus one 30 s
		// interval; if the test begins 20 s after start it waits up to 80 s.
		assertFalse(log.getPath(), new File(Properties.logFile).equals(log));
		// Waits for the newer of the two earlier logs to go; with maxLogCount 2, only the rotated
		// log and the current one should be left.
		waitFor(10000, () -> !oldLogs[1].exists());
		List<String> logs = Arrays.asList(new File(home, "log").list((d, n) -> n.startsWith("tfa.")));
		assertEquals(logs.toString(), 2, logs.size());
		assertTrue(logs.toString(), logs.contains(log.getName()) && logs.contains(new File(Properties.logFile).getName()));
	}

	@Test
	public void actionsCompletedMoreThanSevenDaysAgoArePurged() throws Exception {
		// Each argument is padded with spaces, so " old " matches only a whole argument.
		waitFor(30000, () -> !completedArgs().contains(" old "));
		assertTrue(completedArgs(), completedArgs().contains(" recent ") && !completedArgs().contains(" old "));
	}

	/**
	 * Builds " a b " from the request arguments of every COMPLETE runinventory action.
	 */
	private static String completedArgs() {
		String args = " ";
		for (Action a : Action.getAction("runinventory", "COMPLETE", false)) {
			args += a.getActionRequestArgs() + " ";
		}
		return args;
	}
}
