/*
 * Intercepts hardware volume keys for the player while capture is on. handle raises the music
 * stream until it reaches its maximum, then adds 10-point steps to a software boost capped at 200;
 * Volume Down removes boost before lowering the stream. After each change, the onChange callback
 * gets the stream fraction and the boost. All state is static on the singleton, and turning
 * capture off also unlocks and resets the boost.
 */
package net.cf.player;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Hardware volume-key handling. Volume Up at max stream volume keeps raising a software
 * boost past 100% (up to 200%); Volume Down unwinds the boost before lowering the stream.
 * Disabled via capture=false.
 */
public final class CfVolumeKeys {

    private static final int BOOST_MAX = 200;
    private static final int BOOST_STEP = 10;

    public static final CfVolumeKeys INSTANCE = new CfVolumeKeys();

    private CfVolumeKeys() {}

    private static volatile boolean capture = false;

    // While locked, volume keys are consumed without changing the volume.
    public static volatile boolean locked = false;

    // Set as given by the plugin, without the 100..200 bounds that handle applies.
    public static volatile int boost = 100;

    /** (streamFraction, boost%); -1 = boost reset. */
    public static Function2<Double, Integer, Unit> onChange;

    public static final boolean handle(Context context, KeyEvent event) {
        context.getClass();
        event.getClass();
        // Returning false leaves the key to the system. The same happens below for non-volume
        // keys, a missing AudioManager and fixed-volume devices.
        if (!capture) return false;
        boolean up = event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP;
        if (!up && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true; // consume the up half too
        if (locked) return true; // swallow keys under lock
        Object service = context.getSystemService(Context.AUDIO_SERVICE);
        AudioManager am = service instanceof AudioManager ? (AudioManager) service : null;
        if (am == null) return false;
        if (am.isVolumeFixed()) return false; // fixed volume: nothing to adjust
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (max < 1) max = 1; // div-by-zero guard
        int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (up) {
            // Example with max 15: a press at 14 only raises the stream to 15. The next press
            // finds current == max and moves boost 100 → 110, capped at 200.
            if (current < max) {
                // Raise the real stream first; boost only past its max.
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            } else {
                boost = Math.min(BOOST_MAX, boost + BOOST_STEP);
            }
        } else {
            if (boost > 100) {
                // Unwind the boost FIRST (down to 100), then the stream.
                boost = Math.max(100, boost - BOOST_STEP);
            } else {
                // Flag 0 adjusts without showing the system volume panel, as in the raise above.
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            }
        }
        Function2<Double, Integer, Unit> cb = onChange;
        // The fraction is read after the adjustment, e.g. a stream at 12 of max 15 reports 0.8,
        // alongside the boost value.
        if (cb != null) cb.invoke(((double) am.getStreamVolume(AudioManager.STREAM_MUSIC)) / max, boost);
        return true; // consumed: user owns volume while capture is on
    }

    public static boolean getCapture() {
        return capture;
    }

    /** Disabling also unlocks and resets the boost to 100, reporting -1 as the stream fraction. */
    public static void setCapture(final boolean capture) {
        // Only disabling has side effects; enabling leaves lock and boost as they were.
        CfVolumeKeys.capture = capture;
        if (!capture) {
            locked = false;
        }
        // The callback fires only when the boost actually changes, so disabling at 100 is silent.
        if (!capture && boost != 100) {
            boost = 100;
            Function2<Double, Integer, Unit> cb = onChange;
            if (cb != null) cb.invoke(-1.0, boost);
        }
    }

}
