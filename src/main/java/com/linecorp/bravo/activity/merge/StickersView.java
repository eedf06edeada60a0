/*
 * Draws a stack of animated sticker models in a 640 by 640 unit space, scaled into a square area
 * of the view, and lets touches select, move, scale, rotate, flip, delete and clone them. All
 * items live in one list that is also the paint order; after updateBg the background item sits at
 * index 0, and selecting it means nothing is selected. Each DraggableItem holds its translation,
 * scale and angle, which onDraw turns into a matrix, and the touch listener edits the selected
 * item's fields. Drawing the guide line stores the screen positions of the flip, delete and rotate
 * buttons, and the click and touch code hit-test against the positions from that most recent draw.
 * Animation runs by self-reposting runnables, which are tied to a generation counter so that start
 * and stop can drop runnables that are still pending.
 */
package com.linecorp.bravo.activity.merge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.linecorp.bravo.BravoApplication;
import com.linecorp.lineselfie.android.R;
import com.linecorp.bravo.utils.graphic.GraphicUtils;

import java.util.ArrayList;

public class StickersView extends View {
    /**
     * Radius in dp around a button's center within which a touch counts as hitting that button;
     * init converts it to pixels once.
     */
    private static final int BTN_CLICK_RANGE_DP = 30;
    /**
     * Read by isStickerCloneable, which adds one for the background entry in the list.
     */
    private static final int MAX_STICKER_NUM = 10;
    /**
     * The clamps apply to both pinch gestures and rotate-button drags; the default scale is
     * applied by addStickerModel.
     */
    private static final float MAX_STICKER_SCALE = 2.0f;
    private static final float MIN_STICKER_SCALE = 0.5f;
    private static final float DEFAULT_STICKER_SCALE = 1.3f;
    /**
     * How far in dp a single finger must travel from its down point before the gesture becomes a
     * move.
     */
    private static final int DEFAULT_MOVE_BEGIN_DP = 10;
    /**
     * Added to transX and transY, so it is in the 640-unit sticker space, not screen pixels.
     */
    private static final int CLONE_MOVE_PX = 40;
    private static final int SELECT_COLOR = 0xff5086fc;
    private static final int CURTAIN_COLOR = 0xffffffff;

    /**
     * Kept only so that onBgLoaded can attach a callback to it.
     */
    private BitmapHolder bgBitmaps;

    // animation flags.
    private int frameId = 0;
    /**
     * Generation token: startAnimation and stopAnimation both increment it, so a runnable posted
     * under an older value sees a mismatch and stops rescheduling.
     */
    private int animationId = 0;
    /**
     * Delay in milliseconds passed to postDelayed between frames.
     */
    private int animationDelay = 1;

    // drawable items.
    private ArrayList<DraggableItem> animationStickerModelList = new ArrayList<>();
    /**
     * Placeholder background that wraps a 1x1 bitmap until setBgImages or setBgDraggableItem
     * replaces it through updateBg.
     */
    private DraggableItem bgSticker = new DraggableItem(
        new ImageAnimationStickerModel(new Bitmap[] { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }));
    /**
     * When this equals bgSticker, no guide is drawn and drag, flip and delete are refused.
     */
    private DraggableItem selectedSticker = bgSticker;
    /**
     * Source model for the background; updateBg wraps it in a fresh item sized by fillBg.
     */
    private AnimationStickerModel bgStickerModel;

    // paint objects for drawing.
    private Paint selectLinePaint = new Paint();
    private Paint curtainPaint = new Paint();
    private Paint bitmapPaint = new Paint();

    // to adjust sticker drawing position based on canvas widget size.
    private Rect centerDrawRect = new Rect();
    /**
     * Full view size, used only to extend the curtain bands to the view edges.
     */
    private int layoutWidth = 1;
    private int layoutHeight = 1;

    // ui params.
    private float[] flipBtnPos = new float[2];
    /**
     * Button centers in view pixels relative to the drawing area's top-left, the same space as the
     * touch coordinates; the guide-line drawing fills them.
     */
    private Bitmap  flipBtnBitmap;
    private float[] deleteBtnPos = new float[2];
    private Bitmap  deleteBtnBitmap;
    private float[] rotateBtnPos = new float[2];
    private Bitmap  rotateBtnBitmap;
    /**
     * Set in init from BTN_CLICK_RANGE_DP.
     */
    private float   btnClickRangePx = 0.0f;

    public StickersView(Context context) {
        super(context);
        init();
    }

