package oracle.rat.tfa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.entity.Dom0PrivateNetwork;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An ODA node and its dom0 on this machine, each a daemon started by TFAMain on a home of its own:
 * the dom0 (NODE_TYPE=ODADom0, its own process, without internal/ssl.properties yet) and the node
 * (NODE_TYPE=ODA, this JVM), whose database holds the dom0's private address 127.0.0.2 before its
 * start. The node finds the dom0's PrivateConnAcceptor on its usable ports. It sends addhost only
 * after a fixed 90 s wait for the dom0's restart, so the test sends that line itself.
 */
public class TFAMainODATest {

	private static File dom0;
	private static File node;
	private static Process daemon;
	private static int privatePort;
	private static String host;

	@BeforeClass
	public static void startDom0AndNode() throws Exception {
		File dir = new File("target/it/oda-" + System.nanoTime()).getAbsoluteFile();
		dom0 = setup(new File(dir, "dom0/tfa_home"), "ODADom0");
		node = setup(new File(dir, "node/tfa_home"), "ODA");
		File ports = new File(dir, "ports");
		TfaTestHome.writeFreePorts(ports, 6);
		List<String> p = Files.readAllLines(ports.toPath());
		privatePort = Integer.parseInt(p.get(2));
		// the dom0: main port, plain port, PrivateConnAcceptor; the node tries the dom0's acceptor
		// port first
		Files.write(new File(dom0, "internal/usableports.txt").toPath(), p.subList(0, 3));
		Files.write(new File(node, "internal/usableports.txt").toPath(), Arrays.asList(p.get(3), p.get(2), p.get(4), p.get(5)));
		host = new Host().getHostname().trim();

		daemon = new ProcessBuilder("java", "-cp", TfaTestHome.classpath(dom0), "oracle.rat.tfa.TFAMain", dom0.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "dom0.out")).start();
		String answer = null;
		for (int i = 0; i < 300 && !"CheckOK".equals(answer); i++) {
			Thread.sleep(100);
			answer = ask(host + ":checkPrivateConnAcceptor");
		}
		assertEquals("CheckOK", answer);
		// a dom0 that has not had the node's certificates yet
		new File(dom0, "internal/ssl.properties").delete();

		Properties.getInstance(node.getPath());
		new Dom0PrivateNetwork("127.0.0.2").store();
		List<String> stored = new ArrayList<String>();
		EntityCursor<String> keys = DbManager.getInstance().getAllEntities(Dom0PrivateNetwork.class).keys();
		for (String ip : keys) {
			stored.add(ip);
		}
		keys.close();
		// only then the node's start, so that ODAChecker never stores and tries the code's own addresses
		assertEquals(Arrays.asList("127.0.0.2"), stored);
		TFAMain.main(new String[] { node.getPath() });
	}

	private static File setup(File home, String nodeType) throws Exception {
		assertEquals(0, new ProcessBuilder("bin/setup_home.sh", home.getPath()).inheritIO().start().waitFor());
		File setup = new File(home, "tfa_setup.txt");
		Files.write(setup.toPath(), new String(Files.readAllBytes(setup.toPath())).replace("NODE_TYPE=TYPICAL", "NODE_TYPE=" + nodeType).getBytes());
		return home;
	}

	/** The first line the dom0's PrivateConnAcceptor answers to line, or null when it does not listen. */
	private static String ask(String line) {
		try (Socket s = new Socket("127.0.0.2", privatePort)) {
			new PrintWriter(s.getOutputStream(), true).println(line);
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		} catch (Exception e) {
			return null;
		}
	}

	@AfterClass
	public static void stopDom0() throws Exception {
		daemon.destroy();
		List<String> pids = Files.readAllLines(new File(dom0, "internal/.pidfile").toPath());
		ProcessHandle.of(Long.parseLong(pids.get(pids.size() - 1).trim())).ifPresent(ProcessHandle::destroy);
	}

	private static byte[] read(File home, String file) throws Exception {
		return Files.readAllBytes(new File(home, file).toPath());
	}

	@Test
	public void nodePushesItsCertificatesAndTheRestartedDom0AnswersAddhost() throws Exception {
		File pidFile = new File(dom0, "internal/.pidfile");
		for (int i = 0; i < 600 && Files.readAllLines(pidFile.toPath()).size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals("the dom0 restarted (tfactl sslrestart)", 2, Files.readAllLines(pidFile.toPath()).size());
		for (String f : new String[] { "internal/ssl.properties", "server.jks", "client.jks" }) {
			assertArrayEquals(f, read(node, f), read(dom0, f));
		}
		String answer = null;
		for (int i = 0; i < 300 && !"CheckOK".equals(answer); i++) {
			Thread.sleep(100);
			answer = ask(host + ":checkPrivateConnAcceptor");
		}
		// the line ODAChecker sends; the dom0 adds the node over SSL with the node's certificates
		assertEquals("SUCCESS", ask(host + ":addhost:" + host + ":" + Properties.getTFACookie()));
	}
}
