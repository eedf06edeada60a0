/*
 * Holds one face's settings inside a sticker item: skin color, face image URI, and the hair and
 * face item names used for head shots. It moves between components as a Parcelable whose read
 * constructor mirrors writeToParcel. Equality compares all four fields.
 */
package com.linecorp.bravo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.infra.model.BaseModel;
import com.linecorp.bravo.utils.StringUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class StickerItemFaceData extends BaseModel implements Parcelable {
    private static final LogObject LOG = LogTag.LOG_CORE;

    public static final Creator<StickerItemFaceData> CREATOR = new Creator<StickerItemFaceData>() {
        @Override
        public StickerItemFaceData createFromParcel(Parcel parcel) {
            return new StickerItemFaceData(parcel);
        }

        @Override
        public StickerItemFaceData[] newArray(int i) {
            return new StickerItemFaceData[i];
        }
    };


    public SkinColor skinColor;
    /**
     * Private so that every change goes through setFaceJpgURI, which logs the new value.
     */
    private String faceJpgURI;
    public String headShotHairItemName;
    public String headShotFaceItemName;

    /**
     * Leaves every field null; StickerItemData uses this constructor for its blank face entries.
     */
    public StickerItemFaceData() {
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("skinColor:").append(skinColor).append("\n");
        sb.append("faceJpgURI:").append(faceJpgURI).append("\n");
        sb.append("headShotHairItemName:").append(headShotHairItemName).append("\n");
        sb.append("headShotFaceItemName:").append(headShotFaceItemName).append("\n");
        return sb.toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (other != null && other instanceof StickerItemFaceData) {
            final StickerItemFaceData rhs = (StickerItemFaceData)other;
            // Two null skin colors count as equal; a null skin color on one side only makes the
            // faces unequal.
            return StringUtils.equals(faceJpgURI, rhs.faceJpgURI)
                && (skinColor == null ? rhs.skinColor == null : skinColor.equals(rhs.skinColor))
                && StringUtils.equals(headShotHairItemName, rhs.headShotHairItemName)
                && StringUtils.equals(headShotFaceItemName, rhs.headShotFaceItemName);
        }
        return false;
    }

    public StickerItemFaceData(Parcel parcel) {
        // Reads in the same order writeToParcel writes; SkinColor's class loader is passed so the
        // nested Parcelable can be recreated, and a written null comes back as null.
        skinColor = parcel.readParcelable(SkinColor.class.getClassLoader());
        faceJpgURI = parcel.readString();
        headShotHairItemName = parcel.readString();
        headShotFaceItemName = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(skinColor, flags);
        parcel.writeString(faceJpgURI);
        parcel.writeString(headShotHairItemName);
        parcel.writeString(headShotFaceItemName);
    }

    /**
     * Logs the URI at verbose level, then stores it without checking the value.
     */
    public void setFaceJpgURI(final String faceJpgURI) {
        LOG.verbose(String.format("%s.setFaceJpgURI(): uri=%s", StickerItemData.class.getSimpleName(),
                                  faceJpgURI));
        this.faceJpgURI = faceJpgURI;
    }

    public String getFaceJpgURI() {
        return faceJpgURI;
    }
}
