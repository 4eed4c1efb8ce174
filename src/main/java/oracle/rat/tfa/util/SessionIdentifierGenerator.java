package oracle.rat.tfa.util;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Random identifiers for event records: 130 random bits written in base 32.
 */
public class SessionIdentifierGenerator
{
    private final SecureRandom random = new SecureRandom();

    public String nextSessionId()
    {
        return new BigInteger(130, random).toString(32);
    }
}
