/*
 * Holds one uploaded bitmap as a GL texture together with its size; each load replaces the
 * previous texture, and all calls must run on the GL thread.
 */
package com.linecorp.bravo.activity.camera.view;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.linecorp.bravo.gl.gpuimage.GPUImageFilter;

/**
 * The still image as a 2D texture (GL thread).
 */
public class GLImageTextureHolder {
    private int textureId;
    private int width;
    private int height;

    public void load(Bitmap bitmap) {
        // 0 marks that nothing is loaded yet; the older texture is deleted so reloads do not pile
        // up textures.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        textureId = GPUImageFilter.createTexture(GLES20.GL_TEXTURE_2D);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }
}
