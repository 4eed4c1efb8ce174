package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.ThreadInterruptedException;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import org.w3c.dom.Document;

public class DiagCollection implements Runnable
{
	private Action              callingAction     = null;
	private boolean             isManualCollection= true;    
	
	private String              tracefac          = "COLLECT";
	
	private List<String>        pattern           = null;
	
	private String              zipFileShortName;
	
	private String      myHostName       = new Host().getHostname().trim();
	private Set<String> chmNodelist      = new HashSet<String>();
	
	boolean             getRemoteCHM     = false;
	
	DiagcollectLog      diaglogs         = null;
	
	public      String   srNumber      = null;
	
	String preAuthRequestURL= null;
	
	private static String[] units = {"kB", "MB", "GB", "TB"};
	
	// Formats a byte count with the smallest unit that keeps the value below 1000.
	private String numberFormat(double b, int pos) {
	    b = (long) b / 100 / 10.0;
	    boolean oneDecimalZero = ((b*10)%10 == 0);
	    return b < 1000 ? ((b > 99.9 || oneDecimalZero
	            || (!oneDecimalZero && b > 9.99) ? (int) b * 10 / 10 : (b +""))+units[pos]) : numberFormat(b,pos+1);
	}
	
	// Builds the diagcollect arguments and sends the collection request to a remote node.
	private void remoteZips(Date dateStart, Date dateEnd, Map<String, List<String>> collect, Map<String, List<String>> action, String node, Set<String> nodelist, boolean maxSize, String tagName, boolean trim, boolean sanitize, boolean maskString, 
			String user, String logId, boolean updateEndTime, boolean extra,
			boolean allDirs, boolean needSpecialDirs, List<String> specialDirs, String uid, String subdir, boolean nocores, Document metaDoc, String xmlFilters)
	{
		EntityCursor<FileEntity> cur =  null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy.HH.mm");
		StringBuilder tmp = null;

		String args = "";

		args += " -timezone " + Properties.timezone;

		String nodeList  = null;
		if(nodelist != null)
		{
			for(String s: nodelist)
			{
				if(nodeList == null) {
					nodeList = s;
				} else {
					// Nodes are joined with "_", e.g. "n1_n2".
					nodeList += "_"+s;
				}   
			}
			args += " -nodelist " +nodeList;
		}

		if(dateStart != null) {
			tmp = new StringBuilder(sdf.format(dateStart));
			args += " -s " +tmp;
		}

		if(dateEnd != null) {
			tmp = new StringBuilder(sdf.format(dateEnd));
			args += " -e " +tmp ;
		}

		if(updateEndTime) {
			args += " -updateendtime";
		}

		if(zipFileShortName != null)
		{
			args += " -z " + zipFileShortName;
		}

		if(tagName != null) {
			args += " -tag " + tagName;
		}
		
		if (xmlFilters != null && !xmlFilters.trim().isEmpty()) {
		    args += " -xmlfilters " + xmlFilters;
		}
		
		if(logId != null)
		{
			args += " -logid " + logId;
		}
		
		if(pattern != null)
		{
			String patternStr = "";
			for(String p: pattern)
			{
				// Every pattern is preceded by a comma, so the value starts with one, e.g. ",a,b".
				patternStr += "," + p;
			}
			args += " -pattern " + patternStr;
		}
		
		if(allDirs) {
			args += " -collectalldirs";
		}
		
		if(needSpecialDirs) {
			String specialDirStr = "";			
			if (specialDirs != null && specialDirs.size() > 0) {
				for (String s : specialDirs) {
					specialDirStr += s + ",";
				}
				args += " -collectdir " + specialDirStr;
			}
		}

        if(!extra)
        {
            args = args +" -noextra";
        }
        if(nocores)
        {
            args = args +" -nocores";
        }
		
		if (collect.size() > 0)        {
			// A null value list sends the component as a bare flag; a list is sent comma separated
			// with a trailing comma, e.g. "-db a,b,".
			for (String key : collect.keySet())  {
				
				String keyStr = "";
				
				if (collect.get(key) != null)            {
					for (String value : collect.get(key)) {
						keyStr += value + ",";
					}
					args += " -" + key + " " + keyStr;
				}
				else {
					args += " -" + key;
				}
			}
		}
		
		// Components already passed as collections are not repeated as actions.
		if (action.size() > 0)        {
			for (String key : action.keySet())  {
				String keyStr = "";
				if(!collect.containsKey(key)) {
					if (action.get(key) != null)            {
						for (String value : action.get(key)) {
							keyStr += value + ",";
						}
						args += " -" + key + " " + keyStr;
					} else {
						args += " -" + key;
					}
				}
			}                   
		}
		
		if(maxSize)
		{
			args += " -copy" ;
		}

		if(!trim)
		{
			args += " -notrim" ;
		}
		
		if(sanitize)
		{
			args += " -sanitize" ;
		}

		if(maskString)
		{
			args += " -mask" ;
		}
		
		if(getRemoteCHM)
		{
			String chmList = "";
			// The node list is sent only to a node outside that list, and only once, because the
			// flag is cleared after the first such node.
			if( chmNodelist.size() >0 && !chmNodelist.contains(node))
			{
				for(String s: chmNodelist)
				{
					chmList += s + ",";
				}
				args += " -chmNodelist " + chmList;
				// Later calls for other nodes get no -chmNodelist argument.
				getRemoteCHM = false;
			}
		}
		
		// A root user is never passed on; the remote node then runs with its default user.
		if(user != null && !user.equals("root"))
		{
			args += " -user " + user;
		}
		
		if(null != srNumber)
		{
			args += " -sr " + srNumber;
		}
		
		if(preAuthRequestURL != null)
		{
			args += " -par " + preAuthRequestURL;
		}

		String trustStore       = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;

		SSLSocket sslSocket = null;
		PrintWriter    outputWriter  = null;
		
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try
		{
			Output.printTrace("Making Socket connection to :" + node, tracefac ,3); 
			sslSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), trustStore, trustStorePasswd);

