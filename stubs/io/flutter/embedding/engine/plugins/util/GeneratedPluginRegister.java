// Stand-in for the Flutter embedding
// (io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister): no registry serves it.
package io.flutter.embedding.engine.plugins.util;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegister {
    /**
     * Runs the app's io.flutter.plugins.GeneratedPluginRegistrant.registerWith(engine), the class
     * that lists the app's plugins; an app without it has no plugins to register.
     */
    public static void registerGeneratedPlugins(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getMethod("registerWith", FlutterEngine.class)
                .invoke(null, flutterEngine);
        } catch (ClassNotFoundException e) {
            // No plugins.
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GeneratedPluginRegistrant failed", e);
        }
    }
}
