package oracle.rat.tfa.singletons;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.StoreConfig;

import java.io.File;

import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Holds the one transactional Berkeley DB JE environment at Properties.dbHome and the one
 * transactional entity store in it. Properties.dbHome must be final before the first
 * getInstance() call. Opening fails with EnvironmentLockedException while another process holds
 * the environment; no instance is kept then, so a later getInstance() tries again. After
 * closeConnections() the next getInstance() opens the environment again.
 */
public class DbManager {

	private static final String STORE_NAME = "TFAEntityStore";

	private static DbManager instance = null;

	private Environment environment;
	private EntityStore entityStore;
	private DbGet dbGet;

	private DbManager() throws DatabaseException {
		File home = Properties.dbHome;
		// The environment directory must exist before the open.
		if (!home.isDirectory() && !home.mkdirs()) {
			Output.print("DbManager : could not create the database directory " + home.getAbsolutePath());
		}

		EnvironmentConfig envConfig = new EnvironmentConfig();
		envConfig.setAllowCreate(true);
		envConfig.setTransactional(true);
		environment = new Environment(home, envConfig);

		try {
			StoreConfig storeConfig = new StoreConfig();
			storeConfig.setAllowCreate(true);
			storeConfig.setTransactional(true);
			entityStore = new EntityStore(environment, STORE_NAME, storeConfig);
		} catch (DatabaseException e) {
			// Without the store the environment is of no use; release its lock for the next try.
			environment.close();
			throw e;
		}
		dbGet = new DbGet();
		Output.printTrace("DbManager : opened the database at " + home.getAbsolutePath(), 3);
	}

	public static synchronized DbManager getInstance() throws DatabaseException {
		if (instance == null) {
			instance = new DbManager();
		}
		return instance;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public EntityStore getEntityStore() {
		return entityStore;
	}

	public DbGet getDbGet() {
		return dbGet;
	}

	/**
	 * The primary index of an entity whose primary key is a String.
	 */
	public <E> PrimaryIndex<String, E> getAllEntities(Class<E> entityClass) throws DatabaseException {
		return entityStore.getPrimaryIndex(String.class, entityClass);
	}

	/**
	 * The primary index of an entity whose primary key is of class keyClass.
	 */
	public <K, E> PrimaryIndex<K, E> getAllEntitiesWithKeyClass(Class<K> keyClass, Class<E> entityClass) throws DatabaseException {
		return entityStore.getPrimaryIndex(keyClass, entityClass);
	}

	/**
	 * False once the environment is closed or has failed and must be reopened.
	 */
	public boolean isEnvironmentValid() {
		return environment != null && environment.isValid();
	}

	/**
	 * Closes the store and then the environment. Either close may fail (for example with a
	 * transaction still open); the failure is printed and the handles are dropped all the same.
	 */
	public void closeConnections() {
		synchronized (DbManager.class) {
			if (entityStore != null) {
				try {
					entityStore.close();
				} catch (Exception e) {
					Output.print("DbManager : exception while closing the entity store: " + e.getMessage());
				}
				entityStore = null;
			}
			if (environment != null) {
				try {
					environment.close();
				} catch (Exception e) {
					Output.print("DbManager : exception while closing the environment: " + e.getMessage());
				}
				environment = null;
			}
			if (instance == this) {
				instance = null;
			}
		}
	}
}
