/*
 * Routes callbacks from many single-method interfaces through one class: the constructor's integer
 * tag picks the branch in methods that several interfaces share, and each branch casts target to
 * the type it needs. A tag that does not match its target's type fails with a ClassCastException
 * only when the callback fires. Methods used by a single interface ignore the tag. The longest
 * path is analyzeImage with tag 4, which throttles camera frames, turns each one into an
 * InputImage and passes it to the ML Kit barcode scanner. That path registers a tag-3
 * CallbackAdapter on the scanner task, so a() later passes the task result to an a8.n_2.
 */
package app.barcode2

import android.graphics.Bitmap
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.View
import androidx.media3.decoder.DecoderOutputBuffer
import androidx.media3.decoder.VideoDecoderOutputBuffer
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage
import d0.a2_2
import d0.m1_2
import d0.r1_2
import d0.u1
import d0.z0_2
import e2.j1_2
import e2.n0_2
import e2.t1_2
import app.camera.l1_2
import app.camera.w1_2
import io.flutter.view.TextureRegistry
import j0.f1_2
import j0.g1_2
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.q_2
import net.cf.player.CacheChunkStore
import net.cf.player.ffmpeg.CfFfmpegVideoDecoder
import w6.tb
import w6.uc
import y9.q1_2

/**
 * One callback type shared by many call sites: [tag] selects the behaviour,
 * [target] holds the object the callback works on.
 */
