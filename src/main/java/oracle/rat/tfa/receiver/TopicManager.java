/*
 * Chooses which receiver a node should send to and keeps the shared state behind that choice.
 * getTopic scans TFAReceiver entries for the least loaded one in a group that passes the
 * authenticated connection test in isNodeReachable. updateLoad adjusts a receiver's stored load
 * inside a transaction and, when the change started on this host, broadcasts it to other hosts.
 * The remaining methods write node-type and main-receiver files, read the main receiver back with
 * a result cached in RGlobal, and rewrite one key in tomcat/r.properties through a temporary file.
 */
package oracle.rat.tfa.receiver;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.BroadcastMessage;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * This class finds the topic (least loaded reachable receiver) for a node
 * and maintains receiver load and related files.
 *
 */
public class TopicManager {
    /**
     * Same as getTopic(null): receivers of every group are candidates.
     */
    public static String getTopic(){
        return getTopic(null);
    }

    public static String getTopic(String group) {
        String newReceiver = null;
        // Starting bound: a receiver whose load is 9999 or higher is never chosen.
        int leastLoad = 9999;
        int load;
        Output.printTrace("Getting topic of group - " + group,3);
        try{

            Iterator itr  = TFAReceiver.getClientObjects(null).iterator();
            while(itr.hasNext()){
                TFAReceiver tfaReceiver = (TFAReceiver)itr.next();
                String receiverName = tfaReceiver.getAttr("receivername");
                String mygroup = tfaReceiver.getAttr("group");
                load = tfaReceiver.getAttrI("load");
                int port = tfaReceiver.getAttrI("port");
                Output.printTrace("Current load of " + receiverName +" - "+load,3);
                // A receiver is taken only if its load is strictly below the best so far, its port
                // is not -1, its group matches (any group when group is null), and it is
                // reachable. With loads 4, 2, 2 the first receiver with load 2 wins, because a tie
                // never replaces the current choice. The reachability test runs last, so a
                // connection is attempted only for receivers that would improve the choice.
                if(load < leastLoad && port != -1){
                    if(group == null || (group!= null && group.equals(mygroup)) ){
                    	if(isNodeReachable(receiverName, port)){
                        leastLoad = load;
                        newReceiver = receiverName;
                    	}
                    }
                }
            }


        }
        catch(Exception ec){
            Output.printTrace("Exception in TopicManager.getTopic()",3);
            ec.printStackTrace();
        }
        // Returns null when no receiver qualifies or when the scan stopped on an exception.
        Output.printTrace("Got topic - " + newReceiver,1);
        return newReceiver;
    }

    /**
     * A receiver counts as reachable when an authenticated socket can be opened with the key
     * stored for this host's trimmed hostname. Only the creation of the socket matters, and the
     * socket is closed at once.
     */
    public static boolean isNodeReachable(String receiverName, int port){
        SSLSocket socket = null;
        Host host = new Host();
        String hostName = host.getHostname();
        hostName = hostName.trim();
        boolean result = false;
        socket = SocketManager.getAuthenticatedSocketConnectionR(receiverName, port, RGlobal.collectorKeys.get(hostName));
        if(null==socket){
            result = false;
        }else{
            result = true;
        }
        try{
            if(socket != null && !socket.isClosed()){
                socket.close();
            }
        }catch(Exception exe){
            Output.print(" Can not close socket "+exe.getMessage());
        }

        return result;

    }

