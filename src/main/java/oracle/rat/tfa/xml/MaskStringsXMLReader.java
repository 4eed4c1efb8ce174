/*
 * Reads mask entries from the XML file at Properties.maskStringsXml and appends each one to the
 * caller's vector as a MaskString holding an original text and its replacement. A missing file
 * adds nothing, and an empty file is deleted. After the read, the file is also deleted when it had
 * entries whose original is dummy1 or dummy2 and the vector is still empty. Any parse or I/O
 * exception is reported through Output and swallowed, so the caller keeps whatever entries were
 * added before the failure.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MaskStringsXMLReader
{
	public static void processXML(Vector<MaskString> maskStrings)
	{
		try
		{
			// Records whether any placeholder entry was seen, so that the file is deleted only
			// when such entries exist and nothing real was loaded.
			boolean dummyAvailable = false;
			int indexLength;
			File mskStrFile = new File(Properties.maskStringsXml);
			if (!mskStrFile.exists())
				return;

			// A zero-length file cannot be parsed as XML, so it is removed and the vector is left
			// unchanged.
			if(mskStrFile.length() == 0)
			{
				mskStrFile.delete();
				return;
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(mskStrFile);
			// Normalizing merges adjacent text nodes, so getFirstChild below returns an element's
			// text as one node rather than as fragments.
			doc.getDocumentElement().normalize();

			Output.printTrace("Root element " + doc.getDocumentElement().getNodeName(), 3);

			// Matches mask_string elements at any depth, in document order; the loop index i
			// appears in the skip messages.
			NodeList maskStringsTags = doc.getElementsByTagName("mask_string");

			Output.printTrace("Information of all Mask Strings", 3);
			indexLength = maskStringsTags.getLength();
			Output.printTrace("Length: " + indexLength, 3);

			for(int i=0;i<indexLength;i++)
			{
				Node nNode = maskStringsTags.item(i);
				Output.printTrace("---------------------------------------", 3);

				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element searchStrElement = (Element) nNode;
					Element tempEl;

					String original;
					String replacement;

					// Each mask_string must have an original child with text and a replacement child;
					// otherwise the entry is skipped and the read continues with the next one. An
					// empty replacement removes the original text.
					tempEl = (Element)(searchStrElement.getElementsByTagName("original").item(0));
					if (tempEl == null || tempEl.getFirstChild() == null)
					{
						Output.print("MaskStringsXMLReader : Skipping mask_string entry " + i + " with no original text");
						continue;
					}
					original = tempEl.getFirstChild().getNodeValue();

					tempEl = (Element)(searchStrElement.getElementsByTagName("replacement").item(0));
					if (tempEl == null)
					{
						Output.print("MaskStringsXMLReader : Skipping mask_string entry " + i + " with no replacement");
						continue;
					}
					replacement = (tempEl.getFirstChild() == null) ? "" : tempEl.getFirstChild().getNodeValue();

					// The comparison ignores case, so DUMMY1 or Dummy2 is treated as a placeholder
					// and never added.
					if (original.equalsIgnoreCase("dummy1")
							|| original.equalsIgnoreCase("dummy2"))
					{
						//Flag to delete the file if no valid entries are found.
						dummyAvailable = true;
						continue;
					}
					MaskString maskString = new MaskString();
					maskString.setOriginal(original);
					maskString.setReplacement(replacement);
					Output.printTrace("Added Mask String", 3);
					maskStrings.add(maskString);
				}
			}

			//If the file has only the Dummy1 and Dummy 2 entries, delete it.
			if(dummyAvailable)
			{
				// The check covers the whole caller vector, so entries it already held before the
				// call also keep the file from being deleted.
				if(maskStrings.size() == 0)
				{
					mskStrFile.delete();
				}
			}

		}
		catch(Exception e)
		{
			Output.printTrace("MaskStringsXMLReader : Exception in processing mask_strings.xml " + e.getMessage(), 1);
			Output.print("MaskStringsXMLReader : Exception in processing mask_strings.xml " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Loads the entries into a fresh vector and prints each original and replacement pair to
	 * standard output.
	 */
	public static void main(String[] args)
	{
		Vector<MaskString> maskStrings = new Vector<MaskString>();
		processXML(maskStrings);

		System.out.println(maskStrings);
		for (MaskString maskString : maskStrings)
		{
			System.out.println("original : " + maskString.getOriginal());
			System.out.println("replacement : " + maskString.getReplacement());
		}
	}
}
