package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * A component on a host with its subcomponent values (for example database and instance of an
 * rdbms directory). The key is built at store() from component, host and the sorted
 * subcomponents, so the same component with other subcomponent values is a separate record, while
 * storing an identical one again keeps one record.
 */
@Entity
public class ComponentEntity {

	@PrimaryKey
	private String id;
	private String component;
	private String host;
	private Map<String, String> subComponents = new HashMap<String, String>();

	public ComponentEntity() {
	}

	public ComponentEntity(String component, String host) {
		this.component = component;
		this.host = host;
	}

	public String getComponent() {
		return component;
	}

	public Map<String, String> getSubComponents() {
		return subComponents;
	}

	/**
	 * A second value for the same subcomponent replaces the first.
	 */
	public void addSubComponent(String name, String value) {
		subComponents.put(name, value);
	}

	/**
	 * A lock conflict aborts the write without retry; the component is then not stored.
	 */
	public synchronized void store() {
		id = component + "|" + host + "|" + new TreeMap<String, String>(subComponents);
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);
			DbManager.getInstance().getAllEntities(ComponentEntity.class).put(txn, this);
			txn.commit();
			txn = null;
		} catch (LockConflictException e) {
			Output.printTrace("################# " + e.getMessage()
					+ " : caught Lock conflict", 1);
		} catch (DatabaseException e) {
			Output.print("ComponentEntity : store failed: " + e.toString());
		} finally {
			if (txn != null) {
				try {
					txn.abort();
				} catch (DatabaseException e1) {
					Output.print("ComponentEntity : txn abort failed");
				}
			}
		}
	}

}
