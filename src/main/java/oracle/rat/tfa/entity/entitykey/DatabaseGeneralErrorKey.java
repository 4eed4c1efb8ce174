package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/**
 * Primary key of a database error: the file it was read from, the instance startup time, the
 * error time, the error code and the error text.
 */
@Persistent
public class DatabaseGeneralErrorKey {

	@KeyField(1)
	private String fileName;

	@KeyField(2)
	private Date startupTime;

	@KeyField(3)
	private Date errorTime;

	@KeyField(4)
	private String errorCode;

	@KeyField(5)
	private String errorText;

	private DatabaseGeneralErrorKey() {
	}

	public DatabaseGeneralErrorKey(String fileName, Date startupTime, Date errorTime, String errorCode, String errorText) {
		this.fileName = fileName;
		this.startupTime = startupTime;
		this.errorTime = errorTime;
		this.errorCode = errorCode;
		this.errorText = errorText;
	}

	public String getFileName() {
		return fileName;
	}

	public Date getStartupTime() {
		return startupTime;
	}

	public Date getErrorTime() {
		return errorTime;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}
}
