package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * A directory registered with TFA, keyed by its path. It carries the components whose files it
 * holds, their subcomponent values, who may read it (permission "public" or "private", owner),
 * its collection policy and when it was last inventoried. Directories sort and compare by path,
 * so a parent sorts before its subdirectories.
 */
@Entity
public class TFADirectory implements Comparable<TFADirectory> {

	@PrimaryKey
	private String directoryPath;

	/**
	 * Component names in upper case, which are the keys of the "components" secondary index
	 * (callers look it up with the upper-cased name).
	 */
	@SecondaryKey(relate = Relationship.MANY_TO_MANY)
	private List<String> components = new ArrayList<String>();

	/**
	 * Subcomponent values keyed by "component|subcomponent", for example "rdbms|database" ->
	 * "orcl".
	 */
	private Map<String, String> subcomponents;

	public String database;
	public String instance;
	public String cluster;
	public String permission = "public";
	public String owner;
	public String collectionPolicy = "exclusions";
	public Date lastInventoryTime;

	private String srNumber;
	private boolean collectAll = false;
	private List<String> invPatterns;
	/**
	 * Hosts that see this same directory (for example a shared file system).
	 */
	private Set<String> sharedHosts = new HashSet<String>();

	public TFADirectory(String directoryPath, String database, String instance, List<String> components,
			String srNumber, Map<String, String> subcomponents) {
		this.directoryPath = directoryPath;
		this.database = database;
		this.instance = instance;
		setComponents(components);
		this.srNumber = srNumber;
		setSubcomponents(subcomponents);
		this.cluster = Properties.getClusterName();
	}

	private TFADirectory() {
	}

	public String getDirectoryPath() {
		return directoryPath;
	}

	public List<String> getComponents() {
		return components;
	}

	/**
	 * Stores the names trimmed and upper-cased; a null list is stored as an empty one.
	 */
	public void setComponents(List<String> components) {
		List<String> upper = new ArrayList<String>();
		if (components != null) {
			for (String comp : components) {
				if (comp != null) {
					upper.add(comp.trim().toUpperCase());
				}
			}
		}
		this.components = upper;
	}

	public Map<String, String> getSubcomponents() {
		return subcomponents;
	}

	public void setSubcomponents(Map<String, String> subcomponents) {
		this.subcomponents = (subcomponents == null) ? null : new HashMap<String, String>(subcomponents);
	}

	/**
	 * The subcomponents as printed after the component list, or "" when there are none.
	 */
	public String getSubComponents() {
		if (subcomponents == null || subcomponents.size() == 0) {
			return "";
		}
		return subcomponents.toString();
	}

	/**
	 * The subcomponent values of one component, keyed by subcomponent name (for example
	 * "database" -> "orcl"); the component name matches case-insensitively. Empty if it has none.
	 */
	public Map<String, String> getSubComponentByComponent(String component) {
		Map<String, String> ret = new HashMap<String, String>();
		if (subcomponents != null && component != null) {
			String prefix = component.trim().toLowerCase() + "|";
			for (Map.Entry<String, String> entry : subcomponents.entrySet()) {
				String key = entry.getKey();
				if (key.toLowerCase().startsWith(prefix)) {
					ret.put(key.substring(prefix.length()), entry.getValue());
				}
			}
		}
		return ret;
	}

	public String getDatabase() {
		return database;
	}

	public String getInstance() {
		return instance;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getCollectionPolicy() {
		return collectionPolicy;
	}

	public void setCollectionPolicy(String collectionPolicy) {
		this.collectionPolicy = collectionPolicy;
	}

	public boolean isCollectAll() {
		return collectAll;
	}

	public void setCollectAll(boolean collectAll) {
		this.collectAll = collectAll;
	}

	public List<String> getInvPatterns() {
		return invPatterns;
	}

	public void setInvPatterns(List<String> invPatterns) {
		this.invPatterns = (invPatterns == null) ? null : new ArrayList<String>(invPatterns);
	}

	public Date getLastInventoryTime() {
		return lastInventoryTime;
	}

	/**
	 * Marks the directory as inventoried now.
	 */
	public void setLastInventoryTime() {
		this.lastInventoryTime = new Date();
	}

	/**
	 * Records another host that shares this directory and stores the change.
	 */
	public void addSharedHost(String host) {
		sharedHosts.add(host);
		store();
	}

	/**
	 * The directory as a mapping entry: path, database, instance, permission and SR number.
	 */
	public DirectoryMappingType getDatabaseMapping() {
		DirectoryMappingType dmt = new DirectoryMappingType();
		dmt.directoryPath = directoryPath;
		dmt.database = database;
		dmt.instance = instance;
		dmt.permission = permission;
		dmt.srNumber = srNumber;
		return dmt;
	}

	/**
	 * Puts this directory in its own transaction. A lock conflict or another database error
	 * aborts the write without retry; the directory is then not stored.
	 */
	public synchronized void store() {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			TFADirectoryDA directoryDA = new TFADirectoryDA();
			directoryDA.pIdx.put(txn, this);
			txn.commit();
			txn = null;
		} catch (LockConflictException e) {
			Output.print("################# " + e.getMessage() + " : caught Lock conflict");
		} catch (DatabaseException e) {
			Output.print("TFADirectory : Exception in store for " + directoryPath + " : " + e.getMessage());
		} finally {
			try {
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			} catch (DatabaseException e1) {
				Output.print("TFADirectory : txn abort failed");
			}
		}
	}

	public int compareTo(TFADirectory other) {
		return directoryPath.compareTo(other.directoryPath);
	}

	/**
	 * Identity is the path alone, like the primary key, so the same directory read twice from
	 * the store counts once in a set.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		TFADirectory other = (TFADirectory) obj;
		return directoryPath == null ? other.directoryPath == null : directoryPath.equals(other.directoryPath);
	}

	@Override
	public int hashCode() {
		return (directoryPath == null) ? 0 : directoryPath.hashCode();
	}

	@Override
	public String toString() {
		return directoryPath;
	}
}
