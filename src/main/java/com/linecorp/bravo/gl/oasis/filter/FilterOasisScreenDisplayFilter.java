package com.linecorp.bravo.gl.oasis.filter;

import android.graphics.Rect;
import android.opengl.GLES20;

import com.linecorp.bravo.gl.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

/**
 * The last pass: draws into the frame buffer that is bound (the screen, or the group frame buffer
 * when an image is read back) within the display rect.
 */
public class FilterOasisScreenDisplayFilter extends GPUImageFilter {
    private final Rect screenDisplayRect = new Rect();

    public void setScreenDisplayRect(Rect rect) {
        screenDisplayRect.set(rect);
    }

    @Override
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glViewport(screenDisplayRect.left, screenDisplayRect.top, screenDisplayRect.width(),
                screenDisplayRect.height());
        draw(textureId, cubeBuffer, textureBuffer);
        return textureId;
    }
}
