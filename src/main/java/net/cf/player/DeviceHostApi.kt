/*
 * Exposes host device and window controls to Flutter code, with one message channel per operation.
 * setUp builds a BasicMessageChannel for each operation name. All channels share the lazily built
 * codec, and each routes incoming messages to a private handle function. A handle function unpacks
 * the positional argument list, calls the matching DeviceHostApi method and always replies with a
 * list: either the result as its only element, or the value from Media3ApiPigeonUtils.wrapError
 * when the call throws. The two file pickers suspend, so their handlers reply later from a
 * coroutine rather than before they return.
 */
package net.cf.player

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The host implements this interface and passes it to setUp. Each method is reached only through
 * the handler whose channel carries the same operation name. Non-suspend methods run synchronously
 * inside the message handler, on the thread the messenger delivers on, and their result is sent
 * back before the handler returns.
 */
interface DeviceHostApi {
    /**
     * Width and height arrive as the first and second elements of the enterPip message. The
     * Boolean result becomes the single element of the reply.
     */
    fun enterPip(width: Long, height: Long): Boolean
    /**
     * The Double is sent back unchanged as the only element of the reply. Nothing on this side
     * checks its range.
     */
    fun brightness(): Double
    /**
     * Unit setters like this one are answered with a one-element list holding null, but only after
     * they return without throwing.
     */
    fun setBrightness(value: Double)
    /**
     * Takes three positional arguments in the order enabled, width, height. handleSetAutoPip reads
     * them from list indexes 0, 1 and 2, so that order must match on both sides.
     */
    fun setAutoPip(enabled: Boolean, width: Long, height: Long)
    fun volume(): Double
    fun setVolume(value: Double)
    fun keepScreenOn(enabled: Boolean)
    /**
     * The String is passed through exactly as returned. The handler does not map or validate it.
     */
    fun thermalStatus(): String?
    fun powerSaveMode(): Boolean
    /**
     * A null result is sent as a list holding null, which is the same shape the Unit setters reply
     * with. The caller can tell them apart only by which channel it called.
     */
    fun lastExitInfo(): ExitInfoMessage?
    suspend fun pickSubtitleFile(): PickedFileMessage?
    suspend fun pickFontFile(): PickedFileMessage?
    fun isMetered(): Boolean
    /**
     * The returned message object is placed in the reply list and serialized by the shared codec.
     */
    fun deviceInfo(): DeviceInfoMessage
    /**
     * The flag is read from index 0 of the message and passed straight through.
     */
    fun captureVolumeKeys(enabled: Boolean)
    /**
     * handleLockVolumeKeys reads this flag from index 0 under the local name lockedArg and
     * forwards it unchanged.
     */
    fun lockVolumeKeys(enabled: Boolean)
    fun pipSupported(): Boolean
    fun vpnActive(): Boolean
    fun rotationLocked(): Boolean
    /**
     * The rotation travels as a Long in both directions. It is returned here, and
     * handleSetScreenRotation reads it back from index 0.
     */
    fun displayRotation(): Long
    fun setScreenRotation(rotation: Long)

