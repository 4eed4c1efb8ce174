package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/**
 * Primary key of a cluster eviction event: the file it was read from, the eviction start time and
 * the evicted node.
 */
@Persistent
public class AlertClusterEvictionKey {

	@KeyField(1)
	private String fileName;

	@KeyField(2)
	private Date evictStartTime;

	@KeyField(3)
	private String node;

	private AlertClusterEvictionKey() {
	}

	public AlertClusterEvictionKey(String fileName, Date evictStartTime, String node) {
		this.fileName = fileName;
		this.evictStartTime = evictStartTime;
		this.node = node;
	}

	public String getFileName() {
		return fileName;
	}

	public Date getEvictStartTime() {
		return evictStartTime;
	}

	public String getNode() {
		return node;
	}
}
