package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the stored TFAReceiver entities, keyed by receiver (node) name.
 */
public class TFAReceiverDA {

	public PrimaryIndex<String, TFAReceiver> pIdx;

	public TFAReceiverDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAReceiver.class);
	}
}
