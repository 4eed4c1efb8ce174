package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteCollectionMonitorTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipNoticeQueuedAfterTheNodesCompletedIsStillActedOn() throws Exception
	{
		TfaTestHome.create(tmp.getRoot());
		// the zip the collection's master recorded for the node before asking it to collect
		ZipEntity zip = new ZipEntity("tnode.invalid.tq.zip", "tnode.invalid.tq.zip", "tnode.invalid", new Date(), new Date());
		new ZipEntityDA().pIdx.put(zip);
		// the node's two messages, each on a connection of its own, in the order they happened to be handled
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		received.offer("remotediagmonitor:tnode.invalid:Completed");
		received.offer("remotediagmonitor:tnode.invalid:donebuildingremotezip " + zip.getUuid() + " 10 1 1 1 tq");
		Global.remoteColMessages.put("c1", received);

		LinkedBlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
		new RemoteCollectionMonitor("c1", statuses, new HashSet<String>(Arrays.asList("tnode.invalid"))).run();

		assertEquals(2, statuses.size());
		assertTrue(statuses.poll().endsWith("!Completed"));
		// the node cannot be reached, so the transfer the notice asks for fails
		assertTrue(statuses.poll().endsWith("!Failed to transfer zip"));
	}
}
