/*
 * Static facade over the per-type loaders. init wires every ImageLoaderType through
 * ImageDownloaderPolicy with one shared memory cache. The other methods fetch a type's loader and
 * then read or write its disk and memory caches or start display and load tasks. Because all
 * loaders share one memory cache, a bitmap stored for a URI under one type can be found through
 * another. Loaders set themselves up on the first getLoader call, so callers need not call init
 * first.
 */
package com.linecorp.bravo.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.linecorp.bravo.utils.HandyProfiler;
import com.linecorp.bravo.utils.ResourceUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderEx;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageUtils;

public class SelficonImageLoader {

    private static final LogObject LOG = new LogObject("ycon");

    /**
     * Created in initForce and handed to every loader; a forced re-init replaces it.
     */
    private static MemoryCache memoryCache;

    public static final int DEFAULT_IMAGE_SIZE = 250;

    private static boolean init = false;

    public static void init(Context context) {
        initForce(context, false);
    }

    public static synchronized void initForce(Context context, boolean forceInit) {
        if(!init || forceInit) {
            // Set before the policies run, because each policy calls getLoader on a loader that is
            // not yet initialized, and getLoader calls init again. With the flag already true,
            // that nested call re-enters the same lock on the same thread and returns at once.
            init = true;
            memoryCache = ImageDownloaderPolicy.applyMemoryCachePolicy();
            ImageDownloaderPolicy.applyThumbCachePolicy(context, memoryCache, ImageLoaderType.THUMB_CACHE);
            ImageDownloaderPolicy.applySetMasterCachePolicy(context, memoryCache, ImageLoaderType.SETMASTER_CACHE);
            ImageDownloaderPolicy.applyGalleryImageLoader(context, memoryCache, ImageLoaderType.GALLERY_RESOURCE);
            ImageDownloaderPolicy.initPngResourceImageLoader(context, memoryCache, ImageLoaderType.PNG_RESOURCE);
            ImageDownloaderPolicy.initJpgResourceImageLoader(context, memoryCache, ImageLoaderType.JPG_RESOURCE);
        }
    }

    public static ImageLoaderEx getInstance(ImageLoaderType type) {
        return type.getLoader();
    }

