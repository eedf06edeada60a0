/*
 * Carries the state of one sticker being created between components as a Parcelable: the sticker
 * model, an ISO value, the selected hair and face shape items, a page index and three cache file
 * names. Bitmaps are never written to the parcel; only the face info inside faceBitmap travels
 * with it. After unparceling, a caller runs loadBitmap, which reads the confirm, original and face
 * bitmaps back from files under the taken path named by the three cache file names. The parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.linecorp.bravo.activity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.FaceBitmap;
import com.linecorp.bravo.activity.camera.model.FaceInfo;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.bravo.core.controller.StickerResourceName;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.infra.CacheType;
import com.linecorp.bravo.infra.LogTag;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.bitmap.loader.BitmapLoader;

public class StickerCreateModel implements Parcelable {

    private static final LogObject LOG = LogTag.LOG_CAMERA;

    private StickerModel stickerModel;
    /**
     * Copied only from the taken data at index 0, even when the camera model holds several shots.
     */
    private float isoValue;
    private HeadShotItem hairShapeItem;
    private HeadShotItem faceShapeItem;

    /**
     * These fields are not parceled, so they stay null until loadBitmap fills them.
     */
    private Bitmap confirmBitmap;
    private Bitmap originalBitmap;
    /**
     * Every constructor creates this holder, so it is never null; its bitmap comes from loadBitmap
     * and its face info from the parcel.
     */
    private FaceBitmap faceBitmap;

    private int pageIndex;
    private String confirmCacheFileName;
    private String originalCacheFileName;
    private String faceInfoCacheFileName;

    /**
     * The sticker model, shape items and cache file names stay null until their setters run, and a
     * page index of -1 marks that no page is chosen.
     */
    public StickerCreateModel() {
        faceBitmap = new FaceBitmap(null, null);

        pageIndex = -1;
    }

    public StickerCreateModel(CameraModel cameraModel) {
        this.stickerModel = cameraModel.stickerModel;
        this.isoValue = cameraModel.getTakenData(0).isoValue;
        this.hairShapeItem = cameraModel.getHeadShotShapeModel().getSelectedHairShapeItem();
        this.faceShapeItem = cameraModel.getHeadShotShapeModel().getSelectedFaceShapeItem();

        this.faceBitmap = new FaceBitmap(null, null);

        // The page index is set first because each of the three cache file names below is derived
        // from it.
        this.pageIndex = cameraModel.getPageId();
        this.confirmCacheFileName = CacheType.CAMERA_CONFIRM.getCacheFileName(pageIndex);
        this.originalCacheFileName = CacheType.CAMERA_ORIGINAL.getCacheFileName(pageIndex);
        this.faceInfoCacheFileName = CacheType.CAMERA_FACE_INFO.getCacheFileName(pageIndex);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving one read without its
     * matching write shifts every later field.
     */
    public StickerCreateModel(Parcel in) {
        this.stickerModel = in.readParcelable(getClass().getClassLoader());
        this.isoValue = in.readFloat();
        this.hairShapeItem = (HeadShotItem) in.readSerializable();
        this.faceShapeItem = (HeadShotItem) in.readSerializable();

        // Only the face info is restored here, and the bitmap half stays null until loadBitmap
        // runs.
        this.faceBitmap = new FaceBitmap(null, (FaceInfo) in.readParcelable(getClass().getClassLoader()));

        this.pageIndex = in.readInt();
        this.confirmCacheFileName = in.readString();
        this.originalCacheFileName = in.readString();
        this.faceInfoCacheFileName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(stickerModel, 0);
        dest.writeFloat(isoValue);
        dest.writeSerializable(hairShapeItem);
        dest.writeSerializable(faceShapeItem);

        // The face info may be null, for example after the default constructor, and Parcel writes
        // a null marker that readParcelable turns back into null.
        dest.writeParcelable(faceBitmap.faceInfo, 0);

        dest.writeInt(pageIndex);
        dest.writeString(confirmCacheFileName);
        dest.writeString(originalCacheFileName);
        dest.writeString(faceInfoCacheFileName);
    }

    /**
     * Each path is the taken path plus "/" plus one cache file name. A null result is logged and
     * stored as null, and loading continues with the next bitmap, so callers must check each one.
     */
    public void loadBitmap() {
        confirmBitmap = BitmapLoader.loadBitmap(StickerResourceName.getTakenPath() + "/" + confirmCacheFileName);
        if (confirmBitmap == null) {
            LOG.error(String.format("%s.loadBitmap(): confirmBitmap %s is NULL", getClass().getSimpleName(), confirmCacheFileName));
        }

        originalBitmap = BitmapLoader.loadBitmap(StickerResourceName.getTakenPath() + "/" + originalCacheFileName);
        if (originalBitmap == null) {
            LOG.error(String.format("%s.loadBitmap(): originalBitmap %s is NULL", getClass().getSimpleName(), originalCacheFileName));
        }

        // Stored into the existing faceBitmap holder, so any caller already holding it from
        // getFaceBitmap sees the loaded image.
        faceBitmap.bitmap = BitmapLoader.loadBitmap(StickerResourceName.getTakenPath() + "/" + faceInfoCacheFileName);
        if (faceBitmap.bitmap == null) {
            LOG.error(String.format("%s.loadBitmap(): faceBitmap.bitmap %s is NULL", getClass().getSimpleName(), faceInfoCacheFileName));
        }
    }

    public StickerModel getStickerModel() {
        return stickerModel;
    }

    public void setStickerModel(StickerModel stickerModel) {
        this.stickerModel = stickerModel;
    }

    public float getIsoValue() {
        return isoValue;
    }

    public HeadShotItem getHairShapeItem() {
        return hairShapeItem;
    }

    public void setHairShapeItem(HeadShotItem hairShapeItem) {
        this.hairShapeItem = hairShapeItem;
    }

    public HeadShotItem getFaceShapeItem() {
        return faceShapeItem;
    }

    public void setFaceShapeItem(HeadShotItem faceShapeItem) {
        this.faceShapeItem = faceShapeItem;
    }

    public Bitmap getConfirmBitmap(int faceIndex) {
        // only a single confirm bitmap is kept; the index is ignored
        return confirmBitmap;
    }

    public Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    /**
     * Returns the holder itself, so changes a caller makes to it also change this model.
     */
    public FaceBitmap getFaceBitmap() {
        return faceBitmap;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Does not recompute the cache file names, which stay as derived from the earlier page index.
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getConfirmCacheFileName() {
        return confirmCacheFileName;
    }

    public void setConfirmCacheFileName(String confirmCacheFileName) {
        this.confirmCacheFileName = confirmCacheFileName;
    }

    public String getOriginalCacheFileName() {
        return originalCacheFileName;
    }

    public void setOriginalCacheFileName(String originalCacheFileName) {
        this.originalCacheFileName = originalCacheFileName;
    }

    public String getFaceInfoCacheFileName() {
        return faceInfoCacheFileName;
    }

    public void setFaceInfoCacheFileName(String faceInfoCacheFileName) {
        this.faceInfoCacheFileName = faceInfoCacheFileName;
    }

    /**
     * Parcelable requires this creator to rebuild instances, here through the parcel constructor.
     */
    public static final Parcelable.Creator<StickerCreateModel> CREATOR = new Parcelable.Creator<StickerCreateModel>() {

        @Override
        public StickerCreateModel createFromParcel(Parcel source) {
            return new StickerCreateModel(source);
        }

        @Override
        public StickerCreateModel[] newArray(int size) {
            return new StickerCreateModel[size];
        }
    };
}
