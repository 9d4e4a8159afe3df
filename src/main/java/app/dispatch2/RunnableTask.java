/*
 * Adapts a plain Runnable into a ScheduledTask: run delegates straight to it, and toString shows
 * its simple class name, the CoroutineBuilders.hexAddress value, nanos, and Blocking or
 * Non-blocking.
 */
package app.dispatch2;

import kotlinx.coroutines.DebugStringsKt;

public final class RunnableTask
        extends ScheduledTask {
    public final Runnable runnable;

    public RunnableTask(Runnable runnable, long nanos, boolean blocking) {
        super(nanos, blocking);
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }

    @Override
    public String toString() {
        return "Task[" + this.runnable.getClass().getSimpleName() + '@' + DebugStringsKt.getHexAddress(this.runnable) + ", " + this.nanos + ", " + (this.blocking ? "Blocking" : "Non-blocking") + ']';
    }
}
