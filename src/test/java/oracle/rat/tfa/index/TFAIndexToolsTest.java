/*
 * Drives TFAIndexer, TFAIndexSearcher and TFAIndexManager as separate java processes against one
 * index directory in a fresh temporary folder, with the tfa_home of the working tree supplying the
 * schema. Records go in as a single JSON argument or as a file with one JSON object per line.
 * Searches return JSON whose Result array is reduced to sorted event names, and the manager
 * removes the records a JSON filter matches. Each tool exits before the next one starts, so each
 * search sees what the earlier processes left on disk.
 */
package oracle.rat.tfa.index;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TFAIndexer, TFAIndexSearcher and TFAIndexManager as the command-line tools they are, each run in
 * a JVM of its own on one index, with the index schema of the shipped home.
 */
public class TFAIndexToolsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Resolved against the working directory, so the tests rely on being run from the directory
	 * that holds tfa_home.
	 */
	private final String tfaHome = new File("tfa_home").getAbsolutePath();

	/**
	 * Runs main with the test JVM's own java binary and classpath. Stderr is appended to
	 * tools.err, and a non-zero exit fails the test before the stdout is used.
	 */
	private String tool(String main, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectError(Redirect.appendTo(new File(tmp.getRoot(), "tools.err")))
				.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		return out;
	}

	/** The names of the events a search finds, sorted. */
	private List<String> search(String index, String query) throws Exception
	{
		// Parses the whole of stdout as one JSON object, so any other text the searcher prints
		// there breaks the parse. Sorting makes the asserted order independent of how hits are
		// ranked.
		String out = tool("oracle.rat.tfa.index.TFAIndexSearcher", "-indexloc", index, "-tfahome", tfaHome, "-json", query);
		JsonObject result = Json.createReader(new StringReader(out)).readObject();
		List<String> names = new ArrayList<String>();
		for (JsonValue hit : result.getJsonArray("Result")) {
			names.add(((JsonObject) hit).getString("name"));
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void indexedEventsAreFoundBySearchUntilTheManagerDeletesThem() throws Exception
	{
		String index = new File(tmp.getRoot(), "index/data").getPath();
		tool("oracle.rat.tfa.index.TFAIndexer", "-indexloc", index, "-tfahome", tfaHome, "-json",
				"{\"data_type\":\"event\",\"hostname\":\"node1\",\"event_id\":\"ev1\",\"name\":\"ORA-00600\","
						+ "\"content\":\"Internal error, Disk full\",\"database\":\"orcl\",\"timestamp\":20261201100000000}");
		// a file of one record per line
		File events = tmp.newFile("events.json");
		Files.write(events.toPath(), ("{\"data_type\":\"event\",\"event_id\":\"ev2\",\"name\":\"ORA-07445\",\"content\":\"disk write failed\"}\n"
				+ "{\"data_type\":\"event\",\"event_id\":\"ev3\",\"name\":\"ORA-04031\",\"content\":\"out of shared memory\"}\n").getBytes());
		tool("oracle.rat.tfa.index.TFAIndexer", "-indexloc", index, "-tfahome", tfaHome, "-jsonFile", events.getPath());

		// content words match as prefixes, whatever their case
		assertEquals(Arrays.asList("ORA-00600", "ORA-07445"), search(index, "{\"data_type\":\"event\",\"content\":\"DISK\"}"));
		// 'mem' is a prefix of 'memory', which only ev3 contains.
		assertEquals(Arrays.asList("ORA-04031"), search(index, "{\"data_type\":\"event\",\"content\":\"mem\"}"));

		// Deletes by event_id. ev1 holds ORA-00600, so afterwards 'disk' finds only ev2, and a
		// query with no content returns the two records left.
		tool("oracle.rat.tfa.index.TFAIndexManager", "-indexloc", index, "-tfahome", tfaHome, "-json",
				"{\"data_type\":\"event\",\"event_id\":\"ev1\"}");
		assertEquals(Arrays.asList("ORA-07445"), search(index, "{\"data_type\":\"event\",\"content\":\"disk\"}"));
		assertEquals(Arrays.asList("ORA-04031", "ORA-07445"), search(index, "{\"data_type\":\"event\"}"));
	}

	@Test
	public void contentWithAColonAndTwoSpacesFindsOnlyItsEventAndWildcardsStillMatch() throws Exception
	{
		// Each test gets a new TemporaryFolder, so this index starts empty and the ev1 and ev2 ids
		// here do not collide with the other test's.
		String index = new File(tmp.getRoot(), "index/data").getPath();
		File events = tmp.newFile("events.json");
		Files.write(events.toPath(), ("{\"data_type\":\"event\",\"event_id\":\"ev1\",\"name\":\"ORA-00600\",\"content\":\"Internal error: Disk full\"}\n"
				+ "{\"data_type\":\"event\",\"event_id\":\"ev2\",\"name\":\"ORA-04031\",\"content\":\"out of shared memory\"}\n").getBytes());
		tool("oracle.rat.tfa.index.TFAIndexer", "-indexloc", index, "-tfahome", tfaHome, "-jsonFile", events.getPath());
		// The colon and double space in the query must not break parsing: 'error:  disk' matches
		// ev1's 'error: Disk' and nothing in ev2.
		assertEquals(Arrays.asList("ORA-00600"), search(index, "{\"data_type\":\"event\",\"content\":\"error:  disk\"}"));
		// * and ? work as wildcards inside a word: int*nal matches Internal and d?sk matches Disk.
		assertEquals(Arrays.asList("ORA-00600"), search(index, "{\"data_type\":\"event\",\"content\":\"int*nal d?sk\"}"));
	}
}
