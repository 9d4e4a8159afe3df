/*
 * Controls Android picture-in-picture for the player through a singleton whose state is static.
 * enter and setAuto store the last video aspect and the auto-enter flag, and params folds them
 * into one PictureInPictureParams. On API 31+ auto-enter is left to the system; below that,
 * onUserLeaveHint enters manually. Mode changes arrive through onModeChanged and are forwarded to
 * the registered listener.
 */
package net.cf.player;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Rational;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * Android Picture-in-Picture controller. Wraps enterPictureInPictureMode +
 * setPictureInPictureParams (aspect ratio, auto-enter on API 31+) and a listener for
 * mode changes. No timers polling anything — mode changes are callback-driven.
 */
public final class CfPip {

    public static final CfPip INSTANCE = new CfPip();

    private CfPip() {}

    // Notified with the new picture-in-picture mode.
    public static Function1<Boolean, Unit> listener;

    public static final void onModeChanged(final boolean on) {
        // The field is read once into a local, so the null check and the call see the same
        // listener.
        Function1<Boolean, Unit> current = listener;
        if (current != null) current.invoke(on);
    }

    private static volatile boolean auto = false;
    private static Rational aspect = new Rational(16, 9);

    /**
     * Requires API 26 (O) and the device feature; if either is missing, callers skip PiP.
     */
    public static boolean supported(Context context) {
        context.getClass();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * Video aspect clamped to 0.419..2.39 (1/2.39 rounded up, as truncating 1/2.39 would fall under
     * the platform's minimum); 16:9 when the size is unknown.
     */
    private static Rational rational(long width, long height) {
        // Example: 1920x1080 gives 1.777…, which times 1000 truncates to Rational(1777, 1000).
        // 3840x1600 gives 2.4, which is clamped to 2.39 and yields Rational(2390, 1000).
        if (width <= 0 || height <= 0) return new Rational(16, 9);
        double r = RangesKt.coerceIn((double) width / height, 0.419, 2.39);
        return new Rational((int) (r * 1000.0), 1000);
    }

    private static PictureInPictureParams params(Activity activity) {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder().setAspectRatio(aspect);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter exists only from API 31 (S), so older builders keep their default.
            builder.setAutoEnterEnabled(auto);
        }
        return builder.build();
    }

    /** Enter PiP for the given aspect; returns whether it actually entered. */
    public static boolean enter(
        Activity activity,
        long videoWidth,
        long videoHeight
    ) {
        if (activity == null || !supported(activity)) return false;
        // The aspect is stored even if entering fails, so a later params() call reuses it.
        aspect = rational(videoWidth, videoHeight);
        try {
            return activity.enterPictureInPictureMode(params(activity));
        } catch (Exception exception) {
            // Any platform exception while entering is reported as not entered.
            return false;
        }
    }

    /** API 31+: arm auto-enter for the current aspect; no-op below (handled in onUserLeaveHint). */
    public static void setAuto(Activity activity, boolean enabled, long videoWidth, long videoHeight) {
        // Both values are stored before the support check, so onUserLeaveHint on older releases
        // still sees them.
        auto = enabled;
        aspect = rational(videoWidth, videoHeight);
        if (activity == null || !supported(activity)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // On API 31+ the params must be pushed to the activity in advance for the system
                // to auto-enter.
                activity.setPictureInPictureParams(params(activity));
            } catch (Throwable ignored) {}
        }
    }

    /** Pre-31 auto behaviour: called from onUserLeaveHint. */
    public static void onUserLeaveHint(Activity activity) {
        // From API 31 the system auto-enters from the params pushed in setAuto, so entering here
        // as well would repeat it.
        if (!auto || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;
        if (activity == null) return;
        try {
            activity.enterPictureInPictureMode(params(activity));
        } catch (Throwable ignored) {}
    }

    public static boolean getAuto() {
        return auto;
    }
}
