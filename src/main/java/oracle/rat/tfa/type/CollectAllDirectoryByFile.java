package oracle.rat.tfa.type;

import java.util.Vector;

/**
 * A directory whose files are all collected for a component, with the sub-directories (absolute
 * paths) that are left out.
 */
public class CollectAllDirectoryByFile {
    private String directory;
    private String component;
    private Vector<String> exceptions;

    public CollectAllDirectoryByFile(String directory, String component, Vector<String> exceptions) {
        this.directory = directory;
        this.component = component;
        this.exceptions = exceptions;
    }

    public String getDirectory() {
        return this.directory;
    }

    public String getComponent() {
        return this.component;
    }

    public Vector<String> getExceptions() {
        return this.exceptions;
    }
}
