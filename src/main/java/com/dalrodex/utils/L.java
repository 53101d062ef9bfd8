package com.dalrodex.utils;

import android.util.Log;

/**
 * Static logger of the kit. Silent until {@link #enable(String)} gives it the tag to log under;
 * callers guard their calls with {@link #isEnabled()}.
 */
public final class L {

    /**
     * Null means logging is off. Volatile so that enable() on one thread is seen by print() on
     * another.
     */
    private static volatile String sTag;

    private L() {
    }

    public static boolean isEnabled() {
        return sTag != null;
    }

    /**
     * A null tag turns logging off again.
     */
    public static void enable(String tag) {
        sTag = tag;
    }

    public static void v(String format, Object... args) {
        print(Log.VERBOSE, null, format, args);
    }

    public static void d(String format, Object... args) {
        print(Log.DEBUG, null, format, args);
    }

    public static void i(String format, Object... args) {
        print(Log.INFO, null, format, args);
    }

    public static void w(String format, Object... args) {
        print(Log.WARN, null, format, args);
    }

    public static void w(Throwable t, String format, Object... args) {
        print(Log.WARN, t, format, args);
    }

    public static void e(String format, Object... args) {
        print(Log.ERROR, null, format, args);
    }

    public static void e(Throwable t, String format, Object... args) {
        print(Log.ERROR, t, format, args);
    }

    /**
     * An error logged with the stack of the call that reports it.
     */
    public static void es(String format, Object... args) {
        print(Log.ERROR, new Throwable("called from"), format, args);
    }

    private static void print(int priority, Throwable t, String format, Object... args) {
        // Read once, so a concurrent enable(null) between the check and Log.println cannot pass a
        // null tag.
        final String tag = sTag;
        if (tag == null) {
            return;
        }
        // Without args the text is logged as is, so a '%' in a plain message cannot make
        // String.format throw.
        String message = args.length > 0 ? String.format(format, args) : format;
        if (t != null) {
            message = message + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag, message);
    }
}
