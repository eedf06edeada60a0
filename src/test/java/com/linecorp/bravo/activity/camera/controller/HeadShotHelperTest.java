/*
 * Tests of head-shot shape lookup, cropping a photo to a hair and face shape, the face mask view,
 * face cropping with margins and the default face rectangle. Source photos are single-colour
 * bitmaps, so the colour or alpha at chosen points shows whether a point lies inside a shape, on
 * its outline, or outside.
 */
package com.linecorp.bravo.activity.camera.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.FaceBitmap;
import com.linecorp.bravo.activity.camera.model.FaceInfo;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.bravo.activity.camera.view.CameraFaceMaskView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadShotHelperTest {

    @Test
    public void shapesAreFoundByTheNamesThePreferenceKeeps() {
        // Lookups must return the item with the same name the preference stores, and gabal hair
        // names carry the gabalHair flag. An unknown face name gives null, not a default.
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

        // The 6f and red arguments draw an outline. Inside the shapes the photo's blue stays,
        // (125, 476) lands on the red outline, and (10, 840) lies outside and becomes transparent.
        Bitmap crop = HeadShotHelper.cropHeadShot(photo, HeadShotHelper.findHeadShotHairItem("manhair_01"), face, 6f, Color.RED, 0);
        assertEquals(Color.BLUE, crop.getPixel(320, 476));
        assertEquals(Color.BLUE, crop.getPixel(320, 150));
        assertEquals(Color.RED, crop.getPixel(125, 476));
        assertEquals(0, Color.alpha(crop.getPixel(10, 840)));

        // With no outline, a gabal hair adds a wig painted rgb(90, 60, 30) at (130, 600), while
        // the face centre still shows the photo.
        Bitmap wig = HeadShotHelper.cropHeadShot(photo, HeadShotHelper.findHeadShotHairItem("womanhair_gabal_01"), face, 0f, 0, 0);
        assertEquals(Color.rgb(90, 60, 30), wig.getPixel(130, 600));
        assertEquals(Color.BLUE, wig.getPixel(320, 476));
    }

    @Test
    public void aShapeSetBeforeLayoutIsCutOutOnceTheMaskIsSized() {
        CameraFaceMaskView mask = new CameraFaceMaskView(RuntimeEnvironment.getApplication());
        mask.setModel(new CameraModel(null));
        // The hair shape is set while the view still has no size, and the face shape is set after
        // layout sizes it to 640x852. The drawn mask must then be transparent inside both shapes.
        mask.changeToHeadshotMask();
        mask.setHeadShotHairItem(HeadShotHelper.findHeadShotHairItem("manhair_01"));
        mask.layout(0, 0, 640, 852);
        mask.setHeadShotFaceItem(HeadShotHelper.findHeadShotFaceItem("face_01"));

        Bitmap shown = Bitmap.createBitmap(640, 852, Bitmap.Config.ARGB_8888);
        mask.draw(new Canvas(shown));
        assertEquals(0, Color.alpha(shown.getPixel(320, 150)));
        assertEquals(0, Color.alpha(shown.getPixel(320, 476)));
    }

    @Test
    public void eyesAndMouthOfAFaceCutWithMarginsLieOnThemInTheOutput() throws Throwable {
        // The eye and mouth rects come from a centre of (500, 400) and a size of 100. Painting
        // them red on white lets the test find them again after cropping.
        FaceInfo face = FaceDetectorHelper.getFaceInfo(new PointF(500, 400), 100);
        Bitmap photo = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(face.leftEyeRect, red);
        new Canvas(photo).drawRect(face.mouthRect, red);

        // 237 is the output argument, and the Rect packs the left, top, right and bottom margins.
        // The returned faceInfo must be in crop coordinates, so the rect centres still fall on
        // red.
        FaceBitmap cut = FaceDetectorHelper.cropFace(photo, face, 237, false, new Rect(20, 30, 20, 10));
        FaceInfo out = cut.faceInfo;
        Bitmap crop = cut.bitmap;
        assertEquals(Color.RED, crop.getPixel((int) out.leftEyeRect.centerX(), (int) out.leftEyeRect.centerY()));
        assertEquals(Color.RED, crop.getPixel((int) out.mouthRect.centerX(), (int) out.mouthRect.centerY()));
    }

    @Test
    public void theDefaultFaceRectIsTheFaceAreaOfTheCentredHeadShot() {
        // For 1280x852 the rect is 390 by 552, centred at x 640. The 426-high view is half as
        // tall, and its rect is exactly half size (195 by 276) centred at x 160, so the size
        // follows the view's height and the position its horizontal centre.
        assertEquals(new RectF(445, 200, 835, 752), HeadShotHelper.calcDefaultFaceRectInMaskView(new RectF(0, 0, 1280, 852)));
        assertEquals(new RectF(62.5f, 100, 257.5f, 376), HeadShotHelper.calcDefaultFaceRectInMaskView(new RectF(0, 0, 320, 426)));
    }
}
