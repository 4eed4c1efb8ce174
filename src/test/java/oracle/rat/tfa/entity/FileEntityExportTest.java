/*
 * Runs setup_home.sh to build a home and appends to its config.properties a jdbcConUrl whose tail
 * is an H2 file URL. It then drives OfflineMessageHandler in separate JVMs to add a trace
 * directory, inventory it and run syncdb. Finally it reads the export table straight from H2. The
 * offline calls are separate processes that share only the home on disk, so the three messages
 * have to run in this order.
 */
package oracle.rat.tfa.entity;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * syncdb in the offline runner sends the inventory to the export database named by jdbcConUrl in
 * config.properties; here the stand-in driver (stubs/standin/jdbc) over an H2 file.
 */
public class FileEntityExportTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Prefixes the message with this host's name and returns the trimmed stdout as the answer;
	 * stderr is appended to offline.err and ORA_TFA_USER_HOME points into the temporary folder.
	 * The exit code is not checked, so a failure shows only as a wrong answer.
	 */
	private String offline(File home, String message) throws Exception
	{
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "oracle.rat.tfa.OfflineMessageHandler",
				new Host().getHostname().trim() + ":" + message, "-tfaHome", home.getPath());
		pb.environment().put("ORA_TFA_USER_HOME", tmp.getRoot().getPath());
		pb.redirectError(Redirect.appendTo(new File(tmp.getRoot(), "offline.err")));
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out.trim();
	}

	@Test
	public void syncdbStoresARowPerInventoriedFileWithItsNameSizeAndType() throws Exception
	{
		File home = new File(tmp.getRoot(), "tfa_home");
		Process setup = new ProcessBuilder("bash", "bin/setup_home.sh", home.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(tmp.getRoot(), "setup_home.log")).start();
		assertEquals(0, setup.waitFor());
		// The same H2 URL follows the jdbc:procedurecalls: prefix in the config and is opened
		// directly below, so the daemon side and the test reach one database file.
		String export = "jdbc:h2:" + new File(tmp.getRoot(), "export").getPath();
		Files.write(new File(home, "internal/config.properties").toPath(),
				("jdbcConUrl=jdbc:procedurecalls:" + export + "\n").getBytes(), StandardOpenOption.APPEND);
		File trace = tmp.newFolder("diag", "rdbms", "orcl", "orcl1", "trace");
		Files.write(new File(trace, "alert_orcl1.log").toPath(), "2026-12-01T10:00:00.000\nStarting ORACLE instance\n".getBytes());
		Files.write(new File(trace, "orcl1_ora_4242.trc").toPath(), "2026-12-01 10:00:01.000 trace line\n".getBytes());
		offline(home, "adddirectory:" + trace);
		offline(home, "runinventory:");
		assertEquals("SUCCESS", offline(home, "syncdb:"));

		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(export);
				ResultSet r = c.createStatement().executeQuery("SELECT fileName, fileSize, fileType FROM tfa_v2_saveTraceFile ORDER BY fileName")) {
			while (r.next()) {
				rows.add(r.getString(1) + "|" + r.getString(2) + "|" + r.getString(3));
			}
		}
		// Sizes are the byte counts written above. The alert log is a 23-character timestamp, a
		// newline, the 24-character start line and a newline: 49. The trace file is 23 + 11 + 1 =
		// 35. ORDER BY fileName puts alert before orcl1, which fixes the list order.
		assertEquals(Arrays.asList(trace + "/alert_orcl1.log|49|Alert Log - DB", trace + "/orcl1_ora_4242.trc|35|Trace File - DB"), rows);
	}
}
