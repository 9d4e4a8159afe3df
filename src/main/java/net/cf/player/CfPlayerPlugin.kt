/*
 * Bridges Flutter's player, device and download host APIs onto Android services and a set of
 * native players kept in a map by id. Media calls look up a player by id and forward to it. Device
 * calls read or change window, power, audio, network and rotation state through the application
 * context or the current activity. Download, storage and export calls go to CfDownloads, CfStorage
 * and CfExporter, and their progress comes back through event sinks registered on attach. Host
 * calls only work between onAttachedToEngine and onDetachedFromEngine; when the engine belongs to
 * the link worker, attach sets nothing up.
 */
package net.cf.player

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.Surface
import android.view.WindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry

/** Plugin entry: creates players and serves the player, device and download host APIs. */
class CfPlayerPlugin : FlutterPlugin, ActivityAware, Media3HostApi, DeviceHostApi, DownloadHostApi {

    /**
     * Application context, set on attach and cleared on detach; app() throws not_attached while it
     * is null.
     */
    private var context: Context? = null
    /**
     * True when attached inside the link worker's engine; both engine callbacks then return at
     * once.
     */
    private var isWorker = false
    private var textures: TextureRegistry? = null
    /**
     * Players keyed by their own id: create adds one, dispose removes one, and detach from the
     * engine releases and clears them all.
     */
    private val players = HashMap<Long, CfPlayer>()
    private val events = StateEvents()
    private val downloadEvents = DownloadEvents()
    private val exportEvents = ExportEvents()
    private val moveEvents = MoveEvents()
    private val networkEvents = NetworkEvents()
    private val volumeEvents = VolumeEvents()
    private val pipEvents = PipEvents()
    private val orientationEvents = OrientationEvents()
    private var activity: ActivityPluginBinding? = null
    /**
     * Kept as one instance so the same listener can be removed on activity detach; it reads
     * activity when the hint fires, so it always sees the current activity or null.
     */
    private val leaveHint = PluginRegistry.UserLeaveHintListener { CfPip.onUserLeaveHint(activity?.activity) }

    /**
     * Returns the attached context or fails the host call with a not_attached FlutterError.
     */
    private fun app(): Context = context ?: throw FlutterError("not_attached", "Plugin is not attached", null)

    /**
     * Unknown or already disposed ids fail the call with player_not_found, not silently.
     */
    private fun player(id: Long): CfPlayer = players[id] ?: throw FlutterError("player_not_found", "No player with id $id", null)

    override fun create(): Long {
        val registry = textures ?: throw FlutterError("not_attached", "Plugin is not attached", null)
        // Surface lifecycle is manual, so the player owns the producer's surface.
        val producer = registry.createSurfaceProducer(TextureRegistry.SurfaceLifecycle.manual)
        val player = CfPlayer(context!!, producer, events::emit)
        // Each player's reported frame rate is passed to CfDisplayRate with whatever activity is
        // attached at that moment, possibly null.
        player.onFrameRate = { fps ->
            CfDisplayRate.apply(activity?.activity, fps)
        }
        players[player.id] = player
        return player.id
    }

    override fun open(playerId: Long, source: MediaSourceMessage) = player(playerId).open(source)

    override fun play(playerId: Long) = player(playerId).play()

    override fun pause(playerId: Long) = player(playerId).pause()

    override fun seekTo(playerId: Long, positionMs: Long, keepPlaying: Boolean) = player(playerId).seekTo(positionMs, keepPlaying)

    override fun setSpeed(playerId: Long, speed: Double) = player(playerId).setSpeed(speed)

    override fun audioTracks(playerId: Long): List<AudioTrackMessage> = player(playerId).audioTracks()

    override fun selectAudioTrack(playerId: Long, trackId: String) = player(playerId).selectAudioTrack(trackId)

    override fun textTracks(playerId: Long): List<TextTrackMessage> = player(playerId).textTracks()

    override fun selectTextTrack(playerId: Long, trackId: String?) = player(playerId).selectTextTrack(trackId)

    override fun videoTracks(playerId: Long): List<VideoTrackMessage> = player(playerId).videoTracks()

    override fun selectVideoTrack(playerId: Long, trackId: String?, maxHeight: Long?) = player(playerId).selectVideoTrack(trackId, maxHeight)

