package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.common.bitmap.loader.BitmapLoader;

/**
 * A cache of bitmaps kept as files, one file per url, in a directory under the app's files
 * directory. Subclasses may keep an index of the files (load, save, startSaveThread, lazy
 * loading) and evict old ones (removeEldestEntry); this base keeps neither.
 */
public class ImageFileCacherImpl {

    /** A memory cache to shrink when decoding runs out of memory, and to empty with this one. */
    protected MemoryCacheHandler memoryHandler;

    private File cacheDir;
    private boolean cleanUpFlag = true;
    private final Set<String> cachedFileSet = ConcurrentHashMap.newKeySet();

    /**
     * Keeps the files in dirName under PlatformUtils' files directory, creating it when missing.
     */
    public void setFilesDirIntelligently(String dirName) {
        cacheDir = new File(PlatformUtils.getFilesDirIntelligently(), dirName);
        cacheDir.mkdirs();
    }

    /**
     * Whether clearCache deletes the files this cacher wrote. On by default.
     */
    public void setCleanUpFlag(boolean cleanUpFlag) {
        this.cleanUpFlag = cleanUpFlag;
    }

    public String getFilePathFromUrl(String url) {
        try {
            return new File(cacheDir, URLEncoder.encode(url, "UTF-8")).getAbsolutePath();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the bitmap to url's file.
     */
    public void addBitmapToCache(String url, Bitmap bitmap) {
        doLazyLoading();
        if (saveBitmap(getFilePathFromUrl(url), bitmap)) {
            addCachedFileSet(url);
            removeEldestEntry();
            startSaveThread();
        }
    }

    /**
     * The bitmap of url's file, held once for the caller, who releases it; null when there is no
     * readable file.
     */
    public SafeBitmap getSafeBitmapFromCache(String url) {
        doLazyLoading();
        if (!existsAsFile(url)) {
            return null;
        }
        SafeBitmap safeBitmap = buildSafeBitmap(url, null, null);
        if (SafeBitmap.getBitmapSafely(safeBitmap) == null) {
            removeCachedFileSet(url);
            return null;
        }
        safeBitmap.increase();
        return safeBitmap;
    }

    public boolean existsAsFile(String url) {
        return new File(getFilePathFromUrl(url)).isFile();
    }

    /**
     * Forgets url's file and deletes it.
     */
    protected void removeCachedFileSet(String url) {
        cachedFileSet.remove(url);
        new File(getFilePathFromUrl(url)).delete();
    }

    public void addCachedFileSet(String url) {
        cachedFileSet.add(url);
    }

    /**
     * Empties the memory cache and forgets the files, deleting them when the clean-up flag is on.
     */
    public void clearCache() {
        if (memoryHandler != null) {
            memoryHandler.clearCache(true);
        }
        for (String url : cachedFileSet) {
            if (cleanUpFlag) {
                new File(getFilePathFromUrl(url)).delete();
            }
            cachedFileSet.remove(url);
        }
    }

    /**
     * Decodes url's file; safeBitmap is returned when it cannot be read.
     */
    protected SafeBitmap buildSafeBitmap(String url, CancelledAware owner, SafeBitmap safeBitmap) {
        Bitmap bitmap = BitmapLoader.loadBitmap(getFilePathFromUrl(url));
        return (bitmap == null) ? safeBitmap : new SafeBitmap(bitmap, url);
    }

    /**
     * Writes the bitmap to the file at path.
     */
    public boolean saveBitmap(String path, Bitmap bitmap) {
        return BitmapLoader.saveBitmap(bitmap, path);
    }

    protected void doLazyLoading() {
    }

    public void load() {
    }

    protected void startSaveThread() {
    }

    public void save() {
    }

    protected void removeEldestEntry() {
    }
}
