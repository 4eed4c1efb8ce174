package oracle.rat.tfa.nls;

import java.io.IOException;

/**
 * Prints messages of the message bundle of one locale on standard output; the message texts end
 * their own lines.
 */
public class Oprint
{
	private final ONLS onls;

	public Oprint(String locale, String language, String encoding, String country)
	{
		onls = new ONLS(locale, language, encoding, country);
	}

	/**
	 * Prints message msgId as it stands.
	 */
	public void print(String msgId) throws IOException
	{
		onls.print(msgId);
	}

	/**
	 * Prints message msgId with its arguments ({1}, {2}, ... in the message text).
	 */
	public void print(String msgId, Object... args) throws IOException
	{
		onls.print(msgId, args);
	}
}
