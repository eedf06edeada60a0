/*
 * Holds four rectangles, for the face, each eye and the mouth, and writes them to and reads them
 * from an Android Parcel. The value constructors copy with RectF.set, so a caller's rectangles are
 * never shared. The Parcel constructor instead keeps the objects read from the parcel.
 * isFaceDetectionFailed looks only at the eye and mouth rectangles.
 */
package com.linecorp.bravo.activity.camera.model;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class FaceInfo implements Parcelable {
	public RectF faceRect = new RectF();
	public RectF leftEyeRect = new RectF();
	public RectF rightEyeRect = new RectF();
	public RectF mouthRect = new RectF();

	/**
	 * Standard Parcelable factory: rebuilds a FaceInfo through the Parcel constructor.
	 */
	public static final Parcelable.Creator<FaceInfo> CREATOR = new Parcelable.Creator<FaceInfo>() {
		@Override
		public FaceInfo createFromParcel(Parcel source) {
			return new FaceInfo(source);
		}

		@Override
		public FaceInfo[] newArray(int size) {
			return new FaceInfo[size];
		}
	};

	public FaceInfo() {

	}

	public FaceInfo(RectF faceRect) {
		this.faceRect.set(faceRect);
	}

	public FaceInfo(RectF faceRect, RectF leftEyeRect, RectF rightEyeRect, RectF mouthRect) {
	    this.faceRect.set(faceRect);
        this.leftEyeRect.set(leftEyeRect);
        this.rightEyeRect.set(rightEyeRect);
        this.mouthRect.set(mouthRect);
	}

	/**
	 * Must read the fields in the same order writeToParcel writes them: face, left eye, right eye,
	 * mouth.
	 */
	public FaceInfo(Parcel source) { 
		faceRect = source.readParcelable(getClass().getClassLoader());
		leftEyeRect = source.readParcelable(getClass().getClassLoader());
		rightEyeRect = source.readParcelable(getClass().getClassLoader());
		mouthRect = source.readParcelable(getClass().getClassLoader());
	}
	
	/**
	 * Copies values, not references, through the four-rect constructor.
	 */
	public FaceInfo(FaceInfo o) {
		this(o.faceRect, o.leftEyeRect, o.rightEyeRect, o.mouthRect);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(faceRect, 0);
		dest.writeParcelable(leftEyeRect, 0);
		dest.writeParcelable(rightEyeRect, 0);
		dest.writeParcelable(mouthRect, 0);
	}

	// Detection failed when neither eye nor the mouth has a non-empty rect
	public boolean isFaceDetectionFailed() { 
		// faceRect is not checked. Example: both eyes 0x0 and mouth 10x5 gives false, because one
		// feature was found.
		if (((leftEyeRect.width() <= 0 || leftEyeRect.height() <= 0)
			&& (rightEyeRect.width() <= 0 || rightEyeRect.height() <= 0))
			&& (mouthRect.width() <= 0 || mouthRect.height() <= 0)) {
			return true;
		}

		return false;
	}
}
