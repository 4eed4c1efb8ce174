package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the stored TFAWallet entities, keyed by wallet entry name.
 */
public class TFAWalletDA {

	public PrimaryIndex<String, TFAWallet> pIdx;

	public TFAWalletDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAWallet.class);
	}
}