    override fun setVideoEnabled(playerId: Long, enabled: Boolean) = player(playerId).setVideoEnabled(enabled)

    override fun setBackgroundPlayback(playerId: Long, enabled: Boolean, artworkUrl: String?) =
        player(playerId).setBackgroundPlayback(enabled, artworkUrl)

    override fun setChannelMode(playerId: Long, mode: String) = player(playerId).setChannelMode(mode)

    override fun setDecoderModes(playerId: Long, active: String, backup: String) =
        player(playerId).setDecoderModes(active, backup)

    override fun forgetDecoderFailures(playerId: Long) = player(playerId).forgetDecoderFailures()

    override fun setNightMode(playerId: Long, enabled: Boolean) = player(playerId).setNightMode(enabled)

    override fun setEqualizerPreset(playerId: Long, preset: Long) =
        player(playerId).setEqualizerPreset(preset)

    override fun setAudioBoost(playerId: Long, percent: Long) {
        // Only the volume-key boost is clamped to 100..200; the player still gets the raw percent.
        // For example 250 stores 200 and 50 stores 100.
        val boost = percent.toInt().coerceIn(100, 200)
        CfVolumeKeys.boost = boost
        player(playerId).setBoost(percent)
    }

    override fun audioEffects(playerId: Long): AudioEffectsMessage =
        player(playerId).audioEffects()

    override fun diagnostics(playerId: Long): PlayerDiagnosticsMessage =
        player(playerId).diagnostics()

    /**
     * Disposing an unknown id removes nothing and skips release, but its state events are still
     * forgotten.
     */
    override fun dispose(playerId: Long) {
        players.remove(playerId)?.release()
        events.forget(playerId)
        // No player left to drive the display mode — hand it back to the system.
        if (players.isEmpty()) CfDisplayRate.reset(activity?.activity)
    }

