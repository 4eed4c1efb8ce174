/*
 * Finds and parses a timestamp in text by trying date format types, each pairing a regex
 * expression with a parser. The pattern list comes from DatePatterns at construction and again at
 * the start of each searchForDate call. Both searchForDate overloads search the content with
 * Scanner.findInLine, take the first capturing group, parse it through the format type, and
 * replace a 1970 year with the file's year. They then record the winning expression on the
 * FileEntity so that the two-argument overload can reuse it on later lines. searchReuseFormat
 * applies one format type the caller has already chosen and does no year correction.
 */
package oracle.rat.tfa.singletons;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.xml.DatePatternXMLReader;

public class MatchDates
{
    /**
     * Ordered list of known format types; order matters because every search stops at the first
     * pattern that yields a date.
     */
    private Vector<DateFormatType> datePatterns = new Vector<DateFormatType>();
    private static MatchDates instance;
    private static Object lockme = new Object();
    private String dateSubstring;
    private boolean setupComplete = false;

    private MatchDates()
    {
        this.setup();
    }

    /**
     * Builds a fresh instance on every call, so each caller holds the pattern list that
     * DatePatterns returned at that moment.
     */
    public static MatchDates getInstance()
    {
        return new MatchDates();
    }

    /**
     * Replaces the list with whatever DatePatterns currently returns; no parsing or filtering
     * happens here.
     */
    private void setup()
    {
        datePatterns = DatePatterns.getInstance().getDatePatterns();
    }

    /**
     * Applies one given format type and returns it with the parsed date, or null when the pattern
     * does not match, no group is non-empty, or parsing throws. Only the first line of content is
     * searched, since findInLine stops at a line separator. A year of 1970 is only traced here,
     * never replaced.
     */
    public DateSearchResult searchReuseFormat(String content, DateFormatType dft)
    {
        Pattern datePattern = dft.getDatePattern();

        Scanner scanner = null;

        DateSearchResult dsr = null;

        try
        {
            scanner = new Scanner(content);

            // findInLine returns null when nothing matches, so match() is only called after a
            // successful find.
            if (scanner.findInLine(datePattern) != null)
            {
                MatchResult result = scanner.match();
                // Groups are tried from 1 upward, and the first one that is non-empty after
                // trimming is parsed; later groups are ignored.
                for (int i = 1; i <= result.groupCount(); i++)
                {
                    String tmp = result.group(i);

                    tmp = tmp.trim();

                    if (tmp != null && tmp.length() > 0)
                    {
                        Date date = dft.getDate(tmp);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        if (cal.get(Calendar.YEAR) == 1970)
                        {
                            Output.printTrace("B) Year is 1970 !!!",1);
                        }
                        dsr = new DateSearchResult(dft, date);
                        break;
                    }
                } //end of for groupCount

            }
        }
        catch (IllegalStateException is)
        {
            Output.print("MatchDates : IllegalStateException in searchReuseFormat: " + is.getMessage());
        }
        catch (Exception exception)
        {
            // Parse failures from getDate end up here, and the method returns null.
            Output.print("MatchDates : Exception in searchReuseFormat: " + exception.getMessage());
        }
        finally
        {
            if (scanner != null )
            {
                scanner.close();
            }
        }
        return dsr;
    }

