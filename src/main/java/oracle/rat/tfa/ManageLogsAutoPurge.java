package oracle.rat.tfa;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Utilities;

/**
 * Purges TFA's own logs older than manageLogsAutoPurgePolicyAge (for example "30d"; "tfactl
 * managelogs -purge -older <age>") every manageLogsAutoPurgeInterval minutes while
 * manageLogsAutoPurge is on (config.properties). The settings are read again before each purge.
 */
public class ManageLogsAutoPurge extends Thread {

    public ManageLogsAutoPurge() {
        super("ManageLogsAutoPurge");
    }

    public void run() {
        Output.printTrace("Starting ManageLogsAutoPurge...", 3);
        Global.setManageLogsAutoPurgeRunning(true);
        try {
            while (!isInterrupted() && Global.isManageLogsAutoPurgeOn()) {
                Utilities.triggerAutoPurge(Global.getManageLogsAutoPurgePolicyAge());
                Thread.sleep(Math.max(1, Global.getManageLogsAutoPurgeInterval()) * 60L * 1000L);
            }
        } catch (InterruptedException e) {
            Output.printTrace("InterruptedException in ManageLogsAutoPurge", 3);
        } finally {
            Global.setManageLogsAutoPurgeRunning(false);
            Output.printTrace("ManageLogsAutoPurge stopped", 3);
        }
    }
}
