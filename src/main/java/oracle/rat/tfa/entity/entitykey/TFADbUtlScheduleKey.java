package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * Primary key of a database utility schedule entry: its type, category id and command id.
 */
@Persistent
public class TFADbUtlScheduleKey {

	@KeyField(1)
	private String type;

	@KeyField(2)
	private String categoryId;

	@KeyField(3)
	private String commandId;

	private TFADbUtlScheduleKey() {
	}

	public TFADbUtlScheduleKey(String type, String categoryId, String commandId) {
		this.type = type;
		this.categoryId = categoryId;
		this.commandId = commandId;
	}

	public String getType() {
		return type;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getCommandId() {
		return commandId;
	}
}