			if ( sslSocket != null) 
			{
				String tmpHost = StringUtil.getReplacementFor(node);
				String command = "startdiagcollection" + ":" + args;
				command += " -uid " + uid;
				if(!isManualCollection)
					command += " -auto";
				String request = null;
	
				// Request format is sender host:command:subdir, with the command carrying the uid
				// and, for automatic runs, -auto.
				request = myHostName + ":"+command +":" +subdir;
				
				diaglogs.writeLog("Sending diagcollect request to host : "+ tmpHost, false);

				Output.printTrace("Remote Request: " + request, tracefac,3);

				outputWriter  = new PrintWriter(sslSocket.getOutputStream(), true);
				outputWriter.println(request);

				// The request is one line with no reply read; the socket is closed as soon as it
				// is sent.
				if(!sslSocket.isClosed())
				sslSocket.close();

			}
			else
			{
				Output.printTrace("Unable to connect to " + node, tracefac,3);
				diaglogs.writeLog("WARNING: Unable to connect to Node "+node, false);
			}
		}

		catch (UnknownHostException e) 
		{
			Output.printTrace("UnknownHostException in sending diagcollect to remote host "+ node, tracefac ,1);
		}

		catch (IOException e)
		{
			Output.printTrace("IOException in sending diagcollect to remote host  "+ node, tracefac ,1);
		}

		finally
		{
			try{
				if(cur != null)
					cur.close();
			}catch(DatabaseException ex){
				Output.print("Exception encountered in closing cursor");
			}
		}
	}
	
	private void sendRequestToMaster(String command, String masterNode)
	{
		try{
			Output.printTrace("Making Socket connection to :" + masterNode, tracefac ,3); 

			String trustStore       = Properties.trustStore;
			String trustStorePasswd = Properties.trustStorePassword;
			SSLSocket sslSocket = SocketManager.getSecureSocketConnection(masterNode, Global.getSocketPort(), trustStore, trustStorePasswd);

			if(sslSocket == null) {
				Output.printTrace("Unable to connect to " +masterNode, tracefac, 1);
			}else {
				PrintWriter    outputWriter  = new PrintWriter(sslSocket.getOutputStream(), true);

				outputWriter.println(command);
				Output.printTrace("Sending message : " + command + " to "+  masterNode, tracefac, 3);
				if(!sslSocket.isClosed())
					sslSocket.close();
			}
		}catch(IOException ex){
			Output.printTrace("DiagCollection: IOException in sending diagcollect status to Inititating node", tracefac, 1);
		} catch(ThreadInterruptedException ex) {
			Output.printTrace("DiagCollection: Caught Thread Interruption in sending diagcollect status to Inititating node", tracefac, 1);
			throw ex;
		} catch(Exception ex) {
            Output.printTrace("DiagCollection: Caught Exception in sending diagcollect status to Inititating node "+ ex.getMessage() ,tracefac, 1);
	    }
	}
	
	// Streams a collected file to the receiver chosen for the destination node.
	private void sendToReciever(String srcNode, String filePath, String destNode)
	{
		String target	  = null;
		String origin     = callingAction.getKey().getActionRequestHost().trim();

		// Nothing is sent unless streaming is enabled and the receiver disk quota is not full.
		if(!RGlobal.kvBool.get("r.send.collections")){ 
			Output.printTrace("Collections data streaming not enabled on "+srcNode, 3);
			return;
		}
		
		if(RGlobal.kvBool.get("r.disk.quota.full")){ 
			Output.printTrace("Disk quota is full on receiver for "+srcNode, 3);
			return;
		}

		BufferedReader  inputReader   = null;
		PrintWriter     outputWriter  = null;
		String input;
		SSLSocket sslSocket = null;
		String request = "";

		try{

			target = TopicManager.getTopic(destNode);
			
			if(null == target)
			{
				Output.printTrace("No receivers available to send data", 1); 
				return;
			}
			
			// The load on the chosen receiver is counted up before the port lookup, so it is
			// counted even when no port mapping is found.
			TopicManager.updateLoad(origin, target, "inc"); 
			Integer p = Global.getPortMapping().get(target);
			// A port of -1 is treated the same as no mapping.
			if(null == p || p == -1)
			{
				Output.printTrace("Could not find port mapping for node "+ target, 1); 
				return;
			}
			
			TFAReceiverManager.printForDebug();
			Output.printTrace("Receiver "+target+"is listening on port "+p,3);

			try
			{
				sslSocket = SocketManager.getAuthenticatedSocketConnectionR(target, p, RGlobal.collectorKeys.get(srcNode));
				if(null == sslSocket)
				{
					Output.printTrace("Receiver "+target+" is listening on port "+p,1);
					Output.printTrace("Can't establish connection to R node "+ target, 1); 
					return;
				}
			} catch (Exception e){}
			OutputStream writer         = sslSocket.getOutputStream();
			outputWriter                = new PrintWriter(writer, true);
			inputReader                 = (new BufferedReader(new InputStreamReader(sslSocket.getInputStream())));

			String fileName = filePath;
			
			File src = new File(fileName);

			String fileLen = ""+src.length();

			String masterNode = Properties.getCName();

			// Request format is srcNode:transferfile:path:length:masterNode, and the length is the
			// file size in bytes before streaming starts.
			request = srcNode+":transferfile:"+fileName+":"+fileLen+":"+masterNode;
			
			Output.printTrace("Request to R:"+request,3); 
			
			outputWriter.println(request);
			writer.flush();

			// Handshake: the file bytes are sent only after the receiver answers
			// READY_TO_RECIVE_FILE; any other lines before it are skipped.
			while ((input = inputReader.readLine()) != null) 
			{
				if(input.equals("READY_TO_RECIVE_FILE"))
				{
					break;
				}
			}

			File f = new File(fileName);     
			byte[] data= new byte[8192];

			int i=0,size=0;

			FileInputStream istream = new FileInputStream(f);
			while((i = istream.read(data)) != -1) {   
				writer.write(data,0,i);    
				writer.flush();
				size=size+i;
			}
			istream.close();
			Output.printTrace("Total Written to Socket : "+ size,3); 
			// The receiver confirms the whole file with SUCCESS; other messages are only traced
			// while waiting for it.
			while ((input = inputReader.readLine()) != null) 
			{
				Output.printTrace("Diagcollection: Msg from R is "+ input,3);
				if(input.equals("SUCCESS"))
					break;
				else
					Output.printTrace("Diagcollection: Msg from R is "+ input,3);
			}

			if(!sslSocket.isClosed())
				sslSocket.close();
			
		} catch (IOException e) {
			Output.printTrace("Couldn't get IO for the connection to Receiver : "+target, tracefac ,1);
			e.printStackTrace();
			return;
		} finally{
			try {
				if(null != inputReader)
					inputReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}

	// Adds the component named by arg, and the components it also collects, to the collect and action maps.
	private void buildComponentList(String arg, Map<String, List<String>> collect, Map<String, List<String>> action, String unparsedList) 
	{
		String lowerCaseArgName = null;   

		for (Component comp : DirectoryMappings.getInstance().getValidComponents()) {
			// arg must be "-" followed by a component name, compared without case; only the first
			// matching component is used.
			if (arg.equalsIgnoreCase("-" + comp.getComponentName())) {
				
				lowerCaseArgName = arg.replace("-", "").toLowerCase();
				
				if (comp.isCollection()) {
					collect.put(lowerCaseArgName, null);
				}
				if (comp.isAction()) {              
					action.put(lowerCaseArgName, null);
				}
				
				List<String> myList = new ArrayList<String>();
				if (unparsedList != null) {
					// "all", or a next argument starting with "-", leaves the value null, which
					// means the whole component is collected.
					if (unparsedList.equalsIgnoreCase("all")) {
						if (comp.isCollection()) {
							collect.put(lowerCaseArgName, null);
						}
						if (comp.isAction()) {
							action.put(lowerCaseArgName, null);
						}
					}
					
					else if (!unparsedList.startsWith("-")) {
					    // Values are trimmed and lowercased, e.g. "A, b" gives [a, b], and replace
					    // any earlier null entry.
					    String[] tmpArray = unparsedList.split(",");
						for (String s : tmpArray) {
							myList.add(s.trim().toLowerCase());
						}                    

						if(myList.size()>0) {
							if (comp.isCollection()) {
								collect.put(lowerCaseArgName, myList);
							}
							if (comp.isAction()) {
								action.put(lowerCaseArgName, myList);
							}

						}
					}
				}

				if (comp.getAlsocollects() != null && comp.getAlsocollects().size() > 0) {
					for (String alsocollect: comp.getAlsocollects()) {
						Output.printTrace("AlsoCollect: " + alsocollect, 3);
						for (Component comp2 : DirectoryMappings.getInstance().getValidComponents()) {
							if (alsocollect.equalsIgnoreCase(comp2.getComponentName())) {
								String config = comp2.getConfig().toLowerCase();
								String nodetype = Properties.nodeType.toLowerCase();

								// A related component is added only when its config is "all" or
								// appears within this node's type, and only its first matching
								// entry is used.
								if (config.equals("all") || (config.equals("all") || nodetype.contains(config))) { 
									if (comp2.isCollection()) {
										collect.put(alsocollect.toLowerCase(), null);
									}
									if (comp2.isAction()) {
										action.put(alsocollect.toLowerCase(), null);
									}
									break;
								}
							}
						}
					}
				}

				break;
			}            
		}

	}
	
	// Asks every other node for its registered ExaDom0 hosts and adds them to the given set.
	private boolean addRemoteExaDom0(Set<String> tmp)
	{
		boolean retVal = false;
		
		BufferedReader  inputReader   = null;
		String trustStore       = Properties.trustStore;
		String trustStorePasswd = Properties.trustStorePassword;   
		String input;
		
		Set<String> helper = new HashSet<String>();
		
		String request = myHostName +":printExaDom0";
		
		for(String node: tmp)
		{
			try{
				// The local host is not asked.
				if(!node.equalsIgnoreCase(myHostName)){
					Output.printTrace("Making Socket connection to :" + node, 3); 
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), trustStore, trustStorePasswd);

					if ( sslSocket != null) 
					{

						PrintWriter    outputWriter  = new PrintWriter(sslSocket.getOutputStream(), true);
						outputWriter.println(request);
						
						inputReader   = (new BufferedReader( new InputStreamReader(sslSocket.getInputStream())));
						// The reply ends at DONE; a NULL line means the node has none, and is not
						// added.
						while ((input = inputReader.readLine()) != null) 
						{
							if(input.equals("DONE"))
							{
								break;
							}
							
							else if(!input.equals("NULL"))
							{
								helper.add(input);
								// The result is true only when at least one host was returned.
								retVal = true;
							}
						}
						
						inputReader.close();

						if(!sslSocket.isClosed())
							sslSocket.close();
					}
				}

			} catch (Exception e){
				Output.printTrace("Exception in getting ExaDom0 registered with host: "+node, tracefac , 3);
			} finally{
				try {
					if(null != inputReader)
						inputReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		
		if(helper.size() > 0)
		{
			// The new hosts are merged only after the loop, because adding to tmp while iterating
			// over it would throw ConcurrentModificationException.
			tmp.addAll(helper); 
		}
		
		return retVal;
	}
	
	private boolean isFileMatchingPattern(FileEntity fentry)
	{
		try
		{
			// The patterns are compiled on every call, case insensitive.
			Pattern[] p = new Pattern[this.pattern.size()]; 
			int matchtype = Pattern.CASE_INSENSITIVE;
			int i = 0;
			for(String s: pattern)
			{
				p[i++] = Pattern.compile(s, matchtype);
			}

			String line = fentry.getFileName().trim();
			for (Pattern pat : p)
			{
				Matcher  m = pat.matcher(line);
				// The whole trimmed file name must match, not just part of it.
				boolean match = m.matches();
				if(match)
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, such as an invalid pattern or no pattern list, counts as no match.
			return false;
		}

		return false;
	}
	
}
