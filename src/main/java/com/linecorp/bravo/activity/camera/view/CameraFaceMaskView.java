/*
 * Draws a translucent overlay with shapes cut out of it, in one of three modes: a guide outline
 * built from the first face mask item (MONKEY), a fixed shape (FIXED_SHAPE), or head-shot hair and
 * face paths with an optional hair bitmap (HEAD_SHOT). HeadShotHelper builds the paths to fit the
 * view. onSizeChanged therefore rebuilds them, stores a default face rectangle in the CameraModel
 * and reapplies any hair and face items set earlier. Mode and colour changes only adjust paints
 * and invalidate, and onDraw does all compositing in an offscreen layer. setModel must be called
 * before the first size change, and a mode set before the first draw.
 */
package com.linecorp.bravo.activity.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.linecorp.bravo.activity.camera.controller.HeadShotHelper;
import com.linecorp.bravo.activity.camera.model.CameraModel;
import com.linecorp.bravo.activity.camera.model.FaceInfo;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.bravo.core.controller.JsonResourceLoader;
import com.linecorp.bravo.core.model.StickerModel;
import com.linecorp.bravo.core.type.GabalHairType;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.storage.preference.DebugModePreference;
import com.linecorp.bravo.utils.graphic.GraphicUtils;

import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class CameraFaceMaskView extends ImageView {
    /**
     * Selects which paths onDraw cuts out of the overlay and whether the head-shot bitmap is
     * drawn.
     */
    public static enum MASK_MODE {
        MONKEY, HEAD_SHOT, FIXED_SHAPE
    }

    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    /**
     * Clears destination pixels to fully transparent wherever a path is drawn, punching holes into
     * the filled layer.
     */
    private static Xfermode XFERMODE_CLEAR = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    /**
     * Only the colour part of this constant takes effect: setFaceDetectSuccess calls setAlpha
     * right after setColor, which replaces the alpha.
     */
    private static final int COLOR_FACE_DETECTION_FAIL = 0x00ff8b8b;
    private static final int COLOR_FACE_DETECTION_SUCCESS = 0xffffffff;
    /**
     * These fractions are turned into 0-255 alphas by truncation: 0.7 gives 178, 0.1 gives 25, 0.9
     * gives 229.
     */
    private static final float MONKEY_MASK_ALPHA = 0.7f;
    private static final float MONKEY_MASK_FAILED_ALPHA = 0.1f;
    private static final float HEADSHOT_MASK_ALPHA = 0.9f;

    private int cameraBottomButtonsLayerHeight;
    private Paint paintBg, paintTransparent, paintFaceSuccess, paintFaceFail;
    /**
     * Picks the outline paint in MONKEY mode; it starts true, so the success outline shows before
     * any detection result arrives.
     */
    private boolean faceDetectSuccess = true;
    private MASK_MODE maskMode;
    /**
     * Rebuilt from the first face mask item at each size change; its bounds are written into
     * defaultMonkeyMaskRect.
     */
    private Path faceMonkeyPath = new Path();
    private Path fixedShapePath = new Path();
    private HeadShotItem fixedShape;
    private CameraModel model;
    private RectF defaultMonkeyMaskRect = new RectF();
    /**
     * Covers the whole view, set in onSizeChanged; it bounds every saveLayer in onDraw.
     */
    private RectF saveLayerRect = new RectF();
    Paint debugPaint = new Paint();
    /**
     * Read only by the debug drawing in onDraw.
     */
    FaceInfo faceInfo;

    public CameraFaceMaskView(Context context) {
        super(context);
        init();
    }

    public CameraFaceMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraFaceMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setModel(CameraModel model) {
        this.model = model;
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        paintBg = new Paint();
        paintBg.setColor(Color.BLACK);
        paintBg.setAlpha((int)(255 * MONKEY_MASK_ALPHA));

        // Colour 0 is transparent; once onDraw sets the CLEAR mode only the shape drawn matters,
        // not the colour.
        paintTransparent = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paintTransparent.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTransparent.setColor(0);

        paintFaceSuccess = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paintFaceSuccess.setStyle(Paint.Style.STROKE);
        paintFaceSuccess.setStrokeWidth(GraphicUtils.dipsToPixels(1.5f));
        paintFaceSuccess.setColor(COLOR_FACE_DETECTION_SUCCESS);

        paintFaceFail = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paintFaceFail.setStyle(Paint.Style.STROKE);
        paintFaceFail.setStrokeWidth(GraphicUtils.dipsToPixels(1.5f));
        paintFaceFail.setColor(Color.RED);

        // 카메라 버튼 아래 본문의 높이:
        // 일단 이 부근은 쓰지 않는것으로 일단 처리함
        cameraBottomButtonsLayerHeight = GraphicUtils.dipsToPixels(76);
        cameraBottomButtonsLayerHeight = 0;

        if (AppConfig.isDebug()) {
            debugPaint.setColor(Color.RED);
            debugPaint.setStyle(Paint.Style.STROKE);
            debugPaint.setStrokeWidth(3);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Paths are rebuilt only when the size really changes; faceList.get(0) needs the loader's
        // face mask list to be non-empty, and model must already be set.
        if (w != oldw || h != oldh) {
            List<HeadShotItem> faceList = JsonResourceLoader.getInstance().getFaceMaskList();
            HeadShotItem faceMonkeyItem = faceList.get(0);

            RectF maxHeadShotRect = new RectF(0, 0, w, h);
            // Head-shot area that HeadShotHelper derives from the full view rectangle; all paths
            // are built against it so they line up.
            maxHeadShotRect = HeadShotHelper.calcHeadShotRectInMaskView(maxHeadShotRect);
            HeadShotHelper.buildHeadShotPath(faceMonkeyItem, maxHeadShotRect, faceMonkeyPath);
            if (fixedShape != null) {
                HeadShotHelper.buildHeadShotPath(fixedShape, maxHeadShotRect, fixedShapePath);
            }

            // Stored in the model; onDraw reads it back in debug mode to draw it in red.
            this.model.setDefaultFaceRect(HeadShotHelper.calcDefaultFaceRectInMaskView(new RectF(0, 0, w, h)));
            faceMonkeyPath.computeBounds(defaultMonkeyMaskRect, true);

            // Items set before layout were built against a zero size, so each one present is
            // rebuilt here.
            if (mHairItem != null) {
                setHeadShotHairItem(mHairItem);
            }
            if (mFaceItem != null) {
                setHeadShotFaceItem(mFaceItem);
            }

            LOG.info(String.format("onSizeChanged w:%d h:%d", w, h));
        }

        saveLayerRect.set(0, 0, w, h);
    }

    public void updateMask(final StickerModel stickerModel) {
        // stickerModel is ignored; any update switches to head-shot mode.
        changeToHeadshotMask();
    }

    public void changeToMonkeyMask() {
        // Only the alpha changes here, so the colour stays as last set: black from init, white
        // after head-shot mode or a successful detection, or the failure colour.
        maskMode = MASK_MODE.MONKEY;
        this.paintBg.setAlpha((int)(255 * MONKEY_MASK_ALPHA));
        invalidate();
    }

    public void changeToHeadshotMask() {
        maskMode = MASK_MODE.HEAD_SHOT;
        this.paintBg.setColor(Color.WHITE);
        this.paintBg.setAlpha((int)(255 * HEADSHOT_MASK_ALPHA));

        invalidate();
    }


    public void setFaceDetectSuccess(boolean bSuccess) {
        // Outside MONKEY mode only the flag is stored, and it still picks the outline paint if
        // MONKEY mode is entered later. In MONKEY mode the overlay becomes white at 0.7 on success
        // or the failure colour at 0.1 on failure.
        this.faceDetectSuccess = bSuccess;

        if (maskMode == MASK_MODE.MONKEY) {
            if (bSuccess) {
                this.paintBg.setColor(Color.WHITE);
                this.paintBg.setAlpha((int)(255 * MONKEY_MASK_ALPHA));
            } else {
                this.paintBg.setColor(COLOR_FACE_DETECTION_FAIL);
                this.paintBg.setAlpha((int)(255 * MONKEY_MASK_FAILED_ALPHA));
            }
        }

        invalidate();
    }

    private HeadShotItem	mHairItem;
    private HeadShotItem	mFaceItem;
    /**
     * Both start empty, so HEAD_SHOT mode draws the overlay with no holes until items are set.
     */
    private Path 	hairPath 		= new Path();
    private Path 	facePath 		= new Path();
    /**
     * These three are set only for a gabalHair item, and a non-null headShotBitmap is what makes
     * onDraw draw it.
     */
    RectF	headShotDstRect = null;
    Bitmap	headShotBitmap = null;
    Rect	headShotSrcRect = null;

    public void setHeadShotHairItem(HeadShotItem hairItem) {
        this.mHairItem = hairItem;
        RectF maxHeadShotRect = new RectF(0, 0, getWidth(), getHeight());
        maxHeadShotRect = HeadShotHelper.calcHeadShotRectInMaskView(maxHeadShotRect);

        // A gabalHair item's hair is a bitmap, not a path. hairPath is emptied so only the face
        // hole is cut, and the bitmap's area from 0,0 to HEAD_SHOT_WIDTH, HEAD_SHOT_HEIGHT is
        // stretched over the head-shot rectangle. The resource is decoded again on every call.
        if (hairItem.gabalHair) {	//install 리소스.
            headShotSrcRect = new Rect(0,0,HeadShotHelper.HEAD_SHOT_WIDTH,HeadShotHelper.HEAD_SHOT_HEIGHT);
            headShotDstRect = maxHeadShotRect;
            hairPath.reset();

            GabalHairType type = GabalHairType.find(hairItem.name);
            headShotBitmap = BitmapFactory.decodeResource(getResources(), type.getResourceId());
            invalidate();
        }
        else {
            // Clearing the bitmap stops onDraw from drawing an earlier gabal hair over the
            // path-based hair.
            headShotBitmap = null;
            HeadShotHelper.buildHeadShotPath(hairItem, maxHeadShotRect, hairPath);
            invalidate();
        }
    }

    public void setHeadShotFaceItem(HeadShotItem faceItem) {
        this.mFaceItem = faceItem;
        RectF maxHeadShotRect = new RectF(0, 0, getWidth(), getHeight());
        maxHeadShotRect = HeadShotHelper.calcHeadShotRectInMaskView(maxHeadShotRect);

        HeadShotHelper.buildHeadShotPath(faceItem, maxHeadShotRect, facePath);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch (maskMode) {
            case MONKEY: {
                // Drawing into an offscreen layer confines CLEAR to the overlay drawn in this
                // layer, leaving what super.onDraw drew intact; restoreToCount then composites the
                // layer back.
                int saveLayerCount = canvas.saveLayer(saveLayerRect, null, Canvas.ALL_SAVE_FLAG);
                canvas.drawPaint(paintBg);

                paintTransparent.setXfermode(XFERMODE_CLEAR);
                canvas.drawPath(faceMonkeyPath, paintTransparent);

                // The outline is drawn after the clear with a normal paint, so it stays visible
                // along the hole's edge.
                if (faceDetectSuccess) {
                    canvas.drawPath(faceMonkeyPath, paintFaceSuccess);
                } else {
                    canvas.drawPath(faceMonkeyPath, paintFaceFail);
                }

                canvas.restoreToCount(saveLayerCount);
                break;
            }

            case FIXED_SHAPE : {
                int saveLayerCount = canvas.saveLayer(saveLayerRect, null, Canvas.ALL_SAVE_FLAG);
                canvas.drawPaint(paintBg);

                paintTransparent.setXfermode(XFERMODE_CLEAR);
                canvas.drawPath(fixedShapePath, paintTransparent);
                canvas.drawPath(fixedShapePath, paintFaceSuccess);
                canvas.restoreToCount(saveLayerCount);
                break;
            }

            case HEAD_SHOT: {
                if (hairPath == null || facePath == null) {
                    return;
                }

                int saveLayerCount = canvas.saveLayer(saveLayerRect, null, Canvas.ALL_SAVE_FLAG);
                canvas.drawPaint(paintBg);

                paintTransparent.setXfermode(XFERMODE_CLEAR);
                canvas.drawPath(hairPath, paintTransparent);
                canvas.drawPath(facePath, paintTransparent);

                canvas.restoreToCount(saveLayerCount);
                // Drawn after the layer is restored, so the bitmap sits on top of the overlay and
                // is untouched by the clearing.
                if (headShotBitmap != null) {
                    canvas.drawBitmap(headShotBitmap, headShotSrcRect, headShotDstRect, null);
                }

                break;
            }
        }

        // Debug outlines: the model's default face rectangle in red and, when present, the last
        // rectangle passed to setFaceDetectInfo in green.
        if (AppConfig.isDebug()) {
            if (DebugModePreference.instance().isShowFaceSkinRect()) {
                debugPaint.setColor(Color.RED);
                canvas.drawRect(this.model.getDefaultFaceRect(), debugPaint);

                if (faceInfo != null) {
                    debugPaint.setColor(Color.GREEN);
                    canvas.drawRect(faceInfo.faceRect, debugPaint);
                }
            }
        }
    }

    public void setFaceDetectInfo(FaceInfo faceInfoInConfirmBitmap) {
        // Only stored, with no invalidate, so it shows at the next redraw.
        this.faceInfo = faceInfoInConfirmBitmap;
    }
}
