package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the stored actions, keyed by request time, requesting host, action
 * name and id.
 */
public class ActionDA {

	public PrimaryIndex<ActionKey, Action> pIdx;

	public ActionDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class, Action.class);
	}
}
