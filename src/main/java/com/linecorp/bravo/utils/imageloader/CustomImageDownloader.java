/*
 * Turns URIs that the base downloader has no scheme for into image bytes. It does this by
 * re-encoding a bitmap already held in the memory cache of the loader for its ImageLoaderType. The
 * type is fixed for each instance and also supplies the compression format, so a PNG type yields
 * PNG bytes and a JPEG type yields JPEG bytes.
 */
package com.linecorp.bravo.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CustomImageDownloader extends BaseImageDownloader {

    private ImageLoaderType loaderType;

    public CustomImageDownloader(Context context, ImageLoaderType loaderType) {
        super(context);
        this.loaderType = loaderType;
    }

    public CustomImageDownloader(Context context, ImageLoaderType loaderType, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
        this.loaderType = loaderType;
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        ImageLoader loader = SelficonImageLoader.getInstance(loaderType);
        MemoryCache memCache = loader.getMemoryCache();

        ByteArrayInputStream stream;
        // Matches cached entries of this URI at every size. When several sizes exist, only the
        // first one found is encoded, at quality 100.
        List<Bitmap> list = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, memCache);
        if(list.isEmpty()) {
            // With no cached bitmap, the caller gets a zero-length stream instead of an exception.
            stream = new ByteArrayInputStream(new byte[0]);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            list.get(0).compress(loaderType.getCompressFormat(), 100, bos);
            stream = new ByteArrayInputStream(bos.toByteArray());
        }
        return stream;
    }

}
