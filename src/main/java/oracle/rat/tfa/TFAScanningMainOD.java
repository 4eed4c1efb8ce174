package oracle.rat.tfa;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Runs a "runodscan" action: one on-demand pass of the scanner over the files in the scan table
 * (TFAScanningMainRT in OD mode, which does not wait for running instances), on this thread. The
 * events found are committed to the index, and the action is marked complete.
 */
public class TFAScanningMainOD implements Runnable {

    private Action callingAction;

    public TFAScanningMainOD(Action callingAction) {
        this.callingAction = callingAction;
    }

    public void run() {
        LogFile.writeLog("OD scan requested by " + callingAction.getActionRequestClient());
        try {
            new TFAScanningMainRT("OD").run();
            if (IndexGlobals.dataIndexer != null) {
                IndexGlobals.dataIndexer.commit();
            }
            if (Thread.currentThread().isInterrupted()) {
                callingAction.setActionFailed("OD scan interrupted");
            } else {
                callingAction.setActionComplete();
            }
        } catch (Exception e) {
            Output.printTrace("TFAScanningMainOD : OD scan failed: " + e.getMessage(), 1);
            callingAction.setActionFailed("OD scan failed");
        }
        callingAction.store();
        LogFile.writeLog("OD scan finished with status " + callingAction.getActionStatus());
    }
}
