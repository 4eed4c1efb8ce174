package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the file inventory, keyed by absolute file name.
 */
public class FileEntityDA {

	public PrimaryIndex<String, FileEntity> pIdx;

	public FileEntityDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, FileEntity.class);
	}
}
