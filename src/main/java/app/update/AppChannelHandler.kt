/*
 * Serves Flutter method channel calls for a MainActivity. Each instance uses one of four handlers,
 * chosen by the kind given at construction: audio focus, a one-shot pending launch argument, the
 * device Android ID, or self-update support. The update path gives Dart a cache directory, checks
 * a downloaded APK's package and version against the installed app, and hands the APK to the
 * system installer through a content URI. Audio focus state lives in the activity's
 * audioFocusRequest, so focusOff releases what focusOn requested.
 */
package app.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import app.compat.PackageVersionHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import net.cf.app.MainActivity

class AppChannelHandler(
    val activity: MainActivity,
    val kind: Int,
) : MethodChannel.MethodCallHandler {
    // Each instance serves one channel, selected by kind.
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any other kind value, such as 3, falls through to the update handler.
        when (kind) {
            KIND_AUDIO -> handleAudioCall(call, result)
            KIND_WAKE -> handleWakeCall(call, result)
            KIND_HARDWARE_ID -> handleHardwareIdCall(call, result)
            else -> handleUpdateCall(call, result)
        }
    }

    private fun handleAudioCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "focusOn") {
            val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The request is built only once and stored on the activity, so later focusOn
                // calls reuse it and focusOff abandons the same object.
                val focus = activity.audioFocusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build(),
                    )
                    .setOnAudioFocusChangeListener(AudioFocusListener())
                    .build().also { activity.audioFocusRequest = it }
                audio.requestAudioFocus(focus)
            } else {
                // Before API 26 the legacy call asks for transient gain on the music stream, with
                // no listener.
                @Suppress("DEPRECATION")
                audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
            result.success(null)
        } else if (call.method == "focusOff") {
            val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // If focusOn never ran, no request is stored and nothing is released, but the call
                // still reports success.
                activity.audioFocusRequest?.let { audio.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                audio.abandonAudioFocus(null)
            }
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    private fun handleUpdateCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "brand" -> result.success(Build.MANUFACTURER.lowercase(Locale.ROOT))
            "canInstall" ->
                result.success(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                        activity.packageManager.canRequestPackageInstalls(),
                )
            "openInstallSettings" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}"),
                        ),
                    )
                }
                // On older versions no settings screen opens, yet success is still returned.
                result.success(null)
            }
            "directory" -> {
                val dir = File(activity.cacheDir, "updates")
                // mkdirs returns false when the directory already exists; that result is ignored
                // and the path is returned either way.
                dir.mkdirs()
                result.success(dir.path)
            }
            "inspect" -> {
                val path = call.argument<String>("path")
                val file = path?.let(::File)
                // Checks run in order: missing, not_apk, other_package, then ok or not_newer.
                val status = when {
                    file == null || !file.exists() -> "missing"
                    else -> {
                        // A parse failure is reported as not_apk, whether it returns null or
                        // throws.
                        val downloaded = try {
                            @Suppress("DEPRECATION")
                            activity.packageManager.getPackageArchiveInfo(file.path, 0)
                        } catch (e: Exception) {
                            null
                        }
                        if (downloaded == null) "not_apk"
                        else if (downloaded.packageName != activity.packageName) "other_package"
                        else {
                            val current = activity.packageManager.getPackageInfo(activity.packageName, 0)
                            // From API 28 the long version code is used; older releases widen the
                            // int versionCode to Long.
                            @Suppress("DEPRECATION")
                            fun code(info: PackageInfo): Long =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageVersionHelper.longVersionCode(info)
                                else info.versionCode.toLong()
                            // Only a strictly newer build passes: equal codes, such as 42 and 42,
                            // give not_newer.
                            if (code(downloaded) > code(current)) "ok" else "not_newer"
                        }
                    }
                }
                result.success(status)
            }
            "install" -> {
                val path = call.argument<String>("path")
                val file = path?.let(::File)
                if (file == null || !file.exists()) {
                    result.error("not_found", "Update file is missing", null)
                } else {
                    // The URI authority is the package name plus ".updates", for example
                    // com.example.app.updates, and must match a provider the app declares.
                    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
                    // NEW_TASK plus the read grant let the installer open the content URI from
                    // outside this app's task.
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                            ),
                    )
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun handleWakeCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "take" -> {
                // The pending arguments are handed out once and then cleared, so a second take
                // returns null.
                result.success(activity.pendingOpenArgs)
                activity.pendingOpenArgs = null
            }
            else -> result.notImplemented()
        }
    }

    private fun handleHardwareIdCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "hardwareId" -> result.success(Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID))
            else -> result.notImplemented()
        }
    }

    companion object {
        const val KIND_AUDIO = 0
        const val KIND_WAKE = 1
        const val KIND_HARDWARE_ID = 2
    }
}
