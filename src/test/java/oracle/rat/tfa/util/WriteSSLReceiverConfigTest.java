/*
 * Calls WriteSSLReceiverConfig.main with a home, a password and a component name, and checks where
 * each password lands. The receiver's goes into receiver/internal/r.ssl.properties, the tomcat
 * component's into tomcat/internal/.tomcat_keystore_pass, and the rclient one becomes r.key in
 * receiver/internal/rconfig.properties. Each file is read as java.util.Properties, and the value
 * must decrypt with EncryptionUtil to the password while the password never appears in the file as
 * plain text.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteSSLReceiverConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static java.util.Properties load(File file) throws Exception
	{
		java.util.Properties p = new java.util.Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return p;
	}

	/**
	 * A file that held the password in clear anywhere fails the first check, even when the key's
	 * own value is encrypted.
	 */
	private static void assertEncrypted(String password, File file, String key) throws Exception
	{
		assertFalse(new String(Files.readAllBytes(file.toPath())).contains(password));
		// decrypted as the receiver web service does
		assertEquals(password, EncryptionUtil.decrypt(load(file).getProperty(key)));
	}

	@Test
	public void eachComponentGetsItsEncryptedPasswordInItsOwnFile() throws Exception
	{
		File home = tmp.newFolder("tfa_home");
		// Only the internal folders are made here, so main has to create each component file
		// itself; rconfig.properties is written by the test further down.
		tmp.newFolder("tfa_home", "receiver", "internal");
		tmp.newFolder("tfa_home", "tomcat", "internal");
		File rconfig = new File(home, "receiver/internal/rconfig.properties");

		// r.key goes only into an rconfig.properties that is already there
		WriteSSLReceiverConfig.main(new String[] { home.getPath(), "Rkey-pass1", "rclient" });
		assertFalse(rconfig.exists());

		WriteSSLReceiverConfig.main(new String[] { home.getPath(), "Recv-pass1", "receiver" });
		assertEncrypted("Recv-pass1", new File(home, "receiver/internal/r.ssl.properties"), "serverKeyStorePass");

		WriteSSLReceiverConfig.main(new String[] { home.getPath(), "Tomcat-pass1", "tomcat" });
		assertEncrypted("Tomcat-pass1", new File(home, "tomcat/internal/.tomcat_keystore_pass"), "tomcatKeystorePass");

		// r.repository and r.port are written first, so the later loads can show that the rclient
		// call kept them.
		Files.write(rconfig.toPath(), "r.repository=/u01/repo\nr.port=5555\n".getBytes());
		WriteSSLReceiverConfig.main(new String[] { home.getPath(), "Rkey-pass1", "rclient" });
		assertEncrypted("Rkey-pass1", rconfig, "r.key");
		assertEquals("/u01/repo", load(rconfig).getProperty("r.repository"));
		assertEquals("5555", load(rconfig).getProperty("r.port"));
	}
}
