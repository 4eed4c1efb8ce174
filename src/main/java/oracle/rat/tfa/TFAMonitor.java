/*
 * Checks every 30 seconds that the local command listener answers a checkTFAMain request over a
 * secure socket, and after more than three consecutive failed checks touches a .initRestartTFA
 * file in the internal directory under tfaHome. run() holds the failure counter and
 * isCAListening() performs one probe and returns its result. stopThread() clears a volatile flag
 * that run() reads once per pass.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

import org.apache.commons.io.FileUtils;

/**
 * Thread to check if ConnectionAcceptor is listening to commands. 
 */
public class TFAMonitor extends Thread {
    
    private volatile boolean keeprunning = true;
    
    public TFAMonitor() {
        
    }
    
    public void stopThread() {
        keeprunning = false;
    }
    
    
    public void run() {
        
        Thread.currentThread().setName("TFAMonitor");
        
        String initfile = null;
        int failCount = 0;
        
        while(keeprunning) {
            try {
                Thread.sleep(30*1000);
                if(!isCAListening()) {
                    failCount++;
                } else {
                    failCount = 0;
                }
                
                // A success resets the counter, so only consecutive failures count; the fourth
                // failure in a row, about two minutes, first touches the file, and it is touched
                // again on each further failed check.
                if(failCount > 3) {
                    initfile = Properties.tfaHome + File.separator + "internal"+ File.separator + ".initRestartTFA";
                    Output.printTrace("ConnectionAcceptor is not listening for commands", 1);
                    Output.print("ConnectionAcceptor is not listening for commands");
                    FileUtils.touch(new File(initfile));
                }
            }catch(InterruptedException ie) {
                Output.printTrace("InterruptedException in TFAMonitor", 1);
                keeprunning = false;
            } catch (IOException e) {
            	 Output.print("I/O Exception in TFAMonitor: " + e.getMessage());
            } catch(Exception e) {
            	Output.print("Exception in TFAMonitor: " + e.getMessage());
            }
        }
    }
    
    public boolean isCAListening() {
        String host = null;
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;
        SSLSocket ssl_sock = null;
        BufferedReader in = null;
        boolean caListening = false;
        
        // With publicIp set the probe goes to this host's name, otherwise to the loopback address.
        if (Properties.publicIp) {
            host = new Host().getHostname().trim();
        } else {
            host = "127.0.0.1";
        }
        
        try {
            String masternode = host.trim();
            String server_msg = host + ":" + "checkTFAMain";
            String server_response;
            
            ssl_sock = SocketManager.getSecureSocketConnection(masternode, Global.getSocketPort(), trustStore, trustStorePassword);
            
            // When no secure socket can be made, a plain socket on the same port separates the
            // cases: if that also fails, true is returned; if it connects, the listener is
            // reported as not answering.
            if (ssl_sock == null)
            {
                Socket inSocket = null;
                try {
                    inSocket = new Socket(masternode, Global.getSocketPort());
                    if (!inSocket.isClosed())
                        inSocket.close();
                } catch (Exception ex) {
                    inSocket = null;
                }
                if (null == inSocket) {
                    // No plain socket either: an interface problem, not a stopped listener
                    Output.printTrace("Not able to create normal socket. Check interface", 1);
                    return true;

                }
                Output.printTrace("Not able to create SSL socket", 1);
                return caListening;
            }
            
            PrintWriter out = new PrintWriter(ssl_sock.getOutputStream(), true);
            out.println(server_msg);
            
            in = new BufferedReader(new InputStreamReader(ssl_sock.getInputStream()));
            // Reads until the server closes the stream; any line exactly equal to CheckOK makes
            // the result true, other lines are only traced.
            while ((server_response = in.readLine()) != null) {
                Output.printTrace("Server response - " + server_response, 3);
                if(server_response.equals("CheckOK"))
                    caListening = true;
            }
            
            out.close();
            in.close();
            in = null;
            if (!ssl_sock.isClosed())
                ssl_sock.close();
            
        } catch(UnknownHostException e) {
            Output.printTrace("Unknown host - " + host, 1);
            return caListening;
        } catch(Exception e) {
            Output.printTrace("Exception Occurred", 1);
        } finally {
			try {
				if(null != in)
					in.close();
        } catch (IOException ex) {
        	Output.print("TFAMonitor : Exception in isCAListening while closing resources: " + ex.getMessage());
				}
		}
        return caListening;
    }
}
