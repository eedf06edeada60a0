/*
 * Draws animation frames that arrive over time from a BitmapHolder and wraps each one in a
 * BitmapDrawable as it loads. The first frame's size fixes the drawing rect and fires the optional
 * OnLoaded callback. While frames are still loading, a frame id past the last loaded frame draws
 * the newest one. Once the holder is closed, frame ids wrap around the full count.
 */
package com.linecorp.bravo.activity.merge;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.linecorp.bravo.BravoApplication;

import java.util.ArrayList;

public class FutureImageAnimationStickerModel implements AnimationStickerModel {
    public interface OnLoaded {
        void onLoaded();
    }

    private final ArrayList<BitmapDrawable> bitmapDrawables = new ArrayList<BitmapDrawable>();
    private Rect drawableRect;
    private BitmapHolder bitmaps = null;
    private OnLoaded onLoadedCallback;

    public FutureImageAnimationStickerModel(BitmapHolder bitmaps) {
        this.drawableRect = new Rect();

        this.bitmaps = bitmaps;
        final Resources resources = BravoApplication.getContext().getResources();
        // Registering replays bitmaps already in the holder at once, so any frame already loaded
        // reaches this callback before setOnLoadCallback on this model can be called, while
        // onLoadedCallback is still null.
        bitmaps.setOnLoadCallback(new BitmapHolder.OnLoad() {
            @Override
            public void onLoad(int idx, Bitmap bitmap) {
                if (idx == 0) {
                    FutureImageAnimationStickerModel.this.drawableRect = new Rect(0, 0, bitmap.getWidth(),
                            bitmap.getHeight());
                    if (FutureImageAnimationStickerModel.this.onLoadedCallback != null) {
                        FutureImageAnimationStickerModel.this.onLoadedCallback.onLoaded();
                    }

                }
                // Appended after the index-0 handling so that list positions match the holder's
                // indices.
                FutureImageAnimationStickerModel.this.bitmapDrawables.add(new BitmapDrawable(resources, bitmap));
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas, int frameId) {
        if (bitmapDrawables.size() == 0 || bitmaps == null) {
            return;
        }
        if (bitmaps.isClosed()) {
            // For example, 4 frames and frameId 9 give 9 % 4 = 1; before closing, with 3 frames
            // loaded, frameId 9 is lowered to 2 on the next line.
            frameId = frameId % bitmaps.getBitmaps().size();
        }
        frameId = Math.min(frameId, bitmapDrawables.size() - 1);
        BitmapDrawable bitmapDrawable = bitmapDrawables.get(frameId);
        // Every frame is drawn at the first frame's size rather than its own.
        bitmapDrawable.setBounds(0, 0, drawableRect.width(), drawableRect.height());
        bitmapDrawable.draw(canvas);
    }

    @Override
    public Rect getRect() {
        return drawableRect;
    }

    @Override
    public int frameNum() {
        return bitmaps.getBitmaps().size();
    }

    @Override
    public BitmapDrawable bitmapDrawable(int idx) {
        return bitmapDrawables.get(idx);
    }

    public void setOnLoadCallback(OnLoaded onLoaded) {
        this.onLoadedCallback = onLoaded;
    }
}
