package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;

/**
 * One automatic SRDC run: the event name that triggers it, the SRDC definition file and the
 * parameters (comma separated in mappingAutoSrdc.xml) that the run is given.
 */
public class AutoSRDCType {
    private String name;
    private String fileName;
    private List<String> parameters = new ArrayList<String>();

    public AutoSRDCType(String name, String fileName, String parameters) {
        this.name = name;
        this.fileName = fileName;
        if (parameters != null) {
            for (String parameter : parameters.split(",")) {
                if (parameter.trim().length() > 0) {
                    this.parameters.add(parameter.trim());
                }
            }
        }
    }

    public String getName() {
        return this.name;
    }

    public List<String> getParameters() {
        return this.parameters;
    }
}
