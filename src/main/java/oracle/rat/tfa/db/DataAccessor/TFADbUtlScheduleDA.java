package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.entity.entitykey.TFADbUtlScheduleKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the stored TFADbUtlSchedule entities, keyed by type, category id and
 * command id.
 */
public class TFADbUtlScheduleDA {

	public PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pIdx;

	public TFADbUtlScheduleDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
	}
}
