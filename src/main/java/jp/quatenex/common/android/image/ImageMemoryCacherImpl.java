/*
 * Keeps decoded images in memory, keyed by URL, in an access-ordered LinkedHashMap, so iteration
 * runs from least to most recently used. An entry leaves the map only when its SafeBitmap agrees
 * to release through releaseIfReleasable, or when a clear drops it, so the map can stay above
 * hardCacheCapacity while entries are in use. handleOutOfMemory shrinks the capacity by one per
 * error until it falls below the minimum, then restores the initial capacity and notifies a
 * listener or rethrows. Adds, lookups, evictions, clears and toString lock on the map object
 * itself.
 */
package jp.quatenex.common.android.image;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;

/**
 * メモリキャッシュの処理を担う<br/>
 *
 */
public class ImageMemoryCacherImpl implements MemoryCacheHandler {

    /** ハードキャッシュ（LinkedHashMap）の初期容量  */
    public final static int INITIAL_HARD_CACHE_CAPACITY = 4;
    public final static int DEFAULT_HARD_CACHE_CAPACITY = 10;

    /**
     * Consulted only when an eviction fails to bring the map back under capacity, to find an
     * optional OnMemoryCapacityOverListener.
     */
    static BeanContainer container = BeanContainerImpl.instance();

    private int initialHardCacheCapacity;
    private int hardCacheCapacity;
    private LinkedHashMap<String, SafeBitmap> hardBitmapCache;

    /**
     * When null, handleOutOfMemory throws a new OutOfMemoryError instead of notifying.
     */
    OnOutOfMemoryListener outOfMemoryListener = null;

    // 最小容量の下限
    static final int MIN_CACHE_LIMIT = 1;
    // 容量から最小容量を求めるための係数。
    static final float MINIMUM_MEMORY_RATIO = 0.6f;
    /**
     * Lower bound for hardCacheCapacity while handleOutOfMemory shrinks it.
     */
    private int minimumHardCacheCapacity = MIN_CACHE_LIMIT;

    /**
     * コンストラクタ
     */
    public ImageMemoryCacherImpl() {
        this(DEFAULT_HARD_CACHE_CAPACITY);
    }

    /**
     * コンストラクタ
     * @param capacity メモリキャッシュの上限
     */
    public ImageMemoryCacherImpl(int capacity) {
        // The minimum is 60% of capacity truncated toward zero, e.g. 10 gives 6 and 3 gives 1
        // (from 1.8); no floor of 1 is applied here, unlike setMinimumHardCacheCapacity, so
        // capacity 1 gives 0.
        this(capacity, (int) (capacity * MINIMUM_MEMORY_RATIO));
    }

    /**
     * コンストラクタ
     * @param capacity メモリキャッシュの初期容量
     * @param minimumHardCacheCapacity メモリキャッシュの最小容量
     */
    public ImageMemoryCacherImpl(int capacity, int minimumHardCacheCapacity) {
        initialHardCacheCapacity = capacity;
        hardCacheCapacity = capacity;
        this.minimumHardCacheCapacity = minimumHardCacheCapacity;
        if (ImageLogger.canInfo()) {
            ImageLogger.info(String.format("ImageMemoryCacherImpl (capacity : %d, min : %d)", capacity, minimumHardCacheCapacity));
        }

        // Creates the map that every synchronized block locks on, so it exists before any other
        // method can run.
        init();
    }

    /**
     * OutOfMemoryを通知するリスナを指定する。<br/>
     *
     * @param outOfMemoryListener
     */
    public void setOnOutOfMemoryListener(OnOutOfMemoryListener outOfMemoryListener) {
        this.outOfMemoryListener = outOfMemoryListener;
    }

    @Override
    public void setHardCacheCapacity(int cap) {
        if(ImageLogger.canInfo()) {
            ImageLogger.info(String.format("setHardCacheCapacity (new : %d, old : %d)", cap, hardCacheCapacity));
        }
        this.hardCacheCapacity = cap;

        // Shrinking takes effect immediately by releasing entries; growing changes nothing until
        // later adds.
        adjustCacheSize();
    }

    public void setMinimumHardCacheCapacity(int cap) {
        // Values at or below 1 become 1, e.g. 0 or -5 give 1.
        if (cap <= MIN_CACHE_LIMIT) {
            minimumHardCacheCapacity = MIN_CACHE_LIMIT;
        } else {
            minimumHardCacheCapacity = cap;
        }
    }

