/*
 * Pairs a sticker's shared core data with optional per-user item data, and exposes sticker
 * properties mostly by delegating to the core data. When the core data is missing, getCoreData and
 * getStickerJson build it from stickerId, so most getters still work on a model made from item
 * data alone. Whether item data is present decides if the model counts as user-saved and which
 * thumbnail is returned. It parcels as the id, then the core data as a Serializable, then the item
 * data as a Parcelable.
 */
package com.linecorp.bravo.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.linecorp.bravo.core.type.StickerType;

import java.io.IOException;

import junit.framework.Assert;

public class StickerModel implements Parcelable, Comparable<StickerModel>, Cloneable {
    private StickerCoreData coreData;
    private StickerItemData itemData;

    public String stickerId;

    // ////////////////////////////////////////////////////////////////////////
    // Constructor
    // ////////////////////////////////////////////////////////////////////////
    public StickerModel() {
    }

    /**
     * The id comes from the core data when present, otherwise from the item data; if both are null
     * it stays null.
     */
    public StickerModel(final StickerCoreData coreData, final StickerItemData itemData) {
        this.coreData = coreData;
        this.itemData = itemData;
        if (coreData != null) {
            this.stickerId = coreData.stickerId;
        } else if (itemData != null) {
            this.stickerId = itemData.stickerId;
        }
    }

    /**
     * Read order must match writeToParcel: id, serialized core data, then parceled item data.
     */
    public StickerModel(final Parcel in) {
        stickerId = in.readString();
        coreData = (StickerCoreData)in.readSerializable();
        itemData = in.readParcelable(StickerItemData.class.getClassLoader());
    }

    // ////////////////////////////////////////////////////////////////////////
    // Parcelable implementation
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(stickerId);
        dest.writeSerializable(coreData);
        dest.writeParcelable(itemData, flags);
    }

    public static final Creator<StickerModel> CREATOR = new Creator<StickerModel>() {
        @Override
        public StickerModel createFromParcel(final Parcel in) {
            return new StickerModel(in);
        }

        @Override
        public StickerModel[] newArray(final int size) {
            return new StickerModel[size];
        }
    };

    // for Clone
    @Override
    public Object clone() {
        StickerModel obj = null;
        try {
            obj = (StickerModel)super.clone();
        } catch (final CloneNotSupportedException e) {

        }
        return obj;
    }

    @Override
    public int compareTo(final StickerModel another) {
        // Every pair compares as equal, so a stable sort leaves models in their existing order.
        return 0;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Methods
    // ////////////////////////////////////////////////////////////////////////
    /**
     * @return deserialize if json data exist
     */
    public boolean deserializeStickerJsonIfNeccesary() throws IOException {
        return getCoreData().deserializeDownloadStickerJsonIfNeccesary();
    }

    public void releaseDeserializeStickerJson() {
        if (coreData != null) {
            coreData.releaseDeserializeStickerJson();
        }
    }

    /**
     * @return 썸네일 이미지 URL 또는 URI
     */
    public String getThumbnailImageUrl() {
        // Saved user stickers show the item's own squared thumbnail; others fall back to the core
        // data's URL.
        return isUserFaceSaved() ? itemData.thumbSquaredPngURI : getCoreData().getThumbnailImageUrl();
    }

    public StickerType getStickerType() {
        StickerType ret = null;

        try {
            // An IOException here is logged and null is returned instead.
            ret = getCoreData().getStickerType();
        } catch (final IOException e) {
            Log.e("", e.getMessage(), e);
        }

        return ret;
    }

    public int getOutlineColor(final int faceIndex) {
        return getCoreData().getOutlineColor(faceIndex);
    }

    public int getSkinLuminosity(final int faceIndex) {
        return getCoreData().getSkinLuminosity(faceIndex);
    }

    public void setSkinColor(final SkinColor skinColor, final int faceIndex) {
        getCoreData().setSkinColor(skinColor, faceIndex);
    }

    public boolean needToNoLineCaricature(final int faceIndex) {
        return getCoreData().needToNoLineCaricature(faceIndex);
    }

    public boolean isHeadShot() {
        return getCoreData().isHeadShot();
    }

    public boolean isFixedHeadShot() {
        return getCoreData().isFixedHeadShot();
    }

    public boolean isUserFaceSaved() {
        return itemData != null ? true : false;
    }

    /**
     * Returns the same name for every face index.
     */
    public String getFixedShapeName(final int faceIndex) {
        return "fixed_01";
    }

    public long getId() {
        return -1;
    }

    /**
     * Never returns null: a missing core data is logged and replaced by one built from stickerId,
     * and that replacement is kept.
     */
    public StickerCoreData getCoreData() {

        if (coreData == null) {
            Log.e("selfie", "StickerModel.getCoreData coreData is null ==========");
            coreData = new StickerCoreData(stickerId);
        }

        return coreData;
    }

    public void setCoreData(final StickerCoreData coreData) {
        this.coreData = coreData;
    }

    public StickerItemData getItemData() {
        return itemData;
    }

    public void setItemData(final StickerItemData itemData) {
        this.itemData = itemData;
    }

    public int getFaceCount() {
        return getCoreData().getFaceCount();
    }

    public StickerJson getStickerJson() {
        if (coreData == null) {
            Log.e("selfie", "StickerModel.getStickerJson coreData is null============ ");
            coreData = new StickerCoreData(stickerId);
        }
        StickerJson json = null;
        try {
            // Deserializes on demand before reading; an IOException is logged, and Assert.fail
            // then throws AssertionFailedError instead of returning null.
            coreData.deserializeDownloadStickerJsonIfNeccesary();
            json = coreData.getStickerJson();
        } catch (final IOException e) {
            Log.e("", e.getMessage(), e);
            Assert.fail();
        }
        return json;
    }

    @Override
    public String toString() {
        // Without item data the default Object text is returned; otherwise just the sticker id.
        if (itemData == null) {
            return super.toString();
        }
        return stickerId;
    }

    @Override
    public boolean equals(final Object o) {
        boolean ret = false;

        if (o != null && o instanceof StickerModel) {
            final StickerModel other = (StickerModel)o;
            // Calling equals can create and store core data on this object as a side effect, and
            // getCoreData does the same on the other model.
            if (coreData == null) {
                coreData = getCoreData();
            }

            final StickerCoreData otherCoreData = other.getCoreData();
            if (itemData == null) {
                // Without item data, the models are equal only when the other also lacks item data
                // and the core data match; a saved model and an unsaved model are never equal.
                ret = (other.getItemData() == null && coreData.equals(otherCoreData)) ? true : false;
            } else {
                ret = coreData.equals(otherCoreData) && itemData.equals(other.getItemData()) ? true : false;
            }
        }

        return ret;
    }
}
