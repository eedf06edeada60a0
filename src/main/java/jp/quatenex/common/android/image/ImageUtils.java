package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

public class ImageUtils {

    /**
     * A short description for logs: size and config, or "null".
     */
    public static String getBitmapToString(Bitmap bitmap) {
        if (bitmap == null) {
            return "null";
        }
        return String.format("Bitmap(%dx%d, %s)", bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    }
}
