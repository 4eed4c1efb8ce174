package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The wallet file "ewallet.p12" (the name uploadtomos looks for) in a directory (tfaHome or wallet.location): secret settings such
 * as upload credentials, kept as a properties file readable by its owner only. Each value is
 * stored encrypted with EncryptionUtil. A wallet is created only with a wallet password, of
 * which the file keeps a salted SHA-256 digest; opening it again with a password checks that
 * password, opening it without one reads and updates it.
 */
public class TFAWallet
{
    public static final String WALLET_FILE = "ewallet.p12";

    /** Entry holding "salt:digest" of the wallet password; not a wallet property. */
    private static final String PASSWORD_ENTRY = "tfawallet.password.digest";

    /** Set by command-line tools: the wallet then reports on the console instead of the TFA trace. */
    public static boolean cmdLine = false;

    private final File walletFile;

    /**
     * Opens the wallet in the directory; it need not exist (see isWalletExists).
     */
    public TFAWallet(String location)
    {
        this.walletFile = new File(location, WALLET_FILE);
    }

    /**
     * Opens the wallet in the directory, creating it with the password when it does not exist.
     * With a password, an existing wallet must have been created with the same password. A null
     * password only opens an existing wallet.
     */
    public TFAWallet(String location, String password) throws IOException
    {
        this(location);
        if (password == null)
        {
            return;
        }
        if (walletFile.exists())
        {
            java.util.Properties props = load();
            if (!passwordMatches(props.getProperty(PASSWORD_ENTRY), password))
            {
                throw new IOException("Wallet password does not match the wallet " + walletFile.getAbsolutePath());
            }
        }
        else
        {
            java.util.Properties props = new java.util.Properties();
            props.setProperty(PASSWORD_ENTRY, digestEntry(password));
            save(props);
            report("Created wallet " + walletFile.getAbsolutePath(), 3);
        }
    }

    public boolean isWalletExists()
    {
        return walletFile.isFile();
    }

    /**
     * Adds or replaces a property; returns false when the wallet does not exist or cannot be
     * written.
     */
    public boolean addProperty(String key, String value)
    {
        if (key == null || value == null || PASSWORD_ENTRY.equals(key))
        {
            return false;
        }
        if (!isWalletExists())
        {
            report("Wallet does not exist : " + walletFile.getAbsolutePath(), 1);
            return false;
        }
        try
        {
            java.util.Properties props = load();
            props.setProperty(key, EncryptionUtil.encrypt(value));
            save(props);
            report("Wallet property " + key + " added", 3);
            return true;
        }
        catch (IOException | GeneralSecurityException e)
        {
            report("Failed to add property " + key + " to wallet " + walletFile.getAbsolutePath() + " : " + e.getMessage(), 1);
            return false;
        }
    }

    /**
     * The decrypted value of a property, or null when the wallet or the property does not exist
     * or the value cannot be decrypted.
     */
    public String getProperty(String key)
    {
        if (key == null || PASSWORD_ENTRY.equals(key) || !isWalletExists())
        {
            return null;
        }
        try
        {
            String encrypted = load().getProperty(key);
            return encrypted == null ? null : EncryptionUtil.decrypt(encrypted);
        }
        catch (IOException | GeneralSecurityException e)
        {
            report("Failed to read property " + key + " from wallet " + walletFile.getAbsolutePath() + " : " + e.getMessage(), 1);
            return null;
        }
    }

    private java.util.Properties load() throws IOException
    {
        java.util.Properties props = new java.util.Properties();
        try (InputStream in = new FileInputStream(walletFile))
        {
            props.load(in);
        }
        return props;
    }

    /**
     * Writes the wallet through a temporary file in the same directory, so readers never see a
     * half-written wallet; the file is made readable and writable by its owner only.
     */
    private void save(java.util.Properties props) throws IOException
    {
        File dir = walletFile.getAbsoluteFile().getParentFile();
        Path tmp = Files.createTempFile(dir.toPath(), WALLET_FILE, ".tmp");
        try
        {
            ownerOnly(tmp);
            try (OutputStream out = new FileOutputStream(tmp.toFile()))
            {
                props.store(out, null);
            }
            Files.move(tmp, walletFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        finally
        {
            Files.deleteIfExists(tmp);
        }
    }

    private static void ownerOnly(Path path) throws IOException
    {
        try
        {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
        }
        catch (UnsupportedOperationException e)
        {
            File f = path.toFile();
            f.setReadable(false, false);
            f.setWritable(false, false);
            f.setReadable(true, true);
            f.setWritable(true, true);
        }
    }

    private static String digestEntry(String password)
    {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return toHex(salt) + ":" + toHex(digest(salt, password));
    }

    private static boolean passwordMatches(String entry, String password)
    {
        if (entry == null || entry.indexOf(':') < 0)
        {
            return false;
        }
        String[] parts = entry.split(":", 2);
        byte[] salt = fromHex(parts[0]);
        return MessageDigest.isEqual(fromHex(parts[1]), digest(salt, password));
    }

    private static byte[] digest(byte[] salt, String password)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(password.getBytes(StandardCharsets.UTF_8));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void report(String msg, int level)
    {
        if (cmdLine)
        {
            System.out.println(msg);
        }
        else
        {
            Output.printTrace("TFAWallet : " + msg, level);
        }
    }
}
