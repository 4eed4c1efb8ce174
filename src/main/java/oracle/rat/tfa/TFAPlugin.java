/*
 * Forwards a command to the running TFA instance through CommandLine.processTFARequest, passing
 * tfaHome, a port read from a file under tfaHome/internal and the command after
 * Utilities.maskSplChars. Whether the current user equals the DAEMON_OWNER setup value decides
 * which port file is read.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

public class TFAPlugin {

	public String pluginName = null;
	public String tfaHome = null;

	public TFAPlugin(String pluginName, String tfaHome) {
		this.pluginName = pluginName;
		this.tfaHome = tfaHome;
	}

	public String processRequest(String command) {

		String tfaOwner = CommandLine.getTFASetupValue(tfaHome, "DAEMON_OWNER");

		String currentUser = Properties.getUserName();

		boolean isOwner = false;

		// A null owner value makes the caller a non-owner, so NonRootport.txt is used.
		if (tfaOwner != null && tfaOwner.equals(currentUser)) {
			isOwner = true;
		}

		// Get the current TFA Port
		String port = get_TFA_port(isOwner); 

		String outputStr = "";
		LogFile.printClientTrace("TFAPlugin: tfaHome - " + tfaHome);
		LogFile.printClientTrace("TFAPlugin: port - " + port);
		LogFile.printClientTrace("TFAPlugin: command - " + command);

		String mskedCmd = Utilities.maskSplChars(command);

		LogFile.printClientTrace("TFAPlugin: command - " + mskedCmd);

		String args[] = new String[5];
		args[0] = "-tfaHome";
		args[1] = tfaHome;
		args[2] = "-port";
		args[3] = port;
		args[4] = mskedCmd;

		outputStr = CommandLine.processTFARequest(args);

		LogFile.printClientTrace("TFAPlugin: processTFARequest output - " + outputStr);
		return outputStr;
	}

	public String get_TFA_port(boolean isOwner) {
		String path = "";
		String port = "";
		if (isOwner) {
			path = tfaHome + File.separator + "internal" + File.separator + "port.txt";
		} else {
			path = tfaHome + File.separator + "internal" + File.separator + "NonRootport.txt";
		}

		File cmdFile = new File(path);
		try (BufferedReader reader = new BufferedReader(new FileReader(cmdFile))) {
			String line;
			// Only the last line is kept; a missing, unreadable or empty file leaves the port
			// empty, so "" is returned.
			while ((line = reader.readLine()) != null) {
				port = line;
			}
		} catch (Exception ex) {
			LogFile.printClientLog("Exception encountered - " + ex.getMessage());
		}
		
		return port.trim();
	}

}
