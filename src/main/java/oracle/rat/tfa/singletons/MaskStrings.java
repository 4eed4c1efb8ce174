package oracle.rat.tfa.singletons;

import java.util.Vector;

import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.xml.MaskStringsXMLReader;

/**
 * The masks of mask_strings.xml, read once; empty when the file does not exist.
 */
public class MaskStrings
{
    private static MaskStrings instance;
    private Vector<MaskString> maskStrings = new Vector<MaskString>();

    private MaskStrings()
    {
        MaskStringsXMLReader.processXML(maskStrings);
        Output.printTrace("Mask strings read : " + maskStrings.size(), 3);
    }

    public static synchronized MaskStrings getInstance()
    {
        if (instance == null)
        {
            instance = new MaskStrings();
        }
        return instance;
    }

    public Vector<MaskString> getMaskStrings()
    {
        return maskStrings;
    }
}
