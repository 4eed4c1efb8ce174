/*
 * Holds SMTP settings read from smtp.properties in the internal directory, with defaults for
 * missing keys; the password comes from the wallet. getInstance keeps one shared instance and
 * rebuilds it whenever the file's modification time differs from the one recorded at load, so
 * edits take effect on the next call.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import oracle.rat.tfa.db.DataAccessor.TFAWalletDA;
import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.util.Output;

public class SMTPProperties
{
  private String host;
  private String port;
  private boolean ssl;
  private boolean auth;
  private String username;
  private String password;
  private String toAddress;
  private String fromAddress;
  private String ccAddress;
  private String bccAddress;
  private boolean debug;
  /**
   * Modification time recorded at load; it stays 0 if loading fails before the final assignment.
   */
  private long lastModified = 0L;
  
  private static SMTPProperties instance = null;

  public String getHost()
  {
    return host;
  }

  public String getPort()
  {
    return port;
  }

  public long getLastModified()
  {
    return lastModified;
  }

  public boolean isSSL()
  {
    return ssl;
  }

  public boolean isAuthRequired()
  {
    return auth;
  }

  public String getUsername()
  {
    return username;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password) {
      this.password = password;
  }

  public String getFromAddress()
  {
    return fromAddress;
  }

  public String getToAddress()
  {
    return toAddress;
  }

  public String getCcAddress()
  {
    return ccAddress;
  }

  public String getBccAddress()
  {
    return bccAddress;
  }

  public boolean isDebug()
  {
    return debug;
  }

  private SMTPProperties()
  {
    Properties props = new Properties();
    
    String smtpFile = getSMTPFile();
    
    Output.print("Loading smtp.properties : " + new File(smtpFile).getName());
    
    try
    {
      // The input stream is closed once loaded; on any failure the fields already set keep their
      // values and the rest keep their defaults.
      FileInputStream in = new FileInputStream(smtpFile);
      try { props.load(in); } finally { in.close(); }
      
      // Defaults when keys are absent: host localhost, port 25 as a string, SSL, auth and debug
      // false, and sender tfa; the user and recipient fields stay null.
      host = props.getProperty("smtp.host","localhost");
      port = props.getProperty("smtp.port","25");
      ssl = Boolean.parseBoolean(props.getProperty("smtp.ssl","false"));
      auth = Boolean.parseBoolean(props.getProperty("smtp.auth","false"));
      username = props.getProperty("smtp.user",null);
      
      // the password is kept in the wallet, not in the properties file
      if(new TFAWalletDA().pIdx.get("smtp.password")!=null){
        password = new TFAWalletDA().pIdx.get("smtp.password").getWalletPass();  
      }
      fromAddress = props.getProperty("smtp.from","tfa");
      toAddress = props.getProperty("smtp.to",null);
      ccAddress = props.getProperty("smtp.cc",null);
      bccAddress = props.getProperty("smtp.bcc",null);
      debug = Boolean.parseBoolean(props.getProperty("smtp.debug","false"));
      // Read last, so any earlier failure leaves it at 0.
      lastModified = (new File(smtpFile)).lastModified();
      
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }
  
  public static String getSMTPFile()
  {
    return (oracle.rat.tfa.util.Properties.internalDir + File.separator + "smtp.properties");
  }
  
  /**
   * Synchronized, so only one thread at a time runs the check-and-rebuild. File.lastModified
   * returns 0 for a missing file, so if loading failed because the file is absent, both values are
   * 0 and the instance is kept until the file appears.
   */
  public synchronized static SMTPProperties getInstance()
  {
    boolean reload = false;
    String smtpFile = getSMTPFile();
    
    if( instance == null )
    {
      reload = true;
    }
    else
    {
      // Any difference, older or newer, triggers a reload.
      if( instance.getLastModified() != (new File(smtpFile)).lastModified() )
      {
        reload = true;
      }
    }
    
    if( reload )
    {
      instance = new SMTPProperties();
    }
    
    return instance;
  }
  
  public String toString()
  {
    return ("SMTP : [" + host + ", " + port + "]");
  }

}
