package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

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
	private static Process daemon;

	@BeforeClass
	public static void startReceiver() throws Exception {
		home = new File("target/it/receiver-" + System.nanoTime() + "/tfa_home").getAbsoluteFile();
		daemon = TfaTestHome.startReceiver(home);
		File collector = new File(home.getParentFile(), "collector");
		collector.mkdirs();
		TfaTestHome.create(collector);
	}

	@AfterClass
	public static void stopReceiver() {
		daemon.destroy();
	}

	private static String owner(String request) throws Exception {
		return TfaTestHome.owner(home, request);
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
		int rport = Integer.parseInt(TfaTestHome.read(home, "receiver/internal/rport.txt"));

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
