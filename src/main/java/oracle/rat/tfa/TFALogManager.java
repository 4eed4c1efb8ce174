/*
 * Rewrites single keys of the properties file at Properties.configPropertiesFile and sends one
 * command to every other host in the TFA host store. The two update methods load the whole file,
 * change one key and write every key back, returning true only if load and store both finish.
 * performActionsInRemoteNodes scans stored hosts, skips this host, and over a secure socket sends
 * the command and waits for one status line per host.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.nls.Oprint;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * Class to handle the Size and Count of TFA Logs
 * 
 * 
 */
public class TFALogManager {
	/**
     * Updates the max tfa log size to be kept on the system
     * Updates the config.properties file.
     * 
     * @param maxLogSize
     * @return boolean
     */
	
	public static boolean updateTFALogSize(long maxLogSize)
    {
        // Set to true only after store returns; any exception during load or write is printed and
        // false is returned.
        boolean updated = false;
        
        try {
            FileInputStream configStream = new FileInputStream(Properties.configPropertiesFile);
            java.util.Properties configProperties = new java.util.Properties();
            
            try {
                // The input stream is closed before the FileOutputStream below is opened, because
                // opening that stream truncates the same file; in the other order the load would
                // see an empty file and every other key would be lost.
                configProperties.load(configStream);
            } finally {
                configStream.close();
            }
            // Bytes are stored as whole megabytes by integer division: 52428800 becomes "50", and
            // any value from 0 up to 1048575 becomes "0".
            configProperties.setProperty("maxLogSize", maxLogSize/(1024*1024) + "");
            
            FileOutputStream configTraceOut = new FileOutputStream(Properties.configPropertiesFile);
            try {
                // All keys loaded above are written back, so only maxLogSize changes; the null
                // argument adds no caller comment to the file.
                configProperties.store(configTraceOut, null);
            } finally {
                configTraceOut.close();
            }
            
            updated = true;
        }
        catch (IOException i) {
            Output.print("MessageHandler : IOException while updating config file: " + i.getMessage());
        }
        catch (Exception e) {
            Output.print("MessageHandler : Exception while updating config file " + e.getMessage());
        }
        
        return updated;
    }
    
	
	/**
     * Updates the max tfa log count in the config file. 
     * Updates the config.properties file
     * 
     * @param maxLogCount
     * @return boolean
     ***/
	
	public static boolean updateTFALogCount(int maxLogCount)
    {
        boolean updated = false;
        
        try {
            FileInputStream configStream = new FileInputStream(Properties.configPropertiesFile);
            java.util.Properties configProperties = new java.util.Properties();
            
            try {
                configProperties.load(configStream);
            } finally {
                configStream.close();
            }
            // Same sequence as updateTFALogSize, but the count is written as given, e.g. 10
            // becomes "10", with no conversion or range check.
            configProperties.setProperty("maxLogCount", maxLogCount + "");
            
            FileOutputStream configTraceOut = new FileOutputStream(Properties.configPropertiesFile);
            try {
                configProperties.store(configTraceOut, null);
            } finally {
                configTraceOut.close();
            }
            
            updated = true;
        }
        catch (IOException i) {
            Output.print("MessageHandler : IOException while updating config file: " + i.getMessage());
        }
        catch (Exception e) {
            Output.print("MessageHandler : Exception while updating config file " + e.getMessage());
        }
        
        return updated;
    }

	/**
	 * Sends the command to every other TFA host and traces the first
	 * status reply received from each of them.
	 */
	public static void performActionsInRemoteNodes(String nodes, PrintWriter out, 
		                                       String command, String reply, 
                                                       String donereply) {
        
        TFAHost tfaHost = null;
        String remoteHost = null;
        String thisHostName;
        EntityCursor<TFAHost> tfaHosts_cur = null;
        SSLSocket serverSocket = null;
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        String serverCommand;
        String serverResponse;
        BufferedReader in = null;
        CursorConfig cc = null;
        Oprint oprint = new Oprint("en-US", "en", "UTF-8", "US");
        // This trimmed name prefixes the outgoing command and is compared case-insensitively with
        // each stored host so this node is skipped.
        thisHostName = new Host().getHostname().trim();

        
        try{

            cc = new CursorConfig();
            // Read-uncommitted lets the scan proceed without waiting on other writers' locks, so
            // host entries not yet committed may be seen.
            cc.setReadUncommitted(true);

            tfaHosts_cur = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class,TFAHost.class).entities(null,cc);
            
            // Built once and sent unchanged to every host: host "n1", command " stop " and nodes
            // "n2" give "n1:stop:n2".
            serverCommand = thisHostName + ":" + command.trim() + ":" + nodes;

            for(Iterator<TFAHost> it = tfaHosts_cur.iterator();it.hasNext();){
                tfaHost = it.next();
                remoteHost = tfaHost.getHostname();
                if(! remoteHost.equalsIgnoreCase(thisHostName)){

                    Output.printTrace("Making Socket connection to :" +remoteHost, 3);
                    // A null socket means no connection was made; that host is reported and the
                    // loop goes on to the next one.
                    serverSocket = SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(),trustStore,trustStorePassword);

                    if(serverSocket == null){
                        oprint.print("TFA11681", remoteHost);
                        continue;
                    }

                    try {
                    PrintWriter out1 = new PrintWriter(serverSocket.getOutputStream(), true);
                    out1.println(serverCommand);
                    in =  new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));
                
                    // Reading stops at the first line equal to DONE or starting with the trimmed
                    // reply or donereply; other lines are ignored, and an empty prefix matches the
                    // first line. If the peer closes first, nothing is traced.
                    while ((serverResponse = in.readLine()) != null) {
                        if(serverResponse.equals("DONE") ||
                           serverResponse.startsWith(reply.trim()) ||
                           serverResponse.startsWith(donereply.trim())) {

                                  Output.printTrace("TFALogManager: Status from " + remoteHost + " : " + serverResponse , 3);
                                  break;
                          }
                     }
                    } catch (IOException e) {
                        Output.printTrace("TFALogManager : Couldn't get I/O for the connection to Host : "+remoteHost, 1);
                    }
                                // An I/O error with a single host is traced above and that host is
                                // skipped, so later hosts are still contacted.
                                if (in != null)
                                    in.close();
                                in = null;
                                if (!serverSocket.isClosed())
                                                serverSocket.close();
                
                }
            }
        }catch (UnknownHostException e) {
            // These catches end the whole host scan; remoteHost holds the host being handled when
            // the exception was raised.
            Output.printTrace("TFALogManager : Don't know about host: "+remoteHost, 1);
            
        } catch (IOException e) {
            Output.printTrace("TFALogManager : Couldn't get I/O for the connection to Host : "+remoteHost, 1);
            Output.print("TFALogManager : IOException in performActionsInRemoteNodes");
        } finally {
            try {
                // Closing the cursor releases its database resources; a reader left open by an
                // exception in the loop is closed here too.
                tfaHosts_cur.close();
                if(null != in)
                    in.close();
            } catch (Exception ex) {
            Output.print("TFALogManager : Exception in performActionsInRemoteNodes while closing resources: " + ex.getMessage());
                }
                
        }
        
    }
	
	
}
