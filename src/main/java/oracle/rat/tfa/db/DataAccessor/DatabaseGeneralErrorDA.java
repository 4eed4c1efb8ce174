package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.entitykey.DatabaseGeneralErrorKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the database errors, keyed by file name, startup time, error time,
 * code and text.
 */
public class DatabaseGeneralErrorDA {

	public PrimaryIndex<DatabaseGeneralErrorKey, DatabaseGeneralError> pIdx;

	public DatabaseGeneralErrorDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(DatabaseGeneralErrorKey.class, DatabaseGeneralError.class);
	}
}
