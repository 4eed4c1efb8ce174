package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * An "R object": a node on the other side of a receiver link, keyed by its node name. On a
 * collector cluster the stored nodes are receivers, on a receiver cluster they are collectors.
 * Its details are named attributes: "group" (the cluster it belongs to), "hostkey", "type",
 * "username", "pass", "tfahome", and the numbers "port" (-1 when unknown) and "load" (0 at first).
 * getAttr("receivername") gives the node name.
 */
@Entity
public class TFAReceiver {

	@PrimaryKey
	private String receivername;

	private Map<String, String> attrs = new HashMap<String, String>();
	private Map<String, Integer> attrsI = new HashMap<String, Integer>();

	/**
	 * A receiver node reached on the given port.
	 */
	public TFAReceiver(String receivername, int port, String hostkey) {
		this(receivername, null, 0, port, hostkey);
	}

	/**
	 * A node of the given group whose port is not known.
	 */
	public TFAReceiver(String receivername, String group, String hostkey) {
		this(receivername, group, 0, -1, hostkey);
	}

	/**
	 * A node of the given group reached on the given port.
	 */
	public TFAReceiver(String receivername, String group, int port, String hostkey) {
		this(receivername, group, 0, port, hostkey);
	}

	public TFAReceiver(String receivername, String group, int load, int port, String hostkey) {
		this.receivername = receivername;
		if (group != null) {
			attrs.put("group", group);
		}
		attrs.put("hostkey", hostkey);
		attrsI.put("load", load);
		attrsI.put("port", port);
	}

	/**
	 * A node without group, with the user, password and key to reach it.
	 */
	public TFAReceiver(String receivername, String username, String pass, String hostkey) {
		this(receivername, null, 0, -1, hostkey);
		attrs.put("username", username);
		attrs.put("pass", pass);
	}

	private TFAReceiver() {
	}

	public String getAttr(String name) {
		if ("receivername".equals(name)) {
			return receivername;
		}
		return attrs.get(name);
	}

	public void setAttr(String name, String value) {
		attrs.put(name, value);
	}

	/**
	 * Returns -1 for a number that was never set.
	 */
	public int getAttrI(String name) {
		Integer value = attrsI.get(name);
		return (value == null) ? -1 : value.intValue();
	}

	public void setAttrI(String name, int value) {
		attrsI.put(name, value);
	}

	@Override
	public String toString() {
		return receivername;
	}

