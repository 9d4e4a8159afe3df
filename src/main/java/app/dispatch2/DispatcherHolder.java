/*
 * Exposes one shared instance that has no state or behavior of its own.
 */
package app.dispatch2;

public final class DispatcherHolder {
    public static final DispatcherHolder INSTANCE = new DispatcherHolder();
}
