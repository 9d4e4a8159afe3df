/*
 * Tests the generated Pigeon layer on a bare DartExecutor, with no activity or Dart isolate: the
 * codec's round trip of each message type, the host API's reply lists, and the playerStates stream
 * handler. Each test sends on the dev.flutter.pigeon.cf_player channel names as Dart would and
 * takes the reply in the send callback.
 */
package net.cf.player

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Media3ApiPigeonTest {
    private val dart = DartExecutor()

    @Test
    fun codecRoundTripsEveryMessage() {
        // Each message sets some optional fields by name, so a field the codec loses or mixes up
        // breaks the equality check below.
        val messages = listOf(
            MediaSourceMessage("u", audioUrl = "a", startMs = 5),
            PlayerStateMessage(1, 2, 3, 4, true, false, false, 5, 6, 1.5, httpStatus = 404, tracksVersion = 7),
            TextTrackMessage("t", "en", null, true, false, true),
            ExitInfoMessage("crash", true, 9),
            PickedFileMessage("/p", "n"),
            NetworkStateMessage(true),
            VideoTrackMessage("v", 1920, 1080, 5000, true),
            AudioEffectsMessage("stereo", 150, true, false, listOf("Flat", "Rock"), 1),
            VolumeKeyMessage(0.5, 120),
            PipStateMessage(false),
            OrientationMessage(270),
            AudioTrackMessage("a", label = "x", selected = false),
            PlayerDiagnosticsMessage(
                "ready", 1, 2, true, listOf(TimelineEntryMessage(3, "open")), rebufferCount = 4, rebufferMs = 5,
                droppedFrames = 6, throughputKbps = 7, decoderFallback = false, decoderExcluded = true, newConnections = 8,
            ),
            DeviceInfoMessage(network = "wifi", lowRam = false, batterySaver = true, dataSaver = false),
            DownloadStateMessage("d", "failed", 10, failureKind = "link", percent = 0.25, stopReason = 0),
            DownloadStorageMessage("/d", "internal", true, 1, 2, 3, 4, 5, cardFreeBytes = 6),
            ExportProgressMessage("/s", 50.0),
            StorageMoveMessage(12.5),
        )
        val codec = Media3ApiPigeonCodec()
        val buffer = codec.encodeMessage(messages)
        // flip sets the limit to the encoded length and the position to 0, so decoding reads
        // exactly the bytes just written.
        assertEquals(messages, codec.decodeMessage(buffer.flip()))
    }

    @Test
    fun hostApiRepliesResultOrWrappedError() {
        // A proxy stands in for the API: create returns 7, play throws a FlutterError, pause
        // throws a plain exception, and every other method returns null, so setSpeed succeeds with
        // a null result.
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Media3HostApi::class.java)) { _, method, args ->
            when (method.name) {
                "create" -> 7L
                "play" -> throw FlutterError("player_not_found", "No player with id ${args[0]}", null)
                "pause" -> throw IllegalStateException("boom")
                else -> null
            }
        } as Media3HostApi
        Media3HostApi.setUp(dart, api)
        fun call(method: String, vararg args: Any?): List<*> {
            var reply: Any? = null
            BasicMessageChannel(dart.dartMessenger, "dev.flutter.pigeon.cf_player.Media3HostApi.$method", Media3HostApi.codec)
                .send(args.toList()) { reply = it }
            // The reply is read right after send, so this relies on the handler answering on this
            // thread before send returns.
            return reply as List<*>
        }
        assertEquals(listOf(7L), call("create"))
        assertEquals(listOf(null), call("setSpeed", 7L, 1.5))
        assertEquals(listOf("player_not_found", "No player with id 3", null), call("play", 3L))
        val error = call("pause", 7L)
        // An exception that is no FlutterError is wrapped: its simple class name becomes the code
        // and its toString the message.
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: boom"), error.take(2))
        // Passing null removes the handlers, so a message to create then gets a null reply and
        // cleared changes from "none" to null.
        Media3HostApi.setUp(dart, null)
        var cleared: Any? = "none"
        dart.dartMessenger.send("dev.flutter.pigeon.cf_player.Media3HostApi.create", null) { cleared = it }
        assertEquals(null, cleared)
    }

    @Test
    fun stateStreamReplaysLatestAndStopsOnCancel() {
        val events = StateEvents()
        PlayerStatesStreamHandler.register(dart, events)
        val channel = "dev.flutter.pigeon.cf_player.Media3Events.playerStates"
        val received = mutableListOf<Any?>()
        dart.dartMessenger.setMessageHandler(channel) { message, _ ->
            received += Media3ApiPigeonMethodCodec.decodeEnvelope(message)
        }
        fun state(id: Long, position: Long) = PlayerStateMessage(id, position, 0, 0, true, false, false, 0, 0, 1.0, tracksVersion = 0)
        // Two states are emitted before anyone listens; on listen only the latest, at position 20,
        // reaches the channel, and the state emitted after cancel never arrives.
        events.emit(state(1, 10))
        events.emit(state(1, 20))
        dart.dartMessenger.send(channel, Media3ApiPigeonMethodCodec.encodeMethodCall(MethodCall("listen", null)))
        events.emit(state(2, 5))
        dart.dartMessenger.send(channel, Media3ApiPigeonMethodCodec.encodeMethodCall(MethodCall("cancel", null)))
        events.emit(state(2, 6))
        assertEquals(listOf(state(1, 20), state(2, 5)), received)
    }
}
