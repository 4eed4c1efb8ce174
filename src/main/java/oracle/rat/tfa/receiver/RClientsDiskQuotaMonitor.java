package oracle.rat.tfa.receiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import oracle.rat.tfa.BroadcastMessage;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;

/**
 * Class which is responsible for monitoring allocated quota for each R client
 * and raising diskQuotaFull / diskQuotaAvailable actions when a client's usage
 * crosses its quota.
 */
public class RClientsDiskQuotaMonitor extends Thread {

  // whether monitoring should be performed for RClientsDiskQuota
  private volatile boolean keeprunning = true;

  // whether quotas for all clients should be recomputed
  private static volatile boolean updatequota = true;

  public void stopThread() {
    this.keeprunning = false;
  }

  // public method to set update to true to caliculate and update quotas again
  public static void updateQuota() {
    updatequota = true;
  }

  @Override
  public void run() {
    Thread.currentThread().setName("RClientsDiskQuotaMonitor");
    Output.printTrace("Running R clients disk quota monitor thread", 1);
    String myhost = new Host().getHostname().trim();
    // get data metadata folder for R repository
    String rhome = RGlobal.kvStr.get("r.repository");

    String metadataDirPath = rhome + File.separator + "receiver" + File.separator + "metadata";

    // to hold clients state whether under quota limit or exceeded
    Map<String,String> clients_states = new HashMap<String ,String>();
    
    Output.printTrace("Metadata directory - " + metadataDirPath, 1);

    while (keeprunning) {
      try {
        // check quota usage every 30 second
        Thread.sleep(30000);
        // only run on the master node
        if ((null != Global.master_node) && Global.master_node.equals(myhost)) {
          if (updatequota) {
            Output.printTrace("Updating clinets disk quota", 1);
            RRepositoryManager.setQuotaForClients();
            
            // add all clients to hash with state QA as its first run, so it will mostly under quota allocation
            RGlobal.clientsDiskQuota.forEach((client, quota) -> {
            	if(! clients_states.containsKey(client))
            		clients_states.put(client,"QA");
            });
            
            updatequota = false;
          }

          // R repository quota could not be evaluated
          if (RGlobal.rRepoQuota == -1) {
            Output.printTrace("Could not evaluate R repositry quota", 4);
            continue;
          }

          RGlobal.clientsDiskQuota.forEach((client, quota) -> {
            String clientMetaDataFile = metadataDirPath + File.separator + client + ".dusage";
            if (! new File(clientMetaDataFile).exists()) {
              Output.printTrace("No data transferred yet from client - " + client, 4);
              return;
            }

            String line = null;
            long usage = 0;    // in bytes            
            String sizeStr[] = null;
            long sizeValue = 0;
            BufferedReader reader = null;
            try {
              FileReader fileReader = new FileReader(clientMetaDataFile);
              reader = new BufferedReader(fileReader);

              while ((line = reader.readLine()) != null) {
                sizeStr = line.split("\\|");
                sizeValue = Long.parseLong(sizeStr[1]);
                usage += sizeValue;
              }
              
              usage = usage/(1024*1024);
              Output.printTrace("Disk usage of "+ client + " - " + usage + "MB", 3);
              
              if (usage >= quota.longValue() - 100) {
            	  // check if we already send QFULL for this client?
            	  if (clients_states.get(client).equals("QF"))
            		  return;
            	  
                Output.printTrace("Quota limit met for client - " + client, 1);

                // let's change state of this client to QF
                clients_states.put(client, "QF");
                
                String actionname = "tfar_" + client + "_diskQuotaFull";
                String actionArgs = myhost + ":" + "diskQuotaFull" + ":" + client;
                String actionRequest = "action_name" + "=" + actionname + "~" + "action_args" + "=" + actionArgs + "~"
                    + "run_mode" + "=" + "Receiver";

                // Store action first
                Action a = new Action(actionname, myhost, "Receiver", actionArgs);
                a.store();
                // then broadcast
                String broadcastMessage = myhost + ":" + "storeaction" + ":" + actionRequest;
                BroadcastMessage b = new BroadcastMessage(broadcastMessage);
                b.broadcast();

              } 
              else {
                // start checking for data removal again by sending QAVAIL action
                if(clients_states.get(client).equals("QF")){
                	// reset state
                	clients_states.put(client, "QA");
                	
                    String actionname = "tfar_" + client + "_diskQuotaAvailable";
                    String actionArgs = myhost + ":" + "diskQuotaAvailable" + ":" + client;
                    String actionRequest = "action_name" + "=" + actionname + "~" + "action_args" + "=" + actionArgs + "~"
                        + "run_mode" + "=" + "Receiver";

                    // Store action first
                    Action a = new Action(actionname, myhost, "Receiver", actionArgs);
                    a.store();
                    // then broadcast
                    String broadcastMessage = myhost + ":" + "storeaction" + ":" + actionRequest;
                    BroadcastMessage b = new BroadcastMessage(broadcastMessage);
                    b.broadcast();
                }
              }
            } 
            catch (Exception e) {
              Output.printTrace("Exception found while caliculating disk usage for " + client, 3);
              Output.printTrace("Exception: " + e.getMessage(), 3);
            }
            finally {
                try {
                  if (null != reader) {
                      reader.close();
                  }
                } catch (Exception ex) {
                  Output.printTrace("Exception while closing in resource", 3);
                }
            }
          });
        } // master or not
        else
          Output.printTrace("I am not master to run dqm thread - " + myhost, 4);
      }
      catch (InterruptedException ie) {
        Output.printTrace("InterruptedException in RClientsDiskQuotaMonitor", 1);
        this.keeprunning = false;
      }
      catch (Exception e) {
        Output.print("Exception in RClientsDiskQuotaMonitor: " + e.getMessage());
      }

    }// while
  } // run


}// class
