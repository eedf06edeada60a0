/*
 * Image file cacher that works only on single files. It decodes a bitmap straight from the file
 * that a URI maps to, and it writes bitmaps with BitmapLoader. The overrides for lazy loading,
 * load, save, the save thread and removing the eldest entry do nothing. The constructor also turns
 * the clean-up flag off.
 */
package com.linecorp.bravo.utils;

import android.graphics.Bitmap;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.bitmap.loader.BitmapLoader;

public class RawImageFileCacherExImpl extends ImageFileCacherImpl {
    
    @Override protected void doLazyLoading() {
        //DO NOTHING
    }
    
    @Override public void load() {
        //DO NOTHING
    }
    
    @Override protected void startSaveThread() {
        // DO NOTHING
    }

    @Override public void save() {
        // DO NOTHING
    }

    @Override protected void removeEldestEntry() {
        // DO NOTHING
    }

    public RawImageFileCacherExImpl() {
        setCleanUpFlag(false);
    }


    @Override
    protected SafeBitmap buildSafeBitmap(String uri, CancelledAware owner, SafeBitmap safeBitmap) {
        try {
            // On OutOfMemoryError or any other exception, the safeBitmap passed in is returned
            // unchanged after a warning; an OOM is also passed to memoryHandler when one is set.
            Bitmap bitmap = BitmapLoader.loadBitmap(getFilePathFromUrl(uri));
            safeBitmap = new SafeBitmap(bitmap, uri);

        } catch (OutOfMemoryError e) {
            ImageLogger.warn("Got oom exception", e);
            if (memoryHandler != null) {
                memoryHandler.handleOutOfMemory(e);
            }
        } catch(Exception e) {
            ImageLogger.warn(e);
        }
        return safeBitmap;
    }

    
    @Override
    public boolean saveBitmap(String path, Bitmap bitmap) {
        // addBitmapToCache hands in the cache file path it made from the uri.
        return BitmapLoader.saveBitmap(bitmap, path);
    }
}
