package oracle.rat.tfa.xml;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Reads the file names of the inventory file (Properties.inventoryXMLFile) written by
 * FileEntity.dumpFilesFromStoreToXML(). That file is not well-formed XML: each file is a block
 * opened by "&lt; file&gt;" and closed by "&lt; /file&gt;", one element per line, with values
 * written unescaped. So it is read line by line, taking the &lt;file_name&gt; of each block.
 */
public class InventoryXMLReader
{
    private static InventoryXMLReader instance;

    private InventoryXMLReader()
    {
    }

    public static synchronized InventoryXMLReader getInstance()
    {
        if (instance == null)
        {
            instance = new InventoryXMLReader();
        }
        return instance;
    }

    /**
     * The file names of the current inventory file, in file order; empty when it cannot be read.
     */
    public List<String> getFileNames()
    {
        List<String> fileNames = new ArrayList<String>();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(Properties.inventoryXMLFile));
            boolean inFile = false;
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.equals("< file>"))
                {
                    inFile = true;
                }
                else if (line.equals("< /file>"))
                {
                    inFile = false;
                }
                else if (inFile && line.startsWith("<file_name>") && line.endsWith("</file_name>"))
                {
                    fileNames.add(line.substring("<file_name>".length(), line.length() - "</file_name>".length()));
                }
            }
            Output.printTrace("Files read from " + Properties.inventoryXMLFile + " : " + fileNames.size(), 3);
        }
        catch (IOException e)
        {
            Output.print("InventoryXMLReader : IOException while reading " + Properties.inventoryXMLFile + " : " + e.getMessage());
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return fileNames;
    }
}
