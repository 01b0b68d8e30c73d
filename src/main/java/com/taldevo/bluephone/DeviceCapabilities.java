/*
 * Answers feature questions for this build. Each query returns a constant true or false, so the
 * branches callers take on them are fixed when the app is built. Only isSystemUid is decided at
 * run time, by comparing the process uid with the system uid.
 */
package com.taldevo.bluephone;

import android.os.Process;

/**
 * The fixed capability table of this build.
 */
public class DeviceCapabilities {
    /**
     * Features this build provides; each returns true unconditionally.
     */
    public static boolean hasShareServer() { return true; }
    public static boolean isFileSharingEnabled() { return true; }
    public static boolean hasDialer() { return true; }
    public static boolean hasPointer() { return true; }
    public static boolean hasWifiDirectSocks() { return true; }
    public static boolean hasScreenBrightness() { return true; }
    public static boolean isUibcSupported() { return true; }
    public static boolean isAudioScoSupported() { return true; }
    public static boolean supportsAccessibility() { return true; }
    public static boolean useAccessibilityActions() { return true; }
    public static boolean needsOverlayPrompt() { return true; }
    public static boolean usesDrawOverlay() { return true; }
    public static boolean isGenericTcpSupported() { return true; }
    public static boolean showDisconnectAction() { return true; }
    public static boolean isMixpanelControlEnabled() { return true; }
    public static boolean showPoweredBy() { return true; }
    public static boolean supportsPairingAutoApproval() { return true; }
    public static boolean needsStoragePermissions() { return true; }
    public static boolean needsCallLogPermission() { return true; }
    /**
     * Features this build leaves out; each returns false unconditionally, so code guarded by them
     * never runs here.
     */
    public static boolean hasStatusService() { return false; }
    public static boolean hasContentServices() { return false; }
    public static boolean hasHelperService() { return false; }
    public static boolean hasMediaService() { return false; }
    public static boolean hasTelephonyService() { return false; }
    public static boolean isLinkManagerDisabled() { return false; }
    public static boolean reportsLegacyVersion() { return false; }

    /**
     * True only when the process runs under the system uid; the uid never changes while the
     * process lives, so neither does the answer.
     */
    public static boolean isSystemUid() {
        return Process.myUid() == Process.SYSTEM_UID;
    }
}