    /**
     * Reports only the disk cache; a bitmap held only in memory gives false.
     */
    public static boolean isExistOnDiscCache(ImageLoaderType type, String uri) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        DiskCache diskCache = loader.getDiskCache();
        File file = diskCache.get(uri);
        return (file != null);
    }

    public static String getFilePathFromDiskCache(ImageLoaderType type, String uri) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        DiskCache diskCache = loader.getDiskCache();
        File file = diskCache.get(uri);
        return (file == null) ? null : file.getAbsolutePath();
    }

    /**
     * Writes the bitmap through the disk cache, which encodes it in the type's format. On success,
     * memory entries for the URI at every size are dropped, so the next display decodes the saved
     * file. Returns false on IOException; debug builds also log the elapsed time.
     */
    public static boolean saveToDiscCache(ImageLoaderType type, String uri, Bitmap bitmap) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        DiskCache diskCache = loader.getDiskCache();
        boolean result;

        try {
            HandyProfiler profiler = new HandyProfiler(LOG);
            result = diskCache.save(uri, bitmap);
            if(AppConfig.isDebug()) {
                profiler.tockWithDebug(String.format("saveToDiscCache (%s, %s, %s)", type, uri, ImageUtils.getBitmapToString(bitmap)));
            }

            if(result) {
                // Disk으로 생성한 후에 메모리 캐시 삭제 처리
                MemoryCache memCache = loader.getMemoryCache();
                MemoryCacheUtils.removeFromCache(uri, memCache);
            }
        } catch (IOException e) {
            LOG.warn(e);
            result = false;
        }
        return result;
    }

    public static boolean removeFromDiscCache(ImageLoaderType type, String uri) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        DiskCache diskCache = loader.getDiskCache();
        return diskCache.remove(uri);
    }

    /**
     * Defaults to a 250x250 key, so uri "a" is stored as "a_250x250".
     */
    public static void saveToMemoryCache(ImageLoaderType type, String uri, Bitmap bitmap) {
        saveToMemoryCache(type, uri, bitmap, new ImageSize(SelficonImageLoader.DEFAULT_IMAGE_SIZE, SelficonImageLoader.DEFAULT_IMAGE_SIZE));
    }
    /**
     * The removal first clears entries for the URI at every size, so afterwards only the new key
     * exists. For example, uri "a" with a 100x80 size is stored as "a_100x80".
     */
    public static void saveToMemoryCache(ImageLoaderType type, String uri, Bitmap bitmap, ImageSize size) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        MemoryCache memCache = loader.getMemoryCache();

        /* 기존 캐시 삭제 */
        MemoryCacheUtils.removeFromCache(uri, memCache);
        String memoryCacheKey = MemoryCacheUtils.generateKey(uri, size);
        /* 새로운 캐시 생성 */
        memCache.put(memoryCacheKey, bitmap);
    }

    /**
     * Any cached size matches. With several sizes the first one found is returned, and null is
     * returned when none exists.
     */
    public static Bitmap loadFromMemoryCache(ImageLoaderType type, String uri) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        MemoryCache memCache = loader.getMemoryCache();
        List<Bitmap> cachedBitmapList = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, memCache);
        return cachedBitmapList.isEmpty() ? null : cachedBitmapList.get(0);
    }

    /**
     * Defaults for drawable resources: memory cache only, integer subsampling, RGB_565.
     */
    static DisplayImageOptions resourceOptions =
            new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(false)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public static void displayResourceImage(String resName, View view, SimpleImageLoadingListener listener) {
        displayResourceImage(resName, view, listener, resourceOptions);
    }

    public static void displayResourceImage(String resName, View view, SimpleImageLoadingListener listener, DisplayImageOptions options) {
        String resId = Integer.toString(ResourceUtils.getDrawableResourceIdByName(resName));
        ImageLoaderEx loader = ImageLoaderType.PNG_RESOURCE.getLoader();
        loader.displayImage(ImageDownloader.Scheme.DRAWABLE.wrap(resId), (ImageView) view, options, listener);
    }


    /**
     * Uses the options stored on the type, which are null for any type that has none stored.
     */
    public static void displayImage(ImageLoaderType type, String uri, ImageView imageView) {
        displayImage(type, uri, imageView, type.getDefaultDisplayOptions(), null);
    }

    public static void displayImage(ImageLoaderType type, String uri, ImageView imageView, ImageLoadingListener listener) {
        displayImage(type, uri, imageView, type.getDefaultDisplayOptions(), listener);
    }

    public static void displayImage(ImageLoaderType type, String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        loader.displayImage(uri, imageView, options, listener);
    }

    /**
     * Uses loadImage, so the task is not bound to the view: cancelDisplayImage does not stop it,
     * and the bitmap is set when loading completes. The options set only power-of-two subsampling
     * and leave the rest at library defaults. The trailing null is the progress listener.
     */
    public static void displayImage(ImageLoaderType type, String uri, final ImageView imageView, ImageSize imageSize) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        loader.loadImage(uri, imageSize, new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build(), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        }, null);
    }

    /**
     * Affects tasks this type's loader runs for the view through displayImage.
     */
    public static void cancelDisplayImage(ImageLoaderType type, ImageView imageView) {
        ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
        loader.cancelDisplayTask(imageView);
    }


    /**
     * Returns a bitmap for the URI from memory at any cached size without decoding. Otherwise it
     * blocks the caller until the loader finishes.
     */
    public static Bitmap loadImageSync(ImageLoaderType type, String uri) {
        Bitmap bitmap = loadFromMemoryCache(type, uri);
        if(bitmap == null) {
            ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
            bitmap = loader.loadImageSync(uri);
        }
        return bitmap;
    }

    /**
     * The options take effect only when the memory lookup misses.
     */
    public static Bitmap loadImageSync(ImageLoaderType type, String uri, DisplayImageOptions options) {
        Bitmap bitmap = loadFromMemoryCache(type, uri);
        if(bitmap == null) {
            ImageLoaderEx loader = SelficonImageLoader.getInstance(type);
            bitmap = loader.loadImageSync(uri, options);
        }
        return bitmap;
    }
}
