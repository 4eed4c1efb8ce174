package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * Persisted install cookie of a host, keyed by the host name.
 */
@Entity
public class TFACookie {

	@PrimaryKey
	private String hostname;

	private String cookie;

	public TFACookie(String hostname) {
		this.hostname = hostname;
	}

	private TFACookie() {
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getCookie() {
		return cookie;
	}
}
