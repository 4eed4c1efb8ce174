package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the stored TFACookie entities, keyed by host name.
 */
public class TFACookieDA {

	public PrimaryIndex<String, TFACookie> pIdx;

	public TFACookieDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFACookie.class);
	}
}
