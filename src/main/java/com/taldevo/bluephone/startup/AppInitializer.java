/*
 * Performs process-wide startup: it loads the native library core, initializes AppLog and
 * Bootstrap with the context, then starts a GC stress thread only when a system setting asks for
 * it.
 */
package com.taldevo.bluephone.startup;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.taldevo.AppLog;
import com.taldevo.bluephone.Bootstrap;

public class AppInitializer {
    private static Thread gcTestThread;

    public static void initialize(Context context) {
        System.loadLibrary("core");
        AppLog.init(context);
        Bootstrap.init(context);
        startGcTestIfEnabled(context);
    }

    private static void startGcTestIfEnabled(Context context) {
        // Falls back to -1 when the setting is absent, so only an explicit value of 1 enables the
        // thread.
        final int enableFlag = Settings.System.getInt(context.getContentResolver(), "enable_gc_test", -1);
        if (enableFlag != 1) {
            return;
        }
        // Loops forever, requesting GC every 200 ms; nothing interrupts it.
        gcTestThread = new Thread(new Runnable() {
            @Override
            public void run() {

                //noinspection InfiniteLoopStatement
                while (true) {
                    AppLog.d("GcTest", "Triggering GC");
                    System.gc();
                    SystemClock.sleep(200);
                }
            }
        });
        gcTestThread.start();

    }


}
