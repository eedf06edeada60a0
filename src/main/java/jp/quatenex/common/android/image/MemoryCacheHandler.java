package jp.quatenex.common.android.image;

/**
 * A memory cache of bitmaps that can be shrunk or emptied when memory runs short.
 */
public interface MemoryCacheHandler {

    void setHardCacheCapacity(int capacity);

    void handleOutOfMemory(OutOfMemoryError e);

    void clearCache(boolean forceToRelease);
}
