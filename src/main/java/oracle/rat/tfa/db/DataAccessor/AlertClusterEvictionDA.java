package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.entitykey.AlertClusterEvictionKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the cluster eviction events, keyed by file name, eviction start time
 * and node.
 */
public class AlertClusterEvictionDA {

	public PrimaryIndex<AlertClusterEvictionKey, AlertClusterEviction> pIdx;

	public AlertClusterEvictionDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(AlertClusterEvictionKey.class, AlertClusterEviction.class);
	}
}
