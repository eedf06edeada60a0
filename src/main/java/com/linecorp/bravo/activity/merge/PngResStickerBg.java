/*
 * A background from a single drawable resource with its own or a shared thumbnail; each getBitmaps
 * call queues a new one-frame load job.
 */
package com.linecorp.bravo.activity.merge;

public class PngResStickerBg implements StickerBg {
    private final int thumbResId;
    private final int resId;

    /**
     * The one-argument form uses the same resource as the thumbnail.
     */
    public PngResStickerBg(int resId) {
        this.thumbResId = resId;
        this.resId = resId;
    }

    public PngResStickerBg(int thumbResId, int resId) {
        this.thumbResId = thumbResId;
        this.resId = resId;
    }

    @Override
    public int getThumbResId() {
        return thumbResId;
    }

    @Override
    public BitmapHolder getBitmaps() {
        return MergeBackgroundLoader.loadResImage(resId);
    }
}
