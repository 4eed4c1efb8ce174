/*
 * A mutable bean for one field: each value is set and read through its own getter and setter pair,
 * and nothing checks or links the values to one another.
 */
package oracle.rat.tfa.type;

/**
 * One field of an index schema: its Lucene type (TextField, StringField, LongPoint) and whether
 * it is indexed, stored and faceted.
 */
public class SchemaFields {
    private String fieldName;
    private String fieldType;
    /**
     * The three flags start false, so a field whose setters are never called is neither indexed,
     * stored nor faceted.
     */
    private boolean isIndexed = false;
    private boolean isStored = false;
    private boolean isFaceted = false;
    private String fieldClass;

    /**
     * Leaves the name, type and class null until their setters run.
     */
    public SchemaFields() {
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return this.fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean getIsIndexed() {
        return this.isIndexed;
    }

    public void setIsIndexed(boolean isIndexed) {
        this.isIndexed = isIndexed;
    }

    public boolean getIsStored() {
        return this.isStored;
    }

    public void setIsStored(boolean isStored) {
        this.isStored = isStored;
    }

    public boolean getIsFaceted() {
        return this.isFaceted;
    }

    public void setIsFaceted(boolean isFaceted) {
        this.isFaceted = isFaceted;
    }

    /**
     * Returned exactly as set, with no default; null when setFieldClass was never called.
     */
    public String getFieldClass() {
        return this.fieldClass;
    }

    public void setFieldClass(String fieldClass) {
        this.fieldClass = fieldClass;
    }
}
