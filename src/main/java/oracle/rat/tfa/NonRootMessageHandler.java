/*
 * Serves one client session as a Runnable. A plain-port session first sends a "~~~~~~reqUser="
 * line, passes the access checks, and gets a session id and lock file. It then sends encrypted key
 * lines, which are decrypted into a temporary .pub file and compared with the stored key pair; a
 * certified session skips all of this. Each later line, "host:action:args", runs through one
 * if/else chain that writes reply lines, most ending in DONE, SUCCESS or FAIL. When the host field
 * names this node, many actions also go to peers from the TFAHost store over SSL, and their reply
 * lines are relayed until DONE.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import javax.net.ssl.SSLHandshakeException;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAIps;
import oracle.rat.tfa.entity.TFAMetaData;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.ssh.SRUpload;
import oracle.rat.tfa.ssh.UserAuthPubKey;
import oracle.rat.tfa.tfar15.FileMonitor15;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomString;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;
import oracle.rat.tfa.xml.SimileJSON;
import org.apache.commons.io.FileUtils;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.net.UnknownHostException;
import javax.net.ssl.SSLSocket;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.SocketManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import java.io.OutputStream;

/*
 * Handles one client connection of a user without root rights. It reads the
 * login handshake, checks the requesting user, then routes each request line
 * to the matching action and writes the reply.
 */
public class NonRootMessageHandler implements Runnable {

	/**
	 * The client connection. The login-failure paths close it and set it to null, so the finally
	 * block in run does not close it a second time.
	 */
	private Socket socket = null;

	// Argument separator: a colon that is not followed by a backslash
	private String TFAARGSEP = ":(?!\\\\)";
	/**
	 * The user the session acts for. A plain session takes it from the login line and may change
	 * it while key lines arrive; a certified one gets it from the constructor. Later it becomes
	 * the -user value added to diagcollect, the name every directory owner check compares against,
	 * part of the srdc and collector key store paths, the "TFAR_" user sent with collector files,
	 * and the su user in remote commands.
	 */
	private String reqUser = "";

	/**
	 * Plain-port handler: certified stays false, so run requires the login line, the access entry
	 * and the key exchange before it accepts any action.
	 */
	public NonRootMessageHandler(Socket socket) {
		this.socket = socket;
	}

	/**
	 * A connection on the daemon's SSL port: the certificate the client showed stands for the key
	 * handshake of the plain port, so the requests of reqUser are answered at once.
	 */
	private boolean certified = false;

	/**
	 * Certified handler: the caller supplies the user, and run treats the very first line as an
	 * action. Actions this class does not match are also offered to MessageHandler for such
	 * sessions.
	 */
	public NonRootMessageHandler(Socket socket, String reqUser) {
		this.socket = socket;
		this.reqUser = reqUser;
		this.certified = true;
	}

