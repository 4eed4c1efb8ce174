package oracle.rat.tfa.singletons;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Regexes of file names that are never inventoried, one per line in ignorefiles.txt, read once.
 * Blank lines are skipped; a regex that does not compile is reported and left out. A file is
 * ignored when a regex matches its whole name, in any letter case (as util.RegexFilter matches
 * them).
 */
public class IgnoreFilesList
{
    private static IgnoreFilesList instance;
    private List<String> patterns = new ArrayList<String>();
    private List<Pattern> compiledPatterns = new ArrayList<Pattern>();

    private IgnoreFilesList()
    {
        File file = new File(Properties.ignorePatternsFile);
        if (!file.exists())
        {
            Output.printTrace("IgnoreFilesList : " + Properties.ignorePatternsFile + " does not exist, no file is ignored", 3);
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
                if (line.length() == 0)
                {
                    continue;
                }
                try
                {
                    compiledPatterns.add(Pattern.compile(line, Pattern.CASE_INSENSITIVE));
                    patterns.add(line);
                }
                catch (Exception e)
                {
                    Output.print("IgnoreFilesList : invalid pattern " + line + " in " + Properties.ignorePatternsFile + " : " + e.getMessage());
                }
            }
            Output.printTrace("Ignored file patterns : " + patterns, 3);
        }
        catch (IOException e)
        {
            Output.print("IgnoreFilesList : IOException while reading " + Properties.ignorePatternsFile + " : " + e.getMessage());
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

    public static synchronized IgnoreFilesList getInstance()
    {
        if (instance == null)
        {
            instance = new IgnoreFilesList();
        }
        return instance;
    }

    public List<String> getPatterns()
    {
        return patterns;
    }

    public boolean ignoreThisFile(String path)
    {
        String name = new File(path).getName();
        for (Pattern pattern : compiledPatterns)
        {
            if (pattern.matcher(name).matches())
            {
                return true;
            }
        }
        return false;
    }
}
