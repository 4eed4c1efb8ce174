package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

// This file shows part of the NonRootMessageHandler class. This part builds shell commands
// from request tags and runs actions on the local node and on remote nodes over secure sockets.
// Members used here but declared elsewhere:
//   private String getRemoteTFAHome(String host)
//   private boolean isSymbolicLink(File file)
public class NonRootMessageHandler implements Runnable {
	private String reqUser = "";

	private String getCommandFromTag(String tag) {
		String actualCommand = null;
		String tfaHome = Properties.tfaHome.trim();
        String tfactlHome = (tfaHome + File.separator + "bin" + File.separator + "tfactl");

		if(tag.startsWith(tfactlHome)) {
			actualCommand = (tag.split(";"))[0];
		} else if (tag.equals("removewallet")) {
			actualCommand = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
		} else if(tag.equals("removecellnames")) {
			actualCommand = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
		} else if(tag.equals("removecellips")) {
			actualCommand = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
		} else if(tag.startsWith("cellinv-")) {
			String temp = (tag.split("-"))[1];
			if(isCellName(temp)) {
				actualCommand = Properties.internalDir + File.separator + "." + temp + ".inv";
			}
		} else if(tag.startsWith("cellinvxml-")) {
			String temp = (tag.split("-"))[1];
			if(isCellName(temp)) {
				actualCommand = Properties.inventoryDir + File.separator + "inventory_" + temp + ".xml";
			}
		} else if(tag.startsWith("rmcellinv-")) {
			String temp = (tag.split("-"))[1];
			if(isCellName(temp)) {
				actualCommand = "rm -f " + Properties.internalDir + File.separator + "." + temp + ".inv";
			}
		} else if(tag.equals("maketfawallet")) {
			actualCommand = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
		} else if(tag.equals("cellnames")) {
			actualCommand = Properties.internalDir + File.separator + "cellnames.txt";
		} else if(tag.equals("cellips")) {
			actualCommand = Properties.internalDir + File.separator + "cellips.txt";
		} else if(tag.startsWith("walletfile-")) {
			String temp = (tag.split("-"))[1];
			if(temp != null && !temp.contains("..")) {
				try {
					actualCommand = new File(Properties.internalDir).getCanonicalPath() + File.separator + "tfawallet" + File.separator + temp;
					File ff = new File(actualCommand);
					if(isSymbolicLink(ff))
						actualCommand = null;
				} catch(IOException e) {
					actualCommand = null;
				}
			}
		} else if(tag.startsWith("repofile-")) {
			String temp = ((tag.split("-TAG-"))[1]).replace("-FILE-", File.separator);	
			if(temp != null && !temp.contains("..")) {
				try {
                    actualCommand = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + temp;
					File ff = new File(actualCommand);
					if(isSymbolicLink(ff))
						actualCommand = null;
				} catch(IOException e) {
					actualCommand = null;
				}
			}
		} else if(tag.startsWith("ipsfile-")) {
			String temp = ((tag.split("-USER-"))[1]).replace("-FILE-", File.separator);	
			if(temp != null && !temp.contains("..")) {
				try {
                    actualCommand = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools" + File.separator + "ips" + File.separator + temp;
					File ff = new File(actualCommand);
					if(isSymbolicLink(ff))
						actualCommand = null;
				} catch(IOException e) {
					actualCommand = null;
				}
			}
		} else if(tag.startsWith("srdcfile-")) {
			String temp = ((tag.split("-TAG-"))[1]);
			Output.printTrace("getCommandFromTag srdc tag: " + temp, 1);
			if(temp != null && !temp.contains("..")) {
				try {
					String srdcxmlfile = "tfa_" + temp + ".xml";
                    actualCommand = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools" + File.separator + "srdc" + File.separator + "user_" + reqUser + File.separator + srdcxmlfile;
					Output.printTrace("getCommandFromTag srdc command: " + actualCommand, 1);
					File ff = new File(actualCommand);
					if(isSymbolicLink(ff))
						actualCommand = null;
				} catch(IOException e) {
					actualCommand = null;
				}
			}
		} else if(tag.equals("tfactloratop")) {
			actualCommand = (tfactlHome + " analyze -comp" + " oratop ");
		} else if(tag.equals("tfactlruntool")) {
			actualCommand = (tfactlHome + " run ");
		} else if(tag.equals("tfactlips")) {
			actualCommand = (tfactlHome + " local ips ");
		}
		
		Output.print("Command in getCommandFromTag :" + actualCommand);
		Output.printTrace("Command in getCommandFromTag :" + actualCommand, 3);
		return actualCommand;
	}

	
	private String getCommandFromTag(String host, String tag) {
		String actualCommand = null;

		if(tag == null)
			return actualCommand;
		
		String TFA_HOME = getRemoteTFAHome(host);

		String tfactlHome = (TFA_HOME + File.separator + "bin" + File.separator + "tfactl");

		if(tag.startsWith(tfactlHome)) {
			actualCommand = (tag.split(";"))[0];
		} else if (tag.equals("removewallet")) {
			actualCommand = "rm -rf " + (TFA_HOME + File.separator + "internal" + File.separator) + "tfawallet";
		} else if(tag.equals("removecellnames")) {
			actualCommand = "rm -f " + (TFA_HOME + File.separator + "internal" + File.separator) + "cellnames.txt";
		} else if(tag.equals("removecellips")) {
			actualCommand = "rm -f " + (TFA_HOME + File.separator + "internal" + File.separator) + "cellips.txt";
		} else if(tag.startsWith("rmcellinv-")) {
			String temp = (tag.split("-"))[1];
			if(isCellName(temp)) {
				actualCommand = "rm -f " + (TFA_HOME + File.separator + "internal" + File.separator) + "." + temp + ".inv";
			}
		} else if(tag.equals("maketfawallet")) {
			actualCommand = "mkdir -p " + (TFA_HOME + File.separator + "internal" + File.separator) + "tfawallet";
		} else if(tag.equals("tfactloratop")) {
			actualCommand = (tfactlHome + " analyze -comp" + " oratop ");
		} else if(tag.equals("tfactlruntool")) {
			actualCommand = (tfactlHome + " run ");
		} else if(tag.equals("tfactlips")) {
			actualCommand = (tfactlHome + " local ips ");
		}
		
		Output.printTrace("Command in getCommandFromTag :" + actualCommand, 3);
		return actualCommand;
	}
	
