/*
 * Turns raw touches on a view into relative pointer moves and button clicks for a PointerService.
 * onTouch copies each event on the calling thread and posts it to a dedicated display-priority
 * handler thread. There, handleTouchEvent does all the gesture work using shared anchor state:
 * lastX/lastY, the down position and time, moved, multiTouch and resetAnchor. Moves become
 * speed-scaled deltas passed to moveBy, and a short, still touch becomes a press followed by a
 * release. setPointerService mirrors the service's activation state into trackpadActive and
 * forwards changes to an optional TrackpadStateListener; stop() detaches that listener and quits
 * the handler thread.
 */
package com.taldevo.bluephone;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.taldevo.services.pointer.PointerService;

/**
 * Converts touch events into pointer moves and clicks sent through the pointer service.
 */
class TrackpadTouchListener implements ComponentCallbacks, View.OnTouchListener {

    private static final String TAG = "TrackpadTouchListener";
    /**
     * Maximum DOWN-to-UP time, in ms, for a touch to count as a tap.
     */
    public static final int TAP_TIMEOUT_MS = 300;
    /**
     * A touch stops counting as a tap once it strays more than this many pixels from the down
     * point on either axis.
     */
    public static final int MOVE_THRESHOLD_PX = 10;
    /**
     * Marks queued moves; handleTouchEvent checks for pending MSG_MOVE messages to drop stale
     * moves.
     */
    public static final int MSG_MOVE = 1;
    public static final int MSG_ACTION = 2;
    private static final int VELOCITY_UNITS = 1000; // speed in px/second. Determines motion smoothness (determines velocity tracker resolution).
    private static final int H_SPEED_DIVISOR = 1500; // Causes horizontal speed to be lower than vertical
    public static final int STATE_ON = 1;

    private Context context;

    private final HandlerThread mHandlerThread;
    private final TouchEventHandler mHandler;
    private PointerService pointerService;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private long downTime = 0;
    private boolean moved;
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    private boolean multiTouch = false;
    /**
     * Set after a secondary finger lifts, so the next handled event re-anchors lastX/lastY to its
     * own position.
     */
    private boolean resetAnchor = false;
    private TrackpadStateListener stateListener;
    private boolean trackpadActive = false;
    private long lastMoveTime = 0L;

    public interface TrackpadStateListener {
        void onStateChanged(boolean activated);
    }

    public TrackpadTouchListener(Context context) {
        this.context = context;

        // Gesture processing runs here, off the thread that delivers touches; quitSafely in stop()
        // lets messages already due finish first.
        mHandlerThread = new HandlerThread("TrackpadTouchListenerThread", android.os.Process.THREAD_PRIORITY_DISPLAY);
        mHandlerThread.start();
        mHandler = new TouchEventHandler(mHandlerThread.getLooper());
    }

    public void stop() {
        if (pointerService != null) {
            pointerService.setStateListener(null);
        }
        mHandlerThread.quitSafely();
    }

