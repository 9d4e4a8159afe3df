/*
 * Picks a display refresh rate suited to the video frame rate and sets it as the window's
 * preferred display mode. apply() resolves the display, lets choose() filter its modes, and writes
 * the result only when it differs from the last applied mode id. That id is kept in a static field
 * shared by all activities, and reset() clears the preference once per apply.
 */
package net.cf.player;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

// Switches the window to a display mode at the current resolution whose
// refresh rate (up to 60 Hz) is a whole multiple of the video frame rate.
// reset() clears the preferred mode again.
public final class CfDisplayRate {
    public static final CfDisplayRate INSTANCE = new CfDisplayRate();

    private static final float UNKNOWN_FPS = 30f;

    private static final float MAX_HZ = 60f;

    /**
     * Last mode id written to a window; apply compares against it, so repeated calls for the same
     * mode skip the window update.
     */
    private static int applied; // 0 = none

    private CfDisplayRate() {}

    private static Display.Mode choose(Display display, float rate) {
        Display.Mode cur = display.getMode();
        int width = cur.getPhysicalWidth(), height = cur.getPhysicalHeight();
        List<Display.Mode> modes = new ArrayList<>();
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == width && mode.getPhysicalHeight() == height) modes.add(mode);
        }
        // With fewer than two modes at this resolution there is nothing to switch to.
        if (modes.size() < 2) return null;
        List<Display.Mode> dividing = new ArrayList<>();
        for (Display.Mode mode : modes) {
            // Keeps modes from 99% of the frame rate up to 60.5 Hz, so a 24 fps video considers
            // 24, 30, 48 and 60 Hz but not 90 or 120 Hz.
            if (mode.getRefreshRate() >= rate * 0.99f && mode.getRefreshRate() <= MAX_HZ + 0.5f) dividing.add(mode);
        }
        List<Display.Mode> clean = new ArrayList<>();
        for (Display.Mode mode : dividing) {
            // For 24 fps with 48 and 60 Hz: 48/24 = 2 passes and 60/24 = 2.5 fails, so 48 Hz
            // becomes the lowest clean multiple.
            if (isMultiple(mode.getRefreshRate(), rate)) clean.add(mode);
        }
        Display.Mode lowest = null;
        for (Display.Mode mode : clean) {
            if (lowest == null || Float.compare(lowest.getRefreshRate(), mode.getRefreshRate()) > 0) lowest = mode;
        }
        if (lowest != null) return lowest;
        // No clean multiple: take the same-resolution mode closest to MAX_HZ.
        Display.Mode closest = null;
        float closestDelta = 0f;
        for (Display.Mode mode : modes) {
            float delta = Math.abs(mode.getRefreshRate() - MAX_HZ);
            if (closest == null || Float.compare(closestDelta, delta) > 0) {
                closest = mode;
                closestDelta = delta;
            }
        }
        return closest;
    }

    private static Display displayOf(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return activity.getDisplay();
        }
        return activity.getWindowManager() != null ? activity.getWindowManager().getDefaultDisplay() : null;
    }

    private static boolean isMultiple(float modeRate, float videoRate) {
        float ratio = modeRate / videoRate;
        // Allows 0.02 of slack around a whole ratio, so 48 Hz still counts for 23.976 fps (ratio ≈
        // 2.002).
        return Math.abs(ratio - Math.round(ratio)) < 0.02f;
    }

    public static void apply(Activity activity, float renditionFps) {
        if (activity == null) return;
        Display display = displayOf(activity);
        if (display == null) return;
        // A frame rate of 1 or less is treated as unknown and replaced by 30 fps.
        float rate = renditionFps > 1.0f ? renditionFps : UNKNOWN_FPS;
        Display.Mode mode = choose(display, rate);
        if (mode == null || mode.getModeId() == applied) return;
        // The id is recorded before the window check, so a null window still counts as applied.
        applied = mode.getModeId();
        Window window = activity.getWindow();
        if (window == null) return;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.preferredDisplayModeId = mode.getModeId();
        window.setAttributes(lp);
    }

    public static void reset(Activity activity) {
        if (applied == 0) return;
        applied = 0;
        if (activity == null) return;
        Window window = activity.getWindow();
        if (window == null) return;
        WindowManager.LayoutParams lp = window.getAttributes();
        // Zero means no preferred mode, which returns the choice to the system.
        lp.preferredDisplayModeId = 0;
        window.setAttributes(lp);
    }
}
