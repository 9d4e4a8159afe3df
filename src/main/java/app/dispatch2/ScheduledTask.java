/*
 * Base for runnable tasks that carry a nanosecond value and a blocking flag, both mutable.
 */
package app.dispatch2;

public abstract class ScheduledTask
        implements Runnable {
    public long nanos;
    public boolean blocking;

    public ScheduledTask(long nanos, boolean blocking) {
        this.nanos = nanos;
        this.blocking = blocking;
    }
}
