package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * A host of this TFA cluster, keyed by host name, with the user, password and TFA home given when
 * it was added. Storing a host again under the same name replaces the earlier record.
 */
@Entity
public class TFAHost {

	@PrimaryKey
	private String hostname;

	private String username;
	private String password;
	private String tfaHomeDir;

	public TFAHost() {
	}

	public TFAHost(String hostname, String username, String password, String tfaHomeDir) {
		this.hostname = hostname;
		this.username = username;
		this.password = password;
		this.tfaHomeDir = tfaHomeDir;
	}

	public String getHostname() {
		return hostname;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getTfaHomeDir() {
		return tfaHomeDir;
	}

	/**
	 * A lock conflict aborts the write without retry; the host is then not stored.
	 */
	public synchronized void store() {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			TFAHostDA hosts = new TFAHostDA();
			try {
				hosts.pIdx.put(txn, this);
				txn.commit();
				txn = null;
			} catch (LockConflictException e) {
				Output.print("################# " + e.getMessage() + " : caught Lock conflict");
				try {
					if (txn != null) {
						txn.abort();
						txn = null;
					}
				} catch (DatabaseException e1) {
					Output.print("TFAHost : txn abort failed");
				}
			}
		} catch (DatabaseException e) {
			Output.print("TFAHost : Initial Transaction Try failed: " + e.toString());
			if (txn != null) {
				try {
					txn.abort();
					txn = null;
				} catch (DatabaseException e1) {
					Output.print("TFAHost : txn abort failed");
				}
			}
		}
	}

	/**
	 * The names of all stored hosts, this one included, in key order. A read failure is printed
	 * and the names read until then are returned.
	 */
	public static List<String> getHostsInTFA() {
		List<String> hosts = new ArrayList<String>();
		EntityCursor<TFAHost> cursor = null;
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try {
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
			for (TFAHost host : cursor) {
				hosts.add(host.getHostname());
			}
		} catch (DatabaseException e) {
			Output.print("TFAHost : Exception in getHostsInTFA: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return hosts;
	}

	/**
	 * One "Host Name : <host>" line per stored host; readers take the text after the last ':'.
	 */
	public static void printAll(PrintWriter out) {
		for (String host : getHostsInTFA()) {
			out.println("Host Name : " + host);
		}
	}

	/**
	 * Sends one "addcollectornode" request per stored host to a receiver's message handler:
	 * "<prefix>~node=<host>~group=<cluster name>~hostkey=<hostKey>". The receiver registers each
	 * host as a collector of this cluster with the given key. Replies are not read here.
	 */
	public static void printAllToMHandler(PrintWriter out, String prefix, String hostKey) {
		String group = Properties.getCName();
		for (String host : getHostsInTFA()) {
			out.println(prefix + "~node=" + host.trim() + "~group=" + group + "~hostkey=" + hostKey);
		}
	}
}
