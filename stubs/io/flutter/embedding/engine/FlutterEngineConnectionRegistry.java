// Stand-in for the Flutter embedding (the engine's plugin registry and activity control surface):
// no registry serves it. It attaches plugins to the engine and to the activity the engine is
// attached to, and hands the activity's callbacks on to the listeners that plugins add.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Intent;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlutterEngineConnectionRegistry {
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private Binding activityBinding;

    FlutterEngineConnectionRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.pluginBinding = pluginBinding;
    }

    /** A plugin of a class that is already registered is ignored. */
    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware && activityBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void removeAll() {
        detachFromActivity();
        for (FlutterPlugin plugin : plugins.values()) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }

    /**
     * This stub always calls onAttachedToActivity here, and detachFromActivity always calls
     * onDetachedFromActivity. Flutter's registry uses the for-config-changes detach and reattach
     * calls when the activity is only being recreated, and this stub never makes them.
     */
    public void attachToActivity(Activity activity) {
        detachFromActivity();
        activityBinding = new Binding(activity);
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    /** True when a listener handled the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (activityBinding != null) {
            for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(activityBinding.resultListeners)) {
                handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
            }
        }
        return handled;
    }

    /** True when a listener handled the result. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        if (activityBinding != null) {
            for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(activityBinding.permissionListeners)) {
                handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
            }
        }
        return handled;
    }

    public void onUserLeaveHint() {
        if (activityBinding != null) {
            for (PluginRegistry.UserLeaveHintListener listener : new ArrayList<>(activityBinding.leaveHintListeners)) {
                listener.onUserLeaveHint();
            }
        }
    }

    private static final class Binding implements ActivityPluginBinding {
        private final Activity activity;
        /**
         * These are lists, so a listener added twice is called twice and one remove drops one
         * copy. Flutter keeps each kind in a set, where a second add changes nothing.
         */
        private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
        private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
        private final List<PluginRegistry.UserLeaveHintListener> leaveHintListeners = new ArrayList<>();

        Binding(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
        }

        @Override
        public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            permissionListeners.remove(listener);
        }

        @Override
        public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
            resultListeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
            resultListeners.remove(listener);
        }

        @Override
        public void addOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener) {
            leaveHintListeners.add(listener);
        }

        @Override
        public void removeOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener) {
            leaveHintListeners.remove(listener);
        }
    }
}
