package com.linecorp.bravo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.linecorp.bravo.activity.main.MainController;
import com.linecorp.bravo.activity.main.MainModel;

/**
 * A horizontal strip of tabs, one per page of a ViewPager. Each tab view is inflated from the custom
 * tab layout, tagged with its page index (an Integer) and decorated by MainController.setTabImage.
 * Tapping a tab shows its page; the selected tab is underlined with the indicator colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int INDICATOR_THICKNESS_DP = 3;

    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    private int tabViewLayoutId;
    private MainModel model;
    private MainController controller;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId) {
        tabViewLayoutId = layoutResId;
    }

    public void setModel(MainModel model) {
        this.model = model;
    }

    public void setController(MainController controller) {
        this.controller = controller;
    }

    public void setSelectedIndicatorColors(int... colors) {
        indicatorPaint.setColor(colors[0]);
        invalidate();
    }

    /**
     * Told of the pager's page changes; it calls updateTabStrip for the selected page.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(listener);
        }
    }

    /**
     * Rebuilds the tabs at once from the pager's adapter, one per page.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.setOnPageChangeListener(viewPagerPageChangeListener);
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            tabView.setTag(i);
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        updateTabStrip();
    }

    /**
     * Redraws each tab's image and the indicator for the pager's current page.
     */
    public void updateTabStrip() {
        for (int i = 0; i < tabStrip.getChildCount() && i < model.getPageCount(); i++) {
            controller.setTabImage(i, tabStrip.getChildAt(i));
        }
        View selected = viewPager == null ? null : tabStrip.getChildAt(viewPager.getCurrentItem());
        if (selected != null) {
            smoothScrollTo(selected.getLeft(), 0);
        }
        invalidate();
    }

    public int getTabCount() {
        return tabStrip.getChildCount();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View selected = viewPager == null ? null : tabStrip.getChildAt(viewPager.getCurrentItem());
        if (selected != null) {
            float thickness = INDICATOR_THICKNESS_DP * getResources().getDisplayMetrics().density;
            canvas.drawRect(selected.getLeft(), getHeight() - thickness, selected.getRight(), getHeight(), indicatorPaint);
        }
    }
}
