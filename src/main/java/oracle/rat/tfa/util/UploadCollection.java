/*
 * Uploads one file with an HTTP PUT to a URL by running curl as a child process on its own thread.
 * The file path and URL come from the constructor or setters and must be set before start(), since
 * run reads them at the beginning. run checks both, logs the attempt, and reads an optional proxy
 * from the TFA configuration. It then streams curl's output into the trace log and records curl's
 * exit code.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import oracle.rat.tfa.CommandLine;

public class UploadCollection extends Thread {
       // File which needs to be uploaded
       private String collectionName;
       // Upload URL
       private String urlAddress;
       
       public UploadCollection(String collectionName, String urlAddress){
              this.collectionName = collectionName;
              this.urlAddress     = urlAddress;
       }
       
       public void setCollectionName(String collectionName ){
              this.collectionName = collectionName;
       }
       
       public String getCollectionName(){
              return this.collectionName;
       }
       
       public void setUrlAddress(String urlAddress ){
              this.urlAddress = urlAddress;
       }
       
       public String getUrlAddress(){
              return this.urlAddress;
       }
       
       @Override
       public void run (){
              
 
              // Names the thread so traces and thread dumps can identify the upload.
              setName("UploadCollection");
        File uploadFile = new File(getCollectionName());       
        if(!uploadFile.exists()) {
               Output.printTrace("Upload File " + uploadFile.getAbsolutePath() + " not exits. Upload Failed", 1);
               return;
        }

              // Make sure URL address is set before the call for the upload
        if(getUrlAddress() ==  null ) {
               Output.printTrace("Upload URL Address is not set. Upload Failed", 1);
               return;
        }
              
        LogFile.writeLog("Started Uploading : " + uploadFile.getName());
        LogFile.writeLog("File : " + getCollectionName());          
        LogFile.writeLog("URL : " + getUrlAddress());
              
        // This is a fixed absolute path, so PATH is not consulted, and a missing binary makes
        // pb.start throw into the catch below.
        String curlloc = File.separator + "usr" + File.separator + "bin" + File.separator  + "curl";
        Output.printTrace("CURL Binary : " + curlloc, 3);

        String curlCmd = curlloc + " -v -X PUT -T " + getCollectionName() + " -i \"" + getUrlAddress() + "\"";
        Output.printTrace("Curl Command : " + curlCmd, 3);
              
        // Read the proxy details from the TFA configuration
        String proxyDetails = CommandLine.getConfigValue(Properties.tfaHome, "oss.proxy");
        String httpsProxy = null;
        // A stored value of the literal string "null" counts as no proxy. The configuration
        // encodes colons as a token, so "proxy.COLON.8080" becomes "proxy:8080".
        if(proxyDetails != null && !proxyDetails.equals("null")){
               proxyDetails = proxyDetails.replaceAll(".COLON." , ":");        
               // Set the https_proxy environment before running the upload command
               curlCmd = "export https_proxy=\"" + proxyDetails + "\"; " + curlCmd ;
               httpsProxy = proxyDetails;
        }
        Output.printTrace("Upload Command : " + curlCmd, 3);

        Process p ;
        BufferedReader rdin = null;
        BufferedReader rdErr = null;
        try {                
               // Clear the SSL trust store settings
               System.clearProperty("javax.net.ssl.trustStore");
               System.clearProperty("javax.net.ssl.trustStorePassword"); 

               // Run curl directly with separate arguments so file name and URL are not parsed by a shell
               ProcessBuilder pb = new ProcessBuilder(curlloc, "-v", "-X", "PUT", "-T", getCollectionName(), "-i", getUrlAddress());
               pb.redirectErrorStream(true);
               if (httpsProxy != null) {
                      // The child gets a copy of this JVM's environment plus https_proxy, which
                      // curl reads for HTTPS URLs.
                      pb.environment().put("https_proxy", httpsProxy);
               }
               p = pb.start();
               rdin = new BufferedReader(new InputStreamReader(p.getInputStream()));
               String line = null;
               // Standard error is merged into standard output, so a single read drains both.
               while ((line = rdin.readLine()) != null) {
                      Output.printTrace("Upload [" + uploadFile.getName() + "] : " + line, 3);
               }

               rdErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
               while ((line = rdErr.readLine()) != null) {                  
                      Output.printTrace("Upload [" + uploadFile.getName() + "] : " + line, 3);
               }
               // Waiting only after the output is drained keeps curl from blocking on a full pipe.
               // The value is curl's own exit status, and the HTTP response status appears only in
               // the traced output because -i includes the response headers.
               int exitcode =  p.waitFor();
               LogFile.writeLog("Upload Status [" + uploadFile.getName() + "] : " + exitcode);
        } catch (Exception e) {
               // Failures are only printed, and no upload status line is written to the log in
               // that case.
               e.printStackTrace();
        } finally {
              try {if (rdin != null) rdin.close();} catch (IOException ex) {}
              try {if (rdErr != null) rdErr.close();} catch (IOException ex) {}
        }

       }  //end of the run 
}  //end of the class
