/*
 * Manages which operating-system users may use the tool. It stores user entries (name, type,
 * allowed flag) in an entity store keyed by username, and for entries of type "USER" it creates or
 * removes per-user RSA key files and directories. Add, remove, block and unblock go through the
 * private put and delete helpers. Reset clears the store in one transaction, then rebuilds default
 * users from a cluster config file, a configured user, and the owners of homes listed in oratab
 * and inventory files. Remote checks and remote actions send one colon-separated command line over
 * an SSL socket to peer hosts and read replies until a terminating line.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAUserDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAUser;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.ssh.KeyGen;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.Utilities;

import org.apache.commons.io.FileUtils;

/**
 * Has no fields and only static methods; all shared state lives in the entity store, in Properties
 * and on the file system.
 */
public class TFAAccessManager {

	/**
	 * Writes one line per stored user that also exists as an operating-system user, in the form
	 * host!name!type!allowed, for example "node1!grid!USER!true". Stored users with no matching OS
	 * account are silently left out.
	 */
	public static void listTFAUsers(PrintWriter out) throws DatabaseException {

		List<TFAUser> allUsers = getAllUsers();
		String localHost = new Host().getHostname().trim();
		if (allUsers != null) {
			try {
				for (TFAUser tfaUser : allUsers) {
					if (Utilities.isUserExists(tfaUser.getUserName())) {
						out.println(localHost + "!" + tfaUser.getUserName() + "!" + tfaUser.getUserType() + "!"
								+ tfaUser.isAllowed());
					}
				}
			} catch (Exception e) {
				// An exception mid-loop stops the listing, so lines already printed stay on the
				// writer and the rest are skipped.
				Output.print("TFAAccessManager: Exception in listTFAUsers: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * The primary index put inserts or replaces by primary key, so the same helper also serves as
	 * the update path for block and unblock.
	 */
	private static void addTFAUser(TFAUser tfaUser) {

		new TFAUserDA().pIdx.put(tfaUser);
	}

	/**
	 * Only type "USER" gets key files and per-user directories; any other type is just stored. The
	 * entry is put before the keys are made, so a failure in key or directory setup returns false
	 * with the entry already in the store.
	 */
	public static boolean addTFAUser(String username, String userType, boolean allowed) {

		TFAUser tfaUser = new TFAUser(username, userType, allowed);
		boolean result_status = false;
		try {
			addTFAUser(tfaUser);
			if (userType.equals("USER")) {
				createKeysForUser(username);
				createDirsForUser(username);
			}
			LogFile.writeLog("TFAAccessManager: Added access to user '" + tfaUser.getUserName() + "'");
			result_status = true;
		} catch (Exception e) {
			Output.print("TFAAccessManager: Unable to add User '" + tfaUser.getUserName() + "'");
		}
		return result_status;
	}

	/**
	 * Returns false when no entry exists for the trimmed name. Keys are removed only when the
	 * delete reported a record and the type is "USER", and the status is logged for every found
	 * user either way.
	 */
	public static boolean removeTFAUser(String username) {

		TFAUser tfaUser = getTFAUser(username.trim());
		boolean result_status = false;
		if (tfaUser != null) {
			result_status = removeTFAUser(tfaUser);
			if (result_status) {
				if (tfaUser.getUserType().equals("USER")) {
					LogFile.writeLog("TFAAccessManager: Removing keys for user " + tfaUser.getUserName());
					removeKeysForUser(tfaUser.getUserName());
				}
			}
			LogFile.writeLog("TFAAccessManager: Removing access for '" + tfaUser.getUserName() + "', Status : "
					+ result_status);
		}
		return result_status;
	}

	private static boolean removeTFAUser(TFAUser tfaUser) {

		// The primary index delete returns true only if a record with that key existed.
		return new TFAUserDA().pIdx.delete(tfaUser.getUserName());
	}

	/**
	 * Writes the entry back with allowed set to false and returns true for any stored user,
	 * including one that was already blocked.
	 */
	public static boolean blockTFAUser(String username) {

		TFAUser tfaUser = getTFAUser(username);
		boolean result_status = false;
		if (tfaUser != null) {
			tfaUser.setAllowed(false);
			addTFAUser(tfaUser);
			result_status = true;
			LogFile.writeLog("TFAAccessManager: Access blocked for '" + tfaUser.getUserName() + "', Status : "
					+ result_status);
		}
		return result_status;
	}

	/**
	 * Unlike block, this returns false for a user that is already allowed, so true means the flag
	 * actually changed.
	 */
	public static boolean unblockTFAUser(String username) {

		TFAUser tfaUser = getTFAUser(username);
		boolean result_status = false;
		if (tfaUser != null && !tfaUser.isAllowed()) {
			tfaUser.setAllowed(true);
			addTFAUser(tfaUser);
			result_status = true;
			LogFile.writeLog("TFAAccessManager: Access unblocked for '" + tfaUser.getUserName() + "', Status : "
					+ result_status);
		}
		return result_status;
	}

	/**
	 * Looks up by trimmed name and returns null when no entry has that key; a null username throws
	 * NullPointerException at trim.
	 */
	public static TFAUser getTFAUser(String username) {

		return new TFAUserDA().pIdx.get(username.trim());
	}

	/**
	 * Copies every stored user into a new list outside any transaction. It never returns null; on
	 * an exception it returns whatever entries were collected before the failure.
	 */
	public static List<TFAUser> getAllUsers() {

		List<TFAUser> allUsers = new ArrayList<TFAUser>();
		EntityCursor<TFAUser> tfaUsers = null;
		try {
			tfaUsers = DbManager.getInstance().getEntityStore()
					.getPrimaryIndex(String.class, TFAUser.class).entities();
			for (TFAUser tfaUser : tfaUsers) {
				allUsers.add(tfaUser);
			}
			tfaUsers.close();
		} catch (Exception e) {
			Output.print("TFAAccessManager: Exception in getAllUsers: " + e.getMessage());
			e.printStackTrace();
		}
		return allUsers;
	}

	/**
	 * Deletes every user inside one transaction, so either all deletes commit or the abort
	 * restores them. The key files of "USER" entries are removed from disk during the loop, before
	 * the commit.
	 */
	public static boolean removeAllTFAUsers() {

		boolean result_status = false;
		Transaction txn = null;
		EntityCursor<TFAUser> tfaUsers = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cursorConfig = new CursorConfig();
			// Read-uncommitted lets the cursor walk entries without taking read locks that would
			// collide with the deletes made in the same loop.
			cursorConfig.setReadUncommitted(true);
			PrimaryIndex<String, TFAUser> primaryIndex = DbManager.getInstance().getEntityStore()
					.getPrimaryIndex(String.class, TFAUser.class);
			tfaUsers = primaryIndex.entities(txn, cursorConfig);
			try {
				for (TFAUser tfaUser : tfaUsers) {
					LogFile.writeLog("TFAAccessManager: Removing Access for '" + tfaUser.getUserName() + "'");
					// The delete goes through primaryIndex within txn, so it is committed or aborted
					// with the transaction below.
					primaryIndex.delete(txn, tfaUser.getUserName());
					if (tfaUser.getUserType().equals("USER")) {
						removeKeysForUser(tfaUser.getUserName());
					}
				}
				// The cursor must be closed before commit, because a transaction cannot commit
				// while one of its cursors is open. Nulling both references keeps the catch block
				// from closing the cursor twice or aborting an already committed transaction.
				tfaUsers.close();
				tfaUsers = null;
				txn.commit();
				txn = null;
				result_status = true;
			} catch (Exception ex) {
				Output.print("TFAAccessManager: Exception in removeAllTFAUsers: " + ex.getMessage());
				ex.printStackTrace();
				if (tfaUsers != null) {
					tfaUsers.close();
				}
				// A non-null txn here means the commit was not reached or itself threw, so
				// aborting rolls back every delete from this pass.
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}
		} catch (Exception e) {
			// Reached when the transaction or index cannot be obtained; the result stays false and
			// nothing was deleted.
			Output.print("TFAAccessManager: Exception in outer removeAllTFAUsers: " + e.getMessage());
			e.printStackTrace();
		}
		return result_status;
	}

	/**
	 * The result is overwritten by each later step, so it reflects only the last step that ran.
	 * For example, if the config file adds its owner but addSIOracleUsers then returns false, the
	 * method returns false. On non-Windows systems the return is always addSIOracleUsers' result.
	 */
	public static boolean addDefaultTFAUsers() {

		File crsconfig_params = new File(Properties.crsHome + File.separator + "crs" + File.separator + "install"
				+ File.separator + "crsconfig_params");
		boolean result_status = false;
		if (crsconfig_params.exists()) {
			BufferedReader bf = null;
			try {
				bf = new BufferedReader(new FileReader(crsconfig_params.getAbsolutePath()));
				String line;
				while ((line = bf.readLine()) != null) {
					// Every ORACLE_OWNER= line is added in turn, and the value after the key is
					// trimmed before use.
					if (line.startsWith("ORACLE_OWNER=")) {
						result_status = addTFAUser(line.substring("ORACLE_OWNER=".length()).trim(), "USER", true);
					}
				}
				bf.close();
			} catch (FileNotFoundException fe) {
				Output.print("TFAAccessManager : FileNotFoundException for " + crsconfig_params.getAbsolutePath());
			} catch (IOException ioe) {
				Output.print("TFAAccessManager : IOException in getting default users");
			}
		} else {
			Output.print("TFAAccessManager: Unable to add default Users and Groups to TFA as file "
					+ crsconfig_params.getAbsolutePath() + " not exist");
		}

		// An empty or null configured user is skipped and leaves the earlier result unchanged.
		if (Properties.adeUser != null && Properties.adeUser.length() > 0) {
			result_status = addTFAUser(Properties.adeUser, "USER", true);
		}

		if (!Properties.isWindows()) {
			result_status = addSIOracleUsers();
		}

		return result_status;
	}

	/**
	 * Grants access only when all three hold: the OS user exists, a stored entry exists, and its
	 * allowed flag is true.
	 */
	public static boolean checkUserAccess(String username) {

		boolean result_status = false;
		if (Utilities.isUserExists(username)) {
			TFAUser tfaUser = getTFAUser(username);
			if (tfaUser != null && tfaUser.isAllowed()) {
				result_status = true;
			}
		}

		Output.printTrace("TFAAccessManager: Checking access for '" + username + "',  Access Status :" + result_status,
				3);

		return result_status;
	}

	/**
	 * Sends "remoteHost:checktfaaccess:username" to the peer and returns true only on a SUCCESS
	 * reply. If remoteHost equals the local hostname exactly (case-sensitive), nothing is sent and
	 * the result is false.
	 */
	public static boolean checkUserAccessOnRemote(String remoteHost, String username, PrintWriter out) {

		boolean result_status = false;
		String localHost = new Host().getHostname().trim();
		String keyStoreFile = Properties.trustStore;
		String password = Properties.trustStorePassword;
		BufferedReader bufferedReader = null;
		SSLSocket sslSocket = null;

		try {
			String commandToExecute = remoteHost + ":" + "checktfaaccess" + ":" + username;

			if (!remoteHost.equals(localHost)) {
				Output.printTrace("Making Socket connection to :" + remoteHost, 3);
				sslSocket = SocketManager.getSecureSocketConnection(remoteHost.trim(),
						Global.getSocketPort(), keyStoreFile, password);
				if (sslSocket != null) {
					PrintWriter outgoing = new PrintWriter(sslSocket.getOutputStream(), true);
					outgoing.println(commandToExecute);
					bufferedReader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromRemote;
					// Read until a final answer arrives; other lines are skipped
					while ((fromRemote = bufferedReader.readLine()) != null) {
						Output.printTrace("checkUserAccessOnRemote: From " + remoteHost + " : " + fromRemote,
								3);
						// SUCCESS, FAILED and the not-secured notice each end the loop through the
						// break below; any other line is skipped by continue. The notice is
						// relayed only when out is non-null; with a null writer it falls to the
						// skip branch.
						if (fromRemote.equals("SUCCESS")) {
							result_status = true;
						} else if (fromRemote.equals("FAILED")) {
							result_status = false;
						} else if (fromRemote.equals("TFA is not yet secured to run all commands") && out != null) {
							out.println("TFA is not yet secured to run all commands");
						} else {
							continue;
						}
						break;
					}

					// If the stream ends before any recognised reply, the result stays false.
					bufferedReader.close();
					bufferedReader = null;
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}
				} else {
					Output.print("Connection refused! " + remoteHost);
				}
			}
		} catch (UnknownHostException e) {
			Output.printTrace("Unknown Host: " + remoteHost, 1);
		} catch (IOException e) {
			Output.printTrace("Unable to communicate with Host : " + remoteHost, 1);
			Output.print("TFAAccessManager : IOException in checkUserAccessOnRemote");
		} finally {
			// Closes anything left open when an exception skipped the normal close path; the
			// socket is closed only if it is still open.
			try {
				if (null != bufferedReader) {
					bufferedReader.close();
				}
				if (null != sslSocket && !sslSocket.isClosed()) {
					sslSocket.close();
				}
			} catch (IOException ioe) {
				Output.print("TFAAccessManager : Exception in checkUserAccessOnRemote while closing resources: " + ioe.getMessage());
			}
		}
		return result_status;
	}

	/**
	 * Defaults are added only after a successful full removal, so a failed removal leaves the
	 * store as it was and returns false.
	 */
	public static boolean resetTFAUsers() {

		boolean result_status = false;
		try {
			result_status = removeAllTFAUsers();
			if (result_status) {
				result_status = addDefaultTFAUsers();
			}
		} catch (Exception e) {
			Output.print("TFAAccessManager: Unable to restore TFA Users");
		}
		return result_status;
	}

	/**
	 * For every stored host except the local one (compared case-insensitively), sends
	 * "localHost:toAll:command" and reads replies until one is terminal. Failures on one host are
	 * caught per host, so the loop moves on to the next.
	 */
	public static void performActionsInRemoteNodes(String command, PrintWriter out, String toAll, String commandStarted,
			String commandDone) {

		String remoteHost = null;
		String localHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> tfaRemotes = null;
		String keyStoreFile = Properties.trustStore;
		String password = Properties.trustStorePassword;
		BufferedReader bufferedReader = null;
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);
		try {
			tfaRemotes = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(
					null, cursorConfig);
			// The prefix here is the local hostname, whereas checkUserAccessOnRemote puts the
			// target host first.
			String commandToExecute = localHost + ":" + toAll.trim() + ":" + command;

			for (TFAHost tfaHost : tfaRemotes) {
				remoteHost = tfaHost.getHostname();
				if (!remoteHost.equalsIgnoreCase(localHost)) {
					SSLSocket sslSocket = null;
					try {
					Output.printTrace("Making Socket connection to :" + remoteHost, 3);
					sslSocket = SocketManager.getSecureSocketConnection(remoteHost.trim(),
							Global.getSocketPort(), keyStoreFile, password);
					if (sslSocket != null) {
						PrintWriter outgoing = new PrintWriter(sslSocket.getOutputStream(), true);
						outgoing.println(commandToExecute);
						bufferedReader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
						String fromRemote;
						// A reply is terminal when it equals "DONE" or starts with the trimmed
						// commandStarted or commandDone text. Only that terminal line is traced;
						// earlier lines are read and discarded.
						while ((fromRemote = bufferedReader.readLine()) != null) {
							if ((fromRemote.equals("DONE")) || fromRemote.startsWith(commandStarted.trim())
									|| fromRemote.startsWith(commandDone.trim())) {
								Output.printTrace("TFAAccessManager: Status from " + remoteHost + " : " + fromRemote,
										3);
								break;
							}
						}
						bufferedReader.close();
						bufferedReader = null;
						if (!sslSocket.isClosed()) {
							sslSocket.close();
						}
					} else {
						// A refused connection is reported to the caller's writer rather than to
						// the log.
						out.println("TFAAccessManager : Connection refused!" + remoteHost);
					}
					} catch (UnknownHostException e) {
						Output.printTrace("TFAAccessManager : Don't know about host: " + remoteHost, 1);
					} catch (IOException e) {
						Output.printTrace("TFAAccessManager : Couldn't get I/O for the connection to Host : " + remoteHost,
								1);
						Output.print("TFAAccessManager : IOException in performActionsInRemoteNodes");
					} finally {
						try {
							if (null != sslSocket && !sslSocket.isClosed()) {
								sslSocket.close();
							}
						} catch (IOException ioe) {
							Output.print("TFAAccessManager : Exception in performActionsInRemoteNodes while closing resources: " + ioe.getMessage());
						}
					}
				}
			}
		} finally {
			try {
				// Closing the host cursor here runs even when iteration throws, since the method
				// has no outer catch and such exceptions propagate.
				tfaRemotes.close();
				if (null != bufferedReader) {
					bufferedReader.close();
				}
			} catch (Exception e) {
				Output.print("TFAAccessManager : Exception in performActionsInRemoteNodes while closing resources: " + e.getMessage());
			}
		}
	}

	/**
	 * Runs tfactl with an argument array, so the username is passed as one argument and not parsed
	 * by a shell. Output lines are traced until the process closes stdout; the exit code is not
	 * examined.
	 */
	public static void createDirsForUser(String username) {

		String tfaCTLPath = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
		String[] commandArgs = { tfaCTLPath, "access", "setupdir", "-user", username };
		String command = tfaCTLPath + " access setupdir -user " + username;

		Output.printTrace("Trying to execute command : " + command, 3);
		BufferedReader reader = null;
		try {
			Process cmdoutput = Runtime.getRuntime().exec(commandArgs);
			reader = new BufferedReader(new InputStreamReader(cmdoutput.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				Output.printTrace("Output : " + line, 3);
			}
			reader.close();
			reader = null;
			Output.printTrace("Successfully setup dirs for user " + username, 3);
		} catch (Exception e) {
			Output.print("TFAAccessManager : Exception in setupdirs");
		} finally {
			try {
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				Output.print("TFAAccessManager : Exception in createDirsForUser while closing resources: " + e.getMessage());
			}
		}
	}

	/**
	 * Creates keys only for "USER" entries whose private key file is missing under
	 * Properties.internalDir/.root, so existing keys are left untouched and a repeated call is a
	 * no-op for them.
	 */
	public static void createKeysForUser() throws Exception {

		List<TFAUser> tfaUsers = getAllUsers();
		for (TFAUser tfaUser : tfaUsers) {

			if (tfaUser.getUserType().equals("USER")) {
				String username = tfaUser.getUserName();
				String esc_username = Properties.getEscapedUserName(username);
				File keyFilesDir = new File(Properties.internalDir + File.separator + ".root");
				String privateKeyPath = keyFilesDir.getAbsolutePath() + File.separator + esc_username + "_mykey.rsa";
				if (!new File(privateKeyPath).exists()) {
					createKeysForUser(username);
				}
			}
		}
	}

	/**
	 * Generates an RSA pair named <escaped name>_mykey.rsa and .pub under tfaHome/internal/.root,
	 * makes both owner-read-only, copies the public key into tfaHome/.<escaped name>, and gives
	 * that directory and the client log directory to the user.
	 */
	private static void createKeysForUser(String username) throws Exception {

		Properties.getUserName();
		String esc_username = Properties.getEscapedUserName(username);

		File keyFilesDir = new File(Properties.tfaHome + File.separator + "internal" + File.separator + ".root");
		String privateKeyPath = keyFilesDir.getAbsolutePath() + File.separator + esc_username + "_mykey.rsa";

		File keyfilePath = new File(keyFilesDir.getAbsolutePath());

		// The key directory is created with mode 700 only when absent; an existing directory keeps
		// its current mode.
		if (!keyfilePath.exists()) {
			new File(keyFilesDir.getAbsolutePath()).mkdirs();
			FileHelper.changePermission("700", keyFilesDir.getAbsolutePath());
		}
		new KeyGen();
		KeyGen.generateKeyFiles("rsa", privateKeyPath, username);
		// The public key path assumes generateKeyFiles writes the public half beside the private
		// key with a .pub suffix.
		String publicKeyPath = keyFilesDir.getAbsolutePath() + File.separator + esc_username + "_mykey.rsa.pub";

		FileHelper.changePermission("400", privateKeyPath);
		FileHelper.changePermission("400", publicKeyPath);

		String publicKeyPathDest = Properties.tfaHome + File.separator + "." + esc_username;
		File sourcePublicKey = new File(publicKeyPath);
		File destPublicKeyPath = new File(publicKeyPathDest);
		// Finds the user's group name with id -g -n; Solaris and AIX use different id paths. If
		// the command fails, group stays empty and the chown below gets "user:".
		String[] chownCmd = { "/usr/bin/id", "-g", "-n", username };
		if (Properties.isSolaris()) {
			chownCmd[0] = "/usr/xpg4/bin/id";
		}
		if (Properties.isAIX()) {
			chownCmd[0] = "/bin/id";
		}
		String group = "";
		try {
			if (!Properties.isWindows()) {
				Process cmdoutput = Runtime.getRuntime().exec(chownCmd);
				BufferedReader reader = new BufferedReader(new InputStreamReader(cmdoutput.getInputStream()));
				// Only the first output line is read, since id -g -n prints the group name on a
				// single line.
				group = reader.readLine();
				reader.close();
				cmdoutput.waitFor();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!destPublicKeyPath.exists()) {
			destPublicKeyPath.mkdirs();
		}
		// The user's client (CommandLine) log directory beside the home, owned by the user as its keys are
		File clientLogDir = new File(new File(Properties.tfaHome).getParent(), "diag" + File.separator + "tfa" + File.separator + "tfactl" + File.separator + "user_" + esc_username);
		clientLogDir.mkdirs();
		FileHelper.copy(sourcePublicKey.getAbsolutePath(), publicKeyPathDest, "1");
		try {
			if (!Properties.isWindows()) {
				// Recursive chown on both directories so the user owns the copied public key and
				// the client log tree.
				String[] cmd = { "chown", "-R", username + ":" + group, destPublicKeyPath.getAbsolutePath(), clientLogDir.getAbsolutePath() };
				Runtime.getRuntime().exec(cmd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Mode 700 on the copied key directory is applied after the chown is launched.
		FileHelper.changePermission("700", destPublicKeyPath.getAbsolutePath());
	}

	/**
	 * Only root on Unix, or an admin user on Windows, may delete key files; any other caller
	 * traces and returns, leaving the files in place.
	 */
	private static void removeKeysForUser(String username) {

		String rootUser = Properties.getUserName();
		String esc_username = Properties.getEscapedUserName(username);

		if (!Properties.isWindows()) {
			if (!rootUser.equals("root")) {
				Output.printTrace("User '" + rootUser + "' do not have permissions to run removeKeysForUser.",
						3);
				Output.printTrace("DONE", 3);
				return;
			}
		} else {
			if (!Properties.isWindowsAdminUser()) {
				Output.printTrace("User '" + rootUser + "' do not have permissions to run removeKeysForUser.",
						3);
				Output.printTrace("DONE", 3);
				return;
			}
		}
		try {

			String privateKeyFile = esc_username + "_mykey.rsa";
			String publicKeyFile = esc_username + "_mykey.rsa.pub";

			File rootDir = new File(Properties.tfaHome + File.separator + "internal" + File.separator + ".root");
			File privateKey = new File(rootDir.getAbsolutePath() + File.separator + privateKeyFile);
			LogFile.writeLog("TFAAccessManager: Removing Private Key " + privateKey.getAbsolutePath());
			// Delete failures are reported but do not stop the removal of the remaining files.
			if (privateKey.exists() && !privateKey.delete()) {
				Output.print("Unable to remove Private Key : " + privateKey.getAbsolutePath());
			}
			File publicKey = new File(rootDir.getAbsolutePath() + File.separator + publicKeyFile);
			LogFile.writeLog("TFAAccessManager: Removing Private Key " + publicKey.getAbsolutePath());
			if (publicKey.exists() && !publicKey.delete()) {
				Output.print("Unable to remove Public Key : " + publicKey.getAbsolutePath());
			}
			File publicDir = new File(Properties.tfaHome + File.separator + "." + esc_username);
			LogFile.writeLog("TFAAccessManager: Removing User Public Key " + publicDir.getAbsolutePath());
			if (publicDir.exists()) {
				// The whole per-user public key directory is removed recursively, including the
				// copied public key.
				FileUtils.deleteDirectory(publicDir);
			}
		} catch (Exception e) {
			Output.print("TFAAccessManager: Exception in removeKeysForUser : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Collects home directories from oratab and from the inventory named in oraInst.loc, then adds
	 * each distinct non-root owner as an allowed "USER". Returns false if any add fails; with no
	 * homes found it returns true.
	 */
	private static boolean addSIOracleUsers() {

		String FS = File.separator;
		String oratab = FS + "etc" + FS + "oratab";
		String oraInst = FS + "etc" + FS + "oraInst.loc";

		File oratabFile = new File(oratab);
		File oraInstFile = new File(oraInst);
		boolean retVal = true;

		// If /etc/oratab is missing, both paths switch to /var/opt/oracle together, even when
		// /etc/oraInst.loc exists.
		if (!oratabFile.exists()) {
			oratab =
					FS + "var" + FS + "opt" + FS + "oracle" + FS + "oratab";
			oratabFile = new File(oratab);
			oraInst =
					FS + "var" + FS + "opt" + FS + "oracle" + FS + "oraInst.loc";
			oraInstFile = new File(oraInst);
		}

		Output.printTrace("TFAAccessManager: Oratab File : " + oratab, 3);
		Output.printTrace("TFAAccessManager: OraInst File : " + oraInst, 3);


		ArrayList<String> oracleHomes = new ArrayList<String>();
		BufferedReader bufferedReader = null;

		try {
			if (oratabFile.exists())
			{
				try
				{
					bufferedReader = new BufferedReader(new FileReader(oratabFile));
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						String _line = line.trim();
						if ((_line.length() <= 0) || (_line.startsWith("#"))) {
							continue;
						}
						Output.printTrace("TFAAccessManager: LINE : " + _line, 3);
						// Second field of an oratab entry is the Oracle home
						String[] fields = _line.split(":");
						// An entry such as "orcl:/u01/app/db:N" yields "/u01/app/db". A
						// non-comment line with no colon throws here, which ends oratab reading
						// but keeps homes already found.
						String oracleHome = fields[1].trim();
						if (new File(oracleHome).isDirectory()) {
							oracleHomes.add(oracleHome);
						}
					}
					bufferedReader.close();
					bufferedReader = null;
				}
				catch (Exception e)
				{
					Output.print("TFAAccessManager: Exception while adding SI Oracle Users :" + e.getMessage());
				}
				finally
				{
					if (null != bufferedReader)
						bufferedReader.close();
				}
			}
			else
			{
				Output.print("TFAAccessManager: Oratab File " + oratab + " not exists");
			}
			if (oraInstFile.exists()) {
				try
				{
					bufferedReader = new BufferedReader(new FileReader(oraInstFile));
					String line;
					String invenLoc = "";
					while ((line = bufferedReader.readLine()) != null) {
						String _line = line.trim();
						if ((_line.length() <= 0) || (!_line.startsWith("inventory_loc="))) {
							continue;
						}
						Output.printTrace("TFAAccessManager: LINE : " + _line, 3);
						String[] fields = _line.split("=");
						// Only lines starting with inventory_loc= count, and when several appear
						// the last one wins.
						invenLoc = fields[1].trim();
						Output.printTrace("TFAAccessManager: Inventory Location: " + invenLoc, 3);
					}

					bufferedReader.close();
					bufferedReader = null;
					String inventoryFile = invenLoc + FS + "ContentsXML" + FS + "inventory.xml";
					File inventory = new File(inventoryFile);
					Output.printTrace("TFAAccessManager: Inventory File: " + inventoryFile, 3);

					if (inventory.exists()) {
						bufferedReader = new BufferedReader(new FileReader(inventory));
						String line1;
						while ((line1 = bufferedReader.readLine()) != null) {
							String _line1 = line1.trim();
							if ((_line1.length() <= 0) || (!_line1.startsWith("<HOME NAME="))) {
								continue;
							}
							Output.printTrace("TFAAccessManager: LINE : " + _line1, 3);
							// Third attribute of the HOME element holds the location
							String[] fields1 = _line1.split(" ");
							// For a line such as <HOME NAME="H1" LOC="/u01/app/db" TYPE="O">, the
							// space split gives LOC="/u01/app/db" as the third token. The text
							// after '=' with quotes removed is "/u01/app/db". This depends on
							// single spaces and on the location being the third token.
							String oracleHome1 = fields1[2].trim().split("=")[1].trim().replace("\"", "");
							Output.printTrace("TFAAccessManager: Oracle Home Location: " + oracleHome1, 3);
							if (new File(oracleHome1).isDirectory()) {
								oracleHomes.add(oracleHome1);
							}
						}
						bufferedReader.close();
						bufferedReader = null;
					}
				}
				catch (Exception e)
				{
					Output.print("TFAAccessManager: Exception while adding SI Oracle Users :" + e.getMessage());
				}
				finally
				{
					if (null != bufferedReader)
						bufferedReader.close();
				}
			}
			else
			{
				Output.print("TFAAccessManager: OraInst File " + oraInst + " not exists");
			}

			// A set removes duplicates, so an owner of several homes is added only once.
			Set<String> oracleUsers = new HashSet<String>();
			for (String si_oracle_home : oracleHomes)
			{
				String oracleUser = FileHelper.getFileOwner(si_oracle_home);
				Output.printTrace("TFAAccessManager: Owner of " + si_oracle_home + " : " + oracleUser, 3);
				// Owners reported with an "ERROR:" prefix, null owners and root are never added.
				if ((oracleUser != null) && (!oracleUser.startsWith("ERROR:")) && (!oracleUser.equalsIgnoreCase("root"))) {
					oracleUsers.add(oracleUser);
				}
			}

			for (String oracleUser : oracleUsers)
			{
				boolean result_status = addTFAUser(oracleUser, "USER", true);
				if (!result_status) {
					retVal = false;
					Output.print("TFAAccessManager: Failed to add Oracle User :" + oracleUser);
				}
			}
		} catch (Exception e) {
			// Exceptions here, including IOException from the inner finally closes, leave retVal
			// unchanged, so the method can still return true.
			Output.print("TFAAccessManager: Exception while adding SI Oracle Users :" + e.getMessage());
		}

		return retVal;
	}
}
