package oracle.rat.tfa.type;

/**
 * A mask of mask_strings.xml: the regex to replace and its replacement.
 */
public class MaskString {
    private String original;
    private String replacement;

    public MaskString() {
    }

    public String getOriginal() {
        return this.original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getReplacement() {
        return this.replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }
}
