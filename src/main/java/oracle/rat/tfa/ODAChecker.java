/*
 * Pushes the local SSL settings and keystores to each dom0 private address and then registers the
 * local host with it, repeating the pass every five minutes for the life of the thread. The
 * address list is read from stored Dom0PrivateNetwork entities whenever the shared static flag
 * isDomIPUpdated is true, and is reused otherwise. For each address, sendCertificates sends a
 * recieveFile request carrying three file sizes and waits for EXIST or NOTEXIST. copyFile then
 * streams ssl.properties, server.jks and client.jks in that order, and each file is acknowledged
 * by DONE. Only after a transfer does run wait for the remote side to accept connections again and
 * send an addhost command with the TFA cookie.
 */
package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.entity.Dom0PrivateNetwork;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class ODAChecker implements Runnable
{
	
	/**
	 * Static and volatile so another thread can set it to make the next pass reload addresses from
	 * the database; run clears it after each reload, and the initial true forces a load on the
	 * first pass.
	 */
	public  static volatile boolean isDomIPUpdated = true;	
	public void run()
	{
		// Kept across passes, so while the flag is false the addresses from the last reload are
		// used again.
		List<String> domHosts = new ArrayList<String>();
		
		while(true)
		{
			if( isDomIPUpdated )
			{
				domHosts = new ArrayList<String>();
				// The cursor is closed in the finally block; if iteration fails, the addresses
				// read up to that point are kept.
				EntityCursor<Dom0PrivateNetwork> allHosts = DbManager.getInstance().getAllEntities(Dom0PrivateNetwork.class).entities();
				try {
					for(Iterator<Dom0PrivateNetwork> iter = allHosts.iterator();iter.hasNext();)
					{
						Dom0PrivateNetwork host = iter.next();
						domHosts.add( host.getPrivateIP() );
						Output.printTrace("BDB Dom0IP : "+host.getPrivateIP(), 3);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally{ 
					allHosts.close();
				}
	            
	            // Reached only when the database gave no addresses: the two defaults are used in
	            // this pass and are also passed to store() as new Dom0PrivateNetwork entities.
	            if( domHosts.size() == 0 )
	            {
	            	domHosts.add("192.168.16.24");
					domHosts.add("192.168.16.25");
	            	new Dom0PrivateNetwork("192.168.16.24").store();            	
	            	new Dom0PrivateNetwork("192.168.16.25").store();
	            }
	            // Cleared even after a failed read, so the list stays as it is until some code
	            // sets the flag again.
	            isDomIPUpdated = false;
			}	
			
			for(String dom: domHosts)
			{
				Socket domSocket = null;
				PrintWriter out = null;
				BufferedReader in = null;
				String privatePort = null;
				boolean retval = false;

				// A null port skips this address for the whole pass; no connection is attempted.
				privatePort = SocketManager.getPrivatePort(dom);
				
				Output.printTrace("Private port to connect "+privatePort, 3);

		    	Host localhost  = new Host();
		        String hostname = localhost.getHostname().trim();			
		        if(privatePort != null){
			  
					try
					{
						// A non-numeric port makes new Integer throw NumberFormatException, which
						// the generic catch below logs before the loop moves to the next address.
						domSocket = SocketManager.getSocketConnectionWithIP(dom, new Integer(privatePort));
						if(domSocket != null)
						{
							LogFile.writeLog("Sending certificates to "+dom);
							// True only when the three files were actually streamed; a missing
							// local ssl.properties, an EXIST reply or any failure gives false and
							// skips registration.
							retval = sendCertificates(domSocket);
						}
						
						// The transfer connection is closed here before any waiting, so
						// registration below needs a new connection.
						if(domSocket != null && !domSocket.isClosed() )
							domSocket.close();
						
						if(retval)
						{
							// open a fresh connection once the remote side has restarted
							domSocket = null;
							// retries grows only on attempts that return without an exception, and
							// the logged time counts only the 30-second polls: the tenth such
							// attempt reports 300s, while the initial one-minute wait is not
							// included.
							int retries = 1;
							Thread.sleep(60000);						
							// Ends only when a socket is obtained; exceptions from connecting are
							// ignored and the attempt is repeated after the next 30-second sleep.
							while( domSocket == null )
							{
								Thread.sleep(30000);
								try
								{
									domSocket = SocketManager.getSocketConnectionWithIP(dom, new Integer(privatePort));
									if( domSocket == null )
									{
										if( retries%10 == 0)
											LogFile.writeLog("Not able to connect to dom0 for "+retries*30+"s");
									}
									retries++;
								}
								catch(Exception e)
								{}
							}
							
							LogFile.writeLog("Registering dom0: "+dom);
							out    = new PrintWriter(domSocket.getOutputStream(), true);
							// The fields are the local hostname, addhost, the local hostname again
							// and the cookie, separated by colons; the trace line below masks the
							// cookie.
							String command = hostname+":addhost:"+hostname+":"+Properties.getTFACookie();
						
							Output.printTrace(hostname+":addhost:"+hostname+":****", 3);
							out.println(command); 	
							in   = new BufferedReader(new InputStreamReader(domSocket.getInputStream()));
							String fromServer;
							
							// Lines other than SUCCESS are skipped; the loop also ends when the
							// remote side closes the stream.
							while ((fromServer = in.readLine()) != null) 
							{
								if(fromServer.equals("SUCCESS"))
								{	
									LogFile.writeLog(dom+" is successfully added");
									break;
								}
							}
							
							// Set to null after closing so the finally block does not close the
							// reader a second time.
							if(in!=null)
								in.close();
							in = null;
							
							if(!domSocket.isClosed())
								domSocket.close();
						}
					}
					catch(InterruptedException e1)
					{
						e1.printStackTrace();
					}
					catch(Exception e)
					{
						Output.printTrace("Caught Exception in ODAChecker thread",1);
						e.printStackTrace();
					}
					finally
					{
						try
						{
							// Closes the reader only when an exception left it open after the
							// addhost exchange began.
							if(null != in)
						    {
								in.close();
						    }
						}
						catch(IOException ioe)
						{
							Output.print("ODAChecker : Exception in ODAChecker while closing resources: " + ioe.getMessage());
						}
					}
				}
			}	
			try {
				Output.printTrace("ODAChecker thread sleep begin",3);
				// Five minutes between passes; an interrupt here is only traced and the loop goes
				// on.
				Thread.sleep(5*60*1000);
				Output.printTrace("ODAChecker thread sleep end",3);
			}
			catch (InterruptedException e2)
			{
				Output.printTrace("Caught interrupt signal in ODAChecker thread...",1);
			}
		} 
	}
	
	/**
	 * Returns true only after all three files were written to the socket; returns false when
	 * ssl.properties is absent locally, when the remote side answers EXIST, or when any step
	 * throws.
	 */
	private boolean sendCertificates(Socket domSocket)
	{
		boolean retval = true;
		try
		{			
			PrintWriter   out    = null;
			String        tfaHome= Properties.tfaHome;
			String        server = tfaHome + File.separator + "server.jks";
			String        client = tfaHome + File.separator + "client.jks";
			String        ssl    = tfaHome + File.separator + "internal" + File.separator + "ssl.properties";
			File          sFile  = new File(server);
			File          cFile  = new File(client);
			File          ssFile  = new File(ssl);
			String        filesize = "0";
			
			//If ssl.properties file does not exist, return without sending anyting
			if(!ssFile.exists())
				return false;
			
			// Sizes are joined with '!' in transfer order, e.g. lengths 120, 2048 and 1024 give
			// "120!2048!1024"; a missing keystore has length 0 and then fails in copyFile.
			filesize = ssFile.length() + "!" + sFile.length() + "!" + cFile.length();					
			
			Host localhost = new Host();
	        String hostname = localhost.getHostname().trim();
	        
	        // Defaults to NOTEXIST, so a stream that ends without either reply still lets the
	        // transfer go ahead.
	        String fileTransOnServer = "NOTEXIST";
			
	        try
	        {
				String remoterequest = hostname+":recieveFile:"+filesize;
				Output.printTrace("remoterequest : "+remoterequest,3);										
				// send the data
				out    = new PrintWriter(domSocket.getOutputStream(), true);
				out.println(remoterequest);	

				InputStream in = domSocket.getInputStream();
				BufferedReader inputStream = new BufferedReader(new InputStreamReader(in));
				String fromServer;
				
				while ((fromServer = inputStream.readLine()) != null) 
				{
					if(fromServer.equals("EXIST"))
					{
						fileTransOnServer = fromServer;
						break;
					}
					else if(fromServer.equals("NOTEXIST"))
						break;
				}
				
				//If certificates already exist on the remote side, no need to re-send.
				if("EXIST".equals(fileTransOnServer))
				{
					LogFile.writeLog("Certificates exist on dom0");
					return false;
				}		
				// The order must match the size string and the receiver's path list, because the
				// receiver splits the single byte stream by those sizes alone.
				File[] fileToTransfer = {ssFile,sFile,cFile};
																					
				for(File f : fileToTransfer)
				{															
					// copyFile throws RuntimeException on failure, which the generic catch below
					// turns into false; files after the failed one are not sent.
					copyFile(domSocket, f);
				}
			}
			catch( UnknownHostException e)
			{
				Output.printTrace("Failed to transfer certificates to dom0 :  "+e.getMessage(), 1);
				e.printStackTrace();
				retval = false;
			}
			catch(IOException e)
			{
				Output.printTrace("Failed to transfer certificates to dom0 :  "+e.getMessage(), 1);
				e.printStackTrace();
				retval = false;
			}
			catch(Exception e)
			{
				Output.printTrace("Failed to transfer certificates to dom0 :  "+e.getMessage(), 1);
				e.printStackTrace();
				retval = false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			retval = false;
		}
		return retval;
   }
	
	/** Copy the file to specified Host
	 * 
	 * @param curSocket
	 * @param file
	 */
	private void copyFile( Socket curSocket, File file ) {
		byte[] bytes      = new byte[ 8192 ];
		FileInputStream in = null;
		int               count  = 0;
		try{
			LogFile.writeLog("Started copying file "+file.getName());
			OutputStream out = curSocket.getOutputStream();
			try {
				in = new FileInputStream(file);		
				int read;
				// Bytes go out raw, with no length prefix or end marker; the receiver stops
				// reading by the size announced in the request.
				while((read = in.read(bytes)) != -1) 
				{
					out.write(bytes, 0, read);
					out.flush();
					count = count + read;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw e;
			}
			finally
			{
				if(null != in )
				{
					in.close();
				}
			}
		        
			Output.printTrace("Total Written to Socket "+count, 3);
			Output.printTrace("Done transferring "+file.getName(), 3);
			
			 // Waits for a DONE line after each file, so the next file's bytes are sent only after
			 // the receiver has answered for this one; other lines are traced and skipped.
			 InputStream in1 = curSocket.getInputStream();
	         BufferedReader inputStream = new BufferedReader(new InputStreamReader(in1));
	         String fromServer;
	         while ((fromServer = inputStream.readLine()) != null) 
	         {
	        	 Output.printTrace("fromServer "+fromServer, 3);
	        	 if(fromServer.equals("DONE"))
	        		 break;
	         }
	         LogFile.writeLog("Transfer complete "+file.getName());
		}
		catch (Exception ex) {
			Output.printTrace("Exception in transfer file : "+file.getName()+" to ODADom0", 1);
			ex.printStackTrace();
			// Rethrown unchecked so sendCertificates stops the transfer at this file.
			throw new RuntimeException(ex);
		}
		
	}
}
