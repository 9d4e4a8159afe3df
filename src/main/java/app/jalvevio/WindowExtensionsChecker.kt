/*
 * Reports the window extensions vendor API level and returns 0 when the extensions are absent or
 * only a stub. Either fallback is logged only when WindowConfig.logLevel is LOG, so callers cannot
 * tell the two cases apart from the result.
 */
package app.jalvevio

import android.util.Log
import androidx.window.extensions.WindowExtensionsProvider

abstract class WindowExtensionsChecker {
    companion object {
        @JvmField
        val TAG = WindowExtensionsChecker::class.simpleName

        @JvmStatic
        fun getExtensionVersion(): Int {
            try {
                val version = WindowExtensionsProvider.getWindowExtensions().vendorApiLevel
                return version
            } catch (e: NoClassDefFoundError) {
                if (WindowConfig.logLevel == LogLevel.LOG) {
                    Log.d(TAG, "Embedding extension version not found")
                }
                return 0
            } catch (e: UnsupportedOperationException) {
                if (WindowConfig.logLevel == LogLevel.LOG) {
                    Log.d(TAG, "Stub Extension")
                }
                return 0
            }
        }
    }
}
