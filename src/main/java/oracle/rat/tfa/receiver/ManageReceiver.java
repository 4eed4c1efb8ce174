/*
 * Controls a remote receiver over TLS and starts or stops the local message consumer. Each
 * instance method opens a secure socket to host on Global.getSocketPort() using the truststore
 * from Properties. It then sends one line of the form "<local hostname>:<command>:<arguments>" and
 * returns a status string. createTopic waits for a DONE reply, while startReceiver and
 * stopReceiver only check that the line was written. The static startConsumer and stopConsumer act
 * in this process on Consumer and MessageConsumer.
 */
package oracle.rat.tfa.receiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class ManageReceiver {
    private String host;
    private String  server;
    private int port;
    private String topicId;

    public ManageReceiver() {
       
    }

    public ManageReceiver(String host,String server,int port,String topicId) {
       // trim requires non-null arguments; a null argument raises NullPointerException.
       this.host = host.trim();
       this.server = server.trim();
       this.port = port;
       this.topicId = topicId.trim();
    }
    
    public ManageReceiver(String host,String topicId) {
        // server stays null and port stays 0 here, so startReceiver would send
        // "server=null~port=0".
        this.host = host.trim();
        this.topicId = topicId.trim();
     }
    
    public String createTopic(){
      String status = "FAILED TO CREATE TOPIC";
      // The local host name becomes the first field of the request line, identifying the sender.
      String uid = new Host().getHostname();
      //Input from client
      SSLSocket socket = null;
      BufferedReader input = null;
      PrintWriter output = null;
      InputStreamReader isr = null;
              
      try {         
           // getInstance is called before the static trustStore fields are read.
           Properties.getInstance();
           String trustStore = Properties.trustStore;
           Properties.getInstance();
           String trustStorePassword=Properties.trustStorePassword;
           Output.printTrace("Making a socket connection to receiver : " +
              this.host, 3);
           socket =
                  SocketManager.getSecureSocketConnection(this.host,Global.getSocketPort(), trustStore,
                                                      trustStorePassword);
           // A null socket means the connection failed, and the caller gets the host in the
           // failure text.
           if (socket == null) {
             status = "FAILED TO CONNECT " + this.host + "SECURELY";
             return status;
            }
           // Autoflush makes println send the request immediately.
           output = new PrintWriter(socket.getOutputStream(), true);
           isr = new InputStreamReader(socket.getInputStream());
           input = new BufferedReader(isr);
           
           // Example: sender "nodeA" and topic "t1" give "nodeA:createtopic:t1".
           String inMessage = uid + ":createtopic:" + this.topicId;
           output.println(inMessage);
            String fromServer;
            // Reads until a DONE line arrives or the peer closes the stream; other lines are only
            // traced. If the stream ends without DONE, the status stays FAILED. No read timeout is
            // set here.
            while ((fromServer = input.readLine()) != null) {
                if (fromServer.equals("DONE")) {
                    status = "SUCCESS";
                    break;
                }
                Output.printTrace("fromServer=" +
                                   fromServer, 1);
            }
          
   	 } catch (Exception ex) {
   	    Output.printTrace("Couldn't create topic " + this.topicId + " in receiver " + this.host, 1);
   	    ex.printStackTrace();
   	 } finally {
   	    // Runs on the early return as well as on success or failure.
   	    SocketManager.closeQuietly(socket);
   	 }
         return status;
    }
    
    public static void startConsumer(){
        try {
      	  //Start the consumer.
            LogFile.writeLog("startConsumer: Starting Consumer thread");
        	Output.printTrace("startConsumer: Repository="+RGlobal.kvStr.get("r.repository"), 3);
        	Consumer c = new Consumer(RGlobal.kvStr.get("r.repository"),Properties.tfaHome);
       	    // run is called directly, so this blocks the caller until MessageConsumer.getInstance
       	    // returns. The Consumer's base directory is the repository path itself.
       	    c.run();
           LogFile.writeLog("Started consumer thread");
       } catch (Exception e) {
           Output.printTrace("Failed to start consumer", 1);
           // Failures are printed and swallowed; for example, a missing r.repository value makes
           // the Consumer constructor throw.
           e.printStackTrace(System.out);
       }
    }
       
    
    
 public static void stopConsumer(){
     try {
    	   LogFile.writeLog("stopConsumer: Stopping Consumer thread");
         // A null result is treated as an already stopped consumer.
         MessageConsumer msgConsumer=MessageConsumer.get_Instance();
            if(msgConsumer==null)
         	   Output.printTrace("Message Consumer is already down", 1);
             else
         	   msgConsumer.stopReceiver();
           LogFile.writeLog("Stopped message consumer thread");
       } catch (Exception e) {
           Output.printTrace("Failed to stop consumer", 1);
           e.printStackTrace(System.out);
       }
    }
    
      /**
       * The peer's reply is never read; the returned status reports whether the request line
       * was sent.
       */
      public String startReceiver()  {
        String status = "FAILED TO START RECEIVER ON TOPIC";
        //Local variables
        String uid = new Host().getHostname();
        //Input from client
        SSLSocket socket = null;
        BufferedReader input = null;
        PrintWriter output = null;
        InputStreamReader isr = null;
                
        try {         
             Properties.getInstance();
             String trustStore = Properties.trustStore;
             Properties.getInstance();
             String trustStorePassword=Properties.trustStorePassword;
             Output.printTrace("Making a socket connection to receiver : " +
                this.host, 3);
             socket =
                    SocketManager.getSecureSocketConnection(this.host,Global.getSocketPort(), trustStore,
                                                        trustStorePassword);
             if (socket == null) {
               status = "FAILED TO CONNECT " + this.host + "SECURELY";
               return status;
              }
             output = new PrintWriter(socket.getOutputStream(), true);
             isr = new InputStreamReader(socket.getInputStream());
             input = new BufferedReader(isr);
             
             // Example: "nodeA:startreceiver:recv1~server=srv1~port=9000"; fields after the host
             // are separated by "~".
             String inMessage = uid + ":startreceiver:" + this.host +"~server="+ this.server + "~port="+ this.port;
             output.println(inMessage);
             // PrintWriter hides IOExceptions, so checkError, which flushes and reports any write
             // failure, is the only success signal.
             if (!output.checkError()) status = "SUCCESS";
              
             // The finally block closes the socket again on every path, including exceptions
             // raised before this line.
             if (!socket.isClosed())
                socket.close();
             
                        
   	 } catch (Exception ex) {
   	    Output.printTrace("Couldn't start receiver on topic " + this.topicId + " in receiver " + this.host, 1);
   	    ex.printStackTrace();
   	 } finally {
   	    SocketManager.closeQuietly(socket);
   	 }
         
     return status;
 }
      
      /**
       * As with startReceiver, this writes one line and closes the socket, returning SUCCESS once
       * the line is sent and the failure text otherwise.
       */
      public String stopReceiver(){
          String status = "FAILED TO STOP RECEIVER";
          String uid = new Host().getHostname();
          //Input from client
          SSLSocket socket = null;
          BufferedReader input = null;
          PrintWriter output = null;
          InputStreamReader isr = null;
                  
          try {         
               Properties.getInstance();
               String trustStore = Properties.trustStore;
               Properties.getInstance();
               String trustStorePassword=Properties.trustStorePassword;
               Output.printTrace("Making a socket connection to receiver : " +
                  this.host, 3);
               socket =
                      SocketManager.getSecureSocketConnection(this.host,Global.getSocketPort(), trustStore,
                                                          trustStorePassword);
               if (socket == null) {
                 status = "FAILED TO CONNECT " + this.host + "SECURELY";
                 return status;
                }
               output = new PrintWriter(socket.getOutputStream(), true);
               isr = new InputStreamReader(socket.getInputStream());
               input = new BufferedReader(isr);
               
               // Example: "nodeA:stopreceiver:recv1"; unlike startReceiver, no server or port is
               // sent.
               String inMessage = uid + ":stopreceiver:" + this.host;
               output.println(inMessage);
               if (!output.checkError()) status = "SUCCESS";
               //Close the socket.
               if (!socket.isClosed())
                  socket.close();
               
                          
     	 } catch (Exception ex) {
     	    Output.printTrace("Couldn't stop receiver on topic " + this.topicId + " in receiver " + this.host, 1);
     	    ex.printStackTrace();
     	 } finally {
     	    SocketManager.closeQuietly(socket);
     	 }
           
       return status;
   }
    
}
