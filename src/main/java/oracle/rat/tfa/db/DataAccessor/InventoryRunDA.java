package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the inventory run state, keyed by host name.
 */
public class InventoryRunDA {

	public PrimaryIndex<String, InventoryRun> pIdx;

	public InventoryRunDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, InventoryRun.class);
	}
}
