package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import oracle.rat.tfa.util.TfaTestHome;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * searchusingtnt through TFAMain's real start: tfactl createtntprop records the inventoried files and
 * the stand-in ext/tnt/bin/tnt searches them.
 */
public class TFAMainAnalyzeTest {

	private static File home;
	/**
	 * Set by the test; the cleanup deletes it only if it was set.
	 */
	private static File diag;

	@BeforeClass
	public static void startDaemon() throws Exception {
		home = TfaTestHome.layOut("tfamain-analyze");
		TFAMain.main(new String[] { home.getPath() });
	}

	@AfterClass
	public static void removeDiagDirectory() throws Exception {
		if (diag != null) {
			FileUtils.deleteDirectory(diag);
		}
	}

	private static String owner(String request) throws Exception {
		return TfaTestHome.owner(home, request);
	}

	private static String search(String pattern) throws Exception {
		return owner("searchusingtnt:" + pattern + "~~~~~~0~");
	}

	/** The alert log of instance db1 of db, with its lines. */
	private static File alertLog(String db, String lines) throws Exception {
		// The instance is the db name plus 1; for example, orcl gives
		// diag/rdbms/orcl/orcl1/trace/alert_orcl1.log.
		File dir = new File(diag, "diag/rdbms/" + db + "/" + db + "1/trace");
		dir.mkdirs();
		File alert = new File(dir, "alert_" + db + "1.log");
		Files.write(alert.toPath(), lines.getBytes());
		// The directory is registered here, but its files are searched only after runInventory.
		owner("adddirectory:" + dir.getCanonicalPath());
		return alert;
	}

	/** Runs the inventory and waits until it has rewritten the inventory file. */
	private static void runInventory() throws Exception {
		File inventory = new File(home, "output/inventory/inventory.xml");
		// lastModified is 0 while the file is missing, so the first inventory that creates it also
		// counts as a change.
		long before = inventory.lastModified();
		owner("runinventory:");
		// Waits up to 60 seconds for the modification time to change.
		for (int i = 0; i < 60 && inventory.lastModified() == before; i++) {
			Thread.sleep(1000);
		}
		// One more second before returning, whether the change was seen or the wait timed out.
		Thread.sleep(1000);
	}

	@Test
	public void searchFindsThePatternsLinesInTheInventoriedFiles() throws Exception {
		// Not under /tmp, where the clone may be: the daemon refuses to add directories there
		diag = new File("/var/opt/tfa-it-" + System.nanoTime());
		File orcl = alertLog("orcl", "2026-12-16T08:00:00.000+00:00\nStarting ORACLE instance (normal)\n"
				+ "2026-12-16T08:05:00.000+00:00\nORA-00600: internal error code, arguments: [kcbz_check], [], []\n");
		File prod = alertLog("prod", "2026-12-16T09:00:00.000+00:00\nStarting ORACLE instance (normal)\n"
				+ "2026-12-16T09:10:00.000+00:00\nORA-07445: exception encountered: core dump [kgghash()+100] [SIGSEGV]\n");
		runInventory();

		String out = search("ORA-00600");
		// The path is the File's string form, as alertLog built it.
		assertEquals(orcl + ":ORA-00600: internal error code, arguments: [kcbz_check], [], []\nDONE", out.trim());
		out = search("ORA-07445");
		assertEquals(prod + ":ORA-07445: exception encountered: core dump [kgghash()+100] [SIGSEGV]\nDONE", out.trim());
		out = search("ORA-01555");
		assertEquals("DONE", out.trim());

		// After this append and a new inventory, ORA-00600 matches in both files, with the prod
		// line last before DONE.
		Files.write(prod.toPath(), "2026-12-16T10:00:00.000+00:00\nORA-00600: internal error code, arguments: [kdsgrp1], [], []\n"
				.getBytes(), StandardOpenOption.APPEND);
		runInventory();
		out = search("ORA-00600");
		assertTrue(out, out.contains(orcl + ":ORA-00600: internal error code, arguments: [kcbz_check], [], []\n"));
		assertTrue(out, out.contains(prod + ":ORA-00600: internal error code, arguments: [kdsgrp1], [], []\nDONE"));
	}
}
