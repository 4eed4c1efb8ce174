/*
 * Starts the daemon in this JVM once and sends owner requests to the same home from every test.
 * Search requests join their parts with _TFAARGSEP_. Each host's answer is prefixed with the host
 * name and _TFAOPSEP_. Documents indexed by one test stay in the index for the others; the
 * empty-result check searches for ORA-00600, which none of them contains.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shared index on a new home started by TFAMain's real start (odscan=false as shipped):
 * indexSearch, indexMetadata and indexElement through CommandLine as the daemon owner.
 */
public class TFAMainIndexTest {

	private static File home;
	private static String host;

	@BeforeClass
	public static void startDaemon() throws Exception {
		home = TfaTestHome.layOut("tfamain-index");
		TFAMain.main(new String[] { home.getPath() });
		host = new Host().getHostname().trim();
	}

	private static String owner(String request) throws Exception {
		return TfaTestHome.owner(home, request);
	}

	private static String search(String json) throws Exception {
		// -local limits the search to this host.
		return owner("indexSearch:-local_TFAARGSEP_-json_TFAARGSEP_" + json);
	}

	@Test
	public void newHomeAnswersSearchesWithAnEmptyResultAndItsMetadata() throws Exception {
		String out = search("{\"content\":\"ORA-00600\"}");
		// A search that matches nothing still answers this host's line with an empty Result array.
		assertTrue(out, out.contains(host + "_TFAOPSEP_{\"Result\":[]}") && out.contains("DONE"));
		out = owner("indexMetadata:showdatatypes");
		assertTrue(out, out.contains("event") && out.contains("DONE"));
		out = owner("indexMetadata:showfields_TFAARGSEP_blackout");
		assertTrue(out, out.contains("No fields found.") && out.contains("DONE"));
	}

	@Test
	public void indexedElementsAreFound() throws Exception {
		// The first %s is the name and the second the content. All contents share "tried by hand",
		// so searching for hand matches each of them.
		String doc = "{\"data_type\":\"event\",\"hostname\":\"" + host + "\",\"timestamp\":20261216100000000,"
				+ "\"name\":\"%s\",\"content\":\"%s tried by hand\",\"source\":\"alert_orcl1.log\"}";
		owner("indexElement:-json_TFAARGSEP_" + String.format(doc, "first", "firstdoc"));
		String out = owner("indexElement:-json_TFAARGSEP_" + String.format(doc, "second", "seconddoc"));
		assertTrue(out, out.contains("DONE"));
		out = search("{\"content\":\"firstdoc\"}");
		// Searching for firstdoc must match only the document whose content holds it.
		assertTrue(out, out.contains("\"name\":\"first\"") && !out.contains("\"name\":\"second\""));
		out = search("{\"content\":\"hand\"}");
		assertTrue(out, out.contains("\"name\":\"first\"") && out.contains("\"name\":\"second\""));
		// a value with an escaped quote is indexed, not dropped as unparsable
		owner("indexElement:-json_TFAARGSEP_" + String.format(doc, "third", "thirddoc said \\\"hi\\\""));
		out = search("{\"content\":\"thirddoc\"}");
		assertTrue(out, out.contains("\"name\":\"third\""));
		out = search("{\"content\":\"nothinglikethis\"}");
		assertTrue(out, out.contains("{\"Result\":[]}"));
		out = owner("indexMetadata:showfields_TFAARGSEP_event");
		// showfields lists one field name per line.
		assertTrue(out, out.contains("content\n") && out.contains("source\n"));
	}

	@Test
	public void runodscanIsRefusedWhenOdscanIsOff() throws Exception {
		// With odscan off, the request answers FAILED with a reason, never SUCCESS.
		String out = owner("runodscan:");
		assertTrue(out, out.contains("On Demand Scan is disabled") && out.contains("FAILED"));
		assertFalse(out, out.contains("SUCCESS"));
	}
}
