/*
 * Drives one media3 ExoPlayer for a Flutter texture and exposes it to the system through a
 * MediaSession. open() resets the per-source counters, builds an online, offline or merged
 * video-plus-audio source, then prepares and starts playback. Player and analytics listeners feed
 * a bounded event timeline and the rebuffer, decoder and error fields. Each change is pushed out
 * as a PlayerStateMessage through emit, and a main-thread ticker repeats this while playing or
 * loading. Decoder failures are routed into CfDecoderSelector and CfDecoderPolicy, and reprepare()
 * rebuilds the renderers at the same position so a different decoder can take over.
 */
package net.cf.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import io.flutter.view.TextureRegistry
import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import net.cf.player.ffmpeg.CfDecoderPolicy
import net.cf.player.ffmpeg.CfFfmpegVideoDecoder

/** One player bound to a Flutter texture and a media session; state goes out through [emit]. */
class CfPlayer(
    private val context: Context,
    private val producer: TextureRegistry.SurfaceProducer,
    private val emit: (PlayerStateMessage) -> Unit,
) {
    /**
     * The texture producer's id doubles as the player id, so state messages and the session id
     * "cf-player-<id>" match the Flutter texture this player draws into.
     */
    val id: Long = producer.id()

    /**
     * Read by the forwarding session player's getMediaMetadata; while it is null, the player's own
     * metadata is passed through unchanged.
     */
    @Volatile
    private var artwork: Uri? = null
    private var attachedSurface: Surface? = null
    private var audioDecoder: String? = null
    /**
     * True only while CfPlaybackService has been started for this session; release() uses it to
     * decide whether the service must be stopped.
     */
    private var background = false
    private var causeClass: String? = null
    private var causeMessage: String? = null
    private var cueText: String? = null
    /**
     * Set when a playback error was judged transient or led to a decoder fallback; reported in
     * diagnostics and cleared only by open().
     */
    private var decoderRetryPending = false
    private var droppedFrames = 0L

    /**
     * Host of the first network transfer since open(); it is written from the data source's
     * transfer callback and reset to null by open().
     */
    @Volatile
    private var host: String? = null

    /**
     * Kept until open(), or until play() from the idle state, clears it; every state message
     * carries its code name, message and HTTP status.
     */
    private var lastError: PlaybackException? = null
    /**
     * Limits the background container-title lookup to at most one per open().
     */
    private var namesRequested = false
    /**
     * Invoked whenever the displayed video size changes, with the current format's frame rate, or
     * -1 when no video format is known.
     */
    var onFrameRate: ((Float) -> Unit)? = null

    // Bumped on every open(); async name lookups from a stale source are discarded.
    private var openGeneration = 0
    /**
     * Elapsed-realtime deadline; buffering that starts before it is not counted as a rebuffer.
     * Track changes, seeks and video track selection push it QUIET_MS into the future.
     */
    private var quietUntil = 0L
    private var rebufferCount = 0
    private var rebufferMs = 0L
    /**
     * True when open() merged a separate audio URL; labelOf then looks names up under separate
     * keys for the second source's groups.
     */
    private var separateAudio = false
    /**
     * Last display size sent to the texture producer; onVideoSizeChanged compares against it so an
     * unchanged size does not resize the texture again.
     */
    private var shownHeight = 0
    private var shownWidth = 0
    /**
     * Time of the last real surface change; decoding failures within SURFACE_SWAP_GRACE_MS of it
     * are treated as transient.
     */
    private var surfaceSwappedAt = 0L
    /**
     * Goes up on every tracks change and when track names arrive; it is sent in each state message
     * so receivers can tell when track lists or labels need re-reading.
     */
    private var tracksVersion = 0L
    private var videoDecoder: String? = null
    /**
     * Becomes true once a MIME type gets a decoder different from the one recorded for it earlier
     * since open().
     */
    private var videoDecoderSwitched = false

    /**
     * Atomic because the transfer callback adds to it while open() and diagnostics() reset and
     * read it.
     */
    private val networkBytes = AtomicLong(0L)
    private val connectStats = CfConnectStats()
    /**
     * The process-wide meter shared with the player builder; diagnostics() reads its estimate
     * while holding its lock.
     */
    private val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context)
    private val loadControl: LoadControl = CfLoadControl.create(context)
    /**
     * The same selector serves as the codec selector and is given to the policy, so excluded
     * decoders and policy decisions affect the next renderer build.
     */
    private val decoderSelector = CfDecoderSelector()
    private val decoderPolicy =
        CfDecoderPolicy(context, decoderSelector)
    /**
     * Audio processor handed to the renderers factory; setChannelMode changes its mode while
     * playback runs.
     */
    private val channels = CfChannelProcessor()
    /**
     * Online data sources: OkHttp with connection-timing events and the player user agent, wrapped
     * in DefaultDataSource so local URIs also resolve.
     */
    private val dataSources: DataSource.Factory =
        DefaultDataSource.Factory(
            context,
            OkHttpDataSource.Factory(
                CfHttp.playerClient
                    .newBuilder()
                    .apply {
                        // Each OkHttp call reports DNS, TCP, TLS and first-byte timings into
                        // connectStats, which diagnostics() reads and open() resets.
                        eventListenerFactory(connectStats.factory())
                    }
                    .build(),
            ).apply {
                setUserAgent(CfHttp.playerUserAgent(context))
            },
        ).apply {
            setTransferListener(object : TransferListener {
                override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                    // Only the first network transfer after open() sets the host; later transfers,
                    // such as segments from a CDN, leave it as is.
                    if (isNetwork && host == null) {
                        host = dataSpec.uri.host?.lowercase(Locale.ROOT)
                    }
                }

                override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytes: Int) {
                    // getAndAdd returns the previous total, so only the chunk that finds it at
                    // zero marks first_bytes; a first chunk of 8192 bytes marks it and the next
                    // chunk, which sees 8192, does not.
                    if (isNetwork && networkBytes.getAndAdd(bytes.toLong()) == 0L) mark("first_bytes")
                }

                override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
                override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            })
        }
    /**
     * Factory for online sources and the separate audio URL; downloaded items use their own
     * offline factory inside open().
     */
    private val mediaSources =
        DefaultMediaSourceFactory(dataSources)
            .apply { setLoadErrorHandlingPolicy(CfLoadErrorPolicy()) }
    /**
     * The renderers use decoder fallback, extension renderers such as ffmpeg, and the shared
     * selector and policy; tone-map results from the renderers are routed to onToneMapResult.
     */
    private val exo: ExoPlayer = run {
        val renderersFactory =
            CfRenderersFactory(context, channels, decoderPolicy) { decoderName: String, ok: Boolean, reason: Int ->
                onToneMapResult(decoderName, ok, reason)
            }
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setMediaCodecSelector(decoderSelector)
        val builder = ExoPlayer.Builder(context, renderersFactory)
        builder.setTrackSelector(CfTrackSelector(context))
        builder.setMediaSourceFactory(mediaSources)
        builder.setLoadControl(loadControl)
        builder.setBandwidthMeter(bandwidthMeter)
        val audioAttributes = AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).setUsage(C.USAGE_MEDIA).build()
        // Passing true lets ExoPlayer request and give up audio focus on its own.
        builder.setAudioAttributes(audioAttributes, true)
        // Pauses playback when the audio output becomes noisy, for example when headphones are
        // unplugged.
        builder.setHandleAudioBecomingNoisy(true)
        // The 10 second increments match the skip-back and skip-forward buttons built for the
        // session below.
        builder.setSeekBackIncrementMs(10_000L)
        builder.setSeekForwardIncrementMs(10_000L)
        builder.build()
    }

    // Hides HIDDEN_COMMANDS from session controllers and adds the artwork to the metadata.
    private val sessionPlayer =
        object : ForwardingPlayer(exo) {
            override fun getAvailableCommands(): Player.Commands {
                val commands = super.getAvailableCommands()
                return commands.buildUpon().removeAll(*HIDDEN_COMMANDS).build()
            }

            override fun getMediaMetadata(): MediaMetadata {
                val metadata = super.getMediaMetadata()
                val uri = artwork ?: return metadata
                val builder = metadata.buildUpon()
                builder.setArtworkUri(uri)
                return builder.build()
            }

            // Kept consistent with getAvailableCommands so that controllers checking a single
            // command see the same filtered set.
            override fun isCommandAvailable(command: Int): Boolean =
                command !in HIDDEN_COMMANDS && super.isCommandAvailable(command)
        }
    /**
     * The session, audio session id and effects are assigned in the init blocks below, which run
     * in textual order after sessionPlayer and exo exist.
     */
    private val session: MediaSession
    private val audioSession: Int
    private val effects: CfAudioEffects

    init {
        // Two session buttons map to the player's seek-back and seek-forward commands, each with a
        // fixed display name and placed in the back or forward slot.
        val seekBack = CommandButton.Builder(CommandButton.ICON_SKIP_BACK_10)
        seekBack.setPlayerCommand(Player.COMMAND_SEEK_BACK)
        seekBack.setDisplayName("\u06f1\u06f0 \u062b\u0627\u0646\u06cc\u0647 \u0639\u0642\u0628")
        seekBack.setSlots(CommandButton.SLOT_BACK)
        val seekForward = CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD_10)
        seekForward.setPlayerCommand(Player.COMMAND_SEEK_FORWARD)
        seekForward.setDisplayName("\u06f1\u06f0 \u062b\u0627\u0646\u06cc\u0647 \u062c\u0644\u0648")
        seekForward.setSlots(CommandButton.SLOT_FORWARD)
        val buttons = listOf(seekBack.build(), seekForward.build())
        val sessionActivity = launchIntent()
        // Putting the player id into the session id keeps several players' sessions distinct; the
        // session activity is set only when the app has a launch intent.
        val builder = MediaSession.Builder(context, sessionPlayer).setId("cf-player-$id").setMediaButtonPreferences(buttons)
        if (sessionActivity != null) builder.setSessionActivity(sessionActivity)
        session = builder.build()
    }

    init {
        // A freshly generated audio session id is given to exo so that CfAudioEffects binds to
        // this player's output alone; the boost starts at the shared CfVolumeKeys level.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val sessionId = audioManager.generateAudioSessionId()
        exo.setAudioSessionId(sessionId)
        audioSession = sessionId
        val effects = CfAudioEffects(audioSession)
        effects.setBoost(CfVolumeKeys.boost)
        this.effects = effects
    }

    /**
     * Declared before the init that registers the listeners, because Kotlin runs initializers in
     * textual order and the ticker and listener callbacks post to this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var trackNames: Map<String, String> = emptyMap()

    /**
     * Each entry is a (data source factory, URI, tag) tuple to read container titles from; open()
     * rebuilds it and may replace it for offline items.
     */
    private var namesTargets: List<Triple<DataSource.Factory, Uri, String?>> = emptyList()

    /**
     * Volatile because mark() reads it from transfer callbacks as well as the main thread; open()
     * resets it, and timeline times are relative to it.
     */
    @Volatile
    private var openedAt = SystemClock.elapsedRealtime()
    /**
     * -1 until the first frame after open() is rendered; trackRebuffer ignores buffering while it
     * is negative.
     */
    private var firstFrameMs = -1L
    /**
     * -1 when no rebuffer is in progress; otherwise the start time of the ongoing rebuffer.
     */
    private var bufferingSince = -1L
    /**
     * Last decoder name seen for each sample MIME type, used to detect a decoder switch for the
     * same format.
     */
    private val videoDecoderByMime = HashMap<String, String>()

    // Event log since open(), as (ms since open, event).
    private val timeline = ArrayDeque<Pair<Long, String>>()

    // Periodic state emits while playing or loading.
    private val ticker =
        object : Runnable {
            // Emits first and only then checks the flags, so the run that finds the player idle
            // still sends one final state before the chain stops.
            override fun run() {
                emitState()
                if (!exo.isPlaying && !exo.isLoading) {
                    return
                }
                handler.postDelayed(this, TICK_MS)
            }
        }

    init {
        producer.setCallback(
            object : TextureRegistry.SurfaceProducer.Callback {
                // attachedSurface is cleared first so attachSurface re-binds even when the
                // producer hands back the same Surface object.
                override fun onSurfaceAvailable() {
                    attachedSurface = null
                    attachSurface()
                }

                override fun onSurfaceCleanup() {
                    // Detaches exo from the surface the producer is about to clean up; the next
                    // onSurfaceAvailable attaches it again.
                    attachedSurface = null
                    exo.setVideoSurface(null)
                }

                @Deprecated("Flutter 3.27")
                override fun onSurfaceCreated() {}

                @Deprecated("Flutter 3.28")
                override fun onSurfaceDestroyed() {}
            },
        )
        // Binds the producer's initial surface right away.
        attachSurface()

        exo.addListener(
            object : Player.Listener {
                override fun onCues(cueGroup: CueGroup) {
                    // Non-empty cue texts are trimmed and joined with newlines; when nothing
                    // remains, cueText becomes null so no subtitle text is sent.
                    val text =
                        cueGroup.cues
                            .mapNotNull { cue -> cue.text?.toString()?.trim() }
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
                    // Rebuffer accounting is updated before the emit, so the emitted buffering
                    // flag and the counters agree.
                    trackRebuffer(state)
                    emitState()
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "playback error " + error.errorCodeName, error)
                    lastError = error
                    // The transient check runs first; an early video decoding failure after a
                    // surface swap is retried without feeding the decoder policy.
                    if (isTransientDecoderError(error)) {
                        decoderRetryPending = true
                        mark("decoder_surface_retry")
                    } else if (handleDecoderFailure(error)) {
                        decoderRetryPending = true
                    }
                    // The deepest cause is stored for diagnostics alongside the playback error
                    // itself.
                    val (errorClass, errorMessage) = causeOf(error)
                    causeClass = errorClass
                    causeMessage = errorMessage
                    mark("error:" + error.errorCodeName)
                    emitState()
                }

                override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                    emitState()
                }

                override fun onTracksChanged(tracks: Tracks) {
                    // A tracks change opens a quiet window, so the buffering it causes is not
                    // counted as a rebuffer, and the version bump signals new track lists.
                    quietUntil = SystemClock.elapsedRealtime() + QUIET_MS
                    tracksVersion += 1L
                    requestTrackNames(tracks)
                    emitState()
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // Only a positive size that differs from the last one resizes the texture;
                    // attachSurface then rebinds if the producer now returns a different surface
                    // and does nothing otherwise.
                    val shown = displaySize(videoSize)
                    val width = shown.width
                    val height = shown.height
                    if (width > 0 && height > 0 && (width != shownWidth || height != shownHeight)) {
                        shownWidth = width
                        shownHeight = height
                        producer.setSize(width, height)
                        attachSurface()
                        mark("video_size:" + width + "" + height)
                        Log.d(TAG, "video size " + width + "" + height)
                        val callback = onFrameRate
                        if (callback != null) {
                            val format = exo.videoFormat
                            callback.invoke(if (format != null) format.frameRate else -1.0f)
                        }
                        emitState()
                    }
                }
            },
        )

        exo.addAnalyticsListener(
            object : AnalyticsListener {
                override fun onAudioCodecError(eventTime: EventTime, audioCodecError: Exception) {
                    Log.e(TAG, "audio codec error", audioCodecError)
                    mark("audio_codec_error")
                }

                override fun onAudioDecoderInitialized(
                    eventTime: EventTime,
                    decoderName: String,
                    initializedTimestampMs: Long,
                    initializationDurationMs: Long,
                ) {
                    audioDecoder = decoderName
                    mark("audio_decoder:$decoderName")
                }

                override fun onDroppedVideoFrames(eventTime: EventTime, droppedFrames: Int, elapsedMs: Long) {
                    // Dropped frames add up from open() until the next open() resets the count.
                    this@CfPlayer.droppedFrames += droppedFrames
                }

                override fun onLoadError(
                    eventTime: EventTime,
                    loadEventInfo: LoadEventInfo,
                    mediaLoadData: MediaLoadData,
                    error: IOException,
                    wasCanceled: Boolean,
                ) {
                    mark("load_error:" + error.javaClass.simpleName)
                }

                override fun onRenderedFirstFrame(eventTime: EventTime, output: Any, renderTimeMs: Long) {
                    // Only the first rendered frame after open() is recorded; later frames, such
                    // as after a seek, leave firstFrameMs unchanged.
                    if (firstFrameMs < 0L) {
                        firstFrameMs = SystemClock.elapsedRealtime() - openedAt
                        mark("first_frame")
                        emitState()
                    }
                }

                override fun onVideoCodecError(eventTime: EventTime, videoCodecError: Exception) {
                    Log.e(TAG, "video codec error", videoCodecError)
                    mark("video_codec_error")
                }

                override fun onVideoDecoderInitialized(
                    eventTime: EventTime,
                    decoderName: String,
                    initializedTimestampMs: Long,
                    initializationDurationMs: Long,
                ) {
                    videoDecoder = decoderName
                    val mime = exo.videoFormat?.sampleMimeType ?: ""
                    // put returns the decoder previously recorded for this MIME type; a different
                    // name means the decoder changed for that format, for example after a
                    // hardware-to-ffmpeg fallback.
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
        // Compared by identity, so re-setting the same surface does not restart the video output
        // or reset the swap grace window.
        if (surface === attachedSurface) {
            return
        }
        attachedSurface = surface
        surfaceSwappedAt = SystemClock.elapsedRealtime()
        exo.setVideoSurface(surface)
    }

    private fun scheduleTicker() {
        // Removing pending runs first keeps a single ticker chain alive, however often playing and
        // loading flip.
        handler.removeCallbacks(ticker)
        if (exo.isPlaying || exo.isLoading) {
            handler.post(ticker)
        } else {
            // Idle/ended: one settling emit (position final, flags off), then nothing.
            emitState()
        }
    }

    private fun mark(message: String) {
        synchronized(timeline) {
            // When full, the oldest entry is dropped; with TIMELINE_MAX 60, the 61st event evicts
            // the first.
            if (timeline.size >= TIMELINE_MAX) timeline.removeFirst()
            timeline.addLast(Pair(SystemClock.elapsedRealtime() - openedAt, message))
        }
    }

    private fun trackRebuffer(state: Int) {
        val now = SystemClock.elapsedRealtime()
        if (state == Player.STATE_BUFFERING) {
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
    private fun handleDecoderFailure(error: PlaybackException): Boolean {
        if (error.errorCode !in DECODER_ERRORS) return false
        val cause = error as? ExoPlaybackException ?: return false
        if (cause.type != ExoPlaybackException.TYPE_RENDERER) return false
        val rendererName = (cause.rendererName ?: "").lowercase(Locale.ROOT)
        val isVideo = rendererName.contains("video")
        if (!isVideo && !rendererName.contains("audio")) return false
        var format = cause.rendererFormat
        if (format == null) {
            // When the exception carries no format, the player's current video or audio format
            // stands in for it.
            format = if (isVideo) exo.videoFormat else exo.audioFormat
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
        // Only decoding and init failures exclude a decoder by name, and only if a decoder has
        // already been recorded for that track type.
        if (previous != null && error.errorCode in EXCLUDING_ERRORS) {
            decoderSelector.exclude(previous)
            mark("decoder_excluded:$previous")
            fellBack = true
        }
        // Smart video mode hands the format to the ffmpeg decoder only when that decoder supports
        // the sample MIME type.
        if (isVideo && format != null &&
            decoderPolicy.videoMode == "smart" &&
            CfFfmpegVideoDecoder.supports(format.sampleMimeType)
        ) {
            mark("decoder_sw_fallback:${decoderPolicy.noteHwFailure(format)}")
            fellBack = true
        }
        // Unlike the video branch, smart audio mode always reports the hardware failure to the
        // policy and returns true.
        if (!isVideo &&
            format != null &&
            decoderPolicy.audioMode == "smart"
        ) {
            mark("decoder_audio_sw_fallback:${decoderPolicy.noteAudioHwFailure(format)}")
            return true
        }
        return fellBack
    }

    private fun httpStatusOf(error: PlaybackException?): Long? {
        // Walks the whole cause chain and returns the first HTTP response code found, or null when
        // no cause is an InvalidResponseCodeException.
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is InvalidResponseCodeException) return cause.responseCode.toLong()
            cause = cause.cause
        }
        return null
    }

    private fun isHls(url: String): Boolean {
        val path = Uri.parse(url).path
        return (path ?: "").lowercase(Locale.ROOT).endsWith(".m3u8")
    }

    // A video decoding failure shortly after a surface swap is retried rather than blamed on the codec.
    private fun isTransientDecoderError(error: PlaybackException): Boolean {
        // Only DECODING_FAILED within SURFACE_SWAP_GRACE_MS (3000 ms) of the last surface change
        // qualifies, and only from a renderer named video.
        if (error.errorCode != PlaybackException.ERROR_CODE_DECODING_FAILED || SystemClock.elapsedRealtime() - surfaceSwappedAt > SURFACE_SWAP_GRACE_MS) {
            return false
        }
        val rendererName = (error as? ExoPlaybackException)?.rendererName
        return (rendererName ?: "").lowercase(Locale.ROOT).contains("video")
    }

    private fun audioGroups(): List<Tracks.Group> = groupsOf(C.TRACK_TYPE_AUDIO)

    private fun groupsOf(type: Int): List<Tracks.Group> =
        exo.currentTracks.groups.filter { it.type == type }

    // Reads container track titles in the background when an audio or text track has no label.
    private fun requestTrackNames(tracks: Tracks) {
        // Does nothing once a lookup has started for this open(), or when there are no sources to
        // read titles from.
        if (namesRequested || namesTargets.isEmpty()) return
        val groups = tracks.groups
        if (groups.isEmpty()) return
        for (group in groups) {
            val type = group.type
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) continue
            // A single audio or text track without a label is enough to start one lookup for all
            // targets; the loop returns right after starting it.
            if ((0 until group.length).any { group.getTrackFormat(it).label == null }) {
                namesRequested = true
                // The generation and targets are captured now, so results that arrive after
                // another open() are dropped instead of labelling the new source's tracks.
                val generation = openGeneration
                val targets = namesTargets
                val thread = Thread {
                    val names = HashMap<String, String>()
                    for ((source, uri, tag) in targets) {
                        for ((key, value) in CfMp4Names.read(source, uri, if (tag == "") null else tag)) {
                            names[if (tag == "") "" + key else key] = value
                        }
                    }
                    // An empty result posts nothing, which leaves trackNames and tracksVersion as
                    // they were.
                    if (names.isEmpty()) return@Thread
                    handler.post {
                        // Runs on the main thread, so the generation check, the map swap and the
                        // version bump cannot interleave with open().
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
        // An unknown duration (C.TIME_UNSET) is sent as 0; the buffering and ended flags come
        // straight from the playback state.
        val duration = exo.duration
        val display = displaySize(exo.videoSize)
        val error = lastError
        emit.invoke(
            PlayerStateMessage(
                id,
                exo.currentPosition,
                if (duration == C.TIME_UNSET) 0L else duration,
                exo.bufferedPosition,
                exo.isPlaying,
                exo.playbackState == Player.STATE_BUFFERING,
                exo.playbackState == Player.STATE_ENDED,
                display.width.toLong(),
                display.height.toLong(),
                display.pixelWidthHeightRatio.toDouble(),
                error?.errorCodeName,
                error?.message,
                httpStatusOf(lastError),
                cueText,
                tracksVersion,
            ),
        )
    }

    // Software-decoded frames: apply the pixel aspect ratio and rotation of the playing format.
    private fun displaySize(size: VideoSize): VideoSize {
        // Only ffmpeg-decoded output is adjusted; other decoders' sizes are returned unchanged.
        val decoder = videoDecoder
        if (decoder == null || !decoder.startsWith(SW_VIDEO_DECODER_PREFIX)) return size
        val width = size.width
        val height = size.height
        if (width > 0) {
            val format = exo.videoFormat
            if (format != null) {
                // A non-positive pixel ratio is treated as 1. With a 90 or 270 degree rotation,
                // width and height swap and the ratio inverts: 1920x1080 at ratio 1.0 becomes
                // 1080x1920 at ratio 1.0.
                val ratio = format.pixelWidthHeightRatio.takeIf { it > 0.0f } ?: 1.0f
                val rotation = format.rotationDegrees
                if (rotation != 90 && rotation != 270) {
                    return VideoSize(width, height, ratio)
                }
                return VideoSize(height, width, 1.0f / ratio)
            }
        }
        return size
    }

    private fun launchIntent(): PendingIntent? {
        // Returns null when the package has no launch intent; the flags bring an existing activity
        // to the front instead of creating another.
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
        // A refusal with a decoder name is remembered by the policy; the fallback check is then
        // posted to the main handler before it touches exo.
        if (!ok && decoderName.isNotEmpty()) {
            decoderPolicy.noteToneMapRefused(decoderName)
            handler.post {
                val format = exo.videoFormat
                // The renderers are rebuilt only in smart video mode and only when the policy
                // moves this HDR format to software decoding; clearing the per-MIME map keeps that
                // planned switch from counting as a decoder change.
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
        // Does nothing without media items or in the idle state. Stopping and preparing again at
        // the saved position builds fresh renderers, and playWhenReady is restored afterwards.
        if (exo.mediaItemCount != 0 && exo.playbackState != Player.STATE_IDLE) {
            val position = exo.currentPosition
            val playWhenReady = exo.playWhenReady
            exo.stop()
            exo.seekTo(position)
            exo.prepare()
            exo.setPlayWhenReady(playWhenReady)
        }
    }

    // Error class plus a short detail: renderer name, message and the top stack frames of the deepest cause.
    private fun causeOf(error: PlaybackException): Pair<String, String> {
        // At most MAX_CAUSE_DEPTH (8) causes are followed, so a long or looping cause chain still
        // ends.
        var deepest: Throwable = error
        var probe: Throwable? = error.cause
        var steps = 0
        while (probe != null && steps++ < MAX_CAUSE_DEPTH) {
            deepest = probe
            probe = probe.cause
        }
        val rendererName = (error as? ExoPlaybackException)?.takeIf { it.type == ExoPlaybackException.TYPE_RENDERER }?.rendererName
        val frames = deepest.stackTrace.take(MAX_CAUSE_FRAMES).joinToString(" < ") { frame ->
            frame.className.split('.').takeLast(2).joinToString(".") +
                "." + frame.methodName + ":" + frame.lineNumber
        }
        val detail = listOfNotNull(
            rendererName?.let { "[$it]" },
            deepest.message,
            frames.takeIf { it.isNotEmpty() }?.let { "@ $it" },
        ).joinToString(" ")
        // The detail is cut to MAX_CAUSE_MESSAGE (255) characters; the class name is returned
        // whole.
        return Pair(deepest.javaClass.name, detail.take(MAX_CAUSE_MESSAGE))
    }

    // Track labels: the format's own label, else a container title read for this source.
    private fun labelOf(
        group: Tracks.Group,
        format: Format,
    ): String? {
        format.label?.let {
            return it
        }
        val raw = format.id ?: return null
        // With a merged separate audio source, groups whose id starts with "1:" come from that
        // second source and are looked up under its side-band key first, then under the plain
        // format id.
        val sideBand = separateAudio && group.mediaTrackGroup.id.startsWith("1:")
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
            effects.boost.toLong(),
            effects.nightMode,
            effects.nightModeSupported,
            effects.presets(),
            effects.preset.toLong(),
        )

    fun audioTracks(): List<AudioTrackMessage> =
        audioGroups().flatMapIndexed { i, group ->
            (0 until group.length)
                .filter { group.getTrackSupport(it) == C.FORMAT_HANDLED }
                .map { t ->
                    val format = group.getTrackFormat(t)
                    AudioTrackMessage(
                        "$i:$t",
                        format.language,
                        labelOf(group, format),
                        group.isTrackSelected(t),
                    )
                }
        }

    fun diagnostics(): PlayerDiagnosticsMessage {
        // Builds one diagnostics snapshot: timing since open(), network bytes and host, formats
        // and decoders, rebuffer and dropped-frame counts, the bandwidth estimate and connection
        // timings.
        val videoFormat = exo.videoFormat
        val audioFormat = exo.audioFormat
        val entries = synchronized(timeline) {
            timeline.map { (at, event) -> TimelineEntryMessage(at, event) }
        }
        val vDecoder = videoDecoder
        val bitrateEstimate = synchronized(bandwidthMeter) { bandwidthMeter.bitrateEstimate }
        return PlayerDiagnosticsMessage(
            stateName(exo.playbackState),
            SystemClock.elapsedRealtime() - openedAt,
            networkBytes.get(),
            firstFrameMs >= 0L,
            entries,
            host,
            firstFrameMs.takeIf { it >= 0L },
            videoFormat?.sampleMimeType,
            videoFormat?.codecs,
            videoFormat?.width?.takeIf { it > 0 }?.toLong(),
            videoFormat?.height?.takeIf { it > 0 }?.toLong(),
            videoFormat?.bitrate?.takeIf { it > 0 }?.toLong(),
            vDecoder,
            vDecoder?.let { !isSoftwareDecoder(it) },
            audioFormat?.sampleMimeType,
            audioFormat?.channelCount?.takeIf { it > 0 }?.toLong(),
            audioDecoder,
            videoFormat?.let { colorLabel(it) },
            videoFormat?.frameRate?.takeIf { it > 0.0f }?.toDouble(),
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
            connectStats.newConnections.get().toLong(),
        )
    }

    fun forgetDecoderFailures() {
        // Clears both this player's policy state and the failures stored for the context, so later
        // sessions also start without them.
        decoderPolicy.forgetNow()
        CfDecoderPolicy.forgetFailures(context)
        mark("decoder_forget")
    }

    fun open(message: MediaSourceMessage) {
        // Every per-source counter and error field is reset before the new source is built, so
        // diagnostics and the timeline describe only this source.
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
        val metadataBuilder = MediaMetadata.Builder()
        metadataBuilder.setTitle(message.title)
        metadataBuilder.setArtist(message.subtitle)
        val metadata = metadataBuilder.build()

        // Bumping the generation makes any name lookup still running for the previous source
        // discard its results.
        openGeneration++
        trackNames = emptyMap()
        namesRequested = false
        separateAudio = message.audioUrl != null
        namesTargets =
            buildList<Triple<DataSource.Factory, Uri, String?>> {
                // Titles are read from the main URL only for non-HLS online sources; a separate
                // audio URL is always added with its own tag.
                if (message.downloadId == null && !isHls(message.url)) {
                    add(Triple(dataSources, Uri.parse(message.url), null))
                }
                message.audioUrl?.let { add(Triple(dataSources, Uri.parse(it), "")) }
            }

        val downloadId = message.downloadId
        val source: MediaSource =
            downloadId?.let {
                // A missing download, or one that is incomplete or fails the integrity check,
                // throws FlutterError before the player is touched.
                val downloaded = CfDownloads.download(context, it)
                    ?: throw FlutterError("download_not_found", "No download with id $it", null)

                if (downloaded.state != Download.STATE_COMPLETED || !CfDownloads.isIntact(downloaded)) {
                    throw FlutterError("download_incomplete", "Download $it is not complete", null)
                }

                val offline = CfDownloads.offlineSource(context)
                val stored = downloaded.request
                // For downloads, the titles are read from the offline cache under the request's
                // custom cache key, or its id when none is set.
                namesTargets = listOf(Triple(offline, stored.uri, stored.customCacheKey ?: stored.id))
                val offlineSources = DefaultMediaSourceFactory(CfDownloads.offlineSource(context))
                val request = downloaded.request
                val itemBuilder = request.toMediaItem().buildUpon()
                itemBuilder.setMediaMetadata(metadata)
                offlineSources.createMediaSource(itemBuilder.build())
            } ?: run {
                val uri = Uri.parse(message.url)
                val mimeType = if (isHls(message.url)) MimeTypes.APPLICATION_M3U8 else null
                mediaSources.createMediaSource(
                    MediaItem.Builder().setUri(uri).setMimeType(mimeType).setMediaMetadata(metadata).build(),
                )
            }

        val audioUrl = message.audioUrl
        val item = if (audioUrl != null) {
            // MergingMediaSource plays the video source and the separate audio URL together as one
            // item.
            MergingMediaSource(source, mediaSources.createMediaSource(MediaItem.fromUri(audioUrl)))
        } else {
            source
        }

        cueText = null
        // Subtitles start disabled with no text overrides on every open(); selectTextTrack turns
        // them on.
        exo
            .setTrackSelectionParameters(
                exo.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .build(),
            )
        Log.d(
            TAG,
            "open start=${message.startMs} audio=${message.audioUrl != null} " +
                "offline=${message.downloadId != null}",
        )
        val items = Collections.singletonList(item)
        // The single item starts at message.startMs; prepare and playWhenReady then start loading
        // and playback.
        exo.setMediaSources(items, 0, message.startMs)
        exo.prepare()
        exo
            .setPlayWhenReady(true)
        emitState()
    }

    fun pause() {
        exo
            .setPlayWhenReady(false)
    }

    fun play() {
        // From the idle state, for example after an error, the stored error is cleared and the
        // player is prepared again before playing.
        if (exo.playbackState == Player.STATE_IDLE) {
            lastError = null
            exo.prepare()
        }

        exo
            .setPlayWhenReady(true)
    }

    fun release() {
        // The ticker stops first so it cannot post into a released player; an exception from
        // session.release is swallowed so that exo and the producer are still released.
        handler.removeCallbacks(ticker)
        effects.release()
        if (background) {
            CfPlaybackService.stop(context, session)
        }

        try {
            session.release()
        } catch (_: Exception) {
        }
        exo.release()
        producer.release()
    }

    fun seekTo(
        position: Long,
        recovery: Boolean,
    ) {
        // Both seek kinds open the quiet window so the buffering they cause is not counted as a
        // rebuffer.
        mark(if (recovery) "seek_fast" else "seek")
        quietUntil = SystemClock.elapsedRealtime() + QUIET_MS
        // Recovery seeks snap to the previous sync frame; normal seeks use SMOOTH_SEEK, which
        // allows landing up to 1.5 s on either side of the target on a sync frame.
        exo.setSeekParameters(if (recovery) SeekParameters.PREVIOUS_SYNC else SMOOTH_SEEK)
        exo.seekTo(position)
    }

    fun selectAudioTrack(id: String) {
        // The id has the "group:track" form from audioTracks; an unknown group index is ignored,
        // while a non-numeric part throws.
        val (g, t) = id.split(':').map { it.toInt() }
        val group = audioGroups().getOrNull(g) ?: return
        exo.setTrackSelectionParameters(
            exo.trackSelectionParameters
                .buildUpon()
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, t))
                .build(),
        )
    }

    fun selectTextTrack(id: String?) {
        // Any text override is cleared; null disables text, while an id turns text on and selects
        // that track, and an unknown group index changes nothing.
        cueText = null
        val parameters = exo.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT)
        if (id == null) {
            exo.setTrackSelectionParameters(parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build())
        } else {
            val (g, t) = id.split(':').map { it.toInt() }
            val group = groupsOf(C.TRACK_TYPE_TEXT).getOrNull(g) ?: return
            exo.setTrackSelectionParameters(
                parameters
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, t))
                    .build(),
            )
        }
        emitState()
    }

    fun selectVideoTrack(
        id: String?,
        maxHeight: Long?,
    ) {
        val parameters = exo.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO)

        // Video size is capped to the screen, and the height further to the requested maximum.
        val screenCap = CfTrackSelector.screenCap(context)
        val capWidth = screenCap?.first ?: Int.MAX_VALUE
        val capHeight = screenCap?.second ?: Int.MAX_VALUE
        val requested = maxHeight?.takeIf { it > 0L }?.toInt() ?: Int.MAX_VALUE
        val height = min(capHeight, requested)
        if (capWidth == Int.MAX_VALUE && height == Int.MAX_VALUE) {
            parameters.setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
        } else {
            parameters.setMaxVideoSize(capWidth, height)
        }

        // The optional id has the audioTracks "group:track" form among video groups; an unknown
        // group only applies the size limit.
        if (id != null) {
            val (g, t) = id.split(':').map { it.toInt() }
            val group = groupsOf(C.TRACK_TYPE_VIDEO).getOrNull(g)
            if (group != null) {
                parameters.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, t))
            }
        }

        quietUntil = SystemClock.elapsedRealtime() + QUIET_MS
        exo.setTrackSelectionParameters(parameters.build())
    }

    fun setBackgroundPlayback(
        background: Boolean,
        artworkUrl: String?,
    ) {
        // A blank URL counts as no artwork. When the mode is unchanged, only a changed artwork
        // refreshes the running service.
        val parsed = artworkUrl?.takeIf { !it.isBlank() }?.let { Uri.parse(it) }
        val unchanged = parsed == artwork
        artwork = parsed

        if (background == this.background) {
            if (background && !unchanged) CfPlaybackService.refresh(session)
            return
        }

        this.background = background
        // Background mode holds a network wake lock so streaming continues with the screen off,
        // and starts the playback service; leaving it releases both.
        val wakeMode = if (background) C.WAKE_MODE_NETWORK else C.WAKE_MODE_NONE
        exo.setWakeMode(wakeMode)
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
        // Modes not listed in CfChannelProcessor.MODES are ignored.
        if (mode in CfChannelProcessor.MODES) {
            channels.mode = mode
        }
    }

    fun setDecoderModes(videoMode: String, audioMode: String) {
        // Unknown modes fall back to "smart"; the renderers are rebuilt only when either mode
        // actually changes.
        val video = videoMode.takeIf { it in VIDEO_MODES } ?: "smart"
        val audio = audioMode.takeIf { it in AUDIO_MODES } ?: "smart"
        if (decoderPolicy.videoMode != video || decoderPolicy.audioMode != audio) {
            decoderPolicy.videoMode = video
            decoderPolicy.audioMode = audio
            mark("decoder_mode:$video/$audio")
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
        exo.setPlaybackSpeed(speed.toFloat())
    }

    fun setVideoEnabled(enabled: Boolean) {
        // Returns early when the video track type is already in the requested state, so repeated
        // calls neither touch the parameters nor log events.
        val disabled = exo.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO)
        if (disabled == !enabled) {
            return
        }

        exo.setTrackSelectionParameters(
            exo.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !enabled).build(),
        )
        mark(if (enabled) "video_on" else "audio_only")
    }

    fun textTracks(): List<TextTrackMessage> =
        groupsOf(C.TRACK_TYPE_TEXT).flatMapIndexed { i, group ->
            (0 until group.length)
                .filter { group.getTrackSupport(it) == C.FORMAT_HANDLED }
                .mapNotNull { t ->
                    val format = group.getTrackFormat(t)
                    // Bitmap subtitle formats are not offered.
                    if (format.sampleMimeType in BITMAP_SUBTITLES) {
                        null
                    } else {
                        TextTrackMessage(
                            "$i:$t",
                            format.language,
                            labelOf(group, format),
                            group.isTrackSelected(t),
                            // forced
                            format.selectionFlags and C.SELECTION_FLAG_FORCED != 0,
                            // default
                            format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0,
                        )
                    }
                }
        }

    fun videoTracks(): List<VideoTrackMessage> =
        groupsOf(C.TRACK_TYPE_VIDEO).flatMapIndexed { i, group ->
            (0 until group.length)
                .filter { group.getTrackSupport(it) == C.FORMAT_HANDLED }
                .map { t ->
                    val format = group.getTrackFormat(t)
                    VideoTrackMessage(
                        "$i:$t",
                        format.width.toLong(),
                        format.height.toLong(),
                        format.bitrate.toLong(),
                        group.isTrackSelected(t),
                        format.label,
                    )
                }
        }

    private companion object {
        const val MAX_CAUSE_DEPTH = 8
        const val MAX_CAUSE_FRAMES = 3
        const val MAX_CAUSE_MESSAGE = 255
        /**
         * Length of the window after seeks, track changes and video selection during which
         * buffering does not count as a rebuffer.
         */
        const val QUIET_MS = 2000L
        private const val SURFACE_SWAP_GRACE_MS = 3000L
        const val SW_VIDEO_DECODER_PREFIX = "ffmpeg-"
        const val TAG = "CfPlayer"
        const val TICK_MS = 500L
        const val TIMELINE_MAX = 60

        /**
         * SeekParameters values are in microseconds, so each tolerance here is 1.5 seconds.
         */
        val SMOOTH_SEEK = SeekParameters(1_500_000L, 1_500_000L)
        private val VIDEO_MODES = setOf("smart", "hw", "sw")
        private val AUDIO_MODES = setOf("smart", "system", "sw")
        /**
         * Error codes that make handleDecoderFailure consider a decoder fallback at all.
         */
        private val DECODER_ERRORS = setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        )
        /**
         * The subset of decoder errors that also excludes the failing hardware decoder by name.
         */
        private val EXCLUDING_ERRORS = setOf(PlaybackException.ERROR_CODE_DECODING_FAILED, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)
        /**
         * Bitmap subtitle formats, which textTracks leaves out.
         */
        val BITMAP_SUBTITLES = setOf(MimeTypes.APPLICATION_PGS, MimeTypes.APPLICATION_VOBSUB, MimeTypes.APPLICATION_DVBSUBS)
        val HIDDEN_COMMANDS = intArrayOf()

        fun colorLabel(format: Format): String {
            val codecs = format.codecs
            if (codecs != null) {
                val lower = codecs.lowercase(Locale.ROOT)
                // Codec strings starting with "dvh" or "dva" are labelled Dolby Vision before the
                // transfer function is checked.
                if (lower.startsWith("dvh") || lower.startsWith("dva")) {
                    return "Dolby Vision"
                }
            }
            val transfer = format.colorInfo?.colorTransfer
            if (transfer == C.COLOR_TRANSFER_ST2084) return ""
            if (transfer == C.COLOR_TRANSFER_HLG) return ""
            if (CfDecoderPolicy.isHdr(format)) return ""
            return ""
        }

        fun isSoftwareDecoder(name: String): Boolean {
            // Matches the decoder name case-insensitively against name patterns, including the
            // platform's Google and Android codec prefixes and ffmpeg; diagnostics reports the
            // inverse as the hardware flag.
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
                Player.STATE_IDLE -> "idle"
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_READY -> "ready"
                else -> "ended"
            }
    }
}
