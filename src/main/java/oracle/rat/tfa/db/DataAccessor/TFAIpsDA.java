package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAIps;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the stored TFAIps entities, keyed by collection id.
 */
public class TFAIpsDA {

	public PrimaryIndex<String, TFAIps> pIdx;

	public TFAIpsDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAIps.class);
	}
}
