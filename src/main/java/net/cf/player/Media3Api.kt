/*
 * The parts that the host APIs and event streams share: the event channels' method codec (the one
 * Media3Api_gKt holds, under both names the stream handlers use), the interface that every
 * stream handler implements, and the serving of one host-API operation on its message channel.
 */
package net.cf.player

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

val Media3ApiPigeonMethodCodec: StandardMethodCodec
    get() = Media3Api_gKt.getMedia3ApiPigeonMethodCodec()

@get:JvmName("getLowerCaseMedia3ApiPigeonMethodCodec")
val media3ApiPigeonMethodCodec: StandardMethodCodec
    get() = Media3ApiPigeonMethodCodec

/** A typed event stream: onListen hands over the sink that events go to until onCancel. */
interface Media3ApiPigeonEventChannelWrapper<T> {
    fun onListen(p0: Any?, sink: PigeonEventSink<T>)

    fun onCancel(p0: Any?)
}

/**
 * Serves one operation on the channel [name], or clears the channel when [api] is null. The
 * message is the operation's argument list; the reply is a list holding the result (null for
 * Unit), or Media3ApiPigeonUtils.wrapError's list when the call throws. A call that does not
 * suspend replies before the handler returns; a suspending one replies when it resumes, on the
 * main thread.
 */
internal fun <A : Any> serveHostApi(
    messenger: BinaryMessenger,
    name: String,
    codec: MessageCodec<Any?>,
    api: A?,
    call: suspend (A, List<Any?>) -> Any?,
) {
    val channel = BasicMessageChannel(messenger, name, codec)
    if (api == null) {
        channel.setMessageHandler(null)
        return
    }
    channel.setMessageHandler { message, reply ->
        CoroutineScope(Dispatchers.Main).launch(start = CoroutineStart.UNDISPATCHED) {
            val wrapped: List<Any?> = try {
                @Suppress("UNCHECKED_CAST")
                listOf(call(api, message as List<Any?>? ?: emptyList()).takeUnless { it == Unit })
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
    }
}