	private String performActionsInRemoteNodes(String data, PrintWriter out, String action, String successAction, String failedAction, boolean printToClient) {
		SSLSocket clientSocket = null;
        PrintWriter os = null;
        String libStatus = null;
        
        String localHost = new Host().getHostname().trim();
        EntityCursor <TFAHost> cursor = null; 
        String name = null;
        String trustStore  = Properties.trustStore;
        String trustStorePass = Properties.trustStorePassword;
        BufferedReader in = null;
		String ret = "SUCCESS";
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);

        try {
        	cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, cc);

            // Build data to be sent to each host
			if(data != null) {
				data =  localHost  + ":" + action.trim() + ":" + data;
			} else {
				data =  localHost  + ":" + action.trim();
			}
			
            for(TFAHost host : cursor) {
            	name = host.getHostname();
            	if(!name.equalsIgnoreCase(localHost)) {
            		Output.printTrace("Making Socket connection to :" + name, 3);
            		clientSocket = SocketManager.getSecureSocketConnection(name.trim(), Global.getSocketPort(), trustStore, trustStorePass);
                        
            		if (clientSocket == null) {
            			out.println("Non-Root MessageHandler : Connection refused! " + name);
            			continue;
            		} else {
            			os = new PrintWriter(clientSocket.getOutputStream(), true);
            			os.println(data);
            			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream())); 
            			while((libStatus = in.readLine()) != null) {
            		    	if(libStatus.equals("DONE") || libStatus.startsWith(successAction.trim()) || libStatus.startsWith(failedAction.trim())) {
            		    		Output.printTrace("Non-Root MessageHandler: Status from " + name + " : " + libStatus, 3);
            		    		ret = libStatus;
            		        	break;
            		    	}
            		    	if(printToClient) {
            		    		out.println(libStatus);
            		    	}
            		    }

            			in.close();
        				in = null;
            			if(!clientSocket.isClosed())
            				clientSocket.close();
            			// A failed restrictprotocol request stops the remaining hosts
            			if(ret.startsWith(failedAction.trim()) && action.trim().equals("restrictprotocol")) {
            				break;
            			}
            		}
            	} // END if: name != localHost
            } // END for: hosts
        } catch (UnknownHostException e) {
        	Output.printTrace("Non-Root MessageHandler : Don't know about host: " + name, 1);
        } catch (IOException e) {
            Output.printTrace("Non-Root MessageHandler : Couldn't get I/O for " +
                               "the connection to Host : " + name, 1);
            Output.print("Non-Root MessageHandler : IOException in performActionsInRemoteNodes");
        } finally {
        try {
				cursor.close();
				if(null != in)
                                  in.close();
			} catch (Exception e) {
				Output.print("Non-Root MessageHandler : Exception in performActionsInRemoteNodes while closing resources: " + e.getMessage());
			}
        }
		return ret;
	}
	
	private String performActionsInNode(String data, PrintWriter out, String action, String successAction, String failedAction, boolean printToClient, String targetHost) {
		SSLSocket clientSocket = null;
        PrintWriter os = null;
        String libStatus = null;
        
        String localHost = new Host().getHostname().trim();
        String name = null;
        String trustStore  = Properties.trustStore;
        String trustStorePass = Properties.trustStorePassword;
        BufferedReader in = null;
		String ret = "SUCCESS";

        try {
          // Build data to be sent to the target host
			if(data != null) {
				data =  localHost  + ":" + action.trim() + ":" + data;
			} else {
				data =  localHost  + ":" + action.trim();
			}

            	name = targetHost;
            	if(!name.equalsIgnoreCase(localHost)) {
            		Output.printTrace("Making Socket connection to :" + name, 3);
            		clientSocket = SocketManager.getSecureSocketConnection(name.trim(), Global.getSocketPort(), trustStore, trustStorePass);              
            		if (clientSocket == null) 
        			{
            			 if (null != out) {
            				 out.println("MessageHandler : Connection refused! " + name);
            			 }
            			ret = "Failed Socket Connection";
            			return ret;
            		} else {
            			os = new PrintWriter(clientSocket.getOutputStream(), true);
            			os.println(data);
            			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream())); 
            			while((libStatus = in.readLine()) != null) {
            		    	if(libStatus.equals("DONE") || libStatus.startsWith(successAction.trim()) || libStatus.startsWith(failedAction.trim())) {
            		    		Output.printTrace("MessageHandler: Status from " + name + " : " + libStatus, 3);
            		    		ret = libStatus;
            		        	break;
            		    	}
            		    	if(printToClient) {
            		    		out.println(libStatus);
            		    	}                    
            		    }

            			in.close();
        				in = null;
            			if(!clientSocket.isClosed())
            				clientSocket.close();
            		}
            	} // END if: name != localHost
            		
        } catch (UnknownHostException e) {
        	Output.printTrace("MessageHandler : Don't know about host: " + name, 1);
        } catch (IOException e) {
            Output.printTrace("MessageHandler : Couldn't get I/O for " +
                               "the connection to Host : " + name, 1);
        } finally {
        try {
				if(null != in)
                 in.close();
			} catch (Exception e) {
				Output.print("NonRootMessageHandler : Exception in performActionsInNode while closing resources: " + e.getMessage());
			}
        }
		return ret;
	}

	public boolean isNodePartOfTFA(String node)
	{
		return TFAHost.getHostsInTFA().contains(node);
	}

	private static boolean isCellName(String name) {
		if(name == null || name.isEmpty() || name.contains(".."))
			return false;
		for(char c : name.toCharArray()) {
			if(!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_'))
				return false;
		}
		return true;
	}

	private String removeSubDirectoryInNodes(PrintWriter out, String dirName, String nodes) {
		String result = "DONE";
		
		Output.printTrace("removeSubDirectoryInNodes :" + nodes, 3);
        
		SSLSocket clientSocket = null;
        PrintWriter os = null;
        
        String localHost = new Host().getHostname().trim();
        EntityCursor <TFAHost> cursor = null; 
        String name = null;
        String trustStore  = Properties.trustStore;
        String trustStorePass = Properties.trustStorePassword;
        BufferedReader in = null;
		String data = null;
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        List<String> hosts = new ArrayList<String>();

        try {
        	if(nodes.equals("all")) {
        		cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);
                for(TFAHost host : cursor) {
                	name = host.getHostname().trim();
                	hosts.add(name);
                }
        	} else {
        		String[] arrayH = nodes.split(",");
        		for(String h : arrayH) {
        			hosts.add(h.trim());
        		}
        	}

			data =  localHost  + ":" + "removesubdirectories" + ":" + dirName;
			
            for(String h : hosts) {
            	name = h;
            	if(!name.equalsIgnoreCase(localHost)) {
            		Output.printTrace("Making Socket connection to :" + name, 3);
            		clientSocket = SocketManager.getSecureSocketConnection(name.trim(), Global.getSocketPort(), trustStore, trustStorePass);
                        
            		if (clientSocket == null) {
            			out.println("Connection refused!" + name);
            			continue;
            		} else {
            			os = new PrintWriter(clientSocket.getOutputStream(), true);
            			os.println(data);
            			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream())); 
						String line;
						while((line = in.readLine()) != null) {
							if(line.equals("DONE") || line.startsWith("SUCCESS") || line.startsWith("FAILED")) {
								break;
							}
						}
            			in.close();
        				in = null;
            			if(!clientSocket.isClosed())
            				clientSocket.close();
            		}
            	} else {
            		result = TFADirectoryManager.removeSubDirectories(dirName, out);
            	}
            }
        } catch (UnknownHostException e) {
        	Output.printTrace("Don't know about host: " + name, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for " +
                               "the connection to Host : " + name, 1);
            Output.print("NonRootMessageHandler : IOException in removeSubDirectoryInNodes");
        } finally {
			try {
				if(null != in)
					in.close();

				if(cursor != null) 
					cursor.close();
			} catch (Exception e) {
				Output.print("NonRootMessageHandler : Exception in removeSubDirectoryInNodes while closing resources: " + e.getMessage());
			}
        }
		return result;
	}	
}
