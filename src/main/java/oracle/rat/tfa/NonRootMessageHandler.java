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

/*
 * Handles one client connection of a user without root rights. It reads the
 * login handshake, checks the requesting user, then routes each request line
 * to the matching action and writes the reply.
 */
public class NonRootMessageHandler implements Runnable {

	private Socket socket = null;

	// Argument separator: a colon that is not followed by a backslash
	private String TFAARGSEP = ":(?!\\\\)";
	private String reqUser = "";

	public NonRootMessageHandler(Socket socket) {
		this.socket = socket;
	}

	public void run() {
		Thread.currentThread().setName("NonRootMessageHandler");

		PrintWriter writer = null;
		BufferedReader in = null;

		boolean commandExecuted = false;
		String tfaRunMode = Properties.getTFARunMode();
		String sessionID = null;
		String localhost = new Host().getHostname().trim();
		List otherHosts = TFAHost.getHostsInTFA();
		boolean keyFileWritten = false;
		int delay = 0;
		String tempHost = "";
		long currentThreadID = Thread.currentThread().getId();
		String newKeyFile = currentThreadID + "_" + System.currentTimeMillis() + ".pub";
		String oldKeyFile = Properties.tfaHome + File.separator + "internal" + File.separator + ".root" + File.separator
				+ newKeyFile;
		String systemKeyFile = Properties.tfaHome + File.separator + "internal" + File.separator + ".root"
				+ File.separator + "mykey.rsa";
		File fnewKeyFile = new File(oldKeyFile);
		BufferedWriter newKeyFileBW = null;
		File lkfile = null;

		try {
			newKeyFileBW = new BufferedWriter(new FileWriter(fnewKeyFile));
			InputStream inputStream = socket.getInputStream();
			writer = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(inputStream));
			String inputLine;
			
			// The first line names the requesting user
			while ((inputLine = in.readLine()) != null) {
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
				break;
			}
			String escUser = Properties.getEscapedUserName(reqUser);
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
			String loginSessionID = UUID.randomUUID().toString();
			String lockFile = Properties.tfaHome + File.separator + "." + escUser + File.separator + loginSessionID + "_session.lk";

			lkfile = new File(lockFile);
			FileUtils.touch(lkfile);
			if (!Properties.isWindows()) {
				Process p = Runtime.getRuntime().exec(new String[] { "chown", reqUser, lockFile });
			}
			FileHelper.changePermission("700", lockFile);
			writer.println("sessionid=" + loginSessionID);
			
			while ((inputLine = in.readLine()) != null) {
				checkAndRemoveFile(lkfile);
				if (!keyFileWritten) {
					if (inputLine.contains("------finished_keyfile------")) {
						keyFileWritten = true;
						newKeyFileBW.close();
						newKeyFileBW = null;
						
						String keyFileSystem = systemKeyFile + ".pub";
						boolean authoredByRoot = false;
						if (TFAAccessManager.checkUserAccess(reqUser)) {
							authoredByRoot = UserAuthPubKey.sameKeyPairPub(keyFileSystem, oldKeyFile);
						}
						try {
							fnewKeyFile.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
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
						reqUser = inputLine.split("=")[1].split("~")[0].trim();
					} else {
						String escapedUserName = Properties.getEscapedUserName(reqUser);
						systemKeyFile = Properties.tfaHome + File.separator + "internal" + File.separator + ".root"
								+ File.separator + escapedUserName + "_" + "mykey.rsa";
						try {
							inputLine = EncryptionUtil.decrypt(inputLine, systemKeyFile);
						} catch (Exception e) {
							e.printStackTrace();
						}
						newKeyFileBW.write(inputLine);
						if (Properties.isWindows())
							newKeyFileBW.write("\n");
						else
							newKeyFileBW.newLine();
						if (inputLine.contains(" root@")) {
							reqUser = "root";
							String[] arguments = inputLine.split("@");
							if (arguments[arguments.length - 1].trim().equals(localhost)) {
							}
						}

						else if (inputLine.contains("rsa")) {
							String[] arguments = inputLine.trim().split(" ");
							reqUser = arguments[arguments.length - 1].trim();
							String localHostName = localhost;
							String escapedUserName1 = Properties.getEscapedUserName(reqUser);
							systemKeyFile = Properties.tfaHome + File.separator + "internal" + File.separator
									+ ".root" + File.separator + escapedUserName1 + "_" + "mykey.rsa";
						}
					}
				} else {

					String actionName = null;
					String actionArgs = null;
					String host = null;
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
						actionArgs = inputLine.substring(inputLine.indexOf(commands[1]) + commands[1].length() + 1);
					}

					Output.printTrace("Host: " + host + " Name : " + actionName + " Args : " + actionArgs, 3);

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
						if (!validArgs) {
							writer.println("FAIL");
							commandExecuted = true;
							break;
						}
					}

					if (actionName.equals("checkTFAMain")) {
						writer.println("CheckOK");
						commandExecuted = true;
						break;
					} else if (actionName.equals("getTFARunMode")) {
						writer.println("TFA_RUN_MODE:" + tfaRunMode);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("checkTFAStatus")) {
						String tfaMainPid = getPidOfTFAMain();
						String localHost = new Host().getHostname().trim();
						String port = Integer.toString((Integer) Global.getPortMapping().get(localHost));
						String buildId = Properties.getTFABuildID();
						if (actionArgs != null && actionArgs.trim().contains("noinv")) {
							writer.println("CheckOK!" + localHost + "!" + tfaMainPid + "!" + port + "!" + Properties.tfaVersion + "!" + buildId);
						} else {
							String invstatus = getInventoryRunStatus();
							writer.println("CheckOK!" + localHost + "!" + tfaMainPid + "!" + port + "!" + Properties.tfaVersion + "!" + buildId + "!" + invstatus);
						}
						if (host.equals(localHost)) {
							checkTFAMainInAllNodes(writer);
						}
						commandExecuted = true;
						break;
					} else if (actionName.equals("Bye")) {
						writer.println("Bye");
						commandExecuted = true;
						break;
					} else if (Thread.interrupted()) {
						writer.println("Closing due to Interruption");
						writer.println("Bye");
						Output.printTrace("Received Message to shutdown through Interrupt", 2);
						break;
					} else if (actionName.equals("checkversion")) {
						writer.println("TFA Version : " + Properties.tfaVersion);
						writer.println("DONE");
						commandExecuted = true;
						break;
					} else if (actionName.equals("runinventory")) {
						Output.printTrace("Inside runinventory in NonRootMessageHandler : " + actionArgs, 3);
						new Action(actionName, host, "tfactl", actionArgs).store();
						writer.println("SUCCESS");
						commandExecuted = true;
					} else if (actionName.equals("runodscan")) {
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
						String arg[] = actionArgs.split(TFAARGSEP);
						String copyTag = arg[0].trim();
						String remHost = arg[1].trim();
						Output.printTrace("Action copytagfile tag: " + copyTag + " remoteHost: " + remHost, 3);
						if (otherHosts.contains(remHost)) {
							String command = getCommandFromTag(copyTag);
							Output.printTrace("ActionName copytagfile command after get: " + command, 3);

							if (command != null) {
								Output.printTrace("ActionName copytagfile tag is >>" + copyTag + "<<", 3);
								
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
							writer.println("Remote Host '" + remHost + "' is not part of TFA Node List.");
							writer.println("FAILED");
							break;
						}
					} else if (actionName.equals("executecommandprint")) {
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
								String commandToExecute = getCommandFromTag(remHost, command);
								if (commandToExecute != null) {
									
									sendCommandToRemoteHostPrint(remHost, command, writer, argsIn, reqUser);
								} else {
									writer.println("ERROR: Invalid Tag : " + command);
								}
								writer.println("DONE");
								commandExecuted = true;
							} else {
								Output.printTrace("Arguments are not valid for executecommandprint : " + actionArgs, 1);
								writer.print("Arguments are not valid for executecommandprint : " + actionArgs);
								writer.println("DONE");
								break;
							}
						}
					} else if (actionName.equals("parseevents")) {
						final String tfactlExe = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
						final String query = tfactlExe + " parseevents ";
						Output.printTrace("Trying to execute command : " + query, 3);
						BufferedReader bufin = null;
						try {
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
							if (createConf) {
								BufferedWriter bufferedwriter = new BufferedWriter(new FileWriter(configFile));
								bufferedwriter.write(modificationTime.longValue() + "");
								bufferedwriter.close();
								String query = tfactlExe + " createtntprop " + Properties.inventoryXMLFile + " \"" + Properties.timezone + "\"";
								Output.printTrace("Trying to execute command : " + query, 3);
								BufferedReader bufin = null;
								try {
									Process p = Runtime.getRuntime().exec(query);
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
							searchCmdArray.add(arg[2].trim());
							if (flag == 0) {
								searchCmdArray.add(arg[1].trim());
							}
							BufferedReader son = null;
							String host1 = new Host().getHostname().trim();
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
							if (host.equals(host1)) {
								doSearchInAllNodes(writer, actionArgs);
							}
						}
						writer.println("DONE");
						commandExecuted = true;

					} else if (actionName.equals("startdiagcollection")) {
						boolean error = false;
						String logMessage = null;
						BufferedWriter bw = null;
						FileWriter fw = null;
						boolean autoSrdc = false;
						if (actionArgs == null) {
							Output.printTrace("No Arguments passed for diagcollection ", 1);
							writer.println("No Arguments passed for diagcollection");
							writer.println("FAILED");
							commandExecuted = true;
							break;
						} else if(!actionArgs.contains(" -logid "))	{
							Output.printTrace("logid was not passed for diagcollection ", 1);
							writer.println("logid was not passed for diagcollection");
							writer.println("FAILED");
							commandExecuted = true;
							break;
						} else {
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
								String[] bdes = actionArgs.substring(0, actionArgs.lastIndexOf(":")).split("-");
								for (int i = 0; i < bdes.length; i++) {
									Output.printTrace("Argument_" + i + " " + bdes[i], 3);
									if (!error && (bdes[i].startsWith("user "))) {
										String passedUser = bdes[i].replaceFirst("user ","").trim();
										Output.printTrace("Attempt to pass -user to diagcollect as : " + passedUser, 1);
										writer.println("Illegal parameter passed to diagcollection -user");
										writer.println("FAILED");
										error = true;
									}
									if (!error && (bdes[i].startsWith("tag "))) {
										String passedTag = bdes[i].replaceFirst("tag ", "").trim();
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
											String maskedHostname = localhost;
											if (Global.maskingOn) {
												maskedHostname = StringUtil.getReplacementFor(host);
											}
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
										if (!Pattern.matches("^[A-Za-z0-9_\\.\\-+]+$", passedZ)) {
											Output.printTrace("Attempt to pass invalid -z to diagcollect as : " + passedZ, 1);
											writer.println("Illegal parameter passed to diagcollection -z");
											writer.println("FAILED");
											error = true;
										}
									}
								}
								if (!error) {
									actionArgs = actionArgs.replace(" -logid ", " -user " + reqUser + " -logid ");
									Output.printTrace("Adding : -user " + reqUser + " to actionArgs in diagcollect", 3);
									Output.printTrace("New actionArgs in diagcollect:" + actionArgs, 3);
								}
								// the repository check is skipped when -uid is passed
								if (!error && !actionArgs.contains("-uid")) {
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
									if (autoSrdc) {
										ips = new ArrayList <Map <String, String>>(Global.autoSrdcMetadata);
										Global.autoSrdcMetadata.clear();
									}
									if (ips == null || ips.size() == 0) {
										ips = new ArrayList <Map <String, String>>();
										Map <String, String> metadata = new HashMap <String, String>();
										metadata.put("collectionType", "manual");
										ips.add(metadata);
									}
									
									diag.setMetadata(ips);
									diag.store();
									writer.println("SUCCESS");
								}
								commandExecuted = true;
							}
						}
					} else if (actionName.equals("indexSearch")) {
						String searchParas = actionArgs .trim();
						String newallsearchParas[] = searchParas.split("_TFAARGSEP_");
						String args[] = new String[newallsearchParas.length+3];
						
						boolean local = false;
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
						if(!local){
							if(host.equals(localhost)){
								String[] nodes = null;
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
						writer.println(localhost+"_TFAOPSEP_"+response);
						
						writer.println("DONE");
					}
					else if(actionName.equals("indexElement"))
					{
						boolean cluster = false;
						String indexElementPara = actionArgs .trim();
						Output.printTrace("indexElement: ARGS - "+indexElementPara, 3);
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
						
						if(arg[0].contains("showdatatypes")){
							Output.printTrace("Inside Non-Root MessageHandler : indexQuery : ARGS: "+ searchParas, 3);
							String response = TFAIndexManager.getDataTypes(Properties.tfaHome);
							Output.printTrace("Inside Non-Root MessageHandler : indexQuery : RESULT: "+ response, 3);
							writer.println(response);
							writer.println("DONE");
						}
						
						else if(arg[0].contains("showfields")){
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
						SimileJSON simile = new SimileJSON();
						writer.println("SUCCESS");
						commandExecuted = true;
					} else if (actionName.equals("modifydirectorypermission")) {
						actionArgs = actionArgs.trim();
						String arg[] = actionArgs.split(TFAARGSEP);
						String dirPath = arg[0].trim();
						String modPermission = arg[1].trim();
						String owner = null;
						boolean modrecursively = false;
						String nodes = "";
						String status = "";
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
						
						File file = new File(dirPath);
						String filePath = file.getCanonicalPath();
						String owner_of_modify_dir = FileHelper.getFileOwner (filePath);
						Output.printTrace("Modify Directory User : "+ reqUser, 3);
						Output.printTrace("Directory Owner : "+ owner_of_modify_dir, 3);
						if(owner_of_modify_dir != null && !owner_of_modify_dir.equals(reqUser)) {
							writer.print("User "+reqUser+ " does not have permission to modify the directory "+filePath);
							writer.println("FAILED");
							commandExecuted = true;
							return;
						}
						Output.printTrace("Inside NonRootMessageHandler :" + filePath + " "+ modPermission + " " + owner + " " + modrecursively + "nodelist: " + nodes, 3);
			
						if ("".equals(nodes) || "local".equals(nodes) || "all".equals(nodes) || (nodes.contains(
							localhost))) {
							status = TFADirectoryManager.modifyDirectoryPermission(filePath, modPermission, 
									owner, modrecursively);
						}
						if (host.equals(localhost) && !"".equals(nodes)) {
							modifyDirectoryInNodes(actionArgs, writer, nodes);
						}
						writer.println(status);
						commandExecuted = true;
					} else if (actionName.equals("adddirectory")) {
						actionArgs = actionArgs.trim();
						Output.printTrace("actionArgs for add directory : " + actionArgs, 3);
						String arg[] = actionArgs.split(TFAARGSEP);
						String dirPath1 = arg[0];
						
						File dir = new File(dirPath1);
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
						
						if ("".equals(nodes) || "local".equals(nodes) || "all".equals(nodes) || (nodes.contains(localhost))) {
							Output.printTrace("In NonRootMessageHandler : isPrivate:" + isPvtDir + " owner:" + owner + " collectionPolicy:" + collectionPolicy + " collectAll: " + collectAllFiles,3);
							Output.printTrace("In NonRootMessageHandler : components:" + comps + " subcomps:" + subComp + " database:" + dbName + " instance:" + instanceName, 3);

							status1 = TFADirectoryManager.addDirectory(dirPathTemp1, dbName, instanceName, comps, subComp, "", writer, isPvtDir,owner, collectionPolicy, collectAllFiles);
						}

						if (host.equals(localhost) && !"".equals(nodes)) {
							addDirectoryInNodes(actionArgs, writer, nodes);
						}

						writer.println(status1);
						commandExecuted = true;
					} else if (actionName.equals("checkdbexistence")) {
						Output.printTrace("ActionArgs in checkdbexistence: " + actionArgs, 3);
						boolean xist = checkDbExistence(actionArgs, host);
						if (xist) {
							writer.println("DB EXISTS");
						} else {
							writer.println("DB DOES NOT EXIST");
						}
						writer.println("DONE");
					} else if (actionName.equals("checkrepositoryisopen")) {
						RepositoryManager repo = RepositoryManager.getInstance();
						if (repo.isRepositoryOpen()) {
							writer.println("Repository is open");
						} else {
							writer.println("Repository is full and closed");
						}
						writer.println("DONE");
					} else if (actionName.equals("checktagexists")) {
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
						TFADirectoryManager.checkDirectory(host, actionArgs);
						writer.println("SUCCESS");
						commandExecuted = true;
					} else if (actionName.equals("donecheckingdirectory")) {
						TFADirectoryManager.doneChecking(host, actionArgs);
						writer.println("SUCCESS");
						commandExecuted = true;
					} else if (actionName.equals("removedirectory")) {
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
						if(owner_of_remove_dir != null && !owner_of_remove_dir.equals(reqUser)) {
							writer.print("User "+reqUser+ " does not have permission to remove the directory "+filePath);
							writer.println("FAILED");
							commandExecuted = true;
							return;
						}

						Output.printTrace("In remove directory nodelist: " + nodes, 3);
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
						
						Output.printTrace("Print Protocols Requested", 3);
						String avA = Global.availableProtocols;
						String res = Global.restrictedProtocols;
						writer.println("Available : " + avA + "!" + localhost);				
						writer.println("Restricted : " + res + "!" + localhost);
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("manageips")) {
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
						for(TFAIps tfaips : TFAIpsManager.getAllTFAIps()){
							writer.println(tfaips.getCollectionId()+" "+tfaips.getTimestamp()+" "+tfaips.getCmdArgs());
						}
						writer.println("DONE");
						commandExecuted = true;
					}
					else if (actionName.equals("testmail")) {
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
						writer.println(Properties.logDir.trim() + "!");
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("getInventoryLocation")) {
						String hostname = actionArgs.trim();
						if (localhost.equals(hostname)) {
							writer.println(Properties.inventoryDir.trim() + "!");
						} else {
							dumpRemoteInventoryLocation(writer, hostname);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printrepository")) {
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
						String args = actionArgs;
						Output.printTrace("Print R Objects Requested and type is " + args, 3);
						if (args.equals("show") || args.equals("showtype")) {
							TFAReceiver.printRObjects(writer, "All", args);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("getsubcompvalues")) {
						Output.printTrace("getsubcompvalues: " + actionArgs, 1);
						writer.print(ComponentEntityManager.getSubCompValues(actionArgs.trim()));
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("printevents")) {
						String greaterThan = null;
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
						InstanceStartup.printEvents(writer, diffInSecs);
						InstanceShutdown.printEvents(writer, diffInSecs);
						DatabaseParameter.printEvents(writer);
						DatabaseGeneralError.printEvents(writer, diffInSecs);
						AlertClusterEviction.printEvents(writer, diffInSecs);
						AlertClusterReconfiguration.printEvents(writer, diffInSecs);
						Generic.printEvents(writer, diffInSecs);
						AdrIncident.printEvents(writer, diffInSecs);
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
							dumpDirectoriesInNodes(writer, nodelist, comp, policy, permission);
						} else {
							TFADirectoryManager.dumpDirectories(writer, comp, policy, permission);
						}
						writer.println("DONE");
						commandExecuted = true;
					}
					else if (actionName.equals("printinvrunstat")) {
						InventoryRun.print(writer);
						String localhost_mch = new Host().getHostname().trim();
						if (host.equals(localhost_mch)) {
							dumpInventoryRunStatsInAllNodes(writer);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("lastrediscoveryrun")) {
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
						String localhost_mch = new Host().getHostname().trim();
						writer.println("Node: " + localhost_mch);
						LogFile.printLog(writer);
						if (host.equals(localhost_mch)) {
							printLogInAllNodes(writer);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (inputLine.contains("getcollectornodes")) {
						Set < String > set = RGlobal.collectorKeys.keySet();
						Output.printTrace("In getcollectornodes set size " + set.size(), 3);
						for (String x: set) {
							String temp = "Collector:" + x.trim();
							writer.println(temp);
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (inputLine.contains("getcollectorkey")) {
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
						if (tfaRunMode.equals("collector")) {
							// Gracefully stop the producer
							stopProducer(writer);
							ConfigManager.set("r.send.data.realtime", "false", "BOOLEAN");
							FileMonitor15.keeprunning = false;
						}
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
						String collectorKeyFileDir = userName + File.separator + "." + reqUser.trim() + File.separator + "collectorkey.store";
						sendCollectorFile(writer, collectorKeyFileDir);
						commandExecuted = true;
						writer.println("DONE");
						commandExecuted = true;
					}
					else if(actionName.equals("updatetfametadata")){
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
						String rhost = TFAMetaData.getTFAMetaData();
						Output.printTrace("got kopt:" + rhost, 1);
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
						if (!opts.equals("")) {
							retVal = createWrapFile(opts, rhosts, reqUser);
						}
						if (retVal == 1) {
							writer.println("FAILED : Error while creating wrap file. Wrap file may not be proper xml file. Check TFA logs for details.");
						}
						if (host.equals(localhost)) {
							sendCollectorFile(writer, collectorKeyFileDir);
							String actioncommand = "cnode=" + ccollector.trim() + "~cpassword=" + collectorKey.trim() + "~ctype=" +ctype.trim();
                            String msg = localhost + ":syncclientobject:" +localhost+ "~" + actioncommand;
                            BroadcastMessage bm = new BroadcastMessage(msg);
                            bm.broadcast();
                        }
						writer.println("DONE");
						commandExecuted = true;
					} else if (inputLine.contains("syncreceivernodes")) {
						String info = actionArgs.split(":")[0];
						Output.printTrace("Syncing cluster nodes with source as " + info, 1);
						TFAReceiverManager.syncRNodes(info);
						writer.println("SUCCESS");
						commandExecuted = true;
					} else if (inputLine.contains("actionstore")) {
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
						String loggedinUser = getGridOwner();
						Output.printTrace("GRID OWNER : " + loggedinUser, 1);
						if(reqUser.equals(loggedinUser)){
							Output.printTrace("flags for setconfig : " + actionArgs, 4);

							String configOption = actionArgs.trim();
							String replicationEnabled = "0";
							String key = null;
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
							if(configOption.contains("redact="))
								replicationEnabled = "1";
							if (host.equals(localhost) && replicationEnabled.equals("1")) {
								Output.printTrace("Setting flag across cluster...", 3);
								setConfigInAllNodes(writer, actionArgs);
							}

							String[] opt = configOption.trim().split("=");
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
									if(null == timeout) {
										timeout = Global.blackoutTimeout;
									}
									String expiryTime = value;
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
									String json = "{\"data_type\":\"blackout\",\"hostname\":\""+localhost+"\",\"timestamp\":"+time+",\"target\":\""+target+"\",\"action\":\""+status+"\",\"timeout\":\""+timeout+"\",\"reason\":\""+reason+"\"}";
									IndexGlobals.dataIndexer.indexRecord(json);
								} else if(option.equalsIgnoreCase("blackout.timeout")){
									Global.blackoutTimeout = value;
									Utilities.updateConfigPropertiesFile("blackout.timeout", value);
								}
								else if(option.equalsIgnoreCase("redact")){
									Global.redact=value.toString().toLowerCase();
									Utilities.updateConfigPropertiesFile("redact", value);
								}
								 else {
									 Output.printTrace("User "+reqUser+" doesn't have access to perform this Config update. Config Option: " + option, 1);
									 writer.println("User "+reqUser+" doesn't have access to perform this Config update. Config Option: " + option + "\n" + "Please contact TFA Administrator.");
									 writer.println("FAIL");
								}
							}
						} else {
							writer.println("User "+reqUser+" doesn't have access to perform this action. Please contact TFA Administrator.");
							writer.println("FAIL");
						}
						writer.println("DONE");
						commandExecuted = true;
					} else if (actionName.equals("updaternodes")) {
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
								List <TFAReceiver> temp = new ArrayList <TFAReceiver>();
								temp = TFAReceiver.getClients(null);
								int numbClients = temp.size();
								
								if(availableHosts == 0 || availableHosts > numbClients){
									writer.println("FAIL");
								} else {
									for(int i =0; i<hosts.length; i++) {
										Output.printTrace("NRMH update R objects source - "+hosts[i], 3);
										Output.printTrace("NRMH update R objects action - "+action, 3);
										TFAReceiverManager.updateRNodes(hosts[i], action, true, -1, null, null);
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
						TFAReceiver r = TFAReceiver.getReceiverEntityByHost(host.trim());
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
						if (actions.size() > 0) {
							String action = updateActions(actions);
							Output.printTrace("Sending action to RM - " + action, 3);
							writer.println(action);
						}
						commandExecuted = true;
						writer.println("DONE");
					} else if (actionName.equals("printhostsandport")) {
						Output.printTrace("Print Hosts Requested", 3);
						int mchreceiverPort = RGlobal.receiverPortForCollectors;
						if (mchreceiverPort == 0) {
							mchreceiverPort = TFAReceiverManager.getReceiverPort();
							RGlobal.receiverPortForCollectors = mchreceiverPort;
						}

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
							String mulFiles[] = mosFiles.split(":");
							Output.printTrace("MOS Upload: Uploading files to sr - " + mosSr, 3);
							for (int i = 0; i < mulFiles.length; i++) {
								Output.printTrace("MOS Upload: Uploading file  - " + mulFiles[i], 3);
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
					} else if (commandExecuted == false) {
						writer.println("Unknown or Invalid Action received for user : " + reqUser);
						writer.println("FAIL");
					}
				}
			}
			checkAndRemoveFile(lkfile);
			Output.printTrace("NonRootMessageHandler : Closing and Exiting", 3);

		} catch (SSLHandshakeException sslhe) {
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

}
