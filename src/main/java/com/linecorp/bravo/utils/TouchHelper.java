package com.linecorp.bravo.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch feedback shared by tappable images.
 */
public class TouchHelper {

    private static final float DIMMED_ALPHA = 0.5f;

    /**
     * Dims the touched view while the finger is down on it. It consumes nothing, so clicks still
     * reach the view.
     */
    public static final View.OnTouchListener dimTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(DIMMED_ALPHA);
                    break;
                case MotionEvent.ACTION_MOVE:
                    v.setAlpha(containsViewArea(v, event) ? DIMMED_ALPHA : 1.0f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Whether the event, in the view's own coordinates, lies inside the view.
     */
    public static boolean containsViewArea(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight();
    }
}
