/*
 * Wraps an already decoded bitmap array as animation frames. The rect is sized from the first
 * bitmap, or is empty when the array is empty.
 */
package com.linecorp.bravo.activity.merge;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.linecorp.bravo.BravoApplication;

public class ImageAnimationStickerModel implements AnimationStickerModel {
    private final BitmapDrawable[] bitmapDrawables;
    private final Rect drawableRect;

    public ImageAnimationStickerModel(Bitmap[] bitmaps) {
        final Resources resources = BravoApplication.getContext().getResources();

        this.bitmapDrawables = new BitmapDrawable[bitmaps.length];
        for (int i = 0; i < bitmaps.length; i++) {
            bitmapDrawables[i] = new BitmapDrawable(resources, bitmaps[i]);
        }
        this.drawableRect = (bitmaps.length == 0) ? new Rect(0, 0, 0, 0) : new Rect(0, 0, bitmaps[0].getWidth(),
                bitmaps[0].getHeight());
    }

    @Override
    public void onDraw(Canvas canvas, int frameId) {
        // Negative ids become 0 and others wrap around the frame count: 7 with 3 frames draws
        // frame 1. The modulo needs at least one frame.
        frameId = frameId < 0 ? 0 : frameId % bitmapDrawables.length;
        BitmapDrawable bitmapDrawable = bitmapDrawables[frameId];
        // Unlike the rect, which comes from the first bitmap, each frame here is drawn at its own
        // intrinsic size.
        bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
        bitmapDrawable.draw(canvas);
    }

    @Override
    public Rect getRect() {
        return drawableRect;
    }

    @Override
    public int frameNum() {
        return bitmapDrawables.length;
    }

    @Override
    public BitmapDrawable bitmapDrawable(int idx) {
        return bitmapDrawables[idx];
    }
}
