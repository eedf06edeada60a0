package com.linecorp.bravo.core.controller;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.linecorp.bravo.core.model.FilteredBitmapContainer;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.model.StickerModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A frame's four points are where the face's corners land, in body pixels, on the expanded canvas. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StickerMakerTest {

    @Test
    public void faceFillsTheQuadOfEachFramesPoints() throws Exception {
        StickerResourceFactory.setContext(RuntimeEnvironment.getApplication());
        Bitmap face = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.RED);
        FilteredBitmapContainer.getInstance().setFaceBitmap(7, face);
        StickerModel model = new StickerModel(new StickerCoreData("spaceman_001"), null);

        // spaceman_001's face spans x 180..420 in frame 1 and 220..460 in frame 3, y about 40..360;
        // the 640 body sits 35 px into the 711 canvas, which is then scaled by 0.9.
        Bitmap frame1 = new StickerMaker().makeBig(model, 1, 7);
        Bitmap frame3 = new StickerMaker().makeBig(model, 3, 7);
        assertEquals(Color.RED, frame1.getPixel(x(190), y(200)));
        assertEquals(0, frame3.getPixel(x(190), y(200)));
        assertEquals(0, frame1.getPixel(x(450), y(200)));
        assertEquals(Color.RED, frame3.getPixel(x(450), y(200)));
        assertEquals(0, frame1.getPixel(x(300), y(20)));
    }

    private static int x(int bodyX) {
        return Math.round((bodyX + 35) * 0.9f);
    }

    private static int y(int bodyY) {
        return Math.round((bodyY + 35) * 0.9f);
    }
}
