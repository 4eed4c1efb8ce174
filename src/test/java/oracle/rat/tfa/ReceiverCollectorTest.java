/*
 * Integration tests that run a receiver process and a collector daemon in this JVM, each on its
 * own home. They check that each side lists the other, that a diagnostic collection and lines
 * appended to inventoried files become searchable on the receiver, and that receiver commands,
 * stored actions and collector removal take effect. The class setup runs once, and all tests share
 * the host name, key and receiver port it leaves in static fields. Owner commands go through cl to
 * either home. Searches and polls go through ask, which opens a new authenticated socket for each
 * request and reads until a DONE line.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A receiver daemon started from its home's jar (RUN_MODE=receiver) and a collector daemon in this
 * JVM, each on a home of its own with free ports, set up as README says: the receiver registers the
 * collector (addcollectornode), the collector registers the receiver (TFAReceiverManager -a, before
 * its start) and sends collections and real-time data (r.send.collections, r.send.data.realtime).
 * Searches go to the receiver port through the collector handshake, as ReceiverWebService sends them.
 */
public class ReceiverCollectorTest {

	/**
	 * Home of the receiver process, used by cl for printcollectors, addcollectornode and the other
	 * receiver words below.
	 */
	private static File rhome;
	/**
	 * Home of the collector daemon that TFAMain.main starts in this JVM.
	 */
	private static File chome;
	/**
	 * Alert log in the collector's inventoried directory; a test appends to it to check real-time
	 * indexing.
	 */
	private static File alertLog;
	/**
	 * This machine's name, used as the collector's node name at both ends and as the prefix of
	 * every receiver request.
	 */
	private static String host;
	/**
	 * The one encrypted key given to the receiver by addcollectornode, to the collector by
	 * TFAReceiverManager, and to every socket handshake.
	 */
	private static String key;
	/**
	 * Receiver port, read from the receiver home after the receiver has started.
	 */
	private static int rport;
	/**
	 * Handle of the receiver process, destroyed after all tests.
	 */
	private static Process receiver;
	/**
	 * Diagnostic root outside the build tree, deleted after all tests.
	 */
	private static File diag;

