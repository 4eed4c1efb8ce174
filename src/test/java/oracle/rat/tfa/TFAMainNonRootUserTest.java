/*
 * Runs the daemon in this JVM on a fresh home and sends its requests through the plain port as the
 * TFA user "nobody". The single test checks three things. adddirectory refuses a trace directory
 * that "nobody" does not own. It accepts one that "nobody" owns. A diagnostic collection of that
 * directory then zips only the trace file "nobody" can read, into a repository directory owned by
 * "nobody" with mode rwx------.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.TfaTestHome;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A TFA user other than root ("nobody", a user of this machine) on the plain port of TFAMain's
 * real start (as root): the home's tfaosutils.pl getfileowner and tfactl checkfileaccessusingsu
 * decide what it may add and collect.
 */
public class TFAMainNonRootUserTest {

	private static File home;
	private static String host;
	private static File diag;

	@BeforeClass
	public static void startDaemon() throws Exception {
		home = TfaTestHome.layOut("tfamain-nonroot");
		TFAMain.main(new String[] { home.getPath() });
		// host is the prefix of every request line that nobody() sends, so it is read once for the
		// whole class.
		host = new Host().getHostname().trim();
		// Every request in this class is sent as nobody, so the keys are added once here, after
		// the daemon has started.
		TfaTestHome.addUserWithKeys(home, "nobody");
		// Not under /tmp, where the clone may be: the daemon refuses to add directories there
		diag = new File("/var/opt/tfa-it-" + System.nanoTime());
	}

	@AfterClass
	public static void removeDiagDirectory() throws Exception {
		// Removes the whole tree, including the root-owned trace file that trace() writes into
		// nobody's directory.
		FileUtils.deleteDirectory(diag);
	}

	/**
	 * The port is read from the home's internal/NonRootport.txt on each call, and the request goes
	 * out as "host:request".
	 */
	private static String nobody(String request) throws Exception {
		return TfaTestHome.commandLine(home, "nobody", TfaTestHome.read(home, "internal/NonRootport.txt"), host + ":" + request);
	}

	/**
	 * For "orcl" this gives diag/rdbms/orcl/orcl1/trace, with missing parents created; the
	 * canonical path is returned because the assertions compare it with the paths in the daemon's
	 * answers.
	 */
	private static File traceDirectory(String db) throws Exception {
		File dir = new File(diag, "diag/rdbms/" + db + "/" + db + "1/trace");
		dir.mkdirs();
		return dir.getCanonicalFile();
	}

	private static File trace(File dir, String name, String owner, String mode) throws Exception {
		File file = new File(dir, name);
		// a time inside the collection's -since 1d
		String now = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new java.util.Date());
		// The file holds a line with the current time, then a line kcbz_check.
		Files.write(file.toPath(), (now + "\nkcbz_check\n").getBytes());
		// waitFor makes the ownership change finish before the permissions are set and the file is
		// used.
		new ProcessBuilder("chown", owner, file.getPath()).start().waitFor();
		// "rw-r--r--" lets nobody read a file it does not own; "rw-------" keeps a root-owned file
		// from it.
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(mode));
		return file;
	}

	@Test
	public void anotherUsersDirectoryIsRefusedAndOnlyTheFilesTheUserCanReadAreCollected() throws Exception {
		// This directory keeps the test user's ownership, so adding it as nobody must fail; the
		// expected message has FAILED right after the path, with no space.
		File rootsDir = traceDirectory("orcl");
		String out = nobody("adddirectory:" + rootsDir);
		assertTrue(out, out.contains("User nobody does not have permission to add the directory " + rootsDir + "FAILED"));

		File own = traceDirectory("mine");
		// chown -R from diag/rdbms/mine hands the whole mine subtree, trace directory included, to
		// nobody before it is added.
		new ProcessBuilder("chown", "-R", "nobody", diag.getPath() + "/diag/rdbms/mine").start().waitFor();
		File readable = trace(own, "mine1_ora_1.trc", "nobody", "rw-r--r--");
		// The unreadable file is still inventoried, which the polling below waits for, but it must
		// stay out of the zip.
		trace(own, "mine1_ora_2.trc", "root", "rw-------");
		out = nobody("adddirectory:" + own);
		assertTrue(out, out.contains("The following directories were added to TFA"));
		String inventory = "";
		// Polls once a second, up to 60 times, until the unreadable file is listed too, so the
		// collection starts on a complete inventory; on timeout the loop just ends.
		for (int i = 0; i < 60 && !inventory.contains("mine1_ora_2.trc"); i++) {
			Thread.sleep(1000);
			inventory = nobody("printinventory:");
		}

		String logId = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
		// The part after the last colon is logId followed by host; the tag nr names the repository
		// subdirectory, and nr.zip gives the zip's name.
		out = nobody("startdiagcollection: -node local -database mine -since 1d -logid " + logId + " -tag nr -z nr.zip:" + logId + host);
		assertTrue(out, out.contains("SUCCESS"));
		File collection = new File(home, "repository/nr");
		File log = new File(collection, "diagcollect_" + logId + "_" + host + ".log");
		// Waits up to 120 s for the collection log to report completion before opening the zip.
		for (int i = 0; i < 120 && !(log.exists() && FileUtils.readFileToString(log, "UTF-8").contains("Completed collection of zip files")); i++) {
			Thread.sleep(1000);
		}
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(new File(collection, host + ".nr.zip"))) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		assertTrue(names.toString(), names.contains(host + "/diag/rdbms/mine/mine1/trace/" + readable.getName()));
		// Searching the whole list's text catches the root-only file under any entry path.
		assertFalse(names.toString(), names.toString().contains("mine1_ora_2.trc"));
		// the collection's directory is the user's, mode 700
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(collection.toPath())));
		assertEquals("nobody", Files.getOwner(collection.toPath()).getName());
	}
}
