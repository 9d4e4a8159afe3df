/*
 * The player operations that Dart calls, one message channel per operation
 * (dev.flutter.pigeon.cf_player.Media3HostApi.<operation>), in the form of DeviceHostApi. The
 * arguments arrive as a positional list; player ids are Longs.
 */
package net.cf.player

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * None of these operations suspend, so each handler replies before it returns. Every operation
 * except create takes a player id as its first argument, and setUp reads that id as a Long.
 */
interface Media3HostApi {
    /**
     * The Long returned here becomes the reply's only element. It is the value Dart then passes as
     * playerId to the other operations.
     */
    fun create(): Long
    /**
     * The codec has already decoded the source into a MediaSourceMessage by the time it arrives. A
     * value of any other type fails the cast in setUp.
     */
    fun open(playerId: Long, source: MediaSourceMessage)
    fun play(playerId: Long)
    fun pause(playerId: Long)
    fun seekTo(playerId: Long, positionMs: Long, keepPlaying: Boolean)
    fun setSpeed(playerId: Long, speed: Double)
    fun audioTracks(playerId: Long): List<AudioTrackMessage>
    fun selectAudioTrack(playerId: Long, trackId: String)
    fun textTracks(playerId: Long): List<TextTrackMessage>
    /**
     * Unlike selectAudioTrack, the track id may be null here. setUp casts it as String?
     * accordingly.
     */
    fun selectTextTrack(playerId: Long, trackId: String?)
    fun videoTracks(playerId: Long): List<VideoTrackMessage>
    /**
     * Both the track id and the height cap may be null, and each is cast as nullable in setUp.
     */
    fun selectVideoTrack(playerId: Long, trackId: String?, maxHeight: Long?)
    fun setVideoEnabled(playerId: Long, enabled: Boolean)
    fun setBackgroundPlayback(playerId: Long, enabled: Boolean, artworkUrl: String?)
    fun setChannelMode(playerId: Long, mode: String)
    fun setDecoderModes(playerId: Long, active: String, backup: String)
    fun forgetDecoderFailures(playerId: Long)
    fun setNightMode(playerId: Long, enabled: Boolean)
    fun setEqualizerPreset(playerId: Long, preset: Long)
    fun setAudioBoost(playerId: Long, percent: Long)
    fun audioEffects(playerId: Long): AudioEffectsMessage
    fun diagnostics(playerId: Long): PlayerDiagnosticsMessage
    fun dispose(playerId: Long)

    companion object {
        // Each host API holds its own lazily built codec instance. This one is of the same class
        // as DownloadHostApi's.
        val codec: MessageCodec<Any?> by lazy {
            Media3ApiPigeonCodec()
        }

        // Registers every channel, or clears them all when api is null.
        @JvmOverloads
        fun setUp(binaryMessenger: BinaryMessenger, api: Media3HostApi?, messageChannelSuffix: String = "") {
            // Appends ".suffix" only when a suffix is given. With the default empty suffix the
            // names end at the operation.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
            // Binds the messenger, codec and api, leaving each line below to name its operation
            // and unpack its arguments. A null api makes serveHostApi clear the channel instead.
            fun serve(operation: String, call: suspend (Media3HostApi, List<Any?>) -> Any?) = serveHostApi(
                binaryMessenger, "dev.flutter.pigeon.cf_player.Media3HostApi.$operation$separatedMessageChannelSuffix", codec, api, call,
            )
            // Ignores the argument list, so create works whatever list Dart sends.
            serve("create") { api, _ -> api.create() }
            serve("open") { api, args -> api.open(args[0] as Long, args[1] as MediaSourceMessage) }
            serve("play") { api, args -> api.play(args[0] as Long) }
            serve("pause") { api, args -> api.pause(args[0] as Long) }
            serve("seekTo") { api, args -> api.seekTo(args[0] as Long, args[1] as Long, args[2] as Boolean) }
            // The cast demands a Double. A speed sent as an integer arrives as another type and
            // throws, and the reply reports that as an error.
            serve("setSpeed") { api, args -> api.setSpeed(args[0] as Long, args[1] as Double) }
            serve("audioTracks") { api, args -> api.audioTracks(args[0] as Long) }
            serve("selectAudioTrack") { api, args -> api.selectAudioTrack(args[0] as Long, args[1] as String) }
            serve("textTracks") { api, args -> api.textTracks(args[0] as Long) }
            serve("selectTextTrack") { api, args -> api.selectTextTrack(args[0] as Long, args[1] as String?) }
            serve("videoTracks") { api, args -> api.videoTracks(args[0] as Long) }
            // A null in either of the last two positions passes the nullable casts unchanged.
            serve("selectVideoTrack") { api, args -> api.selectVideoTrack(args[0] as Long, args[1] as String?, args[2] as Long?) }
            serve("setVideoEnabled") { api, args -> api.setVideoEnabled(args[0] as Long, args[1] as Boolean) }
            serve("setBackgroundPlayback") { api, args -> api.setBackgroundPlayback(args[0] as Long, args[1] as Boolean, args[2] as String?) }
            serve("setChannelMode") { api, args -> api.setChannelMode(args[0] as Long, args[1] as String) }
            serve("setDecoderModes") { api, args -> api.setDecoderModes(args[0] as Long, args[1] as String, args[2] as String) }
            serve("forgetDecoderFailures") { api, args -> api.forgetDecoderFailures(args[0] as Long) }
            serve("setNightMode") { api, args -> api.setNightMode(args[0] as Long, args[1] as Boolean) }
            serve("setEqualizerPreset") { api, args -> api.setEqualizerPreset(args[0] as Long, args[1] as Long) }
            serve("setAudioBoost") { api, args -> api.setAudioBoost(args[0] as Long, args[1] as Long) }
            // These read operations return message objects, which the codec encodes as the reply's
            // single element.
            serve("audioEffects") { api, args -> api.audioEffects(args[0] as Long) }
            serve("diagnostics") { api, args -> api.diagnostics(args[0] as Long) }
            serve("dispose") { api, args -> api.dispose(args[0] as Long) }
        }
    }
}
