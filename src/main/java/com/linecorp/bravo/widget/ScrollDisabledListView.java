/*
 * Drops move events before they reach the list while scrolling is off, so no drag starts; down and
 * up events still pass, so a tap still clicks an item.
 */
package com.linecorp.bravo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose dragging can be switched off; taps still reach the items.
 */
public class ScrollDisabledListView extends ListView {
    private boolean scrollingEnabled = true;

    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!scrollingEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Returning true reports the move as consumed.
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
