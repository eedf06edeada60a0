/*
 * Composes sticker bitmaps by layering per-face images onto one canvas: body, lower body, skin,
 * upper skin, face mask, the processed face and an image balloon. makeBig builds the full-size
 * result, which for animated stickers is sized to the body frame plus a margin. makeThumb builds a
 * thumbnail from a camera model. Both loop over faces from the last index down and choose a layer
 * order by sticker type. Face, skin and upper-skin bitmaps come from the shared
 * FilteredBitmapContainer, which restoreFromFileCacherIfNeeded can refill from a file cache, and
 * static skin layers fall back to file resources. Layer order matters because several draws use
 * PorterDuff modes that paint behind (DST_OVER), clip (DST_IN) or erase (DST_OUT) what is already
 * on the canvas.
 */
package com.linecorp.bravo.core.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.StaticLayout;

import com.linecorp.bravo.activity.camera.controller.HeadShotHelper;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.core.MemoryStrategy;
import com.linecorp.bravo.core.model.FaceJsonModel;
import com.linecorp.bravo.core.model.FilteredBitmapContainer;
import com.linecorp.bravo.core.model.StickerFramePoint;
import com.linecorp.bravo.core.model.StickerFramePointList;
import com.linecorp.bravo.core.model.StickerItemData;
import com.linecorp.bravo.core.model.StickerJson;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.core.type.ImageBalloonLocationType;
import com.linecorp.bravo.core.type.StickerType;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.infra.annotation.NotMainThread;
import com.linecorp.bravo.utils.RawImageFileCacherExImpl;
import com.linecorp.bravo.utils.graphic.ImageUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;

public class StickerMaker {

    /**
     * Sizes and margins are read once from MemoryStrategy when the class loads. IMAGE_SIZE and
     * THUMB_IMAGE_SIZE give the ratio that moves full-size coordinates into thumbnail space. The
     * face margins fix where the face centre sits inside a padded face bitmap.
     */
    public static final int IMAGE_SIZE = MemoryStrategy.getStickerSize();
    public static final int THUMB_IMAGE_SIZE = MemoryStrategy.getStickerThumbSize();
    public static final Rect FACE_IMAGE_MARGIN = MemoryStrategy.getFaceMargin();
    public static final Rect FACE_THUMB_IMAGE_MARGIN = MemoryStrategy.getFaceThumbMargin();
    public static final int FACE_SIZE = MemoryStrategy.getFaceSize();
    public static final int FACE_THUMB_SIZE = MemoryStrategy.getFaceThumbSize();

    private static final LogObject LOG = LogTag.LOG_CORE;

    private static final int WATER_MARK_LEFT_MARGIN = 617 - 61;
    private static final int WATER_MARK_BOTTOM_MARGIN = 8;


    /**
     * Callback that receives the finished bitmap; notifyMakeCompleted skips it when it is null.
     */
    public static interface OnMakeCompletedListener {

        void onMakeCompleted(Bitmap finalResult);
    }

    /**
     * The two animation scales nearly cancel: 1.1111112 × 0.90 ≈ 1.0. makeBig grows the canvas by
     * the first so the warped face has room around the body, then shrinks the result by the
     * second, which gives roughly the body size back.
     */
    private static final float ANIMATION_EXPAND_SCALE = 1.1111112f;
    private static final float ANIMATION_SHRINK_SCALE = 0.90f;

