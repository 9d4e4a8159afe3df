/*
 * Packs a small deferred action into a Runnable. Each constructor stores a kind code and up to
 * three values in untyped fields. run() switches on that code, casts the fields back to the types
 * that branch expects, and performs the action. The branches cover playback analytics updates,
 * result chaining, media source event forwarding, audio track release, channel messaging, texture
 * and surface attachment, session commands, key dispatch and font loading. Because the fields are
 * Any?, the constructor must put values in the order the matching branch casts them; a mismatch
 * shows up only as a ClassCastException when run() executes.
 */
package app.core.dispatch

import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.util.Pair
import android.view.KeyEvent

import app.playback.FrameMetadata
import app.playback.Period
import app.playback.Player

import app.camera.ListUtils
import app.camera.QueueSnapshot
import app.camera.Settings2

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor

import app.player.AnalyticsOwner
import app.player.DecoderInfo
import app.player.PlayerListener
import app.player.SourceEventForwarder

import app.media.CheckFailure
import app.media.ClientOwner
import app.media.Command
import app.media.CommandResult
import app.media.CommandRules
import app.media.CommandSet
import app.media.CommandTask
import app.media.ConnectionHandler
import app.media.ControllerCore
import app.media.ControllerInfo
import app.media.KeyDispatch
import app.media.MediaPlayer
import app.media.PlayerCommand
import app.media.SessionClient
import app.media.SessionUtil

import app.support.FontProviders
import app.support.LoadCallback
import app.support.ResultUtils

import app.analytics.FormatChangedEvent
import app.audio.AudioOutput
import app.audio.AudioSinkListener
import app.barcode.MultiTaskRunnable
import app.bridge.Channel
import app.bridge.ObservedEntry
import app.bridge.ResultRelay
import app.common.ReleaseSignal
import app.concurrent.AsyncTransform
import app.concurrent.CallbackListener
import app.concurrent.Cancellation
import app.concurrent.DirectExecutor
import app.concurrent.PendingResult
import app.concurrent.SettableResult
import app.convert.Converters
import app.emoji.ExecutorCallback
import app.emoji.FontConfig
import app.emoji.FontLoader
import app.events.EventDispatcher
import app.events.LoadData
import app.events.SourceEventListener
import app.fonts.FontContext
import app.logging.LoggingCallback
import app.model.Record
import app.output.OutputHandler
import app.platform.channel.PlatformHandler
import app.relay.AudioEventRelay
import app.remote.RemoteCallback
import app.render.RenderRequest
import app.reply.ReplyHandler
import app.result.Completer
import app.source.PeriodId
import app.surface.SurfaceTask
import app.tasks.ResultTask
import app.texture.TextureEntry
import app.texture.TextureTask
import app.tracking.PeriodQueueTracker

// Runs one of several deferred actions, selected by [kind], on up to three captured values.
class TaskRunnable : Runnable {
    /**
     * Selects the branch in run(). Values 0 through 22 have their own branch, and every other
     * value falls to the font-loading branch.
     */
    val kind: Int
    /**
     * The meaning of these three slots changes with kind, so read them only through the casts in
     * run().
     */
    val primary: Any?
    val secondary: Any?
    val tertiary: Any?

    constructor(task: TextureTask, descriptor: RenderRequest, callback: Completer) {
        // Fixes kind to 14, so run() attaches the render request to the texture renderer and
        // settles the completer.
        kind = 14
        primary = task
        secondary = descriptor
        tertiary = callback
    }