    /**
     * Returns null below Android 10 or without a PowerManager. Light and moderate both map to
     * fair, and every status above severe maps to critical.
     */
    override fun thermalStatus(): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val pm = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return null
        return when (pm.currentThermalStatus) {
            PowerManager.THERMAL_STATUS_NONE -> "nominal"
            PowerManager.THERMAL_STATUS_LIGHT, PowerManager.THERMAL_STATUS_MODERATE -> "fair"
            PowerManager.THERMAL_STATUS_SEVERE -> "serious"
            else -> "critical"
        }
    }

    /**
     * A window override in 0..1 wins; a negative value means no override, so it falls back to the
     * system setting. A system value of 128 gives 128 / 255 ≈ 0.502. Returns -1 when neither can
     * be read.
     */
    override fun brightness(): Double {
        val app = activity?.activity
        val current = app?.window?.attributes?.screenBrightness?.toDouble() ?: -1.0
        if (current >= 0) return current
        val resolver = context?.contentResolver
        val system = resolver?.let { runCatching { Settings.System.getInt(it, Settings.System.SCREEN_BRIGHTNESS) }.getOrNull() }
        return system?.let { (it / SYSTEM_BRIGHTNESS_MAX).coerceIn(0.0, 1.0) } ?: -1.0
    }

    /**
     * Negative input clears the override and hands brightness back to the system. Positive values
     * are kept between 0.01 and 1, so the screen is never set fully dark: 0.004 becomes 0.01 and
     * 1.5 becomes 1.
     */
    override fun setBrightness(brightness: Double) {
        val window = activity?.activity?.window ?: return
        val attrs = window.attributes
        attrs.screenBrightness = when {
            brightness < 0 -> WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            brightness.toFloat() < 0.01f -> 0.01f
            brightness.toFloat() > 1f -> 1f
            else -> brightness.toFloat()
        }
        // The changed attributes must be assigned back to the window to take effect.
        window.attributes = attrs
    }

    override fun keepScreenOn(enabled: Boolean) {
        val window = activity?.activity?.window ?: return
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun powerSaveMode(): Boolean {
        val pm = app().getSystemService(Context.POWER_SERVICE) as? PowerManager
        return pm?.isPowerSaveMode ?: false
    }

    /**
     * Auto-rotate off (0) means locked; a missing setting defaults to 1, so it reads as unlocked.
     */
    override fun rotationLocked(): Boolean =
        Settings.System.getInt(app().contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1) == 0

    /**
     * Takes degrees: 90, 180 and 270 map to landscape, reverse portrait and reverse landscape; 0
     * and any other value give portrait. Does nothing without an activity.
     */
    override fun setScreenRotation(mode: Long) {
        val app = activity?.activity ?: return
        app.requestedOrientation = when (mode) {
            90L -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            180L -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            270L -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Reports 0 when no activity is attached or the display is unknown.
     */
    override fun displayRotation(): Long {
        val app = activity?.activity ?: return 0
        @Suppress("DEPRECATION")
        return when (app.windowManager?.defaultDisplay?.rotation) {
            Surface.ROTATION_90 -> 90L
            Surface.ROTATION_180 -> 180L
            Surface.ROTATION_270 -> 270L
            else -> 0L
        }
    }

    override fun pipSupported(): Boolean = CfPip.supported(app())

    override fun enterPip(width: Long, height: Long): Boolean =
        CfPip.enter(activity?.activity, width, height)

    override fun setAutoPip(enabled: Boolean, width: Long, height: Long) =
        CfPip.setAuto(activity?.activity, enabled, width, height)

    override fun hasPermission(permission: String): Boolean = CfPermissions.has(app(), permission)

    override suspend fun requestPermission(permission: String): Boolean =
        CfPermissions.request(activity?.activity, permission)

    override suspend fun pickFontFile(): PickedFileMessage? =
        CfFilePicker.pickFont(activity?.activity, app())

    override suspend fun pickSubtitleFile(): PickedFileMessage? =
        CfFilePicker.pickSubtitle(activity?.activity, app())

    override fun openBatterySettings() {
        // NEW_TASK lets the settings screen start from the application context when no activity is
        // attached.
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        (activity?.activity ?: app()).startActivity(intent)
    }

    override fun isBatteryUnrestricted(): Boolean {
        val pm = app().getSystemService(PowerManager::class.java) ?: return false
        return pm.isIgnoringBatteryOptimizations(app().packageName)
    }

    override fun lastExitInfo(): ExitInfoMessage? {
        // Exit reasons need API 30. Package-wide (pid 0) with a limit of one gives only the most
        // recent exit; any exception reading it returns null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val am = app().getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        val info = try {
            am.getHistoricalProcessExitReasons(app().packageName, 0, 1).firstOrNull()
        } catch (e: Exception) {
            null
        } ?: return null
        // Unlisted reasons, such as dependency or initialization failures, fall into other.
        val reason = when (info.reason) {
            ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
            ApplicationExitInfo.REASON_ANR -> "anr"
            ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash"
            ApplicationExitInfo.REASON_USER_REQUESTED, ApplicationExitInfo.REASON_USER_STOPPED -> "user"
            ApplicationExitInfo.REASON_EXIT_SELF -> "self"
            ApplicationExitInfo.REASON_FREEZER -> "freezer"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED, ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "update"
            ApplicationExitInfo.REASON_SIGNALED -> "signaled"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "resource"
            else -> "other"
        }
        // Visible or more important at death means the app was in use.
        val wasActive = info.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        // Timestamp is the exit time from ApplicationExitInfo, in epoch milliseconds.
        return ExitInfoMessage(reason, wasActive, info.timestamp)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Attached as the background link worker: nothing else is set up.
        isWorker = CfLinkWorker.building
        if (isWorker) return
        // Context and textures are set before the host APIs are registered, so no host call can
        // reach a detached plugin during setup.
        context = binding.applicationContext
        textures = binding.textureRegistry
        val messenger = binding.binaryMessenger
        Media3HostApi.setUp(messenger, this)
        DeviceHostApi.setUp(messenger, this)
        DownloadHostApi.setUp(messenger, this)
        PlayerStatesStreamHandler.register(messenger, events)
        DownloadStatesStreamHandler.register(messenger, downloadEvents)
        ExportProgressStreamHandler.register(messenger, exportEvents)
        StorageMovesStreamHandler.register(messenger, moveEvents)
        NetworkStatesStreamHandler.register(messenger, networkEvents)
        VolumeKeysStreamHandler.register(messenger, volumeEvents)
        PipStatesStreamHandler.register(messenger, pipEvents)
        // Orientation events need the context before their stream handler can be listened to.
        orientationEvents.setContext(context!!)
        DeviceOrientationsStreamHandler.register(messenger, orientationEvents)
        // A volume-key change applies the new boost to every live player before telling Dart the
        // level and boost.
        CfVolumeKeys.onChange = { level, boost ->
            players.values.forEach { it.setBoost(boost.toLong()) }
            volumeEvents.emit(VolumeKeyMessage(level, boost.toLong()))
        }
        CfPip.listener = { active -> pipEvents.emit(PipStateMessage(active)) }
        networkEvents.start(context!!)
        // Creating the download manager before setting its listener means download state updates
        // go to downloadEvents.
        CfDownloads.manager(context!!)
        CfDownloads.setListener { state ->
            downloadEvents.emit(CfDownloads.state(state))
        }
        CfLinkWorker.stop()
        CfSchedule.check(context!!)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Attached as the background link worker: nothing was set up.
        if (isWorker) return
        // Players are released first, then the host APIs are unset with null so Dart calls no
        // longer reach this instance.
        players.values.forEach { it.release() }
        players.clear()
        Media3HostApi.setUp(binding.binaryMessenger, null)
        DeviceHostApi.setUp(binding.binaryMessenger, null)
        DownloadHostApi.setUp(binding.binaryMessenger, null)
        CfDownloads.setListener(null)
        CfVolumeKeys.onChange = null
        // Capture is switched off along with clearing the handlers.
        CfVolumeKeys.setCapture(false)
        CfPip.listener = null
        orientationEvents.stop()
        networkEvents.stop(binding.applicationContext)
        // Context is cleared last; later calls through app() fail with not_attached.
        context = null
        textures = null
    }

    /**
     * False when there is no ConnectivityManager or no active network; otherwise reports whether
     * the active network uses a VPN transport.
     */
    override fun vpnActive(): Boolean {
        val cm = app().getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
            ?: return false
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)
    }

    override suspend fun enqueue(id: String, url: String, title: String, start: Boolean) {
        // Drop the link worker's record of this id before queueing it here.
        CfLinkWorker.forget(id)
        CfDownloads.enqueue(app(), id, url, title, start)
    }

    override fun pause(id: String) = CfDownloads.pause(app(), id)

    override fun resumeStopped() = CfDownloads.resumeStopped(app())

    override fun pauseAll() = CfDownloads.pauseAll(app())

    override fun resumeAll() = CfDownloads.resumeAll(app())

    override fun remove(id: String) = CfDownloads.remove(app(), id)

    override fun setRequirements(wifiOnly: Boolean, whileCharging: Boolean) =
        CfDownloads.setRequirements(app(), wifiOnly, whileCharging)

    override fun setMaxParallel(count: Long) = CfDownloads.setMaxParallel(app(), count.toInt())

    override fun setTuning(connections: Long, bytesPerSecond: Long) =
        CfDownloads.setTuning(app(), connections.toInt(), bytesPerSecond)

    /**
     * Window bounds are minutes, narrowed to Int for CfSchedule.
     */
    override fun setSchedule(enabled: Boolean, fromMin: Long, toMin: Long) =
        CfSchedule.configure(app(), enabled, fromMin.toInt(), toMin.toInt())

    override fun setServerLimits(serverMax: Long, hosts: String, headlessRefresh: Boolean) =
        CfDownloads.setServerLimits(app(), serverMax.toInt(), hosts, headlessRefresh)

    override fun prewarm(url: String) = CfDownloads.prewarm(url)

    override suspend fun moveStorage(path: String) {
        // Each progress value from the move is sent to Dart as a StorageMoveMessage.
        CfDownloads.move(app(), path) { progress ->
            moveEvents.emit(StorageMoveMessage(progress))
        }
    }

    override fun restartApp() = CfStorage.restart(app(), activity?.activity)

    /**
     * Every download record is turned into its Dart message with the same mapping the download
     * listener uses.
     */
    override fun all(): List<DownloadStateMessage> =
        CfDownloads.all(app()).map(CfDownloads::state)

    override fun storage(): DownloadStorageMessage = CfDownloads.storage(app())

    override fun setStorageLocation(path: String) = CfStorage.setLocation(app(), path)

    override fun isMetered(): Boolean {
        // False without a ConnectivityManager; it reads context directly, so a detached plugin
        // returns false instead of throwing.
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
            ?: return false
        return cm.isActiveNetworkMetered
    }

    override fun captureVolumeKeys(enable: Boolean) {
        CfVolumeKeys.setCapture(enable)
        // Raised gain never outlives control: ending capture resets every player.
        if (!enable) players.values.forEach { it.setBoost(100) }
    }

    override fun lockVolumeKeys(lock: Boolean) {
        CfVolumeKeys.locked = lock
    }

    /**
     * Progress events carry sourcePath so Dart can tell simultaneous exports apart.
     */
    override suspend fun exportToPublic(
        sourcePath: String,
        fileName: String,
        comment: String?,
    ): String =
        CfExporter.export(app(), sourcePath, fileName, comment) { percent ->
            exportEvents.emit(ExportProgressMessage(sourcePath, percent))
        }

    override fun deletePublic(uri: String): Boolean = CfExporter.delete(app(), uri)

    override fun uriExists(uri: String): Boolean = CfExporter.exists(app(), uri)

    override fun deviceInfo(): DeviceInfoMessage {
        val app = app()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val net = cm?.getNetworkCapabilities(cm.activeNetwork)
        // Checks run in order, so a network with both Wi-Fi and cellular transports reports wifi;
        // no active network gives none.
        val network = when {
            net == null -> "none"
            net.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            net.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            net.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        return DeviceInfoMessage(
            soc = socName(),
            operator = operatorName(app),
            ramClass = CfLoadControl.ramClass(app),
            network = network,
            lowRam = (app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true,
            batterySaver = (app.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode == true,
            dataSaver = cm?.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED,
        )
    }

    /** SoC name from the API 31+ properties, else the hardware tag. */
    private fun socName(): String? {
        // Blank or unknown parts are dropped, so a known manufacturer with an unknown model
        // returns the manufacturer alone. The hardware tag is used when both are dropped or below
        // API 31, and null when it is unusable too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val soc = listOf(Build.SOC_MANUFACTURER, Build.SOC_MODEL)
                .filter { it.isNotBlank() && it != "unknown" }
                .joinToString(" ")
            if (soc.isNotEmpty()) return soc
        }
        return Build.HARDWARE.takeIf { it.isNotBlank() && it != "unknown" }
    }

    /** Network operator name, or null when absent or unreadable. */
    private fun operatorName(app: Context): String? {
        // Any exception from the telephony service gives null. Names are trimmed, empty ones
        // become null, and long ones are cut to 64 characters.
        return try {
            val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return null
            tm.networkOperatorName?.trim()?.takeIf { it.isNotEmpty() }?.take(64)
        } catch (e: Exception) {
            null
        }
    }

    private fun audioManager(): AudioManager? = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    override fun volume(): Double {
        val am = audioManager() ?: return 0.0
        // Max is held at 1 or more so the division never divides by zero; step 7 of 15 gives about
        // 0.467.
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        return am.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / max
    }

    override fun setVolume(volume: Double) {
        val am = audioManager() ?: return
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Fraction is clamped to 0..1 and rounded to the nearest step: 0.5 of 15 is 7.5, which
        // rounds to 8. Flags 0 show no system volume UI.
        val step = Math.round(volume.coerceIn(0.0, 1.0) * max).toInt()
        am.setStreamVolume(AudioManager.STREAM_MUSIC, step, 0)
    }

    /**
     * CfPermissions and CfFilePicker receive this activity's result callbacks until it detaches.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding
        binding.addRequestPermissionsResultListener(CfPermissions)
        binding.addActivityResultListener(CfFilePicker)
        binding.addOnUserLeaveHintListener(leaveHint)
    }

    /**
     * Configuration changes go through the full detach and attach, so pending picks and permission
     * requests are cancelled even on rotation.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)
    override fun onDetachedFromActivity() {
        activity?.removeRequestPermissionsResultListener(CfPermissions)
        activity?.removeActivityResultListener(CfFilePicker)
        activity?.removeOnUserLeaveHintListener(leaveHint)
        // Pending file picks and permission requests are cancelled, because their results can no
        // longer come back through this activity.
        CfFilePicker.cancelPending()
        CfPermissions.cancelPending()
        activity = null
    }

    private companion object {
        /**
         * Top of the system SCREEN_BRIGHTNESS setting, used to scale it to 0..1.
         */
        const val SYSTEM_BRIGHTNESS_MAX = 255.0
    }
}
