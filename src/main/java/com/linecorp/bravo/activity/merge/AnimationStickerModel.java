/*
 * Contract for an animated sticker layer, which draws a given frame to a canvas and reports its
 * bounds, frame drawables and frame count.
 */
package com.linecorp.bravo.activity.merge;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public interface AnimationStickerModel {
    void onDraw(Canvas canvas, int frameIndex);

    Rect getRect();

    /**
     * Get drawable for frame
     */
    BitmapDrawable bitmapDrawable(int frameIndex);

    int frameNum();
}
