package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * A critical event found by the scanner (or a CHA event), keyed by time, file name, matched line
 * and search string, so the same line found again maps to the stored record. Events order by
 * time, which is the order the critical event queue hands them out.
 */
@Entity
public class EventMapEntity implements Comparable<EventMapEntity> {

	private static final Comparator<EventMapEntity> ORDER = Comparator
			.comparing(EventMapEntity::getTimestamp, Comparator.nullsFirst(Comparator.<Date>naturalOrder()))
			.thenComparing(EventMapEntity::getFileName, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
			.thenComparing(EventMapEntity::getStr, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
			.thenComparing(EventMapEntity::getSearchString, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

	@PrimaryKey
	private EventMapKey key;

	private String eventName;
	private long eventStartTrimBuffer;
	private long eventEndTrimBuffer;
	private List<String> extraComponents;

	private boolean notify;
	private boolean clusterwide;
	/**
	 * True while the event waits in the critical event queue; set back to false with a process
	 * time once the event was handled.
	 */
	private boolean processStatus;
	private Date processTime;

	public EventMapEntity() {
	}

	/**
	 * An event without its own name is named by its search string.
	 */
	public EventMapEntity(Date timestamp, String str, String searchString, long eventStartTrimBuffer,
			long eventEndTrimBuffer, String fileName, List<String> extraComponents) {
		this(timestamp, str, searchString, eventStartTrimBuffer, eventEndTrimBuffer, fileName, extraComponents,
				searchString);
	}

	public EventMapEntity(Date timestamp, String str, String searchString, long eventStartTrimBuffer,
			long eventEndTrimBuffer, String fileName, List<String> extraComponents, String eventName) {
		this.key = new EventMapKey(timestamp, fileName, str, searchString);
		this.eventStartTrimBuffer = eventStartTrimBuffer;
		this.eventEndTrimBuffer = eventEndTrimBuffer;
		if (extraComponents != null) {
			this.extraComponents = new ArrayList<String>(extraComponents);
		}
		this.eventName = eventName;
	}

	public Date getTimestamp() {
		return key.getTimestamp();
	}

	public String getFileName() {
		return key.getFileName();
	}

	public String getStr() {
		return key.getStr();
	}

	public String getSearchString() {
		return key.getSearchString();
	}

	public String getEventName() {
		return eventName;
	}

	public long getEventStartTrimBuffer() {
		return eventStartTrimBuffer;
	}

	public long getEventEndTrimBuffer() {
		return eventEndTrimBuffer;
	}

	public List<String> getExtraComponents() {
		return extraComponents;
	}

	public boolean isNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public boolean isClusterwide() {
		return clusterwide;
	}

	public void setClusterwide(boolean clusterwide) {
		this.clusterwide = clusterwide;
	}

	public boolean isProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(boolean processStatus) {
		this.processStatus = processStatus;
	}

	public Date getProcessTime() {
		return processTime;
	}

	public void setProcessTime(Date processTime) {
		this.processTime = processTime;
	}

	/**
	 * Earlier events first; events at the same time are ordered by file name, line and search
	 * string, so only events with the same key compare equal.
	 */
	@Override
	public int compareTo(EventMapEntity other) {
		return ORDER.compare(this, other);
	}

	/**
	 * A lock conflict aborts the write without retry; the event state is then not stored.
	 */
	public synchronized void store() {
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);
			EventMapDA da = new EventMapDA();
			da.pIdx.put(txn, this);
			txn.commit();
			txn = null;
		} catch (LockConflictException e) {
			Output.printTrace("################# " + e.getMessage()
					+ " : caught Lock conflict storing event at " + getTimestamp(), 1);
		} catch (DatabaseException e) {
			Output.print("EventMapEntity : store failed: " + e.toString());
		} finally {
			if (txn != null) {
				try {
					txn.abort();
				} catch (DatabaseException e1) {
					Output.print("EventMapEntity : txn abort failed");
				}
			}
		}
	}

}
