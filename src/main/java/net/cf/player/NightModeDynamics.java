/*
 * Night mode's DynamicsProcessing settings (API 28+): one compressor band over the whole range that
 * pulls loud passages down and lifts the result by its post gain, and a limiter that catches what
 * peaks are left.
 */
package net.cf.player;

import android.media.audiofx.DynamicsProcessing;

// Stage settings that CfAudioEffects applies to every channel when night mode turns on.
final class NightModeDynamics {
    private NightModeDynamics() {}

    static DynamicsProcessing.MbcBand stageSettings() {
        // in use, cutoff 20000 Hz, attack 3 ms, release 80 ms, ratio 3, threshold -28 dB, knee 6 dB,
        // noise gate -90 dB, expander ratio 1, pre gain 0 dB, post gain 8 dB
        return new DynamicsProcessing.MbcBand(true, 20000.0f, 3.0f, 80.0f, 3.0f, -28.0f, 6.0f, -90.0f, 1.0f, 0.0f, 8.0f);
    }

    static DynamicsProcessing.Limiter limiter() {
        // in use, enabled, link group 0, attack 1 ms, release 60 ms, ratio 10, threshold -3 dB, post gain 0 dB
        return new DynamicsProcessing.Limiter(true, true, 0, 1.0f, 60.0f, 10.0f, -3.0f, 0.0f);
    }
}
