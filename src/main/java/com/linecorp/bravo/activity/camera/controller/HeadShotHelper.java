package com.linecorp.bravo.activity.camera.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.linecorp.bravo.BravoApplication;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotFocusRect;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.bravo.activity.camera.model.headshot.PathItem;
import com.linecorp.bravo.core.MemoryStrategy;
import com.linecorp.bravo.core.controller.JsonResourceLoader;
import com.linecorp.bravo.core.type.GabalHairType;
import com.linecorp.bravo.infra.LogTag;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Geometry of the head shot: the 640x852 canvas of the shape data, where it sits in the mask view,
 * and the crop of a confirm image into the chosen hair and face shapes.
 */
public class HeadShotHelper {
    private static final LogObject LOG = LogTag.LOG_CAMERA;

    public static final int HEAD_SHOT_WIDTH = 640;
    public static final int HEAD_SHOT_HEIGHT = 852;

    /** The face area inside the head-shot canvas (the same rect as HeadShotFocusRect's). */
    private static final RectF FACE_RECT_IN_HEAD_SHOT = new RectF(125, 200, 515, 752);

    /**
     * The largest 640:852 rect that fits in the view, centred.
     */
    public static RectF calcHeadShotRectInMaskView(RectF viewBounds) {
        float scale = Math.min(viewBounds.width() / HEAD_SHOT_WIDTH, viewBounds.height() / HEAD_SHOT_HEIGHT);
        float width = HEAD_SHOT_WIDTH * scale;
        float height = HEAD_SHOT_HEIGHT * scale;
        float left = viewBounds.centerX() - width / 2;
        float top = viewBounds.centerY() - height / 2;
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * Where a face is expected when none is detected: the face area of the head shot in the view.
     */
    public static RectF calcDefaultFaceRectInMaskView(RectF bounds) {
        return HeadShotFocusRect.getHeadShotFaceRectForScreen(calcHeadShotRectInMaskView(bounds));
    }

    /**
     * Builds the item's path, given in its own width x height canvas, scaled into dst. An item
     * without paths (a wig bitmap) gives an empty path.
     */
    public static void buildHeadShotPath(HeadShotItem item, RectF dst, Path out) {
        out.reset();
        if (item == null || item.pathList == null) {
            return;
        }
        for (PathItem pathItem : item.pathList) {
            pathItem.pathType.buildPath(out, pathItem.pointList);
        }
        out.transform(toHeadShotMatrix(item.width, item.height, dst));
    }

    private static Matrix toHeadShotMatrix(float width, float height, RectF dst) {
        Matrix matrix = new Matrix();
        matrix.setScale(dst.width() / width, dst.height() / height);
        matrix.postTranslate(dst.left, dst.top);
        return matrix;
    }

    public static HeadShotItem findHeadShotHairItem(String name) {
        return findItem(JsonResourceLoader.getInstance().getHeadShotHairList(), name);
    }

    public static HeadShotItem findHeadShotFaceItem(String name) {
        return findItem(JsonResourceLoader.getInstance().getHeadShotFaceList(), name);
    }

    /** Null when no item has that name. */
    private static HeadShotItem findItem(List<HeadShotItem> list, String name) {
        for (HeadShotItem item : list) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        LOG.warn("HeadShotHelper: no head-shot item named " + name);
        return null;
    }

    /**
     * Cuts the head-shot area out of a confirm-screen image and scales it to the head-shot face
     * size, the input size of the head-shot filters.
     */
    public static Bitmap makeBitmapForFilter(Bitmap confirmBitmap) {
        RectF headShotRect = calcHeadShotRectInMaskView(new RectF(0, 0, confirmBitmap.getWidth(), confirmBitmap.getHeight()));
        int width = MemoryStrategy.getHeadShotFaceSize();
        int height = Math.round(width * (float) HEAD_SHOT_HEIGHT / HEAD_SHOT_WIDTH);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Rect src = new Rect();
        headShotRect.round(src);
        new Canvas(bitmap).drawBitmap(confirmBitmap, src, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }

    /**
     * Keeps the part of the head-shot image inside the hair and face shapes, transparent outside,
     * with an outline of the given thickness and colour; a wig hair is drawn over it. With no
     * items, the default mask shape is used.
     */
    public static Bitmap cropHeadShot(Bitmap src, HeadShotItem hairItem, HeadShotItem faceItem, float borderThickness,
            int outlineColor, int faceIndex) {
        LOG.debug(String.format("cropHeadShot face %d: hair=%s, face=%s", faceIndex,
                hairItem == null ? null : hairItem.name, faceItem == null ? null : faceItem.name));
        RectF dst = calcHeadShotRectInMaskView(new RectF(0, 0, src.getWidth(), src.getHeight()));
        if (hairItem == null && faceItem == null) {
            faceItem = JsonResourceLoader.getInstance().getFaceMaskList().get(0);
        }
        Path shape = new Path();
        Path part = new Path();
        buildHeadShotPath(hairItem, dst, shape);
        buildHeadShotPath(faceItem, dst, part);
        shape.op(part, Path.Op.UNION);

        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawPath(shape, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        paint.setXfermode(null);

        if (borderThickness > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderThickness);
            paint.setColor(outlineColor);
            canvas.drawPath(shape, paint);
        }
        if (hairItem != null && hairItem.gabalHair) {
            Bitmap wig = BitmapFactory.decodeResource(BravoApplication.getContext().getResources(),
                    GabalHairType.find(hairItem.name).getResourceId());
            canvas.drawBitmap(wig, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return result;
    }

    /**
     * A face without a mask carries its margins; scaling by this keeps its whole bitmap at the
     * face size.
     */
    public static float getNoFaceMaskDeltaScale() {
        Rect margin = MemoryStrategy.getFaceMargin();
        return (float) MemoryStrategy.getFaceSize() / (MemoryStrategy.getFaceSize() + margin.left + margin.right);
    }

    /**
     * How much larger the face is in a head-shot bitmap than in a face bitmap, so that a sticker's
     * face scale gives both the same face size.
     */
    public static float getHeadShotFaceDeltaScale() {
        float faceWidthInHeadShot = FACE_RECT_IN_HEAD_SHOT.width() * MemoryStrategy.getHeadShotFaceSize() / HEAD_SHOT_WIDTH;
        return faceWidthInHeadShot / MemoryStrategy.getFaceSize();
    }
}
