/*
 * Keeps a process-wide map from a head-shot file name to a focus rectangle, and computes on-screen
 * face bounds. setItemFocusBounds records each name's rectangle once, and getRectFixed640 later
 * hands out copies of it, falling back to a fixed rectangle when none was recorded.
 * getHeadShotFaceRectForScreen does not use the map and scales a fixed rectangle to a mask's size.
 */
package com.linecorp.bravo.activity.camera.model.headshot;

import android.graphics.Rect;
import android.graphics.RectF;

import com.linecorp.bravo.activity.camera.controller.HeadShotHelper;
import com.linecorp.bravo.infra.LogTag;
import com.linecorp.bravo.utils.graphic.GraphicUtils;

import java.util.HashMap;

import jp.quatenex.android.commons.lang.LogObject;

public class HeadShotFocusRect {
    protected static final LogObject LOG = LogTag.LOG_CORE;
    /**
     * Created lazily by initData on first use from either setItemFocusBounds or getRectFixed640,
     * and static, so every instance shares it.
     */
    private static HashMap<String, Rect> focusRect;

    private void initFocusRect() {
    }

    private static void initData() {
        focusRect = new HashMap<String, Rect>();
    }

    private void initFocusRectVer1() {
    }

    public static void setItemFocusBounds(String fileName, RectF pathFRect) {
        if (focusRect == null) initData();

        // The first write wins: a later call with the same name leaves the stored rectangle
        // unchanged.
        if (focusRect.get(fileName) == null) {
            Rect pathRect = new Rect();
            // Rounds each edge, then shrinks every side by the margin; if the margin came to 10,
            // (10.4, 20.6, 100.5, 200.2) rounds to (10, 21, 101, 200) and insets to (20, 31, 91,
            // 190).
            pathFRect.round(pathRect);
            int focusMargin = GraphicUtils.dipsToPixels(5);
            pathRect.inset(focusMargin, focusMargin);

            focusRect.put(fileName, pathRect);
        }
    }

    /**
     * 640x640이미지를 출력할 때 전달해야 하는 focus rect
     */
    public Rect getRectFixed640(String fileName) {
        if (focusRect == null) initData();
        if (focusRect.get(fileName) == null) initFocusRectVer1();

        // A new Rect is returned so callers can change it without touching the stored entry.
        Rect paramRect = new Rect();
        if (focusRect.get(fileName) == null) {
            LOG.warn("getRectFixed640 :" + fileName);
            paramRect.set(135, 128, 499, 656);
        }
        else {
            paramRect.set(focusRect.get(fileName));
        }
        return paramRect;
    }

    /**
     * canvas 크기와 화면에서의 mask 위치를 이용해서 headshot 화면 좌표를 구합니다.
     *
     * @param rectInMaskView : mask 의 화면 좌표
     * @return headshot 화면 좌표
     */
    public static RectF getHeadShotFaceRectForScreen(RectF rectInMaskView) {
        RectF rectInMaskViewNew = new RectF();
        rectInMaskViewNew.top = 200f;
        rectInMaskViewNew.left = 125f;
        rectInMaskViewNew.right = 515f;
        rectInMaskViewNew.bottom = 752f;

        // canvas px 크기 640 * 852
        // screen px 크기의 rect 만들기
        final float ratio = rectInMaskView.height() / HeadShotHelper.HEAD_SHOT_HEIGHT;
        rectInMaskViewNew.left *= ratio;
        rectInMaskViewNew.top *= ratio;
        rectInMaskViewNew.right *= ratio;
        rectInMaskViewNew.bottom *= ratio;

        // 위치 보정
        rectInMaskViewNew.offset(rectInMaskView.left, 0f);
        // The offset moves the rectangle only horizontally; with a mask left of 40, the scaled
        // left 62.5 becomes 102.5 while top stays 100.
        return rectInMaskViewNew;
    }
}
