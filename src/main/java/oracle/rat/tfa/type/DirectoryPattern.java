package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;

/**
 * One mapping of directory_patterns.xml: a regex over directory paths and the components whose
 * files such a directory holds.
 */
public class DirectoryPattern {
    private String dirPathPattern;
    private boolean collectAll = false;
    private List<Component> components = new ArrayList<Component>();

    public DirectoryPattern() {
    }

    public String getDirPathPattern() {
        return this.dirPathPattern;
    }

    public void setDirPathPattern(String dirPathPattern) {
        this.dirPathPattern = dirPathPattern;
    }

    public boolean isCollectAll() {
        return this.collectAll;
    }

    public void setCollectAll(boolean collectAll) {
        this.collectAll = collectAll;
    }

    public List<Component> getComponents() {
        return this.components;
    }

    public void setComponents(List<Component> components) {
        this.components = components;
    }
}
