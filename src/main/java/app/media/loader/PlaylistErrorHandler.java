/*
 * Listens to a playlist tracker and, when a load error arrives while no playlist is active, asks a
 * fallback policy whether to exclude the failing playlist for a time. The policy's options are
 * built from how many master-playlist variants are already excluded. The handler unregisters
 * itself from the tracker on the first playlist change, and every path of the error callback
 * returns false.
 */
package app.media.loader;

import android.net.Uri;
import android.os.SystemClock;

import fallback.FallbackPolicies;

import policy.FallbackOptions;
import policy.FallbackSelection;

import upstream.LoadErrorInfo;

import util.Platform;

import java.util.List;

public final class PlaylistErrorHandler implements PlaylistListener {
    public final PlaylistTracker tracker;

    public PlaylistErrorHandler(PlaylistTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onPlaylistChanged() {
        // Removes this handler from the tracker's listener collection on the first change.
        this.tracker.listeners.remove(this);
    }

    @Override
    public final boolean onPlaylistError(Uri uri, LoadErrorInfo loadError, boolean isFallback) {
        PlaylistTracker playlist = this.tracker;
        // Errors that arrive once a playlist is active are ignored.
        if (playlist.activePlaylist == null) {
            long now = SystemClock.elapsedRealtime();
            MasterPlaylist master = playlist.masterPlaylist;
            String label = Platform.label;
            List initialList = master.variants;
            int c = 0;
            // Count variants that are currently excluded
            for (int i = 0; i < initialList.size(); i++) {
                PlaylistBundle media = (PlaylistBundle) playlist.bundles.get(((Variant) initialList.get(i)).url);
                // A variant counts only while now is before its excludeUntilMs, and one with no
                // bundle never counts; ends of now+500 and now-10 plus a missing bundle give c =
                // 1.
                if (media != null && now < media.excludeUntilMs) {
                    c++;
                }
            }
            FallbackOptions fallbackOptions = new FallbackOptions(1, 0, playlist.masterPlaylist.variants.size(), c);
            playlist.errorPolicy.getClass();
            FallbackSelection fallback = FallbackPolicies.select(fallbackOptions, loadError);
            // Only a selection of type 2 excludes the bundle for the failing uri, for the
            // selection's durationMs; a uri with no bundle is skipped.
            if (fallback != null && fallback.type == 2) {
                PlaylistBundle media2 = (PlaylistBundle) playlist.bundles.get(uri);
                if (media2 != null) {
                    PlaylistBundle.exclude(media2, fallback.durationMs);
                }
                return false;
            }
            return false;
        }
        return false;
    }
}
