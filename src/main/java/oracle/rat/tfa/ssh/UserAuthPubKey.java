package oracle.rat.tfa.ssh;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import oracle.rat.tfa.util.Output;

/**
 * Checks a public key that a client sent at login against the public key of the user's key pair
 * (files written by KeyGen).
 */
public class UserAuthPubKey
{
  /**
   * True when both files hold an "ssh-rsa" public key line and the two keys are the same
   * (same exponent and modulus, whatever the comment); false otherwise, also when a file is
   * missing or holds no readable key.
   */
  public static boolean sameKeyPairPub(String pubKeyFile1, String pubKeyFile2)
  {
    try
    {
      BigInteger[] key1 = readPublicKey(pubKeyFile1);
      BigInteger[] key2 = readPublicKey(pubKeyFile2);
      if (key1 == null || key2 == null)
      {
        return false;
      }
      return key1[0].equals(key2[0]) && key1[1].equals(key2[1]);
    }
    catch (IOException | IllegalArgumentException e)
    {
      Output.printTrace("UserAuthPubKey : Cannot compare public keys " + pubKeyFile1 + " and " + pubKeyFile2 + " : " + e.getMessage(), 1);
      return false;
    }
  }

  /** Exponent and modulus of the first "ssh-rsa" line of the file, or null when there is none. */
  private static BigInteger[] readPublicKey(String file) throws IOException
  {
    List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.US_ASCII);
    for (String line : lines)
    {
      String[] tokens = line.trim().split("\\s+");
      if (tokens.length >= 2 && tokens[0].equals("ssh-rsa"))
      {
        return KeyGen.readKeyBlob(Base64.getDecoder().decode(tokens[1]));
      }
    }
    return null;
  }
}
