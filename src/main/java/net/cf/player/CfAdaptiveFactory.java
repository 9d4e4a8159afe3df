/*
 * Supplies the adaptive track selector used for adaptive playback. The overridden factory hook
 * passes its five arguments, unchanged and in the same order, to a new CfAdaptiveTrackSelection,
 * so every adaptive selection this factory makes uses that class.
 */
package net.cf.player;

import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

import com.google.common.collect.ImmutableList;

/** Creates {@link CfAdaptiveTrackSelection} instances for adaptive playback. */
public final class CfAdaptiveFactory extends AdaptiveTrackSelection.Factory {

    @Override
    public AdaptiveTrackSelection createAdaptiveTrackSelection(TrackGroup group,
                                            int[] tracks,
                                            int type,
                                            BandwidthMeter bandwidthMeter,
                                            ImmutableList<AdaptiveTrackSelection.AdaptationCheckpoint> adaptationCheckpoints) {
        return new CfAdaptiveTrackSelection(group, tracks, type, bandwidthMeter, adaptationCheckpoints);
    }
}
