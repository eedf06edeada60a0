package com.linecorp.common.image.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Image filters run in place on a mutable bitmap.
 */
public class HandyImageFilter {

    /**
     * White-patch retinex for low-light photos: each channel is stretched so that its brightest
     * value becomes white, blended with the original by power (0 keeps it, 1 fully stretches).
     */
    public static void retinexFilter(Bitmap bitmap, float power) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int maxR = 1, maxG = 1, maxB = 1;
        for (int p : pixels) {
            maxR = Math.max(maxR, Color.red(p));
            maxG = Math.max(maxG, Color.green(p));
            maxB = Math.max(maxB, Color.blue(p));
        }
        float gainR = 1 + power * (255f / maxR - 1);
        float gainG = 1 + power * (255f / maxG - 1);
        float gainB = 1 + power * (255f / maxB - 1);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), Math.min(255, (int) (Color.red(p) * gainR)),
                    Math.min(255, (int) (Color.green(p) * gainG)), Math.min(255, (int) (Color.blue(p) * gainB)));
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