	/**
	 * The receiver must be running and must know the collector before the collector registers it.
	 * The config edit, directory, inventory and receiver registration are all in place before
	 * TFAMain.main starts the collector.
	 */
	@BeforeClass
	public static void startReceiverAndCollector() throws Exception {
		// nanoTime in the path gives each run a fresh directory, so no home from an earlier run is
		// reused.
		File top = new File("target/it/rc-" + System.nanoTime()).getAbsoluteFile();
		rhome = new File(top, "r/tfa_home");
		receiver = TfaTestHome.startReceiver(rhome);
		// Integer.parseInt throws if the file does not hold a plain number, which fails the whole
		// class.
		rport = Integer.parseInt(TfaTestHome.read(rhome, "receiver/internal/rport.txt"));
		host = new Host().getHostname().trim();
		// A fresh key for each run; the same value is given to both sides, so the handshake in ask
		// can match.
		key = EncryptionUtil.encrypt("collector-key-" + System.nanoTime());
		// The collector joins group g1, which later appears as host!g1 in printcollectors and is
		// the group named in the storeaction test's action name.
		assertTrue(cl(rhome, "addcollectornode:x~node=" + host + "~group=g1~hostkey=" + key).contains("DONE"));

		chome = TfaTestHome.layOut("rc-collector");
		File rconfig = new File(chome, "receiver/internal/rconfig.properties");
		// Text replacement turns on collections and real-time sending; if neither false value is
		// in the file, it is written back unchanged.
		Files.write(rconfig.toPath(), TfaTestHome.read(chome, "receiver/internal/rconfig.properties").replace("collections=false", "collections=true")
				.replace("realtime=false", "realtime=true").getBytes());
		// not under /tmp, where the daemon refuses directories
		diag = new File("/var/opt/tfa-it-" + System.nanoTime());
		// The directory follows the diag/rdbms/<db>/<instance>/trace layout.
		File dir = new File(diag, "diag/rdbms/orcl/orcl1/trace");
		dir.mkdirs();
		alertLog = new File(dir, "alert_orcl1.log");
		// a time inside the collection's -since 1d
		String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date());
		// Each content line is preceded by a timestamp line in ISO format with an offset.
		Files.write(alertLog.toPath(), (now + "\nStarting ORACLE instance alpha-line\n").getBytes());
		Files.write(new File(dir, "orcl1_ora_1.trc").toPath(), (now + "\nbeta-line\n").getBytes());
		// Each of these three commands runs as a separate JVM on the collector home and must exit
		// with 0 before the daemon starts.
		run(chome, "oracle.rat.tfa.OfflineMessageHandler", host + ":adddirectory:" + dir.getCanonicalPath(), "-tfaHome", chome.getPath());
		run(chome, "oracle.rat.tfa.OfflineMessageHandler", host + ":runinventory:", "-tfaHome", chome.getPath());
		// Registers the receiver at host and rport, using the shared key, under the name receiver.
		run(chome, "oracle.rat.tfa.TFAReceiverManager", chome.getPath(), "-a", host, key, "" + rport, "receiver");
		// The console streams are saved and put back after TFAMain.main returns, in case the
		// daemon's start redirected them.
		PrintStream out = System.out;
		PrintStream err = System.err;
		TFAMain.main(new String[] { chome.getPath() });
		System.setOut(out);
		System.setErr(err);
	}

	@AfterClass
	public static void stopReceiver() throws Exception {
		// Only the receiver process is stopped here; the collector runs inside this JVM.
		receiver.destroy();
		org.apache.commons.io.FileUtils.deleteDirectory(diag);
	}

	private static void run(File home, String... args) throws Exception {
		// The command is java -cp <home classpath> followed by args, so args start at slot 3.
		String[] cmd = new String[args.length + 3];
		cmd[0] = "java";
		cmd[1] = "-cp";
		cmd[2] = TfaTestHome.classpath(home);
		System.arraycopy(args, 0, cmd, 3, args.length);
		// Both output streams go to run.out in the home, which each run overwrites; a nonzero exit
		// fails the assertion.
		assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "run.out")).start().waitFor());
	}

	/** The daemon owner's CommandLine on the home's SSL port. */
	private static String cl(File home, String request) throws Exception {
		return TfaTestHome.owner(home, request);
	}

	/** What the receiver answers to jsonsearch for the json, up to DONE. */
	private static String jsonsearch(String json) throws Exception {
		// The request form is <host>:jsonsearch:<host>~query::<json>.
		return ask(host + ":jsonsearch:" + host + "~query::" + json);
	}

	/** What the receiver port answers this collector to the request, up to DONE. */
	private static String ask(String request) throws Exception {
		// The handshake is made as the collector named host; a null socket means the receiver
		// refused it, as the removal test expects.
		SSLSocket socket = SocketManager.getAuthenticatedSocketConnectionR(host, "127.0.0.1", rport, key);
		assertNotNull(socket);
		PrintWriter w = new PrintWriter(socket.getOutputStream(), true);
		BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		w.println(request);
		StringBuilder reply = new StringBuilder();
		// Lines are joined with no separator; the DONE line is left out, and end of stream also
		// ends the reply.
		for (String line = r.readLine(); line != null && !line.equals("DONE"); line = r.readLine()) {
			reply.append(line);
		}
		socket.close();
		return reply.toString();
	}

	/** The jsonsearch reply for text, waiting up to a minute for a hit. */
	private static String find(String text) throws Exception {
		String reply = "";
		// Up to 60 tries, one second apart. The reply starts empty, so there is always at least
		// one try. The last reply is returned even without a hit, so the caller's assertion shows
		// it.
		for (int i = 0; i < 60 && !reply.contains(text); i++) {
			Thread.sleep(1000);
			reply = jsonsearch("{\"q\":\"" + text + "\",\"paging\":\"10\"}");
		}
		return reply;
	}

	@Test
	public void collectorAndReceiverListEachOther() throws Exception {
		// The receiver lists the collector as host!g1; the collector lists the receiver as
		// host!host.
		assertTrue(cl(rhome, "printcollectors:false").contains(host + "!g1"));
		assertTrue(cl(chome, "printreceivers:").contains(host + "!" + host));
	}

	@Test
	public void collectionReachesTheReceiverAndIsFoundByJsonsearch() throws Exception {
		// The logid is the time to the second; the request repeats it before the host name as its
		// last field.
		String logid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		assertTrue(cl(chome, "startdiagcollection:-node local -since 1d -rdbms -tag rc -z rc.zip -logid " + logid + " :" + logid + host)
				.contains("SUCCESS"));
		// Waits until the collection's own cinfo document is indexed under host.rc.
		String reply = find("collectionpath:" + host + ".rc");
		assertTrue(reply, reply.contains("\"Filetype\":\"cinfo\""));
		// each file of the collection is indexed with the collection it came in; the trace file only so
		reply = jsonsearch("{\"q\":\"orcl1_ora_1.trc\",\"paging\":\"10\"}");
		// Hits 1 means the trace file was indexed once, tagged with its collection.
		assertTrue(reply, reply.contains("\"collection\":\"" + host + ".rc\"") && reply.contains("\"Hits\":1"));
		assertTrue(new File(rhome, "repository/receiver/" + host + "/collections/" + host + ".rc/" + host + ".zip_inventory.xml").exists());
		// A query that matches nothing answers Hits 0, not an empty reply.
		assertTrue(jsonsearch("{\"q\":\"no-such-text-anywhere\"}").contains("\"Hits\":0"));
		// the collection counts once against the collector's quota, with its unpacked size
		long unpacked = 0;
		// Sums the uncompressed sizes of all entries of the zip stored on the receiver.
		try (ZipFile zip = new ZipFile(new File(rhome, "repository/receiver/" + host + "/collections/" + host + ".rc.zip"))) {
			for (ZipEntry e : Collections.list(zip.entries())) {
				unpacked += e.getSize();
			}
		}
		String usage = "";
		// Keeps only the usage lines that name this zip.
		for (String line : Files.readAllLines(new File(rhome, "repository/receiver/metadata/" + host + ".dusage").toPath())) {
			usage += line.contains(host + ".rc.zip") ? line + "\n" : "";
		}
		// split drops trailing empty strings, so one matching line gives length 1. No match gives
		// an empty string, which also has length 1 but fails the size check.
		assertTrue(usage, usage.split("\n").length == 1 && usage.contains("|" + unpacked + "|"));
	}

	@Test
	public void lineAppendedToAnInventoriedFileIsFoundWithinAMinute() throws Exception {
		// Checks that the file's first content is indexed before the append, so a later gamma-line
		// hit comes from the new line.
		assertTrue(find("alpha-line").contains("Starting ORACLE instance alpha-line"));
		// The true argument opens the file for appending, keeping the earlier lines.
		FileWriter w = new FileWriter(alertLog, true);
		w.write("ORA-07445: gamma-line\n");
		w.close();
		assertTrue(find("gamma-line").contains("ORA-07445: gamma-line"));
	}

	@Test
	public void metadataIsAddedAndFoundThroughJsonsearch() throws Exception {
		// Storing a metadata document answers the single line Hello.
		assertEquals("Hello", jsonsearch("{\"type\":\"rcuser\",\"_req_to\":\"metaindexer\",\"name\":\"u1\"}"));
		String reply = jsonsearch("{\"type\":\"rcuser\",\"_req_to\":\"metasearcher\"}");
		// Only the one rcuser document stored above is expected.
		assertTrue(reply, reply.contains("\"Hits\":1") && reply.contains("\"name\":\"u1\""));
	}

	@Test
	public void receiverWordsAreAnsweredOnTheSslPort() throws Exception {
		// The port the receiver reports must be the one it wrote to rport.txt.
		assertTrue(cl(rhome, "printreceiverport:" + host).contains("PORT:" + rport));
		// The first whitespace-separated token of the reply is the client count; the connected
		// collector makes it at least 1.
		String count = cl(rhome, "clientscount:").trim().split("\\s+")[0];
		assertTrue(count, Integer.parseInt(count) >= 1);
		assertTrue(cl(rhome, "createtopic:t1").contains("DONE"));
		// Adds client c3 of type t with no group, so the plain listing shows c3!null.
		assertTrue(cl(rhome, "syncclientobject:" + host + "~cnode=c3~cpassword=" + key + "~ctype=t").contains("DONE"));
		assertTrue(cl(rhome, "printcollectors:false").contains("c3!null"));
		assertTrue(cl(rhome, "updaterload:c3:inc").contains("DONE"));
		// After the load update, the detailed listing must show the exact line c3!null!-1!1!t.
		assertTrue(cl(rhome, "printcollectors:true").contains("c3!null!-1!1!t"));
	}

	@Test
	public void actionForTheCollectorsGroupIsHandedToItOnceByGetpollingthreadaction() throws Exception {
		String args = "startmonitor_" + host;
		// The action name names group g1, the collector's group.
		assertTrue(cl(rhome, "storeaction:action_name=tfar_g1_startmonitor~run_mode=Receiver~action_args=" + args).contains("SUCCESS"));
		// The first poll by host returns the action_args; the second returns nothing, so the
		// action is handed over once.
		assertEquals(args, ask(host + ":getpollingthreadaction:"));
		assertEquals("", ask(host + ":getpollingthreadaction:"));
	}

	@Test
	public void removedCollectorIsNotListedAndIsRefused() throws Exception {
		// c2 is registered with the shared key and no group; the handshake below succeeds while c2
		// is registered.
		assertTrue(cl(rhome, "addcollectornode:x~node=c2~hostkey=" + key).contains("DONE"));
		SSLSocket socket = SocketManager.getAuthenticatedSocketConnectionR("c2", "127.0.0.1", rport, key);
		assertNotNull(socket);
		socket.close();
		// The reply is not checked; the listing and the null handshake below show the removal.
		cl(rhome, "removecollector:c2");
		assertFalse(cl(rhome, "printcollectors:false").contains("c2!"));
		assertNull(SocketManager.getAuthenticatedSocketConnectionR("c2", "127.0.0.1", rport, key));
	}
}
