package oracle.rat.tfa.nls;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes messages of the message bundle of one locale to a PrintWriter (a client's output),
 * one line per message.
 */
public class Omsg
{
	private final ONLS onls;

	public Omsg(String locale, String language, String encoding, String country)
	{
		onls = new ONLS(locale, language, encoding, country);
	}

	/**
	 * Writes message msgId with its arguments ({1}, {2}, ... in the message text) and a line end.
	 */
	public void write(PrintWriter out, String msgId, Object... args) throws IOException
	{
		onls.write(out, msgId, args);
	}
}
