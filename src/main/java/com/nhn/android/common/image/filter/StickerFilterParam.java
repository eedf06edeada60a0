/*
 * Fills the parameter structs nested in StickerFilter from an image size, a FaceInfo and fixed
 * tuning values, with one static builder per struct. The manga and caricature builders take their
 * face, eye and mouth regions from FaceInfoParam, which turns the FaceInfo float rectangles into
 * integer sticker_region values. When detection failed, FaceInfoParam makes the face cover the
 * whole image. The other builders take regions from the image bounds or straight from the eye
 * rectangles. Every builder sets image_channel to 4, and each call returns a new struct.
 */
package com.nhn.android.common.image.filter;

import android.graphics.Color;
import android.graphics.RectF;

import com.linecorp.bravo.activity.camera.model.FaceInfo;
import com.nhn.android.common.image.filter.StickerFilter.sticker_caricuture_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_color;
import com.nhn.android.common.image.filter.StickerFilter.sticker_color_fill_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_eyes_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_filter_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_manga_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_region;
import com.nhn.android.common.image.filter.StickerFilter.sticker_skin_color_param;

import jp.quatenex.android.commons.AppConfig;

public class StickerFilterParam {

    /**
     * The face region spans the whole image, so a 640x480 image gives x=0, y=0, width=640,
     * height=480.
     */
    public static StickerFilter.sticker_skin_color_param buildSkinParam(int imgWidth, int imgHeight) {
        sticker_region faceRegion = new sticker_region();
        setStickerRegion(faceRegion, 0, 0, imgWidth, imgHeight);

        sticker_skin_color_param skinParam = new sticker_skin_color_param();
        skinParam.face = faceRegion;
        skinParam.image_width = imgWidth;
        skinParam.image_height = imgHeight;
        skinParam.image_channel = 4;

        return skinParam;
    }

    public static StickerFilter.sticker_manga_param buildFaceMangaParam(int imgWidth, int imgHeight, FaceInfo faceInfo) {
        // If detection failed, this gives a full-image face, and the eye and mouth regions stay as
        // freshly constructed.
        FaceInfoParam infoParams = new FaceInfoParam(imgWidth, imgHeight, faceInfo);

        sticker_manga_param param = new sticker_manga_param();
        param.face = infoParams.face;
        param.lEye = infoParams.lEye;
        param.rEye = infoParams.rEye;
        param.mouth = infoParams.mouth;
        param.image_width = imgWidth;
        param.image_height = imgHeight;
        param.image_channel = 4;
        // These are fixed tuning values; buildFaceCaricatureParam sets the same four unless its
        // debug branch replaces them.
        param.manga_arg0 = 2.0f;
        param.manga_arg1 = 10.5f;
        param.manga_arg2 = 100.0f;
        param.manga_arg3 = 2.0f;

        return param;
    }

    public static StickerFilter.sticker_caricuture_param buildFaceCaricatureParam(int imgWidth, int imgHeight, FaceInfo faceInfo, int lineColor) {
        FaceInfoParam infoParams = new FaceInfoParam(imgWidth, imgHeight, faceInfo);

        sticker_caricuture_param param = new sticker_caricuture_param();
        param.face = infoParams.face;
        param.lEye = infoParams.lEye;
        param.rEye = infoParams.rEye;
        param.mouth = infoParams.mouth;
        param.image_width = imgWidth;
        param.image_height = imgHeight;
        param.image_channel = 4;

        param.blemish_power = 30;
        param.white_power = 30;
        param.eye_l_power = 100;
        param.eye_r_power = 100;
        param.mouth_power = 0;
        // Each radius is the integer width of its region, so an eye rectangle 23.8 wide gives a
        // radius of 23; after a failed detection these come from the untouched regions.
        param.eye_l_radius = infoParams.lEye.width;
        param.eye_r_radius = infoParams.rEye.width;
        param.mouth_radius = infoParams.mouth.width;
        // manga parameter
        param.manga_arg0 = 2.0f;
        param.manga_arg1 = 10.5f;
        param.manga_arg2 = 100.0f;
        param.manga_arg3 = 2.0f;
        // Both sides must be below 250: in a debug build, 200x180 takes the branch, while 250x100
        // does not because 250 is not below 250.
        if (AppConfig.isDebug() && imgHeight < 250 && imgWidth < 250) {
            // Warning: Test Code
            param.manga_arg0 = 1.1f;
            param.manga_arg1 = 5.0f;
            param.manga_arg2 = 60.0f;
            param.manga_arg3 = -40.0f;
        }

        // Color.red, green and blue take the 0 to 255 channels from the packed int, so 0xFF3366CC
        // gives 51, 102 and 204.
        param.lineR = Color.red(lineColor);
        param.lineG = Color.green(lineColor);
        param.lineB = Color.blue(lineColor);
        param.flow_smooth = 30;
        return param;
    }

    /**
     * The regions and line color are handled as in buildFaceCaricatureParam, but blemish power is
     * 0, eye powers are 30 and flow_smooth is 20. No manga_arg is assigned, so those fields keep
     * what a new sticker_caricuture_param holds.
     */
    public static StickerFilter.sticker_caricuture_param buildFaceCaricatureLowParam(int imgWidth, int imgHeight, FaceInfo faceInfo, int lineColor) {
        FaceInfoParam infoParams = new FaceInfoParam(imgWidth, imgHeight, faceInfo);

        sticker_caricuture_param param = new sticker_caricuture_param();
        param.face = infoParams.face;
        param.lEye = infoParams.lEye;
        param.rEye = infoParams.rEye;
        param.mouth = infoParams.mouth;
        param.image_width = imgWidth;
        param.image_height = imgHeight;
        param.image_channel = 4;

        param.blemish_power = 0;
        param.white_power = 30;
        param.eye_l_power = 30;
        param.eye_r_power = 30;
        param.mouth_power = 0;
        param.eye_l_radius = infoParams.lEye.width;
        param.eye_r_radius = infoParams.rEye.width;
        param.mouth_radius = infoParams.mouth.width;

        param.lineR = Color.red(lineColor);
        param.lineG = Color.green(lineColor);
        param.lineB = Color.blue(lineColor);
        param.flow_smooth = 20;
        return param;
    }


