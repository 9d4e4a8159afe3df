/*
 * Keeps the device awake and Wi-Fi active while downloads run, using one wake lock and one Wi-Fi
 * lock shared by the whole process in static fields. Both locks are created from the application
 * context on first activation and reused afterwards. Because they are not reference-counted, one
 * release undoes any number of acquires.
 */
package net.cf.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

// Non-reference-counted wake + Wi-Fi locks held while downloads are active.
// update() acquires both when the state turns active and releases them when
// it turns inactive; repeated calls with the same state do nothing.
public final class CfDownloadLocks {
    public static final CfDownloadLocks INSTANCE = new CfDownloadLocks();

    private static final String TAG = "cf:download";

    private static PowerManager.WakeLock wake;

    private static boolean held;

    private static WifiManager.WifiLock wifi;

    private CfDownloadLocks() {
    }

    @SuppressLint("WakelockTimeout")
    public static void update(Context context, boolean active) {
        context.getClass();
        // held mirrors the last requested state, so only a change of state acquires or releases
        // the locks.
        if (active == held) return;
        held = active;
        try {
            if (active) {
                Context app = context.getApplicationContext();
                PowerManager.WakeLock lock = wake;
                if (lock == null) {
                    PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                    lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    lock.setReferenceCounted(false);
                    wake = lock;
                }
                lock.acquire();
                WifiManager.WifiLock wifiLock = wifi;
                if (wifiLock == null) {
                    Object systemService = app.getSystemService(Context.WIFI_SERVICE);
                    // On devices without a Wi-Fi service only the wake lock is taken.
                    WifiManager wm = (WifiManager) (systemService instanceof WifiManager ? systemService : null);
                    WifiManager.WifiLock created = wm != null
                            ? wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG) : null;
                    if (created != null) {
                        created.setReferenceCounted(false);
                        wifi = created;
                        wifiLock = created;
                    } else wifiLock = null;
                }
                if (wifiLock != null) wifiLock.acquire();
                return;
            }
            // The isHeld checks skip releasing a lock that is not currently held, such as one
            // whose acquire failed.
            if (wake != null && wake.isHeld()) wake.release();
            if (wifi != null && wifi.isHeld()) wifi.release();
        } catch (RuntimeException e) {
            // Acquire can throw; the wake lock taken before it is let go, and held=false lets a
            // later call retry.
            if (wake != null && wake.isHeld()) wake.release();
            held = false;
        }
    }
}
