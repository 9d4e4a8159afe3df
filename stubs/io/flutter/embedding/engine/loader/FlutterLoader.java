// Stand-in for the Flutter embedding (io.flutter.embedding.engine.loader.FlutterLoader): no
// registry serves it. There is no Dart snapshot to load; it keeps the order of the calls.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {
    private boolean started;

    public void startInitialization(Context applicationContext) {
        started = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
