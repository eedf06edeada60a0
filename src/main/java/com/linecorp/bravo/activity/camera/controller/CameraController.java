/*
 * Drives the camera screen: it opens and releases the hardware camera on serial background tasks,
 * runs focus and capture, and turns either a camera shot or a gallery image into the confirm image
 * with face detection and fitting. Call setTakeLayer and init before anything that touches the
 * camera, because the hardware, focus and gallery controllers are created only in init and most
 * methods use them without null checks. Results flow back through onCompleteTakePicture, which
 * stores the bitmap in the shared CameraModel, counts the take and then either saves (camera) or
 * shows the confirm screen (gallery). loadingCount pairs each openCamera with one success or
 * failure so the loading animation stops only when every pending open has finished.
 */
package com.linecorp.bravo.activity.camera.controller;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.SurfaceHolder;

import com.linecorp.bravo.BravoConst;
import com.linecorp.bravo.activity.camera.controller.camerasub.CameraFocusController;
import com.linecorp.bravo.activity.camera.controller.camerasub.CameraIdGetter;
import com.linecorp.bravo.activity.camera.controller.camerasub.CameraTakePictureCallback;
import com.linecorp.bravo.activity.camera.controller.camerasub.CameraTakePreviewCallback;
import com.linecorp.bravo.activity.camera.controller.camerasub.HardwareCameraController;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.FaceBitmap;
import com.linecorp.bravo.activity.camera.model.FaceInfo;
import com.linecorp.bravo.activity.camera.model.HardwareCameraParameters;
import com.linecorp.bravo.activity.camera.strategy.DeviceDependentStrategy;
import com.linecorp.bravo.activity.camera.strategy.DeviceDependentStrategyFactory;
import com.linecorp.bravo.activity.camera.view.CameraGalleryFragment;
import com.linecorp.bravo.activity.camera.view.CameraTakeUILayer;
import com.linecorp.bravo.activity.camera.view.GLRenderer;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.MemoryStrategy;
import com.linecorp.bravo.core.controller.FilterAdapter;
import com.linecorp.bravo.core.type.ImageSizeType;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.infra.exception.CancelledException;
import com.linecorp.bravo.infra.exception.OutOfMemoryException;
import com.linecorp.bravo.infra.jobs.CameraDataSaveJob;
import com.linecorp.bravo.storage.preference.CameraPreference;
import com.linecorp.bravo.storage.preference.DebugModePreference;
import com.linecorp.bravo.utils.CustomSnackBarHelper;
import com.linecorp.bravo.utils.CustomToastHelper;
import com.linecorp.bravo.utils.graphic.BitmapUtils;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.concurrent.HandySerialAsyncTaskEx;

import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

public class CameraController {
	/**
	 * Delay in milliseconds between start-preview retries, passed to handler.postDelayed.
	 */
	private final static int PREVIEW_RETRY_INTERVAL = 100;
	/**
	 * With a 100 ms interval, up to 20 retries gives roughly two seconds of retrying before the
	 * preview failure is treated as fatal.
	 */
	private final static int MAX_PREVIEW_RETRY = 20;

	protected static final LogObject LOG = LogTag.LOG_CAMERA;
	private static String HTTP = "http";
	private static String HTTPS = "https";

	private final Activity owner;
	private final CameraModel model;
	/**
	 * Chosen once per controller; decides device-specific behaviour such as which thread releases
	 * the camera and how a reserved picture is taken.
	 */
	private final DeviceDependentStrategy deviceDependentStrategy = DeviceDependentStrategyFactory.getStrategy();

	private HardwareCameraController hardwareController;
	private CameraFocusController focusController;
	FaceDetectManager faceDetectManager = new FaceDetectManager();

	/* 필터를 적용하는 어댑터 */
	protected FilterAdapter filterAdapter;

	OnCameraOpenSucceed cameraOpenSucceedCallback = null;
	boolean isCameraOpened = false;

	/**
	 * Non-null while an open is in flight; openCamera refuses to start a second open until
	 * OpenCommand.onResult or cancelOpening sets it back to null.
	 */
	private volatile HandySerialAsyncTaskEx openingTask = null;

	public interface OnCameraOpenSucceed {
		public void onCameraOpenSucceed(HardwareCameraParameters cameraParams);
	}

	private CameraEventController eventController;
	private GalleryController galleryController;
	CameraTakeUILayer takeLayer;

	/**
	 * Counts opens still in flight; openCamera increments it and each success or fatal error
	 * decrements it, and the animation stops only when it returns to 0.
	 */
	private AtomicInteger loadingCount = new AtomicInteger(0);

