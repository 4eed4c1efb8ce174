package oracle.rat.tfa.util;

/**
 * Thrown by a scan thread to give up on a file that cannot be scanned (no file type, no search
 * strings for its type); the thread catches it and ends the scan of that file.
 */
public class BogusException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BogusException()
    {
        super();
    }

    public BogusException(String message)
    {
        super(message);
    }
}
