/*
 * Starts Android trace sections, shortening long names first.
 */
package trace;

import android.os.Trace;


public abstract class TraceUtil implements AutoCloseable{
    public static String truncate(String className) {
        if (className.length() < 124) {
            return className;
        } else {
            // A 200-character name becomes its first 124 characters plus "...", which is 127 in
            // total.
            return className.substring(0, 124) + "...";
        }
    }
    public static void beginTraceSection(String name) {
        Trace.beginSection(TraceUtil.truncate(name));
    }
}
