/*
 * Command-line tool that stores an SSL password: main takes a home directory, a password and a
 * third argument, and writes internal/nonrootssl.properties when that argument is nonroot, or
 * internal/ssl.properties with the argument stored as sslKey. Both paths encrypt the password once
 * through EncryptionUtil.encrypt and put the same ciphertext under all four key and trust store
 * password keys, together with encryptCipher=AESCBC. A missing file is created from scratch; an
 * existing one is loaded so its other keys are kept, then rewritten.
 */
package oracle.rat.tfa.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class WriteSSLConfig
{
    /**
     * Path of the root configuration file, fixed at construction as
     * tfahome/internal/ssl.properties; the internal directory must already exist for the file to
     * be created.
     */
    private String sslProperties;
    /**
     * Path of the non-root variant in the same directory, written only by writeNonRootSslConfig.
     */
    private String nonrootsslProperties;

    public WriteSSLConfig(String tfahome)
    {     
        this.sslProperties = tfahome+ File.separator + "internal"+File.separator+"ssl.properties";
        this.nonrootsslProperties = tfahome+ File.separator +"internal"+File.separator+"nonrootssl.properties";
    }

    /**
     * This method will save tfa_ssl_pass in ssl config file.
     * @param password
     * @param ssl
     */
    private void writeSslConfig(String password, String ssl)
    {
        // If encryption fails the method returns before touching the file, so an existing file
        // keeps its old values.
        String fileName=this.sslProperties;
        File file=new File(fileName);
        String encryptedPassword = password;
        try
        { 
            encryptedPassword = EncryptionUtil.encrypt(encryptedPassword);
        }
        catch (Exception e1)
        {
           Output.print("Exceptionin  writeSslConfig : " + e1.getMessage());
           return;
        }

     
        // A new file gets plain key=value lines written directly, with sslKey last and no trailing
        // newline.
        if(! file.exists()){
            /* No ssl.properties file found. */
            try
            {
                file.createNewFile();
                BufferedWriter writer=new BufferedWriter(new FileWriter(file,false));
                writer.write("serverKeyStorePass"+"="+encryptedPassword+"\n");  // Server Key Store Password saved in ssl config file.
                writer.write("serverTrustStorePass"+"="+encryptedPassword+"\n");  // Server Trust Store Password saved in ssl config file.
                writer.write("clientKeyStorePass"+"="+encryptedPassword+"\n");  // Client Key Store Password saved in ssl config file.
                writer.write("clientTrustStorePass"+"="+encryptedPassword+"\n");  // Client Trust Store Password saved in ssl config file.
                writer.write("encryptCipher"+"="+"AESCBC"+"\n");
                writer.write("sslKey"+"="+ssl);

                writer.close();
            }
            catch (IOException e)
            {
                Output.print("Error in creating "+file);
                e.printStackTrace();
            } catch (Exception e)
	    {
                Output.print("Error in creating "+file);
                e.printStackTrace();
	    }
        }else{            
             /* ssl.properties file found. */
             try {

                // Loading first keeps every other key already in the file; store then rewrites it
                // in hash order under a timestamp comment, dropping any earlier comments.
                FileInputStream in = new FileInputStream(fileName);
                java.util.Properties props = new java.util.Properties();
                props.load(in);
                in.close();
          
                props.setProperty("serverKeyStorePass",encryptedPassword);
                props.setProperty("serverTrustStorePass",encryptedPassword);
                props.setProperty("clientKeyStorePass",encryptedPassword);
                props.setProperty("clientTrustStorePass",encryptedPassword);
                props.setProperty("encryptCipher", "AESCBC");
                props.setProperty("sslKey",ssl);	
                
		FileOutputStream out = new FileOutputStream(fileName);
					props.store(out, null);
					out.close();
        	} catch (IOException exception) {
		Output.print("MessageHandler : IOException while updating sslconfig file: " + exception.getMessage());
       	 } catch (Exception exception) {
        		 		
                        Output.print("MessageHandler : Exception while updating sslconfig file " + exception.getMessage());
	} 
     }
    }

    private void writeNonRootSslConfig(String password)
    {
        String fileName=this.nonrootsslProperties;
        File file=new File(fileName);
        String encryptedPassword = password;
        try
        { 
            encryptedPassword = EncryptionUtil.encrypt(encryptedPassword);
        }
        catch (Exception e1)
        {
           Output.print("Exceptionin  writeSslConfig : " + e1.getMessage());
           return;
        }

     
        // Same flow as writeSslConfig, but no sslKey entry is written or updated.
        if(! file.exists()){
            /* No nonrootssl.properties file found. */
            try
            {
                file.createNewFile();
                BufferedWriter writer=new BufferedWriter(new FileWriter(file,false));
                writer.write("serverKeyStorePass"+"="+encryptedPassword+"\n");  // Server Key Store Password saved in ssl config file.
                writer.write("serverTrustStorePass"+"="+encryptedPassword+"\n");  // Server Trust Store Password saved in ssl config file.
                writer.write("clientKeyStorePass"+"="+encryptedPassword+"\n");  // Client Key Store Password saved in ssl config file.
                writer.write("clientTrustStorePass"+"="+encryptedPassword+"\n");  // Client Trust Store Password saved in ssl config file.
                writer.write("encryptCipher"+"="+"AESCBC");

                writer.close();
            }
            catch (IOException e)
            {
                // Only IOException is caught on this path, and only traced at level 3; other
                // exceptions from creating the file reach main.
                Output.printTrace("Error in creating "+file, Integer.valueOf(3));
            }
        }else{            
             /* nonrootssl.properties file found. */
             try {

                FileInputStream in = new FileInputStream(fileName);
                java.util.Properties props = new java.util.Properties();
                props.load(in);
                in.close();
          
                props.setProperty("serverKeyStorePass",encryptedPassword);
                props.setProperty("serverTrustStorePass",encryptedPassword);
                props.setProperty("clientKeyStorePass",encryptedPassword);
                props.setProperty("clientTrustStorePass",encryptedPassword);
                props.setProperty("encryptCipher", "AESCBC");
                		
		FileOutputStream out = new FileOutputStream(fileName);
					props.store(out, null);
					out.close();
        	} catch (IOException exception) {
		Output.print("MessageHandler : IOException while updating sslconfig file: " + exception.getMessage());
       	 } catch (Exception exception) {
        		 		
                        Output.print("MessageHandler : Exception while updating sslconfig file " + exception.getMessage());
	} 
     }
    }

     /**
      * This method updates TFA_SSL_PASS in ssl config file
      * @param args
      */
    public static void main(String[] args)
    {
           // Needs at least three arguments, or args throws ArrayIndexOutOfBoundsException. Each
           // argument is trimmed, and any third argument other than exactly nonroot becomes the
           // sslKey value in ssl.properties.
           WriteSSLConfig clsWriteSSLConfigClient= new WriteSSLConfig(args[0].trim());
	   String tfa_ssl_pass=args[1].trim();
	   String ssl=args[2].trim();
           Output.printTrace("Writing/updating ssl.properties file",Integer.valueOf(1));
	   if(ssl.equals("nonroot"))
	   {
	        clsWriteSSLConfigClient.writeNonRootSslConfig(tfa_ssl_pass);
	   }
	   else
       {
           clsWriteSSLConfigClient.writeSslConfig(tfa_ssl_pass, ssl);
       }
    }

}
