// Stand-in for the Flutter embedding (io.flutter.plugin.common.PluginRegistry): no registry serves
// it. Only the activity listener types that plugins add to an ActivityPluginBinding.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        /** True when the listener handled the result. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface RequestPermissionsResultListener {
        /** True when the listener handled the result. */
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface UserLeaveHintListener {
        void onUserLeaveHint();
    }
}
