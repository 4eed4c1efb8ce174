/*
 * Encrypts and decrypts strings with AES, exchanging ciphertext as uppercase hex. The key is a
 * fixed literal, a caller string padded or cut to 16 characters, or the first 16 bytes of a key
 * file, and decryption must use the same key source as the encryption. All CBC methods share the
 * static iv, and text is converted to and from bytes with the platform default charset on both
 * sides.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil
{
	public static final String AESC = "AES/CBC/PKCS5PADDING";
	public static final String AESECB = "AES";
	public static final String AES = "AES";
	/**
	 * Used by every CBC encrypt and decrypt here; changing it leaves previously produced hex
	 * undecryptable.
	 */
	public static final IvParameterSpec iv = new IvParameterSpec("0102030405060708".getBytes());

	/**
	 * Only the first 16 bytes of the file become key material; the rest of the file is not read.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException
	{
		InputStream is = null;
		byte[] bytes = new byte[16];
		try
		{
			is = new FileInputStream(file);
			is.read(bytes, 0, 16);
		}
		catch (Exception e)
		{
			Output.print("EncryptionUtil : Exception in getBytesFromFile: " + e.getMessage());
			throw new IOException(e);
		}
		finally
		{
			if (null != is)
				is.close();
		}
	    return bytes;
	}

	public static byte[] getBytesFromStr(String str) throws IOException
	{
		byte[] bytes = new byte[16];
		int nStrLen = str.length();
		// Normalises the key to 16 characters: "key" gets 13 'a' characters appended, while a
		// 20-character string keeps only its first 16. A null string throws NullPointerException
		// at length().
		if (nStrLen < 16)
		{
			int nDiff = 16 - nStrLen;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < nDiff; ++i)
			{
				sb.append('a');
			}
			str += sb.toString();
		}
		else if (nStrLen > 16)
		{
			str = str.substring(0, 16);
		}
	    // Bytes come from the default charset, so a non-ASCII character can give more than 16
	    // bytes; a key length other than 16, 24 or 32 bytes makes cipher.init throw
	    // InvalidKeyException.
	    return str.getBytes();
	}
	
	public static String encrypt(String clearText) throws GeneralSecurityException, IOException 
	{
		byte[] keyBytes = "0123456789abcdef".getBytes();
		SecretKey key = new SecretKeySpec(keyBytes, AES);
		Cipher cipher = Cipher.getInstance(AESC);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		// PKCS5 padding always adds 1 to 16 bytes: 5 bytes of text become one 16-byte block, or 32
		// hex characters, and exactly 16 bytes become 32 bytes, or 64 hex characters.
		byte[] ciphertext = cipher.doFinal(clearText.getBytes());
		return byteArrayToHexString(ciphertext);
	}
	
	public static String encryptStr(String clearText, String strKey) throws GeneralSecurityException, IOException 
	{
		byte[] keyBytes = getBytesFromStr(strKey);
		SecretKey key = new SecretKeySpec(keyBytes, AES);
		Cipher cipher = Cipher.getInstance(AESC);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] ciphertext = cipher.doFinal(clearText.getBytes());
		return byteArrayToHexString(ciphertext);
	}	

	public static String encrypt(String clearText, String strKeyFile) throws GeneralSecurityException, IOException 
	{
		byte[] keyBytes = getBytesFromFile(new File(strKeyFile));
		SecretKey key = new SecretKeySpec(keyBytes, AES);
		Cipher cipher = Cipher.getInstance(AESC);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] ciphertext = cipher.doFinal(clearText.getBytes());
		return byteArrayToHexString(ciphertext);
	}	
	
	public static String decrypt(String cipherText) throws GeneralSecurityException, IOException
	{
		byte[] keyBytes = "0123456789abcdef".getBytes();
		SecretKey key = new SecretKeySpec(keyBytes, AES);
		Cipher cipher = Cipher.getInstance(AESC);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		// A wrong key or iv normally shows up here as BadPaddingException rather than as garbled
		// text.
		byte[] cleartext = cipher.doFinal(hexStringToByteArray(cipherText));
		return new String(cleartext);
	}	

	public static String decryptAESECB(String cipherText) throws GeneralSecurityException, IOException
	{
		byte[] keyBytes = "0123456789abcdef".getBytes();
		SecretKey key = new SecretKeySpec(keyBytes, AES);
		// Bare "AES" takes the provider's default mode and padding (ECB with PKCS5 in the standard
		// JDK provider) and no IV, so it cannot reverse the CBC encrypt methods.
		Cipher cipher = Cipher.getInstance(AES);
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] cleartext = cipher.doFinal(hexStringToByteArray(cipherText));
		return new String(cleartext);
	}	
	
	public static String decryptStr(String cipherText, String strKey) throws GeneralSecurityException, IOException
	{
		byte[] keyBytes = getBytesFromStr(strKey);
		SecretKey key = new SecretKeySpec(keyBytes, AES);
		Cipher cipher = Cipher.getInstance(AESC);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		byte[] cleartext = cipher.doFinal(hexStringToByteArray(cipherText));
		return new String(cleartext);
	}	

	public static String decrypt(String cipherText, String strKeyFile) throws GeneralSecurityException, IOException
	{
		byte[] keyBytes = getBytesFromFile(new File(strKeyFile));
		SecretKey key = new SecretKeySpec(keyBytes, AES);
		Cipher cipher = Cipher.getInstance(AESC);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		byte[] cleartext = cipher.doFinal(hexStringToByteArray(cipherText));
		return new String(cleartext);
	}	
	
	private static String byteArrayToHexString(byte[] b) 
	{
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) 
		{
			// Masking maps signed bytes to 0..255, so -1 becomes "ff"; values under 16 get a
			// leading zero to keep two characters per byte, e.g. 10 gives "0a", later "0A".
			int v = b[i] & 0xff;
			if (v < 16) 
			{
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString().toUpperCase();
	}
	
	private static byte[] hexStringToByteArray(String s) 
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) 
		{
			int index = i * 2;
			// Reads two hex digits per byte in either case, so "0AFF" gives 10 and (byte)255 = -1;
			// an odd trailing character is ignored and a non-hex pair throws
			// NumberFormatException.
			int v = Integer.parseInt(s.substring(index, index + 2), 16);
			b[i] = (byte) v;
		}
		return b;
	}
	
	public static void main(String[] args) throws Exception 
	{
		// Round-trips a literal with the built-in key, printing the hex and the recovered text.
		String mysupersecretpassword = "PASSWORD_PLACEHOLDER";
			String ciphertext = EncryptionUtil.encrypt(mysupersecretpassword);
			System.out.println(ciphertext);
			String cleartext = EncryptionUtil.decrypt(ciphertext);
			System.out.println(cleartext);
		}
}