	/**
	 * Runs the whole session on the calling thread. Login and key handling come first, then one
	 * request per line until end of stream or until an action breaks out of the loop or returns.
	 * Breaking or returning ends the session, and the finally block closes the writer, the reader,
	 * the temp key writer and the socket, whichever are still open.
	 */
	public void run() {
		Thread.currentThread().setName("NonRootMessageHandler");

		PrintWriter writer = null;
		BufferedReader in = null;

		boolean commandExecuted = false;
		// Read once per session. printcollectors compares it with "receiver", and removecollector
		// compares it with "collector" before stopping the producer.
		String tfaRunMode = Properties.getTFARunMode();
		String sessionID = null;
		// The trimmed local name. Comparing it with the host field of a request decides whether
		// this node originated the request and must forward it. A forwarded request carries the
		// sender's name in that field, so a peer that runs this same dispatch does not forward it
		// again.
		String localhost = new Host().getHostname().trim();
		// Taken once when the session starts. copytagfile and executecommandprint test remote
		// hosts against this list with an exact, case-sensitive contains, so a host added while
		// the session is open is not seen.
		List otherHosts = TFAHost.getHostsInTFA();
		boolean keyFileWritten = false;
		int delay = 0;
		String tempHost = "";
		long currentThreadID = Thread.currentThread().getId();
		// A name unique per thread and millisecond. For example, thread 42 at time 1000 gives
		// "42_1000.pub", so concurrent sessions collect their key lines in separate files.
		String newKeyFile = currentThreadID + "_" + System.currentTimeMillis() + ".pub";
		// Full path of that temporary file under internal/.root in the home; the received key
		// lines are written here and compared from here.
		String oldKeyFile = Properties.tfaHome + File.separator + "internal" + File.separator + ".root" + File.separator
				+ newKeyFile;
		// Starts as the generic key name. Once the user is known it becomes
		// "<escapedUser>_mykey.rsa"; its base name decrypts key lines, and its ".pub" file is what
		// the received key must match.
		String systemKeyFile = Properties.tfaHome + File.separator + "internal" + File.separator + ".root"
				+ File.separator + "mykey.rsa";
		File fnewKeyFile = new File(oldKeyFile);
		BufferedWriter newKeyFileBW = null;
		File lkfile = null;

		try {
			// The temp key file is created or truncated before anything is read, so each exit path
			// deletes it: the certified branch below, every login failure, and the
			// finished-keyfile step.
			newKeyFileBW = new BufferedWriter(new FileWriter(fnewKeyFile));
			InputStream inputStream = socket.getInputStream();
			// Autoflush is on, so each println reaches the client at once; the client reads
			// replies line by line while the session stays open for further requests.
			writer = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(inputStream));
			String inputLine;
			// A certified session has no key to receive. keyFileWritten is set so the main loop
			// treats every line as an action, and the temp key file is closed and removed at once.
			if (certified) {
				keyFileWritten = true;
				newKeyFileBW.close();
				newKeyFileBW = null;
				fnewKeyFile.delete();
			} else {
			// The first line names the requesting user
			while ((inputLine = in.readLine()) != null) {
				// Any first line without the marker gets LOGINFAILED and the session ends. The
				// loop handles a single line, because every path through its body returns or
				// breaks.
				if (!inputLine.contains("~~~~~~reqUser=")) {
					try {
						fnewKeyFile.delete();
					} catch (Exception e) {
						Output.printTrace("Could not delete keyFile" + oldKeyFile, 1);
					}
					Output.printTrace("Access Denied. Invalid request.", 1);
					writer.println("LOGINFAILED");
					writer.close();
					in.close();
					in = null;
					socket.close();
					socket = null;
					if (newKeyFileBW != null) {
						newKeyFileBW.close();
						newKeyFileBW = null;
					}
					return;
				}
				// Example: "~~~~~~reqUser=dbuser~~~~~~" splits at "=" into "dbuser~~~~~~", and the
				// first "~"-separated field, trimmed, is "dbuser".
				reqUser = inputLine.split("=")[1].split("~")[0].trim();
				if(!TFAAccessManager.checkUserAccess(reqUser)) {
					try {
						fnewKeyFile.delete();
					} catch (Exception e) {
						Output.printTrace("Could not delete keyFile" + oldKeyFile, 1);
					}
					Output.printTrace("Access Denied. User " + reqUser + " does not have permission to run TFA.", 1);
					writer.println("LOGINFAILED");
					writer.close();
					in.close();
					in = null;
					socket.close();
					socket = null;
					if (newKeyFileBW != null) {
						newKeyFileBW.close();
						newKeyFileBW = null;
					}
					return;
				}
				// A valid login line ends the loop. If the stream ends before any line arrives,
				// reqUser stays empty and the access entry check below runs with the empty name.
				break;
			}
			String escUser = Properties.getEscapedUserName(reqUser);
			// Besides the access manager, the user needs an entry named "." plus the escaped user
			// name in the home. The session lock file is created inside it, so the entry is used
			// as a directory.
			File accessFile = new File(Properties.tfaHome + File.separator + "." + escUser);
			if(!accessFile.exists()){
				try {
					fnewKeyFile.delete();
				} catch (Exception e) {
					Output.printTrace("Could not delete keyFile" + oldKeyFile, 1);
				}
				Output.printTrace("Access Denied. User " + reqUser + " does not have permission to run TFA.", 1);
				writer.println("LOGINFAILED");
				writer.close();
				in.close();
				in = null;
				socket.close();
				socket = null;
				if (newKeyFileBW != null) {
					newKeyFileBW.close();
					newKeyFileBW = null;
				}
				return;
			}
			// A fresh random UUID per login names both the reply sent to the client and the lock
			// file. Example: with escaped name "dbuser" and id "u1" the file is
			// "<home>/.dbuser/u1_session.lk".
			String loginSessionID = UUID.randomUUID().toString();
			String lockFile = Properties.tfaHome + File.separator + "." + escUser + File.separator + loginSessionID + "_session.lk";

			lkfile = new File(lockFile);
			// The lock file is created empty, handed to the requesting user with chown on systems
			// other than Windows, and then set to mode 700.
			FileUtils.touch(lkfile);
			if (!Properties.isWindows()) {
				Process p = Runtime.getRuntime().exec(new String[] { "chown", reqUser, lockFile });
			}
			FileHelper.changePermission("700", lockFile);
			// The client learns its session id from this "sessionid=<uuid>" line. The lock file
			// named by it is deleted when the next line from the client arrives.
			writer.println("sessionid=" + loginSessionID);
			}
			
			// Main loop. The key phase runs until keyFileWritten is true, and after that each line
			// is one request; lines that arrive while keyFileWritten is false are never parsed as
			// actions.
			while ((inputLine = in.readLine()) != null) {
				// Called on every line. The first call removes the session lock file and later
				// calls find no file; lkfile stays null for certified sessions, which the method
				// accepts.
				checkAndRemoveFile(lkfile);
				if (!keyFileWritten) {
					// The marker ends the key phase. The writer is closed first so the file holds
					// every received line before it is compared.
					if (inputLine.contains("------finished_keyfile------")) {
						keyFileWritten = true;
						newKeyFileBW.close();
						newKeyFileBW = null;
						
						// The received key must equal the ".pub" beside the current systemKeyFile,
						// which by now names the per-user key chosen from the lines read so far.
						String keyFileSystem = systemKeyFile + ".pub";
						boolean authoredByRoot = false;
						// Access is checked again for the user as changed during the key phase. A
						// user without access leaves authoredByRoot false, and the session fails
						// below.
						if (TFAAccessManager.checkUserAccess(reqUser)) {
							authoredByRoot = UserAuthPubKey.sameKeyPairPub(keyFileSystem, oldKeyFile);
						}
						// The temp file is removed before the result is acted on, so it does not
						// outlive either a failed or a passed comparison.
						try {
							fnewKeyFile.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A key that does not match gets LOGINFAILED and ends the session with no
						// action run.
						if (!authoredByRoot) {
							Output.printTrace("Access Denied. User " + reqUser + " does not have permission to run TFA.", 1);
							writer.println("LOGINFAILED");
							writer.close();
							in.close();
							in = null;
							socket.close();
							socket = null;
							return;
						}
					} else if (inputLine.contains("~~~~~~reqUser=")) {
						// A further login line during the key phase switches the user, so the
						// per-user key file names built for the lines that follow use the new
						// name.
						reqUser = inputLine.split("=")[1].split("~")[0].trim();
					} else {
						// Any other line is one encrypted key line. It is decrypted with the
						// current user's private key file; if decryption throws, the line is kept
						// as received and written that way.
						String escapedUserName = Properties.getEscapedUserName(reqUser);
						systemKeyFile = Properties.tfaHome + File.separator + "internal" + File.separator + ".root"
								+ File.separator + escapedUserName + "_" + "mykey.rsa";
						try {
							inputLine = EncryptionUtil.decrypt(inputLine, systemKeyFile);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Each decrypted line goes to the temp file followed by a line break: "\n"
						// on Windows, the platform separator elsewhere.
						newKeyFileBW.write(inputLine);
						if (Properties.isWindows())
							newKeyFileBW.write("\n");
						else
							newKeyFileBW.newLine();
						// A key line containing " root@" switches the session to root and to
						// root's key file, so the finished-keyfile comparison uses root's pair.
						if (inputLine.contains(" root@")) {
							reqUser = "root";
							systemKeyFile = Properties.tfaHome + File.separator + "internal" + File.separator
									+ ".root" + File.separator + Properties.getEscapedUserName(reqUser) + "_" + "mykey.rsa";
							String[] arguments = inputLine.split("@");
							if (arguments[arguments.length - 1].trim().equals(localhost)) {
							}
						}

						else if (inputLine.contains("rsa")) {
							// A line with "rsa" but no " root@" takes its last space-separated
							// token as the user and switches to that user's key file. Example:
							// "ssh-rsa KEY dbuser" gives "dbuser".
							String[] arguments = inputLine.trim().split(" ");
							reqUser = arguments[arguments.length - 1].trim();
							String localHostName = localhost;
							String escapedUserName1 = Properties.getEscapedUserName(reqUser);
							systemKeyFile = Properties.tfaHome + File.separator + "internal" + File.separator
									+ ".root" + File.separator + escapedUserName1 + "_" + "mykey.rsa";
						}
					}
				} else {

					// The three request fields are reset for every line, so nothing carries over
					// from the previous request.
					String actionName = null;
					String actionArgs = null;
					String host = null;
					// Requests are colon-separated. Example: "n1:printactions:abc" gives host
					// "n1", action "printactions" and args "abc"; a line with two fields leaves
					// the args null.
					String commands[] = inputLine.split(":");
					if (commands.length > 0) {
						host = commands[0];
					}
					if (commands.length > 1) {
						actionName = commands[1].trim();
					}

					if (commands.length > 2) {
						actionArgs = commands[2];
					}
					if (commands.length > 3) {
						// With more than three fields the args become all text after the action
						// name and one colon, so "n1:checkdbexistence:db1:n2,n3" gives args
						// "db1:n2,n3". Each action splits this further itself.
						actionArgs = inputLine.substring(inputLine.indexOf(commands[1]) + commands[1].length() + 1);
					}

					Output.printTrace("Host: " + host + " Name : " + actionName + " Args : " + actionArgs, 3);

					// These checks apply to every action that has arguments, before dispatch; an
					// action without arguments skips them.
					if (actionArgs != null) {
						boolean validArgs = true;
						// Dont allow sending -u as argument
						if (actionArgs.contains("-u ") || actionArgs.contains("-user ")) {
							writer.println("Invalid User argument passed");
							LogFile.writeLog("[ERROR] [User flag cannot be passed to TFA CommandLine] " + inputLine);
							validArgs = false;
						}
						// Check for invalid Characters
						if (Security.hasInValidChars(actionArgs)) {
							writer.println("Invalid characters found in argument passed");
							LogFile.writeLog("[ERROR] [Invalid characters found in TFA CommandLine] " + inputLine);
							validArgs = false;
						}
						// A rejected argument string gets its message, then FAIL, and the break
						// ends the session.
						if (!validArgs) {
							writer.println("FAIL");
							commandExecuted = true;
							break;
						}
					}

					// Actions that end with break close the session after one reply; the others
					// wait for the next request line on the same connection.
					if (actionName.equals("checkTFAMain")) {
						writer.println("CheckOK");
						commandExecuted = true;
						break;
					} else if (actionName.equals("getTFARunMode")) {
						writer.println("TFA_RUN_MODE:" + tfaRunMode);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("checkTFAStatus")) {
						// Reply format: "CheckOK!<host>!<pid>!<port>!<version>!<build>", plus
						// "!<inventory status>" unless the args contain "noinv". The port comes
						// from the global port map for this host; the pid is the last line of the
						// pid file, or the text "null" when none was read.
						String tfaMainPid = getPidOfTFAMain();
						String localHost = new Host().getHostname().trim();
						String port = Integer.toString(Global.getPortMapping().get(localHost));
						String buildId = Properties.getTFABuildID();
						if (actionArgs != null && actionArgs.trim().contains("noinv")) {
							writer.println("CheckOK!" + localHost + "!" + tfaMainPid + "!" + port + "!" + Properties.tfaVersion + "!" + buildId);
						} else {
							String invstatus = getInventoryRunStatus();
							writer.println("CheckOK!" + localHost + "!" + tfaMainPid + "!" + port + "!" + Properties.tfaVersion + "!" + buildId + "!" + invstatus);
						}
						// Only the node named in the request asks its peers. A peer receives
						// "<sender>:checkTFAStatus:", and when it runs this dispatch its host test
						// fails and it answers for itself only.
						if (host.equals(localHost)) {
							checkTFAMainInAllNodes(writer);
						}
						commandExecuted = true;
						break;
					} else if (actionName.equals("Bye")) {
						// Bye is echoed back and ends the session.
						writer.println("Bye");
						commandExecuted = true;
						break;
					} else if (Thread.interrupted()) {
						// Reached only when the action matched none of the names above.
						// Thread.interrupted also clears the thread's interrupt flag.
						writer.println("Closing due to Interruption");
						writer.println("Bye");
						Output.printTrace("Received Message to shutdown through Interrupt", 2);
						break;
					} else if (actionName.equals("checkversion")) {
						// The version is sent with DONE, and the break ends the session.
						writer.println("TFA Version : " + Properties.tfaVersion);
						writer.println("DONE");
						commandExecuted = true;
						break;
					} else if (actionName.equals("runinventory")) {
						// The request is only recorded as a stored Action of type "tfactl" for
						// this host and args; SUCCESS means it was stored.
						Output.printTrace("Inside runinventory in NonRootMessageHandler : " + actionArgs, 3);
						new Action(actionName, host, "tfactl", actionArgs).store();
						writer.println("SUCCESS");
						commandExecuted = true;
					} else if (actionName.equals("runodscan")) {
						// An on-demand scan is refused when the feature is off or a real-time scan
						// is running; otherwise it is recorded as an Action like runinventory.
						if (!Global.isOdScanOn()) {
							writer.println("On Demand Scan is disabled");
							writer.println("FAILED");
						} else if (Global.isRtScanRunning()) {
							writer.println("Real Time scan is running");
							writer.println("FAILED");
						} else {
							new Action(actionName, host, "tfactl", actionArgs).store();
							writer.println("SUCCESS");
						}
						commandExecuted = true;
					} else if (actionName.equals("copytagfile")) {
						// Args are "<tag>:<remoteHost>", split with TFAARGSEP so a colon followed
						// by a backslash stays inside a field. The tag must resolve through
						// getCommandFromTag and the host must be in otherHosts.
						String arg[] = actionArgs.split(TFAARGSEP);
						String copyTag = arg[0].trim();
						String remHost = arg[1].trim();
						Output.printTrace("Action copytagfile tag: " + copyTag + " remoteHost: " + remHost, 3);
						if (otherHosts.contains(remHost)) {
							String command = getCommandFromTag(copyTag);
							Output.printTrace("ActionName copytagfile command after get: " + command, 3);

							if (command != null) {
								Output.printTrace("ActionName copytagfile tag is >>" + copyTag + "<<", 3);
								
								// For srdc files the requesting user is put into the tag:
								// "srdcfile-TAG-x" becomes "srdcfile-USER-dbuser-TAG-x".
								// Resolution still takes the part after "-TAG-", so the resolved
								// path is the same.
								String copyPath = "-USER-" + reqUser + "-TAG-";
								
								if (copyTag.startsWith("srdcfile-")) {
									Output.printTrace("ActionName copytagfile Replacing -TAG- with -USER-" + reqUser + "-TAG-", 3);
									copyTag = copyTag.replace("-TAG-", copyPath);
									Output.printTrace("ActionName copytagfile new tag is >>" + copyTag + "<<", 3);
								}
								initiateZipTransferUsingTag(remHost, copyTag, writer);
							} else {
								writer.println("ERROR: Invalid Copy Tag : " + copyTag);
							}
							writer.println("DONE");
							commandExecuted = true;
						} else {
							// An unknown remote host fails the request, and the break ends the
							// session.
							writer.println("Remote Host '" + remHost + "' is not part of TFA Node List.");
							writer.println("FAILED");
							break;
						}
					} else if (actionName.equals("executecommandprint")) {
						// Args are "<remoteHost>:<command>[:<args>]", split on every colon. Only
						// the three tags listed below run; the extra args stop at the first ";",
						// so "-d 5;x" gives "-d 5".
						String arg[] = actionArgs.split(":");
						String remHost = arg[0].trim();
						String command = arg[1].trim();
						String argsIn = "";
						if (!otherHosts.contains(remHost)) {
							writer.println("Remote Host '" + remHost + "' is not part of TFA Node List.");
							writer.println("FAILED");
							break;
						} else {
							if (command.equals("tfactloratop") || command.equals("tfactlruntool")
									|| command.equals("tfactlips")) {
								if (arg.length > 2) {
									argsIn = arg[2].trim().split(";")[0];
								}
								// The remote-home lookup only confirms that the tag is known. The
								// tag name itself, not the resolved command, is what
								// sendCommandToRemoteHostPrint sends, to run as reqUser on the
								// remote host.
								String commandToExecute = getCommandFromTag(remHost, command);
								if (commandToExecute != null) {
									
									sendCommandToRemoteHostPrint(remHost, command, writer, argsIn, reqUser);
								} else {
									writer.println("ERROR: Invalid Tag : " + command);
								}
								writer.println("DONE");
								commandExecuted = true;
							} else {
								// Any other command is refused, and the break ends the session.
								Output.printTrace("Arguments are not valid for executecommandprint : " + actionArgs, 1);
								writer.print("Arguments are not valid for executecommandprint : " + actionArgs);
								writer.println("DONE");
								break;
							}
						}
					} else if (actionName.equals("parseevents")) {
						// Runs tfactl parseevents and reads its output to the end, which returns
						// once the process closes its output. The lines only go to the trace; the
						// client just gets DONE.
						final String tfactlExe = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
						final String query = tfactlExe + " parseevents ";
						Output.printTrace("Trying to execute command : " + query, 3);
						BufferedReader bufin = null;
						try {
							// This exec overload splits the string on whitespace, so the command
							// and its single argument run without a shell.
							Process p = Runtime.getRuntime().exec(query);
							bufin = new BufferedReader(new InputStreamReader(p.getInputStream()));
							String line = null;
							while ((line = bufin.readLine()) != null) {
								Output.printTrace("Parser Output : " + line, 3);
							}
							Output.printTrace("Successfully updated events in TFA ", 3);
						} catch (Exception e) {
							Output.print("NonRootMessageHandler : Exception in parseevents");
						} finally {
							if (null != bufin) {
								bufin.close();
							}
						}
						writer.println("DONE");
						commandExecuted = true;

					} else if (actionName.equals("searchusingtnt")) {
						// The search needs a finished first inventory. Without the inventory XML
						// the client gets an error and DONE, and nothing runs here or on the
						// peers.
						String tfactlExe = null;
						if (Properties.isWindows()) {
							tfactlExe = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.bat";
						} else {
							tfactlExe = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
						}
						Boolean createConf = true;
						File inventoryXMLFile = new File(Properties.inventoryXMLFile);
						if (!inventoryXMLFile.exists()) {
							writer.println("ERROR: Can not run analyze command now as first inventory is not yet finished.");
							writer.println("Check status of inventory using tfactl print status command.");
						} else {
							// The inventory's modification time keys the cached search
							// configuration. propfilets.bin holds the time of the last build, and
							// when it equals this value, for example both 1234, the rebuild is
							// skipped.
							Long modificationTime = new Long(inventoryXMLFile.lastModified());
							Output.printTrace("Checking if we need to create conf file, last mod " + modificationTime, 3);

							String configFile = Properties.tfaHome + File.separator + "ext" + File.separator + "tnt" + File.separator
									+ "conf" + File.separator + "propfilets.bin";
							if (new File(configFile).exists()) {
								FileInputStream inputstream = new FileInputStream(configFile);
								BufferedReader br = new BufferedReader(new InputStreamReader(inputstream));
								String str_readline = br.readLine();
								inputstream.close();
								br.close();

								Long previousTime = new Long(Long.parseLong(str_readline));
								Output.printTrace("last run time " + previousTime, 3);
								if (modificationTime.equals(previousTime))
									createConf = false;
							}
							// The new time is written before createtntprop runs, so a failed build
							// is not retried until the inventory changes again.
							if (createConf) {
								BufferedWriter bufferedwriter = new BufferedWriter(new FileWriter(configFile));
								bufferedwriter.write(modificationTime.longValue() + "");
								bufferedwriter.close();
								// The query string is only traced. The exec below passes the
								// arguments as an array, so a time zone containing spaces stays
								// one argument.
								String query = tfactlExe + " createtntprop " + Properties.inventoryXMLFile + " \"" + Properties.timezone + "\"";
								Output.printTrace("Trying to execute command : " + query, 3);
								BufferedReader bufin = null;
								try {
									Process p = Runtime.getRuntime().exec(new String[] {tfactlExe, "createtntprop", Properties.inventoryXMLFile, Properties.timezone});
									bufin = new BufferedReader(new InputStreamReader(p.getInputStream()));
									String line = null;
									while ((line = bufin.readLine()) != null) {
										Output.printTrace("TNT Configuration" + line, 3);
									}
									Output.printTrace("Successfully updated TNT Configuration in TFA ", 3);
								} catch (Exception e) {
									Output.print("NonRootMessageHandler : Exception in searchusingtnt");
								} finally {
									if (null != bufin) {
										bufin.close();
									}
								}
							}

							String tntHome = Properties.tfaHome + File.separator + "ext" + File.separator + "tnt" + File.separator + "bin" + File.separator + "tnt";
							// The args are eight "~" fields, and -1 keeps trailing empty ones so
							// indexes up to 7 exist. Field 0 gives -p, 3 gives -t, 4 gives -d or,
							// with field 5, -s and -l, and field 6 set to "1" adds -e. Field 2 is
							// appended as is, field 1 only when field 4 is empty, and field 7
							// lists nodes.
							String arg[] = actionArgs.split("~", -1);
							ArrayList <String> searchCmdArray = new ArrayList <String>();
							searchCmdArray.add(Properties.perlexe);
							searchCmdArray.add(tntHome);
							String nodes = arg[7].trim();
							if (arg[6].trim().equals("1"))
								searchCmdArray.add("-e");
							if (!arg[0].trim().equals("")) {
								searchCmdArray.add("-p");
								searchCmdArray.add(arg[0].trim());
							}
							int flag = 0;
							if (!arg[3].trim().equals("")) {
								searchCmdArray.add("-t");
								searchCmdArray.add(arg[3].trim());
							}
							if (!arg[4].trim().equals("")) {
								flag = 1;
								if (!arg[5].trim().equals("")) {
									searchCmdArray.add("-s");
									searchCmdArray.add(arg[4].trim());
									searchCmdArray.add("-l");
									searchCmdArray.add(arg[5].trim());
								} else {
									searchCmdArray.add("-d");
									searchCmdArray.add(arg[4].trim());
								}
							}
							// Example: "pat~X~Y~~~~1~" builds perl tnt -e -p pat Y X, because
							// field 4 is empty and so field 1 is added after field 2.
							searchCmdArray.add(arg[2].trim());
							if (flag == 0) {
								searchCmdArray.add(arg[1].trim());
							}
							BufferedReader son = null;
							String host1 = new Host().getHostname().trim();
							// The local search runs when no nodes are named or when the node text
							// contains this host's name as a substring. Its output lines go
							// straight to the client.
							if (nodes.equals("") || nodes.indexOf(host1) >= 0) {
								String[] searchCmd = searchCmdArray.toArray(new String[searchCmdArray.size()]);
								try {
									Process p = Runtime.getRuntime().exec(searchCmd);
									son = new BufferedReader(new InputStreamReader(p.getInputStream()));
									String str;
						            while ((str = son.readLine()) != null) {
						                writer.println(str);
									}
				
								} catch (Exception e) {
									Output.print("NonRootMessageHandler : Exception in searchusingtnt");
								} finally {
									if (null != son) {
										son.close();
									}
								}
							}
							// Only the originating node fans out; doSearchInAllNodes applies the
							// same node filter to the peers and skips this host.
							if (host.equals(host1)) {
								doSearchInAllNodes(writer, actionArgs);
							}
						}
						writer.println("DONE");
						commandExecuted = true;

					} else if (actionName.equals("startdiagcollection")) {
						// Diagnostic collection requests are validated piece by piece. Each
						// failure prints its message and FAILED, and only a request that passes
						// everything is stored as an Action.
						boolean error = false;
						String logMessage = null;
						BufferedWriter bw = null;
						FileWriter fw = null;
						boolean autoSrdc = false;
						// A null argument string means no options at all; the request is refused
						// and the session ends.
						if (actionArgs == null) {
							Output.printTrace("No Arguments passed for diagcollection ", 1);
							writer.println("No Arguments passed for diagcollection");
							writer.println("FAILED");
							commandExecuted = true;
							break;
						} else if(!actionArgs.contains(" -logid "))	{
							// A request without " -logid " cannot be tied to a collection id and
							// is refused, ending the session.
							Output.printTrace("logid was not passed for diagcollection ", 1);
							writer.println("logid was not passed for diagcollection");
							writer.println("FAILED");
							commandExecuted = true;
							break;
						} else {
							// The collection id is the text after the last colon, trimmed, and may
							// hold only letters, digits and hyphens.
							String passedID = actionArgs.substring(actionArgs.lastIndexOf(":") + 1).trim();
							if (passedID == null) {
								Output.printTrace("Attempt to pass null CollectionID to diagcollect", 1);
								writer.println("Illegal parameter passed to diagcollection : collectionID");
								writer.println("FAILED");
								commandExecuted = true;
								break;
							} else if (!(passedID == null) && !Pattern.matches("^[A-Za-z0-9\\-]+$", passedID)) {
								Output.printTrace("Attempt to pass invalid CollectionID to diagcollect as : " + passedID, 1);
								writer.println("Illegal parameter passed to diagcollection : collectionID");
								writer.println("FAILED");
								break;
							} else {
								// The options are the text before the last colon, split at every
								// "-". So " -tag t1 -logid 7" yields the chunks "", "tag t1 " and
								// "logid 7", and each chunk is matched by its leading word.
								String[] bdes = actionArgs.substring(0, actionArgs.lastIndexOf(":")).split("-");
								for (int i = 0; i < bdes.length; i++) {
									Output.printTrace("Argument_" + i + " " + bdes[i], 3);
									// A client may not choose the user; -user is added later from
									// reqUser.
									if (!error && (bdes[i].startsWith("user "))) {
										String passedUser = bdes[i].replaceFirst("user ","").trim();
										Output.printTrace("Attempt to pass -user to diagcollect as : " + passedUser, 1);
										writer.println("Illegal parameter passed to diagcollection -user");
										writer.println("FAILED");
										error = true;
									}
									if (!error && (bdes[i].startsWith("tag "))) {
										String passedTag = bdes[i].replaceFirst("tag ", "").trim();
										// Tags allow letters, digits, "_" and "-". A tag beginning
										// with "auto_srdc" marks the request to take the pending
										// automatic metadata.
										if (!Pattern.matches("^[A-Za-z0-9_\\-]+$", passedTag)) {
											Output.printTrace("Attempt to pass invalid -tag to diagcollect as : " + passedTag, 1);
											writer.println("Illegal parameter passed to diagcollection -tag");
											writer.println("FAILED");
											error = true;
										} else if (passedTag.startsWith("auto_srdc")) {
											autoSrdc = true;
										}
									}
									if (!error && (bdes[i].startsWith("logid "))) {
										String passedLogID = bdes[i].replaceFirst("logid ", "").trim();
										if (!Pattern.matches("^[0-9]+$", passedLogID)) {
											Output.printTrace("Attempt to pass invalid -logid to diagcollect as : " + passedLogID, 1);
											writer.println("Illegal parameter passed to diagcollection -logid");
											writer.println("FAILED");
											error = true;
										}
										if (!error) {
											// the id names the node that started the collection (this one, or the master of a cluster-wide one)
											String maskedHostname = host;
											if (Global.maskingOn) {
												maskedHostname = StringUtil.getReplacementFor(host);
											}
											// Example: logid "7" from host "n1" requires
											// collection id "7n1". With masking on, the masked
											// form of the host name takes the host's place.
											if (!(passedLogID + maskedHostname).equals(passedID)) {
												Output.printTrace("Attempt to pass invalid CollectionID to diagcollect as : " + passedID, 1);
												writer.println("Illegal parameter passed to diagcollection :CollectionID");
												writer.println("FAILED");
												error = true;
											}
										}
									}
									if (!error && (bdes[i].startsWith("z "))) {
										String passedZ = bdes[i].replaceFirst("z ","").trim();
										// The -z value allows letters, digits, "_", ".", "-" and
										// "+".
										if (!Pattern.matches("^[A-Za-z0-9_\\.\\-+]+$", passedZ)) {
											Output.printTrace("Attempt to pass invalid -z to diagcollect as : " + passedZ, 1);
											writer.println("Illegal parameter passed to diagcollection -z");
											writer.println("FAILED");
											error = true;
										}
									}
								}
								if (!error) {
									// The user is inserted before -logid so the collection runs
									// for the requesting user: "... -logid 7" becomes "... -user
									// dbuser -logid 7".
									actionArgs = actionArgs.replace(" -logid ", " -user " + reqUser + " -logid ");
									Output.printTrace("Adding : -user " + reqUser + " to actionArgs in diagcollect", 3);
									Output.printTrace("New actionArgs in diagcollect:" + actionArgs, 3);
								}
								// the repository check is skipped when -uid is passed
								if (!error && !actionArgs.contains("-uid")) {
									// A non-null result names the node whose repository is full
									// and closed, and the request is refused with that node in the
									// reply.
									logMessage = RepositoryManager.checkRepositoryIsOpenInNodes(actionArgs);
									if (logMessage != null) {
										Output.print("Repository is full and closed. So cannot execute action.");
										writer.println("Repository is full and closed in node!" + logMessage);
										writer.println("FAILED");
									}
								}
								// if repos check has passed then write action to
								// construct entry
								if (!error && logMessage == null) {
									Action diag = new Action(actionName, host, "tfactl", actionArgs);
									List <Map <String, String>> ips = null;	
									// Automatic requests copy the pending global metadata list and
									// clear it. That list is shared between handler threads, so
									// the first such request to arrive takes all entries present
									// at that moment.
									if (autoSrdc) {
										ips = new ArrayList <Map <String, String>>((List) Global.autoSrdcMetadata);
										Global.autoSrdcMetadata.clear();
									}
									// Without automatic metadata the action carries one map,
									// {collectionType=manual}.
									if (ips == null || ips.size() == 0) {
										ips = new ArrayList <Map <String, String>>();
										Map <String, String> metadata = new HashMap <String, String>();
										metadata.put("collectionType", "manual");
										ips.add(metadata);
									}
									
									// The metadata list is attached before the store, so it is
									// saved with the Action.
									diag.setMetadata(ips);
									diag.store();
									writer.println("SUCCESS");
								}
								commandExecuted = true;
							}
						}
					} else if (actionName.equals("indexSearch")) {
						String searchParas = actionArgs .trim();
						// Args are fields joined by "_TFAARGSEP_". The first field selects nodes
						// ("-local", this host's name, "-all" or a comma list); the rest are
						// appended after -tfahome <home> -indexloc <output>/index.
						String newallsearchParas[] = searchParas.split("_TFAARGSEP_");
						// Example: fields ["-all", "q"] give a five-element array, -tfahome, the
						// home, -indexloc, the index directory and q; the first field is not
						// passed to the searcher.
						String args[] = new String[newallsearchParas.length+3];
						
						boolean local = false;
						// The first field counts as local when it is "-local" or equals this
						// host's name ignoring case.
						if(newallsearchParas[0].equals("-local")||newallsearchParas[0].equalsIgnoreCase(localhost))
							local=true;
						
						args[0]="-tfahome";
						args[1]=Properties.tfaHome;
						args[2]="-indexloc";
						args[3]=Properties.outputDir+File.separator+"index";
						for(int i=1;i<newallsearchParas.length;i++)
						{
							args[i+3]=newallsearchParas[i];
						}
						Output.printTrace("Inside Non Root MessageHandler : indexSearch : ARGS: "+ searchParas, 3);
						String response=TFAIndexSearcher.indexSearch(args);
						// Only a request that names neither -local nor this host, and that came
						// from this node, is forwarded. An explicit node list sends one request
						// per listed node; otherwise every peer gets it.
						if(!local){
							if(host.equals(localhost)){
								String[] nodes = null;
								// A node list is used only when at least one more field follows
								// and the first field is neither empty nor "-all".
								if(newallsearchParas.length>1 && newallsearchParas[0]!=null && !newallsearchParas[0].equals("") && !newallsearchParas[0].equals("-all")) {
									String hosts = newallsearchParas[0];
									nodes = hosts.split(",");
									for(String node: nodes)
										Output.printTrace("indexSearch : "+node, 3);
								}
								if (nodes != null) {
									for(String node: nodes) {
										if(!node.equals("local"))
											performActionsInNode(searchParas, writer, "indexSearch", "DONE", "FAIL", true, node);																
									}
								} else {
									performActionsInRemoteNodes(searchParas, writer, "indexSearch", "DONE", "FAIL", true);
								}
							}
						}
						Output.printTrace("Inside Non Root MessageHandler : indexSearch : RESULT: " +response, 3);
						// The local result is written after any remote output, prefixed with this
						// host's name and "_TFAOPSEP_".
						writer.println(localhost+"_TFAOPSEP_"+response);
						
						writer.println("DONE");
					}
					else if(actionName.equals("indexElement"))
					{
						boolean cluster = false;
						String indexElementPara = actionArgs .trim();
						Output.printTrace("indexElement: ARGS - "+indexElementPara, 3);
						// Fields use the same "_TFAARGSEP_" format, but all are passed on: "-c"
						// becomes "-l" and marks a cluster-wide request, and every other field has
						// its masked special characters restored.
						String newallindexElementPara[] = indexElementPara.split("_TFAARGSEP_");
						String args[]=new String[newallindexElementPara.length+4];
						args[0]="-tfahome";
						args[1]=Properties.tfaHome;
						args[2]="-indexloc";
						args[3]=Properties.outputDir+File.separator+"index";
						Output.printTrace("indexElement: TFAHOME - "+args[1], 3);
						Output.printTrace("indexElement: INDEXLOC - "+args[3], 3);

						for(int i=0;i<newallindexElementPara.length;i++){
							if(newallindexElementPara[i].equals("-c")){
								cluster = true;
								args[4+i]="-l";
							}
							else
							{
								args[4+i]=Utilities.unMaskSplChars(newallindexElementPara[i]);
							}
						}			
						TFAIndexer.indexElement(args);
						// A cluster-wide request is forwarded unchanged, "-c" included. A peer
						// running this dispatch sees this node as sender, so it indexes locally
						// and does not forward again.
						if(cluster){
							if(host.equals(localhost)){
								performActionsInRemoteNodes(indexElementPara, writer, "indexElement","DONE", "FAIL", true);
							}
						}
						writer.println("DONE");
						commandExecuted = true;
					}
					
					else if (actionName.equals("indexMetadata")) {
						String searchParas = actionArgs.trim();
						String arg[] = searchParas.split("_TFAARGSEP_");
						
						// The first field selects the query: showdatatypes lists data types, and
						// showfields lists the fields of the type named in the second field. Any
						// other query gets no reply lines, not even DONE.
						if(arg[0].contains("showdatatypes")){
							Output.printTrace("Inside Non-Root MessageHandler : indexQuery : ARGS: "+ searchParas, 3);
							String response = TFAIndexManager.getDataTypes(Properties.tfaHome);
							Output.printTrace("Inside Non-Root MessageHandler : indexQuery : RESULT: "+ response, 3);
							writer.println(response);
							writer.println("DONE");
						}
						
						else if(arg[0].contains("showfields")){
							// The fields come from a searcher opened on the index under the output
							// directory.
							Output.printTrace("Inside Non-Root MessageHandler : indexQuery : ARGS: "+ searchParas, 3);
							String indexloc = Properties.outputDir + File.separator + "index";
							TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.tfaHome, indexloc);
							String response = searcher.getFieldsForDatatype(arg[1]);
							Output.printTrace("Inside Non-Root MessageHandler : indexQuery : RESULT: "+ response, 3);
							writer.println(response);
							writer.println("DONE");
						}
						
						commandExecuted=true;
					}
					
					
					else if (actionName.equals("createSimileTimeline")) {
						// Only constructs the timeline object and replies SUCCESS.
						SimileJSON simile = new SimileJSON();
						writer.println("SUCCESS");
						commandExecuted = true;
					} else if (actionName.equals("modifydirectorypermission")) {
						// Args are "<path>:<permission>[:<owner>[:1 for recursive[:<nodes>]]]",
						// split with TFAARGSEP; an empty owner field counts as none.
						actionArgs = actionArgs.trim();
						String arg[] = actionArgs.split(TFAARGSEP);
						String dirPath = arg[0].trim();
						String modPermission = arg[1].trim();
						String owner = null;
						boolean modrecursively = false;
						String nodes = "";
						String status = "";
						// Optional fields are read by position, so an owner field must be present,
						// even empty, for the recursive flag and the node list to be seen.
						if (arg.length > 2) {
							owner = arg[2].trim();
							if (owner.equals("")) {
								owner = null;
							}
						}
						if (arg.length > 3) {
							if (arg[3].trim().equals("1")) {
								modrecursively = true;
							}
						}
						if (arg.length > 4) {
							nodes = arg[4].trim();
						}
						
						// The owner check uses the canonical path, so a symbolic link is judged by
						// its target. An owner the helper cannot determine, null, is not refused.
						File file = new File(dirPath);
						String filePath = file.getCanonicalPath();
						String owner_of_modify_dir = FileHelper.getFileOwner (filePath);
						Output.printTrace("Modify Directory User : "+ reqUser, 3);
						Output.printTrace("Directory Owner : "+ owner_of_modify_dir, 3);
						if(owner_of_modify_dir != null && !owner_of_modify_dir.equals(reqUser)) {
							writer.print("User "+reqUser+ " does not have permission to modify the directory "+filePath);
							writer.println("FAILED");
							commandExecuted = true;
							// The return leaves run, so the finally block closes the connection.
							return;
						}
						Output.printTrace("Inside NonRootMessageHandler :" + filePath + " "+ modPermission + " " + owner + " " + modrecursively + "nodelist: " + nodes, 3);
			
						// The local change runs for no node list, "local", "all", or a list
						// containing this host's name as a substring.
						if ("".equals(nodes) || "local".equals(nodes) || "all".equals(nodes) || (nodes.contains(
							localhost))) {
							status = TFADirectoryManager.modifyDirectoryPermission(filePath, modPermission, 
									owner, modrecursively);
						}
						// Only the originating node forwards, and only when a node list was given;
						// the peers get the same args and apply them where they are named.
						if (host.equals(localhost) && !"".equals(nodes)) {
							modifyDirectoryInNodes(actionArgs, writer, nodes);
						}
						writer.println(status);
						commandExecuted = true;
					} else if (actionName.equals("adddirectory")) {
						// Args are the path followed by flag fields, split with TFAARGSEP. The
						// path must exist, be a directory and be owned by the requesting user.
						actionArgs = actionArgs.trim();
						Output.printTrace("actionArgs for add directory : " + actionArgs, 3);
						String arg[] = actionArgs.split(TFAARGSEP);
						String dirPath1 = arg[0];
						
						File dir = new File(dirPath1);
						// A missing path is refused before any ownership check, and the return
						// ends the session.
						if (!dir.exists() || !dir.isDirectory()) {
							writer.println("FAILED. Directory " + dirPath1 + " does not exist.");
							commandExecuted = true;
							return;
						}
						String dirPath = dirPath1;
						File file = new File(dirPath);
						String filePath = file.getCanonicalPath();
						String owner_of_add_dir = FileHelper.getFileOwner (filePath);
						Output.printTrace("Add Directory User : "+ reqUser, 3);
						Output.printTrace("Directory Owner : "+ owner_of_add_dir, 3);
						if(owner_of_add_dir != null && !owner_of_add_dir.equals(reqUser)) {
							writer.print("User "+reqUser+ " does not have permission to add the directory "+filePath);
							writer.println("FAILED");
							commandExecuted = true;
							return;
						}
						// System locations are refused after canonicalizing. Under /var only the
						// log, opt and adm subtrees pass, and under /etc only one named subtree;
						// /opt itself is refused but "/opt/app" passes. Example: "/var/log/app" is
						// accepted, "/var/lib/app" is not.
						if (filePath.equals(File.separator)
								|| filePath.startsWith(File.separator + "usr")
								|| filePath.startsWith(File.separator + "bin")
								|| filePath.startsWith(File.separator + "boot")
								|| (filePath.startsWith(File.separator + "var") 
										&& !(filePath.startsWith(File.separator + "var" + File.separator + "log") 
												|| filePath.startsWith(File.separator + "var" + File.separator + "opt")       
												|| filePath.startsWith(File.separator + "var" + File.separator + "adm")       
												|| filePath.startsWith(File.separator + "var" + File.separator + "opt" + File.separator + "oracle")
												))
								|| (filePath.startsWith(File.separator + "etc") 
										&& !filePath.startsWith(File.separator + "etc" + File.separator + "oracle"))
								|| filePath.equals(File.separator + "opt")
								|| filePath.startsWith(File.separator + "dev")
								|| filePath.startsWith(File.separator + "lib")
								|| filePath.startsWith(File.separator + "lib64")
								|| filePath.startsWith(File.separator + "media")
								|| filePath.startsWith(File.separator + "misc")
								|| filePath.startsWith(File.separator + "root")
								|| filePath.startsWith(File.separator + "proc")
								|| filePath.startsWith(File.separator + "sbin")
								|| filePath.startsWith(File.separator + "selinux")
								|| filePath.startsWith(File.separator + "srv")
								|| filePath.startsWith(File.separator + "tmp") 
						) {
							writer.println("No directories were added to TFA");
							commandExecuted = true;
							return;
						}
						// /net and a single component below it are refused, e.g. "/net/h1"; a
						// deeper path such as "/net/h1/logs" passes.
						if (Pattern.matches("^[/|\\\\]net[/|\\\\]*$", filePath) || Pattern.matches("^[/|\\\\]net[/|\\\\]([^//\\\\]+)[/|\\\\]*$", filePath)) {
							writer.println("No directories were added to TFA");
							Output.printTrace("Can not process dir " + dirPath, 1);
							commandExecuted = true;
							return;
						}
						
						String dirPathTemp1 = dirPath;
						String status1 = "";
						boolean isPvtDir = true;
						String instanceName = "";
						String dbName = "";
						String owner = reqUser;
						String componentName = "";
						String collectionPolicy = "exclusions";
						String nodes = "";
						boolean collectAllFiles = false;
						
						
						// Flags are matched in this order, so "-noexclusions" and "-node" are
						// decided before the prefix tests for -i, -d and -r. "-node n1,n2" takes
						// the text after the first space.
						for (int i = 1; i < arg.length; i++) {
							if (arg[i].trim().equals("-private")) {
								isPvtDir = true;
							} else if (arg[i].trim().equals("-noexclusions")) {
								collectionPolicy = "noexclusions";
							} else if (arg[i].trim().equals("-collectall")) {
								collectAllFiles = true;
								collectionPolicy="collectall";								
							} else if (arg[i].trim().startsWith("-node")) {
								nodes = arg[i].trim().split(" ")[1];
								Output.printTrace("nodelist: " + nodes, 3);
							} else if (arg[i].trim().startsWith("-i")) {
								instanceName = arg[i].trim().replaceFirst("-i ", "").trim();
							} else if (arg[i].trim().startsWith("-d")) {
								dbName = arg[i].trim().replaceFirst("-d ", "").trim();
							} else if (arg[i].trim().startsWith("-r")) {
								componentName = arg[i].trim().replaceFirst("-r ", "").trim();
								Output.printTrace("component:" + componentName, 3);
							}
						}

						List < String > comps = new ArrayList < String > ();
						List < String > subComp = new ArrayList < String > ();

						// Components are comma-separated. One containing "%" is kept whole as a
						// subcomponent and its part before "%" is also added as a component.
						// Example: "crs,asm%alert" gives components [crs, asm] and subcomponents
						// [asm%alert].
						if (!componentName.equals("")) {
							String temp[] = componentName.split(",");
							if (temp != null && temp.length > 0) {
								for (String x: temp) {
									if (!x.equals("")) {
										if (x.contains("%")) {
											Output.printTrace("contains % " + x, 1);
											// Use Sub Component
											subComp.add(x);
											String temp1[] = x.split("%");
											if (temp1 != null && temp1.length > 0) {
												comps.add(temp1[0]);
											}
										} else {
											// Use Component
											comps.add(x.trim());
										}
									}
								}
							}
						}
						
						// Same local rule as for permission changes. The directory is added with
						// the requesting user as owner and with the policy chosen by the flags.
						if ("".equals(nodes) || "local".equals(nodes) || "all".equals(nodes) || (nodes.contains(localhost))) {
							Output.printTrace("In NonRootMessageHandler : isPrivate:" + isPvtDir + " owner:" + owner + " collectionPolicy:" + collectionPolicy + " collectAll: " + collectAllFiles,3);
							Output.printTrace("In NonRootMessageHandler : components:" + comps + " subcomps:" + subComp + " database:" + dbName + " instance:" + instanceName, 3);

							status1 = TFADirectoryManager.addDirectory(dirPathTemp1, dbName, instanceName, comps, subComp, "", writer, isPvtDir,owner, collectionPolicy, collectAllFiles);
						}

						// The peer receives the full args, -node list included, and applies them
						// only where it is named.
						if (host.equals(localhost) && !"".equals(nodes)) {
							addDirectoryInNodes(actionArgs, writer, nodes);
						}

						writer.println(status1);
						commandExecuted = true;
					} else if (actionName.equals("checkdbexistence")) {
						// Args are "<db>[:<nodes>]"; the reply is DB EXISTS or DB DOES NOT EXIST,
						// then DONE.
						Output.printTrace("ActionArgs in checkdbexistence: " + actionArgs, 3);
						boolean xist = checkDbExistence(actionArgs, host);
						if (xist) {
							writer.println("DB EXISTS");
						} else {
							writer.println("DB DOES NOT EXIST");
						}
						writer.println("DONE");
					} else if (actionName.equals("checkrepositoryisopen")) {
						// Reports whether the local repository still accepts data.
						RepositoryManager repo = RepositoryManager.getInstance();
						if (repo.isRepositoryOpen()) {
							writer.println("Repository is open");
						} else {
							writer.println("Repository is full and closed");
						}
						writer.println("DONE");
					} else if (actionName.equals("checktagexists")) {
						// Args are "<tag>:<hosts>". The originating node asks the listed hosts; a
						// peer answers by looking for an entry named tag in its repository
						// directory.
						String tagName = actionArgs.split(":")[0];
						if (localhost.equals(host)) {
							String tagHost = actionArgs.split(":")[1];
							if (tagHost != null) {
								checkTagExistsInNodes(writer, tagHost, tagName);
							}
						} else {
							File file = new File(RepositoryManager.getInstance().getDirectory() + File.separator + tagName);
							if (file.exists()) {
								Output.printTrace("Tag " + tagName + " already exists in host " + localhost, 3);
								writer.println("Tag already exists in host " + localhost);
							}
						}
						writer.println("DONE");
					} else if (actionName.equals("checkdirectory")) {
						// Both directory-check actions pass the sending host and the args to
						// TFADirectoryManager and reply SUCCESS after the call returns.
						TFADirectoryManager.checkDirectory(host, actionArgs);
						writer.println("SUCCESS");
						commandExecuted = true;
					} else if (actionName.equals("donecheckingdirectory")) {
						TFADirectoryManager.doneChecking(host, actionArgs);
						writer.println("SUCCESS");
						commandExecuted = true;
					} else if (actionName.equals("removedirectory")) {
						// Args are "<path>[:<nodes>]". The owner check works on the canonical
						// path, like the other directory actions.
						actionArgs = actionArgs.trim();
						String status2 = "";

						Output.printTrace("In remove directory: " + actionArgs, 3);

						String arg[] = actionArgs.split(TFAARGSEP);
						String dirPath = arg[0];
						Output.printTrace("In remove directory dirPath: " + dirPath, 3);
						String nodes = "";
						if (arg.length > 1) {
							nodes = arg[1];
						}
						
						File file = new File(dirPath);
						String filePath = file.getCanonicalPath();
						String owner_of_remove_dir = FileHelper.getFileOwner (filePath);
						Output.printTrace("Remove Directory User : "+ reqUser, 3);
						Output.printTrace("Directory Owner : "+ owner_of_remove_dir, 3);
						// Removal requires that the requesting user owns the canonical path,
						// unless the owner cannot be determined.
						if(owner_of_remove_dir != null && !owner_of_remove_dir.equals(reqUser)) {
							writer.print("User "+reqUser+ " does not have permission to remove the directory "+filePath);
							writer.println("FAILED");
							commandExecuted = true;
							return;
						}

						Output.printTrace("In remove directory nodelist: " + nodes, 3);
						// With no nodes or "local" the directory is removed here. Otherwise only
						// the originating node acts, through removeDirectoryInNodes, which sends
						// the path without a node list so a peer running this dispatch takes this
						// local branch.
						if ("".equals(nodes) || "local".equals(nodes)) {
							status2 = TFADirectoryManager.removeDirectory(filePath, writer, false);
						} else {
							if (host.equals(localhost)) {
								status2 = removeDirectoryInNodes(writer, filePath, nodes);
							}
						}
						
						writer.println(status2);
						commandExecuted = true;
					}

					else if (actionName.equals("removesubdirectories")) {
						
						actionArgs = actionArgs.trim();
						String status3 = "";
						
						Output.printTrace("In remove subdirectory: " + actionArgs, 3);

						String arg[] = actionArgs.split(TFAARGSEP);
						String dirPath = arg[0];
						Output.printTrace("In remove subdirectory dirPath: " + dirPath, 3);
						String nodes = "";
						if (arg.length > 1) {
							nodes = arg[1];
						}
						
						File file = new File(dirPath);
						String filePath = file.getCanonicalPath();
						String owner_of_remove_dir = FileHelper.getFileOwner (filePath);
						Output.printTrace("Remove Directory User : "+ reqUser, 3);
						Output.printTrace("Directory Owner : "+ owner_of_remove_dir, 3);
						if(owner_of_remove_dir != null && !owner_of_remove_dir.equals(reqUser)) {
							writer.print("User "+reqUser+ " does not have permission to remove the directory "+filePath);
							writer.println("FAILED");
							commandExecuted = true;
							return;
						}

						Output.printTrace("In remove subdirectory nodelist: " + nodes, 3);
						// Same node handling as removedirectory. The reply is DONE whatever the
						// status, which is only traced.
						if ("".equals(nodes) || "local".equals(nodes)) {
							status3 = TFADirectoryManager.removeSubDirectories(filePath, writer);
						} else {
							if (host.equals(localhost)) {
								status3 = removeSubDirectoryInNodes(writer, filePath, nodes);
							}
						}
						writer.println("DONE");
						Output.printTrace("In remove subdirectory status: " + status3, 3);
						commandExecuted = true;
					}
					else if (actionName.equals("printbuildversion")) {
						writer.println(Properties.getTFABuildID());
						writer.println("DONE");
						commandExecuted = true;
					} 
					else if (actionName.equals("printprotocols")) {
						
						// Each list is sent with "!" and this host's name, e.g. "Available : [a,
						// b]!n1".
						Output.printTrace("Print Protocols Requested", 3);
						String avA = Global.availableProtocols.toString();
						String res = Global.restrictedProtocols.toString();
						writer.println("Available : " + avA + "!" + localhost);				
						writer.println("Restricted : " + res + "!" + localhost);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("manageips")) {
						// The collection id is the first space-separated token and the remaining
						// args are stored with the current time. Example: "c1 -x y" stores id "c1"
						// and args "-x y".
						String collectionID = actionArgs.split(" ")[0];
						boolean success = TFAIpsManager.addTFAIps(collectionID, Calendar.getInstance().getTime(), actionArgs.replace(collectionID + " ", ""));
						if (success) {
							writer.println("SUCCESS");
						} else {
							writer.println("FAILED");
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("removeips")) {
						boolean success = TFAIpsManager.removeTFAIps(actionArgs);
						if (success) {
							writer.println("SUCCESS");
						} else {
							writer.println("FAILED");
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("resumeips")) {
						// A resumed collection's id is sent before SUCCESS; null from the manager
						// means FAILED.
						String collectionID = TFAIpsManager.resumeTFAIps(actionArgs);
						if (collectionID != null) {
							writer.println(collectionID);
							writer.println("SUCCESS");
						} else {
							writer.println("FAILED");
						}
						writer.println("DONE");
						commandExecuted = true;
					}
					else if (actionName.equals("getsuspendedips")) {
						// Each suspended collection is one line: id, timestamp and stored args
						// separated by spaces.
						for(TFAIps tfaips : TFAIpsManager.getAllTFAIps()){
							writer.println(tfaips.getCollectionId()+" "+tfaips.getTimestamp()+" "+tfaips.getCmdArgs());
						}
						writer.println("DONE");
						commandExecuted = true;
					}
					else if (actionName.equals("testmail")) {
						// The recipient is the text before the first colon. Success is reported as
						// soon as start returns; no delivery result is awaited.
						Notification notement = new Notification();
						String args[] = actionArgs.split(":");
						notement.setTo(args[0].trim());
						notement.setFrom("tfa");
						notement.setSubject("Test Mail From TFA");
						notement.setMessage("This is test Message from TFA");
						notement.start();
						writer.println("Successfully sent mail to " + args[0].trim());
						writer.println("DONE");
						commandExecuted = true;
					}
					else if(actionName.equals("checktfaaccess"))
					{
						// checktfaaccess answers SUCCESS or FAILED with no DONE, while
						// checkuseraccess below sends ACCESS GRANTED only on success and then
						// DONE.
						boolean access = TFAAccessManager.checkUserAccess(actionArgs.split(":")[0].trim());
						if(access){
							writer.println("SUCCESS");
						} else {
							writer.println("FAILED");
						}
						commandExecuted = true;
					}
					else if(actionName.equals("checkaccessonremote"))
					{
						// Args are "<user>:<host>". The access manager may write its own lines to
						// the client before the verdict.
						String arg[] = actionArgs.split(":");
						boolean access = TFAAccessManager.checkUserAccessOnRemote(arg[0].trim(),arg[1].trim(), writer);
						if(access){
							writer.println("SUCCESS");
						} else {
							writer.println("FAILED");
						}
						commandExecuted = true;
					}
					else if(actionName.equals("checkuseraccess"))
					{
						boolean access = TFAAccessManager.checkUserAccess(actionArgs.split(":")[0].trim());
						if(access){
							writer.println("ACCESS GRANTED");
						}
						writer.println("DONE");
						commandExecuted = true;
					}
					else if(actionName.equals("listtfausers"))
					{
						TFAAccessManager.listTFAUsers(writer);
						writer.println("DONE");
						commandExecuted = true;
					}
					else if (actionName.equals("printExaDom0")) {
						// The literal NULL is sent when no host is registered.
						Output.printTrace("Inside printExaDom0 for : "+actionArgs,3);
						String registeredExaDom0Host = ExaDom0RegistryManager.getRegisteredExaDom0Host();
						if (registeredExaDom0Host == null) {
							writer.println("NULL");						
						} else {
							writer.println(registeredExaDom0Host);
						}
						writer.println("DONE");
						commandExecuted = true;
					}
                    else if(actionName.equals("gethashkey"))
                    {
                        // The hash key from the GPNP profile reader is sent as one line.
                        String hashKey = GPNPProfileXMLReader.getInstance().getHashKey();                        
                        writer.println(hashKey);
                        writer.println("DONE");
                        commandExecuted = true;
                    }
					else if (actionName.equals("showactionmonitor")) {
						Action.printAll(writer, null);
						writer.println("DONE");
						commandExecuted = true;
					} else if(actionName.equals("getLogDirectory")) {
						// Locations are sent with a trailing "!", e.g. "/u01/log!".
						writer.println(Properties.logDir.trim() + "!");
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("getInventoryLocation")) {
						// The arg is a host name. For this host the local directory is sent; for
						// another the request goes to that host, which, running this dispatch,
						// finds its own name and answers locally.
						String hostname = actionArgs.trim();
						if (localhost.equals(hostname)) {
							writer.println(Properties.inventoryDir.trim() + "!");
						} else {
							dumpRemoteInventoryLocation(writer, hostname);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printrepository")) {
						// Without args the local repository is listed. With a host name nothing
						// local is printed, and dumpRepositoryInAllNodes asks only that host, when
						// this node originated the request.
						String hostnm = "";
						if (actionArgs == null) {
							RepositoryManager.getInstance().printRepository(writer);
						} else {
							hostnm = actionArgs.trim();
						}
						String localhost_mch = new Host().getHostname().trim();
						if (host.equals(localhost_mch)) {
							dumpRepositoryInAllNodes(writer, hostnm);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if(actionName.equals("printlocationofrepository")) {
						// Traced at level 1 and sent as one line, without the "!" suffix used by
						// getRepositoryLocation.
						String dir =RepositoryManager.getInstance().getDirectory();
						Output.printTrace("printlocationofrepository"+dir, 1);
						writer.println(dir);
						writer.println("DONE");
						commandExecuted = true;
					}
					else if (actionName.equals("getRepositoryLocation")) {
						String hostname = actionArgs.trim();
						if (localhost.equals(hostname)) {
							writer.println(RepositoryManager.getInstance().getDirectory() + "!");
						} else {
							dumpRemoteRepositoryLocation(writer, hostname);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("getReplacedHostName")) {
						// The replacement comes from the masking table in StringUtil.
						String hostname = actionArgs.trim();
						String replacement = StringUtil.getReplacementFor(hostname);
						writer.println(replacement + "!");
						writer.println("DONE");
						commandExecuted = true;
					}
					else if (actionName.equals("printmaxsizeofrepository")) {
						writer.println(RepositoryManager.getInstance().getMaxSizeMegabytes());
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printactions")) {
						// Local actions are printed first, filtered by the args, then the peers'
						// actions when this node originated the request.
						Action.printAll(writer, actionArgs);
						String localhost_mch = new Host().getHostname().trim();
						if (host.equals(localhost_mch)) {
							dumpActionsInAllNodes(writer, actionArgs);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printOngoingCollections")) {
						Action.getOngoingCollections(writer);
						String localhost_mch = new Host().getHostname().trim();
						if (host.equals(localhost_mch)) {
							dumpOngoingCollectionsInAllNodes(writer);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printtfahome")) {
						// An empty line stands for an unset home; getTFAHome on the asking node
						// reads this reply.
						String tfaHome = Properties.tfaHome;
						Output.printTrace("Inside print printtfahome " + tfaHome, 3);
						if (tfaHome != null) {
							writer.println(tfaHome);
						} else {
							writer.println("");
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printreceivers")) {
						Output.printTrace("Print Receivers Requested", 3);
						TFAReceiver.printAll(writer, "collector", false);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printcollectors")) {
						// Collectors exist only on a node in receiver mode. An arg of "false"
						// passes false to printAll, and any other value passes true.
						Output.printTrace("Print Collectors Requested", 3);
						String args = actionArgs;
						if (tfaRunMode.equals("receiver")) {
							if (args.equals("false")) {
								TFAReceiver.printAll(writer, "receiver", false);
							} else {
								TFAReceiver.printAll(writer, "receiver", true);
							}
						} else {
							writer.println("No collectors found as you can't register collectors in collectors cluster");
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printcollections")) {
						// The optional arg is a window ending in h or d: "12h" gives 43200 seconds
						// and "3d" gives 259200. Without a recognized unit the window stays 0, and
						// the listing is scoped to reqUser.
						String greaterThan = null;
						long diffInSecs = 0l;
						if (actionArgs != null && !actionArgs.equals("")) {
							Output.printTrace("printcollections args: " + actionArgs, 3);
							String time = actionArgs.trim();
							int timeInHours;
							int timeInDays;
							if (time.endsWith("h")) {
								String strhours = time.substring(0, time.indexOf("h"));
								if (strhours != null) {
									timeInHours = new Integer(strhours);
									diffInSecs = timeInHours * 60 * 60;
									Output.printTrace("timeInHours " + timeInHours + " diffInSecs " + diffInSecs, 3);
								}
							} else if (time.endsWith("d")) {
								String strdays = time.substring(0, time.indexOf("d"));
								if (strdays != null) {
									timeInDays = new Integer(strdays);
									diffInSecs = timeInDays * 24 * 60 * 60;
									Output.printTrace("timeInDays " + timeInDays + " diffInSecs " + diffInSecs, 3);
								}
							}
						}
						writer.println(CollectionManager.printCollections(writer, diffInSecs, reqUser));
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("stopcollection")) {
						// mchOrLocal tells the collection manager whether this node originated the
						// request; its reply is printed without DONE.
						actionArgs = actionArgs.trim();
						boolean mchOrLocal = false;
						if (host.equals(localhost)) {
							mchOrLocal = true;
						}
						writer.println(CollectionManager.stopCollection(actionArgs, writer, mchOrLocal));
						commandExecuted = true;
					} else if (actionName.equals("printhosts")) {
						Output.printTrace("Print Hosts Requested", 3);
						TFAHost.printAll(writer);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printrobjects")) {
						// Only "show" and "showtype" print anything; other values get just DONE.
						String args = actionArgs;
						Output.printTrace("Print R Objects Requested and type is " + args, 3);
						if (args.equals("show") || args.equals("showtype")) {
							TFAReceiver.printRObjects(writer, "All", args);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("getsubcompvalues")) {
						// The values are written with print, so DONE follows them on the same line
						// unless they end with a line break.
						Output.printTrace("getsubcompvalues: " + actionArgs, 1);
						writer.print(ComponentEntityManager.getSubCompValues(actionArgs.trim()));
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printevents")) {
						String greaterThan = null;
						// The default window is 86400 seconds, one day. "-since" is matched
						// ignoring case and takes the same h or d forms as printcollections from
						// the following token.
						long diffInSecs = 86400l;
						String arg[] = actionArgs.trim().split(" ");
						List < String > cells = new ArrayList < String > ();

						for (int i = 0; i < arg.length; i++) {
							String s = arg[i].trim();
							if (s.equalsIgnoreCase("-since")) {
								String time = arg[i + 1];
								int timeInHours;
								int timeInDays;
								if (time.endsWith("h")) {
									String strhours = time.substring(0, time.indexOf("h"));
									if (strhours != null) {
										timeInHours = new Integer(strhours);
										diffInSecs = timeInHours * 60 * 60;
										Output.printTrace("timeInHours " + timeInHours + " diffInSecs " + diffInSecs, 3);
									}
								} else if (time.endsWith("d")) {
									String strdays = time.substring(0, time.indexOf("d"));
									if (strdays != null) {
										timeInDays = new Integer(strdays);
										diffInSecs = timeInDays * 24 * 60 * 60;
										Output.printTrace("timeInDays " + timeInDays + " diffInSecs " + diffInSecs, 3);
									}
								}
							}
							// "-cell all" reads names from cellnames.txt under the home's internal
							// directory, one per line; otherwise the next token is a comma list of
							// cells.
							if (s.equalsIgnoreCase("-cell")) {
								if (arg[i + 1].equalsIgnoreCase("all")) {
									BufferedReader bufin = null;
									String cellFile = Properties.tfaHome + File.separator + "internal"
											+ File.separator + "cellnames.txt";
									if (new File(cellFile).exists()) {
										try {
											bufin = new BufferedReader(new FileReader(cellFile));
											String line = null;
											while ((line = bufin.readLine()) != null) {
												cells.add(line.trim());
											}
										} catch (FileNotFoundException e) {
											Output.print("NonRootMessageHandler : FileNotFoundException encountered in printevents");
										} catch (IOException e) {
											Output.print("NonRootMessageHandler : IOException encountered in printevents");
										} finally {
											if (null != bufin) {
												bufin.close();
											}
										}
									}
								} else {
									String temp[] = arg[i + 1].split(",");
									for (String x: temp) {
										cells.add(x.trim());
									}
								}
							}
						}
						// Each event type prints its own lines for the window; the parameter
						// events take no window.
						InstanceStartup.printEvents(writer, diffInSecs);
						InstanceShutdown.printEvents(writer, diffInSecs);
						DatabaseParameter.printEvents(writer);
						DatabaseGeneralError.printEvents(writer, diffInSecs);
						AlertClusterEviction.printEvents(writer, diffInSecs);
						AlertClusterReconfiguration.printEvents(writer, diffInSecs);
						Generic.printEvents(writer, diffInSecs);
						AdrIncident.printEvents(writer, diffInSecs);
						// Cell events come from XML only when at least one cell was named.
						if (cells.size() > 0) {
							InstanceStartup.printXMLEvents(writer, diffInSecs, cells);
							InstanceShutdown.printXMLEvents(writer, diffInSecs, cells);
							DatabaseParameter.printXMLEvents(writer, cells);
							DatabaseGeneralError.printXMLEvents(writer, diffInSecs, cells);
							AlertClusterEviction.printXMLEvents(writer, diffInSecs, cells);
							AlertClusterReconfiguration.printXMLEvents(writer, diffInSecs, cells);
							Generic.printXMLEvents(writer, diffInSecs, cells);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printstartups")) {
						Output.printTrace("Print Startups Requested", 3);
						InstanceStartup.printAll(writer);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printshutdowns")) {
						Output.printTrace("Print Shutdowns Requested", 3);
						InstanceShutdown.printAll(writer);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printparameters")) {
						Output.printTrace("Print Parameters Requested", 3);
						DatabaseParameter.printAll(writer);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printerrors")) {
						Output.printTrace("Print Errors Requested", 3);
						DatabaseGeneralError.printAll(writer);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printclustereviction")) {
						Output.printTrace("Print Cluster Evictions Requested", 3);
						AlertClusterEviction.printAll(writer);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printclusterreconfig")) {
						Output.printTrace("Print Cluster Reconfigurations Requested", 3);
						AlertClusterReconfiguration.printAll(writer);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printgenericevent")) {
						Output.printTrace("Print Generic Events Requested", 3);
						Generic.printAll(writer);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printadrincidents")) {
						Output.printTrace("Print ADR Incidents Requested", 3);
						AdrIncident.printAll(writer);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printinventory")) {
						Output.printTrace("Print Inventory Requested " + actionArgs, 3);
						// No args, an empty string or "local" print this node's inventory; any
						// other value is a node selector for dumpInventoryInNodes.
						if (actionArgs != null && !actionArgs.trim().equals("") && !actionArgs.trim().equals("local")) {
							dumpInventoryInNodes(writer, actionArgs.trim());
						} else {
							TFAInventoryManager.printInventory(writer);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printinventorymerge")) {
						Output.printTrace("Print Inventory For Merge Requested", 3);
						TFAInventoryManager.printInvFilesForMerge(writer, actionArgs);
						writer.println("DONE");
						commandExecuted = true;
					}
					else if (actionName.equals("printdirectories")) {
						Output.printTrace("Inside printdirectories " + actionArgs, 3);
						String nodelist = null;
						String comp = "";
						String policy = "";
						String permission = "";
						if (actionArgs != null && !actionArgs.trim().equals("")) {
							try {
								// Args are "comp:policy:permission:nodes". A shorter value throws
								// at the missing index, and the catch keeps the fields set so far:
								// "crs:x" sets comp "crs" and policy "x", leaving permission empty
								// and nodes null, so the local dump runs.
								String arg[] = actionArgs.split(":");
								if (arg != null) {
									comp = arg[0];
									policy = arg[1];
									permission = arg[2];
									nodelist = arg[3];
								}
							} catch (Exception e) {
								// Do nothing
							}
						}
						Output.printTrace("Inside printdirectories comp: " + comp + " policy: " + policy + " permission: " + permission + " nodes: " + nodelist, 3);
						if (nodelist != null && !nodelist.equals("") && !nodelist.equals("local")) {
							// The three filters fill the parameters that dumpDirectoriesInNodes
							// names option, maxSize and maxCollections.
							dumpDirectoriesInNodes(writer, nodelist, comp, policy, permission);
						} else {
							TFADirectoryManager.dumpDirectories(writer, comp, policy, permission);
						}
						writer.println("DONE");
						commandExecuted = true;
					}
					else if (actionName.equals("printinvrunstat")) {
						// Local run statistics first, then each peer's when this node originated
						// the request.
						InventoryRun.print(writer);
						String localhost_mch = new Host().getHostname().trim();
						if (host.equals(localhost_mch)) {
							dumpInventoryRunStatsInAllNodes(writer);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("lastrediscoveryrun")) {
						// Only DONE is sent when there is no periodic checker or it has no
						// recorded run.
						Date lastRdisc = null;
						if (Global.getPeriodicCheckerThread() != null)
							lastRdisc = Global.getPeriodicCheckerThread().getLastRediscoveryRun();
						if (lastRdisc != null) {
							writer.println(lastRdisc);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printconfig")) {
						Output.printTrace("Print Config Requested "+ actionArgs, 3);
						// Args are "~"-separated key=value pairs, e.g. "node=local~name=all". A
						// node of "local" in any case prints here; any other node value is a
						// selector for dumpConfigInNodes.
						String arg[] = actionArgs.split("~");
						Map<String,String> args = new HashMap<String,String>();
						for (int i=0; i<arg.length; i++) {
							args.put(arg[i].split("=")[0].trim(),arg[i].split("=")[1].trim());
						}
						
						if((args.get("node")).equalsIgnoreCase("local")) {
							ConfigManager.printConfig(writer,args.get("name"));
						} else {
							dumpConfigInNodes(writer, args.get("node"), args.get("name"));
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printinternalconfig")) {
						Output.printTrace("Print Internal Config Requested "+ actionArgs, 3);
						// Each setting is printed with an extra line break after it.
						writer.println("Number of Threads to inventory files in parallel : "+Global.getThreadPoolSizeForInventory()+"\n");
						writer.println("File Count to switch inventory to parallel file processing : "+Global.getFileCountInventorySwitch()+"\n");
						if(Global.isInternalSearchString())
							writer.println("Search String based script execution : ON\n");
						else
							writer.println("Search String based script execution : OFF\n");
						if(Global.isCollectAllDirsByFile())
							writer.println("Collect All Directories by XML file : ON\n");
						else
							writer.println("Collect All Directories by XML file : OFF\n");
						String registeredExaDom0Host = ExaDom0RegistryManager.getRegisteredExaDom0Host();
						if (registeredExaDom0Host != null) {
							writer.println("Registered ExaDom0 Host: " + registeredExaDom0Host +"\n");
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printlog")) {
						// The local log comes first under a "Node:" line; peers are asked for
						// theirs only by the originating node.
						String localhost_mch = new Host().getHostname().trim();
						writer.println("Node: " + localhost_mch);
						LogFile.printLog(writer);
						if (host.equals(localhost_mch)) {
							printLogInAllNodes(writer);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (inputLine.contains("getcollectornodes")) {
						// From here several branches test the whole line with contains rather than
						// the action name, so the text may appear anywhere in the line.
						// addcollectornode is tested before addcollector because the second name
						// is part of the first.
						Set < String > set = RGlobal.collectorKeys.keySet();
						Output.printTrace("In getcollectornodes set size " + set.size(), 3);
						for (String x: set) {
							String temp = "Collector:" + x.trim();
							writer.println(temp);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (inputLine.contains("getcollectorkey")) {
						// An exact name match gives "name:key"; no match prints the text "null".
						Set < String > set = RGlobal.collectorKeys.keySet();
						Output.printTrace("In getcollectorkey set size " + set.size(), 3);
						String temp = null;
						for (String x: set) {
							if (x.equals(actionArgs)) {
								temp = x.trim() + ":" + RGlobal.collectorKeys.get(x);
								break;
							}
						}
						writer.println(temp);
						writer.println("DONE");
						commandExecuted = true;
					} else if (inputLine.contains("removecollector")) {
						// On a collector node the producer is stopped first: the file monitor
						// stops, realtime sending is switched off in the config, and
						// FileMonitor15.keeprunning is cleared.
						if (tfaRunMode.equals("collector")) {
							// Gracefully stop the producer
							stopProducer(writer);
							ConfigManager.set("r.send.data.realtime", "false", "BOOLEAN");
							FileMonitor15.keeprunning = false;
						}
						// The collector name is the first TFAARGSEP field. After its group is
						// removed, its entry leaves the port map, which is set in memory and
						// written to file.
						String value = actionArgs.split(TFAARGSEP)[0].trim();
						String ret = TFAReceiverManager.removeGroup_collector(value, host);

						Map portmap = Global.getPortMapping();
						portmap.remove(value);
						Output.printTrace("updating port mapping after removal of " + value, 3);
						Output.printTrace("port mapping after removal" + portmap, 3);
						Global.setPortMapping(portmap);
						Properties.writePortMappingToFile(portmap);

						writer.println(ret);
						String userName = Properties.tfaHome;
						// The user's collectorkey.store under "<home>/.<user>" is then pushed to
						// every peer with sendCollectorFile.
						String collectorKeyFileDir = userName + File.separator + "." + reqUser.trim() + File.separator + "collectorkey.store";
						sendCollectorFile(writer, collectorKeyFileDir);
						commandExecuted = true;
						writer.println("DONE");
						commandExecuted = true;
					}
					else if(actionName.equals("updatetfametadata")){
						// Args are "<topic>:<port>:<host>". The topic and home are set globally
						// and a metadata record is stored; addcollector broadcasts this action
						// when it first picks a receiver.
						String arg[] = actionArgs.trim().split(":");
						RGlobal.topic = arg[0];
						RGlobal.tfaHome = Properties.tfaHome;
						int port = Integer.parseInt(arg[1]);
						String originalhost = arg[2];
						new TFAMetaData(originalhost,RGlobal.topic,port).store();
						writer.println("DONE");
						commandExecuted = true;
					}
					else if (inputLine.contains("addcollectornode")) {
						TFAReceiverManager.addCollectorNode(actionArgs);
						writer.println("DONE");
						commandExecuted = true;
					} else if (inputLine.contains("addcollector")) {
						// Args are "~"-separated key=value pairs after a first field that is
						// skipped; the keys read are collector, roption, koption and ctype.
						String t[] = actionArgs.split("~");
						Map <String, String> map = new HashMap <String, String> ();

						for (int i = 1; i < t.length; i++) {
							map.put(t[i].split("=")[0].trim(), t[i].split("=")[1].trim());
						}

						String ccollector = map.get("collector");
						String collectorKey = null;
						String userName = Properties.tfaHome;
						String collectorKeyFileDir = userName + File.separator + "." + reqUser.trim() + File.separator + "collectorkey.store";
						String rexists = map.get("roption");
						String kexists = map.get("koption");
						String ctype = map.get("ctype");
						int port = 0;
						String opts = "";
						
						// roption is dot-separated: when its second part is "auto", the third
						// names an opts file. Example: "y.auto.c1" gives "<home>/.dbuser/c1.opts",
						// and the leading "y" means the collector key is read from the user's key
						// store rather than the in-memory map.
						String temp[] = rexists.trim().split("\\.");
						if (temp[1].equals("auto")) {
							opts = userName + File.separator + "." + reqUser + File.separator + temp[2] + ".opts";
							Output.printTrace("Opts file " + opts, 3);
						}
						if (rexists.startsWith("y")) {
							try {
								collectorKey = EncryptionUtil.encrypt(getKey(ccollector, collectorKeyFileDir));
							} catch (Exception e) {}
						} else {
							try {
								collectorKey = EncryptionUtil.encrypt(RGlobal.collectorKeys.get(ccollector.trim()));
							} catch (Exception e) {}
						}
						// Without a key the request ends with FAILED and DONE, and continue reads
						// the next request without ending the session.
						if (collectorKey == null) {
							writer.println("FAILED : Could not get the key of collector " + ccollector);
							writer.println("DONE");
							commandExecuted = true;
							continue;
						}
						String rhost = TFAMetaData.getTFAMetaData();
						Output.printTrace("got kopt:" + rhost, 1);
						// NONE means no receiver is known yet, so this node takes the role. It
						// picks a port, stores metadata under a random 9-character id, and
						// broadcasts "updatetfametadata" with "<host>:<port>:<id>", which that
						// action parses as topic, port and host.
						if (rhost.equals("NONE")) {

							port = TFAReceiverManager.getReceiverPort();
							RGlobal.receiverPortForCollectors = port;
							RGlobal.topic = localhost.trim();
							RGlobal.tfaHome = Properties.tfaHome;
							String rinfo = localhost.trim() + ":" + Integer.toString(port);
							Output.printTrace("updating rinfo in tfa nodes:" + rinfo, 1);
							rhost = rinfo;
							String randomNumber_ = new RandomString(9).nextString();
							new TFAMetaData(randomNumber_, RGlobal.topic, port).store();
							// broadcast rinfo to other tfa nodes
							String rinfo_rand = rinfo.trim() + ":" + randomNumber_;
                            String msg = localhost + ":updatetfametadata:" +rinfo_rand;
                            BroadcastMessage bm = new BroadcastMessage(msg);
                            bm.broadcast();
						}
						
						// A collector is registered once: the entity is stored with its encrypted
						// key and type, and the in-memory map gains the same key. A repeat request
						// only traces.
						if (RGlobal.collectorKeys.containsKey(ccollector)) {
							Output.printTrace("Collector node " + ccollector + " was already added to the Receiver " + localhost, 3);
						} else {
							Output.printTrace("Adding Collector node " + ccollector + " to the Receiver " + localhost, 3);
							TFAReceiver r = new TFAReceiver(ccollector.trim(), "blah", "blah", "/bah");
							r.setAttr("hostkey", collectorKey);
  							r.setAttr("type",ctype);
							r.store();
							RGlobal.collectorKeys.put(ccollector, collectorKey);
							Output.printTrace("Collector node " + ccollector + " added to the Receiver " + localhost, 3);
						}
						// The client gets the receiver as "PORT:<host>:<port>".
						writer.println("PORT:" + rhost);
						String rhosts = "";
						List < String > hosts = TFAHost.getHostsInTFA();
						for (String x: hosts) {
							if (rhosts.equals("")) {
								rhosts = x + ":" + port;
							} else {
								rhosts = rhosts + "," + x + ":" + port;
							}
						}
						rhosts = rhost;
						writer.println("RHOSTS=" + rhosts);
						int retVal = 0;
						// The wrap file is written only when roption named an opts file; a result
						// of 1 means the script printed an ERROR line.
						if (!opts.equals("")) {
							retVal = createWrapFile(opts, rhosts, reqUser);
						}
						if (retVal == 1) {
							writer.println("FAILED : Error while creating wrap file. Wrap file may not be proper xml file. Check TFA logs for details.");
						}
						// The originating node pushes the key store to peers and broadcasts
						// "syncclientobject" with the collector name, key and type as
						// "~"-separated key=value pairs.
						if (host.equals(localhost)) {
							sendCollectorFile(writer, collectorKeyFileDir);
							// The action text carries the encrypted key, the same value stored on
							// the receiver entity.
							String actioncommand = "cnode=" + ccollector.trim() + "~cpassword=" + collectorKey.trim() + "~ctype=" +ctype.trim();
                            String msg = localhost + ":syncclientobject:" +localhost+ "~" + actioncommand;
                            BroadcastMessage bm = new BroadcastMessage(msg);
                            bm.broadcast();
                        }
						writer.println("DONE");
						commandExecuted = true;
					} else if (inputLine.contains("syncreceivernodes")) {
						// The source node is the first colon field of the args.
						String info = actionArgs.split(":")[0];
						Output.printTrace("Syncing cluster nodes with source as " + info, 1);
						TFAReceiverManager.syncRNodes(info);
						writer.println("SUCCESS");
						commandExecuted = true;
					} else if (inputLine.contains("actionstore")) {
						// Args are "name:type:status:complete:completeTime:args". The action args
						// are all text after the first occurrence of the completeTime field and
						// one character; the action is stored for this host, and "null" leaves the
						// completion time unset.
						String actionDetails[] = actionArgs.split(":");
						String actionNameLocal = actionDetails[0];
						String actionTypeLocal = actionDetails[1];
						String status = actionDetails[2];
						boolean actionComplete = Boolean.parseBoolean(actionDetails[3]);
						String acompletetime = actionDetails[4];
						String arg = actionArgs.substring(actionArgs.indexOf(actionDetails[4]) + actionDetails[4].length() + 1);
						Action brodcastedAction = new Action(actionNameLocal, localhost, actionTypeLocal, arg);
						brodcastedAction.setActionStatus(status);
						brodcastedAction.setActionComplete(actionComplete);
						if (!acompletetime.equals("null")) {
							brodcastedAction.setActionCompleteTime(new Date(Date.parse(acompletetime)));
						}
						brodcastedAction.store();
						writer.println("SUCCESS");
						commandExecuted = true;
					} else if (actionName.equals("setconfig")) {
						// Only the grid owner read from crsconfig_params may change config;
						// getGridOwner gives "-1" when the owner is unknown.
						String loggedinUser = getGridOwner();
						Output.printTrace("GRID OWNER : " + loggedinUser, 1);
						if(reqUser.equals(loggedinUser)){
							Output.printTrace("flags for setconfig : " + actionArgs, 4);

							String configOption = actionArgs.trim();
							String replicationEnabled = "0";
							String key = null;
							// Example: "blackout=true:1:_TFAARGSEP_reason=x_TFAARGSEP_target=db1"
							// gives option "blackout=true", replication "1" and key
							// "reason=x_TFAARGSEP_target=db1". Without "_TFAARGSEP_", three fields
							// keep a colon inside the option, and two give option and flag.
							if (actionArgs.contains(":")) {
								if (actionArgs.contains("_TFAARGSEP_")) {
									configOption = actionArgs.split(TFAARGSEP)[0].trim();
									replicationEnabled = actionArgs.split(TFAARGSEP)[1].trim();
									key = actionArgs.split(":_TFAARGSEP_")[1].trim();
								} else if (actionArgs.split(TFAARGSEP).length == 3) {
									String tempOpt[] = actionArgs.split(TFAARGSEP);
									configOption = tempOpt[0].trim() + ":" + tempOpt[1].trim();
									replicationEnabled = tempOpt[2].trim();
								} else {
									configOption = actionArgs.split(TFAARGSEP)[0].trim();
									replicationEnabled = actionArgs.split(TFAARGSEP)[1].trim();
								}
							}
							// A redact change is replicated whatever flag was passed.
							if(configOption.contains("redact="))
								replicationEnabled = "1";
							// Peers get the original args with this node as sender, so when they
							// run this dispatch they apply the change and do not forward it again.
							if (host.equals(localhost) && replicationEnabled.equals("1")) {
								Output.printTrace("Setting flag across cluster...", 3);
								setConfigInAllNodes(writer, actionArgs);
							}

							String[] opt = configOption.trim().split("=");
							// An option without "=" splits into one part, changes nothing, and
							// gets only DONE.
							if(opt.length > 1){
								String option = opt[0].trim();
								String value = opt[1].trim();
								if(option.equalsIgnoreCase("blackout")){
									String status = "OFF";
									Date blackoutExpiry = null;
									String timeout = null;
									String target = "All";
									String reason = null;
									String blackoutKey = "blackout";
									
									DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
									// Extra keys set reason, timeout and target. A target such as
									// "db1" turns the key into "blackout.db1", so each target has
									// its own blackout entry.
									if(null != key){
										String k[] = key.split("_TFAARGSEP_");
										for(String s:k){
											if(s.contains("reason=")){
												reason = s.split("=")[1];
											} else if(s.contains("target=")){
												target = s.split("=")[1];
												blackoutKey = "blackout."+s.split("=")[1];
											} else if(s.contains("timeout=")){
												timeout = s.split("=")[1];
											} 
										}
									}
									// A blackout without its own timeout uses the current default
									// from blackout.timeout.
									if(null == timeout) {
										timeout = Global.blackoutTimeout;
									}
									String expiryTime = value;
									// true starts a blackout ending at now plus the timeout; the
									// config stores "true_<yyyyMMddHHmmssSSS>" and the global map
									// holds the expiry. Any other value removes the map entry and
									// stores the value as given.
									if(value.equalsIgnoreCase("true")){
										blackoutExpiry = Utilities.addToCurrentTime(timeout);
										String expiry = dateFormat.format(blackoutExpiry);
										expiryTime = value+"_"+expiry;
										Global.blackout.put(blackoutKey, blackoutExpiry);	
										status = "ON";
										Output.printTrace("Blackout time for "+blackoutKey+" - "+blackoutExpiry, 3);
									} else {
										Global.blackout.remove(blackoutKey);	
									}
									Utilities.updateConfigPropertiesFile(blackoutKey, expiryTime);

									String time = dateFormat.format(Calendar.getInstance().getTime());
									// Each blackout change is also indexed as a JSON record with
									// host, time, target, ON or OFF, timeout and reason, and
									// committed at once.
									String json = "{\"data_type\":\"blackout\",\"hostname\":\""+localhost+"\",\"timestamp\":"+time+",\"target\":\""+target+"\",\"action\":\""+status+"\",\"timeout\":\""+timeout+"\",\"reason\":\""+reason+"\"}";
									IndexGlobals.dataIndexer.indexRecord(json);
									IndexGlobals.dataIndexer.commit();
								} else if(option.equalsIgnoreCase("blackout.timeout")){
									// blackout.timeout sets the default used by later blackouts
									// that give no timeout, in memory and in the config file.
									Global.blackoutTimeout = value;
									Utilities.updateConfigPropertiesFile("blackout.timeout", value);
								}
								else if(option.equalsIgnoreCase("redact")){
									// redact is kept lowercased in memory but written to the
									// config file as given.
									Global.redact=value.toString().toLowerCase();
									Utilities.updateConfigPropertiesFile("redact", value);
								}
								 else {
									 // Other options are refused for this user even though the
									 // owner check passed.
									 Output.printTrace("User "+reqUser+" doesn't have access to perform this Config update. Config Option: " + option, 1);
									 writer.println("User "+reqUser+" doesn't have access to perform this Config update. Config Option: " + option + "\n" + "Please contact TFA Administrator.");
									 writer.println("FAIL");
								}
							}
						} else {
							// A user other than the grid owner is refused before any option is
							// parsed.
							writer.println("User "+reqUser+" doesn't have access to perform this action. Please contact TFA Administrator.");
							writer.println("FAIL");
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("updaternodes")) {
						// Args are "<h1~h2...>:<ph|pr>"; the number of hosts must be from 1 up to
						// the number of registered clients, else FAIL.
						String info = actionArgs;
						
						//check for invalid argument
						String args[] = info.split(":");
						if(args.length != 2) {
							writer.println("FAIL");
						} else {
							String hosts[] = args[0].split("~");
							String action = args[1];
							
							if (!action.equals("ph") && !action.equals("pr")){
								writer.println("FAIL");
							} else {			
								int availableHosts = hosts.length;
								List <String> temp = new ArrayList <String>();
								temp = TFAReceiver.getClients(null);
								int numbClients = temp.size();
								
								if(availableHosts == 0 || availableHosts > numbClients){
									writer.println("FAIL");
								} else {
									for(int i =0; i<hosts.length; i++) {
										Output.printTrace("NRMH update R objects source - "+hosts[i], 3);
										Output.printTrace("NRMH update R objects action - "+action, 3);
										TFAReceiverManager.updateRNodes(hosts[i], action, true, -1, null, null);
										// For "ph" the receiver nodes are resynced from this node
										// after each host update.
										if(action.equals("ph")){
											TFAReceiverManager.syncRNodes(localhost);
										}
									}
									writer.println("DONE");
								}
							}
						}
						commandExecuted = true;
					} else if (actionName.equals("removereceiver")) {
						String value1 = actionArgs.split(":")[0].trim();
						String ret = TFAReceiverManager.removeGroup(value1, host);
						Map portmap = Global.getPortMapping();
						portmap.remove(value1);
						Output.printTrace("updating port mapping after removal of " + value1, 3);
						Output.printTrace("port mapping after removal" + portmap, 3);
						Global.setPortMapping(portmap);
						Properties.writePortMappingToFile(portmap);
						writer.println(ret);
						commandExecuted = true;
					} else if (inputLine.contains("getpollingthreadaction")) {
						// Used by the sending host to poll for work. Its receiver entity gives the
						// group, and requested actions are looked up in fixed order:
						// updatereceivers, stopproducer, startmonitor, removecollector and
						// resetoosmonitor under "tfar_<group>_", then the two disk quota names
						// under "tfar_<host>_".
						TFAReceiver r = TFAReceiver.getReceiverEntityByHost(host.trim());
						// Example: host "n1" in group "g1" gives the prefixes "tfar_n1_" and
						// "tfar_g1_".
						String collectorHost = "tfar_" + host.trim() + "_";
						String group = r.getAttr("group");
						String collectionName = "tfar_" + group.trim() + "_";
						String actionName1 = null;
						List < Action > actions = Action.getAction(collectionName + "updatereceivers", "REQUESTED", false);
						if (actions.size() == 0) {
							actions = Action.getAction(collectionName + "stopproducer", "REQUESTED", false);
						}
						if (actions.size() == 0) {
							actions = Action.getAction(collectionName + "startmonitor", "REQUESTED", false);
						}
						if (actions.size() == 0) {
							actions = Action.getAction(collectionName + "removecollector", "REQUESTED", false);
						}
						if (actions.size() == 0) {
							actions = Action.getAction(collectionName + "resetoosmonitor", "REQUESTED", false);
						}
						if (actions.size() == 0) {
							actions = Action.getAction(collectorHost + "diskQuotaFull", "REQUESTED", false);
						}
						if (actions.size() == 0) {
							actions = Action.getAction(collectorHost + "diskQuotaAvailable", "REQUESTED", false);
						}
						// The first non-empty lookup is marked complete and its args sent; with no
						// requested action only DONE is sent.
						if (actions.size() > 0) {
							String action = updateActions(actions);
							Output.printTrace("Sending action to RM - " + action, 3);
							writer.println(action);
						}
						commandExecuted = true;
						writer.println("DONE");
					} else if (actionName.equals("printhostsandport")) {
						Output.printTrace("Print Hosts Requested", 3);
						// The receiver port is looked up once and cached globally; 0 means not yet
						// known.
						int mchreceiverPort = RGlobal.receiverPortForCollectors;
						if (mchreceiverPort == 0) {
							mchreceiverPort = TFAReceiverManager.getReceiverPort();
							RGlobal.receiverPortForCollectors = mchreceiverPort;
						}

						// Each entry prints as "Host Name:<host>,<port>"; unreachable peers are
						// absent from the map.
						Map result = getAllReceiverPorts(mchreceiverPort);
						Set set = result.entrySet();//get the set of key value pairs.  
						Iterator it = set.iterator(); //get an iterator.  
						while (it.hasNext()) {  //display elements  
							Map.Entry me = (Map.Entry) it.next();
							Output.printTrace("Host Name:" + me.getKey() + "," + me.getValue(), 3);
							writer.println("Host Name:" + me.getKey() + "," + me.getValue());
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("uploadtomos")) {
						// Args are "<SR>~<file1:file2...>". Missing fields end the session;
						// without the wallet file nothing is uploaded.
						List < Action > actionList = null;
						Action tempAction = null;
						String eWalletFile = Properties.tfaHome + File.separator + "ewallet.p12";
						String arg[] = actionArgs.split("~");
						if (arg.length < 2) {
							Output.printTrace("MOS Upload: Missing SR/Files arguments", 1);
							writer.println("Missing SR/Files arguments");
							writer.println("DONE");
							break;
						}
						String mosSr = arg[0];
						String mosFiles = arg[1];
						if (!new File(eWalletFile).exists()) {
							Output.printTrace("MOS Upload: Wallet file does not exists", 1);
							writer.println("MOS setup needs to be done to use -wallet option");
							writer.println("Run: tfactl setupmos");
						} else {
							int noOfFilesUpload = 0;
							int errorCount = 0;
							// Files are colon-separated in the second field.
							String mulFiles[] = mosFiles.split(":");
							Output.printTrace("MOS Upload: Uploading files to sr - " + mosSr, 3);
							for (int i = 0; i < mulFiles.length; i++) {
								Output.printTrace("MOS Upload: Uploading file  - " + mulFiles[i], 3);
								// Each file is uploaded separately; a non-zero result reports that
								// file, and the loop goes on with the next one.
								SRUpload srupload = new SRUpload(mosSr, mulFiles[i]);
								srupload.tfaHome = Properties.tfaHome;
								noOfFilesUpload = srupload.upload();
								if (noOfFilesUpload != 0) {
									Output.printTrace("MOS Upload: Upload failed for the file - " + mulFiles[i], 3);
									writer.println("Upload failed for the file - " + mulFiles[i]);
									continue;
								}
								writer.println("Sucessfully uploaded file - " + mulFiles[i]);
							}
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (certified && new MessageHandler(socket, in, writer).answer(host, actionName, actionArgs, inputLine)) {
						commandExecuted = true;
					} else {
						// Anything else gets this message and FAIL, and the session continues with
						// the next line.
						writer.println("Unknown or Invalid Action received for user : " + reqUser);
						writer.println("FAIL");
					}
				}
			}
			// End of stream: the lock file is removed if it is still there.
			checkAndRemoveFile(lkfile);
			Output.printTrace("NonRootMessageHandler : Closing and Exiting", 3);

		} catch (SSLHandshakeException sslhe) {
			// Socket errors end the session; the lock file is removed first, and the finally block
			// closes the streams.
			checkAndRemoveFile(lkfile);
			Output.print("NonRootMessageHandler : SSLHandshakeException in running NonRootMessageHandler Thread" + sslhe.getMessage());
			sslhe.printStackTrace();
		} catch (IOException e) {
			checkAndRemoveFile(lkfile);
			Output.print("NonRootMessageHandler : IOException in running NonRootMessageHandler thread");
			e.printStackTrace();
		} finally {
			try {
				if (null != writer) {
					writer.close();
				}
				if (null != in) {
					in.close();
				}
				if (null != newKeyFileBW) {
					newKeyFileBW.close();
				}
				if (null != socket) {
					socket.close();
				}
			} catch (IOException e) {
				Output.print("NonRootMessageHandler : Exception while closing resources: " + e.getMessage());
			}
		}
	}



	/**
	 * Removes the session lock file; it is called for each received line and on the exit paths, so
	 * most calls find nothing to remove.
	 */
	private void checkAndRemoveFile(File file) {
		// A missing or null file is ignored. The result of delete() is not checked.
		if (file != null && file.exists()) {
			try {
				file.delete();
			} catch (Exception exe) {
				exe.printStackTrace();
			}
		}
	}
	
	/**
	 * This asks every other host in the TFAHost table for its status and relays the replies line
	 * by line to outWriter.
	 */
	private void checkTFAMainInAllNodes (PrintWriter outWriter) {
		
		BufferedReader  in				=	null;
		String hostName					=	null;
		String selfHostName				=	new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor	=	null;
		
		String trustStore				=	Properties.trustStore;
		String trustStorePassword		=	Properties.trustStorePassword;
		
		CursorConfig cursorConfig		=	null;
		cursorConfig					=	new CursorConfig();
		// Read-uncommitted lets this scan of the host table see entries not yet committed and
		// avoids waiting on locks held by writers.
		cursorConfig.setReadUncommitted(true);
		
		try {
			// The cursor walks every stored host, this one included, and is closed in the finally
			// block.
			cursor					=	DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
			// Each remote node is asked for its status with "<self>:checkTFAStatus:". Its reply
			// lines are copied to outWriter unchanged.
			String sendString		=	selfHostName+":checkTFAStatus:"; 
			for (TFAHost thost : cursor) {
				hostName	=	thost.getHostname();
				// Only peers are contacted. The local host is skipped here and produces no line of
				// its own.
				if (!hostName.equalsIgnoreCase(selfHostName)) {
					Output.printTrace("Making Socket connection to :"+hostName, 3);
					SSLSocket sslsocket = SocketManager.getSecureSocketConnection(
							hostName.trim(), Global.getSocketPort(), trustStore,
							trustStorePassword);
					if ( sslsocket == null) {
						// A node that cannot be reached is reported as "CheckFAIL!<host>!-" so
						// that the output keeps one entry per node, and the scan moves on.
						outWriter.println("CheckFAIL!" + hostName + "!" + "-");
						continue;
					}
					// The writer autoflushes on println, so the request leaves before the blocking
					// read below.
					new PrintWriter(sslsocket.getOutputStream(), true).println(
							sendString);
					in =	new BufferedReader(new InputStreamReader(sslsocket.getInputStream()));
					String inputData =	null;
					// Unlike the dump methods, this reads until end of stream with no "DONE"
					// marker, so it returns only once the remote node closes the connection.
					while ((inputData = in.readLine()) != null) {
						outWriter.println(inputData);
					}
					// The reader is nulled after closing so the finally block does not close it
					// again.
					in.close();
					in			=	null;
					if (!sslsocket.isClosed()) {
						sslsocket.close();
					}										
				}
			}	
		} catch (UnknownHostException uhe) {
			// An unknown host or I/O error on one peer ends the scan, so later peers get no
			// request and no line.
			Output.printTrace("Don't know about host: " + hostName, 1);
		} catch (IOException ioe) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "+ hostName, 1);
			Output.print("NonRootMessageHandler : IOException in checkTFAMainInAllNodes");
		} finally {
			try {
				if ( null != in) {
					in.close();
				}
				cursor.close();
			} catch (Exception exe) {
				Output.print("NonRootMessageHandler : Exception in checkTFAMainInAllNodes while closing resources: "+exe.getMessage());
			}
		}
	}
	
	/**
	 * This returns the pid recorded in the internal .pidfile, or null.
	 */
	private String getPidOfTFAMain(){
		
		BufferedReader 	in		=	null;
		String pid				=	null;
		
		// The pid file is internalDir/.pidfile.
		try {
			in = new BufferedReader(new FileReader(Properties.internalDir+File.separator+".pidfile"));
			String str;
			// Only the last line of the pid file is kept. The result is null if the file is
			// missing or empty.
			while ((str = in.readLine()) != null) {
				Output.printTrace("Inside getPidOfTFAMain: "+str, 3);		            	
				pid	=	str;
			}
		} catch (FileNotFoundException fnfe) {
			// A missing pid file prints a stack trace and leaves the result null, which
			// checkTFAStatus then sends as the text "null".
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if ( null != in ) {
					in.close();
				}
			} catch (Exception exe) {
				Output.print("NonRootMessageHandler : Exception in getPidOfTFAMain while closing resources: "+exe.getMessage());
			}
		}
		
		return pid;
	}
	
	/**
	 * This prints directory listings for the selected nodes. Remote nodes are queried over SSL,
	 * and this node is handled directly.
	 */
	private void dumpDirectoriesInNodes(PrintWriter outWriter, 
			String subCmdString,
			String option,
			String maxSize,
			String maxCollections) {
		
		BufferedReader  in				=	null;
		String hostName					=	null;
		String selfHostName				=	new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor	=	null;
		
		String trustStore				=	Properties.trustStore;
		String trustStorePassword		=	Properties.trustStorePassword;

		CursorConfig cursorConfig		=	null;
		cursorConfig					=	new CursorConfig();
		cursorConfig.setReadUncommitted(true);	
	
		List <String> nodeList			=	new ArrayList<String>();
		
		try {
			
			// An empty string or "local" leaves nodeList empty, so the loop below does nothing and
			// this node prints nothing. Only "all" or a comma list fills it, e.g. "n1, n2" gives
			// ["n1", "n2"] after trimming.
			if (!subCmdString.equals("") && !subCmdString.equals("local")) {
				if (subCmdString.equals("all")) {
					cursor					=	DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
					for (TFAHost thost : cursor) {
						hostName	=	thost.getHostname().trim();
						nodeList.add(hostName);
					}
				} else {
					String [] subCmdArray		=	subCmdString.split(",");
					for (String aString : subCmdArray) {
						nodeList.add(aString.trim());
					}
				}
			}
			
			// The request line has the form
			// "<self>:printdirectories:<option>:<maxSize>:<maxCollections>", with fields separated
			// by colons. This means none of the values may contain ':'.
			String sendString		=	selfHostName+":printdirectories:"+option+":"+maxSize+":"+maxCollections; 
			
			// hostName tracks the node being contacted so the catch blocks can name it. An
			// IOException from one node ends the whole loop, and later nodes are skipped.
			for (String aHostName : nodeList) {
				hostName	=	aHostName;
				// The local node is served in-process rather than over a socket. It is still
				// included whenever it appears in "all" or in the given list.
				if (! aHostName.equalsIgnoreCase(selfHostName)) {
					Output.printTrace("Making Socket connection to :"+aHostName, 3);
					SSLSocket sslsocket = SocketManager.getSecureSocketConnection(
							aHostName.trim(), Global.getSocketPort(), trustStore,
							trustStorePassword);
					if ( sslsocket == null) {
						// Each unreachable node adds one "Connection refused!<host>" line, and the
						// loop goes on with the next node.
						outWriter.println("Connection refused!" + aHostName);
						continue;
					}
					new PrintWriter(sslsocket.getOutputStream(), true).println(
							sendString);
					in =	new BufferedReader(new InputStreamReader(sslsocket.getInputStream()));
					String inputData =	null;
					// Listen for "DONE" string
					while ((inputData = in.readLine()) != null) {
						if (inputData.equals("DONE")) {
							break;
						}
						outWriter.println(inputData);
					}
					in.close();
					in			=	null;
					if (!sslsocket.isClosed()) {
						sslsocket.close();
					}
				} else {
					// This node applies the same three filters directly to its own directory list,
					// at its place in the list order.
					TFADirectoryManager.dumpDirectories(outWriter, option,maxSize,maxCollections);
				}
			}		
		} catch (UnknownHostException uhe) {
			Output.printTrace("Don't know about host: " + hostName, 1);
		} catch (IOException ioe) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "+ hostName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpDirectoriesInNodes");
		} finally {
			try {
				if ( null != in) {
					in.close();
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception exe) {
				Output.print("NonRootMessageHandler : Exception in dumpDirectoriesInNodes while closing resources: "+exe.getMessage());
			}
		}
	}	
	
	/**
	 * This prints the named config for the selected nodes, locally or over SSL.
	 */
	private void dumpConfigInNodes(PrintWriter outWriter, String subCmdString, String configName) {
		
		BufferedReader  in				=	null;
		String hostName					=	null;
		String selfHostName				=	new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor	=	null;
		
		String trustStore				=	Properties.trustStore;
		String trustStorePassword		=	Properties.trustStorePassword;
		
		CursorConfig cursorConfig		=	null;
		cursorConfig					=	new CursorConfig();
		cursorConfig.setReadUncommitted(true);
	
		List <String> nodeList			=	new ArrayList<String>();
		

		
		try {
			
			// The same selector rules as dumpDirectoriesInNodes apply, except that "local" and
			// "all" match here in any letter case.
			if (!subCmdString.equals("") && !subCmdString.equalsIgnoreCase("local")) {
				if (subCmdString.equalsIgnoreCase("all")) {
					cursor					=	DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
					for (TFAHost thost : cursor) {
						hostName	=	thost.getHostname().trim();
						nodeList.add(hostName);
					}
				} else {
					String [] subCmdArray		=	subCmdString.split(",");
					for (String aString : subCmdArray) {
						nodeList.add(aString.trim());
					}
				}
			}
			
			// This asks each remote node to print its own local config, "node=local", for
			// configName, so the request is not forwarded again.
			String sendString		=	selfHostName+":printconfig"+":node=local~name="+configName; 
			
			for (String aHostName : nodeList) {
				hostName	=	aHostName;
				if (!aHostName.equalsIgnoreCase(selfHostName)) {
					Output.printTrace("Making Socket connection to :"+aHostName, 3);
					SSLSocket sslsocket = SocketManager.getSecureSocketConnection(
							aHostName.trim(), Global.getSocketPort(), trustStore,
							trustStorePassword);
					if ( sslsocket == null) {
						outWriter.println("Connection refused!" + aHostName);
						continue;
					}
					new PrintWriter(sslsocket.getOutputStream(), true).println(
							sendString);
					in =	new BufferedReader(new InputStreamReader(sslsocket.getInputStream()));
					String inputData =	null;
					// Listen for "DONE" string
					while ((inputData = in.readLine()) != null) {
						if (inputData.equals("DONE")){
							break;
						}
						outWriter.println(inputData);
					}
					in.close();
					in			=	null;
					if (!sslsocket.isClosed()) {
						sslsocket.close();
					}
				} else {
					// The local config is printed inline at this node's place in the list order.
					ConfigManager.printConfig(outWriter, configName);
				}
			}
			
		} catch (UnknownHostException uhe) {
			Output.printTrace("Don't know about host: " + hostName, 1);
		} catch (IOException ioe) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "+ hostName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpConfigInNodes");
		} finally {
			try {
				if ( null != in) {
					in.close();
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception exe) {
				Output.print("NonRootMessageHandler : Exception in dumpConfigInNodes while closing resources: "+exe.getMessage());
			}
		}
	}
	
	/**
	 * This prints the inventory of the selected nodes and, for "all", also prints the cell
	 * inventories read from XML files.
	 */
	private void dumpInventoryInNodes(PrintWriter outWriter, String subCmdString) {
		BufferedReader  in				=	null;
		String hostName					=	null;
		String selfHostName				=	new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor	=	null;
		
		String trustStore				=	Properties.trustStore;
		String trustStorePassword		=	Properties.trustStorePassword;
		
		CursorConfig cursorConfig		=	null;
		cursorConfig					=	new CursorConfig();
		cursorConfig.setReadUncommitted(true);
	
		List <String> nodeList			=	new ArrayList<String>();
		
		try {
			
			if (!subCmdString.equals("") && !subCmdString.equals("local") ) {
				if (subCmdString.equals("all")) {
					cursor					=	DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
					for (TFAHost thost : cursor) {
						hostName	=	thost.getHostname().trim();
						nodeList.add(hostName);
					}
				} else {
					String [] subCmdArray		=	subCmdString.split(",");
					for (String aString : subCmdArray) {
						nodeList.add(aString.trim());
					}
				}
			}
			
			// The request carries no args, so a peer running this dispatch takes its local branch
			// and prints only its own inventory.
			String sendString		=	selfHostName+":printinventory";
			
			for (String aHostName : nodeList) {
				hostName	=	aHostName;
				if (!aHostName.equalsIgnoreCase(selfHostName)) {
					Output.printTrace("Making Socket connection to :"+aHostName, 3);
					SSLSocket sslsocket = SocketManager.getSecureSocketConnection(
							aHostName.trim(), Global.getSocketPort(), trustStore,
							trustStorePassword);
					
					if ( sslsocket == null) {
						outWriter.println("Connection refused!" + aHostName);
						continue;
					}
					new PrintWriter(sslsocket.getOutputStream(), true).println(
							sendString);
					
					in =	new BufferedReader(new InputStreamReader(sslsocket.getInputStream()));
					String inputData 	=	null;
					// Listen for "DONE" string
					while ((inputData = in.readLine()) != null) {
						if (inputData.equals("DONE"))
							break;
						outWriter.println(inputData);
					}
					in.close();
					in			=	null;
					if (!sslsocket.isClosed()) {
						sslsocket.close();
					}
				} else {
					// This node prints its inventory directly when it appears in the list.
					TFAInventoryManager.printInventory(outWriter);
				}
			} 
		} catch (UnknownHostException uhe) {
			Output.printTrace("Don't know about host: " + hostName, 1);
		} catch (IOException ioe) {
			Output.printTrace("Couldn't get I/O for the connection to Host : "+ hostName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpInventoryInNodes");
		} finally {
			try {
				if ( null != in) {
					in.close();
				}
				if (null != cursor) {
					cursor.close();
				}
			} catch (Exception exe) {
				Output.print("NonRootMessageHandler : Exception in dumpInventoryInNodes while closing resources: "+exe.getMessage());
			} 
		}
		
		// Cell inventories are added only for "all", from files on this node. This runs after the
		// node loop whatever its outcome.
		if (subCmdString.equals("all")) {
			// Dump the inventory of the cells listed in cellnames.txt
			// by reading their inventory files
			BufferedReader 	fin						=	null;
			List <String> cellNameList 				=	new ArrayList<String>();
			String cellFileName						=	Properties.internalDir+File.separator+"cellnames.txt";
			if (new File(cellFileName).exists()) {
				// For each cell with an inventory file, create File entities from its info
				try {
					fin = new BufferedReader(new FileReader(cellFileName));
					String cellStr;
					// Each non-null line becomes a cell name after trimming, so a blank line
					// yields "" and looks for "inventory_.xml".
					while ((cellStr = fin.readLine()) != null) {
		            	cellNameList.add(cellStr.trim());
		            }
					fin.close();
					fin		=	null;
					
					if (cellNameList.size() > 0) {
						Output.printTrace("No of cells : "+cellNameList.size(), 3);
						for (String cellName : cellNameList) {
							String invFile	=	Properties.inventoryDir+File.separator+"inventory_"+cellName+".xml";
							// A cell without an inventory file is skipped silently.
							if (new File(invFile).exists()) {
								Output.printTrace("Inventory File exists : "+invFile, 3);
								CreateFileEntitiesFromXml cfefx		=	new CreateFileEntitiesFromXml(invFile);
								for (FileEntity fileEntity : cfefx.getFileEntities()) {
									fileEntity.printFileDetails(outWriter, cellName);
								}
							}
						}			
					}
				} catch (FileNotFoundException fnfe) {
					Output.print("NonRootMessageHandler : FileNotFoundException encountered in dumpInventoryInNodes");
				} catch (IOException ioe) {
					Output.print("NonRootMessageHandler : IOException encountered in dumpInventoryInNodes");
				} finally {
					try {
						if (null != fin)
							fin.close();
					} catch (IOException e) {
						Output.print("NonRootMessageHandler : Exception in dumpInventoryInNodes while closing resources: "+e.getMessage());
					}
				}
			}
		}
		
	}



    /**
     * Asks every other registered host for its ongoing collections and copies each reply, up to
     * its "DONE" line, to wrtout.
     */
    private void dumpOngoingCollectionsInAllNodes(PrintWriter wrtout)
    {
        SSLSocket echoSocket = null;
        PrintWriter out = null;
        BufferedReader in = null;
        String hostname = null,cmd;
        String myhostname = new Host().getHostname().trim();
        EntityCursor<oracle.rat.tfa.entity.TFAHost> tfaHosts = null;
        String cacert = Properties.trustStore;
        String pass = Properties.trustStorePassword;
        String line;
      
        // Add code to read from uncommited.
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        
        try
        {
            // Uncommitted reads let the host list be walked without waiting on locks held by
            // writers, at the cost of possibly seeing a host entry that is later rolled back.
            tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cc);
            // The request is one line of the form "<sender>:<command>", sent once and reused for
            // every remote host.
            cmd = myhostname+":printOngoingCollections";
            Iterator<oracle.rat.tfa.entity.TFAHost> i = tfaHosts.iterator();
            while(i.hasNext())
            {
                TFAHost ageObj = i.next();
		hostname = ageObj.getHostname();
		// This node is skipped, so the command only goes to the other registered hosts. The
		// comparison ignores case, and only the local name is trimmed.
		if(!hostname.equalsIgnoreCase(myhostname)){
                    Output.printTrace("Making Socket connection to :"+hostname,3);
                    echoSocket = SocketManager.getSecureSocketConnection(hostname.trim(),Global.getSocketPort(),cacert,pass);
                    if(echoSocket == null)
                    {
                        wrtout.println("Connection refused!"+hostname);
                        continue;
                    }
                    // Autoflush is on, so println pushes the command to the peer before the reply
                    // is read.
                    out = new PrintWriter(echoSocket.getOutputStream(), true);
                    out.println(cmd); 
                    in = new BufferedReader(new InputStreamReader(echoSocket.getInputStream()));
                    while ((line = in.readLine()) != null) 
                    {
                        if(!line.equals("DONE"))
                            wrtout.println(line);
                        else
                            break;
                    }
                    // The reader is closed and cleared before the next host so that the finally
                    // block never closes a stream that belongs to an earlier socket.
                    in.close();
                    in = null;
                    if(echoSocket.isClosed()==false)
                        echoSocket.close();
                }
            }
        } 
        catch (UnknownHostException e) 
        {
            Output.printTrace("Don't know about host: " + hostname,1);
        } 
        catch (IOException e) 
        {
            Output.printTrace("Couldn't get I/O for the connection to Host : " + hostname,1);
            Output.print("NonRootMessageHandler : IOException in dumpOngoingCollectionsInAllNodes");
        }
        finally
        {
            try{
                if(null != in)
                    in.close();
                if(null != tfaHosts)
                    tfaHosts.close();
            }
            catch(Exception ex){
                Output.print("NonRootMessageHandler : Exception in dumpOngoingCollectionsInAllNodes while closing resources: "+ex.getMessage());
            }
        }
    }
    
    /**
     * Asks every other registered host for its actions, optionally narrowed by tasked, and copies
     * each reply to wrtout.
     */
    private void dumpActionsInAllNodes(PrintWriter wrtout, String tasked) {
        SSLSocket echoSocket = null;
        PrintWriter out = null;
        BufferedReader in = null;
        String hostname = null,cmd;
        String myhostname = new Host().getHostname().trim();
        EntityCursor<oracle.rat.tfa.entity.TFAHost> tfaHosts = null;
        String cacert = Properties.trustStore;
        String pass = Properties.trustStorePassword;
        String line;

        // Add code to read from uncommited.
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        try {
            tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class)
                    .entities(null, cc);
            // With a non-null tasked the command is "<host>:printactions:<tasked>". With null,
            // concatenation would give the literal text "null", so the shorter form without the
            // third field replaces it.
            cmd = myhostname + ":printactions:" + tasked;
            if (null == tasked) {
                cmd = myhostname + ":printactions";
            }
            Iterator<oracle.rat.tfa.entity.TFAHost> i = tfaHosts.iterator();
            while (i.hasNext()) {
                TFAHost ageObj = i.next();
                hostname = ageObj.getHostname();
                if (!hostname.equalsIgnoreCase(myhostname)) {
                    Output.printTrace(
                            "Making Socket connection to :" + hostname, 3);
                    echoSocket = SocketManager.getSecureSocketConnection(
                            hostname.trim(), Global.getSocketPort(), cacert,
                            pass);
                    if (echoSocket == null) {
                        wrtout.println("Connection refused!" + hostname);
                        continue;
                    }
                    out = new PrintWriter(echoSocket.getOutputStream(), true);
                    out.println(cmd);
                    in = new BufferedReader(new InputStreamReader(
                            echoSocket.getInputStream()));
                    // Reply lines are copied until DONE, which is not copied; a peer that closes
                    // without DONE ends the read at end of stream.
                    while ((line = in.readLine()) != null) {
                        if (!line.equals("DONE")) {
                            wrtout.println(line);
                        } else {
                            break;
                        }
                    }
                    in.close();
                    in = null;
                    if (echoSocket.isClosed() == false) {
                        echoSocket.close();
                    }
                }
            }
        } catch (UnknownHostException e) {
            // An error on one host ends the loop; later hosts are not asked.
            Output.printTrace("Don't know about host: " + hostname, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "
                    + hostname, 1);
            Output.print("NonRootMessageHandler : IOException in dumpActionsInAllNodes");
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
                if (null != tfaHosts) {
                    tfaHosts.close();
                }
            } catch (Exception ex) {
                Output.print("NonRootMessageHandler : Exception in dumpActionsInAllNodes while closing resources: " + ex.getMessage());
            }
        }
    }
    
    /**
     * With an empty hostName, asks every other registered host for its repository listing. With a
     * non-empty hostName, asks only that host once.
     */
    private void dumpRepositoryInAllNodes(PrintWriter wrtout, String hostName)
    {
        SSLSocket echoSocket = null;
        PrintWriter out = null;
        BufferedReader in = null;
        String hostname = null,cmd;
        String myhostname = new Host().getHostname().trim();
        EntityCursor<oracle.rat.tfa.entity.TFAHost> tfaHosts = null;
        String cacert = Properties.trustStore;
        String pass = Properties.trustStorePassword;
        String line;
        
        // Add code to read from uncommited.
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        
        try
        {
            tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cc);
            // The request has no args, so a peer running this dispatch lists its own repository
            // and does not fan out further.
            cmd = myhostname+":printrepository";
            Iterator<oracle.rat.tfa.entity.TFAHost> i = tfaHosts.iterator();
            while(i.hasNext())
            {
                TFAHost ageObj = i.next();
		hostname = ageObj.getHostname();
                if(!hostname.equalsIgnoreCase(myhostname)){
                    // The target is swapped for hostName only after the cursor entry passes the
                    // self-check, so hostName itself is never compared against this node. An empty
                    // string keeps the cursor's host; null would throw here.
                    if(!hostName.equals(""))
                        hostname = hostName;
                    // Each exchange has its own try, so an error on one host is logged and the
                    // loop goes on; the inner finally clears in and echoSocket for the next host.
                    try {
                    Output.printTrace("Making Socket connection to :"+hostname,3);
                    echoSocket = SocketManager.getSecureSocketConnection(hostname.trim(),Global.getSocketPort(),cacert,pass);
                    if(echoSocket == null)
                    {
                        wrtout.println("Connection refused!"+hostname);
                        continue;
                    }
                    out = new PrintWriter(echoSocket.getOutputStream(), true);
                    out.println(cmd); 
                    in = new BufferedReader(new InputStreamReader(echoSocket.getInputStream()));
                    while ((line = in.readLine()) != null) 
                    {
                        if(!line.equals("DONE"))
                            wrtout.println(line);
                        else
                            break;
                    }
                    in.close();
                    in = null;
                    if(echoSocket.isClosed()==false)
                        echoSocket.close();
                    } catch (UnknownHostException e) {
                        Output.printTrace("Don't know about host: " + hostname,1);
                    } catch (IOException e) {
                        Output.printTrace("Couldn't get I/O for the connection to Host : " + hostname,1);
                        Output.print("NonRootMessageHandler : IOException in dumpRepositoryInAllNodes");
                    } finally {
                        try {
                            if(null != in)
                                in.close();
                            if(null != echoSocket && !echoSocket.isClosed())
                                echoSocket.close();
                        } catch (IOException ex) {
                            Output.print("NonRootMessageHandler : Exception in dumpRepositoryInAllNodes while closing resources: "+ex.getMessage());
                        }
                        in = null;
                        echoSocket = null;
                    }
                }
                // A non-empty hostName limits the work to one exchange: the first cursor entry
                // that is not this node triggers the connection to hostName, then the loop stops.
                // Entries that are this node are skipped without ending the loop.
                if (!hostName.equals("") && !ageObj.getHostname().equalsIgnoreCase(myhostname))
                    break;
            }
        } 
        finally
        {
            try{
                if(null != in)
                    in.close();
                if(null != tfaHosts)
                    tfaHosts.close();
            }
            catch(Exception ex){
                Output.print("NonRootMessageHandler : Exception in dumpRepositoryInAllNodes while closing resources: "+ex.getMessage());
            }
        
        }
    }
    
    /**
     * Asks gethost for the inventory location it holds for gethost and copies the reply to wrtout.
     * The request is not sent when gethost equals this node's name exactly; this check is
     * case-sensitive and does not trim gethost.
     */
    private void dumpRemoteInventoryLocation(PrintWriter wrtout, String gethost)
    {
        SSLSocket echoSocket = null;
        PrintWriter out = null;
        BufferedReader in = null;
        String cmd;
        String myhostname = new Host().getHostname().trim();
        String cacert = Properties.trustStore;
        String pass = Properties.trustStorePassword;
        String line;
        try
        {
            // The command is built before the self-check, so a null gethost fails at equals rather
            // than here.
            cmd = myhostname+":getInventoryLocation:"+gethost;
            
            if(gethost.equals(myhostname))
                return;
            Output.printTrace("Making Socket connection to :"+gethost,3);
            echoSocket = SocketManager.getSecureSocketConnection(gethost.trim(),Global.getSocketPort(),cacert,pass);
            if(echoSocket == null)
            {
                wrtout.println("Connection refused!"+gethost);
                return;
            }
            out = new PrintWriter(echoSocket.getOutputStream(), true);
            // The peer receives its own name as the argument, so when it runs this dispatch it
            // sends its local inventory directory followed by "!".
            out.println(cmd);
            in = new BufferedReader(new InputStreamReader(echoSocket.getInputStream()));
            while ((line = in.readLine()) != null) 
            {
                if(!line.equals("DONE"))
                    wrtout.println(line);
                else
                    break;
            }
            in.close();
            in = null;
            if(echoSocket.isClosed()==false)
                echoSocket.close();
        } 
        catch (UnknownHostException e) 
        {
            Output.printTrace("Don't know about host: " + gethost,1);
        } 
        catch (IOException e) 
        {
            Output.printTrace("Couldn't get I/O for the connection to Host : " + gethost,1);
            Output.print("NonRootMessageHandler : IOException in dumpRemoteInventoryLocation");
        }
        finally
        {
            try{
                if(null != in)
                    in.close();
            }
            catch(Exception ex){
                Output.print("NonRootMessageHandler : Exception in dumpRemoteInventoryLocation while closing resources: "+ex.getMessage());
            }
        
        }
    }
    
    /**
     * Same exchange as the inventory lookup, but asks gethost for its repository location instead.
     */
    private void dumpRemoteRepositoryLocation(PrintWriter wrtout, String gethost)
    {
        SSLSocket echoSocket = null;
        PrintWriter out = null;
        BufferedReader in = null;
        String cmd;
        String line;
        String myhostname = new Host().getHostname().trim();
        String cacert = Properties.trustStore;
        String pass = Properties.trustStorePassword;
        try
        {
            // The peer compares the argument with its own name and, when they match, sends its
            // repository directory with a trailing "!".
            cmd = myhostname+":getRepositoryLocation:"+gethost;
            if(gethost.equals(myhostname))
                return;
            Output.printTrace("Making Socket connection to :"+gethost,3);
            echoSocket = SocketManager.getSecureSocketConnection(gethost.trim(),Global.getSocketPort(),cacert,pass);
            if(echoSocket == null)
            {
                wrtout.println("Connection refused!"+gethost);
                return;
            }
            out = new PrintWriter(echoSocket.getOutputStream(), true);
            out.println(cmd);
            in = new BufferedReader(new InputStreamReader(echoSocket.getInputStream()));
            while ((line = in.readLine()) != null) 
            {
                if(!line.equals("DONE"))
                    wrtout.println(line);
                else
                    break;
            }
            in.close();
            in = null;
            if(echoSocket.isClosed()==false)
                echoSocket.close();
        } 
        catch (UnknownHostException e) 
        {
            Output.printTrace("Don't know about host: " + gethost,1);
        } 
        catch (IOException e) 
        {
            Output.printTrace("Couldn't get I/O for the connection to Host : " + gethost,1);
            Output.print("NonRootMessageHandler : IOException in dumpRemoteRepositoryLocation");
        }
        finally
        {
            try{
                if(null != in)
                    in.close();
            }
            catch(Exception ex){
                Output.print("NonRootMessageHandler : Exception in dumpRemoteRepositoryLocation while closing resources: "+ex.getMessage());
            }
        
        }
    }


	/* Collects the inventory run stats from all other nodes and writes them to out */
	private void dumpInventoryRunStatsInAllNodes(PrintWriter out) {
		SSLSocket s1 = null;
		BufferedReader in = null;
		String nodeName = null;
		Host h = new Host();
		String hostName = h.getHostname().trim();

		EntityCursor<TFAHost> hostCursor = null;
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;

		in = null;
		
		CursorConfig cursorConfig = new CursorConfig();
		// Dirty reads let the host list be scanned without waiting on writers' locks; a host being
		// added or removed may or may not be seen.
		cursorConfig.setReadUncommitted(true);
		try 
		{
			hostCursor = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);

			// No args follow the command, so a peer running this dispatch prints only its own
			// statistics.
			String command = hostName + ":" + "printinvrunstat";
			for (Iterator<TFAHost> iterator = hostCursor.iterator(); iterator
					.hasNext();) {
				TFAHost tfaHost = iterator.next();
				nodeName = tfaHost.getHostname();
				// This host is skipped because only the other nodes are queried; the host-name
				// comparison ignores case.
				if (!nodeName.equalsIgnoreCase(hostName)) {
					Output.printTrace("Making Socket connection to :"
							+ nodeName, Integer.valueOf(3));
					s1 = SocketManager.getSecureSocketConnection(
							nodeName.trim(), Global.getSocketPort(),
							trustStore, trustStorePassword);
					if (s1 != null) {
						PrintWriter pw = new PrintWriter(s1.getOutputStream(),
								true);
						pw.println(command);
					} else {
						out.println("Connection refused!" + nodeName);
						// An unreachable node is reported and the loop moves on, so one down node
						// does not stop the rest.
						continue;
					}
					in = new BufferedReader(new InputStreamReader(s1
							.getInputStream()));

					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						// "DONE" is the peer's end-of-reply marker and is not copied to out. If
						// the peer closes without sending it, the loop simply ends at end of
						// stream.
						if(inputLine.equals("DONE"))
						{
							break;
						}
						out.println(inputLine);
					}
					in.close();
					in = null;
					if (!s1.isClosed()) {
						s1.close();
						s1 = null;
					}
				}
			}
		} 
		catch (UnknownHostException e) 
		{
			Output.printTrace("Don't know about host: " + nodeName, Integer.valueOf(1));
		} 
		catch (IOException e) 
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ nodeName, Integer.valueOf(1));
			Output.print("NonRootMessageHandler : IOException in dumpInventoryRunStatsInAllNodes");
		}
		finally
		{
			try
			{
				// Only the reader is closed here; a socket left open by an exception is not closed
				// by this block.
				if(null != in)
					in.close();
				if(null != hostCursor)
					hostCursor.close();
			}
			catch(Exception ecp)
			{
				Output.print("NonRootMessageHandler : Exception in dumpInventoryRunStatsInAllNodes while closing resources: "+ecp.getMessage());
			}
		}
	}

	/* Collects the trace logs from all other nodes and writes them to out */
	private void printLogInAllNodes(PrintWriter out) {
		SSLSocket s1 = null;
		BufferedReader in = null;
		String nodeName = null;
		Host h = new Host();
		String hostName = h.getHostname().trim();

		EntityCursor<TFAHost> hostCursor = null;
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;

		in = null;
		
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);
		try 
		{
			hostCursor = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);

			// Same exchange as the inventory run stats, only the command word differs.
			String command = hostName + ":" + "printlog";
			for (Iterator<TFAHost> iterator = hostCursor.iterator(); iterator
					.hasNext();) {
				TFAHost tfaHost = iterator.next();
				nodeName = tfaHost.getHostname();
				if (!nodeName.equalsIgnoreCase(hostName)) {
					Output.printTrace("Making Socket connection to :"
							+ nodeName, Integer.valueOf(3));
					s1 = SocketManager.getSecureSocketConnection(
							nodeName.trim(), Global.getSocketPort(),
							trustStore, trustStorePassword);
					if (s1 != null) {
						PrintWriter pw = new PrintWriter(s1.getOutputStream(),
								true);
						pw.println(command);
					} else {
						// Each reachable peer's log follows in host iteration order.
						out.println("Connection refused!" + nodeName);
						continue;
					}
					in = new BufferedReader(new InputStreamReader(s1
							.getInputStream()));

					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						if(inputLine.equals("DONE"))
						{
							break;
						}
						out.println(inputLine);
					}
					in.close();
					in = null;
					if (!s1.isClosed()) {
						s1.close();
						s1 = null;
					}
				}
			}
		} 
		catch (UnknownHostException e) 
		{
			Output.printTrace("Don't know about host: " + nodeName, Integer.valueOf(1));
		} 
		catch (IOException e) 
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ nodeName, Integer.valueOf(1));
			Output.print("NonRootMessageHandler : IOException in printLogInAllNodes");
		}
		finally
		{
			try
			{
				if(null != in)
					in.close();
				if(null != hostCursor)
					hostCursor.close();
			}
			catch(Exception ecp)
			{
				Output.print("NonRootMessageHandler : Exception in printLogInAllNodes while closing resources: "+ecp.getMessage());
			}
		}
	}	

	// Sends the search request to the selected other nodes and writes their replies to out
	private void doSearchInAllNodes(PrintWriter out, String data) 
	{
		SSLSocket s1 = null;
		BufferedReader in = null;
		String nodeName = null;
		Host h = new Host();
		String hostName = h.getHostname().trim();

		EntityCursor<TFAHost> hostCursor = null;
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;

		in = null;
		
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);
		try 
		{
			hostCursor = DbManager.getInstance().getAllEntities(TFAHost.class)
					.entities(null, cursorConfig);

			String command = null;
			
			if (data != null) {
				// The whole search request is passed on unchanged after the command word.
				command = hostName + ":" + "searchusingtnt:" + data;
			} else {
				command = hostName + ":" + "searchusingtnt";
			}
			// The 8th "~"-separated field holds the nodes to search; empty means all nodes
			String nodes = data == null ? "" : data.split("~", -1)[7].trim();
			
			for (Iterator<TFAHost> iterator = hostCursor.iterator(); iterator
					.hasNext();) {
				TFAHost tfaHost = iterator.next();
				nodeName = tfaHost.getHostname();
				boolean analyze = false;
				// The node filter is a substring test, not an exact match: with nodes "node10", a
				// host named "node1" is also selected. An empty filter selects every host.
				if(nodes.equals("") || nodes.indexOf(nodeName)>=0)
				{
					analyze = true;
				}
				// This node is excluded even when named, because the caller has already run its
				// search.
				if (!nodeName.equalsIgnoreCase(hostName) && analyze ) {
					Output.printTrace("Making Socket connection to :"
							+ nodeName, Integer.valueOf(3));
					s1 = SocketManager.getSecureSocketConnection(
							nodeName.trim(), Global.getSocketPort(),
							trustStore, trustStorePassword);
					if (s1 != null) {
						PrintWriter pw = new PrintWriter(s1.getOutputStream(),
								true);
						pw.println(command);
					} else {
						// Unlike the other fan-out methods, the skip is reported as an error line
						// in out.
						out.println("\n\nERROR : Skipping analysis on the host "
								+ nodeName + " as TFA is down !\n\n");
						continue;
					}
					in = new BufferedReader(new InputStreamReader(s1
							.getInputStream()));

					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						if(inputLine.equals("DONE"))
						{
							break;
						}
						out.println(inputLine);
					}
					in.close();
					in = null;
					if (!s1.isClosed()) {
						s1.close();
						s1 = null;
					}
				}
			}
		} 
		catch (UnknownHostException e) 
		{
			Output.printTrace("Don't know about host: " + nodeName, Integer.valueOf(1));
		} 
		catch (IOException e) 
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : "
					+ nodeName, Integer.valueOf(1));
			Output.print("NonRootMessageHandler : IOException in doSearchInAllNodes");
		}
		finally
		{
			try
			{
				if(null != in)
					in.close();
				if(null != hostCursor)
					hostCursor.close();
			}
			catch(Exception ecp)
			{
				Output.print("NonRootMessageHandler : Exception in doSearchInAllNodes while closing resources: "+ecp.getMessage());
			}
		}
	}
			
	/* This method will get the tfahome of the given node */
	public String getTFAHome(String nodeName) {
		String tfaHome = "";
		SSLSocket s1 = null;
		BufferedReader in = null;
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		in = null;
		
		Host h = new Host();
		String hostName = h.getHostname().trim();
		// Example request: "n1:printtfahome". A peer running this dispatch replies with its home
		// path, or an empty line, and DONE.
		String command = hostName + ":" + "printtfahome";

		try 
		{
			// For this host an empty string is returned without any network call, so callers must
			// treat "" as "look locally".
			if(nodeName.equalsIgnoreCase(hostName))
			{
				Output.printTrace("tfahome: " + tfaHome, Integer.valueOf(3));
				return tfaHome;
			}
			Output.printTrace("Making Socket connection to :" + nodeName, Integer.valueOf(3));
			s1 = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(),trustStore, trustStorePassword);
			if (s1 != null) 
			{
				PrintWriter pw = new PrintWriter(s1.getOutputStream(),true);
				pw.println(command);
			} 
			else 
			{
				Output.print("Connection refused by " + nodeName);
				// This sentinel is returned in place of a path, so callers must compare against it
				// before using the value as a directory.
				tfaHome="CONNECTION REFUSED";
				return tfaHome;
			}
			in = new BufferedReader(new InputStreamReader(s1.getInputStream()));

			String inputLine;
			while ((inputLine = in.readLine()) != null) 
			{
				// "FAIL" also ends the read, leaving whatever lines came before it in tfaHome.
				// Lines are joined with no separator, so a multi-line reply runs together.
				if(inputLine.equals("DONE"))
				{
					break;
				}
				if(inputLine.equals("FAIL")) {
					break;
				}
				tfaHome = tfaHome + inputLine;
			}
			in.close();
			in = null;

			if (!s1.isClosed()) 
			{
				s1.close();
				s1 = null;
			}
		} catch (UnknownHostException e) 
		{
			Output.print("Unknown host: " + nodeName);
		} 
		catch (IOException e) 
		{
			Output.print("NonRootMessageHandler : IOException while getTFAHome");
		}finally
		{
			try
			{
				if(null != in)
					in.close();
			}
			catch(Exception ecp)
			{
				Output.print("NonRootMessageHandler : Exception in getTFAHome while closing resources: "+ecp.getMessage());
			}
		}
		
		Output.printTrace("tfahome: " + tfaHome, Integer.valueOf(3));
		return tfaHome;
	}
	
	// Initiates the transfer of the zip file
	private void initiateZipTransferUsingTag(String rootNode, String tag,
			PrintWriter out) {
		SSLSocket s1 = null;
		Host h = new Host();
		String hostName = h.getHostname().trim();

		// The tag is resolved again to a file path; an unknown tag returns with nothing sent to
		// the client. Example: tag "cellnames" with a 2048-byte file sends
		// "n1:zipreadyfortransferusingtag:cellnames:2048".
		String fileName = getCommandFromTag(tag);

		if (fileName == null) {
			return;
		}
		// File.length() gives 0 for a missing file, so a bad path is still announced, with length
		// 0.
		long length = new File(fileName).length();

		// The peer is given the byte count so it knows how much to read for this tag.
		String command = hostName + ":" + "zipreadyfortransferusingtag" + ":" + tag + ":" + length;
		
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;

		s1 = null;

		try 
		{
			Output.printTrace("Making secure socket connection to " + rootNode, Integer.valueOf(3));
			Output.printTrace("Sending message that file is ready for transfer " + tag, Integer.valueOf(3));

			// Nothing is read back; the root node acts on the notice and drives the transfer itself.
			s1 = SocketManager.getSecureSocketConnection(rootNode.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
			if (s1 != null) 
			{
				PrintWriter pw = new PrintWriter(s1.getOutputStream(), true);
				pw.println(command);
				// The socket is closed right after the line is sent.
				s1.close();
			} 
			else 
			{
				out.println("Connection refused!" + rootNode);
				return;
			}
		} catch (Exception com) 
		{
			Output.print("NonRootMessageHandler : Exception in sending message that file is ready for transfer");
		}
	}
	
	// Checks whether the database exist on a particular node or not
	private boolean checkDbExistence(String name, String nodeName) {
		// name has the form "db" or "db:node1,node2". Text after a second colon is ignored.
		String[] nameTypeArr = name.trim().split(":");
		String nameArr = nameTypeArr[0];
		String[] typeArr = null;
		boolean exists = false;
		Host h = new Host();
		String hostName = h.getHostname().trim();
		String status = "";
		if(nameTypeArr.length >1 && nameTypeArr[1] != null && !nameTypeArr[1].equals(""))
		{
			typeArr = nameTypeArr[1].split(",");
			for(String arr:typeArr)
			{
				Output.printTrace("checkDbExistence : "+arr, Integer.valueOf(3));
			}
		}
		
		Output.printTrace("Checking for existence of database : "+nameArr + " in nodes : "+typeArr, Integer.valueOf(3));
		List<String> nodesToFindDBToBeCollectedList = null;
		if(typeArr != null && typeArr.length >0)
		{
			nodesToFindDBToBeCollectedList = Arrays.asList(typeArr);
		}
		// The local mapping check runs when no node list was given, or when the list names "local"
		// or this host exactly. Hosts in the list are compared case-sensitively here.
		if(typeArr == null || nodesToFindDBToBeCollectedList != null && (nodesToFindDBToBeCollectedList.contains("local") || nodesToFindDBToBeCollectedList.contains(hostName)))
		{
			//Check gDirectoryMapping for existence of the database
			
			DirectoryMappings dms = DirectoryMappings.getInstance();
			Vector <DirectoryMappingType> dmtVec = dms.getDirectories();
			
			Set<String> databaseNamesSet = new HashSet<String>();
	
			for (DirectoryMappingType dmt : dmtVec) 
			{
				databaseNamesSet.add(dmt.database);
			}
			
			// Only the all-lowercase and all-uppercase forms of the name are matched, so a
			// mixed-case name such as "MyDb" is found only if the mapping stores it exactly that
			// way.
			if (databaseNamesSet.contains(nameArr.toLowerCase()) || databaseNamesSet.contains(nameArr.toUpperCase())) 
			{
				exists = true;
			}
		
		}
		Output.printTrace("Database exists : "+exists, Integer.valueOf(3));

		// A local hit returns at once, so no remote node is asked.
		if (exists)
			return exists;
		else
			status = "";

		if(typeArr != null)
		{
			// Entries are tried in list order and the first "DB EXISTS" wins; "local" is skipped
			// because the mapping check above already covered it.
			for(String node:typeArr)
			{
				if(!node.equals("local"))
				{
					// The peer gets only the name, so a peer running this dispatch does just its
					// local check. performActionsInNode returns the first DONE or status line,
					// "Failed Socket Connection" when unreachable, or "SUCCESS" without contact
					// for this host.
					status = performActionsInNode(nameArr, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, node);
					Output.printTrace("Database exists STATUS: "+status, Integer.valueOf(3));
					if(status.equals("DB EXISTS"))
					{
						return true;
					}
				}
			}
		}
		else
		{
			// With no node list, the remote lookup happens only when the caller is this host;
			// otherwise the method returns false after the local check. The loop asks every host
			// in the store, this one included.
			if (nodeName.equalsIgnoreCase(hostName)) 
			{
				EntityCursor<TFAHost> hostCursor = null;

				CursorConfig cursorConfig = new CursorConfig();
				cursorConfig.setReadUncommitted(true);
				try 
				{
					hostCursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, cursorConfig);
	
					for (Iterator<TFAHost> iterator = hostCursor.iterator(); iterator.hasNext();) 
					{
						TFAHost tfaHost = iterator.next();
	
						// The local host is in the store too; its turn returns "SUCCESS" from
						// performActionsInNode, which does not count as a hit.
						status = performActionsInNode(nameArr, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, tfaHost.getHostname());
						Output.printTrace("Database exists STATUS: "+status, Integer.valueOf(3));
						if(status.equals("DB EXISTS"))
						{
							return true;
						}
					}
				} catch (Exception e) 
				{
					Output.printTrace("MessageHandler : Exception in checkDbExistence", Integer.valueOf(1));
				}		
				finally
				{
					try
					{
						// hostCursor stays null if opening the cursor throws, so this close throws
						// NullPointerException; the catch below logs it.
						hostCursor.close();
					}
					catch(Exception ecp)
					{
						Output.print("MessageHandler : Exception while closing the cursor in checkDbExistence");
					}
				}
		}
		}
		
		return exists;

	}



	/**
	 * Asks host to run cmd as ownerNew and relays its output to out until DONE.
	 */
	private void sendCommandToRemoteHostPrint(String host, String cmd, PrintWriter out, String directory, String ownerNew)
	{
		Output.printTrace( "Sending command "+ cmd +" to remote host : " + host,  Integer.valueOf(3));
		Host hst = new Host();
		String localHostName = hst.getHostname().trim();
		// Example: owner "dbuser", cmd "tfactlips" and directory "-x 1" give
		// "n1:runcommandinhost:su dbuser -c tfactlips:-x 1".
		String mesgtoSend =  localHostName +":runcommandinhost:su "+ ownerNew + " -c "+ cmd + ":"+directory ;
		
		String trustStoreFile = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;

        PrintWriter writer = null;
        
        BufferedReader responsesFromServer = null;
        SSLSocket socket = null;
		try
        {
        	Output.printTrace( "Making secure socket connection to " +host, Integer.valueOf(3));
        	Output.printTrace( "Sending message to execute command : " + cmd,  Integer.valueOf(3));
        	socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStoreFile, trustStorePasswd);
			if (socket == null)
			{
				String messageFromServer = "Connection refused!" + host;
				out.println(messageFromServer);
				return;
			}
			writer = new PrintWriter(socket.getOutputStream(), true);
			
			String messageFromServer = null;
			writer.println(mesgtoSend);
			
			// Get a communication stream associated with the socket
			responsesFromServer = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			while ((messageFromServer = responsesFromServer.readLine()) != null)
			{
				if (messageFromServer.equals("DONE"))
					break;
				out.println(messageFromServer);
			}
			responsesFromServer.close();
			responsesFromServer = null;
            if(!socket.isClosed())
            	socket.close();
		}
		catch (Exception e)
		{
			String exceptionMsg = "NonRootMessageHandler : Exception in sendCommandToRemoteHostPrint: " + e.getMessage();
			Output.print(exceptionMsg);
		}
		finally
		{
			try
			{
				if (null != responsesFromServer)
					responsesFromServer.close();
			} 
			catch (Exception e) 
			{
				String exceptionMsg = "NonRootMessageHandler : Exception in sendCommandToRemoteHostPrint while closing resources: " + e.getMessage();
				Output.print(exceptionMsg);
			}
		}
	}
	
	/**
	 * Asks each listed host whether tag exists in its repository, relaying its replies, and stops
	 * at the first host that reports it.
	 */
	private void checkTagExistsInNodes(PrintWriter out, String nodeList, String tag)
	{
		BufferedReader in = null;
		PrintWriter writer = null;
		Host host = new Host();
		String localHostName = host.getHostname().trim();
		String trustStoreFile = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;
		int fail = 0;
		SSLSocket socket =null;
		String[] nodesTempArray = null;
		String nodeTempName = null;
		CursorConfig cursorConfig = new CursorConfig(); 
		cursorConfig.setReadUncommitted(true);
		try
		{
			// Host names may be separated by spaces or commas, e.g. "n1,n2" or "n1 n2".
			nodesTempArray = nodeList.split("[ ,]");
			String mesgtoSend = localHostName + ":checktagexists:" + tag;
		
			for(String node: nodesTempArray)
	        {
			   nodeTempName = node;
			   if (node.equalsIgnoreCase(localHostName))
					continue;
			   try {
			   Output.printTrace("Making Socket connection to :" + nodeTempName,  Integer.valueOf(3));
				socket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), trustStoreFile, trustStorePasswd); 
				// An unreachable host is skipped without any line to the client.
				if (socket == null)
					continue;
				writer = new PrintWriter(socket.getOutputStream(), true);
				writer.println(mesgtoSend);
				// Get a communication stream associated with the socket
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				String messageFromServer = null;
				while ((messageFromServer = in.readLine()) != null)
				{
					// the node ends its answer with DONE and keeps the connection open
					if (messageFromServer.equals("DONE"))
						break;
					if (messageFromServer.contains("Tag already exists"))
						fail = 1;
					out.println(messageFromServer);
				}
				
				// The break skips the close calls below; the inner finally closes the reader and
				// socket.
				if (fail != 0)
					break;
	            in.close();
	          	in = null;
	            if(!socket.isClosed())
	            	socket.close();
			   } catch (UnknownHostException e) {
				Output.print("Unknown host: " + nodeTempName);
			   } catch (IOException e) {
				Output.printTrace("Couldn't get I/O for the connection to Host : " + nodeTempName, Integer.valueOf(1));
				String exceptionMsg = "NonRootMessageHandler : IOException in checkTagExistsInNodes";
				Output.print(exceptionMsg);
			   } finally {
				try {
					if (null != in)
						in.close();
					if (null != socket && !socket.isClosed())
						socket.close();
				} catch (IOException e) {
					Output.print("NonRootMessageHandler : Exception in checkTagExistsInNodes while closing resources: " + e.getMessage());
				}
				in = null;
				socket = null;
			   }
	        }
		}
		finally
		{
			try
			{
				if (null != in)
					in.close();
			}
			catch (Exception e)
			{
				String exceptionMsg = "NonRootMessageHandler : Exception in checkTagExistsInNodes while closing resources: " + e.getMessage();
				Output.print(exceptionMsg);
			}
		}
	}
	
	/**
	 * Returns the inventory status string from InventoryRun, traced, for the checkTFAStatus reply.
	 */
	private String getInventoryRunStatus()
	{
		String inventoryRunStatus = InventoryRun.getInventoryStatus();
		Output.printTrace("status of Inventory Run : " + inventoryRunStatus, Integer.valueOf(3));
		return inventoryRunStatus;
	}
	
	/**
	 * Forwards an adddirectory request to the named or all hosts and, when this host is not among
	 * them, relays their output to out.
	 */
	private void addDirectoryInNodes(String dirToInclude, PrintWriter out, String localNodes)
	{
		BufferedReader in = null;
		PrintWriter writer = null;
		Host hst = new Host();
		String[] nodesTempArray = null;
		String nodeTempName = null;
		String localHostName = hst.getHostname().trim();
		EntityCursor<TFAHost> tfaHosts = null;
		String trustStoreFile = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;
		// Set when the local host is not among the given nodes; remote output is then relayed to the caller
		boolean localNodeIncluded = false;
		CursorConfig cursorConfig = new CursorConfig(); 
		cursorConfig.setReadUncommitted(true);
		List<String> clusterNodesList = new ArrayList<String>();
		try
		{
			if(localNodes.equals("all"))
			{
				tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig); 
				for(TFAHost host : tfaHosts)
				{
					nodeTempName = host.getHostname().trim();
					clusterNodesList.add(nodeTempName);
				}
			}
			else
			{
				String clusterNodes = localNodes;
				nodesTempArray = clusterNodes.split(",");
				
				for(String node : nodesTempArray)
				{
					clusterNodesList.add(node.trim());
				}
				
				// The test is a substring match on the raw list, so a list naming "n10" counts as
				// including host "n1".
				if(!localNodes.contains(localHostName))
					localNodeIncluded = true;
				
			}
			
			// The whole original args go out, -node list included; a peer applies them where it is
			// named, and the sender's name in the first field keeps it from forwarding.
			String mesgtoSend = localHostName + ":adddirectory:" + dirToInclude;
			
			for(String node: clusterNodesList)
	        {
			   nodeTempName = node;
			   if (node.equalsIgnoreCase(localHostName))
					continue;
			   Output.printTrace("Making Socket connection to :" + nodeTempName,  Integer.valueOf(3));
				SSLSocket socket = SocketManager.getSecureSocketConnection(nodeTempName.trim(), Global.getSocketPort(), trustStoreFile, trustStorePasswd);
				if (socket == null)
				{
					if(localNodeIncluded)
					{
						String messageFromServer = "Connection refused!" + nodeTempName;
						out.println(messageFromServer);
					}
					continue;
				}
				writer = new PrintWriter(socket.getOutputStream(), true);
				writer.println(mesgtoSend);
				// Get a communication stream associated with the socket
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				String messageFromServer = null;
				while ((messageFromServer = in.readLine()) != null)
				{
					// Reading stops at the first DONE, SUCCESS or FAILED line, which is relayed
					// before the break when output is relayed at all.
					if (messageFromServer.equals("DONE") || messageFromServer.startsWith("SUCCESS") || messageFromServer.startsWith("FAILED"))
					{
						Output.printTrace("fromServer : " + messageFromServer, Integer.valueOf(3));
						if (localNodeIncluded)
							out.println(messageFromServer);
						break;
					}
					else if (localNodeIncluded)
					{
						out.println(messageFromServer);
					}
				}
	            in.close();
	          	in = null;
	            if(!socket.isClosed())
	            	socket.close();
	        }
		}
		catch (UnknownHostException e)
		{
			Output.printTrace("Don't know about host: " + nodeTempName,  Integer.valueOf(1));
		}
		catch (IOException e)
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : " + nodeTempName,  Integer.valueOf(1));
			String exceptionMsg = "NonRootMessageHandler : IOException in addDirectoryInNodes";
			Output.print(exceptionMsg);
		}
		finally
		{
			try
			{
				if (null != in)
					in.close();
				if(null != tfaHosts)
					tfaHosts.close();
			}
			catch (Exception e)
			{
				String exceptionMsg = "NonRootMessageHandler : Exception in addDirectoryInNodes while closing resources: " + e.getMessage();
				Output.print(exceptionMsg);
			}
		}
	
	}
	
	/**
	 * Same fan-out and relay rules as addDirectoryInNodes, for a modifydirectorypermission
	 * request.
	 */
	private void modifyDirectoryInNodes(String dirToModify, PrintWriter out, String localNodes)
	{
		BufferedReader in = null;
		PrintWriter writer = null;
		Host hst = new Host();
		String localHostName = hst.getHostname().trim();
		String nodeTempName = null;
		EntityCursor<TFAHost> tfaHosts = null;
		// Set when the local host is not among the given nodes; remote output is then relayed to the caller
		boolean localNodeIncluded = false;
		List<String> clusterNodesList = new ArrayList<String>();
		String trustStoreFile = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;
		CursorConfig cursorConfig = new CursorConfig(); 
		cursorConfig.setReadUncommitted(true);
		String[] nodesTempArray = null;
		try
		{
			if(localNodes.equals("all"))
			{
				tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig); 
				for(TFAHost host : tfaHosts)
				{
					nodeTempName = host.getHostname().trim();
					clusterNodesList.add(nodeTempName);
				}
			}
			else
			{
				String clusterNodes = localNodes;
				nodesTempArray = clusterNodes.split(",");
				
				for(String node : nodesTempArray)
				{
					clusterNodesList.add(node.trim());
				}
				
				if(!localNodes.contains(localHostName))
					localNodeIncluded = true;
				
			}
			// The peers get the full original args, node list included.
			String mesgtoSend = localHostName + ":modifydirectorypermission:" + dirToModify;
			for(String node: clusterNodesList)
	        {
			   nodeTempName = node;
			   if (node.equalsIgnoreCase(localHostName))
					continue;
			   
			   Output.printTrace("Making Socket connection to :" + nodeTempName,  Integer.valueOf(3));
				SSLSocket socket = SocketManager.getSecureSocketConnection(nodeTempName.trim(), Global.getSocketPort(), trustStoreFile, trustStorePasswd);
				if (socket == null)
				{
					if(localNodeIncluded)
					{
						String messageFromServer = "Connection refused!" + nodeTempName;
						out.println(messageFromServer);
					}
					continue;
				}
				writer = new PrintWriter(socket.getOutputStream(), true);
				writer.println(mesgtoSend);
				// Get a communication stream associated with the socket
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String messageFromServer = null;
				while ((messageFromServer = in.readLine()) != null)
				{
					if (messageFromServer.equals("DONE") || messageFromServer.startsWith("SUCCESS") || messageFromServer.startsWith("FAILED"))
					{
						Output.printTrace("fromServer : " + messageFromServer, Integer.valueOf(3));
						if (localNodeIncluded)
							out.println(messageFromServer);
						break;
					}
					else if (localNodeIncluded)
					{
						out.println(messageFromServer);
					}
				}
	            in.close();
	          	in = null;
	            if(!socket.isClosed())
	            	socket.close();
	        }
		}
		catch (UnknownHostException e)
		{
			Output.printTrace("Don't know about host: " + nodeTempName,  Integer.valueOf(1));
		}
		catch (IOException e)
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : " + nodeTempName,  Integer.valueOf(1));
			String exceptionMsg = "NonRootMessageHandler : IOException in modifyDirectoryInNodes";
			Output.print(exceptionMsg);
		}
		finally
		{
			try
			{
				if (null != in)
					in.close();
				if (null != tfaHosts)
					tfaHosts.close();
			}
			catch (Exception e)
			{
				String exceptionMsg = "NonRootMessageHandler : Exception in modifyDirectoryInNodes while closing resources: " + e.getMessage();
				Output.print(exceptionMsg);
			}
		}
	
	}
	
	/**
	 * Removes dirToDelete on the listed or all hosts and returns the local result, or DONE when
	 * this host is not named.
	 */
	private String removeDirectoryInNodes(PrintWriter out, String dirToDelete, String localNodes)
	{
		String fileStat = "DONE";
		Output.printTrace("removeDirectoryInNodes :" + localNodes, Integer.valueOf(3));
		BufferedReader in = null;
		PrintWriter writer = null;
		Host hst = new Host();
		String nodeTempName = null;
		String localHostName = hst.getHostname().trim();
		EntityCursor<TFAHost> tfaHosts = null;
		String trustStoreFile = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;
		CursorConfig cursorConfig = new CursorConfig(); 
		cursorConfig.setReadUncommitted(true);
		List<String> clusterNodesList = new ArrayList<String>();
		String[] nodesTempArray = null;
		try
		{
			if(localNodes.equals("all"))
			{
				tfaHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig); 
				for(TFAHost host : tfaHosts)
				{
					nodeTempName = host.getHostname().trim();
					clusterNodesList.add(nodeTempName);
				}
			}
			else
			{
				String clusterNodes = localNodes;
				nodesTempArray = clusterNodes.split(",");
				
				for(String node : nodesTempArray)
				{
					clusterNodesList.add(node.trim());
				}
				
			}
			
			// Peers get only the path, so a peer running this dispatch removes it locally.
			String mesgtoSend = localHostName + ":removedirectory:" + dirToDelete;
			
			for(String node: clusterNodesList)
	        {
			   nodeTempName = node;
			   if (node.equalsIgnoreCase(localHostName))
			   {
					// The local node removes the directory itself
					fileStat = TFADirectoryManager.removeDirectory(dirToDelete, out, false);
					continue;
			   }
			   Output.printTrace("Making Socket connection to :" + nodeTempName,  Integer.valueOf(3));
				SSLSocket socket = SocketManager.getSecureSocketConnection(nodeTempName.trim(), Global.getSocketPort(), trustStoreFile, trustStorePasswd);
				// An unreachable host is skipped without a line; peer replies are read to the
				// first status line and discarded.
				if (socket == null)
					continue;
				writer = new PrintWriter(socket.getOutputStream(), true);
				writer.println(mesgtoSend);
				// Get a communication stream associated with the socket
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				String messageFromServer = null;
				while ((messageFromServer = in.readLine()) != null)
				{
					if (messageFromServer.equals("DONE") || messageFromServer.startsWith("SUCCESS") || messageFromServer.startsWith("FAILED"))
					{
						break;
					}
				}
				
	            in.close();
	          	in = null;
	            if(!socket.isClosed())
	            	socket.close();
	        }
		}
		catch (UnknownHostException e)
		{
			Output.printTrace("Don't know about host: " + nodeTempName,  Integer.valueOf(1));
		}
		catch (IOException e)
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : " + nodeTempName,  Integer.valueOf(1));
			String exceptionMsg = "NonRootMessageHandler : IOException in dumpDirectoriesInNodes";
			Output.print(exceptionMsg);
		}
		finally
		{
			try
			{
				if (null != in)
					in.close();
				if(null != tfaHosts)
					tfaHosts.close();
			}
			catch (Exception e)
			{
				String exceptionMsg = "NonRootMessageHandler : Exception in dumpDirectoriesInNodes while closing resources: " + e.getMessage();
				Output.print(exceptionMsg);
			}
		}
		return fileStat;
	}
	
	/**
	 * Derives a peer's home by swapping "<thisHost>/tfa_home" for "<remote>/tfa_home" in the local
	 * home path. Example: "/u01/n1/tfa_home" with local "n1" and remote "n2" gives
	 * "/u01/n2/tfa_home"; a path without that part comes back unchanged. The pattern is a regular
	 * expression, so "." in a host name matches any character.
	 */
	private String getRemoteTFAHome(String remoteHostName)
	{
		Host localHost = new Host();
		String tfahome = localHost.getHostname().trim()+ File.separator +"tfa_home";
		String newRemoteTFAHome = null;
		
		String remoteTFAHome = remoteHostName +File.separator + "tfa_home";
		newRemoteTFAHome = Properties.tfaHome.trim().replaceAll(tfahome, remoteTFAHome);
		
		return newRemoteTFAHome;
	}



	/**
	 * Maps a tag to a local shell command or file path, or null for an unknown or rejected tag.
	 * Fixed tags give fixed commands under internalDir, and a tag starting with the local tfactl
	 * path is used up to its first ";".
	 */
	String getCommandFromTag(String tag) {
		String actualCommand = null;
		String tfaHome = Properties.tfaHome.trim();
        String tfactlHome = (tfaHome + File.separator + "bin" + File.separator + "tfactl");

		if(tag.startsWith(tfactlHome)) {
			actualCommand = (tag.split(";"))[0];
		} else if (tag.equals("removewallet")) {
			actualCommand = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
		} else if(tag.equals("removecellnames")) {
			actualCommand = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
		} else if(tag.equals("removecellips")) {
			actualCommand = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
		} else if(tag.startsWith("cellinv-")) {
			// Cell tags take the text between the first and second hyphen and accept it only if
			// isCellName does. Example: "cellinv-cell01" gives "<internalDir>/.cell01.inv".
			String temp = (tag.split("-"))[1];
			if(isCellName(temp)) {
				actualCommand = Properties.internalDir + File.separator + "." + temp + ".inv";
			}
		} else if(tag.startsWith("cellinvxml-")) {
			String temp = (tag.split("-"))[1];
			if(isCellName(temp)) {
				actualCommand = Properties.inventoryDir + File.separator + "inventory_" + temp + ".xml";
			}
		} else if(tag.startsWith("rmcellinv-")) {
			String temp = (tag.split("-"))[1];
			if(isCellName(temp)) {
				actualCommand = "rm -f " + Properties.internalDir + File.separator + "." + temp + ".inv";
			}
		} else if(tag.equals("maketfawallet")) {
			actualCommand = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
		} else if(tag.equals("cellnames")) {
			actualCommand = Properties.internalDir + File.separator + "cellnames.txt";
		} else if(tag.equals("cellips")) {
			actualCommand = Properties.internalDir + File.separator + "cellips.txt";
		} else if(tag.startsWith("walletfile-")) {
			// The wallet file name is the text after the first hyphen up to the next one; any ".."
			// refuses it, and the resolved path is refused when it is a symbolic link.
			String temp = (tag.split("-"))[1];
			if(temp != null && !temp.contains("..")) {
				try {
					actualCommand = new File(Properties.internalDir).getCanonicalPath() + File.separator + "tfawallet" + File.separator + temp;
					File ff = new File(actualCommand);
					if(isSymbolicLink(ff))
						actualCommand = null;
				} catch(IOException e) {
					actualCommand = null;
				}
			}
		} else if(tag.startsWith("repofile-")) {
			// Example: "repofile-TAG-a-FILE-b.zip" gives "<repository>/a/b.zip", because the part
			// after "-TAG-" has each "-FILE-" replaced by the separator.
			String temp = ((tag.split("-TAG-"))[1]).replace("-FILE-", File.separator);	
			if(temp != null && !temp.contains("..")) {
				try {
                    actualCommand = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + temp;
					File ff = new File(actualCommand);
					if(isSymbolicLink(ff))
						actualCommand = null;
				} catch(IOException e) {
					actualCommand = null;
				}
			}
		} else if(tag.startsWith("ipsfile-")) {
			// The part after "-USER-" keeps the user, e.g. "ipsfile-USER-dbuser-FILE-x.zip" gives
			// "<repository>/suptools/ips/dbuser/x.zip".
			String temp = ((tag.split("-USER-"))[1]).replace("-FILE-", File.separator);	
			if(temp != null && !temp.contains("..")) {
				try {
                    actualCommand = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools" + File.separator + "ips" + File.separator + temp;
					File ff = new File(actualCommand);
					if(isSymbolicLink(ff))
						actualCommand = null;
				} catch(IOException e) {
					actualCommand = null;
				}
			}
		} else if(tag.startsWith("srdcfile-")) {
			// Example: "srdcfile-TAG-abc" gives
			// "<repository>/suptools/srdc/user_<reqUser>/tfa_abc.xml", so the path depends on the
			// session's user field.
			String temp = ((tag.split("-TAG-"))[1]);
			Output.printTrace("getCommandFromTag srdc tag: " + temp, 1);
			if(temp != null && !temp.contains("..")) {
				try {
					String srdcxmlfile = "tfa_" + temp + ".xml";
                    actualCommand = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools" + File.separator + "srdc" + File.separator + "user_" + reqUser + File.separator + srdcxmlfile;
					Output.printTrace("getCommandFromTag srdc command: " + actualCommand, 1);
					File ff = new File(actualCommand);
					if(isSymbolicLink(ff))
						actualCommand = null;
				} catch(IOException e) {
					actualCommand = null;
				}
			}
		} else if(tag.equals("tfactloratop")) {
			actualCommand = (tfactlHome + " analyze -comp" + " oratop ");
		} else if(tag.equals("tfactlruntool")) {
			actualCommand = (tfactlHome + " run ");
		} else if(tag.equals("tfactlips")) {
			actualCommand = (tfactlHome + " local ips ");
		}
		
		// The result is written both to the main output and to the trace.
		Output.print("Command in getCommandFromTag :" + actualCommand);
		Output.printTrace("Command in getCommandFromTag :" + actualCommand, 3);
		return actualCommand;
	}

	
	/**
	 * Remote counterpart for executecommandprint: it builds paths under the host's home from
	 * getRemoteTFAHome and knows only a subset of the local tags; a null tag gives null.
	 */
	private String getCommandFromTag(String host, String tag) {
		String actualCommand = null;

		if(tag == null)
			return actualCommand;
		
		String TFA_HOME = getRemoteTFAHome(host);

		String tfactlHome = (TFA_HOME + File.separator + "bin" + File.separator + "tfactl");

		if(tag.startsWith(tfactlHome)) {
			actualCommand = (tag.split(";"))[0];
		} else if (tag.equals("removewallet")) {
			actualCommand = "rm -rf " + (TFA_HOME + File.separator + "internal" + File.separator) + "tfawallet";
		} else if(tag.equals("removecellnames")) {
			actualCommand = "rm -f " + (TFA_HOME + File.separator + "internal" + File.separator) + "cellnames.txt";
		} else if(tag.equals("removecellips")) {
			actualCommand = "rm -f " + (TFA_HOME + File.separator + "internal" + File.separator) + "cellips.txt";
		} else if(tag.startsWith("rmcellinv-")) {
			String temp = (tag.split("-"))[1];
			if(isCellName(temp)) {
				actualCommand = "rm -f " + (TFA_HOME + File.separator + "internal" + File.separator) + "." + temp + ".inv";
			}
		} else if(tag.equals("maketfawallet")) {
			actualCommand = "mkdir -p " + (TFA_HOME + File.separator + "internal" + File.separator) + "tfawallet";
		} else if(tag.equals("tfactloratop")) {
			actualCommand = (tfactlHome + " analyze -comp" + " oratop ");
		} else if(tag.equals("tfactlruntool")) {
			actualCommand = (tfactlHome + " run ");
		} else if(tag.equals("tfactlips")) {
			actualCommand = (tfactlHome + " local ips ");
		}
		
		Output.printTrace("Command in getCommandFromTag :" + actualCommand, 3);
		return actualCommand;
	}
	
	/**
	 * Sends "<self>:<action>[:<data>]" to every other stored host and returns the last status line
	 * seen, or SUCCESS when none arrived.
	 */
	private String performActionsInRemoteNodes(String data, PrintWriter out, String action, String successAction, String failedAction, boolean printToClient) {
		SSLSocket clientSocket = null;
        PrintWriter os = null;
        String libStatus = null;
        
        String localHost = new Host().getHostname().trim();
        EntityCursor <TFAHost> cursor = null; 
        String name = null;
        String trustStore  = Properties.trustStore;
        String trustStorePass = Properties.trustStorePassword;
        BufferedReader in = null;
		String ret = "SUCCESS";
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);

        try {
        	cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, cc);

            // Build data to be sent to each host
			if(data != null) {
				data =  localHost  + ":" + action.trim() + ":" + data;
			} else {
				data =  localHost  + ":" + action.trim();
			}
			
            for(TFAHost host : cursor) {
            	name = host.getHostname();
            	if(!name.equalsIgnoreCase(localHost)) {
            		Output.printTrace("Making Socket connection to :" + name, 3);
            		clientSocket = SocketManager.getSecureSocketConnection(name.trim(), Global.getSocketPort(), trustStore, trustStorePass);
                        
            		if (clientSocket == null) {
            			out.println("Non-Root MessageHandler : Connection refused! " + name);
            			continue;
            		} else {
            			os = new PrintWriter(clientSocket.getOutputStream(), true);
            			os.println(data);
            			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream())); 
            			while((libStatus = in.readLine()) != null) {
            		    	// A line equal to DONE or starting with either status ends one host's
            		    	// reply and becomes the return value; earlier lines go to the client
            		    	// when printToClient is set.
            		    	if(libStatus.equals("DONE") || libStatus.startsWith(successAction.trim()) || libStatus.startsWith(failedAction.trim())) {
            		    		Output.printTrace("Non-Root MessageHandler: Status from " + name + " : " + libStatus, 3);
            		    		ret = libStatus;
            		        	break;
            		    	}
            		    	if(printToClient) {
            		    		out.println(libStatus);
            		    	}
            		    }

            			in.close();
        				in = null;
            			if(!clientSocket.isClosed())
            				clientSocket.close();
            			// A failed restrictprotocol request stops the remaining hosts
            			if(ret.startsWith(failedAction.trim()) && action.trim().equals("restrictprotocol")) {
            				break;
            			}
            		}
            	} // END if: name != localHost
            } // END for: hosts
        } catch (UnknownHostException e) {
        	Output.printTrace("Non-Root MessageHandler : Don't know about host: " + name, 1);
        } catch (IOException e) {
            Output.printTrace("Non-Root MessageHandler : Couldn't get I/O for " +
                               "the connection to Host : " + name, 1);
            Output.print("Non-Root MessageHandler : IOException in performActionsInRemoteNodes");
        } finally {
        try {
				cursor.close();
				if(null != in)
                                  in.close();
			} catch (Exception e) {
				Output.print("Non-Root MessageHandler : Exception in performActionsInRemoteNodes while closing resources: " + e.getMessage());
			}
        }
		return ret;
	}
	
	/**
	 * Single-host form: it returns the status line, "Failed Socket Connection" when unreachable,
	 * or SUCCESS without contact when targetHost is this host.
	 */
	private String performActionsInNode(String data, PrintWriter out, String action, String successAction, String failedAction, boolean printToClient, String targetHost) {
		SSLSocket clientSocket = null;
        PrintWriter os = null;
        String libStatus = null;
        
        String localHost = new Host().getHostname().trim();
        String name = null;
        String trustStore  = Properties.trustStore;
        String trustStorePass = Properties.trustStorePassword;
        BufferedReader in = null;
		String ret = "SUCCESS";

        try {
          // Build data to be sent to the target host
			if(data != null) {
				data =  localHost  + ":" + action.trim() + ":" + data;
			} else {
				data =  localHost  + ":" + action.trim();
			}

            	name = targetHost;
            	if(!name.equalsIgnoreCase(localHost)) {
            		Output.printTrace("Making Socket connection to :" + name, 3);
            		clientSocket = SocketManager.getSecureSocketConnection(name.trim(), Global.getSocketPort(), trustStore, trustStorePass);              
            		if (clientSocket == null) 
        			{
            			 // out may be null, as checkDbExistence passes it; the refusal is then
            			 // only returned.
            			 if (null != out) {
            				 out.println("MessageHandler : Connection refused! " + name);
            			 }
            			ret = "Failed Socket Connection";
            			return ret;
            		} else {
            			os = new PrintWriter(clientSocket.getOutputStream(), true);
            			os.println(data);
            			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream())); 
            			while((libStatus = in.readLine()) != null) {
            		    	if(libStatus.equals("DONE") || libStatus.startsWith(successAction.trim()) || libStatus.startsWith(failedAction.trim())) {
            		    		Output.printTrace("MessageHandler: Status from " + name + " : " + libStatus, 3);
            		    		ret = libStatus;
            		        	break;
            		    	}
            		    	if(printToClient) {
            		    		out.println(libStatus);
            		    	}                    
            		    }

            			in.close();
        				in = null;
            			if(!clientSocket.isClosed())
            				clientSocket.close();
            		}
            	} // END if: name != localHost
            		
        } catch (UnknownHostException e) {
        	Output.printTrace("MessageHandler : Don't know about host: " + name, 1);
        } catch (IOException e) {
            Output.printTrace("MessageHandler : Couldn't get I/O for " +
                               "the connection to Host : " + name, 1);
        } finally {
        try {
				if(null != in)
                 in.close();
			} catch (Exception e) {
				Output.print("NonRootMessageHandler : Exception in performActionsInNode while closing resources: " + e.getMessage());
			}
        }
		return ret;
	}

	/**
	 * Exact, case-sensitive test against the current host list.
	 */
	public boolean isNodePartOfTFA(String node)
	{
		return TFAHost.getHostsInTFA().contains(node);
	}

	/**
	 * Accepts names made only of letters, digits, "." and "_", without "..". Example: "cell_01.a"
	 * passes; "cell-1", "a..b" and "" do not.
	 */
	private static boolean isCellName(String name) {
		if(name == null || name.isEmpty() || name.contains(".."))
			return false;
		for(char c : name.toCharArray()) {
			if(!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_'))
				return false;
		}
		return true;
	}

	/**
	 * Same node handling as removeDirectoryInNodes, for subdirectory removal; returns the local
	 * result, or DONE when this host is not named.
	 */
	private String removeSubDirectoryInNodes(PrintWriter out, String dirName, String nodes) {
		String result = "DONE";
		
		Output.printTrace("removeSubDirectoryInNodes :" + nodes, 3);
        
		SSLSocket clientSocket = null;
        PrintWriter os = null;
        
        String localHost = new Host().getHostname().trim();
        EntityCursor <TFAHost> cursor = null; 
        String name = null;
        String trustStore  = Properties.trustStore;
        String trustStorePass = Properties.trustStorePassword;
        BufferedReader in = null;
		String data = null;
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        List<String> hosts = new ArrayList<String>();

        try {
        	if(nodes.equals("all")) {
        		cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
                for(TFAHost host : cursor) {
                	name = host.getHostname().trim();
                	hosts.add(name);
                }
        	} else {
        		String[] arrayH = nodes.split(",");
        		for(String h : arrayH) {
        			hosts.add(h.trim());
        		}
        	}

			// Peers get only the path, so a peer running this dispatch removes the subdirectories
			// locally.
			data =  localHost  + ":" + "removesubdirectories" + ":" + dirName;
			
            for(String h : hosts) {
            	name = h;
            	if(!name.equalsIgnoreCase(localHost)) {
            		Output.printTrace("Making Socket connection to :" + name, 3);
            		clientSocket = SocketManager.getSecureSocketConnection(name.trim(), Global.getSocketPort(), trustStore, trustStorePass);
                        
            		if (clientSocket == null) {
            			// Each unreachable host adds one "Connection refused!<host>" line, and the
            			// loop goes on with the next host.
            			out.println("Connection refused!" + name);
            			continue;
            		} else {
            			os = new PrintWriter(clientSocket.getOutputStream(), true);
            			os.println(data);
            			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream())); 
						String line;
						while((line = in.readLine()) != null) {
							if(line.equals("DONE") || line.startsWith("SUCCESS") || line.startsWith("FAILED")) {
								break;
							}
						}
            			in.close();
        				in = null;
            			if(!clientSocket.isClosed())
            				clientSocket.close();
            		}
            	} else {
            		result = TFADirectoryManager.removeSubDirectories(dirName, out);
            	}
            }
        } catch (UnknownHostException e) {
        	Output.printTrace("Don't know about host: " + name, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for " +
                               "the connection to Host : " + name, 1);
            Output.print("NonRootMessageHandler : IOException in removeSubDirectoryInNodes");
        } finally {
			try {
				if(null != in)
					in.close();

				if(cursor != null) 
					cursor.close();
			} catch (Exception e) {
				Output.print("NonRootMessageHandler : Exception in removeSubDirectoryInNodes while closing resources: " + e.getMessage());
			}
        }
		return result;
	}



    /**
     * Marks every given action as complete and stores it.
     * @return the request arguments of the last processed action, or "NONE".
     */
    public String updateActions(List<Action> actions) {
        Iterator<Action> it = null;
        Action act = null;
        String msg = "NONE";
        // An empty list skips the loop and returns "NONE".
        if( actions.size() > 0) {
            try {
                it = actions.iterator();
                while( it.hasNext()) {
                    act = it.next();
                    Output.printTrace("processing action:" + act.getActionName() + ":" + act.getActionStatus(), 3);
                    // msg is taken before the action is stored, so if storing throws, the loop
                    // stops and the args of the action that failed are returned. The exception is
                    // not logged.
                    msg = act.getActionRequestArgs();
                    act.setActionComplete();
                    act.store();
                }
            }catch(Exception ex) {
            }
        }
        Output.printTrace( "returning:" + msg, 3);
        return msg;
    }

    /**
     * getGridOwner reads the grid owner from the crsconfig_params file of the CRS home.
     * @return - Returns the grid owner. -1 when it is not found or there is an exception reading.
     */
    public String getGridOwner( ) {
        // The file lives under crsHome/crs/install; without it the result stays "-1".
        String CRSCONFIG_FILEPATH = Properties.crsHome + File.separator + "crs" + File.separator + "install" + File.separator + "crsconfig_params";
        // The pattern must match the whole line, so a commented or indented ORACLE_OWNER line does
        // not count.
        String CRSCONFIG_KEY = "^ORACLE_OWNER=(.*)$";
        String gridOwner = null;
        File crsConfigFile = new File(CRSCONFIG_FILEPATH);
        gridOwner = "-1";
        try {
            if (crsConfigFile.exists()) {
                BufferedReader fileReader = new BufferedReader(new FileReader(crsConfigFile));
                try {
                String line = "";
                while ((line = fileReader.readLine()) != null) {
                    if (line.matches(CRSCONFIG_KEY)) {
                        // The value is the text between the first and second '='. Example:
                        // "ORACLE_OWNER=grid" gives "grid". If nothing follows the '=', indexing
                        // [1] throws, and the generic catch leaves the result as "-1".
                        gridOwner = line.split( "=")[1];
                        break;
                    }
                }
                } finally {
                    fileReader.close();
                }
            }
        }
        catch (FileNotFoundException ex) {
            Output.printTrace("FileNotFoundException encountered" + ex.getMessage(), 1);
            ex.printStackTrace();
        }
        catch (IOException ex) {
            Output.printTrace("IOException encountered" + ex.getMessage(), 1);
            ex.printStackTrace();
        }
        catch( Exception ex) {
            Output.printTrace("Exception encountered" + ex.getMessage(), 1);
            ex.printStackTrace();
        }
        return gridOwner;
    }// getGridOwner():

    /**
     * Get key
     * @return Key
     */
    private String getKey( String key, String filepath) {
        String value = null;
        BufferedReader reader = null;
        try {
            // The store is read as "name=value" lines; the value is the text between the first and
            // second "=", e.g. "host1=k1" gives "k1".
            reader = new BufferedReader(new FileReader(filepath));
            String text = null;
            while ((text = reader.readLine()) != null) {
                // This is a prefix match, so key "A" also matches a line "AB=1". The result is
                // null when no line matches or the file cannot be read.
                if( text.startsWith(key)) {
                    // A matching line with nothing after '=' throws an unchecked exception here.
                    // It passes through the catches and leaves the method after the reader is
                    // closed.
                    value = text.split("=")[1];
                    break;
                }
            }
        }
        catch (FileNotFoundException e) {
            Output.printTrace( "NonRootMessageHandler : File " + filepath + " not found", 3);
            e.printStackTrace();
        }
        catch (IOException e) {
            Output.printTrace( "NonRootMessageHandler : IOException in getKey call", 3);
            e.printStackTrace();
        }
        finally {
            try {
                if (null != reader) {
                    reader.close();
                    reader = null;
                }
            }
            catch (IOException ex) {
                Output.print( "NonRootMessageHandler : Exception in getKey while closing resources: " + ex.getMessage());
            }
        }
        return value;
    }// getKey():

    /**
     * Checks, if the file is symbolic link.
     * @param file as File.
     * @return true, if symbolic link, false otherwise.
     */
    private boolean isSymbolicLink( File file) {
        boolean ok = false;
        try {
            // A path counts as a link whenever the canonical form differs from the absolute one,
            // which includes a link anywhere in a parent directory or a ".." segment.
            if( file.getAbsoluteFile().equals(file.getCanonicalFile())) {// Not a symbolic link.
                ok = false;
            }
            else {// Symbolic link.
                ok = true;
            }
        }
        catch( Exception e) {
            Output.printTrace("Exception in isSymbolicLink() : " + e.getMessage(), 1);
            // If the path cannot be resolved, the file is treated as a link.
            ok = true;
        }
        return ok;
    }// isSymbolicLink():

    /**
     * Runs tfaosutils.pl export2wrapfile for the given files and user.
     * @return 1 if the script reported an ERROR, 0 otherwise.
     */
    private int createWrapFile( String nonrootfilepath, String filepath, String user) {
        BufferedReader br = null;
        String line = "";
        int error = 0;
        try {
            // This string is only traced; the command actually run is the argument array below, so
            // paths or a user name containing spaces reach the script as single arguments.
            String tfaosutils = Properties.getPerlPath() + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl export2wrapfile " + nonrootfilepath + " " + filepath + " " + user;
            Output.printTrace("NonRootMessageHandler : Command : " + tfaosutils, 3);
            String[] cmd = new String[] {
                Properties.getPerlPath(),
                Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl",
                "export2wrapfile",
                nonrootfilepath,
                filepath,
                user
            };
            // The script's output is read until end of stream, which returns once the script
            // closes its output; its exit status is not checked, so only an "ERROR" line marks
            // failure.
            Process p = Runtime.getRuntime().exec(cmd);
            br = new BufferedReader( new InputStreamReader( p.getInputStream()));
            while ((line = br.readLine()) != null) {
                // Once an ERROR has been seen, every later line is logged at level 1 so the rest
                // of the script's message is visible.
                if( error == 1)
                    Output.printTrace( line, 1);
                else
                    Output.printTrace( "NonRootMessageHandler : LINE : " + line, 3);
                if( line.contains("ERROR")) {
                    Output.printTrace( "NonRootMessageHandler : " + line, 1);
                    error = 1;
                } 
            }
        }
        catch( Exception e) {
            Output.printTrace( "NonRootMessageHandler : Exception in createWrapFile " + e.getMessage(), 1);
        }
        finally {
            try {
                if (null != br) {
                    br.close();
                    br = null;
                }
            }
            catch (IOException ex) {
                Output.print( "NonRootMessageHandler : Exception in createWrapFile while closing resources: " + ex.getMessage());
            }
        }
        return error;
    }// createWrapFile():

    /**
     * stopProducer logs the number of active threads and stops the file monitor.
     */
    private void stopProducer( PrintWriter out) {
        try {
            int tpCount = 0;
            // The count is only logged; stopping the monitor does not depend on it.
            tpCount = RGlobal.activeThreads.size();
            Output.printTrace( "No of activeThreads befroe stop="+tpCount, 1);
            FileMonitor15.monitor.stop();
        }
        catch(Exception e) {
            e.printStackTrace(System.out);
        }
    }// stopProducer():

    /**
     * Pushes the file at path arg to every peer with a transferfile request, sends its bytes and
     * waits for SUCCESS from each; an unreachable peer adds one line to out and is skipped.
     */
    private String sendCollectorFile(PrintWriter out, String arg) {
        SSLSocket sslsocket = null;
        String nodename = null;
        Host host = new Host();
        String hostname = host.getHostname().trim();
        EntityCursor crs = null;
        String trustStore = Properties.trustStore;
        String trustStorePwd = Properties.trustStorePassword;
        OutputStream os = null;
        PrintWriter pw = null;
        BufferedReader br = null;
        String inputLine = "";
        String msg = "SUCCESS";
        TFAHost thost = null;
        CursorConfig cc = null;

        cc = new CursorConfig();
        cc.setReadUncommitted(true);
        try {
            // Read-uncommitted lets this loop walk the host list without waiting on locks held by
            // writers; a host being added or removed at the same time may or may not be visited.
            crs = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class)
                   .entities(null, cc);

            final Iterator<TFAHost> it = crs.iterator();
            while( it.hasNext() ) {
                thost = it.next();
                nodename = thost.getHostname();
                // The local host is matched case-insensitively against the trimmed local name, so
                // it never sends a file to itself.
                if( !nodename.equalsIgnoreCase(hostname) ) {// Don't sent message to self.
                    Output.printTrace( "Making Socket connection to :" + nodename, 3);
                    sslsocket = SocketManager.getSecureSocketConnection( nodename.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
                    if( sslsocket == null) {// connection refused.
                        out.println( "MessageHandler : Connection refused! " + nodename);
                        continue;
                    }
                    os = sslsocket.getOutputStream();
                    pw = new PrintWriter(os, true);
                    br = new BufferedReader( new InputStreamReader( sslsocket.getInputStream()));
                    String zipfile = arg;
                    File f = new File( zipfile);

                    // The receiver sees the requesting user with a "TFAR_" prefix; reqUser is
                    // empty unless set elsewhere.
                    String currentuser = "TFAR_"+reqUser.trim();
                    // The receiver is told the file size before any bytes are sent, so it knows
                    // where the file ends. Example:
                    // "nodeA:transferfile:/tmp/c.zip:2048:TFAR_oracle".
                    String request = hostname + ":transferfile:" + zipfile + ":" + f.length() + ":" + currentuser;
                    Output.printTrace( "Request to R:" + request, 3);
                    pw.println(request);
                    os.flush();
                    while( ( inputLine = br.readLine()) != null) {
                        // This reply text must match what the receiver sends, spelling included;
                        // any other lines before it are skipped.
                        if( inputLine.equals("READY_TO_RECIVE_FILE")) {
                            break;
                        }
                        continue;
                    }
                    File origSrcFile = new File( zipfile);
                    // The file is streamed in 8 KiB chunks and flushed after each one. It is read
                    // again for every remote host.
                    byte[] buf = new byte[8*1024];
                    int len = 0;
                    int total = 0;
                    FileInputStream in = new FileInputStream(origSrcFile);
                    try {
                    while ((len = in.read(buf)) != -1) {
                        os.write( buf, 0, len);
                        os.flush();
                        total += len;
                        continue;
                    }// Read till all file is written to socket.
                    } finally {
                    in.close();
                    }
                    Output.printTrace( "Total Written to Socket : " + total, 3);
                    // Waits for the receiver's SUCCESS line before closing the socket and moving
                    // to the next host.
                    while( ( inputLine = br.readLine()) != null) {
                        Output.printTrace( "Msg from R is " + inputLine, 3);
                        if( inputLine.equals("SUCCESS")) {
                            break;
                        }
                        Output.printTrace( "Msg from R is " + inputLine, 3);
                        continue;
                    }
                    br.close();
                    br = null;
                    if( !sslsocket.isClosed()) {
                        sslsocket.close();
                        sslsocket = null;
                    }
                }
            }
        }
        catch( UnknownHostException e) {
            Output.printTrace( "NonRootMessageHandler : Don't know about host: "+nodename, 1);
        }
        catch( IOException e) {
            // An I/O error on one peer stops the loop, so later peers do not get the file.
            Output.printTrace( "NonRootMessageHandler : Couldn't get I/O for the connection to Host : "+nodename, 1);
            Output.print( "NonRootMessageHandler : IOException in sendCollectorFile");
        }
        finally {
            try {
                if (null != br) {
                    br.close();
                    br = null;
                }
                if( null != crs) {
                    crs.close();
                    crs = null;
                }
            }
            catch (Exception ex) {
                Output.print("NonRootMessageHandler : Exception while closing the cursor in sendCollectorFile");
            }
        }
        // msg is set to "SUCCESS" at the start and never reassigned here, so callers get "SUCCESS"
        // even when a host refused the connection.
        return msg;
    }// sendCollectorFile():

    /**
     * getAllReceiverPorts collects the receiver port of every TFA host, asking remote hosts over a secure socket.
     */
    public HashMap<String, Integer> getAllReceiverPorts( int listenerPort) {
        String nodename = null;
        Host host = new Host();
        String hostname = host.getHostname().trim();
        TFAHost thost = null;
        EntityCursor crs = null;
        SSLSocket sslsocket = null;
        PrintWriter pw = null;
        BufferedReader brf = null;
        String inputLine = "";
        CursorConfig cc = null;
        // Every remote host gets the same request, which names this host both as sender and as
        // argument.
        String request = hostname + ":printreceiverport:" + hostname;
        HashMap<String, Integer> all = new HashMap<String, Integer>();
        cc = new CursorConfig();
        cc.setReadUncommitted(true);
        try {
            // Every stored host is visited, and this one is mapped to listenerPort without a
            // request.
            crs = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc );
            Iterator<TFAHost> it = crs.iterator();
            while( it.hasNext()) {
                thost = it.next();
                nodename = thost.getHostname().trim();
                Output.printTrace( "getAllReceiverPorts: NodeName=" + nodename, 3);
                // The local port is taken from the caller, not asked for over a socket.
                if( nodename.equalsIgnoreCase(hostname) ) {// Local
                    all.put( nodename, listenerPort); 
                }
                else {// Remote
                    Output.printTrace( "getAllReceiverPorts: Make socket con to: " + nodename, 3);
                    String trustStore = Properties.trustStore;
                    String trustStorePwd = Properties.trustStorePassword;
                    sslsocket = SocketManager.getSecureSocketConnection( nodename, Global.getSocketPort(), trustStore, trustStorePwd);
                    // A host that cannot be reached is left out of the returned map rather than
                    // mapped to a default port.
                    if( null == sslsocket) {
                        Output.printTrace( "getAllReceiverPorts: Make socket con toi failed: " + nodename, 3);
                        continue;
                    }
                    pw = new PrintWriter(sslsocket.getOutputStream(), true);
                    pw.println(request);
                    brf = new BufferedReader( new InputStreamReader( sslsocket.getInputStream()));
                    while( ( inputLine = brf.readLine()) != null) {// Read till DONE or errors occur.
                        if( inputLine.equals("DONE") ) {
                            break;
                        }
                        else if( inputLine.contains("PORT")) {
                            inputLine = inputLine.trim();
                            // A reply such as "PORT: 5000" gives arr[1] = " 5000", which is
                            // trimmed and parsed as 5000. A value that is not a number throws
                            // NumberFormatException, which is not caught here.
                            String [] arr = inputLine.split(":");
                            Output.printTrace( "getAllReceiverPorts: NodeName=" + inputLine, 3);
                            all.put( nodename, Integer.parseInt(arr[1].trim()));
                        }
                        else {
                            Output.printTrace( "Unexpected reply received from server: " + inputLine, 1);
                            // Any other line ends the read for that host; its entry is absent
                            // unless a PORT line came before it.
                            break;
                        }
                    }// Try reading all the responses from the server, till there is an exception/done.
                    brf.close();
                    brf = null;
                    if( !sslsocket.isClosed()) {
                        sslsocket.close();
                        sslsocket = null;
                    }
                }// REMOTE.
            }// Next Collector.
        }
        catch( UnknownHostException e) {
            Output.printTrace( "Don't know about host: "+nodename, 1);
        }
        catch( IOException e) {
            Output.printTrace( "Couldn't get I/O for the connection to Host : "+nodename, 1);
            e.printStackTrace();
        }
        finally {
            try {
                crs.close();
                crs = null;
                if (null != brf) {
                    brf.close();
                    brf = null;
                }
            }
            catch (Exception ex) {
                Output.print("ReceiverMessageHandler : Exception in getAllReceiverPorts while closing resources: " + ex.getMessage());
            }
        }
        return all;
    }// getAllReceiverPorts():

    /**
     * setConfigInAllNodes sends the setconfig request to every other TFA host and writes their replies to out.
     */
    private void setConfigInAllNodes( PrintWriter out, String arg) {
        String nodename = null;
        Host host = new Host();
        String hostname = host.getHostname().trim();
        TFAHost thost = null;
        EntityCursor crs = null;
        SSLSocket sslsocket = null;
        PrintWriter pw = null;
        BufferedReader brf = null;
        String inputLine = "";
        String trustStore = Properties.trustStore;
        String trustStorePwd = Properties.trustStorePassword;
        CursorConfig cc = null;

        cc = new CursorConfig();
        cc.setReadUncommitted(true);
        try {
            crs = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc );
            // The peers get the original args with this node as sender, so a peer running this
            // dispatch applies the change locally and does not forward it.
            String request = hostname + ":setconfig:" + arg;
            Iterator<TFAHost> it = crs.iterator();
            while( it.hasNext()) {
                thost = it.next();
                nodename = thost.getHostname();
                if( !nodename.equalsIgnoreCase(hostname) ) {// Don't sent message to self.
                    Output.printTrace( "Making Socket connection to :" + nodename, 3);
                    sslsocket = SocketManager.getSecureSocketConnection( nodename.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
                    if( sslsocket == null) {// connection refused.
                        out.println( "Connection refused!" + nodename);
                        continue;
                    }
                    pw = new PrintWriter(sslsocket.getOutputStream(), true);
                    pw.println(request);
                    brf = new BufferedReader( new InputStreamReader( sslsocket.getInputStream()));
                    // Every reply line before DONE is passed on to out unchanged, so the caller
                    // sees each remote host's output in host-iteration order.
                    while( ( inputLine = brf.readLine()) != null) {// Read till all response lines are gotten till DONE.
                        if( inputLine.equals("DONE")) {
                            break;
                        }
                        out.println(inputLine);
                    }// Read all response lines sent by server, till DONE comes.
                    brf.close();
                    brf = null;
                    if( !sslsocket.isClosed()) {
                        sslsocket.close();
                        sslsocket = null;
                    }
                }
            }// Next TFAHost.
        }
        catch( UnknownHostException e) {
            Output.printTrace( "Don't know about host: "+nodename, 1);
        }
        catch( IOException e) {
            Output.printTrace( "Couldn't get I/O for the connection to Host : "+nodename, 1);
            Output.print( "MessageHandler : IOException in setConfigInAllNodes");
        }
        finally {
            try {
                crs.close();
                crs = null;
                if (null != brf) {
                    brf.close();
                    brf = null;
                }
            }
            catch (Exception ex) {
                Output.print("MessageHandler : Exception in setConfigInAllNodes while closing resources: " + ex.getMessage());
            }
        }
    }// setConfigInAllNodes():
}
