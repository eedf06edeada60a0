/*
 * Derives face, eye and mouth rectangles from a detected face's eye midpoint and eye distance, and
 * crops a bitmap to that face with the feature rectangles remapped into the crop. The face box is
 * a fixed multiple of the eye distance, and the eye and mouth boxes take part of their size from
 * it, so getFaceInfo builds the face box before the others. cropFace scales the face box so its
 * longer side equals the target size and can add margins of surrounding pixels. It draws the
 * matching source region into a new ARGB_8888 bitmap, then hands the scale and margins to
 * getFaceInfo so the feature rectangles land on the same pixels.
 */
package com.linecorp.bravo.activity.camera.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.linecorp.bravo.activity.camera.model.FaceBitmap;
import com.linecorp.bravo.activity.camera.model.FaceInfo;

public class FaceDetectorHelper {
    public static final float FACE_POSITION_MULTI_NUM = 1.185f; // face half width(eye distance * N)
    public static final float FACE_TOP_POSITION_MULTI_NUM = 0.740f; // face top position(eye distance * N)
    public static final float FACE_BOTTOM_POSITION_MULTI_NUM = 1.630f; // face bottom position(eye distance * N)
    public static final float EYES_WIDTH_DIVIDE_NUM = 4.0f; // eyes width(face width / N)
    public static final float OBJECT_HEIGHT_DIVIDE_NUM = 7.5f; // eyes height, mouth height(face height / N)

    /*
     * 얼굴 인식결과에 대해 얼굴, 눈, 입 영역의 정보를 얻어온다.
     */
    public static FaceInfo getFaceInfo(PointF midPoint, float eyesDistance) {
        // Example: midpoint (400, 320) with eye distance 100 gives a face box of (281.5, 246,
        // 518.5, 483), 237 wide and 237 high.
        RectF faceBounds = getFaceRect(midPoint, eyesDistance);
        RectF leftEyeBounds = getLeftEyeRect(midPoint, eyesDistance, faceBounds);
        RectF rightEyeBounds = getRightEyeRect(midPoint, eyesDistance, faceBounds);
        RectF mouthBounds = getMouthRect(midPoint, eyesDistance, faceBounds);
        FaceInfo faceInfo = new FaceInfo(faceBounds, leftEyeBounds, rightEyeBounds, mouthBounds);

        return faceInfo;
    }

    /*
     * 얼굴 영역 rect를 얻어온다.
     */
    public static RectF getFaceRect(PointF midPoint, float eyesDistance) {
        return getFaceRect(midPoint, eyesDistance, FACE_POSITION_MULTI_NUM, FACE_TOP_POSITION_MULTI_NUM, FACE_BOTTOM_POSITION_MULTI_NUM);
    }

    /*
     * 얼굴 영역 rect를 얻어온다.
     */
    public static RectF getFaceRect(PointF midPoint, float eyesDistance, float multi_num, float top_multi_num, float bottom_multi_num) {
        // Horizontally centred on the midpoint; with the defaults it reaches 0.74 eye distances
        // above the midpoint and 1.63 below it.
        RectF faceBounds = new RectF( //
                midPoint.x - eyesDistance * multi_num, // left
                midPoint.y - eyesDistance * top_multi_num, // top
                midPoint.x + eyesDistance * multi_num, // right
                midPoint.y + eyesDistance * bottom_multi_num // bottom
        );

        return faceBounds;
    }

    /*
     * 눈 영역 rect를 얻어온다.
     */
    public static RectF getLeftEyeRect(PointF midPoint, float eyesDistance, RectF faceBounds) {
        return getLeftEyeRect(midPoint, eyesDistance, faceBounds, EYES_WIDTH_DIVIDE_NUM, OBJECT_HEIGHT_DIVIDE_NUM);
    }

