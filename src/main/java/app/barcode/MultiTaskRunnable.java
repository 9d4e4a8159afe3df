/*
 * Packs many unrelated deferred jobs into one Runnable type: the int kind picks a branch of run(),
 * and payload is the single object that branch casts and works on. Callers build an instance with
 * the matching kind and payload and hand it to a Handler or Executor, and run() then does one
 * short job and returns. Some kinds schedule further instances of themselves, as kind 14 does to
 * keep draining a queue, and OrientationTracker keeps a kind 0 instance to post delayed
 * orientation rechecks.
 */
package app.barcode;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.camera.async.BackgroundTaskLambda;
import app.capture.SwitchAdapter;
import app.platform.channel.PlatformHandler;

import app.ui.DeferredAction;
import app.ui.PendingUpdate;
import app.ui.UpdateDispatcher;

import app.media.util.Log2;
import app.media.util.LooperHandler;
import app.media.util.PlatformUtil;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.coroutines.EmptyCoroutineContext;

import app.media.player.PlayerInternal;
import app.media.player.QueuedMessage;

import net.cf.player.CfPlayer;
import net.cf.player.ffmpeg.CfFfmpegVideoDecoder;

import app.pipeline.PipelineState;

import app.util.AsciiText;

import app.coroutines.CoroutineBuilders;

