/*
 * Holds the horizontal scroll position as contentOffset, a pixel count clamped to
 * 0..maxContentOffset, and moves it by touch drags, flings and smooth scrolls, calling the
 * subclass's layoutChildren after each change so the visible children follow. Touch handling is
 * split: onInterceptTouchEvent takes the gesture once the finger passes the touch slop, and
 * onTouchEvent drags, flings, or turns an up without a drag into an item click. Scroll state
 * changes, and changes of first visible position, visible count or total, go to an optional
 * OnScrollListener, each only when it differs from what was last reported.
 */
package com.linecorp.bravo.widget.hlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Horizontal list base: keeps the scroll offset of the content, scrolls it by drag, fling and
 * smooth scroll, reports item taps and scroll changes. Subclasses place the visible children in
 * {@link #layoutChildren()}.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollOldState, int scrollNewState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    protected ListAdapter adapter;
    /** Adapter position of child 0. */
    protected int firstPosition;
    /** Pixels of content scrolled out on the left. */
    protected int contentOffset;

    private OnScrollListener onScrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Last values passed to onScroll; -1 makes the next reportScroll call report.
     */
    private int reportedFirst = -1;
    private int reportedCount = -1;
    private int reportedTotal = -1;

    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minimumFlingVelocity;
    private final int maximumFlingVelocity;
    private float downX;
    private float lastX;
    private boolean isDragging;

    /**
     * Both adapter changes and invalidation route to the subclass's onDataChanged.
     */
    protected final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            onDataChanged();
        }
    };

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    protected abstract void onDataChanged();

    protected abstract void layoutChildren();

    /** Largest content offset, once the items are measured. */
    protected abstract int maxContentOffset();

    /** Content offset that puts the item's left edge at x, once the items are measured. */
    protected abstract int offsetForPosition(int position, int x);

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
        // Resetting reportedFirst makes the new listener hear the current position at the next
        // report, even if nothing moved.
        reportedFirst = -1;
    }

    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    public int getLastVisiblePosition() {
        return firstPosition + getChildCount() - 1;
    }

    public void smoothScrollToPositionFromLeft(int position, int x) {
        // The target is clamped to 0..maxContentOffset; e.g. offsetForPosition 900 with a maximum
        // of 600 scrolls to 600. The scroller runs on contentOffset as its x, not on the view's
        // scrollX.
        int target = Math.max(0, Math.min(offsetForPosition(position, x), maxContentOffset()));
        scroller.startScroll(contentOffset, 0, target - contentOffset, 0);
        // A smooth scroll reports the FLING state; computeScroll sets IDLE once the scroller
        // finishes.
        setScrollState(OnScrollListener.SCROLL_STATE_FLING);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Each animation step moves contentOffset to the scroller's x, lays the children out again
        // and asks for another frame, until the scroller is done.
        if (scroller.computeScrollOffset()) {
            contentOffset = scroller.getCurrX();
            layoutChildren();
            postInvalidateOnAnimation();
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    /** Tells the listener when the first visible item, the visible count or the total changed. */
    protected void reportScroll() {
        int total = adapter == null ? 0 : adapter.getCount();
        // A zero width keeps reports off until the view has been sized.
        if (onScrollListener != null && getWidth() != 0 && (reportedFirst != firstPosition
                || reportedCount != getChildCount() || reportedTotal != total)) {
            reportedFirst = firstPosition;
            reportedCount = getChildCount();
            reportedTotal = total;
            onScrollListener.onScroll(this, firstPosition, getChildCount(), total);
        }
    }

    private void setScrollState(int newState) {
        // Listeners hear only real transitions, with the old and new states.
        if (newState != scrollState) {
            int oldState = scrollState;
            scrollState = newState;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, oldState, newState);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                // A down during a running fling or smooth scroll stops it and takes the gesture at
                // once, so the touch drags the list instead of tapping a child.
                isDragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent.
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker lives from the first event of a gesture until endTouch on up or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        final float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(x);
                if (isDragging) {
                    // A finger moving left (lastX greater than x) raises the offset; e.g. lastX
                    // 300 and x 280 add 20, then the sum is clamped. lastX moves only while
                    // dragging, so motion within the slop is never applied.
                    contentOffset = Math.max(0, Math.min(contentOffset + (int) (lastX - x), maxContentOffset()));
                    lastX = x;
                    layoutChildren();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    // Velocity is in pixels per second, capped at the maximum fling velocity; it
                    // is negated for the fling because a leftward finger has a negative velocity
                    // but must raise the offset.
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minimumFlingVelocity) {
                        // The fling is bounded to 0..maxContentOffset, the same range as a drag.
                        scroller.fling(contentOffset, 0, -velocity, 0, 0, maxContentOffset(), 0, 0);
                        setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                        postInvalidateOnAnimation();
                    } else {
                        setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                    }
                } else {
                    // An up that never became a drag is taken as a tap on the child under x.
                    clickChildAt(x);
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends a drag without flinging.
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                endTouch();
                break;
        }
        return true;
    }

    private void startDragIfMoved(float x) {
        // A drag starts once the finger is more than the touch slop from the down point; lastX is
        // reset here so that distance is not applied as a jump.
        if (!isDragging && Math.abs(x - downX) > touchSlop) {
            isDragging = true;
            lastX = x;
            setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
    }

    private void endTouch() {
        isDragging = false;
        velocityTracker.recycle();
        velocityTracker = null;
    }

    private void clickChildAt(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child bounds and ev.getX() share this view's coordinates; a tap in a gap between
            // children clicks nothing.
            if (x >= child.getLeft() && x < child.getRight()) {
                int position = firstPosition + i;
                // Children are in adapter order starting at firstPosition, so child i is item
                // firstPosition + i.
                performItemClick(child, position, adapter.getItemId(position));
                return;
            }
        }
    }
}
