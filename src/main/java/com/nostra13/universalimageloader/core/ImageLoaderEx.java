package com.nostra13.universalimageloader.core;

/**
 * An ImageLoader that can be made more than once, so that each image type has its own loader,
 * configuration and disk cache. ImageLoader's own constructor is protected, for its singleton.
 */
public class ImageLoaderEx extends ImageLoader {

    public ImageLoaderEx() {
        super();
    }
}
