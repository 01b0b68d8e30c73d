/*
 * Robolectric test of MainActivity's touch pad against the PC's pointer server. After PcHost
 * connects, the test takes the PointerServer held by PointerService and the link manager held by
 * LinkService. It then fires the link-up and link-down callbacks to switch the pad on and off.
 * Touch events are dispatched on the main thread but handled on a separate looper thread, so each
 * gesture is followed by idleTrackpad() before the pointer position or click count is read. The
 * helpers build one- and two-pointer MotionEvents at chosen times.
 */
package com.taldevo.bluephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.taldevo.asus.sync.R;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.services.pointer.PointerService;
import com.taldevo.swig.common.ErrorCodeCallback;
import com.taldevo.swig.common.error_code;
import com.taldevo.swig.connectivity.LinkServerManager;
import com.taldevo.swig.services.PointerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackpadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dragMovesAndTapClicksThePcPointerWhileTheLinkIsUp() throws Exception {
        PcHost.connected(app);
        ServiceLocator locator = ServiceLocator.getInstance();
        // The PC's end: the pointer server MainService gave the PointerService.
        PointerServer pc = ReflectionHelpers.getField(locator.get(PointerService.class), "pointerServer");
        LinkServerManager link = locator.get(LinkService.class).getLinkServerManager();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View pad = controller.get().findViewById(R.id.touch_pad);
        // All event times are offsets from this one reading, so the gestures start a second apart
        // and never overlap.
        long t = SystemClock.uptimeMillis();

        // No link to the PC yet: the pad is dimmed and a tap reaches nothing.
        assertEquals(0.3f, pad.getAlpha(), 0.01f);
        tap(pad, t, 100, 100);
        assertEquals(0, pc.getClickCount());

        // The callback takes two addresses and a completion callback; the one passed here ignores
        // the error code it receives.
        link.getOnLinkUp().call("192.168.49.1", "192.168.49.2", new ErrorCodeCallback() {
            public void call(error_code errorCode) {
            }
        });
        // Draining the main looper runs the pad's alpha update.
        PcHost.idle();
        assertEquals(1f, pad.getAlpha(), 0.01f);

        // A drag of (50, 20) px in 100 ms moves the pointer by more than that, vertically more so;
        // lifting the finger after a drag is no click.
        touch(pad, t + 1000, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, t + 1100, MotionEvent.ACTION_MOVE, 150, 120);
        touch(pad, t + 1120, MotionEvent.ACTION_UP, 150, 120);
        idleTrackpad();
        int x = pc.getX(), y = pc.getY();
        // The pointer must move further than the finger on both axes but within a bound, and y/x
        // must exceed 20/50. For example, x = 80 and y = 40 pass, since 40 × 50 = 2000 > 80 × 20 =
        // 1600.
        assertTrue(x + "," + y, x > 50 && x < 150 && y > 20 && y < 60 && y * 50 > x * 20);
        assertEquals(0, pc.getClickCount());

        // A short tap that wobbles less than the threshold clicks once.
        tap(pad, t + 2000, 152, 121);
        assertEquals(1, pc.getClickCount());

        // Two fingers 300 px apart, the first lifts and the second moves on: the pointer does not
        // jump by the distance between them.
        SystemClock.sleep(100);
        touch(pad, t + 3000, MotionEvent.ACTION_DOWN, 100, 100);
        // Pointer index 1 goes down; the index is shifted into the action's pointer-index bits.
        twoFingers(pad, t + 3010, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // With no index shifted in, this POINTER_UP lifts pointer index 0, the first finger at
        // (100, 100).
        twoFingers(pad, t + 3020, MotionEvent.ACTION_POINTER_UP);
        // This one-pointer move reports (400, 100), where the second finger already was; a tracker
        // that kept the first finger's last point would see a 300 px jump.
        touch(pad, t + 3030, MotionEvent.ACTION_MOVE, 400, 100);
        idleTrackpad();
        // Only x is compared; both fingers share y = 100.
        assertEquals(x, pc.getX());

        link.getOnLinkDown().call();
        PcHost.idle();
        assertEquals(0.3f, pad.getAlpha(), 0.01f);
        controller.destroy();
    }

    private static void tap(View pad, long time, float x, float y) {
        touch(pad, time, MotionEvent.ACTION_DOWN, x, y);
        // The release lands 2 px right and 1 px down, 50 ms after the press, so every tap carries
        // a small wobble. For example, the tap at (152, 121) releases at (154, 122).
        touch(pad, time + 50, MotionEvent.ACTION_UP, x + 2, y + 1);
        idleTrackpad();
    }

    private static void touch(View pad, long time, int action, float x, float y) {
        // One pointer, with down time equal to event time and no meta state.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        pad.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void twoFingers(View pad, long time, int action) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        at[0].x = 100;
        at[0].y = at[1].y = 100;
        at[1].x = 400;
        // Two pointers with ids 0 and 1, at (100, 100) and (400, 100). The remaining arguments
        // give no meta or button state, unit precision, and no device, edge flags, source or
        // flags.
        MotionEvent event = MotionEvent.obtain(time, time, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        pad.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Waits until the trackpad's touch thread has handled what was dispatched. */
    private static void idleTrackpad() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            // The pad's thread is found by its name. If it has not started or has already ended,
            // nothing is idled and the caller reads whatever the server already holds.
            if (thread.getName().equals("TrackpadTouchListenerThread") && thread.isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
