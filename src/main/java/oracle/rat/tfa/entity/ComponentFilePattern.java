package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.ComponentFilePatternDA;
import oracle.rat.tfa.entity.entitykey.ComponentFilePatternKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * The inventory file patterns of one component in one directory, keyed by component and
 * directory. Storing the same pair again replaces the patterns.
 */
@Entity
public class ComponentFilePattern {

	@PrimaryKey
	private ComponentFilePatternKey key;

	/**
	 * Kept as an ArrayList copy of the caller's list, so the stored type is always one the
	 * persistence layer knows.
	 */
	private List<String> filePatterns;

	public ComponentFilePattern() {
	}

	public ComponentFilePattern(String component, String directory, List<String> filePatterns) {
		this.key = new ComponentFilePatternKey(component, directory);
		if (filePatterns != null) {
			this.filePatterns = new ArrayList<String>(filePatterns);
		}
	}

	public List<String> getFilePatterns() {
		return filePatterns;
	}

	/**
	 * A lock conflict aborts the write without retry; the patterns are then not stored.
	 */
	public synchronized void store() {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);
			ComponentFilePatternDA da = new ComponentFilePatternDA();
			da.pIdx.put(txn, this);
			txn.commit();
			txn = null;
		} catch (LockConflictException e) {
			Output.printTrace("################# " + e.getMessage()
					+ " : caught Lock conflict", 1);
		} catch (DatabaseException e) {
			Output.print("ComponentFilePattern : store failed: " + e.toString());
		} finally {
			if (txn != null) {
				try {
					txn.abort();
				} catch (DatabaseException e1) {
					Output.print("ComponentFilePattern : txn abort failed");
				}
			}
		}
	}

}
