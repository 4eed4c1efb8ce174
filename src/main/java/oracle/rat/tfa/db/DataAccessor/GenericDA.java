package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the generic events, keyed by event id.
 */
public class GenericDA {

	public PrimaryIndex<String, Generic> pIdx;

	public GenericDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Generic.class);
	}
}