    public StickersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Adds the placeholder background as the first list entry, sets up the paints, decodes the
     * three button icons from the application's resources and installs the touch listener.
     */
    public void init() {
        animationStickerModelList.add(bgSticker);

        selectLinePaint.setStyle(Paint.Style.STROKE);
        selectLinePaint.setColor(SELECT_COLOR);
        // getDimension returns pixels, so the outline width follows screen density.
        selectLinePaint.setStrokeWidth(getContext().getResources().getDimension(R.dimen.focus_line));
        selectLinePaint.setAntiAlias(true);

        curtainPaint.setColor(CURTAIN_COLOR);

        // Converted through GraphicUtils.dipsToPixels, which is not part of this view.
        btnClickRangePx = GraphicUtils.dipsToPixels(BTN_CLICK_RANGE_DP);

        flipBtnBitmap =
            BitmapFactory.decodeResource(BravoApplication.getContext().getResources(),
                R.drawable.edit_btn_flip_normal);
        deleteBtnBitmap =
            BitmapFactory.decodeResource(BravoApplication.getContext().getResources(),
                R.drawable.edit_btn_delete_normal);
        rotateBtnBitmap =
            BitmapFactory.decodeResource(BravoApplication.getContext().getResources(),
                R.drawable.edit_btn_zoom_normal);
        setupTouchHandler();
    }

    /**
     * Draws in three passes: stickers in the scaled 640 space, then the guide for the selected
     * item, then the curtain last so it covers whatever spills outside the square. One Matrix is
     * shared; drawStickers leaves it set for the last item, and drawGuideLine rebuilds it for the
     * selected item.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Matrix drawingMatrix = new Matrix();

        canvas.save();
        {
            // to draw actual sticker images, adjust drawing area size and position.
            canvas.translate(centerDrawRect.left, centerDrawRect.top);
            // Maps 640 units onto the square; for a 1080-pixel square the factor is 1080 / 640 =
            // 1.6875.
            canvas.scale(1.0f * centerDrawRect.width() / 640,
                1.0f * centerDrawRect.height() / 640);
            // draw sticker images.
            drawStickers(canvas, frameId, drawingMatrix);
        }
        canvas.restore();

        canvas.save();
        {
            canvas.translate(centerDrawRect.left, centerDrawRect.top);
            // draw sticker selecting guide widget.
            drawGuideLine(canvas, drawingMatrix);
        }
        canvas.restore();

        // draw curtains to hide the area outside the drawing rect.
        drawCurtain(canvas);
    }

    /**
     * Draw sticker images.
     */
    public void drawStickers(Canvas canvas, int drawFrameId, Matrix drawingMatrix) {
        // List order is paint order: index 0, the background, is drawn first and later entries on
        // top. onClick walks the list backwards, so the topmost sticker wins a hit test.
        for (DraggableItem item : animationStickerModelList) {
            canvas.save();
            {
                applyMatrixForSticker(canvas, item, drawingMatrix);
                item.animationStickerModel.onDraw(canvas, drawFrameId);
            }
            canvas.restore();
        }
    }

    /**
     * Draw sticker selecting guide line.
     */
    private void drawGuideLine(Canvas canvas, Matrix drawingMatrix) {
        // Same 640-to-view factors that onDraw uses for the stickers.
        float xDrawScale = 1.0f * centerDrawRect.width() / 640;
        float yDrawScale = 1.0f * centerDrawRect.height() / 640;

        canvas.save();
        {
            // draw guide line in sticker coordinates scaled to the view.
            canvas.scale(xDrawScale, yDrawScale);

            // On the scaled canvas, applying the sticker transform lets the outline be drawn with
            // the sticker-local rect.
            applyMatrixForSticker(canvas, selectedSticker, drawingMatrix);
            Rect rect = selectedSticker.animationStickerModel.getRect();

            // After this, drawingMatrix maps sticker-local points straight to view pixels relative
            // to the drawing area, which the button methods use to place icons on the unscaled
            // canvas.
            drawingMatrix.postScale(xDrawScale, yDrawScale);

            if (isStickerDraggable()) {
                canvas.drawRect(rect, selectLinePaint);

                // Restoring before drawing the buttons keeps the icons at their bitmap size and
                // unflipped; the flip and rotate methods rotate their own icon by the sticker
                // angle.
                canvas.restore();

                // Flip sits at the rect's left middle, delete at its top-right and rotate at its
                // bottom-right; each call saves its mapped point for the hit tests.
                drawFlipBtn(canvas, selectedSticker.angle, rect, drawingMatrix);
                drawDeleteBtn(canvas, rect, drawingMatrix);
                drawRotateBtn(canvas, selectedSticker.angle, rect, drawingMatrix);
            } else {
                // With the background selected, no outline or buttons are drawn and the button
                // position arrays keep their earlier values.
                canvas.restore();
            }
        }
    }

