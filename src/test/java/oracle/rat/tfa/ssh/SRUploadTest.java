package oracle.rat.tfa.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import oracle.rat.tfa.TFAMain;
import oracle.rat.tfa.util.TFAWallet;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.upload.PutServer;

/**
 * Upload to the support portal, mos.url pointing at the stand-in PutServer (HTTPS, Basic auth) on
 * 127.0.0.1: setupmos and upload of the tool with typed input (on a terminal made by script), and
 * uploadtomos through the daemon, before and after setupmos.
 */
public class SRUploadTest {

	private static File base;
	private static File home;
	private static HttpServer portal;

	@BeforeClass
	public static void startPortalAndDaemon() throws Exception {
		home = TfaTestHome.layOut("mos");
		base = home.getParentFile();
		File key = new File(base, "portal.p12");
		assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-storetype", "PKCS12", "-keystore", key.getPath(),
				"-storepass", "portalpw", "-keypass", "portalpw", "-alias", "portal", "-keyalg", "RSA", "-dname",
				"CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start().waitFor());
		portal = PutServer.start(0, new File(base, "portal"), "ann@example.com", "mos secret", key.getPath(), "portalpw");
		Files.write(new File(home, "internal/config.properties").toPath(), ("mos.url=https://127.0.0.1:"
				+ portal.getAddress().getPort() + "/upload/issue\n").getBytes(), StandardOpenOption.APPEND);
		// as bin/tfa_start.sh starts the daemon: trusting its client store, where setupmos imports the portal's certificate
		System.setProperty("javax.net.ssl.trustStore", new File(home, "client.jks").getPath());
		TFAMain.main(new String[] { home.getPath() });
	}

	@AfterClass
	public static void stopPortal() {
		portal.stop(0);
	}

	/** What SRUpload's main prints on a terminal given the typed lines. */
	private static String typed(String lines, String... args) throws Exception {
		String cmd = "java -Djavax.net.ssl.trustStore=" + new File(home, "client.jks") + " -cp " + TfaTestHome.classpath(home)
				+ " oracle.rat.tfa.ssh.SRUpload " + String.join(" ", args);
		Process p = new ProcessBuilder("script", "-qec", cmd, "/dev/null").redirectErrorStream(true).start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(lines.getBytes());
		}
		String out = new String(p.getInputStream().readAllBytes()).replace("\b", "");
		p.waitFor();
		return out;
	}

	private static String uploadtomos(String args) throws Exception {
		return TfaTestHome.owner(home, "uploadtomos:" + args);
	}

	private static File file(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new java.util.Random(size).nextBytes(bytes);
		return Files.write(new File(base, name).toPath(), bytes).toFile();
	}

	private static void assertStored(File f, String sr) throws Exception {
		assertArrayEquals(Files.readAllBytes(f.toPath()),
				Files.readAllBytes(new File(base, "portal/upload/issue/" + sr + "/" + f.getName()).toPath()));
	}

	@Test
	public void setupmosThenToolAndDaemonUploadToThePortalAndAWrongPasswordIsRefused() throws Exception {
		File f1 = file("one.txt", 10);
		File f2 = file("two.bin", 200000);
		File f3 = file("three.log", 3000);
		String out = uploadtomos("1234~" + f3);
		assertTrue(out, out.contains("MOS setup needs to be done to use -wallet option"));

		new TFAWallet(home.getPath(), "wallet password"); // made at install, before setupmos
		out = typed("ann@example.com\nmos secret\n", "setupmos", "-tfahome", home.getPath());
		assertTrue(out, out.contains("SUCCESS - CERTIMPORT - Successfully imported certificate"));

		out = typed("mos secret\n", "upload", "-u", "ann@example.com", "-tfahome", home.getPath(), "-sr", "1234", "-f",
				f1.getPath(), f2.getPath());
		assertTrue(out, out.contains("Files upload is done") && !out.contains("Uploaded failed"));
		assertStored(f1, "1234");
		assertStored(f2, "1234");

		out = uploadtomos("1234~" + f3);
		assertTrue(out, out.contains("Sucessfully uploaded file - " + f3));
		assertStored(f3, "1234");

		out = typed("wrong\n", "upload", "-u", "ann@example.com", "-tfahome", home.getPath(), "-sr", "1235", "-f", f1.getPath());
		assertTrue(out, out.contains("Uploaded failed for the file " + f1));
		assertFalse(new File(base, "portal/upload/issue/1235").exists());
	}

	@Test
	public void aLongUserNameAndPasswordUploadToThePortal() throws Exception {
		// the credentials are over 57 bytes, where a line-wrapping base64 breaks the header
		String user = "a.very.long.user.name@example-company.com";
		// it stores into the class's portal directory, under an SR of its own
		HttpServer longPortal = PutServer.start(0, new File(base, "portal"), user, "a long mos secret",
				new File(base, "portal.p12").getPath(), "portalpw");
		try {
			// setupmos imports the certificate of the class's portal, the same key as this one
			typed("ann@example.com\nmos secret\n", "setupmos", "-tfahome", home.getPath());
			File other = new File(base, "longhome");
			new File(other, "internal").mkdirs();
			Files.write(new File(other, "internal/config.properties").toPath(), ("mos.url=https://127.0.0.1:"
					+ longPortal.getAddress().getPort() + "/upload/issue\n").getBytes());
			File f = file("long.txt", 100);
			String out = typed("a long mos secret\n", "upload", "-u", user, "-tfahome", other.getPath(), "-sr", "1240", "-f", f.getPath());
			assertTrue(out, out.contains("Files upload is done") && !out.contains("Uploaded failed"));
			assertStored(f, "1240");
		} finally {
			longPortal.stop(0);
		}
	}
}
