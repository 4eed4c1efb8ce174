/*
 * Starts the daemon as a separate process inside its own mount namespace and waits for it to write
 * its port. One test polls the daemon logs for the cell discovery message. The other writes
 * inventory XML files for cell cel01 by hand and checks which events printevents prints for the
 * last day. Both tests share the one daemon, which is stopped after them. The setup needs unshare
 * and the right to mount, so it must run as root.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import oracle.rat.tfa.util.TfaTestHome;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon (TFAMain's real start) on a host with storage cells: it runs in a mount namespace of
 * its own (unshare -m, as root) where an overlay over /etc adds
 * /etc/oracle/cell/network-config/cellip.ora; the machine's /etc is not changed.
 * CellDiscoveryThread runs tfactl cell configure only after a fixed five minutes, so the test sees
 * it start; printevents reads the inventory files of a cell made here.
 */
public class TFAMainCellTest {

	private static File home;
	private static Process daemon;

	@BeforeClass
	public static void startDaemonWithCells() throws Exception {
		// The parent directory holds the namespace layers and the daemon's output file.
		home = TfaTestHome.layOut("cell");
		File dir = home.getParentFile();
		// the overlay's layers on a tmpfs of the namespace, so any file system the clone is on will do
		File ns = new File(dir, "ns");
		ns.mkdirs();
		// sh -c takes the namespace directory as $0, the classpath as $1 and the home as $2. Any
		// failed step stops the chain before java starts, and the port wait then times out. exec
		// lets java take over the shell's process.
		String script = "mount -t tmpfs tmpfs \"$0\" && mkdir -p \"$0/u/oracle/cell/network-config\" \"$0/w\""
				+ " && echo 'cell=\"127.0.0.5\"' > \"$0/u/oracle/cell/network-config/cellip.ora\""
				+ " && mount -t overlay overlay -o \"lowerdir=/etc,upperdir=$0/u,workdir=$0/w\" /etc"
				+ " && exec java -cp \"$1\" oracle.rat.tfa.TFAMain \"$2\"";
		daemon = new ProcessBuilder("unshare", "-m", "sh", "-c", script, ns.getPath(), TfaTestHome.classpath(home), home.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "tfamain.out")).start();
		// Waits up to 300 × 100 ms = 30 s for a nonempty port file, then one more second.
		File port = new File(home, "internal/port.txt");
		for (int i = 0; i < 300 && port.length() == 0; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
	}

	@AfterClass
	public static void stopDaemon() {
		daemon.destroy();
	}

	private static String owner(String request) throws Exception {
		return TfaTestHome.owner(home, request);
	}

	@Test
	public void cellDiscoveryStartsWhereCellipOraExists() throws Exception {
		// The overlay exists only inside the namespace, so the machine's /etc must not have the
		// file.
		assertFalse(new File("/etc/oracle/cell/network-config/cellip.ora").exists());
		String log = "";
		// Up to 50 × 100 ms = 5 s; every log file is read again on each try.
		for (int i = 0; i < 50 && !log.contains("Cell Discovery Thread Started"); i++) {
			Thread.sleep(100);
			log = "";
			for (File f : new File(home, "log").listFiles()) {
				log += FileUtils.readFileToString(f, "UTF-8");
			}
		}
		assertTrue(log, log.contains("Cell Discovery Thread Started"));
		// No cell names file is expected yet.
		assertFalse(new File(home, "internal/cellnames.txt").exists());
	}

	@Test
	public void printeventsOfACellPrintsTheEventsOfItsInventoryFiles() throws Exception {
		// Date.toString's format with US names, as the inventory files hold it.
		SimpleDateFormat asDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
		String now = asDate.format(new Date());
		// Three days back, outside the -since 1d window.
		String old = asDate.format(new Date(System.currentTimeMillis() - 3 * 86400000L));
		File inventory = new File(home, "output/inventory");
		// s1 is from now and s0 from three days back; only s1 may be printed.
		FileUtils.write(new File(inventory, "cel01_InstanceStartup.xml"), "<dbalertlogs>"
				+ "<startup><eventid>s1</eventid><filename>/c/alert.log</filename><instance>cellsrv</instance><startuptime>" + now + "</startuptime></startup>"
				+ "<startup><eventid>s0</eventid><filename>/c/alert.log</filename><instance>cellsrv</instance><startuptime>" + old + "</startuptime></startup>"
				+ "</dbalertlogs>", "UTF-8");
		// e1 is expected in the output even though its startuptime is old; its errortime is now.
		FileUtils.write(new File(inventory, "cel01_DatabaseGeneralError.xml"), "<dbalertlogs><dbgeneralerror><eventid>e1</eventid>"
				+ "<startuptime>" + old + "</startuptime><errorcode>ORA-00600</errorcode><errortext>internal</errortext>"
				+ "<errortime>" + now + "</errortime><tracefile>/c/x.trc</tracefile></dbgeneralerror></dbalertlogs>", "UTF-8");
		FileUtils.write(new File(inventory, "cel01_GenericEvent.xml"), "<events><event><eventid>g1</eventid><filename>/c/alert.log</filename>"
				+ "<code>CELL-02559</code><text>disk</text><eventtime>" + now + "</eventtime></event></events>", "UTF-8");

		// Only cel01 has files; cel02 is named but not checked.
		String out = owner("printevents:-since 1d -cell cel01,cel02");
		// Times are printed as MMM dd HH:mm in the default locale.
		String time = new SimpleDateFormat("MMM dd HH:mm").format(asDate.parse(now));
		// Each event prints as id!cell!type!time!file!detail, followed by a total line.
		assertTrue(out, out.contains("s1!cel01!Instance Startup!" + time + "!/c/alert.log!cellsrv\nTotal Startups found in database: 1"));
		assertTrue(out, out.contains("e1!cel01!Database General Error!" + time + "!/c/x.trc!ORA-00600\nTotal Errors found in database: 1"));
		assertTrue(out, out.contains("g1!cel01!Generic Event!" + time + "!/c/alert.log!CELL-02559\nTotal Generic Events found in database: 1"));
		assertFalse(out, out.contains("s0!"));
	}
}
