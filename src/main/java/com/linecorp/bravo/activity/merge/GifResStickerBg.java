/*
 * Describes a background from a GIF asset: a thumbnail resource id plus the asset path and fps
 * used for decoding.
 */
package com.linecorp.bravo.activity.merge;

public class GifResStickerBg implements StickerBg {
    private final int thumbResId;
    private final String gifAssetPath;
    private final int fps;

    public GifResStickerBg(int thumbResId, String gifAssetPath, int fps) {
        this.thumbResId = thumbResId;
        this.gifAssetPath = gifAssetPath;
        this.fps = fps;
    }

    @Override
    public int getThumbResId() {
        return thumbResId;
    }

    @Override
    public BitmapHolder getBitmaps() {
        // Each call queues a new decode job, which supersedes any earlier loader job.
        return MergeBackgroundLoader.loadGifImages(true, gifAssetPath, fps);
    }
}
