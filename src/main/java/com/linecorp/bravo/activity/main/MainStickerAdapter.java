package com.linecorp.bravo.activity.main;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.linecorp.bravo.infra.LogTag;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Base of the sticker page adapters: each list row holds subItemCount stickers side by side.
 */
public abstract class MainStickerAdapter extends BaseAdapter {

    static final LogObject LOG = LogTag.LOG_MAIN;

    private final Activity activity;
    /** Stickers in one row. */
    protected int subItemCount;
    /** Half the gap between two stickers of a row, in pixels. */
    protected int subItemHalfGap;

    public MainStickerAdapter(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Rows are built from the page's sticker list, so a row has no item of its own.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
