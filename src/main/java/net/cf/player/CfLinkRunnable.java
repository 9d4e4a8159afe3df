/*
 * Runs one CfLinkWorker step for a captured id: code 0 settles quietly, code 1 submits a retry,
 * and any other code enqueues the link.
 */
package net.cf.player;

public final class CfLinkRunnable implements Runnable {
    public final int action;
    public final String id;

    public CfLinkRunnable(String id, int action) {
        this.action = action;
        this.id = id;
    }

    @Override
    public final void run() {
        // The results of these calls are not kept, and run returns nothing.
        switch (this.action) {
            case 0:
                CfLinkWorker.settleQuietly(this.id);
                return;
            case 1:
                CfLinkWorker.submitRetry(this.id);
                return;
            default:
                CfLinkWorker.enqueueLink(this.id);
                return;
        }
    }
}