    /*
     * 눈 영역 rect를 얻어온다.
     */
    public static RectF getLeftEyeRect(PointF midPoint, float eyesDistance, RectF faceBounds, float eyesDivideNum, float objectDivideNum) {
        // Eye size follows the face box, not the eye distance: with the 237 x 237 box above, each
        // eye box is 59.25 wide and 31.6 high.
        float eyeWidth = faceBounds.width() / eyesDivideNum;
        float objectHeight = faceBounds.height() / objectDivideNum;
        // Centred half an eye distance left of the midpoint on the same horizontal line; in the
        // example the left eye spans x 320.375 to 379.625 and y 304.2 to 335.8.
        RectF leftEyeBounds = new RectF( //
                midPoint.x - eyesDistance / 2.0f - eyeWidth / 2.0f, // left
                midPoint.y - objectHeight / 2.0f, // top
                midPoint.x - eyesDistance / 2.0f + eyeWidth / 2.0f, // right
                midPoint.y + objectHeight / 2.0f // bottom
        );

        return leftEyeBounds;
    }

    /*
     * 눈 영역 rect를 얻어온다.
     */
    public static RectF getRightEyeRect(PointF midPoint, float eyesDistance, RectF faceBounds) {
        return getRightEyeRect(midPoint, eyesDistance, faceBounds, EYES_WIDTH_DIVIDE_NUM, OBJECT_HEIGHT_DIVIDE_NUM);
    }

    /*
     * 눈 영역 rect를 얻어온다.
     */
    public static RectF getRightEyeRect(PointF midPoint, float eyesDistance, RectF faceBounds, float eyesDivideNum, float objectDivideNum) {
        float eyeWidth = faceBounds.width() / eyesDivideNum;
        float objectHeight = faceBounds.height() / objectDivideNum;
        // Mirror of the left eye, centred half an eye distance to the right: x 420.375 to 479.625
        // in the example.
        RectF rightEyeBounds = new RectF( //
                midPoint.x + eyesDistance / 2.0f - eyeWidth / 2.0f, // left
                midPoint.y - objectHeight / 2.0f, // top
                midPoint.x + eyesDistance / 2.0f + eyeWidth / 2.0f, // right
                midPoint.y + objectHeight / 2.0f // bottom
        );
        return rightEyeBounds;
    }

    /*
     * MOUTH area정보를 제공하는 함수
     */
    public static RectF getMouthRect(PointF midPoint, float eyesDistance, RectF faceBounds) {
        return getMouthRect(midPoint, eyesDistance, faceBounds, OBJECT_HEIGHT_DIVIDE_NUM);
    }

    /*
     * MOUTH area정보를 제공하는 함수
     */
    public static RectF getMouthRect(PointF midPoint, float eyesDistance, RectF faceBounds, float objectDivideNum) {
        float objectHeight = faceBounds.height() / objectDivideNum;
        // As wide as the eye distance and starting one eye distance below the midpoint; only its
        // height depends on the face box, so the example mouth is (350, 420, 450, 451.6).
        RectF mouthBounds = new RectF( //
                midPoint.x - eyesDistance / 2.0f, // left
                midPoint.y + eyesDistance, // top
                midPoint.x + eyesDistance / 2.0f, // right
                midPoint.y + eyesDistance + objectHeight // bottom
        );

        return mouthBounds;
    }