	/**
	 * Puts this node in its own transaction. A lock conflict or another database error aborts
	 * the write without retry; the node is then not stored.
	 */
	public synchronized void store() {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			PrimaryIndex<String, TFAReceiver> pIdx = DbManager.getInstance().getAllEntities(TFAReceiver.class);
			pIdx.put(txn, this);
			txn.commit();
			txn = null;
		} catch (LockConflictException e) {
			Output.print("################# " + e.getMessage() + " : caught Lock conflict");
		} catch (DatabaseException e) {
			Output.print("TFAReceiver : Exception in store for " + receivername + " : " + e.getMessage());
		} finally {
			try {
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			} catch (DatabaseException e1) {
				Output.print("TFAReceiver : txn abort failed");
			}
		}
	}

	/**
	 * The stored nodes of the given "type" attribute (for example "node"), or all of them when
	 * type is null. Empty when the read fails.
	 */
	public static synchronized List<TFAReceiver> getClientObjects(String type) {
		List<TFAReceiver> clients = new ArrayList<TFAReceiver>();
		EntityCursor<TFAReceiver> cursor = null;
		try {
			CursorConfig cConfig = new CursorConfig();
			cConfig.setReadUncommitted(true);
			cursor = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities(null, cConfig);
			for (Iterator<TFAReceiver> iter = cursor.iterator(); iter.hasNext();) {
				TFAReceiver r = iter.next();
				if (type == null || type.equalsIgnoreCase(r.getAttr("type"))) {
					clients.add(r);
				}
			}
		} catch (DatabaseException e) {
			Output.print("TFAReceiver : Exception in getClientObjects : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return clients;
	}

	/**
	 * The names of the stored nodes of the given type, or of all of them when type is null.
	 */
	public static List<String> getClients(String type) {
		List<String> names = new ArrayList<String>();
		for (TFAReceiver r : getClientObjects(type)) {
			names.add(r.receivername);
		}
		return names;
	}

	public static int getClientsCount() {
		return getClientObjects(null).size();
	}

	/**
	 * The distinct groups of the stored nodes, in the order first met.
	 */
	public static List<String> getGroups() throws DatabaseException {
		List<String> groups = new ArrayList<String>();
		for (TFAReceiver r : getClientObjects(null)) {
			String group = r.getAttr("group");
			if (group != null && !groups.contains(group.trim())) {
				groups.add(group.trim());
			}
		}
		return groups;
	}

	/**
	 * The stored node of that name, or null.
	 */
	public static TFAReceiver getReceiverEntityByHost(String host) {
		return DbManager.getInstance().getAllEntities(TFAReceiver.class).get(host);
	}

	/**
	 * Loads one attribute of every stored node into memory: "hostkey" into
	 * RGlobal.collectorKeys, "port" (known ports only) into the global port mapping.
	 */
	public static void loadRObjectsData(String data) {
		if ("hostkey".equals(data)) {
			for (TFAReceiver r : getClientObjects(null)) {
				String hostkey = r.getAttr("hostkey");
				if (hostkey != null) {
					RGlobal.collectorKeys.put(r.receivername, hostkey);
				}
			}
		} else if ("port".equals(data)) {
			Map<String, Integer> portMapping = Global.getPortMapping();
			if (portMapping == null) {
				portMapping = new HashMap<String, Integer>();
			}
			for (TFAReceiver r : getClientObjects(null)) {
				int port = r.getAttrI("port");
				if (port != -1) {
					portMapping.put(r.receivername, port);
				}
			}
			Global.setPortMapping(portMapping);
		}
		Output.printTrace("TFAReceiver : loaded " + data + " of R objects", 3);
	}

	/**
	 * Lists the stored nodes, one "name!group" line each, or "name!group!port!load!type" with
	 * details. runMode is the mode of this cluster: on a "collector" cluster the nodes are
	 * receivers, on a "receiver" cluster they are collectors.
	 */
	public static void printAll(PrintWriter out, String runMode, boolean details) {
		List<TFAReceiver> all = getClientObjects(null);
		if (all.size() == 0) {
			if ("collector".equals(runMode)) {
				out.println("No receivers found");
			} else {
				out.println("No collectors found");
			}
			return;
		}
		for (TFAReceiver r : all) {
			if (details) {
				out.println(r.receivername + "!" + r.getAttr("group") + "!" + r.getAttrI("port") + "!"
						+ r.getAttrI("load") + "!" + r.getAttr("type"));
			} else {
				out.println(r.receivername + "!" + r.getAttr("group"));
			}
		}
	}

	/**
	 * Prints the nodes of the given group (all for "All") as
	 * "Receiver Object : name~group=g~load=l~port=p" ("~group=g" only when the node has a group),
	 * with "~type=t" added for "showtype". The host key is never printed.
	 */
	public static void printRObjects(PrintWriter out, String group, String mode) {
		for (TFAReceiver r : getClientObjects(null)) {
			String rGroup = r.getAttr("group");
			if (!"All".equals(group) && (rGroup == null || !rGroup.trim().equalsIgnoreCase(group))) {
				continue;
			}
			String line = "Receiver Object : " + r.receivername;
			if (rGroup != null) {
				line = line + "~group=" + rGroup;
			}
			line = line + "~load=" + r.getAttrI("load") + "~port=" + r.getAttrI("port");
			if ("showtype".equals(mode)) {
				line = line + "~type=" + r.getAttr("type");
			}
			out.println(line);
		}
	}
}
