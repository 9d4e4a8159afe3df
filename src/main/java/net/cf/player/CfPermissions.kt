package net.cf.player

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import io.flutter.plugin.common.PluginRegistry

/* Runtime permissions by name. A request suspends on the platform dialog and resumes
 * from onRequestPermissionsResult. Permissions that are already granted, or that need no
 * runtime grant on this device, return true without a request. */
object CfPermissions : PluginRegistry.RequestPermissionsResultListener {
  const val NOTIFICATIONS = "notifications"
  const val STORAGE = "storage"

  // Request codes start here and count up.
  private const val REQUEST_BASE = 7300
  private var nextCode = REQUEST_BASE

  private val pending = HashMap<Int, Continuation<Boolean>>()

  // The manifest permission behind a named permission, or null when it is
  // not a runtime permission at all on this device.
  private fun permissionOf(id: String): String? =
    when {
      id == NOTIFICATIONS ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          Manifest.permission.POST_NOTIFICATIONS
        } else {
          null
        }
      id == STORAGE && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ->
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      else -> null
    }

  fun has(
    context: Context,
    id: String,
  ): Boolean {
    val permission = permissionOf(id) ?: return true
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
  }

  // Resume every waiter with false.
  fun cancelPending() {
    val all = pending.values.toList()
    pending.clear()
    all.forEach { it.resume(false) }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray,
  ): Boolean {
    val continuation = pending.remove(requestCode) ?: return false
    continuation.resume(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    return true
  }

  /* Returns immediately when the permission is already granted (or does not exist),
   * suspends on the platform dialog otherwise. */
  suspend fun request(
    activity: Activity?,
    id: String,
  ): Boolean {
    val permission = permissionOf(id) ?: return true
    activity ?: return false
    if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true
    return suspendCoroutine { continuation ->
      val code = nextCode++
      pending[code] = continuation
      activity.requestPermissions(arrayOf(permission), code)
    }
  }
}