    /**
     * Tries every known pattern in list order and returns the first parsed date. It returns null
     * when parseModTime is false, when no pattern matches the first line of content, or when every
     * match fails to parse. It ignores any expression already stored on fe, but still overwrites
     * it with the one that succeeded.
     */
    public DateSearchResult searchForDate(String content, FileEntity fe, boolean parseModTime)
    {
        DateSearchResult dsr = null;
        if(!parseModTime) return dsr;

        // Re-reads the list so that patterns DatePatterns holds now are the ones tried.
        this.setup();
        MatchResult result = null;

        String dateSubstring = null;
        Integer fileYear = null;
        String datePattern = null;

        Scanner scan = null;
        Date date = null;

        if (fe != null)
        {
            fileYear = fe.getFileYear();
            datePattern = fe.getDatePattern();
        }

        Iterator<DateFormatType> iter = datePatterns.iterator();
        while (iter.hasNext())
        {
            DateFormatType dft = iter.next();

            String dateFormatType = dft.getDatePatternExpression();

            String key = dft.getKey();

            Output.printTrace("Date String is : " + content, 3);
            Output.printTrace("Testing using datePattern key : " + key + " -- " + dateFormatType, 3);

            try
            {

                scan = new Scanner(content);
                // Wrapping the expression in parentheses makes group 1 the whole match, so
                // groupCount is at least 1 and the date text is always the full matched span.
                scan.findInLine("(" + dateFormatType + ")");

                // When findInLine found nothing, match() throws IllegalStateException, which is
                // caught below and moves the loop on to the next pattern.
                result = scan.match();

                int i = 1;
                if (i > result.groupCount())
                {
                    continue;
                }

                dateSubstring = result.group(i);

                Output.printTrace("==>  Date substring found: " + dateSubstring + " dateFormatType : " + dft.getDatePatternExpression() + " formatMask : " + dft.getFormatMask() + " example date : " + dft.getExampleDate() + " key : " + key, 3);

                // Actually convert the substring to a date
                date = dft.getDate(dateSubstring);

                Output.printTrace("==> Date found : " + date, 3);

                // a date without a year is taken to be in the file's year
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // cal.set replaces only YEAR with fileYear and keeps month, day and time as
                // parsed; without a fileYear the date stays in 1970.
                if (cal.get(Calendar.YEAR) == 1970)
                {
                    Output.printTrace("Year is 1970 !!!", 3);

                    if (fileYear != null)
                    {
                        cal.set(Calendar.YEAR, fileYear);
                    }

                    date = cal.getTime();
                }

                if (fe != null)
                {
                    // Storing the expression lets the two-argument searchForDate take its
                    // direct-lookup path for later content from the same file.
                    fe.setDatePattern(dateFormatType);
                }

                dsr = new DateSearchResult(dft, date);

                break;
            }
            catch (IllegalStateException ee)
            {
                Output.printTrace("No Match Result in Scanner", 3);
            }
            catch (Exception e)
            {
                // Any other failure, such as a parse error from getDate, is printed and the loop
                // tries the next pattern; the finally block closes the scanner either way.
                e.printStackTrace();
            }
            finally
            {
                if (null != scan )
                {
                    scan.close();
                }
            }
        }

        return dsr;
    }

