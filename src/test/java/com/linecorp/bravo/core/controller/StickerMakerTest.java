/*
 * Tests how StickerMaker draws a stored face into sticker frames and thumbnails, and how
 * FilterAdapter builds skin and face layers into the shared FilteredBitmapContainer. setUp gives
 * the resource, platform, JSON and preference helpers the application context, empties the
 * container and makes a solid red 48x64 face. Each test stores that face under a key and then
 * renders or filters the spaceman_001 sticker. Rendered frames are checked at body coordinates
 * that x and y map onto the output bitmap.
 */
package com.linecorp.bravo.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.FaceBitmap;
import com.linecorp.bravo.activity.camera.model.FaceInfo;
import com.linecorp.bravo.core.model.FilteredBitmapContainer;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.model.StickerItemData;
import com.linecorp.bravo.core.model.StickerJson;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.core.type.StickerType;
import com.linecorp.bravo.storage.preference.HeadShotPreference;
import com.linecorp.bravo.utils.RawImageFileCacherExImpl;

import jp.quatenex.common.android.image.PlatformUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A frame's four points are where the face's corners land, in body pixels, on the expanded canvas. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StickerMakerTest {
    private static final String ID = "spaceman_001";
    /**
     * The container comes from getInstance and is process-wide, so setUp must clear it or faces
     * from earlier tests would still be drawn.
     */
    private final FilteredBitmapContainer container = FilteredBitmapContainer.getInstance();
    private Bitmap face;

    @Before
    public void setUp() {
        StickerResourceFactory.setContext(RuntimeEnvironment.getApplication());
        PlatformUtils.setContext(RuntimeEnvironment.getApplication());
        JsonResourceLoader.setContext(RuntimeEnvironment.getApplication());
        HeadShotPreference.setContext(RuntimeEnvironment.getApplication());
        container.clear();
        // A single solid colour means any pixel covered by the face reads exactly Color.RED.
        face = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.RED);
    }

    @Test
    public void faceFillsTheQuadOfEachFramesPoints() throws Exception {
        // The face is stored under key 7, the same key that is passed as makeBig's last argument
        // below.
        container.setFaceBitmap(7, face);
        StickerModel model = new StickerModel(new StickerCoreData(ID), null);

        // spaceman_001's face spans x 180..420 in frame 1 and 220..460 in frame 3, y about 40..360;
        // the 640 body sits 35 px into the 711 canvas, which is then scaled by 0.9.
        Bitmap frame1 = new StickerMaker().makeBig(model, 1, 7);
        Bitmap frame3 = new StickerMaker().makeBig(model, 3, 7);
        // Worked numbers: x(190) = round(225 * 0.9) = 203 and y(200) = round(235 * 0.9) = 212.
        // Body x 190 is inside frame 1's face span of 180..420 but left of frame 3's span of
        // 220..460, so only frame 1 is red there.
        assertEquals(Color.RED, frame1.getPixel(x(190), y(200)));
        assertEquals(0, frame3.getPixel(x(190), y(200)));
        // x(450) = 437 is past frame 1's face but inside frame 3's. A pixel value of 0 means fully
        // transparent.
        assertEquals(0, frame1.getPixel(x(450), y(200)));
        assertEquals(Color.RED, frame3.getPixel(x(450), y(200)));
        // Body y 20 is above the face's top at about 40, so even frame 1 stays transparent there
        // (x(300) = 302, y(20) = 50).
        assertEquals(0, frame1.getPixel(x(300), y(20)));
    }

    @Test
    public void faceIsDrawnWithItemDataAndInAnimatedThumb() throws Exception {
        container.setFaceBitmap(7, face);
        container.setFaceBitmap(-1, face);
        StickerCoreData core = new StickerCoreData(ID);
        // Unlike the first test, the model here carries item data obtained from the sticker's
        // JSON, and the face must still land at the same point.
        StickerModel model = new StickerModel(core, StickerItemData.obtain(core.getStickerJson()));
        assertEquals(Color.RED, new StickerMaker().makeBig(model, 1, 7).getPixel(x(190), y(200)));
        assertNotNull(new StickerMaker().makeThumb(new CameraModel(model), false, 1));
    }

    @Test
    public void restoreBringsBackTheUpperSkin() {
        RawImageFileCacherExImpl cacher = FilterAdapter.getFileCacher();
        // The cacher is filled with the face under the headshot name and under face 0's
        // non-thumbnail skin and upper-skin names, which restoreFromFileCacherIfNeeded reads back.
        for (String name : new String[] {"face_headshot", StickerResourceName.getSkinImgName(ID, false, 0),
                StickerResourceName.getUpperSkinImgName(ID, false, 0)}) {
            cacher.addBitmapToCache(name, face);
        }
        StickerModel model = new StickerModel(new StickerCoreData(ID), null);
        new StickerMaker().restoreFromFileCacherIfNeeded(cacher, model, false);
        // A red pixel shows that the restored upper skin is the cached face bitmap.
        assertEquals(Color.RED, container.getUpperSkinBitmap(0, false).getPixel(0, 0));
    }

    @Test
    public void transparentSkinColourStillFillsLaterFramesAndFaces() throws Exception {
        // spaceman_001's skin colour is transparent, so each frame and face takes its skin unfilled.
        StickerJson json = new StickerCoreData(ID).getStickerJson();
        // This builds the animated skins for every frame. Frame 4's skin is checked to show that a
        // transparent skin colour does not skip the later frames.
        FilterAdapter.makeFilteredAnimationSkinBitmap(container, json);
        assertNotNull(container.getAnimationSkinBitmap(StickerResourceName.getSkinImgName(ID, false, 0, 4), 0, false));

        // Duplicating face 0 gives the JSON a second face, so makeFilteredSkinBitmap also handles
        // face index 1.
        json.faces.add(json.faces.get(0));
        container.setSkinBitmap(face, 1, false); // an earlier sticker's skin, which face 1 replaces
        FilterAdapter.makeFilteredSkinBitmap(container, json);
        // The stale bitmap placed at index 1 must not survive. With the transparent skin colour,
        // that slot ends up empty.
        assertNull(container.getSkinBitmap(1, false));
    }

    @Test
    public void animatedSketchKeepsEachFramesSkin() throws Exception {
        StickerModel model = new StickerModel(new StickerCoreData(ID), null);
        // Switching the loaded JSON's type to SKETCH sends runFilterSkinBitmap down the sketch
        // path, which must still produce a skin for each animation frame.
        model.getStickerJson().stickerType = StickerType.SKETCH;
        container.setFaceBitmap(7, face);
        new FilterAdapter(RuntimeEnvironment.getApplication()).runFilterSkinBitmap(model, null, 7);
        assertNotNull(container.getAnimationSkinBitmap(StickerResourceName.getSkinImgName(ID, false, 0, 2), 0, false));
        // frame 2's skin is opaque at body (120, 470), where neither face nor body is drawn
        assertEquals(255, Color.alpha(new StickerMaker().makeBig(model, 2, 7).getPixel(x(120), y(470))));
    }

    @Test
    public void lowCaricatureKeepsTheOutlinedFace() throws Exception {
        StickerModel model = new StickerModel(new StickerCoreData(ID), null);
        model.getStickerJson().stickerType = StickerType.CARICATURE_LOW;
        // The face is made white on its left half and black on columns 24..47, so column 23 is the
        // last white column next to the black edge.
        face.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(face);
        canvas.clipRect(24, 0, 48, 64);
        canvas.drawColor(Color.BLACK);
        new FilterAdapter(RuntimeEnvironment.getApplication())
                .runFilterFaceBitmap(null, new FaceBitmap(face, new FaceInfo()), 0, model, 0, null, null);
        // The white column at the edge is white without line and black with the outline colour.
        Bitmap cached = FilterAdapter.getFileCacher().getSafeBitmapFromCache("face_caricature_low").getBitmap();
        // The no-line face keeps the edge column white, while the cached low-caricature image has
        // the outline drawn over it in black.
        assertEquals(Color.WHITE, container.getFaceNoLineBitmap(0).getPixel(23, 32));
        assertEquals(Color.BLACK, cached.getPixel(23, 32));
    }

    /**
     * Maps a body x to the output bitmap by adding the 35 px offset of the body in the canvas and
     * scaling by 0.9; for example, 450 becomes round(436.5) = 437.
     */
    private static int x(int bodyX) {
        return Math.round((bodyX + 35) * 0.9f);
    }

    private static int y(int bodyY) {
        return Math.round((bodyY + 35) * 0.9f);
    }
}
