package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Vector;

import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * A file that the real-time scanner tails, keyed by its absolute file name (the same key as its
 * FileEntity).
 */
@Entity
public class ScanFileEntity {

	@PrimaryKey
	private String fileName;

	public ScanFileEntity() {
	}

	public ScanFileEntity(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Puts this entity through the caller's accessor in its own transaction. A lock conflict
	 * aborts the write without retry; the file is then not stored.
	 */
	public synchronized void store(ScanFileEntityDA da) {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);
			da.pIdx.put(txn, this);
			txn.commit();
			txn = null;
		} catch (LockConflictException e) {
			Output.printTrace("################# " + e.getMessage()
					+ " : caught Lock conflict storing scan file " + fileName, 1);
		} catch (DatabaseException e) {
			Output.print("ScanFileEntity : store failed for " + fileName + ": " + e.toString());
		} finally {
			if (txn != null) {
				try {
					txn.abort();
				} catch (DatabaseException e1) {
					Output.print("ScanFileEntity : txn abort failed");
				}
			}
		}
	}

	/**
	 * Deletes the entities of the given file names in one transaction, so either all of them are
	 * removed or, on any failure, none.
	 */
	public static void deleteScanEntities(Vector<String> fileNames) {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);
			PrimaryIndex<String, ScanFileEntity> pi = DbManager.getInstance().getEntityStore()
					.getPrimaryIndex(String.class, ScanFileEntity.class);
			long deleted = 0;
			for (String fileName : fileNames) {
				if (pi.delete(txn, fileName)) {
					deleted++;
				}
			}
			txn.commit();
			txn = null;
			Output.printTrace("ScanFileEntity : deleted " + deleted + " scan entities", 3);
		} catch (LockConflictException e) {
			Output.printTrace("################# " + e.getMessage()
					+ " : caught Lock conflict in deleteScanEntities", 1);
		} catch (Exception e) {
			Output.print("Exception in deleteScanEntities: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (txn != null) {
				try {
					txn.abort();
				} catch (DatabaseException e1) {
					Output.print("ScanFileEntity : txn abort failed");
				}
			}
		}
	}

}
