package oracle.rat.tfa.util;

import java.util.Date;

import oracle.rat.tfa.type.DateFormatType;

/**
 * A date found in a line of text together with the date format that matched it, so that later
 * lines of the same file can be searched with that format only.
 */
public class DateSearchResult
{
    private DateFormatType dft;
    private Date dateFound;

    public DateSearchResult(DateFormatType dft, Date dateFound)
    {
        this.dft = dft;
        this.dateFound = dateFound;
    }

    public DateFormatType getDft()
    {
        return dft;
    }

    public Date getDateFound()
    {
        return dateFound;
    }
}
