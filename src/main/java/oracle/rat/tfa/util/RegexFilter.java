package oracle.rat.tfa.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AbstractFileFilter;

/**
 * Accepts a file when its name matches any of a list of regular expressions as a whole; the
 * IOCase decides whether case counts.
 */
public class RegexFilter extends AbstractFileFilter
{
    private final List<Pattern> patterns = new ArrayList<Pattern>();

    public RegexFilter(List<String> regexes, IOCase caseSensitivity)
    {
        int flags = (caseSensitivity != null && !caseSensitivity.isCaseSensitive()) ? Pattern.CASE_INSENSITIVE : 0;
        if (regexes != null)
        {
            for (String regex : regexes)
            {
                patterns.add(Pattern.compile(regex, flags));
            }
        }
    }

    @Override
    public boolean accept(File file)
    {
        return accept(file.getParentFile(), file.getName());
    }

    @Override
    public boolean accept(File dir, String name)
    {
        for (Pattern pattern : patterns)
        {
            if (pattern.matcher(name).matches())
            {
                return true;
            }
        }
        return false;
    }
}
