package oracle.rat.tfa.xml;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the file types of file_type_patterns.xml. Each type is one element:
 * <pre>
 * &lt;file_type name="Alert Log - DB" component="RDBMS"&gt;
 *   &lt;name_pattern&gt;regex matched against the whole absolute path&lt;/name_pattern&gt;
 *   &lt;date_pattern&gt;regex text of a pattern of date_patterns.xml&lt;/date_pattern&gt;
 *   &lt;category&gt;...&lt;/category&gt;                       (optional)
 *   &lt;also_collect_for&gt;CRS&lt;/also_collect_for&gt;         (optional)
 *   &lt;inventory_action&gt;SAMPLE&lt;/inventory_action&gt;     (optional)
 *   &lt;use_df_only&gt;false&lt;/use_df_only&gt;              (optional)
 *   &lt;keep_header_lines&gt;0&lt;/keep_header_lines&gt;      (optional)
 * &lt;/file_type&gt;
 * </pre>
 * name_pattern and date_pattern may repeat. A type with no date_pattern is dated with every
 * pattern of date_patterns.xml.
 */
public class FileTypePatternXMLReader
{
    private static Document parse(String xmlFile) throws Exception
    {
        DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
        documentbuilderfactory.setValidating(false);
        // Keep external entities and DTDs from being loaded
        documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentbuilderfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
        Document document = documentbuilder.parse(new File(xmlFile));
        document.getDocumentElement().normalize();
        return document;
    }

    /**
     * Text of the first descendant with that tag, or null when there is none or it is empty.
     */
    private static String getTagDetails(Element element, String tagName)
    {
        NodeList nodelist = element.getElementsByTagName(tagName);
        if (nodelist.getLength() > 0)
        {
            NodeList childNodes = ((Element) nodelist.item(0)).getChildNodes();
            if (childNodes != null && childNodes.item(0) != null)
            {
                return childNodes.item(0).getNodeValue().trim();
            }
        }
        return null;
    }

    /**
     * Builds the FileType of one file_type element. An invalid name regex or a non-numeric
     * keep_header_lines throws.
     */
    private static FileType readFileType(Element element)
    {
        FileType fileType = new FileType();
        fileType.setName(element.getAttribute("name"));
        fileType.setComponent(element.getAttribute("component"));

        NodeList namePatterns = element.getElementsByTagName("name_pattern");
        for (int i = 0; i < namePatterns.getLength(); i++)
        {
            fileType.addNamePattern(namePatterns.item(i).getChildNodes().item(0).getNodeValue().trim());
        }
        NodeList datePatterns = element.getElementsByTagName("date_pattern");
        for (int i = 0; i < datePatterns.getLength(); i++)
        {
            fileType.addDatePattern(datePatterns.item(i).getChildNodes().item(0).getNodeValue().trim());
        }

        fileType.setCategory(getTagDetails(element, "category"));
        fileType.setAlsoCollectFor(getTagDetails(element, "also_collect_for"));
        fileType.setInventoryAction(getTagDetails(element, "inventory_action"));
        fileType.setUseDfOnly(Boolean.parseBoolean(getTagDetails(element, "use_df_only")));
        String keepHeaderLines = getTagDetails(element, "keep_header_lines");
        if (keepHeaderLines != null)
        {
            fileType.setKeepHeaderLines(Long.parseLong(keepHeaderLines));
        }
        return fileType;
    }

    /**
     * Appends one FileType per file_type element to the vector, in file order. Any failure stops
     * the read; the types added before it are kept.
     */
    public static void processXML(Vector<FileType> vector, String xmlFile)
    {
        try
        {
            Output.printTrace("Starting FileTypePatternXMLReader: " + xmlFile, 3);
            Document document = parse(xmlFile);
            NodeList nodelist = document.getElementsByTagName("file_type");
            Output.printTrace("Length: " + nodelist.getLength(), 3);
            for (int i = 0; i < nodelist.getLength(); i++)
            {
                FileType fileType = readFileType((Element) nodelist.item(i));
                Output.printTrace("File type : " + fileType.getName() + " component : " + fileType.getComponent() + " name patterns : " + fileType.getNumberNamePatterns() + " date patterns : " + fileType.getDatePatterns(), 3);
                vector.add(fileType);
            }
        }
        catch (Exception exception)
        {
            Output.print("FileTypePatternXMLReader : Exception while processing file types in " + xmlFile + " : " + exception.getMessage());
        }
    }

    /**
     * Checks Properties.fileTypesXml: every type needs a name, a component and a name regex that
     * compiles, and each of its date patterns must be a regex of date_patterns.xml. Returns "" when
     * all types are valid, otherwise the name of the first invalid type (the file name when the
     * file cannot be parsed).
     */
    public static String testFileType()
    {
        Document document = null;
        try
        {
            document = parse(Properties.fileTypesXml);
        }
        catch (Exception e)
        {
            Output.print("FileTypePatternXMLReader : Exception while parsing " + Properties.fileTypesXml + " : " + e.getMessage());
            return Properties.fileTypesXml;
        }

        Vector<DateFormatType> dateFormats = new Vector<DateFormatType>();
        DatePatternXMLReader.processXML(dateFormats, Properties.datePatternsXml);
        Set<String> knownDatePatterns = new HashSet<String>();
        for (DateFormatType dateFormat : dateFormats)
        {
            knownDatePatterns.add(dateFormat.getDatePatternExpression());
        }

        NodeList nodelist = document.getElementsByTagName("file_type");
        for (int i = 0; i < nodelist.getLength(); i++)
        {
            Element element = (Element) nodelist.item(i);
            String name = element.getAttribute("name");
            if (name.length() == 0)
            {
                // An unnamed type is reported by its position, since "" means valid.
                name = "file_type #" + (i + 1);
            }
            try
            {
                FileType fileType = readFileType(element);
                if (fileType.getName().length() == 0 || fileType.getComponent().length() == 0 || fileType.getNumberNamePatterns() == 0)
                {
                    Output.print("FileTypePatternXMLReader : file type " + name + " needs a name, a component and a name pattern");
                    return name;
                }
                for (String datePattern : fileType.getDatePatterns())
                {
                    if (!knownDatePatterns.contains(datePattern))
                    {
                        Output.print("FileTypePatternXMLReader : date pattern " + datePattern + " of file type " + name + " is not in " + Properties.datePatternsXml);
                        return name;
                    }
                }
            }
            catch (Exception e)
            {
                Output.print("FileTypePatternXMLReader : file type " + name + " is invalid : " + e.getMessage());
                return name;
            }
        }
        return "";
    }
}
