/*
 * Sends one-line text messages to TFA peers over SSL sockets. broadcastMessage walks every TFAHost
 * entity in the local store and writes the message to each host on Global.getSocketPort(). It
 * skips the local host unless sendSelf is set, and when sendToNode is set it skips every other
 * host. When ack is true it reads replies up to "DONE" before closing each socket. getDataFromNode
 * makes a single request to one node and returns the last reply line before "DONE".
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class BroadcastMessage {
  private String message;
  /**
   * When true, each send waits for the peer's "DONE" line (or end of stream) before closing; the
   * reply content is ignored.
   */
  public boolean ack = false;
  private String sendToNode = null;
  private String clusterType = null;
  public boolean sendSelf = false;

  public BroadcastMessage() {}

  public BroadcastMessage(String message) {
    // Defaults ack to false, so senders write and close without reading any reply.
    this(message, false);
  }

  public BroadcastMessage(String message, boolean ack) {
    this.message = message;
    this.ack = ack;
  }

  /**
   * Restricts broadcast to one host, compared case-insensitively with each stored host name after
   * trimming.
   */
  public void setSendToNode(String host) {
    sendToNode = host;
  }

  public void broadcast() {
    broadcastMessage();
  }

  public void broadcastMessage() {
    PrintWriter out = null;
    String line = null;
    SSLSocket clientSocket = null;
    String skey = null;
    String currentHostName = new Host().getHostname().trim();
    EntityCursor<TFAHost> entityCursor = null;
    CursorConfig config = new CursorConfig();
    // Read-uncommitted lets the scan read records from uncommitted transactions without taking
    // read locks.
    config.setReadUncommitted(true);
    try {
      entityCursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
      for (Iterator<TFAHost> it = entityCursor.iterator(); it.hasNext();) {
        TFAHost tfaHost = it.next();
        skey = tfaHost.getHostname().trim();

        // Send to self : is required when shell mode is called inside slave nodes.
        if ((skey.equalsIgnoreCase(currentHostName) && !sendSelf) || (null != sendToNode && !sendToNode.equalsIgnoreCase(skey))) {
          continue;
        }

        Output.printTrace("Broadcasting Message to - " + skey, 3);
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;

        // Each host gets its own try block, so a failure on one host is logged and the loop moves
        // on to the next.
        try {
        clientSocket = SocketManager.getSecureSocketConnection(skey, Global.getSocketPort(), trustStore, trustStorePassword);
        if (null == clientSocket) {
          Output.printTrace("Failed to broadcase msg " + this.message + " to " + skey, 3);
        } else {
          // socket connection succeeded, write the message
          out = new PrintWriter(clientSocket.getOutputStream(), true);
          out.println(this.message);
          if (this.ack) {
            BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            line = null;
            while ((line = in.readLine()) != null) {
              if (line.equals("DONE")) {
                break;
              }
            }
          }
          // close the socket ourselves
          if (!clientSocket.isClosed()) {
            clientSocket.close();
          }

        }
        } catch (UnknownHostException e) {
          Output.printTrace("Broadcast Message: Found unknown host exception - " + skey, 1);
        } catch (Exception e) {
          Output.printTrace("Broadcast Message: Found exception while sending msg to " + skey, 1);
          e.printStackTrace();
        }
      }

    } catch (Exception e) {
      Output.printTrace("Broadcast Message: Found exception while sending msg to " + skey, 1);
      e.printStackTrace();
    } finally {
      // out refers only to the writer of the last host reached; earlier sockets were closed inside
      // the loop.
      if (null != out) {
        out.close();
      }
      if (null != entityCursor) {
        entityCursor.close();
      }
    }

  }

  /**
   * Returns null when the connection fails, the peer sends only "DONE", or an exception occurs.
   * Example: replies "x", "y", "DONE" give "y".
   */
  public static String getDataFromNode(String inode, String msg) {
    String data = null;
    String line = null;
    SSLSocket clientSocket = null;
    PrintWriter out = null;
    BufferedReader in = null;
    new Host().getHostname().trim();

    Output.printTrace("Broadcasting Message to - " + inode, 3);
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    try {
      clientSocket = SocketManager.getSecureSocketConnection(inode, Global.getSocketPort(), trustStore, trustStorePassword);
      if (null == clientSocket) {
        Output.printTrace("Failed to broadcase msg " + msg + " to " + inode, 3);
      } else {
        // socket connection succeeded, write the message
        out = new PrintWriter(clientSocket.getOutputStream(), true);
        out.println(msg);
        in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
        line = null;
        while ((line = in.readLine()) != null) {
          if (line.equals("DONE")) {
            break;
          }
          data = line;
        }

        // close the socket ourselves
        if (!clientSocket.isClosed()) {
          clientSocket.close();
        }
      }
    } catch (Exception e) {
      Output.printTrace("Exception while getting data from remote node - " + inode, 1);
      e.printStackTrace();
    } finally {
      if (null != out) {
        out.close();
      }
    }

    return data;
  }
}
