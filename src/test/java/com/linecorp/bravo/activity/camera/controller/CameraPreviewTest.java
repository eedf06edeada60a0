/*
 * Robolectric tests of the camera screen's preview. Setup registers a back camera as id 0 and a
 * front camera as id 1 with the shadow camera, then each test opens the screen via
 * CameraScreens.openFromMain and waits until parameters exist and the loading layer is gone.
 * surfaceCreated calls the GL renderer's callback by hand on the test thread and waits for the
 * model to report PREVIEW_READY. The tests cover opening and release on pause, switching and
 * remembering the camera, exposure and tap focus, and shooting a frame with the volume key.
 */
package com.linecorp.bravo.activity.camera.controller;

import static com.linecorp.bravo.activity.camera.CameraScreens.idle;
import static com.linecorp.bravo.activity.camera.CameraScreens.openFromMain;
import static com.linecorp.bravo.activity.camera.CameraScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.linecorp.bravo.activity.camera.CameraActivity;
import com.linecorp.bravo.activity.camera.CameraScreens;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.view.GLRenderer;
import com.linecorp.bravo.core.controller.StickerResourceName;
import com.linecorp.bravo.infra.CacheType;
import com.linecorp.bravo.storage.preference.CameraPreference;
import com.linecorp.lineselfie.android.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    /**
     * Ends every screen after each test so none keeps an event bus subscription into the next
     * test.
     */
    @After
    public void closeScreens() {
        CameraScreens.closeAll();
    }

    @Before
    public void aBackAndAFrontCamera() {
        // Runs before any screen opens, so the preferences, including the remembered camera id,
        // are read afresh for this test.
        CameraScreens.freshProcess();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 is the back camera and id 1 the front one; the assertions below on opened ids
            // rely on this mapping.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // Parameters are set on an opened camera of each id, and the screen is expected to
            // read them when it opens that id.
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            // The list includes auto, which a tap switches to, and one focus area, which the tap
            // test expects. The -4..4 exposure range bounds what the brightness bar can set.
            parameters.set("focus-mode-values", "auto,continuous-picture");
            parameters.set("max-num-focus-areas", 1);
            parameters.set("max-exposure-compensation", 4);
            parameters.set("min-exposure-compensation", -4);
            camera.release();
        }
    }

    /** The GL thread's part: its surface comes up and hands the camera its texture. */
    private static void surfaceCreated(CameraActivity activity) throws InterruptedException {
        // Both arguments are null because no GL context exists; the renderer is driven directly
        // instead of by a GL thread.
        activity.getController().takeLayer.getGlRenderer().onSurfaceCreated(null, null);
        waitUntil(() -> CameraModel.cameraStatus == CameraModel.CameraStatus.PREVIEW_READY);
    }

    private static Camera.Parameters openedParameters(CameraActivity activity) throws InterruptedException {
        final View loading = activity.findViewById(R.id.take_camera_loading_layout);
        // Parameters being non-null shows the camera opened, and the loading layout being gone
        // shows the screen finished its open sequence. The layout view is looked up once, before
        // polling starts.
        waitUntil(() -> activity.getController().getParameters() != null && loading.getVisibility() == View.GONE);
        return activity.getController().getParameters();
    }

    @Test
    public void opensTheFrontCameraRunsThePreviewAndReleasesItOnPause() throws Exception {
        ActivityController<CameraActivity> controller = openFromMain();
        CameraActivity activity = controller.get();
        openedParameters(activity);
        // With fresh preferences the screen picks id 1, the front camera registered in setup.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.getModel().isFacingFront());
        surfaceCreated(activity);

        // Pausing must release the camera, which shows as the status returning to NOT_OPENED.
        // Resume must then reopen it, and openedParameters waits for that.
        controller.pause();
        waitUntil(() -> CameraModel.cameraStatus == CameraModel.CameraStatus.NOT_OPENED);
        controller.resume();
        idle(500);
        openedParameters(activity);
    }

    @Test
    public void switchGoesToTheBackCameraAndTheNextStartRemembersIt() throws Exception {
        CameraActivity activity = openFromMain().get();
        openedParameters(activity);
        activity.findViewById(R.id.take_switch_btn).performClick();
        // Switching goes from front id 1 to back id 0. The preference is polled separately because
        // its write may land later than the model change.
        waitUntil(() -> activity.getModel().getCurrentCameraId() == 0);
        waitUntil(() -> CameraPreference.instance().getLastCameraId(1) == 0);

        // A second screen opened from main must read the stored id and open the back camera.
        openedParameters(openFromMain().get());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void brightnessBarSetsTheExposureAndATapFocusesThere() throws Exception {
        CameraActivity activity = openFromMain().get();
        Camera.Parameters parameters = openedParameters(activity);
        surfaceCreated(activity);

        ((SeekBar) activity.findViewById(R.id.brightness_seekbar)).setProgress(60);
        assertEquals(4, parameters.getExposureCompensation());

        View preview = activity.findViewById(R.id.take_camera_surface_view);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at (50, 60), 50 ms apart, make a tap; the screen must switch to auto focus
        // with one area and show the focus image.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 60, 0));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertEquals(1, parameters.getFocusAreas().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.take_camera_focus_image_view).getVisibility());
    }

    @Test
    public void volumeKeyShootsOnceTheGuideIsClosedReadingTheNextFrameBack() throws Exception {
        CameraActivity activity = openFromMain().get();
        openedParameters(activity);
        surfaceCreated(activity);
        GLRenderer renderer = activity.getController().takeLayer.getGlRenderer();
        // The 320x426 surface size decides the saved photo's width, asserted below as 320.
        renderer.onSurfaceChanged(null, 320, 426);
        renderer.onDrawFrame(null);

        // The first press comes while the start guide is open and must not shoot, so the model
        // stays clickable.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertTrue(activity.getModel().getButtonClickable());
        activity.findViewById(R.id.camera_start_guide_close).performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        // After the second press, the next drawn frame is the one read back and saved, after which
        // the screen finishes.
        renderer.onDrawFrame(null);
        waitUntil(activity::isFinishing);
        // Cache file index 0 is the first taken photo.
        File original = new File(StickerResourceName.getTakenPath(), CacheType.CAMERA_ORIGINAL.getCacheFileName(0));
        assertEquals(320, BitmapFactory.decodeFile(original.getPath()).getWidth());
        assertTrue(activity.getModel().getTakenData(0).fromCamera);
    }
}
