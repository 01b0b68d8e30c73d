/*
 * Turns on screen dimming through AssistantController while a beaming sink is connected, and
 * pauses it for two minutes after each touchscreen input. start() looks up the controller, creates
 * the Handler and registers for the connected and disconnected broadcasts. Those broadcasts then
 * switch managing on and off. While managing, the input listener disables dimming and reschedules
 * restoreDimmingTask to turn it back on. stop() unregisters and ends managing, so it must follow
 * start().
 */
package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.InputDevice;
import android.view.InputEvent;

import com.taldevo.AppLog;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.source.AssistantController;
import com.taldevo.source.AssistantController.SourceInputListener;
import com.taldevo.utils.ContextUtils;

public class DimmingManager {
	private String logTag = DimmingManager.class.getSimpleName();
	private final Context context;
	private AssistantController dimmer;
	private Handler handler;
	private boolean isManaging;
	/**
	 * 120000 ms; each touchscreen event restarts this full wait.
	 */
	private static long idleTimeoutMs = 1000 * 60 * 2; //2 minutes

	public DimmingManager(Context context) {
		this.context = context;
	}

	public void start() {
		dimmer = ServiceLocator.getInstance().get(AssistantController.class);
		// Built without a Looper argument, so it binds to the calling thread's Looper, and the
		// restore task runs on that thread.
		handler = new Handler();

		IntentFilter filter = new IntentFilter("com.taldevo.bluephone.action.BEAMING_SINK_CONNECTED");
		filter.addAction("com.taldevo.bluephone.action.BEAMING_SINK_DISCONNECTED");
		context.registerReceiver(connectionReceiver, filter, ContextUtils.getBroadcastPermission(context), null);
	}

	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.taldevo.bluephone.action.BEAMING_SINK_CONNECTED")) {
				startManagingDimming();
			} else if (intent.getAction().equals("com.taldevo.bluephone.action.BEAMING_SINK_DISCONNECTED")) {
				stopManagingDimming();
			}
		}
	};

	private void startManagingDimming() {
		// Repeated connected broadcasts do nothing, so the input listener is never added twice.
		if (isManaging)
			return;
		AppLog.d(logTag, "startManagingDimming");
		isManaging = true;
		this.dimmer.setDimmingEnabled(true);
		this.dimmer.addInputListener(inputListener);
	}

	private void stopManagingDimming() {
		if (!isManaging)
			return;
		AppLog.d(logTag, "stopManagingDimming");
		isManaging = false;
		this.dimmer.setDimmingEnabled(false);
		this.dimmer.removeInputListener(inputListener);
		// Drops a pending restore, so dimming is not switched back on after the disconnect.
		handler.removeCallbacks(restoreDimmingTask);
	}

	private Runnable restoreDimmingTask = new Runnable() {
		@Override
		public void run() {
			dimmer.setDimmingEnabled(true);
		}
	};

	private SourceInputListener inputListener = new SourceInputListener() {
		@Override
		public void onInputEvent(InputEvent event) {
			// The whole source value must equal SOURCE_TOUCHSCREEN; events from any other source
			// leave both dimming and the timer untouched.
			if (event.getSource() != InputDevice.SOURCE_TOUCHSCREEN) {
				// Only touchscreen events pause the dimming
				return;
			}
			dimmer.setDimmingEnabled(false);
			// Removing and then posting restarts the timer. With touches at 0 s and 90 s, dimming
			// returns at 210 s, not 120 s.
			handler.removeCallbacks(restoreDimmingTask);
			handler.postDelayed(restoreDimmingTask, idleTimeoutMs);
		}
	};

	public void stop() {
		// unregisterReceiver throws IllegalArgumentException if start() never registered the
		// receiver.
		context.unregisterReceiver(connectionReceiver);
		stopManagingDimming();
	}

}
