/*
 * Several unrelated callbacks share one class. Its three untyped fields are cast to whatever types
 * the invoked method expects, and variant chooses the branch taken in apply. No state passes
 * between these paths. Each reads the same three fields under a different meaning, so constructor
 * arguments that do not match the method being called fail with ClassCastException. Cancellation
 * feeds the scan flow, while apply, run and accept route work between a session, its clients and
 * result receivers.
 */
package app.barcode

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import app.core.dispatch.TaggedHolder
import app.core.dispatch.TaskRunnable
import app.media.ClientInfo
import app.media.ClientTask
import app.media.CommandInfo
import app.media.PlayerInfo
import app.media.SessionImpl
import app.media.SessionOutcome
import app.media.SessionRequest
import app.media.SessionResult
import app.media.SessionStub
import calls.DeferredCall
import app.camera.ListUtils
import app.camera.Settings2
import commands.CommandCall
import futures.AsyncTransform
import futures.DirectExecutor
import futures.FutureResult
import futures.SettableResult
import kotlin.jvm.internal.q_2
import preview.PreviewHolder
import source.LoadData
import source.PeriodId
import source.SourceEventListener
import tasks.CancelListener
import tracks.ResultBox
import util.Converter
import util.HandlerUtils
import java.util.concurrent.atomic.AtomicBoolean

class ResultDispatcher(
    @JvmField val dispatchSemaphore: Any?,
    @JvmField val deliveryDispatcher: Any?,
    @JvmField val cameraFacing: Any?,
    // Selects the branch taken in apply().
    @JvmField val variant: Int,
) : ClientTask, Converter, AsyncTransform, CancelListener, androidx.media3.exoplayer.trackselection.q_2 {

    /**
     * Only stub, bundle and receiver are stored, with variant 3. These are the three types run()
     * casts the fields to.
     */
    constructor(stub: SessionStub, command: CommandInfo, bundle: Bundle?, receiver: ResultReceiver?) :
        this(stub, bundle, receiver, 3)

    /**
     * Cancellation releases the processing flag the same way the success and failure paths do,
     * with no error reported.
     */
    override fun onCancel() = ScanSession.finishProcessing(
        dispatchSemaphore as AtomicBoolean,
        deliveryDispatcher as q_2,
        cameraFacing as PreviewHolder,
    )

    /**
     * Both branches wrap their work in a DeferredCall bound to the session and client. They pass
     * it with a fresh SettableResult to a TaskRunnable, hand that to HandlerUtils.postOrRun on the
     * session handler, and return the future at once without waiting for it. Variant 4 takes the
     * argument as a SessionResult, and any other variant takes it as a list of items.
     */
    override fun apply(playlistUpdateExecutors: Any?): FutureResult {
        return when (variant) {
            4 -> {
                val session = dispatchSemaphore as SessionImpl
                val client = deliveryDispatcher as ClientInfo
                val request = cameraFacing as SessionRequest
                val result = playlistUpdateExecutors as SessionResult
                val handler: Handler = session.handler
                val task = TaskRunnable(session, request, result, 22)
                val call = DeferredCall(session, client, task)
                val outcome = SessionOutcome(0)
                val tag = HandlerUtils.tag
                val future = SettableResult()
                HandlerUtils.postOrRun(handler, TaskRunnable(future, call, outcome, 3))
                future
            }
            else -> {
                val session = dispatchSemaphore as SessionImpl
                val client = deliveryDispatcher as ClientInfo
                val player = cameraFacing as PlayerInfo
                val items = playlistUpdateExecutors as List<*>
                val handler: Handler = session.handler
                val command = CommandCall(session, player, client, items, 10)
                val call = DeferredCall(session, client, command)
                val outcome = SessionOutcome(0)
                val tag = HandlerUtils.tag
                val future = SettableResult()
                HandlerUtils.postOrRun(handler, TaskRunnable(future, call, outcome, 3))
                future
            }
        }
    }

    override fun run(cameraId: ClientInfo) {
        val stub = dispatchSemaphore as SessionStub
        val bundle = deliveryDispatcher as Bundle?
        val receiver = cameraFacing as ResultReceiver?
        val session = stub.session
        val args = bundle ?: Bundle.EMPTY
        // The outcome is delivered only when a receiver was given. With a null receiver, the
        // future's result is not observed here.
        val future = session.submit(cameraId, args)
        if (receiver != null) {
            future.addListener(DeferredCall(8, future, receiver), DirectExecutor.INSTANCE)
        }
    }

    override fun accept(rootConfig: Any?) {
        val task = rootConfig as SourceEventListener
        val trackType = dispatchSemaphore as TaggedHolder
        val decoder = deliveryDispatcher as PeriodId
        val callback = cameraFacing as LoadData
        // Forwards the holder's tag together with the period id and load data, unchanged.
        task.onEvent(trackType.tag, decoder, callback)
    }

    override fun d(rendererIndex: Int, groups: ResultBox, formatSupport: IntArray): Settings2 {
        val maxRefWidth = dispatchSemaphore as androidx.media3.exoplayer.trackselection.k_2
        val maxRefHeight = deliveryDispatcher as String?
        val maxPixelsLimit = cameraFacing as String?
        val mappingResult = ListUtils.builder()
        // Adds one entry per group index, so formatSupport must hold at least groups.length values
        // or indexing throws.
        for (i in 0 until groups.length) {
            mappingResult.add(
                androidx.media3.exoplayer.trackselection.p_2(
                    rendererIndex,
                    groups,
                    i,
                    maxRefWidth,
                    formatSupport[i],
                    maxRefHeight,
                    maxPixelsLimit,
                )
            )
        }
        return mappingResult.build()
    }
}
