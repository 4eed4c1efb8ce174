package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * High perf grep using java.nio.
 * 
 */
public class Grepper 
{
	
    /**
     * ISO-8859-15 maps every byte to one char, so decoding any file content never fails on
     * malformed input.
     */
    private static Charset          charset = Charset.forName( "ISO-8859-15" );
    private static CharsetDecoder decoder = charset.newDecoder();
    /**
     * Shared by all callers; grepFile is synchronized, so each call searches with its own pattern.
     */
    private static Pattern pattern;
    /**
     * A final line with no trailing newline is matched up to the end of the input.
     */
    private static Pattern linePattern = Pattern.compile( ".*\r?\n|.+\\z" );
    
    
    /**
     * An invalid regex is reported and rethrown to the caller.
     */
    private static void compile( String pat )
    {
        try 
        {
            pattern = Pattern.compile( pat );
        } 
        catch ( PatternSyntaxException x ) 
        {
            System.err.println( x.getMessage() );
            throw x;
        }
    }
    
    
    /**
     * Stops at the first matching line, prints it as file:lineNumber:line and returns true; line
     * numbers start at 1.
     */
    private static boolean grep(final File f, final CharBuffer cb )
    {
        Matcher lm = linePattern.matcher( cb );    // Line matcher
        Matcher pm = null;      // Pattern matcher
        int lines = 0;
        
        while ( lm.find() )
        {
            lines++;
            final String line = lm.group();        // The current line
            // One matcher is created lazily and reset per line to avoid allocating a matcher for
            // every line.
            if (null == pm)
                pm = pattern.matcher( line );
            else
                pm.reset( line );
            if (pm.find())
            {
                System.out.print( f + ":" + lines + ":" + line );
                return true;
            }
        }
        
        return false;
    }
        
    
     private static boolean grep(final File f) 
    {
        FileInputStream fis = null;
        Object key = null;
        boolean retval = false;

        try 
        {
            fis = new FileInputStream(f);
            final FileChannel fc = fis.getChannel();
            // The size is kept as a long, and the cap below keeps the mapped
            // length at most 1000000.
            final long size = fc.size();
            // Only the first 1000000 bytes of the file are searched
            final int min = (int)(( size < 1000000) ? size : 1000000);
            final MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0L, min);
            // The decoder is shared static state; grepFile is synchronized, so decodes do not
            // interfere.
            final CharBuffer cb = decoder.decode( mbb );
            retval = grep( f, cb );
        }
        catch (Exception e)
        {
            // Any failure, including an unreadable file, is logged and reported as no match.
            Output.print("Grepper : Exception in grep: " + e.getMessage());
        }
        finally
        {
            try
            {
                if (null != fis)
                    fis.close();
            }
            catch(IOException e)
            {
                Output.print("Grepper : Exception in grep while closing resources: " + e.getMessage());
            }
        }

        return retval;
    }

    /**
     * grep the file with a regex and return true or false
     *
     * @param file the file to grep
     * @param regex regex to grep for content
     * @return boolean flag
     */
    public static synchronized boolean grepFile(File file, String regex) 
    {
        int count = 0;
        // Compiles into the shared static pattern that grep reads, so this must run before grep.
        compile(regex);
        boolean retval = grep( file );
        return retval; 
    }
    
        /**
         * Test main
         */
        public static void main( String[] args ) 
        {
                
                compile("foo.*.txt");
                grep( new File("C:\\temp\\real1.txt"));
        }
    
}
