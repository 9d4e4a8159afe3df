// Stand-in for the Flutter embedding
// (io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding): no registry serves it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Flutter's interface also has getLifecycle and new-intent and save-state listener methods, which
 * this stub lacks.
 */
public interface ActivityPluginBinding {
    Activity getActivity();

    void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);

    void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);

    void addActivityResultListener(PluginRegistry.ActivityResultListener listener);

    void removeActivityResultListener(PluginRegistry.ActivityResultListener listener);

    void addOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener);

    void removeOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener);
}
