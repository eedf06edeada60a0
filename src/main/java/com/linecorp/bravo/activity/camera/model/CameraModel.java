/*
 * Holds the camera screen's mutable state: device and focus flags, the page and sticker context,
 * and a list of TakenData records, one for each face slot. init() resets most fields and creates
 * exactly two slots, and clear() empties each slot's cached images before calling init() again.
 * Per-slot methods index takenDataList by objId. The head-shot shape model is created once and
 * survives clear(). The camera status is static and volatile, so it is shared by every instance.
 */
package com.linecorp.bravo.activity.camera.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.bravo.core.model.StickerModel;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraModel {

	private static final LogObject LOG = new LogObject("CameraModel");
	
	/**
	 * Static, so init() on any instance resets it to NOT_OPENED for all of them; volatile makes a
	 * write on one thread visible to the others.
	 */
	public static volatile CameraStatus cameraStatus;

	public static enum BRIGHT_SEEKBAR_STATE {HIDE, SHOW, SHOW_WITH_ALPHA};

	/**
	 * One captured face: the source and confirm bitmaps, face geometry, capture settings, the
	 * chosen hair and face items, and where the picture came from.
	 */
	public static class TakenData {
		public Bitmap takenBitmap;
		public Bitmap confirmBitmap;
		public Matrix confirmMatrix;
		public FaceInfo faceInfoInConfirmBitmap;
		public float isoValue;

		public int temperature;
		public int brightness;

		public FaceBitmap faceThumbBitmap;
		public FaceBitmap faceBitmap;

		public HeadShotItem hairItem;
		public HeadShotItem faceItem;

		public int filterId;

		public boolean fromCamera;
		public boolean fromGalleryHistory;
		public String takenFileName;

		/**
		 * Only drops references; no bitmap is recycled here. The FaceBitmap holders are kept with
		 * their faceInfo, and just their bitmap field is nulled.
		 */
		public void clearPreviewCachedData() {
			takenBitmap = null;
			confirmBitmap = null;
			faceInfoInConfirmBitmap = null;
			
			if (faceThumbBitmap != null) {
				faceThumbBitmap.bitmap = null;
			}
			if (faceBitmap != null) {
				faceBitmap.bitmap = null;
			}
			isoValue = 0;
			confirmMatrix = null;
			temperature = 0;
			brightness = 0;
			hairItem = null;
			faceItem = null;
			fromCamera = false;
			fromGalleryHistory = false;
			takenFileName = null;
			filterId = 0;
		}
	} 
	
	/**
	 * Stored in currentCameraId by init() until a camera is chosen.
	 */
	public static final int INVALID_CAMERA_ID = -1;

	public CameraTakeUIType takeUIType;
	
	public int handlingIndex;

	public int takenCount;

	private int pageIndex;  
	private int pageId;
	
	private String stickerId;

	private boolean buttonClickable;
	private boolean confirmScreen;

	private volatile int currentCameraId;
	public volatile int numberOfCameras;

	public float brightness;
	public boolean continuousFocus;

	public boolean canAutoFocus;

	public boolean faceDetecting;
	public Object focusMoveCallback;

	private volatile int displayOrientation;

	private boolean facingFront;

	private HardwareCameraParameters hardwareCameraParams;

	private List<TakenData> takenDataList;

	private CameraHeadShotShapeModel headShotShapeModel;

	/**
	 * Starts true and is not touched by init(), so it keeps its value across clear().
	 */
	private boolean headShotShapeOpened = true;

	private Bitmap topStickerPreviewBitmap;
	public volatile boolean isFocused;

	public StickerModel stickerModel;
	
	/**
	 * Like defaultFaceRect, this is not reset by init().
	 */
	private int defaultFilterId;

	private RectF defaultFaceRect = new RectF();
	
	public static enum CameraStatus {
        NOT_OPENED,

        OPENING,
        OPENED_BUT_PREVIEW_NOT_READY,
        OPENED_BUT_PREVIEW_NEED_TO_RESTART,
        PREPARING_PREVIEW,
        PREVIEW_READY,
        STOPING_PREVIEW,

        CLOSING

    };

	private BRIGHT_SEEKBAR_STATE brightnessSeekBarState;

	/**
	 * init() runs while stickerModel is still null, so setStickerModel clears the item data
	 * itself. A null argument leaves stickerModel null: the screens that open the camera give
	 * none, and then one face is taken.
	 */
	public CameraModel(StickerModel stickerModel) { 
		init();
		setStickerModel(stickerModel);
	}

	public void setButtonClickable(boolean buttonClickable) {
		this.buttonClickable = buttonClickable;
	}

	public boolean getButtonClickable() {
		return buttonClickable;
	}

	public int getPageId() {
		return pageId;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	public void setStickerId(String stickerId) {
		this.stickerId = stickerId;
	}

	public String getStickerId() {
		return stickerId;
	}
	
	public void incTakeCount() {
		takenCount++;
	}

	/**
	 * A null argument is ignored, so a model set earlier stays in place. A non-null one has its
	 * item data cleared at once.
	 */
	public void setStickerModel(StickerModel stickerModel) {
		if (stickerModel != null) {
			this.stickerModel = stickerModel;
			this.stickerModel.setItemData(null);
		}
	}

	public int getStickerFaceCount() {
		// Without a sticker model, one face is assumed.
		return stickerModel == null ? 1 : stickerModel.getFaceCount();
	}

	public void setHardwareCameraParam(HardwareCameraParameters hardwareCameraParam) {
		this.hardwareCameraParams = hardwareCameraParam;
	}

	/**
	 * hardwareCameraParams is null after init() until setHardwareCameraParam is called, so this
	 * and isFocusAreaSupported throw NullPointerException before that.
	 */
	public PictureSize getPreviewSize() {
		return hardwareCameraParams.getPreviewSize();
	}

	public boolean canAutoFocus() {
		return canAutoFocus;
	}

	public boolean isReadyToPreview() {
		// cameraStatus is non-null once any instance has run init().
		return cameraStatus.equals(CameraStatus.PREVIEW_READY);
	}

	public boolean isFrontCameraReversed() {
		return false;
	}

	public int getDisplayOrientation() {
		return displayOrientation;
	}
	public void setDisplayOrientation(int displayOrientation) {
		this.displayOrientation = displayOrientation;
	}

	public boolean isFacingFront() {
		return facingFront;
	}

	public void setFacingFront(boolean facingFront) {
		this.facingFront = facingFront;
	}

	public boolean isFocusAreaSupported() {
		return hardwareCameraParams.isFocusAreaSupported();
	}
	
	public boolean isConfirmScreen() {
		return confirmScreen;
	}

	public void setConfirmScreen(boolean confirmScreen) {
		this.confirmScreen = confirmScreen;
	}

	public int getCurrentCameraId() {
		return currentCameraId;
	}

	public void setCurrentCameraId(int currentCameraId) {
		this.currentCameraId = currentCameraId;
	}

	/**
	 * After init() only objId 0 and 1 exist; any other value throws IndexOutOfBoundsException, as
	 * in the other per-slot accessors.
	 */
	public void setIsoValue(float isoValue, int objId) {
		TakenData data = takenDataList.get(objId);
		data.isoValue = isoValue;
	}

	/**
	 * Falls back to the taken bitmap, so a slot without a confirm image still shows its original
	 * capture.
	 */
	public Bitmap getConfirmBitmap(int objId) {
		TakenData data = takenDataList.get(objId);

		if (data.confirmBitmap == null) {
			return data.takenBitmap;
		}
		return data.confirmBitmap;
	}
	
	public TakenData getTakenData(int objId) {
		return takenDataList.get(objId);
	}

	public List<TakenData> getTakenDataList() {
		return takenDataList;
	}

	/**
	 * Unlike the other per-slot setters, an out-of-range objId is silently ignored here instead of
	 * throwing.
	 */
	public void setConfirmBitmap(Bitmap confirmBitmap, int objId) {
		if (objId < takenDataList.size()) {
			TakenData data = takenDataList.get(objId);
			data.confirmBitmap = confirmBitmap;
		}
	}

	public Bitmap getTakenBitmap(int objId) {
		TakenData data = takenDataList.get(objId);
		return data.takenBitmap;
	}

	public void setTakenBitmap(Bitmap takenBitmap, int objId) {
		TakenData data = takenDataList.get(objId);
		data.takenBitmap = takenBitmap;
	}

	public void setTakenFileName(String path, int objId) {
		TakenData data = takenDataList.get(objId);
		data.takenFileName = path;
	}

	public String getTakenFileName(int objId) {
		TakenData data = takenDataList.get(objId);
		return data.takenFileName;
	}

	/**
	 * A slot counts as taken exactly when its takenBitmap is set; clearPreviewCachedData makes it
	 * untaken again.
	 */
	public boolean isTaken(int objId) {
		TakenData data = takenDataList.get(objId);
		return (data.takenBitmap != null);
	}

	public CameraHeadShotShapeModel getHeadShotShapeModel() { 
		return headShotShapeModel;
	}

    public Bitmap getTopStickerPreviewBitmap() {
        return topStickerPreviewBitmap;
    }

    public void setTopStickerPreviewBitmap(Bitmap topStickerPreviewBitmap) {
        this.topStickerPreviewBitmap = topStickerPreviewBitmap;
    }

    public void clearPreviewCachedData(int objId) {
		TakenData data = takenDataList.get(objId);
		data.clearPreviewCachedData();
	}

	/**
	 * Slots are cleared before init() because init() replaces takenDataList; afterwards the old
	 * TakenData objects are no longer referenced by this model.
	 */
	public void clear() {
		for (int i = 0; i < takenDataList.size(); i++) { 
			clearPreviewCachedData(i);
		}

		init();
	}

	/**
	 * Does not reset pageIndex, pageId, stickerId, takeUIType, buttonClickable, brightness,
	 * defaultFilterId, defaultFaceRect or headShotShapeOpened.
	 */
	private void init() {
		if (stickerModel != null) {
			stickerModel.setItemData(null);
		}
				
		takenDataList = new ArrayList<TakenData>();
		// Two slots: objId 0 and 1 are the only valid indices.
		takenDataList.add(new TakenData());
		takenDataList.add(new TakenData());

		takenCount = 0;
		handlingIndex = 0;

		confirmScreen = false;
		currentCameraId = INVALID_CAMERA_ID;

		cameraStatus = CameraStatus.NOT_OPENED;
		
		isFocused = false;
		
		// The value -1 means the camera count has not been read yet.
		numberOfCameras = -1;
		
		continuousFocus = false;
		canAutoFocus = false;
		faceDetecting = false;

		focusMoveCallback = null;

		displayOrientation = 0;
		facingFront = false;
		
		hardwareCameraParams = null;

		// Created only on the first call, so the chosen hair and face selections persist across
		// clear().
		if (headShotShapeModel == null) {
			headShotShapeModel = new CameraHeadShotShapeModel();
		}
		topStickerPreviewBitmap = null;

		brightnessSeekBarState = BRIGHT_SEEKBAR_STATE.HIDE;
	}
	
	public boolean isHeadShotShapeOpened() {
		return headShotShapeOpened;
	}

	public void setHeadShotShapeOpened(boolean headShotShapeOpened) {
		this.headShotShapeOpened = headShotShapeOpened;
	}

	public void setDefaultFilterId(int filterId) {
		defaultFilterId = filterId;
	}
	
	public int getDefaultFilterId() {
		return defaultFilterId;
	}

	public RectF getDefaultFaceRect() {
		return defaultFaceRect;
	}

	public void setDefaultFaceRect(RectF rect) {
		defaultFaceRect = rect;
	}

	public BRIGHT_SEEKBAR_STATE getBrightnessSeekBarState() { 
		return brightnessSeekBarState;
	}

	public void setBrightnessSeekBarState(BRIGHT_SEEKBAR_STATE state) {
		this.brightnessSeekBarState = state;
	}
}
