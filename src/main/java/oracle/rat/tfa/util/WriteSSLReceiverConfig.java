/*
 * Command-line tool that encrypts a password with EncryptionUtil and stores it under a fixed key
 * in one of three properties files below a given home directory. main builds all three paths from
 * its first argument, then picks one writer by the component argument. The receiver and tomcat
 * writers update an existing file through setProperty or else create a file holding just that key,
 * while the r client writer only updates. Each writer encrypts first and returns before touching
 * any file if encryption throws.
 */
package oracle.rat.tfa.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class WriteSSLReceiverConfig {
    private String sslProperties = null;
    private String tomcatKeystorePassFile = null;
    private String rconfigFile = null;

    /**
     * Each path is the home directory plus a fixed relative part, e.g. home /opt/t gives
     * /opt/t/receiver/internal/r.ssl.properties with the Unix separator.
     */
    public WriteSSLReceiverConfig(String inTfaHome) {
        sslProperties = inTfaHome + File.separator + "receiver" + File.separator + "internal" + File.separator
                + "r.ssl.properties";
        tomcatKeystorePassFile = inTfaHome + File.separator + "tomcat" + File.separator + "internal" + File.separator
                + ".tomcat_keystore_pass";
        rconfigFile = inTfaHome + File.separator + "receiver" + File.separator + "internal" + File.separator
                + "rconfig.properties";
    }

    private void writeSslReceiverConfig(String password) {
        String propsfile = sslProperties;
        File sslProps = new File(propsfile);
        String encPass = password;
        try {
            // The stored value is the encrypted text, never the plain password, and a failure here
            // leaves the file unchanged.
            encPass = EncryptionUtil.encrypt(encPass);
        } catch (Exception e) {
            Output.print("Exception in writeSslReceiverConfig : " + e.getMessage());
            return;
        }
        if (sslProps.exists()) {
            try {
                // Going through setProperty keeps every other key already in the file.
                setProperty(propsfile, "serverKeyStorePass", encPass);
            } catch (IOException ie) {
                Output.print("MessageHandler : IOException while updating sslconfig file: " + ie.getMessage());
            } catch (Exception e) {
                Output.print("MessageHandler : Exception while updating sslconfig file " + e.getMessage());
            }
        } else {
            BufferedWriter bw;
            try {
                // Since no props file, create new one
                sslProps.createNewFile();
                // The append flag is false, so the new file holds exactly one line,
                // serverKeyStorePass=<encrypted>.
                bw = new BufferedWriter(new FileWriter(sslProps, false));
                bw.write("serverKeyStorePass" + "=" + encPass + "\n");
                bw.close();
            } catch (IOException ie) {
                Output.print("Error in creating " + sslProps);
                ie.printStackTrace();
            } catch (Exception e) {
                Output.print("Error in creating " + sslProps);
                e.printStackTrace();
            }
        }
    }

    private void writeTomcatSslConfig(String password) {
        String propsfile = tomcatKeystorePassFile;
        File tomcatProps = new File(propsfile);
        String encPass = password;
        try {
            encPass = EncryptionUtil.encrypt(encPass);
        } catch (Exception e) {
            Output.print("Exception in writeTomcatSslConfig : " + e.getMessage());
            return;
        }
        if (tomcatProps.exists()) {
            try {
                // Same flow as the receiver writer, but under the key tomcatKeystorePass in the
                // tomcat keystore pass file.
                setProperty(propsfile, "tomcatKeystorePass", encPass);
            } catch (IOException ie) {
                Output.print("MessageHandler : IOException while updating sslconfig file: " + ie.getMessage());
            } catch (Exception e) {
                Output.print("MessageHandler : Exception while updating sslconfig file " + e.getMessage());
            }
        } else {
            BufferedWriter bw;
            try {
                // Since no props file, create new one
                tomcatProps.createNewFile();
                bw = new BufferedWriter(new FileWriter(tomcatProps, false));
                bw.write("tomcatKeystorePass" + "=" + encPass + "\n");
                bw.close();
            } catch (IOException ie) {
                // Only IOException is caught in this branch, so other exceptions from creating the
                // file reach main.
                Output.printTrace("Error in creating " + tomcatProps, 3);
            }
        }
    }

    private void writeRClientSslConfig(String password) {
        String propsfile = rconfigFile;
        File rConfigProps = new File(propsfile);
        String encPass = password;
        try {
            encPass = EncryptionUtil.encrypt(encPass);
        } catch (Exception e) {
            Output.print("Exception in writeRClientSslConfig : " + e.getMessage());
            return;
        }
        try {
            // There is no existence check here, so a missing rconfig file makes setProperty throw
            // FileNotFoundException, which is reported below, and no file is created.
            setProperty(propsfile, "r.key", encPass);
        } catch (IOException ie) {
            Output.print("MessageHandler : IOException while updating rconfig file: " + ie.getMessage());
        } catch (Exception e) {
            Output.print("MessageHandler : Exception while updating rconfig file " + e.getMessage());
        }
    }

    /**
     * Sets key to value in an existing properties file, keeping its other keys.
     */
    private static void setProperty(String propsfile, String key, String value) throws IOException {
        Properties props = new Properties();
        // The whole file is read and closed before the output stream opens, because opening
        // FileOutputStream truncates the file and would lose the keys still to be loaded.
        FileInputStream in = new FileInputStream(propsfile);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        props.setProperty(key, value);
        FileOutputStream out = new FileOutputStream(propsfile);
        try {
            // store rewrites the whole file, escaping special characters and adding a timestamp
            // comment line. Original key order and comments are not kept.
            props.store(out, null);
        } finally {
            out.close();
        }
    }

    public static void main(String[] args) {
        // Needs at least three arguments: home directory, password and component. Fewer arguments
        // throw ArrayIndexOutOfBoundsException before anything is written.
        WriteSSLReceiverConfig writeSslConfig = new WriteSSLReceiverConfig(args[0].trim());
        String password = args[1].trim();
        String component = args[2].trim();
        Output.printTrace("Writing/updating r.ssl.properties file", 1);
        // The match is exact and case-sensitive, so any other value, such as "Receiver" or an
        // empty string, falls through to the r client config.
        if (component.equals("receiver"))
            writeSslConfig.writeSslReceiverConfig(password);
        else if(component.equals("tomcat"))
            writeSslConfig.writeTomcatSslConfig(password);
        else
            writeSslConfig.writeRClientSslConfig(password);
    }
}
