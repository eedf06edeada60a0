/*
 * Supplies background bitmaps and a thumbnail resource id for a sticker backdrop.
 */
package com.linecorp.bravo.activity.merge;

public interface StickerBg {
    BitmapHolder getBitmaps();
    int getThumbResId();

}
