package oracle.rat.tfa.singletons;

import java.util.Vector;

import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.DatePatternXMLReader;

/**
 * The date patterns of date_patterns.xml, read once, in file order.
 */
public class DatePatterns
{
    private static DatePatterns instance;
    private Vector<DateFormatType> datePatterns = new Vector<DateFormatType>();

    private DatePatterns()
    {
        Output.printTrace("Reading date patterns from " + Properties.datePatternsXml, 3);
        DatePatternXMLReader.processXML(datePatterns, Properties.datePatternsXml);
        Output.printTrace("Date patterns read : " + datePatterns.size(), 3);
    }

    public static synchronized DatePatterns getInstance()
    {
        if (instance == null)
        {
            instance = new DatePatterns();
        }
        return instance;
    }

    public Vector<DateFormatType> getDatePatterns()
    {
        return datePatterns;
    }
}
