/*
 * Robolectric tests of the camera screen, driven through its real views and the CameraScreens
 * helpers. Each test begins after CameraScreens.freshProcess with two solid-colour 300x400 JPEGs
 * served by the Photos provider under the "media" authority, so the gallery lists exactly two
 * photos; each test closes its screens afterwards. Together the tests cover the start guide, the
 * gallery panel and its history, a failed load, the photo picker, head shapes, filter and
 * brightness, and saving with OK and its failure case.
 */
package com.linecorp.bravo.activity.camera;

import static com.linecorp.bravo.activity.camera.CameraScreens.find;
import static com.linecorp.bravo.activity.camera.CameraScreens.idle;
import static com.linecorp.bravo.activity.camera.CameraScreens.open;
import static com.linecorp.bravo.activity.camera.CameraScreens.openFromMain;
import static com.linecorp.bravo.activity.camera.CameraScreens.snackbar;
import static com.linecorp.bravo.activity.camera.CameraScreens.started;
import static com.linecorp.bravo.activity.camera.CameraScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.linecorp.bravo.activity.camera.controller.HeadShotHelper;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.GalleryModel;
import com.linecorp.bravo.activity.camera.view.CameraConfirmImageView;
import com.linecorp.bravo.activity.splash.SplashActivity;
import com.linecorp.bravo.core.controller.StickerResourceName;
import com.linecorp.bravo.infra.CacheType;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.dao.StickerCreateRecoveryDao;
import com.linecorp.bravo.storage.preference.HeadShotPreference;
import com.linecorp.bravo.widget.hlistview.HListView;
import com.linecorp.lineselfie.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /** MediaStore with the test's photos: id i + 1 is photos[i]. */
    public static class Photos extends ContentProvider {
        /**
         * Static because Robolectric makes the provider instance itself, so the set-up can only
         * hand it the paths this way. It is empty until the set-up fills it.
         */
        static String[] paths = new String[0];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns follow the caller's projection: _data gets the file path, _id gets i + 1,
            // and every other column gets 0.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < paths.length; i++) {
                // A uri ending in "media" lists every photo, while one ending in a number gives
                // only that photo; for example, …/media/1 matches i = 0 and returns photo1. Any
                // other ending yields an empty cursor.
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(i + 1))) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        row[c] = projection[c].equals("_data") ? paths[i] : projection[c].equals("_id") ? i + 1 : 0;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as JPEG, matching the files the set-up writes.
            return "image/jpeg";
        }

        /**
         * Writes are not served: insert gives no uri, and delete and update change no rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File photo1;
    private File photo2;

    @After
    public void closeScreens() {
        CameraScreens.closeAll();
    }

    @Before
    public void twoPhotosInMediaStore() throws Exception {
        CameraScreens.freshProcess();
        photo1 = photo("one.jpg", Color.rgb(200, 150, 120));
        photo2 = photo("two.jpg", Color.rgb(120, 150, 200));
        // paths[0] is photo1 and paths[1] is photo2, so the provider gives id 1 to photo1 and id 2
        // to photo2.
        Photos.paths = new String[] { photo1.getPath(), photo2.getPath() };
        Robolectric.setupContentProvider(Photos.class, "media");
    }

    private static File photo(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 300x400 bitmap filled with one colour, written as a JPEG at quality 90 into the
        // application's cache directory.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static GalleryModel openGallery(CameraActivity activity) throws InterruptedException {
        // After the tap, waiting for two photo items shows that the provider was queried.
        // idle(1500) then gives the panel further time before the caller touches its list.
        activity.findViewById(R.id.take_btn_gallery).performClick();
        final GalleryModel gallery = activity.getController().getGalleryController().getModel();
        waitUntil(() -> gallery.getPhotoItems().size() == 2);
        idle(1500);
        return gallery;
    }

    private static void tapPhoto(CameraActivity activity, int cell) throws InterruptedException {
        View list = activity.findViewById(R.id.take_gallery_listview);
        // find picks the cell-th ImageView in the list. With no history items, the tests'
        // assertions show cell 1 is photo1 and cell 2 is photo2.
        find(list, ImageView.class, cell).performClick();
        waitUntil(() -> activity.getModel().isConfirmScreen());
        idle(1000);
    }

    @Test
    public void screenOpensWithItsStartGuideOnceAndSaysTheCameraIsMissing() throws Exception {
        // The test host gives the screen no camera, so it reports that it cannot connect in a
        // snackbar, which is polled because it appears asynchronously.
        final CameraActivity activity = openFromMain().get();
        waitUntil(() -> snackbar(activity) != null);
        assertEquals(activity.getString(R.string.cannot_connect_camera), snackbar(activity));

        View guide = activity.findViewById(R.id.camera_start_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        activity.findViewById(R.id.camera_start_guide_terms_of_use).performClick();
        // The terms-of-use link leaves the app through an ACTION_VIEW intent, which Robolectric
        // records as a started activity.
        waitUntil(() -> started(Intent.ACTION_VIEW));
        activity.findViewById(R.id.camera_start_guide_close).performClick();
        assertEquals(View.GONE, guide.getVisibility());

        // A second opening shows no guide, so closing it once is remembered beyond this screen.
        assertEquals(View.GONE, openFromMain().get().findViewById(R.id.camera_start_guide).getVisibility());
    }

    @Test
    public void galleryPanelDeletesHistoryLoadsATappedPhotoAndBackWalksOut() throws Exception {
        // A file under faceHistory in the files directory is listed as a history item. photo1 is
        // moved there and then written again, so the provider's first path still points at a file.
        File history = new File(RuntimeEnvironment.getApplication().getFilesDir(), "faceHistory/1.jpg");
        history.getParentFile().mkdirs();
        assertTrue(photo1.renameTo(history));
        photo1 = photo("one.jpg", Color.rgb(200, 150, 120));

        ActivityController<CameraActivity> controller = openFromMain();
        CameraActivity activity = controller.get();
        GalleryModel gallery = openGallery(activity);
        assertEquals(history.getPath(), gallery.getHistoryItems().get(0).historyPath);

        View list = activity.findViewById(R.id.take_gallery_listview);
        // Edit mode comes first, so tapping the history image then deletes its file and empties
        // the list instead of loading it.
        list.findViewById(R.id.take_gallery_history_btn_edit).performClick();
        list.findViewById(R.id.take_gallery_history_item_image).performClick();
        assertFalse(history.exists());
        assertTrue(gallery.getHistoryItems().isEmpty());
        idle(1000);

        // With the history gone, cell 2 is photo2. Choosing it closes the gallery fragment and
        // shows the confirm image and the OK button.
        tapPhoto(activity, 2);
        assertNull(activity.getFragmentManager().findFragmentByTag("galleryFragment"));
        assertEquals(photo2.getPath(), activity.getModel().getTakenData(0).takenFileName);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.take_confirm_image_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.take_btn_ok).getVisibility());

        // Back steps out one level at a time: from the confirm screen to shooting, then an opened
        // gallery panel closes (given 2 s to finish), and finally the activity finishes.
        activity.onBackPressed();
        assertFalse(activity.getModel().isConfirmScreen());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.take_btn_shoot).getVisibility());
        openGallery(activity);
        activity.onBackPressed();
        idle(2000);
        assertNull(activity.getFragmentManager().findFragmentByTag("galleryFragment"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhotoThatFailsToLoadIsReportedAndAnotherCanThenBeTapped() throws Exception {
        // Overwrites photo2 with three bytes that are not an image, so decoding it fails.
        try (FileOutputStream out = new FileOutputStream(photo2)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        CameraActivity activity = openFromMain().get();
        openGallery(activity);
        find(activity.findViewById(R.id.take_gallery_listview), ImageView.class, 2).performClick();
        waitUntil(() -> activity.getString(R.string.alert_photo_load_error).equals(snackbar(activity)));
        // The filter stays at 1, the starting value the filter test waits for, after the failed
        // load.
        assertEquals(1, activity.getModel().getTakenData(0).filterId);

        // After the failure the panel still takes a tap, and photo1 loads normally.
        tapPhoto(activity, 1);
        assertEquals(photo1.getPath(), activity.getModel().getTakenData(0).takenFileName);
    }

    @Test
    public void pickerPhotoWithoutAFaceFallsBackToTheDefaultFaceAndPans() throws Exception {
        CameraActivity activity = openFromMain().get();
        openGallery(activity);
        // The first cell, found as any View, is the picker entry and sends ACTION_PICK. The result
        // is answered with media id 1, which the Photos provider resolves to photo1's path.
        find(activity.findViewById(R.id.take_gallery_listview), View.class, 0).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        waitUntil(() -> activity.getModel().isConfirmScreen());
        idle(1000);

        CameraModel.TakenData taken = activity.getModel().getTakenData(0);
        assertEquals(photo1.getPath(), taken.takenFileName);
        Bitmap confirm = activity.getModel().getConfirmBitmap(0);
        // The face thumbnail is built asynchronously. Once it exists, the face rect must equal the
        // default rect for the confirm bitmap's bounds, since a single-colour photo gives no face.
        waitUntil(() -> taken.faceThumbBitmap != null);
        assertEquals(HeadShotHelper.calcDefaultFaceRectInMaskView(new RectF(0, 0, confirm.getWidth(), confirm.getHeight())),
                taken.faceInfoInConfirmBitmap.faceRect);

        CameraConfirmImageView confirmView = (CameraConfirmImageView) activity.findViewById(R.id.take_confirm_image_view);
        Matrix before = new Matrix(confirmView.getImageMatrix());
        long now = SystemClock.uptimeMillis();
        // A drag from (100,100) to (160,130) within 100 ms must pan: the image matrix changes, and
        // the model's confirm bitmap is no longer the one read before.
        confirmView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        confirmView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 160, 130, 0));
        confirmView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 160, 130, 0));
        assertNotEquals(before, confirmView.getImageMatrix());
        assertNotEquals(confirm, activity.getModel().getConfirmBitmap(0));
    }

    @Test
    public void headShapeChoiceIsKeptAndTheShortScreenPanelCloses() throws Exception {
        CameraActivity activity = openFromMain().get();
        HListView hairList = (HListView) activity.findViewById(R.id.take_bottom_headshot_shape_dynamic_layout)
                .findViewById(R.id.take_bottom_headshot_hair_list);
        // performItemClick at position 5 with id 5 picks the sixth hair shape, and the choice must
        // be in HeadShotPreference straight away.
        hairList.performItemClick(null, 5, 5);
        String hair = activity.getModel().getHeadShotShapeModel().getSelectedHairShapeItem().name;
        assertEquals(hair, HeadShotPreference.instance().getLastSelectedHairItemName());

        // One click on the show button must leave the head-shot panel closed and the button
        // unselected; idle(1000) lets the close finish before the checks.
        activity.findViewById(R.id.take_bottom_headshot_show_button).performClick();
        idle(1000);
        assertFalse(activity.getModel().isHeadShotShapeOpened());
        assertFalse(activity.findViewById(R.id.take_bottom_headshot_show_button).isSelected());

        // A new camera screen must restore the hair shape that was chosen before.
        assertEquals(hair, openFromMain().get().getModel().getHeadShotShapeModel().getSelectedHairShapeItem().name);
    }

    @Test
    public void filterButtonCyclesAndKeepsTheFilterAndTheBrightnessBarMoves() throws Exception {
        CameraActivity activity = openFromMain().get();
        // Waits for the screen to set its starting filter 1. Each click moves it up by one, and
        // the choice reaches the cameraInfo preferences under filterId only later, hence the
        // second wait, whose default of 1 cannot match the 2 it waits for.
        waitUntil(() -> activity.getModel().getTakenData(0).filterId == 1);
        activity.findViewById(R.id.take_btn_filter).performClick();
        assertEquals(2, activity.getModel().getTakenData(0).filterId);
        waitUntil(() -> activity.getSharedPreferences("cameraInfo", 0).getInt("filterId", 1) == 2);

        ((SeekBar) activity.findViewById(R.id.brightness_seekbar)).setProgress(45);
        // The seek bar's listener sets the model's brightness, and progress 45 must read as 0.5
        // within 0.001.
        assertEquals(0.5f, activity.getModel().brightness, 0.001f);
    }

    @Test
    public void okSavesTheThreeFilesQueuesTheStickersAndOpensTheMainScreen() throws Exception {
        // The splash screen is opened with no intent and must start the camera next. That recorded
        // intent then opens the camera the way the app itself would.
        open(SplashActivity.class, null);
        Intent toCamera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), toCamera.getComponent().getClassName());
        CameraActivity activity = open(CameraActivity.class, toCamera).get();
        openGallery(activity);
        tapPhoto(activity, 1);

        activity.findViewById(R.id.take_btn_ok).performClick();
        waitUntil(activity::isFinishing);
        // OK must write the confirm, original and face-info files under the taken path, each named
        // for cache id -1.
        for (CacheType type : new CacheType[] { CacheType.CAMERA_CONFIRM, CacheType.CAMERA_ORIGINAL, CacheType.CAMERA_FACE_INFO }) {
            assertTrue(new File(StickerResourceName.getTakenPath(), type.getCacheFileName(-1)).exists());
        }
        // try-with-resources closes the DAO, and at least one sticker must be queued for recovery.
        try (StickerCreateRecoveryDao recovery = new StickerCreateRecoveryDao(new DBContainer())) {
            assertFalse(recovery.getAllStickerInfo().isEmpty());
        }
        // The camera returns RESULT_OK, starts the generated sticker service and opens the main
        // screen. The face-history file is written after that, so its count of one is polled.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("com.linecorp.bravo.core.sticker.StickerCreateService_",
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(started("com.linecorp.bravo.activity.main.MainActivity_"));
        final File history = new File(RuntimeEnvironment.getApplication().getFilesDir(), "faceHistory");
        waitUntil(() -> history.list() != null && history.list().length == 1);
    }

    @Test
    public void aFailedSaveIsReportedAndTheButtonsUnlock() throws Exception {
        CameraActivity activity = openFromMain().get();
        openGallery(activity);
        tapPhoto(activity, 1);
        // Clearing the preview's cached data before OK makes the save fail.
        activity.getModel().clearPreviewCachedData(0);

        activity.findViewById(R.id.take_btn_ok).performClick();
        // The buttons lock as soon as OK is clicked. They unlock only once the failure snackbar
        // shows, and the screen stays open.
        assertFalse(activity.getModel().getButtonClickable());
        waitUntil(() -> activity.getString(R.string.resource_bitmap_save_failed).equals(snackbar(activity)));
        assertTrue(activity.getModel().getButtonClickable());
        assertFalse(activity.isFinishing());
    }
}
