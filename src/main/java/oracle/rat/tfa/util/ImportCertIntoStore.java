package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Run by SRUpload.importCertificate in a JVM of its own (the program's jar only):
 * ImportCertIntoStore -url <https URL> -store <key store> -epass <store password, encrypted with
 * EncryptionUtil>. It fetches the certificate the server of the URL presents and adds it to the key
 * store as a trusted certificate under the server's host name, so that an HTTPS connection trusting
 * that store reaches the server. It prints what it did; the exit status is 0 on success, 1 otherwise.
 */
public class ImportCertIntoStore
{
	public static void main(String[] args)
	{
		String url = null;
		String store = null;
		String epass = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-url")) {
				url = args[i + 1];
			} else if (args[i].equals("-store")) {
				store = args[i + 1];
			} else if (args[i].equals("-epass")) {
				epass = args[i + 1];
			}
		}
		if (url == null || store == null || epass == null) {
			System.out.println("Usage : ImportCertIntoStore -url <url> -store <key store> -epass <encrypted password>");
			System.exit(1);
		}
		try {
			URL u = new URL(url);
			int port = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
			X509Certificate cert = serverCertificate(u.getHost(), port);
			char[] password = EncryptionUtil.decrypt(epass).toCharArray();
			File storeFile = new File(store);
			KeyStore ks = KeyStore.getInstance(storeFile, password);
			ks.setCertificateEntry(u.getHost(), cert);
			try (OutputStream out = new FileOutputStream(storeFile)) {
				ks.store(out, password);
			}
			System.out.println("Imported certificate of " + u.getHost() + ":" + port + " (" + cert.getSubjectX500Principal() + ") into " + store);
		} catch (Exception e) {
			System.out.println("Failed to import certificate from " + url + " : " + e);
			System.exit(1);
		}
	}

	/** The certificate the server presents; it is not checked, it is what is to be trusted. */
	private static X509Certificate serverCertificate(String host, int port) throws Exception
	{
		final X509Certificate[][] chain = new X509Certificate[1][];
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] c, String authType) {
				chain[0] = c;
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		try (SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket(host, port)) {
			socket.startHandshake();
		}
		return chain[0][0];
	}
}