// Runs one of several small deferred tasks, chosen by kind.
public final class MultiTaskRunnable implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 28 have their own case, and any other value falls
     * to the default branch, which treats payload as a RequestTask.
     */
    public final int kind;
    /**
     * Cast to the type the chosen branch expects; a kind paired with a payload of another type
     * fails with ClassCastException when run() executes, not when the instance is built.
     */
    public final Object payload;

    public MultiTaskRunnable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Always builds a kind 19 task carrying the message; the player argument is not stored.
     */
    public MultiTaskRunnable(PlayerInternal player, QueuedMessage message) {
        this.kind = 19;
        this.payload = message;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Rechecks display rotation for the tracker; OrientationTracker's listeners post this
            // kind with delays, so a display change that lands after the first check is still
            // caught.
            case 0:
                ((OrientationTracker) this.payload).updateOrientation();
                return;
            case 1:
                ScanSession scanSession = (ScanSession) this.payload;
                scanSession.updatePending = false;
                return;
            case 2:
                androidx.lifecycle.d0_2 lifecycleOwner = (androidx.lifecycle.d0_2) this.payload;
                androidx.lifecycle.t_2 registry = lifecycleOwner.g0;
                int count = lifecycleOwner.Y;
                // ON_PAUSE is dispatched only when Y is zero, and that also sets Z; ON_STOP
                // follows only when X is zero and Z is set, so the stop is never sent without the
                // pause flag, and e0 is set once ON_STOP has gone out.
                if (count == 0) {
                    lifecycleOwner.Z = true;
                    registry.e(androidx.lifecycle.k_2.ON_PAUSE);
                }
                if (lifecycleOwner.X == 0 && lifecycleOwner.Z) {
                    registry.e(androidx.lifecycle.k_2.ON_STOP);
                    lifecycleOwner.e0 = true;
                    return;
                }
                return;
            case 3:
                androidx.media3.common.audio.b_2 focusTask = (androidx.media3.common.audio.b_2) this.payload;
                if (focusTask.c.X) {
                    focusTask.a.a.w(3, false);
                    return;
                }
                return;
            case 4:
                androidx.media3.exoplayer.mediacodec.j_2 codecCallback = (androidx.media3.exoplayer.mediacodec.j_2) this.payload;
                // The countdown l is decremented under the lock a, and nothing happens when m is
                // set. Reaching exactly zero calls a(), going below zero stores an
                // IllegalStateException in n instead, and a value still above zero waits for later
                // runs; for example, l of 2 needs two runs before a() is called.
                synchronized (codecCallback.a) {
                    if (!codecCallback.m) {
                        long remaining = codecCallback.l - 1;
                        codecCallback.l = remaining;
                        if (remaining <= 0) {
                            if (remaining < 0) {
                                IllegalStateException exception = new IllegalStateException();
                                synchronized (codecCallback.a) {
                                    codecCallback.n = exception;
                                }
                                return;
                            } else {
                                codecCallback.a();
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
            case 5:
                androidx.media3.exoplayer.video.f_2 frameScheduler = (androidx.media3.exoplayer.video.f_2) this.payload;
                frameScheduler.h.c();
                return;
            case 6:
                androidx.media3.exoplayer.video.x_2 videoSink = (androidx.media3.exoplayer.video.x_2) this.payload;
                videoSink.m--;
                return;
            case 7:
                androidx.media3.exoplayer.video.g0_2 vsyncHelper = (androidx.media3.exoplayer.video.g0_2) this.payload;
                vsyncHelper.a.postVsyncCallback(vsyncHelper);
                return;
            case 8:
                app.tasks.TaskSource taskSource = (app.tasks.TaskSource) this.payload;
                // runBlocking holds the thread running this task until the BackgroundTaskLambda
                // coroutine completes, so the task never returns before that work is done.
                BackgroundTaskLambda backgroundTaskLambda = new BackgroundTaskLambda(taskSource, null, 1);
                CoroutineBuilders.runBlocking(EmptyCoroutineContext.INSTANCE, backgroundTaskLambda);
                return;
            case 9:
                Runnable runnable = (Runnable) this.payload;
                // Android priorities are nice values where lower means more urgent, so -3 raises
                // the running thread above the default 0; the change stays on that thread after
                // runnable returns.
                android.os.Process.setThreadPriority(-3);
                runnable.run();
                return;
            case 10:
                UpdateDispatcher dispatcher = (UpdateDispatcher) this.payload;
                // Clearing scheduledCall and taking pendingUpdate happen under the same lock, so a
                // given update is applied only once even if another run of this task follows; with
                // no pending update, the run only clears scheduledCall.
                synchronized (dispatcher.lock) {
                    dispatcher.scheduledCall = null;
                    PendingUpdate pendingUpdate = dispatcher.pendingUpdate;
                    if (pendingUpdate != null) {
                        dispatcher.pendingUpdate = null;
                        dispatcher.apply(pendingUpdate);
                    }
                }
                return;
            case 11:
                DeferredAction deferredAction = (DeferredAction) this.payload;
                deferredAction.perform();
                return;
            case 12:
                app.render.Renderer renderer = (app.render.Renderer) this.payload;
                renderer.refresh();
                return;
            case 13:
                app.media.util.NetworkTypeUpdate networkTypeUpdate = (app.media.util.NetworkTypeUpdate) this.payload;
                // listenerRef may have been cleared, and then the update is dropped without
                // touching any estimator.
                app.bandwidth.NetworkListener networkListener = (app.bandwidth.NetworkListener) networkTypeUpdate.listenerRef.get();
                if (networkListener != null) {
                    int networkType = networkTypeUpdate.monitor.getNetworkType();
                    app.bandwidth.BandwidthEstimator estimator = networkListener.estimator;
                    synchronized (estimator) {
                        int previousType = estimator.networkType;
                        // Proceeds only if no type was recorded yet (0) or resets on change are
                        // enabled, and also the type differs or the country code is still unknown;
                        // for example, previous 2, new 2 and a known country give no work.
                        if ((previousType == 0 || estimator.resetOnNetworkChange) && (previousType != networkType || estimator.countryCode == null)) {
                            estimator.networkType = networkType;
                            // The new type is stored in every passing case, but types 0, 1 and 8
                            // skip the estimate reset below.
                            if (networkType != 1 && networkType != 0 && networkType != 8) {
                                if (estimator.countryCode == null) {
                                    // The default locale's country is the fallback, replaced by
                                    // the telephony network country when that is non-empty, then
                                    // uppercased; it is computed once and kept while countryCode
                                    // stays non-null.
                                    String country = Locale.getDefault().getCountry();
                                    String deviceInfo = PlatformUtil.deviceInfo;
                                    if (estimator.context != null) {
                                        TelephonyManager telephonyManager = (TelephonyManager) estimator.context.getSystemService("phone");
                                        if (telephonyManager != null) {
                                            String networkCountryIso = telephonyManager.getNetworkCountryIso();
                                            if (!TextUtils.isEmpty(networkCountryIso)) {
                                                country = networkCountryIso;
                                            }
                                        }
                                    }
                                    estimator.countryCode = AsciiText.toUpperCase(country);
                                }
                                estimator.bitrateEstimate = estimator.initialEstimate(networkType);
                                estimator.clock.getClass();
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                // Closes the current sample before resetting: its duration counts
                                // only while transfers are active and is reported as 0 otherwise,
                                // along with the bytes gathered and the new initial estimate.
                                estimator.reportSample(estimator.activeTransfers > 0 ? (int) (elapsedRealtime - estimator.sampleStartMs) : 0, estimator.sampleBytes, estimator.bitrateEstimate);
                                estimator.sampleStartMs = elapsedRealtime;
                                estimator.sampleBytes = 0L;
                                estimator.totalBytes = 0L;
                                estimator.totalElapsedMs = 0L;
                                // Emptying the weighted samples means none of the old network's
                                // measurements count toward later estimates.
                                app.bandwidth.WeightedSamples bitrateSamples = estimator.bitrateSamples;
                                bitrateSamples.entries.clear();
                                bitrateSamples.sortOrder = -1;
                                bitrateSamples.nextIndex = 0;
                                bitrateSamples.totalWeight = 0;
                            }
                        }
                    }
                    return;
                }
                return;
            case 14:
                app.executors.SerialExecutor serialExecutor = (app.executors.SerialExecutor) this.payload;
                Executor executor = serialExecutor.executor;
                ConcurrentLinkedQueue queue = serialExecutor.queue;
                AtomicBoolean running = serialExecutor.running;
                // Only one run at a time may drain the queue: a run that loses the compareAndSet
                // returns at once, and the run holding the flag will schedule another pass from
                // its finally block if items remain.
                if (running.compareAndSet(false, true)) {
                    try {
                        Runnable next = (Runnable) queue.poll();
                        if (next != null) {
                            next.run();
                        }
                        return;
                    } finally {
                        running.set(false);
                        if (!queue.isEmpty()) {
                            executor.execute(new MultiTaskRunnable(14, serialExecutor));
                        }
                    }
                }
                return;
            case 15:
                app.session.Session session = (app.session.Session) this.payload;
                session.complete();
                return;
            case 16:
                io.flutter.plugin.platform.s_2 platformView = (io.flutter.plugin.platform.s_2) this.payload;
                platformView.d(false);
                return;
            case 17:
                FlutterJNI flutterJNI = (FlutterJNI) ((app.flutter.EngineHolder) this.payload).engine.jni;
                flutterJNI.prefetchDefaultFontManager();
                return;
            case 18:
                app.media.player.PlayerCore playerCore = (app.media.player.PlayerCore) this.payload;
                app.media.util.SessionState sessionState = playerCore.sessionState;
                Context context = playerCore.context;
                String platformInfo = PlatformUtil.deviceInfo;
                int generatedId = androidx.media3.common.audio.l_2.a(context).generateAudioSessionId();
                // A generated id of -1 is stored as 0; other ids pass through unchanged.
                Integer audioSessionId = Integer.valueOf(generatedId != -1 ? generatedId : 0);
                sessionState.value = audioSessionId;
                app.media.util.SessionStateUpdate sessionStateUpdate = new app.media.util.SessionStateUpdate(sessionState, audioSessionId, 0);
                LooperHandler looperHandler = (LooperHandler) sessionState.handler;
                // The update is posted only while the handler's looper thread is alive; after that
                // thread has ended, the new id stays in sessionState.value but is not delivered.
                if (looperHandler.handler.getLooper().getThread().isAlive()) {
                    looperHandler.post(sessionStateUpdate);
                    return;
                }
                return;
            case 19:
                QueuedMessage queuedMessage = (QueuedMessage) this.payload;
                try {
                    synchronized (queuedMessage) {
                    }
                    try {
                        // markProcessed(true) runs in the finally block, so the message is marked
                        // processed whether delivery returns or throws.
                        queuedMessage.target.handleMessage(queuedMessage.type, queuedMessage.content);
                        return;
                    } finally {
                        queuedMessage.markProcessed(true);
                    }
                } catch (app.media.player.PlayerError e) {
                    Log2.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    SwitchAdapter.throwUnchecked(e);
                    return;
                }
            case 20:
                CfPlayer.applyHdrToneMapFallback((CfPlayer) this.payload);
                return;
            case 21:
                CfFfmpegVideoDecoder.runDecoder((CfFfmpegVideoDecoder) this.payload);
                return;
            case 22:
                app.analytics.EventCollector collector = (app.analytics.EventCollector) this.payload;
                app.analytics.EventInfo eventInfo = collector.createEventInfo();
                app.analytics.EventDispatch dispatch = new app.analytics.EventDispatch(eventInfo, 1);
                // The event is sent before listeners.release() is called.
                collector.sendEvent(eventInfo, 1028, dispatch);
                collector.listeners.release();
                return;
            case 23:
                ((app.media.util.ListenerRegistry) this.payload).queueEvent(-1, new app.events.IndexedEvent(14));
                return;
            case 24:
                PipelineState pipelineState = (PipelineState) this.payload;
                long elapsed = pipelineState.pendingDuration;
                // Flushes only once pendingDuration reaches 300000 and then resets it to zero; for
                // example, 299999 leaves both untouched, while 300000 flushes.
                if (elapsed >= 300000) {
                    pipelineState.sink.flush();
                    pipelineState.pendingDuration = 0L;
                    return;
                }
                return;
            case 25:
                ((app.streams.StreamHandle) this.payload).close();
                return;
            case 26:
                app.streams.StreamController controller = (app.streams.StreamController) this.payload;
                // cancelled is set before update() so that update sees the cancellation.
                controller.cancelled = true;
                controller.update();
                return;
            case 27:
                AbstractMap entries = (app.maps.EntryMap) ((PlatformHandler) this.payload).third;
                // A null map means there is nothing to cancel; otherwise every StreamTask among
                // the map's values is cancelled.
                if (entries != null) {
                    Iterator it = entries.values().iterator();
                    while (it.hasNext()) {
                        ((app.streams.StreamTask) it.next()).cancel();
                    }
                    return;
                }
                return;
            case 28:
                app.requests.PendingRequest request = (app.requests.PendingRequest) this.payload;
                // done makes this idempotent: the first run releases the key through the callback
                // if one is set, removes the request from its owner's pending collection and marks
                // it done, and later runs do nothing.
                if (!request.done) {
                    app.requests.RequestCallback callback = request.callback;
                    if (callback != null) {
                        callback.release(request.key);
                    }
                    request.owner.pending.remove(request);
                    request.done = true;
                    return;
                }
                return;
            default:
                ((app.requests.RequestTask) this.payload).finish(null);
                return;
        }
    }
}
