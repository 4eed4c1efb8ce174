package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.util.Output;

/**
 * Persisted record of one zip file of a diagnostic collection, keyed by the zip file name. Each
 * record gets a random UUID; the master sends the UUID of a remote host's zip to that host,
 * which takes it over with changeUuid(), so the host's report can be matched back with
 * getZipForUUID().
 */
@Entity
public class ZipEntity {

	@PrimaryKey
	private String fileName;

	private String fileNameShort;
	private String hostname;
	private String uuid;
	private Date dateCreated;
	private Date startDate;
	private Date endDate;
	private boolean isRemote = false;
	/**
	 * Metadata maps of the action that started the collection (events of an automatic one).
	 */
	private List events;

	public ZipEntity(String fileName, String fileNameShort, String hostname, Date startDate, Date endDate) {
		this.fileName = fileName;
		this.fileNameShort = fileNameShort;
		this.hostname = hostname;
		this.startDate = startDate;
		this.endDate = endDate;
		this.dateCreated = new Date();
		this.uuid = UUID.randomUUID().toString();
	}

	private ZipEntity() {
	}

	public String getUuid() {
		return uuid;
	}

	public void changeUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getFileNameShort() {
		return fileNameShort;
	}

	public String getHostname() {
		return hostname;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setIsRemote(boolean isRemote) {
		this.isRemote = isRemote;
	}

	/**
	 * Keeps a copy in an ArrayList, a list type the store can persist.
	 */
	public void setEvents(List events) {
		this.events = (events == null) ? null : new ArrayList(events);
	}

	public List getEvents() {
		return events;
	}

	/**
	 * Scans the stored zips for the given UUID; returns null if none matches or the scan fails.
	 */
	public static synchronized ZipEntity getZipForUUID(String uuid) {
		ZipEntity ret = null;
		EntityCursor<ZipEntity> cursor = null;
		try {
			CursorConfig cConfig = new CursorConfig();
			cConfig.setReadUncommitted(true);
			cursor = new ZipEntityDA().pIdx.entities(null, cConfig);
			for (Iterator<ZipEntity> iter = cursor.iterator(); iter.hasNext();) {
				ZipEntity zip = iter.next();
				if (zip.uuid != null && zip.uuid.equals(uuid)) {
					ret = zip;
					break;
				}
			}
		} catch (DatabaseException e) {
			Output.print("ZipEntity : Exception in getZipForUUID : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}
}
