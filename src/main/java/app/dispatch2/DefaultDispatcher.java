/*
 * Provides one process-wide dispatcher, created in the static initializer with a WorkerPool sized
 * from Defaults. Every dispatch hands the runnable to that pool as non-blocking work, ignoring the
 * context, and close always throws, so the shared pool cannot be shut down.
 */
package app.dispatch2;

import kotlin.coroutines.CoroutineContext;

import app.coroutines.CoroutineDispatcher;

public final class DefaultDispatcher extends CoroutineDispatcher {
    public static final DefaultDispatcher Default;

    public WorkerPool dispatcher;

    static {
        DefaultDispatcher instance = new DefaultDispatcher();
        instance.dispatcher = new WorkerPool(Defaults.CORE_POOL_SIZE,
                Defaults.MAX_POOL_SIZE, Defaults.IDLE_WORKER_KEEP_ALIVE_NS, Defaults.SCHEDULER_NAME);
        Default = instance;
    }

    @Override
    public void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        dispatcher.dispatch(runnable, false);
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public String toString() {
        return "Dispatchers.Default";
    }
}
