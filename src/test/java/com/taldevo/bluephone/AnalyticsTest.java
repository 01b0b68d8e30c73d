/*
 * Robolectric tests of how analytics depend on the build type. A release build connected to the PC
 * logs each event to two services. The per-build default for force-disabling the second service is
 * stored in preferences, and only the system setting at 1 overrides it.
 */
package com.taldevo.bluephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.taldevo.asus.sync.R;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.services.analytics.AnalyticsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void connectedAppReportsToBothServicesInAReleaseBuild() {
        // Type "user" makes this run as a release build.
        ShadowBuild.setType("user");
        PcHost.connected(app);
        AnalyticsService analytics = ServiceLocator.getInstance().get(AnalyticsService.class);
        analytics.logEvent("lock screen state", new HashMap<String, String>());
        List<String> events = analytics.events;
        assertEquals(2, events.size());
        // Events arrive in order. The first service's line shows an empty property map as {}, and
        // the second's carries extra properties, among them the flavor identifier from resources.
        assertEquals("ga: lock screen state {}", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("mixpanel: lock screen state {")
                && events.get(1).contains("flavor=" + app.getString(R.string.flavor_identifier)));
    }

    @Test
    public void mixpanelDefaultIsKeptAndOnlyTheSettingOverridesIt() {
        SharedPreferences prefs = PrefsUtils.getPreferences(app);
        ContentResolver resolver = app.getContentResolver();
        // No unique id: no analytics, but the debug build's default is stored already.
        ShadowBuild.setType("userdebug");
        try {
            AnalyticsHelper.createAnalyticsService(app);
            fail("created without a unique id");
        } catch (IllegalStateException expected) {
        }
        // The default was written to preferences before createAnalyticsService threw.
        assertTrue(prefs.getBoolean("force_disable_mixpanel", false));
        // The stored default is kept when the build type differs; 0 does not change it, 1 does.
        ShadowBuild.setType("user");
        assertTrue(AnalyticsHelper.isMixpanelForceDisabled(app));
        Settings.System.putInt(resolver, "enable_mixpanel", 0);
        assertTrue(AnalyticsHelper.isMixpanelForceDisabled(app));
        Settings.System.putInt(resolver, "enable_mixpanel", 1);
        assertFalse(AnalyticsHelper.isMixpanelForceDisabled(app));
        assertTrue(prefs.getBoolean("force_disable_mixpanel", false));
        // A release build's own default is enabled.
        prefs.edit().clear().commit();
        Settings.System.putInt(resolver, "enable_mixpanel", 0);
        assertFalse(AnalyticsHelper.isMixpanelForceDisabled(app));
    }
}
