package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * The words the daemons of a cluster (and the receiver side) send each other on the SSL port, where
 * the certificate stands for the node: NonRootMessageHandler hands a request here when it is none of
 * its own. Each word is answered as its sender reads the reply.
 */
public class MessageHandler {

	private Socket socket;
	private BufferedReader in;
	private PrintWriter writer;

	public MessageHandler(Socket socket, BufferedReader in, PrintWriter writer) {
		this.socket = socket;
		this.in = in;
		this.writer = writer;
	}

	/** Answers the request host:actionName:actionArgs (inputLine whole); false when it is no word of the nodes. */
	public boolean answer(String host, String actionName, String actionArgs, String inputLine) throws java.io.IOException {
		return false;
	}
}
