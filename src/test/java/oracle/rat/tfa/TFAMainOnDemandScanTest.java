/*
 * Starts the daemon in this JVM with odscan on, adds a trace directory holding an alert log with
 * an ORA-00600 entry, and waits until the log is inventoried. A search for ORA-00600 must come
 * back empty before runodscan. After it, a polled search must return the event with its timestamp
 * and source file.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import oracle.rat.tfa.util.TfaTestHome;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** runodscan through TFAMain's real start on a home with odscan=true. */
public class TFAMainOnDemandScanTest {

	private static File home;
	private static File diag;

	@BeforeClass
	public static void startDaemon() throws Exception {
		home = TfaTestHome.layOut("tfamain-odscan");
		// Set before TFAMain.main, so the daemon reads odscan=true at start.
		TfaTestHome.setConfig(home, "odscan", "true");
		TFAMain.main(new String[] { home.getPath() });
	}

	@AfterClass
	public static void removeDiagDirectory() throws Exception {
		// diag is set only inside the test, so it stays null if the test never got that far.
		if (diag != null) {
			FileUtils.deleteDirectory(diag);
		}
	}

	private static String owner(String request) throws Exception {
		return TfaTestHome.owner(home, request);
	}

	private static String search() throws Exception {
		// The arguments are joined by _TFAARGSEP_: local node only, JSON output, and a query on
		// content ORA-00600.
		return owner("indexSearch:-local_TFAARGSEP_-json_TFAARGSEP_{\"content\":\"ORA-00600\"}");
	}

	@Test
	public void onDemandScanIndexesTheEventsOfTheInventoriedFiles() throws Exception {
		// Not under /tmp, where the clone may be: the daemon refuses to add directories there
		diag = new File("/var/opt/tfa-it-" + System.nanoTime());
		File dir = new File(diag, "diag/rdbms/orcl/orcl1/trace");
		dir.mkdirs();
		File alert = new File(dir, "alert_orcl1.log");
		Files.write(alert.toPath(), ("2026-12-16T08:00:00.000+00:00\nStarting ORACLE instance (normal)\n"
				+ "2026-12-16T08:05:00.000+00:00\nORA-00600: internal error code, arguments: [kcbz_check], [], []\n")
				.getBytes());
		owner("adddirectory:" + dir.getCanonicalPath());
		owner("runinventory:");
		String inventory = "";
		for (int i = 0; i < 60 && !inventory.contains(alert.getPath()); i++) {
			Thread.sleep(1000);
			inventory = owner("printinventory:");
		}
		String out = search();
		// An empty Result shows that inventorying alone has not indexed the event.
		assertTrue(out, out.contains("{\"Result\":[]}"));

		out = owner("runodscan:");
		assertTrue(out, out.contains("SUCCESS"));
		for (int i = 0; i < 60 && !out.contains("\"name\":\"ORA-00600\""); i++) {
			Thread.sleep(1000);
			out = search();
		}
		// The expected timestamp is the entry's instant formatted as yyyyMMddHHmmssSSS in the
		// JVM's default time zone, so it matches on any zone setting.
		String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse("2026-12-16T08:05:00.000+00:00"));
		assertTrue(out, out.contains("\"timestamp\":\"" + time + "\",\"name\":\"ORA-00600\""));
		assertTrue(out, out.contains("\"source\":\"alert_orcl1.log\""));
	}
}
