/*
 * Runs ManageTfa.main on a made-up Oracle home whose install directory holds key=value marker
 * files, capturing what it prints. The tests check the printed status, TFA home, build version and
 * deinstall command.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManageTfaTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(File oracleHome) throws Exception
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush keeps buf complete when main returns; the old stream is put back in finally so
		// a throwing main leaves the runner's output alone.
		System.setOut(new PrintStream(buf, true));
		try {
			ManageTfa.main(new String[] { oracleHome.getPath() });
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void printsHomeBuildAndDeinstallCommandOfConfiguredInstall() throws Exception
	{
		File home = tmp.newFolder("oh");
		new File(home, "install").mkdir();
		Files.write(new File(home, "install/.tfa.configured").toPath(),
				"TFA_HOME=/u01/tfa_home\nBUILD_VERSION=183300\nBUILD_DATE=20181010\n".getBytes());
		String out = run(home);
		assertTrue(out, out.contains("TFA is configured"));
		assertTrue(out, out.contains("TFA Home is /u01/tfa_home"));
		assertTrue(out, out.contains("Build Version is 183300"));
		// The deinstall command is the TFA_HOME value followed by bin/tfactl uninstall.
		assertTrue(out, out.contains("deinstall command is /u01/tfa_home/bin/tfactl uninstall"));
	}

	@Test
	public void configuredMarkerWinsOverPatchedOne() throws Exception
	{
		File home = tmp.newFolder("oh2");
		new File(home, "install").mkdir();
		Files.write(new File(home, "install/.tfa.configured").toPath(), "TFA_HOME=/a\n".getBytes());
		Files.write(new File(home, "install/.tfa.patched").toPath(), "TFA_HOME=/b\n".getBytes());
		String out = run(home);
		// With both markers present the status reads Patched, yet the home comes from the
		// configured marker, /a rather than /b.
		assertTrue(out, out.contains("TFA is Patched"));
		assertTrue(out, out.contains("TFA Home is /a"));
	}
}
