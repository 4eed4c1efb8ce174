package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the stored ZipEntity entities, keyed by zip file name.
 */
public class ZipEntityDA {

	public PrimaryIndex<String, ZipEntity> pIdx;

	public ZipEntityDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ZipEntity.class);
	}
}
