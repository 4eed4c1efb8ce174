package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * Persisted repository location and size limit, keyed by the repository directory. Changing the
 * directory changes the key, so RepositoryManager puts the record again and deletes the entry
 * under the old directory.
 */
@Entity
public class Repository {

	@PrimaryKey
	private String directory;
	private long maxSizeMegabytes;

	public Repository() {
	}

	public Repository(String directory, long maxSizeMegabytes) {
		this.directory = directory;
		this.maxSizeMegabytes = maxSizeMegabytes;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public long getMaxSizeMegabytes() {
		return maxSizeMegabytes;
	}

	public void setMaxSizeMegabytes(long maxSizeMegabytes) {
		this.maxSizeMegabytes = maxSizeMegabytes;
	}

}
