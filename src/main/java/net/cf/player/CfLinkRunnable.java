/*
 * Runs one CfLinkWorker step for a captured id: code 0 settles it with no result (the request
 * timeout), code 1 submits it again (a retry), and any other code submits it (a request).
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
                CfLinkWorker.settle(this.id, null);
                return;
            case 1:
                CfLinkWorker.submit(this.id);
                return;
            default:
                CfLinkWorker.submit(this.id);
                return;
        }
    }
}
