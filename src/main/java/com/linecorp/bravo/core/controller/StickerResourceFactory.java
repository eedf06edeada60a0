/*
 * Decodes sticker images into Bitmaps and Drawables from app assets, drawable resources, file
 * paths or streams, halving each dimension when MemoryStrategy reports a low-memory device.
 * setContext must run first, since every path reads resources through the static context. Asset
 * loads turn an image name into a set name and then into an asset path via StickerResourceName,
 * and resource loads map a drawable name to an id. The decode methods differ in whether they force
 * a mutable result and whether they reuse an existing bitmap.
 */
package com.linecorp.bravo.core.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.linecorp.bravo.core.MemoryStrategy;
import com.linecorp.bravo.infra.LogTag;

import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Bitmap, Drawable 객체를 resource 또는 file 을 이용하여 생성하는 작업을 추상화 한다.
 */
public class StickerResourceFactory {
    /** Log */
    private static final LogObject LOG = LogTag.LOG_CORE;

    private static Context context;

    public static void setContext(Context context) {
        StickerResourceFactory.context = context;
    }

    /**
     * Returns null when the asset cannot be opened or decoding fails; the stream is closed after
     * decoding, and a close error is ignored.
     */
    public static Bitmap loadFileBitmap(String resourceName) {
        String setName = extractSetName(resourceName);
        String realResourceName = StickerResourceName.getStickerAssetResourceFile(setName, resourceName);

        Bitmap bitmap = null;

        InputStream is;
        try {
            is = context.getResources().getAssets().open(realResourceName);
        } catch (IOException e) {
            return bitmap;
        }

        bitmap = StickerResourceFactory.decodeFile(is);

        try {
            is.close();
        } catch (IOException e) {
        }

        return bitmap;

    }

    public static Bitmap loadFileBitmap(String resourceName, boolean isMutable, boolean isFixBitmap, Bitmap bitmap) {
        return loadFileBitmap(resourceName);
    }

    public static Drawable loadFileDrawable(String drawableName, boolean isMutable, boolean isFixBitmap) {
        Bitmap bitmap = loadFileBitmap(drawableName);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable loadResourceDrawable(String resName) {
        Bitmap bitmap = loadResourceBitmap(resName);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Bitmap loadResourceBitmap(String resName) {
        int id = getDrawableResourceIdByName(resName);
        return StickerResourceFactory.decodeResource(id);
    }

    public static Bitmap decodeResource(int id) {
        Bitmap bitmap = null;

        Resources resource = context.getResources();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 2 halves width and height, so a 640 by 640 image decodes to 320 by 320,
        // matching the two profiles' sticker sizes.
        opts.inSampleSize = (MemoryStrategy.isLowMemoryDevice()) ? 2 : 1;
        opts.inJustDecodeBounds = false;
        // inMutable exists only from Honeycomb; on older versions the decoder's immutable result
        // is copied below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            opts.inMutable = true;
        }

        bitmap = BitmapFactory.decodeResource(resource, id, opts);
        if (bitmap == null) {
            LOG.warn("StickerResourceFactory decodeResource return is null");
        } else {
            if (!bitmap.isMutable()) {
                // The ARGB_8888 copy gives a mutable bitmap for callers that draw into it; the
                // immutable original is dropped.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        }

        return bitmap;
    }

    /**
     * With isFixBitmap false, the decoder's bitmap is returned as is and may be immutable; with
     * true, a decoded bitmap is made mutable.
     */
    public static Bitmap decodeFile(String filePath, boolean isFixBitmap) {
        Bitmap bitmap = null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = (MemoryStrategy.isLowMemoryDevice()) ? 2 : 1;
        opts.inJustDecodeBounds = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isFixBitmap) {
            opts.inMutable = true;
        }

        bitmap = BitmapFactory.decodeFile(filePath, opts);
        if (bitmap == null) {
            LOG.warn("StickerResourceFactory getBitmapByFile return is null:" + filePath);
        } else {
            if (!isFixBitmap) {
                return bitmap;
            }

            if (!bitmap.isMutable()) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        }

        return bitmap;
    }

    public static Bitmap decodeFile(String filePath, boolean isFixBitmap, Bitmap renewBitmap) {
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = (MemoryStrategy.isLowMemoryDevice()) ? 2 : 1;
        opts.inJustDecodeBounds = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isFixBitmap) {
                opts.inMutable = true;
                // The decoder tries to reuse renewBitmap's memory. BitmapFactory's inBitmap rules
                // on mutability and size apply to it; before version 19 they also ask for a
                // sample size of 1, so a halving decode there gets a new bitmap.
                if (opts.inSampleSize == 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    opts.inBitmap = renewBitmap;
                }
            }
        }

        // When the decoder reuses renewBitmap, the returned object is renewBitmap itself with its
        // pixels overwritten.
        bitmap = BitmapFactory.decodeFile(filePath, opts);
        if (bitmap == null) {
            LOG.warn("StickerResourceFactory decodeFile return is null:" + filePath);
        } else {
            if (!isFixBitmap) {
                return bitmap;
            }

            if (!bitmap.isMutable()) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        }

        return bitmap;
    }

    /**
     * Decodes without making the bitmap mutable and leaves closing the stream to the caller.
     */
    public static Bitmap decodeFile(InputStream is) {
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = (MemoryStrategy.isLowMemoryDevice()) ? 2 : 1;
        opts.inJustDecodeBounds = false;
        opts.inMutable = false;

        bitmap = BitmapFactory.decodeStream(is, null, opts);
        if (bitmap == null) {
            LOG.warn("StickerResourceFactory decodeStream return is null");
        }

        return bitmap;

    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public static InputStream getAssetInputStream(String assetName) throws IOException {
        return context.getResources().getAssets().open(assetName);
    }

    private static int getDrawableResourceIdByName(String resourceName) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the app package has no drawable of that name.
        return resources.getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    /**
     * Keeps the text up to three characters past the first underscore: "abc_001x.png" has the
     * underscore at 3, giving "abc_001". A name with no underscore, or one starting with it, gives
     * null.
     */
    private static String extractSetName(String imageFileName) {
        String setName = null;
        int p = imageFileName.indexOf("_");
        if (p > 0) {
            setName = imageFileName.substring(0, p + 4);
        }
        return setName;
    }
}
