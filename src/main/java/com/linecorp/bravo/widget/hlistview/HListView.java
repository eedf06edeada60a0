/*
 * Lays items out from precomputed left edges: every item is measured into itemLefts, and each
 * layout pass keeps only the items overlapping the visible width, each placed at its content left
 * minus contentOffset. Views that leave the window, and views obtained only to measure, go to a
 * scrap list and return as convertView arguments to getView. Data changes and size changes drop
 * itemLefts so the next layout measures everything again, and setSelectionFromLeft leaves a
 * pending position that a layout applies after measuring.
 */
package com.linecorp.bravo.widget.hlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A list that lays its items out from left to right and scrolls horizontally. Only the items in
 * view are children; views leaving the view are handed back to the adapter as convert views.
 */
public class HListView extends AbsHListView {

    /** Left edge of each item in the content, plus the content width at the end. */
    private int[] itemLefts;
    /**
     * -1 means no pending selection.
     */
    private int pendingPosition = -1;
    private int pendingX;
    private final ArrayList<View> scrapViews = new ArrayList<View>();

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves to the new adapter so the old one no longer triggers relayouts here.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // A new adapter starts from its first item with no children or scrap views from the old
        // one.
        removeAllViewsInLayout();
        scrapViews.clear();
        firstPosition = 0;
        contentOffset = 0;
        onDataChanged();
    }

    @Override
    protected void onDataChanged() {
        itemLefts = null;
        requestLayout();
        invalidate();
    }

    /**
     * Puts the item at the position x pixels from the left edge; applied at the next layout when the
     * list has not been laid out yet.
     */
    public void setSelectionFromLeft(int position, int x) {
        pendingPosition = position;
        pendingX = x;
        if (itemLefts != null) {
            layoutChildren();
        } else {
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When the height is not exact, the list takes the height of item 0 alone, capped by an
        // AT_MOST limit.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && adapter != null && adapter.getCount() > 0) {
            View first = obtainView(0);
            // Height 0 measures the item with an unspecified height.
            measureItem(first, 0);
            int itemHeight = first.getMeasuredHeight();
            recycle(first);
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(height, itemHeight) : itemHeight;
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            // A new size drops item widths measured against the old height.
            itemLefts = null;
        }
        layoutChildren();
    }

    @Override
    protected void layoutChildren() {
        final int count = adapter == null ? 0 : adapter.getCount();
        // Current children are keyed by adapter position so an item still in view gets its own
        // view back as convertView.
        SparseArray<View> activeViews = new SparseArray<View>();
        for (int i = 0; i < getChildCount(); i++) {
            activeViews.put(firstPosition + i, getChildAt(i));
        }
        removeAllViewsInLayout();
        if (itemLefts == null) {
            measureItems(count);
        }
        // Applied after measuring, since offsetForPosition reads itemLefts.
        if (pendingPosition >= 0 && count > 0) {
            contentOffset = offsetForPosition(pendingPosition, pendingX);
            pendingPosition = -1;
        }
        // Keeps the offset valid after data or size changes shrank the content.
        contentOffset = Math.max(0, Math.min(contentOffset, maxContentOffset()));

        int position = 0;
        // Skips items whose right edge is at or left of the offset; e.g. lefts 0, 100, 200, 300
        // and offset 150: item 0 ends at 100, item 1 ends at 200, so item 1 comes first, drawn at
        // left -50.
        while (position < count && itemLefts[position + 1] <= contentOffset) {
            position++;
        }
        firstPosition = position;
        // Items are added while their left edge is left of the view's right side.
        for (; position < count && itemLefts[position] - contentOffset < getWidth(); position++) {
            View child = activeViews.get(position);
            activeViews.remove(position);
            child = adapter.getView(position, child != null ? child : takeScrapView(), this);
            addViewInLayout(child, -1, child.getLayoutParams() != null ? child.getLayoutParams() : generateDefaultLayoutParams(), true);
            // The child is measured again at the current height; its laid-out width comes from
            // this measure, its left from itemLefts.
            measureItem(child, getHeight());
            int left = itemLefts[position] - contentOffset;
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        // Views that left the window go back to the scrap list.
        for (int i = 0; i < activeViews.size(); i++) {
            recycle(activeViews.valueAt(i));
        }
        invalidate();
        reportScroll();
    }

    private void measureItems(int count) {
        // itemLefts[0] is 0 and itemLefts[count] is the content width; e.g. widths 80 and 120 give
        // 0, 80, 200.
        itemLefts = new int[count + 1];
        for (int position = 0; position < count; position++) {
            View view = obtainView(position);
            measureItem(view, getHeight());
            itemLefts[position + 1] = itemLefts[position] + view.getMeasuredWidth();
            recycle(view);
        }
    }

    private View obtainView(int position) {
        return adapter.getView(position, takeScrapView(), this);
    }

    private View takeScrapView() {
        // Scrap views are reused last in, first out.
        return scrapViews.isEmpty() ? null : scrapViews.remove(scrapViews.size() - 1);
    }

    /** Convert views are kept for lists of one view type only. */
    private void recycle(View view) {
        // With several view types a scrap view could be handed to getView for a different type, so
        // none are kept.
        if (adapter.getViewTypeCount() == 1) {
            scrapViews.add(view);
        }
    }

    private void measureItem(View child, int height) {
        LayoutParams params = child.getLayoutParams() != null ? child.getLayoutParams() : generateDefaultLayoutParams();
        // Width is exact only for a positive layout width; otherwise it is unspecified and the
        // item takes its natural width.
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        // A positive layout height wins; otherwise a known list height bounds the item, exactly
        // for MATCH_PARENT and as a maximum for other values.
        if (params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(height,
                    params.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Items default to their natural width and the full list height.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected int maxContentOffset() {
        // e.g. content 1000 pixels wide in a 400-pixel view gives 600; content narrower than the
        // view gives 0.
        return itemLefts == null ? 0 : Math.max(0, itemLefts[itemLefts.length - 1] - getWidth());
    }

    @Override
    protected int offsetForPosition(int position, int x) {
        // The position is clamped to 0..count, so a position past the end maps to the content
        // width; the result may fall outside 0..maxContentOffset, and both callers clamp it.
        return itemLefts == null ? 0 : itemLefts[Math.max(0, Math.min(position, itemLefts.length - 1))] - x;
    }
}
