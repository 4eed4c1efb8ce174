package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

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
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.receiver.TransferFile;
import oracle.rat.tfa.util.Utilities;
import org.apache.commons.io.FileUtils;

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
		if (answerCollectionWord(host, actionName, actionArgs)) {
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
			Map<String, String> fields = fields(actionArgs);
			new Action(fields.get("action_name"), host, fields.get("run_mode"), fields.get("action_args")).store();
			writer.println("SUCCESS");
		} else if (actionName.equals("syncclientobject")) {
			// addcollector broadcasts "<sender>:syncclientobject:<sender>~cnode=<c>~cpassword=<key>~ctype=<type>"
			Map<String, String> fields = fields(actionArgs);
			String collector = fields.get("cnode").trim();
			String key = fields.get("cpassword").trim();
			TFAReceiver r = new TFAReceiver(collector, "blah", "blah", "/bah");
			r.setAttr("hostkey", key);
			r.setAttr("type", fields.get("ctype").trim());
			r.store();
			RGlobal.collectorKeys.put(collector, key);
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

	/** The key=value fields of "~"-separated words; words without "=" are left out. */
	private static Map<String, String> fields(String words) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : words.split("~")) {
			if (field.contains("=")) {
				fields.put(field.substring(0, field.indexOf("=")).trim(), field.substring(field.indexOf("=") + 1));
			}
		}
		return fields;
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

	// ---- The words of a collection across nodes (DiagCollection, RemoteCollectionMonitor, copytagfile) ----

	private boolean answerCollectionWord(String host, String actionName, String actionArgs) throws IOException {
		if (actionName.equals("isCRSRunning")) {
			// DiagCollection reads up to DONE, SUCCESS or FAIL; FAIL puts this node in its CHM node list
			writer.println(Utilities.isCRSRunning() ? "SUCCESS" : "FAIL");
		} else if (actionName.equals("isCollectionRunning")) {
			// RemoteCollectionMonitor reads one line, "true" or "false"
			writer.println(CollectionManager.isCollectionRunning(actionArgs.trim()));
		} else if (actionName.equals("remotediagmonitor")) {
			// collectionId:status from a node of a collection this node started; RemoteCollectionMonitor
			// polls the collection's queue for "<type>:<node>:<status>". No reply is read.
			String collectionId = actionArgs.substring(0, actionArgs.indexOf(':')).trim();
			String status = actionArgs.substring(actionArgs.indexOf(':') + 1);
			Output.printTrace("MessageHandler : status of collection " + collectionId + " from " + host + " : " + status, 3);
			Global.remoteColMessages.computeIfAbsent(collectionId, k -> new LinkedBlockingQueue<String>())
					.offer(actionName + ":" + host + ":" + status);
		} else if (actionName.equals("completeddiagcollection") || actionName.equals("donebuildingremotezip")) {
			// path:length of a zip built on host; ActionHandler copies it here (DoZipTransfer). No reply is read.
			new Action("donebuildingremotezip", host, "tfactl", actionArgs).store();
		} else if (actionName.equals("doziptransfer")) {
			// Only the file's bytes are written: the requester reads as many as it was told
			sendFile(collectionFile(actionArgs.split(":")));
		} else if (actionName.equals("dozipdelete")) {
			// name:directory deletes a file the requester has copied, directory alone the directory; no reply
			String[] args = actionArgs.split(":");
			File f = args.length > 1 ? inRepository(args[1], args[0]) : inRepository(args[0], null);
			if (f != null && f.isDirectory()) {
				FileUtils.deleteDirectory(f);
			} else if (f != null) {
				f.delete();
			}
		} else if (actionName.equals("zipreadyfortransferusingtag")) {
			// tag:length from copytagfile on host: a repository file (repofile-...-TAG-<dir>-FILE-<name>)
			// is copied from host into the same place here. No reply is read.
			String tag = actionArgs.substring(0, actionArgs.lastIndexOf(':'));
			String length = actionArgs.substring(actionArgs.lastIndexOf(':') + 1);
			if (tag.startsWith("repofile-") && tag.contains("-TAG-")) {
				String path = tag.split("-TAG-")[1].replace("-FILE-", File.separator);
				new Thread(new DiagCollectionTransfer(host, path + ":" + length), "DiagCollectionTransferThread").start();
			} else {
				Output.printTrace("MessageHandler : " + tag + " from " + host + " is no repository file, not copied", 1);
			}
		} else if (actionName.equals("transferfile")) {
			// path:length:from, answered as the receiver answers it: READY_TO_RECIVE_FILE, the bytes, SUCCESS
			String[] files = actionArgs.split(":");
			writer.println("READY_TO_RECIVE_FILE");
			TransferFile tf = new TransferFile(host, files[0], files[1], socket.getInputStream(), files.length > 2 ? files[2] : host);
			tf.logActivity = true;
			tf.run();
			writer.println("SUCCESS");
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The file doziptransfer asks for: "zip", "ziptxt", "log" or "extrazip" of a collection by its
	 * id (and the extra zip's position), or name:directory in the repository.
	 */
	private File collectionFile(String[] args) throws IOException {
		String kind = args[0].trim();
		if (args.length > 1 && (kind.equals("zip") || kind.equals("ziptxt") || kind.equals("log") || kind.equals("extrazip"))) {
			Collection coll = CollectionManager.getCollection(args[1].trim());
			if (coll == null) {
				Output.printTrace("MessageHandler : no collection " + args[1], 1);
				return null;
			}
			String name = coll.getZipFileName();
			if (kind.equals("ziptxt")) {
				name = name + ".txt";
			} else if (kind.equals("log")) {
				name = coll.getDiagcollectLog();
			} else if (kind.equals("extrazip")) {
				name = coll.getZipNameFromList(Integer.parseInt(args[2].trim()));
			}
			return new File(coll.getTag(), name);
		}
		return inRepository(args.length > 1 ? args[1] : "", kind);
	}

	/** directory/name (name may be null) in the repository, or null when it lies outside it. */
	private File inRepository(String directory, String name) throws IOException {
		File repository = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalFile();
		File f = new File(new File(repository, directory.trim()), name == null ? "" : name.trim()).getCanonicalFile();
		if (!f.toPath().startsWith(repository.toPath()) || f.equals(repository)) {
			Output.printTrace("MessageHandler : " + f + " is not in the repository", 1);
			return null;
		}
		return f;
	}

	private void sendFile(File f) throws IOException {
		if (f == null || !f.isFile()) {
			// the requester reads until it has the bytes or the stream ends
			Output.printTrace("MessageHandler : cannot send " + f + ", closing the connection", 1);
			socket.close();
			return;
		}
		OutputStream out = socket.getOutputStream();
		byte[] buf = new byte[8192];
		long total = 0;
		try (InputStream in = new FileInputStream(f)) {
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				total += n;
			}
		}
		out.flush();
		Output.printTrace("MessageHandler : sent " + total + " bytes of " + f, 3);
	}
}
