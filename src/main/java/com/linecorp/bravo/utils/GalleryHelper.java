/*
 * Records the face photo of a saved sticker in the gallery history, on a background task.
 * saveToGalleryHistory loads the history list and copies the first camera taken entry into a local
 * TakenData. It then takes one of three paths. A camera shot, or an unfiltered edit of a photo
 * that is not in the history, adds the original page bitmap with the face info it already has. An
 * unfiltered edit of a history photo only refreshes that history file. A filtered edit removes any
 * old history entry and adds the page bitmap with face info found by running face detection again.
 * onSuccess runs onSaveCompleted, onFailure shows an error snackbar, and onException logs the
 * error.
 */
package com.linecorp.bravo.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.linecorp.bravo.activity.camera.controller.FaceDetectManager;
import com.linecorp.bravo.activity.camera.controller.GalleryHistoryController;
import com.linecorp.bravo.activity.camera.controller.HeadShotHelper;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.FaceInfo;
import com.linecorp.bravo.activity.camera.model.GalleryModel;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.core.controller.StickerResourceName;
import com.linecorp.bravo.core.controller.StickerSaver;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.infra.CacheType;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.bitmap.loader.BitmapLoader;

public class GalleryHelper {
    private static final LogObject LOG = LogTag.LOG_CORE;

    public static void saveToGalleryHistory(final Activity owner, final StickerModel stickerModel,
            final List<CameraModel.TakenData> cameraTakenDataList, final int pageId, final Runnable onSaveCompleted) {
        ImageFileCacherImpl imageFileCacher = new RawImageFileCacherExImpl();
        imageFileCacher.setFilesDirIntelligently(CacheType.CAMERA_CONFIRM.getCacheDirName());
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                GalleryModel galleryModel = new GalleryModel();
                GalleryHistoryController galleryController =
                    new GalleryHistoryController(owner, galleryModel, null);
                // The controller starts on a new GalleryModel, so the history list is loaded
                // before any add, update or remove call uses it.
                galleryController.loadHistoryList();
                // Only the first taken entry is used; an empty list makes get(0) throw
                // IndexOutOfBoundsException.
                TakenData takenData = new TakenData(cameraTakenDataList.get(0));
                // 1. 촬영모드
                if (takenData.isFromCamera()) {
                    // Camera shots are added directly, using the face info already computed for
                    // the confirm bitmap.
                    galleryController.addNewFaceHistorySync(getBitmap(pageId), takenData.getFaceInfoInConfirmBitmap());
                }
                else {
                    // 2. editMode
                    if (!takenData.isFilterApplied()) {
                        if (takenData.isFromGalleryHistory()) {
                            // A history photo with no filter already has an entry, so only its
                            // file is updated by name rather than added a second time.
                            galleryController.updateFaceHistoryFile(takenData.getTakenFileName());
                        }
                        else {
                            galleryController.addNewFaceHistorySync(getBitmap(pageId),
                                takenData.getFaceInfoInConfirmBitmap());
                        }
                    }
                    else {
                        // With a filter applied, the stored face info is not reused; the face is
                        // detected again on this bitmap below.
                        Bitmap facehistoryBitmap = getBitmap(pageId);
                        if (takenData.isFromGalleryHistory()) {
                            // 필터 적용된 경우에는 새로 추가하므로 기존 History는 삭제
                            galleryController.removeFaceHistoryFile(takenData.getTakenFileName());
                        }

                        // The default face rect is computed inside bounds that span the whole
                        // bitmap, from 0,0 to width,height, and it selects which detected face is
                        // returned.
                        RectF facerect =
                            HeadShotHelper.calcDefaultFaceRectInMaskView(new RectF(0, 0, facehistoryBitmap.getWidth(),
                                facehistoryBitmap.getHeight()));
                        FaceDetectManager faceDetectManager = new FaceDetectManager();
                        // detectFace must run before getDetectedFaceInfo, which reads the result
                        // of that detection.
                        faceDetectManager.detectFace(facehistoryBitmap, false);
                        FaceInfo faceInfo = faceDetectManager.getDetectedFaceInfo(facerect);
                        galleryController.addNewFaceHistorySync(facehistoryBitmap, faceInfo);
                    }
                }

                return true;
            }

            private Bitmap getBitmap(int pageId) {
                // Builds the path of the page's original capture inside the taken directory, using
                // the CAMERA_ORIGINAL cache file name for pageId, and decodes it.
                String filePath =
                    StickerResourceName.getTakenPath() + "/" + CacheType.CAMERA_ORIGINAL.getCacheFileName(pageId);
                return BitmapLoader.loadBitmap(filePath);
            }

            @Override
            public void onSuccess() {
                // The callback is optional, and a null one is skipped.
                if (onSaveCompleted != null) {
                    onSaveCompleted.run();
                }
            }

            @Override
            public void onFailure() {
                CustomSnackBarHelper.showError(owner, R.string.resource_bitmap_save_failed);
            }

            @Override
            public void onException(Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }).execute();
    }
    
    /**
     * A local copy of the camera model's taken data, read field by field when the task starts.
     */
    private static class TakenData {
        private FaceInfo faceInfoInConfirmBitmap;
        private boolean fromCamera;
        private boolean fromGalleryHistory;
        private String takenFileName;
        private int filterId;
        private String cacheFileName;

        public TakenData(final CameraModel.TakenData otherTakenData) {
            this.faceInfoInConfirmBitmap = otherTakenData.faceInfoInConfirmBitmap;
            this.fromCamera = otherTakenData.fromCamera;
            this.fromGalleryHistory = otherTakenData.fromGalleryHistory;
            this.takenFileName = otherTakenData.takenFileName;
            this.filterId = otherTakenData.filterId;
            // Each copy gets a newly generated JPG URI, which getCacheFileName returns.
            cacheFileName = StickerSaver.generateURI(StickerSaver.URIType.END_JPG, "unknown");
        }

        public FaceInfo getFaceInfoInConfirmBitmap() {
            return faceInfoInConfirmBitmap;
        }

        public boolean isFromCamera() {
            return fromCamera;
        }

        public boolean isFromGalleryHistory() {
            return fromGalleryHistory;
        }

        public String getTakenFileName() {
            return takenFileName;
        }

        public String getCacheFileName() {
            return this.cacheFileName;
        }

        public boolean isFilterApplied() {
            // A filter id of 0 means no filter; any other id counts as applied.
            return 0 != filterId;
        }
    }
}
