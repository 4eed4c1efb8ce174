package oracle.rat.tfa;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Utilities;

/**
 * Records the disk usage of the TFA home ("tfactl managelogs -show usage -saveusage") every
 * diskUsageMonInterval minutes while diskUsageMon is on (config.properties). The interval and the
 * switch are read again before each snapshot, so a changed setting applies on the next pass.
 */
public class DiskUsageMonitor extends Thread {

    public DiskUsageMonitor() {
        super("DiskUsageMonitor");
    }

    public void run() {
        Output.printTrace("Starting DiskUsageMonitor...", 3);
        Global.setDiskUsageMonRunning(true);
        try {
            while (!isInterrupted() && Global.isDiskUsageMonOn()) {
                Utilities.triggerDiskSnapshot();
                Thread.sleep(Math.max(1, Global.getDiskUsageMonInterval()) * 60L * 1000L);
            }
        } catch (InterruptedException e) {
            Output.printTrace("InterruptedException in DiskUsageMonitor", 3);
        } finally {
            Global.setDiskUsageMonRunning(false);
            Output.printTrace("DiskUsageMonitor stopped", 3);
        }
    }
}
