/*
 * Forwards log lines to android.util.Log under the caller's tag. Debug and verbose lines pass only
 * while debugEnabled is true, and init sets it from the FLAG_DEBUGGABLE bit of the application
 * info. Info, warn and error lines always pass.
 */
package com.taldevo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/** The app's logging front for android.util.Log; debug and verbose lines only in debuggable builds. */
public class AppLog {
    /**
     * True until init runs, so debug lines logged before init are still printed; volatile, so a
     * value set by init on one thread is seen by loggers on any other.
     */
    private static volatile boolean debugEnabled = true;

    public static void init(Context context) {
        debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String tag, String msg) {
        if (debugEnabled) Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        if (debugEnabled) Log.v(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
