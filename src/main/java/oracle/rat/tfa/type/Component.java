package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A component as named in components.xml (what a collection may ask for) and in
 * directory_patterns.xml (which files of a mapped directory belong to it and which regex groups
 * of the directory pattern give its sub-components).
 */
public class Component {
    private String componentName;
    private String config = "all";
    private boolean collection = false;
    private boolean action = false;
    private List<String> alsocollects = new ArrayList<String>();
    private List<String> inventoryPattern;
    private Map<String, Integer> subCompRegex;
    private String filePattern;

    public Component() {
    }

    public String getComponentName() {
        return this.componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * "all", or the node type (lower case) the component applies to.
     */
    public String getConfig() {
        return this.config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public boolean isCollection() {
        return this.collection;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    public boolean isAction() {
        return this.action;
    }

    public void setAction(boolean action) {
        this.action = action;
    }

    public List<String> getAlsocollects() {
        return this.alsocollects;
    }

    public void setAlsocollects(List<String> alsocollects) {
        this.alsocollects = alsocollects;
    }

    public List<String> getInventoryPattern() {
        return this.inventoryPattern;
    }

    public void setInventoryPattern(List<String> inventoryPattern) {
        this.inventoryPattern = inventoryPattern;
    }

    /**
     * Sub-component name to the group number of the directory pattern that holds its value.
     */
    public Map<String, Integer> getSubCompRegex() {
        return this.subCompRegex;
    }

    public void setSubCompRegex(Map<String, Integer> subCompRegex) {
        this.subCompRegex = subCompRegex;
    }

    public String getFilePattern() {
        return this.filePattern;
    }

    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }
}
