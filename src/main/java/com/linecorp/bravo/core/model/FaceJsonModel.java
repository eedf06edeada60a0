/*
 * Holds one face's placement and styling values. faceCenter and faceScale are stored unscaled, and
 * their getters multiply them by MemoryStrategy.getStickerImageScale() on each call, so results
 * follow the current sticker image scale.
 */
package com.linecorp.bravo.core.model;

import android.graphics.Point;
import android.graphics.PointF;

import com.linecorp.bravo.core.MemoryStrategy;

import java.io.Serializable;

public class FaceJsonModel implements Serializable {
    public Point faceCenter = new Point();

    public float faceScale;
    public int outlineColor = 0;
    public float borderThickness;
    public float faceAngle;
    public int skinLuminosity;
    public volatile SkinColor skinColor = new SkinColor();
    public String fixedShape;

    public void setSkinColor(SkinColor skinColor) {
        this.skinColor = skinColor;
    }

    /**
     * For example, center (100, 40) at scale 0.5 returns (50.0, 20.0) as floats, and the stored
     * Point keeps its values.
     */
    public PointF getFaceCenter() {
        float scale = MemoryStrategy.getStickerImageScale();

        return new PointF(this.faceCenter.x * scale, this.faceCenter.y * scale);
    }

    public float getFaceScale() {
        return faceScale * MemoryStrategy.getStickerImageScale();
    }

}
