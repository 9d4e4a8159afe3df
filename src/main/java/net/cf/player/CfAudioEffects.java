/*
 * Holds the chosen equalizer preset, night-mode flag and boost percent for one audio session, and
 * applies each to a framework effect on that session. Each setter stores its value first, creates
 * its effect on first use and reuses it afterwards, so the getters report the request even when
 * the effect could not be applied. release() frees all three effects and nulls them, and a setter
 * called later creates a fresh effect on the same session.
 */
package net.cf.player;

import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Audio effects on the player's audio session:
//   * EQ preset   — framework android.media.audiofx.Equalizer.
//   * Night mode  — DynamicsProcessing (API 28+).
//   * Volume boost — LoudnessEnhancer target gain, 100..200%. The effect is
//                    only created for boosts above 100%.
//
// Every effect failure is logged and otherwise ignored.
public final class CfAudioEffects {
    private final int audioSession;
    /**
     * Stored exactly as setPreset received it, so it may hold an index the equalizer does not
     * offer; in that case the equalizer is only disabled.
     */
    private int preset = -1;     // EQ preset index; -1 = off
    private boolean nightMode;
    private int boost = 100;     // percent, 100..200

    private Equalizer equalizer;
    private DynamicsProcessing dynamics;
    private LoudnessEnhancer enhancer;

    public CfAudioEffects(int audioSession) {
        this.audioSession = audioSession;
    }

    public int getPreset() {
        return preset;
    }

    public boolean getNightMode() {
        return nightMode;
    }

    public int getBoost() {
        return boost;
    }

    /** DynamicsProcessing needs API 28. */
    public boolean getNightModeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** Creates the equalizer if needed and lists the device's preset names;
     *  empty if the equalizer is unavailable. */
    public final List<String> presets() {
        try {
            // Shares the equalizer instance with setPreset, so listing presets first avoids a
            // second creation; any failure, including creation, yields an empty list.
            Equalizer eq = equalizer;
            if (eq == null) {
                eq = new Equalizer(0, audioSession);
                equalizer = eq;
            }
            short count = eq.getNumberOfPresets();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                names.add(eq.getPresetName((short) i));
            }
            return names;
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    public final void release() {
        // Each effect is released in its own try block so a failure in one still releases the
        // others; the fields are then nulled so later setters recreate the effects.
        try {
            if (enhancer != null) {
                enhancer.release();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (dynamics != null) {
                dynamics.release();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (equalizer != null) {
                equalizer.release();
            }
        } catch (Throwable ignored) {
        }
        enhancer = null;
        dynamics = null;
        equalizer = null;
    }

    public final void setBoost(int percent) {
        // Out-of-range input is clamped, e.g. 250 becomes 200 and 50 becomes 100.
        boost = RangesKt.coerceIn(percent, 100, 200);
        LoudnessEnhancer e = enhancer;
        try {
            // At exactly 100% no gain is needed: an existing enhancer is disabled but kept, and
            // none is created.
            if (boost == 100) {
                if (e != null) {
                    e.setEnabled(false);
                }
                return;
            }
            if (e == null) {
                e = new LoudnessEnhancer(audioSession);
                enhancer = e;
            }
            // Percent to millibels: 100 * 20 * log10(gain).
            e.setTargetGain((int) (2000 * Math.log10(boost / 100.0)));
            e.setEnabled(true);
        } catch (Exception ex) {
            Log.w("CfAudio", "boost effect failed", ex);
        }
    }

    public final void setNightMode(boolean on) {
        nightMode = on;
        // The flag is stored before this check, so getNightMode reports the request even below API
        // 28, where nothing is applied.
        if (!getNightModeSupported()) return;
        DynamicsProcessing d = dynamics;
        if (on) {
            try {
                // The DynamicsProcessing instance is created once and reused; the
                // NightModeDynamics limiter is set on all channels each time night mode turns on.
                if (d == null) {
                    d = new DynamicsProcessing(0, audioSession, new DynamicsProcessing.Config.Builder(
                            DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2, false, 0, true, 1, false, 0, true).build());
                    dynamics = d;
                }
                d.setMbcBandAllChannelsTo(0, NightModeDynamics.stageSettings());
                d.setLimiterAllChannelsTo(NightModeDynamics.limiter());
                d.setEnabled(true);
            } catch (Exception ex) {
                Log.w("CfAudio", "night effect failed", ex);
            }
        } else if (d != null) {
            try {
                d.setEnabled(false);
            } catch (Exception ex) {
                Log.w("CfAudio", "night effect failed", ex);
            }
        }
    }

    public final void setPreset(int index) {
        preset = index;
        try {
            Equalizer eq = equalizer;
            if (eq == null) {
                eq = new Equalizer(0, audioSession);
                equalizer = eq;
            }
            // A negative or too-large index, such as the -1 default, disables the equalizer
            // instead of throwing, though the equalizer is still created.
            if (index >= 0 && index < eq.getNumberOfPresets()) {
                eq.usePreset((short) index);
                eq.setEnabled(true);
                return;
            }
            eq.setEnabled(false);
        } catch (Exception ex) {
            Log.w("CfAudio", "equalizer effect failed", ex);
        }
    }

    private final void safe(String name, Function0<Unit> block) {
        try {
            block.invoke();
        } catch (Exception e) {
            Log.w("CfAudio", name + " effect failed", e);
        }
    }
}
