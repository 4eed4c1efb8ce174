package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/**
 * Primary key of an Action: when it was requested, by which host, the action name and an id that
 * keeps two requests of the same action in the same millisecond apart. Actions are read back in
 * request time order.
 */
@Persistent
public class ActionKey {

	@KeyField(1)
	private Date actionRequestTime;

	@KeyField(2)
	private String actionRequestHost;

	@KeyField(3)
	private String actionName;

	@KeyField(4)
	private String actionId;

	private ActionKey() {
	}

	public ActionKey(String actionName, String actionRequestHost, Date actionRequestTime, String actionId) {
		this.actionName = actionName;
		this.actionRequestHost = actionRequestHost;
		this.actionRequestTime = actionRequestTime;
		this.actionId = actionId;
	}

	public String getActionName() {
		return actionName;
	}

	public String getActionRequestHost() {
		return actionRequestHost;
	}

	public Date getActionRequestTime() {
		return actionRequestTime;
	}

	public String getActionId() {
		return actionId;
	}
}
