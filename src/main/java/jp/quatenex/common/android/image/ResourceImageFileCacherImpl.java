/*
 * File cacher for images bundled as resources or assets: lazy loading, load, save, the save thread
 * and eviction are turned off by empty overrides. A per-URL memo sits in front of existsAsFile and
 * is kept in step by addCachedFileSet, removeCachedFileSet and clearCache.
 */
package jp.quatenex.common.android.image;

import java.util.concurrent.ConcurrentHashMap;

/**
 * resourceやassets等内部リソースの画像をキャッシュ扱いにする
 *
 */
public class ResourceImageFileCacherImpl extends ImageFileCacherImpl {

    public ResourceImageFileCacherImpl()
    {
    }

    @Override
    protected void doLazyLoading()
    {
        // do nothing
    }

    @Override
    public void load() {
    }

    @Override
    protected void startSaveThread() {
    }

    @Override
    public void save() {
    }

    @Override
    protected void removeEldestEntry() {
    }

    /**
     * Keyed by url.
     */
    ConcurrentHashMap<String, Boolean> fileStatusCache = new ConcurrentHashMap<String, Boolean>(256);

    @Override
    public void clearCache() {
        fileStatusCache.clear();
        super.clearCache();
    }

    @Override
    public boolean existsAsFile(String url)
    {
        boolean result;
        // Only a remembered true short-circuits the check; a stored false, or no entry, still asks
        // the superclass and records its answer.
        if (Boolean.TRUE.equals(fileStatusCache.get(url))) {
            result = true;
        } else {
            result = super.existsAsFile(url);
            fileStatusCache.put(url, result);
        }
        return result;
    }

    @Override
    protected void removeCachedFileSet(String url)
    {
        ImageLogger.warn("=== file cache removed since some reanson ===");
        // Forgets the memo before the superclass removes the URL, so the next existsAsFile
        // rechecks.
        fileStatusCache.remove(url);
        super.removeCachedFileSet(url);
    }

    @Override
    public void addCachedFileSet(String url) {
        super.addCachedFileSet(url);
        // Marked after the superclass records the URL, so from then on existsAsFile answers true
        // from the memo.
        fileStatusCache.put(url, Boolean.TRUE);
    }
}
