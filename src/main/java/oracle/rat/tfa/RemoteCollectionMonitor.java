/*
 * Follows the remote nodes of one collection until each has finished or failed, and pulls their
 * zips into the local repository. run polls the collection's queue in Global.remoteColMessages
 * every ten seconds. A donebuildingremotezip notice triggers doTransfer, which asks the origin
 * host over one SSL socket for the zip, any extra zips, the info file and the text log in turn,
 * and writes each under the repository's client directory. Zip and Total notices build a per-node
 * summary in remoteSummary, and a Failed or Completed notice ends a node and posts that summary to
 * messageQueue. When no message is waiting, each remaining node is asked whether the collection
 * still runs.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;

public class RemoteCollectionMonitor implements  Runnable  {

	private String collectionId = null; //The id of the collection calling this as a child monitor
	private LinkedBlockingQueue<String> messageQueue = null; //The message queue we'll send updates to
	/**
	 * Nodes still being followed. A node leaves when it reports Failed or Completed, fails a
	 * running check or its transfer fails; run ends once this is empty and the collection's queue
	 * is drained or missing.
	 */
	private Set<String> nodes = new HashSet<String> (); //The nodes we're expecting to be running
	/**
	 * Trace facility passed to every Output.printTrace call in this class.
	 */
	private String tracefac = "COLLECT";
	/**
	 * Per node, the statuses received so far joined by "!". For example, a Zip notice ending in
	 * "n1.zip" and then Completed give "n1.zip!Completed". The joined value is what gets posted
	 * when the node ends.
	 */
	private Map<String,String> remoteSummary = new HashMap<String,String>();

	public RemoteCollectionMonitor () {

	}

	public RemoteCollectionMonitor (String collectionID,LinkedBlockingQueue<String> messageQueue,Set<String> nodes)
	{
		this.collectionId=collectionID;
		this.messageQueue = messageQueue;
		// a copy: the caller's set is the collection's node list, which is stored after the local node is removed here
		this.nodes = new HashSet<String>(nodes);
	}
	
	public String getCollectionId () {
		return collectionId;
	}
	
	public void setMessageQueue (LinkedBlockingQueue<String> messageQueue) {
		this.messageQueue = messageQueue;
	}
	
	public LinkedBlockingQueue<String> getMessageQueue () {
		return messageQueue;
	}
	
	public Map<String,String> getRemoteSummary() {
		return remoteSummary;
	}
	
	
	public void run() {
		
		// The local host is never probed or waited for, so it is taken out before the loop starts.
		nodes.remove(new Host().getHostname().trim());
    	Output.printTrace("remoteColMessages Hash size - "+Global.remoteColMessages.size() ,new Integer(3));

		
		// A node's messages travel on connections of their own, so its zip notice can be queued
		// after its Completed: the queue is drained before the monitor ends.
		while (nodes.size() > 0 || !Global.remoteColMessages.getOrDefault(collectionId, new LinkedBlockingQueue<String>()).isEmpty()) {


			try {
				// Only one message is taken per pass, so a backlog of five messages needs at least
				// five passes of ten seconds each.
				Thread.sleep(10000);
				String message = null;
				// Until the collection's queue exists, message stays null and the nodes are probed
				// instead.
				if ( Global.remoteColMessages.containsKey(collectionId))
                {
                	Output.printTrace("Start Queue Size : "+ Global.remoteColMessages.get(collectionId).size(),tracefac,new Integer(4));
    				message = Global.remoteColMessages.get(collectionId).poll();
                }

				if (message == null) {

					//Check the remote collections are running
					String trustStore = Properties.trustStore;
					String trustStorePsswd = Properties.trustStorePassword;
					boolean remoteColStatus = false;
					String line = null;
					SSLSocket socket = null ;
					// The iterator's remove lets a node be dropped while the set is walked. A node
					// that answers true stays for the next pass.
					Iterator<String> it = nodes.iterator();
					while(it.hasNext())
					{
						String node = it.next();
						// Every message posted for this node uses this name, in the form
						// "<name>!<status>".
						String replacementFor = StringUtil.getReplacementFor(node);
						try {

							int port = Global.getSocketPort();
							socket = SocketManager.getSecureSocketConnection(node.trim(),port, trustStore, trustStorePsswd);
							// With no socket the node cannot be asked, so it is counted as failed
							// at once.
							if (socket == null)
							{
								Output.printTrace("RemoteMonitor " + node +":Failed Collection",tracefac,new Integer(1));
								messageQueue.put(replacementFor + "!Failed Collection");
								it.remove();
								continue;
							}
							PrintWriter out = new PrintWriter(socket.getOutputStream(),true);
							// The request is "<thishost>:isCollectionRunning:<collectionId>". Only
							// a reply line reading "true" in any case keeps the node; any other
							// text counts as stopped.
							out.println(new Host().getHostname().trim()+":"+"isCollectionRunning"+":"+collectionId);
							BufferedReader rin = new BufferedReader(new InputStreamReader(socket.getInputStream()));
							line = rin.readLine();
							socket.close();
							remoteColStatus = Boolean.parseBoolean(line.trim());
							Output.printTrace("RemoteMonitor " + node +": Collection "+collectionId + " running status : "+line+" "+remoteColStatus,tracefac,new Integer(3));
							if (remoteColStatus == false) {
								
								//uh oh..a node has bought it.
								Output.printTrace("RemoteMonitor " + node +":Failed RemoteRunning check",tracefac,new Integer(1));
								messageQueue.put(replacementFor + "!Failed Collection");
								it.remove();
								continue;
							}

						}
						catch (Exception e2) {
							// Any exception in the probe is reported as a failed connection and
							// drops the node. This includes a reply with no line, whose null
							// cannot be trimmed.
							SocketManager.closeQuietly(socket);
							Output.printTrace("RemoteMonitor " + node +":Failed RemoteRunning check",tracefac,new Integer(1));
							messageQueue.put(replacementFor+"!Failed Unable to connect to Node "+replacementFor);
							it.remove();
							continue;
						}

					}
				}
				else{
					Output.printTrace("RemoteCollectionMonitor: Remote message - " + message,tracefac,new Integer(3));
						//Message format - <type>:<nodename>:<status>
						String[] arrayMsg = message.split(":");
						String messageType = arrayMsg[0].trim();
						String nodeName = arrayMsg[1].trim();
						String statusMessage = arrayMsg[2].trim();
						String replacementFor = StringUtil.getReplacementFor(nodeName);
						if (statusMessage.startsWith("donebuildingremotezip")) {
						
								// Space-separated fields: 1 UUID, 2 zip size, 3 info size, 4 text
								// log size, 5 short node name, 6 client directory. For example,
								// "donebuildingremotezip u1 500 40 30 n1 d1" gives zip size "500"
								// and client directory "d1".
								String [] singleZipSplit =  statusMessage.split(" ");
								String remoteZipUUID = singleZipSplit[1];
								String remoteZipSize = singleZipSplit[2];
								String remoteInfoSize = singleZipSplit[3];
								String remoteTextLogSize = singleZipSplit[4];
								String nodeShortName = singleZipSplit[5];
								String clientDir = singleZipSplit[6];
								String [] zipLength = null;
								String lengthVal = "";
								int additionalCounter = 0;
								
								// A count at index 7 announces extra zips, whose sizes follow from
								// index 8. For example, "... d1 2 100 200" gives additionalCounter
								// 2 and zipLength [100, 200]. Without index 7, the count stays 0
								// and zipLength stays null.
								if (singleZipSplit.length > 7)
								{
									lengthVal= singleZipSplit[7];
									additionalCounter = new Integer(lengthVal);
									zipLength = new String[additionalCounter];
									int counterVal = 8;
									for(int counter =0;counter<additionalCounter;counter++)
									{
										zipLength[counter]=singleZipSplit[counterVal];
										counterVal = counterVal + 1;
									}

									Output.printTrace("additionalZipCounter: "+additionalCounter,tracefac,3);
									Output.printTrace("zipLength: "+Arrays.asList(zipLength),tracefac,3);							
								}

								

								
								// The UUID selects the zip record, which supplies the host that
								// holds the zip and its short file name.
								ZipEntity zipEntity = ZipEntity.getZipForUUID(remoteZipUUID);
								String origHost = zipEntity.getHostname();
								String fileName = zipEntity.getFileNameShort();
								String destDir = RepositoryManager.getInstance().getDirectory() ;
								String absoluteZipName = destDir + File.separator + clientDir+ File.separator + fileName;
								File destFile = new File( absoluteZipName);
								// When the zip is already in place, nothing is fetched. That also
								// skips the extra zips, info file and log of this notice.
								if (!destFile.exists()) {
									Output.printTrace("Making a request to "+ origHost + " to transfer "+absoluteZipName,tracefac,new Integer(3));
		
									//before moving the zip , make sure repository has not filled up.
									if ( RepositoryManager.getInstance().isRepositoryOpen()  ) {
										try
										{
											doTransfer(origHost, fileName, remoteZipSize, remoteInfoSize, clientDir, nodeShortName, remoteTextLogSize, additionalCounter, zipLength);
										}catch(Exception e){
											e.printStackTrace();
											messageQueue.put(replacementFor+"!Failed to transfer zip");
											// A failed transfer ends the node with no Completed
											// expected. Messages still queued for it are drained
											// in later passes.
											nodes.remove(nodeName);
											continue;
										}
									}
									else{
										//sorry cannot get the zip as the repository is full.
										messageQueue.put (replacementFor+"!Failed. Repository is full and closed in inititaing host");
										Output.printTrace("The Repository is full and closed.",tracefac,new Integer(1));
										// The node stays in the set, so its later Completed or
										// Failed notice still ends it.
										continue;
									}
								}
								else {
									Output.printTrace(absoluteZipName + " already exists in repository. Not copying from " +origHost,tracefac,new Integer(3));
									// Monitoring carries on with the next message.
									continue;
								}
						
						}
						else if (statusMessage.startsWith("Zip") || statusMessage.startsWith("Total")) {
							// Only the last space-separated word of the notice is kept, appended
							// after "!" to the node's summary. For example, summary "a" plus
							// "Total 12" gives "a!12".
							String previousStatus = remoteSummary.get(nodeName);
							String []singleZipSplit =  statusMessage.split(" ");
							if (previousStatus != null && !(previousStatus.equals("")))
								previousStatus = previousStatus+ "!" + singleZipSplit[singleZipSplit.length - 1];
							else
								previousStatus = singleZipSplit[singleZipSplit.length - 1];
							Output.printTrace("RemoteMonitor Summary1: "+previousStatus,tracefac,new Integer(3));
							remoteSummary.put(nodeName,previousStatus);
							continue;
						}

						else if (statusMessage.startsWith("Failed") || statusMessage.equals("Completed")){
							// The node ends here, but the loop keeps running while its queue holds
							// messages. A zip notice queued after Completed is therefore still
							// handled.
							nodes.remove(nodeName);
					        Output.printTrace("RemoteMonitor: "+nodes,tracefac,new Integer(3));
							String previousStatus = remoteSummary.get(nodeName);
							if (previousStatus != null && !(previousStatus.equals("")))
								previousStatus = previousStatus+ "!" +statusMessage;
							else
								previousStatus = statusMessage;
							remoteSummary.put(nodeName,previousStatus);
							Output.printTrace("RemoteMonitor Summary2: "+previousStatus,tracefac,new Integer(3));
							// The caller receives the whole summary so far, not just this status.
							messageQueue.put(replacementFor + "!"+previousStatus);
							continue;
							
						} 
				}
			}

			catch (Exception e) {
				// Any uncaught failure in a pass ends monitoring for every node after one generic
				// failure is posted. Examples are a notice with too few fields or an interrupted
				// sleep.
				Output.printTrace("RemoteCollectionMonitor: Failed to monitor remote collections status",tracefac,new Integer(1));
				e.printStackTrace();
				try{
					messageQueue.put("Failed Exception in remote collection monitor");
				}catch(Exception e1)
				{
					Output.printTrace("RemoteCollectionMonitor: Failed to add fail message to messageQueue",tracefac,new Integer(1));

				}
				break;
			}
		}

		try{
			// Dropping the collection's queue from the shared map ends its use. The loop
			// condition's getOrDefault treats a missing queue as empty.
			if (Global.remoteColMessages.containsKey(collectionId))
				Global.remoteColMessages.remove(collectionId);
		}catch(Exception e)
		{
			Output.printTrace("RemoteCollectionMonitor: Failed to remove queue from Hash",tracefac,new Integer(1));

		}
		Output.printTrace("Closing TFA RemoteMonitor Thread...",tracefac,new Integer(3));

	}
	

	/**
	 * Fetches each file of one zip notice over a single socket to origHost. Requests and reads
	 * alternate: each request line is followed by reading exactly the announced size, so the bytes
	 * of the next file stay on the stream for the next read. After each file a dozipdelete request
	 * names it, and a last one names clientDir without a directory part.
	 */
	private void doTransfer(String origHost, String fileName, String zipSize,
			String infoSize, String clientDir, String nodeName,
			String textLogSize, int additionalCounter, String[] zipLength) throws Exception {
		

		String ThisHost = new Host().getHostname();
		String destDir = RepositoryManager.getInstance().getDirectory() ;

		SSLSocket socket = null;
		PrintWriter out = null;
		FileOutputStream fos = null;
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		String trustStore = Properties.trustStore;
		String trustStorePsswd = Properties.trustStorePassword;
		// The remote version decides the form of every request sent below.
		String remoteTFAVersion = Properties.getRemoteTFAVersion(origHost);
		Output.printTrace("TFA Version on "+origHost+" : "+remoteTFAVersion,tracefac,new Integer(3));
		socket = SocketManager.getSecureSocketConnection(origHost.trim(),Global.getSocketPort(),trustStore,trustStorePsswd) ;
		if (socket == null)
		{
			Output.printTrace("Unable to connect to " + origHost,tracefac,new Integer(3));
			// The exception reaches run, which posts a failed transfer and drops the node.
			throw new IOException("Unable to connect to " + origHost);
		}
		try {
		String additionalZipFilesName[] = null; 
		Output.printTrace("I AM :: "+ThisHost +" TFAHOST is : "+origHost,tracefac,new Integer(3));
		if (additionalCounter > 0)
			{
				additionalZipFilesName = new String [additionalCounter];
				for(int fileNameCounter = 0 ;fileNameCounter < additionalCounter; fileNameCounter++)
				{
					String strippedFileName = fileName.replace(".zip","");
					// Extra zips are numbered from 1 after the base name. For example, "abc.zip"
					// with a count of 2 gives "abc_1.zip" and "abc_2.zip".
					additionalZipFilesName[fileNameCounter] = strippedFileName+"_"+(fileNameCounter+1)+".zip";
				}
			}
		Output.printTrace("Making Socket connection to :"+origHost,tracefac,new Integer(3));
		out =  new PrintWriter(socket.getOutputStream(), true);
		InputStream vin = socket.getInputStream();
		String remoterequest;
		// Hosts whose version starts with "12.1" are asked by file name and client directory.
		// Others are asked by file kind ("zip", "extrazip", "ziptxt", "log") and collection id.
		if (remoteTFAVersion.startsWith("12.1"))
        {
			remoterequest = ThisHost + ":" + "doziptransfer"+":"+fileName+":"+clientDir;
        }else{
        	remoterequest = ThisHost + ":" + "doziptransfer"+":"+"zip"+":"+collectionId;
        }
		Output.printTrace("remoterequest : "+remoterequest,tracefac,new Integer(3));
		Output.printTrace("fileName to be transferred : "+fileName+":"+zipSize,tracefac,new Integer(3));
		out.println(remoterequest);
		String vfileName = destDir + File.separator + clientDir+ File.separator + fileName;
		// The target path is checked against the repository before the file is opened. A path that
		// resolves outside the repository throws before anything is written.
		checkInRepository(destDir, vfileName);
		fos =  new FileOutputStream(vfileName);
		BufferedOutputStream fbos = new BufferedOutputStream(fos);
		Output.printTrace("Reading from socket input stream of " + origHost +" TO "+ vfileName,tracefac,new Integer(3));
		
		//********** Read the ZIP FILE ********************//
		readRemoteFile(vin, zipSize, fbos);
		doRemoteFileDelete(out,ThisHost, fileName,clientDir);
		
		//********** Read the Additional Zip FILEs ********************//
		if (additionalCounter > 0) {
			int remotePosition = 0;
			for (String additionalZipFileName: additionalZipFilesName) {
				
				// Extra zips are asked for by 0-based position, matching the order of the sizes in
				// zipLength.
				remoterequest = ThisHost + ":" + "doziptransfer"+":"+"extrazip"+":"+collectionId+":"+remotePosition;
				Output.printTrace("remoterequest : "+remoterequest,tracefac,new Integer(3));
				Output.printTrace("fileName to be transferred : "+additionalZipFileName+":"+zipLength[remotePosition],tracefac,new Integer(3));
				out.println(remoterequest);
				vfileName = destDir + File.separator + clientDir+ File.separator + additionalZipFileName;
				checkInRepository(destDir, vfileName);
				fos =  new FileOutputStream(vfileName);
				fbos = new BufferedOutputStream(fos);
				Output.printTrace("Reading from socket input stream of " + origHost +" TO "+ vfileName,tracefac,new Integer(3));
				readRemoteFile(vin, zipLength[remotePosition], fbos);
				doRemoteFileDelete(out,ThisHost, additionalZipFileName, clientDir);
				remotePosition++;
			}			
		}
		
		
		//********** Read the INFO FILE ********************//
		String vinfoFileName = fileName +".txt";
		Output.printTrace("fileName to be transferred : "+vinfoFileName+":"+infoSize,tracefac,new Integer(3));
		if (remoteTFAVersion.startsWith("12.1"))
        {
			remoterequest = ThisHost + ":" + "doziptransfer"+":"+vinfoFileName+":"+clientDir;
        }else{
        	remoterequest = ThisHost + ":" + "doziptransfer"+":"+"ziptxt"+":"+collectionId;
        }
		vfileName = destDir + File.separator + clientDir + File.separator + vinfoFileName;
		checkInRepository(destDir, vfileName);
		Output.printTrace("remoteRequestForInfoFileTransfer : "+remoterequest,tracefac,new Integer(3));
		out.println(remoterequest);
		fos = new FileOutputStream(vfileName);
		fbos = new BufferedOutputStream(fos);
		Output.printTrace("Reading from socket input stream of " + origHost +" TO "+ vfileName,tracefac,new Integer(3));
		readRemoteFile(vin, infoSize, fbos);
		doRemoteFileDelete(out,ThisHost,vinfoFileName,clientDir);


		//********** Read the Text Log FILE ********************//
		
		String vlogFileName = "diagcollect_"+nodeName +"_"+StringUtil.getReplacementFor(origHost)+".log";
		// The log name is built locally from the short node name and the replacement for origHost.
		// For example, "n1" and a replacement "h1" give "diagcollect_n1_h1.log".
		Output.printTrace("fileName to be transferred : "+vlogFileName+":"+textLogSize,tracefac,new Integer(3));
		if (remoteTFAVersion.startsWith("12.1"))
        {
			remoterequest = ThisHost + ":" + "doziptransfer"+":"+vlogFileName+":"+clientDir;
        }else{
        	remoterequest = ThisHost + ":" + "doziptransfer"+":"+"log"+":"+collectionId;
        }
		vfileName = destDir + File.separator + clientDir + File.separator + vlogFileName;
		checkInRepository(destDir, vfileName);
		Output.printTrace("remoteRequestForLogFileTransfer : "+remoterequest,tracefac,new Integer(3));
		out.println(remoterequest);
		fos = new FileOutputStream(vfileName);
		fbos = new BufferedOutputStream(fos);
		Output.printTrace("Reading from socket input stream of " + origHost +" TO "+ vfileName,tracefac,new Integer(3));
		readRemoteFile(vin, textLogSize, fbos);
		doRemoteFileDelete(out,ThisHost,vlogFileName,clientDir);
		// A null clientdir makes the request name clientDir itself, with no directory part.
		doRemoteFileDelete(out,ThisHost,clientDir,null);

		out.close();
		vin.close();
		if (!(socket.isClosed()))
			socket.close();
		return ;
		} finally {
			// This runs on both success and failure. It closes the last stream opened and the
			// socket, so a failed read leaves neither open; earlier streams were already closed by
			// readRemoteFile.
			if (fos != null)
				try { fos.close(); } catch (IOException e1) { }
			SocketManager.closeQuietly(socket);
		}
	}

	/**
	 * Throws unless path, once resolved, lies under destDir. For example, with destDir "/repo",
	 * "/repo/../etc/x" resolves to "/etc/x" and is refused.
	 */
	private static void checkInRepository(String destDir, String path) throws IOException
	{
		String basePath = new File(destDir + File.separator).getCanonicalPath();
		// The trailing separator stops a sibling such as "/repoX" from passing as inside "/repo".
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		if (!new File(path).getCanonicalPath().startsWith(basePath))
			throw new IOException("Path is outside the repository: " + path);
	}

	private void doRemoteFileDelete(PrintWriter out, String thisHost,String fileName,String clientdir)
	{
		String remoteRequestToDelete = null;
		if (clientdir != null)
			remoteRequestToDelete = thisHost + ":" + "dozipdelete"+":"+fileName+":"+clientdir;
		else
			remoteRequestToDelete = thisHost + ":" + "dozipdelete"+":"+fileName;
		out.println(remoteRequestToDelete);
	}
	
	
	/**
	 * Copies at most fileSize bytes: each read asks for no more than the bytes still due, so
	 * bytes that follow them on the connection stay unread. A size of "0" writes nothing.
	 */
	private  void readRemoteFile(InputStream vin, String fileSize,
			BufferedOutputStream fbos) throws Exception {
		int totalread=0;
		int read = 0;         
		byte data[] = new byte[8192];
		// For a size of "20000" the reads ask for 8192, 8192 and then 3616 bytes, and the loop
		// stops when totalread reaches 20000. A stream that ends early returns -1 and leaves the
		// file short.
		while ((read = vin.read(data, 0, (int) Math.min(data.length, Long.valueOf(fileSize) - totalread))) != -1)
		{
			// Once the due count is reached, any further pass stops without writing.
			if (Long.valueOf(fileSize)>totalread)
			{                     
				fbos.write(data,0,read);
				fbos.flush();
				totalread=totalread+read;
				if (totalread == Long.valueOf(fileSize))
					break;
			}
			else break;
		}
		Output.printTrace("Total number of bytes written = "+totalread,tracefac,new Integer(3));

		// Closing the buffer also closes the FileOutputStream under it.
		fbos.close();
	}



}
