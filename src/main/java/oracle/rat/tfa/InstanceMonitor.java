package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

/**
 * Keeps the list of database and ASM instances running on this host, refreshed every minute: the
 * PMON process names (ora_pmon_ORCL1 gives ORCL1), or on Windows the OracleService /
 * OracleASMService names in lower case. The real-time scanner waits until the list is filled and
 * tails only the alert logs of running instances.
 */
public class InstanceMonitor extends Thread {

    private static final long INTERVAL_MS = 60 * 1000L;

    /**
     * Replaced as a whole on each refresh, never changed in place, so readers always see a
     * complete list.
     */
    public static volatile List<String> instances = new ArrayList<String>();

    public InstanceMonitor() {
        super("InstanceMonitor");
    }

    public void run() {
        Output.printTrace("Starting InstanceMonitor...", 3);
        try {
            while (!isInterrupted()) {
                List<String> running = Utilities.getOracleInstanceList(Properties.isWindows());
                if (!running.equals(instances)) {
                    LogFile.writeLog("Running instances: " + running);
                }
                instances = running;
                Thread.sleep(INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            Output.printTrace("InterruptedException in InstanceMonitor", 3);
        }
        Output.printTrace("InstanceMonitor stopped", 3);
    }
}
