/*
 * Works out the receiver repository's disk quota, splits it evenly among the registered client
 * nodes, and appends each client's upload usage to a per-node file. setQuotaForClients counts the
 * client nodes, calls setRRepoQuotaVar to refresh RGlobal.rRepoQuota, and stores one equal share
 * per node in RGlobal.clientsDiskQuota. logClientUsage writes one "time|usage|SR" line to the
 * node's .dusage file under metadataDir.
 */
package oracle.rat.tfa.receiver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

public class RRepositoryManager {
	public static int clientsCount = 0;
	/**
	 * Computed once when the class loads, so a later change to r.repository does not move this
	 * directory.
	 */
	public static String metadataDir = RGlobal.kvStr.get("r.repository") + File.separator + "receiver" + File.separator + "metadata" ;
	/*
	 * Set Repository size variable
	 */
	public static void setRRepoQuotaVar() {
		String dirName = RGlobal.kvStr.get("r.repository");
		String mntStr = File.separator + "mnt" + File.separator + "oracle" +  File.separator + "tfa";
		BufferedReader reader = null;
		Process p = null;
		Runtime rt = null;
		String s;
		long quota = 0;
		Output.printTrace("Getting quota size of R repository - " + dirName, 1);
		try {
			// Only repositories under the mount prefix are measured; for any other path rRepoQuota
			// keeps whatever value it already had.
			if (null != dirName && dirName.startsWith(mntStr)) {
				String command = Properties.getPerlPath() + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl df " + dirName;
				Output.printTrace("Command to get R repository quota - " + command, 3);
				rt = Runtime.getRuntime();
				// Passing the arguments as an array keeps a directory name with spaces as one
				// argument; the joined command string above is only traced.
				p = rt.exec(new String[] { Properties.getPerlPath(), Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl", "df", dirName });
	        	reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        	// Only the first output line is read. Empty output leaves quota at 0, so
	        	// rRepoQuota becomes 0. Non-numeric output throws, and the catch below leaves
	        	// rRepoQuota unchanged.
	        	if ((s = reader.readLine()) != null) {
	        		Output.printTrace("setRRepoQuotaVar: Output - "+s, 3);
					quota = Long.parseLong(s);					
	        	}
	        	/* Scale the reported quota down by 1024 */
	        	RGlobal.rRepoQuota = quota / 1024;
			}
			Output.printTrace("Receiver repository quota size - " + RGlobal.rRepoQuota, 1);
		} catch(Exception e) {
			Output.printTrace("Failed to get R repository quota", 3);
		} finally {
			try {
				if (null != reader)
					reader.close();
			} catch (IOException f) {
				Output.printTrace("Failed to close R repository quota reader", 3);
			}
			if (null != p)
				p.destroy();
		}
	}
	
	/*
	 * Set Quota for nodes according to the disk quota available with the receiver
	 */
	public static void setQuotaForClients() {
		List<String> nodes = TFAReceiver.getClients("node");
		clientsCount = nodes.size();
		setRRepoQuotaVar();
		// With -1 no share is stored, so earlier per-node quotas stay in clientsDiskQuota.
		if (RGlobal.rRepoQuota == -1) {
			Output.printTrace("Could not evaluate R repositry quota", 3);
			return;
		}
		Output.printTrace("Set Clinet Quota: Receiver repository size - " + RGlobal.rRepoQuota, 3);
		Output.printTrace("Set Clinet Quota: No of client nodes - " + clientsCount, 3);
		nodes.forEach((nodeName) -> {
			// A long divided by an int is already whole, so floor changes nothing: 10000 / 3 gives
			// 3333. With no clients the loop body never runs, so there is no division by zero.
			long quota = (long) Math.floor(RGlobal.rRepoQuota/clientsCount);
			Output.printTrace("Quota for client " + nodeName + " - " + quota, 3);
			RGlobal.clientsDiskQuota.put(nodeName, quota);
		});
	}
	
	/*
	 *  Append a client's upload usage entry (time|usage|SR number) to its disk usage file
	 */
	public static void logClientUsage(String nodeName, long usage, String srNum) {
		File dfile = new File(metadataDir + File.separator + nodeName+".dusage");
		
		BufferedWriter writer = null;
        FileWriter fileWriter = null;
		try {
			File metadata = new File(metadataDir);
			if (!metadata.exists()) {
				// mkdir creates only the last level. If it fails, the FileWriter below throws and
				// the catch traces it.
				metadata.mkdir();
			}
			// Canonical paths resolve ".." and links, so a node name such as "../x" that lands
			// outside metadataDir writes nothing.
			if (!isInsideDir(metadata, dfile)) {
				Output.printTrace("Invalid client node name for disk usage file - " + nodeName, 3);
				return;
			}
			// Append mode keeps earlier entries; each call adds one line.
			fileWriter = new FileWriter(dfile, true);	
	        writer = new BufferedWriter(fileWriter);
	        
	    	String toWrite = Utilities.getDateTime() + "|" + usage + "|" + srNum;
	    	Output.printTrace("Writing to cleints disk usage file - "+toWrite, 3);
	    	writer.write(toWrite);
	    	writer.newLine();
	    	writer.close();
			
		} catch (Exception e) {
			Output.printTrace("Exception while logging client usage", 3);
			e.printStackTrace();
		} finally {
			try {
				if (null != writer)
					writer.close();
			} catch (Exception f) {
				Output.print("Exception while logging client usage " + f.getMessage());
			}
		}
	}

	private static boolean isInsideDir(File base, File file) throws IOException {
		// The trailing separator stops a sibling such as ".../metadata2/x" from matching the
		// prefix ".../metadata".
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
}
