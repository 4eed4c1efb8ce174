/*
 * Returns a new random UUID as its standard 36-character hyphenated string.
 */
package oracle.rat.tfa.util;

import java.util.UUID;

public class GenerateUUID
{
	public final static String getUUID()
	{
		return UUID.randomUUID().toString();
	}
}
