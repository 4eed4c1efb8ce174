/*
 * Checks the shipped file-type, date-pattern, mask-string, directory-pattern and search-string
 * settings through the classes that read them, against a home laid out once for the class. Each
 * test writes small files under the class's temporary folder with file(), then either types them
 * as the inventory does through typed() or points a Properties path at a hand-written XML file and
 * runs the matching reader. Properties and Global fields are static and process-wide, so the mask,
 * masking and directory tests put the shipped values back in finally blocks before asserting.
 */
package oracle.rat.tfa.singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.type.DirectoryPattern;
import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TfaTestHome;
import oracle.rat.tfa.xml.DirectoryPatternXMLReader;
import oracle.rat.tfa.xml.MaskStringsXMLReader;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shipped file types, date patterns and mask strings, read through Properties paths of a home
 * laid out by bin/setup_home.sh, as the inventory and the collection use them.
 */
public class ShippedPatternsTest
{
	/**
	 * Class-wide folder, so the home made once in home() and the files each test writes beside it
	 * live for every test in the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void home() throws Exception
	{
		// Runs once, because Properties is process-wide; the shipped XML the readers and
		// FileEntity use is found through the paths it loads from this home.
		TfaTestHome.create(tmp.getRoot());
	}

	/**
	 * Creates dir and its parents under the temporary root and writes content as US-ASCII; an
	 * existing file of that name is truncated and rewritten.
	 */
	private static File file(String dir, String name, String content) throws Exception
	{
		File d = new File(tmp.getRoot(), dir);
		d.mkdirs();
		File f = new File(d, name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.US_ASCII));
		return f;
	}

	/** The file as the inventory makes it: a new entity whose type is then set. */
	private static FileEntity typed(File f)
	{
		FileEntity fe = new FileEntity(f);
		fe.setFileType();
		return fe;
	}

	@Test
	public void fileNamesAreMatchedToTheirFileTypes() throws Exception
	{
		// The type follows from directory and name: the same DB trace directory gives an alert log
		// for alert_orcl1.log and a trace file for orcl1_ora_4242.trc, while a diag/crs trace
		// directory gives the CRS alert log.
		FileEntity dbAlert = typed(file("db/diag/rdbms/orcl/orcl1/trace", "alert_orcl1.log", "x\n"));
		assertEquals("Alert Log - DB", dbAlert.getType());
		assertEquals("RDBMS", dbAlert.getComponent());
		FileEntity trace = typed(file("db/diag/rdbms/orcl/orcl1/trace", "orcl1_ora_4242.trc", "x\n"));
		assertEquals("Trace File - DB", trace.getType());
		FileEntity crsAlert = typed(file("grid/diag/crs/node1/crs/trace", "alert.log", "x\n"));
		assertEquals("Alert Log - CRS", crsAlert.getType());
		assertEquals("CRS", crsAlert.getComponent());
		// A file matching no shipped pattern gets a null type, not a default one.
		assertNull(typed(file("other", "notes.txt", "x\n")).getType());
	}

	@Test
	public void datesInLogLinesAreFoundByTheShippedDatePatterns() throws Exception
	{
		// Millisecond format, so the first log's 30.123456 is expected as 30.123, and the
		// whole-second stamps of the second log as .000.
		SimpleDateFormat ms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
		// Three date styles: ISO 8601 with microseconds and offset, the day-of-week form, and the
		// CRS form with milliseconds before the bracketed process tag.
		String[][] logs = {
			// directory, name, content, first time, last time
			{ "s/diag/rdbms/orcl/orcl1/trace", "alert_orcl1.log",
				"2024-03-05T10:15:30.123456+00:00\nStarting ORACLE instance (normal)\n"
				+ "2024-03-05T11:20:00.500000+00:00\nORA-00600: internal error code, arguments: [1]\n",
				"2024-03-05 10:15:30.123", "2024-03-05 11:20:00.500" },
			{ "s/diag/rdbms/old/old1/trace", "alert_old1.log",
				"Tue Mar 05 10:15:30 2024\nStarting ORACLE instance (normal)\n"
				+ "Tue Mar 05 11:20:00 2024\nShutting down instance (immediate)\n",
				"2024-03-05 10:15:30.000", "2024-03-05 11:20:00.000" },
			{ "s/diag/crs/node1/crs/trace", "alert.log",
				"2024-03-05 10:15:30.123 [OCSSD(4321)]CRS-1601: CSSD Reconfiguration complete.\n"
				+ "2024-03-05 11:20:00.500 [OCSSD(4321)]CRS-1632: Node node2 is being removed from the cluster\n",
				"2024-03-05 10:15:30.123", "2024-03-05 11:20:00.500" } };
		for (String[] log : logs) {
			FileEntity fe = typed(file(log[0], log[1], log[2]));
			// the inventory's sampling calls
			fe.lookForFirstTimestamp(false);
			fe.setLastTimestamp(false);
			// The file name is the failure message, so a miss shows which date style failed; both
			// the first and the last stamped line of each log must parse.
			assertEquals(log[1], ms.parse(log[3]), fe.getFirstTime());
			assertEquals(log[1], ms.parse(log[4]), fe.getLastTime());
		}
	}

	@Test
	public void maskStringReplacesTheHostNameWhenMaskingIsOn()
	{
		// With masking off the diag log name keeps the host as given; with it on, the shipped mask
		// strings turn internal.example.com into masked.example.com in that name.
		String host = "db1.internal.example.com";
		assertTrue(new DiagcollectLog("id1", "t1", host).getDiagLog().endsWith("diagcollect_t1_db1.internal.example.com.log"));
		Global.maskingOn = true;
		try {
			assertTrue(new DiagcollectLog("id1", "t1", host).getDiagLog().endsWith("diagcollect_t1_db1.masked.example.com.log"));
		} finally {
			// maskingOn is static, so it is switched off again even when the assertion fails,
			// keeping later tests unmasked.
			Global.maskingOn = false;
		}
	}

	@Test
	public void maskWithAnEmptyReplacementRemovesItsTextAndTheMasksAfterItStillApply() throws Exception
	{
		// Kept so the shipped path is put back before the assertions, whatever processXML does.
		String shipped = Properties.maskStringsXml;
		// The empty replacement comes first: the reader must keep it as an empty string and still
		// read the mask after it, giving two entries in file order.
		Properties.maskStringsXml = file("masks", "mask_strings.xml", "<mask_strings>"
				+ "<mask_string><original>secret-</original><replacement></replacement></mask_string>"
				+ "<mask_string><original>internal.example.com</original><replacement>masked.example.com</replacement></mask_string>"
				+ "</mask_strings>").getPath();
		Vector<MaskString> masks = new Vector<MaskString>();
		try {
			MaskStringsXMLReader.processXML(masks);
		} finally {
			Properties.maskStringsXml = shipped;
		}
		assertEquals(2, masks.size());
		assertEquals("", masks.get(0).getReplacement());
		assertEquals("masked.example.com", masks.get(1).getReplacement());
	}

	@Test
	public void directoryPatternEndingInAPropertyIsResolvedAndTheMappingsAfterItAreRead() throws Exception
	{
		String shipped = Properties.directoryPatternsXML;
		String config = Properties.configPropertiesFile;
		// A pattern ending in PROP_crslogdir takes the value of the key crslogdir from the config
		// file, so /u01/app/PROP_crslogdir becomes /u01/app/crs/log; the regex mapping after it
		// must still be read.
		Properties.directoryPatternsXML = file("dirs", "directory_patterns.xml", "<mappings>"
				+ "<mapping><directory-pattern>/u01/app/PROP_crslogdir</directory-pattern></mapping>"
				+ "<mapping><directory-pattern>.*/diag/crs/[^/]+/crs/trace</directory-pattern></mapping>"
				+ "</mappings>").getPath();
		// A config file holding only crslogdir, so the resolved value can only come from here.
		Properties.configPropertiesFile = file("dirs", "config.properties", "crslogdir=crs/log\n").getPath();
		Vector<DirectoryPattern> patterns = new Vector<DirectoryPattern>();
		try {
			DirectoryPatternXMLReader.processXML(patterns);
		} finally {
			Properties.directoryPatternsXML = shipped;
			Properties.configPropertiesFile = config;
		}
		assertEquals(2, patterns.size());
		assertEquals("/u01/app/crs/log", patterns.get(0).getDirPathPattern());
	}

	@Test
	public void searchStringWhosePatternHasQuotesIsFoundInTheIndex() throws Exception
	{
		// The search regex has dots where the index pattern has double quotes; the entry has to be
		// found by its quoted index pattern.
		Properties.searchStringsXml = file("events", "searchStrings.xml", "<search_strings><search_string>"
				+ "<search>Archiver .ARC0. stuck</search><eventid>ARCSTUCK</eventid>"
				+ "<index_filetype>AlertLog-DB</index_filetype><index_pattern>Archiver \"ARC0\" stuck</index_pattern>"
				+ "</search_string></search_strings>").getPath();
		// One search string read shows the singleton took its entries from this file.
		assertEquals(1, AllSearchStrings.getInstance().getSearchStrings().size());
		Map<String, String> line = new HashMap<String, String>();
		line.put("filetype", "AlertLog-DB");
		line.put("pattern", "Archiver \"ARC0\" stuck");
		// The searcher gets a line as a map of filetype and pattern and returns matching event
		// ids; ARCSTUCK first shows the quoted pattern survived the lookup.
		assertEquals("ARCSTUCK", IndexGlobals.ssSearcher.IMSearch(line, "id").get(0));
	}
}
