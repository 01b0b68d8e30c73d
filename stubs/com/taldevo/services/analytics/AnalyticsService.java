// Stand-in for the app's analytics wrapper around Google Analytics and Mixpanel, outside
// services this build leaves out. It logs each event through AppLog and records what each
// service would be sent in `events`; Mixpanel gets nothing while force-disabled.
package com.taldevo.services.analytics;

import android.content.Context;
import android.os.Build;

import com.taldevo.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AnalyticsService {
    private static final String TAG = AnalyticsService.class.getSimpleName();
    private final String uniqueId;
    private final HashMap<String, String> superProperties;
    private final boolean forceDisableMixpanel;
    /** "ga: name {attributes}" and "mixpanel: name {attributes}" entries, in order sent. */
    public final List<String> events = new ArrayList<>();

    public enum SetupStep {
        REQUESTING_ANDROID_PERMISSIONS,
        NOTIFICATION_ACCESS
    }

    public AnalyticsService(Context context, String gaId, String mixpanelToken, String uniqueId,
                            HashMap<String, String> analyticsInfo, boolean forceDisableMixpanel) {
        this.uniqueId = uniqueId;
        this.superProperties = analyticsInfo;
        this.forceDisableMixpanel = forceDisableMixpanel;
        AppLog.d(TAG, "created: ga=" + gaId + ", mixpanel=" + (forceDisableMixpanel ? "disabled" : mixpanelToken) + ", id=" + uniqueId);
    }

    /** The libraries' debug switch: on for a non-user (eng, userdebug) system build. */
    public static boolean isDebugBuild() {
        return !"user".equals(Build.TYPE);
    }

    public void reportSetupStep(SetupStep step) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("step", step.name());
        logEvent("setup step", attributes);
    }

    public synchronized void logEvent(String name, HashMap<String, String> attributes) {
        AppLog.d(TAG, "logEvent " + name + " " + attributes + " user=" + uniqueId);
        events.add("ga: " + name + " " + attributes);
        if (!forceDisableMixpanel) {
            Map<String, String> properties = new TreeMap<>(superProperties);
            properties.putAll(attributes);
            events.add("mixpanel: " + name + " " + properties);
        }
    }
}
