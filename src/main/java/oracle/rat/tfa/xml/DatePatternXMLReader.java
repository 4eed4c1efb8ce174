/*
 * Loads date-format definitions from an XML file into DateFormatType objects and checks them
 * against their own examples. processXML reads the key, regex, format_mask and example children of
 * each pattern element and appends one DateFormatType per element to the caller's vector. test
 * walks such a vector, applies each entry's pattern to its example string and passes every
 * captured group to that entry's date parser. Failures are logged through Output rather than
 * thrown, so callers learn of problems only from the printed messages.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.text.ParseException;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.Output;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatePatternXMLReader
{

    public DatePatternXMLReader()
    {
    }

    /**
     * Each entry is checked on its own: a failed match or parse is logged and the loop moves on to
     * the next entry. The vector is only read, never changed.
     */
    public static void test(Vector<DateFormatType> vector)
    {
        for(DateFormatType dateformattype : vector)
        {
            Pattern pattern = dateformattype.getDatePattern();
            String exampleDate = dateformattype.getExampleDate();
            String key = dateformattype.getKey();
            Output.printTrace("Testing key " + key + " using datePattern: " + pattern.pattern() + " and example date string: " + exampleDate, Integer.valueOf(3));
            Scanner scanner = null;
            try
            {
                scanner = new Scanner(exampleDate);
                // findInLine looks for the pattern anywhere in the example text. If nothing
                // matches, match() throws IllegalStateException, which reaches the outer catch and
                // skips every group of this entry.
                scanner.findInLine(pattern);
                MatchResult result = scanner.match();
                // Groups are counted from 1 because group 0 is the whole match, so a pattern with
                // two capturing groups makes two getDate calls, for groups 1 and 2. A group that
                // took no part in the match gives null, and trim then throws into the outer catch.
                for(int i = 1; i <= result.groupCount(); i++)
                {
                    String group = result.group(i);
                    try
                    {
                        // Only success or ParseException matters here; the parsed value is thrown
                        // away, so the call serves purely as a check.
                        dateformattype.getDate(group.trim());
                    }
                    catch(ParseException parseexception)
                    {
                        Output.print("DatePatternXMLReader : ParseException in formatting date string");
                    }
                }
            }
            catch(Exception exception)
            {
                Output.print("DatePatternXMLReader : Exception in test: " + exception.getMessage());
            }
            finally
            {
                scanner.close();
            }
        }

    }

    /**
     * s is the path of the XML file. New entries go after anything already in the vector, in
     * document order. An error stops the remaining elements from being read but keeps the entries
     * already added.
     */
    public static void processXML(Vector<DateFormatType> vector, String s)
    {
        try
        {
            File file = new File(s);
            DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
            documentbuilderfactory.setValidating(false);
            // Keep external entities and DTDs from being loaded
            documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentbuilderfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            javax.xml.parsers.DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
            Document document = documentbuilder.parse(file);
            document.getDocumentElement().normalize();
            Output.printTrace("Root element " + document.getDocumentElement().getNodeName(), Integer.valueOf(3));
            // getElementsByTagName searches all descendants, so pattern elements at any depth are
            // collected in document order.
            NodeList nodelist = document.getElementsByTagName("pattern");
            Output.printTrace("Information of all patterns", Integer.valueOf(3));
            for(int i = 0; i < nodelist.getLength(); i++)
            {
                Node node = nodelist.item(i);
                if(node.getNodeType() == 1)
                {
                    Element element = (Element)node;
                    // Each of the four values is the first child node of the first element with
                    // that name. If an element is missing or empty, item(0) is null, and the
                    // resulting NullPointerException ends the whole load in the catch below.
                    Element valueElement = (Element)element.getElementsByTagName("key").item(0);
                    String key = valueElement.getChildNodes().item(0).getNodeValue();
                    Output.printTrace("********************************************", Integer.valueOf(3));
                    Output.printTrace("Key : " + key, Integer.valueOf(3));
                    valueElement = (Element)element.getElementsByTagName("regex").item(0);
                    String regex = valueElement.getChildNodes().item(0).getNodeValue();
                    Output.printTrace("Regex : " + regex, Integer.valueOf(3));
                    valueElement = (Element)element.getElementsByTagName("format_mask").item(0);
                    String formatMask = valueElement.getChildNodes().item(0).getNodeValue();
                    Output.printTrace("Format Mask : " + formatMask, Integer.valueOf(3));
                    valueElement = (Element)element.getElementsByTagName("example").item(0);
                    String example = valueElement.getChildNodes().item(0).getNodeValue();
                    Output.printTrace("Example : " + example, Integer.valueOf(3));
                    vector.add(new DateFormatType(key, regex, formatMask, example));
                }
            }

        }
        catch(Exception exception)
        {
            Output.print("DatePatternXMLReader : Exception while processing date patterns");
        }
    }

}
