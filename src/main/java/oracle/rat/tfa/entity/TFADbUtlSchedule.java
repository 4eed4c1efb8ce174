/*
 * Holds one schedule record for the Berkeley DB entity store, where the key object carries the
 * identifying type, category id and command id, and the remaining fields can be changed in place.
 * The type, category and command getters read through that key. print writes every field between
 * start and end marker lines.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.Date;

import oracle.rat.tfa.entity.entitykey.TFADbUtlScheduleKey;

/**
 * Persisted schedule of one database utility command, keyed by its type, category id and command
 * id. It names the time categories of its runs and purges and records when it last ran and was
 * last purged.
 */
@Entity
public class TFADbUtlSchedule {

	/**
	 * The key has no setter, so a schedule for another command needs a new object; storing it
	 * would not move the existing record.
	 */
	@PrimaryKey
	private TFADbUtlScheduleKey key;

	private String timeCategory;
	private String purgeTimeCategory;
	/**
	 * Both times stay null until a setter is called, as the constructor leaves them unset.
	 */
	private Date lastRun;
	private Date lastPurge;

	public TFADbUtlSchedule(String type, String categoryId, String commandId, String timeCategory,
			String purgeTimeCategory) {
		this.key = new TFADbUtlScheduleKey(type, categoryId, commandId);
		this.timeCategory = timeCategory;
		this.purgeTimeCategory = purgeTimeCategory;
	}

	/**
	 * Used by the entity store, which needs a no-argument constructor to rebuild stored objects.
	 */
	private TFADbUtlSchedule() {
	}

	public TFADbUtlScheduleKey getKey() {
		return key;
	}

	public String getType() {
		return key.getType();
	}

	public String getCategoryId() {
		return key.getCategoryId();
	}

	public String getCommandId() {
		return key.getCommandId();
	}

	public String getTimeCategory() {
		return timeCategory;
	}

	public void setTimeCategory(String timeCategory) {
		this.timeCategory = timeCategory;
	}

	public String getPurgeTimeCategory() {
		return purgeTimeCategory;
	}

	public void setPurgeTimeCategory(String purgeTimeCategory) {
		this.purgeTimeCategory = purgeTimeCategory;
	}

	public Date getLastRun() {
		return lastRun;
	}

	public void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}

	public Date getLastPurge() {
		return lastPurge;
	}

	public void setLastPurge(Date lastPurge) {
		this.lastPurge = lastPurge;
	}

	/**
	 * Unset times and categories appear as the text "null", because string concatenation renders a
	 * null reference that way.
	 */
	public void print(PrintWriter writer) {
		writer.println("++++++ Schedule Start +++++");
		writer.println("Type                : " + getType());
		writer.println("Category Id         : " + getCategoryId());
		writer.println("Command Id          : " + getCommandId());
		writer.println("Time Category       : " + timeCategory);
		writer.println("Purge Time Category : " + purgeTimeCategory);
		writer.println("Last Run            : " + lastRun);
		writer.println("Last Purge          : " + lastPurge);
		writer.println("++++++ Schedule End +++++");
	}
}
