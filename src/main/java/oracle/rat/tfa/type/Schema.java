package oracle.rat.tfa.type;

import java.util.HashMap;

/**
 * The index schema of one data_type (indexSchema.xml): its fields, the fields shown by default,
 * how long its documents are kept, and whether only changed values are indexed.
 */
public class Schema {
    private String schemaName;
    private HashMap<String, SchemaFields> fields = new HashMap<String, SchemaFields>();
    private String defaultOutputFields;
    private String purgePolicy;
    private boolean captureChanges = false;

    public Schema() {
    }

    public String getSchemaName() {
        return this.schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public HashMap<String, SchemaFields> getFields() {
        return this.fields;
    }

    public void setFields(HashMap<String, SchemaFields> fields) {
        this.fields = fields;
    }

    public String getdefaultOutputFields() {
        return this.defaultOutputFields;
    }

    public void setdefaultOutputFields(String defaultOutputFields) {
        this.defaultOutputFields = defaultOutputFields;
    }

    /**
     * Age after which documents are purged, e.g. "30d", "12h", "90m", "30s"; null keeps them.
     */
    public String getPurgePolicy() {
        return this.purgePolicy;
    }

    public void setPurgePolicy(String purgePolicy) {
        this.purgePolicy = purgePolicy;
    }

    public boolean getCaptureChanges() {
        return this.captureChanges;
    }

    public void setCaptureChanges(boolean captureChanges) {
        this.captureChanges = captureChanges;
    }
}
