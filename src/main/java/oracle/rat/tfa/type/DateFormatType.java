/*
 * Holds one date format definition: a lookup key, a regular expression for finding dates in text,
 * a SimpleDateFormat built from the mask, and an example date that appears only in trace output.
 * getDate parses a trimmed string with that format. It is synchronized because a SimpleDateFormat
 * instance keeps mutable state while parsing.
 */
package oracle.rat.tfa.type;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.Output;

public class DateFormatType {
    private String key;
    private String datePatternExpression;
    private DateFormat dateFormat;
    private String formatMask;
    private String exampleDate;
    private Pattern datePattern;

    /**
     * Leaves every field null, so getDate on such an instance fails inside its catch and returns
     * null.
     */
    public DateFormatType() {
    }

    public DateFormatType(String key, String datePatternExpression, String formatMask, String exampleDate) {
        this.key = key;
        setDatePatternExpression(datePatternExpression);
        // The parentheses make the whole date match capturing group 1 of the compiled pattern.
        setDatePattern(Pattern.compile("(" + datePatternExpression + ")"));
        setDateFormat(formatMask);
        this.formatMask = formatMask;
        this.exampleDate = exampleDate;
    }

    public void setDatePatternExpression(String datePatternExpression) {
        this.datePatternExpression = datePatternExpression;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = new SimpleDateFormat(dateFormat);
    }

    public String getDatePatternExpression() {
        return this.datePatternExpression;
    }

    /**
     * Never actually throws ParseException: every failure, including a null argument or a null
     * format, is traced at level 1 and yields null.
     */
    public synchronized Date getDate(String stringDate) throws ParseException {
        Date d = null;
        try {
            d = dateFormat.parse(stringDate.trim());
        } catch (Exception e) {
            Output.printTrace("Exception in parsing dateString " + stringDate + " using date format : " + formatMask + " with example date : " + exampleDate, 1);
        }
        return d;
    }

    public String getFormatMask() {
        return this.formatMask;
    }

    public String getExampleDate() {
        return this.exampleDate;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * @param datePattern
     *            the datePattern to set
     */
    public void setDatePattern(Pattern datePattern) {
        this.datePattern = datePattern;
    }

    /**
     * @return the datePattern
     */
    public Pattern getDatePattern() {
        return this.datePattern;
    }
}
