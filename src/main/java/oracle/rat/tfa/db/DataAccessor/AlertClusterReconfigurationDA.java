package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.entitykey.AlertClusterReconfigurationKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the cluster reconfiguration events, keyed by file name and
 * reconfiguration time.
 */
public class AlertClusterReconfigurationDA {

	public PrimaryIndex<AlertClusterReconfigurationKey, AlertClusterReconfiguration> pIdx;

	public AlertClusterReconfigurationDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class);
	}
}
