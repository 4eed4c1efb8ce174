/*
 * Loads search-string patterns from the XML file at Properties.searchStringsXml into SearchString
 * objects and adds them to the caller's vector, filtered by file type. Every pattern that has an
 * eventid is also written to IndexGlobals.ssIndexer as a JSON metadata record. The two
 * getTagDetails overloads pull text out of child tags: one reads a single value, and the other
 * reads a list of values from container tags. processXML fills each SearchString through them,
 * adds it when TYPE is ALL or matches one of its file types, and closes the index writer after the
 * loop. Exceptions are printed and swallowed.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchStringPatternXMLReader
{
	/**
	 * Returns the value of the first child node of the first descendant element named tagName, or
	 * null when the tag is missing or has no content. For example, <score>5</score> gives "5" and
	 * <score/> gives null.
	 */
	public static String getTagDetails(Element e, String tagName)
	{
		String value = null;

		NodeList tagList = e.getElementsByTagName(tagName);

		if(null != tagList && null != tagList.item(0))
		{
			NodeList tagVals =((Element)(tagList.item(0))).getChildNodes();

			if((null != tagVals) && (null != tagVals.item(0)))
			{
				value = tagVals.item(0).getNodeValue();
			}
		}

		Output.printTrace("Value of tag " + tagName + " - " + value, 4);

		return value;
	}

	public static ArrayList<String> getTagDetails(Element e, String tagName, String containerTag)
	{
		ArrayList<String> valArr = null;
		NodeList tagListtmp;

		NodeList tagList = e.getElementsByTagName(tagName);
		Element  tag = null;

		if(null != tagList)
		{
			tag = (Element)(tagList.item(0));
		}

		if(null != tag)
		{
			tagListtmp = tag.getElementsByTagName(containerTag);
			if(null != tagListtmp)
			{
				valArr = new ArrayList<String>();

				for(int i=0; i<tagListtmp.getLength(); i++)
				{
					Element filetypeEl = (Element)(tagListtmp.item(i));
					NodeList tagVals = filetypeEl.getChildNodes();
					if((null != tagVals) && (null != tagVals.item(0)))
					{
						String val = tagVals.item(0).getNodeValue();
						if((null != val) && !val.equals(""))
						{
							Output.printTrace("Value of tag " + tagName +"-" + containerTag + " - " + val, 3);
							valArr.add(val);
						}
					}
				}
			}
		}
		return valArr;
	}

	public static void processXML(Vector<SearchString> strings, String TYPE)
	{
		int indexLength;
		String document = null;
		String searchPatternID = null;
		String fileType = null;

		try
		{
			Output.printTrace("Starting Search String XML Reader", 3);
			File stringFile = new File(Properties.searchStringsXml);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(stringFile);
			doc.getDocumentElement().normalize();

			Output.printTrace("Root element " + doc.getDocumentElement().getNodeName(), 3);

			NodeList searchStringTags = doc.getElementsByTagName("search_string");

			Output.printTrace("Information of all Search Strings", 3);
			indexLength = searchStringTags.getLength();
			Output.printTrace("Length: " + indexLength, 3);

			for (int i = 0; i < searchStringTags.getLength(); i++)
			{
				SearchString string = new SearchString();
				Node nNode = searchStringTags.item(i);
				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element searchStrElement = (Element) nNode;
					String val = null;

					val = getTagDetails(searchStrElement, "search");
					string.setSearchString(val);

					string.setSearchFiles(getTagDetails(searchStrElement, "file_types", "file"));

					// The eventid is kept as the index record id, and only entries that have one
					// are indexed.
					val = getTagDetails(searchStrElement, "eventid");
					searchPatternID = val;
					string.setEventId(val);

					val = getTagDetails(searchStrElement, "eventname");
					string.eventName = val;

					val = getTagDetails(searchStrElement, "linestoprocess");
					string.setLinesToProcess(val);

					val = getTagDetails(searchStrElement, "searchend");
					string.setSearchEndString(val);

					val = getTagDetails(searchStrElement, "event_start_trim_buffer");
					// Long.valueOf throws NumberFormatException on non-numeric text. That ends the
					// whole read in the catch block, and the entries added before it stay in the
					// vector.
					if (null != val)
						string.setEventStartTrimBuffer(Long.valueOf(val));

					val = getTagDetails(searchStrElement, "event_end_trim_buffer");
					if (null != val)
						string.setEventEndTrimBuffer(Long.valueOf(val));

					val = getTagDetails(searchStrElement, "generate_trim");
					// Only the exact text 1 sets the flag; absent, true or " 1" all give false.
					// The clusterwide, notify and disableInADE flags below follow the same rule.
					if (null != val && val.equals("1"))
					{
						string.setGenerateTrim(true);
					}
					else
					{
						string.setGenerateTrim(false);
					}

					val = getTagDetails(searchStrElement, "clusterwide");
					if(null != val && val.equals("1"))
					{
						string.setClusterwide(true);
					}
					else
					{
						string.setClusterwide(false);
					}

					// A missing score defaults to 0, while non-numeric text throws just as the
					// trim buffers do.
					val = getTagDetails(searchStrElement, "score");
					if(null != val)
					{
						string.setScore(Integer.valueOf(val));
					}
					else
					{
						string.setScore(0);
					}

					val = getTagDetails(searchStrElement, "notify");
					if (null != val && val.equals("1"))
					{
						string.setNotify(true);
					}
					else
					{
						string.setNotify(false);
					}

					string.tags = getTagDetails(searchStrElement, "tags");
					string.entities = getTagDetails(searchStrElement, "entities");

					// The disableInADE setter is called only in this mode; otherwise the
					// SearchString keeps whatever default it has.
					if (Global.isIgnoreEventsInADE())
					{
						val = getTagDetails(searchStrElement, "disableInADE");
						if (null != val && val.equals("1"))
						{
							string.setDisableInADE(true);
						}
						else
						{
							string.setDisableInADE(false);
						}
					}

					// The list is null when there is no extra_files_to_collect tag.
					string.setExtraFilesToCollect(getTagDetails(searchStrElement, "extra_files_to_collect", "file_component"));

					// Index the event's file type and pattern
					if (searchPatternID != null)
					{
						fileType = getTagDetails(searchStrElement, "index_filetype");
						String pattern = getTagDetails(searchStrElement, "index_pattern");
						Output.printTrace("Indexing the event - " + searchPatternID, 3);
						// The values are escaped as JSON strings, so a pattern keeps its backslashes
						// and quotes. A missing filetype or pattern is written as the text null.
						document = "{\"data_type\": \"search_string\", \"id\":\"" + JSONUtil.escapeJson(searchPatternID) + "\",\"filetype\":\"" + JSONUtil.escapeJson(fileType) + "\",\"pattern\":\"" + JSONUtil.escapeJson(pattern) +"\"}";
						IndexGlobals.ssIndexer.indexMDRecord(document);
					}
				}
				Output.printTrace("Required TYPE is    : " + TYPE, 3);
				Output.printTrace("This String TYPE is : " + string.getSearchFiles(), 3);

				// TYPE is matched case-insensitively, and the loop does not stop at the first
				// match. A pattern listing CRSALERT and crsalert is therefore added twice when
				// TYPE is CRSALERT.
				if(!TYPE.equalsIgnoreCase("ALL"))
				{
					// A pattern without a file_types tag has a null file list, so it matches no
					// specific type.
					for(String strType : (null != string.getSearchFiles() ? string.getSearchFiles() : new ArrayList<String>()))
					{
						if(strType.equalsIgnoreCase(TYPE))
						{
							Output.printTrace("TYPE is : " +TYPE, 3);
							strings.add(string);
						}
					}
				}
				else
				{
					strings.add(string);
				}
				Output.printTrace("Added Search String Pattern", 3);

			}
			// This call runs only after every entry is processed, so records written in the loop
			// stay in one writer session. ssIndexer must already be set whenever any entry carries
			// an eventid.
			IndexGlobals.ssIndexer.closeIndexWriter();
		}
		catch (Exception e)
		{
			// Only the stack trace is printed, and the caller receives whatever was added before
			// the exception.
			e.printStackTrace();
		}
	}

	/**
	 * Traces each pattern's search text and file types at level 3, then lets the SearchString list
	 * its own classes.
	 */
	public static void listSearchStrings(Vector<SearchString> searchStrings)
	{
		for (SearchString string : searchStrings)
		{
			Output.printTrace("-------------------------------------", 3);
			Output.printTrace("SEARCH: " + string.getSearchString(), 3);
			Output.printTrace("Search File: " + string.getSearchFiles(), 3);
			string.listClasses();
		}
	}

	/**
	 * Loads only the patterns whose file types include CRSALERT and traces them.
	 */
	public static void main(String[] args)
	{
		Vector<SearchString> strings = new Vector<SearchString>();
		processXML(strings, "CRSALERT");
		listSearchStrings(strings);
	}
}
