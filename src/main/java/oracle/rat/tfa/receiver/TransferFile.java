package oracle.rat.tfa.receiver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Reads the raw bytes of a file a collector sends after "transferfile" (the receiver has answered
 * READY_TO_RECIVE_FILE) and writes them to
 * <r.repository>/receiver/<node>/collections/<file name>. The request gives the length of the
 * file, so exactly that many bytes are read and the connection stays usable for the reply. A
 * collection (a zip) is then unpacked and indexed in <file name without .zip>/ beside it.
 */
public class TransferFile implements Runnable {

	private String nodeName;
	private String remoteFile;
	private String fileLength;
	private InputStream is;
	private String fromNode;
	/** When set, the received file is written to the TFA log. */
	public boolean logActivity = false;

	public TransferFile(String nodeName, String remoteFile, String fileLength, InputStream is, String fromNode) {
		this.nodeName = nodeName;
		this.remoteFile = remoteFile;
		this.fileLength = fileLength;
		this.is = is;
		this.fromNode = fromNode;
	}

	public void run() {
		long length;
		try {
			length = Long.parseLong(fileLength.trim());
		} catch (Exception e) {
			Output.printTrace("TransferFile: invalid length " + fileLength + " for " + remoteFile, 1);
			return;
		}
		File target = null;
		OutputStream out = null;
		long total = 0;
		try {
			String receiverBase = RGlobal.kvStr.get("r.repository") + File.separator + "receiver";
			File nodeDir = new File(receiverBase + File.separator + nodeName + File.separator + "collections");
			File f = new File(nodeDir, new File(remoteFile).getName());
			if (f.getCanonicalFile().toPath().startsWith(new File(receiverBase).getCanonicalFile().toPath())) {
				nodeDir.mkdirs();
				out = new BufferedOutputStream(new FileOutputStream(f));
				target = f;
			} else {
				Output.printTrace("TransferFile: path outside " + receiverBase + ": " + f + ", data discarded", 1);
			}
		} catch (IOException e) {
			Output.printTrace("TransferFile: cannot write " + remoteFile + " from " + nodeName + ": " + e.getMessage() + ", data discarded", 1);
		}

		// All announced bytes are read even when they cannot be stored, so that the next line on
		// the connection is a request again.
		byte[] buf = new byte[8192];
		try {
			while (total < length) {
				int n = is.read(buf, 0, (int) Math.min(buf.length, length - total));
				if (n == -1) {
					break;
				}
				total += n;
				if (out != null) {
					try {
						out.write(buf, 0, n);
					} catch (IOException e) {
						Output.printTrace("TransferFile: write to " + target + " failed: " + e.getMessage(), 1);
						closeQuietly(out);
						out = null;
					}
				}
			}
		} catch (IOException e) {
			Output.printTrace("TransferFile: read of " + remoteFile + " from " + nodeName + " failed: " + e.getMessage(), 1);
		}

		boolean stored = false;
		if (out != null) {
			try {
				out.close();
				stored = true;
			} catch (IOException e) {
				Output.printTrace("TransferFile: close of " + target + " failed: " + e.getMessage(), 1);
			}
		}
		if (total < length) {
			Output.printTrace("TransferFile: received " + total + " of " + length + " bytes of " + remoteFile, 1);
			stored = false;
		}
		if (!stored) {
			if (target != null) {
				target.delete();
			}
			return;
		}
		Output.printTrace("TransferFile: received " + total + " bytes of " + remoteFile + " from " + nodeName + " (" + fromNode + ") into " + target, 3);
		if (logActivity) {
			LogFile.writeLog("Received file " + remoteFile + " from " + nodeName + " for " + fromNode + " : " + target + " (" + total + " bytes)");
		}
		// A collection is unpacked beside it, under its own name, and indexed as processcollection does
		if (target.getName().endsWith(".zip")) {
			String colname = target.getName().substring(0, target.getName().length() - 4);
			String args = "collection=" + target.getPath() + ":destbase=" + target.getParent() + File.separator + colname
					+ ":source=" + nodeName + ":prefix=" + colname + ":cluster_name=" + fromNode;
			Action caction = new Action("processcollection", new Host().getHostname().trim(), "Collector", args);
			caction.setActionStatus("RUNNING");
			new Thread(new ProcessCollection(caction), "ProcessCollectionThread").start();
		}
	}

	private static void closeQuietly(OutputStream out) {
		try {
			out.close();
		} catch (IOException e) {
			Output.printTrace("TransferFile: close failed: " + e.getMessage(), 1);
		}
	}
}
