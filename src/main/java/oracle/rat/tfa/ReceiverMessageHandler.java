/*
 * Serves one TLS connection from a collector node on a receiver. run first runs a challenge
 * exchange that proves the collector holds its registered key, then reads colon-separated request
 * lines until the stream ends or a closing action arrives. Collector registration lookups and a
 * fixed set of administrative actions go through CommandLine.processCommandFromReceiver to a
 * non-root handler, whose port is read from a file under the TFA home. File and data transfers,
 * JSON searches and collection processing are handed to receiver helper classes, some on their own
 * threads. The static tfaHome and nonRootPort are shared by every instance, so each new handler
 * overwrites them for all others.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.Bugfiles;
import oracle.rat.tfa.receiver.MetadataIndexer;
import oracle.rat.tfa.receiver.MetadataSearcher;
import oracle.rat.tfa.receiver.ProcessCollection;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.RequestHelperString;
import oracle.rat.tfa.receiver.SearchJsonReceiver;
import oracle.rat.tfa.receiver.TransferData;
import oracle.rat.tfa.receiver.TransferFile;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.RandomString;

public class ReceiverMessageHandler implements Runnable {
	private SSLSocket socket = null;
	private String repos = null;
	private String ipath = null;
	private String mpath = null;
	private SearchJsonReceiver sjr = null;
	private MetadataIndexer mi =null;
	private MetadataSearcher ms = null;
	/**
	 * Static so the static sendToNonRootMessageHandler can reach it; each constructor call
	 * replaces the value.
	 */
	private static String tfaHome = null;
	/**
	 * Set during each handshake from the port file; -1 when the file is missing or holds no
	 * positive number.
	 */
	public static int nonRootPort;


	/**
	 * Builds both index paths under <repository>/receiver/<hostname>/index: dataindex backs JSON
	 * searches and metadataindex is kept in mpath. The search receiver is created on the first
	 * jsonsearch request.
	 */
	public ReceiverMessageHandler(SSLSocket client, SearchJsonReceiver sjr2, MetadataIndexer mi, MetadataSearcher ms, String tfaHome) { 
		this.socket = client; 
		this.repos = RGlobal.kvStr.get("r.repository") ;
		String host = new Host().getHostname().trim();
		String metadata_path = repos.trim() + File.separator + "receiver" + File.separator + host.trim() +  File.separator + "index"+File.separator + "metadataindex";
		ipath =  repos.trim() + File.separator + "receiver" + File.separator + host.trim() +  File.separator + "index"+File.separator + "dataindex";
		mpath = metadata_path;
		this.sjr = null;
		this.mi=mi; 
		this.ms=ms;
		ReceiverMessageHandler.tfaHome = tfaHome;
	}

	public void run() {
		Thread.currentThread().setName("ReceiverMessageHandler");
		PrintWriter out = null;
		BufferedReader in = null;
		boolean actionDone = false;
		String tfaRunMode = "receiver";
		String host = new Host().getHostname().trim();

		try {
			Output.printTrace("Starting : ReceiverMessageHandler", 3);
			out = new PrintWriter(socket.getOutputStream(), true);
			InputStream is = socket.getInputStream();
			in = new BufferedReader(new InputStreamReader(is));
			String inputLine;

			/* 
			 (1) collector sends <collectorName>:randomkey:<randomKey>
			 (2) receiver sends the random key and a random 16 character string, both encrypted with the collector key
			 (3) collector sends back the string and then its key, both encrypted with the random key
			 (4) if both match, send OK and start handling actions
			 */
			String collectorKey = null;
			String collectorName = null;
			inputLine = in.readLine();
			if(inputLine.contains("randomkey")) {
				String[] ckString = inputLine.split(":");
				// Exactly three fields are accepted, so "nodeA:randomkey:abc" gives collector
				// nodeA and random key abc, while a key containing a colon yields more fields and
				// is rejected.
				if(ckString.length == 3 && ckString[1].equals("randomkey")) {
					collectorName = ckString[0];
					String randomKey = ckString[2];
					// The port must be loaded before getCollectorKey, because the key lookup is
					// sent to the non-root handler on this port.
					nonRootPort = getNonRootPort(tfaHome);	
					collectorKey = getCollectorKey(collectorName );
					if(collectorKey != null ) {
						Output.printTrace("collector found", 3);

						// decrypt collector key
						String dcKey = EncryptionUtil.decrypt(collectorKey);
						// The stored collector key is itself encrypted, so it is decrypted first;
						// only a collector holding the same key can recover the random key from
						// this line.
						String encryptedKey = EncryptionUtil.encryptStr(randomKey, dcKey); // encrypt the random key with the collector key
						out.println(encryptedKey);

						// now encrypt a random 16 character string
						String randomChar = new RandomString(16).nextString();
						String encryptedData = EncryptionUtil.encryptStr(randomChar, dcKey);
						out.println(encryptedData);

						// The reply must be the 16-character challenge encrypted with the random
						// key; a match shows the collector decrypted what was sent with its own
						// key.
						inputLine = in.readLine();
						// match with received data
						inputLine = inputLine.trim();
						String decryptedData =  EncryptionUtil.decryptStr(inputLine, randomKey);
						decryptedData = decryptedData.trim();

						if(decryptedData.equals(randomChar)) {
							inputLine = in.readLine();// read again to get collector client key; again encrypted 
							inputLine = inputLine.trim();
							decryptedData =  EncryptionUtil.decryptStr(inputLine, randomKey);
							decryptedData = decryptedData.trim();
							// OK is the only success reply and the action loop starts only after
							// it; every failure branch sends a FAILED line and returns, and the
							// finally block closes the socket.
							if(decryptedData.equals(dcKey)) 
								out.println("OK");
							else {
								Output.printTrace("FAILED - Collector "+collectorName+ " key did not match ", 3);
								out.println("FAILED - Collector key did not match");
								return;
							}
							
						}else {
							Output.printTrace("FAILED - Collector "+collectorName+ " server session authetication failed", 3);
							out.println("FAILED - Collector server session authetication failed");
							return;
						}
					
					} else {
						out.println("FAILED - Collector not registered ");
						Output.printTrace(" Collector " + collectorName + " not registered ", 3);
						return;
					}                            
				} else {                        	
					Output.printTrace("received invalid request", 3);
					out.println("FAILED - Invalid request ");
					return;
				}
			} else {
				out.println("FAILED - Key expected to start Communication");
				return;
			}
			
			// Each request line has the form node:action:args; actionDone is reset per line.
			while (((inputLine = in.readLine()) != null)) {

				actionDone = false;
				String nodeName = null;
				String action   = null;
				String args = null;
				String salist[] = inputLine.split(":");

				if(salist.length > 0)
					nodeName = salist[0].trim();
				if(salist.length > 1)
					action = salist[1].trim();
				if(salist.length > 2)
					args = salist[2];
				// With more than three fields, args becomes everything after the action and its
				// colon, so "n:transferfile:/a:/b" gives args "/a:/b" instead of just "/a".
				if(salist.length > 3)
					args = inputLine.substring(inputLine.indexOf(salist[1]) + salist[1].length() + 1);

				// The non-root handler gets the writer so it can write to the collector directly;
				// its returned string is then sent as one more line.
				if(isHandledeByNonRoot(action)) {

					String rsp = sendToNonRootMessageHandler(inputLine, Integer.toString(nonRootPort), out);
					try {
						out.println(rsp);
					} catch(Exception e) {
						Output.printTrace("socket closed by collector node", 3);
					}
					actionDone = true;
					continue;
					
				} 

				// checkTFAMain answers once and ends the connection, the same way Bye does.
				if(action.equals("checkTFAMain")) {
					out.println("CheckOK");
					actionDone=true;
					break;
				}

				if(action.equals("getTFARunMode")){
					out.println("TFA_RUN_MODE:"+tfaRunMode);
					out.println("DONE");
					actionDone=true;
					continue;
				}

				if(action.equals("Bye")) {
					out.println("Bye");
					actionDone=true;
					break;
				}

				// Interrupts are noticed only between requests and after the earlier actions;
				// Thread.interrupted also clears the flag.
				if(Thread.interrupted()) {
					out.println("Closing due to Interruption");
					out.println("Bye");
					Output.printTrace("Received Message to shutdown through Interrupt", 2);
					actionDone=true;
					break;
				} 

				if(action.equals("transferfile")) {

					//This function helps in transfer of files from collector to receiver
					Output.printTrace("Inside transferfile "+ args,3);
					Output.printTrace("Inside transferfile coming from "+ nodeName,3);
					// args is "source:target" or "source:target:origin"; without the third field
					// the origin defaults to the sending node.
					String files[] = args.split(":");
					String transfile = files[0];
					String lfile = files[1];
					String fromNode = nodeName;
					if(files.length > 2)
						fromNode= files[2];
					out.println("READY_TO_RECIVE_FILE");
					File f = new File(transfile);

					// TransferFile reads the raw socket stream; joining its thread means SUCCESS
					// is sent and the next request line read only after the file transfer has
					// finished.
					TransferFile tf = new TransferFile(nodeName,transfile,lfile,is,fromNode);
					tf.logActivity = true;
					Thread t = new Thread(tf,"TransferFileThread");
					t.start();
					t.join();
					out.println("SUCCESS");
					actionDone = true;
					continue;
				}

				if(action.equals("processbug")) {
					System.out.println(" processbug in ReceiverMessageHandler");
					// The first "~" field is skipped and the rest are key=value pairs, e.g.
					// "x~processbug=/tmp/b~nthreads=4" gives file /tmp/b and 4 threads; a missing
					// nthreads makes parseInt throw, which ends the connection through the outer
					// catch.
					String files[] = args.split("~");
					Map <String, String> map = new HashMap<>();
					for(int i=1; i<files.length; i++)
						map.put(files[i].split("=")[0].trim(),files[i].split("=")[1].trim());
					String fileName = map.get("processbug");
					int numThreads = Integer.parseInt(map.get("nthreads"));

					Bugfiles hpar = new Bugfiles(fileName,numThreads);
					hpar.sendToReceiver();
					out.println("DONE");
					actionDone = true;
					continue;
				}

				// Matched on the whole line rather than the action; node and cluster_name are only
				// read for the trace before DONE is sent, and a missing cluster_name throws on
				// trim.
				if(inputLine.contains("sendsysinfo")) {

					String files[] = args.split("~");
					Map <String, String> map = new HashMap<>();
					for(int i=1; i<files.length; i++)
						map.put(files[i].split("=")[0].trim(),files[i].split("=")[1].trim());
					String node = map.get("node");
					String cname = map.get("cluster_name");
					cname = cname.trim();
					String nodedir = node+".tfainfo";
					Output.printTrace("sending "+ host + " "+ nodedir,3);
					out.println("DONE");
					actionDone = true;
					continue;
				}

				if(action.equals("transferdata")) {
					try {
						Output.printTrace("staring tranfer of data",3);

						// TransferData is started on the socket stream without waiting for it, and
						// no reply line is sent for this action.
						TransferData transfer = new TransferData(is);
						transfer.start();

					} catch(Exception e) {
						Output.printTrace("Can not transfer data",1);
					}
					actionDone = true;
					continue;
				}

				if(action.equals("jsonsearch")) {

					// Here pairs use "::" as separator, e.g. "x~query::abc" gives query "abc".
					String files[] = args.split("~"); 
					Output.printTrace("jsonsearch args: "+ args,3);
					Map <String, String> map = new HashMap<>();
					for(int i=1; i<files.length; i++)
						map.put(files[i].split("::")[0].trim(),files[i].split("::")[1].trim());
					String query = map.get("query"); 

					// Created once per handler and reused for later searches on the same
					// connection.
					if (sjr == null) {
						Output.printTrace("Setting ipath " +ipath,3);
						sjr = new SearchJsonReceiver(ipath);
					}
					RequestHelperString rs = new RequestHelperString(sjr,mi,ms);
					Output.printTrace("Fetching result for query "+ query.trim(),3);
					// The result is followed by a DONE line, which marks the end of the answer.
					out.println(rs.get_result(query.trim()));
					out.println("DONE");
					actionDone = true; 
					continue;
				}  
				if(action.equals("processcollection")) {

					// The collection runs on its own thread, so DONE is sent when it has been
					// started, not when it finishes.
					Action caction = new Action("processcollection",host,"Collector",args);
					caction.setActionStatus("RUNNING");
					ProcessCollection pcThread = new ProcessCollection(caction);
					new Thread(pcThread,"ProcessCollectionThread").start();
					out.println("DONE");
				
					actionDone = true;
					continue;
				} 
				
				// Reached only when no branch above handled the action; FAIL ends the reply.
				if(actionDone == false) {
					// no handler matched: report an unknown action
					Output.printTrace( "Unknown Action received", 3);
					out.println("Unknown Action received");
					out.println("FAIL");
				}
			}
			Output.printTrace("ReceiverMessageHandler : Closing and Exiting", 3);

		}
		catch (SSLHandshakeException e) {
			Output.print("ReceiverMessageHandler: Certificate not found on collector, exporting certificate and reconnecting...");
		} catch (Exception e) {
			Output.print("ReceiverMessageHandler : IOException in running ReceiverMessageHandler thread");
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the early returns from the handshake, closing writer,
			// reader and socket.
			try{
				if (null != out)
					out.close();
				if (null != in)
					in.close();
				if (null != socket)
					socket.close();
			} catch (IOException e) {
				Output.print("ReceiverMessageHandler : Exception while closing resources: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Sends "<host>:getcollectorkey:<name>" to the non-root handler and returns the second colon
	 * field of the reply; a null reply gives null, which run treats as an unregistered collector.
	 */
	public  String getCollectorKey(String collectorName) {
		String node = new Host().getHostname().trim();
		String action =  node+":getcollectorkey:"+collectorName;
		String rsp =  sendToNonRootMessageHandler(action, Integer.toString(nonRootPort));
		String key = null;
		if(rsp != null) 
			key = rsp.split(":")[1].trim();
		return key;

	}

	/**
	 * out lets the command processor write straight to the collector; the two-argument overload
	 * passes null for internal lookups.
	 */
	public  static String sendToNonRootMessageHandler(String action, String port, PrintWriter out) {
		String response = "";
		action = action.trim();
		
		{ 
			response = CommandLine.processCommandFromReceiver(out,action, tfaHome, port);
		} 
		return response;
	}
	public static String sendToNonRootMessageHandler(String action, String port) {
		String response = sendToNonRootMessageHandler( action, port, null);
		return response;
	}
	public static String getHostName() {
		Host  objHost = new Host();
		return objHost.getHostname();
	}

	/**
	 * Reads <tfaHome>/internal/NonRootport.txt line by line and returns the first positive number;
	 * a missing file, no positive line or an IOException gives -1, while a non-numeric line throws
	 * NumberFormatException to the caller.
	 */
	public static int getNonRootPort(String tfaHome) {
		String file = tfaHome+File.separator+"internal"+File.separator+"NonRootport.txt";

		int port = -1;
		File f = new File(file);
		BufferedReader br = null;

		try {
			if(f.exists()) {
				br = new BufferedReader(new FileReader(file));

				String line = null;
				while((line = br.readLine()) != null) {
					port = Integer.parseInt(line);
					if(port > 0)
						return port;
				}
				return -1;

			} else
				return -1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}finally {
			try {
				if(br !=null)
					br.close();
			}catch(IOException e) {

			}
		}
	}

	/**
	 * Exact, case-sensitive match against a fixed list; a null action matches nothing and returns
	 * false.
	 */
	public boolean isHandledeByNonRoot(String action) {
		String cmdS[] = {"addcollectornode","getcollectornodes","syncreceivernodes","printhosts","printhostsandport","updaternodes", "removereceiver","getpollingthreadaction","printreceivers"};
		boolean flag = false;

		for(String s: cmdS) {
			if(s.equals(action)) {
				flag = true;
				break;
			}
		}
		return flag;
	}
}
