package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the files to scan in real time, keyed by absolute file name.
 */
public class ScanFileEntityDA {

	public PrimaryIndex<String, ScanFileEntity> pIdx;

	public ScanFileEntityDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ScanFileEntity.class);
	}
}
