package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Iterator;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * Persisted receiver information of this cluster: the receiver host (topic) and the port that
 * collectors use. The id is a random string that the node which made the entry broadcasts with
 * it, so every node keeps the entry under the same key.
 */
@Entity
public class TFAMetaData {

	@PrimaryKey
	private String id;

	private String topic;
	private int port;

	public TFAMetaData(String id, String topic, int port) {
		this.id = id;
		this.topic = topic;
		this.port = port;
	}

	private TFAMetaData() {
	}

	/**
	 * Returns "topic:port" of the first stored entry, or "NONE" when there is none or the read
	 * fails.
	 */
	public static String getTFAMetaData() {
		String ret = "NONE";
		EntityCursor<TFAMetaData> cursor = null;
		try {
			CursorConfig cConfig = new CursorConfig();
			cConfig.setReadUncommitted(true);
			PrimaryIndex<String, TFAMetaData> pIdx = DbManager.getInstance().getEntityStore()
					.getPrimaryIndex(String.class, TFAMetaData.class);
			cursor = pIdx.entities(null, cConfig);
			Iterator<TFAMetaData> it = cursor.iterator();
			if (it.hasNext()) {
				TFAMetaData md = it.next();
				ret = md.topic + ":" + md.port;
			}
		} catch (DatabaseException e) {
			Output.print("TFAMetaData : Exception in getTFAMetaData : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * Puts this entry in its own transaction. A lock conflict or another database error aborts
	 * the write without retry; the entry is then not stored.
	 */
	public synchronized void store() {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			PrimaryIndex<String, TFAMetaData> pIdx = DbManager.getInstance().getEntityStore()
					.getPrimaryIndex(String.class, TFAMetaData.class);
			pIdx.put(txn, this);
			txn.commit();
			txn = null;
		} catch (LockConflictException e) {
			Output.print("################# " + e.getMessage() + " : caught Lock conflict");
		} catch (DatabaseException e) {
			Output.print("TFAMetaData : Exception in store : " + e.getMessage());
		} finally {
			try {
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			} catch (DatabaseException e1) {
				Output.print("TFAMetaData : txn abort failed");
			}
		}
	}
}