    /*
     * 이미지가 들어오면 얼굴 영역의 이미지만 얻어낸다.
     */
    public static FaceBitmap cropFace(Bitmap src, FaceInfo faceInfo, int targetSize, boolean hasMask, Rect frameMarginRect) throws Exception, Error {
        float scale = 0;
        // Truncating to whole pixels here fixes the same origin that getFaceInfo subtracts, so the
        // crop and the feature rectangles line up.
        Rect faceRect = new Rect((int) faceInfo.faceRect.left, (int) faceInfo.faceRect.top, (int) faceInfo.faceRect.right, (int) faceInfo.faceRect.bottom);
        // The scale makes the longer side equal targetSize: a box 250 wide and 300 high with
        // targetSize 150 gives 0.5, so the face part of the output is 125 x 150.
        if (faceRect.width() > faceRect.height()) {
            scale = (float) targetSize / faceRect.width();
        } else {
            scale = (float) targetSize / faceRect.height();
        }
        
        int width = (int)(faceRect.width() * scale);
        int height = (int)(faceRect.height() * scale);
        if (!hasMask) {
            //no mask - need generate margin
            width = width + frameMarginRect.left + frameMarginRect.right;
            height = height + frameMarginRect.top + frameMarginRect.bottom;
        }
        
        Bitmap faceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(faceBitmap);
        RectF destRect = new RectF(0, 0, width, height);
        Paint paint = new Paint();
        
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        
        // With a mask only the face box is drawn, filling the whole output.
        if (hasMask) {
            canvas.drawBitmap(src, faceRect, destRect, paint);
        } else {
            Rect srcRect = new Rect();
            // Each output margin is widened back into source pixels by dividing by scale, so a
            // 10-pixel margin at scale 0.5 takes 20 source pixels; adding 0.5 before the cast
            // rounds non-negative values to the nearest pixel.
            srcRect.left = (int) (faceRect.left - frameMarginRect.left / scale + 0.5f);
            srcRect.top = (int) (faceRect.top - frameMarginRect.top / scale + 0.5f);
            srcRect.right = (int) (faceRect.right + frameMarginRect.right / scale + 0.5f);
            srcRect.bottom = (int) (faceRect.bottom + frameMarginRect.bottom / scale + 0.5f);
            canvas.drawBitmap(src, srcRect, destRect, paint);
        }
        
        
        // Margin offsets are zero with a mask because no margin was added to the output.
        return new FaceBitmap(faceBitmap, getFaceInfo(width, height, faceInfo, scale, hasMask ? 0 : frameMarginRect.left,
                hasMask ? 0 : frameMarginRect.top));
    }

    /**
     * The face rect becomes the whole output (including any margins). Each feature rect is shifted
     * to the face's top-left, multiplied by scale and moved past the left and top margins.
     */
    private static FaceInfo getFaceInfo(int width, int height, FaceInfo originFaceInfo, float scale, int marginLeft, int marginTop) {
        
        // Scaling is applied before the translation, so the margins stay in output pixels and are
        // not scaled.
        Matrix faceInfoScaleMatrix = new Matrix();
        faceInfoScaleMatrix.setScale(scale, scale);
        faceInfoScaleMatrix.postTranslate(marginLeft, marginTop);
        FaceInfo returnFaceInfo = new FaceInfo();
        returnFaceInfo.faceRect.set(0, 0, width, height);
        
        // Cast the same way as the face rect in cropFace, so this origin matches the top-left of
        // the cropped region.
        int faceOffsetX = (int)originFaceInfo.faceRect.left;
        int faceOffsetY = (int)originFaceInfo.faceRect.top;
        
        // Example: with face left 281, scale 0.5 and left margin 10, a left-eye left edge of
        // 320.375 becomes (320.375 - 281) * 0.5 + 10, about 29.7.
        returnFaceInfo.leftEyeRect.set(originFaceInfo.leftEyeRect);
        // The offset and mapping work on the copied rectangle, leaving the caller's FaceInfo
        // unchanged.
        returnFaceInfo.leftEyeRect.offset(-faceOffsetX, -faceOffsetY);
        faceInfoScaleMatrix.mapRect(returnFaceInfo.leftEyeRect);
        
        returnFaceInfo.rightEyeRect.set(originFaceInfo.rightEyeRect);
        returnFaceInfo.rightEyeRect.offset(-faceOffsetX, -faceOffsetY);
        faceInfoScaleMatrix.mapRect(returnFaceInfo.rightEyeRect);
        
        returnFaceInfo.mouthRect.set(originFaceInfo.mouthRect);
        returnFaceInfo.mouthRect.offset(-faceOffsetX, -faceOffsetY);
        faceInfoScaleMatrix.mapRect(returnFaceInfo.mouthRect);
        
        return returnFaceInfo;
    }
    
}
