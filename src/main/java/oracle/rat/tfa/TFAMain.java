package oracle.rat.tfa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexPurgeThread;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.receiver.ManageReceiver;
import oracle.rat.tfa.receiver.RClientsDiskQuotaMonitor;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.tfar15.FileMonitor15;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

/**
 * The daemon's start: TFAMain <tfaHome>. Reads the home (Properties, which opens the database and
 * chooses the port), writes its pid to internal/.pidfile, registers this host, opens the
 * daemon's listeners and starts the threads the rest of the code expects to be running.
 */
public class TFAMain {

	public static void main(String[] args) throws Exception {
		Thread.currentThread().setName("TFAMain");
		Properties props = Properties.getInstance(args[0]);
		Utilities.setADWProperties();
		Global.setSocketPort(Integer.parseInt(Properties.getSocketPort()));
		FileWriter pidFile = new FileWriter(Properties.internalDir + File.separator + ".pidfile", true);
		pidFile.write(ProcessHandle.current().pid() + "\n");
		pidFile.close();
		String tfaHome = Properties.tfaHome;
		TFAHostManager.registerHost(new Host(), tfaHome);
		TFAAccessManager.addDefaultTFAUsers();
		if (Properties.getTFARunMode().equals("receiver")) {
			// ReceiverMessageHandler looks collector keys up on the plain port as CommandLine.userName
			CommandLine.userName = Properties.getUserName();
			TFAAccessManager.addTFAUser(CommandLine.userName, "USER", true);
		}
		TFAAccessManager.createKeysForUser();
		// The shared index (IndexGlobals.dataIndexer) that indexSearch reads and the scanners write
		TFAIndexer.setInstance(tfaHome, Properties.outputDir + File.separator + "index");
		IndexGlobals.dataIndexer.commit();

		// The SSL port: the daemon owner's CommandLine, TFAMonitor and the other nodes
		accept(createSSLServerSocket(Global.getSocketPort()), "ConnectionAcceptor", true);
		// The plain port, on loopback only, for the other users
		ServerSocket plain = new ServerSocket(props.getPrivatePort(), 50, InetAddress.getByName("127.0.0.1"));
		props.writeNonRootPortToFile(plain.getLocalPort());
		accept(plain, "NonRootConnectionAcceptor", false);
		new PrivateConnAcceptor().start();

		new Thread(new ActionHandler(), "ActionHandler").start();
		new TFAMonitor().start();
		PeriodicChecker periodicChecker = new PeriodicChecker();
		Global.setPeriodicCheckerThread(periodicChecker);
		periodicChecker.start();
		RepositoryChecker repositoryChecker = new RepositoryChecker();
		Global.setRepositoryCheckerThread(repositoryChecker);
		repositoryChecker.start();
		new TFALogMonitorThread().start();
		new PurgeTFAMetadata().start();
		new TFAIndexPurgeThread().start();
		TFADbUtlThread dbUtlThread = new TFADbUtlThread();
		Global.setTFADbUtlThread(dbUtlThread);
		dbUtlThread.start();
		TFADbUtlScoreThread dbUtlScoreThread = new TFADbUtlScoreThread();
		Global.setTFADbUtlScoreThread(dbUtlScoreThread);
		dbUtlScoreThread.start();
		TFADbUtlPurgeThread dbUtlPurgeThread = new TFADbUtlPurgeThread();
		Global.setTFADbUtlPurgeThread(dbUtlPurgeThread);
		dbUtlPurgeThread.start();
		AddNodesThread addNodesThread = new AddNodesThread();
		Global.setAddNodesThread(addNodesThread);
		addNodesThread.start();
		new TFAMasterNodePollingThread("MasterNode").start();
		Global.secureTFAThread = new SecureTFA();
		Global.secureTFAThread.start();
		new InstanceMonitor().start();

		if (Properties.crsHome != null && new File(Properties.crsHome).isDirectory()) {
			new ClusterEventViewer().start();
		}
		if (Properties.isExadata()) {
			new CellDiscoveryThread().start();
		}
		// An ODA node pushes its certificates to its dom0s; the dom0 (ODADom0) is the side that takes them
		if (Properties.nodeType.equals("ODA") || Properties.nodeType.equals("ODAVMGuest")) {
			new Thread(new ODAChecker(), "ODAChecker").start();
		}
		if (Global.isDiskUsageMonOn()) {
			DiskUsageMonitor diskUsageMonitor = new DiskUsageMonitor();
			Global.setDiskUsageMonitor(diskUsageMonitor);
			diskUsageMonitor.start();
		}
		if (Global.isManageLogsAutoPurgeOn()) {
			ManageLogsAutoPurge manageLogsAutoPurge = new ManageLogsAutoPurge();
			Global.setManageLogsAutoPurge(manageLogsAutoPurge);
			manageLogsAutoPurge.start();
		}
		if (Properties.getTFARunMode().equals("receiver")) {
			ManageReceiver.startConsumer();
			new Thread(new ReceiverConnectionAcceptorSSL(), "ReceiverConnectionAcceptorSSL").start();
			new RClientsDiskQuotaMonitor().start();
		}

		// A collector with r.send.data.realtime streams new lines of its inventoried files to its receiver
		if (!Properties.getTFARunMode().equals("receiver") && Boolean.TRUE.equals(RGlobal.kvBool.get("r.send.data.realtime"))) {
			String topic = TopicManager.getTopic();
			if (topic != null) {
				String hostkey = RGlobal.collectorKeys.get(new Host().getHostname().trim());
				new Thread(new FileMonitor15(topic, Global.getPortMapping().get(topic), hostkey, false), "FileMonitor15").start();
			}
		}

		// The first inventory, when this host has none yet
		if (Action.getAction("runinventory", "REQUESTED", false).isEmpty()
				&& !new File(Properties.inventoryDir + File.separator + "inventory.xml").exists()) {
			new Action("runinventory", new Host().getHostname().trim(), "TFAMain", "").store();
		}
		LogFile.writeLog("TFAMain started on port " + Global.getSocketPort());
	}

