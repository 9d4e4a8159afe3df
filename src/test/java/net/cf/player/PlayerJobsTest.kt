/*
 * Runs the plugin end to end under Robolectric. PluginDart starts MainActivity, and each test
 * calls the host APIs through the engine's messenger against media served by LocalServer. The
 * tests then check the playerStates stream, the diagnostics call, and Robolectric's records of
 * started services and written audio. setUp installs fake H.264 and AAC decoders that copy input
 * to output, so media3 finds decoders and renders on the JVM. Waits go through until, and tearDown
 * destroys the activity, which releases the players, then stops the server.
 */
package net.cf.player

import android.content.ComponentName
import android.content.Context
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper.getMainLooper
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

/** The player API, called from Dart through the plugin as the app registers it. */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server and port.
     */
    private val server = LocalServer(File("example/media"))
    private lateinit var dart: PluginDart
    /**
     * Every playerStates event, for all players and in arrival order, including any "end" or error
     * strings; state keeps only the PlayerStateMessage items.
     */
    private lateinit var states: MutableList<Any?>

    @Before
    fun setUp() {
        // The device's decoders: H.264 and AAC, passing their input through (media3 caches the
        // decoders it found, across tests too).
        MediaCodecUtil.clearDecoderInfoCache()
        for ((name, mime) in listOf("test.avc" to MediaFormat.MIMETYPE_VIDEO_AVC, "test.aac" to MediaFormat.MIMETYPE_AUDIO_AAC)) {
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            if (mime == MediaFormat.MIMETYPE_VIDEO_AVC) {
                caps.setColorFormats(intArrayOf(0x7F420888))
                    .setProfileLevels(intArrayOf(1, 2, 8, 0x10000).map { p -> CodecProfileLevel().apply { profile = p; level = 0x10000 } }.toTypedArray())
            }
            // The codec list is what media3 queries to choose a decoder; the decoder's callback
            // copies each input buffer to the output unchanged.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(200_000, 200_000) { input, output -> output.put(input) })
        }
        dart = PluginDart()
        // Robolectric gives the activity the application's context, which has no display; a real
        // activity's context has one (the player matches the display's rate to the video's).
        ReflectionHelpers.setField(dart.activity.baseContext, "mContextType", 1)
        // Listening here, before any player is created, lets state(id) see the states of every
        // player the test creates.
        states = dart.listen("playerStates")
    }

    @After
    fun tearDown() {
        // The engine goes with the activity, and the plugin releases its players.
        dart.controller.pause().stop().destroy()
        server.close()
    }

    /**
     * Polls condition until it holds. Each round runs the main looper's tasks due in the next 20
     * ms of its clock, then sleeps 5 ms of real time so ExoPlayer's own threads can move on. After
     * 15 real seconds it throws IllegalStateException naming what.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /**
     * The latest state Dart got for the player; last throws NoSuchElementException while none has
     * arrived.
     */
    private fun state(id: Long) = states.filterIsInstance<PlayerStateMessage>().last { it.playerId == id }

    /**
     * Goes through PluginDart.result, so a failed call throws instead of returning the error list.
     */
    private fun call(method: String, vararg args: Any?) = dart.result("Media3HostApi", method, *args)

    private fun diagnostics(id: Long) = call("diagnostics", id) as PlayerDiagnosticsMessage

    private fun events(id: Long) = diagnostics(id).timeline.map { it!!.event }

    /**
     * Returns only once the player reports playing, so tests that use it start from a prepared,
     * playing stream.
     */
    private fun open(source: MediaSourceMessage): Long {
        val id = call("create") as Long
        call("open", id, source)
        until("playing") { state(id).playing }
        return id
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> tracks(kind: String, id: Long) = call(kind, id) as List<T>

    @Test
    fun playsPausesSeeksAStreamWhoseStatesReachDart() {
        val id = open(MediaSourceMessage(server.url("clip.mp4"), startMs = 0L))
        assertTrue(state(id).durationMs > 0 && state(id).videoWidth > 0)
        call("pause", id)
        until("paused") { !state(id).playing }
        call("seekTo", id, 1000L, false)
        until("sought") { state(id).positionMs >= 1000L }
        call("play", id)
        until("playing again") { state(id).playing }
        // Diagnostics are read after the seek and the resume, so the timeline holds every event
        // checked below.
        val d = diagnostics(id)
        assertEquals("127.0.0.1", d.host)
        assertEquals("video/avc" to "test.avc", d.videoMime to d.videoDecoder)
        // An H.264 stream is no Dolby Vision one (codecs dvh*/dva*).
        assertNotEquals("Dolby Vision", d.videoColor)
        assertEquals("audio/mp4a-latm" to "test.aac", d.audioMime to d.audioDecoder)
        assertTrue(d.bytes > 0 && d.firstFrameRendered && d.width!! > 0)
        // Plain HTTP to an address: a timed connect and first byte, no DNS or TLS.
        assertTrue(d.tcpMs != null && d.ttfbMs != null && d.newConnections >= 1 && d.http2 == false)
        assertEquals(null to null, d.dnsMs to d.tlsMs)
        assertTrue(events(id).containsAll(listOf("open", "first_frame", "seek", "playing:true")))
    }

    @Test
    fun aMissingStreamFailsWithItsStatusAndPlayRetriesIt() {
        val id = call("create") as Long
        call("open", id, MediaSourceMessage(server.url("missing.mp4"), startMs = 0L))
        // LocalServer answers 404 for a file it lacks; the player's state carries both the error
        // code and that status until play retries.
        until("failed") { state(id).errorCode != null }
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS" to 404L, state(id).errorCode to state(id).httpStatus)
        assertEquals("androidx.media3.datasource.HttpDataSource\$InvalidResponseCodeException", diagnostics(id).causeClass)
        call("play", id)
        until("retried") { state(id).errorCode == null }
    }

    @Test
    fun listsAndSelectsTheTracksOfAnHlsStream() {
        val id = open(MediaSourceMessage(server.url("hls/index.m3u8"), startMs = 0L))
        val audio = tracks<AudioTrackMessage>("audioTracks", id)
        val video = tracks<VideoTrackMessage>("videoTracks", id)
        assertEquals(listOf("0:0" to true), audio.map { it.id to it.selected })
        assertEquals(listOf("0:0" to true), video.map { it.id to it.selected })
        // The stream's closed captions: off when opened, on and off again on request.
        val text = { tracks<TextTrackMessage>("textTracks", id).map { it.id to it.selected } }
        assertEquals(listOf("0:0" to false), text())
        call("selectTextTrack", id, "0:0")
        until("captions on") { text() == listOf("0:0" to true) }
        call("selectTextTrack", id, null)
        until("captions off") { text() == listOf("0:0" to false) }
        call("selectAudioTrack", id, "0:0")
        call("selectVideoTrack", id, "0:0", 720L)
        until("selected") { tracks<AudioTrackMessage>("audioTracks", id).single().selected }
        // An empty track id fails that call alone; the player plays on.
        assertEquals(3, dart.call("Media3HostApi", "selectAudioTrack", id, "").size)
        call("setVideoEnabled", id, false)
        until("audio only") { tracks<VideoTrackMessage>("videoTracks", id).none { it.selected } }
        // Robolectric's audio clock runs ahead of the video, so playing flips with buffering.
        until("playing on audio only") { state(id).playing && "audio_only" in events(id) }
    }

    @Test
    fun playsAVideoWithItsSeparateAudio() {
        val id = open(MediaSourceMessage(server.url("video.mp4"), audioUrl = server.url("audio.m4a"), startMs = 0L))
        assertEquals(1, tracks<AudioTrackMessage>("audioTracks", id).size)
        assertEquals(1, tracks<VideoTrackMessage>("videoTracks", id).size)
        assertEquals("audio/mp4a-latm", diagnostics(id).audioMime)
    }

    @Test
    fun opensAFinishedDownload() {
        val app = dart.activity.application
        dart.call("DownloadHostApi", "enqueue", "clip", server.url("clip.mp4"), "Clip", true)
        // The system starts the download service with the request.
        Robolectric.buildService(CfDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        until("downloaded") {
            (dart.result("DownloadHostApi", "all") as List<*>).any { (it as DownloadStateMessage).state == "completed" }
        }
        // With the server closed, the open below can only play from the download, and diagnostics
        // then count 0 bytes.
        server.close()
        val id = open(MediaSourceMessage(server.url("clip.mp4"), downloadId = "clip", startMs = 0L))
        assertEquals(0L, diagnostics(id).bytes)
        // A downloadId with no download behind it fails the call, with download_not_found as the
        // error code.
        val missing = dart.call("Media3HostApi", "open", id, MediaSourceMessage("x", downloadId = "none", startMs = 0L))
        assertEquals("download_not_found", missing[0])
    }

    @Test
    fun backgroundPlaybackRunsTheMediaSession() {
        val app = dart.activity.application
        val id = open(MediaSourceMessage(server.url("clip.mp4"), startMs = 0L, title = "Clip"))
        // Turning background playback on starts CfPlaybackService; the title and the artwork URL
        // show up in the session's metadata.
        call("setBackgroundPlayback", id, true, "http://127.0.0.1/art.png")
        val service = ComponentName(app, CfPlaybackService::class.java)
        assertEquals(service, shadowOf(app).nextStartedService.component)
        // The system starts the service, which takes the player's session.
        val session = Robolectric.buildService(CfPlaybackService::class.java).create().get().sessions.single()
        assertEquals("Clip", session.player.mediaMetadata.title.toString())
        assertEquals("http://127.0.0.1/art.png", session.player.mediaMetadata.artworkUri.toString())
        // Speed and pause set through the API show on the session's player, so the session drives
        // the same player.
        call("setSpeed", id, 1.5)
        call("pause", id)
        assertEquals(1.5f, session.player.playbackParameters.speed)
        assertEquals(false, session.player.playWhenReady)
        call("setBackgroundPlayback", id, false, null)
        assertEquals(service, shadowOf(app).nextStoppedService.component)
        // Disposing a player in the background stops the service too.
        call("setBackgroundPlayback", id, true, null)
        call("dispose", id)
        assertEquals(service, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun decoderModesAndForgottenFailures() {
        val prefs = dart.activity.getSharedPreferences("cf_player_decoders", Context.MODE_PRIVATE)
        // Seeds hw_failed with one entry stamped with the current time before the player opens;
        // forgetDecoderFailures below must remove the whole key.
        prefs.edit().putStringSet("hw_failed", setOf("video/avc||sd=2@${System.currentTimeMillis()}")).apply()
        val id = open(MediaSourceMessage(server.url("clip.mp4"), startMs = 0L))
        call("setDecoderModes", id, "hw", "system")
        // Changing modes re-prepares the player and logs a decoder_mode event with both modes in
        // call order; the wait covers both that event and playing again.
        until("reprepared") { state(id).playing && "decoder_mode:hw/system" in events(id) }
        assertEquals("test.avc", diagnostics(id).videoDecoder)
        // Unknown mode names fall back to smart for both, as the logged event shows.
        call("setDecoderModes", id, "?", "?")
        assertTrue("decoder_mode:smart/smart" in events(id))
        call("forgetDecoderFailures", id)
        // Forgetting removes the set itself, so the lookup falls back to its null default.
        assertEquals(null, prefs.getStringSet("hw_failed", null))
        assertTrue("decoder_forget" in events(id))
    }

    @Test
    fun audioEffectsFollowTheirSettings() {
        // The listener may be called off the test thread while until reads the list, hence a
        // concurrent list.
        val written = CopyOnWriteArrayList<ByteArray>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written += data }
        ShadowAudioTrack.addAudioDataListener(listener)
        val id = call("create") as Long
        // Settings made before open are kept for it. The invalid "sideways" is ignored, leaving
        // mono, and a boost of 250 comes back as 200 from audioEffects.
        call("setChannelMode", id, "mono")
        call("setChannelMode", id, "sideways")
        call("setAudioBoost", id, 250L)
        call("setNightMode", id, true)
        call("setEqualizerPreset", id, 1L)
        call("open", id, MediaSourceMessage(server.url("clip.mp4"), startMs = 0L))
        until("audio written") { written.isNotEmpty() }
        // The listener registry is static, so the listener is removed before any later test runs.
        ShadowAudioTrack.removeAudioDataListener(listener)
        // Mono: the left and right samples of every 16-bit frame are the same.
        assertTrue(written.all { b -> (0 until b.size / 4).all { b[it * 4] == b[it * 4 + 2] && b[it * 4 + 1] == b[it * 4 + 3] } })
        // Robolectric's equalizer offers no presets: the requested one is kept and the equalizer off.
        assertEquals(AudioEffectsMessage("mono", 200L, true, true, emptyList(), 1L), call("audioEffects", id))
        // Nothing may be logged under CfAudio while the effects are set up and applied.
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("CfAudio"))
    }

    @Test
    fun disposedAndUnknownPlayersAreNotFound() {
        val id = call("create") as Long
        call("dispose", id)
        // A disposed id and an id never created both fail with player_not_found, and the message
        // names the id.
        assertEquals("player_not_found", dart.call("Media3HostApi", "play", id)[0])
        assertEquals(listOf("player_not_found", "No player with id 99", null), dart.call("Media3HostApi", "pause", 99L))
    }
}
