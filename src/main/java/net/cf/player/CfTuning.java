/*
 * Keeps download tuning in one private SharedPreferences file. Readers return stored values or
 * fixed defaults, and the setters normalize some inputs before writing. Each call looks up the
 * preferences again from the given Context, so the object holds no state. Writes use apply(),
 * which updates memory at once and disk asynchronously, so reads in the same process see new
 * values immediately.
 */
package net.cf.player;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.ranges.RangesKt;

/**
 * Disk-backed download tuning: the user's connection count and speed limit, the server
 * caps (overall and per host), the headless refresh flag, and the schedule.
 * Settings writes go through setUser()/setServer()/setSchedule()/setScheduleInside().
 */
public final class CfTuning {

    private static final String PREFS = "cf_download_tuning";
    private static final String KEY_CONNECTIONS = "connections";     // 0 = unset
    private static final String KEY_SPEED_LIMIT = "speed_limit";
    private static final String KEY_SERVER_MAX = "server_max";
    private static final String KEY_SERVER_HOSTS = "server_hosts";
    private static final String KEY_SCHEDULE_ON = "schedule_on";
    private static final String KEY_SCHEDULE_START = "schedule_start";
    private static final String KEY_SCHEDULE_END = "schedule_end";
    private static final String KEY_SCHEDULE_INSIDE = "schedule_inside";
    private static final String KEY_HEADLESS = "headless_refresh";

    public static final CfTuning INSTANCE = new CfTuning();

    private CfTuning() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 0 = unset. */
    public static int connections(Context context) {
        // Connections, speed limit and server max all read as 0 when never written.
        return prefs(context).getInt(KEY_CONNECTIONS, 0);
    }

    public static long speedLimit(Context context) {
        return prefs(context).getLong(KEY_SPEED_LIMIT, 0);
    }

    public static int serverMax(Context context) {
        return prefs(context).getInt(KEY_SERVER_MAX, 0);
    }

    public static int serverHostCap(Context context, String host) {
        host.getClass();
        // Host caps are stored as the raw string and parsed on every call. Parsed keys are trimmed
        // and lowercased, so host must already be in that form to match, and an unknown host gives
        // 0.
        return ConnectionCaps.parseHostCaps(prefs(context).getString(KEY_SERVER_HOSTS, "")).getOrDefault(host, 0).intValue();
    }

    public static int scheduleInside(Context context) {
        // -1 when never written; setScheduleInside stores any int as given.
        return prefs(context).getInt(KEY_SCHEDULE_INSIDE, -1);
    }

    public static boolean headlessRefresh(Context context) {
        // Defaults to true when never written, unlike the schedule flag.
        return prefs(context).getBoolean(KEY_HEADLESS, true);
    }

    public static boolean scheduleEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SCHEDULE_ON, false);
    }

    public static int scheduleStart(Context context) {
        return prefs(context).getInt(KEY_SCHEDULE_START, 0);
    }

    public static int scheduleEnd(Context context) {
        // Defaults are start 0 and end 8*60 = 480, in the same unit setSchedule stores.
        return prefs(context).getInt(KEY_SCHEDULE_END, 8 * 60);
    }

    public static void setUser(Context context, final int connections, final long speedLimit) {
        // connections is clamped to 0..MANUAL_MAX (16), so 20 stores 16 and -3 stores 0; a
        // negative speed limit stores 0.
        prefs(context).edit().putInt(KEY_CONNECTIONS, RangesKt.coerceIn(connections, 0, ConnectionCaps.MANUAL_MAX)).putLong(KEY_SPEED_LIMIT, speedLimit < 0 ? 0 : speedLimit).apply();
    }

    public static void setServer(
        final Context context,
        final int serverMax,
        final String hosts,
        final boolean headlessRefresh
    ) {
        hosts.getClass();
        // A negative server max stores 0. hosts is stored unparsed, so malformed pairs only show
        // up as ignored entries when read.
        prefs(context).edit().putInt(KEY_SERVER_MAX, serverMax < 0 ? 0 : serverMax).putString(KEY_SERVER_HOSTS, hosts).putBoolean(KEY_HEADLESS, headlessRefresh).apply();
    }

    public static void setSchedule(
        final Context context,
        final boolean enabled,
        final int startMin,
        final int endMin
    ) {
        // Start and end are written as given, without range checks.
        prefs(context).edit().putBoolean(KEY_SCHEDULE_ON, enabled).putInt(KEY_SCHEDULE_START, startMin).putInt(KEY_SCHEDULE_END, endMin).apply();
    }

    public static void setScheduleInside(Context context, final int inside) {
        prefs(context).edit().putInt(KEY_SCHEDULE_INSIDE, inside).apply();
    }
}
