/*
 * Checks SelficonImageLoader's disc cache for two loader types. A thumbnail saved under a key is
 * shown asynchronously in an ImageView. A frame saved as a PNG resource loads back synchronously
 * as a mutable bitmap when the decoding options ask for that.
 */
package com.linecorp.bravo.utils.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelficonImageLoaderTest {

    @Test
    public void aSavedThumbnailShowsInItsViewAndFramesLoadMutableForTheGif() throws Exception {
        Bitmap frame = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // saveToDiscCache must report true once the 20 by 20 red frame is written under the key.
        assertTrue(SelficonImageLoader.saveToDiscCache(ImageLoaderType.THUMB_CACHE, "thumbSquare_a_1", frame));

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        SelficonImageLoader.displayImage(ImageLoaderType.THUMB_CACHE, "thumbSquare_a_1", view);
        // The drawable is not expected at once, so the loop sleeps 10 ms and drains the main
        // looper, up to 500 rounds (about five seconds), until a BitmapDrawable 20 pixels wide
        // appears.
        for (int i = 0; i < 500 && !(view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 20); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(10, 10));

        assertTrue(SelficonImageLoader.saveToDiscCache(ImageLoaderType.PNG_RESOURCE, "animationSquare_a_1", frame));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Frames meant for the GIF are requested mutable; the assertions below check that the
        // option reaches the decode and that the pixels survive.
        options.inMutable = true;
        Bitmap loaded = SelficonImageLoader.loadImageSync(ImageLoaderType.PNG_RESOURCE, "animationSquare_a_1",
                new DisplayImageOptions.Builder().decodingOptions(options).build());
        assertTrue(loaded.isMutable());
        assertEquals(Color.RED, loaded.getPixel(10, 10));
    }
}
