/*
 * Turns its arguments into one command string, sends it over a local socket to a TFA daemon, and
 * prints the reply lines that stream back until a status line ends the exchange. processTFARequest
 * parses -tfaHome and -port, reads the trace level and setup values, builds the per-user log
 * directory and log file, and sets admin status by comparing the current user with DAEMON_OWNER.
 * It then calls processCommand. Admin users connect over SSL, with stores and passwords taken from
 * ssl.properties or from built-in fallbacks; other users use a plain socket and first pass
 * validateSession, which answers a session-id handshake and sends the user's public key encrypted
 * line by line. The other methods read static fields that processTFARequest sets (printWriter,
 * hostname, userName, isAdminUser), so it must run first.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class CommandLine {
    /**
     * Set to true in processTFARequest when the configured traceLevel is above 1 or TFA_DEBUG is
     * non-empty.
     */
    public static boolean debug = false;
    public static String  tfaHome      = null;
    public static String  logDir       = null;
    public static String  logFile      = null;
    public static String  hostname     = null;
    public static String  userName     = null;
    public static String  escapedUserName = null;
    /**
     * Append-mode client log opened in processTFARequest and closed at its end; it stays null if
     * the log file cannot be opened.
     */
    public static PrintWriter printWriter = null;
    public static String domainOwner = null;
    /**
     * True only when DAEMON_OWNER from tfa_setup.txt equals the current user name; processCommand
     * uses it to choose between the SSL socket and the plain socket.
     */
    public static boolean isAdminUser = false;

    private static String getHostName() {
        return (new Host()).getHostname();
    }

    /**
     * The PrintWriter auto-flushes, so println sends the command at once; write errors are only
     * logged, and the caller still goes on to read replies.
     */
    private static void sendMessage(SSLSocket s, String m) {
        try {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.println(m);

        } catch (IOException e) {
            LogFile.printClientLog("IOException in writing message to socket : " + e.getMessage());
            e.printStackTrace(printWriter);
        }
    }

    private static void sendNonRootMessage(Socket s, String m, String user) {
	// The session handshake runs on the same socket before the command line, so the daemon sees
	// the user check and key first, then the command.
	validateSession(s, user);
        try {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.println(m);

        } catch (Exception e) {
            LogFile.printClientLog("CommandLine : Exception in writing message to socket ");
            e.printStackTrace(printWriter);
        }
    }

    private static boolean isNumber(String s) {
	// The whole string must be one or more ASCII digits: "42" matches, while "-1", "4.2" and "" do
	// not.
	return s.matches("^[0-9]+$");
    }

    /**
     * Sends a reqUser marker and expects one reply line of the form "sessionid=<id>". It checks
     * that <base>/.<escapedUser>/<id>_session.lk exists directly in that directory and is at most
     * 10 seconds old, then deletes it. If all checks pass, it sends the marker again, the public
     * key file encrypted line by line, and an end marker. If any session check fails, it returns
     * without sending the key.
     */
    private static void validateSession(Socket s, String user) {
        PrintWriter out = null;
	    BufferedReader in = null;
	    BufferedReader keyReader = null;
	    String sessionFile = null;
        FileInputStream keyStream = null;
	    String sessionId = null;
        File sFile = null;

        // The base directory is two levels above the running jar: for "/a/b/lib/tfa.jar" the
        // parent is "/a/b/lib" and parentDir is "/a/b".
        File currentJarFile = new File(CommandLine.class.getProtectionDomain().getCodeSource().getLocation().getPath());
 	    String parentDir = currentJarFile.getParentFile().getParentFile().getAbsolutePath();

        try {
            out = new PrintWriter(s.getOutputStream(), true);            
            in = new BufferedReader(new InputStreamReader(s.getInputStream()));            
        } catch (Exception e) {
            LogFile.printClientLog("Failed in session validation");
            e.printStackTrace(printWriter);
        }

	    out.println("~~~~~~reqUser=" + user + "~~~~~~");                             // sending which user
	
	try {
	    String input;
	    // Only the first reply line is read; if it lacks "sessionid=", sessionId stays null and
	    // validation fails below. The id is the text after the first '=': "sessionid=abc" gives
	    // "abc".
	    if ((input = in.readLine()) != null && input.contains("sessionid=")) {
                String tmp[] = input.split("=");
		sessionId = tmp[1];
	    }
	} catch (Exception e) {
	    e.printStackTrace(printWriter);
	}

        String escapedUser= Properties.getEscapedUserName(user);
        sessionFile = parentDir + File.separator + "." + escapedUser + File.separator + sessionId + "_session.lk";

	try {
	    if (sessionId == null) {
                    LogFile.printClientLog("CommandLine : Failed in reading Session Id");
		    throw new Exception("Unable to read session details : " + sessionId);
	    }
	    sFile = new File(sessionFile);
	    File sessionDir = new File(parentDir + File.separator + "." + escapedUser);
	    // Comparing canonical paths rejects an id whose path parts, such as "..", would place the
	    // session file outside the user's directory.
	    if (!sessionDir.getCanonicalFile().equals(sFile.getCanonicalFile().getParentFile())) {
                LogFile.printClientLog("Unable to read session details : " + sessionId);
		throw new Exception("Unable to read session details : " + sessionId);
	    }
	    if (!sFile.exists()) {
                LogFile.printClientLog("Unable to read session details : " + sessionId);
		throw new Exception("Unable to read session details : " + sessionId);
	    }

	    // session file must be at most 10 seconds old
	    long diffInSec = System.currentTimeMillis()/1000 - sFile.lastModified()/1000;
	    // Both times are cut to whole seconds before subtracting: a current time of 1000.2 s and a
	    // modification time of 989.9 s give 1000 - 989 = 11, which is rejected.
	    if (diffInSec > 10) {
                LogFile.printClientLog("Invalid session : Difference in seconds : " + diffInSec);
		throw new Exception();
	    }
	    //remove file
	    sFile.delete();
	} catch (Exception e) {
            LogFile.printClientLog("CommandLine : Failed in session validation.");
	    e.printStackTrace(printWriter);
	    // Returning here skips the key exchange; processCommand still sends the command afterward.
	    return;
	}

	try {
            // The public key sits in the same per-user directory, under the name
            // <escapedUser>_mykey.rsa.pub.
            String keyFile = parentDir + File.separator + "." + escapedUser + File.separator + escapedUser + "_mykey.rsa.pub";
            sFile = new File(keyFile);
            if (!sFile.exists()) {
                LogFile.printClientLog("Missing KeyFile : " + keyFile);
	                        // A missing key ends the whole client process with exit status 0.
	                        System.exit(0);
            }
            keyStream = new FileInputStream(sFile);
            keyReader = new BufferedReader(new InputStreamReader(keyStream));
	    // The user marker is sent a second time, right before the key lines.
	    out.println("~~~~~~reqUser=" + user + "~~~~~~");                             // sending which user
	    String line = null;
	    while((line = keyReader.readLine()) != null) {
		// Each key line is encrypted on its own, with the key file path passed to EncryptionUtil.
		out.println(EncryptionUtil.encrypt(line,keyFile));
	    }
	    keyReader.close();
	    // This line tells the daemon the key has ended.
	    out.println("------finished_keyfile------");
	} catch (Exception e) {
            LogFile.printClientLog("Failed in session validation.");
	    e.printStackTrace(printWriter);
	}
    }

    /**
     * Returns the line that ended the reply loop. It returns "CONNFAIL" when no socket was opened,
     * which includes a null port, and null if the stream closed before any status line. Every line
     * before the status line is printed to stdout.
     */
    private static String processCommand(String message, String tfaHome, String sport, String user) {
	int      sslKey      = 0;
	int      userCert    = 0;
        BufferedReader  in = null;
	String  reply        = "FAIL";
	int            port  = -1;
        boolean publicIp = false;
	SSLSocket    sslSocket = null;
        Socket          s      = null;
	String  publicIpValue = null;
	String  localHost = "127.0.0.1";
	String host = CommandLine.hostname;

	String msg = message;

        try {
            try {
                if(sport != null) {
                    // A non-numeric port throws here; the outer catch logs it, both sockets stay
                    // null, and the result is "CONNFAIL".
                    port = (new Integer(sport)).intValue();
                }
                if(port != -1) {
		            if(isAdminUser) {
                        String trustStore = "";
                        String tsPass = "";
                        String ksPass = "";

                        // SSL settings come from <tfaHome>/internal/ssl.properties; if that file
                        // is absent, every value keeps its default.
                        String propFile = tfaHome + File.separator + "internal" + File.separator + "ssl.properties";
                        if(new File(propFile).exists()) {
                            try {
                                java.util.Properties prop = new java.util.Properties();
                                FileInputStream fileInputStream = new FileInputStream(propFile);
                                prop.load(fileInputStream);
                                fileInputStream.close();
                                String trustStoreLoc = Properties.getTFAProperty(prop, "clientCert");
                                if (trustStoreLoc != null) {
                                    trustStore = trustStoreLoc;
                                } else {
                                    // When clientCert is not set, the trust store defaults to
                                    // client.jks in tfaHome.
                                    trustStore = tfaHome + File.separator + "client.jks";
                                }

                                String key = Properties.getTFAProperty(prop, "clientKeyStorePass");
                                // Both store passwords are stored encrypted and decrypted here;
                                // any failure in this block leaves the values read so far and the
                                // rest at their defaults.
                                ksPass = EncryptionUtil.decrypt(key);
                                key = Properties.getTFAProperty(prop, "clientTrustStorePass");
                                tsPass = EncryptionUtil.decrypt(key);
                                String sslKeyValue = Properties.getTFAProperty(prop, "sslKey");
                                if(sslKeyValue != null) {
                                    sslKey = new Integer(sslKeyValue).intValue();
                                }
                                String userCertValue = Properties.getTFAProperty(prop, "userCert");
                                if(userCertValue != null) {
                                    userCert = new Integer(userCertValue).intValue();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace(printWriter);
                            } catch (IOException e) {
                                e.printStackTrace(printWriter);
                            } catch (Exception e) {
                                e.printStackTrace(printWriter);
                            }
                        }
                        // When neither sslKey nor userCert is a non-zero integer (absent, zero, or
                        // the file failed to load), public.jks and the built-in passwords below
                        // replace the values read above.
                        if(sslKey == 0 && userCert == 0) {
                            trustStore = tfaHome + File.separator + "public.jks";
                            // Both passwords start from the same encrypted constant and are
                            // decrypted below; if decryption throws, they keep the encrypted text.
                            tsPass = "26701EA34386BFA252B3F9AB1C7D92E12814DF51F3358882C2E1A1A2F3D612C9E43B6C0151BA8B5B01ACF88705E3A71753065CE45854A7013B1F06F12D469EE855BE31FEAACCBCF505EA520289322C40";
                            ksPass = "26701EA34386BFA252B3F9AB1C7D92E12814DF51F3358882C2E1A1A2F3D612C9E43B6C0151BA8B5B01ACF88705E3A71753065CE45854A7013B1F06F12D469EE855BE31FEAACCBCF505EA520289322C40";
                            try {
                                tsPass = EncryptionUtil.decrypt(tsPass);
                                ksPass = EncryptionUtil.decrypt(ksPass);
                            } catch (Exception e) {
                                e.printStackTrace(printWriter);
                            }
                        }
                        
                        // These are JVM-wide system properties, so they stay in effect for any
                        // later SSL connection in the same process.
                        System.setProperty("javax.net.ssl.trustStore", trustStore);
                        System.setProperty("javax.net.ssl.trustStorePassword", tsPass);
                        System.setProperty("javax.net.ssl.keyStorePassword", ksPass);
                        publicIpValue = getConfigValue(tfaHome, "publicIp");
			LogFile.printClientTrace("publicIp Value: " + publicIpValue);
                        // Boolean.parseBoolean gives true only for "true" in any letter case; any
                        // other value, or none, keeps the loopback address.
                        if(publicIpValue != null) {
                            publicIp = Boolean.parseBoolean(publicIpValue);
                        }
			LogFile.printClientTrace("Host: " + host);
                        if(!publicIp) {
                            host = localHost;
                        }
                        // The hostname is used only when publicIp is true; otherwise the
                        // connection goes to 127.0.0.1.
                        sslSocket = SocketManager
                .getSecureSocketConnection(
                                        host,
                                        port,
                                        trustStore,
                                        ksPass,
                                        tsPass,
                                        tfaHome);
                      } else {
			LogFile.printClientTrace("here port: " + port);
			// Non-admin clients always use a plain socket to the loopback address.
			s = SocketManager.getSocketConnection(localHost,port);
                      }
                }
            } catch(Exception ex) {
                LogFile.printClientLog("Exception in connecting to socket in " + CommandLine.hostname);
                ex.printStackTrace(printWriter);
            }
            if (isAdminUser) {
                if (sslSocket == null) {
                        reply =  "CONNFAIL";
                        LogFile.printClientLog("Cannot establish connection to TFA on port " + port);
                        System.out.println("Cannot establish connection to TFA on port " + port);
                } else {
                    sendMessage(sslSocket, msg);
                    in = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));            
                    try {
                    // A line equal to DONE, FAIL or CheckOK, or one starting with SUCCESS or
                    // FAILED, ends the loop and becomes the return value; "SUCCESS: started" ends
                    // it, for example. Every other line is printed.
                    while((reply = in.readLine()) != null) {
                        if (reply.contentEquals("DONE")) {
                            break;
 			} else if (reply.startsWith("SUCCESS")) {
 			    break;
                        } else if (reply.contentEquals("FAIL")) {
                            break;
                        } else if (reply.contentEquals("CheckOK")) {
                            break;
                        } else if (reply.startsWith("FAILED")) {
                            break;
 			} else {
 			    System.out.println(reply);
 			}
                    }
                    } catch (Exception e) {
                        e.printStackTrace(printWriter);
                    }
                    in.close();
                    sslSocket.close();
                }
            } else {
                if (s == null) {
                        reply =  "CONNFAIL";
                        LogFile.printClientLog("Cannot establish connection to TFA on port " + port);
                        System.out.println("Cannot establish connection to TFA on port " + port);
                } else {
                    sendNonRootMessage(s, msg, user);
                    in = new BufferedReader(new InputStreamReader(s.getInputStream()));            
                    try {
                        while((reply = in.readLine()) != null) {
                            if (reply.contentEquals("DONE")) {
                                break;
			    } else if (reply.startsWith("SUCCESS")) {
				break;
                            } else if (reply.contentEquals("FAIL")) {
                                break;
                            } else if (reply.contentEquals("CheckOK")) {
                                break;
                            } else if (reply.startsWith("FAILED")) {
                                break;
			    }else if (reply.startsWith("LOGINFAILED")) {
				break;
 			    } else {
 			        System.out.println(reply);
 			    }
                        }
                    } catch (Exception e) {
                        e.printStackTrace(printWriter);
                    }
                    in.close();
                    s.close();
                }
            }
        } catch (IOException e) { 
                LogFile.printClientLog("CommandLine : IOException in reading from socket input stream");
                e.printStackTrace(printWriter);
        }
        return reply;
    }

    /**
     * Looks up one key in <tfaHome>/internal/config.properties. It returns null if the file is
     * unreadable, the key is absent, or loading fails.
     */
    public static String getConfigValue(String tfaHome, String name) {
	    String value = null;
        String propFileName = tfaHome + File.separator + "internal" + File.separator + "config.properties";
        File propFile = new File(propFileName);
        // canRead is false for a missing file, so a missing file gives null without an exception.
        if(!propFile.canRead()) {
            return value;
        }
        try {
            java.util.Properties prop = new java.util.Properties();
            FileInputStream fileInputStream = new FileInputStream(propFileName);
            prop.load(fileInputStream);
            fileInputStream.close();
	        value = prop.getProperty(name);
        } catch (Exception e) {
	        e.printStackTrace();
        }
	return value;
    }

    /**
     * Scans tfa_setup.txt for lines starting with "name=" and returns the trimmed text after the
     * '='. "INSTALL_TYPE=GI " gives "GI". When several lines match, the last one wins. The '='
     * must follow the name directly, so ORACLE_BASE does not match a line beginning
     * "ORACLE_BASE_X=".
     */
    public static String getTFASetupValue(String tfaHome, String name) {
	    String value = null;
        String propFileName = tfaHome + File.separator + "tfa_setup.txt";
        File propFile = new File(propFileName);
        if(!propFile.canRead()) {
            return value;
        }
	    String str = null;
        try {
            BufferedReader in = null;
           
            in = new BufferedReader (new FileReader(propFileName));
            while ((str = in.readLine()) != null) {
		if(str.startsWith(name + "=")) {
		    value = str.substring(name.length()+1).trim();
		}
	    }
	    in.close();
        } catch (Exception e) {
	    e.printStackTrace();
        }
 
	return value;
    }

    public static void main(String[] args) {
	    // The result is often the daemon's status line, such as DONE or CONNFAIL; a null result
	    // prints nothing.
	    String outStr = processTFARequest(args);
	    if (outStr != null) {
	        System.out.println(outStr);
	    }
    }

    public static String processTFARequest(String[] args) {
	    String msg    = "";
	    String comm   = "";
	    String propHome  = "";
	    String sport = null;
	    Thread.currentThread().setName("CommandLine");

	
	    // With no arguments, the command defaults to checkTFAMain.
	    if(args.length == 0) {
	        comm= "checkTFAMain";
        } else {
	        // -tfaHome and -port each take the next argument; all other arguments are joined with
	        // spaces. "-tfaHome /x -port 5000 print status" gives propHome "/x", sport "5000" and
	        // the command "print status".
	        for(int argIndex = 0; argIndex < args.length; argIndex++) {
		        if(args[argIndex].equals("-tfaHome")) {
		            propHome = args[argIndex+1].trim();
		            argIndex++;
		        }  else if(args[argIndex].equals("-port")) {
		            sport = args[argIndex+1].trim();
		            argIndex++;
		        } else {
			        comm += args[argIndex] + " ";
                }
            }
        }
        msg = comm.trim();
	    String dbg = System.getenv("TFA_DEBUG");
	    // A traceLevel that is not an integer throws NumberFormatException here, before any log is
	    // opened.
	    String traceLevel = getConfigValue(propHome, "traceLevel");
	    int level = 0;
	    if(traceLevel != null) {
	        level = Integer.parseInt(traceLevel);
	    }
	    if(level > 1 || (dbg != null && dbg.length() > 0)) {
	        debug = true;
	    }

        Properties.platform = (System.getProperty("os.name")).toLowerCase();
        hostname = getHostName();

        // Strips the trailing tfa_home component, so "/u01/app/tfa/node1/tfa_home" gives
        // "/u01/app/tfa/node1". A home path without "tfa_home", or none, is kept whole.
        int homeDirIndex = propHome.lastIndexOf(File.separator + "tfa_home");
        logDir = homeDirIndex < 0 ? propHome : propHome.substring(0, homeDirIndex);

	    String tmpStr = getTFASetupValue(propHome, "INSTALL_TYPE");
        // DAEMON_OWNER is read from the same setup file and compared with the current user below.
        domainOwner = getTFASetupValue(propHome, "DAEMON_OWNER");

        // For GI or DB installs, logs go under ORACLE_BASE instead of the install tree; without an
        // INSTALL_TYPE line in tfa_setup.txt they stay in the install tree.
        if("GI".equals(tmpStr) || "DB".equals(tmpStr)) {
            String oracleBase = getTFASetupValue(propHome, "ORACLE_BASE");
            logDir = oracleBase + File.separator + "tfa" + File.separator + hostname;
        }
        userName = Properties.getUserName();
        escapedUserName = Properties.getEscapedUserName(userName);
	
	// A missing DAEMON_OWNER, or any mismatch, leaves the user non-admin.
	if(domainOwner != null && domainOwner.equals(userName)) {
	    isAdminUser = true;
	}

        // Each user gets a separate log directory; for example "/u01/app/tfa/node1" with user
        // "user1" gives "/u01/app/tfa/node1/diag/tfa/tfactl/user_user1".
        logDir = logDir + File.separator + "diag" + File.separator + "tfa" + File.separator + "tfactl" + File.separator + "user_" + escapedUserName;

        // The month.year pattern ("MMM.yyyy") puts a new log file in use each month for each user.
        String str = (new SimpleDateFormat("MMM.yyyy")).format(new Date());
        logFile = logDir + File.separator + "tfa.client." + escapedUserName + "." + str + ".log";
        try {
            // The log is opened in append mode; if the directory does not exist, the IOException
            // leaves printWriter null, and the exception traces in the other methods go to a null
            // writer.
            printWriter = new PrintWriter(new FileWriter(logFile, true));
        } catch (IOException e) {
	    System.out.println("Exception while setting Print Writer in CommandLine");
            e.printStackTrace();
        }

            LogFile.printClientTrace("Command Line Arguments : " + Arrays.asList(args));

        if (!isAdminUser) {
            // Non-admin users must have a public key under propHome before any connection is
            // tried; without one, the process prints a message and exits with status 0.
            String keyFile = propHome + File.separator + "." + escapedUserName + File.separator + escapedUserName + "_mykey.rsa.pub";
            File sFile = new File(keyFile);
            if (!sFile.exists()) {
                LogFile.printClientLog("Missing KeyFile : " + keyFile);
	        System.out.println("User '" + userName + "' does not have keys to run TFA. Please check with TFA Admin.");
                System.exit(0);
            }
        }
            LogFile.printClientTrace("Command to process : " + msg);

            // The returned status line goes back to main, which prints it.
            String reply = processCommand(msg, propHome, sport, userName);
            LogFile.printClientTrace("Output from processCommand : " + reply);
        if (printWriter != null) {
            printWriter.close();
        }
 	return reply;
    }

    /**
     * Sends a command over the plain loopback socket with the same session handshake as non-admin
     * users, and ends on the same status lines. When a writer is given, intermediate lines are
     * written to it and the status line is returned. When writer is null, the intermediate lines
     * are joined with newlines and that text is returned instead.
     */
    public static String processCommandFromReceiver(PrintWriter writer, String message, String user, String sport) {
	String msg            = "";
        BufferedReader   in   = null;
	String  reply         = "FAIL";
	int             port  = -1;
        Socket          s     = null;
	String  localHost     = "127.0.0.1";
	String output         = "";

	msg = message;

        try {
            try {
                if(sport != null) {
                    port = (new Integer(sport)).intValue();
                }
                if(port != -1) {
                    s = SocketManager.getSocketConnection(localHost,port);
                }
            } catch(Exception ex) {
                LogFile.printClientLog("Exception in connecting to socket in " + hostname);
                ex.printStackTrace(printWriter);
            }
            if (s == null) {
                    reply =  "CONNFAIL";
                    LogFile.printClientLog("Cannot establish connection to TFA on port " + port);
                    System.out.println("Cannot establish connection to TFA on port " + port);
            } else {
                // The handshake uses the static userName set by processTFARequest.
                sendNonRootMessage(s, msg, userName);
                in = new BufferedReader(new InputStreamReader(s.getInputStream()));            
                try {
                    while((reply = in.readLine()) != null) {
                        if (reply.contentEquals("DONE")) {
                            break;
                        } else if (reply.startsWith("SUCCESS")) {
                            break;
                        } else if (reply.contentEquals("FAIL")) {
                            break;
                        } else if (reply.contentEquals("CheckOK")) {
                            break;
                        } else if (reply.startsWith("FAILED")) {
                            break;
                        } else if (reply.startsWith("LOGINFAILED")) {
                            break;
			} else {
			    if(writer != null) {
 			        writer.println(reply);
			    } else {
			        // Without a writer, lines are joined with newline separators, and that text
			        // becomes the return value.
			        if(!output.isEmpty()) {
			            output += "\n";
			        }
			        output += reply;
			    }
			}
                    }
                } catch (Exception e) {
                    e.printStackTrace(printWriter);
                }
                in.close();
                s.close();
            }
        } catch (IOException e) { 
                LogFile.printClientLog("CommandLine : IOException in reading from socket input stream");
                e.printStackTrace(printWriter);
        }
        // "CONNFAIL" is returned as-is, so a caller without a writer can tell a connection failure
        // from empty output.
        if(writer != null || "CONNFAIL".equals(reply)) {
            return reply;
        }
	return output;
    }
}
