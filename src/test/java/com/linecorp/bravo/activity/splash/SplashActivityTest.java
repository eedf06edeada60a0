/*
 * Robolectric tests of the app's start path. They set StartApp.photoSaved before StartApp.launch
 * and check which screen opens: the camera when no photo was saved, and the main screen after one
 * was. They also check that the splash seeds the built-in sticker rows into the sticker database,
 * and that it does so only once.
 */
package com.linecorp.bravo.activity.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.linecorp.bravo.StartApp;
import com.linecorp.bravo.activity.camera.CameraActivity;
import com.linecorp.bravo.activity.main.MainActivity_;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.dao.StickerDao450;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstStartSeedsTheBuiltinStickerTabsAndOpensTheCamera() throws Exception {
        StartApp.photoSaved(false);
        Activity screen = StartApp.launch().get();

        assertTrue(screen instanceof CameraActivity);
        // getIntExtra falls back to 0 here, so reading -1 proves the camera intent carries
        // paramPageId -1 itself.
        assertEquals(-1, screen.getIntent().getIntExtra("paramPageId", 0));
        try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
            assertEquals("spaceman_001", dao.getPageStickers(0).get(0).stickerId);
            assertEquals("spaceman_001_thumbnail.png", dao.getPageStickers(0).get(0).thumbnailImage);
            // Two seeded stickers are expected on page 0 and two on page 1.
            assertEquals(2, dao.getPageStickers(0).size());
            assertEquals(2, dao.getPageStickers(1).size());
        }
    }

    @Test
    public void builtinStickersAreSeededOnlyOnce() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
            // All rows are deleted between the two splash starts, so anything found afterwards
            // would have been seeded by the second start.
            dao.deleteAll();
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
            // The second setup must not insert the built-in rows again, so the query finds
            // nothing.
            assertEquals(0, dao.getPageStickers(-1).size());
        }
    }

    @Test
    public void startAfterAPhotoWasSavedOpensTheMainScreen() throws Exception {
        StartApp.photoSaved(true);
        try {
            assertTrue(StartApp.launch().get() instanceof MainActivity_);
        } finally {
            // The flag is reset in finally, so later tests start from the no-photo state even when
            // the assertion fails.
            StartApp.photoSaved(false);
        }
    }
}
