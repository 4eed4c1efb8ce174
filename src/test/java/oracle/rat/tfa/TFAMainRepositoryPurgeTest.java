package oracle.rat.tfa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.Test;

/**
 * A repository made full: changerepository (offline, before the start) to 1 MB on a repository
 * holding two collections of days ago and a new one. From TFAMain's real start the repository
 * checker finds it full, and PurgeTFACollections (autoPurge=true as shipped) removes the
 * collections older than minFileAgeToPurge (12 hours); the new one alone still fills it, so the
 * repository stays closed.
 */
public class TFAMainRepositoryPurgeTest {

	private static File collection(File repository, String name, int kb, long ageMs) throws Exception {
		File dir = new File(repository, name);
		dir.mkdirs();
		Files.write(new File(dir, name + ".zip").toPath(), new byte[kb * 1024]);
		long time = System.currentTimeMillis() - ageMs;
		new File(dir, name + ".zip").setLastModified(time);
		dir.setLastModified(time);
		return dir;
	}

	@Test
	public void fullRepositoryIsClosedAndItsOldCollectionsPurged() throws Exception {
		File home = TfaTestHome.layOut("tfamain-repository");
		File repository = new File(home, "repository");
		long day = 24 * 3600 * 1000L;
		File old1 = collection(repository, "collection_old1", 1536, 2 * day);
		File old2 = collection(repository, "collection_old2", 600, 3 * day);
		File recent = collection(repository, "collection_new", 1200, 0);
		String host = new Host().getHostname().trim();
		Process change = new ProcessBuilder("java", "-cp", TfaTestHome.classpath(home), "oracle.rat.tfa.OfflineMessageHandler",
				host + ":changerepository:" + repository.getPath() + " 1", "-tfaHome", home.getPath()).inheritIO().start();
		assertTrue(change.waitFor() == 0);

		TFAMain.main(new String[] { home.getPath() });
		for (int i = 0; i < 60 && (old1.exists() || old2.exists()); i++) {
			Thread.sleep(500);
		}
		assertFalse(old1.exists() || old2.exists());
		assertTrue(recent.exists());
		// the checker measures the repository again 2 s after starting the purge
		String out = "";
		for (int i = 0; i < 10 && !out.contains("FULL AND CLOSED"); i++) {
			Thread.sleep(1000);
			out = TfaTestHome.owner(home, "printrepository");
		}
		assertTrue(out, out.contains(repository.getPath() + "!1!1!") && out.contains("!FULL AND CLOSED!" + host));
	}
}
