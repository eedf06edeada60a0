/*
 * Pairs a bitmap with the face geometry found in it, as public, mutable fields.
 */
package com.linecorp.bravo.activity.camera.model;

import android.graphics.Bitmap;

public class FaceBitmap {
	public Bitmap bitmap;
	public FaceInfo faceInfo;

	public FaceBitmap(Bitmap bitmap, FaceInfo faceInfo) {
		this.bitmap = bitmap;
		this.faceInfo = faceInfo;
	}

}