    /**
     * Apply matrix to sticker's Canvas instance.
     */
    private void applyMatrixForSticker(Canvas canvas, DraggableItem draggableItem, Matrix drawingMatrix) {
        // Flip is applied last, as a mirror about the rect center in sticker-local space, so the
        // image is reversed without moving.
        Rect rect = draggableItem.animationStickerModel.getRect();
        updateMatrixForSticker(drawingMatrix, draggableItem);
        canvas.concat(drawingMatrix);

        if (draggableItem.isFlip) {
            canvas.scale(-1f, 1f, rect.centerX(), rect.centerY());
        }
    }

    /**
     * Update matrix for applied to sticker's Canvas instance.
     */
    @NonNull
    private Rect updateMatrixForSticker(Matrix drawingMatrix, DraggableItem item) {
        // Because every step is a pre-operation, a point is rotated first, then scaled, then
        // translated, with rotation and scale both about the rect center. For rect (0,0,200,100),
        // scale 2, angle 0 and translation (220,270), corner (0,0) scales to (-100,-50) and ends
        // at (120,220).
        Rect rect = item.animationStickerModel.getRect();
        drawingMatrix.reset();
        drawingMatrix.preTranslate(item.transX, item.transY);
        drawingMatrix.preScale(item.scale, item.scale,
            rect.centerX(), rect.centerY());
        drawingMatrix.preRotate(item.angle,
            rect.centerX(), rect.centerY());
        // Returned so that isStickerIntersect can reuse the same rect.
        return rect;
    }

    private void drawFlipBtn(Canvas canvas, float angle, Rect rect, Matrix drawingMatrix) {
        // Left-middle of the rect, mapped to view pixels through the matrix prepared by
        // drawGuideLine.
        flipBtnPos[0] = rect.left;
        flipBtnPos[1] = rect.centerY();
        drawingMatrix.mapPoints(flipBtnPos);
        canvas.save();
        {
            // Centers the icon on the mapped point; half sizes use integer division.
            float bitmapLeft = flipBtnPos[0] - (flipBtnBitmap.getWidth() / 2);
            float bitmapTop = flipBtnPos[1] - (flipBtnBitmap.getHeight() / 2);
            // Turns the icon about its own center so it follows the sticker's angle.
            canvas.rotate(angle, flipBtnPos[0], flipBtnPos[1]);
            canvas.drawBitmap(flipBtnBitmap, bitmapLeft, bitmapTop, bitmapPaint);
        }
        canvas.restore();
    }

    private void drawDeleteBtn(Canvas canvas, Rect rect, Matrix drawingMatrix) {
        // Only drawn when the list holds more than two entries, i.e. the background plus at least
        // two stickers; the icon is not rotated, unlike the other two.
        if (isDeletable()) {
            deleteBtnPos[0] = rect.right;
            deleteBtnPos[1] = rect.top;
            drawingMatrix.mapPoints(deleteBtnPos);
            canvas.drawBitmap(deleteBtnBitmap,
                deleteBtnPos[0] - (deleteBtnBitmap.getWidth() / 2),
                deleteBtnPos[1] - (deleteBtnBitmap.getHeight() / 2),
                bitmapPaint);
        }
    }

    private void drawRotateBtn(Canvas canvas, float angle, Rect rect, Matrix drawingMatrix) {
        rotateBtnPos[0] = rect.right;
        rotateBtnPos[1] = rect.bottom;
        drawingMatrix.mapPoints(rotateBtnPos);
        canvas.save();
        {
            float bitmapLeft = rotateBtnPos[0] - (rotateBtnBitmap.getWidth() / 2);
            float bitmapTop = rotateBtnPos[1] - (rotateBtnBitmap.getHeight() / 2);
            canvas.rotate(angle, rotateBtnPos[0], rotateBtnPos[1]);
            canvas.drawBitmap(rotateBtnBitmap, bitmapLeft, bitmapTop, bitmapPaint);
        }
        canvas.restore();
    }

    /**
     * Draw curtain to hide the area outside the drawing rect.
     */
    public void drawCurtain(Canvas canvas) {
        // Paints four white bands around centerDrawRect: left, top, right and bottom. In portrait
        // the top band spans the full width, from 0 to the rect's top.
        canvas.drawRect(0, centerDrawRect.top, centerDrawRect.left, centerDrawRect.bottom,
            curtainPaint);
        canvas.drawRect(centerDrawRect.left, 0, centerDrawRect.right, centerDrawRect.top,
            curtainPaint);
        canvas.drawRect(centerDrawRect.right, centerDrawRect.top, layoutWidth,
            centerDrawRect.bottom, curtainPaint);
        canvas.drawRect(centerDrawRect.left, centerDrawRect.bottom, centerDrawRect.right,
            layoutHeight, curtainPaint);
    }

