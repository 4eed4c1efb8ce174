package oracle.rat.tfa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import oracle.rat.tfa.util.TfaTestHome;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two nodes of one cluster on this machine, as bin/two_nodes.sh makes them (as root: network
 * namespaces), with CommandLine run inside a node as the daemon owner. The pair is started twice:
 * the first start makes the pair (AddNodesThread), the second elects one master (setmaster). The
 * last test stops node 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoNodesTest {

	private static File dir;
	private static File data;
	private static String n1;
	private static String n2;

	@BeforeClass
	public static void startPair() throws Exception {
		Assume.assumeTrue("two_nodes.sh needs root", "root".equals(System.getProperty("user.name")));
		dir = new File("target/it/twonodes-" + System.nanoTime()).getAbsoluteFile();
		// not under target/ of a clone under /tmp or /var/tmp: the daemon refuses to add directories there
		data = new File("/var/opt/tfa-it-" + System.nanoTime());
		// names of their own, so that no other pair's namespaces are touched
		String id = Long.toString(ProcessHandle.current().pid(), 36);
		n1 = "tn" + id + "a";
		n2 = "tn" + id + "b";
		pair("start", n1, n2);
		pair("stop");
		pair("start");
	}

	@AfterClass
	public static void stopPair() throws Exception {
		if (dir != null) {
			pair("stop");
			FileUtils.deleteDirectory(data);
		}
	}

	private static void pair(String... args) throws Exception {
		TfaTestHome.twoNodes(dir, args[0], Arrays.copyOfRange(args, 1, args.length));
	}

	private static File home(String node) {
		return new File(dir, node + "/tfa_home");
	}

	private static String read(String node, String file) throws IOException {
		List<String> lines = Files.readAllLines(new File(home(node), file).toPath());
		return lines.get(lines.size() - 1).trim();
	}

	/** What CommandLine prints, run inside node (its network namespace) as the daemon owner. */
	private static String cli(String node, String request) throws Exception {
		return TfaTestHome.commandLineInNode(dir, node, request);
	}

	/** An ADR-style trace directory of database db on node, with one alert log. */
	private static String traceDir(String node, String db) throws IOException {
		File trace = new File(data, node + "/diag/rdbms/" + db + "/" + db + "1/trace");
		trace.mkdirs();
		Files.write(new File(trace, "alert_" + db + "1.log").toPath(), "Starting ORACLE instance\n".getBytes());
		return trace.getPath();
	}

	@Test
	public void a_printhostsListsBothNodesOnBoth() throws Exception {
		for (String node : new String[] { n1, n2 }) {
			String out = cli(node, "printhosts:");
			assertTrue(out, out.contains("Host Name : " + n1) && out.contains("Host Name : " + n2));
		}
	}

	@Test
	public void b_checkTFAStatusAnswersOneLinePerNode() throws Exception {
		String out = cli(n1, "checkTFAStatus:");
		for (String node : new String[] { n1, n2 }) {
			assertTrue(out, out.contains("CheckOK!" + node + "!" + read(node, "internal/.pidfile") + "!5000!"));
		}
	}

	@Test
	public void c_setmasterReachedNode2() throws Exception {
		String log = "";
		for (File f : new File(home(n2), "log").listFiles()) {
			if (f.getName().startsWith("tfa.")) {
				log += new String(Files.readAllBytes(f.toPath()));
			}
		}
		assertTrue(log, log.contains("[NonRootMessageHandler-") && log.contains("Master node set is : " + n1));
	}

	@Test
	public void d_adddirectoryOnNode2AndPrintdirectoriesOfBoth() throws Exception {
		String dir1 = traceDir(n1, "dbone");
		String dir2 = traceDir(n2, "dbtwo");
		assertTrue(cli(n1, "adddirectory:" + dir1).contains(dir1));
		String out = cli(n1, "adddirectory:" + dir2 + ":-node " + n2);
		assertTrue(out, out.contains(dir2));
		out = cli(n1, "printdirectories::::" + n1 + "," + n2);
		assertTrue(out, out.contains(dir1 + "!" + n1 + "!") && out.contains(dir2 + "!" + n2 + "!"));
	}

	@Test
	public void e_printinventoryAllListsFilesOfBoth() throws Exception {
		cli(n1, "runinventory:");
		cli(n2, "runinventory:");
		String out = "";
		for (int i = 0; i < 30 && !(out.contains("alert_dbone1.log") && out.contains("alert_dbtwo1.log")); i++) {
			Thread.sleep(1000);
			out = cli(n1, "printinventory:all");
		}
		assertTrue(out, out.contains("alert_dbone1.log") && out.contains("alert_dbtwo1.log!") && out.contains("!" + n2));
	}

	@Test
	public void f_printlogShowsBothNodes() throws Exception {
		String out = cli(n1, "printlog:");
		assertTrue(out, out.contains("Node: " + n1) && out.contains("Node: " + n2));
	}

	@Test
	public void g_checkdbexistenceFindsNode2Database() throws Exception {
		assertTrue(cli(n1, "checkdbexistence:dbtwo").contains("DB EXISTS"));
		assertTrue(cli(n1, "checkdbexistence:dbnone").contains("DB DOES NOT EXIST"));
	}

	@Test
	public void h_executecommandprintRunsTfactlOnNode2() throws Exception {
		File incident = new File(data, n2 + "/diag/rdbms/dbtwo/dbtwo1/incident/incdir_4711");
		incident.mkdirs();
		String out = cli(n1, "executecommandprint:" + n2 + ":tfactlips:show incidents " + new File(data, n2));
		assertTrue(out, out.contains("diag/rdbms/dbtwo/dbtwo1 4711") && out.contains("1 incidents found"));
	}

	@Test
	public void i_checkaccessonremoteAnswersAsNode2Table() throws Exception {
		assertTrue(cli(n1, "checkaccessonremote:" + n2 + ":root").contains("SUCCESS"));
		assertTrue(cli(n1, "checkaccessonremote:" + n2 + ":nobody").contains("FAILED"));
	}

	@Test
	public void z_node2StoppedThenRemoved() throws Exception {
		long pid = Long.parseLong(read(n2, "internal/.pidfile"));
		assertTrue(cli(n2, "stop TFAMain").contains("SUCCESS"));
		// the answer comes before node 2 has closed its database and ended: wait (at most 60 s) until its pid is gone
		for (int i = 0; i < 600 && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false); i++) {
			Thread.sleep(100);
		}
		String out = cli(n1, "checkTFAStatus:");
		assertTrue(out, out.contains("CheckFAIL!" + n2 + "!-"));
		assertTrue(cli(n1, "removehost:" + n2).contains("SUCCESS"));
		out = cli(n1, "printhosts:");
		assertTrue(out, out.contains("Host Name : " + n1));
		assertFalse(out, out.contains(n2));
		// node 2, when it asks at its next start, learns that node 1 no longer lists it
		assertTrue(cli(n1, "checkremovedhost:" + n2).contains("REMOVED"));
	}
}
