package oracle.rat.tfa.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Input screening for command arguments and validity dates of the certificates in a key store.
 */
public class Security
{
    /** Shell metacharacters refused in arguments; Utilities.maskSplChars masks the same set. */
    private static final String INVALID_CHARS = "$`;<>&|";

    /**
     * True when the string contains a shell metacharacter ($ ` ; < > & |).
     */
    public static boolean hasInValidChars(String str)
    {
        if (str == null)
        {
            return false;
        }
        for (int i = 0; i < str.length(); i++)
        {
            if (INVALID_CHARS.indexOf(str.charAt(i)) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The earliest expiry date of the store's certificates, or null when it holds none.
     */
    public static Instant getCertExpDate(KeyStore ks) throws KeyStoreException
    {
        Instant result = null;
        for (X509Certificate cert : getCertificates(ks))
        {
            Instant notAfter = cert.getNotAfter().toInstant();
            if (result == null || notAfter.isBefore(result))
            {
                result = notAfter;
            }
        }
        return result;
    }

    /**
     * The latest start of validity of the store's certificates, or null when it holds none.
     */
    public static Instant getCertValidFrom(KeyStore ks) throws KeyStoreException
    {
        Instant result = null;
        for (X509Certificate cert : getCertificates(ks))
        {
            Instant notBefore = cert.getNotBefore().toInstant();
            if (result == null || notBefore.isAfter(result))
            {
                result = notBefore;
            }
        }
        return result;
    }

    /**
     * The certificates of the store's key entries, i.e. the ones this side presents; a store
     * without key entries gives its trusted certificates instead.
     */
    private static List<X509Certificate> getCertificates(KeyStore ks) throws KeyStoreException
    {
        List<X509Certificate> keyCerts = new ArrayList<X509Certificate>();
        List<X509Certificate> trustedCerts = new ArrayList<X509Certificate>();
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements())
        {
            String alias = aliases.nextElement();
            Certificate cert = ks.getCertificate(alias);
            if (!(cert instanceof X509Certificate))
            {
                continue;
            }
            if (ks.isKeyEntry(alias))
            {
                keyCerts.add((X509Certificate) cert);
            }
            else
            {
                trustedCerts.add((X509Certificate) cert);
            }
        }
        return keyCerts.isEmpty() ? trustedCerts : keyCerts;
    }
}
