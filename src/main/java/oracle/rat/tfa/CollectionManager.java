/*
 * Reads the stored Collection entities from the database held by DbManager and reports them, and
 * stops a running collection. Each print method opens an EntityCursor over all Collection
 * entities, walks it, and closes it in a finally block; they differ in where the output goes and
 * what they filter. stopCollection finds the thread group registered under the collection id and
 * interrupts its threads, and can send a stop command to the collection's other nodes over secure
 * sockets. After a pause it deletes the collection's tag and temp directories and drops its entry
 * from Global.remoteColMessages. isCollectionRunning and getCollection read the same thread groups
 * and primary index without changing them.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.nls.Omsg;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.ThreadUtilities;

import org.apache.commons.io.FileUtils;

public class CollectionManager
{
	/**
	 * Writes every stored collection to outStream as a block of message lines and returns a status
	 * string. It returns NO COLLECTIONS TO PRINT whenever nothing was printed, including when the
	 * cursor throws before the first entity, so that case is not reported as FAILED.
	 */
	public static String printCollections(java.io.PrintWriter outStream)
	{
		String			sStat			= "ALL COLLECTIONS PRINTED";
		EntityCursor<Collection> itrCollection = null;
		int				collCount		= 0;
		Omsg		om	= new Omsg("en-US", "en", "UTF-8", "US");
		
		try
		{
			// The cursor holds database resources until it is closed, which is why it is declared
			// outside the try and closed in finally on both success and failure.
			itrCollection = DbManager.getInstance().getAllEntities(Collection.class).entities();
			java.util.Iterator<Collection> iter = itrCollection.iterator();

			while (iter.hasNext())
			{
				Collection col = iter.next();
				collCount++;
				outStream.println("######################################");
				// Each field is written with om.write under a message id, with the entity's value
				// as the argument.
				om.write(outStream, "TFA10259", col.getCollectionId());
				om.write(outStream, "TFA11694", col.getTFAVersion());
				om.write(outStream, "TFA11662", col.getTFABuildId());
				om.write(outStream, "TFA11080", col.isManual());
				om.write(outStream, "TFA11397", col.getRequestUser());
				om.write(outStream, "TFA11082", col.getMasterHost());
				om.write(outStream, "TFA11157", col.getNodeList());
				om.write(outStream, "TFA10251", col.getTag());
				om.write(outStream, "TFA11893", col.getZipFileName());				
				om.write(outStream, "TFA10492", col.getDiagcollectLog());
				om.write(outStream, "TFA10307", col.getComponentList());
				om.write(outStream, "TFA11565", col.getStartTime());
				om.write(outStream, "TFA10678", col.getEndTime());
				om.write(outStream, "TFA10788", col.getFilesInRange());
				om.write(outStream, "TFA11512", col.getSizeOfFilesInRange());
				om.write(outStream, "TFA11508", col.getSizeOfExtraFiles());
				om.write(outStream, "TFA11510", col.getSizeOfFilesBeforeZip());
				om.write(outStream, "TFA11893", col.getZipFileSize());
				om.write(outStream, "TFA11190", col.getNumTrimmedFiles()); 
				om.write(outStream, "TFA11782", col.getTrimSavings());
				om.write(outStream, "TFA10264", col.getCollectionTime());
				om.write(outStream, "TFA10257", col.getScore());
			}
		} catch (Exception e)
		{
			Output.printTrace("Exception: in print collections", 1);
			sStat = "FAILED";
		} finally
		{
			if (itrCollection != null)
			{
				itrCollection.close();
			}
		}

		if (collCount == 0)
		{
			sStat = "NO COLLECTIONS TO PRINT";
		}
		return sStat;
	}
	
	/**
	 * Prints one '!'-separated line per collection, filtered by user and age. A null requestUser
	 * matches every collection; otherwise the match ignores case, and a collection with no stored
	 * user never matches. A seconds value of zero or less turns the age filter off.
	 */
	public static String printCollections(java.io.PrintWriter outStream, long seconds, String requestUser)
	{
		String			sStat			= "SUCCESS";
		EntityCursor<Collection> itrCollection = null;
		int				collCount		= 0;
		try
		{			
			itrCollection = DbManager.getInstance().getAllEntities(Collection.class).entities();
			java.util.Iterator<Collection> iter = itrCollection.iterator();

			while (iter.hasNext())
			{
				Collection col = iter.next();
				if (requestUser==null || requestUser.equalsIgnoreCase(col.getRequestUser()))
				{
					if(seconds > 0)
					{
						// The current time is read again for each collection, so each age is
						// measured from the moment that entity is reached.
						long current=Calendar.getInstance().getTimeInMillis();
						long secs = 0;
						if (col.getCollectionDate() != null)
							secs = col.getCollectionDate().getTime();
						else
						{
							// Fallback when no collection date is stored: the first 14 characters
							// of the id are parsed as yyyyMMddHHmmss, so "20240105143000..." reads
							// as that timestamp. An id shorter than 14 characters throws, and the
							// outer catch then reports FAILED.
							String tmpDate = col.getCollectionId().substring(0, 14);				
							
							// "HH" is the 0-23 hour field, matching the 24-hour hour encoded
							// in the id.
							SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
							// If the id prefix does not parse, the end time is used instead; if
							// that is also null, getTime throws and the method returns FAILED.
							Date date=col.getEndTime();
							try {
								 date =fmt.parse(tmpDate);
					        } catch (Exception e) {}
							secs = date.getTime();
						}
						// Age in whole seconds. With seconds = 3600 and a collection two hours
						// old, difference is 7200, which is greater than 3600, so it is skipped;
						// one exactly 3600 seconds old is still printed.
						long difference=(current-secs)/1000;
						if (difference > seconds)
							continue;
					}
					collCount++;
					String collType="Manual Collection";
					if(!col.isManual())
						collType="Auto Collection";
					// Field order is fixed: id, type, user, nodes, master host, start, end, tag,
					// zip name, components, zip size, collection time. Any reader that splits on
					// '!' depends on that order. Values are joined in their toString form, so a
					// null field prints as null.
					String collection=col.getCollectionId() + "!" + collType
											+ "!" + col.getRequestUser() + "!" + col.getNodeList() + "!" + col.getMasterHost() + "!" + col.getStartTime()	+ "!" + col.getEndTime()
											+ "!" + col.getTag()+ "!" + col.getZipFileName() + "!" + col.getComponentList() 
											+ "!" + col.getZipFileSize()+ "!" + col.getCollectionTime();
						
					// Events are appended as a thirteenth field only when the collection has at
					// least one, so the number of fields per line varies.
					if(col.getEvents() != null && col.getEvents().size() > 0)
						collection+="!"+col.getEvents();
					
					outStream.println(collection);					
				}
			}
		} catch (Exception e)
		{
			Output.printTrace("Exception: in print collections", 1);
			sStat="FAILED";
		} finally
		{
			if (itrCollection != null)
			{
				itrCollection.close();
			}
		}

		// An empty result overrides SUCCESS; a failure before any collection matched keeps the
		// FAILED status.
		if (collCount == 0 && !"FAILED".equals(sStat))
		{
			sStat = "NO COLLECTIONS TO PRINT";
		}
		return sStat;
	}

	
	/**
	 * Logs every stored collection through LogFile with plain labels instead of message ids.
	 * Unlike the other print methods it also logs the temp directory, returns nothing, and only
	 * traces a failure.
	 */
	public static void printCollections()
	{
		EntityCursor<Collection> itrCollection = null;
		try
		{
			itrCollection = DbManager.getInstance().getAllEntities(Collection.class).entities();
			java.util.Iterator<Collection> iter = itrCollection.iterator();

			while (iter.hasNext())
			{
				Collection col = iter.next();
				LogFile.writeLog("######################################");
				LogFile.writeLog("CollectionId: " + col.getCollectionId());
				LogFile.writeLog("TFAVersion: " + col.getTFAVersion());
				LogFile.writeLog("TFABuildId: " + col.getTFABuildId());
				LogFile.writeLog("Manual Collection: " + col.isManual());				
				LogFile.writeLog("RequestUser: " + col.getRequestUser());
				LogFile.writeLog("MasterHost: " + col.getMasterHost());
				LogFile.writeLog("NodeList: " + col.getNodeList());
				LogFile.writeLog("Collection Name: " + col.getTag());	
				LogFile.writeLog("Temp Dir: " + col.getTempFile());
				LogFile.writeLog("ZipFileName: " + col.getZipFileName());
				LogFile.writeLog("DiagcollectLog: " + col.getDiagcollectLog());
				LogFile.writeLog("ComponentList: " + col.getComponentList());
				LogFile.writeLog("StartTime: " + col.getStartTime());
				LogFile.writeLog("EndTime: " + col.getEndTime());
				LogFile.writeLog("FilesInRange: " + col.getFilesInRange());
				LogFile.writeLog("SizeOfFilesInRange: "
						+ col.getSizeOfFilesInRange());
				LogFile.writeLog("SizeOfExtraFiles: "
						+ col.getSizeOfExtraFiles());
				LogFile.writeLog("SizeOfFilesBeforeZip: "
						+ col.getSizeOfFilesBeforeZip());
				LogFile.writeLog("ZipFileSize: " + col.getZipFileSize());
				LogFile.writeLog("NumTrimmedFiles: " + col.getNumTrimmedFiles());
				LogFile.writeLog("TrimSavings: " + col.getTrimSavings());
				LogFile.writeLog("CollectionTime: " + col.getCollectionTime());
				LogFile.writeLog("Collection Score: " + col.getScore());
			}
		} catch (Exception e)
		{
			Output.printTrace("Exception: in print collections", 1);
		} finally
		{
			if (itrCollection != null)
			{
				itrCollection.close();
			}
		}
	}
	
	

	/**
	 * Returns SUCCESS only when a thread group exists for the id. Remote notification and
	 * directory cleanup run either way, driven by the stored entity; deleteCollection only decides
	 * whether the other nodes are told to stop.
	 */
	public static String stopCollection(String collectionId,
			PrintWriter outStream, boolean deleteCollection)
	{
		String ret = "FAILED";
		Omsg om = new Omsg("en-US", "en", "UTF-8", "US");
		try
		{
			ThreadGroup tg = ThreadUtilities.getThreadGroup(collectionId);
			if (tg != null)
			{
				Output.printTrace("ThreadGroup:" + tg.getName(), 3);
				int activecnt = tg.activeCount();
				Output.printTrace("ThreadGroup activeCount" + activecnt, 3);
				Thread[] activethreads = new Thread[activecnt];
				tg.enumerate(activethreads);
				
				for(Thread t: activethreads)
				{
					// threads may have finished after activeCount() was taken
					if (t == null)
						continue;
					Output.printTrace("Active:" +  t.getName(), 3);
					// Threads whose names start with Inventory are left running. Every other
					// thread in the group gets an interrupt, which that thread has to check for
					// itself in order to stop.
					if(!t.getName().startsWith("Inventory"))
						t.interrupt();
				}
				ret = "SUCCESS";
			}
			else
			{
				om.write(outStream, "TFA10362", collectionId);
			}
			Collection coll;
			CollectionDA collectionDA = new CollectionDA();	
			String tag=null;
			String tempFile=null; 
			// With no stored entity, tag and tempFile stay null, so no node is contacted and no
			// directory is deleted.
			coll = collectionDA.pIdx.get(collectionId);
			if (coll != null )
			{
				tag = coll.getTag();
				tempFile = coll.getTempFile();
				if (deleteCollection)
				{
					Set<String> nodesInCol = coll.getNodeList();

					if (null != nodesInCol)
					{
						CursorConfig cc = new CursorConfig();
						cc.setReadUncommitted(true);
						String trustStore = Properties.trustStore;
						String trustStorePassword = Properties.trustStorePassword;
						SSLSocket clientSocket = null;
						PrintWriter writer = null;
						String hostname = (new Host()).getHostname().trim();
						EntityCursor<Host> itrHost = null;
						// Send the stop request to every other node of the collection
						for (String aNode : nodesInCol)
						{
							// The local node is skipped, since its own threads were interrupted
							// above.
							if (!aNode.equals(hostname))
							{
								try
								{
									Output.printTrace("Making Socket connection to :" + aNode, 3);									
									// A null socket means no connection could be made; the failure
									// is reported for that node and the loop moves on to the next
									// one.
									clientSocket = SocketManager.getSecureSocketConnection(aNode.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
									if (clientSocket == null)
									{
										Output.printTrace("CollectionManger: Unable to connect to "+ aNode + " to stop collection: " + collectionId, 1);
										om.write(outStream, "TFA10742", aNode, collectionId);
										continue;
									}
									// The request names the sender first; for example, local host
									// nodeA and id X give nodeA:stopcollection:X.
									String cmd = hostname + ":stopcollection:" + collectionId;
									Output.printTrace("Remote Request: " + cmd, 3);
									// Autoflush is on, so println pushes the command out before
									// the writer and socket are closed.
									writer = new PrintWriter(clientSocket.getOutputStream(), true);

									om.write(outStream, "TFA10740", aNode, collectionId);
									writer.println(cmd);

									writer.close();
									if (!clientSocket.isClosed())
									{
										clientSocket.close();
									}
								} catch (UnknownHostException e)
								{
									Output.printTrace(
											"UnknownHostException in sending diagcollect to remote host "
													+ aNode, 1);
									om.write(outStream, "TFA10742", aNode, collectionId);
								} catch (IOException e)
								{
									Output.printTrace(
											"IOException in sending diagcollect to remote host  "
													+ aNode, 1);
									om.write(outStream, "TFA10742", aNode, collectionId);
								}  finally
							     {
							    	 // Closes whatever the try may have left open after an
							    	 // exception; closing a PrintWriter a second time has no
							    	 // effect.
							    	 if (null != writer)
							         {
							            writer.close();
							         }
							    	 if (clientSocket != null && !clientSocket.isClosed())
							         {
							            try
							            {
							            	clientSocket.close();
							            } catch (IOException e)
							            {
							            }
							         }
     		                        if (itrHost != null) {
	    		                          	itrHost.close();
	            		            }
			                     }
							}

						}
					}
					}
			}
			// The ten-second pause sits between interrupting the threads and deleting their
			// directories. An interrupt of this thread during the sleep reaches the outer catch
			// and skips the cleanup below.
			Thread.sleep(10000);
			try
			{
				// tag and tempFile are treated as directory paths and removed recursively. A
				// failure in either is reported once, and the remote status entry is still removed
				// below.
				if(tag!=null && new File(tag).exists())
					FileUtils.deleteDirectory(new File(tag));
				if(tempFile!=null && new File(tempFile).exists())
					FileUtils.deleteDirectory(new File(tempFile));
			}
			catch (Exception e)
			{
				om.write(outStream, "TFA10352", collectionId);
				Output.printTrace(
						"Could not delete the collection directory for CollectionId: "
								+ collectionId, 1);
			}

			// Drops the queue of remote status messages kept for this collection in the shared
			// Global map.
			if(Global.remoteColMessages.containsKey(collectionId))
			{
				Output.printTrace("stopCollection: Removing remote collection status queue", 3);	
				Global.remoteColMessages.remove(collectionId);
			}
		} catch (Exception e)
		{
			// Any other failure is only traced, and ret keeps the value set above.
			Output.printTrace("CollectionManager: Exception in stop Collection for collectionId: " + collectionId + " : " + e.getMessage(), 1);
		}
		return ret;
	}
	
	/**
	 * True only when a thread group is registered under the id and reports at least one active
	 * thread. activeCount is an estimate, so the answer can lag behind threads that are just
	 * ending.
	 */
	public static boolean isCollectionRunning(String collectionId)
	{
		ThreadGroup tg = ThreadUtilities.getThreadGroup(collectionId);
		if (tg != null)
		{
			Output.printTrace("ThreadGroup:" + tg.getName(), 3);
			int activecnt = tg.activeCount();
			Output.printTrace("ThreadGroup activeCount" + activecnt, 3);
			if(activecnt > 0)
			{
				return true;
			}			
		}
		return false;
	}
	
	/**
	 * Looks the collection up by primary key; the index returns null when no entity has that id.
	 */
	public static Collection getCollection(String collectionId)
	{
		CollectionDA colDA = new CollectionDA();
		return colDA.pIdx.get(collectionId);
	}
}
