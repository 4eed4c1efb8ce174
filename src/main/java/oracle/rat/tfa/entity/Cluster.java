/*
 * Stores cluster names as entities keyed by the name and keeps one process-wide metadata map
 * behind static accessors. store() writes the record in its own transaction and gives up on a lock
 * conflict.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Map;

import oracle.rat.tfa.db.DataAccessor.ClusterDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

@Entity
public class Cluster {

	/**
	 * The name itself is the key, so storing the same name twice leaves one record.
	 */
	@PrimaryKey
	private String clustername;
	
	/**
	 * Static, so it is not persisted and is shared by every instance; it is null until
	 * setClusterMetadata is called, and the setter replaces the reference.
	 */
	private static Map<String, Object> clusterMetadata;
	
	
	public Cluster(String clustername){
		this.clustername = clustername;
		
	}
	
	public Cluster() {
	}
	
	public String getClustername() {
		return clustername;
	}
	
	public static void setClusterMetadata(Map<String, Object> metadata){
		Cluster.clusterMetadata = metadata;
	}

	public static Map<String, Object> getClusterMetadata() {
		return clusterMetadata;
	}
	
	
	/**
	 * A lock conflict is logged and the transaction aborted with no retry, and the caller gets no
	 * signal that the write was lost.
	 */
	public synchronized void store() {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);
			ClusterDA clusters = new ClusterDA();
			try {
				clusters.pIdx.put(this);
				txn.commit();
				txn=null;
			} catch (LockConflictException e) {
				Output.print("################# " + e.getMessage()
						+ " : caught Lock conflict");
				try {
					if (txn != null) {
						txn.abort();
						txn = null;
					}

				} catch (DatabaseException e1) {
					Output.print("Cluster : txn abort failed");
				}
			}
		} catch (DatabaseException e) {
			Output.print("Cluster : Initial Transaction Try failed");
			if (txn != null) {
				try {
					txn.abort();
				} catch (DatabaseException e1) {
					Output.print("Cluster : txn abort failed");
				}
			}
		}
	}

}
