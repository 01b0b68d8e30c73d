/*
 * Keeps this accessibility service's ServiceLocator entry in step with its lifetime.
 * onServiceConnected initializes the app and registers the instance. Both onUnbind and onDestroy
 * remove it through unregister, so unregister may run twice. Accessibility events and interrupts
 * are ignored.
 */
package com.taldevo.bluephone;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.taldevo.AppLog;
import com.taldevo.bluephone.startup.AppInitializer;
import com.taldevo.locator.ServiceLocator;

/**
 * The app's accessibility service. While the system keeps it connected it is registered in the
 * ServiceLocator, where BeamingService finds it to perform global actions.
 */
public class AccessibilityListenerService extends AccessibilityService {
    private static final String TAG = AccessibilityListenerService.class.getSimpleName();

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AppLog.d(TAG, "onServiceConnected");
        // The system may bind this service before anything else has started the app.
        AppInitializer.initialize(this);
        // When getInstance returns null the instance is simply left unregistered.
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        if (serviceLocator != null) {
            serviceLocator.register(AccessibilityListenerService.class, this);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.d(TAG, "onUnbind");
        unregister();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        unregister();
        super.onDestroy();
    }

    private void unregister() {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        // The identity check removes the entry only while it still points to this instance, so an
        // instance being torn down cannot drop a newer one's registration, and a second call finds
        // nothing to remove.
        if (serviceLocator != null && serviceLocator.get(AccessibilityListenerService.class) == this) {
            serviceLocator.unregister(AccessibilityListenerService.class);
        }
    }
}
