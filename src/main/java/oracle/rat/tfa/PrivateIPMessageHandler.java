/*
 * Serves one accepted connection line by line, each line holding colon-separated host, action and
 * arguments. A checkPrivateConnAcceptor line gets CheckOK and ends the session. A recieveFile line
 * gets EXIST or NOTEXIST; ssl.properties, server.jks and client.jks are then read from the same
 * stream by the announced sizes, with DONE sent after each, and tfactl sslrestart runs once all
 * three exist. An addhost line stores the received cookie, calls TFAHostManager.addHost, replies
 * with its result and, on SUCCESS, sets PrivateConnAcceptor.listening to false. It is the
 * receiving side of the exchange that ODAChecker sends.
 */
package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.nls.Omsg;
import oracle.rat.tfa.nls.Oprint;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

/**
 * MessageHandler to handle incoming messages from the TFA Collection Agents.
 *
 */
public class PrivateIPMessageHandler implements Runnable
{
	/**
	 * Owned by this handler: run closes it in its finally block when the session ends.
	 */
	private Socket socket                      = null;
	Oprint         screen                      = new Oprint("en-US", "en", "UTF-8", "US");
	Omsg           msg                         = new Omsg("en-US", "en", "UTF-8", "US");

	/**
	 * Constructor used to instantiate MessageHandler with specified parameters
	 *
	 * @param socket
	 */
	public PrivateIPMessageHandler(Socket socket){
		this.socket  = socket;
	}
	
	/**
	 * Overridden run method of Runnable where the communication processing happens.
	 */
	public  void run()
	{
		PrintWriter   out      = null;
		BufferedReader  in      = null;

		try
		{
			out       = new PrintWriter(socket.getOutputStream(), true);
			in        = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String line;
			boolean handlerTriggered = false;

			while( (line = in.readLine()) != null )
			{	
				Output.printTrace("Received: Message "+line+" at Server",3);

				//Get the action in message sent by slave
				String actionHost = null;
				String actionName = null;
				String actionArgs = null;
				// For "h1:addhost:h1:abc" the split gives four fields, so actionArgs becomes
				// everything after "addhost:", that is "h1:abc"; for
				// "h1:recieveFile:120!2048!1024" it is the third field, "120!2048!1024".
				String[] msgArray = line.split(":");
				if(msgArray != null && msgArray.length > 0)
				{
					if(msgArray.length > 0)
					{
						actionHost = msgArray[0];
					}
					if(msgArray.length > 1)
					{
						actionName = msgArray[1];
					}
					if(msgArray.length > 2)
					{
						actionArgs = msgArray[2];
					}
					if(msgArray.length > 3)
					{
						actionArgs = line.substring((line.indexOf(msgArray[1]) + msgArray[1].length() + 1), line.length());
					}
					Output.printTrace("Host"+actionHost+" Name : "+actionName+" Args : "+actionArgs,3);
				}
				
				// The action is chosen by substring match on the whole line, tested in this order.
				if(line.contains("checkPrivateConnAcceptor"))
				{
					handlerTriggered = true;
					Output.printTrace( "Inside checkPrivateConnAcceptor", 3 );
					// The break ends the session, so the connection closes after this reply.
					out.println("CheckOK");
					break;
				}
				else if (line.contains("recieveFile"))
				{
					LogFile.writeLog("recieveFile from "+actionHost+"actionArgs "+actionArgs);
					// Null when the line has fewer than three fields; the FAIL reply leaves the
					// connection open for another line.
					if(actionArgs == null)
					{
						out.println("FAIL");
						continue;
					}
					String sizes = actionArgs.split(":")[0];
					String tfaHome= Properties.tfaHome;
					String server = tfaHome + File.separator + "server.jks";
					String client = tfaHome + File.separator + "client.jks";					
					String ssl    = tfaHome + File.separator + "internal"+File.separator +"ssl.properties";
					String[] pathtologs = {ssl,server,client};
					//If ssl.properties already exists, tell the sender and skip receiving.
					File ssFile = new File(ssl);
					// When ssl.properties is already present the files are not read, and continue
					// waits for the sender's next line.
					if(ssFile.exists())
					{
						out.println("EXIST");
						continue;
					}
					else
					{
						out.println("NOTEXIST");
					}
					try
					{
						// Sizes are taken in the order ssl, server, client to match pathtologs;
						// fewer than three sizes throws on the array index and is handled like a
						// failed transfer.
						String[] filesize = sizes.split("!");	
					    for( int cnt = 0; cnt < pathtologs.length; cnt++ )
					    {
					    	String pathtolog = pathtologs[cnt];
					    	
							Output.printTrace("Reading from socket input stream of "+actionHost+" to "+pathtolog+":"+filesize[cnt],3);
											
							// Each call reads at most the announced byte count from the socket
							// input stream, leaving later bytes for the next file.
							recieveCertificates(pathtolog, filesize[cnt]);
							FileHelper.changePermission("0700",pathtolog);
							// DONE after each file lets the sender go on with the next one.
							out.println("DONE");
							if (pathtolog.contains("ssl.properties")) {
								// Done only when ssl.properties itself was received.
								Utilities.updateConfigPropertiesFile("sslKey", "0");
							}
					    }
					}
					catch (Exception ex) {
						Output.print("PrivateIPMessageHandler : Exception in receiving file from ODAVMGuest");
						ex.printStackTrace();
						// An incomplete transfer must not count as received: without ssl.properties
						// no restart follows and the sender sends the files again.
						new File(ssl).delete();
					}
					//If all files are recieved then restart TFA with SSL.
					    if(new File(server).exists() && new File(client).exists() && new File(ssl).exists())
					    {
						// The restart runs through the platform shell and is not waited for; it is
						// attempted only when all three files exist.
						String exec = tfaHome+File.separator+"bin"+File.separator+"tfactl";
						String commandString = exec+" sslrestart ";
						Output.printTrace("Restarting Localhost: "+commandString,3);
						LogFile.writeLog("Restarting Localhost"+commandString);
						
						if(Properties.isWindows())
							Runtime.getRuntime().exec(new String[] {"cmd.exe", "/c",commandString});
						else
							Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c",commandString});
					    }
					    // Once true, lines the handler does not recognize get no "Unknown Action"
					    // reply for the rest of the session.
					    handlerTriggered = true;
				}
				else if(line.contains("addhost"))
				{
					LogFile.writeLog("actionArgs in addhost: "+actionArgs.split(":")[0]);
					String actionArgsCopy = actionArgs;
					String response = "FAILED";
					// When the arguments hold no colon, no reply is written and the loop waits for
					// the next line.
					if(actionArgs.contains(":"))
					{
						String host = actionArgs.split(":")[0].trim();
						
						// The cookie is the second argument field, e.g. "abc" from "h1:abc"; it
						// replaces the in-memory value and is stored under the local hostname
						// through TFACookieDA.
						String c = actionArgs.split(":")[1].trim();
						Output.printTrace("Recieved Cookie",3);
						Output.printTrace("Install TFA Cookie replaced",3);
						
						Properties.setTFACookie(c);
						Host localhost = new Host();
						String hostname = localhost.getHostname().trim();
						TFACookie cookie = new TFACookie(hostname);
						cookie.setCookie(c);
						TFACookieDA da = new TFACookieDA();
						da.pIdx.put(cookie);
						
						response = TFAHostManager.addHost(host, "blah", "blah", "/blah");
						if(response.equals("SUCCESS"))
						{
							LogFile.writeLog("Successfully added host. Closing PrivateConnAcceptor");
							// Only a SUCCESS result clears this flag.
							PrivateConnAcceptor.listening = false;
						}
						
						out.println(response);
						handlerTriggered = true;
					}				

				}
				else if( handlerTriggered == false )
				{
					out.println("Unknown Action received");
					out.println("FAIL");
				}
			}
			LogFile.writeLog("PrivateMessageHandler : Closing and Exiting");
		}
		catch (IOException ioe)
		{
			Output.printTrace("PrivateMessageHandler : IOException in running MessageHandler thread",3);
			ioe.printStackTrace();
		}
		finally
		{
			// The writer, reader and socket are closed here both on a normal end of input and
			// after an IOException.
			try
			{
				if(null != out)
			    {
					out.close();
			    }
				if(null != in)
			    {
					in.close();
			    }
				if( null != socket )
				{
					socket.close();
				}
			}
			catch(IOException ex)
			{
				Output.print("PrivateMessageHandler : Exception while closing resources: "+ex.getMessage());
			}
		}
	}
	
