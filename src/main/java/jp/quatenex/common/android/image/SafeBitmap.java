package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

/**
 * A bitmap shared by counted holders. Each holder calls increase when it takes the bitmap and
 * release when it is done; the bitmap is recycled when the last holder releases it.
 */
public class SafeBitmap {

    private Bitmap bitmap;
    private final String uri;
    private int count = 0;

    public SafeBitmap(Bitmap bitmap, String uri) {
        this.bitmap = bitmap;
        this.uri = uri;
    }

    public static Bitmap getBitmapSafely(SafeBitmap safeBitmap) {
        return (safeBitmap == null) ? null : safeBitmap.getBitmap();
    }

    /**
     * The bitmap, or null once it has been recycled.
     */
    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public synchronized void increase() {
        count++;
    }

    public synchronized void release() {
        count--;
        if (count <= 0) {
            forceToRelease();
        }
    }

    /**
     * Recycles the bitmap when no more than one holder, the cache that asks, still has it.
     */
    public synchronized boolean releaseIfReleasable() {
        if (count > 1) {
            return false;
        }
        forceToRelease();
        return true;
    }

    public synchronized void forceToRelease() {
        count = 0;
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public synchronized String toString() {
        return String.format("SafeBitmap(%s, count %d, %s)", uri, count, ImageUtils.getBitmapToString(bitmap));
    }
}
