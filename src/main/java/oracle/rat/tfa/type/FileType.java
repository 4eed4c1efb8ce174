package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One file type of file_type_patterns.xml: the regexes a file's absolute path is matched with, the
 * component the file belongs to, and how the file is inventoried (sampling, date patterns to try,
 * header lines to keep when trimming).
 */
public class FileType {
    private String name;
    private String component;
    private String category;
    private String alsoCollectFor;
    private String inventoryAction;
    private boolean useDfOnly = false;
    private long keepHeaderLines = 0;
    private List<Pattern> namePatterns = new ArrayList<Pattern>();
    private List<String> datePatterns = new ArrayList<String>();

    public FileType() {
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComponent() {
        return this.component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAlsoCollectFor() {
        return this.alsoCollectFor;
    }

    public void setAlsoCollectFor(String alsoCollectFor) {
        this.alsoCollectFor = alsoCollectFor;
    }

    /**
     * "SAMPLE" when the files of this type are sampled for their first and last timestamps.
     */
    public String getInventoryAction() {
        return this.inventoryAction;
    }

    public void setInventoryAction(String inventoryAction) {
        this.inventoryAction = inventoryAction;
    }

    public boolean isUseDfOnly() {
        return this.useDfOnly;
    }

    public void setUseDfOnly(boolean useDfOnly) {
        this.useDfOnly = useDfOnly;
    }

    public long getKeepHeaderLines() {
        return this.keepHeaderLines;
    }

    public void setKeepHeaderLines(long keepHeaderLines) {
        this.keepHeaderLines = keepHeaderLines;
    }

    /**
     * Compiles the regex; an invalid one throws PatternSyntaxException.
     */
    public void addNamePattern(String namePattern) {
        this.namePatterns.add(Pattern.compile(namePattern));
    }

    public int getNumberNamePatterns() {
        return this.namePatterns.size();
    }

    /**
     * True when one of the name patterns matches the whole path.
     */
    public boolean checkNamePatterns(String path) {
        for (Pattern namePattern : this.namePatterns) {
            if (namePattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The regex texts, as written in date_patterns.xml, of the date patterns to try for this type.
     */
    public List<String> getDatePatterns() {
        return this.datePatterns;
    }

    public void addDatePattern(String datePattern) {
        this.datePatterns.add(datePattern);
    }
}
