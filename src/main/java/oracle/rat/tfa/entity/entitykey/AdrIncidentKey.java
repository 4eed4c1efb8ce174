package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/**
 * Primary key of an ADR incident: the alert log it was found in, the incident time and the
 * incident file, so the same incident read again from the same log maps to one record.
 */
@Persistent
public class AdrIncidentKey {

	@KeyField(1)
	private String fileName;

	@KeyField(2)
	private Date incidentTime;

	@KeyField(3)
	private String incidentFileName;

	private AdrIncidentKey() {
	}

	public AdrIncidentKey(String fileName, Date incidentTime, String incidentFileName) {
		this.fileName = fileName;
		this.incidentTime = incidentTime;
		this.incidentFileName = incidentFileName;
	}

	public String getFileName() {
		return fileName;
	}

	public Date getIncidentTime() {
		return incidentTime;
	}

	public String getIncidentFileName() {
		return incidentFileName;
	}
}
