/*
 * Builds one Universal Image Loader configuration for each ImageLoaderType and initializes that
 * type's loader with it. Each apply/init method pairs the memory cache from applyMemoryCachePolicy
 * with its own disk cache directory and the type's compression format. Each also installs a
 * CustomImageDownloader for the type, so URIs with other schemes resolve from that cache. Thread
 * counts come from getThreadCount, which picks a column of THREAD_POOL_TYPE by CPU core count. The
 * thumb, set-master and gallery methods also store their display options on the type for later
 * display calls that pass no options.
 */
package com.linecorp.bravo.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.utils.device.DeviceUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;

import jp.quatenex.common.android.image.PlatformUtils;

public class ImageDownloaderPolicy {

    /**
     * Each LRU-backed loader gets its own subdirectory of the PlatformUtils cache directory, so
     * each size limit is enforced separately.
     */
    private static final String DISK_CACHE_PATH_FOR_THUMB = "thumb";
    private static final String DISK_CACHE_PATH_FOR_SET_MASTER = "setmaster";

    private static final String DISK_CACHE_PATH_FOR_GALLERY_PHOTO = "galleryphoto";


    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, used as the LRU disk limit for both the set-master and
     * gallery caches.
     */
    private static final int DISK_CACHE_SIZE_FOR_SET_MASTER = 20 * 1024 * 1024;
    private static final int DISK_CACHE_SIZE_FOR_GALLERY_PHOTO = 20 * 1024 * 1024;

    /**
     * Subdirectories of the files directory rather than the cache directory; they back the
     * unlimited resource caches.
     */
    private static final String DISK_FILE_PATH_FOR_JPG = "jpg";
    private static final String DISK_FILE_PATH_FOR_PNG = "png";

    /**
     * Passed only to the thumb, set-master and gallery downloaders; the resource loaders keep the
     * base downloader's defaults.
     */
    private static final int NETWORK_CONNECT_TIME_OUT_MS = 5000;
    private static final int NETWORK_READ_TIME_OUT_MS = 5000;

    /**
     * 80 * 1024 * 1024 = 83,886,080 bytes, four times the other LRU limits.
     */
    private static int DISK_CACHE_SIZE_FOR_THUMB = 80 * 1024 * 1024;

    static DisplayImageOptions networkDisplayImageOptions;

    /**
     * Each constant's six values are pool sizes for the core buckets chosen in getThreadCount. For
     * example, MIDDLE gives 1 thread on one core and 4 on four or more.
     */
    enum THREAD_POOL_TYPE {
        HIGH(2,3,4,6,6,6),
        MIDDLE(1,2,2,4,4,4),
        LOW(1,2,2,2,2,2),
        ;

        public int singleCore;
        public int dualCore;
        public int tripleCore;
        public int quadCore;
        public int hexaCore;
        public int octaCore;

        THREAD_POOL_TYPE(int singleCore, int dualCore, int tripleCore, int quadCore, int hexaCore, int octaCore) {
            this.singleCore = singleCore;
            this.dualCore = dualCore;
            this.tripleCore = tripleCore;
            this.quadCore = quadCore;
            this.hexaCore = hexaCore;
            this.octaCore = octaCore;
        }
    }

    /**
     * Sized from the JVM heap limit: a 256 MB maxMemory gives 268,435,456 / 8 = 33,554,432 bytes.
     */
    public static MemoryCache applyMemoryCachePolicy() {
        // 최대 힙 메모리의 1/8을 메모리 캐시로 사용
        int memoryCacheSize = (int)(Runtime.getRuntime().maxMemory() / 8);
        return DefaultConfigurationFactory.createMemoryCache(memoryCacheSize);
    }

    public static File getThumbCacheDirFile(Context context) {
        return new File(PlatformUtils.getCacheDirIntelligently(), DISK_CACHE_PATH_FOR_THUMB);
    }

    public static File getSetMasterCacheDirFile(Context context) {
        return new File(PlatformUtils.getCacheDirIntelligently(), DISK_CACHE_PATH_FOR_SET_MASTER);
    }

