/*
 * Uploads files to a service request over HTTPS and stores the credentials it uses. From the
 * command line, main takes an action and flags: "upload" asks for a password and sends each listed
 * file through callUrl, while "setupmos" prompts for a user and password and hands them to
 * setupMOS, which writes them into the TFAWallet under tfaHome. Embedded callers set tfaHome and
 * fileToUpload and call upload, which reads those wallet entries, runs importCertificate and then
 * callUrl. The URL prefix comes from tfaHome's config.properties when tfaHome is set, and from
 * MOSURL_PREFIX otherwise.
 */
package oracle.rat.tfa.ssh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.TFAWallet;

import java.util.Base64;

public class SRUpload
{
  private final String USER_AGENT = "Mozilla/5.0";
  /**
   * Default upload prefix, used by mosUrlPrefix when no mos.url override can be read.
   */
  private final String MOSURL_PREFIX = "https://transport.oracle.com/upload/issue";
  public String user;    // USER For MOS
  public String password;// Password for MOS
  public String sr;   // Upload to SR
  public String fileToUpload;
  public String tfaHome;
  public String action;
  
  /**
   * Set only by main; printLog honours forceToConsole only when this is true.
   */
  public boolean main = false;
  
  /**
   * Makes importCertificate use tfa.jks and the setup file under the user's home instead of
   * client.jks and tfaHome's setup file.
   */
  public boolean offline = false;
  
  /**
   * When true, printLog writes to stdout and ignores the level, instead of calling
   * Output.printTrace.
   */
  public boolean debug = false;
  
  public SRUpload()
  {
  }//SRUpload
  
  public SRUpload(String sr, String fileToUpload)
  {
    this.sr = sr;
    this.fileToUpload = fileToUpload;
  }//SRUpload
  
  public SRUpload(String tfaHome)
  {
    this.tfaHome = tfaHome;
  }//SRUpload
  
  public static void main(String[] args) throws Exception
  {
    SRUpload su = new SRUpload();
    List<String> files = new ArrayList<String>();

    su.main = true;
    // args[0] is the action; flags are parsed from index 1 on, and each flag that takes a value
    // skips past it.
    su.action = args[0];
    for(int i = 1; i < args.length; i++)
    {
      if(args[i].equals("-u"))
      {// for SR upload -u user
        su.user = args[i + 1];
        i = i + 1;
      } else if(args[i].equals("-sr"))
      { // -sr sr service request number
        su.sr = args[i + 1];
        i = i + 1;
      } else if(args[i].equals("-tfahome"))
      { // -tfahome TFA home directory
        su.tfaHome = args[i + 1];
        i = i + 1;
      } else if(args[i].equals("-offline"))
      { // -offline use the offline key store
        su.offline = true;
      } else if(args[i].equals("-debug"))
      { // -debug print log messages to the console
        su.debug = true;
      } else if(args[i].equals("-f"))
      { // -f file name to upload
        files.add(args[i + 1]);
        i = i + 1;
      } else
      {
        // Any other argument that names an existing path is treated as a file to upload, so files
        // can be listed without -f.
        File checkFile = new File(args[i]);
        if(checkFile.exists())
        {
          files.add(args[i]);
        } else
        {
          System.out.println("Invalid flag " + args[i]);
        }
      }
    }//for
    
    if(su.action != null && su.action.equals("upload"))
    {
      // help exits the process with status 1, so nothing below runs without an SR and at least one
      // file.
      if(su.sr == null || files.size() == 0)
      {
        help();
      }

      // The password is read once and reused for every file; the user comes only from -u.
      su.password = getPassword("Password: "); //prompt for Password
      
      Iterator it = files.iterator();
      System.out.println("Started uploading files to SR - " + su.sr);
      while(it.hasNext())
      {
        su.fileToUpload = (String)it.next();
        System.out.println("Uploading file - " + su.fileToUpload);
        // callUrl returns 0 on success, -1 when the response body reports bad credentials, and 1
        // on any exception; any non-zero result prints a failure and the loop moves on to the next
        // file.
        if(su.callUrl() != 0)
        {
          System.out.println("Uploaded failed for the file " + su.fileToUpload);
        }
      }
      System.out.println("Files upload is done");
    } else if(su.action != null && su.action.equals("setupmos"))
    {
      if(su.tfaHome == null)
      {
        help();
      }
      // setupmos always prompts interactively, so -u is parsed but then overwritten here.
      su.user = promptForUserInput("Enter User Id: ");
      su.password = getPassword("Enter Password: ");
      su.printLog("User Id: " + su.user, 3);
      
      su.setupMOS();
    } else
    {
      help();
    }
  }//main
  
