package net.cf.player

import app.barcode.b0_2
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.SparseBooleanArray
import android.util.TypedValue
import android.view.Surface
import e2.c0_2
import e2.d0_2
import e2.e0_2
import e2.i0_2
import e2.k0_2
import e2.k1_2
import e2.l0_2
import e2.p1_2
import e2.q1_2
import e2.r_2
import e2.s0_2
import e2.t1_2
import e2.v0_2
import e2.x0_2
import e2.y0_2
import e2.y_2
import e2.z_2
import app.camera.m0_2
import app.camera.w1_2
import g2.n0_2
import g3.p0_2
import io.flutter.view.TextureRegistry
import j2.a0_2
import j2.h0_2
import j2.j_2
import j2.n_2
import j3.g_2
import ja.x_2
import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min
import n2.f0_2
import n2.v1_2
import net.cf.player.ffmpeg.CfDecoderPolicy
import net.cf.player.ffmpeg.CfFfmpegVideoDecoder
import app.media.l1_2
import app.media.s1_2
import w6.w0_2

/** One player bound to a Flutter texture and a media session; state goes out through [emit]. */
class CfPlayer(
    private val context: Context,
    private val producer: TextureRegistry.SurfaceProducer,
    private val emit: (PlayerStateMessage) -> Unit,
) {
    val id: Long = producer.id()

    @Volatile
    private var artwork: Uri? = null
    private var attachedSurface: Surface? = null
    private var audioDecoder: String? = null
    private var background = false
    private var causeClass: String? = null
    private var causeMessage: String? = null
    private var cueText: String? = null
    private var decoderRetryPending = false
    private var droppedFrames = 0L

    @Volatile
    private var host: String? = null

    private var lastError: s0_2? = null
    private var namesRequested = false
    var onFrameRate: ((Float) -> Unit)? = null

    // Bumped on every open(); async name lookups from a stale source are discarded.
    private var openGeneration = 0
    private var quietUntil = 0L
    private var rebufferCount = 0
    private var rebufferMs = 0L
    private var separateAudio = false
    private var shownHeight = 0
    private var shownWidth = 0
    private var surfaceSwappedAt = 0L
    private var tracksVersion = 0L
    private var videoDecoder: String? = null
    private var videoDecoderSwitched = false

    private val networkBytes = AtomicLong(0L)
    private val connectStats = CfConnectStats()
    private val bandwidthMeter: g_2 = g_2.b(context)
    private val loadControl: n2.g_2 = CfLoadControl.create(context)
    private val decoderSelector = CfDecoderSelector()
    private val decoderPolicy =
        CfDecoderPolicy(context, decoderSelector)
    private val channels = CfChannelProcessor()
    private val dataSources: j2.g_2 =
        j2.o_2(
            context,
            j2.o_2(
                x_2(
                    CfHttp.playerClient
                        .a()
                        .apply {
                            e = connectStats.factory()
                        },
                ),
            ).apply {
                d = CfHttp.playerUserAgent(context)
            },
        ).apply {
            d = object : h0_2 {
                override fun onTransferStart(source: j2.h, dataSpec: n_2, isNetwork: Boolean) {
                    if (isNetwork && host == null) {
                        host = dataSpec.a.host?.lowercase(Locale.ROOT)
                    }
                }

                override fun onBytesTransferred(source: j2.h, dataSpec: n_2, isNetwork: Boolean, bytes: Int) {
                    if (isNetwork && networkBytes.getAndAdd(bytes.toLong()) == 0L) mark("first_bytes")
                }

                override fun onTransferInitializing(source: j2.h, dataSpec: n_2, isNetwork: Boolean) {}
                override fun onTransferEnd(source: j2.h, dataSpec: n_2, isNetwork: Boolean) {}
            }
        }
    private val mediaSources =
        g3.s_2(dataSources)
            .apply { g(CfLoadErrorPolicy()) }
    private val exo: n2.m_2 = run {
        val renderersFactory =
            CfRenderersFactory(context, channels, decoderPolicy) { decoderName: String, ok: Boolean, reason: Int ->
                onToneMapResult(decoderName, ok, reason)
            }
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(1)
                .setMediaCodecSelector(decoderSelector)
        val builder = n2.k_2(
            context,
            g3.p_2(5, renderersFactory),
            androidx.media3.common.audio.e(context, 3),
        )
        builder.d(CfTrackSelector(context))
        builder.c(mediaSources)
        builder.b(loadControl)
        w0_2.p(!builder.C)
        builder.g = g3.p_2(2, bandwidthMeter)
        val audioAttributes = e2.d_2(3, 0, 1, 1, 0, false, true)
        w0_2.p(!builder.C)
        builder.k = audioAttributes
        builder.l = true
        w0_2.p(!builder.C)
        builder.m = true
        w0_2.p(!builder.C)
        builder.r = 10_000L
        w0_2.p(!builder.C)
        builder.s = 10_000L
        builder.a()
    }

    // Hides HIDDEN_COMMANDS from session controllers and adds the artwork to the metadata.
    private val sessionPlayer =
        object : r_2(exo) {
            override fun getAvailableCommands(): v0_2 {
                val commands = super.getAvailableCommands()
                val builder = b0_2()
                builder.b(commands.a)
                for (command in HIDDEN_COMMANDS.copyOf()) {
                    w0_2.p(!builder.a)
                    (builder.b as SparseBooleanArray).delete(command)
                }
                return v0_2(builder.c())
            }

            override fun getMediaMetadata(): l0_2 {
                val metadata = super.getMediaMetadata()
                val uri = artwork ?: return metadata
                val builder = metadata.a()
                builder.E = uri
                return l0_2(builder)
            }

            override fun isCommandAvailable(command: Int): Boolean =
                command !in HIDDEN_COMMANDS && super.isCommandAvailable(command)
        }
    private val session: l1_2
    private val audioSession: Int
    private val effects: CfAudioEffects

    init {
        val callback = o8.a_2(19)
        w0_2.f(sessionPlayer.canAdvertiseSession())
        val seekBack = w4.c_2(57433)
        seekBack.b(11)
        seekBack.f = "\u06f1\u06f0 \u062b\u0627\u0646\u06cc\u0647 \u0639\u0642\u0628"
        seekBack.i = j7.a_2(intArrayOf(2))
        val seekForward = w4.c_2(57430)
        seekForward.b(12)
        seekForward.f = "\u06f1\u06f0 \u062b\u0627\u0646\u06cc\u0647 \u062c\u0644\u0648"
        seekForward.i = j7.a_2(intArrayOf(3))
        val buttons = m0_2.k(listOf(seekBack.a(), seekForward.a()))
        val sessionActivity = launchIntent()
        if (sessionActivity != null && Build.VERSION.SDK_INT >= 31) {
            w0_2.f(sessionActivity.isActivity)
        }
        val defaultBitmapSize = s1_2.F.get() as Int
        val maxBitmapSize =
            if (Build.VERSION.SDK_INT < 27) {
                max(
                    defaultBitmapSize,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        320.0f,
                        context.resources.displayMetrics,
                    ).toInt(),
                )
            } else {
                defaultBitmapSize
            }
        val loaderBuilder = androidx.media3.common.audio.h()
        loaderBuilder.c = context
        loaderBuilder.a = -1
        loaderBuilder.a = maxBitmapSize
        loaderBuilder.b = true
        val bitmapLoader = t0.m_2(11, j_2(loaderBuilder))
        session =
            l1_2(
                context,
                "cf-player-$id",
                sessionPlayer,
                sessionActivity,
                w1_2.f0,
                buttons,
                w1_2.f0,
                callback,
                Bundle(),
                Bundle(),
                bitmapLoader,
            )
    }

    init {
        val audioManager = context.getSystemService("audio") as AudioManager
        val sessionId = audioManager.generateAudioSessionId()
        val exoMain = exo as f0_2
        exoMain.z()
        val sessionIdState = exoMain.D
        if ((sessionIdState.d() as Int) != sessionId) {
            val update = n2.n_2(exo, sessionId, 1)
            w0_2.p(Looper.myLooper() == (sessionIdState.c as n0_2).a.looper)
            sessionIdState.a++
            sessionIdState.e(a3.q_2(21, sessionIdState, update))
            val current = sessionIdState.e as Int
            sessionIdState.h(if (sessionId != 0) sessionId else current)
        }
        audioSession = sessionId
        val effects = CfAudioEffects(audioSession)
        effects.setBoost(CfVolumeKeys.boost)
        this.effects = effects
    }

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var trackNames: Map<String, String> = emptyMap()

    private var namesTargets: List<Triple<j2.g_2, Uri, String?>> = emptyList()

    @Volatile
    private var openedAt = SystemClock.elapsedRealtime()
    private var firstFrameMs = -1L
    private var bufferingSince = -1L
    private val videoDecoderByMime = HashMap<String, String>()

    // Event log since open(), as (ms since open, event).
    private val timeline = ArrayDeque<Pair<Long, String>>()

    // Periodic state emits while playing or loading.
    private val ticker =
        object : Runnable {
            override fun run() {
                emitState()
                if (!(exo as f0_2).isPlaying && !(exo as f0_2).isLoading) {
                    return
                }
                handler.postDelayed(this, TICK_MS)
            }
        }

    init {
        producer.setCallback(
            object : TextureRegistry.SurfaceProducer.Callback {
                override fun onSurfaceAvailable() {
                    attachedSurface = null
                    attachSurface()
                }

                override fun onSurfaceCleanup() {
                    attachedSurface = null
                    (exo as f0_2).setVideoSurface(null)
                }

                @Deprecated("Flutter 3.27")
                override fun onSurfaceCreated() {}

                @Deprecated("Flutter 3.28")
                override fun onSurfaceDestroyed() {}
            },
        )
        attachSurface()

        (exo as f0_2).n.a(
            object : x0_2 {
                override fun onCues(cueGroup: f2.c_2) {
                    val text =
                        cueGroup.a
                            .mapNotNull { cue -> cue.a?.toString()?.trim() }
                            .filter { it.isNotEmpty() }
                            .joinToString("\n")
                    cueText = if (text.isNotEmpty()) text else null
                    emitState()
                }

                override fun onIsLoadingChanged(isLoading: Boolean) {
                    scheduleTicker()
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    mark("playing:$isPlaying")
                    scheduleTicker()
                }

                override fun onPlaybackStateChanged(state: Int) {
                    Log.d(TAG, "state $state")
                    mark("state:${stateName(state)}")
                    trackRebuffer(state)
                    emitState()
                }

                override fun onPlayerError(error: s0_2) {
                    Log.e(TAG, "playback error " + error.b(), error)
                    lastError = error
                    if (isTransientDecoderError(error)) {
                        decoderRetryPending = true
                        mark("decoder_surface_retry")
                    } else if (handleDecoderFailure(error)) {
                        decoderRetryPending = true
                    }
                    val (errorClass, errorMessage) = causeOf(error)
                    causeClass = errorClass
                    causeMessage = errorMessage
                    mark("error:" + error.b())
                    emitState()
                }

                override fun onPositionDiscontinuity(oldPosition: y0_2, newPosition: y0_2, reason: Int) {
                    emitState()
                }

                override fun onTracksChanged(tracks: q1_2) {
                    quietUntil = SystemClock.elapsedRealtime() + QUIET_MS
                    tracksVersion += 1L
                    requestTrackNames(tracks)
                    emitState()
                }

                override fun onVideoSizeChanged(videoSize: t1_2) {
                    val shown = displaySize(videoSize)
                    val width = shown.a
                    val height = shown.b
                    if (width > 0 && height > 0 && (width != shownWidth || height != shownHeight)) {
                        shownWidth = width
                        shownHeight = height
                        producer.setSize(width, height)
                        attachSurface()
                        mark("video_size:" + width + "" + height)
                        Log.d(TAG, "video size " + width + "" + height)
                        val callback = onFrameRate
                        if (callback != null) {
                            val exoMain = exo as f0_2
                            exoMain.z()
                            val format = exoMain.T
                            callback.invoke(if (format != null) format.y else -1.0f)
                        }
                        emitState()
                    }
                }
            },
        )

        (exo as f0_2).t.f.a(
            object : o2.c_2 {
                override fun onAudioCodecError(eventTime: o2.a_2, audioCodecError: Exception) {
                    Log.e(TAG, "audio codec error", audioCodecError)
                    mark("audio_codec_error")
                }

                override fun onAudioDecoderInitialized(
                    eventTime: o2.a_2,
                    decoderName: String,
                    initializedTimestampMs: Long,
                    initializationDurationMs: Long,
                ) {
                    audioDecoder = decoderName
                    mark("audio_decoder:$decoderName")
                }

                override fun onDroppedVideoFrames(eventTime: o2.a_2, droppedFrames: Int, elapsedMs: Long) {
                    this@CfPlayer.droppedFrames += droppedFrames
                }

                override fun onLoadError(
                    eventTime: o2.a_2,
                    loadEventInfo: g3.w_2,
                    mediaLoadData: g3.b0_2,
                    error: IOException,
                    wasCanceled: Boolean,
                ) {
                    mark("load_error:" + error.javaClass.simpleName)
                }

                override fun onRenderedFirstFrame(eventTime: o2.a_2, output: Any, renderTimeMs: Long) {
                    if (firstFrameMs < 0L) {
                        firstFrameMs = SystemClock.elapsedRealtime() - openedAt
                        mark("first_frame")
                        emitState()
                    }
                }

                override fun onVideoCodecError(eventTime: o2.a_2, videoCodecError: Exception) {
                    Log.e(TAG, "video codec error", videoCodecError)
                    mark("video_codec_error")
                }

                override fun onVideoDecoderInitialized(
                    eventTime: o2.a_2,
                    decoderName: String,
                    initializedTimestampMs: Long,
                    initializationDurationMs: Long,
                ) {
                    videoDecoder = decoderName
                    val exoMain = exo as f0_2
                    exoMain.z()
                    val mime = exoMain.T?.n ?: ""
                    val previous = videoDecoderByMime.put(mime, decoderName)
                    if (previous != null && previous != decoderName) {
                        videoDecoderSwitched = true
                    }
                    mark("video_decoder:$decoderName")
                }
            },
        )
    }

    private fun attachSurface() {
        val surface = producer.surface
        if (surface === attachedSurface) {
            return
        }
        attachedSurface = surface
        surfaceSwappedAt = SystemClock.elapsedRealtime()
        (exo as f0_2).setVideoSurface(surface)
    }

    private fun scheduleTicker() {
        handler.removeCallbacks(ticker)
        if ((exo as f0_2).isPlaying || (exo as f0_2).isLoading) {
            handler.post(ticker)
        } else {
            // Idle/ended: one settling emit (position final, flags off), then nothing.
            emitState()
        }
    }

    private fun mark(message: String) {
        synchronized(timeline) {
            if (timeline.size >= TIMELINE_MAX) timeline.removeFirst()
            timeline.addLast(Pair(SystemClock.elapsedRealtime() - openedAt, message))
        }
    }

    private fun trackRebuffer(state: Int) {
        val now = SystemClock.elapsedRealtime()
        if (state == 2) {
            // Buffering before the first frame or inside the quiet window is not a rebuffer.
            if (firstFrameMs >= 0L && bufferingSince < 0L && now >= quietUntil) {
                bufferingSince = now
                rebufferCount++
                mark("rebuffer_start")
            }
        } else if (bufferingSince >= 0L) {
            rebufferMs += now - bufferingSince
            bufferingSince = -1L
            mark("rebuffer_end")
        }
    }

    // Excludes a failing hardware decoder or switches the format to/from software decoding.
    private fun handleDecoderFailure(error: s0_2): Boolean {
        if (error.X !in DECODER_ERRORS) return false
        val cause = error as? n2.j_2 ?: return false
        if (cause.k0 != 1) return false
        val rendererName = (cause.l0 ?: "").lowercase(Locale.ROOT)
        val isVideo = rendererName.contains("video")
        if (!isVideo && !rendererName.contains("audio")) return false
        var format = cause.n0
        if (format == null) {
            val exoMain = exo as f0_2
            exoMain.z()
            format = if (isVideo) exoMain.T else exoMain.U
        }
        if (rendererName.contains("ffmpeg")) {
            if (format == null) return false
            val noted =
                if (isVideo) {
                    decoderPolicy.noteSwFailure(format)
                } else {
                    decoderPolicy.noteAudioSwFailure(format)
                }
            mark("decoder_sw_failed:$noted")
            return true
        }
        var fellBack = false
        val previous =
            if (isVideo) {
                videoDecoder
            } else {
                audioDecoder
            }
        if (previous != null && error.X in EXCLUDING_ERRORS) {
            decoderSelector.exclude(previous)
            mark("decoder_excluded:$previous")
            fellBack = true
        }
        if (isVideo && format != null &&
            decoderPolicy.videoMode == "smart" &&
            CfFfmpegVideoDecoder.supports(format.n)
        ) {
            mark("decoder_sw_fallback:${decoderPolicy.noteHwFailure(format)}")
            fellBack = true
        }
        if (!isVideo &&
            format != null &&
            decoderPolicy.audioMode == "smart"
        ) {
            mark("decoder_audio_sw_fallback:${decoderPolicy.noteAudioHwFailure(format)}")
            return true
        }
        return fellBack
    }

    private fun httpStatusOf(error: s0_2?): Long? {
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is a0_2) return cause.Z.toLong()
            cause = cause.cause
        }
        return null
    }

    private fun isHls(url: String): Boolean {
        val path = Uri.parse(url).path
        return (path ?: "").lowercase(Locale.ROOT).endsWith("")
    }

    // A video decoding failure shortly after a surface swap is retried rather than blamed on the codec.
    private fun isTransientDecoderError(error: s0_2): Boolean {
        if (error.X != 4003 || SystemClock.elapsedRealtime() - surfaceSwappedAt > SURFACE_SWAP_GRACE_MS) {
            return false
        }
        val rendererName = (error as? n2.j_2)?.l0
        return (rendererName ?: "").lowercase(Locale.ROOT).contains("video")
    }

    private fun audioGroups(): List<p1_2> = groupsOf(1)

    private fun groupsOf(type: Int): List<p1_2> =
        (exo as f0_2).currentTracks.a.filter { it.b.c == type }

    // Reads container track titles in the background when an audio or text track has no label.
    private fun requestTrackNames(tracks: q1_2) {
        if (namesRequested || namesTargets.isEmpty()) return
        val groups = tracks.a
        if (groups.isEmpty()) return
        for (group in groups) {
            val type = group.b.c
            if (type != 1 && type != 3) continue
            if ((0 until group.a).any { group.a(it).b == null }) {
                namesRequested = true
                val generation = openGeneration
                val targets = namesTargets
                val thread = Thread {
                    val names = HashMap<String, String>()
                    for ((source, uri, tag) in targets) {
                        for ((key, value) in CfMp4Names.read(source, uri, if (tag == "") null else tag)) {
                            names[if (tag == "") "" + key else key] = value
                        }
                    }
                    if (names.isEmpty()) return@Thread
                    handler.post {
                        if (generation != openGeneration) return@post
                        trackNames = names
                        tracksVersion += 1L
                        emitState()
                    }
                }
                thread.name = ""
                thread.isDaemon = true
                thread.start()
                return
            }
        }
    }

    private fun emitState() {
        val duration = (exo as f0_2).duration
        val exoMain = exo as f0_2
        exoMain.z()
        val display = displaySize(exoMain.m0)
        val error = lastError
        emit.invoke(
            PlayerStateMessage(
                id,
                (exo as f0_2).currentPosition,
                if (duration == -9223372036854775807L) 0L else duration,
                (exo as f0_2).bufferedPosition,
                (exo as f0_2).isPlaying,
                (exo as f0_2).playbackState == 2,
                (exo as f0_2).playbackState == 4,
                display.a,
                display.b,
                display.c,
                error?.b(),
                error?.message,
                httpStatusOf(lastError),
                cueText,
                tracksVersion,
            ),
        )
    }

    // Software-decoded frames: apply the pixel aspect ratio and rotation of the playing format.
    private fun displaySize(size: t1_2): t1_2 {
        val decoder = videoDecoder
        if (decoder == null || !decoder.startsWith(SW_VIDEO_DECODER_PREFIX)) return size
        val width = size.a
        val height = size.b
        if (width > 0) {
            val exoMain = exo as f0_2
            exoMain.z()
            val format = exoMain.T
            if (format != null) {
                val ratio = format.A.takeIf { it > 0.0f } ?: 1.0f
                val rotation = format.z
                if (rotation != 90 && rotation != 270) {
                    return t1_2(ratio, width, height)
                }
                return t1_2(1.0f / ratio, height, width)
            }
        }
        return size
    }

    private fun launchIntent(): PendingIntent? {
        val intent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: return null
        intent.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
        )
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun onToneMapResult(decoderName: String, ok: Boolean, reason: Int) {
        val label = if (ok) "hdr_tonemap:ok" else "hdr_tonemap:no:$reason"
        Log.d(TAG, "$label $decoderName")
        mark(label)
        if (!ok && decoderName.isNotEmpty()) {
            decoderPolicy.noteToneMapRefused(decoderName)
            handler.post {
                val exoMain = exo as f0_2
                exoMain.z()
                val format = exoMain.T
                if (format != null && decoderPolicy.videoMode == "smart" && decoderPolicy.hdrToSw(format)) {
                    mark("")
                    videoDecoderByMime.clear()
                    reprepare()
                }
            }
        }
    }

    // Rebuilds the renderers at the current position, keeping playWhenReady.
    private fun reprepare() {
        if ((exo as f0_2).mediaItemCount != 0 && (exo as f0_2).playbackState != 1) {
            val position = (exo as f0_2).currentPosition
            val playWhenReady = (exo as f0_2).playWhenReady
            (exo as f0_2).stop()
            (exo as f0_2).p(position)
            (exo as f0_2).prepare()
            (exo as f0_2).setPlayWhenReady(playWhenReady)
        }
    }

    // Error class plus a short detail: renderer name, message and the top stack frames of the deepest cause.
    private fun causeOf(error: s0_2): Pair<String, String> {
        var deepest: Throwable = error
        var probe: Throwable? = error.cause
        var steps = 0
        while (probe != null && steps++ < MAX_CAUSE_DEPTH) {
            deepest = probe
            probe = probe.cause
        }
        val rendererName = (error as? n2.j_2)?.takeIf { it.k0 == 1 }?.l0
        val frames = deepest.stackTrace.take(MAX_CAUSE_FRAMES).joinToString(" < ") { frame ->
            frame.className.split(*charArrayOf()).takeLast(2).joinToString(".") +
                "." + frame.methodName + ":" + frame.lineNumber
        }
        val detail = listOfNotNull(
            rendererName?.let { "[$it]" },
            deepest.message,
            frames.takeIf { it.isNotEmpty() }?.let { "@ $it" },
        ).joinToString(" ")
        return Pair(deepest.javaClass.name, detail.take(MAX_CAUSE_MESSAGE))
    }

    // Track labels: the format's own label, else a container title read for this source.
    private fun labelOf(
        group: p1_2,
        format: e2.p_2,
    ): String? {
        format.b?.let {
            return it
        }
        val raw = format.a ?: return null
        val sideBand = separateAudio && group.b.b.startsWith("1:")
        val key = if (sideBand) "" + raw else raw
        return trackNames[key]
            ?: if (separateAudio) {
                trackNames[raw]
            } else {
                null
            }
    }

    fun audioEffects(): AudioEffectsMessage =
        AudioEffectsMessage(
            channels.mode,
            effects.boost,
            effects.nightMode,
            effects.nightModeSupported,
            effects.presets(),
            effects.preset,
        )

    fun audioTracks(): List<AudioTrackMessage> =
        audioGroups().flatMapIndexed { i, group ->
            (0 until group.a)
                .filter { group.d[it] == 4 }
                .map { t ->
                    val format = group.a(t)
                    AudioTrackMessage(
                        "$i:$t",
                        format.d,
                        labelOf(group, format),
                        group.e[t],
                    )
                }
        }

    fun diagnostics(): PlayerDiagnosticsMessage {
        val exoMain = exo as f0_2
        exoMain.z()
        val videoFormat = exoMain.T
        exoMain.z()
        val audioFormat = exoMain.U
        val entries = synchronized(timeline) {
            timeline.map { (at, event) -> TimelineEntryMessage(at, event) }
        }
        val vDecoder = videoDecoder
        val bitrateEstimate = synchronized(bandwidthMeter) { bandwidthMeter.l }
        return PlayerDiagnosticsMessage(
            stateName((exo as f0_2).playbackState),
            SystemClock.elapsedRealtime() - openedAt,
            networkBytes.get(),
            firstFrameMs >= 0L,
            entries,
            host,
            firstFrameMs.takeIf { it >= 0L },
            videoFormat?.n,
            videoFormat?.k,
            videoFormat?.u?.takeIf { it > 0 }?.toLong(),
            videoFormat?.v?.takeIf { it > 0 }?.toLong(),
            videoFormat?.j?.takeIf { it > 0 }?.toLong(),
            vDecoder,
            vDecoder?.let { !isSoftwareDecoder(it) },
            audioFormat?.n,
            audioFormat?.F?.takeIf { it > 0 }?.toLong(),
            audioDecoder,
            videoFormat?.let { colorLabel(it) },
            videoFormat?.y?.takeIf { it > 0.0f }?.toDouble(),
            causeClass,
            causeMessage,
            rebufferCount.toLong(),
            rebufferMs +
                if (bufferingSince >= 0L) {
                    SystemClock.elapsedRealtime() - bufferingSince
                } else {
                    0L
                },
            droppedFrames,
            bitrateEstimate / 1000,
            videoDecoderSwitched || decoderSelector.hasExcluded,
            decoderSelector.hasExcluded || decoderRetryPending,
            connectStats.dnsMs,
            connectStats.tcpMs,
            connectStats.tlsMs,
            connectStats.ttfbMs,
            connectStats.http2,
            connectStats.reused,
            connectStats.newConnections.get(),
        )
    }

    fun forgetDecoderFailures() {
        decoderPolicy.forgetNow()
        CfDecoderPolicy.forgetFailures(context)
        mark("decoder_forget")
    }

    fun open(message: MediaSourceMessage) {
        lastError = null
        causeClass = null
        causeMessage = null
        decoderRetryPending = false
        openedAt = SystemClock.elapsedRealtime()
        firstFrameMs = -1L
        networkBytes.set(0L)
        host = null
        connectStats.reset()
        rebufferCount = 0
        rebufferMs = 0L
        bufferingSince = -1L
        quietUntil = 0L
        droppedFrames = 0L
        videoDecoderByMime.clear()
        videoDecoderSwitched = false
        synchronized(timeline) { timeline.clear() }
        mark("open")
        val metadataBuilder = k0_2()
        metadataBuilder.a = message.title
        metadataBuilder.b = message.subtitle
        val metadata = l0_2(metadataBuilder)

        openGeneration++
        trackNames = emptyMap()
        namesRequested = false
        separateAudio = message.audioUrl != null
        namesTargets =
            buildList<Triple<j2.g_2, Uri, String?>> {
                if (message.downloadId == null && !isHls(message.url)) {
                    add(Triple(dataSources, Uri.parse(message.url), null))
                }
                message.audioUrl?.let { add(Triple(dataSources, Uri.parse(it), "")) }
            }

        val downloadId = message.downloadId
        val source: g3.a_2 =
            downloadId?.let {
                val downloaded = CfDownloads.download(context, it)
                    ?: throw FlutterError("download_not_found", "No download with id $it", null)

                if (downloaded.b != 3 || !CfDownloads.isIntact(downloaded)) {
                    throw FlutterError("download_incomplete", "Download $it is not complete", null)
                }

                val offline = CfDownloads.offlineSource(context)
                val stored = downloaded.a
                namesTargets = listOf(Triple(offline, stored.Y, stored.g0 ?: stored.X))
                val offlineSources = g3.s_2(CfDownloads.offlineSource(context))
                val request = downloaded.a
                val drm = z_2()
                val streamKeys = request.e0
                val keys =
                    if (streamKeys != null && !streamKeys.isEmpty()) {
                        Collections.unmodifiableList(ArrayList(streamKeys))
                    } else {
                        Collections.emptyList()
                    }
                w0_2.p(drm.b == null || drm.a != null)
                val localConfiguration =
                    request.Y?.let { uri ->
                        d0_2(
                            uri,
                            request.Z,
                            if (drm.a != null) e2.a0_2(drm) else null,
                            null,
                            keys,
                            request.g0,
                            w1_2.f0,
                            -9223372036854775807L,
                        )
                    }
                val itemBuilder =
                    i0_2(
                        request.X,
                        y_2(e2.w_2()),
                        localConfiguration,
                        c0_2(e2.b0_2()),
                        l0_2.K,
                        e0_2.d,
                    ).a()
                itemBuilder.k = metadata
                offlineSources.d(itemBuilder.a())
            } ?: run {
                val drm = z_2()
                val uri = Uri.parse(message.url)
                val mimeType = if (isHls(message.url)) "application/x-mpegURL" else null
                w0_2.p(drm.b == null || drm.a != null)
                val localConfiguration =
                    d0_2(
                        uri,
                        mimeType,
                        if (drm.a != null) e2.a0_2(drm) else null,
                        null,
                        Collections.emptyList(),
                        null,
                        w1_2.f0,
                        -9223372036854775807L,
                    )
                mediaSources.d(
                    i0_2(
                        "",
                        y_2(e2.w_2()),
                        localConfiguration,
                        c0_2(e2.b0_2()),
                        metadata,
                        e0_2.d,
                    ),
                )
            }

        val audioUrl = message.audioUrl
        val item = if (audioUrl != null) {
            p0_2(source, mediaSources.d(i0_2.c(audioUrl)))
        } else {
            source
        }

        cueText = null
        (exo as f0_2)
            .setTrackSelectionParameters(
                (exo as f0_2).trackSelectionParameters
                    .a()
                    .i(3, true)
                    .d(3)
                    .b(),
            )
        Log.d(
            TAG,
            "open start=${message.startMs} audio=${message.audioUrl != null} " +
                "offline=${message.downloadId != null}",
        )
        val exoMain = exo as f0_2
        exoMain.z()
        val items = Collections.singletonList(item)
        exoMain.z()
        exoMain.s(items, 0, message.startMs, false)
        (exo as f0_2).prepare()
        (exo as f0_2)
            .setPlayWhenReady(true)
        emitState()
    }

    fun pause() {
        (exo as f0_2)
            .setPlayWhenReady(false)
    }

    fun play() {
        if ((exo as f0_2).playbackState == 1) {
            lastError = null
            (exo as f0_2).prepare()
        }

        (exo as f0_2)
            .setPlayWhenReady(true)
    }

    fun release() {
        handler.removeCallbacks(ticker)
        effects.release()
        if (background) {
            CfPlaybackService.stop(context, session)
        }

        try {
            synchronized(l1_2.b) {
                l1_2.c.remove(session.a.i)
            }
            session.a.s()
        } catch (_: Exception) {
        }
        (exo as f0_2).release()
        producer.release()
    }

    fun seekTo(
        position: Long,
        recovery: Boolean,
    ) {
        mark(if (recovery) "seek_fast" else "seek")
        quietUntil = SystemClock.elapsedRealtime() + QUIET_MS
        val exoMain = exo as f0_2
        exoMain.z()
        val parameters = (if (recovery) v1_2.c else SMOOTH_SEEK) ?: v1_2.e
        if (exoMain.O != parameters) {
            exoMain.O = parameters
            exoMain.m.i0.a(5, parameters).b()
        }
        (exo as f0_2).p(position)
    }

    fun selectAudioTrack(id: String) {
        val (g, t) = id.split(*charArrayOf()).map { it.toInt() }
        val group = audioGroups().getOrNull(g) ?: return
        (exo as f0_2).setTrackSelectionParameters(
            (exo as f0_2).trackSelectionParameters
                .a()
                .h(k1_2(group.b, t))
                .b(),
        )
    }

    fun selectTextTrack(id: String?) {
        cueText = null
        val parameters = (exo as f0_2).trackSelectionParameters.a().d(3)
        if (id == null) {
            (exo as f0_2).setTrackSelectionParameters(parameters.i(3, true).b())
        } else {
            val (g, t) = id.split(*charArrayOf()).map { it.toInt() }
            val group = groupsOf(3).getOrNull(g) ?: return
            (exo as f0_2).setTrackSelectionParameters(
                parameters
                    .i(3, false)
                    .h(k1_2(group.b, t))
                    .b(),
            )
        }
        emitState()
    }

    fun selectVideoTrack(
        id: String?,
        maxHeight: Long?,
    ) {
        val parameters = (exo as f0_2).trackSelectionParameters.a().d(2)

        // Video size is capped to the screen, and the height further to the requested maximum.
        val screenCap = CfTrackSelector.screenCap(context)
        val capWidth = screenCap?.first ?: Int.MAX_VALUE
        val capHeight = screenCap?.second ?: Int.MAX_VALUE
        val requested = maxHeight?.takeIf { it > 0L }?.toInt() ?: Int.MAX_VALUE
        val height = min(capHeight, requested)
        if (capWidth == Int.MAX_VALUE && height == Int.MAX_VALUE) {
            parameters.g(Int.MAX_VALUE, Int.MAX_VALUE)
        } else {
            parameters.g(capWidth, height)
        }

        if (id != null) {
            val (g, t) = id.split(*charArrayOf()).map { it.toInt() }
            val group = groupsOf(2).getOrNull(g)
            if (group != null) {
                parameters.h(k1_2(group.b, t))
            }
        }

        quietUntil = SystemClock.elapsedRealtime() + QUIET_MS
        (exo as f0_2).setTrackSelectionParameters(parameters.b())
    }

    fun setBackgroundPlayback(
        background: Boolean,
        artworkUrl: String?,
    ) {
        val parsed = artworkUrl?.takeIf { !it.isBlank() }?.let { Uri.parse(it) }
        val unchanged = parsed == artwork
        artwork = parsed

        if (background == this.background) {
            if (background && !unchanged) CfPlaybackService.refresh(session)
            return
        }

        this.background = background
        val wakeMode = if (background) 2 else 0
        val exoMain = exo as f0_2
        val wifiLock = exoMain.B
        val wakeLock = exoMain.A
        exoMain.z()
        when (wakeMode) {
            0 -> {
                wakeLock.c(false)
                wifiLock.c(false)
            }
            1 -> {
                wakeLock.c(true)
                wifiLock.c(false)
            }
            2 -> {
                wakeLock.c(true)
                wifiLock.c(true)
            }
        }
        if (background) {
            CfPlaybackService.start(context, session)
        } else {
            CfPlaybackService.stop(context, session)
        }
        mark(if (background) "background_on" else "background_off")
    }

    fun setBoost(level: Long) {
        effects.setBoost(level.toInt())
    }

    fun setChannelMode(mode: String) {
        if (mode in CfChannelProcessor.MODES) {
            channels.setMode(mode)
        }
    }

    fun setDecoderModes(videoMode: String, audioMode: String) {
        val video = videoMode.takeIf { it in VIDEO_MODES } ?: "smart"
        val input = audioMode.takeIf { it in AUDIO_MODES } ?: "smart"
        if (decoderPolicy.videoMode != video || decoderPolicy.audioMode != input) {
            decoderPolicy.setVideoMode(video)
            decoderPolicy.setAudioMode(input)
            mark("decoder_mode:$video/$input")
            videoDecoderByMime.clear()
            reprepare()
        }
    }

    fun setEqualizerPreset(preset: Long) {
        effects.setPreset(preset.toInt())
    }

    fun setNightMode(enabled: Boolean) {
        effects.setNightMode(enabled)
    }

    fun setSpeed(speed: Double) {
        (exo as f0_2).setPlaybackSpeed(speed.toFloat())
    }

    fun setVideoEnabled(enabled: Boolean) {
        val disabled = (exo as f0_2).trackSelectionParameters.I.contains(2)
        if (disabled == !enabled) {
            return
        }

        (exo as f0_2).setTrackSelectionParameters(
            (exo as f0_2).trackSelectionParameters.a().i(2, !enabled).b(),
        )
        mark(if (enabled) "video_on" else "audio_only")
    }

    fun textTracks(): List<TextTrackMessage> =
        groupsOf(3).flatMapIndexed { i, group ->
            (0 until group.a)
                .filter { group.d[it] == 4 }
                .mapNotNull { t ->
                    val format = group.a(t)
                    // Bitmap subtitle formats are not offered.
                    if (format.n in BITMAP_SUBTITLES) {
                        null
                    } else {
                        TextTrackMessage(
                            "$i:$t",
                            format.d,
                            labelOf(group, format),
                            group.e[t],
                            // forced
                            format.e and 2 != 0,
                            // default
                            format.e and 1 != 0,
                        )
                    }
                }
        }

    fun videoTracks(): List<VideoTrackMessage> =
        groupsOf(2).flatMapIndexed { i, group ->
            (0 until group.a)
                .filter { group.d[it] == 4 }
                .map { t ->
                    val format = group.a(t)
                    VideoTrackMessage(
                        "$i:$t",
                        format.u,
                        format.v,
                        format.j,
                        group.e[t],
                        format.b,
                    )
                }
        }

    private companion object {
        const val MAX_CAUSE_DEPTH = 8
        const val MAX_CAUSE_FRAMES = 3
        const val MAX_CAUSE_MESSAGE = 255
        const val QUIET_MS = 2000L
        private const val SURFACE_SWAP_GRACE_MS = 3000L
        const val SW_VIDEO_DECODER_PREFIX = "ffmpeg-"
        const val TAG = "CfPlayer"
        const val TICK_MS = 500L
        const val TIMELINE_MAX = 60

        val SMOOTH_SEEK = v1_2(1_500_000L, 1_500_000L)
        private val VIDEO_MODES = setOf("", "", "")
        private val AUDIO_MODES = setOf("smart", "system", "")
        private val DECODER_ERRORS = setOf(4001, 4002, 4003, 4004, 4005)
        private val EXCLUDING_ERRORS = setOf(4003, 4001)
        val BITMAP_SUBTITLES = setOf("application/pgs", "application/vobsub", "application/dvbsubs")
        val HIDDEN_COMMANDS = intArrayOf()

        fun colorLabel(format: e2.p_2): String {
            val codecs = format.k
            if (codecs != null) {
                val lower = codecs.lowercase(Locale.ROOT)
                if (lower.startsWith("") || lower.startsWith("")) {
                    return "Dolby Vision"
                }
            }
            val transfer = format.D?.c
            if (transfer == 6) return ""
            if (transfer == 7) return ""
            if (CfDecoderPolicy.isHdr(format)) return ""
            return ""
        }

        fun isSoftwareDecoder(name: String): Boolean {
            val lower = name.lowercase(Locale.ROOT)
            return lower.startsWith("omx.google.") ||
                lower.startsWith("c2.android.") ||
                lower.startsWith("c2.google.") ||
                lower.contains("") ||
                lower.endsWith("") ||
                lower.startsWith("ffmpeg")
        }

        fun stateName(state: Int): String =
            when (state) {
                1 -> "idle"
                2 -> "buffering"
                3 -> "ready"
                else -> "ended"
            }
    }
}