	/**
	 * Reads the given number of bytes from the socket into a file.
	 *
	 * @param pathtolog file to write
	 * @param size expected number of bytes
	 */
	private void recieveCertificates(String pathtolog, String size) {

		FileOutputStream out = null;
		BufferedOutputStream bo = null;
		try
		{
			InputStream   is    = socket.getInputStream();
			byte[]        buffer = new byte[ 8192 ];
			int           count  = 0;	    
			int           total  = 0;
			
			out = new FileOutputStream(pathtolog);
			bo = new BufferedOutputStream(out);
			
		    	// The read length is capped at the bytes still expected, e.g. a size of 10000
		    	// reads up to 8192 bytes and then up to 1808. With a size of 0 the cap is 0, so
		    	// read returns 0 and the check below breaks at once; a non-numeric size throws
		    	// NumberFormatException.
		    	while((count = is.read(buffer, 0, (int) Math.min(buffer.length, Long.valueOf(size) - total))) != -1)
		    	{
		    		if(Long.valueOf(size) <= total)
		    			break;
		    		bo.write(buffer,0,count);
		        	bo.flush();
		        	total = total+count;
		        	//Break if expected amount of data is recieved
		        	if( total == Long.valueOf(size) )
		        		break;
		    	}
		    	LogFile.writeLog("Total number of bytes written = "+total);
		    	// A stream that ends before the announced size is reached counts as a failure.
		    	if (total < Long.valueOf(size))
		    		throw new IOException("Received " + total + " of " + size + " bytes of " + pathtolog);
			}
			catch(Exception e)
			{
				Output.printTrace("PrivateIPMessageHandler : Exception in receiving file: "+pathtolog+" from ODAVMGuest",1);
				e.printStackTrace();
				// Rethrown unchecked, so run's catch stops the file loop and deletes
				// ssl.properties.
				throw new RuntimeException(e);
			}
			finally
			{
				try
				{
					if(null != bo )
				    {
						bo.close();
				    }
					if(null != out )
				    {
						out.close();
				    }
				}
				catch(IOException ioe)
				{
					Output.print("PrivateIPMessageHandler : Exception in recieveCertificates while closing resources: "+ioe.getMessage());
				}
			}
			
		}

}
