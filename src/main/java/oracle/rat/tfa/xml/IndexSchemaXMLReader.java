/*
 * Reads index schema definitions from an XML file into Schema objects keyed by schema name.
 * processXML visits each schema element and collects each field's name, type, index, store and
 * facet flags and class into a SchemaFields map. It also reads three optional settings through
 * getTagDetails. main loads a file named on the command line and prints what was read. Errors are
 * caught, traced and printed, and the caller's map keeps the schemas stored before the failure.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.Schema;
import oracle.rat.tfa.type.SchemaFields;
import oracle.rat.tfa.util.Output;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexSchemaXMLReader
{
    /**
     * str is the file path and map is filled in place. A later schema with the same name replaces
     * an earlier one.
     */
    public static void processXML(String str, HashMap<String, Schema> map)
    {
        Object obj = null;
        try
        {
            Output.printTrace("Starting IndexSchemaXMLReader: " + str, Integer.valueOf(3));
            File file = new File(str);
            DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
            documentbuilderfactory.setValidating(false);
            // Keep external entities and DTDs from being loaded
            documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentbuilderfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
            Document document = documentbuilder.parse(file);
            document.getDocumentElement().normalize();
            Output.printTrace("Root element " + document.getDocumentElement().getNodeName(), Integer.valueOf(4));
            NodeList nodelist = document.getElementsByTagName("schema");
            Output.printTrace("schemaElementList Length: " + nodelist.getLength(), Integer.valueOf(3));
            for(int i = 0; i < nodelist.getLength(); i++)
            {
                Schema schema = new Schema();
                Element element = (Element)nodelist.item(i);
                // A schema without a name attribute gets an empty string as its name and is stored
                // under that key.
                String schemaName = element.getAttribute("name");
                Output.printTrace("Schema name : " + schemaName, Integer.valueOf(3));
                schema.setSchemaName(schemaName);
                Node node = nodelist.item(i);
                if(node.getNodeType() == 1)
                {
                    Element schemaElement = (Element)node;
                    // hashmap is created up front but is attached to the schema only when a fields
                    // element exists. Otherwise the schema keeps whatever fields value Schema
                    // starts with.
                    NodeList fieldsList = schemaElement.getElementsByTagName("fields");
                    HashMap hashmap = null;
                    hashmap = new HashMap();
                    if(fieldsList != null)
                    {
                        Element fieldsElement = (Element)fieldsList.item(0);
                        if(fieldsElement != null)
                        {
                            // Field elements are collected from anywhere under the first fields
                            // element, including nested ones.
                            NodeList fieldList = fieldsElement.getElementsByTagName("field");
                            Output.printTrace("fieldNodeList Length: " + fieldList.getLength(), Integer.valueOf(4));
                            if(fieldList != null)
                            {
                                for(int j = 0; j < fieldList.getLength(); j++)
                                {
                                    SchemaFields schemafields = new SchemaFields();
                                    Element fieldElement = (Element)fieldList.item(j);
                                    String fieldName = fieldElement.getAttribute("name");
                                    String fieldType = fieldElement.getAttribute("type");
                                    // parseBoolean gives true only for the text true in any letter
                                    // case. A missing attribute (empty string) or values such as
                                    // yes or 1 give false.
                                    boolean indexed = Boolean.parseBoolean(fieldElement.getAttribute("index"));
                                    boolean stored = Boolean.parseBoolean(fieldElement.getAttribute("store"));
                                    boolean faceted = Boolean.parseBoolean(fieldElement.getAttribute("facet"));
                                    String fieldClass = fieldElement.getAttribute("class");
                                    schemafields.setFieldName(fieldName);
                                    schemafields.setFieldType(fieldType);
                                    schemafields.setIsIndexed(indexed);
                                    schemafields.setIsStored(stored);
                                    schemafields.setIsFaceted(faceted);
                                    schemafields.setFieldClass(fieldClass);
                                    // Fields are keyed by name, so a repeated name keeps only the
                                    // last definition.
                                    hashmap.put(fieldName, schemafields);
                                    Output.printTrace("fieldname: " + fieldName + ", type: " + fieldType + ", indexed: " + indexed + ", stored: " + stored + ", faceted: " + faceted + ", Class: " + fieldClass, Integer.valueOf(3));
                                }

                                schema.setFields(hashmap);
                            }
                        }
                    }
                    // Each setting may be absent. getTagDetails then returns null, and
                    // captureChanges becomes false because parseBoolean(null) is false.
                    String defaultOutputFields = getTagDetails(schemaElement, "default_output_fields");
                    String purgePolicy = getTagDetails(schemaElement, "purge_policy");
                    boolean captureChanges = Boolean.parseBoolean(getTagDetails(schemaElement, "capture_changes"));
                    schema.setdefaultOutputFields(defaultOutputFields);
                    schema.setPurgePolicy(purgePolicy);
                    schema.setCaptureChanges(captureChanges);
                    map.put(schemaName, schema);
                }
            }

        }
        catch(Exception exception)
        {
            Output.printTrace("Failed to parse indexSchema.xml", Integer.valueOf(3));
            exception.printStackTrace();
        }
    }

    /**
     * Returns the value of the first child node of the first element named s anywhere under
     * element. It returns null when no such element exists or it has no children. For
     * <purge_policy>keep</purge_policy> the result is keep; for <purge_policy/> it is null. If the
     * first child is an element rather than text, getNodeValue also gives null.
     */
    public static String getTagDetails(Element element, String s)
    {
        String s1 = null;
        NodeList nodelist = element.getElementsByTagName(s);
        if(nodelist.getLength() > 0)
        {
            NodeList childNodes = ((Element)nodelist.item(0)).getChildNodes();
            if(null != childNodes && null != childNodes.item(0))
                s1 = childNodes.item(0).getNodeValue();
        }
        Output.printTrace("Value of tag " + s + " - " + s1, Integer.valueOf(3));
        return s1;
    }

    /**
     * Expects the schema file path as the first argument; with no argument, args[0] throws
     * ArrayIndexOutOfBoundsException before any parsing. Schemas and fields print in HashMap
     * iteration order, which is not fixed.
     */
    public static void main(String args[])
    {
        HashMap hashmap = new HashMap();
        processXML(args[0], hashmap);
        System.out.println("Printing " + args[0] + " ...\n");
        Set set = hashmap.keySet();
        for(Iterator iterator = set.iterator(); iterator.hasNext();)
        {
            String schemaName = (String)iterator.next();
            Schema schema = (Schema)hashmap.get(schemaName);
            System.out.println("Schema: " + schema.getSchemaName());
            System.out.println("Output Fields: " + schema.getdefaultOutputFields());
            System.out.println("Purge policy: " + schema.getPurgePolicy());
            System.out.println("Capture Changes: " + schema.getCaptureChanges());
            HashMap fields = schema.getFields();
            Set fieldNames = fields.keySet();
            for(Iterator fieldIterator = fieldNames.iterator(); fieldIterator.hasNext();)
            {
                String fieldName = (String)fieldIterator.next();
                System.out.println("FieldName: " + ((SchemaFields)fields.get(fieldName)).getFieldName());
                System.out.println("FieldType: " + ((SchemaFields)fields.get(fieldName)).getFieldType());
                System.out.println("Is Indexed: " + ((SchemaFields)fields.get(fieldName)).getIsIndexed());
                System.out.println("Is Stored: " + ((SchemaFields)fields.get(fieldName)).getIsStored());
                System.out.println("Is Faceted: " + ((SchemaFields)fields.get(fieldName)).getIsFaceted());
                System.out.println("Field Class: " + ((SchemaFields)fields.get(fieldName)).getFieldClass());
            }

            System.out.println();
        }
    }
}