    public static void updateLoad( String sourceHost,String collector,String action){
        Host host = new Host();
        String hostName = host.getHostname();
        hostName = hostName.trim();
        // The scan and the write share one transaction, so the load that is read and the new value
        // that is stored stay consistent.
        Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null,null);
        EntityCursor<TFAReceiver> cursor = null;
        CursorConfig cursorConfig = new CursorConfig();
        try{
            PrimaryIndex<String,TFAReceiver> tfaReceiverPI = DbManager.getInstance().getAllEntities(TFAReceiver.class);
            cursor = tfaReceiverPI.entities(txn, cursorConfig);
            TFAReceiver tfaReceiverFromDB = cursor.first();
            while(tfaReceiverFromDB!=null){
                int currentload = tfaReceiverFromDB.getAttrI("load");
                String colFromDb = tfaReceiverFromDB.getAttr("receivername").trim();
                // Receiver names are compared without regard to case, after the stored name is
                // trimmed.
                if(collector.equalsIgnoreCase(colFromDb))
                {
                    Output.printTrace("updateLoad(): Matched receiver: "+collector,3);
                    Output.printTrace("updateLoad(): Load before update: "+currentload,3);
                    // Any action other than "inc" (case ignored) decrements the load.
                    if(action.equalsIgnoreCase("inc"))
                    tfaReceiverFromDB.setAttrI("load", currentload+1);
                    else
                    tfaReceiverFromDB.setAttrI("load", currentload-1);
                	
                	
                    tfaReceiverPI.putNoReturn(txn, tfaReceiverFromDB);
                    Output.printTrace("updateLoad(): Load after update: "+tfaReceiverFromDB.getAttrI("load"),3);
                    // only the first matching receiver is updated
                    break;

                }
                tfaReceiverFromDB = cursor.next();

            }
            cursor.close();
            cursor = null;
            // txn is cleared after commit, so the finally block aborts only a transaction that
            // failed before committing.
            txn.commit();
            txn = null;
            // Only calls whose sourceHost is this host broadcast the change, as
            // hostname:updaterload:collector:action; calls made for another source host update the
            // local store only.
            if(sourceHost.equalsIgnoreCase(hostName)){
                String msgString = hostName + ":updaterload:" +collector+":"+action;
                Output.printTrace("updateLoad(): braodcasitng "+msgString,3);
                BroadcastMessage brdcastMsg = new BroadcastMessage(msgString);
                brdcastMsg.broadcast();
            }

        }catch(Exception ec){
            Output.printTrace("Exception in MessageHandler.updateLoad()",3);
            ec.printStackTrace();
        }finally{
            try{
                cursor.close();
            }catch(Exception e1){}
            try{
                if(txn != null) txn.abort();
            }catch(Exception e2){}

        }
        

    }

    /**
     * Replaces the whole file content with nodeTypes, because the FileWriter opens without append;
     * the file is created first if it is absent.
     */
    public static void write_file_types(String filepath,String nodeTypes){
        Host host = new Host();
        String hostName = host.getHostname();
        hostName = hostName.trim();
        try {
            File file = new File(filepath);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            String content = nodeTypes;
            try {
                bw.write(content);
            } finally {
                bw.close();
            }

        } catch (IOException ex) {
            Output.printTrace("Failed to Topic on : " + hostName + " " + ex.getMessage(), 1);
            ex.printStackTrace();
        }
 }
    /**
     * Overwrites tfa_home/internal/mainreceiver.txt with nodeTypes, taking tfa_home from
     * Properties.tfaHome; get_mainreceiver reads this file name back.
     */
    public static void write_mainreceiver_file(String nodeTypes){
        Host host = new Host();
        String hostName = host.getHostname();
        hostName = hostName.trim();
        String tfa_home = Properties.tfaHome;
        String mainreceiver_internal = tfa_home+File.separator+"internal"+File.separator+"mainreceiver.txt";
        try {
            String content = nodeTypes;
            File file = new File(mainreceiver_internal);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                bw.write(content);
            } finally {
                bw.close();
            }
        } catch (IOException ex) {
            Output.printTrace("Failed to Topic on : " + hostName + " " + ex.getMessage(), 1);
            ex.printStackTrace();
        }
 }

    /**
     * Returns the cached main receiver when it is set. Otherwise it reads the last line of
     * mainreceiver.txt, trims it, caches it and returns it: for a file holding "hostA" then
     * "hostB" the result is "hostB". A missing or empty file gives null, and since the cache check
     * skips null, the next call reads the file again.
     */
    public static String get_mainreceiver() {
    	if(RGlobal.mainReceiver!=null) {
    		return RGlobal.mainReceiver;
    	}
        String tfa_home = RGlobal.tfaHome;
        String mainreceiver_file = tfa_home+File.separator+"internal"+File.separator+"mainreceiver.txt";
        BufferedReader br = null;
        String last_line = null;
        try {
            String currentLine;
            br = new BufferedReader(new FileReader(mainreceiver_file));
            while ((currentLine = br.readLine()) != null) {
            	last_line = currentLine;
            }
        } catch (Exception e) {
        	Output.printTrace("Exception while getting main receiver",1);
        	e.printStackTrace();
        } finally {
            try {
                if (br != null)br.close();
            } catch (IOException ex) {
            	Output.printTrace("Exception while closing get main receiver",1);
                ex.printStackTrace();
            }
        }
        if (last_line != null) last_line = last_line.trim();
        RGlobal.mainReceiver = last_line;
        return last_line;
    }
    
    /**
     * Rewrites tomcat/r.properties, replacing every line that contains the key with key=value.
     * @param tfa_home
     * @param key
     * @param value
     */
    public static void updaterprop(String tfa_home,String key,String value) {
    	BufferedReader br = null;
    	PrintWriter pw = null;
    	String inputFile = tfa_home+File.separator+"tomcat"+File.separator+"r.properties";
    	File fp = new File(inputFile);
    	// Lines are copied to r.bkp with matching lines replaced, then the original is deleted and
    	// r.bkp is renamed onto it. If the delete fails, the original stays unchanged and r.bkp is
    	// left behind. A key that appears in no line is not added.
    	String tempfile = tfa_home+File.separator+"tomcat"+File.separator+"r.bkp";
    	File ft = new File(tempfile);
    	try {
    		pw = new PrintWriter(new FileWriter(ft));
    		br = new BufferedReader(new FileReader(fp));
    		String cval;
    		while((cval=br.readLine()) != null) {
    			// The match is a substring test, so a line where key is only part of a longer
    			// name, or appears in a value, is replaced as well.
    			if(cval.contains(key)) {
    				pw.println(key+"="+value);
    			} else {
    				pw.println(cval);
    			}
    			pw.flush();
    		}
    	// Gracefully close cursor and all files
    		pw.close();
    		br.close();
    		// Delete original file
    		if(!fp.delete()) {
    			Output.printTrace("Could not delete file:" +inputFile,1);
    			return;
    		}
    		// Rename temp file
    		if(!ft.renameTo(fp)) {
    			Output.printTrace("Could not rename file:" +tempfile,1);
    		}
    	} catch (IOException e) {
    		System.out.println("Error in updating file:"+inputFile);
    		e.printStackTrace();
    	} finally {
    		// Closing again here covers the exception paths; on the normal path both readers were
    		// already closed.
    		if(pw!=null) pw.close();
    		try {
    			if(br!=null) br.close();
    		} catch (IOException e) {
    			System.out.println("Error while closing bufferedReader in updateprop");
    			e.printStackTrace();
    		}
    	}
    }

}
