package oracle.rat.tfa;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Plain listener for the nodes of the private (dom0) network, on the first free usable port other
 * than the main port (Properties.getPrivatePort). Peers find it by trying the usable ports with
 * "checkPrivateConnAcceptor". Each connection is handled by a PrivateIPMessageHandler on its own
 * thread. The listener closes once the handler has added the host (listening set to false), or
 * when the thread is interrupted.
 */
public class PrivateConnAcceptor extends Thread {

    public static volatile boolean listening = true;

    public PrivateConnAcceptor() {
        super("PrivateConnAcceptor");
    }

    public void run() {
        int port = Properties.getInstance().getPrivatePort();
        if (port == -1) {
            Output.printTrace("PrivateConnAcceptor: no free usable port", 1);
            return;
        }
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(port);
            // The accept timeout lets the loop notice listening and interrupts.
            serverSocket.setSoTimeout(5000);
            listening = true;
            LogFile.writeLog("PrivateConnAcceptor listening on port: " + port);
            while (listening && !isInterrupted()) {
                try {
                    Socket clientSocket = serverSocket.accept();
                    new Thread(new PrivateIPMessageHandler(clientSocket), "PrivateIPMessageHandler").start();
                } catch (SocketTimeoutException ste) {
                    // check listening again
                }
            }
        } catch (IOException e) {
            Output.printTrace("PrivateConnAcceptor: could not listen on port " + port + ": " + e.getMessage(), 1);
        } finally {
            try {
                if (serverSocket != null && !serverSocket.isClosed()) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                Output.printTrace("PrivateConnAcceptor: close failed: " + e.getMessage(), 1);
            }
            LogFile.writeLog("PrivateConnAcceptor stopped listening");
        }
    }
}