    public static File getGalleryPhotoCacheDirFile(Context context) {
        return new File(PlatformUtils.getCacheDirIntelligently(), DISK_CACHE_PATH_FOR_GALLERY_PHOTO);
    }

    /**
     * Thumbnail loader: an 80 MB LRU disk cache in the type's format at quality 100, the HIGH
     * thread pool, a FIFO queue so requests start in the order made, and the shared network
     * display options.
     */
    public static void applyThumbCachePolicy(Context context, MemoryCache memoryCache, ImageLoaderType loaderType) {

        File cacheDir = getThumbCacheDirFile(context);

        try {
            // The LruDiscCache constructor declares IOException. On failure the stack trace is
            // printed and this type's loader is not initialized here.
            LruDiscCache discCache = new LruDiscCache(cacheDir, new HashCodeFileNameGenerator(), DISK_CACHE_SIZE_FOR_THUMB);
            discCache.setCompressFormat(loaderType.getCompressFormat());
            discCache.setCompressQuality(100);

            // denyCacheImageMultipleSizesInMemory makes a put through this loader remove the URI's
            // other cached sizes. Because the memory cache is shared, this removal reaches entries
            // put there by other loaders.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(Thread.NORM_PRIORITY)
                    .threadPoolSize(getThreadCount(THREAD_POOL_TYPE.HIGH))
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .denyCacheImageMultipleSizesInMemory()
                    .imageDownloader(new CustomImageDownloader(context, loaderType, NETWORK_CONNECT_TIME_OUT_MS, NETWORK_READ_TIME_OUT_MS))
                    .defaultDisplayImageOptions(getNetworkDisplayImageOptions())
                    .memoryCache(memoryCache)
                    .diskCache(discCache)
                    .build();

            // Stores the same options object on the type, so displayImage calls without explicit
            // options match the configuration default.
            loaderType.setDefaultDisplayOptions(getNetworkDisplayImageOptions());
            loaderType.getLoader().init(config);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set-master loader: like the thumb loader, but with a 20 MB LRU disk cache, the MIDDLE pool,
     * and the library's default task order.
     */
    public static void applySetMasterCachePolicy(Context context, MemoryCache memoryCache, ImageLoaderType loaderType) {

        File cacheDir = getSetMasterCacheDirFile(context);

        try {
            LruDiscCache discCache = new LruDiscCache(cacheDir, new HashCodeFileNameGenerator(), DISK_CACHE_SIZE_FOR_SET_MASTER);
            discCache.setCompressFormat(loaderType.getCompressFormat());
            discCache.setCompressQuality(100);

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(Thread.NORM_PRIORITY)
                    .threadPoolSize(getThreadCount(THREAD_POOL_TYPE.MIDDLE))
                    .denyCacheImageMultipleSizesInMemory()
                    .imageDownloader(new CustomImageDownloader(context, loaderType, NETWORK_CONNECT_TIME_OUT_MS, NETWORK_READ_TIME_OUT_MS))
                    .defaultDisplayImageOptions(getNetworkDisplayImageOptions())
                    .memoryCache(memoryCache)
                    .diskCache(discCache)
                    .build();

            loaderType.setDefaultDisplayOptions(getNetworkDisplayImageOptions());
            loaderType.getLoader().init(config);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once and then shared by the thumb and set-master types. It caches in memory and on
     * disk, uses integer subsampling and RGB_565 bitmaps (2 bytes per pixel), resets the view
     * before loading, and shows a placeholder while loading.
     */
    private static DisplayImageOptions getNetworkDisplayImageOptions() {
        if(networkDisplayImageOptions == null) {
            networkDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .resetViewBeforeLoading(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageOnLoading(R.drawable.main_img_empty)
                    .build();
        }
        return networkDisplayImageOptions;
    }

	/**
	 * Gallery loader: a 20 MB LRU disk cache, the MIDDLE pool, and FIFO order. Its own options
	 * skip the disk cache, subsample by powers of two, and apply the EXIF orientation.
	 */
	public static void applyGalleryImageLoader(Context context, MemoryCache memoryCache, ImageLoaderType loaderType) {
		File cacheDir= getGalleryPhotoCacheDirFile(context);

		try {
			LruDiscCache discCache = new LruDiscCache(cacheDir, new HashCodeFileNameGenerator(), DISK_CACHE_SIZE_FOR_GALLERY_PHOTO);
			discCache.setCompressFormat(loaderType.getCompressFormat());
			discCache.setCompressQuality(100);

			DisplayImageOptions galleryDisplayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY)
				.threadPoolSize(getThreadCount(THREAD_POOL_TYPE.MIDDLE))
                .tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.imageDownloader(new CustomImageDownloader(context, loaderType, NETWORK_CONNECT_TIME_OUT_MS, NETWORK_READ_TIME_OUT_MS))
				.defaultDisplayImageOptions(galleryDisplayOptions)
				.memoryCache(memoryCache)
				.diskCache(discCache)
				.build();

			loaderType.setDefaultDisplayOptions(galleryDisplayOptions);
			loaderType.getLoader().init(config);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * JPEG resource loader: a size-unbounded UnlimitedDiscCache under the files directory and the
     * default thread pool. LIFO order makes the most recently queued request start first. No
     * display options are stored on the type.
     */
    public static void initJpgResourceImageLoader(Context context, MemoryCache memoryCache, ImageLoaderType loaderType) {

        File cacheDir = new File(PlatformUtils.getFilesDirIntelligently(), DISK_FILE_PATH_FOR_JPG);

        UnlimitedDiscCache discCache = new UnlimitedDiscCache(cacheDir);
        discCache.setCompressFormat(loaderType.getCompressFormat());
        discCache.setCompressQuality(100);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
            .threadPriority(Thread.NORM_PRIORITY)
            .denyCacheImageMultipleSizesInMemory()
            .imageDownloader(new CustomImageDownloader(context, loaderType))
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .diskCache(discCache)
            .memoryCache(memoryCache)
            .build();

        loaderType.getLoader().init(config);

    }

    /**
     * PNG resource loader: an unlimited disk cache and default queue order. Its options do not
     * clear the view before loading, so the previous image stays visible until the new one
     * arrives. Compression quality keeps the cache's own default.
     */
    public static void initPngResourceImageLoader(Context context, MemoryCache memoryCache, ImageLoaderType loaderType) {

        File cacheDir = new File(PlatformUtils.getFilesDirIntelligently(), DISK_FILE_PATH_FOR_PNG);
        UnlimitedDiscCache discCache = new UnlimitedDiscCache(cacheDir);
        discCache.setCompressFormat(loaderType.getCompressFormat());

        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(false)
            .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
            .threadPriority(Thread.NORM_PRIORITY)
            .denyCacheImageMultipleSizesInMemory()
            .imageDownloader(new CustomImageDownloader(context, loaderType))
            .diskCache(discCache)
            .defaultDisplayImageOptions(options)
            .memoryCache(memoryCache)
            .build();

        loaderType.getLoader().init(config);
    }

    /**
     * Buckets: below 2 cores is single, 2 is dual, 3 is triple, 4 is quad, 5–6 is hexa, and 7 or
     * more is octa. For example, 6 cores with HIGH stops at cpuCores < 7 and returns 6, and 8
     * cores with LOW returns octaCore = 2.
     */
    private static int getThreadCount(THREAD_POOL_TYPE threadPoolType) {
        int cpuCores = DeviceUtils.getCpuCoresCount();

        return (cpuCores < 2) ? threadPoolType.singleCore
             : (cpuCores < 3) ? threadPoolType.dualCore
             : (cpuCores < 4) ? threadPoolType.tripleCore
             : (cpuCores < 5) ? threadPoolType.quadCore
             : (cpuCores < 7) ? threadPoolType.hexaCore
             : threadPoolType.octaCore;
    }
}
