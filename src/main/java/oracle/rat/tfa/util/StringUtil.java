package oracle.rat.tfa.util;

import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.type.MaskString;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * String helpers: dates typed on the command line, host name masking and the component XML that
 * diagcollect and inventory requests carry.
 */
public class StringUtil
{
    /**
     * The date forms accepted on the command line: year-month-day, month/day/year (month as a
     * number or a three-letter name) and month.day.year, each optionally followed by a time. A
     * two-digit year is taken in the current century window.
     */
    private static final String[] DATE_FORMATS = {
        "yy-M-d H:m:s", "yy-M-d H:m", "yy-M-d",
        "MMM/d/yy H:m:s", "MMM/d/yy H:m", "MMM/d/yy",
        "M/d/yy H:m:s", "M/d/yy H:m", "M/d/yy",
        "MMM.d.yy.H.m.s", "MMM.d.yy.H.m", "MMM.d.yy",
        "M.d.yy.H.m.s", "M.d.yy.H.m", "M.d.yy"
    };

    /**
     * Parses a date as typed after -for, e.g. "2011-10-12 16:40:30" or "Oct/12/2011"; returns
     * null when the text is in none of the accepted forms.
     */
    public static Date getDateFromString(String str)
    {
        if (str == null)
        {
            return null;
        }
        String text = str.trim().replaceAll("\\s+", " ");
        for (String format : DATE_FORMATS)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = sdf.parse(text, pos);
            if (date != null && pos.getIndex() == text.length())
            {
                return date;
            }
        }
        Output.printTrace("StringUtil : could not parse date " + str, 3);
        return null;
    }

    /**
     * The name to show for a host: with masking on, every configured mask whose original occurs
     * in the name is replaced by its replacement; otherwise the name itself.
     */
    public static String getReplacementFor(String hostname)
    {
        if (hostname == null || !Global.maskingOn)
        {
            return hostname;
        }
        String result = hostname;
        Vector mds = MaskStrings.getInstance().getMaskStrings();
        if (mds != null)
        {
            for (Object o : mds)
            {
                MaskString md = (MaskString) o;
                String original = md.getOriginal();
                String replacement = md.getReplacement();
                if (original != null && original.length() > 0 && replacement != null && result.contains(original))
                {
                    result = result.replace(original, replacement);
                }
            }
        }
        return result;
    }

    /**
     * Reads a component list such as
     * {@code <components><component><name>RDBMS</name><sub-components>
     * <subcomponent name="database">orcl</subcomponent></sub-components></component></components>}
     * into one ComponentEntity (of this host) per component element. Text that does not parse
     * gives an empty list.
     */
    public static List<ComponentEntity> parseXmlString(String xml)
    {
        List<ComponentEntity> components = new ArrayList<ComponentEntity>();
        if (xml == null || xml.trim().length() == 0)
        {
            return components;
        }
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            // Do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(xml.trim())));
            doc.getDocumentElement().normalize();

            String host = new Host().getHostname().trim();
            NodeList componentTags = doc.getElementsByTagName("component");
            for (int i = 0; i < componentTags.getLength(); i++)
            {
                Element componentEl = (Element) componentTags.item(i);
                String name = null;
                NodeList children = componentEl.getChildNodes();
                for (int j = 0; j < children.getLength(); j++)
                {
                    Node child = children.item(j);
                    if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("name"))
                    {
                        name = child.getTextContent().trim();
                        break;
                    }
                }
                if (name == null || name.length() == 0)
                {
                    continue;
                }
                ComponentEntity ce = new ComponentEntity(name, host);
                NodeList subTags = componentEl.getElementsByTagName("subcomponent");
                for (int j = 0; j < subTags.getLength(); j++)
                {
                    Element subEl = (Element) subTags.item(j);
                    ce.addSubComponent(subEl.getAttribute("name").trim(), subEl.getTextContent().trim());
                }
                components.add(ce);
            }
        }
        catch (Exception e)
        {
            Output.printTrace("StringUtil : Exception in parseXmlString for " + xml + " : " + e.getMessage(), 1);
        }
        return components;
    }

    /**
     * Escapes &, < and > for XML text; null stays null.
     */
    public static String escapeXml(String s)
    {
        if (s == null)
        {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
