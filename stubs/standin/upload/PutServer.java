package standin.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for the upload servers the code sends files to: the support portal (ssh.SRUpload, HTTPS
 * with Basic auth), a pre-authenticated request URL (util.UploadCollection, curl -X PUT -T) and the
 * object store (bin/scripts/tfa_upload_2_oss.pl). It listens on 127.0.0.1 and stores the body of each
 * "PUT /a/b/file" as <dir>/a/b/file. Started with a user and password, it refuses requests without
 * those Basic credentials (401, "ERROR: Invalid username or password"); started with a key store, it
 * speaks HTTPS with the store's key.
 *
 *   java standin.upload.PutServer <port|0> <dir> [-user U -password P] [-keystore F -storepass S]
 */
public class PutServer
{
	public static void main(String[] args) throws Exception
	{
		String user = null, password = null, keystore = null, storepass = null;
		for (int i = 2; i + 1 < args.length; i += 2) {
			if (args[i].equals("-user")) user = args[i + 1];
			else if (args[i].equals("-password")) password = args[i + 1];
			else if (args[i].equals("-keystore")) keystore = args[i + 1];
			else if (args[i].equals("-storepass")) storepass = args[i + 1];
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), user, password, keystore, storepass);
		System.out.println("PutServer listening on 127.0.0.1:" + server.getAddress().getPort() + ", storing in " + args[1]);
	}

	public static HttpServer start(int port, File dir, final String user, final String password, String keystore,
			String storepass) throws Exception
	{
		final Path root = dir.getCanonicalFile().toPath();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		HttpServer server;
		if (keystore != null) {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try (FileInputStream in = new FileInputStream(keystore)) {
				ks.load(in, storepass.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, storepass.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", exchange -> {
			try {
				if (user != null) {
					String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
					String given = exchange.getRequestHeaders().getFirst("Authorization");
					// the credentials may come line-wrapped (MIME base64)
					if (given == null || !given.replaceAll("\\s", "").equals(expected.replaceAll("\\s", ""))) {
						reply(exchange, 401, "ERROR: Invalid username or password");
						return;
					}
				}
				Path target = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
				if (!exchange.getRequestMethod().equals("PUT") || !target.startsWith(root) || target.equals(root)) {
					reply(exchange, 400, "ERROR: only PUT <path>/<file>");
					return;
				}
				Files.createDirectories(target.getParent());
				// received whole before it takes the file's name
				Path part = target.resolveSibling(target.getFileName() + ".part");
				long size = Files.copy(exchange.getRequestBody(), part, StandardCopyOption.REPLACE_EXISTING);
				Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				System.out.println("PutServer stored " + target + " (" + size + " bytes)");
				reply(exchange, 201, "Stored " + size + " bytes");
			} catch (IOException e) {
				reply(exchange, 500, "ERROR: " + e.getMessage());
			}
		});
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, int code, String text) throws IOException
	{
		byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getRequestBody().readAllBytes();
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
