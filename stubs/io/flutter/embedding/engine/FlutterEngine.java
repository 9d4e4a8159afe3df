// Stand-in for the Flutter embedding (io.flutter.embedding.engine.FlutterEngine): no registry
// serves it. An engine is its DartExecutor (the messenger to the Dart side), its texture registry
// and its plugins; there is no Dart VM and no rendering.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final FlutterEngineConnectionRegistry pluginRegistry;

    /** With automaticallyRegisterPlugins, the app's generated plugin list is registered here. */
    public FlutterEngine(Context context, PlatformViewsController platformViewsController, String[] dartVmArgs,
                         boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {
        pluginRegistry = new FlutterEngineConnectionRegistry(
            new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor, renderer));
        if (automaticallyRegisterPlugins) {
            GeneratedPluginRegister.registerGeneratedPlugins(this);
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public FlutterEngineConnectionRegistry getPlugins() {
        return pluginRegistry;
    }

    public FlutterEngineConnectionRegistry getActivityControlSurface() {
        return pluginRegistry;
    }

    /** Detaches every plugin from the activity and the engine. */
    public void destroy() {
        pluginRegistry.removeAll();
    }
}
