/*
 * Opens a live HLS master playlist with two audio and two subtitle renditions in a player running
 * under Robolectric, and waits until all four tracks are listed. It then selects tracks by id and
 * checks which tracks are reported as selected. idleUntil pumps the main looper between polls,
 * because the player reports its state changes there.
 */
package net.cf.player

import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.view.TextureRegistry
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class CfPlayerTest {
    /**
     * The playlists live in this folder, which JUnit removes after the test.
     */
    @get:Rule val dir = TemporaryFolder()

    /**
     * Polls the condition, running pending main-thread tasks between checks, and fails with "timed
     * out" after 10 s.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10L)
        }
    }

    @Test
    fun trackIdsSelectTheirGroupAndTrack() {
        val aac = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC) }
        // Registers an AAC decoder, so the device appears able to decode the mp4a.40.2 audio the
        // master playlist declares.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build(),
            ).build(),
        )
        // A live HLS stream with no segments yet: its tracks come from the playlists alone.
        for (name in listOf("v", "en", "de", "s1", "s2")) {
            // Each media playlist has a header but no segments and no end tag, so the stream stays
            // live and yields no media.
            File(dir.root, "$name.m3u8").writeText("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n")
        }
        val main = File(dir.root, "main.m3u8")
        main.writeText(
            """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="English",LANGUAGE="en",URI="en.m3u8"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="Deutsch",LANGUAGE="de",URI="de.m3u8"
            #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="s",NAME="One",LANGUAGE="en",URI="s1.m3u8"
            #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="s",NAME="Two",LANGUAGE="fr",URI="s2.m3u8"
            #EXT-X-STREAM-INF:BANDWIDTH=1000000,CODECS="avc1.64001f,mp4a.40.2",AUDIO="a",SUBTITLES="s"
            v.m3u8
            """.trimIndent(),
        )
        val producer = FlutterRenderer().createSurfaceProducer(TextureRegistry.SurfaceLifecycle.manual)
        // The empty lambda ignores whatever the player reports through it.
        val player = CfPlayer(RuntimeEnvironment.getApplication(), producer) {}
        player.open(MediaSourceMessage(Uri.fromFile(main).toString(), startMs = 0L))
        // Selecting tracks before both lists are complete would race the playlist loading.
        idleUntil { player.audioTracks().size == 2 && player.textTracks().size == 2 }
        // Ids are "group:track" among the groups of one type; each selection replaces the last.
        for (id in listOf("1:0", "0:0", "1:0")) {
            player.selectAudioTrack(id)
            // Waits until exactly this id, and no other, is selected.
            idleUntil { player.audioTracks().filter { it.selected }.map { it.id } == listOf(id) }
        }
        player.selectTextTrack("1:0")
        // Text group 1 is the second rendition, Two, whose language is fr.
        idleUntil { player.textTracks().filter { it.selected }.map { it.language } == listOf("fr") }
        // Passing null clears every text selection.
        player.selectTextTrack(null)
        idleUntil { player.textTracks().none { it.selected } }
        // Audio languages are listed in playlist order, and selecting tracks has not reordered
        // them.
        assertEquals(listOf("en", "de"), player.audioTracks().map { it.language })
        // Releases the player and the surface producer it was given.
        player.release()
    }
}
