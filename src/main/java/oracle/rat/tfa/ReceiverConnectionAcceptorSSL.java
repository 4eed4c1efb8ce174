/*
 * Runs the receiver's TLS listener. The constructor opens a metadata indexer and searcher on one
 * per-host index directory. run() sets the home path, calls createSocket() to settle a port and
 * build a configured server socket, then loops on accept and hands each client, with the shared
 * indexer, searcher and home path, to a new ReceiverMessageHandler thread. createSocket() takes
 * the port from rport.txt or usableports_receiver.txt, writes it back, publishes it, then loads
 * the keystore and narrows protocols and cipher suites. terminate() clears the loop flag and
 * closes the socket, and run's finally closes the indexer.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.MetadataIndexer;
import oracle.rat.tfa.receiver.MetadataSearcher;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.SearchJsonReceiver;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class ReceiverConnectionAcceptorSSL implements Runnable {

  /**
   * Volatile so that a terminate() call from another thread is seen by the accept loop in run().
   */
  private volatile boolean        listening = true;
  private static int              port;
  private static SearchJsonReceiver sjr      = null;
  private static MetadataIndexer  mi         = null;
  private static MetadataSearcher ms         = null;
  private static SSLServerSocket  serverSocket;
  /**
   * Must be set before createSocket() runs, because every port file path there is built from it.
   */
  private static String           tfaHome = null;
    
  public ReceiverConnectionAcceptorSSL() {
      
      // Builds the index path, e.g. repository "/r" and hostname "h" give
      // /r/receiver/h/index/metadataindex; trim() drops stray whitespace from both parts.
      String repository = RGlobal.kvStr.get("r.repository");
      Host host = new Host();
      String hostname = host.getHostname().trim();
      String metadataIndexLoc = repository.trim() + File.separator + "receiver" + 
                                File.separator + hostname + File.separator + "index" + File.separator + "metadataindex";
      
      // The fields are static, so the objects from the most recently constructed instance are the
      // ones run() passes to every handler.
      mi = new MetadataIndexer(metadataIndexLoc);
      ms = new MetadataSearcher(metadataIndexLoc);

    }
    
  /**
   * Returns the configured socket or throws IOException when no positive port is found; any
   * failure during TLS setup exits the JVM instead of returning.
   */
  public static SSLServerSocket createSocket() throws IOException
  {
    // Initialise
    SSLServerSocket soc = null;
	
	  /*
	   * Determine a TCP/IP port to run on.
	   * Find out if r.port was specified. otherwise :
	   * 1. First find out tfa_home directory.
	   * 2. From internal folder check if it has port file rport.txt. We will use it.
	   * 3. if not above then take the first port listed in usableports_receiver.txt
	   * 4. Write the port into rport.txt and use it.
	   */
    if (null == RGlobal.kvStr.get("r.port") || RGlobal.kvStr.get("r.port").equals("0") ) {
    	              // Only the first line of either file is read; a non-numeric line prints a
    	              // stack trace and leaves port at its previous value.
    	              BufferedReader br = null;
                      try {
  	                    String linestr;
  	                    String fPortName = tfaHome + File.separator + "receiver" + File.separator + "internal" + File.separator + "rport.txt";
  	                    File f = new File(fPortName);
    	                // rport.txt is preferred, so a restart reuses the port that was written
    	                // there last time.
    	                if(f.exists()) {
    	                  br = new BufferedReader(new FileReader(f));
                          linestr = br.readLine();
                          try{ 
                        	port = Integer.parseInt(linestr);	
                          } catch (NumberFormatException e) {
    		                e.printStackTrace();
                          }
  		                
                        } else {
                          // On an empty file readLine() returns null, and parseInt(null) throws
                          // NumberFormatException, which is caught just below.
                          fPortName = tfaHome + File.separator + "receiver" + File.separator + "internal" + File.separator + "usableports_receiver.txt";
                          f = new File(fPortName);
     	                  br = new BufferedReader(new FileReader(f));
                          linestr = br.readLine();
                          try{ 
                        	port = Integer.parseInt(linestr);	
                          } catch (NumberFormatException e) {
    		                e.printStackTrace();
                          }
    
                      }
                      } catch (IOException e) {
                    	  // A missing file lands here as FileNotFoundException; port keeps its
                    	  // prior value, and the next check decides whether that is usable.
                    	  e.printStackTrace();
                      } finally {
                    	  try {
                    		if (br != null)br.close();
                    	  } catch (IOException ex) {
                    	  }
                      }
     }
     // Zero or a negative number read from a file is treated the same as no port at all.
     if (port <= 0) {
        Output.print("Could not find a free port to run TFA");
        throw new IOException("No free port found.");
    } else {
			String fPortName = tfaHome + File.separator + "receiver" + File.separator + "internal" + File.separator + "rport.txt";
			File f = new File(fPortName);
			// Create the file first:
			FileWriter fw =null;
			try {
			  // A new file first loses read and write for everyone, then gets them back for the
			  // owner only.
			  if (!f.exists()) {
				   f.createNewFile();                    // creates a new empty file
				   f.setReadable(false, false);               
				   f.setReadable(true);                   
				   f.setWritable(false, false);              
				   f.setWritable(true);                   
			   }
			  // The file is overwritten with just the decimal port each time, so rport.txt always
			  // holds the port in use.
			  fw = new FileWriter(f.getAbsoluteFile());
			  BufferedWriter bw = new BufferedWriter(fw);
			  bw.write(Integer.toString(port));
			  // Closing the BufferedWriter flushes the text and closes fw; the close in finally
			  // then covers the case where write threw.
			  bw.close();
            } catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fw != null) fw.close();
				} catch (IOException ex) {
				}
			}
             // Published so collector setup and other code read the same port that the socket
             // binds to.
             RGlobal.receiverPortForCollectors = port;
             Global.setSocketPort(port);

             ConfigManager.set("r.port", Integer.toString(port), "INTEGER");
             LogFile.writeLog("updated r.port: " + RGlobal.kvInt.get("r.port"));
	  } // successfully got a port
	  LogFile.writeLog("Receiver Connection Acceptor waiting...");
      System.out.println("Receiver Connection Acceptor waiting...");
	  try {
                String ksName = Properties.receiverKeyStore;
                Output.printTrace("ksName: " + ksName, 3);
                // The same password opens the keystore and unlocks its keys in kmf.init below.
                char ksPass[] = Properties.receiverKeyStorePassword.toCharArray();
                // Also set as system properties so default SSL factories elsewhere in the JVM use
                // the same keystore.
                System.setProperty("javax.net.ssl.keyStore", ksName);
                System.setProperty("javax.net.ssl.keyStorePassword", Properties.receiverKeyStorePassword);
                Output.printTrace("Receiver Connection Acceptor Thread started", 3);
                Output.printTrace("Setting port in ReceiverConnectionAcceptorSSL: " + port, 3);
                KeyStore ks = KeyStore.getInstance("JKS");
                try (FileInputStream ksIn = new FileInputStream(ksName)) {
                  ks.load(ksIn, ksPass);
                }
                
                String osName = Properties.platform;
                Output.printTrace("OS Name : " + osName, 3);
              
                // Null means the platform has no key manager; the thrown Exception reaches the
                // generic catch, which exits.
                KeyManagerFactory kmf = SocketManager.getSystemSpecificKeyManager();
                
                if (kmf == null) {
                	Output.print("Platform " + osName + " is not supported.");
                	Output.printTrace("ReceiverConnectionAcceptorSSL: Platform " + osName + " is not supported.", 1);
                  	throw new Exception("Platform " + osName + " is not supported.");       	                  	
                }
                else {
                	kmf.init(ks, ksPass);
                }

                SSLContext sc = SSLContext.getInstance("TLS");
                // Null trust managers and random source select the provider defaults; with client
                // auth off, only the server presents a certificate.
                sc.init(kmf.getKeyManagers(), null, null);
                
				soc = (SSLServerSocket) sc.getServerSocketFactory().createServerSocket(port);
				// The 5 second timeout makes accept() return regularly so run() can recheck the
				// listening and interrupt flags.
				soc.setSoTimeout(5000);
				soc.setNeedClientAuth(false);
				
				// Protocols to be disabled
				String[] supp = soc.getEnabledProtocols();
				// Keeps enabled protocols not in the restricted list, e.g. TLSv1, TLSv1.2, TLSv1.3
				// with TLSv1 restricted leaves TLSv1.2 and TLSv1.3; HashSet order is unspecified.
				Set<String> out = new HashSet<String>();
				for (String s1 : supp) {
					if (!Global.restrictedProtocols.contains(s1)) {
						out.add(s1);
					}
				}
				Output.print("EnabledProtocol: " + out);
				soc.setEnabledProtocols(out.toArray(new String[0]));
				
				// After disabling add the remaining ones to availableProtocols.
				Global.availableProtocols = new ArrayList<>(out);
												
                Output.printTrace("ReceiverConnAcceptor InetAddress: " + soc.getInetAddress(), 3);
                Output.printTrace("ReceiverConnAcceptor LocalPort: " + soc.getLocalPort(), 3);
                String[] cipherSuiteValues = soc.getSupportedCipherSuites();
                Output.printTrace("supported cipher suites :", 3);
                boolean isCipherSuiteSupported = false;
                // Every supported suite is traced; the flag is set only on an exact string match
                // with the configured suite.
                for (String supportedCipherSuite : cipherSuiteValues)
                {
                    Output.printTrace(supportedCipherSuite, 3);
                    if (supportedCipherSuite.equals(Properties.cipherSuite))
                    {
                        Output.print(Properties.cipherSuite + " is supported Cipher Suite");
                        isCipherSuiteSupported = true;
                    }
                }
                Properties.setKeystoresUpdated(true);
           
				// Exactly one suite is enabled: the configured one if supported, otherwise the
				// default; if the default is unsupported, setEnabledCipherSuites throws and the
				// generic catch exits.
				String[] cipherSuite= new String[1];
                if (isCipherSuiteSupported)
                {
                	cipherSuite[0] = Properties.cipherSuite;
                }
                else
                {
                	cipherSuite[0] = Properties.defaultCipherSuite;
                }
                soc.setEnabledCipherSuites(cipherSuite);
               
                
                // Re-read so the log shows what the socket actually accepted, not what was
                // requested.
                cipherSuiteValues = soc.getEnabledCipherSuites();
                for (String supportedCipherSuite : cipherSuiteValues)
                {
                   Output.print("Cipher Suite Enabled : "+supportedCipherSuite);
                }
       
	  } catch (IOException ex) {
		 ex.printStackTrace();
		 Output.printTrace("Could not listen on port: " + port, 1);
		 // Exiting here means the return below is reached only with a fully configured socket.
		 System.exit(-1);
	  } catch (Exception ex) {
		 ex.printStackTrace();
		 System.exit(-1);
	  }
	      Output.printTrace("serverSocket: " + soc.toString(), 3);
	      return soc;
  }

  public void run() {
	  try {
		  SSLSocket clientSocket = null;
		  // Assigned before createSocket(), which builds its file paths from this field.
		  tfaHome = Properties.tfaHome; 
		   
		    serverSocket = createSocket();
		    LogFile.writeLog("SSLSocket listening on port: " + serverSocket.getLocalPort());

			while (listening) {
				try {
                            // Blocks at most 5 seconds because of the socket timeout; a timeout is
                            // ignored and the loop goes round again.
                            clientSocket = (SSLSocket)serverSocket.accept();
					if (clientSocket != null) {
						(new Thread(new ReceiverMessageHandler(clientSocket, sjr, mi, ms, tfaHome))).start();
					}
				} catch (SocketTimeoutException ste) {
					// Ignore it	
				} catch(Exception e) {
					// After terminate() closes the socket, accept() fails here; the loop then sees
					// listening is false and ends.
					Output.printTrace("ReceiverConnectionAcceptorSSL: Exception - 1", 1);
					e.printStackTrace();

				}
				// Checked after every accept return, so an interrupt is acted on within about one
				// timeout period.
				if(Thread.currentThread().isInterrupted()) {
					Output.printTrace("ReceiverConnectionAcceptorSSL is Interrupted", 2);
					listening = false;
				}
			}
			Output.printTrace("Received Message to shutdown through Interrupt", 2);
			
			// terminate() may already have closed the socket, so it is closed here only if it is
			// still open.
			if(!serverSocket.isClosed()) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					Output.printTrace("ReceiverConnectionAcceptorSSL: Exception - 2", 1);
				}
			}
	  } catch (IOException e) {	
		  Output.printTrace("ReceiverConnectionAcceptorSSL: IOException", 1);
		  e.printStackTrace();		
	  } catch (Exception e) {
		  Output.printTrace("ReceiverConnectionAcceptorSSL: Exception - 3", 1);
		  e.printStackTrace();
	  }
          finally {
              // Runs on every exit from run(), including when createSocket() threw, so the index
              // is always closed once listening stops.
              mi.close();
              ms = null;
			  Output.printTrace("ReceiverConnectionAcceptorSSL: not listening", 3);
	  }	 
  }
 
	/**
	 * Closing the socket here makes a blocked accept() fail at once instead of waiting out the 5
	 * second timeout.
	 */
	public void terminate() {
		Output.printTrace("ReceiverConnectionAcceptorSSL:stopping server", 3);
		listening = false;
		if (serverSocket != null && !serverSocket.isClosed()) {
			try {
				Output.printTrace("ReceiverConnectionAcceptorSSL:close", 1);
			    serverSocket.close();
			} catch (IOException e) {
				Output.printTrace("ReceiverConnectionAcceptorSSL: Exception - 4", 1);
			}
		}
		Output.printTrace("ReceiverConnectionAcceptorSSL:socket closed", 1);
	}
}
