/*
 * Checks the life of a stored Action request in a home made once for the class. Requests are
 * queried back by action name and status, and a running ActionHandler thread moves an unknown
 * action out of REQUESTED into a failed status. Each test uses its own action name, so the exact
 * counts it asserts do not depend on which test runs first, though both write to the same home.
 */
package oracle.rat.tfa.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import oracle.rat.tfa.ActionHandler;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActionTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void home() throws Exception
	{
		TfaTestHome.create(tmp.getRoot());
	}

	@Test
	public void requestedActionIsFoundUntilItIsMarkedComplete()
	{
		String host = new Host().getHostname().trim();
		Action action = new Action("c1updatereceivers", host, "root", "-c");
		action.store();
		// the query NonRootMessageHandler and the dbutl threads make
		List<Action> requested = Action.getAction("c1updatereceivers", "REQUESTED", false);
		// Exactly one: no other test stores this name in the home.
		assertEquals(1, requested.size());
		assertEquals("-c", requested.get(0).getActionRequestArgs());

		Action stored = requested.get(0);
		stored.setActionComplete();
		stored.store();
		assertEquals(0, Action.getAction("c1updatereceivers", "REQUESTED", false).size());
		// storing it again updates the same request rather than adding one
		assertEquals(1, Action.getAction("c1updatereceivers", "COMPLETE", false).size());
	}

	@Test
	public void actionHandlerTakesARequestedActionOutOfRequested() throws Exception
	{
		String host = new Host().getHostname().trim();
		Thread handler = new Thread(new ActionHandler(), "ActionHandler");
		handler.start();
		try {
			new Action("t1nosuchaction", host, "root", null).store();
			List<Action> failed = Action.getAction("t1nosuchaction", "FAILED-Unknown action", false);
			// Polls every 100 ms for at most 150 rounds, about 15 s, because the handler works on
			// its own thread; the query before the loop covers a handler that has already
			// finished.
			for (int i = 0; i < 150 && failed.isEmpty(); i++) {
				Thread.sleep(100);
				failed = Action.getAction("t1nosuchaction", "FAILED-Unknown action", false);
			}
			assertEquals(1, failed.size());
			assertTrue(Action.getAction("t1nosuchaction", "REQUESTED", false).isEmpty());
		} finally {
			// Interrupt, then a join bounded at 10 s; the assertion after the finally turns a
			// thread that ignores the interrupt into a failure rather than a hang.
			handler.interrupt();
			handler.join(10000);
		}
		assertFalse("ActionHandler did not stop on interrupt", handler.isAlive());
	}
}
