package com.linecorp.bravo.activity.camera.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadShotHelperTest {

    @Test
    public void shapesAreFoundByTheNamesThePreferenceKeeps() {
        assertEquals("womanhair_03", HeadShotHelper.findHeadShotHairItem("womanhair_03").name);
        assertTrue(HeadShotHelper.findHeadShotHairItem("manhair_gabal_02").gabalHair);
        assertEquals("face_10", HeadShotHelper.findHeadShotFaceItem("face_10").name);
        assertNull(HeadShotHelper.findHeadShotFaceItem("face_11"));
    }

    @Test
    public void cropKeepsTheShapesOutlinesThemAndDrawsTheWig() {
        Bitmap photo = Bitmap.createBitmap(640, 852, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        HeadShotItem face = HeadShotHelper.findHeadShotFaceItem("face_01");

        Bitmap crop = HeadShotHelper.cropHeadShot(photo, HeadShotHelper.findHeadShotHairItem("manhair_01"), face, 6f, Color.RED, 0);
        assertEquals(Color.BLUE, crop.getPixel(320, 476));
        assertEquals(Color.BLUE, crop.getPixel(320, 150));
        assertEquals(Color.RED, crop.getPixel(125, 476));
        assertEquals(0, Color.alpha(crop.getPixel(10, 840)));

        Bitmap wig = HeadShotHelper.cropHeadShot(photo, HeadShotHelper.findHeadShotHairItem("womanhair_gabal_01"), face, 0f, 0, 0);
        assertEquals(Color.rgb(90, 60, 30), wig.getPixel(130, 600));
        assertEquals(Color.BLUE, wig.getPixel(320, 476));
    }

    @Test
    public void theDefaultFaceRectIsTheFaceAreaOfTheCentredHeadShot() {
        assertEquals(new RectF(445, 200, 835, 752), HeadShotHelper.calcDefaultFaceRectInMaskView(new RectF(0, 0, 1280, 852)));
        assertEquals(new RectF(62.5f, 100, 257.5f, 376), HeadShotHelper.calcDefaultFaceRectInMaskView(new RectF(0, 0, 320, 426)));
    }
}
