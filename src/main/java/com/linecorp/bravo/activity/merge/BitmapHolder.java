/*
 * Gathers bitmaps as a loader delivers them and passes each one to a single load listener in
 * arrival order, then reports completion through a close callback. A listener set late first
 * receives every bitmap already gathered. A close callback set after closing runs at once.
 */
package com.linecorp.bravo.activity.merge;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class BitmapHolder {
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private boolean isClosed = false;
    private OnLoad onLoadCallback = null;
    private Runnable onCloseCallback = null;
    /**
     * Index of the next bitmap not yet handed to onLoadCallback; it equals bitmaps.size() whenever
     * the listener is caught up.
     */
    private int nextCallbackId = 0;

    public interface OnLoad {
        void onLoad(int idx, Bitmap bitmap);
    }

    public void onBitmap(Bitmap bitmap) {
        bitmaps.add(bitmap);
        if (onLoadCallback != null) {
            while (nextCallbackId < bitmaps.size()) {
                onLoadCallback.onLoad(nextCallbackId, bitmaps.get(nextCallbackId));
                nextCallbackId += 1;
            }
        }
    }

    public void onClose() {
        isClosed = true;
        if (onCloseCallback != null) {
            onCloseCallback.run();
        }
    }

    public ArrayList<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void setOnLoadCallback(OnLoad onLoad) {
        onLoadCallback = onLoad;
        // Resetting to 0 makes a newly set listener replay from the start: with 3 bitmaps stored
        // it gets indices 0, 1 and 2 right away.
        nextCallbackId = 0;
        while (nextCallbackId < bitmaps.size()) {
            onLoad.onLoad(nextCallbackId, bitmaps.get(nextCallbackId));
            nextCallbackId += 1;
        }
    }

    public void setOnCloseCallback(Runnable onCloseCallback) {
        this.onCloseCallback = onCloseCallback;
        if (isClosed) {
            onCloseCallback.run();
        }
    }
}
