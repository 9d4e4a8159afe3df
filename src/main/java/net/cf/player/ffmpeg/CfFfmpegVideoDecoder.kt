/*
 * Runs an FFmpeg video decoder behind the media3 Decoder interface, with one background thread
 * doing all native decode work. The client dequeues an input buffer, fills it and queues it. The
 * thread sends queued packets with nSend, pulls frames with nReceive into pooled output buffers,
 * optionally copies them with nWriteFrame, and queues them for dequeueOutputBuffer. The buffer
 * queues, the error and the flags are shared under lock, and every change that can unblock the
 * thread calls notifyAll. A generation counter bumped by flush lets the thread discard work it
 * started before the flush.
 */
package net.cf.player.ffmpeg

import android.os.Process
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.Decoder
import androidx.media3.decoder.DecoderException
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.decoder.VideoDecoderOutputBuffer
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.common.util.Log
import java.nio.ByteBuffer

/**
 * Throws CfFfmpegException when the MIME type has no codec name, the library is missing or nInit
 * returns zero. On success the decode thread is already running, so release must be called to stop
 * it.
 */
class CfFfmpegVideoDecoder @Throws(CfFfmpegException::class) constructor(
    private var currentFormat: Format,
    threadCount: Int
) : Decoder<DecoderInputBuffer, VideoDecoderOutputBuffer, DecoderException> {
    /**
     * Native decoder handle from nInit; zero means none, and release resets it so nRelease runs at
     * most once.
     */
    private var context: Long = 0L
    /**
     * Read by the decode thread at every step and copied into each output buffer; a frame whose
     * mode is C.VIDEO_OUTPUT_MODE_NONE skips the nWriteFrame copy.
     */
    @Volatile var outputMode: Int = C.VIDEO_OUTPUT_MODE_NONE
    /**
     * Passed to nSend for inputs at or after the output start time; earlier inputs use
     * SKIP_NON_REFERENCE instead.
     */
    @Volatile var skipFlags: Int = SKIP_NONE
    /**
     * First error recorded by the thread. While it is set, client calls throw it and the thread
     * waits, until flush clears it.
     */
    private var exception: DecoderException? = null
    private var outputStartTimeUs: Long = C.TIME_UNSET
    private val lock: Object = Object()
    /**
     * Inputs cycle from availableInputs to dequeuedInput to queuedInputs and back through
     * recycleInput; outputs cycle from availableOutputs to queuedOutputs to the client and back
     * through releaseOutput.
     */
    private val availableInputs: ArrayDeque<DecoderInputBuffer> = ArrayDeque<DecoderInputBuffer>()
    private val queuedInputs: ArrayDeque<DecoderInputBuffer> = ArrayDeque<DecoderInputBuffer>()
    private val availableOutputs: ArrayDeque<VideoDecoderOutputBuffer> = ArrayDeque<VideoDecoderOutputBuffer>()
    private val queuedOutputs: ArrayDeque<VideoDecoderOutputBuffer> = ArrayDeque<VideoDecoderOutputBuffer>()
    private val thread: Thread
    private val codecName: String
    private var dequeuedInput: DecoderInputBuffer? = null
    /**
     * Head input the thread is using outside the lock; flush leaves it alone so the thread can
     * recycle it itself.
     */
    private var busyInput: DecoderInputBuffer? = null
    /**
     * Frames dropped since the last queued one, reported on that frame's skippedOutputBufferCount.
     */
    private var skippedSinceLast: Int = 0
    /**
     * True when the native decoder may hold frames to receive; set after a packet is sent, cleared
     * when receive finds nothing or reaches end of stream.
     */
    private var drainable: Boolean = false
    /**
     * Bumped by flush; the thread captures it at each step and drops any result whose captured
     * value no longer matches.
     */
    private var generation: Int = 0
    /**
     * Set by flush so the thread calls nFlush outside the lock before any further decoding.
     */
    private var nativeFlushPending: Boolean = false
    private var released: Boolean = false
    /**
     * Statistics counters, changed only on the decode thread and reset by logStats.
     */
    private var statsSince: Long = 0L
    private var statsFrames: Int = 0
    private var statsSent: Int = 0
    private var statsShown: Int = 0
    private var statsFull: Int = 0
    private var statsWriteNs: Long = 0L

    init {
        this.codecName = codecOf(this.currentFormat.sampleMimeType)
            ?: throw CfFfmpegException("Unsupported video type " + this.currentFormat.sampleMimeType)
        if (!FfmpegLibrary.isAvailable()) {
            throw CfFfmpegException("FFmpeg library is not available")
        }
        // Initialization chunks are joined in order into one array, e.g. chunks of 20 and 8 bytes
        // give 28 bytes with the second at offset 20; with no chunks, null is passed to nInit.
        val csdData = if (this.currentFormat.initializationData.isNotEmpty()) this.currentFormat.initializationData else null
        var csd: ByteArray? = null
        if (csdData != null) {
            var length = 0
            for (chunk in csdData) {
                length += chunk.size
            }
            csd = ByteArray(length)
            var pos = 0
            for (csdChunk in csdData) {
                csdChunk.copyInto(csd, pos)
                pos += csdChunk.size
            }
        }
        context = this.nInit(this.codecName, csd, threadCount, this.currentFormat.width, this.currentFormat.height)
        if (context == 0L) {
            throw CfFfmpegException("FFmpeg " + this.codecName + " could not be opened")
        }
        // Each of the INPUT_BUFFERS direct input buffers is sized up front, with FFmpeg's padding
        // added, so packets up to this size fit without reallocating.
        val inputSize = if (this.currentFormat.maxInputSize == Format.NO_VALUE) DEFAULT_INPUT_SIZE else this.currentFormat.maxInputSize
        var i = 0
        while (i < INPUT_BUFFERS) {
            availableInputs.addLast(DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT, FfmpegLibrary.getInputBufferPaddingSize()).also { it.ensureSpaceForWrite(inputSize) })
            i++
        }
        val outputs = outputBufferCount(this.currentFormat)
        var j = 0
        while (j < outputs) {
            // Each output buffer's owner is releaseOutput, so calling release on it anywhere
            // returns it to the free pool and wakes the thread.
            availableOutputs.addLast(VideoDecoderOutputBuffer { releaseOutput(it) })
            j++
        }
        // Started last, after the pools are filled, because step reads them at once.
        thread = Thread({ run() }, TAG)
        thread.start()
    }

    /**
     * Runs on the decode thread after nReceive fills frame. Frames from an older generation are
     * dropped silently; frames before the output start time are dropped and counted in
     * skippedSinceLast. The frame is then copied with nWriteFrame unless its mode is none and
     * queued, rechecking the generation because flush may have run during the copy.
     */
    private fun handleFrame(generation: Int, frame: VideoDecoderOutputBuffer) {
        statsFrames++
        val drop = synchronized(lock) {
            if (generation != this.generation) {
                true
            } else {
                outputStartTimeUs != C.TIME_UNSET && frame.timeUs < outputStartTimeUs
            }.also {
                if (it && generation == this.generation) skippedSinceLast++
            }
        }
        if (drop) {
            frame.release()
            return
        }
        if (frame.mode != C.VIDEO_OUTPUT_MODE_NONE) {
            val start = System.nanoTime()
            val code = nWriteFrame(context, frame)
            statsWriteNs += System.nanoTime() - start
            // Code 0 counts as shown; -2 releases the frame and records an error; any other code
            // drops only this frame.
            when (code) {
                0 -> statsShown++
                -2 -> {
                    frame.release()
                    fail(generation, "FFmpeg " + codecName + " frame copy failed")
                    return
                }
                else -> {
                    frame.release()
                    return
                }
            }
        }
        // Stamped with the latest format seen on any input, not necessarily the packet that
        // produced this frame.
        frame.format = currentFormat
        synchronized(lock) {
            if (generation != this.generation) {
                frame.release()
                return
            }
            frame.skippedOutputBufferCount = skippedSinceLast
            skippedSinceLast = 0
            queuedOutputs.addLast(frame)
        }
        logStats()
    }

    /**
     * Owner callback of every output buffer; it may run on any thread, so the buffer is cleared
     * and returned under the lock.
     */
    private fun releaseOutput(buffer: VideoDecoderOutputBuffer) {
        synchronized(lock) {
            buffer.clear()
            availableOutputs.addLast(buffer)
            lock.notifyAll()
        }
    }

    /**
     * Loops step until it returns false after release. An exception or OutOfMemoryError ends the
     * loop and is stored so the client's next call throws it.
     */
    private fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
        try {
            while (step()) {
            }
        } catch (error: Exception) {
            synchronized(lock) {
                exception = DecoderException("Unexpected FFmpeg decode error", error)
            }
        } catch (error: OutOfMemoryError) {
            synchronized(lock) {
                exception = DecoderException("Out of memory in FFmpeg decoder", error)
            }
        }
    }

    /**
     * Does one unit of work per call. Under the lock it waits until released, a flush is pending,
     * or there is no error, a free output buffer and either queued input or pending frames; it
     * then snapshots the generation, takes an output buffer and peeks at the head input. Native
     * calls run outside the lock, and results are checked against the snapshot before touching
     * shared state.
     */
    @Throws(InterruptedException::class)
    private fun step(): Boolean {
        val gen: Int
        val input: DecoderInputBuffer?
        val output: VideoDecoderOutputBuffer?
        val flags: Int
        val justFlushed: Boolean
        synchronized(lock) {
            while (
                !released &&
                !nativeFlushPending &&
                (exception != null ||
                    availableOutputs.isEmpty() ||
                    (queuedInputs.isEmpty() && !drainable))
            ) {
                lock.wait()
            }
            if (released) return false
            // Flush step: gen and flags are placeholders and only nFlush runs.
            if (nativeFlushPending) {
                nativeFlushPending = false
                gen = 0
                flags = 0
                output = null
                input = null
                justFlushed = true
            } else {
                gen = generation
                output = availableOutputs.removeFirst()
                input = queuedInputs.firstOrNull()
                busyInput = input
                flags =
                    if (input != null && outputStartTimeUs != C.TIME_UNSET && input.timeUs < outputStartTimeUs) {
                        SKIP_NON_REFERENCE
                    } else {
                        skipFlags
                    }
                justFlushed = false
            }
        }
        if (justFlushed) {
            nFlush(context)
            return true
        }
        val buffer = checkNotNull(output)
        buffer.timeUs = 0L
        buffer.mode = outputMode
        val result: Int =
            if (drainable || input == null) {
                nReceive(context, buffer)
            } else {
                AGAIN
            }
        when (result) {
            FAILED -> {
                buffer.release()
                finishBusy(gen, input)
                fail(gen, "FFmpeg " + codecName + " decode failed")
                return true
            }

            INVALID -> {
                buffer.release()
                finishBusy(gen, input)
                return true
            }

            OK -> {
                finishBusy(gen, input)
                handleFrame(gen, buffer)
                return true
            }

            // End of stream reaches the client as an empty flagged buffer, and drainable is
            // cleared until new input is sent.
            END -> {
                buffer.clear()
                buffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM)
                synchronized(lock) {
                    if (gen == generation) {
                        drainable = false
                        queuedOutputs.addLast(buffer)
                    } else {
                        buffer.release()
                    }
                }
                finishBusy(gen, input)
                return true
            }
        }
        // No frame to return: feed more compressed data.
        buffer.release()
        // Receive had nothing and no input is queued, so clearing drainable lets the thread sleep
        // until queueInputBuffer wakes it.
        if (input == null) {
            synchronized(lock) {
                if (gen == generation) drainable = false
            }
            return true
        }
        var fed = OK
        if (input.isEndOfStream) {
            fed = nSendEof(context)
        } else {
            val data = input.data
            if (data != null && data.limit() != 0) {
                // A format on the input replaces currentFormat, which later frames are stamped
                // with.
                input.format?.let { currentFormat = it }
                fed = nSend(context, data, data.limit(), input.timeUs, flags)
            }
        }
        synchronized(lock) {
            busyInput = null
            if (gen != generation) {
                recycleInput(input)
            } else {
                // OK or INVALID consume the head input, checked by identity before removal. AGAIN
                // keeps it queued and sets drainable, so the next step receives frames before
                // retrying the same packet.
                when (fed) {
                    INVALID, OK -> {
                        statsSent++
                        if (queuedInputs.firstOrNull() === input) {
                            queuedInputs.removeFirst()
                            recycleInput(input)
                        }
                        drainable = true
                    }

                    AGAIN -> {
                        statsFull++
                        drainable = true
                    }
                }
            }
        }
        // FAILED leaves the input queued and records the error, so the thread waits until flush.
        if (fed == FAILED) {
            fail(gen, "FFmpeg " + codecName + " rejected a packet")
        }
        return true
    }

    /**
     * Clears busyInput after a receive; if a flush happened meanwhile it skipped this input, so it
     * is recycled here.
     */
    private fun finishBusy(generation: Int, input: DecoderInputBuffer?) {
        synchronized(lock) {
            busyInput = null
            if (input != null && generation != this.generation) {
                recycleInput(input)
            }
        }
    }

    /**
     * Records the error only if no flush happened since the work began, so failures from before a
     * flush are ignored.
     */
    private fun fail(generation: Int, cause: String) {
        synchronized(lock) {
            if (generation == this.generation) {
                exception = CfFfmpegException(cause)
            }
        }
    }

    /**
     * Its callers hold the lock.
     */
    private fun throwIfFailed() {
        exception?.let { throw it }
    }

    /**
     * Only one input may be out with the client at a time; returns null when every input is queued
     * or busy.
     */
    override fun dequeueInputBuffer(): DecoderInputBuffer? {
        synchronized(lock) {
            throwIfFailed()
            check(dequeuedInput == null)
            return availableInputs.removeFirstOrNull().also { dequeuedInput = it }
        }
    }

    override fun dequeueOutputBuffer(): VideoDecoderOutputBuffer? {
        synchronized(lock) {
            throwIfFailed()
            return queuedOutputs.removeFirstOrNull()
        }
    }

    /**
     * Must be the buffer last returned by dequeueInputBuffer; wakes the thread to send it.
     */
    override fun queueInputBuffer(inputBuffer: DecoderInputBuffer) {
        synchronized(lock) {
            throwIfFailed()
            check(inputBuffer === dequeuedInput)
            queuedInputs.addLast(inputBuffer)
            dequeuedInput = null
            lock.notifyAll()
        }
    }

    /**
     * Starts a new generation: recycles client-held and queued inputs except busyInput, which the
     * thread still uses, returns queued frames to the pool, clears the error and asks the thread
     * to run nFlush.
     */
    override fun flush() {
        synchronized(lock) {
            generation++
            nativeFlushPending = true
            drainable = false
            skippedSinceLast = 0

            dequeuedInput?.let { recycleInput(it) }
            dequeuedInput = null
            for (queued in queuedInputs) {
                if (queued !== busyInput) {
                    recycleInput(queued)
                }
            }
            queuedInputs.clear()
            while (!queuedOutputs.isEmpty()) {
                queuedOutputs.removeFirst().release()
            }
            exception = null
            lock.notifyAll()
        }
    }

    private fun recycleInput(input: DecoderInputBuffer) {
        input.clear()
        availableInputs.addLast(input)
    }

    /**
     * Wakes and joins the thread before freeing the native context, so no native call is running;
     * an interrupt during join is restored rather than thrown.
     */
    override fun release() {
        synchronized(lock) {
            released = true
            lock.notifyAll()
        }
        try {
            thread.join()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        if (context != 0L) {
            nRelease(context)
        }
        context = 0
    }

    /**
     * Frames with timeUs below this are dropped and their packets sent with SKIP_NON_REFERENCE;
     * C.TIME_UNSET turns both off.
     */
    override fun setOutputStartTimeUs(outputStartTimeUs: Long) {
        synchronized(lock) {
            this.outputStartTimeUs = outputStartTimeUs
        }
    }

    override fun getName(): String {
        return "ffmpeg-$codecName"
    }

    /**
     * The first call only starts the window. Rates are counts over elapsed seconds, e.g. 150
     * frames in 5.0 s gives 30.0/s; copy time is the mean nWriteFrame time per shown frame.
     */
    private fun logStats() {
        val now = System.nanoTime()
        if (statsSince == 0L) statsSince = now
        val elapsed = now - statsSince
        // Report at most once every five seconds.
        if (elapsed < 5_000_000_000L) return
        val seconds = elapsed / 1e9
        Log.i(
            TAG,
            String.format(
                codecName + ": in %.1f/s, decoded %.1f/s, shown %.1f/s, full %d, copy %.1f ms, skip flags %d",
                statsSent / seconds,
                statsFrames / seconds,
                statsShown / seconds,
                statsFull,
                if (statsShown > 0) statsWriteNs / 1e6 / statsShown else 0.0,
                skipFlags
            )
        )
        statsSince = now
        statsSent = 0
        statsFrames = 0
        statsShown = 0
        statsFull = 0
        statsWriteNs = 0L
    }

    /**
     * All take the handle from nInit; step compares the Int results of nSend, nSendEof and
     * nReceive against the status codes below.
     */
    private external fun nInit(name: String, extraData: ByteArray?, threads: Int, width: Int, height: Int): Long
    private external fun nFlush(context: Long)
    private external fun nSend(context: Long, data: ByteBuffer?, length: Int, timeUs: Long, skip: Int): Int
    private external fun nSendEof(context: Long): Int
    private external fun nReceive(context: Long, frame: VideoDecoderOutputBuffer): Int
    private external fun nWriteFrame(context: Long, frame: VideoDecoderOutputBuffer): Int
    private external fun nRelease(context: Long)

    companion object {
        private const val TAG = "CfFfmpegVideo"
        private const val INPUT_BUFFERS = 8
        private const val MIN_OUTPUT_BUFFERS = 4
        private const val UNKNOWN_SIZE_OUTPUT_BUFFERS = 6
        private const val MAX_OUTPUT_BUFFERS = 10
        private const val OUTPUT_BUDGET_BYTES = 64L shl 20
        private const val DEFAULT_INPUT_SIZE = 1 shl 20
        // Public values for skipFlags; SKIP_NON_REFERENCE is also applied to packets before the
        // output start time.
        const val SKIP_NONE = 0
        const val SKIP_LOOP_FILTER = 1
        const val SKIP_LOOP_FILTER_B = 2
        const val SKIP_NON_REFERENCE = 4
        // Status codes handled in step; a receive result matching none of them falls through to
        // sending, like AGAIN.
        private const val INVALID = -1
        private const val OK = 0
        private const val AGAIN = 1
        private const val END = 2
        private const val FAILED = -2

        // Per-codec-name cache of the native probe, guarded by the synchronized hasDecoder.
        private val known: HashMap<String, Boolean> = HashMap<String, Boolean>()

        // False for a null or unmapped MIME type, when the library is unavailable, or when the
        // probe finds no such decoder.
        fun supports(mime: String?): Boolean {
            val name = codecOf(mime) ?: return false
            return FfmpegLibrary.isAvailable() && hasDecoder(name)
        }

        @Synchronized
        private fun hasDecoder(name: String): Boolean {
            var has = known[name]
            if (has == null) {
                has = CfFfmpegProbe.nHasDecoder(name)
                known[name] = has
            }
            return has
        }

        // Maps a media3 MIME type to the FFmpeg decoder name passed to nInit; null means
        // unsupported.
        fun codecOf(mime: String?): String? {
            return when (mime) {
                MimeTypes.VIDEO_H264 -> "h264"
                MimeTypes.VIDEO_H265 -> "hevc"
                MimeTypes.VIDEO_VP9 -> "vp9"
                MimeTypes.VIDEO_MPEG2 -> "mpeg2video"
                MimeTypes.VIDEO_MP4V -> "mpeg4"
                else -> null
            }
        }

        // Fits as many frames as the 64 MiB budget allows at 3 bytes per pixel, clamped to 4..10.
        // For 1920x1080, 6,220,800 bytes per frame gives 10; for 3840x2160 it gives 2, raised to
        // 4; unknown size gets 6.
        private fun outputBufferCount(format: Format): Int {
            if (format.width <= 0 || format.height <= 0) {
                return UNKNOWN_SIZE_OUTPUT_BUFFERS
            }
            val bytesPerFrame = 3L * format.width * format.height
            val budgeted = (OUTPUT_BUDGET_BYTES / bytesPerFrame).toInt()
            return budgeted.coerceIn(MIN_OUTPUT_BUFFERS, MAX_OUTPUT_BUFFERS)
        }
    }
}
