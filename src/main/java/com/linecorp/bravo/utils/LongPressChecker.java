/*
 * Detects a long press from the touch events passed to onTouch and reports it to a
 * LongPressListener. On ACTION_DOWN it records the touch point and posts a helper LongPressChecker
 * to the handler with a 300 ms delay. The helper is made once and reused. When the helper runs, it
 * calls the shared listener with its stored view and a copy of the down event. A move beyond the
 * touch slop, an up or a cancel removes the pending callback, so no long press is reported.
 */
package com.linecorp.bravo.utils;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class LongPressChecker implements Runnable {
    public interface LongPressListener {
        public void onLongPress(View v, MotionEvent event);
    }

    private static final int LONGPRESS_DELAY = 300;

    /**
     * Bound to the looper of the thread that constructs the checker, so the delayed check runs on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * This helper instance is what gets posted; its view is set once, from the first down, and its
     * event is replaced on every down.
     */
    private LongPressChecker pendingCheckForLongPress;
    private View view;
    private MotionEvent event;
    /**
     * The distance in pixels, scaled for the screen, that a finger may drift before the touch
     * counts as a move.
     */
    private int touchSlop;
    private float lastMotionX = 0;
    private float lastMotionY = 0;
    private boolean hasPerformedLongPress;

    private LongPressListener listener;

    public LongPressChecker(Context context, LongPressListener listener) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.listener = listener;
    }

    @Override
    public void run() {
        // Runs on the posted helper, whose view and event were filled in by postCheckForLongClick.
        if (performLongClick()) {
            hasPerformedLongPress = true;
        }
    }

    public void cancel() {
        removeLongPressCallback();
    }

    private void postCheckForLongClick(View v, MotionEvent event) {
        hasPerformedLongPress = false;
        if (pendingCheckForLongPress == null) {
            // The helper is created on the first down only, so later downs keep that first view
            // even when a different view is passed.
            pendingCheckForLongPress = new LongPressChecker(v.getContext(), listener);
            pendingCheckForLongPress.view = v;
        }
        // A copy is taken because the framework may recycle the original event after dispatch.
        pendingCheckForLongPress.event = MotionEvent.obtain(event);

        handler.postDelayed(pendingCheckForLongPress, LONGPRESS_DELAY);
    }

    private void removeLongPressCallback() {
        // Nothing is posted before the first down, so a null helper is skipped.
        if (!hasPerformedLongPress && pendingCheckForLongPress != null) {
            handler.removeCallbacks(pendingCheckForLongPress);
        }
    }

    public boolean performLongClick() {
        listener.onLongPress(view, event);
        return true;
    }

    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastMotionX = event.getX();
                lastMotionY = event.getY();

                hasPerformedLongPress = false;
                postCheckForLongClick(v, event);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                float y = event.getY();
                // Distances are cut to whole pixels; with touchSlop 8, a move from x 100 to 107.9
                // gives 7 and keeps waiting, while a move to 108 gives 8 and cancels.
                int deltaX = Math.abs((int) (lastMotionX - x));
                int deltaY = Math.abs((int) (lastMotionY - y));

                if (deltaX < touchSlop && deltaY < touchSlop) {
                    // Small drift returns early and leaves the pending check in place.
                    return true;
                }
                removeLongPressCallback();
                break;
            }

            case MotionEvent.ACTION_UP: {
                removeLongPressCallback();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                removeLongPressCallback();
                break;
            }
        }
        return true;
    }
}
