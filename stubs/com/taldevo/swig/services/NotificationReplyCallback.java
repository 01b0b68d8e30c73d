// Stand-in for the native core's callback type of the PC's notification reply request: the PC
// replies with text through the action at actionIndex (of the wearable actions when isWearable).
package com.taldevo.swig.services;

public abstract class NotificationReplyCallback {
	public abstract void call(String key, int actionIndex, boolean isWearable, String text);
}
