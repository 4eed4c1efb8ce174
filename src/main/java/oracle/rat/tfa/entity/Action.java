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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import oracle.rat.tfa.BroadcastMessage;
import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * A request for work (an inventory run, a collection, a scanner restart ...) stored for the
 * ActionHandler, which runs every REQUESTED action. The status goes from REQUESTED to RUNNING and
 * ends as COMPLETE or as "FAILED-" followed by the reason. Every new Action gets a key of its own,
 * so storing the same object again updates it, while a new Action for the same work is a new
 * request.
 */
@Entity
public class Action {

	public static final String REQUESTED = "REQUESTED";
	public static final String RUNNING = "RUNNING";
	public static final String COMPLETE = "COMPLETE";
	public static final String FAILED = "FAILED-";

	@PrimaryKey
	private ActionKey key;

	private String actionRequestClient;
	private String actionRequestArgs;
	private String actionStatus;
	private boolean actionComplete;
	private Date actionCompleteTime;
	/**
	 * What the requester knows about the request, one map per triggering event (for example
	 * "collectionType" = "auto" or "manual").
	 */
	private List<Map<String, Object>> metadata;

	public Action() {
	}

	/**
	 * A new REQUESTED action, requested now.
	 */
	public Action(String actionName, String actionRequestHost, String actionRequestClient, String actionRequestArgs) {
		this.key = new ActionKey(actionName, actionRequestHost, new Date(), UUID.randomUUID().toString());
		this.actionRequestClient = actionRequestClient;
		this.actionRequestArgs = actionRequestArgs;
		this.actionStatus = REQUESTED;
		this.actionComplete = false;
		this.actionCompleteTime = null;
	}

	public ActionKey getKey() {
		return key;
	}

	public String getActionName() {
		return key.getActionName();
	}

	public String getActionRequestClient() {
		return actionRequestClient;
	}