    void adjustCacheSize() {
        synchronized (hardBitmapCache) {
            if(hardBitmapCache.size() > hardCacheCapacity) {
                if(ImageLogger.canInfo()) {
                    ImageLogger.info("adjust cache size");
                }

                // Example: with 12 entries and capacity 10, where the oldest are A (releasable), B
                // (in use) and C (releasable), the walk removes A and C and stops; unreleasable
                // entries are skipped, so the map may stay over capacity.
                int size = hardBitmapCache.size();

                List<String> removedList = new ArrayList<String>();
                for(Iterator<Map.Entry<String,SafeBitmap>> it = hardBitmapCache.entrySet().iterator(); it.hasNext();) {

                    Map.Entry<String, SafeBitmap> entry = it.next();
                    if(size <= hardCacheCapacity) {
                        break;
                    }

                    if(entry.getValue().releaseIfReleasable()) {
                        removedList.add(entry.getKey());
                        size--;
                    }
                }

                // Keys are removed only after the walk, because removing from the map during
                // iteration would invalidate the iterator.
                for(Iterator<String> it = removedList.iterator(); it.hasNext();) {
                    String s = it.next();
                    hardBitmapCache.remove(s);
                }
            }
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        synchronized (hardBitmapCache) {
            sb.append(String.format("hardCache Size/Capacity : %d/%d, ", hardBitmapCache.size(), hardCacheCapacity));
            sb.append("contents = [");
            for(Iterator<Map.Entry<String,SafeBitmap>> it = hardBitmapCache.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, SafeBitmap>  e = it.next();
                sb.append(e.getValue()+ ", ");
            }
            sb.append("]");
        }
        return sb.toString();
    }

    private void init() {
        // The third argument, true, makes get and put move an entry to the end, which lets
        // removeEldestEntry and adjustCacheSize treat the first entries as the least recently
        // used.
        hardBitmapCache = new LinkedHashMap<String, SafeBitmap>(INITIAL_HARD_CACHE_CAPACITY, 0.75f, true);
    }

    boolean containedInMemory(String url) {
        // Reads the map without taking its lock.
        return hardBitmapCache.containsKey(url);
    }

    public void addSafeBitmapToCache(String url, SafeBitmap safeBitmap) {
        // Null wrappers and wrappers with no bitmap are ignored, so a released image is never
        // cached.
        if(safeBitmap == null || safeBitmap.getBitmap() == null) {
            return;
        }

        synchronized (hardBitmapCache) {

            //すでにキャッシュ済みならば削除する
            SafeBitmap removedBitmap = hardBitmapCache.get(url);
            // An existing entry for the same URL is released and dropped first, so the new wrapper
            // takes its place at the most-recent end.
            if(removedBitmap != null) {
                ImageLogger.warn("* release existing safe bitmap : " + url);
                removedBitmap.release();
                hardBitmapCache.remove(url);
            }

            // Checked before the put, so with capacity 10 and 10 entries one eviction is
            // attempted; if nothing can be released, the map grows to 11.
            if (hardBitmapCache.size() >= hardCacheCapacity) {
                // 容量に達している場合は古いエントリを解放する
                removeEldestEntry();
            }

            if(ImageLogger.canDebug()) {
                ImageLogger.debug("(+) added in memory cache : " + url);
            }

            // Every insertion and every cache hit calls increase on the wrapper.
            safeBitmap.increase();
            hardBitmapCache.put(url, safeBitmap);
        }
    }

    /**
     * Tries at most one eviction per call, even if the map is several entries over.
     */
    public void removeEldestIfCapacityOver() {
        synchronized (hardBitmapCache) {
            if (hardBitmapCache.size() > hardCacheCapacity) {
                removeEldestEntry();
            }
        }
    }

    /**
     * Takes no lock; both callers here call it while holding the map's lock.
     */
    void removeEldestEntry() {
        // 古い順に見て、解放できた最初のエントリを削除する
        for (Map.Entry<String, SafeBitmap> entry : hardBitmapCache.entrySet()) {
            if (entry.getValue().releaseIfReleasable()) {
                if(ImageLogger.canDebug()) {
                    ImageLogger.debug("(-) released in memory cache : " + entry.getKey());
                }
                hardBitmapCache.remove(entry.getKey());
                // Breaking right after the remove keeps the loop from advancing an iterator over a
                // modified map.
                break;
            }
        }

        // 解放後も容量を超えている場合
        if (hardBitmapCache.size() > hardCacheCapacity) {
            String message = String.format(
                "* memory capacity over : %d / %d",
                hardBitmapCache.size(), hardCacheCapacity);
            ImageLogger.warn(message);

            // The container may hold no listener, in which case only the warning is logged.
            OnMemoryCapacityOverListener onCapacityOverListener = container.getNullableBean(OnMemoryCapacityOverListener.class);
            if (onCapacityOverListener != null) {
                onCapacityOverListener.onMemoryCapacityOver();
            }
        }
    }

    public SafeBitmap getSafeBitmapFromCache(String url) {
        synchronized(hardBitmapCache) {
            SafeBitmap result;
            final SafeBitmap safeBitmap = hardBitmapCache.get(url);
            if (safeBitmap != null) {

                // Removing and re-putting moves the entry to the most-recent end; a wrapper whose
                // bitmap is already gone stays removed and counts as a miss.
                hardBitmapCache.remove(url);

                // 解放済みの場合はヒットとしない
                if (safeBitmap.getBitmap() == null) {
                    result = null;
                } else {
                    safeBitmap.increase();
                    result =  safeBitmap;

                    hardBitmapCache.put(url, result);

                    if(ImageLogger.canDebug()) {
                        ImageLogger.debug("memory cache hit : " + url);
                    }
                }
            } else {
                result = null;
            }

            return result;
        }
    }

    @Override
    public void handleOutOfMemory(OutOfMemoryError e) {
        ImageLogger.warn(String.format("handleOutOfMemory (hardCacheCapaccity : %d)", hardCacheCapacity));

        MemoryProfileHelper.infoHeapMemoryInfo("handleOutOfMemory");

        // Only releasable entries are dropped; bitmaps still in use stay in the map.
        clearCache(false);

        // 容量を1つ減らし、最小容量を下回ったら初期容量に戻してリスナに通知する
        hardCacheCapacity--;
        // Example with initial 10 and minimum 6: successive errors give capacities 9, 8, 7 and 6;
        // the fifth error drops it to 5, below 6, so capacity returns to 10 and either the
        // listener is called or a new OutOfMemoryError, without the original as its cause, is
        // thrown.
        if (hardCacheCapacity < minimumHardCacheCapacity) {
            setHardCacheCapacity(initialHardCacheCapacity);
            if (outOfMemoryListener == null) {
                throw new OutOfMemoryError();
            } else {
                outOfMemoryListener.onOutOfMemory(e);
            }
        }
        // Applies the reduced capacity through setHardCacheCapacity so adjustCacheSize trims the
        // map; after a reset this re-applies the initial value, and it is not reached when the
        // error is rethrown.
        setHardCacheCapacity(hardCacheCapacity);
    }

    @Override
    public void clearCache(boolean forceToRelease) {
        // Keeps unreleasable entries in the map.
        clearCache(forceToRelease, false);
    }

    public void clearCache(boolean forceToRelease, boolean removeThoughNotReleased) {
        if(ImageLogger.canInfo()) {
            ImageLogger.info(String.format("=== ImageMemoryCacherImpl.clearCache begin (%s, %s) ===", forceToRelease, removeThoughNotReleased));
        }
        synchronized (hardBitmapCache) {
            List<String> removedList = new ArrayList<String>();
            for (Iterator<Map.Entry<String, SafeBitmap>> it = hardBitmapCache.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, SafeBitmap> entry = it.next();

                // Forcing releases every entry regardless of use; otherwise only entries that
                // agree to release are collected.
                if(forceToRelease) {
                    entry.getValue().forceToRelease();
                } else {
                    if(entry.getValue().releaseIfReleasable()) {
                        removedList.add(entry.getKey());
                    }
                }
            }

            if(!forceToRelease && !removeThoughNotReleased) {
                // 解放できたエントリだけを削除する
                for(Iterator<String> it = removedList.iterator(); it.hasNext();) {
                    String s = it.next();
                    hardBitmapCache.remove(s);
                }
            } else {
                // Empties the whole map when release was forced, or when removeThoughNotReleased
                // asks to drop entries even if they could not be released.
                hardBitmapCache.clear();
            }

            if(ImageLogger.canInfo()) {
                ImageLogger.info("=== ImageMemoryCacherImpl.clearCache end ===");
                ImageLogger.info("=== memory cache status after => " + this.toString());
                MemoryProfileHelper.infoHeapMemoryInfo("clearCache");
            }
        }
    }
}
