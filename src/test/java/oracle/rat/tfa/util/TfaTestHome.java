package oracle.rat.tfa.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.rat.tfa.TFAAccessManager;
import oracle.rat.tfa.entity.Host;

/**
 * Lays out a daemon home with bin/setup_home.sh (run from the project directory, which is the
 * working directory of the test run) and loads Properties from it, as the daemon does at start.
 * Properties and DbManager are process-wide, so a test class calls this once.
 */
public final class TfaTestHome
{
	private TfaTestHome()
	{
	}

	/** The path of the home made under dir, with Properties loaded from it. */
	public static String create(File dir) throws Exception
	{
		File home = new File(dir, "tfa_home");
		Process setup = new ProcessBuilder("bash", "bin/setup_home.sh", home.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "setup_home.log")).start();
		assertEquals("bin/setup_home.sh failed, see " + dir + "/setup_home.log", 0, setup.waitFor());
		// Properties sends stdout and stderr to the home's syserrorout log; the test run keeps its own.
		PrintStream out = System.out;
		PrintStream err = System.err;
		try {
			Properties.getInstance(home.getPath());
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return home.getPath();
	}

	/** A home laid out by layOut(home, environment) at target/it/<name>-<time>/tfa_home. */
	public static File layOut(String name, String... environment) throws Exception
	{
		return layOut(new File(new File("target/it/" + name + "-" + System.nanoTime()).getAbsoluteFile(), "tfa_home"), environment);
	}

	/**
	 * The home laid out by bin/setup_home.sh, its set-up run with the environment's "KEY=value"
	 * words (CRS_HOME, RUN_MODE), and four ports free now as its usable ports.
	 */
	public static File layOut(File home, String... environment) throws Exception
	{
		ProcessBuilder setup = new ProcessBuilder("bin/setup_home.sh", home.getPath()).inheritIO();
		for (String variable : environment) {
			setup.environment().put(variable.substring(0, variable.indexOf('=')), variable.substring(variable.indexOf('=') + 1));
		}
		assertEquals(0, setup.start().waitFor());
		writeFreePorts(new File(home, "internal/usableports.txt"), 4);
		return home;
	}

	/** Writes count ports that are free now to a usable ports file, one a line. */
	public static void writeFreePorts(File file, int count) throws IOException
	{
		FileWriter ports = new FileWriter(file);
		for (int i = 0; i < count; i++) {
			ServerSocket s = new ServerSocket(0);
			ports.write(s.getLocalPort() + "\n");
			s.close();
		}
		ports.close();
	}

	/** The program from the home's own jar (CommandLine finds its users' keys beside it) and the libraries. */
	public static String classpath(File home) throws IOException
	{
		return new File(home, "jlib/RATFA.jar").getPath() + File.pathSeparator
				+ new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
	}

	/**
	 * Lays out a receiver home (RUN_MODE=receiver, free ports) and starts the daemon on it as
	 * bin/tfa_start.sh does, from the home's own jar; returns once the receiver port is written.
	 */
	public static Process startReceiver(File home) throws Exception
	{
		layOut(home, "RUN_MODE=receiver");
		writeFreePorts(new File(home, "receiver/internal/usableports_receiver.txt"), 1);
		Process daemon = startDaemon(home, "receiver/internal/rport.txt");
		Thread.sleep(1000);
		return daemon;
	}

	/** TFAMain on home in a process of its own, once it has written portFile (at most 30 s). */
	public static Process startDaemon(File home, String portFile) throws Exception
	{
		Process daemon = new ProcessBuilder("java", "-cp", classpath(home), "oracle.rat.tfa.TFAMain", home.getPath())
				.redirectErrorStream(true).redirectOutput(new File(home, "tfamain.out")).start();
		File port = new File(home, portFile);
		for (int i = 0; i < 300 && port.length() == 0 && daemon.isAlive(); i++) {
			Thread.sleep(100);
		}
		return daemon;
	}

	/** What CommandLine prints for message, run as user against the daemon of home on port. */
	public static String commandLine(File home, String user, String port, String message) throws Exception
	{
		new File(home.getParentFile(), "diag/tfa/tfactl/user_" + user).mkdirs();
		Process p = new ProcessBuilder("java", "-Duser.name=" + user, "-cp", classpath(home), "oracle.rat.tfa.CommandLine",
				"-tfaHome", home.getPath(), "-port", port, message).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** The text of the home's file, trimmed. */
	public static String read(File home, String file) throws IOException
	{
		return new String(Files.readAllBytes(new File(home, file).toPath())).trim();
	}

	/** The daemon's SSL port, as its start wrote it to the home's internal/port.txt. */
	public static String port(File home) throws IOException
	{
		return read(home, "internal/port.txt");
	}

	/**
	 * Makes user a TFA user with keys and waits for its public key in home/.user, which a process the
	 * daemon does not wait for copies there; returns that key.
	 */
	public static File addUserWithKeys(File home, String user) throws Exception
	{
		TFAAccessManager.addTFAUser(user, "USER", true);
		TFAAccessManager.createKeysForUser();
		File key = new File(home, "." + user + "/" + user + "_mykey.rsa.pub");
		for (int i = 0; i < 100 && key.length() == 0; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		return key;
	}

	/** What CommandLine prints for <this host>:request, run as the daemon owner against the daemon of home. */
	public static String owner(File home, String request) throws Exception
	{
		return commandLine(home, System.getProperty("user.name"), port(home), new Host().getHostname().trim() + ":" + request);
	}

	/** Sets key=value in the home's internal/config.properties, which the daemon reads at start. */
	public static void setConfig(File home, String key, String value) throws IOException
	{
		File config = new File(home, "internal/config.properties");
		String text = new String(Files.readAllBytes(config.toPath()));
		Files.write(config.toPath(), text.replaceAll("(?m)^" + key + "=.*$", key + "=" + value).getBytes());
	}

	/** Runs bin/two_nodes.sh with the words command, dir, names ...; fails when the script does. */
	public static void twoNodes(File dir, String command, String... names) throws Exception
	{
		List<String> words = new ArrayList<String>(Arrays.asList("bin/two_nodes.sh", command, dir.getPath()));
		words.addAll(Arrays.asList(names));
		Process p = new ProcessBuilder(words).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	/** What CommandLine prints for node:request, run inside node (its network namespace) as the daemon owner of dir/node/tfa_home. */
	public static String commandLineInNode(File dir, String node, String request) throws Exception
	{
		File home = new File(dir, node + "/tfa_home");
		Process p = new ProcessBuilder("ip", "netns", "exec", node, "java", "-cp", classpath(home),
				"oracle.rat.tfa.CommandLine", "-tfaHome", home.getPath(), "-port", port(home), node + ":" + request)
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}
}