  public static void help()
  {
    System.out.println("Usage : \nSRUpload upload -u <first.last@mycompany.com> -sr <sr> -f < file>\n OR \nSRUplaod setupmos -u <first.last@mycompany.com> -tfahome <tfa_home> \n");
    System.exit(1);
  }//help
  
  public void printLog(String msg, int level, boolean forceToConsole)
  {
    // Outside main, forced messages take the normal two-argument logging path.
    if(this.main && forceToConsole)
    {
      System.out.println(msg);
    } else
    {
      printLog(msg, level);
    }
  }
  
  public void printLog(String msg, int level)
  {
    if(this.debug)
    {
      System.out.println(msg);
    } else
    {
      Output.printTrace(msg, level);
    }
  }//printLog
  
  public void printLog(String msg)
  {
    printLog(msg, 0);    
  }//printLog
  
  // HTTP PUT request
  private int callUrl() throws Exception
  {
    // Result codes: 0 success, -1 when the body reports invalid credentials, 1 when anything
    // throws, including a failed write or response read.
    int ret = 0;
    File file = new File(fileToUpload);
    int chunk = 1024 * 4;
    // Only the file's base name is used, so /tmp/logs/a.zip with sr 1234 goes to
    // <prefix>/1234/a.zip.
    String url = mosUrlPrefix() + "/" + sr + "/" + file.getName();

    URL obj = new URL(url);
    HttpsURLConnection con = (HttpsURLConnection)obj.openConnection();

    // encode username and password
    String up = this.user + ":" + password;
    // Basic authentication is the Base64 of "user:password", taken from the bytes in the platform
    // default charset.
    String authString = Base64.getEncoder().encodeToString(up.getBytes());
    con.setRequestProperty("Authorization", "Basic " + authString);

    // add request header
    con.setRequestMethod("PUT");
    con.setRequestProperty("User-Agent", USER_AGENT);
    con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

    con.setDoOutput(true);
    // This method is recommended when the content-length of the HTTP/S upload is unknown.
    // A size of 0 means use the default.
    con.setChunkedStreamingMode(chunk);
    try
    {
      // Opening the output stream starts the chunked PUT; the file body is then copied in
      // 4096-byte pieces.
      OutputStream os = con.getOutputStream();
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(os), true);
      
      byte[] buffer = new byte[chunk];

      FileInputStream reader = new FileInputStream(file);
      int noOfBytes = 0;
      try
      {
        while ((noOfBytes = reader.read(buffer, 0, chunk)) > 0)
        {
          os.write(buffer, 0, noOfBytes);
        }
      } finally
      {
        reader.close();
      }
      os.flush();

      // Reading the response code completes the request. An error status usually makes
      // getInputStream throw, which lands in the catch and returns 1.
      int responseCode = con.getResponseCode();
      printLog("Response Code : " + responseCode, 1);

      BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      String inputLine;
      StringBuffer response = new StringBuffer();

      while ((inputLine = in.readLine()) != null)
      {
        response.append(inputLine);
      }
      os.close();
      in.close();
      // print result
      printLog("File uplod response - " + response.toString(), 1);
      // Only this exact text marks a credential failure; any other body that reads without error
      // counts as success.
      if(response.toString().indexOf("ERROR: Invalid username or password") >= 0)
      {
        ret = -1;
      }
    } catch (Exception e)
    {
      ret = 1;
      con.disconnect();
      printLog("Failed to upload file to MOS/SR - " + this.fileToUpload, 1);
      e.printStackTrace();
    }
    return ret;
  }//callUrl

  public int upload()
  {
    // Credentials come from the wallet, not the fields, so setupMOS must have stored USER and
    // PASSWORD under tfaHome first.
    int ret = 0;
    try
    {
      TFAWallet wallet = new TFAWallet(this.tfaHome);
      this.user = wallet.getProperty("USER");
      this.password = wallet.getProperty("PASSWORD");

      importCertificate();

      ret = callUrl();
    } catch (Exception e)
    {
      printLog("Exception while uplaoding file to MOS", 1);
      e.printStackTrace();
      ret = 1;
    }
    // The outcome is forced to the console when running under main; either way the callUrl code,
    // or 1 on exception, is returned.
    if(ret != 0)
    {
      printLog("Failed to upload file - " + this.fileToUpload, 1, true);
    } else
    {
      printLog("Successfully uploaded file to MOS - " + this.fileToUpload, 3, true);
    }
    return ret;
  }

  public void setupMOS()
  {
    try
    {
      TFAWallet.cmdLine = true;
      TFAWallet wallet = new TFAWallet(this.tfaHome);
      // Credentials are written only when the wallet already exists, but the certificate import
      // below still runs.
      if(wallet.isWalletExists())
      {
        printLog("Add/Update property USER="+this.user);
        wallet.addProperty("USER", this.user);
        printLog("Add/Update property PASSWORD=*****");
        wallet.addProperty("PASSWORD", this.password);
      } 
      else
      {
        printLog("FAIL - WALLET - Wallet does not exist");
      }
    
      importCertificate();
    } catch (Exception e)
    {
      printLog("FAIL - MOSSETUP - Exception");
      e.printStackTrace();
    }
  }
  
  public void importCertificate()
  {
    String cmd = null;
    Process p = null;
    BufferedReader br = null;
    String keyStore = null;
    String keyStorePass = null;
    String tfaAgentJar = null;
    String setupProperties = null;
    String javaHomeLocation = null;
    try
    {
      // Offline mode looks for the home directory in ORA_TFA_USER_HOME, then HOME, then the
      // user.home property, treating empty values as unset.
      if(offline)
      {
        keyStore = this.tfaHome + File.separator +"tfa.jks";
        String userTFAHome = System.getenv("ORA_TFA_USER_HOME");
        if(userTFAHome == null || (userTFAHome != null && userTFAHome.length() == 0))
        {
          userTFAHome = System.getenv("HOME");
          if(userTFAHome == null || (userTFAHome != null && userTFAHome.length() == 0))
          {
            userTFAHome = System.getProperty("user.home");
          }
        }
        setupProperties = userTFAHome + File.separator + ".tfa" + File.separator + "tfa_setup.txt";
        keyStorePass = EncryptionUtil.encrypt("<KEYSTORE_PASSWORD>");
      }else
      {
        keyStore = this.tfaHome + File.separator +"client.jks";
        setupProperties = this.tfaHome + File.separator + "tfa_setup.txt";
        keyStorePass = SRUpload.getPropertyValue(this.tfaHome + File.separator + "internal" + File.separator + "ssl.properties", "clientTrustStorePass");
      }
      tfaAgentJar = this.tfaHome + File.separator + "jlib" + File.separator + "RATFA.jar";
      javaHomeLocation = getPropertyValue(setupProperties, "JAVA_HOME");
      javaHomeLocation = javaHomeLocation + File.separator + "bin" + File.separator + "java";
      String mosUrl = mosUrlPrefix();
      // Runs ImportCertIntoStore from RATFA.jar in a child JVM, using the Java found under the
      // JAVA_HOME entry of the setup file, against the same upload URL that callUrl uses.
      cmd = javaHomeLocation + " -cp " + tfaAgentJar + " oracle/rat/tfa/util/ImportCertIntoStore -url " + mosUrl + " -store " + keyStore + " -epass " + keyStorePass;
      // the key store password is kept out of the log
      String logCmd = javaHomeLocation + " -cp " + tfaAgentJar + " oracle/rat/tfa/util/ImportCertIntoStore -url " + mosUrl + " -store " + keyStore + " -epass *****";

      printLog("Certificate import command - " + logCmd);
      p = Runtime.getRuntime().exec(cmd);
      br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line = null;
      // Each stdout line of the child is logged until it exits; its exit value alone decides
      // between the success and failure messages.
      while((line = br.readLine()) != null)
      {
        printLog("ImportCertIntoStore status - " + line, 1);
      }
      int exitVal = p.waitFor();
      if(exitVal == 0)
      {
        printLog("SUCCESS - CERTIMPORT - Successfully imported certificate", 1, true);
      } else
      {
        printLog("FAIL - CERTIMPORT - Failed to import certificate", 1, true);
      }
    } catch (Exception e)
    {
      printLog("FAIL - CERTIMPORT - Exception while importing certificate", 1, true);
      e.printStackTrace();
    }
  }//importCertificate

  /**
   * The upload URL prefix: mos.url in the config.properties of tfaHome when it is set there,
   * otherwise MOSURL_PREFIX.
   */
  private String mosUrlPrefix()
  {
    String url = null;
    if(this.tfaHome != null)
    {
      url = getPropertyValue(this.tfaHome + File.separator + "internal" + File.separator + "config.properties", "mos.url");
    }
    return (url == null) ? MOSURL_PREFIX : url;
  }

  /**
   * Returns null when the file can't be read or the key is absent; only the unreadable-file case
   * prints a message.
   */
  public static String getPropertyValue(String fileName, String propName)
  {
    String value = null;
    Properties prop = new Properties();
    try
    {
      FileInputStream in = new FileInputStream(fileName);
      prop.load(in);
      value = prop.getProperty(propName);
      in.close();
    } catch (Exception e)
    {
      System.out.println("Failed to get vlaue for " + propName);
    }
    return value;
  }


  private static String getPassword(String msg)
  {
    String password="";
    System.out.print(msg);
    // While readLine blocks, the eraser thread keeps printing backspace-space to blank out echoed
    // characters; it is halted afterwards and a final backspace is printed.
    ConsoleEraser consoleEraser = new ConsoleEraser();
    try
    {
      consoleEraser.start();
      // If no console is attached, System.console() is null, and the resulting exception ends the
      // process with status 1.
      password = System.console().readLine();
    }catch(Exception e)
    {
      System.out.println("Error trying to read your password!");
      System.exit(1);
    }
    consoleEraser.halt();
    System.out.print("\b");
    return password;
  }

  private static String promptForUserInput(String msg)
  {
    String input="";
    System.out.print(msg);
    try
    {
      // Needs an attached console, like getPassword; otherwise the process exits with status 1.
      input = System.console().readLine();
    }catch(Exception e)
    {
      System.out.println("Error while trying to read user input!");
      e.printStackTrace();
      System.exit(1);
    }
    return input;
  }

  /**
   * This class attempts to erase characters echoed to the console.
   */
  private static class ConsoleEraser extends Thread 
  {
    /**
     * volatile so that the write made by halt on another thread is seen by the loop in run.
     */
    private volatile boolean running = true;
    public void run() 
    {
      while (running) 
      {
        System.out.print("\b ");
      }
    }//run
    public synchronized void halt() 
    { 
      running = false; 
    }
  }
  
}//End Class
