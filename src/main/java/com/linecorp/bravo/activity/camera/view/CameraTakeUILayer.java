/*
 * Drives the take screen's picture area from model events: the listener registered in
 * setController shows or hides the confirm image and the cover over the GL preview, updates the
 * head-shot mask, and passes filter and brightness to the renderer. setController must run before
 * the layer is used, because the touch handler, the filter calls and the listener all reach
 * controller and glRenderer. A picked or fitted image is shown from the model's taken bitmap of
 * the handled shot. Once framed, the view's screen-size image is stored back as that shot's
 * confirm bitmap and the controller is told.
 */
package com.linecorp.bravo.activity.camera.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.linecorp.bravo.activity.camera.controller.CameraController;
import com.linecorp.bravo.activity.camera.controller.CameraModelChangedListener;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.utils.CustomSnackBarHelper;
import com.linecorp.lineselfie.android.R;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * The picture area of the take screen: the GL camera preview, the confirm image of a picked photo,
 * the head-shot mask over both, the loading mark and the touch blocker.
 */
public class CameraTakeUILayer {
    private static final LogObject LOG = LogTag.LOG_CAMERA;

    private final Activity owner;
    private final View rootView;
    private final CameraModel model;
    private final GLSurfaceView surfaceView;
    private final View surfaceHideView;
    private final CameraConfirmImageView confirmImageView;
    private final CameraFaceMaskView faceMaskView;
    private final View touchBlockingView;
    private final View loadingLayout;
    /**
     * Shared with the renderer, which latches camera frames into it; each new frame asks for a
     * render through the ScreenUpdater set in setController.
     */
    private final GLCameraTextureHolder cameraTextureHolder = new GLCameraTextureHolder();
    private GLRenderer glRenderer;
    private CameraController controller;

    private final CameraModelChangedListener listener = new CameraModelChangedListener() {
        @Override
        public void notifyInitialize() {
            // Resets to the head-shot mask, then replays the hair, face and mode handlers so the
            // views match the model's current state.
            faceMaskView.changeToHeadshotMask();
            notifyHairShapeSelected();
            notifyFaceShapeSelected();
            notifyTakeModeChanged();
        }

        @Override
        public void notifyHairShapeSelected() {
            faceMaskView.setHeadShotHairItem(model.getHeadShotShapeModel().getSelectedHairShapeItem());
        }

        @Override
        public void notifyFaceShapeSelected() {
            faceMaskView.setHeadShotFaceItem(model.getHeadShotShapeModel().getSelectedFaceShapeItem());
        }

        @Override
        public void notifySelectedFilterChanged() {
            // The handled shot's filterId is used directly as the index into FILTERS.
            glRenderer.setFilter(owner, GLRenderer.FILTERS[model.getTakenData(model.handlingIndex).filterId]);
        }

        @Override
        public void notifyGalleryImageLoaded() {
            showConfirmImage();
            // Once laid out, the framed view image becomes the confirm bitmap (a face fit
            // updates it again when its animation ends).
            confirmImageView.post(new Runnable() {
                @Override
                public void run() {
                    applyChangesSafely(false);
                }
            });
        }

        @Override
        public void notifyTakeModeChanged() {
            // Confirm shows the still image and covers the GL preview; leaving it drops the
            // confirm view's bitmap so the preview shows again.
            boolean confirm = model.isConfirmScreen();
            confirmImageView.setVisibility(confirm ? View.VISIBLE : View.GONE);
            surfaceHideView.setVisibility(confirm ? View.VISIBLE : View.GONE);
            if (!confirm) {
                confirmImageView.setImageBitmap(null);
            }
        }

        @Override
        public void notifyBrightnessChanged() {
            // Brightness reaches the views only on the confirm screen; a change while taking is
            // not applied here.
            if (model.isConfirmScreen()) {
                confirmImageView.setBrightness(model.brightness);
                glRenderer.setBrightness(model.brightness);
            }
        }
    };

