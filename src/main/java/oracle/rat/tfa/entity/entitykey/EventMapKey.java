package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/**
 * Primary key of a critical event: the event time, the file it was found in, the matched line
 * and the search string that matched it.
 */
@Persistent
public class EventMapKey {

	@KeyField(1)
	private Date timestamp;

	@KeyField(2)
	private String fileName;

	@KeyField(3)
	private String str;

	@KeyField(4)
	private String searchString;

	private EventMapKey() {
	}

	public EventMapKey(Date timestamp, String fileName, String str, String searchString) {
		this.timestamp = timestamp;
		this.fileName = fileName;
		this.str = str;
		this.searchString = searchString;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getFileName() {
		return fileName;
	}

	public String getStr() {
		return str;
	}

	public String getSearchString() {
		return searchString;
	}
}
