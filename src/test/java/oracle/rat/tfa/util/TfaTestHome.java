package oracle.rat.tfa.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintStream;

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
}
