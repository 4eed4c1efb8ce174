/*
 * Checks that the keystore passwords WriteSSLConfig writes are the ones Properties reads back. It
 * first opens each JKS store with the passwords stored while the home was set up, then passes a
 * new password to WriteSSLConfig.main. The home is made once for the class, so the second half
 * works on the files the setup left and changes them for the rest of the run.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteSSLConfigTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String home;

	@BeforeClass
	public static void home() throws Exception
	{
		// bin/setup_home.sh makes the keystores with a password of its own and hands it to WriteSSLConfig
		home = TfaTestHome.create(tmp.getRoot());
	}

	/**
	 * Loading a JKS store with the wrong password throws, so returning from here proves the
	 * password matches.
	 */
	private static void open(String store, String password) throws Exception
	{
		try (FileInputStream in = new FileInputStream(store)) {
			KeyStore.getInstance("JKS").load(in, password.toCharArray());
		}
	}

	@Test
	public void passwordsItWritesAreTheOnesPropertiesReadsBack() throws Exception
	{
		open(Properties.keyStore, Properties.serverKeyStorePassword);
		open(Properties.keyStore, Properties.serverTrustStorePassword);
		open(Properties.trustStore, Properties.clientKeyStorePassword);
		open(Properties.trustStore, Properties.trustStorePassword);

		// a new password updates the existing file in place: other keys stay, the password is never in plain text
		File ssl = new File(home, "internal/ssl.properties");
		String serverCert = new File(home, "certs/server.jks").getPath();
		// The extra serverCert key, added before the rewrite, must survive it and then becomes the
		// keyStore path that Properties reports.
		Files.write(ssl.toPath(), ("\nserverCert=" + serverCert + "\n").getBytes(), StandardOpenOption.APPEND);
		WriteSSLConfig.main(new String[] { home, "N3w-store-pass", "1" });
		assertFalse(new String(Files.readAllBytes(ssl.toPath())).contains("N3w-store-pass"));

		// readSslConfig sets the static fields of Properties, which the five asserts then read.
		Properties.getInstance().readSslConfig(ssl.getPath());
		assertEquals("N3w-store-pass", Properties.serverKeyStorePassword);
		assertEquals("N3w-store-pass", Properties.serverTrustStorePassword);
		assertEquals("N3w-store-pass", Properties.clientKeyStorePassword);
		assertEquals("N3w-store-pass", Properties.trustStorePassword);
		assertEquals(serverCert, Properties.keyStore);
	}
}
