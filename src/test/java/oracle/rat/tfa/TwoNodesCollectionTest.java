package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.rat.tfa.util.TfaTestHome;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Collections across the two nodes of bin/two_nodes.sh (as root), with CommandLine on a node as the
 * daemon owner. Node 2 gets a repository of its own (the offline changerepository between a first
 * start and the second), so that its zips travel to node 1. The last test stops node 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoNodesCollectionTest {

	private static File dir;
	private static File data;
	private static String n1;
	private static String n2;
	private static long logId = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

	@BeforeClass
	public static void startPair() throws Exception {
		Assume.assumeTrue("two_nodes.sh needs root", "root".equals(System.getProperty("user.name")));
		dir = new File("target/it/twonodescoll-" + System.nanoTime()).getAbsoluteFile();
		// not under /tmp, where the clone may be: the daemon refuses to add directories there
		data = new File("/var/opt/tfa-it-" + System.nanoTime());
		String id = Long.toString(ProcessHandle.current().pid(), 36);
		n1 = "tc" + id + "a";
		n2 = "tc" + id + "b";
		pair("start", n1, n2);
		pair("stop");
		File home2 = home(n2);
		File repository2 = new File(dir, n2 + "/repository");
		repository2.mkdirs();
		run("unshare", "--uts", "sh", "-c", "hostname " + n2 + " && exec java -cp " + TfaTestHome.classpath(home2)
				+ " oracle.rat.tfa.OfflineMessageHandler '" + n2 + ":changerepository:" + repository2 + " 10240' -tfaHome " + home2);
		pair("start");
		for (String node : new String[] { n1, n2 }) {
			String trace = alertLog(node, 20000).getParent();
			assertTrue(cli(node, "adddirectory:" + trace).contains(trace));
		}
		inventoried();
	}

	@AfterClass
	public static void stopPair() throws Exception {
		if (dir != null) {
			pair("stop");
			FileUtils.deleteDirectory(data);
		}
	}

	private static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static void pair(String... args) throws Exception {
		TfaTestHome.twoNodes(dir, args[0], Arrays.copyOfRange(args, 1, args.length));
	}

	private static File home(String node) {
		return new File(dir, node + "/tfa_home");
	}

	/** What CommandLine prints, run inside node (its network namespace) as the daemon owner. */
	private static String cli(String node, String request) throws Exception {
		return TfaTestHome.commandLineInNode(dir, node, request);
	}

	/** The alert log of node's database, written anew: a start line naming the node, then size bytes that do not compress. */
	private static File alertLog(String node, int size) throws IOException {
		File trace = new File(data, node + "/diag/rdbms/orcl/orcl1/trace");
		trace.mkdirs();
		File log = new File(trace, "alert_orcl1.log");
		byte[] noise = new byte[size * 3 / 4];
		new Random().nextBytes(noise);
		String start = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date());
		Files.write(log.toPath(), (start + "\nStarting ORACLE instance (normal) on " + node + "\n"
				+ Base64.getMimeEncoder().encodeToString(noise) + "\n").getBytes());
		return log;
	}

	/** Both nodes' inventories hold their alert log (a collection inventories its files anew). */
	private static void inventoried() throws Exception {
		for (String node : new String[] { n1, n2 }) {
			cli(node, "runinventory:");
			String out = "";
			for (int i = 0; i < 60 && !out.contains("alert_orcl1.log"); i++) {
				Thread.sleep(1000);
				out = cli(node, "printinventory:");
			}
			assertTrue(out, out.contains(new File(data, node).getPath()));
		}
	}

	/** Starts a collection from node 1 of the nodes named by -node; its id. */
	private static String collect(String nodes, String tag) throws Exception {
		String id = ++logId + n1;
		String out = cli(n1, "startdiagcollection: -node " + nodes + " -since 1d -database orcl -copy -logid " + logId
				+ " -tag " + tag + " -z " + tag + ".zip:" + id);
		assertTrue(out, out.contains("SUCCESS"));
		return id;
	}

	private static File repository1(String tag) {
		return new File(dir, "repository/" + tag);
	}

	/** The collection log on node 1 once it says the collection is over. */
	private static String finished(String id, String tag) throws Exception {
		File log = new File(repository1(tag), "diagcollect_" + id.substring(0, 14) + "_" + n1 + ".log");
		String text = "";
		for (int i = 0; i < 180 && !text.contains("Completed collection of zip files."); i++) {
			Thread.sleep(1000);
			text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
		}
		assertTrue(text, text.contains("Completed collection of zip files."));
		return text;
	}

	/** The alert log in node's zip of the collection tag in node 1's repository. */
	private static String alertLogIn(String node, String tag) throws IOException {
		try (ZipFile zip = new ZipFile(new File(repository1(tag), node + "." + tag + ".zip"))) {
			for (ZipEntry e : java.util.Collections.list(zip.entries())) {
				if (e.getName().endsWith("alert_orcl1.log")) {
					return new String(zip.getInputStream(e).readAllBytes());
				}
			}
		}
		return "";
	}

	@Test
	public void a_collectionOfAllNodesBringsBothZipsToNode1() throws Exception {
		String id = collect("all", "ta");
		String log = finished(id, "ta");
		assertTrue(log, log.contains("Summary!" + n2 + "!") && log.contains("!Completed"));
		assertTrue(alertLogIn(n1, "ta").contains("on " + n1));
		assertTrue(alertLogIn(n2, "ta").contains("on " + n2));
		assertFalse(new File(dir, n2 + "/repository/ta").exists());
		String printed = "";
		for (String line : cli(n1, "printcollections:").split("\n")) {
			if (line.startsWith(id + "!")) {
				printed = line;
			}
		}
		String[] fields = printed.split("!");
		assertTrue(printed, fields.length > 10 && fields[3].contains(n1) && fields[3].contains(n2));
		assertTrue(printed, Long.parseLong(fields[10]) > 0);
	}

	@Test
	public void b_collectionOfNode2AloneBringsItsZipOnly() throws Exception {
		String id = collect(n2, "tb");
		String log = finished(id, "tb");
		assertTrue(log, new File(repository1("tb"), n2 + ".tb.zip").exists());
		assertTrue(alertLogIn(n2, "tb").contains("on " + n2));
		assertFalse(new File(repository1("tb"), n1 + ".tb.zip").exists());
	}

	@Test
	public void c_checktagexistsReportsTheNodeWithTheTag() throws Exception {
		new File(dir, n2 + "/repository/tc").mkdirs();
		String out = cli(n1, "checktagexists:tc:" + n1 + "," + n2);
		assertTrue(out, out.contains("Tag already exists in host " + n2) && out.contains("DONE"));
		assertFalse(out, cli(n1, "checktagexists:tnone:" + n1 + "," + n2).contains("Tag already exists"));
	}

	@Test
	public void d_copytagfileOnNode2BringsTheFileToNode1() throws Exception {
		File tag = new File(dir, n2 + "/repository/td");
		tag.mkdirs();
		Files.write(new File(tag, "notes.txt").toPath(), ("made on " + n2 + "\n").getBytes());
		assertTrue(cli(n2, "copytagfile:repofile-root-TAG-td-FILE-notes.txt:" + n1).contains("DONE"));
		File copy = new File(repository1("td"), "notes.txt");
		for (int i = 0; i < 30 && copy.length() == 0; i++) {
			Thread.sleep(500);
		}
		assertEquals("made on " + n2 + "\n", new String(Files.readAllBytes(copy.toPath())));
	}

	@Test
	public void e_stopcollectionStopsItOnBothNodes() throws Exception {
		alertLog(n1, 40000000);
		alertLog(n2, 40000000);
		String id = collect("all", "te");
		File tag2 = new File(dir, n2 + "/repository/te");
		// the stop reaches node 2 while it writes its zip: a stop before its file loop is a known gap (the README)
		File zip2 = new File(tag2, n2 + ".te.zip");
		for (int i = 0; i < 120 && zip2.length() == 0; i++) {
			Thread.sleep(250);
		}
		String out = cli(n1, "stopcollection:" + id);
		assertTrue(out, out.contains("Sending request to stop collection " + id + " to host " + n2) && out.contains("SUCCESS"));
		for (int i = 0; i < 30 && tag2.exists(); i++) {
			Thread.sleep(500);
		}
		assertFalse(repository1("te").exists());
		assertFalse(tag2.exists());
		// both daemons go on answering
		assertTrue(cli(n1, "printhosts:").contains("Host Name : " + n2));
		assertTrue(cli(n2, "printhosts:").contains("Host Name : " + n1));

		out = cli(n1, "stopcollection:20000101000000" + n1);
		assertTrue(out, out.contains("No running collection found on this node for CollectionId: 20000101000000" + n1));
		assertTrue(out, out.contains("FAILED"));
	}

	@Test
	public void z_collectionWhileNode2IsDownNamesItInTheLog() throws Exception {
		alertLog(n1, 20000);
		assertTrue(cli(n2, "stop TFAMain").contains("SUCCESS"));
		String id = collect("all", "tz");
		String log = finished(id, "tz");
		assertTrue(log, log.contains("Unable to connect to Node " + n2) && log.contains("Summary!" + n2 + "!Failed"));
		assertTrue(alertLogIn(n1, "tz").contains("on " + n1));
	}
}
