/*
 * Keeps host profiles as string pairs in the SharedPreferences file cf_host_profiles. load returns
 * every string-valued entry. save clears the file first, so the given map replaces what was stored
 * instead of merging into it.
 */
package net.cf.player;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Map;

public final class PrefsHostStore implements HostProfiles.Store {
    private final SharedPreferences prefs;

    public PrefsHostStore(Context context) {
        this.prefs = context.getSharedPreferences("cf_host_profiles", Context.MODE_PRIVATE);
    }

    @Override
    public Map<String, String> load() {
        Map<String, ?> all = this.prefs.getAll();
        ArrayList pairs = new ArrayList();
        for (Map.Entry entry : all.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            // Entries that are not strings are skipped.
            if (value instanceof String) {
                pairs.add(new Pair(key, value));
            }
        }
        return MapsKt.toMap(pairs);
    }

    @Override
    public void save(Map<String, String> map) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.clear();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save already sees the new map.
        editor.apply();
    }
}
