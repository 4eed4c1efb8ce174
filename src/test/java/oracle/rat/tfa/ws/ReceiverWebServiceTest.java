/*
 * Starts a receiver daemon in a fresh home under target/it and sets up the admin login with
 * bin/setup_rweb.sh. It then launches the web server in a second JVM on a free port and drives the
 * servlet with form POSTs, whose replies are plain text or JSON. The tests cover flood answers,
 * login and session checks, search over data streamed in on a collector's SSL transferdata socket,
 * file reads with grep and time merging, refused file paths and the oerr lookup. All tests share
 * one home, receiver and web server, started once and destroyed after the class.
 */
package oracle.rat.tfa.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.receiver.TFAMessage;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ReceiverWebService in Jetty (ReceiverWebServer on src/main/webapp, a free port) against a
 * receiver started as TFAMainReceiverTest starts it and set up with bin/setup_rweb.sh, as the
 * README says. Each HttpClient is a browser: it keeps the session cookie.
 */
public class ReceiverWebServiceTest {

	/**
	 * The admin password given to setup_rweb.sh and used by every login.
	 */
	private static final String PASSWORD = "rweb-Admin-7";
	private static File home;
	private static Process daemon;
	private static Process web;
	private static URI uri;

	@BeforeClass
	public static void start() throws Exception {
		// the servlet finds the product home above the path's /tfa/
		home = new File("target/it/rweb-" + System.nanoTime() + "/tfa/tfa_home").getAbsoluteFile();
		daemon = TfaTestHome.startReceiver(home);
		assertEquals(0, new ProcessBuilder("bin/setup_rweb.sh", home.getPath(), PASSWORD).inheritIO().start().waitFor());
		// Binding port 0 and then closing the socket picks a free port for the web server to take.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		// catalina.base points at home/tomcat, the folder whose r.properties the not-set-up test
		// edits.
		web = new ProcessBuilder("java", "-Dcatalina.base=" + home + "/tomcat", "-cp", TfaTestHome.classpath(home),
				"oracle.rat.tfa.ws.ReceiverWebServer", "src/main/webapp", "" + port).redirectErrorStream(true)
				.redirectOutput(new File(home, "web.out")).start();
		uri = URI.create("http://127.0.0.1:" + port + "/ReceiverWebService");
		// Waits up to 300 × 100 ms = 30 seconds. A ConnectException means nothing is listening
		// yet, so the loop sleeps and retries, while any answer to this empty POST ends the wait.
		for (int i = 0; i < 300; i++) {
			try {
				post(browser());
				break;
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stop() {
		web.destroy();
		daemon.destroy();
	}

	private static HttpClient browser() {
		// A new CookieManager for each client keeps sessions apart, so every browser() call starts
		// logged out.
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
	}

	/** The response to a POST of the form name1, value1, name2, value2 ... */
	private static HttpResponse<String> send(HttpClient browser, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// Only the values are URL-encoded, and names go in as they are; for example, send(b,
		// "opt", "check") posts the body opt=check. An odd number of arguments reads past the
		// array on the last name.
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		return browser.send(HttpRequest.newBuilder(uri).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String post(HttpClient browser, String... form) throws Exception {
		return send(browser, form).body();
	}

	/**
	 * Returns a fresh client whose cookie store holds the session of an admin login that has been
	 * asserted to succeed.
	 */
	private static HttpClient loggedIn() throws Exception {
		HttpClient browser = browser();
		assertTrue(post(browser, "opt", "login", "user", "admin", "pass", PASSWORD).contains("LOGINSUCCESS"));
		return browser;
	}

	@Test
	public void noOptIsAFloodAndALoginWithoutKeyIsNotSetUp() throws Exception {
		// A POST with no opt at all is answered as a flood.
		assertEquals("CONNECTION_FLOOD\n", post(browser()));
		Path rprops = new File(home, "tomcat/r.properties").toPath();
		String set = Files.readString(rprops);
		try {
			// Blanks the r.key line (multiline mode lets ^ and $ match each line) so that login
			// answers NOTSETUP. The finally block restores the file so later tests can log in.
			Files.writeString(rprops, set.replaceAll("(?m)^r\\.key=.*$", "r.key="));
			assertEquals("NOTSETUP\n", post(browser(), "opt", "login", "user", "admin", "pass", PASSWORD));
		} finally {
			Files.writeString(rprops, set);
		}
	}

	@Test
	public void theAdminPasswordLogsInWithItsCookieAndAWrongOneFails() throws Exception {
		HttpClient browser = browser();
		// The wrong password comes first on the same client, showing that a single failure doesn't
		// block a later correct login.
		assertEquals("LOGINFAILED\n", post(browser, "opt", "login", "user", "admin", "pass", "wrong"));
		HttpResponse<String> r = send(browser, "opt", "login", "user", "admin", "pass", PASSWORD);
		assertEquals("USER=admin\nISADMIN=1\nLOGINSUCCESS\n", r.body());
		// The cookie must start with user=admin; and carry HttpOnly, and the header list serves as
		// the failure message.
		assertTrue(r.headers().allValues("Set-Cookie").toString(),
				r.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("user=admin;") && c.contains("HttpOnly")));
	}

	@Test
	public void sixWrongLoginsAreAFlood() throws Exception {
		HttpClient browser = browser();
		// Six failures on one client mean that even the right password is then answered
		// CONNECTION_FLOOD.
		for (int i = 0; i < 6; i++) {
			assertEquals("LOGINFAILED\n", post(browser, "opt", "login", "user", "admin", "pass", "wrong" + i));
		}
		assertEquals("CONNECTION_FLOOD\n", post(browser, "opt", "login", "user", "admin", "pass", PASSWORD));
	}

	@Test
	public void checkAnswersTheSessionUntilLogout() throws Exception {
		HttpClient browser = loggedIn();
		// check answers with the same lines as a login, but with LOGINSUCCESS first.
		assertEquals("LOGINSUCCESS\nUSER=admin\nISADMIN=1\n", post(browser, "opt", "check"));
		assertEquals("SUCCESS\n", post(browser, "opt", "logout"));
		assertEquals("LOGINFAILED\n", post(browser, "opt", "check"));
		// A new client without the session cookie is refused for mdata too.
		assertEquals("LOGINFAILED\n", post(browser(), "opt", "mdata", "rtype", "oerr", "otype", "ORA", "onumber", "600"));
	}

	/** The transferdata stream of collector node (a home of its own), registered with the receiver. */
	private static ObjectOutputStream transferdata(String node) throws Exception {
		// The collector home sits beside the tfa folder, two levels above tfa_home, for example
		// target/it/rweb-N/c1.
		File collector = new File(home.getParentFile().getParentFile(), node);
		collector.mkdirs();
		TfaTestHome.create(collector);
		String key = EncryptionUtil.encrypt(node + "-collector-key");
		// Registers the node and its encrypted host key through the receiver's owner command,
		// where DONE in the reply means it was added.
		String owner = TfaTestHome.owner(home, "addcollectornode:x~node=" + node + "~group=g1~hostkey=" + key);
		assertTrue(owner, owner.contains("DONE"));
		int rport = Integer.parseInt(TfaTestHome.read(home, "receiver/internal/rport.txt"));
		// The socket authenticates with the same key the node was registered with, on the port the
		// receiver wrote to rport.txt.
		SSLSocket socket = SocketManager.getAuthenticatedSocketConnectionR(node, "127.0.0.1", rport, key);
		// The command line is written first as text with auto-flush, and only then is the object
		// stream wrapped around the same socket.
		new PrintWriter(socket.getOutputStream(), true).println(node + ":transferdata");
		return new ObjectOutputStream(socket.getOutputStream());
	}

	/** The web service's search answer for text, waiting up to a minute for it to be found. */
	private static String search(String text) throws Exception {
		HttpClient browser = loggedIn();
		String out = "";
		// Polls once a second, up to 60 times, until the answer contains the text. The last answer
		// is returned even if it never matched, so that it shows in the assertion message.
		for (int i = 0; i < 60 && !out.contains(text); i++) {
			Thread.sleep(1000);
			out = post(browser, "opt", "search", "req", "{\"q\":\"" + text + "\",\"paging\":\"10\"}");
		}
		return out;
	}

	@Test
	public void searchAnswersWithTheReceiversJsonForALineItHolds() throws Exception {
		// this JVM is the collector node c1 (a home of its own), registered with the receiver; it
		// streams a line of its alert log as transferdata, as a collector with real-time data does
		ObjectOutputStream data = transferdata("c1");
		String line = "2026-12-16 10:20:00 ORA-00600 rweb-token seen\n";
		data.writeObject(new TFAMessage("c1", "/u01/diag/rdbms/orcl/orcl1/trace/alert_orcl1.log", line, 0L, 0L, 1L,
				(long) line.length(), "alert~RDBMS~orcl1~orcl~cluster1", null));
		data.close();

		String out = search("rweb-token");
		assertTrue(out, out.contains("\"Hits\":1,\"Results\":[{\"Contents\":\"2026-12-16 10:20:00 ORA-00600 rweb-token seen\","
				+ "\"Hostname\":\"c1\",\"Filename\":\"/u01/diag/rdbms/orcl/orcl1/trace/alert_orcl1.log\""));
	}

	@Test
	public void dataStreamedAfterACommandIsStillReceived() throws Exception {
		// collector c2 streams a line, the command its file listener sends for a deleted file, and a line
		ObjectOutputStream data = transferdata("c2");
		String log = "/u01/diag/rdbms/orcl/orcl2/trace/alert_orcl2.log";
		String first = "2026-12-16 11:00:00 ORA-00600 streamfirst seen\n";
		String second = "2026-12-16 11:05:00 ORA-00600 streamsecond seen\n";
		data.writeObject(new TFAMessage("c2", log, first, 0L, 0L, 1L, (long) first.length(), "alert~RDBMS~orcl2~orcl~cluster1", null));
		String trc = "/u01/diag/rdbms/orcl/orcl2/trace/orcl2_ora_77.trc";
		// A message with null contents that carries COMMAND:ARCHIVE for a trace file sits between
		// the two data messages.
		data.writeObject(new TFAMessage("c2", trc, null, "COMMAND:ARCHIVE=" + trc));
		data.writeObject(new TFAMessage("c2", log, second, (long) first.length(), 0L, 2L, (long) second.length(),
				"alert~RDBMS~orcl2~orcl~cluster1", null));
		data.close();

		String out = search("streamsecond");
		assertTrue(out, out.contains("\"Hits\":1,\"Results\":[{\"Contents\":\"2026-12-16 11:05:00 ORA-00600 streamsecond seen\""));
		// one usage line for each data message, none for the command
		String usage = Files.readString(new File(home, "repository/receiver/metadata/c2.dusage").toPath());
		assertEquals(usage, 2, usage.split("\n").length);
		assertFalse(usage, usage.contains(trc));
	}

	@Test
	public void fileGrepsAFileOfTheRepositoryAndMergesTwoByTime() throws Exception {
		// Files are written straight into node c1's repository folder, which the files value
		// c1:/log/a.log names.
		File dir = new File(home, "repository/receiver/c1/log");
		dir.mkdirs();
		Files.writeString(new File(dir, "a.log").toPath(), "2026-12-16 10:00:00 start\n2026-12-16 10:10:00 ORA-00600 seen\n");
		Files.writeString(new File(dir, "b.log").toPath(), "Wed Dec 16 10:05:00 2026\nsecond file\n");
		HttpClient browser = loggedIn();
		String out = post(browser, "opt", "file", "files", "c1:/log/a.log", "grepq", "ora-00600");
		// FileRead shows a doubled slash where the node folder and the requested path are joined.
		assertTrue(out, out.startsWith("{\"Facets\":[], \"FileRead\" : \"" + home + "/repository/receiver/c1//log/a.log\", \"Results\" : [\n"
				+ "{\"LineNumber\" : \"2\", \"Contents\" : \"2026-12-16 10:10:00 ORA-00600 seen\"},\n{\"LineNumber\" : \"\""));
		// With two comma-separated files, lines are merged by time and numbered in merged order.
		// b.log's 10:05:00 line, despite its other time format, lands between a.log's 10:00:00 and
		// 10:10:00 lines as number 2, and b.log's untimed "second file" line follows it as 3.
		out = post(browser, "opt", "file", "files", "c1:/log/a.log,c1:/log/b.log");
		assertTrue(out, out.contains("\"Results\" : [\n"
				+ "{\"FileName\" : \"a.log\",\"LineNumber\" : \"1\", \"Contents\" : \"2026-12-16 10:00:00 start\"},\n"
				+ "{\"FileName\" : \"b.log\",\"LineNumber\" : \"2\", \"Contents\" : \"Wed Dec 16 10:05:00 2026\"},\n"
				+ "{\"FileName\" : \"b.log\",\"LineNumber\" : \"3\", \"Contents\" : \"second file\"},\n"
				+ "{\"FileName\" : \"a.log\",\"LineNumber\" : \"4\", \"Contents\" : \"2026-12-16 10:10:00 ORA-00600 seen\"},\n"));
	}

	@Test
	public void filesWithDotsOrASemicolonAreRefused() throws Exception {
		HttpClient browser = loggedIn();
		// A path that climbs with .. and one that holds a ; both get the invalid-characters
		// answer.
		assertEquals("Input contains invalid characters.\n", post(browser, "opt", "file", "files", "c1:/log/../../../etc/passwd"));
		assertEquals("Input contains invalid characters.\n", post(browser, "opt", "file", "files", "c1:/log/a.log;id"));
	}

	@Test
	public void mdataOerrPrintsTheMessageOfTheCode() throws Exception {
		String out = post(loggedIn(), "opt", "mdata", "rtype", "oerr", "otype", "ORA", "onumber", "600");
		// The reply echoes the perl command run with bin/scripts/tfa_mq.pl under the home,
		// followed by that command's output.
		assertTrue(out, out.startsWith("Started request oerr-\nRunning command perl " + home + "/bin/scripts/tfa_mq.pl oerr"));
		assertTrue(out, out.contains("\n00600, 00000, \"a consistency check of the server failed") && out.contains("\n// *Cause: "));
	}
}
