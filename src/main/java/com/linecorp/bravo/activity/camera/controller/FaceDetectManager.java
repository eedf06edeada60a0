/*
 * Runs the platform face detector on a downscaled RGB_565 copy of a bitmap and maps the single
 * face it reports back into source-bitmap coordinates. detectFace must run first, because it
 * stores three things in fields: the source bitmap, the scale used for the copy and the detector's
 * result. getDetectedFaceInfo and the first getScaledDetectedFaceBitmap read those fields later.
 * When no face passes the confidence check, a caller-supplied default rectangle stands in for the
 * face. FaceDetectorHelper builds the feature rectangles and crops the face bitmap.
 */
package com.linecorp.bravo.activity.camera.controller;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.linecorp.bravo.activity.camera.model.FaceBitmap;
import com.linecorp.bravo.activity.camera.model.FaceInfo;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.utils.HandyProfiler;
import com.linecorp.bravo.utils.graphic.ImageUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class FaceDetectManager {
	protected final static LogObject LOG = LogTag.LOG_CAMERA;
	/**
	 * Longest side, in pixels, of the bitmap handed to the detector; the large size is used when
	 * detectFace is called with setFaceDetectOption true.
	 */
	static final int FACE_DETECT_INPUT_SIZE = 400;
	static final int FACE_DETECT_INPUT_SIZE_LARGE = 600;

	/**
	 * Ratio of detector-input size to source size, set by buildScaledFace565Bitmap and divided out
	 * again to map detector results back to the source.
	 */
	float	faceDetectTargetScale = 1.0f;
	/**
	 * One-slot result array, so the detector reports at most one face; slot zero stays null when
	 * nothing is found.
	 */
	FaceDetector.Face[] scaledFaces = new FaceDetector.Face[1];

	FaceInfo faceInfoInSrc;
	Bitmap src;
	

	public boolean detectFace(Bitmap src) throws Exception, Error {
		return detectFace(src, false);
	}

	public boolean detectFace(Bitmap src, boolean setFaceDetectOption) throws Exception, Error {
		
		if(src != null)
			LOG.info(String.format("=== FaceDetectManager.detectFace src-faceBitmap w:%d, h:%d", src.getWidth(), src.getHeight()));

		// Clears the previous result so that a failed detection is not mistaken for the last
		// successful one.
		scaledFaces[0] = null;

		HandyProfiler profiler = new HandyProfiler(LOG);
		profiler.tick();
		this.src = src;

		Bitmap 		inputBitmap = buildScaledFace565Bitmap(src, setFaceDetectOption);
		// A new detector is built on each call because its width and height must match this input
		// bitmap.
		FaceDetector faceDetector = new FaceDetector(inputBitmap.getWidth(), inputBitmap.getHeight(), 1 );

		faceDetector.findFaces(inputBitmap, scaledFaces);
		profiler.tockWithInfo("=== FaceDetectManager.detectFace");

		return isFaceDetected(scaledFaces);
	}

	public FaceInfo getDetectedFaceInfo(RectF defaultFaceRect) {

		//판정되지 못한 FACE들에 대해서는 따로 처리할 방법이 없음. 귀찮으니 여기서 처리한다.
		if (isFaceDetected(scaledFaces)) {
			float eyesDistanceInThisFaceBitmap = scaledFaces[0].eyesDistance();
			PointF faceCenterInThisFaceBitmap = new PointF();
			scaledFaces[0].getMidPoint(faceCenterInThisFaceBitmap);

			//in source bitmap.
			faceCenterInThisFaceBitmap.x = faceCenterInThisFaceBitmap.x / faceDetectTargetScale;
			faceCenterInThisFaceBitmap.y = faceCenterInThisFaceBitmap.y / faceDetectTargetScale;
			eyesDistanceInThisFaceBitmap = eyesDistanceInThisFaceBitmap / faceDetectTargetScale;

			faceInfoInSrc = FaceDetectorHelper.getFaceInfo(faceCenterInThisFaceBitmap, eyesDistanceInThisFaceBitmap);

		} else {
			LOG.debug("face detection failed!!");
			faceInfoInSrc = new FaceInfo(defaultFaceRect);
		}

		return faceInfoInSrc;
	}

	public FaceBitmap getScaledDetectedFaceBitmap( int width, RectF defaultFaceRect, boolean hasFaceMask, Rect faceMarginRect) throws Exception, Error {
		// Without a face mask the detector result is not consulted and the default rectangle is
		// cropped from the source bitmap stored by detectFace.
		FaceInfo detectedFaceInfo = hasFaceMask ? this.getDetectedFaceInfo(defaultFaceRect) : new FaceInfo(defaultFaceRect);
		FaceBitmap faceBitmap = FaceDetectorHelper.cropFace(src, detectedFaceInfo, width, hasFaceMask, faceMarginRect);
		return faceBitmap;
	}

	public FaceBitmap getScaledDetectedFaceBitmap(int width, RectF defaultFaceRect, Bitmap src, boolean hasFaceMask, Rect faceMarginRect) throws Exception, Error {
		// Same as the overload above but crops the given bitmap; detected coordinates refer to the
		// bitmap passed to detectFace, so this one should share its size.
		FaceInfo detectedFaceInfo = hasFaceMask ? this .getDetectedFaceInfo(defaultFaceRect) : new FaceInfo(defaultFaceRect);
		FaceBitmap faceBitmap = FaceDetectorHelper.cropFace(src, detectedFaceInfo, width, hasFaceMask, faceMarginRect);
		return faceBitmap;
	}

	private  Bitmap buildScaledFace565Bitmap(Bitmap src, boolean setFaceDetectOption) throws Exception, Error {
		int detectSize = setFaceDetectOption ? FACE_DETECT_INPUT_SIZE_LARGE : FACE_DETECT_INPUT_SIZE;
		// Fits the longer side to detectSize; a source smaller than that gives a scale above 1 and
		// is enlarged.
		faceDetectTargetScale = (float) detectSize
				/ Math.max(src.getWidth(), src.getHeight());
		LOG.debug("buildScaledFace565Bitmap faceDetectTargetScale: " + faceDetectTargetScale);

		Bitmap inputBitmap = ImageUtils.scaleGracefully(src, faceDetectTargetScale, false);

		Bitmap.Config bitmapConfig = inputBitmap.getConfig();
		// The platform detector accepts only RGB_565 bitmaps, so any other config is converted to
		// a mutable copy.
		if (bitmapConfig != Bitmap.Config.RGB_565) {
			inputBitmap = inputBitmap.copy(Bitmap.Config.RGB_565, true);
		}

		return inputBitmap;
	}

	private boolean isFaceDetected(FaceDetector.Face[] faces) {
		// Counts a face only when one was returned and its confidence is not below 0.4.
		return (faces[0] != null && !(faces[0].confidence() < 0.4f));
	}
}
