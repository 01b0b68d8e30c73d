/*
 * Runs a WindSocks server only while a Wi-Fi Direct link is up. start() looks up LinkService,
 * subscribes to its link-up and link-down signals and creates the server. The callbacks post their
 * work to the main looper: link-up starts the server toward the target address when the link type
 * is Wi-Fi Direct, and link-down stops it if socksRunning. stop() stops and finalizes the server
 * and disconnects both signals, so it must follow start().
 */
package com.taldevo.bluephone;

import android.content.Context;
import android.os.Handler;

import com.taldevo.AppLog;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.swig.common.DoubleAddressCallbackErrorCodeCallback;
import com.taldevo.swig.common.ErrorCodeCallback;
import com.taldevo.swig.common.SignalConnection;
import com.taldevo.swig.common.VoidCallback;
import com.taldevo.swig.common.error_code;
import com.taldevo.swig.connectivity.ILink;
import com.taldevo.utils.net.WindSocks;

public class WifiDirectSocksManager {

	private static final String TAG = WifiDirectSocksManager.class.getSimpleName();

	private final Context context;
	private Handler handler;
	private LinkService linkService;
	private SignalConnection linkUpConnection;
	private SignalConnection linkDownConnection;
	private boolean socksRunning = false;
	private WindSocks socks;

	private final DoubleAddressCallbackErrorCodeCallback linkUpCallback = new DoubleAddressCallbackErrorCodeCallback() {
		@Override
		public void call(final String targetAddress, final String selfAddress, final ErrorCodeCallback callback) {
			// The link type is read when the signal fires, before posting, so the posted task acts
			// on the type at that moment.
			final ILink.LinkType linkType = linkService.getLinkServerManager().getLinkType();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (socks != null) {
						if (linkType == ILink.LinkType.LinkWiFiDirect) {
							AppLog.d(TAG, "wifi direct is up, starting socks server.");
							socks.Start(targetAddress);
							socksRunning = true;
						}
					}
					// Completes the link-up callback with a default error_code whether or not the
					// server was started, including when socks is null.
					callback.call(new error_code());
				}
			});
		}
	};

	private final VoidCallback linkDownCallback = new VoidCallback() {
		@Override
		public void call() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (socks != null) {
						if (socksRunning) {
							AppLog.d(TAG, "wifi direct is down, stopping socks server.");
							socks.Stop();
							socksRunning = false;
						}
					}
				}
			});
		}
	};

	WifiDirectSocksManager(Context context) {
		this.context = context;
		this.handler = new Handler(this.context.getMainLooper());
	}

	public void start() {
		linkService = ServiceLocator.getInstance().get(LinkService.class);
		linkUpConnection = linkService.getLinkServerManager().getOnLinkUp().connect(linkUpCallback);
		linkDownConnection = linkService.getLinkServerManager().getOnLinkDown().connect(linkDownCallback);
		socks = new WindSocks(context);
	}

	public void stop() {
		if (socksRunning) {
			socks.Stop();
		}
		// Called whether or not the server ran; socks is then cleared so that tasks still queued
		// on the handler skip it.
		socks.fini();
		socks = null;
		linkUpConnection.disconnect();
		linkUpConnection = null;
		linkDownConnection.disconnect();
		linkDownConnection = null;
		socksRunning = false;
	}
}
