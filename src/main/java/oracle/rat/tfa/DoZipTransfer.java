package oracle.rat.tfa;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.util.Output;

/**
 * Runs a "donebuildingremotezip" action: the node that requested it has finished building a zip,
 * and the action's arguments ("path:length") name that zip. The zip is copied from that node into
 * the local repository (see DiagCollectionTransfer), and the action is marked complete or failed.
 */
public class DoZipTransfer implements Runnable {

    private Action callingAction;

    public DoZipTransfer(Action callingAction) {
        this.callingAction = callingAction;
    }

    public void run() {
        String remoteHost = callingAction.getKey().getActionRequestHost();
        String args = callingAction.getActionRequestArgs();
        Output.printTrace("DoZipTransfer : copying " + args + " from " + remoteHost, 3);
        if (new DiagCollectionTransfer(remoteHost, args).transfer()) {
            callingAction.setActionComplete();
        } else {
            callingAction.setActionFailed("Failed to transfer zip " + args + " from " + remoteHost);
        }
        callingAction.store();
    }
}