    /**
     * Holds the shared codec, the per-operation handlers and setUp. Registration needs nothing
     * beyond an implementation and a messenger.
     */
    companion object {
        // Built on first access and then reused by every channel that setUp creates, so all
        // operations encode and decode with the same instance.
        val codec: MessageCodec<Any?> by lazy {
            Media3ApiPigeonCodec()
        }
        // Operations without arguments never read message. The handler only calls the api and
        // wraps the result. Because the catch takes Throwable, even Errors thrown by the
        // implementation become an error reply instead of propagating into the messenger.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleDeviceInfo(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            // Both branches yield a List, so reply.reply runs exactly once whether the call
            // succeeds or throws.
            val wrapped: List<Any?> = try {
                listOf(api.deviceInfo())
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // Expects message to be a list whose first two elements are Longs, width then height. For
        // a message [1280, 720] it calls enterPip(1280, 720), and if that returns true it replies
        // [true].
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleEnterPip(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            // The casts run before the try block. A message of another shape therefore throws out
            // of the handler instead of producing an error reply.
            val args = message as List<Any?>
            val widthArg = args[0] as Long
            val heightArg = args[1] as Long
            val wrapped: List<Any?> = try {
                listOf(api.enterPip(widthArg, heightArg))
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // Follows the no-argument pattern: the Boolean from powerSaveMode becomes the only element
        // of the reply.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handlePowerSaveMode(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val wrapped: List<Any?> = try {
                listOf(api.powerSaveMode())
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // Same no-argument pattern. The reply carries the Boolean from isMetered, or the wrapped
        // exception.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleIsMetered(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val wrapped: List<Any?> = try {
                listOf(api.isMetered())
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // Replies with the current brightness as a one-element list. An exception from the getter
        // becomes the wrapped error list instead.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleBrightness(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val wrapped: List<Any?> = try {
                listOf(api.brightness())
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // The value at index 0 must already be a Double. An integer-typed value fails the cast and
        // never reaches setBrightness.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleSetBrightness(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val args = message as List<Any?>
            val valueArg = args[0] as Double
            val wrapped: List<Any?> = try {
                api.setBrightness(valueArg)
                // listOf(null) is the success reply for Unit methods. It is built only after
                // setBrightness returns, so the caller sees completion only once the setter has
                // run.
                listOf(null)
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // Reads no arguments and returns the Double from volume as the only element of the reply.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleVolume(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val wrapped: List<Any?> = try {
                listOf(api.volume())
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // The new volume is forwarded without clamping. Any range rule belongs to the
        // implementation.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleSetVolume(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val args = message as List<Any?>
            val valueArg = args[0] as Double
            val wrapped: List<Any?> = try {
                api.setVolume(valueArg)
                listOf(null)
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // A single Boolean at index 0 switches volume-key capture. The reply is [null] on success
        // or the wrapped exception.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleCaptureVolumeKeys(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val args = message as List<Any?>
            val enabledArg = args[0] as Boolean
            val wrapped: List<Any?> = try {
                api.captureVolumeKeys(enabledArg)
                listOf(null)
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // Unpacks the flag into lockedArg and forwards it to lockVolumeKeys. Like the other
        // setters, it replies [null] once the call returns.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleLockVolumeKeys(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val args = message as List<Any?>
            val lockedArg = args[0] as Boolean
            val wrapped: List<Any?> = try {
                api.lockVolumeKeys(lockedArg)
                listOf(null)
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // No arguments. The Boolean from pipSupported is sent back so the caller can check before
        // it sends enterPip or setAutoPip.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handlePipSupported(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val wrapped: List<Any?> = try {
                listOf(api.pipSupported())
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // Returns the Boolean from vpnActive in a one-element list. A thrown exception goes
        // through wrapError instead.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleVpnActive(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val wrapped: List<Any?> = try {
                listOf(api.vpnActive())
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // No arguments. The reply carries the Boolean from rotationLocked.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleRotationLocked(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val wrapped: List<Any?> = try {
                listOf(api.rotationLocked())
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // The Long from displayRotation is sent as is. No conversion or range check happens here.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleDisplayRotation(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val wrapped: List<Any?> = try {
                listOf(api.displayRotation())
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // Reads a Long from index 0 and forwards it to setScreenRotation. As with the other
        // setters, success is reported as [null].
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleSetScreenRotation(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val args = message as List<Any?>
            val rotationArg = args[0] as Long
            val wrapped: List<Any?> = try {
                api.setScreenRotation(rotationArg)
                listOf(null)
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // Expects exactly the order enabled, width, height. For a message [true, 640, 360] it
        // calls setAutoPip(true, 640, 360) and replies [null] when that returns.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleSetAutoPip(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val args = message as List<Any?>
            val enabledArg = args[0] as Boolean
            val widthArg = args[1] as Long
            val heightArg = args[2] as Long
            val wrapped: List<Any?> = try {
                api.setAutoPip(enabledArg, widthArg, heightArg)
                listOf(null)
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // A Boolean at index 0 is passed to keepScreenOn. The reply waits until that call has
        // returned.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleKeepScreenOn(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val args = message as List<Any?>
            val enabledArg = args[0] as Boolean
            val wrapped: List<Any?> = try {
                api.keepScreenOn(enabledArg)
                listOf(null)
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // Passes the String from thermalStatus through unchanged as the only element of the reply.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleThermalStatus(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val wrapped: List<Any?> = try {
                listOf(api.thermalStatus())
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // A null from lastExitInfo still counts as success and is sent as [null]. Only a thrown
        // exception produces the wrapError list.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handleLastExitInfo(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            val wrapped: List<Any?> = try {
                listOf(api.lastExitInfo())
            } catch (exception: Throwable) {
                Media3ApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
        }
        // Returns as soon as the coroutine is launched. The reply object is kept by the coroutine
        // until pickSubtitleFile resumes, and a null result is sent as [null].
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handlePickSubtitleFile(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            // The picker suspends, so the reply is sent from a coroutine on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                // Because the try sits inside the coroutine, a failure after suspension still
                // becomes an error reply. Since Throwable is caught, cancellation of the coroutine
                // does too.
                val wrapped: List<Any?> = try {
                    listOf(api.pickSubtitleFile())
                } catch (exception: Throwable) {
                    Media3ApiPigeonUtils.wrapError(exception)
                }
                reply.reply(wrapped)
            }
        }
        // Uses the same launch-and-reply-later pattern as the subtitle picker. The message is
        // never read, and the reply is sent once pickFontFile resumes or throws.
        @Suppress("LocalVariableName", "FunctionName", "RedundantVisibilityModifier", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "RedundantSuppression")
        private fun handlePickFontFile(api: DeviceHostApi, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
            // The picker suspends, so the reply is sent from a coroutine on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                // Catching inside the launched block means an exception never escapes to the
                // scope. It is always turned into a wrapError reply.
                val wrapped: List<Any?> = try {
                    listOf(api.pickFontFile())
                } catch (exception: Throwable) {
                    Media3ApiPigeonUtils.wrapError(exception)
                }
                reply.reply(wrapped)
            }
        }
        // Registers every channel, or clears them all when api is null. Unregistering means
        // calling setUp again with the same messenger and suffix but no api. @JvmOverloads gives
        // Java callers an overload in which the suffix defaults to an empty string.
        @JvmOverloads
        fun setUp(binaryMessenger: BinaryMessenger, api: DeviceHostApi?, messageChannelSuffix: String = "") {
            // An empty suffix leaves channel names unchanged. A suffix such as tv is appended
            // after a dot, giving names ending in DeviceHostApi.brightness.tv, so separately
            // suffixed registrations on one messenger do not collide.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.length > 0) ".$messageChannelSuffix" else ""
            // Each run block scopes its own channel variable. The channel object is not kept after
            // the handler is set.
            run {
                // The full name, including prefix, API name, operation name and suffix, must match
                // the one the Flutter side sends to, or messages are never delivered here.
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.brightness$separatedMessageChannelSuffix", codec)
                // The null check is repeated for every channel so that the same block both
                // installs and removes the handler.
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleBrightness(api, message, reply)
                    }
                } else {
                    // A null handler unregisters this name, so the handler that was installed for
                    // it no longer receives messages.
                    channel.setMessageHandler(null)
                }
            }
            run {
                // Argument-taking channels are wired exactly like the getters. Only their handle
                // function unpacks message.
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.setBrightness$separatedMessageChannelSuffix", codec)
                if (api !=  null) {
                    channel.setMessageHandler { message, reply ->
                        handleSetBrightness(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.volume$separatedMessageChannelSuffix", codec)
                if (api !=  null) {
                    channel.setMessageHandler { message, reply ->
                        handleVolume(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.setVolume$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleSetVolume(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            // keepScreenOn gets its own channel like every other operation, and its handler
            // replies [null] after the call.
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.keepScreenOn$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleKeepScreenOn(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.thermalStatus$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleThermalStatus(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.powerSaveMode$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handlePowerSaveMode(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.lastExitInfo$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleLastExitInfo(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                // Installing the picker handler starts no coroutine. One is launched only for each
                // message that arrives.
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.pickSubtitleFile$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handlePickSubtitleFile(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.pickFontFile$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handlePickFontFile(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.isMetered$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleIsMetered(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                // The handler registered here replies with a DeviceInfoMessage that the shared
                // codec encodes.
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.deviceInfo$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleDeviceInfo(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.captureVolumeKeys$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleCaptureVolumeKeys(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.lockVolumeKeys$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleLockVolumeKeys(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.pipSupported$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handlePipSupported(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.vpnActive$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleVpnActive(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.rotationLocked$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleRotationLocked(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.displayRotation$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleDisplayRotation(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                // Pairs with the displayRotation channel above. Both move the rotation as a Long.
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.setScreenRotation$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleSetScreenRotation(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                // Registration order has no effect, because each channel name is looked up
                // independently when a message arrives.
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.enterPip$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleEnterPip(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                // This is the last channel set up. When api is null, this block finishes clearing
                // every handler this file installs.
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.cf_player.DeviceHostApi.setAutoPip$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        handleSetAutoPip(api, message, reply)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
        }
    }
}
