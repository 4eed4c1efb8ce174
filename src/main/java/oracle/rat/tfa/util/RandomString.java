package oracle.rat.tfa.util;

import java.security.SecureRandom;

/**
 * Random strings of letters and digits of a fixed length, drawn from a SecureRandom; used as
 * challenges in the socket authentication and as random ids.
 */
public class RandomString
{
    private static final char[] SYMBOLS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private final SecureRandom random = new SecureRandom();
    private final char[] buf;

    public RandomString(int length)
    {
        buf = new char[length];
    }

    public String nextString()
    {
        for (int i = 0; i < buf.length; i++)
        {
            buf[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
        }
        return new String(buf);
    }
}
