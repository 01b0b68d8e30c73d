// Stand-in for the native core's SourceServer binding: the screen source the PC's sink talks to.
// What the phone sets is kept readable; whoever plays the sink raises the signals.
package com.taldevo.swig.connectivity;

import com.taldevo.swig.avstack.IBandwidthManager;
import com.taldevo.swig.common.AddressCallback;
import com.taldevo.swig.common.BoolCallback;
import com.taldevo.swig.common.BoolRequestCallback;
import com.taldevo.swig.common.ErrorCodeCallback;
import com.taldevo.swig.common.IntCallbackFunction;
import com.taldevo.swig.common.Signal;
import com.taldevo.swig.common.UintCallback;
import com.taldevo.swig.common.VoidCallback;
import com.taldevo.swig.common.WStringCallback;
import com.taldevo.swig.common.error_code;
import com.taldevo.swig.services.AndroidErrorCallback;

import java.nio.ByteBuffer;

public class SourceServer {
	private final ILink link;
	private final boolean legacyPipeline;
	private final IBandwidthManager bandwidthManager = new IBandwidthManager();
	private volatile boolean uibcEnabled, started, permissionGranted;
	private volatile byte[] key;
	private volatile String videoPipelineType;
	private volatile ISourceService.Properties sourceProperties;
	private volatile ISourceService.DeviceLockState deviceLockState;
	private volatile int hidConnectionState = -1, audioScoState = -1, userActivityCount, permissionRequestCount;

	private final Signal<UintCallback> onSinkEvent = new Signal<>();
	private final Signal<WStringCallback> onSetClipboardEvent = new Signal<>();
	private final Signal<VoidCallback> onRestoreClipboardEvent = new Signal<>();
	private final Signal<BoolCallback> onSetAudioScoMode = new Signal<>();
	private final Signal<AndroidErrorCallback> onGetAudioScoMode = new Signal<>();
	private final Signal<VoidCallback> onToggleAudioScoMode = new Signal<>();
	private final Signal<BoolRequestCallback> onKeyRecentsEvent = new Signal<>();
	private final Signal<AddressCallback> onConnected = new Signal<>();
	private final Signal<ErrorCodeCallback> onDisconnected = new Signal<>();
	private final Signal<AddressCallback> onResumed = new Signal<>();
	private final Signal<VoidCallback> onPaused = new Signal<>();
	private final Signal<AndroidErrorCallback> onHidDisconnectionRequest = new Signal<>();
	private final Signal<VoidCallback> onSessionInitiated = new Signal<>();
	private final Signal<IntCallbackFunction> onKeepDeviceAwake = new Signal<>();

	public SourceServer(ILink link, boolean legacyPipeline) {
		this.link = link;
		this.legacyPipeline = legacyPipeline;
	}

	public ILink getLink() { return link; }
	public boolean isLegacyPipeline() { return legacyPipeline; }

	public void setUibcEnabled(boolean enabled) { uibcEnabled = enabled; }
	public boolean isUibcEnabled() { return uibcEnabled; }

	public void setKey(ByteBuffer key, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) bytes[i] = key.get(i);
		this.key = bytes;
	}

	public byte[] getKey() { return key; }

	public void setVideoPipelineType(String type, ErrorCodeCallback callback) {
		videoPipelineType = type;
		callback.call(new error_code());
	}

	public String getVideoPipelineType() { return videoPipelineType; }

	public void setSourceProperties(ISourceService.Properties properties) { sourceProperties = properties; }
	public ISourceService.Properties getSourceProperties() { return sourceProperties; }

	public void start(ErrorCodeCallback callback) {
		started = true;
		callback.call(new error_code());
	}

	public void stop(ErrorCodeCallback callback) {
		started = false;
		callback.call(new error_code());
	}

	public boolean isStarted() { return started; }

	public void onHidConnectionStateChanged(int state) { hidConnectionState = state; }
	public int getHidConnectionState() { return hidConnectionState; }

	public void onLocalUserActivity() { userActivityCount++; }
	public int getLocalUserActivityCount() { return userActivityCount; }

	public void requestBeamingUserPermission() { permissionRequestCount++; }
	public int getPermissionRequestCount() { return permissionRequestCount; }

	public void onBeamingPermissionGranted() { permissionGranted = true; }
	public boolean isPermissionGranted() { return permissionGranted; }

	public void setDeviceLockState(ISourceService.DeviceLockState state) { deviceLockState = state; }
	public ISourceService.DeviceLockState getDeviceLockState() { return deviceLockState; }

	public void onAudioScoChanged(int state) { audioScoState = state; }
	public int getAudioScoState() { return audioScoState; }

	public IBandwidthManager getBandwidthManager() { return bandwidthManager; }

	public Signal<UintCallback> getOnSinkEvent() { return onSinkEvent; }
	public Signal<WStringCallback> getOnSetClipboardEvent() { return onSetClipboardEvent; }
	public Signal<VoidCallback> getOnRestoreClipboardEvent() { return onRestoreClipboardEvent; }
	public Signal<BoolCallback> getOnSetAudioScoMode() { return onSetAudioScoMode; }
	public Signal<AndroidErrorCallback> getOnGetAudioScoMode() { return onGetAudioScoMode; }
	public Signal<VoidCallback> getOnToggleAudioScoMode() { return onToggleAudioScoMode; }
	public Signal<BoolRequestCallback> getOnKeyRecentsEvent() { return onKeyRecentsEvent; }
	public Signal<AddressCallback> getOnConnected() { return onConnected; }
	public Signal<ErrorCodeCallback> getOnDisconnected() { return onDisconnected; }
	public Signal<AddressCallback> getOnResumed() { return onResumed; }
	public Signal<VoidCallback> getOnPaused() { return onPaused; }
	public Signal<AndroidErrorCallback> getOnHidDisconnectionRequest() { return onHidDisconnectionRequest; }
	public Signal<VoidCallback> getOnSessionInitiated() { return onSessionInitiated; }
	public Signal<IntCallbackFunction> getOnKeepDeviceAwake() { return onKeepDeviceAwake; }

	public void delete() {
		for (Signal<?> s : new Signal<?>[] {onSinkEvent, onSetClipboardEvent, onRestoreClipboardEvent, onSetAudioScoMode,
				onGetAudioScoMode, onToggleAudioScoMode, onKeyRecentsEvent, onConnected, onDisconnected, onResumed,
				onPaused, onHidDisconnectionRequest, onSessionInitiated, onKeepDeviceAwake}) {
			s.disconnect_all_slots();
		}
		started = false;
	}
}
