package oracle.rat.tfa.singletons;

import java.util.HashMap;

import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.xml.MappingAutoSrdcXMLReader;

/**
 * The automatic SRDC runs of mappingAutoSrdc.xml keyed by the event name that triggers them, read
 * once.
 */
public class AutoSRDCMappings
{
    private static AutoSRDCMappings instance;
    private HashMap<String, AutoSRDCType> autoSrdcs = new HashMap<String, AutoSRDCType>();

    private AutoSRDCMappings()
    {
        MappingAutoSrdcXMLReader.processXML(autoSrdcs);
        Output.printTrace("Auto SRDC mappings read : " + autoSrdcs.keySet(), 3);
    }

    public static synchronized AutoSRDCMappings getInstance()
    {
        if (instance == null)
        {
            instance = new AutoSRDCMappings();
        }
        return instance;
    }

    public HashMap<String, AutoSRDCType> getAutoSrdcs()
    {
        return autoSrdcs;
    }
}
