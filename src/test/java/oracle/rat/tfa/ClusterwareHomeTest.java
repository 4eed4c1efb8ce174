/*
 * Starts one daemon inside this JVM for the whole class, on a home laid out with a CRS_HOME
 * option, then sends it requests as the daemon owner through TfaTestHome.owner. The tests share
 * home, host and plainPort, which startDaemon sets once, and the daemon state persists between
 * tests. Because TFAMain.main runs in this same JVM, the tests can check the reply text and also
 * read the daemon's Global fields directly.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon on a home whose CRS_HOME is the clusterware stand-in (set-up's CRS_HOME option):
 * the grid owner of its crsconfig_params is the daemon owner, a default TFA user and the one who
 * may use setconfig.
 */
public class ClusterwareHomeTest {

	private static File home;
	private static String host;
	private static String plainPort;

	@BeforeClass
	public static void startDaemon() throws Exception {
		// System.nanoTime makes the CRS_HOME path unique to this run.
		home = TfaTestHome.layOut("crs", "CRS_HOME=" + new File("target/it/crs-home-" + System.nanoTime()).getAbsolutePath());
		TFAMain.main(new String[] { home.getPath() });
		host = new Host().getHostname().trim();
		// This port is used only for the non-owner command line in the last test.
		plainPort = TfaTestHome.read(home, "internal/NonRootport.txt");
	}

	private static String owner(String request) throws Exception {
		return TfaTestHome.owner(home, request);
	}

	@Test
	public void gridOwnerIsADefaultUserAndTheOnlyNodeIsMaster() throws Exception {
		String owner = System.getProperty("user.name");
		String users = owner("listtfausers:");
		// Each user entry has the form host!user!USER!true, so the JVM user must appear as an
		// enabled default user on this host.
		assertTrue(users, users.contains(host + "!" + owner + "!USER!true"));
		assertTrue(owner("checkuseraccess:" + owner).contains("ACCESS GRANTED"));
		assertTrue(owner("checktfaaccess:nosuchuser").contains("FAILED"));
		String hosts = owner("printhosts:");
		assertTrue(hosts, hosts.contains("Host Name : " + host));
		// This check reads the daemon's field directly, which only works because the daemon runs
		// in this JVM.
		assertEquals(host, Global.master_node);
	}

	@Test
	public void blackoutSetByTheGridOwnerIsWrittenAndIndexed() throws Exception {
		// The setconfig arguments are joined by _TFAARGSEP_; the blackout is for target orcl with
		// a 2h timeout.
		String out = owner("setconfig:blackout=true:0:_TFAARGSEP_reason=try_TFAARGSEP_target=orcl_TFAARGSEP_timeout=2h");
		assertFalse(out, out.contains("FAIL"));
		assertTrue(Global.blackout.containsKey("blackout.orcl"));
		String config = TfaTestHome.read(home, "internal/config.properties");
		// The stored value is true_ followed by seventeen digits, on a key named after the target.
		assertTrue(config, config.matches("(?s).*blackout\\.orcl=true_\\d{17}.*"));
		String found = owner("indexSearch:-local_TFAARGSEP_-json_TFAARGSEP_{\"data_type\":\"blackout\"}");
		assertTrue(found, found.contains("\"target\":\"orcl\"") && found.contains("\"reason\":\"try\""));
	}

	@Test
	public void setconfigRefusesOtherOptionsAndOtherUsers() throws Exception {
		String out = owner("setconfig:rtscan=true");
		// The grid owner may set blackout and redact but not rtscan.
		assertTrue(out, out.contains("doesn't have access to perform this Config update. Config Option: rtscan"));
		assertTrue(owner("setconfig:redact=mask").contains("DONE"));
		assertEquals("mask", Global.redact);

		// A second user with keys of its own is refused outright, and the earlier mask setting
		// stays in force.
		TfaTestHome.addUserWithKeys(home, "nobody");
		out = TfaTestHome.commandLine(home, "nobody", plainPort, host + ":setconfig:redact=none");
		assertTrue(out, out.contains("User nobody doesn't have access to perform this action"));
		assertEquals("mask", Global.redact);
	}
}
