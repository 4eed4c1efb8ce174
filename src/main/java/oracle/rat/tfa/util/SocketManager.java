/*
 * Opens client sockets between nodes, either plain ones from the default SocketFactory or TLS ones
 * from one shared SSLSocketFactory that loadKeyStore builds from a JKS key store. The static
 * fields ssf and tm are the shared state: ssf is built on the first secure connect and cleared by
 * reloadStore, and tm records the server chain from the most recent handshake.
 * getSecureSocketConnectionReceiver handles a failed handshake by writing that chain into the
 * trust store file, rebuilding the factory and trying again. The authenticated variants then run a
 * challenge-response exchange over the new socket, and getTFAPort and getPrivatePort probe each
 * usable port until one answers "CheckOK".
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import oracle.rat.tfa.CommandLine;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;

/**
 * Every working method is static, so all callers share the same factory and trust manager whether
 * or not they go through getInstance.
 */
public class SocketManager {
    /**
     * Created lazily by getInstance on its first call and reused after that.
     */
    private static SocketManager instance;
    /**
     * Null until loadKeyStore runs and again after reloadStore; each secure connect that finds it
     * null builds it from the key store file passed to that call.
     */
    private static SSLSocketFactory ssf;
    /**
     * Replaced on every loadKeyStore; addServerCertToTrustStore reads the chain it captured during
     * the last handshake.
     */
    private static SavingTrustManager tm;

