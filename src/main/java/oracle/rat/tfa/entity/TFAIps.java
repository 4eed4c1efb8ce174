package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

/**
 * Persisted suspended IPS collection, keyed by its collection id. It keeps the time it was
 * suspended and the arguments of the "run collect" command, so the collection can be resumed.
 */
@Entity
public class TFAIps {

	@PrimaryKey
	private String collectionId;

	private Date timestamp;
	private String cmdArgs;

	public TFAIps(String collectionId, Date timestamp, String cmdArgs) {
		this.collectionId = collectionId;
		this.timestamp = timestamp;
		this.cmdArgs = cmdArgs;
	}

	private TFAIps() {
	}

	public String getCollectionId() {
		return collectionId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getCmdArgs() {
		return cmdArgs;
	}
}
