/*
 * Counts connections in use against a fixed total. Every method synchronizes on the instance, so
 * concurrent workers share one consistent count.
 */
package net.cf.player;

public final class ConnectionBudget {
    private int used;
    private final int total;

    public ConnectionBudget(final int total) {
        this.total = total;
    }

    public final synchronized int inUse() {
        return this.used;
    }

    /** True + one more in use when the pool has room. Never blocks. */
    public final synchronized boolean tryAcquire() {
        int u = this.used;
        if (u >= this.total) return false;
        this.used = u + 1;
        return true;
    }

    /** Books one more in use even past the total. */
    public final synchronized void force() {
        // Can push used past total, after which tryAcquire refuses until enough releases bring it
        // back below.
        this.used++;
    }

    public final synchronized void release() {
        // Extra releases stop at zero instead of going negative.
        if (this.used > 0) this.used--;
    }
}
