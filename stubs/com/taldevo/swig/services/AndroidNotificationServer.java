// Stand-in for the native core's AndroidNotificationServer binding: the phone's notification
// service that the PC reaches over the RMI server. What the phone sends to the PC is recorded
// (getPosted, getRemoved); the PC's requests are the signals, raised by whoever plays the PC.
package com.taldevo.swig.services;

import com.taldevo.swig.common.Signal;
import com.taldevo.swig.common.StringCallback;

import java.util.ArrayList;
import java.util.List;

public class AndroidNotificationServer {
	private final List<NotificationInfo> posted = new ArrayList<>();
	private final List<String> removed = new ArrayList<>();
	private final Signal<StringCallback> onDismissNotification = new Signal<>();
	private final Signal<StringCallback> onOpenNotification = new Signal<>();
	private final Signal<NotificationReplyCallback> onReplyNotification = new Signal<>();
	private final Signal<StringIntCallbackEvent> onGetImportance = new Signal<>();
	private final Signal<StringStringCallbackEvent> onGetSound = new Signal<>();

	public void init(BluetoothRmiServer rmiServer) {
	}

	public synchronized void notificationPosted(NotificationInfo info) {
		posted.add(info);
	}

	public synchronized void notificationRemoved(String key) {
		removed.add(key);
	}

	public synchronized List<NotificationInfo> getPosted() {
		return new ArrayList<>(posted);
	}

	public synchronized List<String> getRemoved() {
		return new ArrayList<>(removed);
	}

	// PC: dismiss the notification with this key
	public Signal<StringCallback> getOnDismissNotification() {
		return onDismissNotification;
	}

	// PC: open (send the content intent of) the notification with this key
	public Signal<StringCallback> getOnOpenNotification() {
		return onOpenNotification;
	}

	public Signal<NotificationReplyCallback> getOnReplyNotification() {
		return onReplyNotification;
	}

	// PC: the importance of the notification with this key, answered through the IntCallback
	public Signal<StringIntCallbackEvent> getOnGetImportance() {
		return onGetImportance;
	}

	// PC: the sound Uri of the notification with this key, answered through the StringCallback
	public Signal<StringStringCallbackEvent> getOnGetSound() {
		return onGetSound;
	}

	/** A notification as the phone sends it to the PC; largeIcon is PNG data or null. */
	public static class NotificationInfo {
		public final String key, packageName, title, text;
		public final long postTime;
		public final List<String> actions, wearableActions;
		public final byte[] largeIcon;

		public NotificationInfo(String key, String packageName, String title, String text, long postTime,
				List<String> actions, List<String> wearableActions, byte[] largeIcon) {
			this.key = key;
			this.packageName = packageName;
			this.title = title;
			this.text = text;
			this.postTime = postTime;
			this.actions = actions;
			this.wearableActions = wearableActions;
			this.largeIcon = largeIcon;
		}
	}
}
