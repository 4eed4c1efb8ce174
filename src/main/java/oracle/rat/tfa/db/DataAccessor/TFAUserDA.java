package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAUser;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the stored TFAUser entities, keyed by user name.
 */
public class TFAUserDA {

	public PrimaryIndex<String, TFAUser> pIdx;

	public TFAUserDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAUser.class);
	}
}