	/**
	 * Checked when autofocus completes; if set then, the picture is taken through the device
	 * strategy, and takePictureWithException clears it.
	 */
	private boolean reserveTakePicture;
	private int startPreviewTryCnt = 0;
	private volatile HandySerialAsyncTaskEx startPreviewTask = null;
	private final static String KEY_COLOR_FILTER_CHANGED = "keyColorFilterChanged";
	private final static String KEY_SKIP_FILTER = "skipFilter";
	private final static String KEY_INDEX = "index";

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The filter adapter is created lazily here and in saveCameraData, so whichever runs
			// first builds it and the other reuses it.
			case BravoConst.MSG_CAMERA_CONTROLLER_MAKE_THUMB_STICKER:
				if (filterAdapter == null) {
					/* 필터를 적용하는 어댑터 */
					filterAdapter = new FilterAdapter(owner);
				}

				Bundle bundle = msg.getData();
				boolean colorFilterChanged = bundle.getBoolean(KEY_COLOR_FILTER_CHANGED);
				boolean skipFilter = bundle.getBoolean(KEY_SKIP_FILTER);
				int index = bundle.getInt(KEY_INDEX);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Only the event controller is built here; the camera sub-controllers need the take layer and
	 * are created later in init.
	 */
	public CameraController(Activity owner, CameraModel model) {
		this.owner = owner;
		this.model = model;
		this.eventController = new CameraEventController(owner, this, model);
	}

	public void setSurfaceReady(boolean surfaceReadyFlag) {
		hardwareController.setSurfaceReady(surfaceReadyFlag);
	}

	public void setTakeLayer(CameraTakeUILayer layer) {
		this.takeLayer = layer;
	}

	/**
	 * The second argument is not read in this method.
	 */
	public void openCamera(int cameraId, boolean bySwitchCamera) {
		if (openingTask != null) {
			LOG.error("CameraController.openCamera : openingTask is not null ");
			return;
		}

		// An invalid id means "no choice made", so the last used camera from preferences is taken,
		// falling back to the front camera id when none is stored.
		if (cameraId == CameraIdGetter.INVALID_CAMERA_ID) {
			cameraId = CameraPreference.instance().getLastCameraId(CameraIdGetter.getFrontCameraId());
		}
		// Counted before the task starts so that the decrement in either the success or the
		// fatal-error path always has a matching increment.
		loadingCount.incrementAndGet();
		takeLayer.startLoadingAnimation();

		openingTask = new HandySerialAsyncTaskEx(new OpenCommand(takeLayer.getSurfaceHolder(), cameraId));
		openingTask.executeSingleThreaded();

		// Stored at once rather than after the open succeeds, so the preference holds this id even
		// if the open later fails.
		CameraPreference.instance().setLastCameraId(cameraId);
	}