public final class CallbackAdapter(
    @JvmField public val tag: Int,
    @JvmField public final val target: Any?
) : c1.j_2, m1_2, b7.f_2, b7.e, b7.d_2, ZoomSuggestionOptions.ZoomCallback, a9.b_2,
    androidx.media3.exoplayer.trackselection.q_2, f1_2, l1_2, h2.w_2, g2.k_2, ja.o_2, g2.s_2, k2.j_2 {
    /**
     * Ignores scanner and builds a tag-2 adapter whose target is the surface producer that e()
     * expects.
     */
    constructor(scanner: a8.u_2?, producer: TextureRegistry.SurfaceProducer?) : this(2, producer)

    /**
     * Tag 3 passes the result to an a8.n_2, the listener analyzeImage builds for each frame; every
     * other tag casts target to an a8.l_2.
     */
    override fun a(result: Any?) {
        when (this.tag) {
            3 -> {
                val callback: a8.n_2 = this.target as a8.n_2
                callback.invoke(result)
            }
            else -> {
                val callback: a8.l_2 = this.target as a8.l_2
                callback.invoke(result)
            }
        }
    }

    /**
     * Tag 19 turns an entry into an encoded sample and always stores it in output.c, but passes it
     * to output.f only past the threshold: with threshold 5000 and entry.d 4000 the sample is
     * stored but not forwarded. Other tags add the raw entry to a list builder.
     */
    override fun accept(value: Any?) {
        when (this.tag) {
            19 -> {
                val output: j4.h = this.target as j4.h
                val entry: j4.a_2 = value as j4.a_2
                val startTime: Long = entry.b
                val items: f7.m0_2 = entry.a
                val encoded: ByteArray = h3.m_2.p(entry.c, items)
                val sample: j4.g_2 = j4.g_2(startTime, encoded)
                output.c.add(sample)
                val threshold: Long = output.j
                // An unset threshold (C.TIME_UNSET) forwards every sample.
                if (threshold == -9223372036854775807L || entry.d >= threshold) {
                    output.f(sample)
                }
                return
            }
            else -> {
                val builder: f7.j0_2 = this.target as f7.j0_2
                builder.c(value as j4.a_2)
                return
            }
        }
    }

    /**
     * Passes the time and data to m3.b_2.f together with the target's listener set L.
     */
    override fun b(time: Long, data: g2.b0_2?) {
        val listeners: g4.l_2 = this.target as g4.l_2
        m3.b_2.f(time, data, listeners.L)
    }

    /**
     * Returns true when child is an instance of any listed class; an empty array or a null child
     * gives false, because isInstance(null) is false.
     */
    override fun c(child: View?): Boolean {
        val arr: Array<Class<*>> = this.target as Array<Class<*>>
        for (element in arr) {
            if (element.isInstance(child)) {
                return true
            }
        }
        return false
    }

    /**
     * Ignores the call argument and returns the same target object every time.
     */
    override fun create(call: ja.d_2?): ja.p_2 {
        return this.target as ja.p_2
    }

    /**
     * Builds one entry per track group, from 0 up to format.a, and pairs each group with
     * enabledTracks at the same index, so enabledTracks needs at least format.a elements. With
     * format.a = 2 the list holds entries for groups 0 and 1.
     */
    override fun d(rendererIndex: Int, format: j1_2, enabledTracks: IntArray): w1_2 {
        val selectionFactory: androidx.media3.exoplayer.trackselection.k_2 =
            this.target as androidx.media3.exoplayer.trackselection.k_2
        val builder: f7.j0_2 = f7.m0_2.j()
        var trackGroup: Int = 0
        while (trackGroup < format.a) {
            builder.c(
                androidx.media3.exoplayer.trackselection.h(
                    rendererIndex, format, trackGroup, selectionFactory, enabledTracks[trackGroup]
                )
            )
            trackGroup = trackGroup + 1
        }
        return builder.f()
    }

    /**
     * Sets the producer's callback before resizing the producer to the requested size, then gives
     * the producer's surface to the request. The request's result is handled on the thread that
     * reports it.
     */
    override fun e(surface: a2_2) {
        val surfaceProducer: TextureRegistry.SurfaceProducer = this.target as TextureRegistry.SurfaceProducer
        surfaceProducer.setCallback(a0.y_2(6, surface))
        val surfaceSize: Size = surface.b
        surfaceProducer.setSize(surfaceSize.width, surfaceSize.height)
        val instance: Surface = surfaceProducer.getSurface()
        surface.a(instance, Executor { it.run() }, a8.m_2(0, instance))
    }

    /**
     * Increments reader.Z while holding reader.X, then passes the image reader to reader.e outside
     * that lock.
     */
    override fun f(imageReader: g1_2?) {
        val reader: d0.j1_2 = this.target as d0.j1_2
        synchronized(reader.X) {
            reader.Z++
        }
        reader.e(imageReader)
    }

    /**
     * Forwards the three progress values to CacheChunkStore.onProgress for the target store.
     */
    override fun g(first: Long, second: Long, third: Long) {
        CacheChunkStore.onProgress(this.target as CacheChunkStore, first, second, third)
    }

    /**
     * Tag 4 scans the frame; every other tag passes the frame to the CallbackAdapter held in
     * target.
     */
    fun analyzeImage(image: u1) {
        when (this.tag) {
            4 -> {
                val imageInfo: z0_2 = image.f0
                val reader: a8.u_2 = this.target as a8.u_2
                val mediaImage: Image? = image.Y.u()
                // A frame without a media image is closed at once and never scanned.
                if (mediaImage == null) {
                    image.close()
                } else {
                    val speed: b8.c_2 = reader.s
                    val errorCallback: a8.x_2 = reader.d
                    val normal: b8.c_2 = b8.c_2.NORMAL
                    // In NORMAL mode only one frame is analysed until the timeout resets the flag.
                    if (speed == normal && reader.n) {
                        image.close()
                    } else {
                        // Only NORMAL mode sets the flag and posts the reset to the main looper
                        // after reader.t milliseconds; other speeds scan every frame.
                        if (speed == normal) {
                            reader.n = true
                            Handler(Looper.getMainLooper()).postDelayed(a8.f_2(1, reader), reader.t)
                        }
                        // The same bitmap holder and closed flag go to every cleanup call and
                        // listener below, so they all act on one shared state for this frame.
                        val bitmapRef: q_2 = q_2()
                        val closed: AtomicBoolean = AtomicBoolean(false)
                        val inputImage: InputImage
                        try {
                            // When reader.r is set, the frame becomes a bitmap, w6.j0_2.a derives
                            // a second bitmap, and the first is recycled even if that step throws.
                            // Otherwise reader.g builds the InputImage from the media image. In
                            // both cases imageInfo.d() is passed as the rotation in degrees.
                            if (reader.r) {
                                val bitmap: Bitmap = uc.a(image)
                                try {
                                    bitmapRef.X = w6.j0_2.a(bitmap)
                                } finally {
                                    bitmap.recycle()
                                }
                                inputImage = InputImage.fromBitmap(bitmapRef.X as Bitmap, imageInfo.d())
                            } else {
                                inputImage = reader.g.invoke(mediaImage, imageInfo.d()) as InputImage
                            }
                        } catch (e: Exception) {
                            a8.u_2.a(closed, bitmapRef, image)
                            val message: String? = e.localizedMessage
                            errorCallback.invoke(if (message != null) message else e.toString())
                            return
                        }
                        val scanner: BarcodeScanner? = reader.l
                        // With no scanner, the frame is only cleaned up.
                        if (scanner == null) {
                            a8.u_2.a(closed, bitmapRef, image)
                        } else {
                            try {
                                // Three listeners go on the scanner task on the same executor: the
                                // tag-3 adapter that hands the result to a8.n_2, then a8.o_2 and
                                // a8.p_2.
                                val task = scanner.process(inputImage)
                                val listListener: a8.n_2 = a8.n_2(reader, image, inputImage, closed, bitmapRef)
                                val consumer: CallbackAdapter = CallbackAdapter(3, listListener)
                                val taskImpl: b7.n_2 = task as b7.n_2
                                val executor: n0.f_2 = b7.k_2.a
                                taskImpl.d(executor, consumer)
                                taskImpl.c(executor, a8.o_2(reader, closed, bitmapRef, image))
                                taskImpl.a(executor, a8.p_2(closed, bitmapRef, image, 0))
                            } catch (e: Exception) {
                                a8.u_2.a(closed, bitmapRef, image)
                                val message: String? = e.localizedMessage
                                errorCallback.invoke(if (message != null) message else e.toString())
                            }
                        }
                    }
                }
                return
            }
            else -> {
                val inner: CallbackAdapter = this.target as CallbackAdapter
                inner.analyzeImage(image)
                return
            }
        }
    }

    /**
     * Tag 21 calls e() on the buffer and appends it to decoder.b; other tags give the buffer back
     * through CfFfmpegVideoDecoder.releaseOutputBuffer.
     */
    fun releaseOutputBuffer(buffer: DecoderOutputBuffer) {
        when (this.tag) {
            21 -> {
                val decoder: k4.i_2 = this.target as k4.i_2
                val outputBuffer: j4.j_2 = buffer as k4.h
                outputBuffer.e()
                decoder.b.add(outputBuffer)
                return
            }
            else -> {
                CfFfmpegVideoDecoder.releaseOutputBuffer(
                    this.target as CfFfmpegVideoDecoder,
                    buffer as VideoDecoderOutputBuffer
                )
                return
            }
        }
    }

    /**
     * Each tag sends one event to the listener passed in: 23 cues, 24 the player's metadata at
     * a.R, 25 metadata, and any other tag the video size.
     */
    override fun invoke(next: Any?) {
        when (this.tag) {
            23 -> {
                val cues: f2.c_2 = this.target as f2.c_2
                val listener: e2.x0_2 = next as e2.x0_2
                listener.onCues(cues)
            }
            24 -> {
                val player: n2.a0_2 = this.target as n2.a0_2
                val listener: e2.x0_2 = next as e2.x0_2
                listener.onMediaMetadataChanged(player.a.R)
            }
            25 -> {
                val metadata: n0_2 = this.target as n0_2
                val listener: e2.x0_2 = next as e2.x0_2
                listener.onMetadata(metadata)
            }
            else -> {
                val videoSize: t1_2 = this.target as t1_2
                val listener: e2.x0_2 = next as e2.x0_2
                listener.onVideoSizeChanged(videoSize)
            }
        }
    }

    /**
     * Tag 0 sets completion on the job, tag 11 shuts down the manager, and every other tag stores
     * completion in repository.e under the repository lock. Each branch returns a label string.
     */
    override fun j(completion: c1.i_2?): Any {
        when (this.tag) {
            0 -> {
                val job: q1_2 = this.target as q1_2
                job.r(a0.e0_2(6, completion))
                return "Job.asListenableFuture"
            }
            11 -> {
                val manager: d0.y_2 = this.target as d0.y_2
                // The observer is disabled, cleared and reset to -1 only when manager.o.a()
                // returns true, so getValue is not called otherwise.
                manager.n.f()
                if (manager.o.a()) {
                    val observer: r1_2 = manager.o.getValue() as r1_2
                    synchronized(observer.a) {
                        observer.b.disable()
                        observer.c.clear()
                        observer.d = -1
                    }
                }
                val repository: j0.n0_2 = manager.a
                // With no cameras, the pending future is returned, or o0.h.Z when none exists.
                // Otherwise a future is created once, through a tag-18 adapter whose j() takes the
                // else branch above and stores its completion. All cameras then move into
                // repository.c, each one is released, and the map is cleared.
                val future: k7.a0_2 = synchronized(repository.a) {
                    val empty: Boolean = repository.b.isEmpty()
                    var pending: k7.a0_2? = repository.d
                    if (empty) {
                        if (pending == null) {
                            pending = o0.h.Z
                        }
                    } else {
                        if (pending == null) {
                            pending = w6.g0_2.a(CallbackAdapter(18, repository))
                            repository.d = pending
                        }
                        repository.c.addAll(repository.b.values)
                        for (cameraInternal in repository.b.values as Collection<j0.f0_2>) {
                            cameraInternal.release().a(g3.r0(5, repository, cameraInternal), tb.a())
                        }
                        repository.b.clear()
                    }
                    // Both branches leave pending non-null.
                    pending!!
                }
                // When the future completes, a3.q_2 runs on manager.d with the original
                // completion.
                future.a(a3.q_2(17, manager, completion), manager.d)
                return "CameraX shutdownInternal"
            }
            else -> {
                val repository: j0.n0_2 = this.target as j0.n0_2
                synchronized(repository.a) {
                    repository.e = completion
                }
                return "CameraRepository-deinit"
            }
        }
    }

    /**
     * Casts values to a list and hands it to f7.t_2.w with a function built from owner.g0 and key.
     */
    override fun k(key: Any?, values: Any?): Any? {
        val owner: f7.q1_2 = this.target as f7.q1_2
        val list: List<*> = values as List<*>
        val inner: f7.j1_2 = owner.g0
        return f7.t_2.w(x4.g0_2(14, inner, key), list)
    }

    /**
     * Closes the scanner whatever the task's outcome.
     */
    override fun onComplete(task: b7.i_2) {
        val scanner: BarcodeScanner = this.target as BarcodeScanner
        scanner.close()
    }

    /**
     * Passes the localized message, or toString when there is none, to the callback.
     */
    override fun onFailure(e: Exception) {
        val callback: n9.l_2 = this.target as n9.l_2
        val message: String? = e.localizedMessage
        val param: String = if (message != null) message else e.toString()
        callback.invoke(param)
    }

    /**
     * Returns false only when scanner.i is null. A camera without a control still returns true,
     * even though no zoom is applied; a ratio of 2.5f reaches g as 2.5f.
     */
    override fun setZoom(zoomRatio: Float): Boolean {
        val plugin: a8.a0_2 = this.target as a8.a0_2
        try {
            val scanner: a8.u_2 = plugin.l0
            val ratio: Double = zoomRatio.toDouble()
            val camera: z0.b_2 = scanner.i ?: throw a8.h0_2()
            val cameraControl: j0.c0_2? = camera.q()
            if (cameraControl != null) {
                (cameraControl as j0.b_2).g(ratio.toFloat())
            }
            return true
        } catch (h0: a8.h0_2) {
            return false
        }
    }
}
