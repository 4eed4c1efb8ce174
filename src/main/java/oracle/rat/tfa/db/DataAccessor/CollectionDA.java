package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the collections, keyed by collection id.
 */
public class CollectionDA {

	public PrimaryIndex<String, Collection> pIdx;

	public CollectionDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Collection.class);
	}
}