	public void startPreview() {
		// Read before the task is queued so the preview restarts with the brightness in effect at
		// call time, not whatever it is when the task runs.
		final float brightness = model.brightness ;
		new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				hardwareController.startPreview();
				setBrightness(brightness) ;
				return false;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
			}
		}).executeSingleThreaded();
	}

    public Camera.Parameters getParameters() {
        return hardwareController.getParameters();
    }

	/**
	 * Pending open and preview tasks are cancelled first so they cannot touch the camera after
	 * release, and clearing openingTask lets a later openCamera proceed.
	 */
	public void releaseCamera() {
		LOG.info("=== releaseCamera reserved");

		cancelIfTaskRunning();
		focusController.clear();
		isCameraOpened = false;

		// Some devices must release the camera on the UI thread; otherwise release runs on a
		// serial background task, and isFocused is reset only after it completes.
		if (deviceDependentStrategy.needToReleaseCameraInUIThread()) {
			hardwareController.release();
			model.isFocused = false;
		} else {
			HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
				@Override
				public boolean executeExceptionSafely() throws Exception {
					hardwareController.release();
					return true;
				}

				@Override
				public void onResult(boolean result, Exception exception) {
					model.isFocused = false;
				}
			});
			task.executeSingleThreaded();
		}
	}

	/**
	 * Any failure while starting the capture shows the camera error and resets the preview
	 * callback, focus readiness and loading animation instead of propagating.
	 */
	public void takePictureOnly() {
		try {
			LOG.info("=== takePicture ===");
			takePictureWithException();
		} catch (Exception e) {
			LOG.error(e);
			CustomSnackBarHelper.showError(owner, R.string.cannot_connect_camera);
			LOG.error("cannot_connect_camera : takePictureOnly");
			resetViewAndModel();
		}
		// no throw exception
	}

	/**
	 * returns to the take screen and reopens the camera
	 */
	public void resetToTakeScreen() {
		model.setConfirmScreen(false);
		openCamera(model.getCurrentCameraId(), false);

		getEventController().notifyTakeModeChanged();
	}

	/**
	 * A listener registered after the camera has already opened is called right away with the
	 * current parameters, so late registration does not miss the event.
	 */
	public void setCameraOpenSucceedCallback(OnCameraOpenSucceed callback) {
		this.cameraOpenSucceedCallback = callback;

		if (isCameraOpened) {
			callback.onCameraOpenSucceed(hardwareController.getCameraParameters());
		}
	}

	public void setPreviewTexture(final SurfaceTexture cameraTexture) {
		new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() throws Exception {
				hardwareController.setPreviewTexture(cameraTexture);
				return false;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
			}
		}).executeSingleThreaded();
	}

	/* getting-setting methods */
	public CameraEventController getEventController() {
		return eventController;
	}

	public GalleryController getGalleryController() {
		return this.galleryController;
	}

	public void resetViewAndModel() {
		hardwareController.clearPreviewCallback();
		hardwareController.setReadyToFocus(true);
		takeLayer.stopLoadingAnimation();
	}

	public void onPause() {
	}

	public void runAutoFocus(boolean manualFocus, Point point) {
		LOG.info("=== runAutoFocus BEGIN ===");

		if (!hardwareController.isReadyToFocus()) {
			LOG.debug("runAutoFocus not ready");
			return;
		}

		if (!model.canAutoFocus()) {
			return;
		}

		focusController.autoFocus(manualFocus, point);

		try {
			hardwareController.autoFocus(new OnAutoFocusListener(), focusController.getFocusRect());
			LOG.info("=== runAutoFocus END ===");
		} catch (Exception e) {
			hardwareController.setReadyToFocus(true);
			focusController.clear();
			LOG.error(e);
			CustomSnackBarHelper.showError(owner, R.string.cannot_connect_camera);
			LOG.error("cannot_connect_camera : runAutoFocus");
		}
	}

	/**
	 * Toggles between camera ids 0 and 1: current 0 opens 1, and any other current id (1, or e.g.
	 * 2) opens 0.
	 */
	public void switchCamera() {
		if (!hardwareController.canSwitchCamera()) {
			LOG.error("CameraController.switchCamera : canSwitchCamera is false ");
			return;
		}

		focusController.clear();

		int toCameraId = model.getCurrentCameraId() == 0 ? 1 : 0 ;
		openCamera(toCameraId, true);
	}

	public void clearCameraPreviewCallback() {
		hardwareController.clearPreviewCallback();
	}

	/**
	 * Index, default face rect and thumbnail size and margin are captured before the task starts,
	 * so a change of handlingIndex meanwhile does not redirect the work; the byMatrix argument is
	 * not read.
	 */
	public void onConfirmImageChanged(boolean byMatrix) throws Exception, Error {
		final int index = model.handlingIndex;
		final RectF defaultFaceRect = model.getDefaultFaceRect();
		final int faceSize = MemoryStrategy.getFaceThumbSize();
		final Rect faceMargin = MemoryStrategy.getFaceThumbMargin();

		final CameraModel.TakenData takenData = model.getTakenData(index);
		new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() throws Exception, Error {
				faceDetectManager.scaledFaces[0] = null;
				takenData.faceInfoInConfirmBitmap = faceDetectManager.getDetectedFaceInfo(defaultFaceRect);
				takenData.faceThumbBitmap = faceDetectManager.getScaledDetectedFaceBitmap(faceSize, defaultFaceRect, model.getConfirmBitmap(index), false, faceMargin);
				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {

			}
		}).execute();

	}

	/**
	 * First tries the requested size without a larger detection image; only if that returns false
	 * does it retry at thumbnail size with the larger image. E.g. an ORG request failing falls
	 * back to THUMB.
	 */
	public boolean detectFaceInfo(ImageSizeType imageSizeType, int index, boolean useFaceMask) {
		return detectFaceInfo(imageSizeType, index, useFaceMask, false) || detectFaceInfo(ImageSizeType.THUMB, index, useFaceMask, true) ;
	}

	/**
	 * Never throws: exceptions and errors are logged, out-of-memory cases additionally show a
	 * toast, and the result is then false.
	 */
	public boolean detectFaceInfo(ImageSizeType imageSizeType, final int index, boolean useFaceMask, boolean useMoreLargeSizeImage) {
		try {
			final Bitmap confirmBitmap = model.getConfirmBitmap(index);
			return detectFaceInfo(imageSizeType, confirmBitmap, index, useFaceMask, useMoreLargeSizeImage) ;

		} catch (Exception e) {
			if (e instanceof OutOfMemoryException) {
				CustomToastHelper.showErrorMessage(R.string.exception_out_of_memory, e);
			}
			LOG.error(e);
		} catch (Error err) {
			if (err instanceof java.lang.OutOfMemoryError) {
				CustomToastHelper.showErrorMessage(R.string.exception_out_of_memory, err);
			}
			LOG.error(err);

		}
		return false;
	}

	public boolean detectFaceInfo(ImageSizeType imageSizeType, Bitmap picture, int index, boolean useFaceMask,
			boolean useMoreLargeSizeImage) throws Exception, Error {

		if (picture == null) {
			LOG.warn("CameraController: detectFaceInfo() : picture bitmap is null");
			return false;
		}

		// The default face rect is derived from the picture's own size, so it is in the same
		// coordinates as the bitmap being detected.
		final RectF defaultFaceRect = HeadShotHelper.calcDefaultFaceRectInMaskView(new RectF(0, 0, picture.getWidth(),
				picture.getHeight()));

		CameraModel.TakenData takenData = model.getTakenData(index);
		boolean faceDetectionResult = faceDetectManager.detectFace(picture, useMoreLargeSizeImage);

		// Without the face mask the detector's result is ignored for face info and the default
		// rect is used as is.
		takenData.faceInfoInConfirmBitmap = (useFaceMask) ? faceDetectManager.getDetectedFaceInfo(defaultFaceRect)
				: new FaceInfo(defaultFaceRect);

		FaceBitmap bitmap = null ;
		// The thumbnail and full-size paths differ only in size, margin and which TakenData field
		// receives the cropped face.
		if (imageSizeType.isThumb()) {
			bitmap = faceDetectManager.getScaledDetectedFaceBitmap(MemoryStrategy.getFaceThumbSize(), defaultFaceRect,
					useFaceMask, MemoryStrategy.getFaceThumbMargin());
			takenData.faceThumbBitmap = bitmap ;
		} else {
			bitmap = faceDetectManager.getScaledDetectedFaceBitmap(MemoryStrategy.getFaceSize(), defaultFaceRect,
					useFaceMask, MemoryStrategy.getFaceMargin());
			takenData.faceBitmap = bitmap ;
		}

		if (!faceDetectionResult && DebugModePreference.instance().isShowFaceSkinRect()) {
			CustomToastHelper.showNotifyToast(R.string.face_detection_failed_debug);
		}

		// True only when the mask was requested and detection succeeded; with useFaceMask false
		// the result is always false, which makes the two-pass overload run its second pass.
		return (useFaceMask && faceDetectionResult);
	}

	public void makeThumbSticker() {
		makeThumbSticker(false, false, model.handlingIndex, 0);
	}

	/*
	 *  schedules the thumb sticker message, replacing any pending one
	 */
	public void makeThumbSticker(final boolean colorFilterChanged, boolean skipFilter, final int index, int delay) {
		// Nothing to build before any picture is taken.
		if (model.takenCount == 0) {
			return;
		}

		// Removing the pending message first means rapid calls within the delay collapse into one,
		// and only the latest arguments are delivered.
		handler.removeMessages(BravoConst.MSG_CAMERA_CONTROLLER_MAKE_THUMB_STICKER);

		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_COLOR_FILTER_CHANGED, colorFilterChanged);
		bundle.putBoolean(KEY_SKIP_FILTER, skipFilter);
		bundle.putInt(KEY_INDEX, index);

		Message msg = handler.obtainMessage(BravoConst.MSG_CAMERA_CONTROLLER_MAKE_THUMB_STICKER);
		msg.setData(bundle);

		handler.sendMessageDelayed(msg, delay);
	}

	/*
	 * saving job starts.
	 * Run at finishTakePicture
	 */
	public void saveCameraData() {
		// Lazily builds the same adapter as the handler, so saving works even if no thumb sticker
		// message has run yet.
		if (filterAdapter == null) {
			/* 필터를 적용하는 어댑터 */
			filterAdapter = new FilterAdapter(owner);
		}
		// Listeners are told the take finished before the save job starts, not when it completes.
		eventController.notifyTakenFinished();
		CameraDataSaveJob.run(owner, model, filterAdapter, takeLayer.getGlRenderer());
	}

	/*
	 * creates the camera sub controllers and registers the model listener.
	 */
	public void init() {
		// Needs takeLayer already set, since the focus controller is built from its root view.
		hardwareController = new HardwareCameraController(owner, model);
		focusController = new CameraFocusController(owner, model, takeLayer.getRootView());

		// Registered here rather than in the constructor because the listener's callbacks use the
		// hardware controller and take layer.
		eventController.registerModelChangedListener(listener);

		galleryController = new GalleryController(owner);
	}

	public void release() {
		eventController.release();
	}

	private final CameraModelChangedListener listener = new CameraModelChangedListener() {

		@Override
		public void notifyBrightnessChanged() {
			setBrightness(model.brightness) ;
		}
		
		@Override
		public void notifyFilterChanged() {
			// Index captured once so the asynchronous filter callback writes back to the image
			// that was current when the filter changed.
			final int index = model.handlingIndex;
			if(index >= 0) {
				CameraModel.TakenData takenData = model.getTakenData(index) ;

				// Only gallery images (fromCamera false) that are already taken are re-rendered
				// here; camera shots are not re-filtered by this listener.
				if (takenData != null && model.isTaken(index) && !takenData.fromCamera) {
					// The filtered result replaces the taken bitmap and refreshes the confirm
					// view; a failure while updating the view is only logged.
					takeLayer.getFilteredBitmap(new GLRenderer.OnAppliedFilter() {
						
						@Override
						public void onAppliedFilter(Bitmap bitmap) {
							model.setTakenBitmap(bitmap, index);
		
							try {
								takeLayer.updateConfirmScreenImage(bitmap);
								takeLayer.applyConfirmImageViewChanges(false) ;
							} catch (Exception e) {
								LOG.error(e);
							}
						}
					});

				}
			}
		}
		
		
	} ;
	/*
	 * 아래는 Private member method
	 */


	private void cancelIfTaskRunning() {
		cancelOpening();
		cancelStartPreview();
	}

	private void cancelOpening() {
		if (openingTask != null) {
			openingTask.cancel(true);
			openingTask = null;
		}
	}

	private void cancelStartPreview() {
		if (startPreviewTask != null) {
			startPreviewTask.cancel(true);
			startPreviewTask = null;
		}
		// Also drops any pending retry so a cancelled preview does not restart itself through the
		// handler.
		handler.removeCallbacks(startPreviewRunnable);
	}

	private boolean takePictureWithException() {
		// Does nothing and returns false while the model says the preview is not ready.
		if (!model.isReadyToPreview()) {
			LOG.info("===takePictureWithException : isReadyToPreview is false. === ");
			return false;
		}
		reserveTakePicture = false ;
		model.isFocused = false;

		int orientation = 0;

		LOG.info("=== takePictureWithException : " + orientation + "");

		// Silent capture is the default; only debug builds may switch to the shutter path through
		// the debug preference.
		boolean silentMode = true;
		if (AppConfig.isDebug()) {
			silentMode = DebugModePreference.instance().isSilentMode();
		}

		// The silent path captures from a preview frame, so focus UI is cleared immediately; the
		// shutter path clears it and starts the loading animation in the shutter callback instead.
		if (silentMode) {
			focusController.clear();

			Camera.PreviewCallback previewCB = new CameraTakePreviewCallback(owner, model, takeLayer, this, orientation);
			hardwareController.takePictureSilently(previewCB);
		} else {
			Camera.PictureCallback pictureCB = new CameraTakePictureCallback(owner, model, takeLayer, this, orientation);
			Camera.ShutterCallback shutterCB = new Camera.ShutterCallback() {

				@Override
				public void onShutter() {
					runOnShutter();
				}
			};

			hardwareController.takePicture(shutterCB, null, null, pictureCB);
		}

		return true;
	}

	private void runOnShutter() {
		focusController.clear();
		takeLayer.startLoadingAnimation();
	}

	/**
	 * Opens the camera off the UI thread and reports the outcome through onResult, which also
	 * releases the openingTask guard in both outcomes.
	 */
	private final class OpenCommand implements HandyAsyncCommandEx {
		private final SurfaceHolder holder;
		private final int cameraId;

		private OpenCommand(SurfaceHolder holder, int cameraId) {
			this.holder = holder;
			this.cameraId = cameraId;
		}

		@Override
		public boolean executeExceptionSafely() throws Exception {
			// AutoFocusMoveCallback exists from Jelly Bean on; there continuous focus movement
			// keeps model.isFocused up to date, and older versions pass no callback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				hardwareController.open(holder, cameraId, new Camera.AutoFocusMoveCallback() {

					@Override
					public void onAutoFocusMoving(boolean moving, Camera camera) {
						model.isFocused = !moving;
						LOG.info("onAutoFocusMoving:" + model.isFocused);
					}
				});
			} else {
				hardwareController.open(holder, cameraId, null);
			}
			return true;
		}

		@Override
		public void onResult(boolean result, Exception exception) {
			// A false result or any exception counts as a fatal open error, which releases the
			// camera and decrements the loading count.
			if (!result || exception != null) {
				onCameraFatalError(exception);
			} else {
				onCameraOpenSuccessed();
			}

			openingTask = null;
		}
	}

	/**
	 * Brightness must lie in -1.0 to 1.0 inclusive; a value such as 1.5 fails the JUnit assertion
	 * and throws before reaching the hardware.
	 */
	public void setBrightness(float brightness) {
		Assert.assertTrue(-1.0f <= brightness && brightness <= 1.0f);
		hardwareController.setBrightness(brightness) ;
	}

	/**
	 * A new instance is created for each runAutoFocus call; the consumed flag makes it handle only
	 * its first callback and ignore any later one.
	 */
	private final class OnAutoFocusListener implements Camera.AutoFocusCallback {
		private boolean consumed = false;

		@Override
		public void onAutoFocus(boolean success, Camera camera) {

			if (consumed) {
				LOG.warn("== onAutoFocus is already consumed");
				return;
			}
			consumed = true;

			if (AppConfig.isDebug()) {
				LOG.debug(String
						.format("=== runAutoFocus.onAutoFocus at thread(= %s), success (%s), isFocused (= %s)", Thread
								.currentThread().getName(), success, model.isFocused));
			}

			// The focus indicator is updated only if autofocus is still allowed, but readiness and
			// isFocused are restored in every case so focusing can run again.
			if (model.canAutoFocus()) {
				focusController.onAutoFocus(success);
			}

			hardwareController.setReadyToFocus(true);
			model.isFocused = true;

			if (reserveTakePicture) {
				deviceDependentStrategy.takePicture(CameraController.this);
			}
		}
	}

	/**
	 * Decrements the loading count on the calling thread, then releases the camera and reports on
	 * the UI thread; a cancellation is released silently without the error snackbar.
	 */
	public void onCameraFatalError(final Exception e) {
		if (loadingCount.decrementAndGet() == 0) {
			takeLayer.stopLoadingAnimation();
		}

		owner.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (AppConfig.isDebug()) {
					LOG.error(e);
				}

				releaseCamera();
				if (!(e instanceof CancelledException)) {
					CustomSnackBarHelper.showError(owner, R.string.cannot_connect_camera);
				}

				LOG.error("cannot_connect_camera : onCameraFatalError");
			}
		});
	}

	public void onException(final int resId, final Exception e) {
		owner.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (AppConfig.isDebug()) {
					LOG.error(e);
				}

				CustomSnackBarHelper.showError(owner, resId);
			}
		});
	}

	/**
	 * Called for both camera shots and loaded gallery images; the selected hair and face shapes
	 * are stored with the picture before the bitmap itself.
	 */
	public void onCompleteTakePicture(final Bitmap picture, final float isoValue) {
		LOG.verbose(String.format("%s.onCompleteTakePicture(): picture=%s, iso=%f, index=%d", CameraController.class
				.getSimpleName(), picture, isoValue, model.handlingIndex));
		model.getTakenData(model.handlingIndex).hairItem = model.getHeadShotShapeModel().getSelectedHairShapeItem();
		model.getTakenData(model.handlingIndex).faceItem = model.getHeadShotShapeModel().getSelectedFaceShapeItem();

		model.setTakenBitmap(picture, model.handlingIndex);
		model.setIsoValue(isoValue, model.handlingIndex);

		model.setConfirmBitmap(picture, model.handlingIndex);

		final CameraModel.TakenData takenData = model.getTakenData(model.handlingIndex);
		// A camera shot is counted and saved immediately; a gallery image goes to the confirm
		// screen instead.
		if (takenData.fromCamera) {
			model.incTakeCount();
			finishTakePicture();

		} else {
			/**
			 * 새로 가져온 이미지가  confirm 이미지가 된다.
			 */

			if (!model.isConfirmScreen()) {
				model.incTakeCount();
			}

			boolean isDetected = detectFaceInfo(ImageSizeType.THUMB, model.handlingIndex, true);

			// A detected face scales and centres the image to it; otherwise the face info and
			// thumbnail are recomputed from the default face rect.
			if (isDetected) {
				fitToFace(model.handlingIndex, takenData, picture, true);
			} else {
				try {
					onConfirmImageChanged(false);
				} catch (Exception e) {
					if (AppConfig.isDebug()) {
						CustomToastHelper.showNotifyToast(R.string.catched_exception_debug);
						e.printStackTrace();
					}
				}
			}

			model.setConfirmScreen(true) ;
			model.setBrightnessSeekBarState(CameraModel.BRIGHT_SEEKBAR_STATE.SHOW);
			eventController.notifyGalleryImageLoaded();

			showGallery(false);
		}
	}

	public void finishTakePicture() {

		// Detection runs on index 0 at full size without the face mask, so the result is the
		// default rect and the return value is ignored.
		detectFaceInfo(ImageSizeType.ORG, 0, false);

		saveCameraData();
	}

	/**
	 * Showing always builds a new fragment and keeps it in galleryFragment; hiding removes that
	 * stored fragment. State loss is allowed so either works after onSaveInstanceState.
	 */
	public void showGallery(boolean show) {
		if (show) {
			galleryFragment = new CameraGalleryFragment();

			FragmentManager fragmentManager = owner.getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.gallery_fragment_container, galleryFragment, "galleryFragment");

			ft.commitAllowingStateLoss();

		} else {
			owner.getFragmentManager().beginTransaction().remove(galleryFragment).commitAllowingStateLoss();
		}
	}

	/**
	 * The callback fires before the loading count is decremented; the decrement runs in the
	 * onResult of an empty task queued the same way as the open and preview tasks.
	 */
	private void onCameraOpenSuccessed() {
		isCameraOpened = true;
		if (cameraOpenSucceedCallback != null) {
			cameraOpenSucceedCallback.onCameraOpenSucceed(hardwareController.getCameraParameters());
		}

		new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() throws Exception {
				return false;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				if (loadingCount.decrementAndGet() == 0) {
					takeLayer.stopLoadingAnimation();
				}
			}
		}).executeSingleThreaded();

	}

	/**
	 * Starts the preview on a serial task and, on failure, posts itself again after the retry
	 * interval; with a limit of 20 the 21st failure becomes a fatal error.
	 */
	private Runnable startPreviewRunnable = new Runnable() {
		@Override
		public void run() {
			startPreviewTask = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
				@Override
				public boolean executeExceptionSafely() throws Exception {
					hardwareController.startPreview();
					return true;

				}

				@Override
				public void onResult(boolean result, Exception exception) {
					if (!result) {
						startPreviewTryCnt++;
						LOG.info("== retry startPreviewTask " + startPreviewTryCnt);
						if (startPreviewTryCnt > MAX_PREVIEW_RETRY) {
							onCameraFatalError(exception);
						} else {
							handler.postDelayed(startPreviewRunnable, PREVIEW_RETRY_INTERVAL);
						}
					}
				}
			});
			startPreviewTask.executeSingleThreaded();
		}
	};

	/**
	 * Resolves the picked content URI to a file path through the MediaStore DATA column; any query
	 * failure leaves the path null.
	 */
	public void onActivityGallery(Intent data) {
		String[] proj = { MediaStore.Images.Media.DATA };

		String path = null;
		Cursor cursor = null;

		Uri uri = data.getData();
		try {
			cursor = owner.getContentResolver().query(uri, proj, null, null, null);

			if (cursor == null || cursor.getCount() == 0) {
				return;
			}

			int column_index = cursor.getColumnIndexOrThrow(proj[0]);
			cursor.moveToNext();
			path = cursor.getString(column_index);
		} catch (Exception e) {
			LOG.error(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}

		// With no usable path the error is shown and the camera is reopened on the last used
		// camera, since INVALID_CAMERA_ID resolves through preferences.
		if (path == null || path.isEmpty()) {
			CustomSnackBarHelper.showError(owner, R.string.alert_photo_load_error);
			openCamera(CameraIdGetter.INVALID_CAMERA_ID, false);
			return;

		} else {
			model.getTakenData(model.handlingIndex).fromGalleryHistory = false;
			loadSelectedGalleryItem(path, false);

		}
	}

	private CameraGalleryFragment galleryFragment;

	public void loadSelectedGalleryItem(final String filePath, final boolean fromGalleryHistory) {
		LOG.verbose(String.format("%s.loadSelectedGalleryItem(): path=%s, fromGalleryHistory=%s",
				CameraController.class.getSimpleName(), filePath, fromGalleryHistory));

		// Remote URLs are refused before any loading; "https" also begins with "http", so the
		// first test already covers both.
		if (filePath.startsWith(HTTP) ||  filePath.startsWith(HTTPS)) {
			CustomToastHelper.showNotifyToast(R.string.alert_not_support_web_url);
			onGalleryItemLoadFailed();
			return;
		}

		new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

			Bitmap confirmBitmap;
			int isoValue = 0;
			int orientation = 0;

			@Override
			public boolean executeExceptionSafely() throws Exception, Error {
				ExifInterface exif;
				try {
					exif = new ExifInterface(filePath);
					// ISO falls back to 200 when the tag is absent and also when EXIF cannot be
					// read at all.
					isoValue = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 200);

					int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
					// Only the three pure rotation values are mapped; any other orientation,
					// including mirrored ones, is treated as 0 degrees.
					switch (exifOrientation) {
					case ExifInterface.ORIENTATION_ROTATE_180:
						orientation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						orientation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						orientation = 270;
						break;
					default:
						orientation = 0;
					}

				} catch (Exception e1) {
					orientation = 0;
					isoValue = 200;
					LOG.error(e1);
				}

				// The bitmap is decoded already rotated and sized for the confirm view's
				// rectangle.
				final Rect confirmViewRect = takeLayer.getConfirmViewRect();
				confirmBitmap = BitmapUtils.loadBitmapForConfirmView(filePath, orientation, confirmViewRect);

				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				// Always called. A bitmap that failed to load shows an error and leaves the gallery open.
				if (confirmBitmap == null) {
					CustomSnackBarHelper.showError(owner, R.string.alert_photo_load_error);
					onGalleryItemLoadFailed();
					return;
				}
				onLoadedGalleryItemBitmap(confirmBitmap, isoValue, filePath, fromGalleryHistory);
			}
		}).execute();
	}

	/**
	 * Lets the gallery fragment, if one is shown, undo its loading state after a refused or failed
	 * item.
	 */
	private void onGalleryItemLoadFailed() {
		if (galleryFragment != null) {
			galleryFragment.onItemLoadFailed();
		}
	}

	private void onLoadedGalleryItemBitmap(Bitmap bitmap, final int isoValue, final String filePath,
			final boolean fromGalleryHistory) {
		LOG.verbose(String.format("%s.onLoadedGalleryItemBitmap(): picture=%s, iso=%d, path=%s, fromHistory=%s",
				CameraController.class.getSimpleName(), bitmap, isoValue, filePath, fromGalleryHistory));

		// The current slot is marked as a non-camera image before filtering so
		// onCompleteTakePicture takes the gallery path.
		CameraModel.TakenData takenData = model.getTakenData(model.handlingIndex);
		takenData.fromCamera = false;
		takenData.fromGalleryHistory = fromGalleryHistory;
		takeLayer.setCameraFaceDetectionState(true);
		model.setTakenFileName(filePath, model.handlingIndex);
		// The filter is reset to index 0 before the new image is filtered.
		eventController.onFilterSelected(0, false);

		takeLayer.applyFilter(bitmap, new GLRenderer.OnAppliedFilter() {

			@Override
			public void onAppliedFilter(final Bitmap bitmap) {
				LOG.verbose(String.format("%s.onLoadedGalleryItemBitmap().onAppliedFilter(): bitmap=%s",
						CameraController.class.getSimpleName(), bitmap));

				// Posted to the main looper so onCompleteTakePicture, which changes the UI and
				// fragments, runs on the main thread whatever thread delivers the filter callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						onCompleteTakePicture(bitmap, isoValue);
					}
				});
			}
		});

	}

	/**
	 * overridePendingTransition is called right after finish so the exit animation applies to this
	 * close.
	 */
	public void finishActivity() {
		owner.finish();
		owner.overridePendingTransition(R.anim.hold, R.anim.exit_to_bottom);
	}

	/*
	 * scales and moves the confirm image so that the detected face fits the default face rect
	 */
	private void fitToFace(int index, final CameraModel.TakenData takenData, final Bitmap rotatedBitmap,
			final boolean withAnimation) {
		// Face coordinates come from the confirm bitmap, while scale and offsets are applied to
		// the rotated bitmap's size.
		final Bitmap confirmBitmap = model.getConfirmBitmap(index);
		final Rect srcRect = new Rect(0, 0, confirmBitmap.getWidth(), confirmBitmap.getHeight());
		final Rect dstRect = new Rect();
		takenData.faceInfoInConfirmBitmap.faceRect.round(dstRect);

		final RectF defaultFaceRect = model.getDefaultFaceRect();

		final float pictureWidth = srcRect.width();
		final float pictureHeight = srcRect.height();

		// face rect relative to the confirm bitmap size
		final RectF faceRect = new RectF(dstRect.left / pictureWidth, dstRect.top / pictureHeight, dstRect.right
				/ pictureWidth, dstRect.bottom / pictureHeight);
		// The scale makes the face 1.1 times the default face width. E.g. default width 200,
		// bitmap width 1000, relative face width 0.25: 220 / 250 = 0.88.
		final float heightRatio = defaultFaceRect.width() * 1.1f / (rotatedBitmap.getWidth() * faceRect.width());

		// Offsets place the face centre on the default rect centre. E.g. centre x 300, face left
		// 0.3 and width 0.25 give centre 0.425; 300 - 1000 * 0.88 * 0.425 = 300 - 374 = -74.
		final int topX = (int) (defaultFaceRect.centerX() - rotatedBitmap.getWidth() * heightRatio
				* (faceRect.left + faceRect.width() / 2f));
		final int topY = (int) (defaultFaceRect.centerY() - rotatedBitmap.getHeight() * heightRatio
				* (faceRect.top + faceRect.height() / 2f));

		takeLayer.fittingFace(heightRatio, topX, topY, withAnimation);
	}
}