    /**
     * Picks patterns in one of three ways: the expression already stored on fe, else the patterns
     * listed for fe's file type, else every known pattern. When fe is flagged by isUseDfOnly and
     * has no stored expression, none of these paths runs and null is returned.
     */
    public DateSearchResult searchForDate(String content, FileEntity fe)
    {
        DateSearchResult dsr = null;

        this.setup();
        MatchResult result = null;

        String dateSubstring = null;
        Integer fileYear = null;
        String datePattern = null;

        Scanner scan = null;
        Date date = null;

        boolean useODAFT = false; 
                
        if (fe != null)
        {
            fileYear = fe.getFileYear();
            datePattern = fe.getDatePattern();
            useODAFT  = fe.isUseDfOnly();
        }
        // datePattern can only be non-null when fe is non-null, so fe is non-null throughout this
        // branch.
        if (datePattern != null)
        {
            Output.printTrace("Using datePattern " + datePattern + " to process file : " + fe.getFileName() + " with type = " + fe.getType(), 3);
            // The lookup uses exact string equality with each type's expression, so a stored
            // expression that is absent from the current list ends the search with null.
            DateFormatType dft = this.getDateFormatType(datePattern);
            if (dft == null)
            {
                Output.printTrace("Could NOT find matching date pattern for file " + fe.getFileName() + " with datePattern " + datePattern + " : " , 3);
                return null;
            }

            String dateFormatType = dft.getDatePatternExpression();

            String key = dft.getKey();

            try
            {
                scan = new Scanner(content);
                scan.findInLine("(" + dateFormatType + ")");

                result = scan.match();

                // Each group is parsed in turn: a ParseException on one group moves on to the
                // next, and the first success sets dsr and stops. Since group 1 is the whole
                // match, inner groups are only reached when the whole match fails to parse.
                for (int i = 1; i <= result.groupCount(); i++)
                {
                    dateSubstring = result.group(i);

                    try
                    {
                        // Actually convert the substring to a date
                        date = dft.getDate(dateSubstring);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        if (cal.get(Calendar.YEAR) == 1970)
                        {
                            Output.printTrace("Year is 1970 !!!", 3);

                            if (fileYear != null)
                            {
                                cal.set(Calendar.YEAR, fileYear);
                            }

                            date = cal.getTime();
                        }

                        dsr = new DateSearchResult(dft, date);
                        
                        break;
                    }
                    catch (ParseException e)
                    {
                        // if parsing fails, continue with the next group
                        e.printStackTrace();
                    }
                }

            }
            catch (IllegalStateException ee)
            {
                Output.printTrace("No match result in scanner", 3);
            }
            catch (Exception e)
            {
                // A failure other than ParseException abandons the stored pattern; no other
                // pattern is tried and null is returned.
                e.printStackTrace();
            }
            finally
            {
                if (null != scan ) scan.close();
            }
        }
        else
        {
            if(!useODAFT)
            {
                // The name-to-type map is rebuilt on each call; when two types share a name, the
                // later one in the list wins.
                Vector<FileType> allFileTypes = MatchFileTypes.getInstance().getFileTypes();
                Map<String, FileType> fileTypeMap = new HashMap<String, FileType>();
                Iterator<FileType> fileTypeIter = allFileTypes.iterator();
                while (fileTypeIter.hasNext())
                {
                    FileType ft = fileTypeIter.next();
                    fileTypeMap.put(ft.getName(), ft);
                }

                // A null fe means a lookup with a null key, which HashMap permits.
                FileType myFileType = fileTypeMap.get(fe != null ? fe.getType() : null);

                // Falls back to trying every known pattern when no file type is found or the type
                // lists no date patterns.
                if (myFileType != null && myFileType.getDatePatterns().size() > 0)
                {
                    Iterator<String> datePatternsIter = myFileType.getDatePatterns().iterator();

                    while (datePatternsIter.hasNext())
                    {
                        String dpString = datePatternsIter.next();

                        // The file type lists pattern expressions, which are resolved against the
                        // known list; unknown ones are traced and skipped.
                        DateFormatType dft = this.getDateFormatType(dpString);

                        if (dft == null)
                        {
                            Output.printTrace("Could NOT find matching date pattern for file " + fe.getFileName() + " with datePattern " + datePattern + " : ", 3);
                            continue;
                        }

                        String dateFormatType = dft.getDatePatternExpression();

                        // The expression is stored on fe after a successful parse, so later calls
                        // use the direct path.
                        datePattern = dateFormatType;

                        String key = dft.getKey();

                        Output.printTrace("Date String is : " + content, 3);
                        Output.printTrace("Testing using datePattern key : " + key + " -- " + dateFormatType, 3);

                        try
                        {
                            scan = new Scanner(content);
                            scan.findInLine("(" + dateFormatType + ")");

                            result = scan.match();

                            int i = 1;
                            if (i > result.groupCount())
                            {
                                // continue still runs the finally block, so the scanner is closed
                                // before the next pattern.
                                continue;
                            }

                            dateSubstring = result.group(i);

                            Output.printTrace("==>  Date substring found: " + dateSubstring + " dateFormatType : " + dft.getDatePatternExpression() + " formatMask : " + dft.getFormatMask() + " example date : " + dft.getExampleDate() + " key : " + key, 3);

                            // Actually convert the substring to a date
                            date = dft.getDate(dateSubstring);

                            Output.printTrace("==> Date found : " + date, 3);

                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            if (cal.get(Calendar.YEAR) == 1970)
                            {
                                Output.printTrace("Year is 1970 !!!", 3);

                                if (fileYear != null)
                                {
                                    cal.set(Calendar.YEAR, fileYear);
                                }

                                date = cal.getTime();
                            }

                            if (fe != null)
                            {
                                fe.setDatePattern(datePattern);
                            }

                            dsr = new DateSearchResult(dft, date);

                            break;
                        }
                        catch (IllegalStateException ee)
                        {
                            Output.printTrace("No Match Result in Scanner", 3);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            if (null != scan ) scan.close();
                        }
                    }
                }
                else
                {
                    Iterator<DateFormatType> iter = datePatterns.iterator();
                    while (iter.hasNext())
                    {
                        DateFormatType dft = iter.next();

                        String dateFormatType = dft.getDatePatternExpression();

                        String key = dft.getKey();

                        Output.printTrace("Date String is : " + content, 3);
                        Output.printTrace("Testing using datePattern key : " + key + " -- " + dateFormatType, 3);

                        try
                        {
                            scan = new Scanner(content);
                            scan.findInLine("(" + dateFormatType + ")");

                            result = scan.match();

                            // useODAFT is always false in this branch, so the group loop ends at
                            // the first group that parses to a non-null date.
                            for (int i = 1; i <= result.groupCount(); i++)
                            {
                                dateSubstring = result.group(i);

                                Output.printTrace("==>  Date substring found: " + dateSubstring + " dateFormatType : " + dft.getDatePatternExpression() + " formatMask : " + dft.getFormatMask() + " example date : " + dft.getExampleDate() + " key : " + key, 3);

                                // Actually convert the substring to a date
                                date = dft.getDate(dateSubstring);

                                Output.printTrace("==> Date found : " + date, 3);

                                Calendar cal = Calendar.getInstance();
                                cal.setTime(date);
                                if (cal.get(Calendar.YEAR) == 1970)
                                {
                                    Output.printTrace("Year is 1970 !!!", 3);

                                    if (fileYear != null)
                                    {
                                        cal.set(Calendar.YEAR, fileYear);
                                    }

                                    date = cal.getTime();
                                }

                                if (fe != null)
                                {
                                    fe.setDatePattern(dateFormatType);
                                }

                                dsr = new DateSearchResult(dft, date);

                                if(useODAFT){
                                    break;
                                }                        
                                else if(!useODAFT &&   date != null )
                                {
                                    break;
                                } 
                            }

                            // Date found, no more date pattern search needed
                            break;
                        }
                        catch (IllegalStateException ee)
                        {
                            Output.printTrace("No Match Result in Scanner", 3);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            if (null != scan ) scan.close();
                        }
                    }
                }
            }
        }

        return dsr;
    }
    
    
    /**
     * Standalone check that loads patterns from an XML file into a local list, runs each one
     * against a fixed sample entry, and prints every group with its parsed date; it uses no
     * instance of this class.
     */
    public static void main(String[] args)
    {
        String eventEntry = "zzz ***07/13/11 16:41:05:";
        Vector<DateFormatType> datePatterns = new Vector<DateFormatType>();
        String xmlFile = "/home/tfauser/Desktop/date_patterns.xml";
        DatePatternXMLReader.processXML(datePatterns, xmlFile);
        DatePatternXMLReader.test(datePatterns);

        String dateSubstring = null;

        Scanner scan = null;
        Date date = null;

        Iterator<DateFormatType> iter = datePatterns.iterator();
        while (iter.hasNext())
        {
            DateFormatType dft = iter.next();

            Pattern datePattern = dft.getDatePattern();

            String key = dft.getKey();

            scan = new Scanner(eventEntry);

            scan.findInLine(datePattern);

            try
            {
                // match() throws IllegalStateException after a failed findInLine; the catch
                // reports it, then the scanner is closed and the loop moves on.
                MatchResult tmp = scan.match();

                System.out.println("result : " + tmp);
                for (int i = 1; i <= tmp.groupCount(); i++)
                {
                    dateSubstring = tmp.group(i);

                    System.out.println("==>  Date substring found: " + dateSubstring + " dateFormatType : " + dft.getDatePatternExpression() + " formatMask : " + dft.getFormatMask() + " example date : " + dft.getExampleDate() + " key : " + key);

                    date = dft.getDate(dateSubstring.trim());

                    System.out.println("==> Date found : " + date);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    if (cal.get(Calendar.YEAR) == 1970)
                    {
                        System.out.println("Year is 1970 !!!");
                        cal.getTime();
                    }
                }
            }
            catch (IllegalStateException ee)
            {
                Output.printTrace("No Match Result in Scanner", 3);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            scan.close();
        }
    }

    /**
     * Linear search that returns the first type whose expression exactly equals datePattern, or
     * null; datePattern must be non-null because equals is called on it.
     */
    private DateFormatType getDateFormatType(String datePattern)
    {
        DateFormatType dft = null;

        Iterator<DateFormatType> iter = datePatterns.iterator();
        while (iter.hasNext())
        {
            DateFormatType tmp = iter.next();
            if (datePattern.equals(tmp.getDatePatternExpression()))
            {
                dft = tmp;
                break;
            }
        }

        return dft;
    }

}
