package oracle.rat.tfa.ssh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.TFAAccessManager;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserAuthPubKeyTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String keyDir;

	@BeforeClass
	public static void home() throws Exception
	{
		keyDir = TfaTestHome.create(tmp.getRoot()) + "/internal/.root/";
	}

	/**
	 * The user's public key as the daemon receives it at login: the client encrypts each line
	 * with its public key file, the daemon decrypts it with the user's private key file.
	 */
	private static File received(String user, File publicKey) throws Exception
	{
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(publicKey.toPath(), StandardCharsets.US_ASCII)) {
			String sent = EncryptionUtil.encrypt(line, publicKey.getPath());
			lines.add(EncryptionUtil.decrypt(sent, keyDir + user + "_mykey.rsa"));
		}
		File f = new File(tmp.getRoot(), user + "_received.pub");
		Files.write(f.toPath(), lines, StandardCharsets.US_ASCII);
		return f;
	}

	@Test
	public void keyMadeForAUserMatchesOnlyItsOwnPair() throws Exception
	{
		// adding a user makes its key pair with KeyGen
		TFAAccessManager.addTFAUser("root", "USER", true);
		TFAAccessManager.addTFAUser("t1other", "USER", true);
		String rootPub = keyDir + "root_mykey.rsa.pub";
		String otherPub = keyDir + "t1other_mykey.rsa.pub";
		assertTrue(TFAAccessManager.checkUserAccess("root"));

		assertTrue(UserAuthPubKey.sameKeyPairPub(rootPub, received("root", new File(rootPub)).getPath()));
		assertFalse(UserAuthPubKey.sameKeyPairPub(rootPub, received("t1other", new File(otherPub)).getPath()));
		assertFalse(UserAuthPubKey.sameKeyPairPub(rootPub, keyDir + "nobody_mykey.rsa.pub"));
	}
}
