package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.TfaTestHome;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon (TFAMain's real start) on a home whose tfa_setup.txt names an ORACLE_BASE with a
 * database's trace directory. PeriodicChecker starts its first rediscovery only after a fixed five
 * minutes; the first collection starts the same RediscoveryThread at once, which runs the home's
 * bin/tfactl rediscover and adds what it wrote to tfa_directories.txt.
 */
public class TFAMainRediscoveryTest {

	private static File home;
	private static File base;

	@BeforeClass
	public static void startDaemon() throws Exception {
		home = TfaTestHome.layOut("rediscovery");
		// not under /tmp, where the clone may be: the daemon refuses directories there
		base = new File("/var/opt/tfa-it-" + System.nanoTime());
		File trace = new File(base, "oracle/diag/rdbms/orcl/orcl1/trace");
		trace.mkdirs();
		Files.write(new File(trace, "alert_orcl1.log").toPath(), "Starting ORACLE instance (normal)\n".getBytes());
		FileWriter setup = new FileWriter(new File(home, "tfa_setup.txt"), true);
		setup.write("ORACLE_BASE=" + new File(base, "oracle").getPath() + "\n");
		setup.close();
		TFAMain.main(new String[] { home.getPath() });
	}

	@AfterClass
	public static void removeBase() throws Exception {
		FileUtils.deleteDirectory(base);
	}

	private static String owner(String request) throws Exception {
		return TfaTestHome.owner(home, request);
	}

	@Test
	public void firstCollectionRediscoversTheTraceDirectoryOfTheOracleBase() throws Exception {
		assertEquals("DONE", owner("lastrediscoveryrun:").trim());
		String host = new Host().getHostname().trim();
		String id = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
		String out = owner("startdiagcollection: -node local -database orcl -since 1h -logid " + id + " -tag t1 -z t1.zip:" + id + host);
		assertTrue(out, out.contains("SUCCESS"));
		String trace = new File(base, "oracle/diag/rdbms/orcl/orcl1/trace").getCanonicalPath();
		String dirs = "";
		for (int i = 0; i < 60 && !dirs.contains(trace); i++) {
			Thread.sleep(1000);
			dirs = owner("printdirectories:");
		}
		assertTrue(dirs, dirs.contains(trace + "!" + host + "![RDBMS]"));
		String listed = new String(Files.readAllBytes(new File(home, "tfa_directories.txt").toPath()));
		assertEquals("localnode%%DIAGDEST=" + trace + "\n", listed);
		// only PeriodicChecker's own rediscoveries are reported
		assertEquals("DONE", owner("lastrediscoveryrun:").trim());
	}

	@Test
	public void rediscoveryWithoutAModeRunsTfactlInItsDefault() throws Exception {
		new RediscoveryThread().run();
		String trace = new File(base, "oracle/diag/rdbms/orcl/orcl1/trace").getCanonicalPath();
		String listed = new String(Files.readAllBytes(new File(home, "tfa_directories.txt").toPath()));
		assertEquals("localnode%%DIAGDEST=" + trace + "\n", listed);
	}
}
