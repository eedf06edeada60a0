/*
 * Per-user sticker item state: the sticker id, a creation date, one face entry per face, and
 * thumbnail and animation URIs. It is built in three ways: from a StickerJson with blank face
 * entries via obtain, from a single image URI, or from a Parcel. Parcel writing and reading mirror
 * each other field by field, and copy reuses that round trip to make a deep copy. Equality depends
 * only on the sticker id and the face entries, not on the URIs or the date.
 */
package com.linecorp.bravo.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.linecorp.bravo.infra.model.BaseModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;

public class StickerItemData extends BaseModel implements Parcelable {

    public static final Creator<StickerItemData> CREATOR = new Creator<StickerItemData>() {
        @Override
        public StickerItemData createFromParcel(final Parcel in) {
            return new StickerItemData(in);
        }

        @Override
        public StickerItemData[] newArray(final int size) {
            return new StickerItemData[size];
        }
    };

    /**
     * Marked transient, which affects only Java serialization; writeToParcel still writes this
     * field and the other transient fields.
     */
    public transient String stickerId;

    public transient Date date;

    public transient List<StickerItemFaceData> faceDataList;

    public transient String thumbSquaredPngURI;

    /**
     * Every constructor except the Parcel one leaves this as an empty array rather than null; the
     * Parcel constructor takes whatever array was written.
     */
    public String[] animationSquaredPngURIs = {};

    public String gifThumbUri;

    public String orgThumbUri;

    public final static int NOT_FROM_DB = -1;

    public StickerItemData() {
        faceDataList = new ArrayList<StickerItemFaceData>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * corrupts every later field.
     */
    public StickerItemData(final Parcel in) {
        stickerId = in.readString();
        date = (Date)in.readSerializable();
        faceDataList = new ArrayList<StickerItemFaceData>();
        in.readTypedList(faceDataList, StickerItemFaceData.CREATOR);
        thumbSquaredPngURI = in.readString();
        animationSquaredPngURIs = in.createStringArray();
        gifThumbUri = in.readString();
        orgThumbUri = in.readString();
    }

    /**
     * Adds one blank face entry per face in the JSON, so face indices line up with
     * StickerJson.faces; a JSON with two faces yields two entries. The date is set to the current
     * time.
     */
    private StickerItemData(final StickerJson stickerJson) {
        stickerId = stickerJson.stickerId;
        date = new Date(System.currentTimeMillis());
        faceDataList = new ArrayList<StickerItemFaceData>();
        for (int i = 0; i < stickerJson.getFaceCount(); i++) {
            faceDataList.add(new StickerItemFaceData());
        }
        animationSquaredPngURIs = new String[] {};
        initDefaultStampInfo(stickerJson);
    }

    public static StickerItemData obtain(final StickerJson stickerJson) {
        return new StickerItemData(stickerJson);
    }

    public StickerItemData(final String imageUri) {
        this();
        orgThumbUri = imageUri;
    }

    // Equal when the sticker ids and the face entries match
    @Override
    public boolean equals(final Object other) {
        if (other != null && other instanceof StickerItemData) {
            final StickerItemData rhs = (StickerItemData)other;
            // TextUtils.equals treats two nulls as equal; the list comparison goes element by
            // element, in order, using StickerItemFaceData.equals.
            return TextUtils.equals(stickerId, rhs.stickerId) && faceDataList.equals(rhs.faceDataList);
        }
        return false;
    }

    // ////////////////////////////////////////////////////////////////////////
    // for clone
    // ////////////////////////////////////////////////////////////////////////
    public static StickerItemData copy(final StickerItemData org) {
        // Makes a deep copy by writing into a pooled Parcel and reading it back;
        // setDataPosition(0) rewinds so the read starts at the first field, and recycle returns
        // the Parcel to the pool.
        final Parcel p = Parcel.obtain();
        org.writeToParcel(p, 0);
        p.setDataPosition(0);
        final StickerItemData copy = StickerItemData.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    private void initDefaultStampInfo(final StickerJson stickerJson) {
        stickerJson.getFaceCount();
    }

    public StickerItemFaceData getItemFaceData(final int faceIndex) {
        return faceDataList.get(faceIndex);
    }

    public boolean isHeadShot() {
        // Looks only at the first face; an empty faceDataList makes get(0) throw
        // IndexOutOfBoundsException.
        final StickerItemFaceData item = faceDataList.get(0);
        return StringUtils.isNotEmpty(item.headShotHairItemName) && StringUtils.isNotEmpty(item.headShotFaceItemName);
    }

    // ////////////////////////////////////////////////////////////////////////
    // implements Parcelable
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(stickerId);
        dest.writeSerializable(date);
        dest.writeTypedList(faceDataList);
        dest.writeString(thumbSquaredPngURI);
        dest.writeStringArray(animationSquaredPngURIs);
        dest.writeString(gifThumbUri);
        dest.writeString(orgThumbUri);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("stickerId:").append(stickerId).append("\n");
        sb.append("date:").append(date).append("\n");
        sb.append("thumbSquaredPngURI:").append(thumbSquaredPngURI).append("\n");
        for (final StickerItemFaceData i : faceDataList) {
            sb.append(i).append("\n");
        }
        sb.append("gifThumbUri:").append(gifThumbUri).append("\n");
        sb.append("orgThumbUri:").append(orgThumbUri).append("\n");
        return sb.toString();
    }
}
