/*
 * Checks that calling AppInitializer.initialize twice on the test application sets up the
 * ServiceLocator, stores a unique_id preference, and starts PairingApprovalService. The second
 * call keeps the same id. When the system setting enable_gc_test is 0, no thread may be running
 * code from a nested or anonymous class of AppInitializer.
 */
package com.taldevo.bluephone.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.taldevo.bluephone.PrefsUtils;
import com.taldevo.bluephone.setup.PairingApprovalService;
import com.taldevo.locator.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initializeBootstrapsOnceAndRunsNoGcTestUnlessSetToOne() throws Exception {
        // Clearing the locator's static instance by reflection makes the first initialize call
        // start from nothing, so the assertions do not depend on what earlier tests left in the
        // same process.
        ReflectionHelpers.setStaticField(ServiceLocator.class, "instance", null);
        AppInitializer.initialize(app);
        assertNotNull(ServiceLocator.getInstance());
        String id = PrefsUtils.getPreferences(app).getString("unique_id", null);
        assertNotNull(id);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PairingApprovalService.class.getName(), started.getComponent().getClassName());

        Settings.System.putInt(app.getContentResolver(), "enable_gc_test", 0);
        AppInitializer.initialize(app);
        // The id read after the second call must equal the first one, so a repeated initialize
        // keeps the stored id rather than generating a new one.
        assertEquals(id, PrefsUtils.getPreferences(app).getString("unique_id", null));
        // The pause gives any thread the second call might start time to begin before the stacks
        // are scanned.
        Thread.sleep(100);
        assertFalse("a GC test thread runs", gcTestRunning());
    }

    private static boolean gcTestRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Nested and anonymous classes of AppInitializer have names starting with its name
                // plus "$", so any live frame of such a class counts as a running test thread.
                if (frame.getClassName().startsWith(AppInitializer.class.getName() + "$")) return true;
            }
        }
        return false;
    }
}
