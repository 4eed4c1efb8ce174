package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the critical events, keyed by time, file, line and search string.
 */
public class EventMapDA {

	public PrimaryIndex<EventMapKey, EventMapEntity> pIdx;

	public EventMapDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(EventMapKey.class, EventMapEntity.class);
	}
}
