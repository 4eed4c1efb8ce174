/*
 * Builds the list of directory patterns to scan from the XML file named by
 * Properties.directoryPatternsXML. For each mapping element, processXML reads the
 * directory-pattern text and replaces its GRID_HOME, HOSTNAME and PROP_ placeholders with runtime
 * values. It then adds an optional collectall flag and a list of Component objects, each holding
 * inventory patterns, a map from sub-component to regex id, and a file pattern. The finished
 * DirectoryPattern objects are appended to the caller's vector in document order. Any exception
 * stops the load and prints a stack trace; patterns already added stay in the vector.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.type.DirectoryPattern;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectoryPatternXMLReader
{
    /**
     * Fills the vector in place and returns nothing. Properties.directoryPatternsXML and
     * Properties.configPropertiesFile must be set before the call, and Properties.crsHome must be
     * set for GRID_HOME to be replaced. All three are static fields read here.
     */
    public static void processXML(Vector<DirectoryPattern> vector)
    {
        try
        {
            DirectoryPattern directorypattern;
            Output.printTrace("Starting DirectoryPatternXMLReader", Integer.valueOf(3));
            File file = new File(Properties.directoryPatternsXML);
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
            NodeList nodelist = document.getElementsByTagName("mapping");
            Output.printTrace("Length: " + nodelist.getLength(), Integer.valueOf(3));
            for(int i = 0; i < nodelist.getLength(); i++)
            {
                // A new object is created on every pass, even for non-element nodes, so each
                // mapping gets its own DirectoryPattern.
                directorypattern = new DirectoryPattern();
                Node node = nodelist.item(i);
                if(node.getNodeType() == 1)
                {
                    Element element = (Element)node;
                    Element dirPatternElement = (Element)element.getElementsByTagName("directory-pattern").item(0);
                    String dirPattern = dirPatternElement.getChildNodes().item(0).getNodeValue();
                    Output.printTrace("Directory Pattern : " + dirPattern, Integer.valueOf(4));
                    // GRID_HOME is replaced only when a home is known; otherwise the literal token
                    // stays in the path. On Windows every backslash in the home is doubled, so a
                    // home of C:\app\grid is inserted as C:\\app\\grid.
                    if(dirPattern.contains("GRID_HOME") && Properties.crsHome != null)
                    {
                        if(Properties.isWindows())
                            dirPattern = dirPattern.replace("GRID_HOME", Properties.crsHome.replace("\\", "\\\\"));
                        else
                            dirPattern = dirPattern.replace("GRID_HOME", Properties.crsHome);
                        Output.printTrace("Directory Pattern : " + dirPattern, Integer.valueOf(4));
                    }
                    if(dirPattern.contains("HOSTNAME"))
                    {
                        // Every HOSTNAME is replaced with the trimmed local host name. A new Host
                        // is built for each mapping that contains the token.
                        dirPattern = dirPattern.replace("HOSTNAME", (new Host()).getHostname().trim());
                        Output.printTrace("Directory Pattern : " + dirPattern, Integer.valueOf(4));
                    }
                    // The configuration file is loaded again for every mapping element. If it is
                    // missing or cannot be read, the stack trace is printed and properties stays
                    // empty for the PROP_ lookups below.
                    java.util.Properties properties = new java.util.Properties();
                    try
                    {
                        FileInputStream fileinputstream = new FileInputStream(Properties.configPropertiesFile);
                        properties.load(fileinputstream);
                        fileinputstream.close();
                    }
                    catch(FileNotFoundException filenotfoundexception)
                    {
                        filenotfoundexception.printStackTrace();
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                    }
                    // PROP_name ends at the next slash, or at the end of the pattern. For example,
                    // /u01/PROP_logdir/trace takes the key logdir.
                    while(dirPattern.contains("PROP_"))
                    {
                        // Tracing the example above: start points at PROP_ and end at the
                        // following slash, so propToken is PROP_logdir and propKey is logdir. If
                        // logdir maps to diag, the pattern becomes /u01/diag/trace.
                        int start = dirPattern.indexOf("PROP_");
                        int end = dirPattern.indexOf("/", start);
                        if(end < 0)
                            end = dirPattern.length();
                        String propToken = dirPattern.substring(start, end);
                        String propKey = propToken.replace("PROP_", "");
                        Output.printTrace("PROP :" + propToken + " Key : " + propKey, Integer.valueOf(3));
                        String propValue = Properties.getTFAProperty(properties, propKey);
                        if(propValue != null)
                        {
                            // replace swaps every occurrence of the token at once, so a repeated
                            // PROP_x needs only one lookup. The loop then starts again at the
                            // first PROP_ still left. A value that itself contains PROP_ is
                            // expanded on a later pass.
                            dirPattern = dirPattern.replace(propToken, Properties.getTFAProperty(properties, propKey));
                            Output.printTrace("Directory Pattern After PROP_SUBS : " + dirPattern, Integer.valueOf(3));
                        }
                        else
                        {
                            // Unknown property: leave the token in place
                            break;
                        }
                    }
                    directorypattern.setDirPathPattern(dirPattern);
                    // When there is no collectall element, item(0) is null and the flag keeps
                    // whatever value DirectoryPattern starts with.
                    NodeList collectAllList = element.getElementsByTagName("collectall");
                    if(collectAllList != null)
                    {
                        Element collectAllElement = (Element)collectAllList.item(0);
                        if(collectAllElement != null)
                        {
                            String collectAll = collectAllElement.getChildNodes().item(0).getNodeValue();
                            Output.printTrace("collectall : " + collectAll, Integer.valueOf(3));
                            // Only the text true, in any letter case, turns the flag on; any other
                            // text leaves it unchanged. An empty collectall element has no child,
                            // so getNodeValue is called on null and the load stops.
                            if(collectAll != null && collectAll.equalsIgnoreCase("true"))
                                directorypattern.setCollectAll(true);
                        }
                    }
                    // Only the first components element is used. Component elements are gathered
                    // from all of its descendants.
                    Element componentsElement = (Element)element.getElementsByTagName("components").item(0);
                    if(componentsElement != null)
                    {
                        NodeList componentList = componentsElement.getElementsByTagName("component");
                        if(componentList != null)
                        {
                            List components = null;
                            components = new ArrayList();
                            for(int j = 0; j < componentList.getLength(); j++)
                            {
                                Component component = new Component();
                                Element componentElement = (Element)componentList.item(j);
                                // getAttribute returns an empty string when name is missing, so
                                // such a component gets an empty name, not null.
                                String componentName = componentElement.getAttribute("name");
                                Output.printTrace("componentValue : " + componentName, Integer.valueOf(4));
                                component.setComponentName(componentName);
                                // Lookups search recursively, so inventory-patterns,
                                // sub-components and file-pattern are found anywhere under this
                                // component. Only the first of each is read.
                                NodeList inventoryList = componentElement.getElementsByTagName("inventory-patterns");
                                if(inventoryList != null)
                                {
                                    Element inventoryElement = (Element)inventoryList.item(0);
                                    if(inventoryElement != null)
                                    {
                                        NodeList patternList = inventoryElement.getElementsByTagName("pattern");
                                        if(patternList != null)
                                        {
                                            List inventoryPatterns = null;
                                            inventoryPatterns = new ArrayList();
                                            // Each pattern's first child node value is stored as
                                            // it is, in document order. The list is set on the
                                            // component even when it is empty.
                                            for(int k = 0; k < patternList.getLength(); k++)
                                            {
                                                Element patternElement = (Element)patternList.item(k);
                                                String inventoryPattern = patternElement.getChildNodes().item(0).getNodeValue();
                                                Output.printTrace("Inventory Pattern Value : " + inventoryPattern, Integer.valueOf(4));
                                                inventoryPatterns.add(inventoryPattern);
                                            }

                                            component.setInventoryPattern(inventoryPatterns);
                                        }
                                    }
                                }
                                NodeList subComponentsList = componentElement.getElementsByTagName("sub-components");
                                if(subComponentsList != null)
                                {
                                    Element subComponentsElement = (Element)subComponentsList.item(0);
                                    if(subComponentsElement != null)
                                    {
                                        NodeList subComponentList = subComponentsElement.getElementsByTagName("subcomponent");
                                        Object obj = null;
                                        if(subComponentList != null)
                                        {
                                            // A LinkedHashMap keeps sub-components in document
                                            // order. A repeated name keeps its first position but
                                            // takes the last id: entries A with id 1, B with id 2
                                            // and A with id 3 give {A=3, B=2}.
                                            Map map = new LinkedHashMap();
                                            for(int k = 0; k < subComponentList.getLength(); k++)
                                            {
                                                Element subComponentElement = (Element)subComponentList.item(k);
                                                // The id attribute must be a decimal integer. A
                                                // missing id yields an empty string, parseInt throws
                                                // NumberFormatException, and the whole load ends.
                                                int regexId = Integer.parseInt(subComponentElement.getAttribute("id"));
                                                String subComponent = subComponentElement.getChildNodes().item(0).getNodeValue();
                                                Output.printTrace("Sub componentValue : " + subComponent + " regex id: " + regexId, Integer.valueOf(4));
                                                map.put(subComponent, Integer.valueOf(regexId));
                                            }

                                            component.setSubCompRegex(map);
                                        }
                                    }
                                }
                                NodeList filePatternList = componentElement.getElementsByTagName("file-pattern");
                                if(filePatternList != null)
                                {
                                    Element filePatternElement = (Element)filePatternList.item(0);
                                    if(filePatternElement != null)
                                    {
                                        // Only the first file-pattern under the component is used;
                                        // without one, setFilePattern is not called.
                                        String filePattern = filePatternElement.getChildNodes().item(0).getNodeValue();
                                        Output.printTrace("file-pattern : " + filePattern, Integer.valueOf(4));
                                        component.setFilePattern(filePattern);
                                    }
                                }
                                // Components are added even when none of the optional children
                                // exist, so the list holds one entry per component element found.
                                components.add(component);
                            }

                            directorypattern.setComponents(components);
                        }
                    }
                    vector.add(directorypattern);
                }
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void main(String args[])
    {
    }
}
