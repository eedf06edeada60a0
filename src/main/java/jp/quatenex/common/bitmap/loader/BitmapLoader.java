package jp.quatenex.common.bitmap.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmaps to and from files. Files are written as lossless PNG, so transparency survives a round
 * trip.
 */
public class BitmapLoader {

    /**
     * The file's bitmap, mutable, or null when the file is missing or cannot be decoded.
     */
    public static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the bitmap to path, replacing any file there. False when it could not be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
