/*
 * Runs each message through OfflineMessageHandler.main in a child JVM with this JVM's classpath,
 * on a home built once by bin/setup_home.sh in a class-level temporary folder. Each run returns
 * its standard output as lines. The tests take the last line as the outcome (DONE, SUCCESS, FAIL
 * or an error text) and check earlier lines and files under the home's internal directory. Every
 * child starts fresh, so any state one run leaves for the next lives only in the home on disk;
 * printdirectories and printinventory see only what earlier adddirectory and runinventory calls
 * stored there. The standard error of all runs is appended to one offline.err.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import oracle.rat.tfa.entity.Host;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The offline runner on a home laid out by bin/setup_home.sh: every call is a JVM of its own, as
 * tfactl runs it without a daemon, and each one ends with one ActionHandler pass.
 */
public class OfflineMessageHandlerTest
{
	/**
	 * As a ClassRule, the folder lasts across every test of the class and is removed after the
	 * last one.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File home;
	private static String host;

	@BeforeClass
	public static void layOutHome() throws Exception
	{
		home = new File(tmp.getRoot(), "tfa_home");
		// The setup output goes to setup_home.log, and a non-zero exit fails the class before any
		// test runs.
		Process setup = new ProcessBuilder("bash", "bin/setup_home.sh", home.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(tmp.getRoot(), "setup_home.log")).start();
		assertEquals("bin/setup_home.sh failed, see setup_home.log", 0, setup.waitFor());
		// This folder becomes ORA_TFA_USER_HOME for every child run.
		tmp.newFolder("userhome");
		// The hostname is trimmed because it prefixes every message as host:action:args.
		host = new Host().getHostname().trim();
	}

	/** Standard output lines of OfflineMessageHandler.main for one message on the given home. */
	private static List<String> run(String message, File tfaHome) throws Exception
	{
		// The child uses the java binary of java.home and this JVM's classpath, so it runs the
		// same classes as the test.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "oracle.rat.tfa.OfflineMessageHandler", message, "-tfaHome",
				tfaHome.getPath());
		// no ~/.tfa/tfa_setup.txt of this machine may switch the home to the non-daemon layout
		pb.environment().put("ORA_TFA_USER_HOME", new File(tmp.getRoot(), "userhome").getPath());
		pb.environment().remove("ADE_VIEW_NAME");
		pb.redirectError(Redirect.appendTo(new File(tmp.getRoot(), "offline.err")));
		Process p = pb.start();
		// All of stdout is read before waitFor, so the child cannot stall on a full pipe. Exit
		// code 0 is required even when the message itself is refused with FAIL.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		// \R splits on any line break, and split drops trailing empty strings, so the last element
		// is the last printed line.
		return Arrays.asList(out.split("\\R"));
	}

	private static String last(List<String> lines)
	{
		return lines.get(lines.size() - 1);
	}

	private static String internal(String file) throws Exception
	{
		List<String> lines = Files.readAllLines(new File(home, "internal/" + file).toPath());
		// Only the last line of the file counts, trimmed; a file with no lines would throw.
		return lines.get(lines.size() - 1).trim();
	}

	@Test
	public void statusAndHostsNameThisHostOffline() throws Exception
	{
		List<String> status = run(host + ":checkTFAStatus:", home);
		assertEquals("DONE", last(status));
		// The status record is the line just before the closing DONE, with fields separated by
		// "!".
		String line = status.get(status.size() - 2);
		assertTrue(line, line.startsWith("CheckOK!" + host + "!-!OFFLINE!"));
		// the build id is the build version followed by the build id of the home
		assertTrue(line, line.endsWith("!" + internal(".buildversion") + internal(".buildid") + "!COMPLETED"));

		List<String> hosts = run(host + ":printhosts:", home);
		assertEquals(Arrays.asList("Host Name : " + host, "DONE"), hosts.subList(hosts.size() - 2, hosts.size()));
	}

	@Test
	public void refusesAHomeWithoutKeysAndAMessageWithShellCharacters() throws Exception
	{
		File bare = tmp.newFolder("bare");
		// A home with no keys produces only this single line of output.
		assertEquals(Arrays.asList(System.getProperty("user.name") + " does not have keys to run TFA from " + bare),
				run(host + ":checkTFAStatus:", bare));

		// A trailing ";ls" makes the whole message fail, and no host listing is printed.
		List<String> out = run(host + ":printhosts:;ls", home);
		assertEquals("FAIL", last(out));
		assertFalse(out.toString(), out.toString().contains("Host Name"));
	}

	@Test
	public void addedDirectoryIsListedWithItsComponentAndItsFilesAreInventoried() throws Exception
	{
		File unmapped = tmp.newFolder("notdiag");
		// A directory outside a diag/rdbms layout cannot be mapped to a component and is not
		// added.
		assertEquals("FAILED. Unable to determine component from directory : " + unmapped,
				last(run(host + ":adddirectory:" + unmapped, home)));

		// With the path diag/rdbms/orcl/orcl1/trace, the listing shows component RDBMS with
		// database=orcl and instance=orcl1.
		File trace = tmp.newFolder("diag", "rdbms", "orcl", "orcl1", "trace");
		File alert = new File(trace, "alert_orcl1.log");
		Files.write(alert.toPath(), "2026-12-01T10:00:00.000\nStarting ORACLE instance\n".getBytes());
		File trc = new File(trace, "orcl1_ora_4242.trc");
		Files.write(trc.toPath(), "2026-12-01 10:00:01.000 trace line\n".getBytes());

		assertEquals("SUCCESS", last(run(host + ":adddirectory:" + trace, home)));
		List<String> dirs = run(host + ":printdirectories:", home);
		assertEquals("DONE", last(dirs));
		String listed = String.join("\n", dirs);
		assertTrue(listed, dirs.contains("1. " + trace));
		assertTrue(listed, dirs.contains("[RDBMS]"));
		assertTrue(listed, listed.contains("RDBMS|database=orcl") && listed.contains("RDBMS|instance=orcl1"));
		assertFalse(listed, listed.contains(unmapped.getPath()));

		// The inventory must be run before printinventory can list the two files with their types.
		assertEquals("SUCCESS", last(run(host + ":runinventory:", home)));
		List<String> inventory = run(host + ":printinventory:", home);
		assertEquals("DONE", last(inventory));
		// path!modified!file type!first date!last date!...
		assertTrue(inventory.toString(), inventory.stream()
				.anyMatch(l -> l.startsWith(alert + "!") && l.contains("!Alert Log - DB!")));
		assertTrue(inventory.toString(), inventory.stream()
				.anyMatch(l -> l.startsWith(trc + "!") && l.contains("!Trace File - DB!")));
	}

	@Test
	public void aMessageWithoutAnActionFails() throws Exception
	{
		// A message with no action still exits 0, but prints FAIL last.
		assertEquals("FAIL", last(run("bogus", home)));
	}
}
