/*
 * Estimates a ListView's vertical scroll offset from precomputed item top offsets. computeScrollY
 * fills the offsets by measuring adapter views. getComputedScrollY recomputes them when the item
 * count changes, then combines them with the first visible child's top.
 */
package com.linecorp.bravo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class QuickReturnListView extends ListView {
    private int mHeight;
    private int mItemCount;
    private int mItemOffsetY[];
    private boolean scrollIsComputed = false;
    /**
     * Last measured height, reused for items that are not measured.
     */
    private int mItemHeight = -1;

    public QuickReturnListView(Context context) {
        super(context);
    }

    public QuickReturnListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public int getListHeight() {
        return mHeight;
    }

    public void computeScrollY() {

        mHeight = 0;
        if (this.getAdapter() == null) {
            return;
        }
        mItemCount = this.getAdapter().getCount();
        mItemOffsetY = new int[mItemCount];


        for (int i = 0; i < mItemCount; ++i) {
            if (i < 2 || i == mItemCount-1) {
                // 앞의 두 항목과 마지막 항목만 측정하고, 나머지는 직전에 측정한 높이를 쓴다.

                View view = getAdapter().getView(i, null, QuickReturnListView.this);
                // Measured unconstrained: heights 100 and 80 for the first two items and 120 for
                // the last of five give offsets 0, 100, 180, 260 and 340, and a total height of
                // 460.
                view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) ,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                mItemHeight = view.getMeasuredHeight();
            }


            mItemOffsetY[i] = mHeight;
            mHeight += mItemHeight;
        }

        scrollIsComputed = true;
    }

    public boolean scrollYIsComputed() {
        return scrollIsComputed;
    }

    public int getComputedScrollY() {

        int pos, nScrollY, nItemY;
        View view = null;

        if (this.getAdapter().getCount() == 0){
            return 0;
        }
        if (this.getAdapter().getCount() != mItemCount) {
            computeScrollY();
        }
        pos = this.getFirstVisiblePosition();
        view = this.getChildAt(0);
        if (view == null) {
            return 0;
        }
        nItemY = view.getTop();
        // The offset of the first visible item minus its top: item 2 at offset 180 with a top of
        // -30 gives 210.
        nScrollY = mItemOffsetY[pos] - nItemY;

        return nScrollY;
    }
}
