package oracle.rat.tfa.db;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Single-record lookups by primary key. They read uncommitted data, so they never wait on
 * another writer's lock; null means no such record.
 */
public class DbGet {

	public DbGet() {
	}

	/**
	 * The inventory record of the file with this absolute path.
	 */
	public FileEntity lookupFile(String fileName) throws DatabaseException {
		return DbManager.getInstance().getAllEntities(FileEntity.class).get(null, fileName, LockMode.READ_UNCOMMITTED);
	}

	/**
	 * The registered TFA host with this host name.
	 */
	public TFAHost lookupHost(String hostname) throws DatabaseException {
		return DbManager.getInstance().getAllEntities(TFAHost.class).get(null, hostname, LockMode.READ_UNCOMMITTED);
	}

	/**
	 * The registered receiver with this name.
	 */
	public TFAReceiver lookupReceiver(String receiverName) throws DatabaseException {
		return DbManager.getInstance().getAllEntities(TFAReceiver.class).get(null, receiverName, LockMode.READ_UNCOMMITTED);
	}
}
