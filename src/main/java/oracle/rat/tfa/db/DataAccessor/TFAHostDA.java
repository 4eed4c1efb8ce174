package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the hosts of this TFA cluster, keyed by host name.
 */
public class TFAHostDA {

	public PrimaryIndex<String, TFAHost> pIdx;

	public TFAHostDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class);
	}
}
