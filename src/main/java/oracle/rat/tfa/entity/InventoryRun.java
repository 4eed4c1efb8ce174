package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.Date;

import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * The state of the inventory run of one host, keyed by host name: NOTRUNNING before the first
 * run, RUNNING while one runs, then COMPLETED or "FAILED-" and the reason. At most one run per
 * host is RUNNING; isInvRunAvailable() claims the host for a new run.
 */
@Entity
public class InventoryRun {

	public static final String NOTRUNNING = "NOTRUNNING";
	public static final String RUNNING = "RUNNING";
	public static final String COMPLETED = "COMPLETED";
	public static final String FAILED = "FAILED-";

	@PrimaryKey
	private String hostname;

	private String status = NOTRUNNING;
	private String arguments;
	private Date startTime;
	private Date endTime;

	public InventoryRun() {
	}

	public InventoryRun(String hostname) {
		this.hostname = hostname;
	}

	public String getHostname() {
		return hostname;
	}

	public String getStatus() {
		return status;
	}

	public boolean isRunning() {
		return RUNNING.equals(getStatus());
	}

	/**
	 * The arguments of the latest run; empty or null for a full inventory.
	 */
	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	/**
	 * The components the latest run covers, as its arguments give them, or ALL for a full
	 * inventory.
	 */
	public String getInvComponents() {
		if (arguments == null || arguments.trim().length() == 0) {
			return "ALL";
		}
		return arguments.trim();
	}

	public void setStatusComplete() {
		status = COMPLETED;
		endTime = new Date();
	}

	public void setStatusFailed(String reason) {
		status = FAILED + reason;
		endTime = new Date();
	}

	/**
	 * Reads the stored state of this host again. If no run is going on, this object becomes the
	 * RUNNING run of this host (stored at once) and true is returned; otherwise it keeps the state
	 * of the run going on (its arguments included) and false is returned.
	 */
	public boolean isInvRunAvailable() {
		synchronized (InventoryRun.class) {
			InventoryRun stored = new InventoryRunDA().pIdx.get(hostname);
			if (stored != null) {
				status = stored.status;
				arguments = stored.arguments;
				startTime = stored.startTime;
				endTime = stored.endTime;
			}
			if (isRunning()) {
				return false;
			}
			status = RUNNING;
			startTime = new Date();
			endTime = null;
			store();
			return true;
		}
	}

	/**
	 * A lock conflict aborts the write without retry; the state is then not stored.
	 */
	public synchronized void store() {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			InventoryRunDA da = new InventoryRunDA();
			try {
				da.pIdx.put(txn, this);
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
					Output.print("InventoryRun : txn abort failed");
				}
			} finally {
				if (txn != null) {
					txn.abort();
				}
			}
		} catch (DatabaseException e) {
			Output.print("InventoryRun : Initial Transaction Try failed: " + e.toString());
		}
	}

	/**
	 * The stored run of this host, or null before its first run.
	 */
	private static InventoryRun getLocalRun() throws DatabaseException {
		return new InventoryRunDA().pIdx.get(null, new Host().getHostname(), LockMode.READ_UNCOMMITTED);
	}

	/**
	 * The inventory status of this host: NOTRUNNING, RUNNING, COMPLETED or FAILED- and the reason.
	 */
	public static String getInventoryStatus() {
		try {
			InventoryRun run = getLocalRun();
			if (run != null) {
				return run.getStatus();
			}
		} catch (DatabaseException e) {
			Output.print("InventoryRun : Exception in getInventoryStatus: " + e.getMessage());
		}
		return NOTRUNNING;
	}

	/**
	 * Writes the inventory run of this host.
	 */
	public static void print(PrintWriter out) {
		String host = new Host().getHostname().trim();
		InventoryRun run = null;
		try {
			run = getLocalRun();
		} catch (DatabaseException e) {
			Output.print("InventoryRun : Exception in print: " + e.getMessage());
		}
		out.println("++++++ Inventory Run Start +++++");
		out.println("Host Name  : " + host);
		if (run == null) {
			out.println("Status     : " + NOTRUNNING);
		} else {
			out.println("Status     : " + run.getStatus());
			out.println("Arguments  : " + run.getInvComponents());
			out.println("Start Time : " + run.startTime);
			if (run.endTime != null) {
				out.println("End Time   : " + run.endTime);
			}
		}
		out.println("++++++ Inventory Run End +++++");
	}
}
