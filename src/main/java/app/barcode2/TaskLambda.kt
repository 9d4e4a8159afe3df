/*
 * Bundles twelve unrelated coroutine bodies into one SuspendLambda that carries two captured
 * values, firstArg and secondArg, whose types depend on the branch. Callers go through invoke,
 * which calls create to build a fresh copy bound to the new continuation and then runs
 * invokeSuspend once. No branch suspends, so each one returns its result directly. The branches
 * refresh the camera list, check frame rates, sync a controller's template, submit AE, AF and AWB
 * parameters, forward zoom and close events, batch a processing queue, and build a share chooser
 * intent that copies files into a cache folder.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.barcode2

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import app.camera.CameraException
import app.camera.CameraId
import app.camera.LumaItem
import app.cameraconfig.LumaCoefficients
import app.cameraconfig.RepoHolder
import app.cameraconfig.ResultItem
import app.camerainfo.ZoomUpdate
import app.core.dispatch.DirectoryCreateException
import app.dispatch.ControllerState
import app.dispatch.ErrorReporter
import app.dispatch.SubmitMode
import app.dispatch.SubmitOptions
import app.fileio.FileCopyException
import app.futures.ResultCallback
import app.media.CheckFailure
import app.observers.CameraSource
import app.observers.Closeable
import app.observers.Closeable2
import app.observers.ListenerHolder
import app.observers.ResolverHolder
import app.observers.UpdateListener
import app.processing.AsyncQueue
import app.requests.QueueEntry
import app.requests.SequencedEntry
import app.share.FileHelper
import app.util.CameraIdFactory
import app.util.CameraModes
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ReceiveChannel

// Several independent suspend blocks share this class; stateIndex selects which one runs.
class TaskLambda : SuspendLambda, Function2<Any?, Any?, Any?> {

    /**
     * Picks the branch in both create and invokeSuspend, and create passes it to the copy
     * unchanged; any value above 10 runs the final share branch.
     */
    @JvmField
    val stateIndex: Int

    /**
     * Mutable because branches 5 and 10 get it from create's obj parameter after construction,
     * while all other branches capture it in the constructor.
     */
    @JvmField
    var firstArg: Any? = null

    /**
     * Cast separately in each branch to the callback, state holder, reference entry, queue or
     * share map that the branch needs.
     */
    @JvmField
    val secondArg: Any?

    constructor(firstArg: Any?, secondArg: Any?, continuation: Continuation<*>?, stateIndex: Int) : super(2, continuation as Continuation<Any?>?) {
        this.stateIndex = stateIndex
        this.firstArg = firstArg
        this.secondArg = secondArg
    }

    /**
     * Leaves firstArg null; create fills it from obj right after construction, and it does so only
     * for branches 5 and 10.
     */
    constructor(secondArg: Any?, continuation: Continuation<*>?, stateIndex: Int) : super(2, continuation as Continuation<Any?>?) {
        this.stateIndex = stateIndex
        this.secondArg = secondArg
    }

    /**
     * Holds the same fields as the first constructor with the continuation first; create uses this
     * form only for branches 2 and 3.
     */
    constructor(continuation: Continuation<*>?, firstArg: Any?, secondArg: Any?, stateIndex: Int) : super(2, continuation as Continuation<Any?>?) {
        this.stateIndex = stateIndex
        this.firstArg = firstArg
        this.secondArg = secondArg
    }

    /**
     * Each invocation gets its own instance, so runs never share the mutable firstArg; obj is
     * ignored except by branches 5 and 10, where it becomes firstArg.
     */
    override fun create(obj: Any?, continuation: Continuation<*>): Continuation<Unit> = when (stateIndex) {
        0 -> TaskLambda(firstArg, secondArg, continuation, 0)
        1 -> TaskLambda(firstArg, secondArg, continuation, 1)
        2 -> TaskLambda(continuation, firstArg, secondArg, 2)
        3 -> TaskLambda(continuation, firstArg, secondArg, 3)
        4 -> TaskLambda(firstArg, secondArg, continuation, 4)
        5 -> TaskLambda(secondArg, continuation, 5).also { it.firstArg = obj }
        6 -> TaskLambda(firstArg, secondArg, continuation, 6)
        7 -> TaskLambda(firstArg, secondArg, continuation, 7)
        8 -> TaskLambda(firstArg, secondArg, continuation, 8)
        9 -> TaskLambda(firstArg, secondArg, continuation, 9)
        10 -> TaskLambda(secondArg, continuation, 10).also { it.firstArg = obj }
        else -> TaskLambda(firstArg, secondArg, continuation, 11)
    }

    /**
     * nc0 is the lambda's argument; whatever invokeSuspend returns (Unit, a Boolean, an Intent or
     * null) becomes the lambda's result without suspending.
     */
    override fun invoke(nc0: Any?, continuation: Any?): Any? =
        (create(nc0, continuation as Continuation<*>) as TaskLambda).invokeSuspend(Result.success(Unit))

    public override fun invokeSuspend(obj: Result<Any?>): Any? {
        // Rethrows when resumed with a failure; a success value is discarded because no branch
        // uses it.
        obj.getOrThrow()
        return when (stateIndex) {
            // Reads the hardware camera ids, converts each into a CameraId, then records the list
            // on the source and reports it to the callback.
            0 -> {
                val callback = secondArg as ResultCallback
                val source = firstArg as PipePresenceSource
                try {
                    val globalId = (source.cameraManager as CameraManager).cameraIdList
                    val cameraIdentifierList = ArrayList<CameraId>()
                    globalId.forEach { id ->
                        var cameraIdentifier: CameraId?
                        try {
                            cameraIdentifier = CameraIdFactory.create(id, null, null)
                        } catch (e: IllegalArgumentException) {
                            // An id the factory rejects is logged and skipped rather than failing
                            // the whole refresh, so the list can be shorter than cameraIdList.
                            Log.w("PipePresenceSrc", "Could not create CameraIdentifier for system ID: $id", e)
                            cameraIdentifier = null
                        }
                        if (cameraIdentifier != null) {
                            cameraIdentifierList.add(cameraIdentifier)
                        }
                    }
                    Log.d("PipePresenceSrc", "[FetchData] Refreshed camera list from hardware: $cameraIdentifierList")
                    // updateCameras runs before the callback in both outcomes; on failure it gets
                    // a null list together with the exception.
                    source.updateCameras(cameraIdentifierList, null)
                    callback.onResult(cameraIdentifierList)
                } catch (e2: Exception) {
                    Log.e("PipePresenceSrc", "[FetchData] Failed to refresh camera list from hardware.", e2)
                    source.updateCameras(null, e2)
                    callback.onError(e2)
                }
                Unit
            }
            // Merges the session configs of all items and reports whether the merged repeating
            // frame-rate range tops 30, so a 15–60 range gives true and 24–30 gives false.
            1 -> {
                val colorIntList = secondArg as List<*>
                val adder = LumaCoefficients()
                colorIntList.forEach { color -> adder.add((color as LumaItem).sessionConfig) }
                (adder.build().repeatingConfig.frameRateRange().upper as Number).toInt() > 30
            }
            // Derives the capture template from a non-empty set of items and stores it on the
            // controller; an empty set changes nothing.
            2 -> {
                if ((firstArg as Set<*>).isNotEmpty()) {
                    val subManager = StoreItem(firstArg as Set<*>, true)
                    val storeVm = subManager.validatingBuilder.value as LumaCoefficients
                    // The merged session config is used only when the validating builder accepts
                    // the set; otherwise the template falls back to 1.
                    val mState = if (storeVm.isValid()) subManager.sessionConfig.value as ResultItem? else null
                    val s = if (mState != null) {
                        val onEntry = mState.repeatingConfig
                        if (onEntry != null) {
                            // A templateType of -1 is treated like a missing config and gives 1,
                            // while any other value is kept, so a repeating config with template 3
                            // yields 3.
                            if (onEntry.templateType == -1) 1 else onEntry.templateType
                        } else 1
                    } else 1
                    val saver = secondArg as ControllerState
                    var stateChanged = false
                    // The compare-and-set runs under the controller lock, and update is called
                    // only after the lock is released and only when the value actually changed.
                    synchronized(saver.lock) {
                        if (saver.template != s) {
                            saver.template = s
                            stateChanged = true
                        }
                    }
                    if (stateChanged) saver.update()
                }
                Unit
            }
            // Rebuilds the AE, AF and AWB modes from the controller's current settings and submits
            // them to the active session, but only if the captured generation still matches.
            3 -> {
                val pipeState = firstArg as ControllerState
                // The generation number captured when this job was created.
                val countStack = (secondArg as Ref.LongRef).element
                val it = pipeState.session
                if (it == null) {
                    pipeState.fail(CameraException("Camera is not active."))
                } else {
                    var flag: Boolean
                    synchronized(pipeState.lock) {
                        // A mismatch means the controller's generation moved on after this job was
                        // scheduled, so the stale run does nothing.
                        flag = countStack == pipeState.generation
                    }
                    if (flag) {
                        var pipeMode: Int
                        var pipeFlash: Int
                        var locate1: Boolean
                        var pipeTorch: Int?
                        var getSetterId: Int?
                        synchronized(pipeState.lock) {
                            // All five settings are read in one locked block, so the request is
                            // built from a consistent snapshot.
                            pipeMode = pipeState.flashMode
                            pipeFlash = pipeState.template
                            locate1 = pipeState.torchEnabled
                            pipeTorch = pipeState.aeModeOverride
                            getSetterId = pipeState.afModeOverride
                        }
                        val aeMode = pipeState.resolveAeMode(pipeMode, locate1, pipeTorch)
                        // An AF override wins; otherwise a recording template (3) selects
                        // continuous-video AF (3), and every other template selects
                        // continuous-picture (4).
                        var time = getSetterId ?: if (pipeFlash != 1) {
                            if (pipeFlash != 3) 4 else 3
                        } else 4
                        val aeEntry = Pair(CaptureRequest.CONTROL_AE_MODE, CameraModes.supportedAeMode(pipeState.camera.metadata, aeMode))
                        val afMetadata = pipeState.camera.metadata
                        // Fall back to continuous-picture, then auto, then off when the requested AF mode is unsupported
                        if (!CameraModes.afModes(afMetadata).contains(time)) {
                            time = if (CameraModes.afModes(afMetadata).contains(4)) 4
                            else if (CameraModes.afModes(afMetadata).contains(1)) 1
                            else 0
                        }
                        val afEntry = Pair(CaptureRequest.CONTROL_AF_MODE, time)
                        val awbMetadata = pipeState.camera.metadata
                        // AWB is auto (1) when the camera lists it, otherwise off (0).
                        val awbMode = if (CameraModes.awbModes(awbMetadata).contains(1) || CameraModes.awbModes(awbMetadata).contains(1)) 1 else 0
                        val configuration = mapOf<CaptureRequest.Key<*>, Any?>(aeEntry, afEntry, Pair(CaptureRequest.CONTROL_AWB_MODE, awbMode))
                        try {
                            // A synchronous throw from submitParameters is routed to fail, just
                            // like the case with no active session.
                            val deferred = it.submitParameters(configuration, SubmitMode.DEFAULT, SubmitOptions.defaults)
                            val screenCameras: List<Any?>
                            synchronized(pipeState.lock) {
                                // The pending requests are copied under the lock, so the
                                // completion handler works on a fixed list even if more are added
                                // later.
                                screenCameras = pipeState.pendingRequests.toList()
                            }
                            // The completion handler receives the snapshot and the controller once
                            // the submitted parameters finish.
                            deferred.invokeOnCompletion(ProducerWrapper(4, screenCameras, pipeState))
                        } catch (e3: Exception) {
                            pipeState.fail(e3)
                        }
                    }
                }
                Unit
            }
            // Pushes the repository holder's current config into the store item.
            4 -> {
                (firstArg as StoreItem).update((secondArg as RepoHolder).config)
                Unit
            }
            // Predicate that is true when firstArg, supplied through create's obj, is a sequenced
            // entry at or before the reference sequence; for example 5 against 7 gives true, and a
            // non-sequenced entry always gives false.
            5 -> {
                val entry = firstArg as QueueEntry
                entry is SequencedEntry && entry.sequence <= (secondArg as SequencedEntry).sequence
            }
            // Forwards the zoom value to one camera source.
            6 -> {
                (firstArg as CameraSource).onUpdate((secondArg as ZoomUpdate).value)
                Unit
            }
            // Sends the same zoom value to every registered listener in list order.
            7 -> {
                (firstArg as ListenerHolder).listeners.forEach { l -> (l as UpdateListener).onUpdate((secondArg as ZoomUpdate).value) }
                Unit
            }
            // Releases the first object, then completes the second with null; either one may be
            // null, and a null one is skipped.
            8 -> {
                (firstArg as Closeable?)?.release()
                (secondArg as Closeable2?)?.complete(null)
                Unit
            }
            // Returns whatever the resolver produces for the string, which may be null.
            9 -> (firstArg as ResolverHolder).resolve(secondArg as String?)
            // Puts the item passed through create's obj together with everything already waiting
            // in the channel into one batch, then hands the whole batch to onPrune.
            10 -> {
                val queue = firstArg
                val targetQueue = (secondArg as AsyncQueue).queue as ArrayDeque<Any?>
                // The triggering item goes first, ahead of the items drained from the channel.
                targetQueue.addLast(queue)
                val priorities = (secondArg as AsyncQueue).channel as ReceiveChannel<Any?>
                // Drain everything already waiting in the channel into the batch
                var task = priorities.tryReceive()
                // tryReceive never waits, so the loop stops at the first empty or closed result
                // instead of suspending.
                while (task.isSuccess) {
                    targetQueue.addLast(task.getOrThrow())
                    task = priorities.tryReceive()
                }
                Log.d("CXCP", "PruningProcessingQueue: Pruning $targetQueue")
                ((secondArg as AsyncQueue).onPrune as (Any?) -> Any?).invoke(targetQueue)
                Unit
            }
            else -> {
                // Builds a share chooser Intent from a map of text, uri, subject, title, paths and
                // mimeTypes, and returns null when a file cannot be shared.
                val config = firstArg as FileHelper
                val data = secondArg as Map<*, *>
                val context = config.context as Context
                val shareDir = config.shareCacheFolder()
                // Files from the previous share are deleted first; the folder itself is removed
                // only when it held entries.
                if (shareDir.exists()) {
                    val files = shareDir.listFiles()
                    if (!files.isNullOrEmpty()) {
                        files.forEach { child -> child.delete() }
                        shareDir.delete()
                    }
                }
                val text = data["text"] as String?
                val uriPath = data["uri"] as String?
                val subject = data["subject"] as String?
                val title = data["title"] as String?
                val sharedPaths = (data["paths"] as List<*>?)?.filterIsInstanceTo(ArrayList<String>())
                val mimeTypes = (data["mimeTypes"] as List<*>?)?.filterIsInstanceTo(ArrayList<String>())
                // Each path is copied into the share cache folder and turned into a content Uri; a
                // missing paths entry leaves this null and selects a text share.
                val sharedUris = if (sharedPaths != null) {
                    ArrayList<Uri>(sharedPaths.size).apply {
                        sharedPaths.forEach { path ->
                            val source = File(path)
                            // Files that already live in the share cache folder are rejected
                            val insideShareDir = try {
                                // Comparing canonical paths resolves symbolic links and ".."
                                // segments; a path that cannot be resolved counts as outside the
                                // folder.
                                source.canonicalPath.startsWith(config.shareCacheFolder().canonicalPath, false)
                            } catch (e: IOException) {
                                false
                            }
                            if (!insideShareDir) {
                                val target = config.shareCacheFolder()
                                if (!target.exists()) target.mkdirs()
                                // Only the file name is kept, so a later path with the same name
                                // replaces the earlier copy.
                                val destinationFile = File(target, source.name)
                                if (!source.exists()) throw FileCopyException(source, null, "The source file doesn't exist.")
                                if (destinationFile.exists() && !destinationFile.delete()) throw FileCopyException(source, destinationFile, "Tried to overwrite the destination, but failed to delete it.")
                                // A directory source is not copied; only an empty directory of the
                                // same name is created at the target.
                                if (!source.isDirectory) {
                                    destinationFile.parentFile?.mkdirs()
                                    FileInputStream(source).use { input ->
                                        FileOutputStream(destinationFile).use { output -> input.copyTo(output) }
                                    }
                                } else if (!destinationFile.mkdirs()) {
                                    throw DirectoryCreateException(source, destinationFile, "Failed to create target directory.")
                                }
                                // The Uri is built with the activity when one is set, otherwise
                                // with the context, and with the lazily read provider authority.
                                add(FileProvider.d(destinationFile, config.activity as Activity? ?: context, (config.providerAuthority as Lazy<*>).value as String))
                            } else {
                                CheckFailure.report(ErrorReporter.concat("Shared file can not be located in '", config.shareCacheFolder().canonicalPath, "'"))
                                // This return leaves invokeSuspend entirely, so one rejected path
                                // aborts the whole share with null.
                                return null
                            }
                        }
                    }
                } else {
                    null
                }
                val intent = Intent()
                // Without files the intent is a plain-text SEND, and a uri value takes precedence
                // over text.
                if (sharedUris == null) {
                    intent.setAction("android.intent.action.SEND")
                    intent.setType("text/plain")
                    intent.putExtra("android.intent.extra.TEXT", uriPath ?: text)
                    if (subject != null && !subject.isBlank()) {
                        intent.putExtra("android.intent.extra.SUBJECT", subject)
                    }
                    if (title != null && !title.isBlank()) {
                        intent.putExtra("android.intent.extra.TITLE", title)
                    }
                } else {
                    // A paths list that is present but empty produces no Uris and is reported as
                    // an error.
                    if (sharedUris.isEmpty()) {
                        CheckFailure.report("Error sharing files: No files found")
                        return null
                    }
                    if (sharedUris.size == 1) {
                        // A single file uses the first mime type, or the wildcard when no types
                        // are given.
                        val type = if (mimeTypes != null && mimeTypes.isNotEmpty()) mimeTypes.first() else "*/*"
                        intent.setAction("android.intent.action.SEND")
                        intent.setType(type)
                        intent.putExtra("android.intent.extra.STREAM", sharedUris.first())
                    } else {
                        intent.setAction("android.intent.action.SEND_MULTIPLE")
                        // Reduce differing types to "base/*", or "*/*" when the base types differ too
                        val type2 = if (mimeTypes != null && mimeTypes.isNotEmpty()) {
                            if (mimeTypes.size == 1) mimeTypes.first() else {
                                var reducedType = mimeTypes.first()
                                for (i in 1..mimeTypes.lastIndex) {
                                    if (reducedType != mimeTypes[i]) {
                                        if (FileHelper.mimeTypeBase(reducedType) != FileHelper.mimeTypeBase(mimeTypes[i])) {
                                            reducedType = "*/*"
                                            break
                                        }
                                        reducedType = FileHelper.mimeTypeBase(mimeTypes[i]) + "/*"
                                    }
                                }
                                reducedType
                            }
                        } else "*/*"
                        intent.setType(type2)
                        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", sharedUris)
                    }
                    if (text != null && !text.isBlank()) {
                        intent.putExtra("android.intent.extra.TEXT", text)
                    }
                    if (subject != null && !subject.isBlank()) {
                        intent.putExtra("android.intent.extra.SUBJECT", subject)
                    }
                    if (title != null && !title.isBlank()) {
                        intent.putExtra("android.intent.extra.TITLE", title)
                    }
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content Uris.
                    intent.addFlags(1)
                }

                // The IntentSender is notified through a broadcast to SharePlusPendingIntent when
                // a target is picked; the immutable flag is combined with FLAG_UPDATE_CURRENT.
                val createChooser = Intent.createChooser(intent, title, PendingIntent.getBroadcast(context, 0, Intent(context, SharePlusPendingIntent::class.java), ((config.immutableFlag as Lazy<*>).value as Number).toInt() or 0x8000000).intentSender)
                // Every package that can handle the chooser is granted read and write access (mode
                // 3) to each Uri, so whichever app is chosen can open them.
                if (sharedUris != null) {
                    (config.activity as Activity? ?: context).packageManager.queryIntentActivities(createChooser, 65536).forEach { info ->
                        val targetPackage = info.activityInfo.packageName
                        sharedUris.forEach { uri ->
                            (config.activity as Activity? ?: context).grantUriPermission(targetPackage, uri, 3)
                        }
                    }
                }
                createChooser
            }
        }
    }
}
