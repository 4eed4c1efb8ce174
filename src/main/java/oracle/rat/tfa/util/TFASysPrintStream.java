package oracle.rat.tfa.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The stream that stdout and stderr of the daemon are redirected to: the syserrorout file in
 * the log directory, appended to and flushed on every line.
 */
public class TFASysPrintStream extends PrintStream
{
    public TFASysPrintStream(String fileName) throws FileNotFoundException
    {
        super(new FileOutputStream(fileName, true), true);
    }
}
