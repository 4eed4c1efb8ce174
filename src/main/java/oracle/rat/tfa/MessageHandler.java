package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.receiver.ManageReceiver;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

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
		if (answerReceiverWord(host, actionName, actionArgs)) {
			return true;
		}
		// The words of the nodes of one cluster (TFAHostManager, AddNodesThread, SecureTFA ...)
		if (actionName.equals("setmaster")) {
			// AddNodesThread / TFAMasterNodePollingThread broadcast "<sender>:setmaster:<master>"
			Global.master_node = actionArgs.trim();
			LogFile.writeLog("Master node set is : " + Global.master_node);
			writer.println("DONE");
		} else if (actionName.equals("updateportmapping")) {
			// Properties.updatePortMapping sends "<sender>:updateportmapping:<host>:<port>", reads to DONE
			String[] hostPort = actionArgs.split(":");
			Properties.updatePortMapping(hostPort[0].trim(), hostPort[1].trim());
			writer.println("DONE");
		} else if (actionName.equals("hostsync")) {
			// TFAHostManager.syncHosts: one "<sender>:hostsync:<host>:<port>" a line, each waits for SUCCESS
			TFAHostManager.addHostOnly(actionArgs, "blah", "blah", "/blah");
			writer.println("SUCCESS");
		} else if (actionName.equals("addhost")) {
			writer.println(TFAHostManager.addHost(actionArgs, "blah", "blah", "/blah"));
		} else if (actionName.equals("removehost")) {
			// TFAHostManager.removeFromOtherNodes sends it one way; the sender is the calling host
			writer.println(TFAHostManager.removeHost(actionArgs, host));
		} else if (actionName.equals("updatehost")) {
			writer.println(TFAHostManager.updateHost());
		} else if (actionName.equals("checkremovedhost")) {
			// The asking node reads to DONE; REMOVED tells it this node no longer lists it
			if (TFAHostManager.isRemoteNodeRemovedFromTFA(actionArgs.trim())) {
				writer.println("REMOVED");
			}
			writer.println("DONE");
		} else if (actionName.equals("storeaction")) {
			// "<sender>:storeaction:[<host>~]action_name=<name>~run_mode=<client>~action_args=<args>", one way
			Map<String, String> fields = new HashMap<String, String>();
			for (String field : actionArgs.split("~")) {
				if (field.contains("=")) {
					fields.put(field.substring(0, field.indexOf("=")).trim(), field.substring(field.indexOf("=") + 1));
				}
			}
			new Action(fields.get("action_name"), host, fields.get("run_mode"), fields.get("action_args")).store();
			writer.println("SUCCESS");
		} else if (actionName.equals("syncclientobject")) {
			// addcollector broadcasts "<sender>:syncclientobject:<sender>~cnode=<c>~cpassword=<key>~ctype=<type>"
			Map<String, String> fields = new HashMap<String, String>();
			for (String field : actionArgs.split("~")) {
				if (field.contains("=")) {
					fields.put(field.substring(0, field.indexOf("=")).trim(), field.substring(field.indexOf("=") + 1).trim());
				}
			}
			String collector = fields.get("cnode");
			TFAReceiver r = new TFAReceiver(collector, "blah", "blah", "/bah");
			r.setAttr("hostkey", fields.get("cpassword"));
			r.setAttr("type", fields.get("ctype"));
			r.store();
			RGlobal.collectorKeys.put(collector, fields.get("cpassword"));
			writer.println("DONE");
		} else if (actionName.equals("runcommandinhost")) {
			runCommandInHost(actionArgs);
			writer.println("DONE");
		} else if (actionName.equals("restartNode")) {
			Properties.restartTFA();
			writer.println("DONE");
		} else if (actionName.equals("stopSecureTFAThread")) {
			Global.secureTFAThread.stopThread();
			writer.println("DONE");
		} else if (actionName.equals("stop TFAMain")) {
			LogFile.writeLog("Stopping TFAMain as requested by " + host);
			writer.println("SUCCESS");
			writer.close();
			DbManager.getInstance().closeConnections();
			System.exit(0);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * executecommandprint sends "<sender>:runcommandinhost:su <user> -c <tag>:<args>": the tag is
	 * this home's command (NonRootMessageHandler.getCommandFromTag), run as that user with the args;
	 * its output lines go back as they come.
	 */
	private void runCommandInHost(String actionArgs) throws java.io.IOException {
		String[] su = actionArgs.split(":")[0].trim().split("\\s+");
		String args = actionArgs.contains(":") ? actionArgs.substring(actionArgs.indexOf(":") + 1) : "";
		String command = new NonRootMessageHandler(socket).getCommandFromTag(su[3]);
		if (command == null) {
			writer.println("ERROR: Invalid Tag : " + su[3]);
			return;
		}
		Output.printTrace("runcommandinhost : " + command + args + " as " + su[1], 3);
		Process p = new ProcessBuilder(su[0], su[1], su[2], command + args).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = out.readLine()) != null) {
			writer.println(line);
		}
		out.close();
	}

	/**
	 * The receiver words: printreceiverport and clientscount are read up to DONE (the last line
	 * before it is the value); createtopic is read up to DONE; startreceiver, stopreceiver and
	 * updaterload are sent without reading a reply.
	 */
	private boolean answerReceiverWord(String host, String actionName, String actionArgs) {
		if ("printreceiverport".equals(actionName)) {
			int port = RGlobal.receiverPortForCollectors;
			if (port == 0) {
				port = TFAReceiverManager.getReceiverPort();
			}
			writer.println("PORT:" + port);
		} else if ("clientscount".equals(actionName)) {
			writer.println(TFAReceiver.getClientsCount());
		} else if ("createtopic".equals(actionName)) {
			// The receiver's own consumer takes the data of every topic; there is no broker to create it in.
			Output.printTrace("Topic " + actionArgs + " served by the receiver's consumer", 3);
		} else if ("startreceiver".equals(actionName)) {
			ManageReceiver.startConsumer();
		} else if ("stopreceiver".equals(actionName)) {
			ManageReceiver.stopConsumer();
		} else if ("updaterload".equals(actionName)) {
			String[] args = actionArgs.split(":");
			TopicManager.updateLoad(host, args[0], args[1]);
		} else {
			return false;
		}
		writer.println("DONE");
		return true;
	}
}
