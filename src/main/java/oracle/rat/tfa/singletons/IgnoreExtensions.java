package oracle.rat.tfa.singletons;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * File name endings that are never inventoried, one per line in ignore_extensions.txt (for
 * example ".trm"), read once. Blank lines are skipped; endings are compared without case.
 */
public class IgnoreExtensions
{
    private static IgnoreExtensions instance;
    private List<String> extensions = new ArrayList<String>();

    private IgnoreExtensions()
    {
        File file = new File(Properties.extensionsFile);
        if (!file.exists())
        {
            Output.printTrace("IgnoreExtensions : " + Properties.extensionsFile + " does not exist, no extension is ignored", 3);
            return;
        }
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.length() > 0)
                {
                    extensions.add(line.toLowerCase());
                }
            }
            Output.printTrace("Ignored extensions : " + extensions, 3);
        }
        catch (IOException e)
        {
            Output.print("IgnoreExtensions : IOException while reading " + Properties.extensionsFile + " : " + e.getMessage());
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
    }

    public static synchronized IgnoreExtensions getInstance()
    {
        if (instance == null)
        {
            instance = new IgnoreExtensions();
        }
        return instance;
    }

    public String[] getExtensions()
    {
        return extensions.toArray(new String[extensions.size()]);
    }

    /**
     * True when the file name ends with one of the extensions, in any letter case.
     */
    public boolean ignoreThisFile(String fileName)
    {
        String name = fileName.toLowerCase();
        for (String extension : extensions)
        {
            if (name.endsWith(extension))
            {
                return true;
            }
        }
        return false;
    }
}