    /**
     * Centers the new sticker in the 640 space: a 200-wide rect gets transX (640 - 200) / 2 = 220,
     * and because scaling is about the rect center, the default 1.3 scale keeps it centered. The
     * item is appended, so it is drawn on top.
     */
    public void addStickerModel(AnimationStickerModel animationStickerModel) {
        DraggableItem draggableItem = new DraggableItem(animationStickerModel);
        Rect rect = animationStickerModel.getRect();
        draggableItem.transX = (640 - rect.width()) / 2;
        draggableItem.transY = (640 - rect.height()) / 2;
        draggableItem.scale = DEFAULT_STICKER_SCALE;
        animationStickerModelList.add(draggableItem);
    }

    /**
     * Appended as given, so its transform is kept and it is drawn on top.
     */
    public void addDraggableItem(DraggableItem draggableItem) {
        animationStickerModelList.add(draggableItem);
    }

    /**
     * Removes the background as well; it comes back only when updateBg next runs, which inserts
     * the current background at index 0.
     */
    public void clearStickerModels() {
        animationStickerModelList.clear();
        selectedSticker = bgSticker;
    }

    /**
     * Resets to the first frame; incrementing the token first leaves any already-posted runnable
     * inert.
     */
    public void startAnimation() {
        animationId++;
        frameId = 0;
        reserveAnimation();
    }

    /**
     * Only bumps the token; the pending runnable then does nothing, and frameId stays on the
     * current frame.
     */
    public void stopAnimation() {
        animationId++;
    }

