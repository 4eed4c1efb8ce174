package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * Persisted private network address of a dom0, keyed by the address itself, so storing the same
 * address twice keeps one record.
 */
@Entity
public class Dom0PrivateNetwork {

	@PrimaryKey
	private String privateIP;

	public Dom0PrivateNetwork() {
	}

	public Dom0PrivateNetwork(String privateIP) {
		this.privateIP = privateIP;
	}

	public String getPrivateIP() {
		return privateIP;
	}

	/**
	 * A lock conflict aborts the write without retry; the address is then not stored.
	 */
	public synchronized void store() {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);
			DbManager.getInstance().getAllEntities(Dom0PrivateNetwork.class).put(txn, this);
			txn.commit();
			txn = null;
		} catch (LockConflictException e) {
			Output.print("################# " + e.getMessage()
					+ " : caught Lock conflict");
		} catch (DatabaseException e) {
			Output.print("Dom0PrivateNetwork : store failed: " + e.toString());
		} finally {
			if (txn != null) {
				try {
					txn.abort();
				} catch (DatabaseException e1) {
					Output.print("Dom0PrivateNetwork : txn abort failed");
				}
			}
		}
	}

}
