/*
 * Starts a process named ora_pmon_orcl1, then the daemon with rtscan and automatic collections on,
 * and adds a trace directory with orcl1's alert log. The test appends entries to the log while the
 * daemon runs and polls the event index until each one shows up with its timestamp. It then polls
 * printcollections until an automatic collection is listed whose zip exists under the home's
 * repository.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.rat.tfa.util.TfaTestHome;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The real-time scan through TFAMain's real start, with rtscan and automatic collections on
 * (firediagcollect, firediagcollectRT; minTimeForAutoDiagCollection shortened) and a process named
 * ora_pmon_orcl1 standing for a running instance orcl1.
 */
public class TFAMainRealTimeScanTest {

	private static File home;
	private static Process instance;
	private static File diag;

	@BeforeClass
	public static void startDaemon() throws Exception {
		// exec -a makes sleep run under the name ora_pmon_orcl1 for 600 s; it starts before the
		// daemon so the instance is up at its start.
		instance = new ProcessBuilder("bash", "-c", "exec -a ora_pmon_orcl1 sleep 600").start();
		home = TfaTestHome.layOut("tfamain-rtscan");
		TfaTestHome.setConfig(home, "rtscan", "true");
		TfaTestHome.setConfig(home, "firediagcollect", "true");
		TfaTestHome.setConfig(home, "firediagcollectRT", "true");
		TfaTestHome.setConfig(home, "minTimeForAutoDiagCollection", "5");
		TFAMain.main(new String[] { home.getPath() });
	}

	@AfterClass
	public static void stopInstanceAndRemoveDiagDirectory() throws Exception {
		instance.destroy();
		// diag stays null if the test did not reach its creation.
		if (diag != null) {
			FileUtils.deleteDirectory(diag);
		}
	}

	private static String owner(String request) throws Exception {
		return TfaTestHome.owner(home, request);
	}

	/** The events in the index, once one holds text (or after a minute). */
	private static String eventsOnceFound(String text) throws Exception {
		String out = "";
		// Polls once a second for up to 60 s and returns the last answer even if text never
		// appeared, so the caller's assertion shows it.
		for (int i = 0; i < 60 && !out.contains(text); i++) {
			Thread.sleep(1000);
			out = owner("indexSearch:-local_TFAARGSEP_-json_TFAARGSEP_{\"data_type\":\"event\"}");
		}
		return out;
	}

	private static String appendEvent(File alert, String line) throws Exception {
		// Truncates to whole seconds, e.g. 1234567 ms becomes 1234000, so both the written stamp
		// and the returned one end in 000 milliseconds.
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		String stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(now);
		// CREATE makes the first call write a new file, and APPEND puts later entries at its end.
		Files.write(alert.toPath(), (stamp + "\n" + line + "\n").getBytes(), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		// The same instant in the yyyyMMddHHmmssSSS form that the assertions expect in the index.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(now);
	}

	@Test
	public void criticalEventsAppendedToARunningInstancesAlertLogAreIndexedAndCollected() throws Exception {
		// Not under /tmp, where the clone may be: the daemon refuses to add directories there
		diag = new File("/var/opt/tfa-it-" + System.nanoTime());
		File dir = new File(diag, "diag/rdbms/orcl/orcl1/trace");
		dir.mkdirs();
		File alert = new File(dir, "alert_orcl1.log");
		appendEvent(alert, "Starting ORACLE instance (normal)");
		owner("adddirectory:" + dir.getCanonicalPath());
		owner("runinventory:");
		// The startup line written before the inventory is indexed as "Instance Startup".
		String out = eventsOnceFound("Instance Startup");
		assertTrue(out, out.contains("Instance Startup"));

		// Appended after the inventory, with no further runinventory, so only the real-time scan
		// can index it.
		String time600 = appendEvent(alert, "ORA-00600: internal error code, arguments: [kcbz_check], [], []");
		out = eventsOnceFound("ORA-00600");
		assertTrue(out, out.contains("\"timestamp\":\"" + time600 + "\",\"name\":\"ORA-00600\""));
		String time7445 = appendEvent(alert, "ORA-07445: exception encountered: core dump [kgghash()+100] [SIGSEGV]");
		out = eventsOnceFound("ORA-07445");
		assertTrue(out, out.contains("\"timestamp\":\"" + time7445 + "\",\"name\":\"ORA-07445\""));
		assertTrue(out, out.contains("\"source\":\"alert_orcl1.log\",\"database\":\"orcl\",\"instance\":\"orcl1\""));

		// TrimZipHandler waits minTimeForAutoDiagCollection, then 30 s for more events
		String auto = null;
		// Up to 60 polls 2 s apart, about two minutes, leaving room for the shortened minimum wait
		// plus the 30 s wait for more events.
		for (int i = 0; i < 60 && auto == null; i++) {
			Thread.sleep(2000);
			for (String line : owner("printcollections:").split("\n")) {
				if (line.contains("!Auto Collection!")) {
					auto = line;
				}
			}
		}
		assertTrue("no Auto Collection", auto != null);
		// Fields are separated by !; the assertions take field 7 as the collection's directory and
		// field 8 as its zip's name.
		String[] fields = auto.split("!");
		assertTrue(auto, new File(fields[7], fields[8]).isFile());
		assertTrue(auto, fields[7].startsWith(new File(home, "repository").getPath()));
	}
}
