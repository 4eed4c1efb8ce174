/*
 * Writes placeholder XML output files. DumpAllXml creates seven files in the inventory directory,
 * named after the trimmed local host name. Six of them hold only an XML declaration and an empty
 * root element, and one holds only the declaration; FileEntity is then asked to dump its stored
 * files to XML. The two Simile methods write similar fixed skeletons to a path the caller gives.
 * Each method reports I/O failures through Output.print instead of throwing.
 */
package oracle.rat.tfa.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class DumpXml
{
    /**
     * Fetches the shared Properties instance and passes it on. The output directory itself comes
     * from the static inventoryDir field.
     */
    public static void DumpAllXml()
    {
        Properties properties = Properties.getInstance();
        DumpAllXml(properties);
    }

    /**
     * Creates or truncates file s and writes only the opening of a JSON object and its events
     * array. The value returned is null on every path.
     */
    public static Map<String, Integer> DumpSimileData(String s, Map<String, String> map, Map<String, Integer> map1)
    {
        Map<String, Integer> result = null;
        try
        {
            FileWriter filewriter = new FileWriter(s);
            BufferedWriter bufferedwriter = new BufferedWriter(filewriter);
            bufferedwriter.write("{");
            bufferedwriter.write("\"events\":[");
            bufferedwriter.close();
        }
        catch(IOException ioexception)
        {
            Output.print("DumpXml: IOException in dumping JSON data for simile");
        }
        return result;
    }

    public static void DumpSimileXml(String s)
    {
        try
        {
            FileWriter filewriter = new FileWriter(s);
            BufferedWriter bufferedwriter = new BufferedWriter(filewriter);
            // The declaration is followed by a newline and a space, so the root element starts on
            // the second line after one leading space.
            bufferedwriter.write("<?xml version=\"1.0\" ?>\n ");
            bufferedwriter.write("<data>\n");
            bufferedwriter.write("</data>");
            bufferedwriter.close();
        }
        catch(IOException ioexception)
        {
            Output.print("DumpXml : IOException in writing simile XML");
        }
    }

    public static void DumpAllXml(Properties properties)
    {
        String hostname = (new Host()).getHostname().trim();
        // Each output path is inventoryDir, a separator, the trimmed host name and a fixed suffix.
        // For a host named node1 on Unix, this gives inventoryDir/node1_InstanceStartup.xml.
        // Existing files are overwritten.
        String dir = Properties.inventoryDir + File.separator;
        try
        {
            FileWriter filewriter = new FileWriter(dir + hostname + "_InstanceStartup.xml");
            BufferedWriter bufferedwriter = new BufferedWriter(filewriter);
            bufferedwriter.write("<?xml version=\"1.0\" ?>\n ");
            bufferedwriter.write("<dbalertlogs>\n");
            bufferedwriter.write("</dbalertlogs>\n");
            bufferedwriter.close();
            filewriter.close();
            filewriter = new FileWriter(dir + hostname + "_InstanceShutdown.xml");
            bufferedwriter = new BufferedWriter(filewriter);
            bufferedwriter.write("<?xml version=\"1.0\" ?>\n ");
            bufferedwriter.write("<dbalertlogs>\n");
            bufferedwriter.write("</dbalertlogs>\n");
            bufferedwriter.close();
            filewriter.close();
            filewriter = new FileWriter(dir + hostname + "_DatabaseParameter.xml");
            bufferedwriter = new BufferedWriter(filewriter);
            bufferedwriter.write("<?xml version=\"1.0\" ?>\n ");
            bufferedwriter.write("<dbalertlogs>\n");
            bufferedwriter.write("</dbalertlogs>\n");
            bufferedwriter.close();
            filewriter.close();
            filewriter = new FileWriter(dir + hostname + "_DatabaseGeneralError.xml");
            bufferedwriter = new BufferedWriter(filewriter);
            bufferedwriter.write("<?xml version=\"1.0\" ?>\n ");
            bufferedwriter.write("<dbalertlogs>\n");
            bufferedwriter.write("</dbalertlogs>\n");
            bufferedwriter.close();
            filewriter.close();
            // The two cluster files use clusteralertlogs as their root, while the four database
            // files use dbalertlogs.
            filewriter = new FileWriter(dir + hostname + "_AlertClusterReconfiguration.xml");
            bufferedwriter = new BufferedWriter(filewriter);
            bufferedwriter.write("<?xml version=\"1.0\" ?>\n ");
            bufferedwriter.write("<clusteralertlogs>\n");
            bufferedwriter.write("</clusteralertlogs>\n");
            bufferedwriter.close();
            filewriter.close();
            filewriter = new FileWriter(dir + hostname + "_AlertClusterEviction.xml");
            bufferedwriter = new BufferedWriter(filewriter);
            bufferedwriter.write("<?xml version=\"1.0\" ?>\n ");
            bufferedwriter.write("<clusteralertlogs>\n");
            bufferedwriter.write("</clusteralertlogs>\n");
            bufferedwriter.close();
            filewriter.close();
            // The GenericEvent file gets only the declaration, with no root element.
            filewriter = new FileWriter(dir + hostname + "_GenericEvent.xml");
            bufferedwriter = new BufferedWriter(filewriter);
            bufferedwriter.write("<?xml version=\"1.0\" ?>\n ");
            bufferedwriter.close();
            filewriter.close();
            // Runs only after all seven files are written. If any write throws, this call is
            // skipped and only the generic message below is printed.
            FileEntity.dumpFilesFromStoreToXML();
        }
        catch(Exception exception)
        {
            Output.print("DumpXml : Exception in writing XML file");
        }
    }

    /**
     * Runs DumpAllXml with the shared Properties instance; command-line arguments are ignored.
     */
    public static void main(String args[])
    {
        DumpAllXml();
    }

}
