package oracle.rat.tfa.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the head of a file, as lower-case hex. The head identifies a log file whatever is
 * appended to it later, so a file that only grew keeps its checksum and a renamed file is
 * recognised by it.
 */
public class MD5Checksum
{
    /** Number of leading bytes that getMD5Checksum hashes. */
    private static final int HEAD_LENGTH = 256;

    /**
     * MD5 of the first 256 bytes of the file (of the whole file when it is shorter).
     */
    public static String getMD5Checksum(String fileName) throws IOException, NoSuchAlgorithmException
    {
        return getMD5Checksum_len(fileName, HEAD_LENGTH);
    }

    /**
     * MD5 of the first len bytes of the file (of the whole file when it is shorter).
     */
    public static String getMD5Checksum_len(String fileName, int len) throws IOException, NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(fileName))
        {
            byte[] buffer = new byte[Math.max(1, Math.min(len, 8192))];
            int remaining = len;
            while (remaining > 0)
            {
                int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
                if (read == -1)
                {
                    break;
                }
                md.update(buffer, 0, read);
                remaining -= read;
            }
        }
        return toHex(md.digest());
    }

    private static String toHex(byte[] digest)
    {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest)
        {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
