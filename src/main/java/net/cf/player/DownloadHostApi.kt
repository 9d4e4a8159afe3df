/*
 * The download, storage, export and permission operations that Dart calls, one message channel
 * per operation (dev.flutter.pigeon.cf_player.DownloadHostApi.<operation>), in the form of
 * DeviceHostApi. The suspending operations reply once they resume.
 */
package net.cf.player

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Each method below handles one channel. A method returning Unit replies with a list holding null.
 * An exception thrown by any of them reaches Dart as the list that Media3ApiPigeonUtils.wrapError
 * builds, through serveHostApi.
 */
interface DownloadHostApi {
    /**
     * Because this is a suspend function, Dart gets its reply only when it returns. serveHostApi
     * launches it undispatched on the main dispatcher, so the code before its first suspension
     * runs inside the message handler itself.
     */
    suspend fun enqueue(id: String, url: String, title: String, start: Boolean)
    fun pause(id: String)
    fun resumeStopped()
    fun pauseAll()
    fun resumeAll()
    fun remove(id: String)
    fun setRequirements(wifiOnly: Boolean, whileCharging: Boolean)
    /**
     * setUp casts the argument to Long. Any other numeric type throws ClassCastException, and the
     * reply reports that as an error.
     */
    fun setMaxParallel(count: Long)
    fun setTuning(connections: Long, bytesPerSecond: Long)
    fun setSchedule(enabled: Boolean, fromMin: Long, toMin: Long)
    fun setServerLimits(serverMax: Long, hosts: String, headlessRefresh: Boolean)
    fun prewarm(url: String)
    suspend fun moveStorage(path: String)
    fun restartApp()
    fun all(): List<DownloadStateMessage>
    fun storage(): DownloadStorageMessage
    fun setStorageLocation(path: String)
    suspend fun exportToPublic(sourcePath: String, fileName: String, comment: String?): String
    fun deletePublic(uri: String): Boolean
    fun uriExists(uri: String): Boolean
    fun hasPermission(permission: String): Boolean
    /**
     * Like the other suspending operations, it keeps Dart's call open for as long as it suspends,
     * and replies with the Boolean once it returns.
     */
    suspend fun requestPermission(permission: String): Boolean
    fun openBatterySettings()
    fun isBatteryUnrestricted(): Boolean

    companion object {
        /**
         * Built on first access and shared by every channel that setUp registers here. It encodes
         * message classes such as DownloadStateMessage and DownloadStorageMessage.
         */
        val codec: MessageCodec<Any?> by lazy {
            Media3ApiPigeonCodec()
        }

        // Registers every channel, or clears them all when api is null.
        @JvmOverloads
        fun setUp(binaryMessenger: BinaryMessenger, api: DownloadHostApi?, messageChannelSuffix: String = "") {
            // An empty suffix keeps the bare names. A suffix of "x" turns the pause channel into
            // dev.flutter.pigeon.cf_player.DownloadHostApi.pause.x, so separately suffixed
            // registrations do not collide.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
            // Binds the messenger, codec and api once, so each line below only names its operation
            // and unpacks the arguments. With a null api, serveHostApi clears the channel and
            // never calls the lambda.
            fun serve(operation: String, call: suspend (DownloadHostApi, List<Any?>) -> Any?) = serveHostApi(
                binaryMessenger, "dev.flutter.pigeon.cf_player.DownloadHostApi.$operation$separatedMessageChannelSuffix", codec, api, call,
            )
            // Arguments are read by position, in the order of the interface's parameters. A short
            // list makes args[i] throw, and the reply carries that as an error.
            serve("enqueue") { api, args -> api.enqueue(args[0] as String, args[1] as String, args[2] as String, args[3] as Boolean) }
            serve("pause") { api, args -> api.pause(args[0] as String) }
            serve("resumeStopped") { api, _ -> api.resumeStopped() }
            serve("pauseAll") { api, _ -> api.pauseAll() }
            serve("resumeAll") { api, _ -> api.resumeAll() }
            serve("remove") { api, args -> api.remove(args[0] as String) }
            serve("setRequirements") { api, args -> api.setRequirements(args[0] as Boolean, args[1] as Boolean) }
            serve("setMaxParallel") { api, args -> api.setMaxParallel(args[0] as Long) }
            serve("setTuning") { api, args -> api.setTuning(args[0] as Long, args[1] as Long) }
            serve("setSchedule") { api, args -> api.setSchedule(args[0] as Boolean, args[1] as Long, args[2] as Long) }
            serve("setServerLimits") { api, args -> api.setServerLimits(args[0] as Long, args[1] as String, args[2] as Boolean) }
            serve("prewarm") { api, args -> api.prewarm(args[0] as String) }
            serve("moveStorage") { api, args -> api.moveStorage(args[0] as String) }
            serve("restartApp") { api, _ -> api.restartApp() }
            // The returned list travels as the single element of the reply list.
            serve("all") { api, _ -> api.all() }
            serve("storage") { api, _ -> api.storage() }
            serve("setStorageLocation") { api, args -> api.setStorageLocation(args[0] as String) }
            // Only the comment argument is cast as nullable, so a null in either of the first two
            // positions fails the cast.
            serve("exportToPublic") { api, args -> api.exportToPublic(args[0] as String, args[1] as String, args[2] as String?) }
            serve("deletePublic") { api, args -> api.deletePublic(args[0] as String) }
            serve("uriExists") { api, args -> api.uriExists(args[0] as String) }
            serve("hasPermission") { api, args -> api.hasPermission(args[0] as String) }
            serve("requestPermission") { api, args -> api.requestPermission(args[0] as String) }
            serve("openBatterySettings") { api, _ -> api.openBatterySettings() }
            serve("isBatteryUnrestricted") { api, _ -> api.isBatteryUnrestricted() }
        }
    }
}
