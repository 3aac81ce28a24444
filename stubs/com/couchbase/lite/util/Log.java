// Stand-in for Couchbase Lite 1.x util.Log (not served by any registry): forwards to
// android.util.Log; the (tag, format, args...) forms go through String.format.
package com.couchbase.lite.util;

public class Log {
    /**
     * Every message reaches android.util.Log here, whatever its level, unlike Couchbase Lite,
     * which drops messages below the level enabled for the tag.
     */
    private static void log(int priority, String tag, String msg, Throwable tr) {
        if (tr != null) msg = msg + '\n' + android.util.Log.getStackTraceString(tr);
        android.util.Log.println(priority, tag, String.valueOf(msg));
    }

    private static String format(String fmt, Object... args) {
        try {
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            return fmt;
        }
    }

    public static void v(String tag, String msg) { log(android.util.Log.VERBOSE, tag, msg, null); }

    public static void d(String tag, String msg) { log(android.util.Log.DEBUG, tag, msg, null); }
    public static void d(String tag, String msg, Throwable tr) { log(android.util.Log.DEBUG, tag, msg, tr); }
    public static void d(String tag, String fmt, Object... args) { log(android.util.Log.DEBUG, tag, format(fmt, args), null); }

    public static void i(String tag, String msg) { log(android.util.Log.INFO, tag, msg, null); }

    public static void w(String tag, String msg) { log(android.util.Log.WARN, tag, msg, null); }
    public static void w(String tag, String msg, Throwable tr) { log(android.util.Log.WARN, tag, msg, tr); }
    public static void w(String tag, String fmt, Object... args) { log(android.util.Log.WARN, tag, format(fmt, args), null); }

    public static void e(String tag, String msg) { log(android.util.Log.ERROR, tag, msg, null); }
    public static void e(String tag, String msg, Throwable tr) { log(android.util.Log.ERROR, tag, msg, tr); }
}