    public CameraTakeUILayer(Activity owner, View rootView, CameraModel model) {
        this.owner = owner;
        this.rootView = rootView;
        this.model = model;

        // Sizes the preview layout to the face mask height that the take UI type gives.
        rootView.findViewById(R.id.take_camera_preview_layout).getLayoutParams().height =
                model.takeUIType.getFaceMaskViewHeight();
        surfaceView = (GLSurfaceView) rootView.findViewById(R.id.take_camera_surface_view);
        surfaceHideView = rootView.findViewById(R.id.surface_hide_view);
        confirmImageView = (CameraConfirmImageView) rootView.findViewById(R.id.take_confirm_image_view);
        faceMaskView = (CameraFaceMaskView) rootView.findViewById(R.id.take_camera_face_mask_image_view);
        touchBlockingView = rootView.findViewById(R.id.take_touch_blocking_view);
        loadingLayout = rootView.findViewById(R.id.take_camera_loading_layout);

        // The mask reads the model when it is first sized.
        faceMaskView.setModel(model);
        // A change of the user's framing stores the new view image with byMatrix true; a gallery
        // load does it with false.
        confirmImageView.setOnConfirmImageViewListener(new CameraConfirmImageView.onConfirmImageViewListener() {
            @Override
            public void onMatrixChanged() {
                applyChangesSafely(true);
            }
        });
        // Consumes every event, which keeps the up action coming to this listener; on release, if
        // the event controller accepts the tap, autofocus runs at the touch point in view pixels.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && controller.getEventController().onTapTakeLayer()) {
                    controller.runAutoFocus(true, new Point((int) event.getX(), (int) event.getY()));
                }
                return true;
            }
        });
    }

    public void setController(CameraController controller) {
        this.controller = controller;
        glRenderer = new GLRenderer(controller, new GLRenderer.ScreenUpdater() {
            @Override
            public void requestRender() {
                surfaceView.requestRender();
            }
        }, cameraTextureHolder);
        // The ES 2 context version has to be set before setRenderer, and the render mode after it;
        // with RENDERMODE_WHEN_DIRTY a frame is drawn only on requestRender.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(glRenderer);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // glRenderer is assigned before registering, so listener calls that use it find it set.
        controller.getEventController().registerModelChangedListener(listener);
    }

    public void onResume() {
        // GLSurfaceView needs these lifecycle calls forwarded to pause and resume its render
        // thread and GL context.
        surfaceView.onResume();
    }

    public void onPause() {
        surfaceView.onPause();
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    public View getRootView() {
        return rootView;
    }

    public GLRenderer getGlRenderer() {
        return glRenderer;
    }

    public void startLoadingAnimation() {
        setLoadingVisibility(View.VISIBLE);
    }

    public void stopLoadingAnimation() {
        setLoadingVisibility(View.GONE);
    }

    private void setLoadingVisibility(final int visibility) {
        // Posted to the UI thread so loading can be started or stopped from any thread.
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(visibility);
            }
        });
    }

    /**
     * True hides the picture area behind a view that takes every touch.
     */
    public void setTouchBlockingViewDisable(boolean disable) {
        touchBlockingView.setVisibility(disable ? View.VISIBLE : View.GONE);
    }

    /**
     * The confirm view's size, or null before layout (then images load at full size).
     */
    public Rect getConfirmViewRect() {
        // Width and height are 0 before the first layout, which makes the rect empty.
        Rect rect = new Rect(0, 0, confirmImageView.getWidth(), confirmImageView.getHeight());
        return rect.isEmpty() ? null : rect;
    }

    /**
     * With the filter off the bitmap passes straight on (GL only keeps it for later filter
     * changes); otherwise GL filters it and calls back on its thread.
     */
    public void applyFilter(Bitmap bitmap, GLRenderer.OnAppliedFilter onAppliedFilter) {
        // A null bitmap only shows the load error; the callback is not called.
        if (bitmap == null) {
            CustomSnackBarHelper.showError(owner, R.string.alert_photo_load_error);
            return;
        }
        // Filter id 0 takes the unfiltered path, and the callback runs at once on the calling
        // thread.
        if (model.getTakenData(model.handlingIndex).filterId == 0) {
            glRenderer.asyncLoadBitmap(bitmap);
            onAppliedFilter.onAppliedFilter(bitmap);
        } else {
            glRenderer.applyFilter(bitmap, onAppliedFilter);
        }
    }

    public void getFilteredBitmap(GLRenderer.OnAppliedFilter onAppliedFilter) {
        glRenderer.getFilteredBitmap(onAppliedFilter);
    }

    /**
     * Shows another version of the same image, keeping the user's framing.
     */
    public void updateConfirmScreenImage(Bitmap bitmap) throws Exception {
        // Copied before the swap, since getImageMatrix hands back the view's own matrix; the saved
        // framing then cannot change with the new bitmap.
        Matrix framing = new Matrix(confirmImageView.getImageMatrix());
        confirmImageView.setImageBitmap(bitmap);
        confirmImageView.setImageMatrix(framing);
    }

    /**
     * The framed view image becomes the confirm bitmap of the handled shot, and its face is
     * measured again.
     */
    public void applyConfirmImageViewChanges(boolean byMatrix) throws Exception {
        // A null screen bitmap leaves the model and controller untouched.
        Bitmap screenBitmap = confirmImageView.getScreenSizeBitmap();
        if (screenBitmap != null) {
            model.setConfirmBitmap(screenBitmap, model.handlingIndex);
            // byMatrix tells the controller whether the user's framing caused the change.
            controller.onConfirmImageChanged(byMatrix);
        }
    }

    private void applyChangesSafely(boolean byMatrix) {
        // Exceptions are logged and dropped, since both callers are a view callback and a posted
        // Runnable.
        try {
            applyConfirmImageViewChanges(byMatrix);
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    public void setCameraFaceDetectionState(boolean success) {
        faceMaskView.setFaceDetectSuccess(success);
    }

    public void fittingFace(float scale, int dx, int dy, boolean withAnimation) {
        // The handled shot's bitmap is put in place first, so the fit scales and moves that image.
        showConfirmImage();
        confirmImageView.fitFace(scale, dx, dy, withAnimation);
    }

    private void showConfirmImage() {
        // Brightness is reset to 0 on every newly shown image, and the GL preview is covered so
        // only the still image shows.
        confirmImageView.setImageBitmap(model.getTakenBitmap(model.handlingIndex));
        confirmImageView.setBrightness(0);
        confirmImageView.setVisibility(View.VISIBLE);
        surfaceHideView.setVisibility(View.VISIBLE);
    }
}
