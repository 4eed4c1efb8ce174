package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * Primary key of the file patterns of one component in one directory.
 */
@Persistent
public class ComponentFilePatternKey {

	@KeyField(1)
	private String component;

	@KeyField(2)
	private String directory;

	private ComponentFilePatternKey() {
	}

	public ComponentFilePatternKey(String component, String directory) {
		this.component = component;
		this.directory = directory;
	}

	public String getComponent() {
		return component;
	}

	public String getDirectory() {
		return directory;
	}
}