    /**
     * Static, so one 640×640 ARGB buffer is shared by all instances and passed as the last
     * argument to every StickerResourceFactory.loadFileBitmap call in this class.
     */
    private static Bitmap reusedBitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);

    /**
     * Holds face, skin and upper-skin bitmaps keyed by face index and thumb flag; the draw methods
     * read it and restoreFromFileCacherIfNeeded fills it.
     */
    private FilteredBitmapContainer container;

    /**
     * Drawing paints reused across calls. Each method here that sets an xfermode clears it again
     * after drawing, so the next draw starts in the default source-over mode; dropping a reset
     * would make later layers composite in the leftover mode.
     */
    private Paint paint;

    private Paint maskPaint;


    private static ExecutorService executor = Executors.newSingleThreadExecutor();


    public StickerMaker() {
        // The draw methods read this field, while makeBig reaches the container through
        // getInstance() for prepareBitmapInContainer.
        container = FilteredBitmapContainer.getInstance();
        initPaint();
    }

    /**
     * Both paints filter and anti-alias, so bitmaps that are rotated, scaled or warped draw
     * smoothly.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setFilterBitmap(true);
        maskPaint.setAntiAlias(true);
    }

    private void notifyMakeCompleted(OnMakeCompletedListener listener, Bitmap finalResult){
        if (listener != null) {
            listener.onMakeCompleted(finalResult);
        }
    }

    /**
     * Refills empty container slots for each face from the file cache: the face bitmap under the
     * cache name for the sticker type, the skin bitmap and, for head-shot stickers, the upper
     * skin. Slots that already hold a bitmap are left alone, so repeated calls reload nothing.
     * Sticker types without a case below get no face bitmap. SKETCH is the one case that passes
     * true as the fifth argument to setFaceBitmap.
     */
    public void restoreFromFileCacherIfNeeded(RawImageFileCacherExImpl fileCacher, StickerModel stickerModel, boolean isThumb) {

        for (int faceIndex = 0; faceIndex < stickerModel.getFaceCount(); faceIndex++) {
            boolean hasFaceMask = stickerModel.getCoreData().hasFaceMask();
            Bitmap bitmap = null;
            switch (stickerModel.getStickerType()) {
                case CARICATURE: {
                    if (container.getFaceBitmap(StickerType.CARICATURE, isThumb, faceIndex) == null) {
                        bitmap = getBitmapFromFileCacher(fileCacher, FilterAdapter.FILE_NAME_FACE_CARICATURE);
                        container.setFaceBitmap(StickerType.CARICATURE, hasFaceMask, bitmap, isThumb, false, faceIndex);
                    }
                    break;
                }
                case CARICATURE_LOW: {
                    if (container.getFaceBitmap(StickerType.CARICATURE_LOW, isThumb, faceIndex) == null) {
                        bitmap = getBitmapFromFileCacher(fileCacher, FilterAdapter.FILE_NAME_FACE_CARICATURE_LOW);
                        container.setFaceBitmap(StickerType.CARICATURE_LOW, hasFaceMask, bitmap, isThumb, false, faceIndex);
                    }
                    break;
                }
                case SKETCH: {
                    if (container.getFaceBitmap(StickerType.SKETCH, isThumb, faceIndex) == null) {
                        bitmap = getBitmapFromFileCacher(fileCacher, FilterAdapter.FILE_NAME_FACE_MANGA);
                        container.setFaceBitmap(StickerType.SKETCH, hasFaceMask, bitmap, isThumb, true, faceIndex);
                    }
                    break;
                }
                case REAL_WS: {
                    if (container.getFaceBitmap(StickerType.REAL_WS, isThumb, faceIndex) == null) {
                        bitmap = getBitmapFromFileCacher(fileCacher, FilterAdapter.FILE_NAME_FACE_REAL);
                        container.setFaceBitmap(StickerType.REAL_WS, hasFaceMask, bitmap, isThumb, false, faceIndex);
                    }
                    break;
                }
                case HEAD_SHOT: {
                    if (container.getFaceBitmap(StickerType.HEAD_SHOT, isThumb, faceIndex) == null) {
                        bitmap = getBitmapFromFileCacher(fileCacher, FilterAdapter.FILE_NAME_FACE_HEADSHOT);
                        container.setFaceBitmap(StickerType.HEAD_SHOT, hasFaceMask, bitmap, isThumb, false, faceIndex);
                    }
                    break;
                }
                case FIXED_HEAD_SHOT: {
                    if (container.getFaceBitmap(StickerType.FIXED_HEAD_SHOT, isThumb, faceIndex) == null) {
                        bitmap = getBitmapFromFileCacher(fileCacher, FilterAdapter.FILE_NAME_FACE_FIXEDSHAPE);
                        container.setFaceBitmap(StickerType.FIXED_HEAD_SHOT, hasFaceMask, bitmap, isThumb, false, faceIndex);
                    }
                    break;
                }
            }

            // Skin is restored for every sticker type and is keyed by sticker id, face index and
            // thumb flag rather than by sticker type.
            if (!container.isContainSkinBitmap(faceIndex, isThumb)) {
                String resName = StickerResourceName.getSkinImgName(stickerModel.stickerId, isThumb, faceIndex);
                bitmap = getBitmapFromFileCacher(fileCacher, resName);
                container.setSkinBitmap(bitmap, faceIndex, isThumb);
            }

            // Upper skin is restored here only for the two head-shot types; the other types draw
            // upper skin from the container or from file resources at draw time.
            if (stickerModel.isHeadShot() || stickerModel.isFixedHeadShot()) {
                if (container.getUpperSkinBitmap(faceIndex, isThumb) == null) {
                    String resName = StickerResourceName.getUpperSkinImgName(stickerModel.stickerId, isThumb, faceIndex);
                    bitmap = getBitmapFromFileCacher(fileCacher, resName);
                    container.setUpperSkinBitmap(bitmap, faceIndex, isThumb);
                }
            }
        }
    }

    private Bitmap getBitmapFromFileCacher(RawImageFileCacherExImpl fileCacher, String imageName) {
        SafeBitmap safeBitmap = fileCacher.getSafeBitmapFromCache(imageName);
        Bitmap filtered = SafeBitmap.getBitmapSafely(safeBitmap);
        // A name that was never cached, such as a missing upper skin, leaves the slot empty.
        if (filtered == null) {
            return null;
        }
        // The bitmap is copied before safeBitmap is released, so the returned bitmap outlives that
        // release. copy always makes a new bitmap, where createBitmap may hand back the same one.
        final Bitmap copiedBmp = filtered.copy(filtered.getConfig(), false);
        safeBitmap.release();
        return copiedBmp;
    }

    /**
     * 최종 StickerBitmap 만들기
     */
    @NotMainThread
    public Bitmap makeBig(StickerModel stickerInfo, int animationIndex, int itemToImageIndex) throws Exception, Error {
        // Plain sticker form: no background and no watermark.
        return makeBig(stickerInfo, false, false, animationIndex, itemToImageIndex);
    }

    public Bitmap makeBig(StickerModel stickerInfo, boolean includeBackground, boolean includeWatermark, int animationIndex, int itemToImageIndex) throws Exception, Error {
        // prepareBitmapInContainer readies the container for this sticker and itemToImageIndex
        // before any draw reads from it, so it must stay ahead of the face loop.
        System.gc();
        FilteredBitmapContainer.getInstance().prepareBitmapInContainer(stickerInfo, itemToImageIndex);
        StickerJson stickerJson = stickerInfo.getCoreData().getStickerJson();
        boolean animation = stickerJson.animation;
        String stickerId = stickerInfo.stickerId;
        int resultWidth = IMAGE_SIZE;
        int resultHeight = IMAGE_SIZE;
        int xOffset = 0;
        int yOffset = 0;

        // For animated stickers the canvas is the body frame size grown by ANIMATION_EXPAND_SCALE,
        // with the body centred. For a 320×320 body, 320 × 1.1111112 = 355.56, truncated to 355,
        // and xOffset = (355 − 320) / 2 = 17, so each per-face layer is drawn 17 px in from the
        // left and top. Without a body resource the size falls back to 320 and a line is logged.
        if (animation) {
            String imageResourceName = StickerResourceName.getBodyImgName(stickerId, false, 0, animationIndex);
            Bitmap bodyBitmap = StickerResourceFactory.loadFileBitmap(imageResourceName, false, false, reusedBitmap);
            int bodyWidth;
            int bodyHeight;
            if (bodyBitmap != null) {
                bodyWidth = bodyBitmap.getWidth();
                bodyHeight = bodyBitmap.getHeight();
            } else {
                bodyWidth = bodyHeight = 320;
                LOG.info(String.format("makeBig(): no body resource. %s, %s", stickerId, imageResourceName));
            }

            resultWidth = (int) (bodyWidth * ANIMATION_EXPAND_SCALE);
            resultHeight = (int) (bodyHeight * ANIMATION_EXPAND_SCALE);
            xOffset = (resultWidth - bodyWidth) / 2;
            yOffset = (resultHeight - bodyHeight) / 2;
        }

        Bitmap resultBitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        // Faces are drawn from the highest index down to 0, so face 0 is composited last and lands
        // on top of the earlier faces.
        for (int faceIndex = stickerInfo.getFaceCount() - 1; faceIndex >= 0; faceIndex--) {

            switch (stickerInfo.getStickerType()) {
                // Head-shot order: lower body and skin use DST_OVER and so slide behind whatever
                // is already on the canvas, the face stamp goes on top of them, and upper skin and
                // body are then drawn over the face.
                case HEAD_SHOT:
                case FIXED_HEAD_SHOT: {
                    // edit된 face + foreground를 그린다.
                    drawLowerBodyImage(stickerId, canvas, false, faceIndex, animationIndex, xOffset, yOffset);
                    drawSkinImage(stickerInfo, canvas, PorterDuff.Mode.DST_OVER, false, faceIndex, animationIndex, xOffset, yOffset);
                    drawEditedFaceStamp(container, stickerInfo, canvas, paint, false, faceIndex, false, animationIndex, itemToImageIndex, xOffset, yOffset);

                    drawUpperSkinImage(stickerInfo, canvas, false, faceIndex, animationIndex, xOffset, yOffset);
                    drawBodyImage(stickerId, canvas, false, faceIndex, animationIndex, xOffset, yOffset);

                    break;
                }
                default: {
                    // Face 0 gets its own layer, so its DST_IN mask clips only that face's drawing
                    // and its DST_OVER layers fill behind it inside the layer; restoreToCount then
                    // composites the layer over the faces already drawn. The other face indices
                    // draw straight onto the canvas.
                    int saveLayerCount = 0;
                    if (faceIndex == 0) {
                        RectF bound = new RectF(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
                        saveLayerCount = canvas.saveLayer(bound, null, Canvas.ALL_SAVE_FLAG);
                    }

                    // edit된 face + background를 그린다.
                    drawEditedFaceStamp(container, stickerInfo, canvas, paint, false, faceIndex, false, animationIndex, itemToImageIndex, xOffset, yOffset);

                    // The face is drawn before the mask because DST_IN keeps only pixels already
                    // present where the mask is opaque. Lower body and skin then slide behind the
                    // clipped face with DST_OVER, and upper skin and body cover it.
                    drawFaceMaskingImage(stickerInfo, canvas, false, faceIndex, xOffset, yOffset);
                    drawLowerBodyImage(stickerId, canvas, false, faceIndex, animationIndex, xOffset, yOffset);
                    drawSkinImage(stickerInfo, canvas, PorterDuff.Mode.DST_OVER, false, faceIndex, animationIndex, xOffset, yOffset);
                    // This is the sticker-id overload, which looks up upper skin by a name without
                    // animationIndex, unlike the head-shot branch.
                    drawUpperSkinImage(stickerId, canvas, false, faceIndex, xOffset, yOffset);
                    drawBodyImage(stickerId, canvas, false, faceIndex, animationIndex, xOffset, yOffset);

                    if (faceIndex == 0) {
                        canvas.restoreToCount(saveLayerCount);
                    }

                    break;
                }
            }
        }

        // Balloons are added after every face, so an image balloon sits above all face layers, or
        // behind everything when its location is BACK.
        drawEditedImageBalloon(stickerInfo, canvas, paint, false);
        drawEditedTextBalloon(stickerInfo.getItemData(), canvas, paint, false);

        // The background uses DST_OVER, so it only shows through transparent pixels and must come
        // after all layers; drawn earlier, it would hide any later DST_OVER layer behind it.
        if (includeBackground) {
            addBackgroundForJpg(resultBitmap);
        }

        if (includeWatermark) {
            drawWaterMark(canvas);
        }

        // Shrinks the expanded canvas back toward the body size: a 355 px canvas becomes roughly
        // 320 px.
        if (animation) {
            resultBitmap = ImageUtils.scaleGracefully(resultBitmap, ANIMATION_SHRINK_SCALE, true);
        }

        return resultBitmap;
    }

    /**
     * Take Camera로 부터 Thumb 만들기
     */
    @NotMainThread
    public Bitmap makeThumb(CameraModel cameraModel, boolean isFaceCache, int animationIndex) throws IOException {
        Canvas canvas;
        Bitmap resultBitmap;

        // The thumbnail has no animation margin, so the offsets stay 0. Body and lower body use
        // frame 0, and isFaceCache chooses between drawing the cached face directly and drawing
        // the edited face stamp.
        resultBitmap = Bitmap.createBitmap(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(resultBitmap);

        int xOffset = 0;
        int yOffset = 0;

        StickerModel stickerInfo = cameraModel.stickerModel;

        for (int faceIndex = stickerInfo.getFaceCount() - 1; faceIndex >= 0; faceIndex--) {
            switch (stickerInfo.getStickerType()) {
                case HEAD_SHOT:
                case FIXED_HEAD_SHOT: {
                    drawLowerBodyImage(stickerInfo.stickerId, canvas, true, faceIndex, 0, xOffset, yOffset);
                    drawSkinImage(stickerInfo.stickerId, canvas, PorterDuff.Mode.DST_OVER, true, faceIndex, xOffset, yOffset);

                    // In this head-shot branch drawFace is called directly with itemToImageIndex
                    // −1, so the face is drawn whether or not cameraModel.isTaken(faceIndex) is
                    // true.
                    if (isFaceCache) {
                        drawFace(stickerInfo, canvas, true, faceIndex, true, animationIndex, -1, xOffset, yOffset);
                    } else {
                        drawEditedFaceStamp(container, stickerInfo, canvas, paint, true, faceIndex, false, animationIndex, -1, xOffset, yOffset);
                    }

                    drawUpperSkinImage(stickerInfo.stickerId, canvas, true, faceIndex, xOffset, yOffset);
                    drawBodyImage(stickerInfo.stickerId, canvas, true, faceIndex, 0, xOffset, yOffset);

                    break;
                }

                default: {
                    int saveLayerCount = 0;
                    if (faceIndex == 0) {
                        RectF bound = new RectF(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
                        saveLayerCount = canvas.saveLayer(bound, null, Canvas.ALL_SAVE_FLAG);
                    }

                    // The CameraModel overloads draw the face and its mask only when
                    // cameraModel.isTaken(faceIndex); for an untaken face the skin and body layers
                    // are still drawn.
                    if (isFaceCache) {
                        drawFace(cameraModel, canvas, true, faceIndex, false, animationIndex);
                    } else {
                        drawEditedFaceStamp(container, stickerInfo, canvas, paint, true, faceIndex, false, animationIndex, -1, xOffset, yOffset);
                    }

                    drawFaceMaskingImage(cameraModel, canvas, true, faceIndex);
                    drawLowerBodyImage(stickerInfo.stickerId, canvas, true, faceIndex, 0, xOffset, yOffset);
                    drawSkinImage(stickerInfo.stickerId, canvas, PorterDuff.Mode.DST_OVER, true, faceIndex, xOffset, yOffset);
                    drawUpperSkinImage(stickerInfo.stickerId, canvas, true, faceIndex, xOffset, yOffset);
                    drawBodyImage(stickerInfo.stickerId, canvas, true, faceIndex, 0, xOffset, yOffset);

                    if (faceIndex == 0) {
                        canvas.restoreToCount(saveLayerCount);
                    }

                    break;
                }
            }
        }

        // With isFaceCache the image balloon is drawn whenever the sticker JSON has one; otherwise
        // it is drawn only when the sticker has no item data. Text balloons are skipped for the
        // face cache.
        if (isFaceCache) {
            drawImageBalloonImage(stickerInfo.getStickerJson(), canvas, true);
        } else {
            drawEditedImageBalloon(stickerInfo, canvas, paint, true);
        }

        if (!isFaceCache) {
            drawEditedTextBalloon(stickerInfo.getItemData(), canvas, paint, true);
        }

        return resultBitmap;
    }

    /**
     * Fills the bitmap in place with the background gradient. Because the fill uses DST_OVER,
     * transparent and partly transparent pixels take the background while opaque pixels keep their
     * colour.
     */
    public void addBackgroundForJpg(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);

        drawBackground(canvas);
    }

    /**
     * DST_IN keeps existing pixels only where the mask has alpha, scaled by that alpha, and clears
     * the rest; inside a saveLayer only that layer is cut. When there is no mask resource, nothing
     * is clipped.
     */
    private void drawFaceMaskingImage(StickerModel stickerInfo, Canvas canvas, boolean isThumb, int faceIndex, int xOffset, int yOffset) {
        String imageResourceName;

        imageResourceName = StickerResourceName.getFaceMaskImgName(stickerInfo.stickerId, isThumb, faceIndex);
        Bitmap faceMaskBitmap = StickerResourceFactory.loadFileBitmap(imageResourceName, isThumb, false, reusedBitmap);
        if (faceMaskBitmap != null) {
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); // to mask off camera image
            canvas.drawBitmap(faceMaskBitmap, xOffset, yOffset, maskPaint);
            maskPaint.setXfermode(null);
        }
    }

    /**
     * Only taken faces are masked; the offsets are 0 because the thumbnail has no animation
     * margin.
     */
    private void drawFaceMaskingImage(CameraModel cameraModel, Canvas canvas, boolean isThumb, int faceIndex) {
        if (cameraModel.isTaken(faceIndex)) {
            drawFaceMaskingImage(cameraModel.stickerModel, canvas, isThumb, faceIndex, 0, 0);
        }
    }

    /**
     * Forwards with itemToImageIndex −1 and zero offsets, and only for faces the camera model
     * marks as taken.
     */
    private void drawFace(CameraModel cameraModel, Canvas canvas, boolean isThumb, int faceIndex, boolean isHeadShot, int animationIndex) throws IOException {
        if (cameraModel.isTaken(faceIndex)) {
            drawFace(cameraModel.stickerModel, canvas, isThumb, faceIndex, isHeadShot, animationIndex, -1, 0, 0);
        }
    }

    /**
     * Places the container's face bitmap for itemToImageIndex at the face centre from the sticker
     * JSON. Static stickers rotate and scale the bitmap around that centre, and animated stickers
     * warp it onto the frame's four corner points. A missing or recycled bitmap logs a warning and
     * draws nothing.
     */
    private void drawFace(StickerModel stickerInfo, Canvas canvas, boolean isThumb, int faceIndex, boolean isHeadShot, int animationIndex, int itemToImageIndex, int xOffset, int yOffset) throws IOException {
        Bitmap faceBitmap = container.getFaceBitmap(itemToImageIndex);
        if (faceBitmap == null || faceBitmap.isRecycled()) {
            LOG.warn("face bitmap is null!! stickerId = " + stickerInfo.stickerId);
            return;
        }

        FaceJsonModel face = stickerInfo.getStickerJson().faces.get(faceIndex);
        boolean hasFaceMask = stickerInfo.getCoreData().hasFaceMask();
        PointF faceDrawPos = face.getFaceCenter();

        float drawLeft, drawTop;
        float faceImgOriginCenterRatioX;
        float faceImgOriginCenterRatioY;

        // A masked face on a non-head-shot sticker is centred on the face point. Otherwise an
        // anchor ratio gives the fraction of the bitmap that lies left of and above the point: 0.5
        // for head shots, or the face centre inside the padded face bitmap.
        if (hasFaceMask && !isHeadShot) {
            drawLeft = faceDrawPos.x - faceBitmap.getWidth() / 2.0f;
            drawTop = faceDrawPos.y - faceBitmap.getHeight() / 2.0f;
        } else {

            if (isHeadShot) {
                faceImgOriginCenterRatioX = 0.5f;
                faceImgOriginCenterRatioY = 0.5f;
            } else {
                // Example: margins of 20 left and 20 right with FACE_SIZE 200 give (20 + 100) /
                // 240 = 0.5; margins of 40 left and 0 right give 140 / 240 ≈ 0.58, which shifts
                // the bitmap further left of the point.
                faceImgOriginCenterRatioX = (FACE_IMAGE_MARGIN.left + (FACE_SIZE / 2.0f)) / (FACE_IMAGE_MARGIN.left + FACE_SIZE + FACE_IMAGE_MARGIN.right);
                faceImgOriginCenterRatioY = (FACE_IMAGE_MARGIN.top + (FACE_SIZE / 2.0f)) / (FACE_IMAGE_MARGIN.top + FACE_SIZE + FACE_IMAGE_MARGIN.bottom);
            }

            drawLeft = faceDrawPos.x - faceBitmap.getWidth() * faceImgOriginCenterRatioX;
            drawTop = faceDrawPos.y - faceBitmap.getHeight() * faceImgOriginCenterRatioY;
        }

        // For thumbnails the face point is rescaled in place by THUMB_IMAGE_SIZE / IMAGE_SIZE and
        // the anchor is recomputed with the thumbnail margins; with sizes 640 and 240, x = 320
        // becomes 120. Unlike the full-size branch, a face mask here centres the bitmap for head
        // shots as well.
        if (isThumb) {
            faceDrawPos.x = faceDrawPos.x * THUMB_IMAGE_SIZE / IMAGE_SIZE;
            faceDrawPos.y = faceDrawPos.y * THUMB_IMAGE_SIZE / IMAGE_SIZE;

            if (hasFaceMask) {
                drawLeft = faceDrawPos.x - faceBitmap.getWidth() / 2.0f;
                drawTop = faceDrawPos.y - faceBitmap.getHeight() / 2.0f;
            } else {
                if (isHeadShot) {
                    faceImgOriginCenterRatioX = 0.5f;
                    faceImgOriginCenterRatioY = 0.5f;
                } else {
                    faceImgOriginCenterRatioX = (FACE_THUMB_IMAGE_MARGIN.left + (FACE_THUMB_SIZE / 2.0f)) / (FACE_THUMB_IMAGE_MARGIN.left + FACE_THUMB_SIZE + FACE_THUMB_IMAGE_MARGIN.right);
                    faceImgOriginCenterRatioY = (FACE_THUMB_IMAGE_MARGIN.top + (FACE_THUMB_SIZE / 2.0f)) / (FACE_THUMB_IMAGE_MARGIN.top + FACE_THUMB_SIZE + FACE_THUMB_IMAGE_MARGIN.bottom);
                }

                drawLeft = faceDrawPos.x - faceBitmap.getWidth() * faceImgOriginCenterRatioX;
                drawTop = faceDrawPos.y - faceBitmap.getHeight() * faceImgOriginCenterRatioY;
            }
        }

        // Faces without a mask are scaled by the no-mask delta. Head-shot stickers then replace
        // the scale entirely: the JSON face scale is divided by the head-shot delta and, for
        // thumbnails, shrunk by the same size ratio as the position.
        float rotate = face.faceAngle;
        float scale = face.faceScale;

        // scale 보정
        if (!hasFaceMask && !isHeadShot) {
            scale *= HeadShotHelper.getNoFaceMaskDeltaScale();
        }

        if (stickerInfo.isHeadShot() || stickerInfo.isFixedHeadShot()) {
            scale = face.getFaceScale() / HeadShotHelper.getHeadShotFaceDeltaScale();

            if (isThumb) {
                scale = THUMB_IMAGE_SIZE * scale / IMAGE_SIZE;
            }
        }

        // save and restore around the transform keep the rotation, scale or warp from leaking into
        // later layers on the shared canvas.
        canvas.save();
        StickerJson stickerJson = stickerInfo.getCoreData().getStickerJson();
        if (stickerJson.animation) {
            // The matrix is translate × polyToPoly × scale. preScale first stretches the face
            // bitmap to the canvas size, setPolyToPoly maps the canvas corners (top-left,
            // top-right, bottom-left, bottom-right) onto the frame points in that order, and
            // postTranslate shifts the result by the offsets. The bitmap's bottom-right corner
            // therefore lands on p3 plus (xOffset, yOffset). The JSON rotation and scale are not
            // used on this path.
            Matrix matrix = new Matrix();

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            // Frames are indexed from animationIndex - 1, so animated stickers need animationIndex
            // of 1 or more. With 0, get(-1) throws.
            StickerFramePointList frame = stickerJson.stickerFrameJson.frameList.get(animationIndex - 1);
            float[] src = new float[]{
                    0, 0,
                    width, 0,
                    0, height,
                    width, height,
            };

            // Each frame needs at least four points, read in the same corner order as src.
            List<StickerFramePoint> points = frame.points;
            StickerFramePoint p0 = points.get(0);
            StickerFramePoint p1 = points.get(1);
            StickerFramePoint p2 = points.get(2);
            StickerFramePoint p3 = points.get(3);
            float[] dst = new float[]{
                    p0.x, p0.y,
                    p1.x, p1.y,
                    p2.x, p2.y,
                    p3.x, p3.y,
            };

            matrix.setPolyToPoly(src, 0, dst, 0, 4);

            float sx = (float) width / (float) faceBitmap.getWidth();
            float sy = (float) height / (float) faceBitmap.getHeight();
            matrix.preScale(sx, sy);
            matrix.postTranslate(xOffset, yOffset);

            canvas.concat(matrix);

            canvas.drawBitmap(faceBitmap, 0, 0, paint);
        } else {
            canvas.rotate(rotate, faceDrawPos.x, faceDrawPos.y);
            canvas.scale(scale, scale, faceDrawPos.x, faceDrawPos.y);
            canvas.drawBitmap(faceBitmap, drawLeft, drawTop, paint);
        }

        canvas.restore();
    }

    /**
     * Draws the face, cut for head shots, at the given offsets. Without item data the face goes
     * straight onto the canvas. Otherwise it is first drawn into a scratch bitmap the size of the
     * body area at zero offset, so the erase below touches only the face and not the layers
     * already on the canvas.
     */
    private void drawEditedFaceStamp(FilteredBitmapContainer container, StickerModel stickerInfo, Canvas canvas, Paint paint, boolean isThumb, int faceIndex, boolean isEditMode, int animationIndex, int itemToImageIndex, int xOffset, int yOffset) throws IOException {
        boolean isHeadShot = stickerInfo.isHeadShot() || stickerInfo.isFixedHeadShot();

        if (stickerInfo.getItemData() == null) {
            drawFace(stickerInfo, canvas, isThumb, faceIndex, isHeadShot, animationIndex, itemToImageIndex, xOffset, yOffset);
            return;
        }

        // 좌우, 상하 여백을 뺀 크기
        int bmpW = canvas.getWidth() - xOffset * 2;
        int bmpH = canvas.getHeight() - yOffset * 2;

        Bitmap copyFaceBitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
        Canvas copyCanvas = new Canvas(copyFaceBitmap);
        drawFace(stickerInfo, copyCanvas, isThumb, faceIndex, isHeadShot, animationIndex, itemToImageIndex, 0, 0);

        if (isHeadShot) {
            // For head shots DST_OUT erases everything from zoomMargin down, leaving only a strip
            // at the top of the face. zoomMargin is zoomScale plus 1 (minus 3 in edit mode) on a
            // 640-pixel scale, converted to the canvas height: zoomScale 100 on a 320 px canvas
            // gives 101 / 640 × 320 = 50.5.
            float margin = stickerInfo.getStickerJson().zoomScale + (isEditMode ? -3 : +1);
            float zoomMargin = margin / 640.0f * canvas.getHeight();
            RectF zoomArea = new RectF(0, zoomMargin, canvas.getWidth(), canvas.getHeight());

            copyCanvas.save();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setStyle(Paint.Style.FILL);
            copyCanvas.drawRect(zoomArea, paint);

            // The shared paint's xfermode is cleared before the scratch bitmap is drawn back, so
            // that final draw uses source-over instead of erasing.
            paint.setXfermode(null);
            copyCanvas.restore();
        }

        canvas.drawBitmap(copyFaceBitmap, xOffset, yOffset, paint);
    }

    /**
     * Draws the sticker's image balloon centred on its JSON position and rotated about that point.
     * A BACK location uses DST_OVER, so the balloon sits behind everything drawn so far; any other
     * location draws over it. Nothing is drawn when the JSON has no balloon or the resource does
     * not load.
     */
    private void drawImageBalloonImage(StickerJson stickerJson, Canvas canvas, boolean isThumb) {
        if (!stickerJson.imageBlnExist) {
            return;
        }

        PointF imageBalloonPos = stickerJson.getImageBlnCenter();
        float rotate = stickerJson.imageBlnAngle;
        String imageResourceName = StickerResourceName.getImageBalloonImgName(stickerJson.stickerId, isThumb);
        Bitmap sticker = StickerResourceFactory.loadFileBitmap(imageResourceName, isThumb, false, reusedBitmap);
        if (sticker == null) {
            return;
        }

        float stickerLeft = imageBalloonPos.x - sticker.getWidth() / 2.0f;
        float stickerTop = imageBalloonPos.y - sticker.getHeight() / 2.0f;

        // Thumbnails rescale the centre in place by the thumbnail ratio, then recompute the
        // top-left corner from the loaded bitmap's size.
        if (isThumb) {
            imageBalloonPos.x = imageBalloonPos.x * THUMB_IMAGE_SIZE / IMAGE_SIZE;
            imageBalloonPos.y = imageBalloonPos.y * THUMB_IMAGE_SIZE / IMAGE_SIZE;

            stickerLeft = imageBalloonPos.x - sticker.getWidth() / 2.0f;
            stickerTop = imageBalloonPos.y - sticker.getHeight() / 2.0f;
        }

        PorterDuff.Mode mode;
        if (stickerJson.imageBlnLocation == ImageBalloonLocationType.BACK) {
            mode = PorterDuff.Mode.DST_OVER;
        } else {
            mode = PorterDuff.Mode.SRC_OVER;
        }

        maskPaint.setXfermode(new PorterDuffXfermode(mode));
        canvas.save();
        canvas.rotate(rotate, imageBalloonPos.x, imageBalloonPos.y);
        canvas.drawBitmap(sticker, stickerLeft, stickerTop, maskPaint);
        maskPaint.setXfermode(null);
        canvas.restore();
    }

    /**
     * The body is drawn over everything already on the canvas in the default mode; a missing
     * resource is skipped.
     */
    private void drawBodyImage(String stickerId, Canvas canvas, boolean isThumb, int faceIndex, int animationIndex, int xOffset, int yOffset) {
        String imageResourceName;
        imageResourceName = StickerResourceName.getBodyImgName(stickerId, isThumb, faceIndex, animationIndex);
        Bitmap body = StickerResourceFactory.loadFileBitmap(imageResourceName, isThumb, false, reusedBitmap);
        if (body != null) {
            canvas.drawBitmap(body, xOffset, yOffset, paint);
        }
    }

    /**
     * DST_OVER puts the lower body behind whatever is already on the canvas; on an empty area it
     * acts like a normal draw.
     */
    private void drawLowerBodyImage(String stickerId, Canvas canvas, boolean isThumb, int faceIndex, int animationIndex, int xOffset, int yOffset) {
        String imageResourceName = StickerResourceName.getLowerBodyImgName(stickerId, isThumb, faceIndex, animationIndex);
        Bitmap lowerBodyBitmap = StickerResourceFactory.loadFileBitmap(imageResourceName, isThumb, false, reusedBitmap);
        if (lowerBodyBitmap != null) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawBitmap(lowerBodyBitmap, xOffset, yOffset, paint);
            paint.setXfermode(null);
        }
    }

    /**
     * Prefers the container's upper skin and falls back to the file resource when the slot is
     * empty or recycled; nothing is drawn when both are missing. The resource name has no
     * animationIndex.
     */
    private void drawUpperSkinImage(String stickerId, Canvas canvas, boolean isThumb, int faceIndex, int xOffset, int yOffset) {
        String imageResourceName;
        imageResourceName = StickerResourceName.getUpperSkinImgName(stickerId, isThumb, faceIndex);
        Bitmap upperSkinBitmap = container.getUpperSkinBitmap(faceIndex, isThumb);
        if (upperSkinBitmap == null || upperSkinBitmap.isRecycled()) {
            upperSkinBitmap = StickerResourceFactory.loadFileBitmap(imageResourceName, isThumb, false, reusedBitmap);
            if (upperSkinBitmap == null) {
                return;
            }
        }
        canvas.drawBitmap(upperSkinBitmap, xOffset, yOffset, maskPaint);
    }

    /**
     * Animated stickers take the per-frame upper skin from the container only, keyed by the
     * frame's resource name, and draw nothing when it is absent. Static stickers behave like the
     * sticker-id overload.
     */
    private void drawUpperSkinImage(StickerModel stickerModel, Canvas canvas, boolean isThumb, int faceIndex, int animationIndex, int xOffset, int yOffset) {
        Bitmap upperSkinBitmap;
        if (stickerModel.getStickerJson().animation) {
            String imageResourceName = StickerResourceName.getUpperSkinImgName(stickerModel.stickerId, isThumb, faceIndex, animationIndex);
            upperSkinBitmap = container.getAnimationUpperSkinBitmap(imageResourceName, faceIndex, isThumb);
            if (upperSkinBitmap == null || upperSkinBitmap.isRecycled()) { // 애니메이션은 무조건 나와야 함, file로 부터 가져올 방법이 없음
                return;
            }
        } else {
            upperSkinBitmap = container.getUpperSkinBitmap(faceIndex, isThumb);
            if (upperSkinBitmap == null || upperSkinBitmap.isRecycled()) {
                String imageResourceName = StickerResourceName.getUpperSkinImgName(stickerModel.stickerId, isThumb, faceIndex);
                upperSkinBitmap = StickerResourceFactory.loadFileBitmap(imageResourceName, isThumb, false, reusedBitmap);
                if (upperSkinBitmap == null) {
                    return;
                }
            }
        }

        canvas.drawBitmap(upperSkinBitmap, xOffset, yOffset, maskPaint);
    }

    /**
     * Container first, with the file resource as fallback. A null mode draws in the default
     * source-over; the callers here pass DST_OVER, so the skin goes behind existing pixels.
     */
    private void drawSkinImage(String stickerId, Canvas canvas, PorterDuff.Mode mode, boolean isThumb, int faceIndex, int xOffset, int yOffset) {
        Bitmap skinBitmap = container.getSkinBitmap(faceIndex, isThumb);
        if (skinBitmap == null || skinBitmap.isRecycled()) {
            String imageResourceName = StickerResourceName.getSkinImgName(stickerId, isThumb, faceIndex);
            skinBitmap = StickerResourceFactory.loadFileBitmap(imageResourceName, isThumb, false, reusedBitmap);
            if (skinBitmap == null) {
                return;
            }
        }
        maskPaint.setXfermode(mode == null ? null : new PorterDuffXfermode(mode));
        canvas.drawBitmap(skinBitmap, xOffset, yOffset, maskPaint);
        maskPaint.setXfermode(null);
    }

    /**
     * Same lookup as the sticker-id overload, except that animated stickers read a per-frame
     * bitmap from the container only and log when it is missing.
     */
    private void drawSkinImage(StickerModel stickerModel, Canvas canvas, PorterDuff.Mode mode, boolean isThumb, int faceIndex, int animationIndex, int xOffset, int yOffset) {
        Bitmap skinBitmap;
        if (stickerModel.getStickerJson().animation) {
            String imageResourceName = StickerResourceName.getSkinImgName(stickerModel.stickerId, isThumb, faceIndex, animationIndex);
            skinBitmap = container.getAnimationSkinBitmap(imageResourceName, faceIndex, isThumb);
            if (skinBitmap == null || skinBitmap.isRecycled()) { // 애니메이션은 무조건 나와야 함, file로 부터 가져올 방법이 없음
                LOG.info(String.format("%s.drawSkinImage(): animation skinBitmap is NULL", getClass().getSimpleName()));
                return;
            }
        } else {
            skinBitmap = container.getSkinBitmap(faceIndex, isThumb);
            if (skinBitmap == null || skinBitmap.isRecycled()) {
                // This name includes animationIndex, unlike drawSkinImage(String, ...), which uses
                // the three-argument name.
                String imageResourceName = StickerResourceName.getSkinImgName(stickerModel.stickerId, isThumb, faceIndex, animationIndex);
                skinBitmap = StickerResourceFactory.loadFileBitmap(imageResourceName, isThumb, false, reusedBitmap);
                if (skinBitmap == null) {
                    LOG.info(String.format("%s.drawSkinImage(): skinBitmap is NULL", getClass().getSimpleName()));
                    return;
                }
            }
        }
        maskPaint.setXfermode(mode == null ? null : new PorterDuffXfermode(mode));
        canvas.drawBitmap(skinBitmap, xOffset, yOffset, maskPaint);
        maskPaint.setXfermode(null);
    }

    /**
     * Builds its own Paint so the shared paints keep their state. The gradient runs vertically
     * from y 0 to y 10, and CLAMP holds the end colour for every row below 10, so most of the fill
     * is the second colour. DST_OVER keeps the fill behind existing content.
     */
    public void drawBackground(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        paint.setShader(new LinearGradient(0, 0, 0, 10, 0xfff9fff9, 0xfff5fdff, android.graphics.Shader.TileMode.CLAMP));
        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
    }

    public void drawWaterMark(Canvas canvas) {
    }

    private void drawEditedImageBalloon(StickerModel stickerInfo, Canvas canvas, Paint paint, boolean isThumb) {
        if (stickerInfo.getItemData() == null) {
            drawImageBalloonImage(stickerInfo.getStickerJson(), canvas, isThumb);
        }
    }

    private void drawEditedTextBalloon(StickerItemData saveInfo, Canvas canvas, Paint paint, boolean isThumb) {
    }

    /**
     * Fits a text layout into rect by shrinking it, never enlarging, uniformly along the tighter
     * axis, then centres it. For a 200×100 rect and a 400×50 layout, scaleX = 0.5 and scaleY = 1,
     * so scale = 0.5; the text becomes 200×25 and is moved (100 − 25) / 2 = 37.5 down. The
     * translate and scale stay on the canvas, so a caller that draws afterwards needs its own save
     * and restore. A null or empty rect, or a null layout, draws nothing.
     */
    public static void drawText(RectF rect, StaticLayout textLayout, Canvas canvas, float xOffset, float yOffset) {
        if (rect == null || rect.width() <= 0 || rect.height() <= 0 || textLayout == null) {
            return;
        }

        float scaleX = 1.0f;
        if (rect.width() < textLayout.getWidth()) {
            scaleX = rect.width() / textLayout.getWidth();
        }

        float scaleY = 1.0f;
        if (rect.height() < textLayout.getHeight()) {
            scaleY = rect.height() / textLayout.getHeight();
        }

        float scale = Math.min(scaleX, scaleY);

        canvas.translate(rect.left + xOffset + (rect.width() - textLayout.getWidth() * scale) / 2, rect.top + yOffset + (rect.height() - textLayout.getHeight() * scale) / 2);
        canvas.scale(scale, scale);
        textLayout.draw(canvas);
    }

}
