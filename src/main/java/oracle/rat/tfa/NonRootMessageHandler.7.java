package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.tfar15.FileMonitor15;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class NonRootMessageHandler implements Runnable {


    private String reqUser = "";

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
                    while ((len = in.read(buf)) != -1) {
                        os.write( buf, 0, len);
                        os.flush();
                        total += len;
                        continue;
                    }// Read till all file is written to socket.
                    in.close();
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
