package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * Persisted OS user allowed to use TFA, keyed by the user name. The user type is, for example,
 * "USER"; a user that is not allowed is blocked.
 */
@Entity
public class TFAUser {

	@PrimaryKey
	private String userName;

	private String userType;
	private boolean allowed;

	public TFAUser(String userName, String userType, boolean allowed) {
		this.userName = userName;
		this.userType = userType;
		this.allowed = allowed;
	}

	private TFAUser() {
	}

	public String getUserName() {
		return userName;
	}

	public String getUserType() {
		return userType;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}
}
