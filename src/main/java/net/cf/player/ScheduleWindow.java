/*
 * Tests whether a minute of the day lies in a start-to-end window, and works out how long it is
 * until a start minute next comes round.
 */
package net.cf.player;

import android.text.format.DateUtils;

public final class ScheduleWindow {
    public static final int DAY_MINUTES = 1440;
    public static final ScheduleWindow INSTANCE = new ScheduleWindow();

    private ScheduleWindow() {
    }

    public static boolean contains(int minute, int start, int end) {
        // Equal bounds mean the whole day.
        if (start == end) {
            return true;
        }
        if (start < end) {
            if (start <= minute && minute < end) {
                return true;
            }
        } else if (minute >= start || minute < end) {
            // The window wraps past midnight.
            return true;
        }
        return false;
    }

    public static long msUntilStart(int nowMinute, int nowSecond, int startMinute) {
        int dayMinutes = DAY_MINUTES;
        // For example, now at minute 600 and second 30 with start 540 gives ((-60 % 1440) + 1440)
        // % 1440 = 1380 minutes, and 82,800,000 - 30,000 = 82,770,000 ms. A start equal to now
        // gives 0 or less, so a full day is added.
        long ms = (((((startMinute - nowMinute) % dayMinutes) + dayMinutes) % dayMinutes) * DateUtils.MINUTE_IN_MILLIS) - (nowSecond * DateUtils.SECOND_IN_MILLIS);
        return ms <= 0 ? ms + DateUtils.DAY_IN_MILLIS : ms;
    }
}
