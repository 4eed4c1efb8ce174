/*
 * Runs the daemon once against a laid-out home so that it moves the object-store password out of
 * internal/.oss.env. Then it runs the offline message handler in its own JVM to make a collection
 * with -par, and checks that the same zip bytes arrive at both HTTP PUT receivers. Each PutServer
 * listens on a port of its own and writes what it receives under its own temporary folder, and
 * only the object-store one is given a user and password. The daemon's start must finish before
 * the collection runs, because the object-store upload takes the password from the wallet that
 * start creates.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import oracle.rat.tfa.entity.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.upload.PutServer;

/**
 * A collection made by the offline runner goes to the pre-authenticated URL given with -par (curl PUT)
 * and to the object store of oss.url (bin/scripts/tfa_upload_2_oss.pl, oss.user and the oss.password
 * that the daemon's start moved from internal/.oss.env into the wallet at wallet.location), both
 * upload servers being the stand-in PutServer on 127.0.0.1.
 */
public class UploadCollectionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void collectionZipIsStoredByThePreAuthenticatedUrlAndTheObjectStore() throws Exception
	{
		File par = tmp.newFolder("par");
		File oss = tmp.newFolder("oss");
		// Port 0 lets the system pick a free port, and the actual port is read back with
		// getAddress().getPort() when the URLs are built.
		HttpServer parServer = PutServer.start(0, par, null, null, null, null);
		HttpServer ossServer = PutServer.start(0, oss, "ossuser", "oss secret", null, null);
		try {
			File home = TfaTestHome.layOut(new File(tmp.getRoot(), "tfa_home"));
			File wallet = tmp.newFolder("wallet");
			// The settings are appended so the keys that TfaTestHome laid out stay. The wallet
			// folder exists but is empty, so the daemon has to make the wallet in it.
			Files.write(new File(home, "internal/config.properties").toPath(), ("oss.url=http://127.0.0.1:" + ossServer.getAddress().getPort()
					+ "/bucket\noss.user=ossuser\nwallet.location=" + wallet + "\n").getBytes(), StandardOpenOption.APPEND);
			// The daemon's start moves oss.password from internal/.oss.env into a new wallet at wallet.location
			File ossEnv = new File(home, "internal/.oss.env");
			Files.write(ossEnv.toPath(), "oss.password=oss secret\nwallet.password=wallet password\n".getBytes());
			Process daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"oracle.rat.tfa.TFAMain", home.getPath()).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "tfamain.out")).start();
			File nonRootPort = new File(home, "internal/NonRootport.txt");
			// Polls every 100 ms, up to 300 times (30 seconds), until the daemon has written a
			// non-empty NonRootport.txt, which is taken as the sign that its start has finished.
			for (int i = 0; i < 300 && nonRootPort.length() == 0; i++) {
				Thread.sleep(100);
			}
			daemon.destroy();
			daemon.waitFor();
			// The file being gone shows that the daemon's start has run and taken the passwords
			// out of it.
			assertFalse(ossEnv.exists());

			String host = new Host().getHostname().trim();
			String logId = "20261216120000";
			// The single message argument has the form host:command:arguments:logid followed by
			// logid plus host. Here -z coll names the zip and -tag up names the repository folder
			// it is read back from.
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "oracle.rat.tfa.OfflineMessageHandler",
					host + ":startdiagcollection:-node local -tag up -z coll -since 1d -par http://127.0.0.1:"
							+ parServer.getAddress().getPort() + "/p/ -logid " + logId + ":" + logId + host,
					"-tfaHome", home.getPath());
			pb.environment().put("ORA_TFA_USER_HOME", tmp.getRoot().getPath());
			pb.redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File(tmp.getRoot(), "offline.out")));
			assertEquals(0, pb.start().waitFor());

			// The expected name is the host passed through StringUtil.getReplacementFor plus
			// .coll.zip, and both upload targets are checked for that same name.
			String zip = StringUtil.getReplacementFor(host) + ".coll.zip";
			byte[] made = Files.readAllBytes(new File(home, "repository/up/" + zip).toPath());
			File atPar = new File(par, "p/" + zip);
			File atOss = new File(oss, "bucket/" + zip);
			// Waits up to 40 × 250 ms = 10 seconds for both files to appear before the bytes are
			// compared.
			for (int i = 0; i < 40 && !(atPar.exists() && atOss.exists()); i++) {
				Thread.sleep(250);
			}
			assertArrayEquals(made, Files.readAllBytes(atPar.toPath()));
			assertArrayEquals(made, Files.readAllBytes(atOss.toPath()));
		} finally {
			// Both servers are stopped even when an assertion fails, which releases their ports.
			parServer.stop(0);
			ossServer.stop(0);
		}
	}
}
