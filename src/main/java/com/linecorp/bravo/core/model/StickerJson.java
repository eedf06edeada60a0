/*
 * Describes a sticker after deserialization: its type, faces, frames, animation settings and image
 * balloon placement. The balloon center, zoom center and zoom radius getters multiply the stored
 * values by MemoryStrategy's sticker image scale. Skin color is read and written per face through
 * the faces list.
 */
package com.linecorp.bravo.core.model;

import android.graphics.Point;
import android.graphics.PointF;

import com.linecorp.bravo.core.MemoryStrategy;
import com.linecorp.bravo.core.type.ImageBalloonLocationType;
import com.linecorp.bravo.core.type.StickerType;

import java.io.Serializable;
import java.util.List;

import junit.framework.Assert;

public class StickerJson implements Serializable {
    public String version;

    public String stickerId;

    public float imageBlnAngle;

    public StickerType stickerType;

    public boolean faceMask;

    public List<FaceJsonModel> faces;

    public Point zoomCenter = new Point();

    public int fps;

    public float zoomRadius;

    public float zoomScale;

    public Point imageBlnCenter = new Point();

    public StickerFrameJson stickerFrameJson;

    /**
     * Defaults to the NULL constant rather than a null reference.
     */
    public ImageBalloonLocationType imageBlnLocation = ImageBalloonLocationType.NULL;

    public boolean animation;

    public boolean imageBlnExist;

    public int getFaceCount() {
        return faces.size();
    }

    public FaceJsonModel getFaceJson(final int i) {
        // Fails with an AssertionFailedError when i is at or past the end; a negative i passes the
        // assertion and fails in get instead.
        Assert.assertTrue(i < faces.size());
        return faces.get(i);
    }

    public SkinColor getSkinColor(final int faceIndex) {
        return faces.get(faceIndex).skinColor;
    }

    public void setSkinColor(final SkinColor skinColor, final int faceIndex) {
        faces.get(faceIndex).setSkinColor(skinColor);
    }

    /**
     * @return variable imageBlnCenter value scaled to memory strategy
     */
    public PointF getImageBlnCenter() {
        // For example, a stored center of (100, 40) with a scale of 0.5 returns (50.0, 20.0); the
        // stored Point itself is left unchanged.
        final float scale = MemoryStrategy.getStickerImageScale();
        return new PointF(imageBlnCenter.x * scale, imageBlnCenter.y * scale);
    }

    @Deprecated
    public PointF getZoomCenter() {
        final float scale = MemoryStrategy.getStickerImageScale();
        return new PointF(zoomCenter.x * scale, zoomCenter.y * scale);
    }

    @Deprecated
    public float getZoomRadius() {
        final float scale = MemoryStrategy.getStickerImageScale();
        return zoomRadius * scale;
    }

    public boolean isHeadShot() {
        return stickerType == StickerType.HEAD_SHOT;
    }

    public boolean isFixedHeadShot() {
        return stickerType == StickerType.FIXED_HEAD_SHOT;
    }
}
