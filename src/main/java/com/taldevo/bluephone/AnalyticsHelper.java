/*
 * Builds the app's AnalyticsService from a stored unique id, two ids from string resources, saved
 * analytics info and a Mixpanel on/off decision. That decision combines a device capability check,
 * a preference seeded once from the build type, and a system setting that can switch Mixpanel back
 * on.
 */
package com.taldevo.bluephone;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.taldevo.AppLog;
import com.taldevo.asus.sync.R;
import com.taldevo.services.analytics.AnalyticsService;

public class AnalyticsHelper{
	private static final String logTag = AnalyticsHelper.class.getSimpleName();

	/**
	 * Throws IllegalStateException when unique_id was never stored, so that id must be saved
	 * first. The Mixpanel check runs before the throw, so it may already have written its default
	 * preference.
	 */
	public static AnalyticsService createAnalyticsService(Context context){
		SharedPreferences userPrefs = PrefsUtils.getPreferences(context);
		String storedUniqueId = userPrefs.getString("unique_id", null);
		boolean isMixpanelForceDisabled = isMixpanelForceDisabled(context);
		if (storedUniqueId == null) {
			throw new IllegalStateException("No unique ID");
		}

		return new AnalyticsService(context,
				context.getResources().getString(R.string.google_analytics_id),
				context.getResources().getString(R.string.mixpanel_token),
				storedUniqueId,
				PrefsUtils.getAnalyticsInfo(context), isMixpanelForceDisabled);
	}

	/**
	 * Determine whether mixpanel should be disabled.
	 */
	public static boolean isMixpanelForceDisabled(Context context) {
		// When the device offers no Mixpanel control, this returns false at once and touches
		// neither preferences nor system settings.
		if (!DeviceCapabilities.isMixpanelControlEnabled()) {
			return false;
		}

		final SharedPreferences appPrefs = PrefsUtils.getPreferences(context);
		if (!appPrefs.contains("force_disable_mixpanel")){
			boolean isDebug = AnalyticsService.isDebugBuild();
			AppLog.d(logTag, "initForceDisableMixpanel: not set");
			// The preference is seeded only on first use. Debug builds start with Mixpanel
			// disabled and other builds with it enabled. apply() writes in the background, but the
			// value is readable right after.
			appPrefs.edit().putBoolean("force_disable_mixpanel", isDebug).apply();
		}

		// enable mixpanel also if specifically set by system settings
		boolean forceDisableMixpanel = appPrefs.getBoolean("force_disable_mixpanel", true);
		// A missing system setting yields -1. Only the value 1 overrides; any other value leaves
		// the saved preference in charge.
		final int customEnableMixpanelValue = Settings.System.getInt(context.getContentResolver(), "enable_mixpanel", -1);
		if (customEnableMixpanelValue == 1) {
			AppLog.d(logTag, "initForceDisableMixpanel: system override enabled mixpanel");
			forceDisableMixpanel = false;
		}

		AppLog.d(logTag, "initForceDisableMixpanel: forceDisableMixpanel=" + forceDisableMixpanel);
		return forceDisableMixpanel;
	}
}
