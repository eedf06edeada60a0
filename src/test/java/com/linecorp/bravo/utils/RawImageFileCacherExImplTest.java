/*
 * Checks that RawImageFileCacherExImpl stores a bitmap under a key in a named files directory. A
 * second instance set to the same directory reads it back pixel for pixel, even after the writer
 * has cleared its cache.
 */
package com.linecorp.bravo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.image.SafeBitmap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RawImageFileCacherExImplTest {

    @Test
    public void aFilteredBitmapAddedByKeyLoadsBackByKeyAndOutlivesClearCache() {
        PlatformUtils.setContext(RuntimeEnvironment.getApplication());
        // A 4 by 3 transparent bitmap with one red pixel at (1, 2) shows that size, pixel position
        // and alpha all survive the round trip.
        Bitmap face = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.TRANSPARENT);
        face.setPixel(1, 2, Color.RED);

        RawImageFileCacherExImpl writer = new RawImageFileCacherExImpl();
        writer.setFilesDirIntelligently("filtered");
        writer.addBitmapToCache("face_caricature", face);
        // The writer clears its cache before a separate reader loads, so the image must come back
        // from the directory rather than from the writer.
        writer.clearCache();

        RawImageFileCacherExImpl reader = new RawImageFileCacherExImpl();
        reader.setFilesDirIntelligently("filtered");
        SafeBitmap loaded = reader.getSafeBitmapFromCache("face_caricature");
        Bitmap bitmap = SafeBitmap.getBitmapSafely(loaded);
        assertEquals(4, bitmap.getWidth());
        assertEquals(3, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(1, 2));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));

        // After release the wrapper no longer hands out a bitmap, and a key that was never written
        // gives null.
        loaded.release();
        assertNull(loaded.getBitmap());
        assertNull(reader.getSafeBitmapFromCache("face_manga"));
    }
}