    private SocketManager() {
    }

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }

    /**
     * Passes a null tfaHome, so the protocol setting is read from Properties.configPropertiesFile.
     */
    public static void loadKeyStore(String keyStoreFile, String keyStorePwd, String trustStorePwd) throws Exception {
        loadKeyStore(keyStoreFile, keyStorePwd, trustStorePwd, null);
    }

    /**
     * Loads one JKS file and uses it both for the client key (through the key manager) and as the
     * trust store, then builds an SSLContext for Global.protocol and keeps its socket factory in
     * ssf. Any failure, from a missing file to a wrong password or an unknown protocol, is thrown
     * to the caller and leaves ssf as it was.
     */
    public static void loadKeyStore(String keyStoreFile, String keyStorePwd, String trustStorePwd, String tfaHome) throws Exception {
        String ksFile = keyStoreFile;
        // The store itself is opened with trustStorePwd, while keyStorePwd only unlocks the
        // private key entries in kmf.init below.
        char[] ks_password = trustStorePwd.toCharArray();
        char[] key_password = keyStorePwd.toCharArray();

        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream ksIn = new FileInputStream(ksFile);
        try {
            ks.load(ksIn, ks_password);
        } finally {
            ksIn.close();
        }

        // The client certificate's validity dates are recorded before the factory exists, so they
        // are available to the validity checks the connect methods run.
        Properties.clientCertExpDate = Security.getCertExpDate(ks);
        Properties.clientCertValidFrom = Security.getCertValidFrom(ks);

        // Returns null when no platform test matches, in which case kmf.init throws
        // NullPointerException and the whole load fails.
        KeyManagerFactory kmf = getSystemSpecificKeyManager();

        kmf.init(ks, key_password);

        // The protocol is resolved once per process, and any later load reuses the value already
        // stored in Global.protocol.
        if (Global.protocol == null) {
            String config_properties_location = null;
            if (tfaHome == null) {
                config_properties_location = Properties.configPropertiesFile;
            }
            else {
                // With tfaHome set to /opt/x, this gives /opt/x/internal/config.properties on a
                // Unix-style separator.
                config_properties_location = tfaHome + File.separator + "internal" + File.separator + "config.properties";
            }
            // A missing config file is not an error; the protocol then falls through to the
            // Java-version default below.
            if (null != config_properties_location && new File(config_properties_location).exists()) {
                Global.protocol = Utilities.getpropertyValue("protocol", config_properties_location);
            }
        }

        if (Global.protocol == null) {
            String java_version = System.getProperty("java.version");
            // Takes at most three leading characters: "1.8.0_292" becomes "1.8", giving 1.8 and so
            // TLSv1.2; "11.0.2" becomes "11.", which parses as 11.0; "1.6.0" becomes "1.6" and
            // falls back to plain "TLS".
            String java_runtime_version = java_version.substring(0, Math.min(3, java_version.length()));
            if (new Double(java_runtime_version) >= 1.7) {
                Global.protocol = "TLSv1.2";
            }
            else {
                Global.protocol = "TLS";
            }
        }

        TrustManagerFactory tmf = getSystemSpecificTrustManager();
        tmf.init(ks);
        // Only the first trust manager from the factory is wrapped, and it is cast to
        // X509TrustManager.
        X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

        // wraps the default trust manager so the server chain can be saved
        tm = new SavingTrustManager(defaultTrustManager);

        Output.printTrace("creating SSLContext now...", 3);

        // The null SecureRandom in init makes the context use the platform default source of
        // randomness.
        SSLContext sslc = SSLContext.getInstance(Global.protocol);
        sslc.init(kmf.getKeyManagers(), new TrustManager[] { tm }, null);
        ssf = sslc.getSocketFactory();
        Output.printTrace("initialized socket factory", 3);
    }

    /**
     * Fills in the key password from Properties.clientKeyStorePassword and otherwise behaves
     * exactly like the five-argument overload.
     */
    public static SSLSocket getSecureSocketConnection(String sHost, int iPort, String keyStoreFile, String trustStorePwd) {
        String keyStorePwd = Properties.clientKeyStorePassword;
        SSLSocket secureClientSocket = null;

        secureClientSocket = getSecureSocketConnection(sHost, iPort, keyStoreFile, keyStorePwd, trustStorePwd);
        
        return secureClientSocket;
    }

    /**
     * Passes a null tfaHome, so a FAIL certificate status returns null instead of ending the
     * process.
     */
    public static SSLSocket getSecureSocketConnection(String sHost, int iPort, String keyStoreFile, String keyStorePwd, String trustStorePwd) {
		return getSecureSocketConnection(sHost, iPort, keyStoreFile, keyStorePwd, trustStorePwd, null);
	}

    /**
     * Returns a TCP-connected SSLSocket, or null on any failure or on a FAIL certificate status.
     * The handshake is not started here, so TLS errors surface only on the caller's first read or
     * write.
     */
    public static SSLSocket getSecureSocketConnection(String sHost, int iPort, String keyStoreFile, String keyStorePwd, String trustStorePwd, String tfaHome) {
        SSLSocket secureClientSocket = null;

		// These JVM-wide properties point the platform's default SSL settings at the same file
		// that ssf is built from.
		System.setProperty("javax.net.ssl.trustStore", keyStoreFile);
		System.setProperty("javax.net.ssl.trustStorePassword", trustStorePwd);
        try {
            // Once ssf exists, the store arguments of later calls are ignored until reloadStore
            // clears it.
            if (ssf == null)
                loadKeyStore(keyStoreFile, keyStorePwd, trustStorePwd, tfaHome);

            String status = Properties.getCertValidityStatus("client");
            // With tfaHome set, the status goes to the client log and to stdout; a FAIL status
            // there also ends the JVM with exit code 1.
            if (status.startsWith("WARNING - Certificate")) {
                if (null != tfaHome) {
                    LogFile.printClientLog(status);
                    System.out.println(status);
                }
                else {
                    Output.printTrace(status, 1);
                }
            }
            else if (status.startsWith("FAIL - Certificate")) {
                if (null != tfaHome) {
                    LogFile.printClientLog(status);
                    System.out.println(status);
                    System.exit(1);
                }
                else {
                    Output.printTrace(status, 1);
                    return null;
                }
            }

            // Connect timeout of 30000 ms, that is 30 seconds.
            int socketTimeout = 30000;
            // A port of zero or below is replaced by the value mapped for this host name; if the
            // host has no entry, the port is left as passed and the connect below fails into one
            // of the catch blocks.
            if (iPort <= 0 && Global.getPortMapping() != null) {
                if (Global.getPortMapping().containsKey(sHost.toString())) {
                    printTrace("Port Mapping : " + Global.getPortMapping(), 3);
                    iPort = Global.getPortMapping().get(sHost.toString()).intValue();
                    printTrace("Port in Global : " + iPort, 3);
                }
            }

            printClientTrace("Connecting to host : " + sHost + " on port : " + iPort);
            Output.printTrace("Connecting to host : " + sHost + " on port : " + iPort, 3);
            // The socket is created unconnected so its enabled protocols can be trimmed before any
            // bytes are exchanged.
            secureClientSocket = (SSLSocket) ssf.createSocket();
            disableRestrictedProtocols(secureClientSocket,tfaHome);
            secureClientSocket.connect(new InetSocketAddress(sHost.trim(), iPort), socketTimeout);
            printClientTrace("Connected to host : " + sHost);
        } catch (UnknownHostException e) {
            secureClientSocket = null;
            printTrace("Unknown host : " + sHost + " : " + e.getMessage(), 3);
            printClientStackTrace(e);
        } catch (ConnectException ce) {
            secureClientSocket = null;
            printTrace("Unable to connect securely to socket in host : " +
                sHost + " on port : " + iPort + " : " + ce.getMessage(), 3);
            printClientStackTrace(ce);
        } catch (IOException e) {
            secureClientSocket = null;
            printTrace("Unable to connect securely to socket in host : " +
                sHost + " on port : " + iPort + " : " + e.getMessage(), 3);
            printClientStackTrace(e);
        } catch (Exception e) {
            secureClientSocket = null;
            printTrace("Unable to connect securely to socket in host : " +
				sHost + " on port : " + iPort + " : " + e.getMessage(), 3);
			e.printStackTrace();
            printClientStackTrace(e);

        }

        return secureClientSocket;
    }

    /**
     * Opens a socket through the handshake-retrying receiver path, using Properties.trustStore as
     * the key store file, then authenticates with the given user name. On success the socket is
     * returned still open, and its streams are not closed, because closing those wrappers would
     * close the socket as well. On any other result the socket is closed and null is returned.
     */
    public static SSLSocket getAuthenticatedSocketConnectionR(String userName, String sHost, int iPort, String encryptedHostKey) {
        SSLSocket secureClientSocket = null;

        try {

            String keyStoreFile = Properties.trustStore;
            String trustStorePwd = Properties.trustStorePassword;

       		secureClientSocket = getSecureSocketConnectionReceiver(sHost, iPort, keyStoreFile, 
				Properties.clientKeyStorePassword, trustStorePwd, null);
            if (secureClientSocket == null) {
                Output.printTrace("Failed to get secure socket connection to : " + sHost, 1);
                return secureClientSocket;
            }
            PrintWriter out = new PrintWriter(secureClientSocket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(secureClientSocket.getInputStream()));
            // The stored host key is decrypted first; the plain key then serves as the shared
            // secret for every encryptStr and decryptStr step in isAuthenticUser.
            encryptedHostKey = EncryptionUtil.decrypt(encryptedHostKey);
            String add_result = isAuthenticUser(userName, out, in, encryptedHostKey);
            out.flush();
            // Anything other than "SUCCESS" counts as a failure, including the peer's raw reply
            // that isAuthenticUser returns on a wrong key.
            if (!add_result.equals("SUCCESS")) {
                closeQuietly(secureClientSocket);
                secureClientSocket = null;
                return secureClientSocket;
            }
            Output.printTrace("Authenticated receiver from client", 3);
        } catch (Exception e) {
            Output.printTrace("Unable to connect securely to socket in host : " + sHost + " on port : " + iPort + ". " + e.getMessage(), 1);
            closeQuietly(secureClientSocket);
            secureClientSocket = null;
        }
        return secureClientSocket;
    }

    /**
     * Same flow as the user-name overload, except the challenge line carries the local host name.
     */
    public static SSLSocket getAuthenticatedSocketConnectionR(String sHost, int iPort, String encryptedHostKey) {
        SSLSocket secureClientSocket = null;

        try {

            String keyStoreFile = Properties.trustStore;
            String trustStorePwd = Properties.trustStorePassword;

       		secureClientSocket = getSecureSocketConnectionReceiver(sHost, iPort, keyStoreFile, 
				Properties.clientKeyStorePassword, trustStorePwd, null);
            if (secureClientSocket == null) {
                Output.printTrace("Failed to get secure socket connection to : " + sHost, 1);
                return secureClientSocket;
            }
            PrintWriter out = new PrintWriter(secureClientSocket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(secureClientSocket.getInputStream()));
            encryptedHostKey = EncryptionUtil.decrypt(encryptedHostKey);
            String add_result = isAuthenticUser(out, in, encryptedHostKey);
            out.flush();
            if (!add_result.equals("SUCCESS")) {
                closeQuietly(secureClientSocket);
                secureClientSocket = null;
                return secureClientSocket;
            }
            Output.printTrace("Authenticated receiver from client", 3);
        } catch (Exception e) {
            Output.printTrace("Unable to connect securely to socket in host : " + sHost + " on port : " + iPort + ". " + e.getMessage(), 1);
            closeQuietly(secureClientSocket);
            secureClientSocket = null;
        }
        return secureClientSocket;
    }

    /**
     * Resolves the host name and connects at once, with no explicit timeout, so the connect wait
     * depends on the OS. Every failure gives null, and only an unknown host or a refused
     * connection is traced.
     */
    public static Socket getSocketConnectionWithIP(String sHost, int iPort) {
        Socket clientSocket = null;
        SocketFactory socketFactory = SocketFactory.getDefault();

        try {
            Output.printTrace("Connecting to host : " + sHost + " on port : " + iPort, 3);
            clientSocket = socketFactory.createSocket(InetAddress.getByName(sHost), iPort);
        } catch (UnknownHostException e) {
            clientSocket = null;
            Output.printTrace("Unknown host : " + sHost, 3);
        } catch (ConnectException ce) {
            clientSocket = null;
            Output.printTrace("Unable to connect to private socket in host : " + sHost + " on port : " + iPort, 3);
        } catch (IOException e) {
            clientSocket = null;
        } catch (Exception e) {
            clientSocket = null;
        }

        return clientSocket;
    }

    /**
     * Same as getSocketConnectionWithIP, but it sends its messages through the helpers below,
     * which write to the log file or the command-line writer when those are set.
     */
    public static Socket getSocketConnection(String sHost, int iPort) {
        Socket clientSocket = null;
        SocketFactory socketFactory = SocketFactory.getDefault();

        try {
            printClientTrace("Connecting to host : " + sHost + " on port : " + iPort);
            clientSocket = socketFactory.createSocket(InetAddress.getByName(sHost), iPort);
        } catch (UnknownHostException e) {
            clientSocket = null;
			printTrace("Unknown host : " + sHost, 3);
            printStackTrace(e);
        } catch (ConnectException ce) {
            clientSocket = null;
			printLog("Unable to connect to private socket in host : " + sHost + " on port : " + iPort);
            printStackTrace(ce);
        } catch (IOException e) {
            clientSocket = null;
            printStackTrace(e);
        } catch (Exception e) {
            clientSocket = null;
            printStackTrace(e);
        }

        return clientSocket;
    }

    /**
     * Finds the port the TFA service listens on at hostName by trying each usable port over TLS in
     * list order. It sends "<local host>:checkTFAMain" and returns the first port whose reply
     * stream contains a "CheckOK" line, or null if no port does.
     */
    public static String getTFAPort(String hostName) {
        BufferedReader in = null;
        String checkTFAPort = null;
        Host h = new Host();
        // The probe message carries the local host name, trimmed, as its prefix.
        String checkOkMsg = h.getHostname().trim() + ":checkTFAMain";
        String trustStoreFile = Properties.trustStore;
        String trustStorePwd = Properties.trustStorePassword;
        try {
            // A raw List whose elements are cast to Integer below.
            List ports = Properties.getInstance().getUsablePorts();
            for (Iterator iterator = ports.iterator(); iterator.hasNext();) {
                int port = ((Integer) iterator.next()).intValue();

                Output.printTrace("Trying to determine if TFA is listening on " + port + " in node " + hostName, 3);

                SSLSocket secureServerSocket = null;
                try {
                    // The four-argument overload supplies Properties.clientKeyStorePassword as the
                    // key password.
                    secureServerSocket = getSecureSocketConnection(hostName.trim(), port, trustStoreFile, trustStorePwd);

                    if (secureServerSocket != null) {
                        // A 30-second read timeout makes a silent peer throw, and the catch then
                        // treats that port as not listening.
                        secureServerSocket.setSoTimeout(30000);
                        PrintWriter out = new PrintWriter(secureServerSocket.getOutputStream(), true);
                        out.println(checkOkMsg);

                        in = new BufferedReader(new InputStreamReader(secureServerSocket.getInputStream()));

                        String inputLine;
                        // Lines other than "CheckOK" are skipped; the loop also ends when the peer
                        // closes the stream.
                        while ((inputLine = in.readLine()) != null) {
                            if (inputLine.equals("CheckOK")) {
                                Output.printTrace("Received checkOK for port " + port, 3);
                                checkTFAPort = Integer.toString(port);
                                break;
                            }
                        }

                        // Nulling the reader after closing it keeps the finally block from closing
                        // it a second time.
                        in.close();
                        in = null;

                        if (checkTFAPort != null) {
                            Output.printTrace("Port on which TFA is listening on node " + hostName + " is " + checkTFAPort, 3);
                            break;
                        }
                        if (!secureServerSocket.isClosed()) {
                            secureServerSocket.close();
                        }
                    }
                } catch (Exception e) {
                     Output.printTrace("TFA is not listening on port " + port + " in node " + hostName, 3);
                     closeQuietly(secureServerSocket);
                }
            }
        } catch (Exception e) {
            Output.print("SocketManager : Exception in getTFAPort: " + e.getMessage());
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException ioe) {
                Output.print("SocketManager : Exception in getTFAPort while closing resources: " + ioe.getMessage());
            }
        }
        return checkTFAPort;
    }

    /**
     * Finds the port a plain-socket acceptor listens on at hostName. It sends "<local
     * host>:checkPrivateConnAcceptor" to each usable port except Properties.socketPort and returns
     * the first port that answers "CheckOK", or null.
     */
    public static String getPrivatePort(String hostName) {
        BufferedReader in = null;
        String checkPrivatePort = null;
        Host h = new Host();
        String checkOkMsg = h.getHostname().trim() + ":checkPrivateConnAcceptor";
        // Fetched outside the try, so an exception here reaches the caller instead of being
        // logged.
        List ports = Properties.getInstance().getUsablePorts();
        try {
            for (Iterator iterator = ports.iterator(); iterator.hasNext();) {
                int port = ((Integer) iterator.next()).intValue();

                // The configured main socket port is skipped, since the acceptor is looked for on
                // the other usable ports.
                if (port == new Integer(Properties.socketPort).intValue()) {
                    continue;
                }

                Socket pcaSocket = null;
                try {
                    pcaSocket = getSocketConnectionWithIP(hostName.trim(), port);

                    if (pcaSocket != null) {
                        // A read timeout of 30 seconds lets a port that accepts but never replies
                        // end up in the catch block.
                        pcaSocket.setSoTimeout(30000);
                        PrintWriter out = new PrintWriter(pcaSocket.getOutputStream(), true);
                        out.println(checkOkMsg);

                        in = new BufferedReader(new InputStreamReader(pcaSocket.getInputStream()));

                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            if (inputLine.equals("CheckOK")) {
                                Output.printTrace("Received checkOK for port " + port, 3);
                                checkPrivatePort = Integer.toString(port);
                                break;
                            }
                        }

                        // Closed and nulled for the same reason as in getTFAPort, so finally never
                        // closes it twice.
                        in.close();
                        in = null;

                        if (checkPrivatePort != null) {
                            break;
                        }

                        if (!pcaSocket.isClosed()) {
                            pcaSocket.close();
                        }
                    }
                } catch (Exception e) {
                    Output.print("PrivateConnectionAcceptor is not listening on port " + port + " in node " + hostName);
                    closeQuietly(pcaSocket);
                }
            }
        } catch (Exception e) {
            Output.print("SocketManager : Exception in getPrivatePort: " + e.getMessage());
        } finally {
            try {
                if (null != in) {
                    in.close();
                }

            } catch (IOException ioe) {
                Output.print("SocketManager : Exception in getPrivatePort while closing resources: " + ioe.getMessage());
            }
        }
        Output.printTrace("Port on which PrivateConnectionAcceptor is listening on node " + hostName + " is " + checkPrivatePort, 3);
        return checkPrivatePort;
    }

	/**
	 * Uses a null tfaHome, so restricted protocols are read from Properties.configPropertiesFile.
	 */
	public static void disableRestrictedProtocols(SSLSocket sslsocket) {
		disableRestrictedProtocols(sslsocket, null);
	}

    /**
     * Removes from the socket's enabled protocols every name in Global.restrictedProtocols. That
     * set is filled from the config file's restrictedProtocols value only while it is empty, so
     * once filled it is never read again. For example, "SSLv3,TLSv1" with enabled {TLSv1, TLSv1.2}
     * leaves only TLSv1.2.
     */
    public static void disableRestrictedProtocols(SSLSocket sslsocket, String tfaHome) {
		String protocolsSupported[] = sslsocket.getEnabledProtocols();
        Set suppProtocols = new HashSet();
        // If the config has no such key, the set stays empty and the file is read again on the
        // next call.
        if (Global.restrictedProtocols.size() == 0) {
            String config_properties_location = null;
            if (tfaHome == null) {
                config_properties_location = Properties.configPropertiesFile;
            } else { 
                config_properties_location = tfaHome + File.separator + "internal" + File.separator + "config.properties";
            }
            if (null != config_properties_location && new File(config_properties_location).exists()) {
                String restrictedProtocols= Utilities.getpropertyValue("restrictedProtocols", config_properties_location);
                if (restrictedProtocols != null) {
                    String[] protocolsRestrictedArray = restrictedProtocols.trim().split(",");
                    for (String protocol : protocolsRestrictedArray) {
                        Global.restrictedProtocols.add(protocol);
                    }
                }
            }
        }
        for (String protocol : protocolsSupported) {
            if (!Global.restrictedProtocols.contains(protocol)) {
                suppProtocols.add(protocol);
            }
        }
		// The result comes from a HashSet, so its order need not follow the socket's original
		// order.
		sslsocket.setEnabledProtocols((String[]) suppProtocols.toArray(new String[]{}));
	}

    /**
     * Chooses the key manager algorithm by platform, with the zLinux test checked before the
     * general Linux one. Returns null when no platform test matches.
     */
    public static KeyManagerFactory getSystemSpecificKeyManager() throws Exception {
        KeyManagerFactory kmf = null;
        if (Properties.isZlinux()) {
            String kmfAlgo = KeyManagerFactory.getDefaultAlgorithm();
            Output.printTrace("Default KMF Algorithm: " + kmfAlgo, 3);
            kmf = KeyManagerFactory.getInstance(kmfAlgo);
        }
        else if (Properties.isWindows() || Properties.isLinux() || Properties.isSolaris()) {
            kmf = KeyManagerFactory.getInstance("SunX509");
        }
        else if (Properties.isAIX()) {
            kmf = KeyManagerFactory.getInstance("IbmX509");
        }
        else if (Properties.isHPUX()) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        }
        return kmf;
    }

    /**
     * Same platform dispatch as getSystemSpecificKeyManager, but for the trust manager algorithm,
     * and it also returns null when no test matches.
     */
    public static TrustManagerFactory getSystemSpecificTrustManager() throws Exception {
        TrustManagerFactory tmf = null;
        if (Properties.isZlinux()) {
            String tmfAlgo = TrustManagerFactory.getDefaultAlgorithm();
            Output.printTrace("Default TMF Algorithm: " + tmfAlgo, 3);
            tmf = TrustManagerFactory.getInstance(tmfAlgo);
        }
        else if (Properties.isWindows() || Properties.isLinux() || Properties.isSolaris()) {
            tmf = TrustManagerFactory.getInstance("SunX509");
        }
        else if (Properties.isAIX()) {
            tmf = TrustManagerFactory.getInstance("IbmX509");
        }
        else if (Properties.isHPUX()) {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        }
        return tmf;
    }


    /**
     * Runs the challenge side of the exchange. It sends "<user>:randomkey:<rn>" with a
     * 16-character random rn and expects the peer's next line to decrypt under the shared key to
     * rn. It then decrypts the peer's second line under the key, re-encrypts it under rn and sends
     * it back, sends the key encrypted under rn, and succeeds only if the final line trims to
     * "OK".
     */
    public static String isAuthenticUser(String userName, PrintWriter out, BufferedReader in, String encryptedPassword) {
		// Stays "FAIL" on any exception; a null final reply makes trim throw, which also ends up
		// here.
		String resp = "FAIL";
        try {
			Output.printTrace("isAuthenticUser: on [" + userName + "] Start", 3);
			RandomString keyGen = new RandomString(16);
			String rn = keyGen.nextString();
			String randTest = userName + ":randomkey:" + rn;
            out.println(randTest);
            String decryptedText = in.readLine();
            if (EncryptionUtil.decryptStr(decryptedText, encryptedPassword).equals(rn)) {
                out.println(EncryptionUtil.encryptStr(EncryptionUtil.decryptStr(in.readLine(), encryptedPassword), rn));
                String encryptedHostKey = EncryptionUtil.encryptStr(encryptedPassword, rn);
                Output.printTrace("Sending host key ", 3);
                out.println(encryptedHostKey);
                String encryptedHostResponse = in.readLine();
                if (encryptedHostResponse.trim().equals("OK")) {
					resp = "SUCCESS";
				}
            } else {
				Output.printTrace("isAuthenticUser: on [" + userName + "] Wrong key", 1);
				// On a wrong key, the peer's undecrypted reply line is returned in place of
				// "FAIL".
				resp = decryptedText;
            }
        } catch (Exception e) {
			Output.printTrace("isAuthenticUser: on [" + userName + "] Exception", 1);
            e.printStackTrace();
        }
		Output.printTrace("isAuthenticUser: on [" + userName + "] End", 3);
        return resp;
    }


    /**
     * Same exchange as the user-name overload, with the local host name in the challenge line.
     */
    public static String isAuthenticUser(PrintWriter out, BufferedReader in, String encryptedPassword) {
		String resp = "FAIL";
		Host h = new Host();
		String hostName = h.getHostname().trim();
        try {
			Output.printTrace("isAuthenticUser: on [" + hostName + "] Start", 3);
			RandomString keyGen = new RandomString(16);
			String rn = keyGen.nextString();
            String randomKey = hostName + ":randomkey:" + rn;
            out.println(randomKey);
            String decryptedText = in.readLine();
            if (EncryptionUtil.decryptStr(decryptedText, encryptedPassword).equals(rn)) {
                out.println(EncryptionUtil.encryptStr(EncryptionUtil.decryptStr(in.readLine(), encryptedPassword), rn));
                String encryptedHostKey = EncryptionUtil.encryptStr(encryptedPassword, rn);
                Output.printTrace("Sending host key ", 3);
                out.println(encryptedHostKey);
                String encryptedHostResponse = in.readLine();
                if (encryptedHostResponse.trim().equals("OK")) {
					resp = "SUCCESS";
				}
            } else {
				Output.printTrace("isAuthenticUser: on [" + hostName + "] Wrong key", 1);
				resp = decryptedText;
            }
        } catch (Exception e) {
			Output.printTrace("isAuthenticUser: on [" + hostName + "] Exception", 1);
            e.printStackTrace();
        }
		Output.printTrace("isAuthenticUser: on [" + hostName + "] End", 3);
        return resp;
    }

	/**
	 * Writes to the client log when a log file is configured, and to the console otherwise.
	 */
	private static void printLog(String msg) {
		if (CommandLine.logFile != null)
			LogFile.printClientLog(msg);
		else
			Output.print(msg);
	}

	/**
	 * Writes only when a log file is configured; otherwise the message is dropped.
	 */
	public static void printClientLog(String msg) {
		if (CommandLine.logFile != null)
			LogFile.printClientLog(msg);
	}

	/**
	 * The level is used only for console tracing; the log-file path ignores it.
	 */
	private static void printTrace(String msg, int level) {
		if (CommandLine.logFile != null)
			LogFile.printClientTrace(msg);
		else
			Output.printTrace(msg, level);
	}

	/**
	 * Like printClientLog, this writes to the client trace only when a log file is set.
	 */
	private static void printClientTrace(String msg) {
		if (CommandLine.logFile != null)
			LogFile.printClientTrace(msg);
	}

	/**
	 * Prints to the command-line writer if one is set, and to stderr otherwise.
	 */
	private static void printStackTrace(Exception e) {
		if (CommandLine.printWriter != null) 
			e.printStackTrace(CommandLine.printWriter);
		else
			e.printStackTrace();
	}

	/**
	 * Ignores a null socket, and any IOException on close is discarded.
	 */
	public static void closeQuietly(Socket s) {
		if (s == null)
			return;
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Unlike printStackTrace, this prints nothing when no command-line writer is set.
	 */
	private static void printClientStackTrace(Exception e) {
		if (CommandLine.printWriter != null) 
			e.printStackTrace(CommandLine.printWriter);
	}

	// Remembers the last server chain seen so it can be imported into the trust store.
	private static class SavingTrustManager implements X509TrustManager {
		/**
		 * The platform trust manager that makes the actual trust decision.
		 */
		private final X509TrustManager tm;
		/**
		 * Holds the chain from the most recent server check and stays null until a handshake
		 * reaches the check.
		 */
		private X509Certificate[] chain;
 
		SavingTrustManager(X509TrustManager tm) {
			this.tm = tm;
		}
 
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		/**
		 * This manager serves only the client side of a connection, so client checks are refused.
		 */
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new UnsupportedOperationException();
		}
 
		/**
		 * The chain is stored before the delegate checks it, so it is kept even when validation
		 * throws, and that is what allows the import after a failed handshake.
		 */
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			this.chain = chain;
			tm.checkServerTrusted(chain, authType);
		}
    }

    /**
     * Clears the factory so the next secure connect rebuilds it from the key store file; tm is
     * replaced only by that rebuild.
     */
    public static void reloadStore() {
		ssf = null;
    }

	/**
	 * Like getSecureSocketConnection, but it performs the handshake itself and makes at most three
	 * attempts. After each handshake failure it imports the server's chain into the trust store,
	 * rebuilds the factory and retries. It returns a socket only after a successful handshake, and
	 * null otherwise.
	 */
	public static SSLSocket getSecureSocketConnectionReceiver(String sHost, int iPort, String keyStoreFile, 
			String keyStorePwd, String trustStorePwd, String tfaHome) {
        SSLSocket secureClientSocket = null;

		System.setProperty("javax.net.ssl.trustStore", keyStoreFile);
		System.setProperty("javax.net.ssl.trustStorePassword", trustStorePwd);
       	try {
            if (ssf == null)
                loadKeyStore(keyStoreFile, keyStorePwd, trustStorePwd, tfaHome);

            int socketTimeout = 30000;
            if (iPort <= 0 && Global.getPortMapping() != null) {
                if (Global.getPortMapping().containsKey(sHost.toString())) {
                    printTrace("Port Mapping : " + Global.getPortMapping(), 3);
                    iPort = Global.getPortMapping().get(sHost.toString()).intValue();
                    printTrace("Port in Global : " + iPort, 3);
                }
            }

			// on a failed handshake the server chain is imported and the connection retried
			int count = 0;
			boolean isHandshakeDone = false;
			String status="";
			    // count goes 1, 2, 3 before the test fails, which allows three
			    // connect-and-handshake attempts.
			    while (isHandshakeDone == false && count <= 2) {
				count++;

				// The certificate status is checked on every attempt, so a FAIL status stops the
				// retries with the same exit-or-null rule as the other connect path.
				status = Properties.getCertValidityStatus("client");
				if (status.startsWith("WARNING - Certificate")) {
					if (null != tfaHome) {
						LogFile.printClientLog(status);
						System.out.println(status);
					}
					else {
						Output.printTrace(status, 1);
					}
				}
				else if (status.startsWith("FAIL - Certificate")) {
					if (null != tfaHome) {
						LogFile.printClientLog(status);
						System.out.println(status);
						System.exit(1);
					}
					else {
						Output.printTrace(status, 1);
						return null;
					}
				}

				printClientTrace("Connecting to host : " + sHost + " on port : " + iPort);
				Output.printTrace("Connecting to host : " + sHost + " on port : " + iPort, 3);
				secureClientSocket = (SSLSocket) ssf.createSocket();
				disableRestrictedProtocols(secureClientSocket,tfaHome);
				secureClientSocket.connect(new InetSocketAddress(sHost.trim(), iPort), socketTimeout);
				printClientTrace("Connected to host : " + sHost);

	    		try {
					Output.printTrace("started handshake", 3);
					// Starting the handshake explicitly makes trust failures show up here instead
					// of on the caller's first read.
					secureClientSocket.startHandshake();
					printClientTrace("Connected to host : " + sHost);
					isHandshakeDone = true;
				}
				catch (SSLHandshakeException e1) {
					// The import's result is not checked, so a failed import still leads to a
					// rebuild and another attempt with the unchanged store.
					closeQuietly(secureClientSocket);
					addServerCertToTrustStore(keyStoreFile, trustStorePwd, tfaHome);
					Output.printTrace("added certificate from server, now re-initializing..", 3);
					// addServerCertToTrustStore has just cleared ssf, and this reload rebuilds ssf
					// and tm from the updated file before the next attempt.
					loadKeyStore(keyStoreFile, keyStorePwd, trustStorePwd, tfaHome);
					Output.printTrace("re-initializing done...", 3);
				}
    		}
    		// After three failed handshakes the variable still refers to the last, already closed
    		// socket, so it is reset to null.
    		if (!isHandshakeDone) {
    			secureClientSocket = null;
    		}
        } catch (UnknownHostException e) {
            secureClientSocket = null;
            printTrace("Unknown host : " + sHost + " : " + e.getMessage(), 3);
            printClientStackTrace(e);
        } catch (ConnectException ce) {
            secureClientSocket = null;
            printTrace("Unable to connect securely to socket in host : " +
                sHost + " on port : " + iPort + " : " + ce.getMessage(), 3);
            printClientStackTrace(ce);
            ce.printStackTrace();
        } catch (IOException e) {
            secureClientSocket = null;
            printTrace("Unable to connect securely to socket in host : " +
                sHost + " on port : " + iPort + " : " + e.getMessage(), 3);
            printClientStackTrace(e);
            e.printStackTrace();
        } catch (Exception e) {
            secureClientSocket = null;
            printTrace("Unable to connect securely to socket in host : " +
				sHost + " on port : " + iPort + " : " + e.getMessage(), 3);
			e.printStackTrace();
            printClientStackTrace(e);

        }

		return secureClientSocket;
	}

	/**
	 * Takes the chain captured by tm and adds each certificate as a trusted entry in the JKS file,
	 * then writes the file back and clears ssf. Returns false when no chain was captured or when
	 * any step throws, including a tm that was never created.
	 */
	public static boolean addServerCertToTrustStore(String trustStoreFile, String trustStorePwd, String tfaHome) {
		Output.printTrace("Adding certificate to trust store", 1);
		try {
			X509Certificate[] chain = tm.chain;
			if (chain == null) {
				Output.printTrace("Could not obtain server certificate chain", 3);
				return false;
			}
        	Output.printTrace("Server sent " + chain.length + " certificate(s):", 3);
			KeyStore ks = KeyStore.getInstance("JKS");
			String trustStoreName = trustStoreFile;
			char[] trustStorePassword = trustStorePwd.toCharArray();
			FileInputStream tsIn = new FileInputStream(trustStoreName);
			try {
				ks.load(tsIn, trustStorePassword);
			} finally {
				tsIn.close();
			}
            int n = 0;
			for (int i = 0; i < chain.length; i++) {
				X509Certificate cert = chain[i];
				// n is not reset between certificates, so the search for a free alias continues
				// upward: with receiver_pub_0 and receiver_pub_1 already present, a
				// two-certificate chain is stored as receiver_pub_2 and receiver_pub_3.
				String tmpAlias = "receiver_pub_";
                
				while(ks.containsAlias(tmpAlias + n))
					n++;
				ks.setCertificateEntry(tmpAlias + n, chain[i]);
			}
            // The whole store is written back with the same password, replacing the original file.
            FileOutputStream tsOut = new FileOutputStream(trustStoreName);
            try {
                ks.store(tsOut, trustStorePassword);
            } finally {
                tsOut.close();
            }
			Output.printTrace("Added certificate from server.", 3);
			// Clears the factory so the next load picks up the new entries.
			reloadStore();
		} catch (Exception e) {
			Output.printTrace("Failed to import certificate", 1);
			return false;
		}
		return true;
	} 

    /**
     * Checks an exact, case-sensitive name against the default server socket factory's supported
     * suites, not against ssf, and stops at the first match.
     */
    public static boolean isCipherSuiteSupported(String testCipherSuite) {
        boolean suiteOk = false;
        SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        String[] cipherSuites = factory.getSupportedCipherSuites();
        for (String supportedCipherSuite: cipherSuites) {
            Output.printTrace("isCipherSuiteSupported : " + supportedCipherSuite, 3);
            if (supportedCipherSuite.equals(testCipherSuite)) {
                suiteOk = true;
                Output.print("Supported Cipher Suite : " + supportedCipherSuite);
                break;
            } 
        }
        return suiteOk;
    }

	public static void main(String[] args) {
	}
}
