/*
 * Decides how many parallel connections a download may use and parses per-host caps from a
 * settings string. effective takes the user setting and narrows it by each cap that applies.
 * parseHostCaps turns the stored string into the host-to-cap map that CfTuning looks up.
 */
package net.cf.player;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;

/** Connection ceiling math: effective concurrency from the user setting and the server,
    interface and quota caps, plus parsing of per-host caps. Pure policy, no I/O. */
public final class ConnectionCaps {

    /** Ceiling for the user setting. */
    public static final int MANUAL_MAX = 16;
    public static final int AUTO_MAX = 16;
    public static final int TOTAL = 32;

    public static final ConnectionCaps INSTANCE = new ConnectionCaps();

    private ConnectionCaps() {}

    /** Min of the user desire and every positive cap, at least 1. user <= 0 means auto:
        fall to MANUAL_MAX. */
    public static int effective(
        final int userConnections,
        final int serverCap,
        final int interfaceCap,
        final Integer quotaBudget
    ) {
        // A positive setting is clamped to 2..16, so 1 becomes 2 and 20 becomes 16; 0 or a
        // negative value means auto and starts at 16.
        int v = userConnections > 0 ? RangesKt.coerceIn(userConnections, 2, MANUAL_MAX) : MANUAL_MAX;
        if (serverCap > 0) v = Math.min(v, serverCap);
        if (interfaceCap > 0) v = Math.min(v, interfaceCap);
        // Unlike the other caps, a quota of 0 or below is applied too, and the floor below then
        // returns 1. Example: user 20, server 4, interface 0 and quota null give 4.
        if (quotaBudget != null) v = Math.min(v, quotaBudget.intValue());
        return Math.max(1, v);
    }

    /** Parse comma-separated `host=cap` pairs (hosts trimmed and lowercased), ignoring
        malformed ones and caps that are not positive. */
    public static Map<String, Integer> parseHostCaps(final String capsLines) {
        if (capsLines == null || StringsKt.isBlank(capsLines)) return MapsKt.emptyMap();
        Iterable<String> entries = StringsKt.split(capsLines, new char[]{','}, false, 0);
        ArrayList<Pair<String, Integer>> pairs = new ArrayList<Pair<String, Integer>>();
        for (String entry : entries) {
            List<String> parts = StringsKt.split(entry, new char[]{'='}, false, 0);
            String rawValue = CollectionsKt.getOrNull(parts, 1);
            String value = rawValue == null ? null : StringsKt.trim(rawValue).toString();
            Integer cap = value == null ? null : StringsKt.toIntOrNull(value);
            Pair<String, Integer> pair = null;
            // Example: "Example.com = 4, bad, x=0, y=3=1" keeps only example.com → 4. "bad" and
            // "y=3=1" do not split into exactly two parts, and x has a non-positive cap.
            if (parts.size() == 2
                && !StringsKt.isBlank(parts.get(0))
                && cap != null && cap.intValue() > 0
            ) {
                String hostKey = StringsKt.trim(parts.get(0)).toString().toLowerCase(Locale.ROOT);
                hostKey.getClass();
                pair = new Pair<String, Integer>(hostKey, cap);
            }
            if (pair != null) pairs.add(pair);
        }
        return MapsKt.toMap(pairs);
    }
}
