package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the daemon on a receiver home (RUN_MODE=receiver, free ports) as bin/tfa_start.sh does,
 * from the home's own jar. The receiver listens on its own port with receiver/receiver.jks and
 * answers the collectors that its daemon has registered; this test's JVM is such a collector node,
 * with a collector home of its own.
 */
public class TFAMainReceiverTest {

	private static File home;
	private static String host;
	private static String classpath;
	private static Process daemon;

	@BeforeClass
	public static void startReceiver() throws Exception {
		home = new File("target/it/receiver-" + System.nanoTime() + "/tfa_home").getAbsoluteFile();
		ProcessBuilder setup = new ProcessBuilder("bin/setup_home.sh", home.getPath()).inheritIO();
		setup.environment().put("RUN_MODE", "receiver");
		assertEquals(0, setup.start().waitFor());
		freePorts("internal/usableports.txt", 4);
		freePorts("receiver/internal/usableports_receiver.txt", 1);
		classpath = new File(home, "jlib/RATFA.jar").getPath() + File.pathSeparator
				+ new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
		daemon = new ProcessBuilder("java", "-cp", classpath, "oracle.rat.tfa.TFAMain", home.getPath())
				.redirectErrorStream(true).redirectOutput(new File(home, "tfamain.out")).start();
		File rport = new File(home, "receiver/internal/rport.txt");
		for (int i = 0; i < 300 && rport.length() == 0; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		host = new Host().getHostname().trim();
		File collector = new File(home.getParentFile(), "collector");
		collector.mkdirs();
		TfaTestHome.create(collector);
	}

	@AfterClass
	public static void stopReceiver() {
		daemon.destroy();
	}

	private static void freePorts(String file, int count) throws IOException {
		FileWriter ports = new FileWriter(new File(home, file));
		for (int i = 0; i < count; i++) {
			ServerSocket s = new ServerSocket(0);
			ports.write(s.getLocalPort() + "\n");
			s.close();
		}
		ports.close();
	}

	private static String read(String file) throws IOException {
		return new String(Files.readAllBytes(new File(home, file).toPath())).trim();
	}

	private static String owner(String request) throws Exception {
		Process p = new ProcessBuilder("java", "-cp", classpath, "oracle.rat.tfa.CommandLine", "-tfaHome", home.getPath(),
				"-port", read("internal/port.txt"), host + ":" + request).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	public void daemonReportsReceiverMode() throws Exception {
		String out = owner("getTFARunMode:");
		assertTrue(out, out.contains("TFA_RUN_MODE:receiver"));
	}

	@Test
	public void registeredCollectorIsAnsweredOnTheReceiverPortAndAnUnknownOneIsRefused() throws Exception {
		String key = EncryptionUtil.encrypt("c1-collector-key");
		String out = owner("addcollectornode:x~node=c1~group=g1~hostkey=" + key);
		assertTrue(out, out.contains("DONE"));
		int rport = Integer.parseInt(read("receiver/internal/rport.txt"));

		SSLSocket socket = SocketManager.getAuthenticatedSocketConnectionR("c1", "127.0.0.1", rport, key);
		assertNotNull(socket);
		PrintWriter w = new PrintWriter(socket.getOutputStream(), true);
		BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		w.println("c1:getTFARunMode:");
		assertEquals("TFA_RUN_MODE:receiver", r.readLine());
		socket.close();

		assertNull(SocketManager.getAuthenticatedSocketConnectionR("c2", "127.0.0.1", rport, key));
	}
}
