/*
 * Loads srdc definitions from mappingAutoSrdc.xml in the resources directory into a map of
 * AutoSRDCType objects keyed by the name attribute. The name, filename and parameters attributes
 * of each srdc element go to the constructor; missing attributes become empty strings. A repeated
 * name replaces the earlier entry. Parse failures are traced and printed, and the entries added so
 * far stay in the map.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MappingAutoSrdcXMLReader {
	public static void processXML(HashMap<String, AutoSRDCType> map) {
		// The file location is fixed relative to Properties.resourcesDir, so that field must be
		// set before the call.
		String xmlfile = Properties.resourcesDir + File.separator + "mappingAutoSrdc.xml";
		try {
			Output.printTrace("Starting MappingAutoSrdcXMLReader: " + xmlfile, 3);

			File xmlFile = new File(xmlfile);

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			dbFactory.setValidating(false);
			// Keep external entities and DTDs from being loaded
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			Document doc = dBuilder.parse(xmlFile);

			doc.getDocumentElement().normalize();

			Output.printTrace("Root element :" + doc.getDocumentElement().getNodeName(), 3);

			// srdc elements are collected at any depth, in document order, so with duplicate names
			// the last one in the file wins.
			NodeList nList = doc.getElementsByTagName("srdc");
			
			Output.printTrace("Node List size  :" + nList.getLength(), 3);

			for (int temp = 0; temp < nList.getLength(); temp++) {
				
				Node nNode = nList.item(temp);
				
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					
					Element eElement = (Element) nNode;
					Output.printTrace("Adding AutoSRDC : " +
							"Name ->" +
							eElement.getAttribute("name") + 
							"Filename -> " + 
							eElement.getAttribute("filename") +
							"Parameters ->" + 
							eElement.getAttribute("parameters")
							, 3);
					AutoSRDCType auto = new AutoSRDCType(eElement.getAttribute("name"),eElement.getAttribute("filename"),eElement.getAttribute("parameters"));
					map.put(eElement.getAttribute("name"), auto);

				}
			}
		} catch (Exception e) {
			Output.printTrace("Failed to parse file :" + xmlfile, 3);
			e.printStackTrace();
		}
	}
}