    /**
     * Most branches return nothing and report their outcome through the captured callbacks,
     * results or listeners instead.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val host = primary as RequestHost
                val value = secondary as String?
                val scope = tertiary as Request
                // The host's state value must be a RequestSession. The new name is stored before
                // any metadata is registered, so refresh() sees both.
                val delegate = host.state.value as RequestSession
                val target = delegate.controller
                delegate.name = value
                val metadata = scope.entry()
                // A null entry skips registration and dirty marking, but refresh() still runs.
                if (metadata != null) {
                    val store = target.store
                    val id = scope.id()
                    // Entries are keyed by the request id, so a second put for the same id
                    // replaces the earlier metadata.
                    store.registry.entries.put(id, metadata)
                    target.dirty = true
                }
                target.refresh()
            }
            1 -> {
                val host = primary as androidx.media3.exoplayer.video.n0_2
                val data = secondary as FrameMetadata?
                val key = tertiary as DecoderInfo?
                val sink = host.b as PlayerListener
                val engine = sink.engine
                // Stores the new video format first, then sends a format-changed event with the
                // same data, the decoder info and a flag of 0 (the audio branch uses 1). Both the
                // event and its payload use one event time.
                engine.videoFormat = data
                val logger = engine.analytics
                val event = logger.currentEventTime()
                logger.sendEvent(event, 1017, FormatChangedEvent(event, data, key, 0))
            }
            2 -> {
                val task = primary as PendingResult
                val delegate = secondary as SettableResult
                val callback = tertiary as AsyncTransform
                // Each failure of the input maps onto the output. Cancellation cancels it without
                // interrupting. An ExecutionException passes on its cause, or itself if the cause
                // is null. Runtime exceptions and errors pass through unchanged.
                val input = try {
                    ResultUtils.getDone(task)
                } catch (_: CancellationException) {
                    delegate.cancel(false)
                    return
                } catch (error: ExecutionException) {
                    delegate.setException(error.cause ?: error)
                    return
                } catch (error: RuntimeException) {
                    delegate.setException(error)
                    return
                } catch (error: Error) {
                    delegate.setException(error)
                    return
                }
                // The transform runs only after a successful unwrap. Its returned result becomes
                // the output's source, and anything it throws fails the output instead of escaping
                // run().
                try {
                    delegate.setFuture(callback.apply(input))
                } catch (error: Throwable) {
                    delegate.setException(error)
                }
            }
            3 -> {
                val delegate = primary as SettableResult
                val runnable = secondary as ResultTask
                val result = tertiary as CommandResult?
                try {
                    // A cancelled result is left untouched and the task is skipped. Otherwise the
                    // preset result is set only after the task finishes without throwing.
                    if (delegate.state is Cancellation) return
                    runnable.run()
                    delegate.set(result)
                } catch (error: Throwable) {
                    delegate.setException(error)
                }
            }
            4 -> {
                // The error wins: a non-null error goes to onError and the list is ignored.
                // Otherwise onSuccess gets the list, which may be null.
                val error = primary as Throwable?
                val delegate = secondary as ResultRelay
                val value = tertiary as List<*>?
                if (error != null) delegate.callback.onError(error) else delegate.callback.onSuccess(value)
            }
            5 -> {
                val list = primary as ArrayList<*>
                val observer = tertiary as androidx.lifecycle.z_2
                val name = secondary as String?
                try {
                    // Takes the first entry whose name equals the key, and a null key matches a
                    // null name. With no match or a null live data the branch ends quietly, and an
                    // IllegalArgumentException from the lookup or registration is swallowed.
                    val target = list.firstOrNull { (it as ObservedEntry).name() == name }
                    val handle = (target as ObservedEntry?)?.liveData() ?: return
                    handle.i(observer)
                } catch (_: IllegalArgumentException) {
                    // ignored
                }
            }
            6 -> {
                val host = primary as AnalyticsOwner
                val source = secondary as QueueSnapshot
                val trigger = tertiary as PeriodId?
                val owner = host.analytics
                val descriptors: Settings2 = source.periods()
                val timeline = owner.queueTracker
                val player: Player = owner.player
                // The tracker's queue is replaced from the snapshot's periods on every run.
                timeline.queue = ListUtils.copyOf(descriptors)
                // With a non-empty queue, the first period becomes the playing one and the trigger
                // the reading one; the trigger must then be non-null or !! throws. An empty queue
                // leaves both fields as they were.
                if (!descriptors.isEmpty()) {
                    timeline.playingPeriod = descriptors.get(0) as PeriodId
                    timeline.readingPeriod = trigger!!
                }
                // The current period is computed only when none is set yet. It is derived from the
                // player, the new queue, the playing period and the tracker's period.
                if ((timeline.currentPeriod as PeriodId?) == null) {
                    timeline.currentPeriod = PeriodQueueTracker.findCurrentPeriod(
                        player,
                        timeline.queue as ListUtils,
                        timeline.playingPeriod as PeriodId?,
                        timeline.period as Period
                    )
                }
                // The timeline update runs in every case, after the queue fields are settled.
                timeline.update(player.getCurrentTimeline())
            }
            7 -> {
                val host = primary as SourceEventForwarder
                // The pair carries the window index first and the period id second. Both casts are
                // nullable, so null values pass through to the listener.
                val signal = secondary as Pair<*, *>
                val source = tertiary as LoadData?
                host.sourceList.eventListener.onEvent(signal.first as Int?, signal.second as PeriodId?, source)
            }
            // Same routing as kind 7, but reports a load error instead of an event.
            8 -> {
                val host = primary as SourceEventForwarder
                val signal = secondary as Pair<*, *>
                val source = tertiary as Exception?
                host.sourceList.eventListener.onError(signal.first as Int?, signal.second as PeriodId?, source)
            }
            9 -> {
                val host = primary as AudioEventRelay
                val data = secondary as FrameMetadata?
                val key = tertiary as DecoderInfo?
                val sink = host.listener as AudioSinkListener
                // The listener must also be a PlayerListener. The audio format is stored, then
                // sent as event 1009 with a flag of 1.
                val engine = (sink as PlayerListener).engine
                engine.audioFormat = data
                val logger = engine.analytics
                val event = logger.currentEventTime()
                logger.sendEvent(event, 1009, FormatChangedEvent(event, data, key, 1))
            }
            10 -> {
                val track = primary as AudioTrack
                val handler = secondary as Handler
                val target = tertiary as ReleaseSignal?
                try {
                    // The track is flushed before it is released. The finally block runs even if
                    // either call throws, so the pending count still drops.
                    track.flush()
                    track.release()
                } finally {
                    // The release signal is posted only while the handler's looper thread is still
                    // alive.
                    if (handler.looper.thread.isAlive) handler.post(MultiTaskRunnable(23, target))
                    synchronized(AudioOutput.releaseLock) {
                        // The pending count drops by one under the shared lock. When it reaches
                        // zero, the shared executor is shut down and cleared.
                        AudioOutput.pendingReleases--
                        if (AudioOutput.pendingReleases == 0) {
                            (AudioOutput.releaseExecutor as ExecutorService).shutdown()
                            AudioOutput.releaseExecutor = null
                        }
                    }
                }
            }
            11 -> {
                // Converts the record to a message and sends it with a reply handler. Kind 12
                // posts it with an output handler instead.
                val store = primary as Channel
                val window = secondary as Record?
                val listener = tertiary as ReplyHandler?
                store.send(Converters.toMessage(window), listener)
            }
            12 -> {
                val store = primary as Channel
                val window = secondary as Record?
                val listener = tertiary as OutputHandler?
                store.post(Converters.toMessage(window), listener)
            }
            13 -> {
                val dispatcher = primary as TextureTask
                // Picks one of two runnables by the task's active flag at the moment run()
                // executes, so exactly one of them runs.
                val running = secondary as Runnable
                val fallback = tertiary as Runnable
                if (dispatcher.active) running.run() else fallback.run()
            }
            14 -> {
                val target = primary as TextureTask
                val callback = secondary as RenderRequest?
                val handler = tertiary as Completer
                // Completes with null on success. Only RuntimeExceptions turn into a failed
                // completer; other throwables propagate out of run().
                try {
                    target.renderer.attach(callback)
                    handler.complete(null)
                } catch (exception: RuntimeException) {
                    handler.fail(exception)
                }
            }
            15 -> {
                // Passes the texture entry and the map entry straight through, and either may be
                // null.
                val target = primary as PlatformHandler
                val entry = secondary as TextureEntry?
                val enabled = tertiary as Map.Entry<*, *>?
                target.linkOutput(entry, enabled)
            }
            16 -> {
                val route = primary as EventDispatcher
                // The owner is kept untyped and cast only at the call. The window index and period
                // id come from the dispatcher, not from the captured values.
                val owner = secondary
                val source = tertiary as Exception?
                (owner as SourceEventListener).onError(route.windowIndex, route.periodId, source)
            }
            17 -> {
                val route = primary as EventDispatcher
                val owner = secondary
                val source = tertiary as LoadData?
                (owner as SourceEventListener).onEvent(route.windowIndex, route.periodId, source)
            }
            18 -> {
                val target = primary as SurfaceTask
                val callback = secondary as RenderRequest?
                val handler = tertiary as Completer
                // Same as kind 14, but for a surface task's renderer.
                try {
                    target.renderer.attach(callback)
                    handler.complete(null)
                } catch (exception: RuntimeException) {
                    handler.fail(exception)
                }
            }
            19 -> {
                val dispatcher = primary as SurfaceTask
                val running = secondary as Runnable
                val fallback = tertiary as Runnable
                // Same choice as kind 13, but reads the surface task's active flag.
                if (dispatcher.active) running.run() else fallback.run()
            }
            20 -> {
                val session = primary as SessionClient
                val clientId = secondary as String?
                val options = tertiary as Bundle?
                session.checkThread()
                // Runs after the thread check. A disconnected session is treated as having no
                // available commands.
                val target = session.impl
                val known = (if (!target.isConnected()) CommandSet.EMPTY else target.availableCommands).commands.iterator()
                // A match needs a command with code 0 whose action equals clientId. Without a
                // match, CommandRules may still allow the id; otherwise the branch does nothing.
                val matched = known.asSequence().any { (it as Command).code == 0 && it.action == clientId }
                if (matched || CommandRules.isAllowed(clientId)) {
                    val registration = Command(clientId, options)
                    session.checkThread()
                    // Connection is checked again. If the session is disconnected, an already
                    // completed result with code -100 is used instead of sending the command.
                    val stored: PendingResult = if (target.isConnected()) {
                        target.sendCommand(registration)
                    } else {
                        ResultUtils.immediate(CommandResult(-100))
                    }
                    val fallback = LoggingCallback(4, clientId, false)
                    val handler = DirectExecutor.INSTANCE
                    // A logging callback tagged with the client id is attached to the result; the
                    // branch itself never waits for completion.
                    stored.addListener(CallbackListener(0, stored, fallback), handler)
                }
            }
            21 -> {
                val target = primary as KeyDispatch
                val request = secondary as ControllerInfo
                val event = tertiary as KeyEvent?
                val gate: ControllerCore = target.controller
                // A request from the current controller sends the key straight to the controller.
                // Otherwise a command task is dispatched to the request's remote callback.
                if (gate.isCurrent(request)) gate.dispatchKey(event, false, false)
                else {
                    val surface: ConnectionHandler = gate.connection
                    val remote: RemoteCallback = request.remote
                    surface.dispatch(1, CommandTask(surface, 1), remote, true)
                }
                // The pending slot is cleared on both paths, after dispatch.
                target.pending = null
            }
            22 -> {
                val source = primary as ControllerCore
                val failure = secondary as CheckFailure?
                val scope = tertiary as PlayerCommand?
                if (source.isReleased()) return
                // A released controller ends the branch before the player is read. The failure
                // value must be non-null, or checkNotNull throws IllegalStateException before the
                // command is applied.
                val target: MediaPlayer = source.player
                checkNotNull(failure)
                SessionUtil.applyTo(target, scope)
            }
            else -> {
                val context = primary as FontContext
                val loadCallback = secondary as LoadCallback
                val fetcher = tertiary as ThreadPoolExecutor
                try {
                    // A missing provider config becomes an exception, so it takes the same failure
                    // path as any other error.
                    val config: FontConfig? = FontProviders.create(context.appContext)
                    if (config == null) throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val availability = config.loader as FontLoader
                    // The executor is assigned under the loader's lock and before load is called.
                    synchronized(availability.lock) { availability.executor = fetcher }
                    config.loader.load(ExecutorCallback(loadCallback, fetcher))
                } catch (error: Throwable) {
                    // On any failure the callback is told first and the executor is then shut
                    // down. On success the executor is left running.
                    loadCallback.onFailed(error)
                    fetcher.shutdown()
                }
            }
        }
    }

    /**
     * The caller must match the value order to what the chosen kind's branch casts.
     */
    constructor(primary: Any?, secondary: Any?, tertiary: Any?, kind: Int) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
    }

    /**
     * Stores name in secondary and observer in tertiary, the slots kind 5 reads, even though the
     * parameter order differs.
     */
    constructor(list: ArrayList<*>, observer: androidx.lifecycle.z_2, name: String?) {
        kind = 5
        primary = list
        tertiary = observer
        secondary = name
    }

    /**
     * The converters argument is not stored. The branches that read these slots are kinds 11 and
     * 12, which convert the record when run.
     */
    constructor(store: Channel, converters: Converters, window: Record?, listener: Any?, kind: Int) {
        this.kind = kind
        primary = store
        secondary = window
        tertiary = listener
    }

    constructor(
        task: SurfaceTask,
        descriptor: RenderRequest,
        callback: Completer
    ) {
        // Fixes kind 18, the surface variant of the attach action.
        kind = 18
        primary = task
        secondary = descriptor
        tertiary = callback
    }

    constructor(owner: ClientOwner, session: SessionClient, clientId: String?, options: Bundle?) {
        // The owner argument is not stored; only the session, client id and options reach kind 20.
        kind = 20
        primary = session
        secondary = clientId
        tertiary = options
    }
}
