/*
 * Binds each image category to its own ImageLoaderEx, created when the enum class loads. Each also
 * carries the bitmap format used by its disk cache and by CustomImageDownloader.
 * ImageDownloaderPolicy sets display options on some types later.
 */
package com.linecorp.bravo.utils.imageloader;

import android.graphics.Bitmap;

import com.linecorp.bravo.BravoApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderEx;

public enum ImageLoaderType {

    THUMB_CACHE(new ImageLoaderEx(), Bitmap.CompressFormat.PNG),
    SETMASTER_CACHE(new ImageLoaderEx(), Bitmap.CompressFormat.JPEG),
    GALLERY_RESOURCE(new ImageLoaderEx(), Bitmap.CompressFormat.PNG),
    PNG_RESOURCE(new ImageLoaderEx(), Bitmap.CompressFormat.PNG),
    JPG_RESOURCE(new ImageLoaderEx(), Bitmap.CompressFormat.JPEG),
    ;

    private ImageLoaderEx imageLoader;
    private Bitmap.CompressFormat compressFormat;
    /**
     * Stays null until setDefaultDisplayOptions is called for this type.
     */
    private DisplayImageOptions displayOptions;


    /**
     * On first use, SelficonImageLoader.init configures all five loaders at once with the
     * application context, so callers need no separate setup step.
     */
    public ImageLoaderEx getLoader() {
        if(!imageLoader.isInited()) {
            SelficonImageLoader.init(BravoApplication.getContext());
        }
        return imageLoader;
    }

    public Bitmap.CompressFormat getCompressFormat() {
        return compressFormat;
    }

    ImageLoaderType(ImageLoaderEx imageLoader, Bitmap.CompressFormat compressFormat) {
        this.imageLoader = imageLoader;
        this.compressFormat = compressFormat;
    }

    public void setDefaultDisplayOptions(DisplayImageOptions options) {
        this.displayOptions = options;
    }

    public DisplayImageOptions getDefaultDisplayOptions() {
        return this.displayOptions;
    }
}
