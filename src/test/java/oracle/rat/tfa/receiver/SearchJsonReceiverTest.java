package oracle.rat.tfa.receiver;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchJsonReceiverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The hosts of the documents SearchJsonReceiver, run as its own program, finds; sorted. */
	private List<String> search(String index, String json) throws Exception
	{
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "oracle.rat.tfa.receiver.SearchJsonReceiver", "-indexloc", index,
				"-json", json).redirectError(Redirect.appendTo(new File(tmp.getRoot(), "search.err"))).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		JsonObject result = Json.createReader(new StringReader(out)).readObject();
		List<String> hosts = new ArrayList<String>();
		for (JsonValue doc : result.getJsonArray("Results")) {
			hosts.add(((JsonObject) doc).getString("_mhostname"));
		}
		assertEquals(out, hosts.size(), result.getInt("Hits"));
		Collections.sort(hosts);
		return hosts;
	}

	@Test
	public void findsWhatTheReceiverIndexedByTextAndFacet() throws Exception
	{
		// the receiver's own indexer writes the index and its taxonomy, as it does for host models
		RGlobal.kvStr.put("r.repository", tmp.newFolder("repository").getPath());
		String index = new File(tmp.getRoot(), "index").getPath();
		IndexerReceiverApache indexer = new IndexerReceiverApache(tmp.newFolder("tfa_home").getPath(), null, index);
		indexer.index_hostModel_content("node1", "cluster1", "cpu load high on node1");
		indexer.index_hostModel_content("node2", "cluster1", "memory low on node2");

		// q matches inside the contents whatever its case; paging is the page size (default 1)
		assertEquals(List.of("node1"), search(index, "{\"q\":\"LOAD\",\"paging\":\"10\"}"));
		assertEquals(List.of("node1", "node2"), search(index, "{\"q\":\"ode\",\"paging\":\"10\"}"));
		assertEquals(1, search(index, "{\"q\":\"ode\"}").size());
		// fq narrows to a facet value
		assertEquals(List.of("node2"), search(index, "{\"q\":\"ode\",\"paging\":\"10\",\"fq\":\"_mhostname=node2\"}"));
	}
}
