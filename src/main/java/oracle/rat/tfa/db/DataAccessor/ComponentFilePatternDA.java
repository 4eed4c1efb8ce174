package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.ComponentFilePattern;
import oracle.rat.tfa.entity.entitykey.ComponentFilePatternKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Opens the primary index of the component file patterns, keyed by component and directory.
 */
public class ComponentFilePatternDA {

	public PrimaryIndex<ComponentFilePatternKey, ComponentFilePattern> pIdx;

	public ComponentFilePatternDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(ComponentFilePatternKey.class, ComponentFilePattern.class);
	}
}
