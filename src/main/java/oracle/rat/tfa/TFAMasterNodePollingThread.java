/*
 * Checks every freq seconds whether the host in Global.master_node accepts a secure socket
 * connection and, when it does not, chooses a new master and broadcasts it to the peers. start()
 * launches a separate Thread wrapping this object, so run() executes on that thread, and
 * stopThread() sets a volatile flag the loop reads once per pass. Polling happens only for the
 * type "MasterNode"; with any other type run() returns at once.
 */
package oracle.rat.tfa;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/*
 * 
 * This thread is to periodically ping master node to check if it is reachable.
 * For every Masternode changes (re-elections), this piece will be responsible 
 * to update and broadcast to all other nodes also. 
 * 
 * */

public class TFAMasterNodePollingThread extends Thread {
	
        /**
         * The thread started by start(); it runs this object's run() under a fixed name, while
         * this Thread object's own thread is not started by start().
         */
        Thread               mythread;
	private volatile boolean stopThread = false;
	private Date         lastRun = null;
	/**
	 * Seconds between polls; the loop sleeps freq * 1000 milliseconds, 30000 ms by default.
	 */
	private int          freq = 30;
        public  String       type;


	TFAMasterNodePollingThread(String threadType)
	{
           type = threadType;
           mythread = new Thread(this, "TFAMasterNodePollingThread");
	}

	/**
	 * Overrides Thread.start without calling super.start, so only mythread begins running.
	 */
	public void start()
	{
            Output.printTrace("TFAMasterNodePollingThread created" + mythread, 1);
            mythread.start();
	}
        
	public void run() 
	{
                SSLSocket clientSocket      = null;
                String thishostname         = new Host().getHostname().trim();
                boolean lServerNotReachable = false;

                String trustStore           = Properties.trustStore;
                String trustStorePassword   = Properties.trustStorePassword;

                try  {

                        // A null type throws NullPointerException here, which the generic catch
                        // traces before run ends.
                        if(type.equals("MasterNode"))
                        {
                                // The loop ends once stopThread() sets stopThread (within one
                                // poll interval); an interrupt or an exception also ends polling.
                                while(!stopThread) 
                                {

                                        lServerNotReachable = false;
                                        Output.printTrace("TFAMasterNodePollingThread : Check: " + Global.master_node, 3);
                    
                                        // Nothing is probed while no master is known or when this
                                        // host is the master, so a master never polls itself.
                                        if (Global.master_node != null )
                                        {
                                                Output.printTrace("TFAMasterNodePollingThread : Check: " + Global.master_node + " => " + thishostname,3);
                                                if (!Global.master_node.equalsIgnoreCase(thishostname)) 
                                                {
                                                        String masternode = Global.master_node;
                                                        Output.printTrace("Making Socket connection to :" +masternode, 3);
                                                        // The connection is only a reachability probe: it is
                                                        // closed at once without sending anything.
                                                        clientSocket = SocketManager.getSecureSocketConnection(masternode.trim(),Global.getSocketPort(),trustStore,trustStorePassword);
                                                        if(clientSocket  == null)
                                                        {
                                                                Output.printTrace("TFAMasterNodePollingThread : Connection to masternode refused! " + masternode, 3);
                                                                lServerNotReachable=true;
                                                        }
                                                        else
                                                        {
                                                                try {
                                                                        clientSocket.close();
                                                                } catch (IOException ioe) {
                                                                }
                                                        }
                                                        /* If Master node is not reachable, need to set master node again */
                                                        if(lServerNotReachable)
                                                        {
                                                                Output.printTrace("TFAMasterNodePollingThread: Setting new Master Node", 3);
                                                                // With more than one host,
                                                                // TFAHostManager.setMasterNode(false) decides the
                                                                // master; with exactly one, this host takes the
                                                                // role; with none, Global.master_node keeps the
                                                                // unreachable host and is still broadcast.
                                                                List<String> masterHost=TFAHost.getHostsInTFA();
                                                                if(masterHost.size() > 1 ) {
                                                                        TFAHostManager.setMasterNode(false);
                                                                } else if (masterHost.size() == 1) {
                                                                        Global.master_node = thishostname;
                                                                }/* Update it to all the peers */
                                                                // The message is sender:setmaster:master, e.g. this
                                                                // host "n2" taking over gives "n2:setmaster:n2".
                                                                String setmaster = thishostname + ":" + "setmaster" + ":" + Global.master_node;
                                                                new BroadcastMessage(setmaster).broadcast();
                                                        }
                                                }
                                        }
                                        // The sleep is inside the try, so an interrupt during the
                                        // wait ends polling through the InterruptedException
                                        // catch.
                                        Thread.sleep(freq * 1000 );    
                                }
                        }
                } 
                catch (InterruptedException ie) {
                        Output.printTrace("TFAMasterNodePollingThread: thread interrupted", 1);
                        ie.printStackTrace();
                }
                catch(Exception e) {
                        Output.printTrace("TFAMasterNodePollingThread: Exception: thread interrupted", 1);
                        e.printStackTrace();
                }
                Output.printTrace("TFAMasterNodePollingThread run is over", 3);
        }
        
        
        public void stopThread() 
	{
		 this.stopThread = true;        
	}
		public void setFreq(int freq)
	{
		this.freq = freq;
	}
	public int getFreq()
	{
		return this.freq;
	}

	
	public void setLastRun(Date lastRun)
	{
		this.lastRun = lastRun;
	}
	
	public Date getLastRun()
	{
		return this.lastRun;
	}
	 
}