    /**
     * Copies the base color and the two further triples (r1..b1, r2..b2) from stickerColor, and
     * skinlumi becomes skinLuminosity; no range checks are made.
     */
    public static StickerFilter.sticker_color_fill_param buildColorFillParam(int imgWidth, int imgHeight, sticker_color stickerColor, int skinlumi) {
        sticker_color_fill_param param = new sticker_color_fill_param();
        param.image_width = imgWidth;
        param.image_height = imgHeight;
        param.image_channel = 4;
        param.r =  stickerColor.r;
        param.g =  stickerColor.g;
        param.b =  stickerColor.b;
        param.r1 = stickerColor.r1;
        param.g1 = stickerColor.g1;
        param.b1 = stickerColor.b1;
        param.r2 = stickerColor.r2;
        param.g2 = stickerColor.g2;
        param.b2 = stickerColor.b2;
        param.skinLuminosity = skinlumi;

        return param;
    }

    /**
     * Only the size, channel count and power are set, and power is passed through unchecked.
     */
    public static StickerFilter.sticker_filter_param buildStickerFilterParam(int imgWidth, int imgHeight, int power) {
        sticker_filter_param param = new sticker_filter_param();

        param.image_channel = 4;
        param.image_width = imgWidth;
        param.image_height = imgHeight;
        param.power = power;

        return param;
    }



    /**
     * Reads the eye rectangles straight from faceInfo without the isFaceDetectionFailed check that
     * FaceInfoParam makes, so both rectangles must be non-null.
     */
    public static StickerFilter.sticker_eyes_param buildStickerEyesParam(int imgWidth, int imgHeight, FaceInfo faceInfo) {

        sticker_eyes_param eyesParam = new sticker_eyes_param();

        eyesParam.image_width = imgWidth;
        eyesParam.image_height = imgHeight;
        eyesParam.image_channel = 4;

        // The regions are created here because setStickerRegion writes into an existing instance
        // instead of returning one.
        eyesParam.rEye = new sticker_region();
        eyesParam.lEye = new sticker_region();
        setStickerRegion(eyesParam.rEye, faceInfo.rightEyeRect);
        setStickerRegion(eyesParam.lEye, faceInfo.leftEyeRect);

        eyesParam.eye_l_power = 30;
        eyesParam.eye_l_radius = (int)faceInfo.leftEyeRect.width();

        eyesParam.eye_r_power = 30;
        eyesParam.eye_r_radius = (int)faceInfo.rightEyeRect.width();

        return eyesParam;
    }

    /**
     * Each float is truncated toward zero, so left 10.7 and width 20.9 give x 10 and width 20. The
     * width passed on is width() (right minus left), not the right edge.
     */
    private static void setStickerRegion(StickerFilter.sticker_region sticker_region, RectF rect) {
        setStickerRegion(sticker_region, (int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height());
    }

    private static void setStickerRegion(StickerFilter.sticker_region sticker_region, int x, int y, int width, int height) {
        sticker_region.x = x;
        sticker_region.y = y;
        sticker_region.width = width;
        sticker_region.height = height;
    }

    /**
     * Holds the four regions shared by the manga and caricature builders, computed once per call
     * from one FaceInfo.
     */
    static class FaceInfoParam {
        public StickerFilter.sticker_region face = new sticker_region();
        public StickerFilter.sticker_region lEye = new sticker_region();
        public StickerFilter.sticker_region rEye = new sticker_region();
        public StickerFilter.sticker_region mouth = new sticker_region();

        public FaceInfoParam(int imgWidth, int imgHeight, FaceInfo faceInfo) {
            face = new sticker_region();
            lEye = new sticker_region();
            rEye = new sticker_region();
            mouth = new sticker_region();

            // On failure only face is filled, spanning the whole image; faceInfo's rectangles are
            // not read.
            if (faceInfo.isFaceDetectionFailed()) {
                StickerFilterParam.setStickerRegion(face, 0, 0, imgWidth, imgHeight); // fake face
            } else {
                RectF faceRt = faceInfo.faceRect;
                RectF lEyeRt = faceInfo.leftEyeRect;
                RectF rEyeRt = faceInfo.rightEyeRect;
                RectF mouthRt = faceInfo.mouthRect;

                // Each of left, top, width() and height() is cast to int separately, with the same
                // truncation as the RectF overload.
                StickerFilterParam.setStickerRegion(face, (int) faceRt.left, (int) faceRt.top, (int) faceRt.width(), (int) faceRt.height());
                StickerFilterParam.setStickerRegion(lEye, (int) lEyeRt.left, (int) lEyeRt.top, (int) lEyeRt.width(), (int) lEyeRt.height());
                StickerFilterParam.setStickerRegion(rEye, (int) rEyeRt.left, (int) rEyeRt.top, (int) rEyeRt.width(), (int) rEyeRt.height());
                StickerFilterParam.setStickerRegion(mouth, (int) mouthRt.left, (int) mouthRt.top, (int) mouthRt.width(), (int) mouthRt.height());
            }

        }
    }
}
