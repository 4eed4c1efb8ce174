package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Iterator;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class NonRootMessageHandler implements Runnable
{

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
                }
                // A non-empty hostName limits the work to one exchange: the first cursor entry
                // that is not this node triggers the connection to hostName, then the loop stops.
                // If the first entry is this node, the loop breaks before any connection is made.
                if (!hostName.equals(""))
                    break;
            }
        } 
        catch (UnknownHostException e) 
        {
            Output.printTrace("Don't know about host: " + hostname,1);
        } 
        catch (IOException e) 
        {
            Output.printTrace("Couldn't get I/O for the connection to Host : " + hostname,1);
            Output.print("NonRootMessageHandler : IOException in dumpRepositoryInAllNodes");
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
	
}