    /**
     * Each runnable captures the token at posting time and, while it still matches, posts its
     * successor before advancing the frame. With a longest model of 12 frames, frameId cycles 0 to
     * 11.
     */
    private void reserveAnimation() {
        final int finalAnimationId = animationId;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finalAnimationId == animationId) {
                    reserveAnimation();
                    frameId = (frameId + 1) % maxFrameIndex();
                    invalidate();
                }
            }
        }, animationDelay);
    }

    /**
     * Takes effect at the next postDelayed; a runnable already posted keeps the old delay.
     */
    public void setAnimationDelay(int animationDelay) {
        this.animationDelay = animationDelay;
    }

    /**
     * return if handle by this method.
     */
    public boolean onClick(int xOnCanvas, int yOnCanvas, boolean isAllowBtnClick) {
        // Coordinates are view pixels relative to the drawing area. It returns true only when the
        // delete or flip button consumed the click; a sticker hit or a miss changes the selection
        // and returns false. Delete is tested before flip, and when isAllowBtnClick is false only
        // selection can change.
        if (isDeletable() && isAllowBtnClick
            && btnClickRangePx > distance(xOnCanvas, yOnCanvas, (int) (deleteBtnPos[0] + 0.5f), (int) (deleteBtnPos[1] + 0.5f))) {
            // The background is never removed or flipped through a button.
            if (selectedSticker != bgSticker) {
                animationStickerModelList.remove(selectedSticker);
                selectedSticker = bgSticker;
                invalidate();
                return true;
            }
        }

        if (isFlipable() && isAllowBtnClick
            && btnClickRangePx > distance(xOnCanvas, yOnCanvas, (int) (flipBtnPos[0] + 0.5f), (int) (flipBtnPos[1] + 0.5f))) {
            if (selectedSticker != bgSticker) {
                selectedSticker.isFlip = !selectedSticker.isFlip;
                invalidate();
                return true;
            }
        }

        // Inverts the sticker transform to bring the touch into sticker-local space: untranslate,
        // then unscale and unrotate about the rect center, the reverse of updateMatrixForSticker.
        // Flip is ignored, since mirroring about the center leaves the rect unchanged.
        Matrix transMatrix = new Matrix();
        float[] testPos = {0f, 0f};

        int animationStickerModelNum = animationStickerModelList.size();
        // The background at index 0 is tested last; hitting it selects the background, with the
        // same effect as a miss.
        for (int i = animationStickerModelNum - 1; 0 <= i; i--) {
            DraggableItem item = animationStickerModelList.get(i);
            Rect rect = item.animationStickerModel.getRect();

            transMatrix.reset();
            transMatrix.postTranslate(-item.transX, -item.transY);
            transMatrix.postScale(1.0f / item.scale, 1.0f / item.scale,
                rect.centerX(), rect.centerY());
            transMatrix.postRotate(360.0f - item.angle,
                rect.centerX(), rect.centerY());

            // View pixels to 640 units; with a 1080-wide area, x = 540 becomes 320.
            testPos[0] = 1.0f * xOnCanvas * 640 / (centerDrawRect.width());
            testPos[1] = 1.0f * yOnCanvas * 640 / (centerDrawRect.height());

            transMatrix.mapPoints(testPos);

            if (rect.contains((int) testPos[0], (int) testPos[1])) {
                selectedSticker = item;
                invalidate();
                return false;
            }
        }

        selectedSticker = bgSticker;
        invalidate();
        return false;
    }

    /**
     * Installs a FutureImageAnimationStickerModel over the holder as the background at once, with
     * animation stopped. The load callback rebuilds the background, redraws and restarts the
     * animation.
     */
    public void setBgImages(BitmapHolder bgBitmaps) {
        this.bgBitmaps = bgBitmaps;
        FutureImageAnimationStickerModel futureImageAnimationStickerModel = new FutureImageAnimationStickerModel(bgBitmaps);
        bgStickerModel = futureImageAnimationStickerModel;
        futureImageAnimationStickerModel.setOnLoadCallback(new FutureImageAnimationStickerModel.OnLoaded() {
            @Override
            public void onLoaded() {
                updateBg();
                invalidate();
                startAnimation();
            }
        });
        stopAnimation();
        updateBg();
    }

    /**
     * Update bg sticker with new one.
     * This method resets scale, angle, flip state. etc.
     */
    public void setBgDraggableItem(DraggableItem draggableItem) {
        // Only the item's model is used; fillBg recomputes the scale and position, and angle and
        // flip start from zero.
        bgStickerModel = draggableItem.animationStickerModel;
        updateBg();
        invalidate();
        startAnimation();
    }

    /**
     * Swaps in a fresh background item at index 0 and keeps it selected when the old one was. If
     * the old item is not in the list, the remove does nothing.
     */
    private void updateBg() {
        boolean isOldBgSelected = selectedSticker == bgSticker;
        animationStickerModelList.remove(bgSticker);

        bgSticker = fillBg(bgStickerModel);
        animationStickerModelList.add(0, bgSticker);

        if (isOldBgSelected) {
            selectedSticker = bgSticker;
        }
    }

    /**
     * Covers the square: it scales by the shorter side. A 1280x720 model gets scale 640 / 720 ≈
     * 0.889 and translation (-320, -40), which centers it. A model with zero frames is treated as
     * 1x1, and the half-differences use integer division before the conversion to float.
     */
    private DraggableItem fillBg(AnimationStickerModel stickerModel) {
        int stickerWidth = stickerModel.frameNum() > 0 ? stickerModel.getRect().width() : 1;
        int stickerHeight = stickerModel.frameNum() > 0 ? stickerModel.getRect().height() : 1;
        int defaultSize = 640;

        float scale = (stickerWidth > stickerHeight) ? ((float) defaultSize / stickerHeight) : ((float) defaultSize / stickerWidth);
        float xTrans = (defaultSize - stickerWidth) / 2;
        float yTrans = (defaultSize - stickerHeight) / 2;

        return new DraggableItem(stickerModel, scale, 0, xTrans, yTrans, false);
    }

    /**
     * Fits inside the square: it scales by the longer side, so a 1280x720 model gets 640 / 1280 =
     * 0.5, with the same centering as fillBg.
     */
    private DraggableItem fitBg(AnimationStickerModel stickerModel) {
        int stickerWidth = stickerModel.frameNum() > 0 ? stickerModel.getRect().width() : 1;
        int stickerHeight = stickerModel.frameNum() > 0 ? stickerModel.getRect().height() : 1;
        int defaultSize = 640;

        float scale = (stickerWidth < stickerHeight) ? ((float) defaultSize / stickerHeight) : ((float) defaultSize / stickerWidth);
        float xTrans = (defaultSize - stickerWidth) / 2;
        float yTrans = (defaultSize - stickerHeight) / 2;

        return new DraggableItem(stickerModel, scale, 0, xTrans, yTrans, false);
    }

    /**
     * The listener's fields carry one gesture's state across events. Three modes exist: a
     * single-finger move, a drag of the rotate button, and a two-finger pinch that scales and
     * rotates. isCanceled ignores the rest of a gesture until the next first-finger down.
     */
    private void setupTouchHandler() {
        final int movingBeginPx = GraphicUtils.dipsToPixels(DEFAULT_MOVE_BEGIN_DP);
        setOnTouchListener(new View.OnTouchListener() {
            int beginX = 0;
            int beginY = 0;
            int secondBeginX = 0;
            int secondBeginY = 0;
            int nowX = 0;
            int nowY = 0;
            int secondNowX = 0;
            int secondNowY = 0;
            float beginTransX = 0F;
            float beginTransY = 0F;
            float beginScale = 0F;
            float beginAngle = 0F;
            boolean isMultiTouch = false;
            boolean isCanceled = false;
            boolean isMoving = false;
            boolean isRotating = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = MotionEventCompat.getActionMasked(event);
                // ACTION_MOVE carries no pointer index, so moves read pointer 0 here and pointer 1
                // below, while two fingers are down.
                final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                // relative position in widget instance.
                int xOnCanvas = (int) (event.getX(index) - centerDrawRect.left);
                int yOnCanvas = (int) (event.getY(index) - centerDrawRect.top);

                // After a tap, a cancel or a consumed click, only a new first-finger down can
                // start processing again.
                if (isCanceled && (MotionEvent.ACTION_DOWN != action || 0 != index)) {
                    return false;
                }
                if (0 == index) {
                    nowX = xOnCanvas;
                    nowY = yOnCanvas;
                    // During a two-finger move both fingers' current positions are refreshed from
                    // one event.
                    if (MotionEvent.ACTION_MOVE == action && event.getPointerCount() > 1) {
                        secondNowX = (int) (event.getX(1) - centerDrawRect.left);
                        secondNowY = (int) (event.getY(1) - centerDrawRect.top);
                    }
                } else if (1 == index) {
                    secondNowX = xOnCanvas;
                    secondNowY = yOnCanvas;

                    if (isMoving || isRotating) {
                        return false;
                    }
                    if (!isMultiTouch) {
                        secondBeginX = xOnCanvas;
                        secondBeginY = yOnCanvas;
                        isMultiTouch = true;
                        beginScale = selectedSticker.scale;
                        beginAngle = selectedSticker.angle;
                    }
                }

                // A new gesture clears every flag and snapshots the selected sticker's
                // translation. A down within range of the last drawn rotate button enters rotate
                // mode.
                if (MotionEvent.ACTION_DOWN == action) {
                    if (0 == index) {
                        isMultiTouch = false;
                        isCanceled = false;
                        isMoving = false;
                        isRotating = false;
                        beginX = xOnCanvas;
                        beginY = yOnCanvas;
                        beginTransX = selectedSticker.transX;
                        beginTransY = selectedSticker.transY;

                        if (btnClickRangePx > distance(xOnCanvas, yOnCanvas, (int) (rotateBtnPos[0] + 0.5f), (int) (rotateBtnPos[1] + 0.5f))) {
                            isRotating = true;
                            beginScale = selectedSticker.scale;
                            beginAngle = selectedSticker.angle;
                        }
                    }
                } else if (MotionEvent.ACTION_MOVE == action) {
                    // The pinch compares against the first finger's down position, not where it
                    // was when the second finger landed.
                    if (isMultiTouch) {
                        if (!isStickerDraggable()) { return false; }
                        if (isRotating) { return false; }

                        // The scale follows the ratio of finger spans: fingers starting 200 apart
                        // and now 300 apart turn beginScale 1.0 into 1.5, clamped to 0.5 to 2.0.
                        float d1 = distance(nowX, nowY, secondNowX, secondNowY);
                        float d0 = distance(beginX, beginY, secondBeginX, secondBeginY);
                        selectedSticker.scale = Math.min(MAX_STICKER_SCALE, Math.max(MIN_STICKER_SCALE, beginScale * d1 / d0));

                        // The 4π and 2π offsets make the difference 2π plus the turn, which is
                        // always positive. A quarter turn gives 450 degrees, and % 360 leaves 90,
                        // which is added to beginAngle.
                        float theta1 = (float) (4 * Math.PI + Math.atan2(nowY - secondNowY, nowX - secondNowX));
                        float theta0 = (float) (2 * Math.PI + Math.atan2(beginY - secondBeginY, beginX - secondBeginX));
                        selectedSticker.angle = beginAngle + ((theta1 - theta0) * 180.0f / (float) Math.PI) % 360.0f;
                    } else {
                        // The first time the finger passes the threshold, the sticker under its
                        // current position is selected with buttons disallowed, and the
                        // translation snapshot is retaken from that sticker.
                        if (!isMoving
                            && movingBeginPx < distance(beginX, beginY, xOnCanvas, yOnCanvas)) {
                            isMoving = true;

                            if (!isRotating && onClick(xOnCanvas, yOnCanvas, false)) {
                                isCanceled = true;
                                return false;
                            }
                            beginTransX = selectedSticker.transX;
                            beginTransY = selectedSticker.transY;
                        }
                        // With the background selected, moves and rotations are refused.
                        if (!isStickerDraggable()) { return false; }

                        if (isRotating) {
                            rotateSticker(xOnCanvas, yOnCanvas);
                            invalidate();
                        } else if (isMoving) {
                            translateSticker(xOnCanvas, yOnCanvas);
                            invalidate();
                        }
                    }
                } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_POINTER_UP == action) {
                    // A gesture without move, rotate or pinch is a tap, clicked with buttons
                    // allowed at the last first-finger position. Any up, cancel or pointer up ends
                    // the gesture, so lifting either pinch finger stops the pinch.
                    if (!isMoving && !isRotating && !isMultiTouch) {
                        onClick(nowX, nowY, true);
                    }
                    isCanceled = true;
                }
                return true;
            }

            // Converts the finger's offset from its down point into 640 units and adds it to the
            // snapshot. If the result leaves the allowed range, the update is dropped rather than
            // clamped; for a 200-wide rect, transX must stay within -100 to 540.
            private void translateSticker(int xOnCanvas, int yOnCanvas) {
                float dx = 1.0f * (xOnCanvas - beginX) * 640 / (centerDrawRect.width());
                float dy = 1.0f * (yOnCanvas - beginY) * 640 / (centerDrawRect.height());

                float nowTransX = beginTransX + dx;
                float nowTransY = beginTransY + dy;

                Rect rect = selectedSticker.animationStickerModel.getRect();
                int xMergin = rect.width() / 2;
                int yMergin = rect.height() / 2;

                if (   nowTransX < -xMergin
                    || nowTransY < -yMergin
                    || nowTransX > 640 - xMergin
                    || nowTransY > 640 - yMergin ) {
                    return;
                }

                selectedSticker.transX = nowTransX;
                selectedSticker.transY = nowTransY;
            }

            // Finds the sticker center in view pixels relative to the drawing area. Scale and
            // rotation are about that center, so only translation and the view scale move it. The
            // angle change is the turn of the center-to-finger vector since the down event, and
            // the scale follows its length: 100 pixels at down and 150 now gives beginScale × 1.5.
            private void rotateSticker(int xOnCanvas, int yOnCanvas) {
                Rect rect = selectedSticker.animationStickerModel.getRect();
                Matrix drawingMatrix = new Matrix();
                drawingMatrix.preScale(1.0f * centerDrawRect.width() / 640,
                    1.0f * centerDrawRect.height() / 640);
                drawingMatrix.preTranslate(selectedSticker.transX, selectedSticker.transY);
                drawingMatrix.preScale(selectedSticker.scale, selectedSticker.scale,
                    rect.centerX(), rect.centerY());
                drawingMatrix.preRotate(selectedSticker.angle,
                    rect.centerX(), rect.centerY());
                float[] sr = {rect.centerX(), rect.centerY()};
                drawingMatrix.mapPoints(sr);

                // begin position in canvas coordinate.
                int beginXPos = beginX;
                int beginYPos = beginY;

                double theta0 = Math.atan2(beginYPos - sr[1], beginXPos - sr[0]);
                double theta1 = Math.atan2(yOnCanvas - sr[1], xOnCanvas - sr[0]);

                // Multiplication, division and % apply left to right, so the degree difference is
                // reduced by % 360 with its sign kept before it is added.
                selectedSticker.angle = beginAngle + (float) (theta1 - theta0) * 180.0f / (float) Math.PI % 360.0f;

                // Distances are measured to the center rounded to whole pixels, and the scale is
                // clamped as in the pinch.
                float d0 = distance(beginXPos, beginYPos, (int) (sr[0] + 0.5f), (int) (sr[1] + 0.5f));
                float d1 = distance(    xOnCanvas,     yOnCanvas, (int) (sr[0] + 0.5f), (int) (sr[1] + 0.5f));
                selectedSticker.scale = Math.min(MAX_STICKER_SCALE, Math.max(MIN_STICKER_SCALE, beginScale * d1 / d0));
            }
        });
    }

    /**
     * Euclidean distance; the squared sum is computed in int, and the 0.5 power is a square root.
     */
    private static float distance(int x0, int y0, int x1, int y1) {
        return (float) Math.pow((float) ((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1)), 0.5);
    }

    /**
     * Per-placement state in the 640 space, with the angle in degrees; clones share the model
     * reference but have their own transform fields.
     */
    public static class DraggableItem {
        public final AnimationStickerModel animationStickerModel;
        public float scale;
        public float angle;
        public float transX;
        public float transY;
        public boolean isFlip;

        /**
         * Identity transform: scale 1, no rotation, no translation, not flipped.
         */
        public DraggableItem(AnimationStickerModel animationStickerModel) {
            this.animationStickerModel = animationStickerModel;
            this.scale = 1f;
            this.angle = 0f;
            this.transX = 0f;
            this.transY = 0f;
            this.isFlip = false;
        }

        public DraggableItem(AnimationStickerModel animationStickerModel,
                             float scale, float angle, float transX, float transY, boolean isFlip) {
            this.animationStickerModel = animationStickerModel;
            this.scale = scale;
            this.angle = angle;
            this.transX = transX;
            this.transY = transY;
            this.isFlip = isFlip;
        }

        @Override
        public String toString() {
            // Uses the identity hash so that clones sharing one model can be told apart.
            return "[DraggableItem " + Integer.toHexString(System.identityHashCode(this))
                + "] ("
                + "animationStickerModel = " + animationStickerModel
                + ", scale = " + scale
                + ", angle = " + angle
                + ", transX = " + transX
                + ", transY = " + transY
                + ", isFlip = " + isFlip
                + ")";
        }
    }

    /**
     * Copies the selection, or the topmost entry when the background is selected, offset by 40
     * units on both axes. If any corner of the copy would leave the drawing area, the copy is
     * centered instead. The clone is appended on top and becomes the selection.
     */
    public void cloneSticker() {
        DraggableItem sticker = selectedSticker;
        if (selectedSticker == bgSticker) {
            sticker = animationStickerModelList.get(animationStickerModelList.size() - 1);
        }
        DraggableItem cloneSticker = new DraggableItem(sticker.animationStickerModel, sticker.scale, sticker.angle,
            sticker.transX + CLONE_MOVE_PX, sticker.transY + CLONE_MOVE_PX, sticker.isFlip);

        if (isStickerIntersect(cloneSticker)) {
            Rect rect = cloneSticker.animationStickerModel.getRect();
            cloneSticker = new DraggableItem(sticker.animationStickerModel, sticker.scale, sticker.angle,
                (640 - rect.width()) / 2,
                (640 - rect.height()) / 2, sticker.isFlip);
        }

        animationStickerModelList.add(cloneSticker);
        selectedSticker = cloneSticker;
    }

    /**
     * Maps the rect corners through the sticker transform, the 640-to-view scale and the area
     * offset into view pixels. It returns true when any corner falls outside centerDrawRect, whose
     * right and bottom edges count as outside.
     */
    private boolean isStickerIntersect(DraggableItem cloneSticker) {
        Matrix m = new Matrix();
        Rect rect = updateMatrixForSticker(m, cloneSticker);
        m.postScale(1.0f * centerDrawRect.width() / 640,
                1.0f * centerDrawRect.height() / 640);
        m.postTranslate(centerDrawRect.left, centerDrawRect.top);

        float[] points = {rect.left, rect.top, rect.right, rect.top, rect.left, rect.bottom, rect.right, rect.bottom};
        m.mapPoints(points);

        return !centerDrawRect.contains((int) points[0], (int) points[1])
        || !centerDrawRect.contains((int) points[2], (int) points[3])
        || !centerDrawRect.contains((int) points[4], (int) points[5])
        || !centerDrawRect.contains((int) points[6], (int) points[7]);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        // Keeps a square drawing area. A landscape view centers it horizontally; a portrait view
        // aligns it to the bottom. For width 1081 and height 1000, 40 px is cut on the left and 41
        // px on the right, leaving exactly 1000.
        // The rect is in the view's own coordinates, where drawing and touches are.
        if (width > height) {
            centerDrawRect.top = 0;
            centerDrawRect.bottom = height;
            centerDrawRect.left = (width - height) / 2;
            centerDrawRect.right = width - (width - height + 1) / 2;
        } else {
            centerDrawRect.top = height - width;
            centerDrawRect.bottom = height;
            centerDrawRect.left = 0;
            centerDrawRect.right = width;
        }

        // Recorded for drawCurtain, whose outer bands reach the view edges.
        layoutWidth = width;
        layoutHeight = height;

        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Returns a frame count, not an index: the largest model frame count, never below 1, so the
     * modulo in reserveAnimation never divides by zero. Models with 1, 8 and 12 frames give 12.
     */
    public int maxFrameIndex() {
        int max = 1;
        for (DraggableItem item : animationStickerModelList) {
            max = Math.max(max, item.animationStickerModel.frameNum());
        }
        return max;
    }

    /**
     * @return if selectedSticker is deletable.
     */
    public boolean isDeletable() {
        // The count includes the background, so more than two entries means at least two stickers,
        // and the last remaining sticker cannot be deleted.
        return 2 < animationStickerModelList.size();
    }

    /**
     * @return if selectedSticker is flipable.
     */
    public boolean isFlipable() {
        return selectedSticker != bgSticker;
    }

    public int getAnimationDelay() {
        return animationDelay;
    }

    /**
     * True while the list holds fewer than 11 entries, so cloning can bring the background plus
     * stickers up to 11.
     */
    public boolean isStickerCloneable() {
        return MAX_STICKER_NUM + 1 > animationStickerModelList.size();
    }

    public boolean isStickerDraggable() {
        return selectedSticker != bgSticker;
    }

    /**
     * Never reports fewer than 1, even when only the background or nothing is in the list.
     */
    public int getAnimationStickerCount() {
        // return count EXCLUDING background sticker.
        return Math.max(1, animationStickerModelList.size() - 1);
    }

    public void onBgLoaded(Runnable runnable) {
        // bgBitmaps is set only by setBgImages, so that must run first.
        bgBitmaps.setOnCloseCallback(runnable);
    }
}
