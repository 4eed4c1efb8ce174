package oracle.rat.tfa.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.MatchDates;

/**
 * Finds byte offsets by timestamp in a log file whose dated lines are in time order. A line is
 * dated when MatchDates finds a date in it (with the file's own date pattern once one is known);
 * undated lines belong to the dated line before them.
 */
public class RandomFileReader
{
    private static final int BUFFER_SIZE = 8192;

    private final FileEntity fileEntity;
    private final MatchDates dateMatcher = MatchDates.getInstance();
    private RandomAccessFile raf;
    private long length;

    // read buffer over raf
    private final byte[] buffer = new byte[BUFFER_SIZE];
    private long bufferStart = 0;
    private int bufferLength = 0;

    /** A dated line: its start offset and its date. */
    private static class DatedLine
    {
        final long offset;
        final Date date;

        DatedLine(long offset, Date date)
        {
            this.offset = offset;
            this.date = date;
        }
    }

    /**
     * Opens the entity's file for reading; when it cannot be opened every search returns -1.
     */
    public RandomFileReader(FileEntity fe)
    {
        this.fileEntity = fe;
        try
        {
            raf = new RandomAccessFile(fe.getFileName(), "r");
            length = raf.length();
        }
        catch (IOException e)
        {
            Output.printTrace("RandomFileReader : Cannot open " + fe.getFileName() + " : " + e.getMessage(), 1);
            raf = null;
        }
    }

    /**
     * Offset of the first dated line whose date is not before the given date. When every dated
     * line is earlier, the file length is returned (nothing at or after the date). Returns -1
     * when the file has no dated line or cannot be read.
     */
    public long binarySearch(Date date)
    {
        if (raf == null || date == null)
        {
            return -1;
        }
        try
        {
            if (nextDatedLine(0) == null)
            {
                Output.printTrace("RandomFileReader : No timestamp found in " + fileEntity.getFileName(), 3);
                return -1;
            }
            // Positions map to the first dated line starting at or after them, which is monotone
            // in the position: find the lowest position whose dated line is not before date.
            long lo = 0;
            long hi = length;
            while (lo < hi)
            {
                long mid = lo + (hi - lo) / 2;
                DatedLine dl = nextDatedLine(mid);
                if (dl == null || !dl.date.before(date))
                {
                    hi = mid;
                }
                else
                {
                    lo = dl.offset + 1;
                }
            }
            DatedLine found = nextDatedLine(lo);
            return found == null ? length : found.offset;
        }
        catch (IOException e)
        {
            Output.printTrace("RandomFileReader : Exception in binarySearch of " + fileEntity.getFileName() + " : " + e.getMessage(), 1);
            return -1;
        }
    }

    /**
     * Offset of the first dated line at or after offset from whose date is after the given date,
     * i.e. the end of the last event at or before that date. Returns 0 when no such line follows.
     */
    public long getNextHigherTimestampOffset(Date date, long from)
    {
        if (raf == null || date == null || from < 0)
        {
            return 0;
        }
        try
        {
            long pos = lineStartAtOrAfter(from);
            while (pos < length)
            {
                DatedLine dl = nextDatedLine(pos);
                if (dl == null)
                {
                    return 0;
                }
                if (dl.date.after(date))
                {
                    return dl.offset;
                }
                pos = endOfLine(dl.offset);
            }
        }
        catch (IOException e)
        {
            Output.printTrace("RandomFileReader : Exception in getNextHigherTimestampOffset of " + fileEntity.getFileName() + " : " + e.getMessage(), 1);
        }
        return 0;
    }

    public void closeFile()
    {
        if (raf != null)
        {
            try
            {
                raf.close();
            }
            catch (IOException e)
            {
                Output.print("RandomFileReader : Exception while closing " + fileEntity.getFileName() + " : " + e.getMessage());
            }
            raf = null;
        }
    }

    /**
     * The first dated line that starts at or after pos, or null when none does.
     */
    private DatedLine nextDatedLine(long pos) throws IOException
    {
        long lineStart = lineStartAtOrAfter(pos);
        while (lineStart < length)
        {
            long lineEnd = endOfLine(lineStart);
            String line = readLine(lineStart, lineEnd).trim();
            // Lines with "Version:" carry build dates, not event times.
            if (line.length() > 0 && !line.contains("Version:"))
            {
                DateSearchResult dsr = dateMatcher.searchForDate(line, fileEntity);
                if (dsr != null && dsr.getDateFound() != null)
                {
                    return new DatedLine(lineStart, dsr.getDateFound());
                }
            }
            lineStart = lineEnd;
        }
        return null;
    }

    /** Start of the first line at or after pos: pos itself when a line starts there. */
    private long lineStartAtOrAfter(long pos) throws IOException
    {
        if (pos <= 0)
        {
            return 0;
        }
        if (pos >= length)
        {
            return length;
        }
        return endOfLine(pos - 1);
    }

    /** Offset just after the newline that ends the line containing pos (or the file length). */
    private long endOfLine(long pos) throws IOException
    {
        long p = pos;
        while (p < length)
        {
            if (byteAt(p) == '\n')
            {
                return p + 1;
            }
            p++;
        }
        return length;
    }

    private String readLine(long start, long end) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) Math.min(end - start, BUFFER_SIZE));
        for (long p = start; p < end; p++)
        {
            byte b = byteAt(p);
            if (b != '\n' && b != '\r')
            {
                bytes.write(b);
            }
        }
        return bytes.toString();
    }

    private byte byteAt(long pos) throws IOException
    {
        if (pos < bufferStart || pos >= bufferStart + bufferLength)
        {
            raf.seek(pos);
            bufferStart = pos;
            bufferLength = Math.max(0, raf.read(buffer, 0, BUFFER_SIZE));
            if (bufferLength == 0)
            {
                throw new IOException("Unexpected end of file at " + pos);
            }
        }
        return buffer[(int) (pos - bufferStart)];
    }
}
