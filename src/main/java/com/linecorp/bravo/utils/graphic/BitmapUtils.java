package com.linecorp.bravo.utils.graphic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Decoding photo files for the screens, and drawing helpers for shared buffers.
 */
public class BitmapUtils {

    /**
     * Decodes the photo turned upright by orientation degrees. With a rect the photo is decoded at
     * the smallest power-of-two reduction that still covers the rect; without one, at full size.
     */
    public static Bitmap loadBitmapForConfirmView(String path, int orientation, Rect rect) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (rect != null) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            boolean sideways = (orientation % 180 != 0);
            int width = sideways ? options.outHeight : options.outWidth;
            int height = sideways ? options.outWidth : options.outHeight;
            int sampleSize = 1;
            while (width / (sampleSize * 2) >= rect.width() && height / (sampleSize * 2) >= rect.height()) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Draws the photo, turned upright by its EXIF orientation, into reuse (a width x height
     * buffer, made when null) so that it fills the buffer, cropped evenly at the sides that
     * overflow. Returns the buffer, or null when the photo cannot be decoded.
     */
    public static Bitmap loadBitmapWithRotationWithCrop(String path, Bitmap reuse, int width, int height) {
        int orientation = readExifOrientation(path);
        Bitmap bitmap = loadBitmapForConfirmView(path, orientation, new Rect(0, 0, width, height));
        if (bitmap == null) {
            return null;
        }
        Bitmap result = (reuse != null) ? reuse : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        clearBitmap(result);
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
        new Canvas(result).drawBitmap(bitmap, matrix, null);
        bitmap.recycle();
        return result;
    }

    /**
     * Sets the canvas so that a bitmapWidth x bitmapHeight bitmap drawn at (0, 0) shows whole and
     * as large as fits, centered.
     */
    public static void fitCanvas(Canvas canvas, int canvasWidth, int canvasHeight, int bitmapWidth, int bitmapHeight) {
        float scale = Math.min((float) canvasWidth / bitmapWidth, (float) canvasHeight / bitmapHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((canvasWidth - bitmapWidth * scale) / 2, (canvasHeight - bitmapHeight * scale) / 2);
        canvas.setMatrix(matrix);
    }

    /**
     * Makes every pixel transparent.
     */
    public static void clearBitmap(Bitmap bitmap) {
        bitmap.eraseColor(Color.TRANSPARENT);
    }

    private static int readExifOrientation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
