/*
 * Adds two directories through TFADirectoryManager in a home made once for the class. It checks
 * where each one lands: the stored TFADirectory looked up by path, the per-component listing from
 * dumpDirectories, and the database and instance a FileEntity inherits from its base directory.
 * The diag/rdbms/orcl/orcl1 shape of the trace path yields RDBMS, orcl and orcl1. The plain folder
 * gets only the crs component passed in.
 */
package oracle.rat.tfa.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import oracle.rat.tfa.TFADirectoryManager;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TFADirectoryTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void home() throws Exception
	{
		TfaTestHome.create(tmp.getRoot());
	}

	/**
	 * Captures what dumpDirectories prints for one component, with the last two arguments empty.
	 * The checks look for the path followed by '!', so a path that is only a prefix of a listed
	 * one does not count.
	 */
	private static String listed(String component) throws Exception
	{
		StringWriter out = new StringWriter();
		TFADirectoryManager.dumpDirectories(new PrintWriter(out, true), component, "", "");
		return out.toString();
	}

	@Test
	public void addedDirectoryIsMappedToItsComponentAndDatabaseAndFoundByComponent() throws Exception
	{
		File trace = tmp.newFolder("u01", "diag", "rdbms", "orcl", "orcl1", "trace");
		File plain = tmp.newFolder("plain");

		// no components given: the shipped directory patterns name them
		assertEquals("SUCCESS", TFADirectoryManager.addDirectory(trace.getPath(), "", "", null, null, false, "root", "exclusions", false));
		// a directory no pattern maps needs its components from the caller
		assertTrue(TFADirectoryManager.addDirectory(plain.getPath(), "", "", null, null, false, "root", "exclusions", false).startsWith("FAILED"));
		// The retry succeeds, so the failed attempt before it left nothing that blocks adding the
		// same path with explicit components.
		assertEquals("SUCCESS", TFADirectoryManager.addDirectory(plain.getPath(), "", "", Arrays.asList("crs"), null, false, "root", "exclusions", false));

		// pIdx is keyed by the path string exactly as it was passed to addDirectory.
		TFADirectory stored = new TFADirectoryDA().pIdx.get(trace.getPath());
		assertEquals(Arrays.asList("RDBMS"), stored.getComponents());
		assertEquals("orcl", stored.getDatabase());
		assertEquals("orcl1", stored.getInstance());

		// the "components" secondary index, as the directory listing and FileList read it
		String rdbms = listed("rdbms");
		assertTrue(rdbms, rdbms.contains(trace.getPath() + "!"));
		assertFalse(rdbms, rdbms.contains(plain.getPath() + "!"));
		String crs = listed("crs");
		assertTrue(crs, crs.contains(plain.getPath() + "!"));
		assertFalse(crs, crs.contains(trace.getPath() + "!"));

		// a file found there takes the directory's database and instance
		FileEntity alert = new FileEntity(new File(trace, "alert_orcl1.log"));
		assertEquals(trace.getPath(), alert.getBaseDirectory());
		assertEquals("orcl", alert.getDatabase());
		assertEquals("orcl1", alert.getInstance());
	}
}
