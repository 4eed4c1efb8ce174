package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the stored TFADirectory entities, keyed by directory path, and the
 * secondary index on their "components" (upper-case component names).
 */
public class TFADirectoryDA {

	public PrimaryIndex<String, TFADirectory> pIdx;
	public SecondaryIndex<String, String, TFADirectory> sIdx;

	public TFADirectoryDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFADirectory.class);
		sIdx = DbManager.getInstance().getEntityStore().getSecondaryIndex(pIdx, String.class, "components");
	}
}
