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
                    PowerManager pm = (PowerManager) app.getSystemService("power");
                    lock = pm.newWakeLock(1, TAG);
                    lock.setReferenceCounted(false);
                    wake = lock;
                }
                lock.acquire();
                WifiManager.WifiLock wf = wifi;
                if (wf == null) {
                    Object systemService = app.getSystemService("wifi");
                    // On devices without a Wi-Fi service only the wake lock is taken.
                    WifiManager wm = (WifiManager) (systemService instanceof WifiManager ? systemService : null);
                    WifiManager.WifiLock created = wm != null
                            ? wm.createWifiLock(3, "cf:download") : null;
                    if (created != null) {
                        created.setReferenceCounted(false);
                        wifi = created;
                        wf = created;
                    } else wf = null;
                }
                if (wf != null) wf.acquire();
                return;
            }
            PowerManager.WakeLock w2 = wake;
            // The isHeld checks skip releasing a lock that is not currently held, such as one
            // whose acquire failed.
            if (w2 != null && w2.isHeld()) w2.release();
            WifiManager.WifiLock wf2 = wifi;
            if (wf2 != null && wf2.isHeld()) wf2.release();
        } catch (RuntimeException e) {
            // Acquire can throw; the wake lock taken before it is let go, and held=false lets a
            // later call retry.
            PowerManager.WakeLock w3 = wake;
            if (w3 != null && w3.isHeld()) w3.release();
            held = false;
        }
    }
}