    private class TouchEventHandler extends Handler {
        private TouchEventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            MotionEvent event = (MotionEvent)msg.obj;
            handleTouchEvent(event);
            // Recycles the copy made in onTouch, also when handleTouchEvent returned early.
            event.recycle();
        }
    }

    /**
     * Sets the pointer service and follows its activation state.
     *
     * @param service the pointer service
     */
    public void setPointerService(PointerService service) {
        if (service != null) {
            Log.d(TAG, "initService(): setting mPointerService");
        } else {
            Log.d(TAG, "initService(): setting mPointerService to null");
        }
        pointerService = service;

        if (pointerService != null) {
            // Seeds trackpadActive from the service so it holds a value before any state callback
            // arrives.
            trackpadActive = pointerService.isActive();
            pointerService.setStateListener(new PointerService.PointerStateListener() {
                @Override
                public void onStateChanged(boolean on) {
                    trackpadActive = on;
                    if (stateListener != null) {
                        stateListener.onStateChanged(trackpadActive);
                    }
                }
            });
        }
    }

    public void setStateListener(TrackpadStateListener listener) {
        stateListener = listener;
    }

    public boolean isTrackpadActive() {
        return trackpadActive;
    }

    public void setPressed(boolean pressed) {
        if (pointerService != null) {
            pointerService.setPressed(pressed);
        }
    }

    /**
     * Empty; present only to satisfy ComponentCallbacks.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    private void moveBy(int deltaX, int deltaY) {
        if (pointerService != null) {
            pointerService.moveBy(deltaX, deltaY);
        }
    }

    private void press() {
        if (pointerService != null) {
            pointerService.pressButton();
        }
    }

    private void release() {
        if (pointerService != null) {
            pointerService.releaseButton();
        }
    }


    /**
     * Hands touch events over to the handler thread for processing.
     *
     * @param view the touch input view.
     * @param event a motion event.
     * @return always true, the event is consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        // A copy is needed because the event is handled later on another thread; handleMessage
        // recycles it.
        MotionEvent newEv = MotionEvent.obtain(event);

        // Move events are posted as MSG_MOVE so that the handler can skip them while newer moves are pending.
        // Other events are posted as MSG_ACTION.
        if (action == MotionEvent.ACTION_MOVE) {
            mHandler.obtainMessage(MSG_MOVE, newEv).sendToTarget();
        } else
        {
            mHandler.obtainMessage(MSG_ACTION, newEv).sendToTarget();
        }
        // We're consuming the event
        return true;
    }

    private void handleTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Runs before any early return, so even a dropped move re-anchors; the anchored event
        // itself then yields a zero delta.
        if(resetAnchor) {
            lastX = event.getX();
            lastY = event.getY();
            resetAnchor = false;
        }
        // Coalesce move events: If a move event arrives while we have a pending move posted - disregard it.
        if (action == MotionEvent.ACTION_MOVE) {
            // Dropping here leaves lastX/lastY untouched, so the next handled move measures from
            // the old anchor and no distance is lost.
            if (mHandler.hasMessages(MSG_MOVE)) {
                return;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "onTouchEvent(): DOWN x=" + (int) event.getX() + " y=" + (int) event.getY());
            downX = event.getX();
            downY = event.getY();
            downTime = System.currentTimeMillis();
            moved = false;
        }

        velocityTracker.addMovement(event);
        velocityTracker.computeCurrentVelocity(VELOCITY_UNITS);

        double speed = Math.sqrt(Math.pow(velocityTracker.getXVelocity(), 2) + Math.pow(velocityTracker.getYVelocity(), 2));

        // The movement is multiplied by a non-linear scale factor
        double vSpeedFactor = (speed / VELOCITY_UNITS) + 1;
        // Example: a combined velocity of 3000 px/s gives vSpeedFactor 3000/1000+1 = 4 and
        // hSpeedFactor 3000/1500+1 = 3, so a raw 5 px step moves 20 px vertically or 15 px
        // horizontally; at rest both factors are 1.
        double hSpeedFactor = (speed / H_SPEED_DIVISOR) + 1;

        if (action == MotionEvent.ACTION_MOVE) {
            // Skip MOVE events arriving within the same millisecond as the previous one.
            long timeNow = System.currentTimeMillis();
            // Returns before the anchor update, so the skipped step's distance is folded into the
            // next move.
            if (timeNow - lastMoveTime < 1) {
                return;
            }

            Log.d(TAG, "onTouchEvent(): vSpeed=" + vSpeedFactor + " hSpeed=" + hSpeedFactor);

            // The int cast truncates toward zero; a step under one pixel after scaling yields 0
            // and, since the anchor still advances below, is not carried over.
            int xDiff = (int) ((event.getX() - lastX)*hSpeedFactor);
            int yDiff = (int) ((event.getY() - lastY)*vSpeedFactor);
            if (xDiff != 0 || yDiff != 0) {
                // moved is only evaluated when a nonzero delta exists, and once set it stays true
                // until the next DOWN.
                if (!moved) {
                    if (Math.abs(event.getX() - downX) > MOVE_THRESHOLD_PX ||
                            Math.abs(event.getY() - downY) > MOVE_THRESHOLD_PX) {
                        moved = true;
                    }
                }

                Log.d(TAG, String.format("onTouchEvent(): MOVE: current(%d,%d) last(%d,%d) delta(%d,%d)", (int) event.getX(), (int) event.getY(), (int) lastX, (int) lastY, xDiff, yDiff));
                moveBy(xDiff,yDiff);
            }
            lastMoveTime = timeNow;

            }
            if(action == MotionEvent.ACTION_POINTER_DOWN) {
                Log.d(TAG, "onTouchEvent(): ACTION_POINTER_DOWN");
                multiTouch = true;
            }

            if(action == MotionEvent.ACTION_POINTER_UP) {
                Log.d(TAG, "onTouchEvent(): ACTION_POINTER_UP");
                if (multiTouch) {
                    multiTouch = false;
                    // Only after a multi-finger phase; getX() reads the first pointer, which may
                    // now be a different finger, so re-anchoring avoids a jump.
                    resetAnchor = true;
                }
            }

            if (action == MotionEvent.ACTION_UP) {
                Log.d(TAG, "onTouchEvent(): UP x=" + (int) event.getX() + " y=" + (int) event.getY());
                // detect tap
                if (!moved && System.currentTimeMillis() - downTime < TAP_TIMEOUT_MS) {
                    Log.d(TAG, "onTouchEvent(): TAP, injecting mouse key DOWN+UP");
                    // Simulate a short press click
                    press();
                    release();
                } else {
                    Log.d(TAG, String.format("onTouchEvent(): TAP **IGNORED**, mMoved=" + moved + ", times (%d, %d)", downTime, System.currentTimeMillis()));
            }
        }


        // Every event that gets this far, including DOWN and UP, becomes the anchor for the next
        // move delta.
        lastX = event.getX();
        lastY = event.getY();
    }

 }
