package oracle.rat.tfa.entity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import oracle.rat.tfa.util.Output;

/**
 * Reads the inventory file "<node>_<Type>.xml" of an event entity for its printXMLEvents: each
 * element under the root is one event, its values in child elements, its time in Date.toString
 * form.
 */
final class InventoryEventsXml {

	private InventoryEventsXml() {
	}

	/**
	 * The event elements of the file; a file that does not parse as XML gives none.
	 */
	static List<Element> events(File xmlFile) throws Exception {
		List<Element> ret = new ArrayList<Element>();
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// Reports parse errors only through the exception below, not on stderr.
		builder.setErrorHandler(new DefaultHandler());
		Document doc;
		try {
			doc = builder.parse(xmlFile);
		} catch (SAXParseException pe) {
			Output.printTrace("InventoryEventsXml : no events read from " + xmlFile + ": " + pe.getMessage(), 3);
			return ret;
		}
		NodeList children = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				ret.add((Element) children.item(i));
			}
		}
		return ret;
	}

	static String childText(Element e, String name) {
		NodeList l = e.getElementsByTagName(name);
		return l.getLength() > 0 ? l.item(0).getTextContent().trim() : null;
	}

	/**
	 * The time in the child element, or null when it is missing or not readable.
	 */
	static Date childTime(Element e, String name) {
		String time = childText(e, name);
		if (time == null) {
			return null;
		}
		try {
			return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(time);
		} catch (ParseException pe) {
			return null;
		}
	}
}
