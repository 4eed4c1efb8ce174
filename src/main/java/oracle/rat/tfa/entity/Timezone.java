package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * Persisted time zone of the session the database was built in; the zone id is the primary key.
 */
@Entity
public class Timezone {

	@PrimaryKey
	private String timezone;

	public Timezone(String timezone) {
		this.timezone = timezone;
	}

	private Timezone() {
	}

	public String getTimezone() {
		return timezone;
	}

	/**
	 * Puts this entry in its own transaction. A lock conflict or another database error aborts
	 * the write without retry; the time zone is then not stored.
	 */
	public synchronized void store() {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			PrimaryIndex<String, Timezone> pIdx = DbManager.getInstance().getAllEntities(Timezone.class);
			pIdx.put(txn, this);
			txn.commit();
			txn = null;
		} catch (LockConflictException e) {
			Output.print("################# " + e.getMessage() + " : caught Lock conflict");
		} catch (DatabaseException e) {
			Output.print("Timezone : Exception in store : " + e.getMessage());
		} finally {
			try {
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			} catch (DatabaseException e1) {
				Output.print("Timezone : txn abort failed");
			}
		}
	}

	/**
	 * Deletes the stored entry of the given zone; returns true only if one was deleted.
	 */
	public static boolean delete(String timezone) {
		boolean deleted = false;
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			PrimaryIndex<String, Timezone> pIdx = DbManager.getInstance().getAllEntities(Timezone.class);
			deleted = pIdx.delete(txn, timezone);
			txn.commit();
			txn = null;
		} catch (DatabaseException e) {
			Output.print("Timezone : Exception in delete for " + timezone + " : " + e.getMessage());
			deleted = false;
		} finally {
			try {
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			} catch (DatabaseException e1) {
				Output.print("Timezone : txn abort failed");
			}
		}
		return deleted;
	}
}