	public String getActionRequestArgs() {
		return actionRequestArgs;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public Date getActionCompleteTime() {
		return actionCompleteTime;
	}

	public void setActionCompleteTime(Date actionCompleteTime) {
		this.actionCompleteTime = actionCompleteTime;
	}

	/**
	 * Marks the action COMPLETE now.
	 */
	public void setActionComplete() {
		actionStatus = COMPLETE;
		actionComplete = true;
		actionCompleteTime = new Date();
	}

	/**
	 * Sets only the finished flag, the status stays; an action that becomes finished without a
	 * completion time gets the current time, so it ages like any other finished action.
	 */
	public void setActionComplete(boolean complete) {
		actionComplete = complete;
		if (complete && actionCompleteTime == null) {
			actionCompleteTime = new Date();
		}
	}

	/**
	 * Marks the action finished as "FAILED-" followed by the reason.
	 */
	public void setActionFailed(String reason) {
		actionStatus = FAILED + reason;
		actionComplete = true;
		actionCompleteTime = new Date();
	}

	public List<Map<String, Object>> getMetadata() {
		return metadata;
	}

	@SuppressWarnings("unchecked")
	public void setMetadata(List metadata) {
		this.metadata = metadata;
	}

	/**
	 * Stores the action in its own transaction. A lock conflict aborts the write without retry;
	 * the change is then not stored.
	 */
	public synchronized void store() {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			ActionDA actions = new ActionDA();
			try {
				actions.pIdx.put(txn, this);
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
					Output.print("Action : txn abort failed");
				}
			}
		} catch (DatabaseException e) {
			Output.print("Action : Initial Transaction Try failed: " + e.toString());
		} finally {
			if (txn != null) {
				try {
					txn.abort();
				} catch (DatabaseException e1) {
					Output.print("Action : txn abort failed");
				}
			}
		}
	}

	/**
	 * Stores an action that a receiver ran for a collector, and sends a copy to the other hosts of
	 * this cluster as "<host>:actionstore:<name>:<client>:<status>:<complete>:null:<args>" (the
	 * completion time goes as "null", so each copy is stamped when it is stored).
	 */
	public void storeActionFromReceiver() {
		store();
		String args = (actionRequestArgs == null) ? "" : actionRequestArgs;
		String myhost = new Host().getHostname().trim();
		String message = myhost + ":actionstore:" + getActionName() + ":" + actionRequestClient + ":"
				+ actionStatus + ":" + actionComplete + ":null:" + args;
		new BroadcastMessage(message).broadcast();
	}

	/**
	 * All stored actions with this name and status, oldest request first; both are compared
	 * exactly, or without regard to case when ignoreCase is true. A read failure is printed and
	 * the actions found until then are returned.
	 */
	public static List<Action> getAction(String actionName, String actionStatus, boolean ignoreCase) {
		List<Action> found = new ArrayList<Action>();
		for (Action action : readAll()) {
			String name = action.getActionName();
			String status = action.getActionStatus();
			boolean nameMatches = ignoreCase ? actionName.equalsIgnoreCase(name) : actionName.equals(name);
			boolean statusMatches = ignoreCase ? actionStatus.equalsIgnoreCase(status) : actionStatus.equals(status);
			if (nameMatches && statusMatches) {
				found.add(action);
			}
		}
		return found;
	}

	/**
	 * The collection ids of the automatic collections that are running now. The id is the part
	 * of the arguments after the last ':', as the collection itself reads it.
	 */
	public static List<String> getRunningAutoCollections() {
		List<String> ids = new ArrayList<String>();
		for (Action action : readAll()) {
			if ("startdiagcollection".equalsIgnoreCase(action.getActionName())
					&& RUNNING.equals(action.getActionStatus()) && action.isAutoCollection()) {
				String id = action.getCollectionId();
				if (id != null) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/**
	 * One "!"-separated line per collection of this host that is requested or running:
	 * host!collection id!status!request client!request time!arguments.
	 */
	public static void getOngoingCollections(PrintWriter out) {
		String myhost = new Host().getHostname().trim();
		for (Action action : readAll()) {
			String status = action.getActionStatus();
			if ("startdiagcollection".equalsIgnoreCase(action.getActionName())
					&& (REQUESTED.equals(status) || RUNNING.equals(status))) {
				String id = action.getCollectionId();
				out.println(myhost + "!" + (id == null ? "" : id) + "!" + status + "!"
						+ action.getActionRequestClient() + "!" + action.getKey().getActionRequestTime() + "!"
						+ action.getActionRequestArgs());
			}
		}
	}

	/**
	 * Writes every stored action, or with a status filter only the actions whose status starts
	 * with it (without regard to case, so "FAILED" gives all failed actions), then the total.
	 */
	public static void printAll(PrintWriter out, String statusFilter) {
		String filter = (statusFilter == null) ? "" : statusFilter.trim().toUpperCase();
		long count = 0;
		for (Action action : readAll()) {
			String status = action.getActionStatus() == null ? "" : action.getActionStatus();
			if (filter.length() > 0 && !status.toUpperCase().startsWith(filter)) {
				continue;
			}
			action.print(out);
			count++;
		}
		out.println("Total Actions found in database: " + count);
	}

	private void print(PrintWriter out) {
		out.println("++++++ Action Start +++++");
		out.println("Action Name     : " + getActionName());
		out.println("Request Host    : " + key.getActionRequestHost());
		out.println("Request Client  : " + actionRequestClient);
		out.println("Request Time    : " + key.getActionRequestTime());
		out.println("Request Args    : " + actionRequestArgs);
		out.println("Status          : " + actionStatus);
		out.println("Complete        : " + actionComplete);
		if (actionCompleteTime != null) {
			out.println("Complete Time   : " + actionCompleteTime);
		}
		out.println("++++++ Action End +++++");
	}

	private boolean isAutoCollection() {
		if (metadata != null) {
			for (Map<String, Object> map : metadata) {
				if (map != null && "auto".equals(map.get("collectionType"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The collection id at the end of the arguments ("<flags>:<id>"), or null for a request
	 * without one (such as a cluster-wide "-c:" request).
	 */
	private String getCollectionId() {
		String args = actionRequestArgs;
		if (args == null || args.lastIndexOf(':') < 0 || args.split(":")[0].trim().equalsIgnoreCase("-c")) {
			return null;
		}
		String id = args.substring(args.lastIndexOf(':') + 1).trim();
		return id.length() == 0 ? null : id;
	}

	/**
	 * All stored actions in key order (oldest request first), read without waiting on writers'
	 * locks. A read failure is printed and the actions read until then are returned.
	 */
	private static List<Action> readAll() {
		List<Action> all = new ArrayList<Action>();
		EntityCursor<Action> cursor = null;
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try {
			cursor = new ActionDA().pIdx.entities(null, cc);
			for (Action action : cursor) {
				all.add(action);
			}
		} catch (DatabaseException e) {
			Output.print("Action : Exception while reading actions: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return all;
	}
}