	/**
	 * The daemon's server certificate from Properties.keyStore; clients must show a certificate the
	 * keystore trusts. Restricted protocols are disabled and one cipher suite is enabled, as in
	 * ReceiverConnectionAcceptorSSL.
	 */
	private static SSLServerSocket createSSLServerSocket(int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(Properties.keyStore);
		try {
			ks.load(in, Properties.serverTrustStorePassword.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, Properties.serverKeyStorePassword.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(ks);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLServerSocket soc = (SSLServerSocket) sc.getServerSocketFactory().createServerSocket(port);
		soc.setNeedClientAuth(true);
		Set<String> enabled = new HashSet<String>();
		for (String protocol : soc.getEnabledProtocols()) {
			if (!Global.restrictedProtocols.contains(protocol)) {
				enabled.add(protocol);
			}
		}
		soc.setEnabledProtocols(enabled.toArray(new String[0]));
		Global.availableProtocols = new ArrayList<String>(enabled);
		String cipherSuite = Properties.defaultCipherSuite;
		for (String supported : soc.getSupportedCipherSuites()) {
			if (supported.equals(Properties.cipherSuite)) {
				cipherSuite = Properties.cipherSuite;
			}
		}
		soc.setEnabledCipherSuites(new String[] { cipherSuite });
		return soc;
	}

	/**
	 * One thread accepts the connections of a listener and hands each to its own
	 * NonRootMessageHandler; on the SSL listener the requests are answered for the daemon owner.
	 */
	private static void accept(final ServerSocket server, String name, final boolean certified) {
		new Thread(name) {
			public void run() {
				LogFile.writeLog(getName() + " listening on port " + server.getLocalPort());
				while (!isInterrupted()) {
					try {
						Socket socket = server.accept();
						NonRootMessageHandler handler = certified
								? new NonRootMessageHandler(socket, Properties.daemonOwner)
								: new NonRootMessageHandler(socket);
						new Thread(handler).start();
					} catch (Exception e) {
						Output.printTrace(getName() + " : " + e.getMessage(), 1);
					}
				}
			}
		}.start();
	}
}
