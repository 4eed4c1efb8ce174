/*
 * Pulls one file from another node over an SSL socket into the local repository and reports
 * whether every byte arrived. transfer parses the path and length, maps the remote path to
 * repository/directory/name, and checks that this stays inside the repository and that the
 * repository is open. It then sends one request line and reads exactly the announced number of
 * bytes. A short read removes the partial file this call wrote and returns false; run wraps
 * transfer for use on a thread and drops its result.
 */
package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * Copies the zip of a collection that finished on another node into the local repository.
 * args is "path:length": the zip's path on that node and its size in bytes. The zip is asked for
 * with "doziptransfer:name:directory" (its file name and the name of its collection directory on
 * that node, as RemoteCollectionMonitor asks older nodes) and stored as
 * repository/directory/name.
 */
public class DiagCollectionTransfer implements Runnable {

    private String hostName;
    private String args;

    public DiagCollectionTransfer(String hostName, String args) {
        this.hostName = hostName;
        this.args = args;
    }

    public void run() {
        transfer();
    }

    /**
     * True when the whole zip was received.
     */
    boolean transfer() {
        // Splits on the last colon, so a path that itself holds colons keeps them; sep of 0 or -1
        // means an empty path or no colon at all. Example: "/r/coll_a/c.zip:2048" gives path
        // "/r/coll_a/c.zip" and length 2048.
        int sep = args == null ? -1 : args.lastIndexOf(':');
        if (sep <= 0) {
            Output.printTrace("DiagCollectionTransfer : expected path:length, got " + args, 1);
            return false;
        }
        String remotePath = args.substring(0, sep).trim();
        long length;
        try {
            length = Long.parseLong(args.substring(sep + 1).trim());
        } catch (NumberFormatException e) {
            Output.printTrace("DiagCollectionTransfer : bad length in " + args, 1);
            return false;
        }
        File remoteFile = new File(remotePath);
        String fileName = remoteFile.getName();
        // Only the last two path elements are kept, so the example lands in
        // repository/coll_a/c.zip; a path with no parent goes straight into the repository.
        String clientDir = remoteFile.getParentFile() == null ? "" : remoteFile.getParentFile().getName();

        SSLSocket socket = null;
        OutputStream out = null;
        File dest = null;
        boolean opened = false;
        long total = 0;
        try {
            String repository = RepositoryManager.getInstance().getDirectory();
            File destDir = new File(repository, clientDir);
            dest = new File(destDir, fileName);
            // Canonical paths resolve ".." in the remote names before the check. The trailing
            // separator stops a sibling such as "repo2" from passing as inside "repo", and it also
            // rejects the repository directory itself.
            String base = new File(repository).getCanonicalPath() + File.separator;
            if (!dest.getCanonicalPath().startsWith(base)) {
                Output.printTrace("DiagCollectionTransfer : path is outside the repository: " + dest, 1);
                return false;
            }
            // Checked before connecting, so a closed repository costs no connection.
            if (!RepositoryManager.getInstance().isRepositoryOpen()) {
                Output.printTrace("DiagCollectionTransfer : repository is full and closed, " + remotePath + " not copied from " + hostName, 1);
                return false;
            }
            socket = SocketManager.getSecureSocketConnection(hostName.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
            if (socket == null) {
                Output.printTrace("DiagCollectionTransfer : unable to connect to " + hostName, 1);
                return false;
            }
            // Directories are created only once a connection exists.
            destDir.mkdirs();
            // Auto-flush sends the request line at println, before any reading starts.
            PrintWriter pw = new PrintWriter(socket.getOutputStream(), true);
            pw.println(new Host().getHostname().trim() + ":doziptransfer:" + fileName + ":" + clientDir);
            Output.printTrace("DiagCollectionTransfer : reading " + length + " bytes of " + remotePath + " from " + hostName + " into " + dest, 3);

            InputStream in = socket.getInputStream();
            out = new BufferedOutputStream(new FileOutputStream(dest));
            opened = true;
            byte[] buf = new byte[8192];
            while (total < length) {
                // Never asks for more than the bytes still due, so data after the file is left
                // unread; the cast cannot overflow because the minimum is at most 8192.
                int n = in.read(buf, 0, (int) Math.min(buf.length, length - total));
                if (n == -1) {
                    // The other side closing early ends the loop with total still below length.
                    break;
                }
                out.write(buf, 0, n);
                total += n;
            }
            // Closed here so that a failing close is caught as a copy error; it is set to null so
            // the finally block does not close it again.
            out.close();
            out = null;
        } catch (IOException e) {
            Output.printTrace("DiagCollectionTransfer : failed to copy " + remotePath + " from " + hostName + ": " + e.getMessage(), 1);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e) {
                Output.print("DiagCollectionTransfer : Exception while closing resources: " + e.getMessage());
            }
        }
        // Every failure after the length was parsed ends here, because total reaches length only
        // when the loop completes.
        if (total < length) {
            Output.printTrace("DiagCollectionTransfer : received " + total + " of " + length + " bytes of " + remotePath, 1);
            // Only a file this call opened for writing is deleted; FileOutputStream had already
            // truncated any earlier contents.
            if (opened) {
                dest.delete();
            }
            return false;
        }
        Output.printTrace("DiagCollectionTransfer : copied " + remotePath + " from " + hostName + " to " + dest, 3);
        return true;
    }
}
